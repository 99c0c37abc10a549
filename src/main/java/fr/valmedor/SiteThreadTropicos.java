/*
 * Looks a name up in the Tropicos web service and writes its reference texts for fr.wikipedia and
 * Commons. doRequest makes an exact search and parses the XML answer with names. It then asks for
 * the accepted names of the match, so that a synonym is shown next to its accepted taxon. Only
 * when the resulting taxon is a genus does a third, wildcard search gather its species for the
 * sub-taxon list kept by SiteThreadTropicosSubTaxonList. The class is used through its single
 * mainInstance_, and further instances come only from clone.
 */
package fr.valmedor;

import java.util.HashMap;

/**
 * Tropicos, through its web service: the reference, the accepted name of a synonym, and the species of a genus.
 */
public class SiteThreadTropicos extends SiteThreadChecklist {
	static final String serviceUrl_ = "http://services.tropicos.org/Name/";
	/**
	 * Begins with '&' so it can follow a query that already has parameters; the AcceptedNames URL
	 * has none, so it drops that '&' with substring(1) after its '?'.
	 */
	static final String apiKey_ = "&apikey=YOUR_TROPICOS_APIKEY&format=xml";

	private SiteThreadTropicos() {
		super("Tropicos", new Options.WikiSite[] { Options.WikiSite.wikiFrance, Options.WikiSite.wikiCommons });
	}

	@Override
	String getDescription() {
		return "Plant";
	}

	@Override
	void fillWithManagedSites(HashMap<SiteThread, String> sites) {
		sites.put(SiteThreadTropicosSubTaxonList.getMainInstance(), null);
	}

	@Override
	boolean shouldBeStarted() {
		// Callers start this thread only when one of its two wiki sites is on; it runs for plant
		// searches and for searches with no given type.
		assert getRequest().getOptions().isWikiSiteActivated(Options.WikiSite.wikiFrance) || getRequest().getOptions().isWikiSiteActivated(Options.WikiSite.wikiCommons);
		return getSearchedType() == null || getSearchedType() == TYPE.PLANT;
	}

	@Override
	NonRegressionRequest[] getNonRegressionRequests() {
		// A synonym, a genus with its species, and a name with null expected text and URL.
		return new NonRegressionRequest[] {
				new NonRegressionRequest("Rosa lutetiana",
						"WFrance:* {{Tropicos|400205|''Rosa lutetiana''  Léman (Nom accepté: ''Rosa canina''  L.)|nv|consulté le=10 mars 2012 }}\n" +
						"Commons:* {{Tropicos|400205|Rosa lutetiana|Léman (Accepted name: ''Rosa canina''  L.)|nv }}\n" +
						"WFrance:* {{Tropicos|400203|''Rosa canina''  L.|consulté le=10 mars 2012 }}\n" +
						"Commons:* {{Tropicos|400203|Rosa canina|L. }}",
						"http://www.tropicos.org/Name/400203"),
				new NonRegressionRequest("Rosa",
						"WFrance:* {{Tropicos|400202|''Rosa''  L.|consulté le=10 mars 2012 }}\n" +
						"Commons:* {{Tropicos|400202|Rosa|L. }}\n" +
						"WFrance:Selon {{Bioref|Tropicos|10 mars 2012}} :\n" +
						"* ''[[Rosa canina]]'' L.\n" +
						"* ''[[Rosa gallica]]'' L.\n" +
						"\n" +
						"Commons:* {{Species|R|osa|canina|gallica|source=Tropicos|accessdate=2012-03-10}}",
						"http://www.tropicos.org/Name/400202"),
				new NonRegressionRequest("Zyxwvut zyxwvut", null, null),
				};
	}

	/** The names of a search answer */
	TaxonList names(String xml) {
		TaxonList names = new TaxonList();
		StringBuilder nameSB = new StringBuilder();
		// extract returns a negative position once no further Name block follows, which ends the
		// loop; each pass resumes from the position the previous one returned.
		for (int pos = 0; pos >= 0;) {
			pos = extract(xml, pos, "<Name>", EXTRACT.WITHOUT, "</Name>", EXTRACT.WITHOUT, nameSB, DISPLAY_ERROR_TYPE.NO_DISPLAY);
			// Blocks with an empty NameId are skipped, since the ID is what the URL and the
			// references are built from; a rank fromITISRank can't map falls back to Unranked.
			if (pos >= 0 && !value(nameSB, "NameId").isEmpty()) {
				Taxon taxon = new Taxon(value(nameSB, "ScientificName"), value(nameSB, "Author"), TaxonRank.fromITISRank(value(nameSB, "Rank"), TaxonRank.Unranked));
				taxon.setData(Taxon.DATA_KEY.ID, value(nameSB, "NameId"));
				names.add(taxon);
			}
		}
		return names;
	}

	@Override
	void doRequest(String searchedTaxonName) {
		// Spaces become '+' in the query.
		String response = doHTTPRequest(serviceUrl_ + "Search?type=exact&name=" + searchedTaxonName.replace(' ', '+') + apiKey_, "GET", null, null, true, 20, "search",
				false, "UTF-8");
		if (response == null) {
			return;
		}
		// The exact search can still return several names; findTaxonByName picks the one for the
		// searched name, and no match ends the search with "No data".
		Taxon foundTaxon = names(response).findTaxonByName(searchedTaxonName, false);
		if (foundTaxon == null) {
			displayFinalError("No data");
			return;
		}
		Taxon synonym = null;
		response = doHTTPRequest(serviceUrl_ + foundTaxon.getDataString(Taxon.DATA_KEY.ID) + "/AcceptedNames?" + apiKey_.substring(1), "GET", null, null, true, 20,
				"accepted", false, "UTF-8");
		StringBuilder acceptedSB = new StringBuilder();
		// A null answer or one with no AcceptedName block leaves the found taxon as the accepted
		// one. Otherwise the found taxon becomes the synonym, and the accepted taxon is built from
		// the first AcceptedName block with the synonym's rank, since that block's Rank is not
		// read.
		if (response != null && extract(response, 0, "<AcceptedName>", EXTRACT.WITHOUT, "</AcceptedName>", EXTRACT.WITHOUT, acceptedSB, DISPLAY_ERROR_TYPE.NO_DISPLAY) >= 0) {
			synonym = foundTaxon;
			foundTaxon = new Taxon(value(acceptedSB, "ScientificName"), value(acceptedSB, "Author"), synonym.getRank());
			foundTaxon.setData(Taxon.DATA_KEY.ID, value(acceptedSB, "NameId"));
		}
		displayFinalURL("http://www.tropicos.org/Name/" + foundTaxon.getDataString(Taxon.DATA_KEY.ID));
		displayReferences("Tropicos", synonym, foundTaxon);
		// Only a genus goes on to the species list; any other rank ends the search here.
		if (foundTaxon.getRank() != TaxonRank.Genus) {
			return;
		}
		// The species of the genus: the names that start with it
		response = doHTTPRequest(serviceUrl_ + "Search?type=wildcard&name=" + foundTaxon.getName() + "+*" + apiKey_, "GET", null, null, true, 50, "species", true,
				"UTF-8");
		TaxonList species = new TaxonList();
		// A failed request gives an empty list, so the sub-taxa are still displayed, with no
		// species.
		for (Taxon name : response == null ? new TaxonList() : names(response)) {
			// Keeps only names of rank Species that start with the genus and a space: for Rosa,
			// "Rosa canina" passes, a variety of it fails on its rank, and "Rosalia alpina" fails
			// on the missing space.
			if (name.getRank() == TaxonRank.Species && name.getName().startsWith(foundTaxon.getName() + " ")) {
				species.add(name);
			}
		}
		displaySubTaxa(SiteThreadTropicosSubTaxonList.getMainInstance(), "Tropicos", species, foundTaxon, TaxonList.TAXOBOX_REGNUS.végétal);
	}

	@Override
	public Object clone() throws CloneNotSupportedException {
		// A fresh instance comes from the private constructor and takes this one's state through
		// copyToClone, instead of Object.clone.
		SiteThread siteThread = new SiteThreadTropicos();
		siteThread.copyToClone(this);
		return siteThread;
	}

	private static SiteThread mainInstance_ = new SiteThreadTropicos();

	public static SiteThread getMainInstance() {
		return mainInstance_;
	}
}
