/*
 * Inactive site thread for UICN, declared for French Wikipedia. It never asks to start, and
 * doRequest asserts false if it is called anyway. Callers use the shared main instance or a clone
 * made via copyToClone.
 */
package fr.valmedor;

public class SiteThreadUICN extends SiteThread {

	private SiteThreadUICN() {
		super("UICN", new Options.WikiSite[] { Options.WikiSite.wikiFrance });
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
	 * The copy is a new instance given this one's state, leaving the singleton unchanged.
	 */
	public Object clone() throws CloneNotSupportedException {
		SiteThread siteThread = new SiteThreadUICN();
		siteThread.copyToClone(this);
		return siteThread;
	}

	// Singleton
	private static SiteThread mainInstance_ = new SiteThreadUICN();

	public static SiteThread getMainInstance() {
		return mainInstance_;
	}
}
