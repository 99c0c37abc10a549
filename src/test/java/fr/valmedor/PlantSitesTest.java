/*
 * Each case searches one name with assertSearch, which fails on the first expected line missing
 * from the joined fr.wikipedia and Commons text. Synonyms of algae, plants and fungi must show
 * their accepted name, and families and genera must list their sub-taxa.
 */
package fr.valmedor;

import static fr.valmedor.StandInSearch.assertSearch;

import org.junit.Test;

/**
 * The search job through the stand-in of AlgaeBase, Tela Botanica, GRIN, Kew, APWebsite, DELTA and MycoBank.
 */
public class PlantSitesTest {
	@Test
	public void anAlgaGetsItsTaxoboxAndTaxonavigation() throws Exception {
		// The synonym Enteromorpha intestinalis must get the taxobox of its accepted name, Ulva
		// intestinalis, with the full AlgaeBase classification and an undated author.
		assertSearch("Enteromorpha intestinalis", "{{Taxobox début | algue | ''Ulva intestinalis'' | | | classification=AlgaeBASE }}\n{{Taxobox | règne | Plantae }}\n"
				+ "{{Taxobox | embranchement | Chlorophyta }}\n{{Taxobox | classe | Ulvophyceae }}\n{{Taxobox | ordre | Ulvales }}\n{{Taxobox | famille | Ulvaceae }}\n"
				+ "{{Taxobox | genre | Ulva }}\n{{Taxobox taxon | algue | espèce | Ulva intestinalis | [[Carl von Linné|Linnaeus]], {{date à préciser}}",
				"* {{AlgaeBASE espèce|512|''Enteromorpha intestinalis'' (Linnaeus) Nees|nv|consulté le=", "* {{AlgaeBASE species|301|Ulva intestinalis|Linnaeus }}",
				"Genus|Ulva|\nSpecies|Ulva intestinalis|\nauthority=[[Carl von Linné|Linnaeus]]}}");
		// A genus synonym gives two AlgaeBase lines: the synonym marked nv, and the accepted
		// genus.
		assertSearch("Enteromorpha", "* {{AlgaeBASE genre|41|''Enteromorpha'' Link, 1820|nv|consulté le=", "* {{AlgaeBASE genre|43|''Ulva'' Linnaeus, 1753|consulté le=");
		assertSearch("Ulvales", "* {{AlgaeBASE|4399|''Ulvales''|ordre|consulté le=", "Selon {{Bioref|AlgaeBASE|", "* famille ''[[Ulvaceae]]''");
	}

	@Test
	public void plantsGetTheirReferencesSynonymsAndSubTaxa() throws Exception {
		// An accepted species gets the GRIN, Kew and three Tela Botanica references, and GRIN's
		// synonym is listed with its Bioref.
		assertSearch("Rosa canina", "* {{GRIN espèce|32112|''Rosa canina''  L.|consulté le=", "* {{Kew liste|Rosa canina|''Rosa canina''  L. (1753)|consulté le=",
				"* {{Tela-antilles|3941|''Rosa canina''  L.|consulté le=", "* {{Tela-métro|56447|''Rosa canina''  L.|consulté le=",
				"* {{Tela-réunion|20149|''Rosa canina''  L.|consulté le=", "* ''Rosa lutetiana'' <small>Léman</small>{{Bioref|GRIN espèce|");
		// For a synonym, GRIN's accepted name is listed as preferred by GRIN.
		assertSearch("Rosa lutetiana", "* {{GRIN espèce|32187|''Rosa lutetiana''  Léman (Nom accepté: ''Rosa canina''  L.)|nv|consulté le=",
				"* {{Kew liste|Rosa lutetiana|''Rosa lutetiana''  Léman (1818) (Nom accepté: ''Rosa canina''  L. (1753))|nv|consulté le=",
				"* ''Rosa canina'' <small>L.</small> (préféré par GRIN){{Bioref|GRIN espèce|");
		assertSearch("Rosa", "* {{Kew liste|Rosa|''Rosa''  L. (1753)|consulté le=", "* ''[[Rosa canina]]'' L.\n* ''[[Rosa gallica]]'' L.", "* {{Tela-métro|100376|''Rosa''|consulté le=");
		// DELTA adds 'see also' links to related family pages, and APWebsite adds a link to its
		// genera.
		assertSearch("Rosaceae", "* {{APWebsite famille|rosales|Rosaceae|genres=APWebsite|consulté le=", "* {{Delta-angio|rosaceae|''Rosaceae''  Juss.|consulté le=",
				"Selon {{Bioref|Delta-angio|", "* genre ''[[Prunus]]''\n* genre ''[[Rosa]]''", "* {{Genera|Rosa|Prunus|source=",
				"* {{Tela-réunion|20147|''Rosaceae''|consulté le=",
				"** Voir aussi [http://delta-intkey.com/angio/www/ulmaceae.htm ''Ulmaceae''], [http://delta-intkey.com/angio/www/moraceae.htm ''Moraceae'']");
		assertSearch("Rosales", "* {{APWebsite ordre|Rosales|consulté le=", "* {{APWebsite|Rosalesweb.htm|Rosales}}");
		// MycoBank gives the synonym, marked nv, and its current name as separate lines.
		assertSearch("Heteroporus biennis", "* {{MycoBank|226466|Heteroporus biennis|(Bull.) Lázaro Ibiza|nv|consulté le=",
				"* {{MycoBank|280389|Abortiporus biennis|(Bull.) Singer|consulté le=");
	}
}
