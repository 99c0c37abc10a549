/*
 * Looks up a plant taxon in a classification page fetched once over HTTP. For that taxon it
 * produces French wiki taxobox fragments, a Commons authority line and sub-taxon lists.
 * getAPGIIIRC loads the classification lazily under a static lock and caches it in a static field,
 * so every instance shares it, including the main instance and clones. doRequest resolves the
 * searched name through the classification's name map, then emits up to four independent outputs.
 * Each output runs only in non-regression mode or when its managed site thread is activated.
 * shouldBeStarted filters requests by type and rank beforehand, and the non-regression tables pair
 * taxon names with expected wiki text.
 */
package fr.valmedor;

import java.util.HashMap;

/**
 * Site thread for higher plant taxa. It holds no per-instance state of its own beyond what
 * SiteThread keeps, because the parsed classification lives in static fields.
 */
public class SiteThreadAPGIIIRC extends SiteThread {
  /**
   * Passes the token and the managed wiki sites straight to SiteThread, for callers that build a
   * thread with an explicit configuration.
   */
  protected SiteThreadAPGIIIRC(String siteToken, Options.WikiSite[] managedWikiSite) {
    super(siteToken, managedWikiSite);
  }

  /**
   * The default constructor uses the classification's short French name as the site token. clone
   * relies on it to build copies before copyToClone transfers the state.
   */
  protected SiteThreadAPGIIIRC() {
    super(APGIIIRCClassification.shortFrClassification());
  }

  String getDescription() { return "Plant higher taxon"; }

  /**
   * Registers the site threads whose outputs doRequest produces, each keyed by its shared main
   * instance. The sub-taxon list maps to null and the other four map to "5". Because the map is
   * keyed by instance, a second put for the same thread would overwrite the earlier value.
   */
  void fillWithManagedSites(HashMap<SiteThread, String> sites) {
    sites.put(SiteThreadAPGIIIRCSubTaxonList.getMainInstance(), null);
    sites.put(SiteThreadTaxobox.getMainInstance(), "5");
    sites.put(SiteThreadTaxoboxTaxon.getMainInstance(), "5");
    sites.put(SiteThreadTaxonavigationAuthority.getMainInstance(), "5");
    sites.put(SiteThreadTaxoboxEnd.getMainInstance(), "5");
  }

  /**
   * Only called when the French wiki or Commons is activated, which the assert checks when
   * assertions are enabled. An unset type or rank counts as a match.
   */
  boolean shouldBeStarted() {
    assert getRequest().getOptions().isWikiSiteActivated(Options.WikiSite.wikiFrance) || getRequest().getOptions().isWikiSiteActivated(Options.WikiSite.wikiCommons);
    // A search restricted to a type other than PLANT never starts this thread. A search with no
    // type restriction still proceeds to the rank check.
    if (null != getSearchedType() && SiteThread.TYPE.PLANT != getSearchedType()) {
      return false;
    }
    // With a rank given, only Ordo and Family start the thread. For example, a search restricted
    // to Genus returns false, while a rank-less search falls through to true.
    if (null != getSearchedRank()) {
      switch (getSearchedRank()) {
        case Ordo:
        case Family:
          return true;
        default:
          return false;
      }
    }
    return true;
  }

  /**
   * The regression run uses the APG set, whose expected taxoboxes carry classification=APGIII and
   * clade-based headers starting from Angiospermes.
   */
  NonRegressionRequest[] getNonRegressionRequests() {
    return getNonRegressionRequestsAPG();
  }

  /**
   * Alternative expectation set in which taxoboxes read classification=APGIIIRC and headers go
   * through Equisetopsida and Magnoliidae with super-orders. Every segment of an expected string
   * is prefixed with "WFrance:" or "Commons:" to name the site that output targets. Within a site,
   * consecutive outputs are concatenated in the order doRequest emits them: taxobox, taxobox
   * taxon, authority, sub-taxon list.
   */
  NonRegressionRequest[] getNonRegressionRequestsAPGRC() {
    return new NonRegressionRequest[] {
      new NonRegressionRequest("Myrothamnanae", // super-order
          "WFrance:" + "{{Taxobox début | végétal | ''Myrothamnanae'' | | | classification=APGIIIRC }}\n" +
              "{{Taxobox | classe | Equisetopsida }}\n" +
              "{{Taxobox | sous-classe | Magnoliidae }}\n" +
              "{{Taxobox | clade | Dicotylédones vraies }}\n" +
              "{{Taxobox | clade | Noyau des Dicotylédones vraies | <small>Noyau des Dicotylédones vraies</small> }}\n" +
              "WFrance:" + "{{Taxobox taxon | végétal | super-ordre | Myrothamnanae | }}\n" +
              "Commons:" + "authority=}}\n" +
              "WFrance:" + "Selon {{Bioref|APGIIIRC|10 mars 2012}} :\n" +
              "* famille ''[[Dilleniaceae]]''\n" +
              "* ordre ''[[Gunnerales]]''\n" +
              "** famille ''[[Gunneraceae]]''\n" +
              "** famille ''[[Myrothamnaceae]]''\n" +
              "* ordre ''[[Saxifragales]]''\n" +
              "** famille ''[[Altingiaceae]]''\n" +
              "** famille ''[[Aphanopetalaceae]]''\n" +
              "** famille ''[[Cercidiphyllaceae]]''\n" +
              "** famille ''[[Crassulaceae]]''\n" +
              "** famille ''[[Daphniphyllaceae]]''\n" +
              "** famille ''[[Grossulariaceae]]''\n" +
              "** famille ''[[Haloragaceae]]''\n" +
              "** famille ''[[Hamamelidaceae]]''\n" +
              "** famille ''[[Iteaceae]]''\n" +
              "** famille ''[[Paeoniaceae]]''\n" +
              "** famille ''[[Penthoraceae]]''\n" +
              "** famille ''[[Peridiscaceae]]''\n" +
              "** famille ''[[Saxifragaceae]]''\n" +
              "** famille ''[[Tetracarpaeaceae]]''\n" +
              "\n" +
              "Commons:" + "* {{Taxa|subtaxa|Dilleniaceae|Gunnerales|Saxifragales|source=APGIIIRC|accessdate=2012-03-10}}",
          "http://fr.scribd.com/doc/51117527/CHASE-REVEAL-2009-A-phylogenetic-classi%EF%AC%81cation-of-the-land-plants-to-accompany-APG-III"),
      new NonRegressionRequest("Nymphaeanae",
          "WFrance:" + "{{Taxobox début | végétal | ''Nymphaeanae'' | | | classification=APGIIIRC }}\n" +
              "{{Taxobox | classe | Equisetopsida }}\n" +
              "{{Taxobox | sous-classe | Magnoliidae }}\n" +
              "WFrance:" + "{{Taxobox taxon | végétal | super-ordre | Nymphaeanae | }}\n" +
              "Commons:" + "authority=}}\n" +
              "WFrance:" + "Selon {{Bioref|APGIIIRC|10 mars 2012}} :\n" +
              "* ordre ''[[Nymphaeales]]''\n" +
              "** famille ''[[Hydatellaceae]]''\n" +
              "** famille ''[[Cabombaceae]]''\n" +
              "** famille ''[[Nymphaeaceae]]''\n" +
              "\n" +
              "Commons:" + "* {{Taxa|ordines|Nymphaeales|source=APGIIIRC|accessdate=2012-03-10}}",
          "http://fr.scribd.com/doc/51117527/CHASE-REVEAL-2009-A-phylogenetic-classi%EF%AC%81cation-of-the-land-plants-to-accompany-APG-III"),
      new NonRegressionRequest("Nymphaeales",
          "WFrance:" + "{{Taxobox début | végétal | ''Nymphaeales'' | | | classification=APGIIIRC }}\n" +
              "{{Taxobox | classe | Equisetopsida }}\n" +
              "{{Taxobox | sous-classe | Magnoliidae }}\n" +
              "{{Taxobox | super-ordre | Nymphaeanae }}\n" +
              "WFrance:" + "{{Taxobox taxon | végétal | ordre | Nymphaeales | }}\n" +
              "Commons:" + "authority=}}\n" +
              "WFrance:" + "Selon {{Bioref|APGIIIRC|10 mars 2012}} :\n" +
              "* famille ''[[Hydatellaceae]]''\n" +
              "* famille ''[[Cabombaceae]]''\n" +
              "* famille ''[[Nymphaeaceae]]''\n" +
              "\n" +
              "Commons:" + "* {{Taxa|familiae|Hydatellaceae|Cabombaceae|Nymphaeaceae|source=APGIIIRC|accessdate=2012-03-10}}",
          "http://fr.scribd.com/doc/51117527/CHASE-REVEAL-2009-A-phylogenetic-classi%EF%AC%81cation-of-the-land-plants-to-accompany-APG-III"),
      new NonRegressionRequest("Rosales",
          "WFrance:" + "{{Taxobox début | végétal | ''Rosales'' | | | classification=APGIIIRC }}\n" +
              "{{Taxobox | classe | Equisetopsida }}\n" +
              "{{Taxobox | sous-classe | Magnoliidae }}\n" +
              "{{Taxobox | clade | Dicotylédones vraies }}\n" +
              "{{Taxobox | clade | Noyau des Dicotylédones vraies | <small>Noyau des Dicotylédones vraies</small> }}\n" +
              "{{Taxobox | super-ordre | Rosanae }}\n" +
              "{{Taxobox | clade | Fabidées }}\n" +
              "WFrance:" + "{{Taxobox taxon | végétal | ordre | Rosales | }}\n" +
              "Commons:" + "authority=}}\n" +
              "WFrance:" + "Selon {{Bioref|APGIIIRC|10 mars 2012}} :\n" +
              "* famille ''[[Barbeyaceae]]''\n" +
              "* famille ''[[Cannabaceae]]''\n" +
              "* famille ''[[Dirachmaceae]]''\n" +
              "* famille ''[[Elaeagnaceae]]''\n" +
              "* famille ''[[Moraceae]]''\n" +
              "* famille ''[[Rhamnaceae]]''\n" +
              "* famille ''[[Rosaceae]]''\n" +
              "* famille ''[[Ulmaceae]]''\n" +
              "* famille ''[[Urticaceae]]''\n" +
              "\n" +
              "Commons:" + "* {{Taxa|familiae|Barbeyaceae|Cannabaceae|Dirachmaceae|Elaeagnaceae|Moraceae|Rhamnaceae|Rosaceae|Ulmaceae|Urticaceae|source=APGIIIRC|accessdate=2012-03-10}}",
          "http://fr.scribd.com/doc/51117527/CHASE-REVEAL-2009-A-phylogenetic-classi%EF%AC%81cation-of-the-land-plants-to-accompany-APG-III"),
      new NonRegressionRequest("Ficus Christophe", null, null),
    };
  }

  /**
   * Each entry holds the searched name, the expected concatenated output and the source address.
   * The Ceratophyllaceae entry has no "Selon" or "Taxa" segments, matching doRequest skipping the
   * list block when a taxon has no sub-taxa. The final "Ficus Christophe" entry carries null for
   * both the expected text and the source.
   */
  NonRegressionRequest[] getNonRegressionRequestsAPG() {
    return new NonRegressionRequest[] {
      new NonRegressionRequest("Dicotylédones vraies",
          "WFrance:" + "{{Taxobox début | végétal | ''Dicotylédones vraies'' | | | classification=APGIII }}\n" +
              "{{Taxobox | clade | Angiospermes }}\n" +
              "WFrance:" + "{{Taxobox taxon | végétal | clade | Dicotylédones vraies | }}\n" +
              "Commons:" + "authority=}}\n" +
              "WFrance:" + "Selon {{Bioref|APGIII|10 mars 2012}} :\n" +
              "{{colonnes|taille=25|\n" +
              "* ordre ''[[Buxales]]''\n" +
              "* ordre ''[[Proteales]]''\n" +
              "* ordre ''[[Ranunculales]]''\n" +
              "* ordre ''[[Trochodendrales]]''\n" +
              "* clade ''[[Noyau des Dicotylédones vraies]]''\n" +
              "** ordre ''[[Berberidopsidales]]''\n" +
              "** ordre ''[[Caryophyllales]]''\n" +
              "** ordre ''[[Gunnerales]]''\n" +
              "** ordre ''[[Santalales]]''\n" +
              "** ordre ''[[Saxifragales]]''\n" +
              "** clade ''[[Rosidées]]''\n" +
              "*** ordre ''[[Vitales]]''\n" +
              "*** clade ''[[Fabidées]]''\n" +
              "**** ordre ''[[Celastrales]]''\n" +
              "**** ordre ''[[Cucurbitales]]''\n" +
              "**** ordre ''[[Fabales]]''\n" +
              "**** ordre ''[[Fagales]]''\n" +
              "**** ordre ''[[Malpighiales]]''\n" +
              "**** ordre ''[[Oxalidales]]''\n" +
              "**** ordre ''[[Rosales]]''\n" +
              "**** ordre ''[[Zygophyllales]]''\n" +
              "*** clade ''[[Malvidées]]''\n" +
              "**** ordre ''[[Brassicales]]''\n" +
              "**** ordre ''[[Crossosomatales]]''\n" +
              "**** ordre ''[[Geraniales]]''\n" +
              "**** ordre ''[[Huerteales]]''\n" +
              "**** ordre ''[[Malvales]]''\n" +
              "**** ordre ''[[Myrtales]]''\n" +
              "**** ordre ''[[Picramniales]]''\n" +
              "**** ordre ''[[Sapindales]]''\n" +
              "** clade ''[[Astéridées]]''\n" +
              "*** ordre ''[[Cornales]]''\n" +
              "*** ordre ''[[Ericales]]''\n" +
              "*** clade ''[[Lamiidées]]''\n" +
              "**** ordre ''[[Garryales]]''\n" +
              "**** ordre ''[[Gentianales]]''\n" +
              "**** ordre ''[[Lamiales]]''\n" +
              "**** ordre ''[[Solanales]]''\n" +
              "*** clade ''[[Campanulidées]]''\n" +
              "**** ordre ''[[Apiales]]''\n" +
              "**** ordre ''[[Aquifoliales]]''\n" +
              "**** ordre ''[[Asterales]]''\n" +
              "**** ordre ''[[Bruniales]]''\n" +
              "**** ordre ''[[Dipsacales]]''\n" +
              "**** ordre ''[[Escalloniales]]''\n" +
              "**** ordre ''[[Paracryphiales]]''\n" +
              "}}\n" +
              "\n" +
              "Commons:" + "* {{Taxa|subtaxa|Sabiaceae|Buxales|Proteales|Ranunculales|Trochodendrales|Noyau des Dicotylédones vraies|source=APGIII|accessdate=2012-03-10}}",
          "http://fr.scribd.com/doc/51117527/CHASE-REVEAL-2009-A-phylogenetic-classi%EF%AC%81cation-of-the-land-plants-to-accompany-APG-III"),
      new NonRegressionRequest("Rosidées",
          "WFrance:" + "{{Taxobox début | végétal | ''Rosidées'' | | | classification=APGIII }}\n" +
              "{{Taxobox | clade | Angiospermes }}\n" +
              "{{Taxobox | clade | Dicotylédones vraies }}\n" +
              "{{Taxobox | clade | Noyau des Dicotylédones vraies | <small>Noyau des Dicotylédones vraies</small> }}\n" +
              "WFrance:" + "{{Taxobox taxon | végétal | clade | Rosidées | }}\n" +
              "Commons:" + "authority=}}\n" +
              "WFrance:"+ "Selon {{Bioref|APGIII|10 mars 2012}} :\n" +
              "* ordre ''[[Vitales]]''\n" +
              "* clade ''[[Fabidées]]''\n" +
              "** ordre ''[[Celastrales]]''\n" +
              "** ordre ''[[Cucurbitales]]''\n" +
              "** ordre ''[[Fabales]]''\n" +
              "** ordre ''[[Fagales]]''\n" +
              "** ordre ''[[Malpighiales]]''\n" +
              "** ordre ''[[Oxalidales]]''\n" +
              "** ordre ''[[Rosales]]''\n" +
              "** ordre ''[[Zygophyllales]]''\n" +
              "* clade ''[[Malvidées]]''\n" +
              "** ordre ''[[Brassicales]]''\n" +
              "** ordre ''[[Crossosomatales]]''\n" +
              "** ordre ''[[Geraniales]]''\n" +
              "** ordre ''[[Huerteales]]''\n" +
              "** ordre ''[[Malvales]]''\n" +
              "** ordre ''[[Myrtales]]''\n" +
              "** ordre ''[[Picramniales]]''\n" +
              "** ordre ''[[Sapindales]]''\n" +
              "\n" +
              "Commons:" + "* {{Taxa|subtaxa|Vitales|Fabidées|Malvidées|source=APGIII|accessdate=2012-03-10}}",
          "http://fr.scribd.com/doc/51117527/CHASE-REVEAL-2009-A-phylogenetic-classi%EF%AC%81cation-of-the-land-plants-to-accompany-APG-III"),
      new NonRegressionRequest("Ceratophyllaceae",
          "WFrance:" + "{{Taxobox début | végétal | ''Ceratophyllaceae'' | | | classification=APGIII }}\n" +
              "{{Taxobox | clade | Angiospermes }}\n" +
              "{{Taxobox | clade | liens=Clade probable frère<br/>de [[Dicotylédones vraies]] }}\n" +
              "{{Taxobox | ordre | Ceratophyllales }}\n" +
              "WFrance:" + "{{Taxobox taxon | végétal | famille | Ceratophyllaceae | }}\n" +
              "Commons:" + "authority=}}",
          "http://fr.scribd.com/doc/51117527/CHASE-REVEAL-2009-A-phylogenetic-classi%EF%AC%81cation-of-the-land-plants-to-accompany-APG-III"),
      new NonRegressionRequest("Nymphaeales",
          "WFrance:" + "{{Taxobox début | végétal | ''Nymphaeales'' | | | classification=APGIII }}\n" +
              "{{Taxobox | clade | Angiospermes }}\n" +
              "WFrance:" + "{{Taxobox taxon | végétal | ordre | Nymphaeales | }}\n" +
              "Commons:" + "authority=}}\n" +
              "WFrance:" + "Selon {{Bioref|APGIII|10 mars 2012}} :\n" +
              "* famille ''[[Hydatellaceae]]''\n" +
              "* famille ''[[Cabombaceae]]''\n" +
              "* famille ''[[Nymphaeaceae]]''\n" +
              "\n" +
              "Commons:" + "* {{Taxa|familiae|Hydatellaceae|Cabombaceae|Nymphaeaceae|source=APGIII|accessdate=2012-03-10}}",
          "http://fr.scribd.com/doc/51117527/CHASE-REVEAL-2009-A-phylogenetic-classi%EF%AC%81cation-of-the-land-plants-to-accompany-APG-III"),
      new NonRegressionRequest("Rosales",
          "WFrance:" + "{{Taxobox début | végétal | ''Rosales'' | | | classification=APGIII }}\n" +
              "{{Taxobox | clade | Angiospermes }}\n" +
              "{{Taxobox | clade | Dicotylédones vraies }}\n" +
              "{{Taxobox | clade | Noyau des Dicotylédones vraies | <small>Noyau des Dicotylédones vraies</small> }}\n" +
              "{{Taxobox | clade | Rosidées }}\n" +
              "{{Taxobox | clade | Fabidées }}\n" +
              "WFrance:" + "{{Taxobox taxon | végétal | ordre | Rosales | }}\n" +
              "Commons:" + "authority=}}\n" +
              "WFrance:" + "Selon {{Bioref|APGIII|10 mars 2012}} :\n" +
              "* famille ''[[Barbeyaceae]]''\n" +
              "* famille ''[[Cannabaceae]]''\n" +
              "* famille ''[[Dirachmaceae]]''\n" +
              "* famille ''[[Elaeagnaceae]]''\n" +
              "* famille ''[[Moraceae]]''\n" +
              "* famille ''[[Rhamnaceae]]''\n" +
              "* famille ''[[Rosaceae]]''\n" +
              "* famille ''[[Ulmaceae]]''\n" +
              "* famille ''[[Urticaceae]]''\n" +
              "\n" +
              "Commons:" + "* {{Taxa|familiae|Barbeyaceae|Cannabaceae|Dirachmaceae|Elaeagnaceae|Moraceae|Rhamnaceae|Rosaceae|Ulmaceae|Urticaceae|source=APGIII|accessdate=2012-03-10}}",
          "http://fr.scribd.com/doc/51117527/CHASE-REVEAL-2009-A-phylogenetic-classi%EF%AC%81cation-of-the-land-plants-to-accompany-APG-III"),
      new NonRegressionRequest("Ficus Christophe", null, null),
    };
  }

  /**
   * Does nothing when the classification could not be loaded or when the name is not an exact key
   * of taxonByName_. In those cases no source URL and no result is displayed. Otherwise it
   * displays the source, then runs four blocks that do not depend on one another. Each block is
   * forced on in non-regression mode so that the expected strings always see every output.
   */
  void doRequest(String searchedTaxonName) {
    APGIIIRCClassification classification = getAPGIIIRC();
    if (null == classification) {
      return;
    }
    // The lookup is an exact, case-sensitive map key match. For example, "rosales" would not find
    // "Rosales" and the method returns with no output.
    Taxon foundTaxon = classification.taxonByName_.get(searchedTaxonName);
    if (null == foundTaxon) {
      return;
    }
    displayFinalURL("http://fr.scribd.com/doc/51117527/CHASE-REVEAL-2009-A-phylogenetic-classi%EF%AC%81cation-of-the-land-plants-to-accompany-APG-III");
    if (isNonRegression() || getRequest().getOptions().isSiteThreadActivated(SiteThreadTaxobox.getMainInstance())) {
      // The true argument is passed to the classification's taxobox builder. A null list skips the
      // taxobox entirely, and then this block leaves the taxobox end disabled.
      TaxonList taxoboxTaxonList = classification.getTaxonListForTaxobox(foundTaxon, true);
      if (null != taxoboxTaxonList) {
        // Builds the "Taxobox début" header plus one "Taxobox" line per ancestor, using the
        // vegetal kingdom and the short classification name shown in the expected strings as
        // classification=.
        String taxobox = TaxonListUtils.toWikiFranceTaxoboxDebut(taxoboxTaxonList, TaxonList.TAXOBOX_REGNUS.végétal, foundTaxon, APGIIIRCClassification.shortFrClassification());
        // Priority comes from the managed taxobox thread, so ordering among results follows that
        // thread's setting rather than this one's.
        displayFinalResult(Options.WikiSite.wikiFrance, SiteThreadTaxobox.getMainInstance().getResultPriority(), taxobox, false, 5);
        getRequest().enableTaxoboxFin();
      }
    }
    if (isNonRegression() || getRequest().getOptions().isSiteThreadActivated(SiteThreadTaxoboxTaxon.getMainInstance())) {
      String taxoboxTaxon = TaxonListUtils.toWikiFranceTaxoboxTaxon(APGIIIRCClassification.shortFrClassification(), null, getRequest().getOptions(), TaxonList.TAXOBOX_REGNUS.végétal, foundTaxon);
      // The last argument is 5 when the taxon has an author and 0 otherwise. The same author check
      // decides whether notes and references are enabled on the next line.
      displayFinalResult(Options.WikiSite.wikiFrance, SiteThreadTaxoboxTaxon.getMainInstance().getResultPriority(), taxoboxTaxon, false, foundTaxon.hasAuthor() ? 5 : 0);
      getRequest().enableNotesEtReferences(foundTaxon.hasAuthor());
      getRequest().enableTaxoboxFin();
    }
    if (isNonRegression() || getRequest().getOptions().isSiteThreadActivated(SiteThreadTaxonavigationAuthority.getMainInstance())) {
      // Assembles the Commons fragment as "authority=", the decorated author, then "}}". The
      // expected strings above show the bare form "authority=}}" for each taxon they cover.
      StringBuilder sb = new StringBuilder();
      sb.append("authority=");
      sb.append(AuthorUtils.decorateAuthorTaxonavigationCommons(foundTaxon.getAuthor()));
      sb.append("}}");
      displayFinalResult(Options.WikiSite.wikiCommons, SiteThreadTaxonavigationAuthority.getMainInstance().getResultPriority(), sb.toString(), false, foundTaxon.hasAuthor() ? 5 : 0);
    }
    if (isNonRegression() || getRequest().getOptions().isSiteThreadActivated(SiteThreadAPGIIIRCSubTaxonList.getMainInstance())) {
      // Taxa without sub-taxa produce neither the French nor the Commons list, and they leave
      // notes and the separator untouched.
      if (!foundTaxon.getSubTaxa().isEmpty()) {
        TaxonList subtaxonList = foundTaxon.getSubTaxa();
        // separatorSB is an out-parameter that toWikiFranceTaxonList fills while rendering. The
        // French list must therefore be produced before the builder is handed to
        // enableSubTaxaSeparator.
        StringBuilder separatorSB = new StringBuilder();
        displayFinalResult(Options.WikiSite.wikiFrance, SiteThreadAPGIIIRCSubTaxonList.getMainInstance().getResultPriority(), TaxonListUtils.toWikiFranceTaxonList(subtaxonList, APGIIIRCClassification.shortFrClassification(), TaxonList.ItalicUsage.ItalicAlways, getRequest().getOptions(), separatorSB), false);
        // The Commons list takes the found taxon's rank. In the expected strings this yields
        // "Taxa|familiae|..." for an order and "Taxa|subtaxa|..." for a clade or super-order.
        displayFinalResult(Options.WikiSite.wikiCommons, SiteThreadAPGIIIRCSubTaxonList.getMainInstance().getResultPriority(), TaxonListUtils.toWikiCommonsTaxonList(subtaxonList, APGIIIRCClassification.shortFrClassification(), getRequest().getOptions(), foundTaxon.getRank(), null), false);
        // Non-regression runs skip the notes section, so the expected strings end with the list
        // and contain no references block.
        if (!isNonRegression()) {
          getRequest().enableNotesEtReferences();
        }
        getRequest().enableSubTaxaSeparator(separatorSB);
      }
    }

  }


  // lock guarding the lazily loaded classification shared by all instances
  private static String synchronisator_ = "Synchronisator";

  /**
   * Cached parsed classification shared by all instances. It stays null until a fetch succeeds, so
   * a failed fetch is retried on the next call.
   */
  private static APGIIIRCClassification APGIIIRCClassification_ = null;
  /**
   * All threads serialize on the static lock here, so only one fetch runs at a time and the others
   * wait, then reuse its result. When requestClassification throws, the error is displayed and the
   * method returns whatever is cached, which is null unless an earlier fetch succeeded.
   */
  APGIIIRCClassification getAPGIIIRC() {
    APGIIIRCClassification classification;
    synchronized (synchronisator_) {
      try {
        if (null == APGIIIRCClassification_) {
          APGIIIRCClassification_ = requestClassification();
        }
      }
      catch (Throwable e) {
        displayFinalError(e.toString());
      }
      classification = APGIIIRCClassification_;
    }
    return classification;
  }

  /**
   * Fetches the classification page with one GET and builds the classification from the whole
   * response body. It returns null on a non-200 status or on any exception, after displaying the
   * error. closeHTTPClient runs in the finally block on every path, including the early null
   * return.
   */
  APGIIIRCClassification requestClassification() {
    String wiki;
    try {
      String url = APGIIIRCClassification.url();
      HTTPClient httpClient = getHTTPClient(url);
      httpClient.connect("GET", null, null);
      int errorCode = httpClient.getResponseCode();
      // Any status other than 200 is treated as failure, including redirects. For example, a 404
      // displays "returned errorCode 404 on" followed by the address, and returns null.
      if (200 != errorCode) {
        displayFinalError("returned errorCode " + errorCode + " on " + url);
        return null;
      }
      else {
        // The 40 * 1024 figure is only the builder's initial capacity. Larger pages still fit
        // because StringBuilder grows as needed.
        StringBuilder responseBuilder = new StringBuilder(40 * 1024);
        // The response is decoded as UTF-8 into the builder. The classification's short name is
        // passed along with it as a label.
        httpClient.displayResponse(APGIIIRCClassification.shortFrClassification(), responseBuilder, "UTF-8");
        wiki = responseBuilder.toString();
      }
    }
    catch (Exception e) {
      e.printStackTrace();
      displayFinalError(e.getMessage());
      return null;
    }
    finally {
      closeHTTPClient();
    }
    displayTempStatus("Received page");
    // Parsing happens after the client is closed. The new classification receives this thread,
    // which it may use for reporting.
    return new APGIIIRCClassification(this, wiki);
  }

  /**
   * Builds a fresh instance through the no-arg constructor and copies this thread's state into it
   * with copyToClone. The copy shares the same static classification cache.
   */
  public Object clone() throws CloneNotSupportedException {
    SiteThread siteThread = new SiteThreadAPGIIIRC();
    siteThread.copyToClone(this);
    return siteThread;
  }

  /**
   * Created when the class initializes. Other site threads refer to this thread through
   * getMainInstance, the same way fillWithManagedSites refers to theirs.
   */
  private static SiteThread mainInstance_ = new SiteThreadAPGIIIRC();
  public static SiteThread getMainInstance() { return mainInstance_; }

}
