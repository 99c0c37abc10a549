package fr.valmedor;

import static fr.valmedor.StandInSearch.assertContains;
import static fr.valmedor.StandInSearch.assertSearch;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import org.junit.Test;

/**
 * The Wikimedia sites and the APG III classification through the stand-in.
 */
public class WikiSitesTest {
	@Test
	public void autresProjetsInterwikisAndVernacularNames() throws Exception {
		assertSearch("Panthera leo", "== Liens externes ==\n{{Autres projets\n|commons=Category:Panthera leo\n|wikispecies=Panthera leo\n}}",
				"{{wikispecies|Panthera leo}}", "{{VN\n|de=Löwe\n|en=Lion\n|es=León\n|fr=Lion\n|it=Leone\n|pt=Leão\n}}",
				"[[de:Löwe]]\n[[en:Lion]]\n[[es:León]]\n[[fr:Panthera leo]]\n[[it:Leone]]\n[[pt:Leão]]\n[[simple:Lion]]");
		// Felis leo is the name asked for, yet the links point to Panthera leo, so the expected
		// fields add commons titre and wikispecies titre naming the page shown.
		assertSearch("Felis leo", "|commons=Category:Panthera leo\n|commons titre=Panthera leo\n|wikispecies=Panthera leo\n|wikispecies titre=Panthera leo");
	}

	@Test
	public void apgIIIGivesTheTaxoboxAndSubTaxaOfOrdersAndFamilies() throws Exception {
		assertSearch("Rosales", "{{Taxobox début | végétal | ''Rosales'' | | | classification=APGIII }}\n{{Taxobox | clade | Angiospermes }}\n"
				+ "{{Taxobox | clade | Dicotylédones vraies }}\n{{Taxobox | clade | Noyau des Dicotylédones vraies | <small>Noyau des Dicotylédones vraies</small> }}\n"
				+ "{{Taxobox | clade | Rosidées }}\n{{Taxobox | clade | Fabidées }}\n{{Taxobox taxon | végétal | ordre | Rosales | }}",
				"Selon {{Bioref|APGIII|", "* famille ''[[Rosaceae]]''\n* famille ''[[Ulmaceae]]''\n* famille ''[[Moraceae]]''",
				"* {{Taxa|familiae|Rosaceae|Ulmaceae|Moraceae|source=");
		// Unlike Rosales, only the taxobox is expected here, with a clade shown by its liens text
		// instead of a name, and no list of sub-taxa.
		assertSearch("Ceratophyllaceae", "{{Taxobox début | végétal | ''Ceratophyllaceae'' | | | classification=APGIII }}\n{{Taxobox | clade | Angiospermes }}\n"
				+ "{{Taxobox | clade | liens=Clade probable frère<br/>de [[Dicotylédones vraies]] }}\n{{Taxobox | ordre | Ceratophyllales }}\n"
				+ "{{Taxobox taxon | végétal | famille | Ceratophyllaceae | }}");
	}

	@Test
	public void aNameNotInTheTableGetsNoOtherProjectNorVernacularName() throws Exception {
		StandInSearch search = new StandInSearch("Zyxwvutaceae", SiteThread.TYPE.PLANT, SiteThread.Rank.Family);
		assertNull(search.fr());
		assertEquals("{{VN}}\n", search.commons());
		assertContains(search.failures_, "AutresProjets commons(Zyxwvutaceae): ");
		assertContains(search.failures_, "AutresProjets species(Zyxwvutaceae): ");
		// Not finding the name must record no APGIII failure, while each of the two AutresProjets
		// lookups above records one.
		assertFalse(search.failures_.contains("APGIII("));
	}
}
