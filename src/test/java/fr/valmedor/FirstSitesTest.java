/*
 * Searches names held in the WebSitesStandIn table and checks each site's reference, conservation
 * or taxonavigation lines. It then searches a name the table lacks: that search must leave
 * fr.wikipedia null, give Commons no template line, and make every site report a failure message
 * instead of printing a stack trace.
 */
package fr.valmedor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static fr.valmedor.StandInSearch.assertContains;
import static fr.valmedor.StandInSearch.assertSearch;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.Arrays;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;

/**
 * The search job through the stand-in of the first nine sites.
 */
public class FirstSitesTest {

	@Test
	public void aNameOfTheTableGetsEachSourcesLine() throws Exception {
		// Each row holds the searched name first, followed by the lines its search must yield.
		String[][] lines = { //
				{ "Panthera tigris", "* {{Brainmuseum|carnivora|tiger|''Panthera tigris''|consulté le=", "* {{Tolweb|Panthera tigris|consulté le=",
						"{{Taxobox UICN | EN | A2abcd+4abcd; C1+2a(i) }}",
						"* {{MSW|14000259|Panthera (Tigris) tigris|(Linnaeus, 1758)|consulté le=" },
				{ "Capra hircus", "* {{GISD|40|''Capra hircus''|consulté le=" },
				{ "Hydrocleys nymphoides", "* {{eFloras|1|222000085|Hydrocleys nymphoides|consulté le=", "* {{Aquabase|plant|2207|Hydrocleys nymphoides|consulté le=" },
				{ "Alexgeorgea ganopoda", "* {{Florabase|Alexgeorgea ganopoda|id=12160|consulté le=" },
				{ "Rhinomuraena quaesita", "* {{Aquabase|fish|1368|Rhinomuraena quaesita|consulté le=", "* {{Single|species|genus|Rhinomuraena|source=FishBase|" },
				{ "Chelidonura pallida", "* {{SeaSlugForum|chelpall|Chelidonura|pallida|Risbec, 1951|consulté le=" },
				{ "Emydura australis", "* {{TOTW espèce|Emydura australis|consulté le=" }, };
		for (String[] line : lines) {
			assertSearch(line[0], Arrays.copyOfRange(line, 1, line.length));
		}
		// Two sources write Ulva's taxobox at the same priority: it holds one taxon line
		String ulva = new StandInSearch("Ulva", SiteThread.TYPE.ALGAE, null).fr();
		// The first and last positions can only be equal if there is exactly one Taxobox taxon
		// line, or none (both -1). The whole page serves as the failure message.
		assertEquals(ulva, ulva.indexOf("{{Taxobox taxon"), ulva.lastIndexOf("{{Taxobox taxon"));
	}

	@Test
	public void tpdbGivesTheAcceptedNameOfASynonymAndItsSubTaxa() throws Exception {
		assertSearch("Tursiops tursio", "* {{TPDB|64472|''Tursiops truncatus''  Gray 1866 (Syn. de ''Tursiops tursio'')|consulté le=",
				"* sous-espèce ''Tursiops truncatus gillii''\n* sous-espèce ''Tursiops truncatus truncatus''\n",
				"* {{Subspecies|T|ursiops|t|runcatus|gillii|truncatus|source=BioLib & CatalogueOfLife & ITIS & NCBI & TPDB & WRMS|accessdate=",
				"* {{TPDB|64472|''Tursiops truncatus''  Gray 1866 (Syn. of ''Tursiops tursio'') }}");
	}

	/** Every source's error is its parser's "nothing found" or an HTTP error of a served host, never an exception */
	@Test
	public void aNameNotInTheTableGetsNoLineAndEachSourcesNothingFoundAnswer() throws Exception {
		PrintStream err = System.err;
		ByteArrayOutputStream traces = new ByteArrayOutputStream();
		// System.err is captured so the test can check that no stack-frame line ('\tat ') was
		// printed. The previous stream is restored even if the search throws.
		System.setErr(new PrintStream(traces, true, "UTF-8"));
		StandInSearch search;
		try {
			search = new StandInSearch("Zyxwvut zyxwvut", null, null);
		} finally {
			System.setErr(err);
		}
		assertNull(search.fr());
		assertFalse(search.commons(), search.commons().contains("* {{"));
		assertFalse(traces.toString("UTF-8"), traces.toString("UTF-8").contains("\tat "));
		// More than sixty failure lines are expected. Each must carry the searched name in
		// parentheses, and any HTTP error must come from a host the server serves.
		assertTrue(search.failures_.split("\n").length > 60);
		for (String error : search.failures_.split("\n")) {
			Matcher http = Pattern.compile("errorCode \\d+ on (?:GET )?https?://([^/]+)/").matcher(error);
			assertTrue(error, error.contains("(Zyxwvut zyxwvut): ") && (!http.find() || StandInSearch.serves(http.group(1))));
		}
	}
}
