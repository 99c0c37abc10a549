/*
 * Defines a SiteThread variant labelled "SN entries" for the wikiCommons site alone, with an empty
 * description and no non-regression requests; shouldBeStarted always returns false.
 */
package fr.valmedor;

public class SiteThreadSN extends SiteThread
{
	private SiteThreadSN()
	{
		super(
				"SN entries",
				new Options.WikiSite[]{
						Options.WikiSite.wikiCommons});
	}

	@Override
	NonRegressionRequest[] getNonRegressionRequests()
	{
		return new NonRegressionRequest[]
				{
		};
	}

	@Override
	String getDescription()
	{
		return "";
	}

	@Override
	boolean shouldBeStarted()
	{
		return false;
	}

	@Override
	void doRequest(String taxon)
	{
		assert (false);
	}

	@Override
	public Object clone() throws CloneNotSupportedException
	{
		// The clone is built through the private constructor, and copyToClone then receives this
		// instance.
		SiteThread siteThread = new SiteThreadSN();
		siteThread.copyToClone(this);

		return siteThread;
	}

	/**
	 * A single instance is created at class load and returned by every getMainInstance call.
	 */
	private static SiteThread mainInstance_ = new SiteThreadSN();

	public static SiteThread getMainInstance()
	{
		return mainInstance_;
	}
}
