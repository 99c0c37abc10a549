/*
 * A placeholder site step: shouldBeStarted always returns false and doRequest only holds a failing
 * assert. One shared instance, made at class load, is returned by getMainInstance, and clone makes
 * further ones.
 */
package fr.valmedor;

public class SiteThreadAmphibiawebSubTaxonList extends SiteThread {
    private SiteThreadAmphibiawebSubTaxonList(){
        // The constructor is private, so getMainInstance and clone are the only ways to get an
        // instance. It passes both wikiFrance and wikiCommons to SiteThread as its sites.
        super("Amphibiaweb subtaxon list", new Options.WikiSite[]{Options.WikiSite.wikiFrance, Options.WikiSite.wikiCommons});
    }

    @Override
    NonRegressionRequest[] getNonRegressionRequests() {
        return new NonRegressionRequest[]{};
    }

    @Override
    String getDescription(){
        return "Amphibian";
    }

    @Override
    boolean shouldBeStarted() {
        return false;
    }

    @Override
    void doRequest(String taxon){
        //nothing to do
        assert(false);
    }

    @Override
    public Object clone() throws CloneNotSupportedException {
        SiteThread siteThread = new SiteThreadAmphibiawebSubTaxonList();
        siteThread.copyToClone(this);
        return siteThread;
    }

    private static SiteThread mainInstance_ = new SiteThreadAmphibiawebSubTaxonList();

    public static SiteThread getMainInstance() {
        return mainInstance_;
    }

}
