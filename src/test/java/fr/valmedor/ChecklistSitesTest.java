/*
 * Checks what the checklist sites add to a search run on the WebSitesStandIn server: reference
 * lines that give the accepted name of a synonym, taxoboxes built from ITIS or NCBI, synonym
 * lists, and sub-taxa lists with their Bioref sources. Some cases build their own Options to
 * switch a site off or to limit the NCBI taxobox to plants, or they pass a type to StandInSearch.
 * Each new StandInSearch runs a whole search and waits for it to end, so fr() and failures_ are
 * read from a finished result.
 */
package fr.valmedor;

import static fr.valmedor.StandInSearch.assertContains;
import static fr.valmedor.StandInSearch.assertSearch;
import static org.junit.Assert.assertFalse;

import org.junit.Test;

/**
 * The checklists' sources through the stand-in.
 */
public class ChecklistSitesTest {
	@Test
	public void itisGivesTheTaxoboxOutsideTheAngiospermsSynonymsAndSubTaxa() throws Exception {
		// A synonym gives its own line, marked nv with the accepted name, and a second line for
		// the accepted name. The taxobox and taxonavigation are built for the accepted name, and
		// the synonym is listed under it.
		assertSearch("Felis leo", "* {{ITIS|183804|''Felis leo''  Linnaeus, 1758 (Nom accepté: ''Panthera leo''  (Linnaeus, 1758))|nv|consulté le=",
				"* {{ITIS|183803|''Panthera leo''  (Linnaeus, 1758)|consulté le=", "* {{ITIS|183803|Panthera leo|(Linnaeus, 1758) }}",
				"{{Taxobox début | animal | ''Panthera leo'' | | | classification=ITIS }}\n{{Taxobox | embranchement | Chordata }}\n{{Taxobox | classe | Mammalia }}\n"
						+ "{{Taxobox | ordre | Carnivora }}\n{{Taxobox | famille | Felidae }}\n{{Taxobox | genre | Panthera }}",
				"Genus|Panthera|\nSpecies|Panthera leo|\nauthority=([[Carl von Linné|Linnaeus]], 1758)}}",
				"* ''Panthera leo'' <small>(Linnaeus, 1758)</small> (préféré par ITIS){{Bioref|ITIS|", "|{{Syn|Felis leo|Linnaeus, 1758|source=");
		assertSearch("Panthera", "Selon {{Bioref|ITIS|", "* ''[[Panthera tigris]]'' (Linnaeus, 1758)\n* ''[[Panthera leo]]'' (Linnaeus, 1758)",
				"* {{Species|P|anthera|tigris|leo|source=");
		// For a flowering-plant family the taxobox is expected to use the APGIII classification,
		// and no ITIS classification may appear.
		StandInSearch angiosperm = new StandInSearch("Rosaceae", null, null);
		assertContains(angiosperm.fr(), "{{Taxobox début | végétal | ''Rosaceae'' | | | classification=APGIII }}");
		assertFalse(angiosperm.fr().contains("classification=ITIS"));
	}

	@Test
	public void ncbiGivesThePhylogeneticTaxoboxTheAngiospermsTaxoboxAndSubTaxa() throws Exception {
		assertSearch("Felis leo", "* {{NCBI|9689|''Panthera leo'' (Syn. de ''Felis leo'')|consulté le=", "* {{NCBI|9689|Panthera leo (Syn. of ''Felis leo'') }}",
				"{{Taxobox début | animal | ''Panthera leo'' | | | classification=NCBI }}");
		assertSearch("Rosa", "{{Taxobox début | végétal | ''Rosa'' | | | classification=NCBI }}\n{{Taxobox | classe | Magnoliopsida }}\n{{Taxobox | ordre | Rosales }}\n"
				+ "{{Taxobox | famille | Rosaceae }}\n{{Taxobox taxon | végétal | genre | Rosa | ", "Selon {{Bioref|NCBI|",
				"* ''[[Rosa canina]]''\n* ''[[Rosa gallica]]''\n");
		// With setRestrictTaxoboxPhyloToBotanic on, NCBI still gives its reference line for an
		// animal but builds no taxobox for it, while a plant genus keeps its NCBI taxobox.
		Options botanicOnly = StandInSearch.options();
		botanicOnly.setRestrictTaxoboxPhyloToBotanic(true);
		StandInSearch animal = new StandInSearch(botanicOnly, "Panthera leo", null, null);
		assertContains(animal.fr(), "* {{NCBI|9689|''Panthera leo''|consulté le=");
		assertFalse(animal.fr().contains("classification=NCBI"));
		assertContains(new StandInSearch(botanicOnly, "Rosa", null, null).fr(), "classification=NCBI");
	}

	@Test
	public void itisAndNcbiFollowTheSearchedTypeTheTaxoboxEndTheRanksAndTheItalicsOfTheRegnus() throws Exception {
		// String.valueOf turns a null page into the text 'null', so the check still runs when a
		// PLANT search of an animal finds nothing. Either way, neither ITIS nor NCBI may build the
		// taxobox.
		String plant = String.valueOf(new StandInSearch("Panthera leo", SiteThread.TYPE.PLANT, null).fr());
		assertFalse(plant.contains("classification=ITIS") || plant.contains("classification=NCBI"));
		// With ITIS switched off, the page must still be closed by a Taxobox fin line.
		Options withoutItis = StandInSearch.options();
		withoutItis.setSiteThreadActivated(SiteThreadITIS.getMainInstance(), false);
		assertContains(new StandInSearch(withoutItis, "Panthera leo", null, null).fr(), "{{Taxobox fin}}");
		// Sub-taxa of an order are listed as families: one source's list carries authors and
		// another's has none, so both forms are expected.
		assertSearch("Carnivora", "* famille [[Felidae]] Fischer de Waldheim, 1817\n", "* famille [[Felidae]]\n* famille [[Mustelidae]]\n", "Selon {{Bioref|BioLib|");
		assertSearch("Rosaceae", "* genre ''[[Rosa]]''\n* genre ''[[Prunus]]''\n");
		assertFalse(new StandInSearch("Panthera", null, null).fr().contains("Panthera sp."));
		assertSearch("Hulthemia", "|''Hulthemia''  Dumort. (Nom accepté: ''Rosa''  L.)|nv|");
		assertSearch("Tursiops truncatus gillii", "Genus|Tursiops|\nSpecies|Tursiops truncatus|\nSubspecies|Tursiops truncatus gillii|");
	}

	@Test
	public void catalogueOfLifeBioLibAndWrmsGiveAcceptedNamesAndSubTaxa() throws Exception {
		// Catalogue of Life gives a synonym line and an accepted-name line, while BioLib gives the
		// accepted name marked as a synonym of the searched one.
		assertSearch("Felis leo", "* {{Catalogue of Life|6862850|''Felis leo''  Linnaeus, 1758 (Nom accepté: ''Panthera leo''  (Linnaeus, 1758))|nv|consulté le=",
				"* {{Catalogue of Life|6862841|''Panthera leo''  (Linnaeus, 1758)|consulté le=", "* {{Catalogue of Life|6862841|Panthera leo|(Linnaeus, 1758) }}",
				"* {{BioLib|6169|''Panthera leo''  (Linnaeus, 1758) (Syn. de ''Felis leo'')|consulté le=");
		assertSearch("Panthera", "Selon {{Bioref|CatalogueOfLife|", "Selon {{Bioref|BioLib|", "* {{BioLib|6165|Panthera|Oken, 1816 }}");
		assertSearch("Tursiops tursio", "* {{WRMS|254978|''Tursiops tursio'' (Nom accepté: ''Tursiops truncatus''  Gray, 1866)|nv|consulté le=",
				"* {{WRMS|137111|''Tursiops truncatus''  Gray, 1866|consulté le=");
		// Searching a sea-slug name with the PLANT type must still reach WRMS, and WRMS must
		// report no failure.
		StandInSearch plant = new StandInSearch("Glaucus atlanticus", SiteThread.TYPE.PLANT, null);
		assertContains(plant.fr(), "* {{WRMS|");
		assertFalse(plant.failures_.contains("WRMS("));
		assertSearch("Tursiops", "Selon {{Bioref|WRMS|", "* ''[[Tursiops truncatus]]'' Gray, 1866\n* ''[[Tursiops aduncus]]'' (Ehrenberg, 1833)");
	}

	@Test
	public void plantChecklistsGiveStatusesSynonymsAndSubTaxa() throws Exception {
		// Tropicos and The Plant List each give two lines for a synonym: the synonym marked nv
		// with its accepted name, and the accepted name alone.
		assertSearch("Rosa lutetiana", "* {{Tropicos|400205|''Rosa lutetiana''  Léman (Nom accepté: ''Rosa canina''  L.)|nv|consulté le=",
				"* {{Tropicos|400203|''Rosa canina''  L.|consulté le=", "* {{The Plant List|300205|''Rosa lutetiana''  Léman (Nom accepté: ''Rosa canina''  L.)|nv|consulté le=",
				"* {{The Plant List|300203|''Rosa canina''  L.|consulté le=");
		assertSearch("Rosa", "Selon {{Bioref|Tropicos|", "Selon {{Bioref|ThePlantList|", "* {{The Plant List|A/Rosaceae/Rosa|''Rosa''|consulté le=",
				"* {{GRIN genre|10553|''Rosa''  L.|consulté le=", "Selon {{Bioref|GRIN genre|", "* ''[[Rosa canina]]'' L.\n* ''[[Rosa gallica]]'' L.\n");
		// For a genus synonym, GRIN gives the accepted genus marked as a synonym of the searched
		// one, plus a line for that genus as preferred by GRIN.
		assertSearch("Hulthemia", "* {{GRIN genre|10553|''Rosa''  L. (Syn. de ''Hulthemia'')|consulté le=",
				"* {{Kew liste|Hulthemia|''Hulthemia''  Dumort. (1824) (Nom accepté: ''Rosa''  L. (1753))|nv|consulté le=",
				"* genre ''Rosa'' <small>L.</small> (préféré par GRIN){{Bioref|GRIN genre|");
		assertSearch("Rosaceae", "* {{GRIN famille|970|Rosaceae  Juss.|consulté le=", "Selon {{Bioref|GRIN famille|",
				"* genre ''[[Rosa]]'' L.\n* genre ''[[Prunus]]'' L.\n");
	}

	@Test
	public void indexFungorumAndTheSpeciesFilesGiveCurrentNamesTypeSpeciesAndSubTaxa() throws Exception {
		assertSearch("Heteroporus biennis",
				"* {{Index Fungorum|226466|''Heteroporus biennis''  (Bull.) Lázaro Ibiza (Nom accepté: ''Abortiporus biennis''  (Bull.) Singer)|nv|consulté le=",
				"* {{Index Fungorum|280389|Abortiporus biennis|(Bull.) Singer }}");
		assertSearch("Abortiporus", "Selon {{Bioref|Index Fungorum|", "* ''[[Abortiporus biennis]]'' (Bull.) Singer\n* ''[[Abortiporus fractipes]]'' ");
		// For a genus, the Orthoptera Species File gives its reference, the type species in a Tysp
		// template, and a Species template for Commons.
		assertSearch("Locusta", "* {{OrthopteraSF|1102|''Locusta''  Linnaeus, 1758|consulté le=", "{{Tysp|Locusta|migratoria|(Linnaeus, 1758)}}",
				"Selon {{Bioref|OrthopteraSF|", "* {{Species|L|ocusta|migratoria|pardalina|source=OrthopteraSF|");
	}
}
