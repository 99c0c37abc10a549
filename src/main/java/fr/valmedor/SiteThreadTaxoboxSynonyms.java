/*
 * Declares the site thread for the synonyms taxobox, on the French wiki only, described as
 * covering species and subspecies; it returns false from shouldBeStarted, has no regression
 * requests, and its doRequest only asserts false.
 */
package fr.valmedor;

public class SiteThreadTaxoboxSynonyms extends SiteThread {
    // for {{Taxobox synonymes}}

    private SiteThreadTaxoboxSynonyms() {
        super("Taxobox synonymes",
                new Options.WikiSite[]{Options.WikiSite.wikiFrance});
    }

    @Override
    NonRegressionRequest[] getNonRegressionRequests() {
        return new NonRegressionRequest[0];
    }

    @Override
    String getDescription() {
        return "Species and subspecies";
    }

    @Override
    boolean shouldBeStarted() {
        return false;
    }

    @Override
    void doRequest(String taxon) {
        assert (false);
    }

    @Override
    public Object clone() throws CloneNotSupportedException {
        SiteThread aClone = new SiteThreadTaxoboxSynonyms();
        aClone.copyToClone(this);
        return (aClone);
    }


  /* implementation of singleton */

    private static SiteThread mainInstance_ =
        new SiteThreadTaxoboxSynonyms();

    /**
     * Hands out the instance created during class initialisation; the private constructor stops
     * other code from building more.
     */
    public static SiteThread getMainInstance() {
        return (mainInstance_);
    }
}
