/*
 * Declares the site thread for the closing {{Taxobox fin}} template; shouldBeStarted returns
 * false, doRequest only asserts false, and a single instance is built at class load.
 */
package fr.valmedor;

public class SiteThreadTaxoboxEnd extends SiteThread {

    private SiteThreadTaxoboxEnd() {
        super("Taxobox end");
    }

    @Override
    NonRegressionRequest[] getNonRegressionRequests() {
        return new NonRegressionRequest[0];
    }

    @Override
    String getDescription() {
        return "Just {{Taxobox fin}}";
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
        // A new instance from the private constructor receives this one's state through
        // copyToClone, so each clone is separate from the shared main instance.
        SiteThread aClone = new SiteThreadTaxoboxEnd();
        aClone.copyToClone(this);
        return (aClone);
    }


  /* implementation of singleton */

    private static SiteThread mainInstance_ =
        new SiteThreadTaxoboxEnd();

    public static SiteThread getMainInstance() {
        return (mainInstance_);
    }
}
