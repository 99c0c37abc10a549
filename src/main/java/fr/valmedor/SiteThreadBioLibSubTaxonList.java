/*
 * Registers a site thread for the French wiki and Wikimedia Commons that never does a lookup.
 * shouldBeStarted always returns false, doRequest asserts if it is ever reached, and the
 * non-regression list is empty. The only instances are the single shared one and its clones.
 */
package fr.valmedor;

public class SiteThreadBioLibSubTaxonList
extends SiteThread
{
  private SiteThreadBioLibSubTaxonList()
  {
    super("BioLib sub taxon list", new Options.WikiSite [] { Options.WikiSite.wikiFrance, Options.WikiSite.wikiCommons });
  }

	@Override
	NonRegressionRequest [] getNonRegressionRequests()
	{
		return new NonRegressionRequest []
    {
    };
	}

	@Override
	String getDescription()
	{
		return "";
	}
	
	@Override
	boolean shouldBeStarted() { return false; }
	
	@Override
	void doRequest(String taxon) { assert false; }

	@Override
	public Object	clone()
	throws CloneNotSupportedException
	{
		SiteThread siteThread = new SiteThreadBioLibSubTaxonList();
		siteThread.copyToClone(this);
		return siteThread;
	}

	private static SiteThread mainInstance_ = new SiteThreadBioLibSubTaxonList();
	public static SiteThread getMainInstance() { return mainInstance_; }
};
