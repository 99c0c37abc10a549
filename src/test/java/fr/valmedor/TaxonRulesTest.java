package fr.valmedor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Comparator;

import org.junit.Test;

/**
 * The rules on taxa that the sources' sub-taxa and synonym lists rest on.
 */
public class TaxonRulesTest {
	/** Taxon order and the synonyms' order: equal taxa compare equal, and a taxon without author is on one side only */
	@Test
	public void taxaCompareBothWaysTheSame() {
		Taxon leo = new Taxon("Panthera leo", null, TaxonRank.Species);
		Taxon leoAgain = new Taxon("Panthera leo", null, TaxonRank.Species);
		Taxon leoWithAuthor = new Taxon("Panthera leo", "(Linnaeus, 1758)", TaxonRank.Species);
		Comparator<Taxon> synonymOrder = new TaxonListUtils.SynonymTaxonComparator();
		assertEquals(0, leo.compareTo(leoAgain));
		assertEquals(0, synonymOrder.compare(leo, leoAgain));
		// The signs must be opposite both ways even when only one taxon has an author. Otherwise
		// sorting breaks, and Java's sort may throw on a comparator that breaks its contract.
		assertEquals(-Integer.signum(leo.compareTo(leoWithAuthor)), Integer.signum(leoWithAuthor.compareTo(leo)));
		assertEquals(-Integer.signum(synonymOrder.compare(leo, leoWithAuthor)), Integer.signum(synonymOrder.compare(leoWithAuthor, leo)));
	}

	@Test
	public void aParenthesisedAuthorshipIsNotAPartOfTheName() {
		// An authority in parentheses after the binomial still leaves the name counted as a
		// species.
		assertTrue(TaxonRank.isASpecies("Panthera leo (Linnaeus, 1758)"));
	}
}
