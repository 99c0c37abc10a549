/*
 * Checks a reptile family name against the Reptile Database search page and prints reference
 * templates for the French Wikipedia and Wikimedia Commons. When sub-taxon output is wanted, it
 * also prints the family's genera and species. shouldBeStarted filters which requests reach
 * doRequest. doRequest fetches and validates the page, prints the URL and the two templates, then
 * hands the same HTML to extractSubTaxons. extractSubTaxons uses extractGenera to build a genus
 * list holding its species, and prints it with the priority of the sub-taxon list site.
 */
package fr.valmedor;

import java.util.HashMap;

public class SiteThreadReptileDBFamille extends SiteThread {

	/**
	 * doRequest treats any page containing this text as a failed lookup, even when the page also
	 * mentions the taxon.
	 */
	static final String taxonNotFound404_ = "No species were found";

	/**
	 * Private, so the only instances are mainInstance_ and the copies made by clone.
	 */
	private SiteThreadReptileDBFamille() {
		super("ReptileDB famille", new Options.WikiSite [] { Options.WikiSite.wikiFrance, Options.WikiSite.wikiCommons });
	}

	@Override
	String getDescription() {
		return "Reptile family";
	}

	@Override
	void fillWithManagedSites(HashMap<SiteThread, String> sites) {
		// The sub-taxon list site is registered with a null value; extractSubTaxons prints its
		// results under that site's priority rather than its own.
		sites.put(SiteThreadReptileDBSubTaxonList.getMainInstance(), null);
	}

	@Override
	boolean shouldBeStarted() {
		// Only checked when assertions are enabled; otherwise a request with neither wiki active
		// goes on to the filters below.
		assert (getRequest().getOptions().isWikiSiteActivated(Options.WikiSite.wikiFrance) ||
			getRequest().getOptions().isWikiSiteActivated(Options.WikiSite.wikiCommons));
		// A null rank or type means it was not specified and passes; any other rank or type than
		// Family and REPTILE stops the thread.
		if (getSearchedRank() != null && 
			getSearchedRank() != SiteThread.Rank.Family)
			return false;
		if (getSearchedType() != null &&
			getSearchedType() != SiteThread.TYPE.REPTILE)
			return false;
		// Only a single word ending in "ae" is accepted: "Gekkonidae" passes, "Gekko gecko" fails
		// on the space, and "Squamata" fails on its ending.
		if (getSearchedTaxon().indexOf(" ") >= 0) return false;
		if (getSearchedTaxon().endsWith("formes")) return false;
		if (!getSearchedTaxon().endsWith("ae")) return false;
		return true;
	}

	@Override
	NonRegressionRequest [] getNonRegressionRequests() {
		// Each case gives the searched name, the expected output with each line prefixed by its
		// wiki site, and the expected URL. The third case gives no expected output or URL.
		return new NonRegressionRequest [] { 
		new NonRegressionRequest(
		"Carettochelyidae",
		"WFrance:* {{ReptileDB famille|Carettochelyidae|consulté le=10 mars 2012}}\n"+
		"Commons:* {{ReptileDB family|Carettochelyidae}}\n"+
		"WFrance:Selon {{Bioref|ReptileDB famille|10 mars 2012}} :\n"+
		"* genre ''[[Carettochelys]]''\n"+
		"** ''[[Carettochelys insculpta]]'' RAMSAY, 1886\n"+
		"\n"+
		"Commons:* {{Genera|Carettochelys|source=ReptileDB|accessdate=2012-03-10}}",
		"http://reptile-database.reptarium.cz/search.php?submit=Search&exact%5B0%5D=taxon&taxon=Carettochelyidae"),
		new NonRegressionRequest(
		"Gekkonidae",
		"WFrance:* {{ReptileDB famille|Gekkonidae|consulté le=10 mars 2012}}\n"+
		"Commons:* {{ReptileDB family|Gekkonidae}}\n"+
		"WFrance:Selon {{Bioref|ReptileDB famille|10 mars 2012}} :\n"+
		"{{colonnes|taille=25|\n"+
		"* genre ''[[Afroedura]]''\n"+
		"* genre ''[[Afrogecko]]''\n"+
		"* genre ''[[Agamura]]''\n"+
		"* genre ''[[Ailuronyx]]''\n"+
		"* genre ''[[Alsophylax]]''\n"+
		"* genre ''[[Altiphylax]]''\n"+
		"* genre ''[[Blaesodactylus]]''\n"+
		"* genre ''[[Bunopus]]''\n"+
		"* genre ''[[Calodactylodes]]''\n"+
		"* genre ''[[Chondrodactylus]]''\n"+
		"* genre ''[[Christinus]]''\n"+
		"* genre ''[[Cnemaspis]]''\n"+
		"* genre ''[[Colopus]]''\n"+
		"* genre ''[[Crossobamon]]''\n"+
		"* genre ''[[Cryptactites]]''\n"+
		"* genre ''[[Cyrtodactylus]]''\n"+
		"* genre ''[[Cyrtopodion]]''\n"+
		"* genre ''[[Dixonius]]''\n"+
		"* genre ''[[Ebenavia]]''\n"+
		"* genre ''[[Elasmodactylus]]''\n"+
		"* genre ''[[Geckolepis]]''\n"+
		"* genre ''[[Gehyra]]''\n"+
		"* genre ''[[Gekko]]''\n"+
		"* genre ''[[Goggia]]''\n"+
		"* genre ''[[Hemidactylus]]''\n"+
		"* genre ''[[Hemiphyllodactylus]]''\n"+
		"* genre ''[[Heteronotia]]''\n"+
		"* genre ''[[Homopholis]]''\n"+
		"* genre ''[[Kolekanos]]''\n"+
		"* genre ''[[Lepidodactylus]]''\n"+
		"* genre ''[[Luperosaurus]]''\n"+
		"* genre ''[[Lygodactylus]]''\n"+
		"* genre ''[[Matoatoa]]''\n"+
		"* genre ''[[Mediodactylus]]''\n"+
		"* genre ''[[Microgecko]]''\n"+
		"* genre ''[[Nactus]]''\n"+
		"* genre ''[[Narudasia]]''\n"+
		"* genre ''[[Pachydactylus]]''\n"+
		"* genre ''[[Paragehyra]]''\n"+
		"* genre ''[[Paroedura]]''\n"+
		"* genre ''[[Perochirus]]''\n"+
		"* genre ''[[Phelsuma]]''\n"+
		"* genre ''[[Pseudoceramodactylus]]''\n"+
		"* genre ''[[Pseudogekko]]''\n"+
		"* genre ''[[Ptenopus]]''\n"+
		"* genre ''[[Ptychozoon]]''\n"+
		"* genre ''[[Ramigekko]]''\n"+
		"* genre ''[[Rhinogecko]]''\n"+
		"* genre ''[[Rhoptropella]]''\n"+
		"* genre ''[[Rhoptropus]]''\n"+
		"* genre ''[[Stenodactylus]]''\n"+
		"* genre ''[[Tenuidactylus]]''\n"+
		"* genre ''[[Trachydactylus]]''\n"+
		"* genre ''[[Tropiocolotes]]''\n"+
		"* genre ''[[Urocotyledon]]''\n"+
		"* genre ''[[Uroplatus]]''\n"+
		"}}\n"+
		"\n"+
		"Commons:* {{Genera|"+
		"Afroedura|Afrogecko|Agamura|Ailuronyx|Alsophylax|Altiphylax|Blaesodactylus|Bunopus|Calodactylodes|Chondrodactylus|Christinus|Cnemaspis|Colopus|Crossobamon|Cryptactites|Cyrtodactylus|Cyrtopodion|Dixonius|Ebenavia|Elasmodactylus|Geckolepis|Gehyra|Gekko|Goggia|Hemidactylus|Hemiphyllodactylus|Heteronotia|Homopholis|Kolekanos|Lepidodactylus|Luperosaurus|Lygodactylus|Matoatoa|Mediodactylus|Microgecko|Nactus|Narudasia|Pachydactylus|Paragehyra|Paroedura|Perochirus|Phelsuma|Pseudoceramodactylus|Pseudogekko|Ptenopus|Ptychozoon|Ramigekko|Rhinogecko|Rhoptropella|Rhoptropus|Stenodactylus|Tenuidactylus|Trachydactylus|Tropiocolotes|Urocotyledon|Uroplatus|"+
		"source=ReptileDB|accessdate=2012-03-10}}",
		"http://reptile-database.reptarium.cz/search.php?submit=Search&exact%5B0%5D=taxon&taxon=Gekkonidae"),
		new NonRegressionRequest(
		"Christophidae", null, null),
		};
	}
	
	@Override
	void doRequest(String taxon) {
		// The taxon is appended as is, without URL encoding; shouldBeStarted already rejects names
		// containing spaces.
		String url = "http://reptile-database.reptarium.cz/search.php?"+
			"submit=Search&"+
			"exact%5B0%5D=taxon&"+
			"taxon="+taxon;
		String response = doHTTPRequest(url, "GET", null, null, true, 50, null, true, "UTF-8");
		// A null response ends the request without calling displayFinalError here.
		if (response == null) return;
		// The taxon must appear somewhere in the page, in any letter case, before the page is
		// tested for the not-found text.
		if (StringUtils.indexOf(response, taxon, StringUtils.CASE.INSENSITIVE) < 0) {
			displayFinalError("returned page without "+taxon);
			return;
		}
		if (response.indexOf(taxonNotFound404_) >= 0) {
			displayFinalError("returned page with " + taxonNotFound404_);
			return;
		}
		// Output order is the URL, the two reference templates, and then the sub-taxon lists.
		displayFinalURL(url);
		displayFinalResult(Options.WikiSite.wikiFrance,
			"* {{ReptileDB famille|"+taxon+consultele()+"}}",
			true);
		displayFinalResult(Options.WikiSite.wikiCommons,
			"* {{ReptileDB family|"+taxon+"}}",
			true);
		extractSubTaxons(response);
	}
	
	private void extractSubTaxons(String response) {
		// The genus list is built only when the sub-taxon site is activated, or always during
		// non-regression runs so the expected lists can be compared.
		if (!isNonRegression() &&
			!getRequest().getOptions().isSiteThreadActivated(SiteThreadReptileDBSubTaxonList.getMainInstance()))
			return;
		TaxonList taxonList = extractGenera(response);
		// An unrecognised page gives an empty list, so no lists are printed and no notes or
		// separator are enabled.
		if (taxonList.isEmpty()) return;
		// Filled by toWikiFranceTaxonList and then handed to enableSubTaxaSeparator, so it must be
		// created before the French list is built.
		StringBuilder separatorSB = new StringBuilder();
		displayFinalResult(Options.WikiSite.wikiFrance, 
			SiteThreadReptileDBSubTaxonList.getMainInstance().getResultPriority(),
			TaxonListUtils.toWikiFranceTaxonList(
				taxonList, "ReptileDB famille", TaxonList.ItalicUsage.ItalicAlways,
				getRequest().getOptions(), separatorSB),
			false);
		displayFinalResult(Options.WikiSite.wikiCommons,
			SiteThreadReptileDBSubTaxonList.getMainInstance().getResultPriority(),
			TaxonListUtils.toWikiCommonsTaxonList(
				taxonList, "ReptileDB", 
				getRequest().getOptions(),
				TaxonRank.Family, null),
			false);
		// Enabled because the French list cites its source through Bioref.
		getRequest().enableNotesEtReferences();
		getRequest().enableSubTaxaSeparator(separatorSB);
	}

	/**
	 * Extrait les genres accessibles à partir d'une
	 * page ReptileDB "Search result"
	 * @param response HTML, contenu d'une page (supposée) Search result
	 * @return Une TaxonList de genres tous de rang TaxonRank.Genus 
	 * contenant chacun les espèces (Species) de son genre
	 */
	TaxonList extractGenera(String response) {
		TaxonList taxonList = new TaxonList();
		// A search results page lists many species; any other page is read as a single-species
		// page further down.
		if (StringUtils.containsIgnoreCase(response,
			"<title>Search results | The Reptile Database</title>")) {
			// On a plusieurs triplets/espèces/genres :
			int pos = 0;
			StringBuilder li = new StringBuilder();
			StringBuilder speciesName = new StringBuilder();
			StringBuilder author = new StringBuilder();
			Taxon currentGenus = null;
			// Each pass copies one list item, from a species link through its closing </li>. pos
			// moves past it, and the loop ends when no further link is found.
			while (true) {
				pos = extract(response, pos,
					"<a href='/species?genus=", 
					SiteThread.EXTRACT.WITH,
					"</li>",
					SiteThread.EXTRACT.WITH,
					li);
				if (pos < 0) break;
				int pos2 = extract(li, 0, 
					"<em>",
					SiteThread.EXTRACT.WITHOUT,
					"</em>",
					SiteThread.EXTRACT.WITHOUT,
					speciesName);
				// Items without an <em> name are skipped. An item without an author still gets a
				// species with an empty author.
				if (pos2 < 0) continue;
				int pos3 = extract(li, 0, 
					"</em>",
					SiteThread.EXTRACT.WITHOUT,
					"</a>",
					SiteThread.EXTRACT.WITHOUT,
					author);
				String authorName;
				if (pos3 < 0) 
					authorName = "";
				else
					authorName = cleanStringFromHTML(author.toString()).trim();
				Taxon species = new Taxon(
					speciesName.toString(), authorName,
					TaxonRank.Species);
				// A new genus is started only when the genus name changes from the previous item,
				// compared without regard to case. For items A x, A y, B z, A w, the list gets
				// genera A, B and A again, not a merged A.
				if (currentGenus == null ||
					!species.getGenusName().equalsIgnoreCase(currentGenus.getName())) {
					// changement de genre
					currentGenus = new Taxon(
						species.getGenusName(),
						"",
						TaxonRank.Genus);
					taxonList.add(currentGenus);
				}
				// nouveau triplet, nouvelle espèce
				currentGenus.addSubTaxon(species);
			}
			// Sorting happens only after all species have been attached, so sorting does not
			// affect how species are grouped into genera.
			return taxonList.sort();
		}
		// ICI c'est une page directe pour une SEULE espèce:
		StringBuilder h1 = new StringBuilder();
		StringBuilder em = new StringBuilder();
		StringBuilder authorSB = new StringBuilder();
		
		// The name is taken from the <em> inside the page's <h1>. Whatever follows it up to </h1>
		// is the author, which is trimmed but not cleaned of HTML as in the list branch.
		int pos = extract(response, 0,
			"<h1><em>", SiteThread.EXTRACT.WITH,
			"</h1>", SiteThread.EXTRACT.WITH, h1);
		// Without this heading or its <em>, the page is neither form and an empty list is
		// returned.
		if (pos < 0) return taxonList;
		pos = extract(h1, 0,
			"<em>",SiteThread.EXTRACT.WITHOUT,
			"</em>",SiteThread.EXTRACT.WITHOUT,em);
		if (pos < 0) return taxonList;
		String speciesName = (em.toString().trim());
		pos = extract(h1, 0,
			"</em>", SiteThread.EXTRACT.WITHOUT,
			"</h1>", SiteThread.EXTRACT.WITHOUT, authorSB);
		String author;
		if (pos < 0)
			author = "";
		else
			author = authorSB.toString().trim();
		Taxon species = new Taxon(speciesName, author, TaxonRank.Species);
		// A single genus is built from the species name so both branches return the same
		// genus-over-species shape.
		Taxon genus = new Taxon(species.getGenusName(), "", TaxonRank.Genus);
		genus.addSubTaxon(species);
		taxonList.add(genus);
		return taxonList;
	}

	@Override
	public Object clone() throws CloneNotSupportedException {
		// A fresh instance built by the private constructor receives this thread's state through
		// copyToClone.
		SiteThread siteThread = new SiteThreadReptileDBFamille();
		siteThread.copyToClone(this);
		return siteThread;
	}
		
	/**
	 * The instance returned by getMainInstance; clone makes the other copies from this one.
	 */
	private static SiteThread mainInstance_ = new SiteThreadReptileDBFamille();
	public static SiteThread getMainInstance() { return mainInstance_; }
}
