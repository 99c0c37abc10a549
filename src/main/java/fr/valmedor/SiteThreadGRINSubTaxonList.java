/*
 * A site thread that targets the French and Commons outputs but has no test cases and an empty
 * description, never starts, and asserts false if doRequest is reached. It uses the same
 * singleton-plus-clone pattern as the species thread.
 */
package fr.valmedor;

public class SiteThreadGRINSubTaxonList extends SiteThread
{
  private SiteThreadGRINSubTaxonList()
  {
    super("GRIN sub taxon list", new Options.WikiSite[]{Options.WikiSite.wikiFrance, Options.WikiSite.wikiCommons});
  }


  NonRegressionRequest[] getNonRegressionRequests()
  {
    return new NonRegressionRequest[]
    {
    };
  }


  String getDescription() {return "";}


  boolean shouldBeStarted() {return false;}


  void doRequest(String taxon)
  {
    // Reached only if shouldBeStarted is bypassed.
    assert false;
  }


  @Override
  public Object clone() throws CloneNotSupportedException
  {
    SiteThread siteThread = new SiteThreadGRINSubTaxonList();
    siteThread.copyToClone(this);
    return siteThread;
  }


  private static SiteThread mainInstance_ = new SiteThreadGRINSubTaxonList();

  public static SiteThread getMainInstance()
  {
    return mainInstance_;
  }
}
