/*
 * A site thread that never runs: shouldBeStarted() returns false and doRequest() asserts false, so
 * it only supplies a description, an empty non-regression list, a shared main instance and a clone
 * that copies the base-class state into a fresh object.
 */
package fr.valmedor;

public class SiteThreadSubTaxonListSeparator extends SiteThread
{
  private SiteThreadSubTaxonListSeparator()
  {
    super("SubTaxon Link Separator");
  }

  @Override
  NonRegressionRequest [] getNonRegressionRequests()
  {
    return new NonRegressionRequest[] {
        };
  }

  @Override
  String getDescription()
  {
    return "Just separator == Liste des ... ==";
  }

  @Override
  boolean shouldBeStarted()
  {
    // Precondition, checked only when assertions are enabled: the French wiki output must be
    // activated when this is asked.
    assert getRequest().getOptions().isWikiSiteActivated(Options.WikiSite.wikiFrance);

    return false;
  }

  @Override
  void doRequest(String searchedTaxonName)
  {
    assert false;
  }

  @Override
  public Object clone()
      throws CloneNotSupportedException
  {
    SiteThread siteThread = new SiteThreadSubTaxonListSeparator();
    // The constructor is private, so clone() builds the new instance itself and then copies this
    // thread's state into it.
    siteThread.copyToClone(this);
    return siteThread;
  }


  static private SiteThread mainInstance_ = new SiteThreadSubTaxonListSeparator();

  static public SiteThread getMainInstance()
  {
    return mainInstance_;
  }
};
