/*
 * Inactive site thread for WRMS sub taxon lists, for French Wikipedia and Commons, described as
 * covering all aquatic taxa. shouldBeStarted returns false and doRequest asserts false, so nothing
 * is fetched. Instances come from the singleton or clone.
 */
package fr.valmedor;

public class SiteThreadWRMSSubTaxonList extends SiteThread {

	private SiteThreadWRMSSubTaxonList() {
		super("WRMS sub taxon list", new Options.WikiSite[] { Options.WikiSite.wikiFrance, Options.WikiSite.wikiCommons });
	}

	NonRegressionRequest[] getNonRegressionRequests() {
		return new NonRegressionRequest[] {};
	}

	@Override
	String getDescription() {
		return "All aquatic taxon";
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
	 * A clone is a fresh instance initialised by copyToClone from this one.
	 */
	public Object clone() throws CloneNotSupportedException {
		SiteThread siteThread = new SiteThreadWRMSSubTaxonList();
		siteThread.copyToClone(this);
		return siteThread;
	}

	// Singleton
	private static SiteThread mainInstance_ = new SiteThreadWRMSSubTaxonList();

	public static SiteThread getMainInstance() {
		return mainInstance_;
	}
}
