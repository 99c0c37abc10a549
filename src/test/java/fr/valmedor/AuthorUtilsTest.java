/*
 * Checks the three author formatters of AuthorUtils: France taxobox decoration from input and
 * expected pairs, the Commons Taxonavigation form, and whitespace and entity cleanup.
 */
package fr.valmedor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

public class AuthorUtilsTest {
	/**
	 * Names split at ( ) & , and at years, "ex" stays plain, a missing year appends ", {{date à
	 * préciser}}", and "C.Agardh 1823" keeps its space since no comma comes before the year.
	 */
	private static final String[][] taxoboxPairs_ = {
			{ "Linnaeus", "[[Carl von Linné|Linnaeus]], {{date à préciser}}" },
			{ "(Linnaeus, 1758)", "([[Carl von Linné|Linnaeus]], [[1758]])" },
			{ "C.Agardh", "{{auteur|[[C.Agardh]]}}, {{date à préciser}}" },
			{ "C.Agardh 1823", "{{auteur|[[C.Agardh]]}} [[1823]]" },
			{ "Bleeker, 1862", "{{auteur|[[Bleeker]]}}, [[1862]]" },
			{ "(Klunzinger, 1871)", "({{auteur|[[Klunzinger]]}}, [[1871]])" },
			{ "Nakamura ex P.-E.Lim & H.Kawai",
					"{{auteur|[[Nakamura]]}} ex {{auteur|[[P.-E.Lim]]}} & {{auteur|[[H.Kawai]]}}, {{date à préciser}}" },
			{ "(Philippi) Cabioch & M.L.Mendoza",
					"({{auteur|[[Philippi]]}}) {{auteur|[[Cabioch]]}} & {{auteur|[[M.L.Mendoza]]}}, {{date à préciser}}" },
			{ "(Setchell & N.L.Gardner) Gabrielson, Lindstrom & O'Kelly",
					"({{auteur|[[Setchell]]}} & {{auteur|[[N.L.Gardner]]}}) {{auteur|[[Gabrielson]]}}, {{auteur|[[Lindstrom]]}} & {{auteur|[[O'Kelly]]}}, {{date à préciser}}" }, };

	@Test
	public void taxoboxFranceDecoratesNamesAndYears() {
		for (String[] pair : taxoboxPairs_) {
			assertEquals(pair[1], AuthorUtils.decorateAuthorTaxoboxFrance(pair[0]));
		}
	}

	@Test
	public void taxonavigationCommonsLinksOnlyLinnaeus() {
		// A null author gives "" here, whereas cleanAuthor keeps null.
		assertEquals("", AuthorUtils.decorateAuthorTaxonavigationCommons(null));
		assertEquals("([[Carl von Linné|Linnaeus]], 1758)", AuthorUtils.decorateAuthorTaxonavigationCommons("(Linnaeus, 1758)"));
		assertEquals("C.Agardh 1823", AuthorUtils.decorateAuthorTaxonavigationCommons("C.Agardh 1823"));
	}

	@Test
	public void cleanAuthorFoldsSpacesAndEntities() {
		assertNull(AuthorUtils.cleanAuthor(null));
		// &nbsp; and &amp; become a space and '&', then runs of whitespace fold into one space and
		// the ends are trimmed.
		assertEquals("Setchell & N.L.Gardner", AuthorUtils.cleanAuthor("  Setchell&nbsp; &amp;\n N.L.Gardner "));
	}
}
