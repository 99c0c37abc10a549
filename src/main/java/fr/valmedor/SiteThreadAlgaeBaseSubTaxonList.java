/*
 * Declares a site thread for the wikiFrance and wikiCommons sites that never runs, because
 * shouldBeStarted always returns false and no non-regression requests are given. It still supplies
 * the shared main instance and the clone path that every SiteThread has.
 */
package fr.valmedor;

public class SiteThreadAlgaeBaseSubTaxonList extends SiteThread {
	
	//////////////////////////////////////////////////////////////////////////////////////
	private SiteThreadAlgaeBaseSubTaxonList() {
		super("AlgaeBASE sub taxon list", new Options.WikiSite[] { Options.WikiSite.wikiFrance, Options.WikiSite.wikiCommons } );
	}

	//////////////////////////////////////////////////////////////////////////////////////
	@Override
	NonRegressionRequest[] getNonRegressionRequests() {
		return new NonRegressionRequest[] {
		};
	}

	//////////////////////////////////////////////////////////////////////////////////////
	@Override
	String getDescription() {
		return "Algae";
	}
	
	//////////////////////////////////////////////////////////////////////////////////////
	@Override
	boolean shouldBeStarted() {
		return false;
	}

	//////////////////////////////////////////////////////////////////////////////////////
	@Override
	void doRequest(String taxon) {
		// If this is reached with assertions enabled, it throws AssertionError; with assertions
		// disabled, the call does nothing.
		assert false;
	}
	
	//////////////////////////////////////////////////////////////////////////////////////
	@Override
	public Object clone() throws CloneNotSupportedException {
		// Like the ARKive thread, it builds a fresh instance and copies this one's state into it
		// through copyToClone.
		SiteThread siteThread = new SiteThreadAlgaeBaseSubTaxonList();
		siteThread.copyToClone(this);
		return siteThread;
	}
	
	//////////////////////////////////////////////////////////////////////////////////////
	private static SiteThread mainInstance_ = new SiteThreadAlgaeBaseSubTaxonList();
	public static SiteThread getMainInstance() {
		return mainInstance_;
	}
	
}
