/*
 * SiteThread subclass for wikiFrance only, labelled "Taxobox phylogénique", with no non-regression
 * requests, an empty description and shouldBeStarted returning false.
 */
package fr.valmedor;

import fr.valmedor.Options.WikiSite;

public class SiteThreadNCBITaxobox extends SiteThread {

	private SiteThreadNCBITaxobox() {
		super("Taxobox phylogénique", new WikiSite[] {WikiSite.wikiFrance} );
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
    	assert false;
    }

	@Override
	public Object clone() throws CloneNotSupportedException {
		// Builds the copy through the private constructor instead of super.clone, so the new
		// object starts from constructor state before copyToClone receives this instance.
		final SiteThreadNCBITaxobox siteThread = new SiteThreadNCBITaxobox();	
		siteThread.copyToClone(this);
		return siteThread;
	}


	private static SiteThread mainInstance_ = new SiteThreadNCBITaxobox();

	public static SiteThread getMainInstance() {
		return mainInstance_;
	}

}
