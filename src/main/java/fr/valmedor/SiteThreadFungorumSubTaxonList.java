/*
 * Placeholder site thread for French Wikipedia and Commons that never starts, has an empty
 * description and no non-regression requests, and whose request handler only asserts false.
 */
package fr.valmedor;

public class SiteThreadFungorumSubTaxonList extends SiteThread {

  private SiteThreadFungorumSubTaxonList() {
    super("Fungorum sub taxon list", new Options.WikiSite[] {
      Options.WikiSite.wikiFrance,
      Options.WikiSite.wikiCommons
    });
  }
  

  NonRegressionRequest[] getNonRegressionRequests() {
    NonRegressionRequest[] result = {
    };
    return result;
  }
  
  String getDescription() { return ""; }
  boolean shouldBeStarted() {
    return false;
  }
  void doRequest(String taxon) { assert(false); }
  
  public Object clone () throws CloneNotSupportedException {
    SiteThread siteThread = new SiteThreadFungorumSubTaxonList();
    siteThread.copyToClone(this);
    return siteThread;
  }
  
  /**
   * The main instance is created once at class load; clone returns a new instance carrying this
   * one's copied state.
   */
  private static SiteThread mainInstance_ = new SiteThreadFungorumSubTaxonList();
  public static SiteThread getMainInstance() { return mainInstance_; }
}
