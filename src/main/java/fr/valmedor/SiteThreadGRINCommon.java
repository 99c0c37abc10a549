/*
 * Fetches the hidden form inputs of the GRIN taxonomysimple page once and keeps them in a static
 * cache shared by every subclass instance. It then posts a simple taxon search with those inputs
 * and parses synonym lists out of the returned HTML under a species, genus or family heading.
 * Finally it sorts the synonyms and writes them to the French Wikipedia taxobox and the Commons SN
 * output. getHiddenInput_taxonomysimple must succeed before requestSimpleSearchTaxon can build its
 * POST body. Subclasses pass the search response to an extractSynonymsFor method and hand the
 * result to displaySynonyms.
 */
package fr.valmedor;



public abstract class SiteThreadGRINCommon extends SiteThread
{
  protected SiteThreadGRINCommon(
    String siteToken,
    Options.WikiSite[] managedWikiSite)
  {
    super(siteToken, managedWikiSite);
  }


  /**
   * Static, so the inputs are fetched at most once successfully for all GRIN threads, then reused
   * for every later search.
   */
  final
  static AspHiddenInput aspHiddenInput_taxonomysimple_ = new AspHiddenInput();


  static final String url_taxonomysimple_ = "https://npgsweb.ars-grin.gov/gringlobal/taxon/taxonomysimple.aspx";


  boolean getHiddenInput_taxonomysimple()
  {
    // Locks on the URL constant so concurrent threads do not fetch twice; a thread that waited
    // finds hasHiddenInput true and returns at once.
    synchronized(url_taxonomysimple_)
    {
      if (aspHiddenInput_taxonomysimple_.hasHiddenInput()) return true;
      
      String response = doHTTPRequest(url_taxonomysimple_,
                                      "GET",
                                      null,
                                      null,
                                      false,
                                      50,
                                      "hiddeninput-taxonomysimple",
                                      false,
                                      "UTF-8");
      // A failed GET leaves the cache empty, so the next call retries the fetch.
      if (response == null) return false;
      
      return aspHiddenInput_taxonomysimple_.extractInputs(response, this);
    }
  }


  /**
   * Returns null when the hidden inputs cannot be obtained; otherwise returns whatever the POST
   * request returns.
   */
  String requestSimpleSearchTaxon(String searchedTaxonName, String logFilePathToken)
  {
    if (!getHiddenInput_taxonomysimple())
      return null;

    StringBuilder dataSB = new StringBuilder();
    
    // The hidden inputs go first, and each field appended below begins with "&" to join onto them.
    aspHiddenInput_taxonomysimple_.appendHiddenInput(dataSB);
    
    // "%24" is the URL encoding of "$", so these fields are named ctl00$ddlLanguage,
    // ctl00$cphBody$txtSearch and ctl00$cphBody$btnSearch.
    dataSB.append("&ctl00%24ddlLanguage=1");
    
    dataSB.append("&ctl00%24cphBody%24txtSearch=");
    // The name is appended exactly as given, with no encoding done here.
    dataSB.append(searchedTaxonName);
    dataSB.append("&ctl00%24cphBody%24btnSearch=Search");
    
    return doHTTPRequest(url_taxonomysimple_,
                         "POST",
                         dataSB.toString(),
                         null,
                         true,
                         50,
                         logFilePathToken,
                         true,
                         "UTF-8");
  }


  TaxonList extractSynonymsForSpecies(String response)
  {
    // Each wrapper supplies the heading that opens the list and the link prefix that comes just
    // before the numeric id.
    return extractSynonyms(  response,
                           "<h1>Synonyms:</h1>",
                           "<a href='taxonomydetail.aspx?id=");
  }


  TaxonList extractSynonymsForGenus(String response)
  {
    return extractSynonyms(  response,
                           "<h1>Synonyms (=), probable synonyms (=~), and possible synonysm (~) for genus:</h1>",
                           "<a href='taxonomygenus.aspx?id=");
  }


  TaxonList extractSynonymsForFamily(String response)
  {
    return extractSynonyms(  response,
                           "<h1>Synonyms for family:</h1>",
                           "<a href='taxonomyfamily.aspx?id=");
  }


  // Parses the <li> entries following the given heading; returns null when none is found
  TaxonList extractSynonyms(
    String response,
    String listString,
    String idString)
  {
    StringBuilder listSB = new StringBuilder();

    // Keeps only the text between the heading and the first following "</div>"; a negative
    // position means the heading is absent.
    int pos = extract(response, 0, listString, EXTRACT.WITHOUT, "</div>", EXTRACT.WITHOUT, listSB);
    if (pos < 0) return null;
    
    // Later scans run inside listSB, not response, so the position starts again from zero.
    pos = 0;
    StringBuilder liSB     = new StringBuilder();
    StringBuilder idSB     = new StringBuilder();
    StringBuilder nameSB   = new StringBuilder();
    StringBuilder authorSB = new StringBuilder();
    TaxonList taxonList    = null;
    for(;;)
    {
      int pos2;
      
      // "</li>" is kept in liSB so that the author scan further down can use it as its end marker.
      pos = extract(listSB, pos, "<li>", EXTRACT.WITHOUT, "</li>", EXTRACT.WITH, liSB);
      if (pos < 0)
        break;
      
      // For example, "<li><a href='taxonomydetail.aspx?id=451653'><i>Eragrostis pilosa var.
      // perplexa</i></a> (L. H. Harv.) S. D. Koch</li>" yields id 451653, that italic name, and
      // that author.
      pos2 = extract(liSB, 0, idString, EXTRACT.WITHOUT, "'>", EXTRACT.WITHOUT, idSB);
      // An entry with no id link or no italic name is skipped; pos has already moved past it, so
      // the loop still ends.
      if (pos2 < 0) continue;
      
      pos2 = extract(liSB, 0, "<i>", EXTRACT.WITHOUT, "</i>", EXTRACT.WITHOUT, nameSB);
      if (pos2 < 0) continue;
      
      pos2 = extract(liSB, 0, "</a>", EXTRACT.WITHOUT, "</li>", EXTRACT.WITHOUT, authorSB);
    
      Taxon taxon = new Taxon(nameSB.toString().trim(), authorSB.toString().trim(), null);
      taxon.setData(Taxon.DATA_KEY.ID, idSB.toString().trim());
      // Every parsed entry is marked not valid.
      taxon.setValid(false);
      // The list is created lazily, so null comes back both when the heading is missing and when
      // no entry parses.
      if (taxonList == null) taxonList = new TaxonList();
      taxonList.add(taxon);
    }
    
    return taxonList;
  }


  TaxonList displaySynonyms(
    TaxonList synonyms,
    Taxon foundTaxon,
    boolean foundSyn,
    String biorefIdentifier)
  {
    if (synonyms != null)
    {
      synonyms.detectRankFromTaxonName(null, null);

      if (foundSyn)
      {
        // When the searched name is a synonym, any list entry with the same name and author is
        // replaced by foundTaxon itself, so the accepted taxon appears once.
        Taxon toRemove = synonyms.findTaxonByNameAndAuthor(foundTaxon, false);
        if (toRemove != null) synonyms.remove(toRemove);
        synonyms.add(foundTaxon);
      }
      
      // sort returns a new list, and that sorted list is what callers receive and iterate.
      synonyms = synonyms.sort(false, new TaxonListUtils.SynonymTaxonComparator());

      displayFinalSynonyms(Options.WikiSite.wikiFrance,
                           SiteThreadTaxoboxSynonyms.getMainInstance().getResultPriority(),
                           TaxonListUtils.toWikiFranceTaxoboxSynonymes(synonyms,
                                                                       "GRIN",
                                                                       biorefIdentifier,
                                                                       getRequest().getOptions()));

      displayFinalSynonyms(Options.WikiSite.wikiCommons,
                           SiteThreadSN.getMainInstance().getResultPriority(),
                           TaxonListUtils.toWikiCommonsSN(synonyms, "GRIN"));
  }

    return synonyms;
  }
}
