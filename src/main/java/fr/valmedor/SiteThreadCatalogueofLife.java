package fr.valmedor;

/**
 * Skeleton until its own issue lands: never started.
 */
public class SiteThreadCatalogueofLife extends SiteThread {

	private SiteThreadCatalogueofLife() {
		super ("CatalogueOfLife", new Options.WikiSite[] { Options.WikiSite.wikiFrance, Options.WikiSite.wikiCommons } );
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
		SiteThread clone = new SiteThreadCatalogueofLife();
		clone.copyToClone(this);
		return clone;
   }

	private static SiteThread mainInstance_ = new SiteThreadCatalogueofLife();
	public static SiteThread getMainInstance() { return mainInstance_; }

}
