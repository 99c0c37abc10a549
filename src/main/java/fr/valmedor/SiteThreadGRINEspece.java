/*
 * Looks up a plant or algae species on GRIN and writes synonym and reference lines for Commons and
 * French Wikipedia. doRequest runs the shared simple search and reads the taxon name, author and
 * nomen number from the result page. It decides whether the searched name is a synonym of the
 * taxon the page shows, then passes the parsed synonym list to displaySynonyms. When the searched
 * name is a synonym, its own GRIN entry is written first with an accepted-name note, followed by
 * the accepted taxon's entry. The static main instance serves as the prototype that clone copies.
 */
package fr.valmedor;

import java.util.HashMap;

public class SiteThreadGRINEspece extends SiteThreadGRINCommon
{
  private SiteThreadGRINEspece()
  {
    super("GRIN species", new Options.WikiSite[]{Options.WikiSite.wikiFrance, Options.WikiSite.wikiCommons});
  }


  static final String ahrefPrefix_  = "<A HREF=\"./taxon.pl?";
  static final String ahrefPostfix_ = "</A>";


  String getDescription()
  {
    return "Plant species";
  }




  /**
   * Declares the two outputs this thread feeds; the map values are left null.
   */
  void fillWithManagedSites(
    HashMap<SiteThread, String> sites)
  {
    sites.put(SiteThreadTaxoboxSynonyms.getMainInstance(), null);
    sites.put(SiteThreadSN.getMainInstance(), null);
  }


  boolean shouldBeStarted()
  {
    // Precondition: the French Wikipedia output must be activated whenever this check runs.
    assert(getRequest().getOptions().isWikiSiteActivated(Options.WikiSite.wikiFrance));

    // A null rank or null type means no restriction, so only an explicit non-species rank or a
    // non-plant, non-algae type stops the thread.
    if (getSearchedRank() != null && getSearchedRank() != Rank.Species)
      return false;

    if (getSearchedType() != null &&
        getSearchedType() != TYPE.PLANT &&
        getSearchedType() != TYPE.ALGAE)
      return false;

    // A species name needs at least two words: "Vitis vinifera" passes, while a bare "Vitis"
    // returns false.
    return getSearchedTaxon().indexOf(" ") >= 0;
  }


  /**
   * Each case pairs a searched name with its expected output lines, each prefixed by its site
   * ("WFrance:" or "Commons:"), and its expected URLs, one per line.
   */
  NonRegressionRequest[] getNonRegressionRequests2()
  {
    return new NonRegressionRequest[]
    {
      new NonRegressionRequest("Eragrostis perplexa",
                               "WFrance:{{Taxobox synonymes |\n"
                               + "WFrance:* ''Eragrostis perplexa'' <small>L. H. Harv.</small>{{Bioref|GRIN espèce|10 mars 2012|ref}}\n"
                               + "WFrance:* ''Eragrostis pilosa var. perplexa'' <small>(L. H. Harv.) S. D. Koch</small> (préféré par GRIN){{Bioref|GRIN espèce|10 mars 2012|ref}} }}\n"
                               + "Commons:{{SN\n"
                               + "Commons:|{{Syn|Eragrostis perplexa|L. H. Harv.|source=GRIN}}\n"
                               + "Commons:|{{Syn|Eragrostis pilosa var. perplexa|(L. H. Harv.) S. D. Koch|preferredBy=GRIN}}\n"
                               + "Commons:}}\n"
                               + "Commons:* {{GRIN species|451654|Eragrostis perplexa|L. H. Harv. (Accepted name: ''Eragrostis pilosa var. perplexa''  (L. H. Harv.) S. D. Koch)|nv }}\n"
                               + "WFrance:* {{GRIN espèce|451654|''Eragrostis perplexa''  L. H. Harv. (Nom accepté: ''Eragrostis pilosa var. perplexa''  (L. H. Harv.) S. D. Koch)|nv|consulté le=10 mars 2012 }}\n"
                               + "Commons:* {{GRIN species|451653|Eragrostis pilosa var. perplexa|(L. H. Harv.) S. D. Koch }}\n"
                               + "WFrance:* {{GRIN espèce|451653|''Eragrostis pilosa var. perplexa''  (L. H. Harv.) S. D. Koch|consulté le=10 mars 2012 }}",
                               "https://npgsweb.ars-grin.gov/gringlobal/taxonomydetail.aspx?id=41905"),
                               
    };
  }


  /**
   * The last case has null expectations, for a name that should produce no output.
   */
  NonRegressionRequest[] getNonRegressionRequests()
  {
    return new NonRegressionRequest[]
    {
      new NonRegressionRequest("Eragrostis perplexa",

                               "WFrance:{{Taxobox synonymes |\n" +
                               "WFrance:* ''Eragrostis perplexa'' <small>L. H. Harv.</small>{{Bioref|GRIN espèce|10 mars 2012|ref}}\n" +
                               "WFrance:* ''Eragrostis pilosa var. perplexa'' <small>(L. H. Harv.) S. D. Koch</small> (préféré par GRIN){{Bioref|GRIN espèce|10 mars 2012|ref}} }}\n" +
                               "Commons:{{SN\n" +
                               "Commons:|{{Syn|Eragrostis perplexa|L. H. Harv.|source=GRIN}}\n" +
                               "Commons:|{{Syn|Eragrostis pilosa var. perplexa|(L. H. Harv.) S. D. Koch|preferredBy=GRIN}}\n" +
                               "Commons:}}\n" +
                               "Commons:* {{GRIN species|451654|Eragrostis perplexa|L. H. Harv. (Accepted name: ''Eragrostis pilosa var. perplexa''  (L. H. Harv.) S. D. Koch)|nv }}\n" +
                               "WFrance:* {{GRIN espèce|451654|''Eragrostis perplexa''  L. H. Harv. (Nom accepté: ''Eragrostis pilosa var. perplexa''  (L. H. Harv.) S. D. Koch)|nv|consulté le=10 mars 2012 }}\n" +
                               "Commons:* {{GRIN species|451653|Eragrostis pilosa var. perplexa|(L. H. Harv.) S. D. Koch }}\n" +
                               "WFrance:* {{GRIN espèce|451653|''Eragrostis pilosa var. perplexa''  (L. H. Harv.) S. D. Koch|consulté le=10 mars 2012 }}",
     
                               "https://npgsweb.ars-grin.gov/gringlobal/taxonomydetail.aspx?id=451654\n" +
                               "https://npgsweb.ars-grin.gov/gringlobal/taxonomydetail.aspx?id=451653"),

      new NonRegressionRequest("Vitis vinifera",

                               "Commons:* {{GRIN species|41905|Vitis vinifera|L. }}\n" +
                               "WFrance:* {{GRIN espèce|41905|''Vitis vinifera''  L.|consulté le=10 mars 2012 }}",

                               "https://npgsweb.ars-grin.gov/gringlobal/taxonomydetail.aspx?id=41905"),


      new NonRegressionRequest("Vitis vinifera",

                               "Commons:* {{GRIN species|41905|Vitis vinifera|L. }}\n" +
                               "WFrance:* {{GRIN espèce|41905|''Vitis vinifera''  L.|consulté le=10 mars 2012 }}",

                               "https://npgsweb.ars-grin.gov/gringlobal/taxonomydetail.aspx?id=41905"),


      new NonRegressionRequest("Rosa fortuneana",

                               "Commons:* {{GRIN species|312964|Rosa fortuneana|Lindl. & Paxton }}\n" +
                               "WFrance:* {{GRIN espèce|312964|''Rosa fortuneana''  Lindl. & Paxton|consulté le=10 mars 2012 }}",

                               "https://npgsweb.ars-grin.gov/gringlobal/taxonomydetail.aspx?id=312964"),


      new NonRegressionRequest("Loiseleuria procumbens",

                               "WFrance:{{Taxobox synonymes |\n" +
                               "WFrance:* ''Azalea procumbens'' <small>L.</small>{{Bioref|GRIN espèce|10 mars 2012|ref}}\n" +
                               "WFrance:* ''Kalmia procumbens'' <small>(L.) Gift & al. ex Galasso & al.</small> (préféré par GRIN){{Bioref|GRIN espèce|10 mars 2012|ref}}\n" +
                               "WFrance:* ''Loiseleuria procumbens'' <small>(L.) Desv.</small>{{Bioref|GRIN espèce|10 mars 2012|ref}} }}\n" +
                               "Commons:{{SN\n" +
                               "Commons:|{{Syn|Azalea procumbens|L.|source=GRIN}}\n" +
                               "Commons:|{{Syn|Kalmia procumbens|(L.) Gift & al. ex Galasso & al.|preferredBy=GRIN}}\n" +
                               "Commons:|{{Syn|Loiseleuria procumbens|(L.) Desv.|source=GRIN}}\n" +
                               "Commons:}}\n" +
                               "Commons:* {{GRIN species|22486|Loiseleuria procumbens|(L.) Desv. (Accepted name: ''Kalmia procumbens''  (L.) Gift & al. ex Galasso & al.)|nv }}\n" +
                               "WFrance:* {{GRIN espèce|22486|''Loiseleuria procumbens''  (L.) Desv. (Nom accepté: ''Kalmia procumbens''  (L.) Gift & al. ex Galasso & al.)|nv|consulté le=10 mars 2012 }}\n" +
                               "Commons:* {{GRIN species|467232|Kalmia procumbens|(L.) Gift & al. ex Galasso & al. }}\n" +
                               "WFrance:* {{GRIN espèce|467232|''Kalmia procumbens''  (L.) Gift & al. ex Galasso & al.|consulté le=10 mars 2012 }}",

                               "https://npgsweb.ars-grin.gov/gringlobal/taxonomydetail.aspx?id=22486\n" +
                               "https://npgsweb.ars-grin.gov/gringlobal/taxonomydetail.aspx?id=467232"),


      new NonRegressionRequest("Tamarix articulata",

                               "WFrance:{{Taxobox synonymes |\n" +
                               "WFrance:* ''Tamarix aphylla'' <small>(L.) H. Karst.</small> (préféré par GRIN){{Bioref|GRIN espèce|10 mars 2012|ref}}\n" +
                               "WFrance:* ''Tamarix articulata'' <small>Vahl</small>{{Bioref|GRIN espèce|10 mars 2012|ref}}\n" +
                               "WFrance:* ''Thuja aphylla'' <small>L.</small>{{Bioref|GRIN espèce|10 mars 2012|ref}} }}\n" +
                               "Commons:{{SN\n" +
                               "Commons:|{{Syn|Tamarix aphylla|(L.) H. Karst.|preferredBy=GRIN}}\n" +
                               "Commons:|{{Syn|Tamarix articulata|Vahl|source=GRIN}}\n" +
                               "Commons:|{{Syn|Thuja aphylla|L.|source=GRIN}}\n" +
                               "Commons:}}\n" +
                               "Commons:* {{GRIN species|36223|Tamarix articulata|Vahl (Accepted name: ''Tamarix aphylla''  (L.) H. Karst.)|nv }}\n" +
                               "WFrance:* {{GRIN espèce|36223|''Tamarix articulata''  Vahl (Nom accepté: ''Tamarix aphylla''  (L.) H. Karst.)|nv|consulté le=10 mars 2012 }}\n" +
                               "Commons:* {{GRIN species|36222|Tamarix aphylla|(L.) H. Karst. }}\n" +
                               "WFrance:* {{GRIN espèce|36222|''Tamarix aphylla''  (L.) H. Karst.|consulté le=10 mars 2012 }}",

                               "https://npgsweb.ars-grin.gov/gringlobal/taxonomydetail.aspx?id=36223\n" +
                               "https://npgsweb.ars-grin.gov/gringlobal/taxonomydetail.aspx?id=36222"),


      new NonRegressionRequest("Nabalus serpentarius",

                               "WFrance:{{Taxobox synonymes |\n" +
                               "WFrance:* ''Nabalus serpentarius'' <small>(Pursh) Hook.</small>{{Bioref|GRIN espèce|10 mars 2012|ref}}\n" +
                               "WFrance:* ''Prenanthes serpentaria'' <small>Pursh</small> (préféré par GRIN){{Bioref|GRIN espèce|10 mars 2012|ref}} }}\n" +
                               "Commons:{{SN\n" +
                               "Commons:|{{Syn|Nabalus serpentarius|(Pursh) Hook.|source=GRIN}}\n" +
                               "Commons:|{{Syn|Prenanthes serpentaria|Pursh|preferredBy=GRIN}}\n" +
                               "Commons:}}\n" +
                               "Commons:* {{GRIN species|462387|Nabalus serpentarius|(Pursh) Hook. (Accepted name: ''Prenanthes serpentaria''  Pursh)|nv }}\n" +
                               "WFrance:* {{GRIN espèce|462387|''Nabalus serpentarius''  (Pursh) Hook. (Nom accepté: ''Prenanthes serpentaria''  Pursh)|nv|consulté le=10 mars 2012 }}\n" +
                               "Commons:* {{GRIN species|455525|Prenanthes serpentaria|Pursh }}\n" +
                               "WFrance:* {{GRIN espèce|455525|''Prenanthes serpentaria''  Pursh|consulté le=10 mars 2012 }}",

                               "https://npgsweb.ars-grin.gov/gringlobal/taxonomydetail.aspx?id=462387\n" +
                               "https://npgsweb.ars-grin.gov/gringlobal/taxonomydetail.aspx?id=455525"),

      new NonRegressionRequest("Vitis Christophe",
                               null,
                               null),
    };
  }


  void doRequest(String searchedTaxonName)
  {
    // Null means the hidden inputs or the POST failed, so nothing is written.
    String response = requestSimpleSearchTaxon(searchedTaxonName, "simplesearch");
    if (response == null)
      return;

    StringBuilder h1SB = new StringBuilder();
    // "</h1>" is kept in h1SB so the author scan below can end on it.
    int pos = extract(response, 0, "<h1 style=\"font-size: 150%\">", EXTRACT.WITHOUT, "</h1>", EXTRACT.WITH, h1SB);
    if (pos < 0)
      return;

    StringBuilder taxonNameSB = new StringBuilder();
    pos = extract(h1SB, 0, "<i>",EXTRACT.WITHOUT, "</i>", EXTRACT.WITHOUT, taxonNameSB);
    if (pos < 0)
      return;

    StringBuilder authorSB = new StringBuilder();
    // The author is everything from the first "</i>" to "</h1>", so for an infraspecific name it
    // can still hold a second italic part.
    pos = extract(h1SB, 0, "</i>",EXTRACT.WITHOUT, "</h1>", EXTRACT.WITHOUT, authorSB);
    if (pos < 0)
      return;

    StringBuilder idSB = new StringBuilder();
    pos = extract(response, 0, "<th>Nomen number:</th>", EXTRACT.WITHOUT, "</td>", EXTRACT.WITHOUT, idSB);
    if (pos < 0)
      return;
    
    // Markup is stripped from the nomen-number cell, so idStr holds only the id, for example
    // 451654.
    String idStr =  cleanStringFromHTML(idSB).trim();
    
    String foundTaxonName = taxonNameSB.toString().trim();
    String foundAuthor    = authorSB.toString().trim();
    
    
    // An italic part inside the author string holds the infraspecific name
    StringBuilder nameComplementSB = new StringBuilder();
    // If the author text has an italic part, the first rank abbreviation found in it is inserted
    // between the name and that italic part. For example, "Eragrostis pilosa" followed by "var."
    // and "perplexa" becomes "Eragrostis pilosa var. perplexa". The author is then cut to the text
    // that follows the italic part.
    pos = extract(foundAuthor, 0, "<i>", EXTRACT.WITHOUT, "</i>", EXTRACT.WITHOUT, nameComplementSB);
    if (pos >= 0)
    {
      // The loop stops at the first match, so the order of the abbreviation list decides which
      // rank is used when several appear.
      for (String rankAbb : TaxonRank.getAllRankAbbreviationSurroundedBySpaces())
      {
        if (foundAuthor.contains(rankAbb))
        {
          foundTaxonName += " " + rankAbb.trim();
          break;
        }
      }
      
      foundTaxonName += " " + nameComplementSB.toString().trim();
      foundAuthor = foundAuthor.substring(pos).trim();
    }

    Taxon foundTaxon = new Taxon(foundTaxonName, foundAuthor, null);
    foundTaxon.detectRankFromTaxonName(TaxonRank.Species, null);

    // Searching "Eragrostis perplexa" lands on "Eragrostis pilosa var. perplexa", which does not
    // match, so foundSyn is true and the searched name is treated as a synonym.
    boolean foundSyn = !foundTaxon.correspondToSeachedTaxonName(searchedTaxonName);
    
    TaxonList synonyms = extractSynonymsForSpecies(response);
    // From here on, synonyms is the sorted list, and it already contains foundTaxon when foundSyn
    // is true.
    synonyms = displaySynonyms(synonyms, foundTaxon, foundSyn, "GRIN espèce");


    // In the synonym case, the searched name's own entry is written using the id from the synonym
    // list and marked "nv". If no synonym matches the name case-insensitively, no such line is
    // written; if several match, each gets its own line.
    if (foundSyn && synonyms != null)
    {
      for(Taxon taxon : synonyms)
      {
        if (taxon.getName().equalsIgnoreCase(searchedTaxonName))
        {
          StringBuilder foundTaxonAuthorSB = new StringBuilder();
          foundTaxonAuthorSB.append(" (Accepted name: ");
          foundTaxonAuthorSB.append(foundTaxon.getNameInItalic());
          foundTaxonAuthorSB.append(foundTaxon.getAuthorPrefixedBySpaces());
          foundTaxonAuthorSB.append(")|nv");
          String foundTaxonAuthorEn = foundTaxonAuthorSB.toString();
          // The French note reuses the English one with only the label translated, keeping the
          // closing ")|nv".
          String foundTaxonAuthorFr = foundTaxonAuthorEn.replace(" (Accepted name: ", " (Nom accepté: ");

          displayFinalURL("https://npgsweb.ars-grin.gov/gringlobal/taxonomydetail.aspx?id=" + taxon.getDataString(Taxon.DATA_KEY.ID));

          
          displayFinalResult(Options.WikiSite.wikiCommons,
              "* {{GRIN species|" +
              taxon.getDataString(Taxon.DATA_KEY.ID) +
              "|" +
              taxon.getName() +
              "|" +
              taxon.getAuthor() +
              foundTaxonAuthorEn +
              " }}",
              true);
          
          displayFinalResult(Options.WikiSite.wikiFrance,
              "* {{GRIN espèce|" +
              taxon.getDataString(Taxon.DATA_KEY.ID) +
              "|''" +
              taxon.getName() +
              "''" +
              taxon.getAuthorPrefixedBySpaces() +
              foundTaxonAuthorFr +
              consultele() +
              " }}",
              true);
        }
      }
    }

    // Once parsing succeeds, the taxon shown on the page is always written, and it comes after any
    // synonym lines; in the Eragrostis case its id is 451653.
    displayFinalURL("https://npgsweb.ars-grin.gov/gringlobal/taxonomydetail.aspx?id=" + idStr);

    displayFinalResult(Options.WikiSite.wikiCommons,
                       "* {{GRIN species|" +
                       idStr +
                       "|" +
                       foundTaxon.getName() +
                       "|" +
                       foundTaxon.getAuthor() +
                       " }}",
                       true);
    
    displayFinalResult(Options.WikiSite.wikiFrance,
                       "* {{GRIN espèce|" +
                       idStr +
                       "|''" +
                       foundTaxon.getName() +
                       "''" +
                       foundTaxon.getAuthorPrefixedBySpaces() +
                       consultele() +
                       " }}",
                       true);

  }

  @Override
  public Object clone() throws CloneNotSupportedException
  {
    // Builds a fresh instance through the private constructor and copies this one's state into it,
    // instead of calling super.clone.
    SiteThread siteThread = new SiteThreadGRINEspece();
    siteThread.copyToClone(this);
    return siteThread;
  }


  /**
   * The constructor is private, so this instance and clone are the only ways to create one.
   */
  private static SiteThread mainInstance_ = new SiteThreadGRINEspece();

  public static SiteThread getMainInstance()
  {
    return mainInstance_;
  }
}
