/*
 * Declares a site check bound to Wikimedia Commons that has no regression cases; shouldBeStarted
 * always returns false and doRequest only asserts false. clone builds a fresh instance and copies
 * state into it through copyToClone.
 */
package fr.valmedor;

import fr.valmedor.Options.WikiSite;

public class SiteThreadWikispeciesLink extends SiteThread
{
	private SiteThreadWikispeciesLink()
	{
		super("Wikispecies link", new WikiSite[]{WikiSite.wikiCommons});
	}
	
	@Override NonRegressionRequest[] getNonRegressionRequests()
	{
		return new NonRegressionRequest[]{};
	}
	
	@Override
	String getDescription()
	{
		return "Just {{Wikispecies|..}}";
	}
	
	@Override
	boolean shouldBeStarted()
	{
		// Because this is always false, this check never qualifies by itself for a search.
		return false;
	}
	
	@Override
	void doRequest(String taxon)
	{
		assert(false);
	}
	
	public Object clone() throws CloneNotSupportedException
	{
		SiteThread siteThread = new SiteThreadWikispeciesLink();
		siteThread.copyToClone(this);
		return siteThread;
	}

	private static SiteThread mainInstance_ = new SiteThreadWikispeciesLink();
	public static SiteThread getMainInstance()
	{
		return mainInstance_;
	}
}
