/*
 * Looks up a mammal taxon name on a remote search page, then opens the matching entry's page to
 * read its author, its offspring list and its synonyms, and writes wiki-formatted lines for the
 * wikiFrance, wikiCommons and wikiSpecies outputs. doRequest fetches the search results and
 * accepts the first result span whose name and rank fit the request. It then calls
 * extractAuthorAndSubTaxons, which loads the entry page by its id and drives extractSubTaxa, which
 * in turn uses concatTaxonNames, as well as extractSynonyms and displaySynonyms. The sub-taxon
 * tree is built by attaching Taxon objects under the found taxon, so that taxon is the shared
 * state between these steps. The MSW reference line for each wiki is written in a finally block,
 * so it is emitted even when the entry-page step throws.
 */
package fr.valmedor;

import java.util.HashMap;
import java.util.Properties;
import java.util.regex.Pattern;

/**
 * A SiteThread for one remote source. Instances come only from the private constructor, through
 * mainInstance_ and clone.
 */
public class SiteThreadMSW extends SiteThread
{
	/**
	 * Text that marks an empty search result. doRequest tests for it only after the name-presence
	 * check, so a page that contains both the name and this text is still rejected.
	 */
	static final String	taxonNotFound404_ = "nothing found ...";
	
	/**
	 * Registers the label "MSW" and the three wiki outputs this thread may write to. The
	 * constructor is private, so callers go through getMainInstance or clone.
	 */
	private SiteThreadMSW()
	{
		super("MSW", new Options.WikiSite[] { Options.WikiSite.wikiFrance, Options.WikiSite.wikiCommons, Options.WikiSite.wikiSpecies } );
	}

	@Override
	String getDescription()
	{
		return "Mammal";
	}

	/**
	 * Registers the three dependent threads with null values. Their activation flags are the ones
	 * that later decide whether sub-taxa and synonyms are extracted at all.
	 */
	@Override
	void fillWithManagedSites(HashMap<SiteThread, String> sites)
	{
		sites.put(SiteThreadMSWSubTaxonList.getMainInstance(), null);
		sites.put(SiteThreadSN.getMainInstance(), null);
		sites.put(SiteThreadTaxoboxSynonyms.getMainInstance(), null);
	}

	@Override
	boolean shouldBeStarted()
	{
		// Checked only when JVM assertions are on. It requires at least one of the wikiFrance or
		// wikiCommons outputs to be active.
		assert getRequest().getOptions().isWikiSiteActivated(Options.WikiSite.wikiFrance) || getRequest().getOptions().isWikiSiteActivated(Options.WikiSite.wikiCommons);
		// A null searched type means the kind of organism is unknown, so the thread still starts.
		// A known type starts it only for MAMMAL.
		if (getSearchedType() != null)
			if (getSearchedType() != SiteThread.TYPE.MAMMAL)
				return false;
		return true;
	}

	/**
	 * Builds a one-element set of regression cases with the same name, expected output and URL as
	 * the first entry of getNonRegressionRequests.
	 */
	NonRegressionRequest[] getNonRegressionRequests2()
	{
		return new NonRegressionRequest[] {
			new NonRegressionRequest("Panthera leo leo",
						"WFrance:{{Taxobox synonymes |\n" +
						"WFrance:* ''Panthera leo africana'' <small>(Brehm, 1829)</small>{{Bioref|MSW|10 mars 2012|ref}}\n" +
						"WFrance:* ''Panthera leo barbara'' <small>(Fisher, 1829)</small>{{Bioref|MSW|10 mars 2012|ref}}\n" +
						"WFrance:* ''Panthera leo barbarica'' <small>(Meyer, 1826)</small>{{Bioref|MSW|10 mars 2012|ref}}\n" +
						"WFrance:* ''Panthera leo nigra'' <small>(Loche, 1867)</small>{{Bioref|MSW|10 mars 2012|ref}}\n" +
						"WFrance:* ''Panthera leo nobilis'' <small>(Gray, 1867)</small>{{Bioref|MSW|10 mars 2012|ref}}\n" +
						"WFrance:* ''Panthera leo nubica'' <small>(de Blainville, 1843)</small>{{Bioref|MSW|10 mars 2012|ref}}\n" +
						"WFrance:* ''Panthera leo somaliensis'' <small>(Noack, 1891)</small>{{Bioref|MSW|10 mars 2012|ref}} }}\n" +
						"Commons:{{SN\n" +
						"Commons:|{{Syn|Panthera leo africana|(Brehm, 1829)|source=MSW}}\n" +
						"Commons:|{{Syn|Panthera leo barbara|(Fisher, 1829)|source=MSW}}\n" +
						"Commons:|{{Syn|Panthera leo barbarica|(Meyer, 1826)|source=MSW}}\n" +
						"Commons:|{{Syn|Panthera leo nigra|(Loche, 1867)|source=MSW}}\n" +
						"Commons:|{{Syn|Panthera leo nobilis|(Gray, 1867)|source=MSW}}\n" +
						"Commons:|{{Syn|Panthera leo nubica|(de Blainville, 1843)|source=MSW}}\n" +
						"Commons:|{{Syn|Panthera leo somaliensis|(Noack, 1891)|source=MSW}}\n" +
						"Commons:}}\n" +
						"WFrance:* {{MSW|14000229|Panthera leo leo|Linnaeus, 1758|consulté le=10 mars 2012 }}\n" +
						"Commons:* {{MSW|14000229|''Panthera leo leo''  Linnaeus, 1758 }}",
						"http://www.departments.bucknell.edu/biology/resources/msw3/browse.asp?s=y&id=14000229")
				};
	}

	@Override
	NonRegressionRequest[] getNonRegressionRequests()
	{
		// Each case holds the searched name, the expected output with lines tagged by target wiki
		// ("WFrance:" or "Commons:"), and the expected final URL. The cases cover a subspecies, a
		// genus with subgenera, a species, families, an order and a species with subspecies. The
		// last case has null output and URL, which means nothing may be found.
		return new NonRegressionRequest[] {
			new NonRegressionRequest("Panthera leo leo",
						"WFrance:{{Taxobox synonymes |\n" +
						"WFrance:* ''Panthera leo africana'' <small>(Brehm, 1829)</small>{{Bioref|MSW|10 mars 2012|ref}}\n" +
						"WFrance:* ''Panthera leo barbara'' <small>(Fisher, 1829)</small>{{Bioref|MSW|10 mars 2012|ref}}\n" +
						"WFrance:* ''Panthera leo barbarica'' <small>(Meyer, 1826)</small>{{Bioref|MSW|10 mars 2012|ref}}\n" +
						"WFrance:* ''Panthera leo nigra'' <small>(Loche, 1867)</small>{{Bioref|MSW|10 mars 2012|ref}}\n" +
						"WFrance:* ''Panthera leo nobilis'' <small>(Gray, 1867)</small>{{Bioref|MSW|10 mars 2012|ref}}\n" +
						"WFrance:* ''Panthera leo nubica'' <small>(de Blainville, 1843)</small>{{Bioref|MSW|10 mars 2012|ref}}\n" +
						"WFrance:* ''Panthera leo somaliensis'' <small>(Noack, 1891)</small>{{Bioref|MSW|10 mars 2012|ref}} }}\n" +
						"Commons:{{SN\n" +
						"Commons:|{{Syn|Panthera leo africana|(Brehm, 1829)|source=MSW}}\n" +
						"Commons:|{{Syn|Panthera leo barbara|(Fisher, 1829)|source=MSW}}\n" +
						"Commons:|{{Syn|Panthera leo barbarica|(Meyer, 1826)|source=MSW}}\n" +
						"Commons:|{{Syn|Panthera leo nigra|(Loche, 1867)|source=MSW}}\n" +
						"Commons:|{{Syn|Panthera leo nobilis|(Gray, 1867)|source=MSW}}\n" +
						"Commons:|{{Syn|Panthera leo nubica|(de Blainville, 1843)|source=MSW}}\n" +
						"Commons:|{{Syn|Panthera leo somaliensis|(Noack, 1891)|source=MSW}}\n" +
						"Commons:}}\n" +
						"WFrance:* {{MSW|14000229|Panthera leo leo|Linnaeus, 1758|consulté le=10 mars 2012 }}\n" +
						"Commons:* {{MSW|14000229|''Panthera leo leo''  Linnaeus, 1758 }}",
						"http://www.departments.bucknell.edu/biology/resources/msw3/browse.asp?s=y&id=14000229"),
			new NonRegressionRequest("Sorex",
						"WFrance:Selon {{Bioref|MSW|10 mars 2012}} :\n" +
						"* sous-genre ''[[Sorex (Ognevia)]]''\n" +
						"* sous-genre ''[[Sorex (Otisorex)]]''\n" +
						"* sous-genre ''[[Sorex (Sorex)]]''\n\n" +
						"Commons:* {{Genera|rank=subgenus|Sorex (Ognevia)|Sorex (Otisorex)|Sorex (Sorex)|source=MSW|note=Plus {{SimpleTaxa|species|Sorex arizonae|Sorex emarginatus|Sorex merriami|Sorex minutissimus|Sorex planiceps|Sorex saussurei|Sorex sclateri|Sorex stizodon|Sorex thibetanus|Sorex trowbridgii|Sorex ventralis|Sorex veraecrucis}}|accessdate=2012-03-10}}\n\n" +
						"* {{Species|S|orex|alaskanus|alpinus|antinorii|araneus|arcticus|arizonae|arunchi|asper|averini|bairdi|bedfordiae|bendirii|buchariensis|caecutiens|camtschatica|cansulus|cinereus|coronatus|cylindricauda|daphaenodon|dispar|emarginatus|excelsus|fumeus|gaspensis|gracillimus|granarius|haydeni|hosonoi|hoyi|isodon|jacksoni|kozlovi|leucogaster|longirostris|lyelli|macrodon|maritimensis|merriami|milleri|minutissimus|minutus|mirabilis|monticolus|nanus|neomexicanus|oreopolus|orizabae|ornatus|pacificus|palustris|planiceps|portenkoi|preblei|pribilofensis|raddei|roboratus|samniticus|satunini|saussurei|sclateri|shinto|sinalis|sonomae|stizodon|tenellus|thibetanus|trowbridgii|tundrensis|ugyunak|unguiculatus|vagrans|ventralis|veraecrucis|veraepacis|volnuchini|yukonicus|source=MSW|accessdate=2012-03-10}}\n" +
						"WFrance:{{Taxobox synonymes |\n" +
						"WFrance:* ''Amphiosorex'' <small>Hall, 1959</small>{{Bioref|MSW|10 mars 2012|ref}}\n" +
						"WFrance:* ''Amphisorex'' <small>Duvernoy, 1835</small>{{Bioref|MSW|10 mars 2012|ref}}\n" +
						"WFrance:* ''Asorex'' <small>Mezhzherin, 1965</small>{{Bioref|MSW|10 mars 2012|ref}}\n" +
						"WFrance:* ''Atophyrax'' <small>Merriam, 1884</small>{{Bioref|MSW|10 mars 2012|ref}}\n" +
						"WFrance:* ''Corsira'' <small>Gray, 1838</small>{{Bioref|MSW|10 mars 2012|ref}}\n" +
						"WFrance:* ''Dolgovia'' <small>Vorontsov & Kral, 1986</small>{{Bioref|MSW|10 mars 2012|ref}}\n" +
						"WFrance:* ''Eurosorex'' <small>Stroganov, 1952</small>{{Bioref|MSW|10 mars 2012|ref}}\n" +
						"WFrance:* ''Fredgia'' <small>Vorontsov & Kral, 1986</small>{{Bioref|MSW|10 mars 2012|ref}}\n" +
						"WFrance:* ''Homalurus'' <small>Schulze, 1890</small>{{Bioref|MSW|10 mars 2012|ref}}\n" +
						"WFrance:* ''Hydrogale'' <small>Pomel, 1848</small>{{Bioref|MSW|10 mars 2012|ref}}\n" +
						"WFrance:* ''Kratochvilia'' <small>Vorontsov & Kral, 1986</small>{{Bioref|MSW|10 mars 2012|ref}}\n" +
						"WFrance:* ''Microsorex'' <small>Coues, 1877</small>{{Bioref|MSW|10 mars 2012|ref}}\n" +
						"WFrance:* ''Musaraneus'' <small>Brisson, 1762</small>{{Bioref|MSW|10 mars 2012|ref}}\n" +
						"WFrance:* ''Neosorex'' <small>Baird, 1858</small>{{Bioref|MSW|10 mars 2012|ref}}\n" +
						"WFrance:* ''Oxyrhin'' <small>Kaup, 1829</small>{{Bioref|MSW|10 mars 2012|ref}}\n" +
						"WFrance:* ''Soricidus'' <small>Altobello, 1927</small>{{Bioref|MSW|10 mars 2012|ref}}\n" +
						"WFrance:* ''Stroganovia'' <small>Yudin, 1989</small>{{Bioref|MSW|10 mars 2012|ref}}\n" +
						"WFrance:* ''Yudinia'' <small>Vorontsov & Kral, 1986</small>{{Bioref|MSW|10 mars 2012|ref}} }}\n" +
						"Commons:{{SN\n" +
						"Commons:|{{Syn|Amphiosorex|Hall, 1959|source=MSW}}\n" +
						"Commons:|{{Syn|Amphisorex|Duvernoy, 1835|source=MSW}}\n" +
						"Commons:|{{Syn|Asorex|Mezhzherin, 1965|source=MSW}}\n" +
						"Commons:|{{Syn|Atophyrax|Merriam, 1884|source=MSW}}\n" +
						"Commons:|{{Syn|Corsira|Gray, 1838|source=MSW}}\n" +
						"Commons:|{{Syn|Dolgovia|Vorontsov & Kral, 1986|source=MSW}}\n" +
						"Commons:|{{Syn|Eurosorex|Stroganov, 1952|source=MSW}}\n" +
						"Commons:|{{Syn|Fredgia|Vorontsov & Kral, 1986|source=MSW}}\n" +
						"Commons:|{{Syn|Homalurus|Schulze, 1890|source=MSW}}\n" +
						"Commons:|{{Syn|Hydrogale|Pomel, 1848|source=MSW}}\n" +
						"Commons:|{{Syn|Kratochvilia|Vorontsov & Kral, 1986|source=MSW}}\n" +
						"Commons:|{{Syn|Microsorex|Coues, 1877|source=MSW}}\n" +
						"Commons:|{{Syn|Musaraneus|Brisson, 1762|source=MSW}}\n" +
						"Commons:|{{Syn|Neosorex|Baird, 1858|source=MSW}}\n" +
						"Commons:|{{Syn|Oxyrhin|Kaup, 1829|source=MSW}}\n" +
						"Commons:|{{Syn|Soricidus|Altobello, 1927|source=MSW}}\n" +
						"Commons:|{{Syn|Stroganovia|Yudin, 1989|source=MSW}}\n" +
						"Commons:|{{Syn|Yudinia|Vorontsov & Kral, 1986|source=MSW}}\n" +
						"Commons:}}\n" +
						"WFrance:* {{MSW|13700452|Sorex|Linnaeus, 1758|consulté le=10 mars 2012 }}\n" +
						"Commons:* {{MSW|13700452|''Sorex''  Linnaeus, 1758 }}",
						"http://www.departments.bucknell.edu/biology/resources/msw3/browse.asp?s=y&id=13700452"),
			new NonRegressionRequest("Galago demidoff",
						"WFrance:{{Taxobox synonymes |\n" +
						"WFrance:* ''Galago anomurus'' <small>de Pousargues, 1893</small>{{Bioref|MSW|10 mars 2012|ref}}\n" +
						"WFrance:* ''Galago demidovii'' <small>Fischer, 1808</small>{{Bioref|MSW|10 mars 2012|ref}}\n" +
						"WFrance:* ''Galago medius'' <small>(Thomas, 1915)</small>{{Bioref|MSW|10 mars 2012|ref}}\n" +
						"WFrance:* ''Galago murinus'' <small>Murray, 1859</small>{{Bioref|MSW|10 mars 2012|ref}}\n" +
						"WFrance:* ''Galago peli'' <small>(Temminck, 1853)</small>{{Bioref|MSW|10 mars 2012|ref}}\n" +
						"WFrance:* ''Galago phasma'' <small>(Cabrera & Ruxton, 1926)</small>{{Bioref|MSW|10 mars 2012|ref}}\n" +
						"WFrance:* ''Galago poensis'' <small>Thomas, 1904</small>{{Bioref|MSW|10 mars 2012|ref}}\n" +
						"WFrance:* ''Galago pusillus'' <small>(Peters, 1876)</small>{{Bioref|MSW|10 mars 2012|ref}} }}\n" +
						"Commons:{{SN\n" +
						"Commons:|{{Syn|Galago anomurus|de Pousargues, 1893|source=MSW}}\n" +
						"Commons:|{{Syn|Galago demidovii|Fischer, 1808|source=MSW}}\n" +
						"Commons:|{{Syn|Galago medius|(Thomas, 1915)|source=MSW}}\n" +
						"Commons:|{{Syn|Galago murinus|Murray, 1859|source=MSW}}\n" +
						"Commons:|{{Syn|Galago peli|(Temminck, 1853)|source=MSW}}\n" +
						"Commons:|{{Syn|Galago phasma|(Cabrera & Ruxton, 1926)|source=MSW}}\n" +
						"Commons:|{{Syn|Galago poensis|Thomas, 1904|source=MSW}}\n" +
						"Commons:|{{Syn|Galago pusillus|(Peters, 1876)|source=MSW}}\n" +
						"Commons:}}\n" +
						"WFrance:* {{MSW|12100135|Galago demidoff|G. Fischer, 1806|consulté le=10 mars 2012 }}\n" +
						"Commons:* {{MSW|12100135|''Galago demidoff''  G. Fischer, 1806 }}",
						"http://www.departments.bucknell.edu/biology/resources/msw3/browse.asp?s=y&id=12100135"),
			new NonRegressionRequest("Chinchilla chinchilla",
						"WFrance:Selon {{Bioref|MSW|10 mars 2012}} :\n" +
						"* sous-espèce ''Chinchilla chinchilla boliviana''\n" +
						"* sous-espèce ''Chinchilla chinchilla chinchilla''\n\n" +
						"Commons:* {{Subspecies|C|hinchilla|c|hinchilla|boliviana|chinchilla|source=MSW|accessdate=2012-03-10}}\n" +
						"WFrance:* {{MSW|13400131|Chinchilla chinchilla|Lichtenstein, 1829|consulté le=10 mars 2012 }}\n" +
						"Commons:* {{MSW|13400131|''Chinchilla chinchilla''  Lichtenstein, 1829 }}",
						"http://www.departments.bucknell.edu/biology/resources/msw3/browse.asp?s=y&id=13400131"),
			new NonRegressionRequest("Chinchillidae",
						"WFrance:Selon {{Bioref|MSW|10 mars 2012}} :\n" +
						"* genre ''[[Chinchilla]]''\n" +
						"** ''[[Chinchilla chinchilla]]''\n" +
						"** ''[[Chinchilla lanigera]]''\n" +
						"* genre ''[[Lagidium]]''\n" +
						"** ''[[Lagidium peruanum]]''\n" +
						"** ''[[Lagidium viscacia]]''\n" +
						"** ''[[Lagidium wolffsohni]]''\n" +
						"* genre ''[[Lagostomus]]''\n" +
						"** ''[[Lagostomus crassus]]''\n" +
						"** ''[[Lagostomus maximus]]''\n\n" +
						"Commons:* {{Genera|Chinchilla|Lagidium|Lagostomus|source=MSW|accessdate=2012-03-10}}\n" +
						"WFrance:{{Taxobox synonymes |\n" +
						"WFrance:* Eriomyidae <small>Burmeister, 1854</small>{{Bioref|MSW|10 mars 2012|ref}}\n" +
						"WFrance:* Lagostomidae <small>Bonaparte, 1838</small>{{Bioref|MSW|10 mars 2012|ref}}\n" +
						"WFrance:* Viacacidae <small>Ameghino, 1904</small>{{Bioref|MSW|10 mars 2012|ref}}\n" +
						"WFrance:* Viscacciidae <small>Roverto, 1914</small>{{Bioref|MSW|10 mars 2012|ref}} }}\n" +
						"Commons:{{SN\n" +
						"Commons:|{{Syn|Eriomyidae|Burmeister, 1854|source=MSW}}\n" +
						"Commons:|{{Syn|Lagostomidae|Bonaparte, 1838|source=MSW}}\n" +
						"Commons:|{{Syn|Viacacidae|Ameghino, 1904|source=MSW}}\n" +
						"Commons:|{{Syn|Viscacciidae|Roverto, 1914|source=MSW}}\n" +
						"Commons:}}\n" +
						"WFrance:* {{MSW|13400129|Chinchillidae|Bennett, 1833|consulté le=10 mars 2012 }}\n" +
						"Commons:* {{MSW|13400129|Chinchillidae  Bennett, 1833 }}",
						"http://www.departments.bucknell.edu/biology/resources/msw3/browse.asp?s=y&id=13400129"),
			new NonRegressionRequest("Bathyergidae",
						"WFrance:Selon {{Bioref|MSW|10 mars 2012}} :\n" +
						"* sous-famille [[Bathyerginae]]\n" +
						"** genre ''[[Bathyergus]]''\n" +
						"** genre ''[[Cryptomys]]''\n" +
						"** genre ''[[Georychus]]''\n" +
						"** genre ''[[Heliophobius]]''\n" +
						"* sous-famille [[Heterocephalinae]]\n" +
						"** genre ''[[Heterocephalus]]''\n\n" +
						"Commons:* {{Taxa|subfamiliae|Bathyerginae|Heterocephalinae|source=MSW|accessdate=2012-03-10}}\n\n" +
						"* {{Genera|Bathyergus|Cryptomys|Georychus|Heliophobius|Heterocephalus|source=MSW|accessdate=2012-03-10}}\n" +
						"WFrance:{{Taxobox synonymes |\n" +
						"WFrance:* Orycterideae <small>Lesson, 1842</small>{{Bioref|MSW|10 mars 2012|ref}} }}\n" +
						"Commons:{{SN\n" +
						"Commons:|{{Syn|Orycterideae|Lesson, 1842|source=MSW}}\n" +
						"Commons:}}\n" +
						"WFrance:* {{MSW|13400002|Bathyergidae|Waterhouse, 1841|consulté le=10 mars 2012 }}\n" +
						"Commons:* {{MSW|13400002|Bathyergidae  Waterhouse, 1841 }}",
						"http://www.departments.bucknell.edu/biology/resources/msw3/browse.asp?s=y&id=13400002"),
			new NonRegressionRequest("Carnivora",
						"WFrance:Selon {{Bioref|MSW|10 mars 2012}} :\n" +
						"* sous-ordre [[Caniformia]]\n" +
						"* sous-ordre [[Feliformia]]\n\n" +
						"Commons:* {{Taxa|subordines|Caniformia|Feliformia|source=MSW|accessdate=2012-03-10}}\n" +
						"WFrance:* {{MSW|14000001|CARNIVORA|Bowdich, 1821|consulté le=10 mars 2012 }}\n" +
						"Commons:* {{MSW|14000001|CARNIVORA  Bowdich, 1821 }}",
						"http://www.departments.bucknell.edu/biology/resources/msw3/browse.asp?s=y&id=14000001"),
			new NonRegressionRequest("Odobenidae",
						"WFrance:Selon {{Bioref|MSW|10 mars 2012}} :\n" +
						"* genre ''[[Odobenus]]''\n" +
						"** ''[[Odobenus rosmarus]]''\n\n" +
						"Commons:* {{Genera|Odobenus|source=MSW|accessdate=2012-03-10}}\n" +
						"WFrance:{{Taxobox synonymes |\n" +
						"WFrance:* Odobaeninae <small>Orlov, 1931</small>{{Bioref|MSW|10 mars 2012|ref}}\n" +
						"WFrance:* Odontobænidae <small>Elliot, 1905</small>{{Bioref|MSW|10 mars 2012|ref}}\n" +
						"WFrance:* Rosmaridae <small>Gill, 1866</small>{{Bioref|MSW|10 mars 2012|ref}}\n" +
						"WFrance:* Thalattailurina <small>Albrecht, 1879</small>{{Bioref|MSW|10 mars 2012|ref}}\n" +
						"WFrance:* Trichechoidea <small>Giebel, 1855</small>{{Bioref|MSW|10 mars 2012|ref}}\n" +
						"WFrance:* Trichecidae <small>J. E. Gray, 1821</small>{{Bioref|MSW|10 mars 2012|ref}}\n" +
						"WFrance:* Trichiphocinae <small>J. A. Allen, 1870</small>{{Bioref|MSW|10 mars 2012|ref}}\n" +
						"WFrance:* Trichisina <small>J. E. Gray, 1837</small>{{Bioref|MSW|10 mars 2012|ref}}\n" +
						"WFrance:* Trichophocacae <small>J. A. Allen, 1880</small>{{Bioref|MSW|10 mars 2012|ref}} }}\n" +
						"Commons:{{SN\n" +
						"Commons:|{{Syn|Odobaeninae|Orlov, 1931|source=MSW}}\n" +
						"Commons:|{{Syn|Odontobænidae|Elliot, 1905|source=MSW}}\n" +
						"Commons:|{{Syn|Rosmaridae|Gill, 1866|source=MSW}}\n" +
						"Commons:|{{Syn|Thalattailurina|Albrecht, 1879|source=MSW}}\n" +
						"Commons:|{{Syn|Trichechoidea|Giebel, 1855|source=MSW}}\n" +
						"Commons:|{{Syn|Trichecidae|J. E. Gray, 1821|source=MSW}}\n" +
						"Commons:|{{Syn|Trichiphocinae|J. A. Allen, 1870|source=MSW}}\n" +
						"Commons:|{{Syn|Trichisina|J. E. Gray, 1837|source=MSW}}\n" +
						"Commons:|{{Syn|Trichophocacae|J. A. Allen, 1880|source=MSW}}\n" +
						"Commons:}}\n" +
						"WFrance:* {{MSW|14001022|Odobenidae|Allen, 1880|consulté le=10 mars 2012 }}\n" +
						"Commons:* {{MSW|14001022|Odobenidae  Allen, 1880 }}",
						"http://www.departments.bucknell.edu/biology/resources/msw3/browse.asp?s=y&id=14001022"),
			new NonRegressionRequest("Panthera",
						"WFrance:Selon {{Bioref|MSW|10 mars 2012}} :\n" +
						"* ''[[Panthera leo]]''\n" +
						"* ''[[Panthera onca]]''\n" +
						"* ''[[Panthera pardus]]''\n" +
						"* ''[[Panthera tigris]]''\n\n" +
						"Commons:* {{Species|P|anthera|leo|onca|pardus|tigris|source=MSW|accessdate=2012-03-10}}\n" +
						"WFrance:{{Taxobox synonymes |\n" +
						"WFrance:* ''Jaguarius'' <small>Severtzov, 1858</small>{{Bioref|MSW|10 mars 2012|ref}}\n" +
						"WFrance:* ''Leo'' <small>Frisch, 1775</small>{{Bioref|MSW|10 mars 2012|ref}}\n" +
						"WFrance:* ''Leonina'' <small>Greve, 1894</small>{{Bioref|MSW|10 mars 2012|ref}}\n" +
						"WFrance:* ''Leoninae'' <small>Wagner, 1841</small>{{Bioref|MSW|10 mars 2012|ref}}\n" +
						"WFrance:* ''Pardotigris'' <small>Kretzoi, 1929</small>{{Bioref|MSW|10 mars 2012|ref}}\n" +
						"WFrance:* ''Pardus'' <small>Fitzinger, 1868</small>{{Bioref|MSW|10 mars 2012|ref}}\n" +
						"WFrance:* ''Tigrina'' <small>Greve, 1894</small>{{Bioref|MSW|10 mars 2012|ref}}\n" +
						"WFrance:* ''Tigrinae'' <small>Wagner, 1841</small>{{Bioref|MSW|10 mars 2012|ref}}\n" +
						"WFrance:* ''Tigris'' <small>Frisch, 1775</small>{{Bioref|MSW|10 mars 2012|ref}}\n" +
						"WFrance:* ''Tigris'' <small>Gray, 1843</small>{{Bioref|MSW|10 mars 2012|ref}} }}\n" +
						"Commons:{{SN\n" +
						"Commons:|{{Syn|Jaguarius|Severtzov, 1858|source=MSW}}\n" +
						"Commons:|{{Syn|Leoninae|Wagner, 1841|source=MSW}}\n" +
						"Commons:|{{Syn|Leonina|Greve, 1894|source=MSW}}\n" +
						"Commons:|{{Syn|Leo|Frisch, 1775|source=MSW}}\n" +
						"Commons:|{{Syn|Pardotigris|Kretzoi, 1929|source=MSW}}\n" +
						"Commons:|{{Syn|Pardus|Fitzinger, 1868|source=MSW}}\n" +
						"Commons:|{{Syn|Tigrinae|Wagner, 1841|source=MSW}}\n" +
						"Commons:|{{Syn|Tigrina|Greve, 1894|source=MSW}}\n" +
						"Commons:|{{Syn|Tigris|Frisch, 1775|source=MSW}}\n" +
						"Commons:|{{Syn|Tigris|Gray, 1843|source=MSW}}\n" +
						"Commons:}}\n" +
						"WFrance:* {{MSW|14000227|Panthera|Oken, 1816|consulté le=10 mars 2012 }}\n" +
						"Commons:* {{MSW|14000227|''Panthera''  Oken, 1816 }}",
						"http://www.departments.bucknell.edu/biology/resources/msw3/browse.asp?s=y&id=14000227"),
			new NonRegressionRequest("Panthera leo",
						"WFrance:Selon {{Bioref|MSW|10 mars 2012}} :\n" +
						"* sous-espèce ''Panthera leo azandica''\n" +
						"* sous-espèce ''Panthera leo bleyenberghi''\n" +
						"* sous-espèce ''Panthera leo hollisteri''\n" +
						"* sous-espèce ''Panthera leo kamptzi''\n" +
						"* sous-espèce ''Panthera leo krugeri''\n" +
						"* sous-espèce ''Panthera leo leo''\n" +
						"* sous-espèce ''Panthera leo massaica''\n" +
						"* sous-espèce ''Panthera leo melanochaita''\n" +
						"* sous-espèce ''Panthera leo nyanzae''\n" +
						"* sous-espèce ''Panthera leo persica''\n" +
						"* sous-espèce ''Panthera leo senegalensis''\n\n" +
						"Commons:* {{Subspecies|P|anthera|l|eo|azandica|bleyenberghi|hollisteri|kamptzi|krugeri|leo|massaica|melanochaita|nyanzae|persica|senegalensis|source=MSW|accessdate=2012-03-10}}\n" +
						"WFrance:* {{MSW|14000228|Panthera leo|Linnaeus, 1758|consulté le=10 mars 2012 }}\n" +
						"Commons:* {{MSW|14000228|''Panthera leo''  Linnaeus, 1758 }}",
						"http://www.departments.bucknell.edu/biology/resources/msw3/browse.asp?s=y&id=14000228"),
			new NonRegressionRequest("Florimond", null, null)		// a name that is no taxon: nothing must be found
				};
	}

	@Override
	void doRequest(String searchedTaxonName)
	{
		// genus and species stay null for a one-word name. They are used only when isSpecies is
		// true.
		boolean isSpecies = false;
		String genus = null;
		String species = null;
		// Only a space after the first character marks a multi-word name. Everything after the
		// first space goes into species, so "Panthera leo leo" gives genus "Panthera" and species
		// "leo leo".
		int pos = searchedTaxonName.indexOf(" ");
		if (pos > 0)
		{
			isSpecies = true;
			genus = searchedTaxonName.substring(0, pos).trim();
			species = searchedTaxonName.substring(pos+1, searchedTaxonName.length()).trim();
		}
		Properties properties = new Properties();
		// The GET is sent with an explicit zero Content-Length header.
		properties.put("Content-Length", "0");
		// Only spaces are percent-encoded, as %20. Other characters go into the query unchanged.
		String url = "http://www.departments.bucknell.edu/biology/resources/msw3/search.asp?s=" + searchedTaxonName.replaceAll(" ", "%20");
		final String response;
		{
			String tmpResponse = doHTTPRequest(url, "GET", null, properties, false, 50, "1", false, "ISO-8859-1");
			// A null response returns quietly. No final error is displayed for it here.
			if (tmpResponse == null)
				return;
			// The page must contain the name as typed or in upper case; the Carnivora case finds
			// it in upper case. For multi-word names a second chance follows, because the site may
			// print a double space or a subgenus between genus and epithet.
			if (tmpResponse.indexOf(searchedTaxonName) < 0 && tmpResponse.indexOf(searchedTaxonName.toUpperCase()) < 0)
				if (! isSpecies)
				{
					displayFinalError("returned page without " + searchedTaxonName);
					return;
				}
				else
				{
					// Matches a genus, a parenthesised word and the epithet between tag
					// delimiters, with any number of spaces around the parentheses. An example is
					// ">Genus (Sub) epithet<".
					final String speciesMatcher = ">" + genus + " *\\([^ ]*\\) *" + species + "<";
					if (tmpResponse.indexOf(genus + "  " + species) < 0 && ! Pattern.compile(speciesMatcher).matcher(tmpResponse).find())
					{
						displayFinalError("returned page without " + searchedTaxonName);
						return;
					}
				}
			// The not-found check runs after the name check, so both must pass before the page is
			// parsed.
			if (tmpResponse.indexOf(taxonNotFound404_) >= 0)
			{
				displayFinalError("returned page with " + taxonNotFound404_);
				return;
			}
			// response is final and assigned once. The enclosing block keeps tmpResponse out of
			// the parsing code below.
			response = tmpResponse;
		}

		StringBuilder span = new StringBuilder();
		StringBuilder subspan = new StringBuilder();
		StringBuilder id = new StringBuilder();
		StringBuilder taxonname = new StringBuilder();
		StringBuilder taxonrank = new StringBuilder();
		pos = 0;
		// Walks the searchResults spans in page order. pos moves past each span, so the next pass
		// finds the next one. The loop ends by returning: either when no span is left, with no
		// error shown, or after the first accepted span.
		while (pos >= 0)
		{
			pos = extract(response, pos, "<span class='searchResults'>", SiteThread.EXTRACT.WITHOUT, "</span>", SiteThread.EXTRACT.WITH, span);
			if (pos < 0)
				return;
			// Inside a result span, the first nested span carries the rank as its class attribute
			// and the taxon name as its text. Spans without that shape are skipped.
			int pos2 = extract(span, 0, "<span class='", SiteThread.EXTRACT.WITH, "</span>", SiteThread.EXTRACT.WITH, subspan);
			if (pos2 < 0)
				continue;
			pos2 = extract(subspan, 0, "'>", SiteThread.EXTRACT.WITHOUT, "</span>", SiteThread.EXTRACT.WITHOUT, taxonname);
			if (pos2 < 0)
				continue;
			pos2 = extract(subspan, 0, "<span class='", SiteThread.EXTRACT.WITHOUT, "'>", SiteThread.EXTRACT.WITHOUT, taxonrank);
			if (pos2 < 0)
				continue;
			// Each pair of spaces becomes one space. The site separates genus and epithet with two
			// spaces, so "Panthera  leo" becomes "Panthera leo".
			final String foundTaxonName = taxonname.toString().trim().replaceAll("  ", " ");
			// The comparison ignores case, so a result "CARNIVORA" matches a search for
			// "Carnivora". The page's spelling is kept in foundTaxonName and appears in the
			// output, as the Carnivora regression case shows.
			if (! foundTaxonName.equalsIgnoreCase(searchedTaxonName))
			{
				// After spaces are collapsed, a subgenus form "Genus (Sub) epithet" is accepted
				// for multi-word searches. This pattern allows exactly one space on each side,
				// unlike the search-page pattern above.
				final String speciesMatcher = genus + " \\([^ ]*\\) " + species;
				if (! isSpecies || ! foundTaxonName.matches(speciesMatcher))
				{
					// A wrong name is only a temporary error. The loop goes on to the next result
					// span.
					displayTempError("bad taxonname:" + foundTaxonName);
					continue;
				}
			}
			final String foundTaxonRankName = taxonrank.toString().trim().toLowerCase();
			// The lowercased class text is mapped to a rank. Unknown words fall back to Unranked.
			final TaxonRank foundTaxonRank = TaxonRank.fromITISRank(foundTaxonRankName, TaxonRank.Unranked);
			// italic wraps the name in the Commons line. The test data shows it on ''Panthera''
			// and not on family names such as Chinchillidae.
			final String italic = foundTaxonRank.getItalicIfNeeded();
			final SiteThread.Rank searchedRank = getSearchedRank();
			// A result whose rank does not fit the searched rank is skipped with a temporary
			// error, so a later span can still match.
			if (! foundTaxonRank.isCompatible(searchedRank))
			{
				displayTempError("bad rank " + foundTaxonRankName + " when " + searchedRank + " is searched");
				continue;
			}
			// The id is read from the browse link. It is used for the entry page, the final URL
			// and all three MSW templates, so a span without the link is skipped.
			pos2 = extract(span, 0, "<a href='browse.asp?s=y&id=", SiteThread.EXTRACT.WITHOUT, "'>", SiteThread.EXTRACT.WITHOUT, id);
			if (pos2 < 0)
				continue;
			// Starts empty so the finally block can print the templates even if author extraction
			// throws. In that case the exception continues after the finally block and the return
			// below is not reached.
			String authorStr = "";
			try
			{
				// The Taxon takes the searched name, not the page's spelling. A match through the
				// subgenus form therefore still yields the plain searched name for the entry-page
				// checks and the sub-taxon names.
				Taxon foundTaxon = new Taxon(searchedTaxonName, "", foundTaxonRank);
				authorStr = extractAuthorAndSubTaxons(foundTaxon, foundTaxonName, searchedTaxonName, id.toString());
			}
			finally
			{
				displayFinalURL("http://www.departments.bucknell.edu/biology/resources/msw3/browse.asp?s=y&id=" + id);
				// wikiFrance gets the trimmed author and the consultation suffix. wikiCommons gets
				// authorStr untrimmed, with its two leading spaces, which gives lines like
				// "''Panthera leo leo''  Linnaeus, 1758" in the expected output. wikiSpecies gets
				// the id alone.
				displayFinalResult(Options.WikiSite.wikiFrance, "* {{MSW|" + id + "|" + foundTaxonName + "|" + authorStr.trim() + consultele() + " }}", true);
				displayFinalResult(Options.WikiSite.wikiCommons, "* {{MSW|" + id + "|" + italic + foundTaxonName + italic + authorStr + " }}", true);
				displayFinalResult(Options.WikiSite.wikiSpecies, "* {{MSW|" + id + " }}", true);
			}
			return;
		}
	}

	/**
	 * Returns the author text prefixed with two spaces, or an empty string when the page cannot be
	 * loaded, fails a check or has no author row. As side effects it displays the sub-taxon list
	 * and the synonyms.
	 */
	String extractAuthorAndSubTaxons(Taxon foundTaxon, String foundTaxonName, String searchedTaxonName, String id)
	{
		Properties properties = new Properties();
		properties.put("Content-Length", "0");
		String url = "http://www.departments.bucknell.edu/biology/resources/msw3/browse.asp?s=y&id=" + id;
		final String response;
		{
			String tmpResponse = doHTTPRequest(url, "GET", null, properties, false, 50, "2", true, "ISO-8859-1");
			if (tmpResponse == null)
				return "";
			// This is the same presence test as on the search page, now tried with the Taxon name,
			// the page's spelling and the upper-case name. The species fallback uses the Taxon's
			// genus and epithet without tag delimiters, and only Species rank gets that fallback.
			if (tmpResponse.indexOf(foundTaxon.getName()) < 0 && tmpResponse.indexOf(foundTaxonName) < 0 && tmpResponse.indexOf(foundTaxon.getName().toUpperCase()) < 0)
				if (foundTaxon.getRank() != TaxonRank.Species)
				{
					displayFinalError("returned page without " + foundTaxon.getName());
					return "";
				}
				else
				{
					final String speciesMatcher = foundTaxon.getGenusName() + " *\\([^ ]*\\) *" + foundTaxon.getSpeciesEpithet();
					if (tmpResponse.indexOf(foundTaxon.getGenusName() + "  " + foundTaxon.getSpeciesEpithet()) < 0 && ! Pattern.compile(speciesMatcher).matcher(tmpResponse).find())
					{
						displayFinalError("returned page without " + foundTaxon.getName());
						return "";
					}
				}
			if (tmpResponse.indexOf("Invalid ID") >= 0)
			{
				displayFinalError("returned page with Invalid ID");
				return "";
			}
			response = tmpResponse;
		}

		StringBuilder author = new StringBuilder();
		// The author is the cell text of the table row labelled "Author:", up to the row end.
		int pos = extract(response, 0, "<tr><td align='right' valign='top' width='10%'>Author:</td><td align='left' valign='top' width='90%'>",
					SiteThread.EXTRACT.WITHOUT, "</td></tr>", SiteThread.EXTRACT.WITHOUT, author);
		// When there is no author row, the method returns before sub-taxa and synonyms, so such a
		// page shows neither.
		if (pos < 0)
			return "";

		// HTML is stripped, AuthorUtils cleans the text, and it is trimmed and prefixed with two
		// spaces. One trailing period is then dropped, so "Author, 1900." becomes "  Author,
		// 1900".
		String authorStr = "  " + AuthorUtils.cleanAuthor(cleanStringFromHTML(author).trim());
		if (authorStr.endsWith("."))
			authorStr = authorStr.substring(0, authorStr.length()-1);

		// In non-regression mode every output is produced for comparison. Otherwise an inactive
		// sub-taxon thread makes this method return here, which also skips the synonym step below.
		if (! isNonRegression())
		{
			if (! getRequest().getOptions().isSiteThreadActivated(SiteThreadMSWSubTaxonList.getMainInstance()))
				return authorStr;
		}
		// Returns null when the page has no offspring section. The tree is built under foundTaxon.
		TaxonList subTaxa = extractSubTaxa(response, foundTaxon);
		if (subTaxa != null)
		{
			subTaxa = subTaxa.sort(false, null);
			StringBuilder sb = new StringBuilder();
			
			// sb is handed to the wikiFrance conversion and then to enableSubTaxaSeparator, so the
			// conversion must run first. Both outputs use the sub-taxon thread's priority, not
			// this thread's.
			displayFinalResult(Options.WikiSite.wikiFrance, SiteThreadMSWSubTaxonList.getMainInstance().getResultPriority(),
						TaxonListUtils.toWikiFranceTaxonList(subTaxa, "MSW", TaxonList.ItalicUsage.ItalicForGenusAndSpecies, getRequest().getOptions(), sb),
						false);
			// The found rank chooses the Commons template form. In the regression data a family's
			// subfamilies appear as "Taxa|subfamiliae" and an order's suborders as
			// "Taxa|subordines".
			displayFinalResult(Options.WikiSite.wikiCommons, SiteThreadMSWSubTaxonList.getMainInstance().getResultPriority(),
						TaxonListUtils.toWikiCommonsTaxonList(subTaxa, "MSW", getRequest().getOptions(), foundTaxon.getRank(), null), false);
			
			getRequest().enableNotesEtReferences();
			getRequest().enableSubTaxaSeparator(sb);
		}
		
		// Synonyms are handled whether or not any sub-taxa were found.
		TaxonList synonyms = extractSynonyms(response, foundTaxon);
		displaySynonyms(synonyms, searchedTaxonName, foundTaxon);
		
		return authorStr;
	}
	
	/**
	 * Returns null when, outside non-regression mode, neither synonym thread is active, or when
	 * the page has no "Synonyms:" section or no entry in it that can be parsed. Otherwise it
	 * returns the parsed synonyms, each marked not valid.
	 */
	TaxonList extractSynonyms(String response, Taxon foundTaxon)
	{
		if (! isNonRegression())
			if (! getRequest().getOptions().isSiteThreadActivated(SiteThreadTaxoboxSynonyms.getMainInstance())
						&& ! getRequest().getOptions().isSiteThreadActivated(SiteThreadSN.getMainInstance()))
				return null;
		StringBuilder sb = new StringBuilder();
		// The section runs from the "Synonyms:" paragraph to the next table end.
		int pos = extract(response, 0, "<p>Synonyms:</p>",
					SiteThread.EXTRACT.WITHOUT, "</table>", SiteThread.EXTRACT.WITHOUT, sb);
		if (pos < 0)
			return null;
		TaxonList taxonList = null;
		StringBuilder span = new StringBuilder();
		StringBuilder rankClass = new StringBuilder();
		StringBuilder taxonname = new StringBuilder();
		StringBuilder authority = new StringBuilder();
		pos = 0;
		while (true)
		{
			// Each entry runs from a "<span" to the following "<br>". The class value gives the
			// rank, the span text gives the name, and the rest of the entry up to "<br>" gives the
			// authority.
			pos = extract(sb, pos, "<span", SiteThread.EXTRACT.WITH, "<br>", SiteThread.EXTRACT.WITH, span);
			if (pos < 0)
				break;
			int pos2 = extract(span, 0, "class='", SiteThread.EXTRACT.WITHOUT, "'>", SiteThread.EXTRACT.WITHOUT, rankClass);
			if (pos2 < 0)
				continue;
			pos2 = extract(span, 0, "'>", SiteThread.EXTRACT.WITHOUT, "</span>", SiteThread.EXTRACT.WITHOUT, taxonname);
			if (pos2 < 0)
				continue;
			extract(span, 0, "</span>", SiteThread.EXTRACT.WITHOUT, "<br>", SiteThread.EXTRACT.WITHOUT, authority);
			
			// The list is created at the first parsed entry. A section with no parsable entries
			// therefore returns null rather than an empty list.
			if (taxonList == null)
				taxonList = new TaxonList();
			
			final String name = cleanStringFromHTML(taxonname).trim();
			// The synonym status is read from the raw authority before HTML is removed from it for
			// the author.
			final String synonymStatus = TaxonListUtils.extractSynonymStatus(authority);
			final String author = cleanStringFromHTML(authority).trim();
			String rankEN = cleanStringFromHTML(rankClass).trim();
			int nameTokenCount = TaxonRank.countTaxonNameParts(name);
			String newName = name;
			// One-word synonym names are completed from the found taxon. For a species the genus
			// is prefixed; for a subspecies the species name is prefixed, so "nubica" under
			// Panthera leo leo becomes "Panthera leo nubica", as the expected output shows.
			if (foundTaxon.getRank() == TaxonRank.Species && nameTokenCount == 1)
				newName = foundTaxon.getGenusName() + " " + name;
			else if (foundTaxon.getRank() == TaxonRank.Subspecies && nameTokenCount == 1)
				newName = foundTaxon.getSpeciesName() + " " + name;
			// Unknown rank words fall back to Unranked. displaySynonyms later re-derives the ranks
			// from the names.
			final TaxonRank taxonRank = TaxonRank.fromITISRank(rankEN, TaxonRank.Unranked);
			Taxon taxon = new Taxon(newName, author, taxonRank);
			taxon.setValid(false);
			if (synonymStatus != null)
				taxon.setData(Taxon.DATA_KEY.SynonymType, synonymStatus);
			taxonList.add(taxon);
		}
		
		return taxonList;
	}

	/**
	 * Prints the synonyms as a wikiFrance taxobox list and a wikiCommons SN block. Each uses the
	 * priority of its own dependent thread.
	 */
	void displaySynonyms(TaxonList synonyms, String searchedTaxonName, Taxon foundTaxon)
	{
		if (synonyms == null)
			return;
		// The ranks are recomputed from the name shapes, replacing those taken from class
		// attributes.
		synonyms.detectRankFromTaxonName(null, null);
		
		// When the found taxon does not correspond to the searched name, it is itself listed as a
		// synonym. Any existing entry with the same name and author is removed first, so it does
		// not appear twice.
		if (! foundTaxon.correspondToSeachedTaxonName(searchedTaxonName))
		{
			Taxon toRemove = synonyms.findTaxonByNameAndAuthor(foundTaxon, false);
			if (toRemove != null)
				synonyms.remove(toRemove);
			synonyms.add(foundTaxon);
		}
		
		// The emptiness check comes after that add or removal, because an empty list prints
		// nothing.
		if (synonyms.isEmpty())
			return;
		// Both outputs are built from this one sorted list.
		synonyms = synonyms.sort(false, new TaxonListUtils.SynonymTaxonComparator());
		displayFinalSynonyms(Options.WikiSite.wikiFrance, SiteThreadTaxoboxSynonyms.getMainInstance().getResultPriority(),
					TaxonListUtils.toWikiFranceTaxoboxSynonymes(synonyms, "MSW", "MSW", getRequest().getOptions()));
		displayFinalSynonyms(Options.WikiSite.wikiCommons, SiteThreadSN.getMainInstance().getResultPriority(),
					TaxonListUtils.toWikiCommonsSN(synonyms, "MSW"));
	}

	/**
	 * Builds the offspring tree under foundTaxon through concatTaxonNames and returns foundTaxon's
	 * sub-taxa. It returns null when, outside non-regression mode, the sub-taxon thread is
	 * inactive, or when the page has no offspring cell.
	 */
	TaxonList extractSubTaxa(String response, Taxon foundTaxon)
	{
		if (! isNonRegression())
		{
			if (! getRequest().getOptions().isSiteThreadActivated(SiteThreadMSWSubTaxonList.getMainInstance()))
				return null;
		}
		StringBuilder sb = new StringBuilder();
		// The offspring list is the left cell of the table that starts with the "Offspring:"
		// paragraph, up to the first cell end.
		int pos = extract(response, 0, "<table width='100%' cellpadding='0' cellspacing='0' border='0'><tr><td width='50%' align='left' valign='top'><p>Offspring:</p>",
					SiteThread.EXTRACT.WITHOUT, "</td>", SiteThread.EXTRACT.WITHOUT, sb);
		if (pos < 0)
			return null;
		pos = 0;
		StringBuilder span = new StringBuilder();
		StringBuilder rankClass = new StringBuilder();
		StringBuilder taxonname = new StringBuilder();
		// lastTaxon is the taxon attached most recently. Null means the next taxon goes directly
		// under foundTaxon.
		Taxon lastTaxon = null;
		while (pos >= 0)
		{
			// Each offspring span is read in page order. The tree shape depends on that order,
			// because a parent span must come before its children.
			pos = extract(sb, pos, "<span class='", SiteThread.EXTRACT.WITH, "</span>", SiteThread.EXTRACT.WITH, span);
			if (pos < 0)
				break;
			int pos2 = extract(span, 0, "<span class='", SiteThread.EXTRACT.WITHOUT, "'>", SiteThread.EXTRACT.WITHOUT, rankClass);
			if (pos2 < 0)
				continue;
			// The search starts two characters back, the length of "'>", so that the marker ending
			// the class attribute is found again as the start of the name.
			pos2 = extract(span, pos2-2, "'>", SiteThread.EXTRACT.WITHOUT, "</span>", SiteThread.EXTRACT.WITHOUT, taxonname);
			if (pos2 < 0)
				continue;
			
			// The name is normalised with StringUtils.capitalizeAndLowercase, and the rank comes
			// from the class text, with Unranked as the fallback.
			Taxon newTaxon = new Taxon(StringUtils.capitalizeAndLowercase(taxonname.toString()), "",
						TaxonRank.fromITISRank(rankClass.toString(), TaxonRank.Unranked));
			// climb up the hierarchy until a parent of higher rank is found
			while (true)
			{
				// Worked through the Chinchillidae case: genus Chinchilla goes under the family
				// because lastTaxon is null. Species chinchilla is strictly under genus, so it
				// goes under Chinchilla. Species lanigera is not under a species, so the loop
				// climbs to Chinchilla and attaches it there. Genus Lagidium climbs past
				// Chinchilla to the family, which resets lastTaxon to null, so it goes under the
				// family.
				if (lastTaxon == null)
				{
					newTaxon = concatTaxonNames(foundTaxon, newTaxon);
					break;
				}
				else if (newTaxon.getRank().isStrictlyUnder(lastTaxon.getRank()))
				{
					newTaxon = concatTaxonNames(lastTaxon, newTaxon);
					break;
				}
				else
				{
					lastTaxon = lastTaxon.getParent();
					// Reaching foundTaxon ends the climb by falling back to the null case, so
					// foundTaxon itself is never compared by rank.
					if (lastTaxon == foundTaxon)
						lastTaxon = null;
				}
			}
			// The next span is compared with this taxon first.
			lastTaxon = newTaxon;
		}
		
		return foundTaxon.getSubTaxa();
	}
	
	/**
	 * Gives newTaxon a full name based on its rank and the names of its ancestors, attaches the
	 * result under parentTaxon and returns the attached object. That object can be a new Taxon, so
	 * callers must use the returned value.
	 */
	Taxon concatTaxonNames(Taxon parentTaxon, Taxon newTaxon)
	{
		String newName = null;
		switch (newTaxon.getRank())
		{
		case Species:
			// A species name is the genus ancestor's name plus the lowercased epithet, so
			// "CHINCHILLA" under genus Chinchilla becomes "Chinchilla chinchilla". Without a genus
			// ancestor the literal "Xxxxx" is used as the genus.
			Taxon genusTaxon = parentTaxon.findParent(TaxonRank.Genus);
			if (genusTaxon == null)
				newName = "Xxxxx " + newTaxon.getName().toLowerCase();
			else
				newName = genusTaxon.getName() + " " + newTaxon.getName().toLowerCase();
			break;

		case Subspecies:
			// A subspecies takes the species ancestor's name plus its own epithet. If there is no
			// species ancestor, it uses the genus name with the literal "xxxx", or literals only
			// when there is no genus either.
			Taxon speciesTaxon = parentTaxon.findParent(TaxonRank.Species);
			if (speciesTaxon == null)
			{
				genusTaxon = parentTaxon.findParent(TaxonRank.Genus);
				if (genusTaxon == null)
					newName = "Xxxx xxxx " + newTaxon.getName().toLowerCase();
				else
					newName = genusTaxon.getName() + " xxxx " + newTaxon.getName().toLowerCase();
			}
			else
				newName = speciesTaxon.getName() + " " + newTaxon.getName().toLowerCase();
			break;
			
		case Subgenus:
			// A subgenus becomes "Genus (Sub)" and keeps the original case inside the parentheses,
			// as in "Sorex (Ognevia)" in the Sorex regression case.
			genusTaxon = parentTaxon.findParent(TaxonRank.Genus);
			if (genusTaxon == null)
				newName = "Xxxxx " + newTaxon.getName().toLowerCase();
			else
				newName = genusTaxon.getName() + " (" + newTaxon.getName() + ")";
			break;
			
		// Other ranks keep the name produced by capitalizeAndLowercase.
		default:
			break;
		}
		
		// Only a renamed taxon is replaced. The replacement carries just the new name, an empty
		// author and the same rank.
		if (newName != null)
			newTaxon = new Taxon(newName, "", newTaxon.getRank());
		
		parentTaxon.addSubTaxon(newTaxon);
		return newTaxon;
	}

	@Override
	public Object clone() throws CloneNotSupportedException
	{
		// The copy is made through the private constructor, and copyToClone then takes the state
		// over from this instance.
		SiteThread siteThread = new SiteThreadMSW();
		siteThread.copyToClone(this);
		return siteThread;
	}

	/**
	 * Created when the class is initialised. Other threads and the option checks refer to this
	 * shared instance through getMainInstance.
	 */
	private static SiteThread mainInstance_ = new SiteThreadMSW();
	public static SiteThread getMainInstance()
	{
		return mainInstance_;
	}

}
