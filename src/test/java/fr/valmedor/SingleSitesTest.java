/*
 * Searches names from the WebSitesStandIn table, each row giving a name and the lines it must
 * yield. It then searches a plant family missing from the table, which must give no fr.wikipedia
 * text and a failure from the Mobot photo famille site.
 */
package fr.valmedor;

import static org.junit.Assert.assertNull;
import static fr.valmedor.StandInSearch.assertContains;
import static fr.valmedor.StandInSearch.assertSearch;

import org.junit.Test;

/**
 * The search job through the stand-in of the remaining single-page sites.
 */
public class SingleSitesTest {

	@Test
	public void aNameOfTheTableGetsEachSourcesLine() throws Exception {
		String[][] lines = { //
				{ "Anemonia viridis", "* {{uBIO|4932699|''Anemonia viridis''  (Förskal, 1775)|consulté le=", "* {{DORIS|111|''Anemonia viridis''|consulté le=" },
				{ "Chauna chavaria", "* {{Zoonomen|anse|Anseriformes|Chauna chavaria|consulté le=" },
				{ "Meles meles", "* {{ARKive|Meles|meles|consulté le=" },
				{ "Osmoderma eremita", "* {{Faunaeur|246970|''Osmoderma eremita''|consulté le=" },
				{ "Phasianidae", "* {{Oiseaux famille|phasianidae|''Phasianidae''|consulté le=" },
				{ "Alectoris graeca", "* {{UE directive oiseaux|alectoris_graeca_saxatilis_fr.htm|''Alectoris graeca saxatilis'' }}\n"
						+ "* {{UE directive oiseaux|alectoris_graeca_whitakeri_fr.htm|''Alectoris graeca whitakeri'' }}" },
				{ "Apium graveolens", "* {{Belles fleurs de France|apium_graveolens1|''Apium graveolens''|consulté le=",
						"* {{Belles fleurs de France2|apium_graveolens|''Apium graveolens''|consulté le=" },
				{ "Fabaceae", "* {{Mobot photo famille|fabace|Fabaceae|consulté le=" }, };
		for (String[] line : lines) {
			// The row's first item is the name, and the rest are the expected lines.
			assertSearch(line[0], java.util.Arrays.copyOfRange(line, 1, line.length));
		}
	}

	@Test
	public void aFamilyNotInTheTableGetsNoLine() throws Exception {
		// Type and rank are given here, unlike in assertSearch, which passes null for both.
		StandInSearch family = new StandInSearch("Zyxwvutaceae", SiteThread.TYPE.PLANT, SiteThread.Rank.Family);
		assertNull(family.fr());
		assertContains(family.failures_, "Mobot photo famille(Zyxwvutaceae): ");
	}
}
