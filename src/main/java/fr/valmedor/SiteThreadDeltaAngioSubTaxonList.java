/*
 * Placeholder site entry that never starts on its own: shouldBeStarted returns false and doRequest
 * only asserts. The family lookup registers this class's main instance as a managed site and uses
 * its result priority when showing a family's genera.
 */
package fr.valmedor;

public class SiteThreadDeltaAngioSubTaxonList extends SiteThread {
	private SiteThreadDeltaAngioSubTaxonList() {
		super("DeltaAngio sub taxon list", new Options.WikiSite[] { Options.WikiSite.wikiFrance });
	}

	@Override
	NonRegressionRequest[] getNonRegressionRequests() {
		return new NonRegressionRequest[] { };
	}

	@Override
	String getDescription() {
		return "Plant genus";
	}

	@Override
	boolean shouldBeStarted() {
		return false;
	}

	// jamais appelé
	@Override
	void doRequest(String taxon) {
		assert false;
	}

	@Override
	public Object clone() throws CloneNotSupportedException {
		SiteThread siteThread = new SiteThreadDeltaAngioSubTaxonList();
		siteThread.copyToClone(this);
		return siteThread;
	}

	// Class members

	private static SiteThread mainInstance_ = new SiteThreadDeltaAngioSubTaxonList();
	public static SiteThread getMainInstance() {
		return mainInstance_;
	}
}
