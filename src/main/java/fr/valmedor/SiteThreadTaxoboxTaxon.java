/*
 * Declares the taxobox taxon site thread with no site list and an empty description;
 * shouldBeStarted returns false and doRequest only asserts false.
 */
package fr.valmedor;

public class SiteThreadTaxoboxTaxon extends SiteThread {

    private SiteThreadTaxoboxTaxon() {
        super("Taxobox taxon");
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
        assert (false);
    }

    @Override
    public Object clone() throws CloneNotSupportedException {
        // Clones by building a fresh instance and passing this one to copyToClone, instead of
        // relying on Object.clone.
        SiteThread aClone = new SiteThreadTaxoboxTaxon();
        aClone.copyToClone(this);
        return (aClone);
    }


  /* implementation of singleton */

    private static SiteThread mainInstance_ =
        new SiteThreadTaxoboxTaxon();

    public static SiteThread getMainInstance() {
        return (mainInstance_);
    }
}
