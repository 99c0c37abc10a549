package fr.valmedor;

public class SiteThreadWSCSubTaxonList extends SiteThread {
	
	private SiteThreadWSCSubTaxonList()
	{
		super("WSC sub taxon list", new Options.WikiSite[] { Options.WikiSite.wikiFrance, Options.WikiSite.wikiCommons } );
	}
	
	NonRegressionRequest[] getNonRegressionRequests()
	{
		return new NonRegressionRequest[] { };
	}
	
	String getDescription()
	{ return "Spider"; }
	
	boolean shouldBeStarted()
	{
// false in any case, because tasks are managed by SiteThreadWSC
		return false;
	}
	
	void doRequest( String taxon )
	{
// false in any case, because tasks are managed by SiteThreadWSC
		assert false;
	}
 
 	public Object clone()
	throws CloneNotSupportedException
	{
		SiteThread copie = new SiteThreadWSCSubTaxonList();
		copie.copyToClone( this);
		return copie;
	}
	
	private static SiteThread mainInstance_ = new SiteThreadWSCSubTaxonList();
	public static SiteThread getMainInstance() { return mainInstance_; }
}
