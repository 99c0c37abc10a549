/*
 * Looks up one fish order on FishBase, checks that the page is a valid order summary, and writes
 * link templates for Commons, Wikispecies and French Wikipedia. doRequest fetches the page, closes
 * the HTTP client in a finally block, and runs the checks in order; only then does it emit links,
 * followed by family lists taken from the page by extractFamilies. The family lists use the
 * priority of the FishBase sub-taxon list thread. The separator built for the French list is
 * handed to the request. All callers share one main instance, and clone makes fresh copies
 * carrying its state.
 */
package fr.valmedor;

import java.util.HashMap;
import java.util.Properties;

public class SiteThreadFishBaseOrdre extends SiteThread {

  /**
   * The constructor is private, so instances come only from mainInstance_ or clone; it declares
   * the three wiki sites this thread writes to.
   */
  private SiteThreadFishBaseOrdre() {
    super("FishBase ordre", new Options.WikiSite[] {
      Options.WikiSite.wikiFrance,
      Options.WikiSite.wikiCommons,
      Options.WikiSite.wikiSpecies,
    });
  }

  String getDescription() { return "Fish order"; }

  // Sub-threads managed by this thread
  @Override
  void fillWithManagedSites(HashMap<SiteThread, String> sites) {
    // Registers the main instance of the sub-taxon list thread as managed, with a null value.
    sites.put(SiteThreadFishBaseSubTaxonList.getMainInstance(), null);
  }

  // Condition pour que le thread soit activé
  boolean shouldBeStarted() {
    // Order
    if(getSearchedRank()!=null && getSearchedRank()!=SiteThread.Rank.Ordo)
      return false;
    // Fish only
    if(getSearchedType()!=null && getSearchedType()!=SiteThread.TYPE.FISH)
      return false;
    // Without space
    if(getSearchedTaxon().indexOf(" ")>=0) return false;
    // Reached only when the rank and the type are each unspecified (null) or match, and the taxon
    // is one word: "Tetraodontiformes" passes, while "Capra hircus" stops at the space check.
    return true;
  }

  /**
   * Each entry gives a taxon, the expected output lines each prefixed by their target wiki, and
   * the source URL; the last entry gives null for both.
   */
  NonRegressionRequest[] getNonRegressionRequests() {
    NonRegressionRequest[] result = {
      new NonRegressionRequest("Tetraodontiformes",
          "Commons:* {{FishBase ordo|Tetraodontiformes }}\n"+
          "WFrance:* {{FishBase ordre|Tetraodontiformes|consulté le=10 mars 2012 }}\n"+
          "WFrance:Selon {{Bioref|FishBase ordre|10 mars 2012}} :\n"+
          "* famille [[Aracanidae]]\n"+
          "* famille [[Balistidae]]\n"+
          "* famille [[Diodontidae]]\n"+
          "* famille [[Molidae]]\n"+
          "* famille [[Monacanthidae]]\n"+
          "* famille [[Ostraciidae]]\n"+
          "* famille [[Tetraodontidae]]\n"+
          "* famille [[Triacanthidae]]\n"+
          "* famille [[Triacanthodidae]]\n"+
          "* famille [[Triodontidae]]\n"+"\n"
          + "Commons:* {{Taxa|familiae|Aracanidae|Balistidae|Diodontidae|Molidae|Monacanthidae|Ostraciidae|Tetraodontidae|Triacanthidae|Triacanthodidae|Triodontidae|source=FishBase|accessdate=2012-03-10}}"
          ,
          "http://www.fishbase.org/Summary/OrdersSummary.php?order=" + "Tetraodontiformes"),
      new NonRegressionRequest("Scorpaeniformes",
          "Commons:* {{FishBase ordo|Scorpaeniformes }}\n"+
          "WFrance:* {{FishBase ordre|Scorpaeniformes|consulté le=10 mars 2012 }}\n"+
          "WFrance:Selon {{Bioref|FishBase ordre|10 mars 2012}} :\n"+
          "{{colonnes|taille=25|\n"+
          "* famille [[Abyssocottidae]]\n"+
          "* famille [[Agonidae]]\n"+
          "* famille [[Anoplopomatidae]]\n"+
          "* famille [[Apistidae]]\n"+
          "* famille [[Aploactinidae]]\n"+
          "* famille [[Bathylutichthyidae]]\n"+
          "* famille [[Bembridae]]\n"+
          "* famille [[Caracanthidae]]\n"+
          "* famille [[Comephoridae]]\n"+
          "* famille [[Congiopodidae]]\n"+
          "* famille [[Cottidae]]\n"+
          "* famille [[Cottocomephoridae]]\n"+
          "* famille [[Cyclopteridae]]\n"+
          "* famille [[Dactylopteridae]]\n"+
          "* famille [[Ereuniidae]]\n"+
          "* famille [[Eschmeyeridae]]\n"+
          "* famille [[Gnathanacanthidae]]\n"+
          "* famille [[Hemitripteridae]]\n"+
          "* famille [[Hexagrammidae]]\n"+
          "* famille [[Hoplichthyidae]]\n"+
          "* famille [[Liparidae]]\n"+
          "* famille [[Neosebastidae]]\n"+
          "* famille [[Normanichthyidae]]\n"+
          "* famille [[Parabembridae]]\n"+
          "* famille [[Pataecidae]]\n"+
          "* famille [[Peristediidae]]\n"+
          "* famille [[Perryenidae]]\n"+
          "* famille [[Platycephalidae]]\n"+
          "* famille [[Plectrogeniidae]]\n"+
          "* famille [[Psychrolutidae]]\n"+
          "* famille [[Rhamphocottidae]]\n"+
          "* famille [[Scorpaenidae]]\n"+
          "* famille [[Sebastidae]]\n"+
          "* famille [[Setarchidae]]\n"+
          "* famille [[Synanceiidae]]\n"+
          "* famille [[Tetrarogidae]]\n"+
          "* famille [[Triglidae]]\n"+
          "* famille [[Zanclorhynchidae]]\n"+
          "}}\n"+"\n"
          + "Commons:* {{Taxa|familiae|Abyssocottidae|Agonidae|Anoplopomatidae|Apistidae|Aploactinidae|Bathylutichthyidae|Bembridae|Caracanthidae|Comephoridae|Congiopodidae|Cottidae|Cottocomephoridae|Cyclopteridae|Dactylopteridae|Ereuniidae|Eschmeyeridae|Gnathanacanthidae|Hemitripteridae|Hexagrammidae|Hoplichthyidae|Liparidae|Neosebastidae|Normanichthyidae|Parabembridae|Pataecidae|Peristediidae|Perryenidae|Platycephalidae|Plectrogeniidae|Psychrolutidae|Rhamphocottidae|Scorpaenidae|Sebastidae|Setarchidae|Synanceiidae|Tetrarogidae|Triglidae|Zanclorhynchidae|source=FishBase|accessdate=2012-03-10}}"
          ,
          "http://www.fishbase.org/Summary/OrdersSummary.php?order=" + "Scorpaeniformes"),
      // Divers
      new NonRegressionRequest("Exemplus",  null, null),
    };
    return result;
  }
  
  /**
   * Marker text whose absence means the page is not an order summary.
   */
  static final String orderHeader_ = "Order Summary for";
  /**
   * Text markers of server-side error pages; finding either one aborts the request.
   */
  private static final String sqlError1 = "Error Occurred While Processing Request";
  private static final String sqlError2 = "ODBC Error Code";
  
  void doRequest(String taxon) {
    // After the try, response is definitely assigned, because every path that skips the assignment
    // returns.
    String url=null, response;
    try {
      // The taxon is appended as is; shouldBeStarted only admits taxa without spaces.
      url = getRequest().getOptions().getFishBaseMirror()+"Summary/OrdersSummary.php?order=" + taxon;

      Properties properties = new Properties();
      properties.put("Accept", "image/gif, image/x-xbitmap, image/jpeg, image/pjpeg, application/x-shockwave-flash, application/vnd.ms-excel, application/vnd.ms-powerpoint, application/msword, */*");
      properties.put("Referer", getRequest().getOptions().getFishBaseMirror()+"search.php");
      properties.put("Accept-Language", "fr");
      properties.put("Host", "filaman.ifm-geomar.de");

      HTTPClient httpClient = getHTTPClient(url);
      // Sends a POST with no body and only the headers set above.
      httpClient.connect("POST", null , properties);

      int errorCode = httpClient.getResponseCode();
      // Any status other than 200 ends the request; a 404, for example, shows "returned errorCode
      // 404 on" followed by the URL.
      if(200!=errorCode) {
        displayFinalError("returned errorCode "+errorCode+" on " + url);
        return;
      }
      // 50 KB is only the starting capacity; the builder grows for larger pages.
      StringBuilder responseBuilder = new StringBuilder(50*1024);
      httpClient.displayResponse(null, responseBuilder, "UTF-8", false);
      response = responseBuilder.toString();
    } catch (Exception e) {
      e.printStackTrace(); displayFinalError(e.getMessage()); return;
    } finally {
      // Runs on every path, including the non-200 return and the exception path, so the client is
      // always closed.
      closeHTTPClient();
    }

    displayTempStatus("Received page");

    // Checks run in this order: the taxon name, then the order header, then the two error markers.
    // A page that has the header but also an error marker is still rejected.
    if(response.indexOf(taxon)<0) {
      displayFinalError("returned page without "+taxon);
      return;
    }
    // Not an order summary page
    if(response.indexOf(orderHeader_)<0) {
      displayFinalError("returned page without "+orderHeader_);
      return;
    }
    if(response.indexOf(sqlError1)>=0) {
      displayFinalError("returned page with error '"+sqlError1+"'");
      return;
    }
    if(response.indexOf(sqlError2)>=0) {
      displayFinalError("returned page with error '"+sqlError2+"'");
      return;
    }

    // The displayed URL uses the main mirror, not the FishBase mirror that served the page.
    displayFinalURL(getRequest().getOptions().getMainMirror()+"Summary/OrdersSummary.php?order=" + taxon);
    // The link lines are written before family extraction, so they appear even when no family is
    // found. Commons and Wikispecies share the "ordo" template, while French Wikipedia uses
    // "ordre" plus the consultele() suffix.
    displayFinalResult(Options.WikiSite.wikiCommons, "* {{FishBase ordo|"+taxon+" }}", true);
    displayFinalResult(Options.WikiSite.wikiSpecies, "* {{FishBase ordo|"+taxon+" }}", true);
    displayFinalResult(Options.WikiSite.wikiFrance, "* {{FishBase ordre|"+taxon+consultele()+" }}", true);

    TaxonList taxonList = extractFamilies(response);
    // An empty list also covers the case where extractFamilies skipped parsing because the
    // sub-taxon list thread is off.
    if(taxonList.isEmpty())
      return;
    // separatorSB is passed into toWikiFranceTaxonList and then given to enableSubTaxaSeparator,
    // so it must be created before the French list call.
    StringBuilder separatorSB = new StringBuilder();
    // The family lists use the priority of the sub-taxon list thread
    displayFinalResult(Options.WikiSite.wikiFrance, SiteThreadFishBaseSubTaxonList.getMainInstance().getResultPriority(), TaxonListUtils.toWikiFranceTaxonList(taxonList, "FishBase ordre", TaxonList.ItalicUsage.ItalicNever, getRequest().getOptions(), separatorSB), false);
    displayFinalResult(Options.WikiSite.wikiCommons, SiteThreadFishBaseSubTaxonList.getMainInstance().getResultPriority(), TaxonListUtils.toWikiCommonsTaxonList(taxonList, "FishBase", getRequest().getOptions(), TaxonRank.Order, null), false);

    // Reached only when at least one family was found.
    getRequest().enableNotesEtReferences();

    getRequest().enableSubTaxaSeparator(separatorSB);
  }
  
  private TaxonList extractFamilies(String response) {
    // Returns an empty list unless a non-regression run is active or the sub-taxon list thread is
    // activated.
    TaxonList taxonList = new TaxonList();

    // Seulement si l'on doit charger la sous-liste des taxons
    if(!isNonRegression() && !getRequest().getOptions().isSiteThreadActivated(SiteThreadFishBaseSubTaxonList.getMainInstance()))
      return taxonList;

    int pos=0;
    StringBuilder tr = new StringBuilder();
    // Reads only the first top-aligned table row, without its tags; a negative position means
    // there is no such row, and the result is an empty list.
    pos = extract(response, pos, "<tr valign=\"top\">", EXTRACT.WITHOUT, "</tr>", EXTRACT.WITHOUT, tr);
    if(pos<0) return taxonList;

    // Resets the position because the search now runs over tr, not over the whole response.
    pos = 0;
    StringBuilder aref = new StringBuilder();
    while(true) {
      // EXTRACT.WITH keeps the whole anchor; the returned position is where the next search
      // starts.
      pos = extract(tr, pos, "<a href=\"FamilySummary.php?ID=", EXTRACT.WITH, "</a>", EXTRACT.WITH, aref);
      // The loop ends only here, when no further family anchor follows.
      if(pos<0) return taxonList;
      
      // cleanStringFromHTML is applied to the captured anchor markup to get the family name.
      String family = cleanStringFromHTML(aref.toString());
      // Each family is added with an empty second field and the Family rank, in page order.
      taxonList.add(new Taxon(family, "", TaxonRank.Family));
    }
  }
  
  public Object clone () throws CloneNotSupportedException {
    // Builds a new instance through the private constructor, then copies this one's state into it.
    SiteThread siteThread = new SiteThreadFishBaseOrdre();
    siteThread.copyToClone(this);
    return siteThread;
  }
  
  /**
   * Created when the class is initialised; getMainInstance returns this same object each time.
   */
  private static SiteThread mainInstance_ = new SiteThreadFishBaseOrdre();
  public static SiteThread getMainInstance() { return mainInstance_; }
}
