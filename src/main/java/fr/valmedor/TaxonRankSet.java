/*
 * Groups distinct taxon ranks and answers whether they can be split, whether any is intermediate,
 * and which rank is highest.
 */
package fr.valmedor;

import java.util.HashSet;

public class TaxonRankSet extends HashSet<TaxonRank> {
  /**
   * True only for two or three ranks that all have a level.
   */
  public boolean taxonRanksCanBeSplitted() {
    if (this.size() <= 1) {
      return false;
    }
    if (this.size() > 3) {
      return false;
    }
    for (TaxonRank taxonRank : this) {
      if (taxonRank.hasNoLevel()) {
        return false;
      }
    }
    return true;
  }

  public boolean containsIntermediate() {
    for (TaxonRank taxonRank : this) {
      if (taxonRank.isIntermediate()) {
        return true;
      }
    }
    return false;
  }

  /**
   * Returns null when the set is empty.
   */
  public TaxonRank getMaxRank() {
    TaxonRank max = null;
    for (TaxonRank taxonRank : this) {
      if (max == null) {
        max = taxonRank;
      } else {
        max = TaxonRank.max(max, taxonRank);
      }
    }
    return max;
  }
}
