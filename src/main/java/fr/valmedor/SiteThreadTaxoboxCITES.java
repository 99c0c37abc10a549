/*
 * Declares the CITES taxobox site thread, described as covering species; it returns false from
 * shouldBeStarted, has no regression requests, and its doRequest only asserts false.
 */
package fr.valmedor;

public class SiteThreadTaxoboxCITES extends SiteThread {

    private SiteThreadTaxoboxCITES() {
        super("Taxobox CITES");
    }

    @Override
    NonRegressionRequest[] getNonRegressionRequests() {
        return new NonRegressionRequest[0];
    }

    @Override
    String getDescription() {
        return "Species";
    }

    @Override
    boolean shouldBeStarted() {
        return false;
    }

    @Override
    void doRequest(String taxon) {
        // Throws AssertionError when the JVM runs with assertions enabled; without them the call
        // does nothing.
        assert (false);
    }

    @Override
    public Object clone() throws CloneNotSupportedException {
        SiteThread aClone = new SiteThreadTaxoboxCITES();
        aClone.copyToClone(this);
        return (aClone);
    }


  /* implementation of singleton */

    private static SiteThread mainInstance_ =
        new SiteThreadTaxoboxCITES();

    public static SiteThread getMainInstance() {
        return (mainInstance_);
    }
}
