package fr.valmedor;

import static org.junit.Assert.assertNull;
import static fr.valmedor.StandInSearch.assertContains;
import static fr.valmedor.StandInSearch.assertSearch;

import java.util.Arrays;

import org.junit.Test;

/**
 * The search job through the stand-in of the first nine sites.
 */
public class FirstSitesTest {

	@Test
	public void aNameOfTheTableGetsEachSourcesLine() throws Exception {
		String[][] lines = { //
				{ "Panthera tigris", "* {{Brainmuseum|carnivora|tiger|''Panthera tigris''|consulté le=", "* {{Tolweb|Panthera tigris|consulté le=",
						"{{Taxobox UICN | EN | A2abcd+4abcd; C1+2a(i) }}" },
				{ "Capra hircus", "* {{GISD|40|''Capra hircus''|consulté le=" },
				{ "Hydrocleys nymphoides", "* {{eFloras|1|222000085|Hydrocleys nymphoides|consulté le=" },
				{ "Alexgeorgea ganopoda", "* {{Florabase|Alexgeorgea ganopoda|id=12160|consulté le=" },
				{ "Rhinomuraena quaesita", "* {{Aquabase|fish|1368|Rhinomuraena quaesita|consulté le=", "* {{Single|species|genus|Rhinomuraena|source=FishBase|" },
				{ "Chelidonura pallida", "* {{SeaSlugForum|chelpall|Chelidonura|pallida|Risbec, 1951|consulté le=" },
				{ "Emydura australis", "* {{TOTW espèce|Emydura australis|consulté le=" }, };
		for (String[] line : lines) {
			assertSearch(line[0], Arrays.copyOfRange(line, 1, line.length));
		}
	}

	@Test
	public void tpdbGivesTheAcceptedNameOfASynonymAndItsSubTaxa() throws Exception {
		assertSearch("Tursiops tursio", "* {{TPDB|64472|''Tursiops truncatus''  Gray 1866 (Syn. de ''Tursiops tursio'')|consulté le=",
				"* sous-espèce ''Tursiops truncatus gillii''\n* sous-espèce ''Tursiops truncatus truncatus''\n",
				"* {{Subspecies|T|ursiops|t|runcatus|gillii|truncatus|source=BioLib & CatalogueOfLife & ITIS & NCBI & TPDB & WRMS|accessdate=",
				"* {{TPDB|64472|''Tursiops truncatus''  Gray 1866 (Syn. of ''Tursiops tursio'') }}");
	}

	@Test
	public void aNameNotInTheTableGetsEachSourcesErrorAndNoLine() throws Exception {
		StandInSearch search = new StandInSearch("Zyxwvut zyxwvut", null, null);
		assertNull(search.fr());
		// SeaSlugForum ends without an error for a name that its list lacks
		for (String source : new String[] { "TPDB", "Tolweb", "eFloras", "Florabase", "GISD", "Brainmuseum", "Aquabase", "TOTW" }) {
			assertContains(search.failures_, source + "(Zyxwvut zyxwvut): ");
		}
	}
}
