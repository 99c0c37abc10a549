/*
 * Defines a sub-taxon list site thread that is switched off. shouldBeStarted always returns false
 * and it has no non-regression requests. doRequest only asserts false, which throws AssertionError
 * when assertions are enabled and does nothing otherwise. Copies are made by cloning the static
 * main instance through copyToClone.
 */
package fr.valmedor;

/**
 * run sub taxon list request
 */
public class SiteThreadCatalogueofLifeSubTaxonList extends SiteThread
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

    private SiteThreadCatalogueofLifeSubTaxonList()
    {
        // Unlike the single-wiki threads, this one lists both the French wiki and Commons as its
        // target sites.
        super("CoL sub taxon list", new Options.WikiSite[] { Options.WikiSite.wikiFrance, Options.WikiSite.wikiCommons });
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
        SiteThread siteThread = new SiteThreadCatalogueofLifeSubTaxonList();
        siteThread.copyToClone(this);
        return siteThread;
    }

    private static SiteThread mainInstance_ = new SiteThreadCatalogueofLifeSubTaxonList();

    public static SiteThread getMainInstance()
    {
        return mainInstance_;
    }
}
