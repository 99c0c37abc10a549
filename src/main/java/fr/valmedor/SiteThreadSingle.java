/*
 * A site thread named "Single" for the Commons wiki that reports it should not be started, with no
 * requests and an empty description; one shared instance is kept, and clones are built from it.
 */
package fr.valmedor;

/**
 * Input : nothing
 * Output : nothing
 *  
 *  This site thread is never started.
 */
public class SiteThreadSingle extends SiteThread {
	private SiteThreadSingle() {
		super("Single", new Options.WikiSite[] { Options.WikiSite.wikiCommons });
	}

	@Override
	NonRegressionRequest[] getNonRegressionRequests() {
		return new NonRegressionRequest[] {

		};
	}

	@Override
	String getDescription() {
		return "";
	}

	@Override
	boolean shouldBeStarted() {
		return false;
	}

	@Override
	void doRequest(String taxon) {
		// Throws AssertionError if assertions are enabled; otherwise does nothing.
		assert (false);
	}

	@Override
	public Object clone() throws CloneNotSupportedException {
		// Uses the private constructor, then copyToClone brings over this instance's state.
		SiteThread siteThread = new SiteThreadSingle();
		siteThread.copyToClone(this);
		return siteThread;
	}

	/**
	 * Created when the class loads.
	 */
	private static SiteThread mainInstance_ = new SiteThreadSingle();

	public static SiteThread getMainInstance() {
		return mainInstance_;
	}

}
