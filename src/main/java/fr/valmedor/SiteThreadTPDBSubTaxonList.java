/*
 * Registers a site thread for sub-taxon lists on the French wiki and Commons that does no work:
 * shouldBeStarted returns false, doRequest only asserts false, and it has no regression requests
 * and an empty description.
 */
package fr.valmedor;

// module to generate the list of sub taxa
// not working
public class SiteThreadTPDBSubTaxonList extends SiteThread {

    private SiteThreadTPDBSubTaxonList() {
        super("TPDB sub taxon list",
                new Options.WikiSite[]{Options.WikiSite.wikiFrance, Options.WikiSite.wikiCommons});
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
        // Clones through the private constructor, then hands this instance to copyToClone so the
        // copy receives its state.
        SiteThread aClone = new SiteThreadTPDBSubTaxonList();
        aClone.copyToClone(this);
        return (aClone);
    }


  /* implementation of singleton */

    private static SiteThread mainInstance_ =
        new SiteThreadTPDBSubTaxonList();

    public static SiteThread getMainInstance() {
        return (mainInstance_);
    }
}
