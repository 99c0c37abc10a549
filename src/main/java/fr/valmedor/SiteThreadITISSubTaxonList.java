/*
 * Declares a site thread for French Wikipedia and Commons that never asks to be started, has no
 * non-regression requests and fails an assertion if doRequest runs with assertions on. One shared
 * main instance exists, and clone builds a fresh copy through copyToClone.
 */
package fr.valmedor;

public class SiteThreadITISSubTaxonList extends SiteThread {

	private SiteThreadITISSubTaxonList() {
		super ("ITIS sub taxon list", new Options.WikiSite[] { Options.WikiSite.wikiFrance, Options.WikiSite.wikiCommons } );
	}

	NonRegressionRequest[] getNonRegressionRequests() {
		return new NonRegressionRequest[] {
				};
	}
	
	String getDescription() {
		return "All";
	}
	
	boolean shouldBeStarted() {
		return false;
	}
	
	void doRequest(String taxon) {
		assert(false);
	}
	
	public Object clone() throws CloneNotSupportedException {
		SiteThread clone = new SiteThreadITISSubTaxonList();
		clone.copyToClone(this);
		return clone;
   }

	private static SiteThread mainInstance_ = new SiteThreadITISSubTaxonList();
	public static SiteThread getMainInstance() { return mainInstance_; }

}
