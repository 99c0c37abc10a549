package fr.valmedor;

/**
 * The Plant List subtaxon list site. This thread is never started.
 */
public class SiteThreadThePlantListSubTaxonList extends SiteThread
{
    // ======================================================================
    // Constructors
    // ======================================================================

    /**
     * Does nothing but call its super constructor.
     */
    private SiteThreadThePlantListSubTaxonList()
    {
        super("ThePlantList subtaxon lis", new Options.WikiSite[] {Options.WikiSite.wikiFrance, Options.WikiSite.wikiCommons});
    }

    // ======================================================================
    // Methods
    // ======================================================================

    /**
     * {@inheritDoc}
     */
    @Override
    NonRegressionRequest[] getNonRegressionRequests()
    {
        return new NonRegressionRequest[] {};
    }

    /**
     * {@inheritDoc}
     */
    @Override
    String getDescription()
    {
        return "Plants species";
    }

    /**
     * Return whether this thread should be started.
     * @return whether this thread should be started.
     */
    @Override
    boolean shouldBeStarted()
    {
        return false;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    void doRequest(String taxon)
    {
        assert false;
    }

    // ======================================================================
    // Clone related methods (the "main" taxon is cloned each time a new
    // taxon is searched).
    // ======================================================================

    /**
     * Make a clone of the current object and return it.<br/>
     * This clone will probably be used for a new request.
     * <br/>
     * Subbclasss should call {@link SiteThread#copyToClone(SiteThread)}
     *
     * @return a clone of this thread.
     */
    @Override
    public Object clone() throws CloneNotSupportedException
    {
        SiteThread siteThread = new SiteThreadThePlantListSubTaxonList();
        siteThread.copyToClone(this);
        return siteThread;
    }

    // ======================================================================
    // Static main class (never directly used; used for clone).
    // ======================================================================

    private static SiteThread mainInstance_ = new SiteThreadThePlantListSubTaxonList();

    public static SiteThread getMainInstance()
    {
        return mainInstance_;
    }

}
