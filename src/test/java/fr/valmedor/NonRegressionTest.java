package fr.valmedor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.net.ServerSocket;

import org.junit.Test;

/**
 * The --nonregression mode with two sources whose site cannot be reached.
 */
public class NonRegressionTest {
	@Test
	public void reportEndsWithTheCountsOfTheStartedRequests() throws Exception {
		Options options = new Options();
		for (SiteThread st : Request.getThreads()) {
			options.setSiteThreadActivated(st, st == SiteThreadTolweb.getMainInstance() || st == SiteThreadTOTW.getMainInstance());
		}
		int closedPort;
		try (ServerSocket socket = new ServerSocket(0)) {
			closedPort = socket.getLocalPort();
		}
		options.setProxyData("127.0.0.1", Integer.toString(closedPort), "HTTP");
		options.isNonRegression_ = true;
		Request request = new Request(options.getProxy(), false, null, options);

		PrintStream out = System.out;
		ByteArrayOutputStream report = new ByteArrayOutputStream();
		System.setOut(new PrintStream(report, true, "UTF-8"));
		try {
			request.nonRegression();
		} finally {
			System.setOut(out);
		}
		int expectedFailures = 0;
		for (SiteThread st : request.getStartedThreadList()) {
			if (st.getNonRegressionRequest().getResult() != null) {
				expectedFailures++;
			}
		}
		String[] lines = report.toString("UTF-8").split("\n");
		assertTrue(request.getStartedThreadList().size() > expectedFailures);
		assertTrue(report.toString("UTF-8").contains("Tolweb(Salamandra alg): FAILED_OK"));
		assertEquals("RESULT: " + request.getStartedThreadList().size() + " tests, " + expectedFailures + " failures, 0 diff, 0 urldiff",
				lines[lines.length - 1]);
	}
}
