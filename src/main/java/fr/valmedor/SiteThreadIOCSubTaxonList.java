/*
 * Sets up a bird sub-taxon list site bound to the French and Commons wiki sites that
 * shouldBeStarted never selects, because it returns false for every request. doRequest holds only
 * a failing assertion and there are no regression cases. Copies come from clone through
 * copyToClone, and getMainInstance returns the shared instance.
 */
package fr.valmedor;

public class SiteThreadIOCSubTaxonList
extends SiteThread
{		
	//===========================================================
	private SiteThreadIOCSubTaxonList()
	//===========================================================
	{
		// Unlike the single-argument constructor used by the gekko site, this one names the wiki
		// sites it applies to.
		super("IOC sub taxon list", new Options.WikiSite[] { Options.WikiSite.wikiFrance, Options.WikiSite.wikiCommons });
	}
	
	//===========================================================
	@Override
	NonRegressionRequest[] getNonRegressionRequests()
	//===========================================================
	{
		// Empty array, so no regression case is run for this site.
		return new NonRegressionRequest[] { };
	}
	
	//===========================================================
	@Override
	String getDescription()
	//===========================================================
	{
		return "Bird";
	}

	//===========================================================
	@Override
	boolean shouldBeStarted()
	//===========================================================
	{
		// False whatever the taxon, rank or type, so doRequest is not started from this check.
		return false;
	}
	
	//===========================================================
	@Override
	void doRequest(String taxon)
	//===========================================================
	{
		assert(false);
	}

	//------------------------------------------------------------------
	@Override
	public Object clone() throws CloneNotSupportedException
	//------------------------------------------------------------------
	{
		// Same copy path as the other sites: new instance, then copyToClone from this one.
		SiteThread siteThread = new SiteThreadIOCSubTaxonList();
		siteThread.copyToClone(this);
		return siteThread;
	}

	// "singleton"
	private static SiteThread mainInstance_ = new SiteThreadIOCSubTaxonList();
	public static SiteThread getMainInstance() { return mainInstance_; }
}
