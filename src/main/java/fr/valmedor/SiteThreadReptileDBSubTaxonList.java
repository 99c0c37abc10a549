/*
 * Defines a SiteThread variant labelled "ReptileDB sub taxon list" for the wikiFrance and
 * wikiCommons sites, with description "Reptile". It has no non-regression requests,
 * shouldBeStarted always returns false, and doRequest only asserts false.
 */
package fr.valmedor;

public class SiteThreadReptileDBSubTaxonList extends SiteThread
{
	private SiteThreadReptileDBSubTaxonList()
	{
		super(
				"ReptileDB sub taxon list",
				new Options.WikiSite[]{
						Options.WikiSite.wikiFrance,
						Options.WikiSite.wikiCommons
				});
	}

	@Override
	NonRegressionRequest[] getNonRegressionRequests()
	{
		return new NonRegressionRequest[]{};
	}

	@Override
	String getDescription()
	{
		return "Reptile";
	}

	@Override
	boolean shouldBeStarted()
	{
		return false;
	}

	@Override
	void doRequest(String taxon)
	{
		assert(false);
	}

	@Override
	public Object clone() throws CloneNotSupportedException
	{
		// Cloning goes through the private constructor, then passes this instance to copyToClone.
		SiteThread siteThread=new SiteThreadReptileDBSubTaxonList();
		siteThread.copyToClone(this);

		return siteThread;
	}

	/**
	 * Created once when the class loads; getMainInstance hands out this same object on every call.
	 */
	private static SiteThread mainInstance_=new SiteThreadReptileDBSubTaxonList();
	public static SiteThread getMainInstance()
	{
		return mainInstance_;
	}
}
