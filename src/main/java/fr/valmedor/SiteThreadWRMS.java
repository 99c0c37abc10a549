package fr.valmedor;

/**
 * Skeleton until its own issue lands: never started.
 */
public class SiteThreadWRMS extends SiteThread {

	private SiteThreadWRMS() {
		super ("WRMS", new Options.WikiSite[] { Options.WikiSite.wikiFrance, Options.WikiSite.wikiCommons } );
	}

	NonRegressionRequest[] getNonRegressionRequests() {
		return new NonRegressionRequest[] {
				};
	}
	
	String getDescription() {
		return "Marine species";
	}
	
	boolean shouldBeStarted() {
		return false;
	}
	
	void doRequest(String taxon) {
		assert(false);
	}
	
	public Object clone() throws CloneNotSupportedException {
		SiteThread clone = new SiteThreadWRMS();
		clone.copyToClone(this);
		return clone;
   }

	private static SiteThread mainInstance_ = new SiteThreadWRMS();
	public static SiteThread getMainInstance() { return mainInstance_; }

}
