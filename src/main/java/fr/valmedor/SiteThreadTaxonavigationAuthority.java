/*
 * Declares the Commons-only site thread for the authority part of Taxonavigation, described as
 * just authority=...}}; shouldBeStarted returns false and doRequest only asserts false, so no
 * lookup is coded.
 */
package fr.valmedor;

public class SiteThreadTaxonavigationAuthority extends SiteThread {

    private SiteThreadTaxonavigationAuthority() {
        super("Taxonavigation Authority",
                new Options.WikiSite[]{Options.WikiSite.wikiCommons});
    }

    @Override
    NonRegressionRequest[] getNonRegressionRequests() {
        return new NonRegressionRequest[0];
    }

    @Override
    String getDescription() {
        return "Just authority=...}}";
    }

    @Override
    boolean shouldBeStarted() {
        return false;
    }

    @Override
    void doRequest(String taxon) {
        assert (false);
        // pour avoir que taxonauthority...
    }

    @Override
    public Object clone() throws CloneNotSupportedException {
        SiteThread aClone = new SiteThreadTaxonavigationAuthority();
        aClone.copyToClone(this);
        return (aClone);
    }


  /* implementation of singleton */

    private static SiteThread mainInstance_ =
        new SiteThreadTaxonavigationAuthority();

    /**
     * Returns the instance built once when the class is initialised; clone, through copyToClone,
     * is the only other way to get one.
     */
    public static SiteThread getMainInstance() {
        return (mainInstance_);
    }
}
