/*
 * Declares the IUCN taxobox site thread for species and subspecies, bound to the French wiki only;
 * shouldBeStarted returns false and doRequest only asserts false.
 */
package fr.valmedor;

public class SiteThreadTaxoboxIUCN extends SiteThread {

    private SiteThreadTaxoboxIUCN() {
        // The site array lists only wikiFrance, unlike the threads whose constructors pass just a
        // name.
        super("Taxobox IUCN",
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
        SiteThread aClone = new SiteThreadTaxoboxIUCN();
        aClone.copyToClone(this);
        return (aClone);
    }


  /* implementation of singleton */

    private static SiteThread mainInstance_ =
        new SiteThreadTaxoboxIUCN();

    public static SiteThread getMainInstance() {
        return (mainInstance_);
    }
}
