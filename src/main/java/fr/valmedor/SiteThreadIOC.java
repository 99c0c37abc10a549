package fr.valmedor;

/**
 * Skeleton until its own issue lands: never started.
 */
public class SiteThreadIOC extends SiteThread {

	private SiteThreadIOC() {
		super ("IOC", new Options.WikiSite[] { Options.WikiSite.wikiFrance, Options.WikiSite.wikiCommons } );
	}

	NonRegressionRequest[] getNonRegressionRequests() {
		return new NonRegressionRequest[] {
				};
	}
	
	String getDescription() {
		return "Bird";
	}
	
	boolean shouldBeStarted() {
		return false;
	}
	
	void doRequest(String taxon) {
		assert(false);
	}
	
	public Object clone() throws CloneNotSupportedException {
		SiteThread clone = new SiteThreadIOC();
		clone.copyToClone(this);
		return clone;
   }

	private static SiteThread mainInstance_ = new SiteThreadIOC();
	public static SiteThread getMainInstance() { return mainInstance_; }

}
