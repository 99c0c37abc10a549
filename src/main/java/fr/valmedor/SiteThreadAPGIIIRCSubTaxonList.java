/*
 * Defines a site thread for a sub taxon list on the French wiki and Commons that reports it should
 * not be started and has no non-regression requests, with one shared instance created when the
 * class loads.
 */
package fr.valmedor;

public class SiteThreadAPGIIIRCSubTaxonList extends SiteThread {
  private SiteThreadAPGIIIRCSubTaxonList() {
    super(APGIIIRCClassification.shortFrClassification() + " sub taxon list", new Options.WikiSite[] {Options.WikiSite.wikiFrance, Options.WikiSite.wikiCommons});
  }

  NonRegressionRequest[] getNonRegressionRequests() { return new NonRegressionRequest[0]; }

  String getDescription() { return "Plant family"; }

  boolean shouldBeStarted() { return false; }

  void doRequest(String taxon) {
    // Requests are not expected here; with assertions enabled, any call fails at once.
    assert(false);
  }

  public Object clone() throws CloneNotSupportedException {
    // Builds a fresh instance through the private constructor, then copies this thread's state
    // into it.
    SiteThread siteThread = new SiteThreadAPGIIIRCSubTaxonList();
    siteThread.copyToClone(this);
    return siteThread;
  }

  private static SiteThread mainInstance_ = new SiteThreadAPGIIIRCSubTaxonList();
  public static SiteThread getMainInstance() { return mainInstance_; }

}
