package fr.valmedor;

/**
 * Skeleton until its own issue lands: never started.
 */
public class SiteThreadThePlantList extends SiteThread {

	private SiteThreadThePlantList() {
		super ("ThePlantList", new Options.WikiSite[] { Options.WikiSite.wikiFrance, Options.WikiSite.wikiCommons } );
	}

	NonRegressionRequest[] getNonRegressionRequests() {
		return new NonRegressionRequest[] {
				};
	}
	
	String getDescription() {
		return "Plant";
	}
	
	boolean shouldBeStarted() {
		return false;
	}
	
	void doRequest(String taxon) {
		assert(false);
	}
	
	public Object clone() throws CloneNotSupportedException {
		SiteThread clone = new SiteThreadThePlantList();
		clone.copyToClone(this);
		return clone;
   }

	private static SiteThread mainInstance_ = new SiteThreadThePlantList();
	public static SiteThread getMainInstance() { return mainInstance_; }

}
