/*
 * Defines a site thread that never runs. shouldBeStarted returns false, doRequest only asserts
 * false, and there are no non-regression requests. One static main instance is kept, and clone
 * builds a new instance and then calls copyToClone to copy this one's state into it.
 */
package fr.valmedor;

public class SiteThreadCOI extends SiteThread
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
        return "Bird";
    }

    private SiteThreadCOI()
    {
        // The thread is tied to the French wiki only, under the name "COI".
        super("COI", new Options.WikiSite[] { Options.WikiSite.wikiFrance });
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
        SiteThread siteThread = new SiteThreadCOI();
        siteThread.copyToClone(this);
        return siteThread;
    }

    private static SiteThread mainInstance_ = new SiteThreadCOI();       // this instance will be used as a pattern to create all the others

    public static SiteThread getMainInstance()
    {
        return mainInstance_;
    }
}
