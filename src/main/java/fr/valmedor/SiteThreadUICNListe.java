/*
 * Inactive site thread named "UICN liste", tied to French Wikipedia. shouldBeStarted returns false
 * and doRequest only asserts false, so it does no lookup. Instances come from the shared singleton
 * or from clone.
 */
package fr.valmedor;

public class SiteThreadUICNListe extends SiteThread {

	private SiteThreadUICNListe() {
		super("UICN liste", new Options.WikiSite[] { Options.WikiSite.wikiFrance });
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
	 * A new instance is built, then copyToClone transfers this one's state to it.
	 */
	public Object clone() throws CloneNotSupportedException {
		SiteThread siteThread = new SiteThreadUICNListe();
		siteThread.copyToClone(this);
		return siteThread;
	}

	// Singleton
	private static SiteThread mainInstance_ = new SiteThreadUICNListe();

	public static SiteThread getMainInstance() {
		return mainInstance_;
	}
}
