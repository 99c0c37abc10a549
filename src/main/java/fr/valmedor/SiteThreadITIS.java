package fr.valmedor;

/**
 * Skeleton until its own issue lands: never started.
 */
public class SiteThreadITIS extends SiteThread {

	private SiteThreadITIS() {
		super ("ITIS", new Options.WikiSite[] { Options.WikiSite.wikiFrance, Options.WikiSite.wikiCommons } );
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
		SiteThread clone = new SiteThreadITIS();
		clone.copyToClone(this);
		return clone;
   }

	private static SiteThread mainInstance_ = new SiteThreadITIS();
	public static SiteThread getMainInstance() { return mainInstance_; }

}
