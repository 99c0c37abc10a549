/*
 * Runs Request.nonRegression with WRMS as the only active site and captures its report from
 * System.out. It runs first on the usual table, where all three requests pass, and then on an
 * altered copy served by a second WebSitesStandIn, where one request differs.
 */
package fr.valmedor;

import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.junit.Test;

import fr.valmedor.stubs.WebSitesStandIn;

/**
 * The --nonregression mode with WoRMS through the stand-in: its recorded requests, then a table that differs from them.
 */
public class NonRegressionTest {
	static String report(Options options) throws Exception {
		for (SiteThread st : Request.getThreads()) {
			// Every site except the main WRMS instance is switched off, so the report counts only
			// WRMS requests.
			options.setSiteThreadActivated(st, st == SiteThreadWRMS.getMainInstance());
		}
		options.isNonRegression_ = true;
		PrintStream out = System.out;
		ByteArrayOutputStream report = new ByteArrayOutputStream();
		System.setOut(new PrintStream(report, true, "UTF-8"));
		try {
			new Request(options.getProxy(), false, null, options).nonRegression();
		} finally {
			System.setOut(out);
		}
		return report.toString("UTF-8");
	}

	@Test
	public void countsTheRequestsThatGiveTheirRecordedLinesThoseThatDifferAndThoseThatFail() throws Exception {
		String report = report(StandInSearch.options());
		assertTrue(report, report.contains("WRMS(Tursiops tursio): OK") && report.contains("WRMS(Tursiops): OK") && report.contains("WRMS(Panthera leo): FAILED_OK"));
		assertTrue(report, report.endsWith("RESULT: 3 tests, 0 failures, 0 diff, 0 urldiff\n"));

		Path table = Files.createTempFile("taxa", ".tsv");
		// The copy changes one author year and removes the Tursiops tursio row. The report must
		// then show that request as FAILED and count one failure and one diff.
		Files.writeString(table, Files.readString(Paths.get(StandInSearch.table())).replace("(Ehrenberg, 1833)", "(Ehrenberg, 1832)")
				.replaceAll("\nTursiops tursio\t.*", ""));
		WebSitesStandIn differentTable = new WebSitesStandIn(0, table.toString());
		Options options = StandInSearch.options();
		options.setProxyData("127.0.0.1", Integer.toString(differentTable.getPort()), "HTTP");
		report = report(options);
		differentTable.stop();
		assertTrue(report, report.contains("WRMS(Tursiops tursio): FAILED") && report.contains("-------- DIFF. New value:"));
		assertTrue(report, report.endsWith("RESULT: 3 tests, 1 failures, 1 diff, 0 urldiff\n"));
	}
}
