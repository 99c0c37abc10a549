/*
 * Queries the fossilworks bridge for a taxon and outputs TPDB reference templates for the French
 * wiki and Commons, with an optional list of sub-taxa. doRequest posts a basicTaxonInfo form and
 * reads the taxon number from one of two places in the page. It then parses the panel header into
 * a name, author text and extinct marker, and adds a synonym note when the found name differs from
 * the one searched. extractSubTaxa parses the same response into a TaxonList. It outputs that list
 * under the sub-taxon list site's priority and records a separator on the shared request. That
 * sub-taxon list site is declared as managed by this one in fillWithManagedSites.
 */
package fr.valmedor;

import java.util.HashMap;

public class SiteThreadTPDB extends SiteThread
{
  private static final String displayMapOnlyBegin_ = "http://paleodb.org/?a=displayMapOnly&amp;display_header=NO&amp;taxon_no=";
  /**
   * The span that holds the taxon's display name in the response, including italics, author text
   * and the extinct marker.
   */
  private static final String displayPanelHeaderBegin_ = "<span class=\"displayPanelHeader\">";
  /**
   * HTML entity that marks an extinct taxon; it is removed from the name and written out as " †".
   */
  private static final String dagger_ = "&dagger;";
  static final String url = "http://fossilworks.org/bridge.pl";

  SiteThreadTPDB()
  {
    super("TPDB");
  }

  @Override
  String getDescription()
  {
    return "Extinct taxon";
  }

  @Override
  void fillWithManagedSites(HashMap<SiteThread, String> sites)
  {
    // Registers the sub-taxon list site as managed by this site, with a null value.
    sites.put(SiteThreadTPDBSubTaxonList.getMainInstance(), null);
  }

  @Override
  boolean shouldBeStarted()
  {
    // Precondition, checked only with assertions enabled: at least one of the French wiki or
    // Commons outputs is active.
    assert ((getRequest().getOptions().isWikiSiteActivated(Options.WikiSite.wikiFrance)) ||
        (getRequest().getOptions().isWikiSiteActivated(Options.WikiSite.wikiCommons)));

    return true;
  }

  NonRegressionRequest [] getNonRegressionRequests2()
  {
    return new NonRegressionRequest[] {
        new NonRegressionRequest("Sus hydrochaeris",
            "WFrance:* {{TPDB|128740|''Hydrochoerus hydrochaeris''  Linnaeus 1766 (Syn. de ''Sus hydrochaeris'')|consult\u00e9 le=10 mars 2012 }}\n" +
              "Commons:* {{TPDB|128740|''Hydrochoerus hydrochaeris''  Linnaeus 1766 (Syn. of ''Sus hydrochaeris'') }}",
            "http://fossilworks.org/bridge.pl?action=taxonInfo&is_real_user=1&taxon_no=128740")
        };
  }

  @Override
  NonRegressionRequest [] getNonRegressionRequests()
  {
    return new NonRegressionRequest[] {
        new NonRegressionRequest("Tursiops tursio",
            "WFrance:Selon {{Bioref|TPDB|10 mars 2012}} :\n" +
              "* sous-esp\u00e8ce ''Tursiops truncatus gillii''\n" +
              "* sous-esp\u00e8ce ''Tursiops truncatus truncatus''\n" +
              "* sous-esp\u00e8ce ''Tursiops tursio cymodoce''\n" +
              "* sous-esp\u00e8ce ''Tursiops tursio erebennus''\n" +
              "* sous-esp\u00e8ce ''Tursiops tursio metis''\n" +
              "* sous-esp\u00e8ce ''Tursiops tursio obtusus''\n" +
              "\nCommons:* {{Subspecies|T|ursiops|t|runcatus|gillii|truncatus|cymodoce|erebennus|metis|obtusus|source=TPDB|accessdate=2012-03-10}}\n" +
              "WFrance:* {{TPDB|64472|''Tursiops truncatus''  Gray 1866 (Syn. de ''Tursiops tursio'')|consult\u00e9 le=10 mars 2012 }}\n" +
              "Commons:* {{TPDB|64472|''Tursiops truncatus''  Gray 1866 (Syn. of ''Tursiops tursio'') }}",
            "http://fossilworks.org/bridge.pl?action=taxonInfo&is_real_user=1&taxon_no=64472"),
          new NonRegressionRequest("Sus hydrochaeris",
            "WFrance:* {{TPDB|128740|''Hydrochoerus hydrochaeris''  Linnaeus 1766 (Syn. de ''Sus hydrochaeris'')|consult\u00e9 le=10 mars 2012 }}\n" +
              "Commons:* {{TPDB|128740|''Hydrochoerus hydrochaeris''  Linnaeus 1766 (Syn. of ''Sus hydrochaeris'') }}",
            "http://fossilworks.org/bridge.pl?action=taxonInfo&is_real_user=1&taxon_no=128740"),
          new NonRegressionRequest("Trichopityaceae",
            "WFrance:Selon {{Bioref|TPDB|10 mars 2012}} :\n" +
              "* genre ''[[Biarmopteris]]''\n" +
              "* genre ''[[Diceratosperma]]''\n" +
              "* genre ''[[Dichophyllum]]''\n" +
              "* genre ''[[Mauerites]]''\n" +
              "* genre ''[[Trichopitys]]''\n" +
              "\nCommons:* {{Genera|Biarmopteris|Diceratosperma|Dichophyllum|Mauerites|Trichopitys|source=TPDB|accessdate=2012-03-10}}\n" +
              "WFrance:* {{TPDB|157175|''Trichopityaceae'' \u2020|consult\u00e9 le=10 mars 2012 }}\n" +
              "Commons:* {{TPDB|157175|Trichopityaceae \u2020 }}",
            "http://fossilworks.org/bridge.pl?action=taxonInfo&is_real_user=1&taxon_no=157175"),
          new NonRegressionRequest("Coelacanthiformes",
            "WFrance:Selon {{Bioref|TPDB|10 mars 2012}} :\n" +
              "* famille ''[[Coelacanthidae]]''\n" +
              "* famille ''[[Coelacanthiidae]]''\n" +
              "* non-class\u00e9 ''[[Coelacanthoidei]]''\n" +
              "* non-class\u00e9 ''[[Hadronectoroidei]]''\n" +
              "* famille ''[[Latimeriidae]]''\n" +
              "* non-class\u00e9 ''[[Latimeroidei]]''\n" +
              "* famille ''[[Whiteiidae]]''\n" +
              "\nCommons:* {{Taxa|subtaxa|Canningius|Chrysolepis|Coelacanthidae|Coelacanthiidae|Coelacanthoidei|Coelacanthopsis|Cryptolepis|Cualabaea|Devonosteus|Dobrogeria|Hadronectoroidei|Hamodus|Holopterygius|Holoptychus|Latimeriidae|Latimeroidei|Latvius|Litoptychius|Luopingcoelacanthus|Megapomus|Megistolepis|Nesides|Panderichthys|Porolepis|Powichthys|Sinocoelacanthus|Strunius|Whiteiidae|Yunnancoelacanthus|source=TPDB|accessdate=2012-03-10}}\n" +
              "WFrance:* {{TPDB|80820|''Coelacanthiformes''  Berg 1937|consult\u00e9 le=10 mars 2012 }}\n" +
              "Commons:* {{TPDB|80820|Coelacanthiformes  Berg 1937 }}",
            "http://fossilworks.org/bridge.pl?action=taxonInfo&is_real_user=1&taxon_no=80820"),
          new NonRegressionRequest("Giraffidae",
            "WFrance:Selon {{Bioref|TPDB|10 mars 2012}} :\n" +
              "* genre ''[[Birgerbohlinia]]''\n" +
              "* genre ''[[Bohlinia]]''\n" +
              "* genre ''[[Decennatherium]]''\n" +
              "* sous-famille ''[[Giraffinae]]''\n" +
              "* tribu ''[[Giraffini]]''\n" +
              "* genre ''[[Honanotherium]]''\n" +
              "* genre ''[[Libytherium]]''\n" +
              "* genre ''[[Macedonitherium]]''\n" +
              "* tribu ''[[Okapini]]''\n" +
              "* genre ''[[Palaeogiraffa]]''\n" +
              "* sous-famille ''[[Palaeotraginae]]''\n" +
              "* genre ''[[Progiraffa]]''\n" +
              "* genre ''[[Propalaeomeryx]]''\n" +
              "* sous-famille ''[[Sivatheriinae]]''\n" +
              "* genre ''[[Umbrotherium]]''\n" +
              "* genre ''[[Vishnutherium]]''\n" +
              "\nCommons:* {{Taxa|subfamiliae|Giraffinae|Palaeotraginae|Sivatheriinae|source=TPDB|note=Plus {{SimpleTaxa|tribus|Giraffini|Okapini}} and {{SimpleTaxa|genera|Birgerbohlinia|Bohlinia|Decennatherium|Honanotherium|Libytherium|Macedonitherium|Palaeogiraffa|Progiraffa|Propalaeomeryx|Umbrotherium|Vishnutherium}}|accessdate=2012-03-10}}\n" +
              "WFrance:* {{TPDB|42690|''Giraffidae''  Gray 1821|consult\u00e9 le=10 mars 2012 }}\n" +
              "Commons:* {{TPDB|42690|Giraffidae  Gray 1821 }}",
            "http://fossilworks.org/bridge.pl?action=taxonInfo&is_real_user=1&taxon_no=42690"),
          new NonRegressionRequest("Neoceratodus",
            "WFrance:Selon {{Bioref|TPDB|10 mars 2012}} :\n" +
              "* ''[[Neoceratodus africanus]]''\n" +
              "* ''[[Neoceratodus eyrensis]]''\n" +
              "* ''[[Neoceratodus forsteri]]''\n" +
              "* ''[[Neoceratodus gregoryi]]''\n" +
              "* ''[[Neoceratodus nargun]]''\n" +
              "* ''[[Neoceratodus palmeri]]''\n" +
              "* ''[[Neoceratodus tuberculatus]]''\n" +
              "\nCommons:* {{Species|N|eoceratodus|africanus|eyrensis|forsteri|gregoryi|nargun|palmeri|tuberculatus|source=TPDB|accessdate=2012-03-10}}\n" +
              "WFrance:* {{TPDB|91691|''Neoceratodus''  Castelnau 1876|consult\u00e9 le=10 mars 2012 }}\n" +
              "Commons:* {{TPDB|91691|''Neoceratodus''  Castelnau 1876 }}",
            "http://fossilworks.org/bridge.pl?action=taxonInfo&is_real_user=1&taxon_no=91691"),
          new NonRegressionRequest("Dipodomys merriami",
            "WFrance:Selon {{Bioref|TPDB|10 mars 2012}} :\n" +
              "* sous-esp\u00e8ce ''Dipodomys merriami insularis''\n" +
              "\nCommons:* {{Subspecies|D|ipodomys|m|erriami|insularis|source=TPDB|accessdate=2012-03-10}}\n" +
              "WFrance:* {{TPDB|45828|''Dipodomys merriami''  Mearns 1890|consult\u00e9 le=10 mars 2012 }}\n" +
              "Commons:* {{TPDB|45828|''Dipodomys merriami''  Mearns 1890 }}",
            "http://fossilworks.org/bridge.pl?action=taxonInfo&is_real_user=1&taxon_no=45828"),
          new NonRegressionRequest("Neoceratodus tuberculatus",
            "WFrance:* {{TPDB|194488|''Neoceratodus tuberculatus''  Tabaste 1963 \u2020|consult\u00e9 le=10 mars 2012 }}\n" +
              "Commons:* {{TPDB|194488|''Neoceratodus tuberculatus''  Tabaste 1963 \u2020 }}",
            "http://fossilworks.org/bridge.pl?action=taxonInfo&is_real_user=1&taxon_no=194488"),
          new NonRegressionRequest("Turdus bewsheri", null, null),
          new NonRegressionRequest("Lucien Lucien", null, null),
          new NonRegressionRequest("Lucien", null, null),
        };
  }

  @Override
  void doRequest(String searchedTaxonName)
  {
    // Form body for the POST: spaces in the name become '+', and validity and taxon_rank are fixed
    // values.
    String data = "action=basicTaxonInfo&taxon_name=" + searchedTaxonName.replace(' ', '+') + "&validity=valid&taxon_rank=order";
    String response = doHTTPRequest(url, "POST", data, null, false, 50, null, true, "ISO-8859-1");

    if (response == null) {
      return;
    }

    // The searched name must appear verbatim somewhere in the page, otherwise an error is shown
    // and nothing else is parsed.
    if (response.indexOf(searchedTaxonName) < 0) {
      displayFinalError("returned page without " + searchedTaxonName);
      return;
    }


    StringBuilder id = new StringBuilder();
    // The taxon number comes from the hidden form field if it is present, otherwise from a
    // collection-search link. If neither is found, the method returns without showing an error.
    if (extract(response, 0, "<input type=\"hidden\" name=\"taxon_no\" value=\"", EXTRACT.WITHOUT, "\"></form>", EXTRACT.WITHOUT, id) < 0) {
      if (extract(response, 0, "a=collectionSearch&amp;taxon_no=", EXTRACT.WITHOUT, "&amp;max_interval=", EXTRACT.WITHOUT, id) < 0) {
        return;
      }
    }

    StringBuilder longNameSB = new StringBuilder();
    if (extract(response, 0, displayPanelHeaderBegin_, EXTRACT.WITHOUT, "</span>", EXTRACT.WITHOUT, longNameSB) < 0) {
      return;
    }

    String longName = longNameSB.toString();

    // The dagger is deleted from the builder and longName is refreshed, so later index searches
    // work on the text without it.
    int pos = longName.indexOf(dagger_);
    boolean isExtinct = pos >= 0;
    if (isExtinct) {
      longNameSB.delete(pos, pos + dagger_.length());
      longName = longNameSB.toString();
    }

    pos = longName.indexOf("<i>");
    boolean useItalic = pos >= 0;

    String taxonName;

    if (useItalic) {
      // The search for </i> starts after "<i>" (3 characters), and deleting up to endPos + 4 also
      // removes the 4-character "</i>". For example, "<i>Genus sp</i> Author 1900" gives taxonName
      // "Genus sp" and longName "Author 1900".
      int endPos = longName.indexOf("</i>", pos + 3);
      if (endPos < 0) {
        displayFinalError("Failed to find </i> in: " + longName);
        return;
      }
      taxonName = longName.substring(pos + 3, endPos).trim();
      longNameSB.delete(pos, endPos + 4);
      longName = longNameSB.toString().trim();

      // From here on only the longName string is used, so the builder is dropped in both branches.
      longNameSB = null;
    } else {
      longNameSB = null;
      longName = longName.trim();

      // Without italics, the first word is skipped, the second is the taxon name and the rest is
      // author text. For example, "Order Coelacanthiformes Berg 1937" gives "Coelacanthiformes"
      // and "Berg 1937"; a header with no space at all is reported as an error.
      pos = longName.indexOf(" ");
      if (pos < 0) {
        displayFinalError("Failed to find space in: " + longName);
        return;
      }

      longName = longName.substring(pos).trim();
      pos = longName.indexOf(" ");
      if (pos < 0) {
        taxonName = longName;
        longName = "";
      } else {
        taxonName = longName.substring(0, pos).trim();
        longName = longName.substring(pos).trim();
      }
    }

    

    // Everything from the last '(' onward is cut off, e.g. "Linnaeus 1766 (x)" becomes "Linnaeus
    // 1766".
    pos = longName.lastIndexOf("(");
    if (pos >= 0) {
      longName = longName.substring(0, pos).trim();
    }

    // Non-empty author text gets two leading spaces, which produce the double space in outputs
    // such as "''Giraffidae''  Gray 1821". An empty text stays empty, so no stray spaces appear.
    if (longName.length() != 0) {
      longName = "  " + cleanStringFromHTML(longName).trim();
    }
    // The Taxon is built with trimmed author text and Unranked only to compare against the
    // searched name; the output lines use the padded longName.
    Taxon foundTaxon = new Taxon(taxonName, longName.trim(), TaxonRank.Unranked);

    String synCommons = "";
    String synFr = "";

    // When the found name does not match the search, a synonym note is added in each language. For
    // example, "Sus hydrochaeris" resolves to Hydrochoerus hydrochaeris with "(Syn. de ''Sus
    // hydrochaeris'')".
    if (!foundTaxon.correspondToSeachedTaxonName(searchedTaxonName)) {
      synCommons = " (Syn. of ''" + searchedTaxonName + "'')";
      synFr = " (Syn. de ''" + searchedTaxonName + "'')";
    }

    // Sub-taxa are output before the main lines, and any Throwable they raise is dropped, so the
    // TPDB lines are still shown.
    try {
      extractSubTaxa(response, taxonName);
    } catch (Throwable e) {
    }

    // The French line always italicises the name, but Commons italicises only when the header used
    // <i>; for example, Trichopityaceae comes out plain on Commons.
    String italic = (useItalic) ? "''" : "";
    String extinct = (isExtinct) ? " \u2020" : "";
    
    // The id builder is turned into its text by string concatenation, so the URL and both
    // templates carry the same number.
    displayFinalURL("http://fossilworks.org/bridge.pl?action=taxonInfo&is_real_user=1&taxon_no=" + id);
    displayFinalResult(Options.WikiSite.wikiFrance, "* {{TPDB|" + id + "|''" + taxonName + "''" + longName + extinct + synFr + consultele() + " }}",
        true);
    displayFinalResult(Options.WikiSite.wikiCommons, "* {{TPDB|" + id + "|" + italic + taxonName + italic + longName + extinct + synCommons + " }}",
        true);
  }
  
  void extractSubTaxa(String response, String searchedTaxon)
  {
    // Outside non-regression mode, the sub-taxon list site must be activated; in non-regression
    // runs this parsing always takes place.
    if (isNonRegression() == false) {
      if (getRequest().getOptions().isSiteThreadActivated(SiteThreadTPDBSubTaxonList.getMainInstance()) == false) {
        return;
      }
    }

    StringBuilder subtaxaSB = new StringBuilder();
    // Sub-taxa are read only from the paragraph that starts with ">Subtaxa: "; if there is none,
    // nothing is output.
    if (extract(response, 0, ">Subtaxa: ", EXTRACT.WITHOUT, "</p>", EXTRACT.WITHOUT, subtaxaSB) < 0) {
      return;
    }

    boolean searchedTaxonIsAFamily = searchedTaxon.endsWith("dae") && (searchedTaxon.contains(" ") == false);
    boolean searchedTaxonIsAnOrder = searchedTaxon.endsWith("formes") && (searchedTaxon.contains(" ") == false);

    int pos = 0;
    StringBuilder taxon = new StringBuilder();
    TaxonList taxonList = new TaxonList();
    // Each pass copies one link text between '">' and "</a>" into taxon, and the returned position
    // resumes the next search. A negative value ends the loop, and because pos is already updated,
    // the continue below still moves forward.
    while (pos >= 0) {
      pos = extract(subtaxaSB, pos, "\">", EXTRACT.WITHOUT, "</a>", EXTRACT.WITHOUT, taxon);

      if (pos < 0) {
        break;
      }

      // Italics are checked before the HTML is stripped; rank detection uses this flag together
      // with the name.
      boolean italic = taxon.toString().contains("<i>");
      String taxonName = cleanStringFromHTML(taxon).trim();

      // Links labelled "view classification" are navigation, not sub-taxa, and are skipped.
      if (taxonName.equalsIgnoreCase("view classification")) {
        continue;
      }

      TaxonRank taxonRank = Taxon.detectRankFromTaxonName(taxonName, null , italic);


      taxonList.add(new Taxon(taxonName, "", taxonRank));
    }

    // Output happens only when at least one sub-taxon was found. Both lines use the sub-taxon list
    // site's priority instead of this site's.
    if (taxonList.size() > 0) {
      StringBuilder separatorSB = new StringBuilder();
      
      // toWikiFranceTaxonList fills separatorSB, so it has to run before enableSubTaxaSeparator
      // receives the builder below.
      displayFinalResult(Options.WikiSite.wikiFrance,
          SiteThreadTPDBSubTaxonList.getMainInstance().getResultPriority(),
          TaxonListUtils.toWikiFranceTaxonList(taxonList, "TPDB", TaxonList.ItalicUsage.ItalicDependingOnRegnum, getRequest().getOptions(), separatorSB), false
);
      displayFinalResult(Options.WikiSite.wikiCommons, SiteThreadTPDBSubTaxonList.getMainInstance().getResultPriority(),
          TaxonListUtils.toWikiCommonsTaxonList(taxonList, "TPDB", getRequest().getOptions(), null , null ), false
);

      // These flags are set on the shared request only when a sub-taxa list was actually output.
      getRequest().enableNotesEtReferences();
      getRequest().enableSubTaxaSeparator(separatorSB);
    }
  }

  @Override
  public Object clone()
      throws CloneNotSupportedException
  {
    // The constructor takes no arguments, so clone() creates a fresh thread and copies this
    // thread's state into it.
    SiteThread siteThread = new SiteThreadTPDB();
    siteThread.copyToClone(this);
    return siteThread;
  }


  /**
   * The shared instance returned by getMainInstance() and also referred to by other sites'
   * lookups; per-request copies come from clone().
   */
  static private SiteThread mainInstance_ = new SiteThreadTPDB();

  static public SiteThread getMainInstance()
  {
    return mainInstance_;
  }
};
