/*
 * Runs complete searches through StandInSearch.assertSearch. Each search passes only if the joined
 * fr.wikipedia and Commons text holds every given line: the COI and IOC references and the
 * subspecies list for a bird species, the species links for a genus, and the ADW and Aluka
 * reference lines.
 */
package fr.valmedor;

import static fr.valmedor.StandInSearch.assertSearch;

import org.junit.Test;

/**
 * The IOC World Bird List, ADW and Aluka through the stand-in.
 */
public class BirdAndReferenceSitesTest {
	@Test
	public void iocGivesTheCoiReferenceAndTheSubTaxaOfItsMasterList() throws Exception {
		// The Subspecies template names, in one source field joined with ' & ', each site that
		// listed the same sub-taxa.
		assertSearch("Alectoris graeca", "* {{COI|pheasants|''Alectoris graeca''  (Meisner, 1804)|version 2.11, 2012|consulté le=",
				"* {{IOC|pheasants|Alectoris graeca|(Meisner, 1804)|ioc2.11 }}", "Selon {{Bioref|Congrès ornithologique international|version 2.11, 2012}} :\n"
						+ "* sous-espèce ''Alectoris graeca saxatilis'' (Bechstein, 1805)\n* sous-espèce ''Alectoris graeca whitakeri'' Schiebel, 1934\n",
				"* {{Subspecies|A|lectoris|g|raeca|saxatilis|whitakeri|source=BioLib & CatalogueOfLife & ioc2.11 & ITIS & NCBI|");
		assertSearch("Chauna", "* {{COI|screamers|''Chauna''  Illiger, 1811|version 2.11, 2012|consulté le=",
				"* ''[[Chauna chavaria]]'' (Linnaeus, 1766)\n* ''[[Chauna torquata]]'' (Oken, 1816)\n");
	}

	@Test
	public void adwAndAlukaGiveTheirReferences() throws Exception {
		assertSearch("Panthera leo", "* {{ADW|Panthera_leo|''Panthera leo''|consulté le=");
		assertSearch("Abrus precatorius", "* {{Aluka|PLANT-NAME-SPECIES.ABRUS.PRECATORIUS|''Abrus precatorius''  L.|consulté le=");
		assertSearch("Fabaceae", "* {{Aluka|PLANT-NAME-FAMILY.FABACEAE|Fabaceae  Lindl.|consulté le=");
	}
}
