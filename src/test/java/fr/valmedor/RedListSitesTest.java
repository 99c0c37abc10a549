/*
 * Searches fish, marine and protected names and checks several kinds of output: FishBase's
 * taxobox, taxonavigation and sub-taxa by rank; SeaLifeBase's preferred name; red-list and CITES
 * lines; and the NAM and INPN references. One case changes the FishBase mirror in its Options to
 * show that requests follow that option.
 */
package fr.valmedor;

import static fr.valmedor.StandInSearch.assertContains;
import static fr.valmedor.StandInSearch.assertSearch;

import org.junit.Test;

/**
 * The search job through the stand-in of FishBase, SeaLifeBase, the red lists, CITES, NAM and INPN.
 */
public class RedListSitesTest {
	@Test
	public void fishGetTheirTaxoboxTaxonavigationAndSubTaxa() throws Exception {
		// The synonym Muraena javanica must get FishBase's accepted name, Gymnothorax javanicus,
		// in its reference line, taxobox and taxonavigation.
		assertSearch("Muraena javanica", "* {{FishBase espèce|3707|''Gymnothorax javanicus''  (Bleeker, 1859)|consulté le=",
				"{{Taxobox taxon | animal | espèce | Gymnothorax javanicus | ({{auteur|[[Bleeker]]}}, [[1859]]){{Bioref|FishBase espèce|",
				"Genus|Gymnothorax|\nSpecies|Gymnothorax javanicus|\nauthority=(Bleeker, 1859)}}", "* {{FishBase species|3707|Gymnothorax javanicus|(Bleeker, 1859) }}");
		// A species gets a Commons category for its genus, sorted under its epithet.
		assertSearch("Gymnothorax javanicus", "[[Category:Gymnothorax|javanicus]]");
		assertSearch("Gymnothorax", "* {{FishBase genre|Gymnothorax|consulté le=",
				"* ''[[Gymnothorax javanicus]]'' (Bleeker, 1859)\n* ''[[Gymnothorax meleagris]]'' (Shaw, 1795)");
		// Sub-taxa are listed one rank down: genera for a family, and families for an order.
		assertSearch("Muraenidae", "* {{FishBase famille|106|''Muraenidae''|consulté le=", "* {{Genera|Gymnothorax|Rhinomuraena|source=");
		assertSearch("Anguilliformes", "* {{FishBase ordre|Anguilliformes|consulté le=", "* {{Taxa|familiae|Muraenidae|Congridae|source=");
	}

	@Test
	public void theFishBaseMirrorOfTheOptionsIsTheOneAsked() throws Exception {
		Options options = StandInSearch.options();
		options.setFishBaseMirror("http://www.fishbase.de/");
		// With another mirror, the failure must show a 404 on that mirror's URL, which proves the
		// request went to the configured host.
		assertContains(new StandInSearch(options, "Conger conger", null, null).fr(), "* {{FishBase espèce|301|''Conger conger''  (Linnaeus, 1758)|consulté le=");
		options.setFishBaseMirror("http://fishbase.example/");
		assertContains(new StandInSearch(options, "Conger conger", null, null).failures_,
				"FishBase species(Conger conger): returned errorCode 404 on http://fishbase.example/Nomenclature/ScientificNameSearchList.php");
	}

	@Test
	public void redListsCitesAndChecklistsGiveTheirLines() throws Exception {
		assertSearch("Glaucus marinus", "* {{SeaLifeBase espèce|8635|''Glaucus atlanticus''  Forster, 1777 (Syn. de ''Glaucus marinus'')|consulté le=",
				"* ''Glaucus atlanticus'' <small>Forster, 1777</small> (préféré par SeaLifeBase){{Bioref|SeaLifeBase espèce|", "authority=Forster, 1777}}");
		// Panthera leo must get its IUCN status VU with criteria, and its CITES appendix II with a
		// date, in the taxobox.
		assertSearch("Panthera leo", "* {{UICN|15951|''Panthera leo''  (Linnaeus, 1758)|consulté le=", "{{Taxobox UICN | VU | A2abcd }}",
				"* {{IUCN|VU|15951|Panthera leo|(Linnaeus, 1758) }}", "* {{CITES espèce|animal|Panthera|leo|(Linnaeus, 1758)|consulté le=",
				"{{Taxobox CITES | II | 01/07/75 }}", "* {{CITES fr|4195|''Panthera leo''|consulté le=", "{{Bioref|UICN|");
		assertSearch("Felidae", "* {{UICN liste|Felidae|consulté le=");
		assertSearch("Panthera", "* {{CITES genre|animal|4657|''Panthera''|consulté le=", "* {{UICN liste|Panthera|consulté le=", "* {{IUCN list|Panthera }}");
		assertSearch("Felidae", "* {{CITES famille|animal|1210|''Felidae''|consulté le=");
		assertSearch("Mustela nigripes", "* {{NAM espèce|411|Mustela nigripes|consulté le=", "* {{NAM species|411|Mustela nigripes }}");
		assertSearch("Mustela", "* {{NAM genre|83|Mustela|consulté le=");
		// Both names of this pair lead to the same INPN id, 94435.
		assertSearch("Daphne florida", "* {{INPN|94435|''Daphne mezereum''  L., 1753 (Syn. de ''Daphne florida''  Gilib., 1782)|consulté le=");
		assertSearch("Daphne mezereum", "* {{INPN|94435|''Daphne mezereum''  L., 1753|consulté le=");
	}
}
