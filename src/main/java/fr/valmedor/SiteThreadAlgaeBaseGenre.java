/*
 * Looks up a genus on AlgaeBASE and writes wikitext for French Wikipedia and Wikimedia Commons: a
 * link template for each site and, when wanted, a species list. doRequest takes a static lock,
 * then doRequest2 posts the search form and sends the page either to analyseMultiResponse (a
 * result table) or to extractSingleResponse (a genus detail page). Both paths find the genus id,
 * ask for the taxonomy page that feeds the taxobox, and parse the species links of the detail page
 * in extractSpecies. A genus marked as a synonym gets a link with the "|nv" suffix, and
 * requestValidGenus then runs the single-page path again on the accepted genus. The request
 * options decide whether the extra detail and species steps run, except in non-regression mode.
 */
package fr.valmedor;

import java.util.HashMap;

import fr.valmedor.Options.WikiSite;

/**
 * SiteThread for search data on AlgaeBASE.org
 */
public class SiteThreadAlgaeBaseGenre extends SiteThreadAlgaeBaseCommon
{
  /**
   * Text whose presence marks a search or detail page with no matching record. Each of the three
   * fetches checks for it and stops with a final error.
   */
  static final String taxonNotFound404_ = "Sorry, no records were found with your search ";
  /**
   * Opening marker of the heading that holds the italic genus name and its author on a detail
   * page.
   */
  static final String publicationPrefix_ = "<h1>";
  /**
   * Closing marker of that heading. It is also used as the end marker when the author is cut out
   * of the heading.
   */
  static final String publicationPostfix_ = "</h1>";

  /**
   * Private, so instances come only from mainInstance_ and clone. The parent receives the display
   * name and the two wiki sites this thread writes to.
   */
  private SiteThreadAlgaeBaseGenre()
  {
    super("AlgaeBASE genre", new WikiSite[] { WikiSite.wikiFrance, WikiSite.wikiCommons });
  }

  @Override
  String getDescription()
  {
    return "Algae genus";
  }

  /**
   * Adds the sub-taxon list thread, whose results extractSpecies emits under that thread's
   * priority, before the entries added by the parent.
   */
  @Override
  void fillWithManagedSites(HashMap<SiteThread,String> sitesToDisplay)
  {
    // Add species list managed site
    sitesToDisplay.put(SiteThreadAlgaeBaseSubTaxonList.getMainInstance(), null);

    super.fillWithManagedSites(sitesToDisplay);
  }

  /**
   * The thread runs only when the rank is unset or Genus, the type is unset or ALGAE, and the
   * searched name is one word. For example "Nemastoma" passes, while "Nemastoma dichotomum" fails
   * because it contains a space.
   */
  @Override
  boolean shouldBeStarted()
  {
    // Precondition that at least one of the two output sites is on. It is checked only when
    // assertions are enabled.
    assert( getRequest().getOptions().isWikiSiteActivated(WikiSite.wikiFrance) || getRequest().getOptions().isWikiSiteActivated(WikiSite.wikiCommons) );
    if ( (getSearchedRank() != null) && (getSearchedRank() != Rank.Genus) )
      return false;

    if ( (getSearchedType() != null) && (getSearchedType() != TYPE.ALGAE) )
      return false;

    // indexOf returns -1 when there is no space, so any single word passes this part, and a single
    // word ending in "formes" is then rejected.
    return getSearchedTaxon().indexOf(" ") < 0 // genus
    &&  !getSearchedTaxon().endsWith("formes"); // not Chaetophoraceae formes
  }

  NonRegressionRequest[] getNonRegressionRequests2()
  {
    return new NonRegressionRequest[] {
        new NonRegressionRequest("Nemastoma",
            "WFrance:{{Taxobox début | algue | ''Nemastoma'' | | | classification=AlgaeBASE }}\n" +
                "{{Taxobox | non-classé | Eukaryota }}\n" +
                "{{Taxobox | règne | Plantae }}\n" +
                "{{Taxobox | sous-règne | Biliphyta }}\n" +
                "{{Taxobox | embranchement | Rhodophyta }}\n" +
                "{{Taxobox | sous-embranchement | Eurhodophytina }}\n" +
                "{{Taxobox | classe | Florideophyceae }}\n" +
                "{{Taxobox | sous-classe | Rhodymeniophycidae }}\n" +
                "{{Taxobox | ordre | Nemastomatales }}\n" +
                "{{Taxobox | famille | Nemastomataceae }}\n" +
                "WFrance:{{Taxobox taxon | algue | genre | Nemastoma | {{auteur|[[J.Agardh]]}}, {{date à préciser}}{{Bioref|AlgaeBASE genre|10 mars 2012|ref}} }}\n" +
                "Commons:Genus|Nemastoma|\n" +
                "Commons:authority=J.Agardh}}\n" +
                "WFrance:Selon {{Bioref|AlgaeBASE genre|10 mars 2012}} :\n" +
                "* ''[[Nemastoma canariense]]'' (Kützing) Montagne\n" +
                "* ''[[Nemastoma caulescens]]'' J.Agardh (Sans vérification)\n" +
                "* ''[[Nemastoma coliforme]]'' J.Agardh\n" +
                "* ''[[Nemastoma cuneatum]]'' J.Agardh (Sans vérification)\n" +
                "* ''[[Nemastoma damicorne]]'' Harvey (Sans vérification)\n" +
                "* ''[[Nemastoma dichotomum]]'' J.Agardh ('''espèce type''')\n" +
                "* ''[[Nemastoma discigenum]]'' J.Agardh (Sans vérification)\n" +
                "* ''[[Nemastoma dumontioides]]'' J.Agardh\n" +
                "* ''[[Nemastoma endiviifolium]]'' Harvey (Sans vérification)\n" +
                "* ''[[Nemastoma fernandezianum]]'' Levring ex J.De Toni\n" +
                "* ''[[Nemastoma foliaceum]]'' Yamada\n" +
                "* ''[[Nemastoma furcatum]]'' Meneghini (Sans vérification)\n" +
                "* ''[[Nemastoma inconspicuumR]]'' einsch (Sans vérification)\n" +
                "* ''[[Nemastoma laciniatum]]'' J.Agardh\n" +
                "* ''[[Nemastoma lenormandianum]]'' J.Agardh (Statut incertain)\n" +
                "* ''[[Nemastoma multifidum]]'' (J.Agardh) J.Agardh\n" +
                "* ''[[Nemastoma palmatum]]'' Harvey\n" +
                "* ''[[Nemastoma proliferum]]'' Harvey\n" +
                "\n" +
                "Commons:* {{Species|N|emastoma|canariense|caulescens|coliforme|cuneatum|damicorne|dichotomum|discigenum|dumontioides|endiviifolium|fernandezianum|foliaceum|furcatum|inconspicuumR|laciniatum|lenormandianum|multifidum|palmatum|proliferum|source=AlgaeBASE|accessdate=2012-03-10}}\n" +
                "WFrance:* {{AlgaeBASE genre|?a8be0e2b1341221a|''Nemastoma'' J.Agardh, 1842, nom. cons.|consulté le=10 mars 2012 }}\n" +
                "Commons:* {{AlgaeBASE genus|?a8be0e2b1341221a|Nemastoma|J.Agardh, 1842, nom. cons. }}",
                "http://www.algaebase.org/search/genus/detail/?genus_id=?a8be0e2b1341221a")
      };
  }

  /**
   * Each case gives the searched name, the expected output lines prefixed by their target site,
   * and the expected final URLs. The synonym case expects its "|nv" link first, then the full
   * output of the accepted genus and two URLs. The case with two nulls expects no result at all.
   */
  @Override
  NonRegressionRequest[] getNonRegressionRequests()
  {
    return new NonRegressionRequest[] {
        new NonRegressionRequest("Nemastoma",
            "WFrance:{{Taxobox début | algue | ''Nemastoma'' | | | classification=AlgaeBASE }}\n" +
                "{{Taxobox | non-classé | Eukaryota }}\n" +
                "{{Taxobox | règne | Plantae }}\n" +
                "{{Taxobox | sous-règne | Biliphyta }}\n" +
                "{{Taxobox | embranchement | Rhodophyta }}\n" +
                "{{Taxobox | sous-embranchement | Eurhodophytina }}\n" +
                "{{Taxobox | classe | Florideophyceae }}\n" +
                "{{Taxobox | sous-classe | Rhodymeniophycidae }}\n" +
                "{{Taxobox | ordre | Nemastomatales }}\n" +
                "{{Taxobox | famille | Nemastomataceae }}\n" +
                "WFrance:{{Taxobox taxon | algue | genre | Nemastoma | {{auteur|[[J.Agardh]]}}, {{date à préciser}}{{Bioref|AlgaeBASE genre|10 mars 2012|ref}} }}\n" +
                "Commons:Genus|Nemastoma|\n" +
                "Commons:authority=J.Agardh}}\n" +
                "WFrance:Selon {{Bioref|AlgaeBASE genre|10 mars 2012}} :\n" +
                "* ''[[Nemastoma canariense]]'' (Kützing) Montagne\n" +
                "* ''[[Nemastoma caulescens]]'' J.Agardh (Sans vérification)\n" +
                "* ''[[Nemastoma coliforme]]'' J.Agardh\n" +
                "* ''[[Nemastoma cuneatum]]'' J.Agardh (Sans vérification)\n" +
                "* ''[[Nemastoma damicorne]]'' Harvey (Sans vérification)\n" +
                "* ''[[Nemastoma dichotomum]]'' J.Agardh ('''espèce type''')\n" +
                "* ''[[Nemastoma discigenum]]'' J.Agardh (Sans vérification)\n" +
                "* ''[[Nemastoma dumontioides]]'' J.Agardh\n" +
                "* ''[[Nemastoma endiviifolium]]'' Harvey (Sans vérification)\n" +
                "* ''[[Nemastoma fernandezianum]]'' Levring ex J.De Toni\n" +
                "* ''[[Nemastoma foliaceum]]'' Yamada\n" +
                "* ''[[Nemastoma furcatum]]'' Meneghini (Sans vérification)\n" +
                "* ''[[Nemastoma inconspicuumR]]'' einsch (Sans vérification)\n" +
                "* ''[[Nemastoma laciniatum]]'' J.Agardh\n" +
                "* ''[[Nemastoma lenormandianum]]'' J.Agardh (Statut incertain)\n" +
                "* ''[[Nemastoma multifidum]]'' (J.Agardh) J.Agardh\n" +
                "* ''[[Nemastoma palmatum]]'' Harvey\n" +
                "* ''[[Nemastoma proliferum]]'' Harvey\n" +
                "\n" +
                "Commons:* {{Species|N|emastoma|canariense|caulescens|coliforme|cuneatum|damicorne|dichotomum|discigenum|dumontioides|endiviifolium|fernandezianum|foliaceum|furcatum|inconspicuumR|laciniatum|lenormandianum|multifidum|palmatum|proliferum|source=AlgaeBASE|accessdate=2012-03-10}}\n" +
                "WFrance:* {{AlgaeBASE genre|?a8be0e2b1341221a|''Nemastoma'' J.Agardh, 1842, nom. cons.|consulté le=10 mars 2012 }}\n" +
                "Commons:* {{AlgaeBASE genus|?a8be0e2b1341221a|Nemastoma|J.Agardh, 1842, nom. cons. }}",
                "http://www.algaebase.org/search/genus/detail/?genus_id=?a8be0e2b1341221a"),

        new NonRegressionRequest("Alexandrium",
    "WFrance:{{Taxobox début | algue | ''Alexandrium'' | | | classification=AlgaeBASE }}\n" +
        "{{Taxobox | non-classé | Eukaryota }}\n" +
        "{{Taxobox | règne | Chromista }}\n" +
        "{{Taxobox | embranchement | Miozoa }}\n" +
        "{{Taxobox | sous-embranchement | Myzozoa }}\n" +
        "{{Taxobox | infra-embranchement | Dinozoa }}\n" +
        "{{Taxobox | super-classe | Dinoflagellata }}\n" +
        "{{Taxobox | classe | Dinophyceae }}\n" +
        "{{Taxobox | ordre | Gonyaulacales }}\n" +
        "{{Taxobox | famille | Goniodomataceae }}\n" +
        "WFrance:{{Taxobox taxon | algue | genre | Alexandrium | {{auteur|[[Halim]]}}, {{date à préciser}}{{Bioref|AlgaeBASE genre|10 mars 2012|ref}} }}\n" +
        "Commons:Genus|Alexandrium|\n" +
        "Commons:authority=Halim}}\n" +
        "WFrance:Selon {{Bioref|AlgaeBASE genre|10 mars 2012}} :\n" +
        "{{colonnes|taille=25|\n" +
        "* ''[[Alexandrium acatenella]]'' (Whedon & Kofoid) Balech\n" +
        "* ''[[Alexandrium affine]]'' (H.Inoue & Y.Fukuyo) Balech\n" +
        "* ''[[Alexandrium andersonii]]'' Balech\n" +
        "* ''[[Alexandrium australiense]]'' Shauna Murray\n" +
        "* ''[[Alexandrium balechii]]'' (Steidinger) Balech\n" +
        "* ''[[Alexandrium camurascutulum]]'' MacKenzie & Todd\n" +
        "* ''[[Alexandrium catenella]]'' (Whedon & Kofoid) Balech\n" +
        "* ''[[Alexandrium cohorticulum]]'' (Balech) Balech\n" +
        "* ''[[Alexandrium compressum]]'' (Y.Fukuyo, K.Yoshida & H.Inoue) Balech\n" +
        "* ''[[Alexandrium concavum]]'' (Gaarder) Balech\n" +
        "* ''[[Alexandrium depressum]]'' (K.R.Gaarder) Balech & Tangen\n" +
        "* ''[[Alexandrium foedum]]'' Balech\n" +
        "* ''[[Alexandrium fraterculum]]'' (Balech) Balech\n" +
        "* ''[[Alexandrium fundyense]]'' Balech\n" +
        "* ''[[Alexandrium gaarderae]]'' Nguyen-Ngoc & J.Larsen\n" +
        "* ''[[Alexandrium globosum]]'' Nguyen-Ngoc & Larsen\n" +
        "* ''[[Alexandrium hiranoi]]'' Kita & Fukuyo\n" +
        "* ''[[Alexandrium insuetum]]'' Balech\n" +
        "* ''[[Alexandrium kutnerae]]'' (Balech) Balech\n" +
        "* ''[[Alexandrium leei]]'' Balech\n" +
        "* ''[[Alexandrium margalefii]]'' Balech\n" +
        "* ''[[Alexandrium mediterraneum]]'' U.John\n" +
        "* ''[[Alexandrium minutum]]'' Halim\n" +
        "* ''[[Alexandrium monilatum]]'' (J.F.Howell) Balech\n" +
        "* ''[[Alexandrium ostenfeldii]]'' (Paulsen) Balech & Tangen\n" +
        "* ''[[Alexandrium pacificum]]'' R.W.Litaker\n" +
        "* ''[[Alexandrium pohangense]]'' A.S.Lim & H.J.Jeong\n" +
        "* ''[[Alexandrium pseudogonyaulax]]'' (Biecheler) Horiguchi ex Kita & Fukuyo\n" +
        "* ''[[Alexandrium satoanum]]'' K.Yuki & Y.Fukuyo\n" +
        "* ''[[Alexandrium tamarense]]'' (Lebour) Balech\n" +
        "* ''[[Alexandrium tamiyavanichii]]'' Balech\n" +
        "* ''[[Alexandrium tamutum]]'' M.Montresor, A.Beran & U.John\n" +
        "* ''[[Alexandrium taylorii]]'' Balech\n" +
        "* ''[[Alexandrium tropicale]]'' Balech\n" +
        "}}\n" +
        "\n" +
        "Commons:* {{Species|A|lexandrium|acatenella|affine|andersonii|australiense|balechii|camurascutulum|catenella|cohorticulum|compressum|concavum|depressum|foedum|fraterculum|fundyense|gaarderae|globosum|hiranoi|insuetum|kutnerae|leei|margalefii|mediterraneum|minutum|monilatum|ostenfeldii|pacificum|pohangense|pseudogonyaulax|satoanum|tamarense|tamiyavanichii|tamutum|taylorii|tropicale|source=AlgaeBASE|accessdate=2012-03-10}}\n" +
        "WFrance:* {{AlgaeBASE genre|?d95a7a2569f97d09|''Alexandrium'' Halim, 1960|consulté le=10 mars 2012 }}\n" +
        "Commons:* {{AlgaeBASE genus|?d95a7a2569f97d09|Alexandrium|Halim, 1960 }}",
        "http://www.algaebase.org/search/genus/detail/?genus_id=?d95a7a2569f97d09"),

        new NonRegressionRequest("Archaeolithothamnion",
            "WFrance:{{Taxobox début | algue | ''Archaeolithothamnion'' | | | classification=AlgaeBASE }}\n" +
                "{{Taxobox | non-classé | Eukaryota }}\n" +
                "{{Taxobox | règne | Plantae }}\n" +
                "{{Taxobox | sous-règne | Biliphyta }}\n" +
                "{{Taxobox | embranchement | Rhodophyta }}\n" +
                "{{Taxobox | sous-embranchement | Eurhodophytina }}\n" +
                "{{Taxobox | classe | Florideophyceae }}\n" +
                "{{Taxobox | sous-classe | Corallinophycidae }}\n" +
                "{{Taxobox | ordre | Sporolithales }}\n" +
                "{{Taxobox | famille | Sporolithaceae }}\n" +
                "WFrance:{{Taxobox taxon | algue | genre | Archaeolithothamnion | {{auteur|[[Rothpletz]]}} ex {{auteur|[[Foslie]]}}, {{date à préciser}}{{Bioref|AlgaeBASE genre|10 mars 2012|ref}} }}\n" +
                "Commons:Genus|Archaeolithothamnion|\n" +
                "Commons:authority=Rothpletz ex Foslie}}\n" +
                "WFrance:Selon {{Bioref|AlgaeBASE genre|10 mars 2012}} :\n" +
                "* ''[[Archaeolithothamnion affine]]'' M.Howe\n" +
                "* ''[[Archaeolithothamnion chilense]]'' Foslie (Statut incertain)\n" +
                "* ''[[Archaeolithothamnion crosslandii]]'' Me.Lemoine\n" +
                "* ''[[Archaeolithothamnion intermedium]]'' Raineri\n" +
                "* ''[[Archaeolithothamnion keenanii]]'' M.Howe\n" +
                "* ''[[Archaeolithothamnion kuboiensis]]'' Ishijima (Sans vérification)\n" +
                "* ''[[Archaeolithothamnion lithothamnioides]]'' (Foslie) De Toni (Statut incertain)\n" +
                "* ''[[Archaeolithothamnion marmoreum]]'' Foslie (Statut incertain)\n" +
                "* ''[[Archaeolithothamnion nummuliticum]]'' (Gümbel) Foslie (Statut incertain)\n" +
                "* ''[[Archaeolithothamnion rude]]'' Me.Lemoine\n" +
                "* ''[[Archaeolithothamnion zonatosporum]]'' Foslie (Statut incertain)\n" +
                "\n" +
                "Commons:* {{Species|A|rchaeolithothamnion|affine|chilense|crosslandii|intermedium|keenanii|kuboiensis|lithothamnioides|marmoreum|nummuliticum|rude|zonatosporum|source=AlgaeBASE|accessdate=2012-03-10}}\n" +
                "WFrance:* {{AlgaeBASE genre|?605302fb27a40eab|''Archaeolithothamnion'' Rothpletz ex Foslie, 1898|consulté le=10 mars 2012 }}\n" +
                "Commons:* {{AlgaeBASE genus|?605302fb27a40eab|Archaeolithothamnion|Rothpletz ex Foslie, 1898 }}",
                "http://www.algaebase.org/search/genus/detail/?genus_id=?605302fb27a40eab"),

        new NonRegressionRequest("Lithothamnium",
            "WFrance:{{Taxobox début | algue | ''Lithothamnium'' | | | classification=AlgaeBASE }}\n" +
                "{{Taxobox | non-classé | Eukaryota }}\n" +
                "{{Taxobox | règne | Plantae }}\n" +
                "{{Taxobox | sous-règne | Biliphyta }}\n" +
                "{{Taxobox | embranchement | Rhodophyta }}\n" +
                "{{Taxobox | sous-embranchement | Eurhodophytina }}\n" +
                "{{Taxobox | classe | Florideophyceae }}\n" +
                "{{Taxobox | sous-classe | Corallinophycidae }}\n" +
                "{{Taxobox | ordre | Corallinales }}\n" +
                "{{Taxobox | famille | Lithophyllaceae }}\n" +
                "{{Taxobox | sous-famille | Lithophylloideae }}\n" +
                "WFrance:{{Taxobox taxon | algue | genre | Lithothamnium | {{auteur|[[R.A.Philippi]]}}, {{date à préciser}}{{Bioref|AlgaeBASE genre|10 mars 2012|ref}} }}\n" +
                "Commons:Genus|Lithothamnium|\n" +
                "Commons:authority=R.A.Philippi}}\n" +
                "WFrance:* {{AlgaeBASE genre|?0866ae03e13ff876|''Lithothamnium'' R.A.Philippi|consulté le=10 mars 2012 }}\n" +
                "Commons:* {{AlgaeBASE genus|?0866ae03e13ff876|Lithothamnium|R.A.Philippi }}",
                "http://www.algaebase.org/search/genus/detail/?genus_id=?0866ae03e13ff876"),

        new NonRegressionRequest("Gelidiopsis",
            "WFrance:* {{AlgaeBASE genre|?490b0695dcf7556e|''Gelidiopsis'' F.Schmitz, 1895|nv|consulté le=10 mars 2012 }}\n" +
                "Commons:* {{AlgaeBASE genus|?490b0695dcf7556e|Gelidiopsis|F.Schmitz, 1895|nv }}\n" +
                "WFrance:{{Taxobox début | algue | ''Ceratodictyon'' | | | classification=AlgaeBASE }}\n" +
                "{{Taxobox | non-classé | Eukaryota }}\n" +
                "{{Taxobox | règne | Plantae }}\n" +
                "{{Taxobox | sous-règne | Biliphyta }}\n" +
                "{{Taxobox | embranchement | Rhodophyta }}\n" +
                "{{Taxobox | sous-embranchement | Eurhodophytina }}\n" +
                "{{Taxobox | classe | Florideophyceae }}\n" +
                "{{Taxobox | sous-classe | Rhodymeniophycidae }}\n" +
                "{{Taxobox | ordre | Rhodymeniales }}\n" +
                "{{Taxobox | famille | Lomentariaceae }}\n" +
                "WFrance:{{Taxobox taxon | algue | genre | Ceratodictyon | {{auteur|[[Zanardini]]}}, {{date à préciser}}{{Bioref|AlgaeBASE genre|10 mars 2012|ref}} }}\n" +
                "Commons:Genus|Ceratodictyon|\n" +
                "Commons:authority=Zanardini}}\n" +
                "WFrance:Selon {{Bioref|AlgaeBASE genre|10 mars 2012}} :\n" +
                "* ''[[Ceratodictyon hachijoense]]'' (Yamada & Segawa) R.E.Norris\n" +
                "* ''[[Ceratodictyon intricatum]]'' (C.Agardh) R.E.Norris\n" +
                "* ''[[Ceratodictyon pannosum]]'' (Grunow) R.E.Norris\n" +
                "* ''[[Ceratodictyon planicaule]]'' (W.R.Taylor) M.J.Wynne\n" +
                "* ''[[Ceratodictyon repens]]'' (Kützing) R.E.Norris\n" +
                "* ''[[Ceratodictyon scoparium]]'' (Montagne & Millardet) R.E.Norris\n" +
                "* ''[[Ceratodictyon spongiosum]]'' Zanardini ('''espèce type''')\n" +
                "* ''[[Ceratodictyon tenue]]'' (Setchell & N.L.Gardner) J.N.Norris\n" +
                "* ''[[Ceratodictyon variabile]]'' (J.Agardh) R.E.Norris\n" +
                "\n" +
                "Commons:* {{Species|C|eratodictyon|hachijoense|intricatum|pannosum|planicaule|repens|scoparium|spongiosum|tenue|variabile|source=AlgaeBASE|accessdate=2012-03-10}}\n" +
                "WFrance:* {{AlgaeBASE genre|?a7e5ae4e98a4e4ca|''Ceratodictyon'' Zanardini, 1878|consulté le=10 mars 2012 }}\n" +
                "Commons:* {{AlgaeBASE genus|?a7e5ae4e98a4e4ca|Ceratodictyon|Zanardini, 1878 }}",
                "http://www.algaebase.org/search/genus/detail/?genus_id=?490b0695dcf7556e" + "\n" +
                    "http://www.algaebase.org/search/genus/detail/?genus_id=?a7e5ae4e98a4e4ca"),

        new NonRegressionRequest("Zorvalia",
            null,
            null),

    };
  }

  @Override
  String getBiorefIdentifier()
  {
    // Label used in the Bioref templates. The same literal is passed to toWikiFranceTaxonList and
    // written into the French link template in displayLinks.
    return "AlgaeBASE genre";
  }

  /**
   * Static, so every instance and clone shares one lock object. new String gives an object
   * distinct from the interned literal, so other code synchronizing on the literal "synchonizator"
   * does not contend for this lock.
   */
  static String synchonizator = new String("synchonizator");

  /**
   * The lock is held for the whole chain, including the detail, taxonomy and accepted-genus
   * fetches, so only one genus lookup runs at a time in the process.
   */
  @Override
  void doRequest(String taxon)
  {
    // AlgaeBASE genus requests are serialized through a shared lock
    synchronized (synchonizator)
    {
      try
      {
        doRequest2(taxon);
      } catch (Throwable e)
      {
        throw e;
      }
    }
  }

  void doRequest2(String taxon)
  {
    String url = "http://www.algaebase.org/search/genus/";
    // Form body for the search. The taxon goes into the genus field; every other field is a fixed
    // value.
    String data = "currentMethod=genera&fromSearch=yes&displayCount=50&genus_op=eq&genus=" + taxon + "&Submit.x=11&Submit.y=9";
    // A null response ends the lookup with no further message from this method.
    String response = doHTTPRequest(url, "POST", data, null, true, 50, "1search", false, "UTF-8");
    if (response == null)
      return;

    // The page must mention the searched name. This check runs before the not-found check, so a
    // page lacking the name reports the first error.
    if (response.indexOf(taxon) < 0)
    {
      displayFinalError("returned page without " + taxon);
      return;
    }

    if (response.indexOf(taxonNotFound404_) >= 0)
    {
      displayFinalError("returned page with " + taxonNotFound404_);
      return;
    }

    // The "Search Again" text marks a result list; any other page is treated as the detail page of
    // a single genus.
    if (response.indexOf("Search Again") > 0)
      analyseMultiResponse(response, taxon);
    else
      extractSingleResponse(response, taxon);
  }

  /**
   * Scans the rows of the first table for rows whose first cell equals the searched name, ignoring
   * case. For each such row it takes the author from the second cell and the id from the link in
   * the first cell, fetches the details, then shows the links. If more than one row matches,
   * output is produced once per row.
   */
  void analyseMultiResponse(String response, String taxon)
  {
    displayTempStatus("Received page is a multiple response");

    // Extract table
    StringBuilder table = new StringBuilder();
    // Only the first table on the page is read, without its enclosing tags. With no table the
    // method returns without output.
    int pos = extract(response, 0, "<table ", EXTRACT.WITHOUT, "</table>", EXTRACT.WITHOUT, table);
    if (pos < 0)
      return;

    // The position is reset because rows are now searched inside the extracted table, not in the
    // full page.
    pos = 0;
    StringBuilder tr = new StringBuilder();
    StringBuilder td1 = new StringBuilder();
    StringBuilder td2 = new StringBuilder();

    while (pos >= 0)
    {
      // The returned position is passed back in, so each pass reads the next row. When no row is
      // left, the method returns.
      pos = extract(table, pos, "<tr>", EXTRACT.WITHOUT, "</tr>", EXTRACT.WITHOUT, tr);
      if (pos < 0)
        return;

      int pos1 = extract(tr, 0, "<td valign=\"top\">", EXTRACT.WITHOUT, "</td>", EXTRACT.WITHOUT, td1);
      // A row without a first cell of this form is skipped and the scan moves on.
      if (pos1 < 0)
        continue;

      // The second cell is searched from just after the first, so the two cells come in page
      // order.
      int pos2 = extract(tr, pos1, "<td valign=\"top\">", EXTRACT.WITHOUT, "</td>", EXTRACT.WITHOUT, td2);
      if (pos2 < 0)
        continue;

      String td1Str = cleanStringFromHTML(td1.toString()).trim();
      // The comparison uses the cell text with HTML stripped and trimmed. For example a cell
      // reading "nemastoma" matches the search "Nemastoma", while a row for another genus is
      // skipped.
      if (!td1Str.equalsIgnoreCase(taxon))
        continue;

      String authorStr = cleanStringFromHTML(td2.toString()).trim();

      StringBuilder id = new StringBuilder();
      // The id is the text between the detail link prefix and the "&sk=0" ending of that link.
      pos1 = extract(td1, 0, "<a href=\"detail/?genus_id=", EXTRACT.WITHOUT, "&sk=0\">", EXTRACT.WITHOUT, id);
      // A matching row without this link ends the whole scan, so later rows are not examined.
      if (pos1 < 0)
        return;

      String idStr = id.toString().trim();

      try
      {
        // Any failure while fetching details or species is swallowed, so the links for the row are
        // still shown.
        requestDetailsPageAndExtractSpecies(idStr, taxon);
      } catch (Throwable e)
      {
      }

      // Rows from the result table always get an empty validity suffix, since no synonym status is
      // read here.
      displayLinks(idStr, taxon, authorStr, "");
    }
  }

  /**
   * Requests the details page of the genus, then its taxonomy page for the taxobox,
   * and extracts the species list.
   */
  private void requestDetailsPageAndExtractSpecies(String id, String taxon)
  {
    // Outside non-regression mode, done only if a thread using this data is activated
    if (!isNonRegression())
    {
      // Outside non-regression mode the extra fetch is skipped unless at least one of the five
      // threads that use its data is activated.
      if ( (!getRequest().getOptions().isSiteThreadActivated(SiteThreadAlgaeBaseSubTaxonList.getMainInstance()))
          && (!getRequest().getOptions().isSiteThreadActivated(SiteThreadTaxobox.getMainInstance()))
          && (!getRequest().getOptions().isSiteThreadActivated(SiteThreadTaxoboxTaxon.getMainInstance()))
          && (!getRequest().getOptions().isSiteThreadActivated(SiteThreadTaxonavigation.getMainInstance()))
          && (!getRequest().getOptions().isSiteThreadActivated(SiteThreadTaxonavigationAuthority.getMainInstance())) )
        return;
    }

    String url = "http://www.algaebase.org/search/genus/detail/?genus_id=" + id;
    // GET request for the genus detail page. As in doRequest2, a null response ends this step
    // silently.
    String response = doHTTPRequest(url, "GET", null, null, false, 50, "2details", false, "UTF-8");
    if (response == null)
      return;

    if (response.indexOf(taxon) < 0)
    {
      displayFinalError("returned page without " + taxon);
      return;
    }

    if (response.indexOf(taxonNotFound404_) >= 0)
    {
      displayFinalError("returned page with " + taxonNotFound404_);
      return;
    }

    StringBuilder taxonomyId = new StringBuilder();
    // The return value is ignored. Only the text placed in taxonomyId matters, and an empty result
    // falls back to the detail id just below.
    extract(response, 0, "<li><a href=\"/browse/taxonomy/?id=", EXTRACT.WITHOUT,  "\">Taxonomy</a></li>", EXTRACT.WITHOUT, taxonomyId);

    String taxonomyIdStr = taxonomyId.toString().trim();

    // Si on ne trouve pas d'id via browse, on utilise l'id de la page detail
    if (taxonomyIdStr.length() == 0)
      taxonomyIdStr = id;

    try
    {
      // Taxobox failures are swallowed so that species extraction still runs.
      requestTaxonomyPageForTaxobox(taxonomyIdStr, null, null, true);
    } catch (Throwable e)
    {
      // Ignored
    }

    // Species are parsed from the detail page just fetched, not from the taxonomy page.
    extractSpecies(response);
  }

  /**
   * Parses a genus detail page: author from the heading, genus id, taxonomy id and synonym status.
   * The same path is reused by requestValidGenus for the accepted genus of a synonym.
   */
  private void extractSingleResponse(String response, String taxon)
  {
    displayTempStatus("Received page is a single response");

    StringBuilder totalName = new StringBuilder();
    // The closing heading tag is kept in totalName so the next extract can use it as its end
    // marker.
    int pos = extract(response, 0, publicationPrefix_, EXTRACT.WITHOUT, publicationPostfix_, EXTRACT.WITH, totalName);
    if (pos < 0)
      return;

    StringBuilder author = new StringBuilder();
    // The author is the text after the italic name's closing tag up to the end of the heading. For
    // example "<em>Genus</em> Author, 1900: 12</h1>" gives "Author, 1900: 12" before cleanup.
    pos = extract(totalName, 0, "</em>", EXTRACT.WITHOUT, publicationPostfix_, EXTRACT.WITHOUT, author);
    if (pos < 0)
      return;

    String authorStr = author.toString().trim();
    // Line breaks become spaces and each pair of spaces becomes one, before the HTML is stripped.
    authorStr = authorStr.replaceAll("\n", " ");
    authorStr = authorStr.replaceAll("  ", " ");
    authorStr = cleanStringFromHTML(authorStr);

    // Everything from the first colon on is dropped, so "Author, 1900: 12" becomes "Author, 1900".
    pos = authorStr.indexOf(":");
    if (pos >= 0)
      authorStr = authorStr.substring(0, pos).trim();

    StringBuilder id = new StringBuilder();
    // The genus id is the text after the detail address prefix as printed in the page, up to the
    // next closing paragraph tag. Without it, nothing is shown.
    pos = extract(response, 0, "http://www.algaebase.org/search/genus/detail/?genus_id=", EXTRACT.WITHOUT, "</p>", EXTRACT.WITHOUT, id);
    if (pos < 0)
      return;

    String idStr = id.toString().trim();

    StringBuilder taxonomyId = new StringBuilder();
    pos = extract(response, 0, "<li><a href=\"/browse/taxonomy/?id=", EXTRACT.WITHOUT,  "\">Taxonomy</a></li>", EXTRACT.WITHOUT, taxonomyId);

    String taxonomyIdStr = taxonomyId.toString().trim();

    // Si on ne trouve pas d'id via browse, on utilise l'id de la page detail
    if (taxonomyIdStr.length() == 0)
      taxonomyIdStr = idStr;

    // A non-null id means the page states that this genus is a synonym of another genus.
    String acceptedGenusId = extractAcceptedGenusId(response);
    if (acceptedGenusId == null)
    {
      try
      {
        requestTaxonomyPageForTaxobox(taxonomyIdStr, null, null, true);
      } catch (Throwable e)
      {
        // Ignored
      }

      try
      {
        extractSpecies(response);
      } catch (Throwable e)
      {
        // A failing species list does not prevent the links from being displayed
      }

      displayLinks(idStr, taxon, authorStr, "");
    } else
    {
      displayLinks(idStr, taxon, authorStr, "|nv");
      // The accepted genus is processed like a fresh single response. If its page also names
      // another accepted genus, the chain continues.
      requestValidGenus(acceptedGenusId);
    }
  }

  /**
   * Returns the id linked from the taxonomic status paragraph, or null when there is no such
   * paragraph, no genus link in it, or an empty id. For the example paragraph below, the id is the
   * text between the genus_id= prefix and the closing quote and bracket of the link.
   */
  String extractAcceptedGenusId(String response)
  {
    StringBuilder status = new StringBuilder();
    // e.g. "<p><b>Taxonomic status: synonym of:</b><a href=...>...</a>"
    int pos = extract(response, 0, "<p><b>Taxonomic status:", EXTRACT.WITHOUT, "</p>", EXTRACT.WITHOUT, status);
    if (pos < 0)
      return null;

    StringBuilder acceptedId = new StringBuilder();
    pos = extract(status, 0, "<a href=\"/search/genus/detail/?genus_id=", EXTRACT.WITHOUT,  "\">", EXTRACT.WITHOUT, acceptedId);
    if (pos < 0)
      return null;

    String acceptedIdStr = acceptedId.toString().trim();
    if (acceptedIdStr.length() == 0)
      return null;

    return acceptedIdStr;
  }

  /**
   * Fetches the accepted genus page and reads its name from the italic text of the heading. That
   * name replaces the original search term for the checks and links in extractSingleResponse.
   */
  void requestValidGenus(String taxonId)
  {
    String url = "http://www.algaebase.org/search/genus/detail/?genus_id=" + taxonId;
    String response = doHTTPRequest(url, "POST", null, null, false, 50, "2detailsaccepted", false, "UTF-8");
    if (response == null)
      return;

    // The page is not checked for a known name here, because the name is only learned from the
    // heading below.
    if (response.indexOf(taxonNotFound404_) >= 0)
    {
      displayFinalError("returned page with " + taxonNotFound404_);
      return;
    }

    StringBuilder taxonNameSB = new StringBuilder();
    int pos = extract(response, 0, "<h1><em>", EXTRACT.WITHOUT, "</em>", EXTRACT.WITHOUT, taxonNameSB);
    if (pos < 0)
      return;

    String taxonNameStr = cleanStringFromHTML(taxonNameSB);

    extractSingleResponse(response, taxonNameStr);
  }

  /**
   * Shows the final URL and one link template for each site. The validity suffix, "" or "|nv",
   * goes right after the author. With author "A, 1900" and "|nv", the French text ends with
   * "''Name'' A, 1900|nv" followed by the access-date parameter, and the Commons text is "Name|A,
   * 1900|nv".
   */
  private void displayLinks(String id, String taxonName, String author, String validity)
  {
    // The id returned here is the one used in both the URL and the templates.
    id = patchIdWithHardcodedId(id, taxonName);
    displayFinalURL("http://www.algaebase.org/search/genus/detail/?genus_id=" + id);
    // With an empty author, the French name has no trailing space and the Commons template has no
    // author field.
    if (author.length() > 0)
    {
      displayFinalResult(WikiSite.wikiFrance,
                               "* {{AlgaeBASE genre|" + id + "|''" + taxonName + "'' " + author + validity + consultele() + " }}",
                             true);
      displayFinalResult(WikiSite.wikiCommons,
                               "* {{AlgaeBASE genus|" + id + "|" + taxonName + (author.length() == 0 ? "" : "|") + author + validity + " }}",
                             true);
    } else
    {
      displayFinalResult(WikiSite.wikiFrance,
                               "* {{AlgaeBASE genre|" + id + "|''" + taxonName + "''" + validity + consultele() + " }}",
                             true);
      displayFinalResult(WikiSite.wikiCommons,
                               "* {{AlgaeBASE genus|" + id + "|" + taxonName + validity + " }}",
                             true);
    }
  }

  /**
   * Collects every species link on the page and turns it into a sorted taxon list written to both
   * sites. Entries are filtered by rank and status letter, and the type species is marked. Outside
   * non-regression mode this runs only when the sub-taxon list thread is activated.
   */
  void extractSpecies(String response)
  {
    if (!isNonRegression())
    {
      if (!getRequest().getOptions().isSiteThreadActivated(SiteThreadAlgaeBaseSubTaxonList.getMainInstance()))
        return;
    }

    String typeSpecies = null;
    TaxonList taxonList = new TaxonList();
    int pos = 0;
    StringBuilder line = new StringBuilder();
    StringBuilder species = new StringBuilder();
    while (pos >= 0)
    {
      // Both markers are kept, so line holds the link and the bold status letter that follows it.
      pos = extract(response, pos, "<a href=\"/search/species/detail/?species_id=", EXTRACT.WITH, "</b>", EXTRACT.WITH, line);
      if (pos < 0)
        break;

      // The species text lies between the end of the opening link tag and the closing link tag. A
      // line where this fails is skipped.
      int pos1 = extract(line, 0, "\">", EXTRACT.WITHOUT, "</a>", EXTRACT.WITHOUT, species);
      if (pos1 < 0)
        continue;

      String speciesName = cleanStringFromHTML(species.toString()).trim();
      Taxon taxon = Taxon.createFromStringWithAuthor(TaxonRank.Species, speciesName);
      // An italic entry only records the type species name and is not listed itself. A later plain
      // entry with the same name gets the type marker, so the italic entry must come first.
      if (species.toString().contains("<i>"))
      {
        typeSpecies = taxon.getName();
        continue;
      }

      // Exclude subspecies, forms and variants
      if ( (taxon.getAuthor().startsWith("var. "))
           || (taxon.getAuthor().startsWith("f. "))
           || (taxon.getAuthor().startsWith("subsp. ")) )
        continue;

      // Add validity
      String status = null;
      // indexOf must be above zero, which holds because line starts with the link. When several
      // letters are present, U wins over P and P over S.
      if (line.indexOf("<b>U</b>") > 0) // Si le statut de l'espèce est incertain
        status = " (Statut incertain)";
     else if (line.indexOf("<b>P</b>") > 0) // Si l'espèce n'a pas encore été vérifiée
        status = " (Sans vérification)";
      else if (line.indexOf("<b>S</b>") > 0)
      {
        // Species with status S are not displayed
        continue;
      }
      // The type marker replaces any status, so an unverified type species shows only "espèce
      // type".
      if ( (typeSpecies != null) && (typeSpecies.equalsIgnoreCase(taxon.getName())) )
        status = " ('''espèce type''')";

      if (status != null)
        taxon.setAuthor(taxon.getAuthor() + status);

      // Skip species with a single-letter epithet
      if (taxon.getSpeciesEpithet().length() == 1)
        continue;

      taxonList.add(taxon);
    }

    if (!taxonList.isEmpty())
    {
      // sort returns the sorted list, which replaces the unsorted one.
      taxonList = taxonList.sort();

      // Starts empty. It receives the separator produced by the French conversion, which is then
      // passed to the request below.
      StringBuilder separatorSB = new StringBuilder();
      // Both lists are shown under the sub-taxon list thread's priority, not this thread's, so
      // they are grouped with that thread's output.
      displayFinalResult(WikiSite.wikiFrance,
                                 SiteThreadAlgaeBaseSubTaxonList.getMainInstance().getResultPriority(),
                                 TaxonListUtils.toWikiFranceTaxonList(taxonList, "AlgaeBASE genre", TaxonList.ItalicUsage.ItalicAlways, getRequest().getOptions(), separatorSB),
                               false);

      displayFinalResult(WikiSite.wikiCommons,
                                 SiteThreadAlgaeBaseSubTaxonList.getMainInstance().getResultPriority(),
                                 TaxonListUtils.toWikiCommonsTaxonList(taxonList, "AlgaeBASE", getRequest().getOptions(), TaxonRank.Genus, null),
                               false);

      // Notes and references are turned on only outside non-regression mode. The separator is set
      // in both modes.
      if (!isNonRegression())
      {
        getRequest().enableNotesEtReferences();
      }

      getRequest().enableSubTaxaSeparator(separatorSB);
    }
  }

  /**
   * Builds a new instance through the private constructor and copies this thread's state with
   * copyToClone, without using Object.clone.
   */
  @Override
  public Object clone() throws CloneNotSupportedException
  {
    SiteThread siteThread = new SiteThreadAlgaeBaseGenre();
    siteThread.copyToClone(this);
    return siteThread;
  }

  /**
   * Prototype instance returned by getMainInstance. Clones are made from it, and the option checks
   * compare threads against such main instances.
   */
  private static SiteThread mainInstance_ = new SiteThreadAlgaeBaseGenre();

  static public SiteThread getMainInstance() {return mainInstance_;}
}
