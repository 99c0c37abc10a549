/*
 * Declares a site thread for the French and Commons wikis that never asks to be started:
 * shouldBeStarted returns false, it lists no non regression cases, and doRequest only asserts.
 */
package fr.valmedor;

public class SiteThreadAPWebsiteSubTaxonList extends SiteThread {

	private SiteThreadAPWebsiteSubTaxonList() {
		super ("APWebsite sub taxon list", new Options.WikiSite[] { Options.WikiSite.wikiFrance, Options.WikiSite.wikiCommons } );
	}

	NonRegressionRequest[] getNonRegressionRequests() {
		return new NonRegressionRequest[] {
				};
	}
	
	String getDescription() {
		return "Plant order&family";
	}
	
	boolean shouldBeStarted() {
		return false;
	}
	
	void doRequest(String taxon) {
		assert(false);
	}
	
	public Object clone() throws CloneNotSupportedException {
		SiteThread clone = new SiteThreadAPWebsiteSubTaxonList();
		clone.copyToClone(this);
		return clone;
   }

	/**
	 * The shared instance returned by getMainInstance; clone builds fresh instances and copies its
	 * state into them.
	 */
	private static SiteThread mainInstance_ = new SiteThreadAPWebsiteSubTaxonList();
	public static SiteThread getMainInstance() { return mainInstance_; }

}
