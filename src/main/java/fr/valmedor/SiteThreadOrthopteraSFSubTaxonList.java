/*
 * Declares a SpeciesFile subtaxon-list site for the French wiki and Commons that never runs:
 * shouldBeStarted always returns false, no example requests are given, and doRequest only asserts.
 */
package fr.valmedor;

public class SiteThreadOrthopteraSFSubTaxonList extends SiteThread {

	/*************************************************************************************/
	/*** Static instance management                                                    ***/
	/*************************************************************************************/
	
	private SiteThreadOrthopteraSFSubTaxonList() {
		// Besides its name, the thread lists the two wiki sites it applies to.
		super("SpeciesFile subtaxon list",new Options.WikiSite[] { Options.WikiSite.wikiFrance,Options.WikiSite.wikiCommons });
	}

	NonRegressionRequest[] getNonRegressionRequests() { return new NonRegressionRequest[] {
	}; }

	@Override
	String getDescription() { return "Insects"; }

	/**
	 * Always false, so no search ever starts this thread.
	 */
	@Override
	boolean shouldBeStarted() { return false; }

	/*************************************************************************************/
	/*** Request                                                                       ***/
	/*************************************************************************************/

	@Override
	void doRequest(final String taxon) {
		// Fails only when assertions are enabled; otherwise the call does nothing.
		assert(false);
	}

	@Override
	public Object clone() throws CloneNotSupportedException {
		// The copy takes this instance's state through copyToClone.
		SiteThread siteThread = new SiteThreadOrthopteraSFSubTaxonList();
		siteThread.copyToClone(this);
		return siteThread;
	}

	// Static instance
	private static SiteThread mainInstance_=new SiteThreadOrthopteraSFSubTaxonList();
	/**
	 * With a private constructor, this instance and its clones are the only ones.
	 */
	public static SiteThread getMainInstance() {return mainInstance_;}
}
