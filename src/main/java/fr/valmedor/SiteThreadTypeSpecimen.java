/*
 * Placeholder thread for type specimens, declared for Commons only, and the only one here with a
 * non-empty description. It never asks to start, and doRequest asserts false if it is ever
 * reached. Access goes through the shared main instance or a clone.
 */
package fr.valmedor;

public class SiteThreadTypeSpecimen extends SiteThread {

	private SiteThreadTypeSpecimen() {
		super("Type specimen", //
				new Options.WikiSite[] { Options.WikiSite.wikiCommons });
	}

	NonRegressionRequest[] getNonRegressionRequests() {
		return new NonRegressionRequest[] {};
	}

	@Override
	String getDescription() {
		return "Just {{Tysp|..}}";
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
	 * A clone is a fresh instance filled by copyToClone from this one.
	 */
	public Object clone() throws CloneNotSupportedException {
		SiteThread siteThread = new SiteThreadTypeSpecimen();
		siteThread.copyToClone(this);
		return siteThread;
	}

	// Singleton
	private static SiteThread mainInstance_ = new SiteThreadTypeSpecimen();

	public static SiteThread getMainInstance() {
		return mainInstance_;
	}
}
