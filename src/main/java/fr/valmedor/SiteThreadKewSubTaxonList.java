/*
 * Declares a Kew Garden sub-taxon list source targeting French Wikipedia and Commons. Its
 * shouldBeStarted returns false in every case, so doRequest is not expected to run. It has no
 * regression cases, and clone copies state into a new instance.
 */
package fr.valmedor;

public class SiteThreadKewSubTaxonList extends SiteThread {

	private SiteThreadKewSubTaxonList() {
		super ("KewGarden sub taxon list", new Options.WikiSite[] { Options.WikiSite.wikiFrance, Options.WikiSite.wikiCommons } );
	}

	NonRegressionRequest[] getNonRegressionRequests() {
		return new NonRegressionRequest[] {
				};
	}
	
	String getDescription() {
		return "Plant species&genus&family";
	}
	
	boolean shouldBeStarted() {
		return false;
	}
	
	void doRequest(String taxon) {
		// Fails when assertions are enabled, since this source should never be started.
		assert(false);
	}
	
	public Object clone() throws CloneNotSupportedException {
		SiteThread clone = new SiteThreadKewSubTaxonList();
		clone.copyToClone(this);
		return clone;
   }

	private static SiteThread mainInstance_ = new SiteThreadKewSubTaxonList();
	public static SiteThread getMainInstance() { return mainInstance_; }

}
