/*
 * Looks up a fish species on a configurable FishBase mirror in two requests. A name search posted
 * with genus and species yields the species id. The summary page for that id then yields the
 * accepted name, the rank and the author. From these the thread emits a French taxobox, a Commons
 * taxonavigation and an authority line, each only when its site thread is activated or in
 * non-regression mode. It also emits reference lines for Commons, Wikispecies and the French wiki.
 * When the second request or its parsing fails, the input name with an empty author is used
 * instead.
 */
package fr.valmedor;

import java.util.HashMap;

public class SiteThreadFishBaseEspece extends SiteThread {

  /**
   * The three wiki sites passed here are the ones doRequest writes results to.
   */
  private SiteThreadFishBaseEspece() {
    super("FishBase species"
        , new Options.WikiSite[]
            {
                Options.WikiSite.wikiFrance
              , Options.WikiSite.wikiCommons
              , Options.WikiSite.wikiSpecies
            }
    );
  }
  @Override
  String getDescription() { return "Fish species & subspecies"; }
  @Override
  void
  fillWithManagedSites(HashMap<SiteThread,String>sites)
  {
      // These are the site threads whose output this thread also produces, each paired with a
      // string value. doRequest checks the activation of three of them and calls enableTaxoboxFin
      // for the end one.
      sites.put(SiteThreadTaxoboxTaxon.getMainInstance(),"3");
      sites.put(SiteThreadTaxoboxEnd.getMainInstance(),"5");
      sites.put(SiteThreadTaxonavigation.getMainInstance(),"5");
      sites.put(SiteThreadTaxonavigationAuthority.getMainInstance(),"3");
  }

  @Override
  boolean shouldBeStarted()
  {
    // A null rank or type means unknown and does not block the start; any other rank or type does.
    if (getSearchedRank() != null
        && getSearchedRank() != Rank.Species) {
      return false;
    }
    if (getSearchedType() != null
        && getSearchedType() != TYPE.FISH) {
      return false;
    }
    // A single word such as "Salvelinus" is rejected because the search needs both a genus and a
    // species.
    if (getSearchedTaxon().indexOf(" ") < 0) {
      return false;
    }
    return true;
  }
  
  NonRegressionRequest[]
  getNonRegressionRequests2()
  {
    return new NonRegressionRequest[] {
        new NonRegressionRequest(
            "Hemipristis elongatus"
                , "WFrance:"
                    + "{{Taxobox taxon | animal | espèce "
                    + "| Hemipristis elongata "
                    + "| ({{auteur|[[Klunzinger]]}}, [[1871]])"
                    + "{{Bioref|FishBase espèce|10 mars 2012|ref}} }}\n"
                    + "Commons:Genus|Hemipristis|\n"
                    + "Species|Hemipristis elongata|\n"
                    + "Commons:authority=(Klunzinger, 1871)}}\n"
                    + "Commons:* {{FishBase species|5898"
                    + "|Hemipristis elongata|(Klunzinger, 1871) }}\n"
                    + "WFrance:* {{FishBase espèce|5898|''Hemipristis elongata'' "
                    + " (Klunzinger, 1871)|consulté le=10 mars 2012 }}"
                , "http://www.fishbase.org/Summary/speciesSummary.php?ID=5898")
    };
  }
  
  @Override NonRegressionRequest[]
  getNonRegressionRequests()
  {
    // The expected outputs show the search resolving a name to another accepted name, as "Colisa
    // lalia" does to "Trichogaster lalius". They also show a binomial yielding a subspecies
    // taxobox.
    return new NonRegressionRequest[] {
      new NonRegressionRequest(
            "Hemipristis elongatus"
          , "WFrance:"
             + "{{Taxobox taxon | animal | espèce "
             + "| Hemipristis elongata "
             + "| ({{auteur|[[Klunzinger]]}}, [[1871]])"
             + "{{Bioref|FishBase espèce|10 mars 2012|ref}} }}\n"
             + "Commons:Genus|Hemipristis|\n"
             + "Species|Hemipristis elongata|\n"
             + "Commons:authority=(Klunzinger, 1871)}}\n"
             + "Commons:* {{FishBase species|5898"
             + "|Hemipristis elongata|(Klunzinger, 1871) }}\n"
             + "WFrance:* {{FishBase espèce|5898|''Hemipristis elongata'' "
             + " (Klunzinger, 1871)|consulté le=10 mars 2012 }}"
          , "http://www.fishbase.org/Summary/speciesSummary.php?ID=5898")
      , new NonRegressionRequest(
          "Salvelinus alpinus" // Pour ref FishBase et SubSpecies
        , "WFrance:"
            + "{{Taxobox taxon | animal | sous-espèce "
            + "| Salvelinus alpinus alpinus"
            + " | ([[Carl von Linné|Linnaeus]]"
            + ", [[1758]])"
            + "{{Bioref|FishBase espèce|10 mars 2012|ref}} }}\n"
            + "Commons:Genus|Salvelinus|\n"
            + "Species|Salvelinus alpinus|\n"
            + "Subspecies|Salvelinus alpinus alpinus|\n"
            + "Commons:authority=(Linnaeus, 1758)}}\n"
            + "Commons:* {{FishBase species|247"
            + "|Salvelinus alpinus alpinus|(Linnaeus, 1758) }}\n"
            + "WFrance:* {{FishBase espèce|247|''Salvelinus alpinus alpinus'' "
            + " (Linnaeus, 1758)|consulté le=10 mars 2012 }}"
        , "http://www.fishbase.org/Summary/speciesSummary.php?ID=247")
      , new NonRegressionRequest(
          "Pseudolabrus guentheri"
        , "WFrance:"
            + "{{Taxobox taxon | animal | espèce "
            + "| Pseudolabrus guentheri"
            + " | {{auteur|[[Bleeker]]}}, [[1862]]"
            + "{{Bioref|FishBase espèce|10 mars 2012|ref}} }}\n"
            + "Commons:Genus|Pseudolabrus|\n"
            + "Species|Pseudolabrus guentheri|\n"
            + "Commons:authority=Bleeker, 1862}}\n"
            + "Commons:* {{FishBase species|13155"
            + "|Pseudolabrus guentheri|Bleeker, 1862 }}\n"
            + "WFrance:* {{FishBase espèce|13155|''Pseudolabrus guentheri'' "
            + " Bleeker, 1862|consulté le=10 mars 2012 }}"
        , "http://www.fishbase.org/Summary/speciesSummary.php?ID=13155")
       ,   new NonRegressionRequest(
          "Arothron meleagris"
        , "WFrance:"
            + "{{Taxobox taxon | animal | espèce "
            + "| Arothron meleagris "
            + "| ({{auteur|[[Anonymous]]}}, [[1798]])"
            + "{{Bioref|FishBase espèce|10 mars 2012|ref}} }}\n"
            + "Commons:Genus|Arothron|\n"
            + "Species|Arothron meleagris|\n"
            + "Commons:authority=(Anonymous, 1798)}}\n"
            + "Commons:* {{FishBase species|6401|Arothron meleagris|(Anonymous, 1798) }}\n"
            + "WFrance:* {{FishBase espèce|6401|''Arothron meleagris'' "
            + " (Anonymous, 1798)|consulté le=10 mars 2012 }}"
        , "http://www.fishbase.org/Summary/speciesSummary.php?ID=6401")
       ,   new NonRegressionRequest(
          "Conger cinereus"
        , "WFrance:"
            + "{{Taxobox taxon | animal | espèce "
            + "| Conger cinereus "
            + "| {{auteur|[[Rüppell]]}}, [[1830]]"
            + "{{Bioref|FishBase espèce|10 mars 2012|ref}} }}\n"
            + "Commons:Genus|Conger|\n"
            + "Species|Conger cinereus|\n"
            + "Commons:authority=Rüppell, 1830}}\n"
            + "Commons:* {{FishBase species|6654|Conger cinereus|Rüppell, 1830 }}\n"
            + "WFrance:* {{FishBase espèce|6654|''Conger cinereus'' "
            + " Rüppell, 1830|consulté le=10 mars 2012 }}"
        , "http://www.fishbase.org/Summary/speciesSummary.php?ID=6654")
       ,   new NonRegressionRequest(
          "Colisa lalia" // ancienne appartenance
        , "WFrance:"
            + "{{Taxobox taxon | animal | espèce "
            + "| Trichogaster lalius "
            + "| ({{auteur|[[Hamilton]]}}, [[1822]])"
            + "{{Bioref|FishBase espèce|10 mars 2012|ref}} }}\n"
            + "Commons:Genus|Trichogaster|\n"
            + "Species|Trichogaster lalius|\n"
            + "Commons:authority=(Hamilton, 1822)}}\n"
            + "Commons:* {{FishBase species|4774|Trichogaster lalius|(Hamilton, 1822) }}\n"
            + "WFrance:* {{FishBase espèce|4774|''Trichogaster lalius'' "
            + " (Hamilton, 1822)|consulté le=10 mars 2012 }}"
        , "http://www.fishbase.org/Summary/speciesSummary.php?ID=4774")
       ,   new NonRegressionRequest(
          "Salvelinus alpinus alpinus" // sous-espèce
        , "WFrance:"
            + "{{Taxobox taxon | animal | sous-espèce "
            + "| Salvelinus alpinus alpinus"
            + " | ([[Carl von Linné|Linnaeus]]"
            + ", [[1758]])"
            + "{{Bioref|FishBase espèce|10 mars 2012|ref}} }}\n"
            + "Commons:Genus|Salvelinus|\n"
            + "Species|Salvelinus alpinus|\n"
            + "Subspecies|Salvelinus alpinus alpinus|\n"
            + "Commons:authority=(Linnaeus, 1758)}}\n"
            + "Commons:* {{FishBase species|247"
            + "|Salvelinus alpinus alpinus|(Linnaeus, 1758) }}\n"
            + "WFrance:* {{FishBase espèce|247|''Salvelinus alpinus alpinus'' "
            + " (Linnaeus, 1758)|consulté le=10 mars 2012 }}"
        , "http://www.fishbase.org/Summary/speciesSummary.php?ID=247")
      , new NonRegressionRequest(
            "Exemplar Exemplar", null, null)
    };
  };
  /**
   * Returns the known database failure text when the page contains it, otherwise null. Both pages
   * are checked with it.
   */
  static String
  isErrorMessage(String message)
  {
    if (message.contains("Can't connect to MySQL database")) {
      return "Can't connect to MySQL database";
    }
    return null;
  }
  
  /**
   * The text between "ID=" and "&genusname=" in the first page is the numeric id used in every URL
   * and template below.
   */
  private static final String idPrefix_  = ";url='../Summary/SpeciesSummary.php?ID=";
  private static final String idPostfix_ = "&genusname=";

  @Override
  void
  doRequest(String taxonName)
  {
    int pos = taxonName.indexOf(" ");
    // Here pos <= 0 rejects names with no space and names starting with a space, which would give
    // an empty genus.
    if (pos <= 0) {
      displayFinalError("taxon doesn't look like a specie: " + taxonName); 
      return;
    }
    String genus = taxonName.substring(0,pos).trim();
    String species = taxonName.substring(pos+1,taxonName.length()).trim();
    displayTempStatus("genus='"+genus+"' species='"+species+"'");

    String response = null;
    try {
      // The path is appended directly, so the configured mirror must end with a separator.
      String url = getRequest().getOptions().getFishBaseMirror() + "Nomenclature/ScientificNameSearchList.php";
      // The form matches genus and species exactly against synonym fields. A synonym therefore
      // finds the accepted species' entry, as in the "Colisa lalia" case.
      String data =
      "Language=French&crit1_fieldname=SYNONYMS.SynGenus&crit1_fieldtype=CHAR&crit2_fieldname=SYNONYMS.SynSpecies&crit2_fieldtype=CHAR&crit1_operator=EQUAL&crit1_value="+genus+"&crit2_operator=EQUAL&crit2_value="+species+"&gs=&group=summary";
      HTTPClient httpClient = getHTTPClient(url);
      httpClient.connect("POST",data,null);
      int errorCode = httpClient.getResponseCode();
      if (200 != errorCode) {
        displayFinalError("returned errorCode "+errorCode
                          + " on " + url);
        return;
      }
      StringBuilder responseBuilder = new StringBuilder(50*1024);
      httpClient.displayResponse("1",responseBuilder,"UTF-8");
      response = responseBuilder.toString();
    } catch (Exception e) {
      e.printStackTrace();
      displayFinalError(e.getMessage());
      return;
    }
    displayTempStatus("Received first page");

    // A page carrying the database error text ends the request with that text instead of being
    // parsed.
    if (isErrorMessage(response) != null) {
      displayFinalError(isErrorMessage(response));
      return;
    }
    StringBuilder id = new StringBuilder();
    // The match ignores case, and DISPLAY_ERROR is passed to extract; no further message is
    // emitted here when pos is negative.
    pos = extract(response,0,idPrefix_,EXTRACT.WITHOUT,
        idPostfix_,EXTRACT.WITHOUT,id,DISPLAY_ERROR_TYPE.DISPLAY_ERROR,StringUtils.CASE.INSENSITIVE);
    if (pos < 0)
      return;
    
    // extractAuthor returns a Taxon on every path, so taxon is never null below.
    Taxon taxon = extractAuthor(id.toString(),genus,species);
    
    displayFinalURL("http://www.fishbase.org/Summary/speciesSummary.php?ID="+id);
    // The last argument is 3 when an author was found and 0 otherwise; notes and references are
    // enabled on the same condition.
    if (isNonRegression()
        || getRequest().getOptions().isSiteThreadActivated(SiteThreadTaxoboxTaxon.getMainInstance()))
    {
      String taxoboxTaxon = TaxonListUtils.toWikiFranceTaxoboxTaxon(
          "FishBase espèce", null, getRequest().getOptions()
          , TaxonList.TAXOBOX_REGNUS.animal, taxon);
      displayFinalResult(
          Options.WikiSite.wikiFrance
        , SiteThreadTaxoboxTaxon.getMainInstance().getResultPriority()
        , taxoboxTaxon, false, taxon.hasAuthor() ? 3 : 0);
      getRequest().enableNotesEtReferences(taxon.hasAuthor());
      getRequest().enableTaxoboxFin();
    }
    if (isNonRegression()
        || getRequest().getOptions().isSiteThreadActivated(SiteThreadTaxonavigation.getMainInstance())) 
    {
      // Taxonavigation takes a list, so the single taxon is wrapped in one.
      TaxonList taxonList = new TaxonList();
      taxonList.add(taxon);
      displayFinalResult(
          Options.WikiSite.wikiCommons
        , SiteThreadTaxonavigation.getMainInstance().getResultPriority()
        , TaxonListUtils.toWikiCommonsTaxonavigation(taxonList, null)
        , false, 5);
    }
    if (isNonRegression()
        || (getRequest().getOptions().isSiteThreadActivated(
            SiteThreadTaxonavigationAuthority.getMainInstance()))) 
    {
      // With an empty author this emits "authority=}}".
      displayFinalResult(
          Options.WikiSite.wikiCommons
        , SiteThreadTaxonavigationAuthority.getMainInstance().getResultPriority()
        , "authority="+taxon.getAuthor()+"}}"
        , false, taxon.hasAuthor() ? 3 : 0);
    }
    // The three reference lines are emitted whatever the options are, each with the same final
    // flag as the Fauneur result.
    displayFinalResult(
        Options.WikiSite.wikiCommons
      , "* {{FishBase species|"+id+"|"
          +taxon.getName()+"|"
          +taxon.getAuthor()+" }}"
      , true);
    displayFinalResult(
        Options.WikiSite.wikiSpecies
      , "* {{FishBase species|"+id+"|"
          +taxon.getName()+"|"
          +taxon.getAuthor()+" }}"
      , true);
    // In the Hemipristis case this gives "''Hemipristis elongata''  (Klunzinger, 1871)", with the
    // author prefixed by spaces after the closing quotes.
    displayFinalResult(
        Options.WikiSite.wikiFrance
      , "* {{FishBase espèce|"+id+"|''"
          +taxon.getName()+"''"
          +taxon.getAuthorPrefixedBySpaces()
          +consultele()+" }}"
      , true);
  }

  Taxon
  extractAuthor(String id, String genus, String species)
  {
    // The input name is the fallback on every failure path, paired with an empty author and
    // Species rank.
    String name = genus+" "+species;
    String response;
    try {
      // Summary/speciesSummary.php?ID=14152
      String url = getRequest().getOptions().getFishBaseMirror() + "Summary/speciesSummary.php?ID=" + id;
      HTTPClient httpClient = getHTTPClient(url);
      // This request is a plain GET on the summary page for the id from the first page.
      httpClient.connect("GET",null,null);
      int errorCode = httpClient.getResponseCode();
      if (200 != errorCode) {
        displayFinalError("returned errorCode "+errorCode
            + " on " + url);
        return new Taxon(name,"",TaxonRank.Species);
      }
      StringBuilder responseBuilder = new StringBuilder(50*1024);
      httpClient.displayResponse("2",responseBuilder,"UTF-8");
      response = responseBuilder.toString();
    } catch (Exception e) {
      e.printStackTrace();
      displayFinalError(e.getMessage());
      return new Taxon(name,"",TaxonRank.Species);
    } finally {
      closeHTTPClient();
    }
    // TEST de ERROR
    displayTempStatus("Received second page");
    if (isErrorMessage(response) != null) {
      displayFinalError(isErrorMessage(response));
      return new Taxon(name,"",TaxonRank.Species);
    }
    StringBuilder div = new StringBuilder();
    // The block runs from the scientific-name div through "</h1>", both markers kept. NO_DISPLAY
    // makes a missing block fall back silently.
    int pos = extract(response,0,"<div id=\"ss-sciname\">",EXTRACT.WITH,
        "</h1>",EXTRACT.WITH,div
        ,DISPLAY_ERROR_TYPE.NO_DISPLAY,StringUtils.CASE.INSENSITIVE);
    if (pos < 0) {
      return new Taxon(name,"",TaxonRank.Species);
    }
    StringBuilder nameSB = new StringBuilder();
    // The name span and the author span are searched only within that block.
    pos = extract(div,0,"<span class=\"sciname\">",EXTRACT.WITHOUT,
        "</span>",EXTRACT.WITHOUT,nameSB
        ,DISPLAY_ERROR_TYPE.DISPLAY_ERROR,StringUtils.CASE.INSENSITIVE);
    if (pos < 0) {
      return new Taxon(name,"",TaxonRank.Species);
    }
    // The page's name replaces the input, so the accepted name wins. A three-part name such as
    // "Salvelinus alpinus alpinus" gets Subspecies rank.
    name = cleanStringFromHTML(nameSB.toString()).trim();
    TaxonRank taxonRank = TaxonRank.isASubspecies(name) ?
        TaxonRank.Subspecies : TaxonRank.Species;
    StringBuilder authorSB = new StringBuilder();
    // The prefix stops inside the class attribute, so the captured text starts with the rest of
    // the tag, up to "'>".
    pos = extract(div,0,"<span class='sheader6"
        ,EXTRACT.WITHOUT,
        "</span>",EXTRACT.WITHOUT,authorSB
        ,DISPLAY_ERROR_TYPE.DISPLAY_ERROR,StringUtils.CASE.INSENSITIVE);
    if (pos < 0) {
      return new Taxon(name,"",taxonRank);
    }
    String author = authorSB.toString();
    // Everything up to and including "'>" is dropped, leaving only the span's content.
    pos = author.indexOf("'>");
    if (pos >= 0) {
      author = author.substring(pos+2);
    }
    // replace runs a single pass over non-overlapping pairs, so three spaces become two rather
    // than one.
    author = cleanStringFromHTML(author).trim().replace("  ", " ");
    return new Taxon(name,author,taxonRank);
  }

  @Override
  public Object
  clone()
  throws CloneNotSupportedException
  {
    // As in the Fauneur thread, a fresh instance receives the state through copyToClone.
    SiteThread siteThread =
        new SiteThreadFishBaseEspece();
    siteThread.copyToClone(this);
    return siteThread;
  }

  private static SiteThread mainInstance_ = new SiteThreadFishBaseEspece();
  public static SiteThread getMainInstance() { return mainInstance_; }
}
