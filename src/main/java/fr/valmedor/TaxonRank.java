/*
 * Defines the taxonomic ranks from Kingdom down to Forma, followed by the level-less Unranked and
 * Clade. The declaration order is the hierarchy: every comparison and every navigation method uses
 * ordinal(), and a smaller ordinal means a higher rank. Each constant carries an intermediate flag
 * plus English, Latin and French labels. Abbreviation lookups use a map built in the static
 * initializer. ITIS and French lookups use maps that init() fills on the first call to
 * fromITISRank or fromFrenchRank. Static helpers count the whitespace-separated parts of a taxon
 * name to tell species from subspecies.
 */
package fr.valmedor;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.StringTokenizer;

/**
 *         classe regroupant les rangs traités par les outils de wikibirdre
 */
public enum TaxonRank {
  /**
   * Constant order is load-bearing: isStrictlyUnder, max, hasALevel and the walks over values()
   * all index by position, so inserting a constant shifts every comparison. The first argument
   * marks an intermediate rank, which the main-rank walks skip.
   */
  Kingdom(false, "Kingdom", "Regnum", "Regna", "Règne"),
  Subkingdom(true, "Subkingdom", "Subregnum", "Subregna", "Sous-règne"),
  Infrakingdom(true, "Infrakingdom", "Infraregnum", "Infraregna", "Infra-règne"),
  Superphylum(true, "Superphylum", "Superphylum", "Superphyla", "Super-embranchement"),
  Superdivision(true, "Superdivision", "Superdivisio", "Superdivisiones", "Super-division"),
  Phylum(false, "Phylum", "Phylum", "Phyla", "Embranchement"),
  Division(false, "Division", "Divisio", "Divisiones", "Division"),
  Subphylum(true, "Subphylum", "Subphylum", "Subphyla", "Sous-embranchement"),
  Subdivision(true, "Subdivision", "Subdivisio", "Subdivisiones", "Sous-division"),
  Infraphylum(true, "Infraphylum", "Infraphylum", "Infraphyla", "Infra-embranchement"),
  Superclass(true, "Superclass", "Superclassis", "Superclasses", "Super-classe"),
  Class(false, "Class", "Classis", "Classes", "Classe"),
  Subclass(true, "Subclass", "Subclassis", "Subclasses", "Sous-classe"),
  Infraclass(true, "Infraclass", "Infraclassis", "Infraclasses", "Infra-classe"),
  Superorder(true, "Superorder", "Superordo", "Superordines", "Super-ordre"),
  Order(false, "Order", "Ordo", "Ordines", "Ordre"),
  Suborder(true, "Suborder", "Subordo", "Subordines", "Sous-ordre"),
  Infraorder(true, "Infraorder", "Infraordo", "Infraordines", "Infra-ordre"),
  Parvorder(true, "Parvorder", "Parvordo", "Parvordines", "Parv-ordre"),
  Superfamily(true, "Superfamily", "Superfamilia", "Superfamiliae", "Super-famille"),
  Family(false, "Family", "Familia", "Familiae", "Famille"),
  Subfamily(true, "Subfamily", "Subfamilia", "Subfamiliae", "Sous-famille"),
  Infrafamily(true, "Infrafamily", "Infrafamilia", "Infrafamiliae", "Infra-famille"),
  Supertribe(true, "Supertribe", "Supertribus", "Supertribus", "Super-tribu"),
  Tribe(true, "Tribe", "Tribus", "Tribus", "Tribu"),
  SubTribe(true, "Subtribe", "Subtribus", "Subtribus", "Sous-tribu"),
  GenusGroup(true, "Genus group", "Genusgroup", "Genusgroups", "groupe de genres"),
  Supergenus(true, "Supergenus", "Supergenus", "Supergenera", "Super-genre"),
  Genus(false, "Genus", "Genus", "Genera", "Genre"),
  Subgenus(true, "Subgenus", "Subgenus", "Subgenera", "Sous-genre"),
  Section(true, "Section", "Section", "Section", "Section"),
  Subsection(true, "Subsection", "Subsection", "Subsection", "Subsection"),
  Species(false, "Species", "Species", "Species", "Espèce"),
  Subspecies(true, "Subspecies", "Subspecies", "Subspecies", "Sous-espèce"),
  Varietas(true, "Variety", "Varietas", "Varietas", "Variété"),
  Subvarietas(true, "Subvariety", "Subvarietas", "Subvarietas", "Sous-variété"),
  Forma(true, "Form", "Forma", "Formae", "Forme"),
  /**
   * The ITIS label "?" becomes the lookup key "?", so fromITISRank("?") yields Unranked, as does
   * "(unranked)" through the Latin key.
   */
  Unranked(true, "?", "(Unranked)", "(Unranked)", "non-classé"),
  Clade(true, "Clade", "Cladus", "Cladi", "Clade");

  /**
   * Forma is the last constant that has a level; only Unranked and Clade follow it.
   */
  public static final TaxonRank lowestRank = Forma;

  /**
   * True for ranks that getHigherMainRank* and getHigherBigRank step over. Only the eight "false"
   * constants count as main ranks.
   */
  private final boolean isIntermediate_;
  /**
   * Lowercased, this also serves as a key of the ITIS lookup map.
   */
  private final String itisEnglish_;
  private final String latinSingularCapital_;
  private final String latinSingularLowercase_;
  private final String latinPluralCapital_;
  private final String latinPluralLowercase_;
  private final String frenchRankCapital_;
  private final String frenchRankLowercase_;

  /** map pour get a TaxonRank using ITISEnglish **/
  private static final HashMap<String, TaxonRank> taxonRankByITISEnglishLowercase_ = new HashMap<String, TaxonRank>();
  /** map pour get a TaxonRank using its french rank **/
  private static final HashMap<String, TaxonRank> taxonRankByFrenchLowercase_ = new HashMap<String, TaxonRank>();
  /**
   * Keys are exact, case-sensitive strings; most end with a dot, but some such as "race", "grex"
   * and "nothomorph" do not. Several keys share a rank, for example the "notho" forms map to their
   * base rank.
   */
  static HashMap<String, TaxonRank> S_mapRankByRankAbbreviation = null;
  /**
   * Every map key wrapped in one leading and one trailing space, plus the two hybrid markers,
   * ready for substring search inside a full name.
   */
  static ArrayList<String> S_listRankAbbreviationSurroundedBySpaces = null;

  static {
    // Enum constants are created before this block runs, so Class, Genus and the other constants
    // are already usable as values here.
    S_mapRankByRankAbbreviation = new HashMap<String, TaxonRank>();

    S_mapRankByRankAbbreviation.put("cl.", Class);
    S_mapRankByRankAbbreviation.put("subcl.", Subclass);

    S_mapRankByRankAbbreviation.put("superord.", Superorder);
    S_mapRankByRankAbbreviation.put("ord.", Order);
    S_mapRankByRankAbbreviation.put("subord.", Suborder);

    S_mapRankByRankAbbreviation.put("superfam.", Superfamily);
    S_mapRankByRankAbbreviation.put("fam.", Family);
    S_mapRankByRankAbbreviation.put("subfam.", Subfamily);

    S_mapRankByRankAbbreviation.put("supertrib.", Supertribe);
    S_mapRankByRankAbbreviation.put("trib.", Tribe);
    S_mapRankByRankAbbreviation.put("subtrib.", SubTribe);

    S_mapRankByRankAbbreviation.put("gen.", Genus);
    S_mapRankByRankAbbreviation.put("nothogen.", Genus);

    S_mapRankByRankAbbreviation.put("subgen.", Subgenus);
    S_mapRankByRankAbbreviation.put("subg.", Subgenus);
    S_mapRankByRankAbbreviation.put("nothosubgen.", Subgenus);

    S_mapRankByRankAbbreviation.put("sect.", Section);
    S_mapRankByRankAbbreviation.put("subsect.", Subsection);
    S_mapRankByRankAbbreviation.put("nothosect.", Section);

    S_mapRankByRankAbbreviation.put("nothosp.", Species);
    S_mapRankByRankAbbreviation.put("nothomorph", Species);
    S_mapRankByRankAbbreviation.put("sp.", Species);

    S_mapRankByRankAbbreviation.put("nothosubsp.", Subspecies);
    S_mapRankByRankAbbreviation.put("subsp.", Subspecies);
    S_mapRankByRankAbbreviation.put("var.", Varietas);

    S_mapRankByRankAbbreviation.put("convar.", Varietas);
    S_mapRankByRankAbbreviation.put("nothovar.", Varietas);
    S_mapRankByRankAbbreviation.put("subvar.", Subvarietas);
    S_mapRankByRankAbbreviation.put("fo.", Forma);

    // Series-level and similar abbreviations have no constant of their own and fall back to
    // Unranked.
    S_mapRankByRankAbbreviation.put("ser.", Unranked);
    S_mapRankByRankAbbreviation.put("nothoser.", Unranked);
    S_mapRankByRankAbbreviation.put("subser.", Unranked);

    S_mapRankByRankAbbreviation.put("race", Unranked);
    S_mapRankByRankAbbreviation.put("group", Unranked);

    S_mapRankByRankAbbreviation.put("agsp.", Unranked);
    S_mapRankByRankAbbreviation.put("cult.", Unranked);
    S_mapRankByRankAbbreviation.put("grex", Unranked);
    S_mapRankByRankAbbreviation.put("nm.", Unranked);
    S_mapRankByRankAbbreviation.put("unterguppe", Unranked);
    S_mapRankByRankAbbreviation.put("microgen", Unranked);

    // Both spellings are registered because a lookup must match the key exactly, inner spaces
    // included.
    S_mapRankByRankAbbreviation.put("[unranked]", Unranked);
    S_mapRankByRankAbbreviation.put("[ unranked ]", Unranked);

    // The list is built from keySet(), so its order follows the HashMap's iteration order, not the
    // order of the put calls above.
    S_listRankAbbreviationSurroundedBySpaces = new ArrayList<>(S_mapRankByRankAbbreviation.size() + 3);
    for (String rankAbbreviation : S_mapRankByRankAbbreviation.keySet()) {
      S_listRankAbbreviationSurroundedBySpaces.add(" " + rankAbbreviation + " ");
    }
    // The hybrid markers "x" and "×" are added only to the list, so getRankFromRankAbbreviation
    // returns null for them.
    S_listRankAbbreviationSurroundedBySpaces.add(" x ");
    S_listRankAbbreviationSurroundedBySpaces.add(" × ");

  }

  /* constructor */
  TaxonRank(boolean isIntermediate, String itisEnglish, String latinSingularCapital, String latinPluralCapital,
      String frenchRankCapital) {
    isIntermediate_ = isIntermediate;
    itisEnglish_ = itisEnglish;
    latinSingularCapital_ = latinSingularCapital;
    // Lowercase copies are computed once here, so the lookups and getters never have to lowercase
    // again.
    latinSingularLowercase_ = latinSingularCapital.toLowerCase();
    latinPluralCapital_ = latinPluralCapital;
    latinPluralLowercase_ = latinPluralCapital.toLowerCase();
    frenchRankCapital_ = frenchRankCapital;
    frenchRankLowercase_ = frenchRankCapital.toLowerCase();
  }

  /**
   * fills the lookup hashmaps on first use.
   * Called by fromITISRank and fromFrenchRank.
   */
  private static synchronized void init() {
    // A non-empty ITIS map means both maps are already filled, because one synchronized call fills
    // them together. Each lookup enters this synchronized method before reading a map, so later
    // readers see the filled maps.
    if (!taxonRankByITISEnglishLowercase_.isEmpty()) {
      return;
    }
    /** on remplit la hashmap permettant de récupérer un enum depuis son nom **/
    for (TaxonRank rank : TaxonRank.values()) {
      // Both the English and the Latin singular label point to the rank; for example "suborder"
      // and "subordo" both give Suborder. When the two labels are equal, as for Phylum, the same
      // entry is simply written twice.
      taxonRankByITISEnglishLowercase_.put(rank.itisEnglish_.toLowerCase(), rank);
      taxonRankByITISEnglishLowercase_.put(rank.latinSingularLowercase_, rank);
      // French keys keep their hyphens, so "sous-famille" matches Subfamily but "sous famille"
      // does not.
      taxonRankByFrenchLowercase_.put(rank.frenchRankLowercase_, rank);
    }
    /** le rang Hybrid est traité comme une espèce **/
    taxonRankByITISEnglishLowercase_.put("hybrid", TaxonRank.Species);
  }

  /** gestion automatique de l'init de la hashmap **/
  public static TaxonRank fromITISRank(String itisRank, TaxonRank defaultValue) {
    // Matching ignores case: "SUBORDO" gives Suborder. A null or unknown rank returns
    // defaultValue, which may itself be null.
    init();
    /** retourne defaultValue si le rang est absent **/
    if (itisRank == null) {
      return defaultValue;
    }
    TaxonRank taxonRank = taxonRankByITISEnglishLowercase_.get(itisRank.toLowerCase());
    if (taxonRank == null) {
      return defaultValue;
    }
    return taxonRank;
  }

  /** same as fromITISRank for french names **/
  public static TaxonRank fromFrenchRank(String frenchRank, TaxonRank defaultValue) {
    // Same contract as fromITISRank but against French labels only; "Sous-Famille" gives
    // Subfamily.
    init();
    /** retourne defaultValue si le rang est absent **/
    if (frenchRank == null) {
      return defaultValue;
    }
    TaxonRank taxonRank = taxonRankByFrenchLowercase_.get(frenchRank.toLowerCase());
    if (taxonRank == null) {
      return defaultValue;
    }
    return taxonRank;
  }

  /**
   * True only for Species, Subspecies, Varietas and Forma; Subvarietas and every rank above
   * Species return false.
   */
  boolean rankCanBeDeterminedFromTaxonName() {
    switch (this) {
      case Species:
      case Subspecies:
      case Varietas:
      case Forma:
        return true;
      default:
        return false;
    }
  }

  /**
   * Provide the rank for an abbreviated rank name such as "gen." or "subsp."
   * 
   * @return null if the abbreviation is unknown
   */
  static TaxonRank getRankFromRankAbbreviation(String rankAbbreviation) {
    // No normalisation is done, so "Gen." or "gen" without the dot returns null.
    return S_mapRankByRankAbbreviation.get(rankAbbreviation);
  }

  static ArrayList<String> getAllRankAbbreviationSurroundedBySpaces() {
    // Returns the shared static list itself, so a change made by a caller is seen by every other
    // caller.
    return S_listRankAbbreviationSurroundedBySpaces;
  }

  /**
   * Returns the shared static map itself, not a copy.
   */
  static HashMap<String, TaxonRank> getAllRankAbbreviation() {
    return S_mapRankByRankAbbreviation;
  }

  String getItalicIfNeeded() {
    // Two apostrophes are MediaWiki italic markup; the result depends on canNeedItalic.
    return canNeedItalic() ? "''" : "";
  }

  public static TaxonRank max(TaxonRank a, TaxonRank b) {
    // Returns the higher rank, meaning the smaller ordinal, and returns a when both are equal. For
    // example, max(Genus, Species) gives Genus. Because Clade is last, max(Clade, Kingdom) gives
    // Kingdom.
    return a.isStrictlyUnder(b) ? b : a;
  }

  // ================================================
  /**
   * Rank has no level ?
   * 
   * @return true for Unranked or Clade
   */
  // ================================================
  public boolean hasNoLevel() {
    return (this == TaxonRank.Unranked) || (this == TaxonRank.Clade);
  }

  boolean hasALevel() {
    // Holds only while Unranked and Clade are the final two constants; everything declared before
    // Unranked counts as having a level.
    return (this.ordinal() < TaxonRank.Unranked.ordinal());
  }

  public boolean isStrictlyUnder(TaxonRank taxonRank) {
    // "Under" means a larger ordinal. Unranked and Clade therefore compare as lower than every
    // real rank, Forma included.
    return (this.ordinal() > taxonRank.ordinal());
  }

  public boolean isStrictlyHigher(TaxonRank taxonRank) {
    return (this.ordinal() < taxonRank.ordinal());
  }

  public boolean isUnderOrEqual(TaxonRank taxonRank) {
    return (this.ordinal() >= taxonRank.ordinal());
  }

  public boolean isHigherOrEqual(TaxonRank taxonRank) {
    return (this.ordinal() <= taxonRank.ordinal());
  }

  // ================================================
  /**
   * retourne le premier rang principal strictement inférieur au rang en cours
   * (Class pour Phylum)
   * 
   * @return null si ce rang est sous l'espèce
   */
  // ================================================
  public TaxonRank getHigherMainRankStrictlyUnderThisOne() {
    // Without this shortcut the walk below would return Division, the main rank declared right
    // after Phylum.
    if (this == TaxonRank.Phylum) {
      return TaxonRank.Class;
    }
    // An intermediate rank starts its search at itself, and the loop steps past it. A main rank
    // starts at the next constant so that it does not return itself. Example: Genus moves to
    // Subgenus, skips Subgenus, Section and Subsection, and lands on Species.
    int index = this.ordinal();
    if (!isIntermediate()) {
      index += 1;
    }
    // From Species onward every later constant is intermediate, so the index runs off the end.
    // This is why Species and Subspecies yield null.
    while ((index < TaxonRank.values().length) && values()[index].isIntermediate()) {
      index += 1;
    }
    // Rejects a hit below Species, so only ranks from Kingdom to Species can be returned.
    if ((index < TaxonRank.values().length) && !values()[index].isIntermediate()
        && !values()[index].isStrictlyUnder(Species)) {
      return values()[index];
    }
    return null;
  }

  // ================================================
  /**
   * return the higher main rank under this rank (including this rank)
   * 
   * @return null if the rank cannot be found above species
   */
  // ================================================
  public TaxonRank getHigherMainRankUnderThisOne() {
    // Unlike the strict variant, a main rank returns itself. Tribe skips Tribe, SubTribe,
    // GenusGroup and Supergenus and returns Genus.
    int index = this.ordinal();
    while ((index < TaxonRank.values().length) && values()[index].isIntermediate()) {
      index += 1;
    }
    if ((index < TaxonRank.values().length) && !values()[index].isIntermediate()
        && !values()[index].isStrictlyUnder(TaxonRank.Species)) {
      return values()[index];
    }
    return null;
  }

  // ================================================
  /**
   * return the closest main rank strictly above this rank
   * 
   * @return null if there is none
   */
  // ================================================
  public TaxonRank getHigherBigRank() {
    // A main rank starts one step up, and an intermediate rank starts at itself before climbing.
    // Genus climbs past Supergenus through Subfamily to Family. Class reaches Division, not
    // Phylum, because Division is declared later. Unranked and Clade climb back to Species.
    int index = this.ordinal();
    if (!isIntermediate()) {
      index -= 1;
    }
    while ((index >= 0) && values()[index].isIntermediate()) {
      index -= 1;
    }
    // Kingdom steps to index -1 and gets null.
    return (index >= 0) && !values()[index].isIntermediate() ? values()[index] : null;
  }

  // ============================================================
  /**
   * compte le nombre de nom d'un nom de taxon
   * 
   * @param name
   * @return
   */
  // ============================================================
  static int countTaxonNameParts(String name) {
    // Tokens are split on any whitespace, and name must not be null. Example: "Apium graveolens
    // var. dulce DC." counts Apium, graveolens and dulce, giving 3. The hybrid marker "x" has no
    // dot, so it counts as a part. An empty or blank name gives 0.
    name = name.trim();
    StringTokenizer st = new StringTokenizer(name);
    int count = 0;
    while (st.hasMoreTokens()) {
      String token = st.nextToken();
      /**
       * skip parenthesised parts such as "(hort. ex Link)" in
       * "Asparagus officinalis var. argenteus (hort. ex Link) G.Jess."
       **/
      if (token.startsWith("(")) {
        while (!token.endsWith(")") && st.hasMoreTokens()) token = st.nextToken();
        // Continues after the token that closed the parenthesis; a parenthesis never closed
        // swallows the rest of the name.
        continue;
      }
      /** skip abbreviations such as "var." or "DC." in "Apium graveolens var. dulce DC." **/
      if (token.endsWith(".")) {
        continue;
      }
      count++;
    }
    return count;
  }

  // ============================================================
  /**
   * renvoie vrai si le nom du taxon a exactement deux parties (espèce)
   * 
   * @param name
   * @return
   */
  // ============================================================
  static boolean isASpecies(String name) {
    // "Apium graveolens L." also counts as a species, because the author abbreviation "L." is
    // skipped.
    int count = countTaxonNameParts(name);
    return count == 2;
  }

  /**
   * Any count of three or more qualifies, so a four-part name is treated as a subspecies, as
   * autoTest checks.
   */
  static boolean isASubspecies(String name) {
    int count = countTaxonNameParts(name);
    /**
     * three parts or more, abbreviations and parenthesised parts not counted
     **/
    return count >= 3;
  }

  static boolean isASpeciesOrSubspecies(String name) {
    int count = countTaxonNameParts(name);
    // Any count of 2 or 3 qualifies; a four-part name is rejected.
    return count == 2 || count == 3;
  }

  // ============================================================
  /**
   * renvoie vrai si le taxon en cause est atteint au moins le rang espèce
   * 
   * @param name
   * @return
   */
  // ============================================================
  static boolean isSpeciesOrLower(String name) {
    int count = countTaxonNameParts(name);
    // Any name with at least two counted parts qualifies.
    return count >= 2;
  }

  // ============================================================
  /**
   * renvoie le genre à notre disposition depuis l'espèce
   * par exemple anaitatis pour anaitatis anaitium
   * 
   * @param name
   * @return
   */
  // ============================================================
  static String getGenusOutOfSpecies(String name) {
    name = name.trim();
    // Splits only on the space character and skips nothing, unlike countTaxonNameParts. "Apium
    // graveolens L." has three tokens, so it returns "".
    StringTokenizer st = new StringTokenizer(name, " ", false);
    if (st.countTokens() != 2) {
      return "";
    }
    return st.nextToken().trim();
  }

  static String getGenusOutOfSpeciesOrSubspecies(String name) {
    name = name.trim();
    StringTokenizer st = new StringTokenizer(name, " ", false);
    // The first token is returned whenever there are two or three space-separated tokens;
    // otherwise the result is "".
    int count = st.countTokens();
    if (count != 2 && count != 3) {
      return "";
    }
    return st.nextToken().trim();
  }

  // ============================================================
  /**
   * renvoie l'espèce en notre disposition depuis le nom de la sous-espèce
   * 
   * @param name
   * @return
   */
  // ============================================================
  static String getSpeciesOutOfSubspecies(String name) {
    name = name.trim();
    StringTokenizer st = new StringTokenizer(name, " ", false);
    // Needs exactly three space-separated tokens. The first two are rejoined with one space, so "
    // toto   titi      tutu" becomes "toto titi" and a four-token name gives "".
    if (st.countTokens() != 3) {
      return "";
    }
    return st.nextToken().trim() + " " +
        st.nextToken().trim();
  }

  static void assertIsASubspecies(String name) {
    if (!isASubspecies(name)) {
      // The message quotes the name as given, surrounding spaces included.
      throw new RuntimeException("Taxon: '" + name + "' si not considered as a subspecies");
    }
  }

  static void assertIsNotASubspecies(String name) {
    if (isASubspecies(name)) {
      throw new RuntimeException("Taxon: '" + name + "' si considered as a subspecies");
    }
  }

  static void assertEquals(TaxonRank received, TaxonRank expected) {
    // Compares by identity, which suffices for enum constants, and accepts null on either side.
    if (received != expected) {
      throw new RuntimeException("received different values:\n" +
          "received: " + received + "\n" +
          "expected: " + expected);
    }
  }

  /**
   * Runs self-checks on the name helpers and the rank walks. It stops with an exception at the
   * first mismatch and prints a line only when all checks pass.
   */
  public static void autoTest() {
    assertIsASubspecies(" toto   titi      tutu");
    assertIsASubspecies(" to   ti      tu  ");
    assertIsASubspecies(" t   t      t  ");
    assertIsNotASubspecies(" taaae   taeae  ");
    assertIsNotASubspecies(" taaae    ");
    // Four parts still pass, because isASubspecies accepts any count of three or more.
    assertIsASubspecies(" taaae   taaae   taaae  taaae ");

    WikiUtils.assertEquals(getSpeciesOutOfSubspecies(" toto   titi      tutu"), "toto titi");
    WikiUtils.assertEquals(getSpeciesOutOfSubspecies(" to   ti      tu  "), "to ti");
    WikiUtils.assertEquals(getSpeciesOutOfSubspecies(" a   b      c  "), "a b");
    WikiUtils.assertEquals(getSpeciesOutOfSubspecies(" taaae   taeae  "), "");
    WikiUtils.assertEquals(getSpeciesOutOfSubspecies(" taaae   "), "");

    /** higher big rank **/
    assertEquals(TaxonRank.Kingdom.getHigherBigRank(), null);
    // Genus skips all intermediate ranks up to Family.
    assertEquals(TaxonRank.Genus.getHigherBigRank(), TaxonRank.Family);
    assertEquals(TaxonRank.Suborder.getHigherBigRank(), TaxonRank.Order);

    /** higher main rank under this **/
    assertEquals(TaxonRank.Tribe.getHigherMainRankUnderThisOne(), TaxonRank.Genus);
    assertEquals(TaxonRank.Genus.getHigherMainRankUnderThisOne(), TaxonRank.Genus);
    assertEquals(TaxonRank.Species.getHigherMainRankUnderThisOne(), TaxonRank.Species);
    assertEquals(TaxonRank.Subspecies.getHigherMainRankUnderThisOne(), null);

    /** higher main rank strictly under this **/
    assertEquals(TaxonRank.Tribe.getHigherMainRankStrictlyUnderThisOne(), TaxonRank.Genus);
    assertEquals(TaxonRank.Genus.getHigherMainRankStrictlyUnderThisOne(), TaxonRank.Species);
    assertEquals(TaxonRank.Species.getHigherMainRankStrictlyUnderThisOne(), null);
    assertEquals(TaxonRank.Subspecies.getHigherMainRankStrictlyUnderThisOne(), null);

    // The smaller ordinal wins, so Genus beats Species while Family beats Genus.
    assertEquals(TaxonRank.max(TaxonRank.Genus, TaxonRank.Species), TaxonRank.Genus);
    assertEquals(TaxonRank.max(TaxonRank.Genus, TaxonRank.Family), TaxonRank.Family);

    System.out.println("TaxonRank JUnit OK");
  }

  public boolean isIntermediate() {
    return isIntermediate_;
  }

  public String getITISEnglishCapital() {
    return itisEnglish_;
  }

  public String getLatinSingularCapital() {
    return latinSingularCapital_;
  }

  public String getLatinSingularLowercase() {
    return latinSingularLowercase_;
  }

  public String getLatinPluralCapital() {
    return latinPluralCapital_;
  }

  public String getLatinPluralLowercase() {
    return latinPluralLowercase_;
  }

  public String getFrenchRankCapital() {
    return frenchRankCapital_;
  }

  public String getFrenchRankLowercase() {
    return frenchRankLowercase_;
  }

  /**
   * Returns the same lowercase French label as getFrenchRankLowercase.
   */
  public String getFrenchTaxoboxRank() {
    return this.frenchRankLowercase_;
  }

  /**
   * A null rank accepts every TaxonRank. Tribe is accepted under both Family and Genus. Any rank
   * value other than the four cases shown returns false.
   */
  boolean isCompatible(SiteThread.Rank rank) {
    if (rank == null) {
      return true;
    }
    switch (rank) {
      case Ordo:
        switch (this) {
          case Superorder:
          case Order:
          case Suborder:
          case Infraorder:
            return true;
          default:
            return false;
        }
      case Family:
        switch (this) {
          case Superfamily:
          case Family:
          case Subfamily:
          case Infrafamily:
          case Tribe:
            return true;
          default:
            return false;
        }
      case Genus:
        switch (this) {
          case Tribe:
          case Supergenus:
          case Genus:
          case Subgenus:
            return true;
          default:
            return false;
        }
      case Species:
        switch (this) {
          case Species:
          case Subspecies:
            return true;
          default:
            return false;
        }
    }
    return false;
  }

  /**
   * Covers Tribe, SubTribe, Supergenus, Genus, Subgenus, Species, Subspecies, Varietas and Forma.
   * Section, Subsection, GenusGroup, Supertribe and Subvarietas return false.
   */
  boolean canNeedItalic() {
    switch (this) {
      case Species:
      case Subspecies:
      case Varietas:
      case Forma:
      case Tribe:
      case Supergenus:
      case Genus:
      case Subgenus:
      case SubTribe:
        return true;
    }
    return false;
  }

}
