/*
 * Site thread tied to the French Wikipedia, Commons and Wikispecies sites that stays inactive: it
 * never asks to be started, declares no non-regression requests, and its request handler only
 * asserts false.
 */
package fr.valmedor;

public class SiteThreadFishBaseSubTaxonList extends SiteThread {

  private SiteThreadFishBaseSubTaxonList() {
    super("FishBase sub taxon list", new Options.WikiSite[] {
      Options.WikiSite.wikiFrance,
      Options.WikiSite.wikiCommons,
      Options.WikiSite.wikiSpecies,
    });
  }

  NonRegressionRequest[] getNonRegressionRequests() {
    NonRegressionRequest[] result = {    };
    return result;
  }

  String getDescription() { return "Fish"; }

  // Condition pour que le thread soit activé
  boolean shouldBeStarted() {
    return false;
  }

  void doRequest(String taxon) { assert(false); }
  
  public Object clone () throws CloneNotSupportedException {
    SiteThread siteThread = new SiteThreadFishBaseSubTaxonList();
    siteThread.copyToClone(this);
    return siteThread;
  }
  
  /**
   * The shared main instance is built at class load, while clone builds a fresh instance and
   * copies this one's state into it.
   */
  private static SiteThread mainInstance_ = new SiteThreadFishBaseSubTaxonList();
  public static SiteThread getMainInstance() { return mainInstance_; }
}
