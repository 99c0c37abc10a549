package fr.valmedor;

/**
 * run category request to see if it exists
 */
public class SiteThreadCategory extends SiteThread
{
    @Override
    NonRegressionRequest[] getNonRegressionRequests()
    {
        NonRegressionRequest[] ret = {};
        return ret;
    }

    @Override
    String getDescription()
    {
        return "";
    }

    private SiteThreadCategory()
    {
        super("Category", new Options.WikiSite[] { Options.WikiSite.wikiCommons });
    }

    @Override
    boolean shouldBeStarted()
    {
        return false;
    }

    @Override
    void doRequest(String taxon)
    {
        assert false;
    }

    @Override
    public Object clone() throws CloneNotSupportedException
    {
        SiteThread siteThread = new SiteThreadCategory();
        siteThread.copyToClone(this);
        return siteThread;
    }

    private static SiteThread mainInstance_ = new SiteThreadCategory(); // this instance will be used as a pattern to create all the others

    public static SiteThread getMainInstance()
    {
        return mainInstance_;
    }
}
