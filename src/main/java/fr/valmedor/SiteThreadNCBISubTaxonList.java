/*
 * SiteThread subclass bound to wikiFrance and wikiCommons that returns no non-regression requests,
 * an empty description, and false from shouldBeStarted; a single shared instance lives in a static
 * field.
 */
package fr.valmedor;

import fr.valmedor.Options.WikiSite;

public class SiteThreadNCBISubTaxonList extends SiteThread {

	private SiteThreadNCBISubTaxonList() {
		super("NCBI sub taxon list", new WikiSite[] {WikiSite.wikiFrance, WikiSite.wikiCommons} );
	}

	@Override
	NonRegressionRequest[] getNonRegressionRequests() {
		return new NonRegressionRequest[0];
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
		// Throws AssertionError when assertions are enabled; otherwise returns without doing
		// anything.
		assert false;
    }

	@Override
	public Object clone() throws CloneNotSupportedException {
		final SiteThreadNCBISubTaxonList siteThread = new SiteThreadNCBISubTaxonList();	
		siteThread.copyToClone(this);
		return siteThread;
	}


	private static SiteThread mainInstance_ = new SiteThreadNCBISubTaxonList();

	public static SiteThread getMainInstance() {
		return mainInstance_;
	}
}
