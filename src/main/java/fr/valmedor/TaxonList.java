/*
 * Holds a level of a taxon tree: each Taxon in the list may carry its own sub-taxa as another
 * TaxonList, and most methods recurse through those sub-lists to search, count, filter, regroup or
 * sort the tree. Searches generally check every direct taxon before descending. Filtering and
 * sorting build new lists, while removeUninterestingTaxon and removeInvalid change the list in
 * place. getMinTaxonRank picks a rank cut-off by repeatedly running getTaxonCount into a reused
 * TaxonListDesc. determineTaxoboxRegnus maps known taxon names to a TAXOBOX_REGNUS through two
 * static maps that are filled on first use.
 */
package fr.valmedor;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;

public class TaxonList
    extends ArrayList<Taxon> {

   TaxonList() {
      super();
   }

   TaxonList(final int size) {
      super(size);
   }

   /**
    * Static so callers can pass a null list, as found on a taxon whose sub-taxa were set to null
    * by removeUninterestingTaxon.
    */
   public static boolean isEmpty(final TaxonList taxonList) {
      return (taxonList == null || taxonList.isEmpty());
   }

   public static enum ItalicUsage {
      ItalicAlways,
      ItalicNever,
      ItalicForGenusAndSpecies,
      ItalicDependingOnRegnum;
   }

   /**
    * Accumulator for getTaxonCount: count_ is the number of retained taxa and depth_ the deepest
    * level at which one was retained. reset lets getMinTaxonRank reuse one instance for each
    * candidate rank.
    */
   static class TaxonListDesc {
      public int depth_ = 0;
      public int count_ = 0;
      public TaxonRank minTaxonRank_;

      void reset(final TaxonRank minTaxonRank) {
         depth_ = 0;
         count_ = 0;
         minTaxonRank_ = minTaxonRank;
      }

      /**
       * A limit of zero or less disables that check; with a max depth of 3, a depth_ of 4 fails
       * while 3 passes.
       */
      public boolean matches(final Options options) {
         if (options.getSubTaxonListMaxDepth() > 0 && depth_ > options.getSubTaxonListMaxDepth()) {
            return false;
         }
         if (options.getSubTaxonListMaxSize() > 0 && count_ > options.getSubTaxonListMaxSize()) {
            return false;
         }

         return true;
      }
   }

   /**
    * Counts taxa at or above minTaxonRank, recursing with depth + 1. A taxon with no rank, or a
    * rank without a level, is counted only if its own subtree holds at least one counted taxon. A
    * ranked taxon strictly under minTaxonRank is skipped together with its whole subtree, because
    * the continue comes before the recursion.
    */
   void getTaxonCount(final int depth, final TaxonRank minTaxonRank, final TaxonListDesc taxonListDesc) {
      TaxonListDesc subTaxonListDesc;

      for (Taxon taxon : this) {
         if (taxon.getRank() == null || taxon.getRank().hasALevel() == false) {
            if (taxon.hasSubTaxa() == false) {
               continue;
            }

            // A fresh descriptor keeps this probe from adding to the caller's totals; only its
            // count_ is read.
            subTaxonListDesc = new TaxonListDesc();
            taxon.getSubTaxa().getTaxonCount(0, minTaxonRank, subTaxonListDesc);
            if (subTaxonListDesc.count_ == 0) {
               continue;
            }
         }
         else {
            if (taxon.getRank().isStrictlyUnder(minTaxonRank)) {
               continue;
            }
         }
         taxonListDesc.count_++;
         taxonListDesc.depth_ = Math.max(depth, taxonListDesc.depth_);
         if (taxon.getSubTaxa() != null) {
            // For a transparent taxon that passed the probe, its subtree is counted again here
            // into the caller's descriptor, this time with the real depth.
            taxon.getSubTaxa().getTaxonCount(depth + 1, minTaxonRank, taxonListDesc);
         }
      }
   }

   /**
    * Taxa with a null rank contribute nothing themselves, but their sub-taxa are still visited
    * when recursif is set.
    */
   TaxonRankSet getAllRanks(final boolean recursif) {
      TaxonRankSet subTaxonRanks = new TaxonRankSet();

      for (Taxon taxon : this) {
         if (taxon.getRank() != null) {
            subTaxonRanks.add(taxon.getRank());
         }
         if (recursif) {
            if (taxon.hasSubTaxa()) {
               subTaxonRanks.addAll(taxon.getSubTaxa().getAllRanks(true));
            }
         }
      }
      return subTaxonRanks;
   }

   /**
    * Returns a new list starting at the first case-insensitive name match; an empty list if
    * nothing matches. With removeMatchingTaxon, every later taxon with that name is dropped too:
    * [A, B, C, B] with name B gives [C].
    */
   TaxonList removeTaxonBeforeName(final String taxonName, final boolean removeMatchingTaxon) {
      TaxonList newTaxonList = new TaxonList(size());
      boolean found = false;

      for (Taxon taxon : this) {
         if (taxon.getName().equalsIgnoreCase(taxonName)) {
            found = true;
            if (removeMatchingTaxon) {
               continue;
            }
         }
         if (found) {
            newTaxonList.add(taxon);
         }
      }
      return newTaxonList;
   }

   /**
    * Same as removeTaxonBeforeName but compares ranks by identity: [Family, Genus, Species] cut at
    * Genus without removal gives [Genus, Species].
    */
   TaxonList removeTaxonBeforeRank(final TaxonRank taxonRank, final boolean removeMatchingTaxon) {
      TaxonList newTaxonList = new TaxonList(size());
      boolean found = false;

      for (Taxon taxon : this) {
         if (taxon.getRank() == taxonRank) {
            found = true;
            if (removeMatchingTaxon) {
               continue;
            }
         }
         if (found) {
            newTaxonList.add(taxon);
         }
      }
      return newTaxonList;
   }

   void setFrenchAndCommonsNames(final HashMap<String, String> commonsNameByTaxonNameMap, final HashMap<String, String> francePageByTaxonNameMap) {
      for (Taxon taxon : this) {
         taxon.setFrenchAndCommonsNames(commonsNameByTaxonNameMap, francePageByTaxonNameMap);
      }
   }

   /**
    * All direct taxa are compared, case-insensitively, before any sub-list is searched, so a
    * shallow match wins over a deeper one.
    */
   Taxon findTaxonByName(final String taxonName, final boolean recursif) {
      Taxon foundTaxon;

      for (Taxon taxon : this) {
         if (taxon.getName().equalsIgnoreCase(taxonName)) {
            return taxon;
         }
      }
      if (recursif) {
         for (Taxon taxon : this) {
            if (taxon.hasSubTaxa()) {
               if ((foundTaxon = taxon.getSubTaxa().findTaxonByName(taxonName, true)) != null) {
                  return foundTaxon;
               }
            }
         }
      }
      return null;
   }

   /**
    * Name and author must both match case-insensitively; the author of each scanned taxon is
    * dereferenced, so it must be non-null.
    */
   Taxon findTaxonByNameAndAuthor(final Taxon taxonToSearch, final boolean recursif) {
      Taxon foundTaxon;

      for (Taxon taxon : this) {
         if (taxon.getName().equalsIgnoreCase(taxonToSearch.getName()) &&
             taxon.getAuthor().equalsIgnoreCase(taxonToSearch.getAuthor())) {
            return taxon;
         }
      }
      if (recursif) {
         for (Taxon taxon : this) {
            if (taxon.hasSubTaxa()) {
               if ((foundTaxon = taxon.getSubTaxa().findTaxonByNameAndAuthor(taxonToSearch, true)) != null) {
                  return foundTaxon;
               }
            }
         }
      }
      return null;
   }

   /**
    * Matches are appended to taxonList, which is created only on the first match, so null comes
    * back when nothing matches at any level.
    */
   TaxonList collectTaxonByName(final String taxonName, final boolean recursif, TaxonList taxonList, final String[] infraspeciesComplementsToSuppress) {
      String name;

      for (Taxon taxon : this) {
         name = taxon.getName();
         if (name.equalsIgnoreCase(taxonName)) {
            if (taxonList == null) {
               taxonList = new TaxonList();
            }
            taxonList.add(taxon);
         }
         else if (name.contains(" ") && taxonName.contains(" ")) {
            for (String infraspeciesComplementToSuppress : infraspeciesComplementsToSuppress) {
               name = name.replace(infraspeciesComplementToSuppress, "");
            }
            // A single replace pass turns a run of three spaces into two, so only the double space
            // left by one removal is collapsed.
            name = name.trim().replace("  ", " ");
            if (name.equalsIgnoreCase(taxonName)) {
               if (taxonList == null) {
                  taxonList = new TaxonList();
               }
               taxonList.add(taxon);
            }
         }
      }
      if (recursif) {
         for (Taxon taxon : this) {
            if (taxon.hasSubTaxa()) {
               // The result is reassigned because a deeper call may create the list when none
               // existed yet.
               taxonList = taxon.getSubTaxa().collectTaxonByName(taxonName, true, taxonList, infraspeciesComplementsToSuppress);
            }
         }
      }
      return taxonList;
   }

   Taxon findTaxonByRank(final TaxonRank taxonRank) {
      for (Taxon taxon : this) {
         if (taxon.getRank() == taxonRank) {
            return taxon;
         }
      }
      return null;
   }

   Taxon findTaxonByRank(final TaxonRankSet taxonRankset) {
      for (Taxon taxon : this) {
         if (taxonRankset.contains(taxon.getRank())) {
            return taxon;
         }
      }
      return null;
   }

   /**
    * Every taxon must have a non-null rank, since getRank is dereferenced directly.
    */
   Taxon findTaxonIntermediate() {
      for (Taxon taxon : this) {
         if (taxon.getRank().isIntermediate()) {
            return taxon;
         }
      }
      return null;
   }

   /**
    * Always recursive: the synonyms of all direct taxa are scanned before any sub-list, and the
    * matching synonym itself is returned.
    */
   Taxon findSynByName(final String taxonName) {
      Taxon foundTaxon;

      for (Taxon taxon : this) {
         if (taxon.getSynonyms() != null) {
            for (Taxon syn : taxon.getSynonyms()) {
               if (syn.getName().equalsIgnoreCase(taxonName)) {
                  return syn;
               }
            }
         }
      }
      for (Taxon taxon : this) {
         if (taxon.hasSubTaxa()) {
            if ((foundTaxon = taxon.getSubTaxa().findSynByName(taxonName)) != null) {
               return foundTaxon;
            }
         }
      }
      return null;
   }

   boolean containsValidTaxon() {
      for (Taxon taxon : this) {
         if (taxon.isValid()) {
            return true;
         }
      }
      return false;
   }

   /**
    * Builds a new list of the valid taxa and leaves this list unchanged, unlike removeInvalid.
    */
   TaxonList suppressInvalidTaxa() {
      TaxonList taxonList = new TaxonList(size());

      for (Taxon taxon : this) {
         if (taxon.isValid()) {
            taxonList.add(taxon);
         }
      }
      return taxonList;
   }

   Taxon getFirstValidTaxon() {
      for (Taxon taxon : this) {
         if (taxon.isValid()) {
            return taxon;
         }
      }
      return null;
   }

   /**
    * Needs a strict majority of names containing "virus", ignoring case: two of four gives false,
    * and so does an empty list.
    */
   boolean involvesVirus() {
      int nonVirusCount = 0, virusCount = 0;

      for (Taxon taxon : this) {
         if (StringUtils.containsIgnoreCase(taxon.getName(), "virus")) {
            virusCount++;
         }
         else {
            nonVirusCount++;
         }
      }
      return (virusCount > nonVirusCount);
   }

   String toString(final int spaces) {
      StringBuilder sb = new StringBuilder();

      for (Taxon taxon : this) {
         sb.append(taxon.toString(spaces));
      }
      return sb.toString();
   }

   /**
    * If both the depth and size limits are disabled, the configured rank is used as is. Otherwise
    * ranks are tried from the configured one towards higher ranks (lower ordinals), and the first
    * whose count fits the limits is returned. If the configured rank yields 50 taxa against a size
    * limit of 20 and the next rank up yields 12, that next rank is returned.
    */
   TaxonRank getMinTaxonRank(final Options options) {
      if (options.getSubTaxonListMaxDepth() <= 0 && options.getSubTaxonListMaxSize() <= 0) {
         return options.getSubTaxonListMinRank();
      }

      TaxonListDesc taxonListDesc = new TaxonListDesc();
      TaxonRank lastTaxonRank = null;
      TaxonRank minTaxonRank;

      // The loop stops before ordinal 0, so that rank is never tested here; if every tested rank
      // exceeds the limits, Kingdom is returned.
      for (int index = options.getSubTaxonListMinRank().ordinal(); index > 0; index--) {
         minTaxonRank = TaxonRank.values()[index];
         taxonListDesc.reset(minTaxonRank);
         // Top-level taxa count as depth 1 when compared with the depth limit.
         getTaxonCount(1, minTaxonRank, taxonListDesc);
         // A rank that retains nothing ends the search: the previous rank, which had taxa but
         // broke a limit, is preferred.
         if (taxonListDesc.count_ <= 0) {
            if (lastTaxonRank == null) {
               // Only reached when the configured rank itself retains nothing: ranks below it are
               // tried in turn and the first one retaining a taxon is returned.
               for (index = options.getSubTaxonListMinRank().ordinal() + 1; index <= TaxonRank.lowestRank.ordinal(); index++) {
                  minTaxonRank = TaxonRank.values()[index];
                  taxonListDesc.reset(minTaxonRank);
                  getTaxonCount(1, minTaxonRank, taxonListDesc);
                  if (taxonListDesc.count_ > 0) {
                     return minTaxonRank;
                  }
               }
               return TaxonRank.Kingdom;
            }
            return lastTaxonRank;
         }
         if (taxonListDesc.matches(options)) {
            return minTaxonRank;
         }
         lastTaxonRank = minTaxonRank;
      }
      return TaxonRank.Kingdom;
   }

   /**
    * Returns the highest levelled rank in the list, or null if none. A taxon without a levelled
    * rank contributes the highest rank found in its subtree; subtrees of levelled taxa are not
    * consulted.
    */
   TaxonRank getHigherRank() {
      TaxonRank higherRank = null;

      for (Taxon taxon : this) {
         TaxonRank currentRank = null;
         if (taxon.getRank() != null) {
            if (taxon.getRank().hasALevel()) {
               currentRank = taxon.getRank();
            }
         }
         if (currentRank == null) {
            if (taxon.hasSubTaxa()) {
               currentRank = taxon.getSubTaxa().getHigherRank();
            }
         }
         if (currentRank == null) {
            continue;
         }

         if (higherRank == null) {
            higherRank = currentRank;
         }
         else if (higherRank.isStrictlyUnder(currentRank)) {
            higherRank = currentRank;
         }
      }
      return higherRank;
   }

   /**
    * Every taxon must have a non-null rank, since getRank is dereferenced directly.
    */
   public int getIntermediateCount() {
      int count = 0;
      for (Taxon taxon : this) {
         if (taxon.getRank().isIntermediate()) {
            count++;
         }
      }
      return count;
   }

   public boolean someTaxaHaveSubTaxa() {
      for (Taxon taxon : this) {
         if (taxon.hasSubTaxa()) {
            return true;
         }
      }
      return false;
   }

   /**
    * Taxa without a rank are ignored here, whereas involvesDifferentRanks counts them as Unranked:
    * for [a Genus, an unranked taxon] this gives false and that gives true.
    */
   public boolean involvesDifferentRealRanks() {
      TaxonRank taxonRank = null;
      for (Taxon taxon : this) {
         if (taxon.hasRank() == false) {
            continue;
         }
         if (taxonRank == null) {
            taxonRank = taxon.getRank();
         }
         else if (taxonRank != taxon.getRank()) {
            return true;
         }
      }
      return false;
   }
   
   public boolean involvesDifferentRanks() {
      TaxonRank taxonRank = null;
      TaxonRank currentTaxonRank;

      for (Taxon taxon : this) {
         currentTaxonRank = taxon.hasRank() ? taxon.getRank() : TaxonRank.Unranked;
         if (taxonRank == null) {
            taxonRank = currentTaxonRank;
         }
         else if (taxonRank != currentTaxonRank) {
            return true;
         }
      }
      return false;
   }

   /**
    * Sorts a copy by natural order or by the comparator, sorts each taxon's sub-taxa recursively,
    * then merges neighbours. When mergeIfPossible yields a taxon, it replaces the previous entry
    * and becomes the new previous, so a run of three mergeable taxa collapses into one. Only
    * adjacent taxa are merged, so the sort must put mergeable taxa next to each other.
    */
   TaxonList sort(final boolean mergeDifferentAuthors, final Comparator<Taxon> comparator) {
      Taxon[] taxonTab = toArray(new Taxon[size()]);
      if (comparator == null) {
         Arrays.sort(taxonTab);
      }
      else {
         Arrays.sort(taxonTab, comparator);
      }

      TaxonList newArrayList = new TaxonList(taxonTab.length);
      Taxon previousTaxon = null;
      
      for (Taxon taxon : taxonTab) {
         taxon.sortSubTaxa(mergeDifferentAuthors, comparator);
         if (previousTaxon != null) {
            Taxon mergedTaxon = taxon.mergeIfPossible(previousTaxon, mergeDifferentAuthors);
            if (mergedTaxon != null) {
               newArrayList.remove(newArrayList.size() - 1);
               taxon = mergedTaxon;
            }
         }
         newArrayList.add(taxon);
         previousTaxon = taxon;
      }
      return newArrayList;
   }

   TaxonList sort() {
      return sort(false, null);
   }

   TaxonList suppressSubgenus() {
      boolean suppressed = false;
      for (Taxon taxon : this) {
         // The non-short-circuit |= makes every taxon process its subgenus, not just those up to
         // the first change.
         suppressed |= taxon.suppressSubgenus();
      }
      // Changed names may change the order and allow new merges, so the list is re-sorted;
      // otherwise this same list is returned.
      if (suppressed) {
         return sort();
      }
      return this;
   }

   /**
    * A matching taxon's subtree is not searched, so taxa of the same rank nested under a match are
    * not collected.
    */
   TaxonList collect(final TaxonRank searchedRank, final boolean recursif) {
      TaxonList resultTaxonList = new TaxonList();

      for (Taxon taxon : this) {
         if (taxon.getRank() == searchedRank) {
            resultTaxonList.add(taxon);
         }
         else if (recursif) {
            if (taxon.hasSubTaxa()) {
               resultTaxonList.addAll(taxon.getSubTaxa().collect(searchedRank, recursif));
            }
         }
      }
      return resultTaxonList;
   }

   /**
    * True only for taxa without a rank whose name starts with "unclassified " or ends with "
    * incertae sedis", ignoring case.
    */
   private boolean isUnrankedUnclassifiedOrIncertaeSedis(final Taxon taxon) {
      if (taxon.hasRank() == false
          && (StringUtils.startsWithIgnoreCase(taxon.getName(), "unclassified ", 0)
              || StringUtils.endsWithIgnoreCase(taxon.getName(), " incertae sedis"))) {
         return true;
      }
      return false;
   }

   /**
    * Placeholder taxa receive the rank shared by all other taxa: [Genus X, Genus Y, "unclassified
    * X"] sets the placeholder to Genus. Any disagreement between the other ranks returns without
    * changing anything.
    */
   void propagateRankToUnclassifiedAndIncertaeSedis() {
      TaxonRank taxonRank = null;
      TaxonRank currentTaxonRank;
      boolean somethingToPatch = false;

      for (Taxon taxon : this) {
         if (isUnrankedUnclassifiedOrIncertaeSedis(taxon)) {
            somethingToPatch = true;
            continue;
         }
         currentTaxonRank = taxon.getRank();
         if (taxonRank == null) {
            taxonRank = currentTaxonRank;
         }
         else if (currentTaxonRank != taxonRank) {
            return;
         }
      }
      if (somethingToPatch && taxonRank != null) {
         for (Taxon taxon : this) {
            if (isUnrankedUnclassifiedOrIncertaeSedis(taxon)) {
               taxon.setRank(taxonRank);
            }
         }
      }
   }

   void detectRankFromTaxonName(final TaxonRank defaultTaxonRank, final Boolean italic) {
      for (Taxon taxon : this) {
         taxon.detectRankFromTaxonName(defaultTaxonRank, italic);
      }
   }

   /**
    * Only consecutive species with the same genus name share a new Genus taxon, so the list should
    * be sorted first. Non-adjacent species of one genus produce two genus entries. The species
    * objects themselves become the sub-taxa of the new genera.
    */
   TaxonList regroupSpeciesInGenera() {
      TaxonList generaList = new TaxonList();
      Taxon lastGenus = null;

      for (Taxon species : this) {
         String genusName = species.getGenusName();
         if (lastGenus == null || lastGenus.getName().equalsIgnoreCase(genusName) == false) {
            lastGenus = new Taxon(genusName, "", TaxonRank.Genus);
            generaList.add(lastGenus);
         }
         lastGenus.addSubTaxon(species);
      }
      return generaList;
   }

   /**
    * A taxon of the requested rank counts as one, and its descendants are not examined; other taxa
    * delegate to their own count.
    */
   int getSubTaxaCount(final TaxonRank taxonRank) {
      int count = 0;

      for (Taxon taxon : this) {
         if (taxon.getRank() == taxonRank) {
            count++;
         }
         else {
            count += taxon.getSubTaxaCount(taxonRank);
         }
      }
      return count;
   }

   TaxonList clone(final boolean deepClone) {
      TaxonList taxonList = new TaxonList(this.size());

      for (Taxon taxon : this) {
         Taxon newTaxon = taxon.clone(deepClone);
         taxonList.add(newTaxon);
      }
      return taxonList;
   }

   /**
    * Children are pruned before their parent is tested, and a sub-list left empty is replaced by
    * null. After a removal, index is decremented so the element that shifted into this slot is
    * still checked.
    */
   void removeUninterestingTaxon() {
      for (int index = 0; index < size(); index++) {
         Taxon taxon = get(index);
         if (taxon.getSubTaxa() != null) {
            taxon.getSubTaxa().removeUninterestingTaxon();
            if (taxon.getSubTaxa().size() == 0) {
               taxon.setSubTaxa(null);
            }
         }
         if (taxon.isUninterestingTaxon()) {
            remove(index);
            index--;
         }
      }
   }

   /**
    * In place; the same index step-back as removeUninterestingTaxon keeps shifted elements from
    * being skipped.
    */
   void removeInvalid() {
      for (int index = 0; index < size(); index++) {
         Taxon taxon = get(index);
         if (!taxon.isValid()) {
            remove(index);
            index--;
         }
      }
   }

   void addGenusNameToSubgenus() {
      for (Taxon taxon : this) {
         taxon.addGenusNameToSubgenus();
      }
   }

   static enum TAXOBOX_REGNUS {
      animal,
      champignon,
      algue,
      végétal,
      bactérie,
      protiste,
      archaea,
      virus,
      unknown;

      /**
       * Plants, algae, fungi and unknown use ItalicAlways; every other kingdom uses
       * ItalicForGenusAndSpecies.
       */
      boolean requiresOnlyItalic() {
         return (this == TAXOBOX_REGNUS.végétal ||
                 this == TAXOBOX_REGNUS.algue ||
                 this == TAXOBOX_REGNUS.champignon ||
                 this == TAXOBOX_REGNUS.unknown);
      }

      ItalicUsage getItalicUsage() {
         return requiresOnlyItalic() ? ItalicUsage.ItalicAlways : ItalicUsage.ItalicForGenusAndSpecies;
      }
   }

   /**
    * Keys are lower-case names. The second map is consulted only after the first map finds
    * nothing, so first-map names take priority. Both maps are shared by all lists.
    */
   final static HashMap<String, TAXOBOX_REGNUS> regnusByTaxonName_ = new HashMap<>();
   final static HashMap<String, TAXOBOX_REGNUS> regnusByTaxonName2_ = new HashMap<>();

   private static void fillRegnusByTaxonName() {
      // The emptiness check makes the fill run only once, on the first call of either
      // determineTaxoboxRegnus.
      if (regnusByTaxonName_.isEmpty()) {
         regnusByTaxonName_.put("chlorokybophyceae", TAXOBOX_REGNUS.algue);
         regnusByTaxonName_.put("klebsormidiophyceae", TAXOBOX_REGNUS.algue);
         regnusByTaxonName_.put("mesostigmatophyceae", TAXOBOX_REGNUS.algue);
         regnusByTaxonName_.put("phaeothamniophyceae", TAXOBOX_REGNUS.algue);
         regnusByTaxonName_.put("chlorarachniophyceae", TAXOBOX_REGNUS.algue);
         regnusByTaxonName_.put("euglenida", TAXOBOX_REGNUS.algue);
         regnusByTaxonName_.put("rhodophyta", TAXOBOX_REGNUS.algue);
         regnusByTaxonName_.put("haptophyceae", TAXOBOX_REGNUS.algue);
         regnusByTaxonName_.put("cryptophyta", TAXOBOX_REGNUS.algue);
         regnusByTaxonName_.put("dinophyceae", TAXOBOX_REGNUS.algue);
         regnusByTaxonName_.put("chlorophyta", TAXOBOX_REGNUS.algue);
         regnusByTaxonName_.put("chrysophyceae", TAXOBOX_REGNUS.algue);
         regnusByTaxonName_.put("bacillariophyta", TAXOBOX_REGNUS.algue);
         regnusByTaxonName_.put("xanthophyceae", TAXOBOX_REGNUS.algue);
         regnusByTaxonName_.put("phaeophyceae", TAXOBOX_REGNUS.algue);
         regnusByTaxonName_.put("glaucocystophyceae", TAXOBOX_REGNUS.algue);
         regnusByTaxonName_.put("eustigmatophyceae", TAXOBOX_REGNUS.algue);
         regnusByTaxonName_.put("raphidophyceae", TAXOBOX_REGNUS.algue);
         regnusByTaxonName_.put("dictyochophyceae", TAXOBOX_REGNUS.algue);
         regnusByTaxonName_.put("coleochaetophyceae", TAXOBOX_REGNUS.algue);
         regnusByTaxonName_.put("charophyceae", TAXOBOX_REGNUS.algue);
         regnusByTaxonName_.put("chromista", TAXOBOX_REGNUS.algue);

         regnusByTaxonName_.put("archaea", TAXOBOX_REGNUS.archaea);

         regnusByTaxonName_.put("metazoa", TAXOBOX_REGNUS.animal);
         regnusByTaxonName_.put("animalia", TAXOBOX_REGNUS.animal);

         regnusByTaxonName_.put("fungi", TAXOBOX_REGNUS.champignon);

         regnusByTaxonName_.put("monera", TAXOBOX_REGNUS.bactérie);
         regnusByTaxonName_.put("bacteria", TAXOBOX_REGNUS.bactérie);

         regnusByTaxonName_.put("protozoa", TAXOBOX_REGNUS.protiste);

         regnusByTaxonName_.put("viruses", TAXOBOX_REGNUS.virus);

         regnusByTaxonName2_.put("embryophyta", TAXOBOX_REGNUS.végétal);
         regnusByTaxonName2_.put("plantae", TAXOBOX_REGNUS.végétal);
         regnusByTaxonName2_.put("angiospermes", TAXOBOX_REGNUS.végétal);
         regnusByTaxonName2_.put("equisetopsida", TAXOBOX_REGNUS.végétal);
      }
   }

   /**
    * Names are lower-cased before lookup. A first-map match anywhere in the list wins over a
    * second-map match, even if the second-map taxon appears earlier; unknown is returned when
    * nothing matches.
    */
   public TAXOBOX_REGNUS determineTaxoboxRegnus() {
      fillRegnusByTaxonName();
      TAXOBOX_REGNUS regnus;
      for (Taxon taxon : this) {
         regnus = regnusByTaxonName_.get(taxon.getName().toLowerCase());
         if (regnus != null) {
            return regnus;
         }
      }
      for (Taxon taxon : this) {
         regnus = regnusByTaxonName2_.get(taxon.getName().toLowerCase());
         if (regnus != null) {
            return regnus;
         }
      }
      return TAXOBOX_REGNUS.unknown;
   }

   /**
    * Looks for a key wrapped in ">" and "<", ignoring case, so it must be the whole text between
    * two tags. HashMap order is unspecified, so when several keys of one map occur, which one wins
    * is not defined. Returns null rather than unknown when nothing matches.
    */
   public static TAXOBOX_REGNUS determineTaxoboxRegnus(final String classification) {
      fillRegnusByTaxonName();
      for (Map.Entry<String, TAXOBOX_REGNUS> entry : regnusByTaxonName_.entrySet()) {
         if (StringUtils.indexOf(classification, ">" + entry.getKey() + "<", StringUtils.CASE.INSENSITIVE) >= 0) {
            return entry.getValue();
         }
      }
      for (Map.Entry<String, TAXOBOX_REGNUS> entry : regnusByTaxonName2_.entrySet()) {
         if (StringUtils.indexOf(classification, ">" + entry.getKey() + "<", StringUtils.CASE.INSENSITIVE) >= 0) {
            return entry.getValue();
         }
      }
      return null;
   }
}
