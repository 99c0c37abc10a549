/*
 * Declares an MSW sub-taxon list source for mammals, targeting French Wikipedia and Commons.
 * shouldBeStarted returns false in every case, so no request is issued, and it has no regression
 * cases. A shared main instance is kept, and clone copies its state into a new object.
 */
package fr.valmedor;

public class SiteThreadMSWSubTaxonList extends SiteThread {

	private SiteThreadMSWSubTaxonList() {
		super ("MSW sub taxon list", new Options.WikiSite[] { Options.WikiSite.wikiFrance, Options.WikiSite.wikiCommons } );
	}

	NonRegressionRequest[] getNonRegressionRequests() {
		return new NonRegressionRequest[] {
				};
	}

	String getDescription() {
		return "Mammal";
	}

	boolean shouldBeStarted() {
		return false;
	}

	void doRequest(String taxon) {
		// Fails when assertions are enabled, since this source should never be started.
		assert(false);
	}
	
	public Object clone() throws CloneNotSupportedException {
		SiteThread clone = new SiteThreadMSWSubTaxonList();
		clone.copyToClone(this);
		return clone;
   }

	private static SiteThread mainInstance_ = new SiteThreadMSWSubTaxonList();
	public static SiteThread getMainInstance() { return mainInstance_; }

}
