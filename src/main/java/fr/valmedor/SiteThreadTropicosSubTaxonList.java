/*
 * Placeholder search thread for Tropicos sub taxon lists, declared for French Wikipedia and
 * Commons. shouldBeStarted always returns false, so doRequest, which asserts false, is not meant
 * to run. The singleton and clone follow the same pattern as the other site threads.
 */
package fr.valmedor;

public class SiteThreadTropicosSubTaxonList extends SiteThread {

	private SiteThreadTropicosSubTaxonList() {
		super("Tropicos sub taxon list", //
				new Options.WikiSite[] { Options.WikiSite.wikiFrance, Options.WikiSite.wikiCommons });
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
	 * Builds a new instance and copies this one's state into it, so the clone is not the shared
	 * main instance.
	 */
	public Object clone() throws CloneNotSupportedException {
		SiteThread siteThread = new SiteThreadTropicosSubTaxonList();
		siteThread.copyToClone(this);
		return siteThread;
	}

	// Singleton
	private static SiteThread mainInstance_ = new SiteThreadTropicosSubTaxonList();

	public static SiteThread getMainInstance() {
		return mainInstance_;
	}
}
