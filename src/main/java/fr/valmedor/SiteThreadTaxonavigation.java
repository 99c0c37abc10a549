/*
 * Declares the Taxonavigation site thread for Commons only, with an empty description and no
 * regression requests; shouldBeStarted returns false and doRequest only asserts false.
 */
package fr.valmedor;

public class SiteThreadTaxonavigation extends SiteThread {

    private SiteThreadTaxonavigation() {
        super("Taxonavigation",
                new Options.WikiSite[]{Options.WikiSite.wikiCommons});
    }

    @Override
    NonRegressionRequest[] getNonRegressionRequests() {
        return new NonRegressionRequest[0];
    }

    @Override
    String getDescription() {
        return "";
    }

    @Override
    boolean shouldBeStarted() {
        return false;
    }

    @Override
    void doRequest(String taxon) {
        // With assertions enabled any call throws AssertionError; with them disabled it returns at
        // once and produces no result.
        assert (false);
    }

    @Override
    public Object clone() throws CloneNotSupportedException {
        SiteThread aClone = new SiteThreadTaxonavigation();
        aClone.copyToClone(this);
        return (aClone);
    }


  /* implementation of singleton */

    private static SiteThread mainInstance_ =
        new SiteThreadTaxonavigation();

    public static SiteThread getMainInstance() {
        return (mainInstance_);
    }
}
