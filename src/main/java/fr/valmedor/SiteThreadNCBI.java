package fr.valmedor;

/**
 * Skeleton until its own issue lands: never started.
 */
public class SiteThreadNCBI extends SiteThread {

	private SiteThreadNCBI() {
		super ("NCBI", new Options.WikiSite[] { Options.WikiSite.wikiFrance, Options.WikiSite.wikiCommons } );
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
		SiteThread clone = new SiteThreadNCBI();
		clone.copyToClone(this);
		return clone;
   }

	private static SiteThread mainInstance_ = new SiteThreadNCBI();
	public static SiteThread getMainInstance() { return mainInstance_; }

}
