package fr.valmedor;

/**
 * Skeleton until its own issue lands: never started.
 */
public class SiteThreadAluka extends SiteThread {

	private SiteThreadAluka() {
		super ("Aluka", new Options.WikiSite[] { Options.WikiSite.wikiFrance } );
	}

	NonRegressionRequest[] getNonRegressionRequests() {
		return new NonRegressionRequest[] {
				};
	}
	
	String getDescription() {
		return "African plant";
	}
	
	boolean shouldBeStarted() {
		return false;
	}
	
	void doRequest(String taxon) {
		assert(false);
	}
	
	public Object clone() throws CloneNotSupportedException {
		SiteThread clone = new SiteThreadAluka();
		clone.copyToClone(this);
		return clone;
   }

	private static SiteThread mainInstance_ = new SiteThreadAluka();
	public static SiteThread getMainInstance() { return mainInstance_; }

}
