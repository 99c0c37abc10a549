/*
 * Inactive site thread named after the {{VN}} template, declared for Commons and Wikispecies. It
 * never asks to start, and doRequest asserts false, so it performs no request. Access goes through
 * the shared singleton or clone.
 */
package fr.valmedor;

public class SiteThreadVN extends SiteThread {

	private SiteThreadVN() {
		super("{{VN}}", new Options.WikiSite[] { Options.WikiSite.wikiCommons, Options.WikiSite.wikiSpecies });
	}

	NonRegressionRequest[] getNonRegressionRequests() {
		return new NonRegressionRequest[] {};
	}

	@Override
	String getDescription() {
		return "";
	}

	@Override
	boolean shouldBeStarted() {
		return false;
	}

	@Override
	void doRequest(String taxon) {
		assert false;
	}

	/**
	 * Creates a separate instance and copies this one's state into it.
	 */
	public Object clone() throws CloneNotSupportedException {
		SiteThread siteThread = new SiteThreadVN();
		siteThread.copyToClone(this);
		return siteThread;
	}

	// Singleton
	private static SiteThread mainInstance_ = new SiteThreadVN();

	public static SiteThread getMainInstance() {
		return mainInstance_;
	}
}
