/*
 * Looks up a taxon on a fauna web site and writes a wiki reference line for it. shouldBeStarted
 * turns the lookup off for plant, algae and fungus searches. doRequest posts one search form,
 * reads the reply as ISO-8859-1, isolates the results table and inspects only its first row. If
 * that row's status-bar name matches the taxon, doRequest shows the row's id URL and a reference
 * template. One shared main instance is kept, and clone builds fresh copies of it.
 */
package fr.valmedor;

public class SiteThreadFauneur extends SiteThread {

  private static final String tablePrefix_  = "<table class=\"resultsrow\"";
  private static final String tablePostfix_ = "</table>";

  /**
   * These markers are searched only inside the extracted table. The id markers include the quote
   * and page path, so the captured text is only the id itself.
   */
  private static final String linePrefix_    = "<tr bgcolor=";
  private static final String linePostfix_   = ">";
  private static final String taxonPrefix_   = "window.status='";
  private static final String taxonPostfix_  = "';";
  private static final String idPrefix_      = "'full_results.php?id=";
  private static final String idPostfix_     = "'";

  /**
   * The constructor is private, so instances come only from mainInstance_ and clone.
   */
  private SiteThreadFauneur() { super("Fauneur"); }
  
  @Override
  NonRegressionRequest[]
  getNonRegressionRequests()
  {
    // The first two cases expect a hit; the two made-up names expect neither a result nor a URL.
    return new NonRegressionRequest[] {
      new NonRegressionRequest(
                   "Osmoderma eremita"
                 , "WFrance:* {{Faunaeur|246970|''Osmoderma eremita''|consulté le=10 mars 2012 }}"
                 , "http://www.faunaeur.org/full_results.php?id=246970")
      , new NonRegressionRequest(
                   "Psocoptera"
                 , "WFrance:* {{Faunaeur|12128|''Psocoptera''|consulté le=10 mars 2012 }}"
                 , "http://www.faunaeur.org/full_results.php?id=12128")
      , new NonRegressionRequest(
          "Exemplar Exemplar", null, null)
      , new NonRegressionRequest(
          "Exemplar", null, null)
    };
  }
  
  @Override
  String getDescription() { return "All except Plant & Fungi"; }
  
  @Override
  boolean shouldBeStarted()
  {
    // The assert runs only with assertions enabled; it does not replace the type check below.
    assert getRequest().getOptions().isWikiSiteActivated(Options.WikiSite.wikiFrance);
    // A null searched type means the type is unknown, and the lookup still starts.
    if (getSearchedType() != null) {
      if (   getSearchedType()==TYPE.PLANT
          || getSearchedType()==TYPE.ALGAE
          || getSearchedType()==TYPE.FUNGI) {
        return false;
      }
    }
    return true;
  }
    
  @Override
  void
  doRequest(String taxon)
  {
    // genus='Osmoderma' species='eremita'
    int pos = taxon.indexOf(" ");
    String genus   = null;
    String species = null;
    // The name is split at its first space only, so "Salvelinus alpinus alpinus" gives species
    // "alpinus alpinus". A name with no space, such as "Psocoptera", leaves genus null and selects
    // the higher-taxon form below.
    if (pos >= 0) {
      genus   = taxon.substring(0,pos).trim();
      species = taxon.substring(pos+1,taxon.length()).trim();
      displayTempStatus("genus='"+ genus + "' species='" + species + "'");
    }
    String response;
    try {
      String url = "http://www.faunaeur.org/index.php";
      HTTPClient httpClient = getHTTPClient(url);
      String data =
          ((genus == null) 
           ? ("higher_taxon_search_mode=is&higher_taxon=" + taxon
              + "&submit=Search&show_what=search+results"
              + "&species_or_higher_taxa=higher+taxa" )
           : ("genus_search_mode=is&genus=" +genus
              + "&species_search_mode=is"
              + "&species=" + species 
              + "&submit=Search"
              + "&show_what=search+results"
              + "&species_or_higher_taxa=species"));
      httpClient.connect("POST",data);
      int errorCode = httpClient.getResponseCode();
      // Any status other than 200 ends the request; the finally block still closes the client.
      if (200 != errorCode) {
        displayFinalError("returned errorCode "+errorCode
                          + " on " + url);
        return;
      }
      StringBuilder responseBuilder = new StringBuilder(50*1024);
      httpClient.displayResponse(null,responseBuilder,"ISO-8859-1");
      response = responseBuilder.toString();
    } catch (Exception e) {
      e.printStackTrace();
      displayFinalError(e.getMessage());
      return;
    } finally {
      closeHTTPClient();
    }
    displayTempStatus("Received page");
    
    StringBuilder table = new StringBuilder();
    // A negative result means the page lacks the results table, for example when nothing was
    // found.
    if (extract(response,0,tablePrefix_,EXTRACT.WITHOUT,
        tablePostfix_,EXTRACT.WITHOUT,table) < 0) {
      displayTempError("returned page without "+tablePrefix_
                       +"..."+tablePostfix_);
      return;
    }
    pos = 0;
    StringBuilder line = new StringBuilder();
    // Only the first row of the table is examined; later rows are never read.
    pos = extract(table,pos,linePrefix_,EXTRACT.WITHOUT,
        linePostfix_,EXTRACT.WITHOUT,line);
    if (pos>=0) {
      // <tr bgcolor=..."
      //   ...window.status='Osmoderma eremita';...
      //      getInnerHTML="<i>Osmoderma eremita</i> "
      StringBuilder lineTaxon = new StringBuilder();
      int taxonPos = extract(line,0,taxonPrefix_,EXTRACT.WITHOUT,
          taxonPostfix_,EXTRACT.WITHOUT,lineTaxon);
      // The row's name is trimmed and compared to the taxon ignoring case. If the first row names
      // another taxon, the request falls through to the final error.
      if (taxonPos >= 0 && lineTaxon.toString().trim().equalsIgnoreCase(taxon)) {
        StringBuilder id = new StringBuilder();
        int idPos = extract(line,0,idPrefix_,EXTRACT.WITHOUT,idPostfix_,EXTRACT.WITHOUT,id);
        if (idPos >= 0) {
          displayFinalURL("http://www.faunaeur.org/full_results.php?id="+id);
          displayFinalResult(
              "* {{Faunaeur|"+id+"|''"+taxon+"''"+consultele()+" }}"
                , true);
          return;
        }
      }
    }
    // This is reached when there is no row, the name does not match, or the row has no id.
    displayFinalError(
            "no interesting information found in table");
  }

  @Override
  public Object
  clone()
  throws CloneNotSupportedException
  {
    // A new instance is built instead of calling super.clone, and copyToClone then copies the
    // state.
    SiteThread siteThread =
        new SiteThreadFauneur();
    siteThread.copyToClone(this);
    return siteThread;
  }

  private static SiteThread mainInstance_ = new SiteThreadFauneur();
  public static SiteThread getMainInstance() { return mainInstance_; }

}
