/*
 * Searches the GISD site for a species name of more than one word by posting its search form. It
 * scans the result links for one whose text matches the taxon, ignoring case, and then writes a
 * French Wikipedia GISD template with the species id and the page URL. The first matching link
 * wins. If the page reports no record, or no link matches, an error is shown instead.
 */
package fr.valmedor;

public class SiteThreadGISD extends SiteThread {

  /**
   * Unlike the FishBase thread, it passes no list of wiki sites to the superclass.
   */
  private SiteThreadGISD() {
    super("GISD");
  }
  
  NonRegressionRequest[] getNonRegressionRequests2() {
    NonRegressionRequest[] result = {
      new NonRegressionRequest("Capra hircus", "WFrance:* {{GISD|40|''Capra hircus''|consulté le=10 mars 2012 }}",
          "http://www.iucngisd.org/gisd/species.php?sc=40"),
    };
    return result;
  }
  NonRegressionRequest[] getNonRegressionRequests() {
    NonRegressionRequest[] result = {
    new NonRegressionRequest("Capra hircus", "WFrance:* {{GISD|40|''Capra hircus''|consulté le=10 mars 2012 }}",
        "http://www.iucngisd.org/gisd/species.php?sc=40"),
    new NonRegressionRequest("Mustela furo", "WFrance:* {{GISD|886|''Mustela furo''|consulté le=10 mars 2012 }}",
        "http://www.iucngisd.org/gisd/species.php?sc=886"),
    new NonRegressionRequest("Psidium guajava", "WFrance:* {{GISD|211|''Psidium guajava''|consulté le=10 mars 2012 }}",
        "http://www.iucngisd.org/gisd/species.php?sc=211"),
    new NonRegressionRequest("Cedrela odorata", "WFrance:* {{GISD|343|''Cedrela odorata''|consulté le=10 mars 2012 }}",
        "http://www.iucngisd.org/gisd/species.php?sc=343"),
    new NonRegressionRequest("Coronilla varia", "WFrance:* {{GISD|276|''Coronilla varia''|consulté le=10 mars 2012 }}",
        "http://www.iucngisd.org/gisd/species.php?sc=276"),
    new NonRegressionRequest("Butomus umbellatus", "WFrance:* {{GISD|610|''Butomus umbellatus''|consulté le=10 mars 2012 }}",
        "http://www.iucngisd.org/gisd/species.php?sc=610"),
      new NonRegressionRequest("Exemplus Exemplus",  null, null),
    };
    return result;
  }

  String getDescription() { return "Species"; }
  boolean shouldBeStarted() {
    // Checked only when assertions are enabled at run time.
    assert(getRequest().getOptions().isWikiSiteActivated(Options.WikiSite.wikiFrance));
    // Species
    if(getSearchedRank()!=null && getSearchedRank()!=SiteThread.Rank.Species)
      return false;
    // With space
    if(getSearchedTaxon().indexOf(" ")>=0) return true;
    return false;
  }
  void doRequest(String taxon) {
    // pos only serves as a guard against single-word taxa.
    final int pos = taxon.indexOf(" ");
    if(pos<0) {
      displayFinalError("taxon doesn't look like a species: "+taxon);
      return;
    }
    String url = "http://www.iucngisd.org/gisd/search.php";
    // Spaces become '+' in the form field; "Capra hircus", for example, is sent as
    // species_name=Capra+hircus.
    String data = "search=1&advanced=2&taxo-nodes=&taxo-roots=&sys-nodes=&sys-roots=&path-nodes=&path-roots=&spe-nodes=&spe-roots=&loc-gr-nodes=&loc-gr-roots=&loc-mcf-nodes=&loc-mcf-roots=&loc-os-nodes=&loc-os-roots=&loc-op-nodes=&loc-op-roots=&imp-nodes=&imp-roots=&man-nodes=&man-roots=&criteria=&species_name="+taxon.replace(" ", "+")+"&search_type=spe";
    String response = doHTTPRequest(url, "POST", data, null, true, 50, null, true, "UTF-8");
    // A null response ends the request here.
    if(response==null) return;
    
    // No result
    if(response.indexOf("No invasive species currently recorded") >= 0) {
      displayFinalError("returned page with 'No invasive species currently recorded'");
      return;
    }
    
    StringBuilder id = new StringBuilder();
    StringBuilder href = new StringBuilder();
    StringBuilder foundtaxon = new StringBuilder();
    int pos2 = 0;
    // The loop ends through the break when no link is left, or through the return after a match.
    while(pos2>=0) {
      pos2 = extract(response, pos2, "<a href=\"http://www.iucngisd.org/gisd/species.php?sc=", EXTRACT.WITH, "</a>", EXTRACT.WITH, href);
      if(pos2<0) break;

      // extraire le taxon
      int pos3 = extract(href, 0, "\">", EXTRACT.WITHOUT, "</a>", EXTRACT.WITHOUT, foundtaxon);
      if(pos3<0) {
        continue;
      }
      // Taxon
      String foundtaxonStr = cleanStringFromHTML(foundtaxon.toString()).trim();
      // The trimmed, cleaned text must equal the taxon, ignoring case; links to other species are
      // skipped.
      if(!foundtaxonStr.equalsIgnoreCase(taxon)) continue;

      // Extraire l'id
      pos3 = extract(href, 0, "<a href=\"http://www.iucngisd.org/gisd/species.php?sc=", EXTRACT.WITHOUT, "\">", EXTRACT.WITHOUT, id);
      if(pos3<0) {
        continue;
      }

      // The first link that matches produces the result, and any later links are ignored.
      displayFinalResult("* {{GISD|" + id.toString() + "|''"+taxon+"''"+consultele()+" }}", true);
      displayFinalURL("http://www.iucngisd.org/gisd/species.php?sc=" + id.toString());
      return;
    }
    // Reached when the page lists links but none of them matches the taxon.
    displayFinalError("returned page without " + taxon);
  }

  public Object clone () throws CloneNotSupportedException {
    SiteThread siteThread = new SiteThreadGISD();
    siteThread.copyToClone(this);
    return siteThread;
  }
  
  private static SiteThread mainInstance_ = new SiteThreadGISD();
  public static SiteThread getMainInstance() { return mainInstance_; }
}
