package fr.valmedor;

/**
 * Skeleton until its own issue lands: never started.
 */
public class SiteThreadADW extends SiteThread {

	private SiteThreadADW() {
		super ("ADW", new Options.WikiSite[] { Options.WikiSite.wikiFrance } );
	}

	NonRegressionRequest[] getNonRegressionRequests() {
		return new NonRegressionRequest[] {
				};
	}
	
	String getDescription() {
		return "Animal";
	}
	
	boolean shouldBeStarted() {
		return false;
	}
	
	void doRequest(String taxon) {
		assert(false);
	}
	
	public Object clone() throws CloneNotSupportedException {
		SiteThread clone = new SiteThreadADW();
		clone.copyToClone(this);
		return clone;
   }

	private static SiteThread mainInstance_ = new SiteThreadADW();
	public static SiteThread getMainInstance() { return mainInstance_; }

}
