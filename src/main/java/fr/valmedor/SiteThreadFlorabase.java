/*
 * Looks up a plant or alga taxon on the Florabase quick search and turns the matching result row
 * into a French Wikipedia Florabase template line. doRequest posts the search URL and reads the
 * page as ISO-8859-1. It then scans table rows until one names the taxon in bold or italics.
 * Inside that row, the first subpage link title naming the taxon picks which href prefix yields
 * the id. The non-regression requests pair sample taxa with their expected wiki line and URL; the
 * last one carries neither.
 */
package fr.valmedor;

public class SiteThreadFlorabase extends SiteThread {

  private SiteThreadFlorabase() {
    super("Florabase");
  }

  NonRegressionRequest[] getNonRegressionRequests() {
    NonRegressionRequest[] result = {
      new NonRegressionRequest("Ecdeiocoleaceae", "WFrance:* {{Florabase|Ecdeiocoleaceae|id=23418|consulté le=10 mars 2012 }}",
          "http://florabase.calm.wa.gov.au/search/quick?q=Ecdeiocoleaceae"),
      new NonRegressionRequest("Restionaceae", "WFrance:* {{Florabase|Restionaceae|id=22757|consulté le=10 mars 2012 }}",
          "http://florabase.calm.wa.gov.au/search/quick?q=Restionaceae"),
      new NonRegressionRequest("Adonis", "WFrance:* {{Florabase|Adonis|id=21432|consulté le=10 mars 2012 }}",
          "http://florabase.calm.wa.gov.au/search/quick?q=Adonis"),
      new NonRegressionRequest("Adonis microcarpa", "WFrance:* {{Florabase|Adonis microcarpa|id=2926|consulté le=10 mars 2012 }}",
          "http://florabase.calm.wa.gov.au/search/quick?q=Adonis%20microcarpa"),
      new NonRegressionRequest("Alexgeorgea", "WFrance:* {{Florabase|Alexgeorgea|id=21145|consulté le=10 mars 2012 }}",
          "http://florabase.calm.wa.gov.au/search/quick?q=Alexgeorgea"),
      new NonRegressionRequest("Alexgeorgea ganopoda", "WFrance:* {{Florabase|Alexgeorgea ganopoda|id=12160|consulté le=10 mars 2012 }}",
          "http://florabase.calm.wa.gov.au/search/quick?q=Alexgeorgea%20ganopoda"),
      // Divers
      new NonRegressionRequest("Exemplus",  null, null),
    };
    return result;
  }
  
  String getDescription() { return "Plant"; }
  /**
   * Starts when no type is searched or the searched type is algae or plant; any other type skips
   * Florabase.
   */
  boolean shouldBeStarted() {
    // This precondition is checked only when assertions are enabled.
    assert(getRequest().getOptions().isWikiSiteActivated(Options.WikiSite.wikiFrance));
    // Algae or plant
    if(getSearchedType()==null ||
       getSearchedType()==SiteThread.TYPE.ALGAE ||
       getSearchedType()==SiteThread.TYPE.PLANT)
         return true;
    return false;
  }
  void doRequest(String taxon) {
    // A space marks a binomial: "Adonis microcarpa" is treated as a species and "Adonis" is not.
    // This choice drives the row prefix and the split italics form below.
    boolean isSpecies = taxon.indexOf(" ")>=0;
    String url, response;
    try {
      
      // Only spaces are escaped, so "Adonis microcarpa" becomes q=Adonis%20microcarpa, matching
      // the non-regression URLs.
      url = "http://florabase.calm.wa.gov.au/search/quick?q=" + taxon.replaceAll(" ", "%20");

      HTTPClient httpClient = getHTTPClient(url);
      httpClient.connect("POST", null );

      int errorCode = httpClient.getResponseCode();
      if(200!=errorCode) {
        displayFinalError("returned errorCode "+errorCode+" on " + url);
        return;
      }
      StringBuilder responseBuilder = new StringBuilder(50*1024);
      httpClient.displayResponse(null, responseBuilder, "ISO-8859-1");
      response = responseBuilder.toString();
    } catch (Exception e) {
      e.printStackTrace(); displayFinalError(e.getMessage()); return;
    } finally {
      // Runs after success, a bad response code or an exception alike, so the client is released
      // before any parsing.
      closeHTTPClient();
    }

    displayTempStatus("Received page");

    // No result 
    if(response.indexOf("There were 0 records found for your search term") >= 0) {
      displayFinalError("returned page with 0 records found");
      return;
    }

    // Taxon shown in bold
    String strongTaxon = "<strong>"+taxon+"</strong>";
    // Taxon shown in italics
    String italicTaxon1 = "<i>"+taxon+"</i>";

    // Species with genus and epithet in separate italics
    String italicTaxon2;
    if(isSpecies) {
      final int pos = taxon.indexOf(" ");
      String genus = taxon.substring(0, pos);
      String species = taxon.substring(pos+1);
      // For example, "Alexgeorgea ganopoda" gives <i>Alexgeorgea</i> <i>ganopoda</i>, for pages
      // that italicise each word on its own.
      italicTaxon2 = "<i>" + genus + "</i> <i>" + species + "</i>";
    } else italicTaxon2 = italicTaxon1;
    
    // Species rows are matched on a bare <tr>, while other ranks only match rows carrying the
    // browse class.
    final String trPrefix = isSpecies ? "<tr>" : trPrefix_;
    
    int pos = 0;
    StringBuilder tr = new StringBuilder();
    // Each pass extracts the next row after pos. When no row is left, extract returns a negative
    // position and the lookup ends in failure.
    while(true) {
      tr.setLength(0);
      pos = extract(response, pos, trPrefix, EXTRACT.WITHOUT, trPostfix_, EXTRACT.WITHOUT, tr);
      if(pos<0) {
        displayFinalError("no interesting information found in table");
        return;
      }
  
      if(StringUtils.contains(tr, strongTaxon) ||
          StringUtils.contains(tr, italicTaxon1) ||
          StringUtils.contains(tr, italicTaxon2)) {
        // On sait qu'il est dans l'ordre des tableaux: correction, photo, carte, profil, clef
        int subpageIndex=0;
        // Titles are tried in their page order, so the first subpage present for this taxon
        // decides which link supplies the id.
        for(String titlePrefix: subpageTitlesPrefix_) {
          if(tr.indexOf(titlePrefix+taxon)>0) {
            StringBuilder id = new StringBuilder();
            // The id is the text after this subpage's href prefix up to the next quote;
            // subpageIndex keeps the title and href arrays in step.
            pos = extract(tr, 0, subpageAHref_[subpageIndex], EXTRACT.WITHOUT, "\"", EXTRACT.WITHOUT, id);
            // With no id found, the template is still emitted, only without its id parameter.
            if(pos<0) {
              displayFinalURL(url);
              displayFinalResult("* {{Florabase|"+taxon+consultele()+" }}", true);
            }
            else {
              displayFinalURL(url);
              displayFinalResult("* {{Florabase|"+taxon+"|id="+id.toString()+consultele()+" }}", true);
            }
            // Stops at the first matching subpage. A row naming the taxon but matching no subpage
            // title is passed over, and scanning continues from the row's end.
            return;
          }
          subpageIndex++;
        }
      }
    }
  }

  private final static String trPrefix_       = "<tr class=\"browse\">";
  private final static String trPostfix_      = "</tr>";
  /**
   * Parallel to subpageAHref_: entry i of each array must describe the same subpage.
   */
  private final static String[] subpageTitlesPrefix_ = {   // Pour contrôler que c'est dans le bon ordre
    "title=\"Suggest a correction for ",
    "title=\"Photo of ",
    "title=\"IBRA distribution map of ",
    "title=\"Profile of ",
    "title=\"Interactive key to "
  };
  private final static String[] subpageAHref_ = {
    "<a href=\"/help/fixname/",
    "<a href=\"/browse/photo/",
    "<a href=\"/browse/map/",
    "<a href=\"/browse/profile/",
    "<a href=\"/browse/key/"
  };
  
  public Object clone () throws CloneNotSupportedException {
    SiteThread siteThread = new SiteThreadFlorabase();
    siteThread.copyToClone(this);
    return siteThread;
  }
  
  private static SiteThread mainInstance_ = new SiteThreadFlorabase();
  public static SiteThread getMainInstance() { return mainInstance_; }
}
