/*
 * Declares the Taxobox site thread with no wiki site list; its description names NCBI for
 * angiosperms and ITIS for the rest, yet shouldBeStarted returns false and doRequest only asserts
 * false.
 */
package fr.valmedor;

public class SiteThreadTaxobox extends SiteThread {


    private SiteThreadTaxobox() {
        super("Taxobox");
    }

    @Override
    NonRegressionRequest[] getNonRegressionRequests() {
        return new NonRegressionRequest[0];
    }

    @Override
    String getDescription() {
        return "NCBI(Angiosperms), ITIS(!Angiosperms)";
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
        SiteThread aClone = new SiteThreadTaxobox();
        aClone.copyToClone(this);
        return (aClone);
    }


  /* implementation of singleton */

    private static SiteThread mainInstance_ =
        new SiteThreadTaxobox();

    /**
     * Returns the one instance created at class load; because the constructor is private, clone is
     * the only other way to get one.
     */
    public static SiteThread getMainInstance() {
        return (mainInstance_);
    }
}
