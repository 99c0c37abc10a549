/*
 * Each instance starts a Request with itself as listener and blocks until requestFinished counts
 * down its latch, then exposes the per-wiki results and the failure text. options() starts one
 * shared WebSitesStandIn on its first call, after pointing the JVM trust store at that server's
 * store. It then gives each caller fresh Options whose HTTP proxy is that server.
 */
package fr.valmedor;

import java.nio.file.Paths;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import fr.valmedor.stubs.WebSitesStandIn;

/**
 * Searches as the main window does, through the web sites' stand-in started
 * in this JVM on a free port.
 */
class StandInSearch implements RequestListener {
	private static WebSitesStandIn standIn_ = null;

	private final CountDownLatch finished_ = new CountDownLatch(1);
	final Request request_;
	String[] results_;
	String failures_;

	/** The table, in the project folder: the tests run in their own folder under target/ */
	static String table() {
		return Paths.get(System.getProperty("basedir", "."), "stubs", "taxa.tsv").toString();
	}

	static synchronized Options options() throws Exception {
		// Being synchronized, this null check starts only one server for all tests, and the trust
		// store properties are set before it is created.
		if (standIn_ == null) {
			System.setProperty("javax.net.ssl.trustStore", WebSitesStandIn.trustStore());
			System.setProperty("javax.net.ssl.trustStorePassword", WebSitesStandIn.password_);
			standIn_ = new WebSitesStandIn(0, table());
		}
		Options options = new Options();
		options.setProxyData("127.0.0.1", Integer.toString(standIn_.getPort()), "HTTP");
		return options;
	}

	static boolean serves(String host) {
		return standIn_.serves(host);
	}

	StandInSearch(String name, SiteThread.TYPE type, SiteThread.Rank rank) throws Exception {
		this(options(), name, type, rank);
	}

	StandInSearch(Options options, String name, SiteThread.TYPE type, SiteThread.Rank rank) throws Exception {
		request_ = new Request(options.getProxy(), false, this, options);
		// The test fails if search returns false or if requestFinished is not called within 120
		// seconds.
		if (!request_.search(name, type, rank) || !finished_.await(120, TimeUnit.SECONDS)) {
			throw new AssertionError("search of " + name + " did not finish");
		}
	}

	static void assertContains(String text, String expected) {
		if (text == null || !text.contains(expected)) {
			throw new AssertionError("expected\n" + expected + "\nin\n" + text);
		}
	}

	/** Searches the name and checks that the fr.wikipedia or Commons text holds each line */
	static void assertSearch(String name, String... expected) throws Exception {
		StandInSearch search = new StandInSearch(name, null, null);
		for (String line : expected) {
			// The two pages are joined with a newline, so a null page reads as 'null' and an
			// expected line may be found in either page.
			assertContains(search.fr() + "\n" + search.commons(), line);
		}
	}

	String fr() {
		// results_ is indexed by the WikiSite ordinal and is filled only once requestFinished has
		// run.
		return results_[Options.WikiSite.wikiFrance.ordinal()];
	}

	String commons() {
		return results_[Options.WikiSite.wikiCommons.ordinal()];
	}

	public void requestStep(Request request, int finishedThreadCount, int startedThreadCount, String message) {
	}

	public void requestFinished(Request request) {
		results_ = request.getResults();
		failures_ = request.getResultFailures();
		finished_.countDown();
	}
}
