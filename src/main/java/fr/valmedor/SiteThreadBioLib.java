/*
 * Searches BioLib for a name in two requests: the search results page is scanned for the first
 * taxon link whose visible name matches the searched name, ignoring case, and that taxon's page is
 * then fetched. The page's h1 gives the found taxon, whose id and author go into reference lines
 * for the France and Commons wikis. The "Subordinate taxa" list becomes sub-taxa, shown in the
 * slot of SiteThreadBioLibSubTaxonList, with italics chosen from the regnus of the "Taxonomic
 * tree" section. getMainInstance returns one shared instance, and clone builds copies of it.
 */
package fr.valmedor;

import java.util.HashMap;

/**
 * BioLib: the search, then the taxon's page with its author and subordinate taxa.
 */
public class SiteThreadBioLib extends SiteThreadChecklist {

	private SiteThreadBioLib() {
		// Site token "BioLib", writing to both the France and Commons wikis.
		super("BioLib", new Options.WikiSite[] { Options.WikiSite.wikiFrance, Options.WikiSite.wikiCommons });
	}

	@Override
	String getDescription() {
		return "All";
	}

	@Override
	void fillWithManagedSites(HashMap<SiteThread, String> sites) {
		// Registers the sub-taxon list thread, whose activation displaySubTaxa checks apart from
		// this thread's.
		sites.put(SiteThreadBioLibSubTaxonList.getMainInstance(), null);
	}

	@Override
	boolean shouldBeStarted() {
		// Nothing else decides here: the assert only holds the rule that one of the two wikis is
		// on.
		assert getRequest().getOptions().isWikiSiteActivated(Options.WikiSite.wikiFrance) || getRequest().getOptions().isWikiSiteActivated(Options.WikiSite.wikiCommons);
		return true;
	}

	@Override
	NonRegressionRequest[] getNonRegressionRequests() {
		// The Felis leo case finds the accepted Panthera leo under id 6169 with a synonym note,
		// Panthera adds its species list, and a made-up name expects no result and no URL.
		return new NonRegressionRequest[] {
				new NonRegressionRequest("Felis leo",
						"WFrance:* {{BioLib|6169|''Panthera leo''  (Linnaeus, 1758) (Syn. de ''Felis leo'')|consulté le=10 mars 2012 }}\n" +
						"Commons:* {{BioLib|6169|Panthera leo|(Linnaeus, 1758) (Syn. of ''Felis leo'') }}",
						"http://www.biolib.cz/en/taxon/id6169/"),
				new NonRegressionRequest("Panthera",
						"WFrance:* {{BioLib|6165|''Panthera''  Oken, 1816|consulté le=10 mars 2012 }}\n" +
						"Commons:* {{BioLib|6165|Panthera|Oken, 1816 }}\n" +
						"WFrance:Selon {{Bioref|BioLib|10 mars 2012}} :\n" +
						"* ''[[Panthera tigris]]'' (Linnaeus, 1758)\n" +
						"* ''[[Panthera leo]]'' (Linnaeus, 1758)\n" +
						"\n" +
						"Commons:* {{Species|P|anthera|tigris|leo|source=BioLib|accessdate=2012-03-10}}",
						"http://www.biolib.cz/en/taxon/id6165/"),
				new NonRegressionRequest("Zyxwvut zyxwvut", null, null),
				};
	}

	@Override
	void doRequest(String searchedTaxonName) {
		// Spaces become '+' in the query, e.g. "Felis leo" gives string=Felis+leo.
		String response = doHTTPRequest("http://www.biolib.cz/en/formsearch/?action=execute&searcharea=1&string=" + searchedTaxonName.replace(' ', '+'), "GET", null,
				null, true, 50, "search", false, "UTF-8");
		if (response == null) {
			return;
		}
		// The results: <a href="/en/taxon/idNNN/"><em>Name</em></a>
		String id = null;
		StringBuilder linkSB = new StringBuilder();
		// Stops at the first matching link, or when extract returns a negative position because no
		// link is left.
		for (int pos = 0; pos >= 0 && id == null;) {
			pos = extract(response, pos, "<a href=\"/en/taxon/id", EXTRACT.WITHOUT, "</a>", EXTRACT.WITHOUT, linkSB, DISPLAY_ERROR_TYPE.NO_DISPLAY);
			// linkSB starts with the id, as in 6169/"><em>Panthera leo</em>, so the cleaned text
			// after its first '>' is the visible name.
			if (pos >= 0 && cleanStringFromHTML(linkSB.substring(linkSB.indexOf(">") + 1)).trim().equalsIgnoreCase(searchedTaxonName)) {
				// The id is what comes before /", e.g. "6169".
				id = linkSB.substring(0, linkSB.indexOf("/\""));
			}
		}
		// No link had the searched name, as in the made-up name's case.
		if (id == null) {
			displayFinalError("No data");
			return;
		}
		String url = "http://www.biolib.cz/en/taxon/id" + id + "/";
		response = doHTTPRequest(url, "GET", null, null, true, 50, "taxon", true, "UTF-8");
		if (response == null) {
			return;
		}
		StringBuilder titleSB = new StringBuilder();
		if (extract(response, 0, "<h1>", EXTRACT.WITHOUT, "</h1>", EXTRACT.WITHOUT, titleSB) < 0) {
			return;
		}
		Taxon foundTaxon = rankNameAndAuthor(titleSB);
		// The id fills the template's second field, e.g. * {{BioLib|6169|...
		foundTaxon.setData(Taxon.DATA_KEY.ID, id);
		displayFinalURL(url);
		// When the page's taxon is not the searched name, both reference lines get a note: Felis
		// leo leads to Panthera leo with "(Syn. de ''Felis leo'')".
		boolean isSynonym = !foundTaxon.correspondToSeachedTaxonName(searchedTaxonName);
		displayReference("BioLib", foundTaxon, isSynonym ? OTHER_SYNNAME_FR + searchedTaxonName + OTHER_SYNNAME_END : "",
				isSynonym ? OTHER_SYNNAME_EN + searchedTaxonName + OTHER_SYNNAME_END : "");
		// The subordinate taxa: <li>rank <a href="/en/taxon/idNNN/"><em>Name</em></a> Author</li>
		TaxonList subTaxa = new TaxonList();
		StringBuilder subTaxaSB = new StringBuilder();
		// The section can be absent, so no error is shown; displaySubTaxa writes nothing when
		// subTaxa is empty.
		extract(response, 0, "<h2>Subordinate taxa</h2>", EXTRACT.WITHOUT, "</ul>", EXTRACT.WITHOUT, subTaxaSB, DISPLAY_ERROR_TYPE.NO_DISPLAY);
		StringBuilder itemSB = new StringBuilder();
		for (int pos = 0; pos >= 0;) {
			pos = extract(subTaxaSB, pos, "<li>", EXTRACT.WITHOUT, "</li>", EXTRACT.WITHOUT, itemSB, DISPLAY_ERROR_TYPE.NO_DISPLAY);
			if (pos >= 0) {
				subTaxa.add(rankNameAndAuthor(itemSB));
			}
		}
		StringBuilder treeSB = new StringBuilder();
		extract(response, 0, "<h2>Taxonomic tree</h2>", EXTRACT.WITHOUT, "</ul>", EXTRACT.WITHOUT, treeSB, DISPLAY_ERROR_TYPE.NO_DISPLAY);
		// regnus falls back to unknown when the tree names no known regnus.
		displaySubTaxa(SiteThreadBioLibSubTaxonList.getMainInstance(), "BioLib", subTaxa, foundTaxon, regnus(treeSB));
	}

	/** A taxon from "rank <em>Name</em> Author", the name maybe in a link, and not in italics above the genus */
	Taxon rankNameAndAuthor(StringBuilder text) {
		// Without <em>, the cleaned text is split into at most three parts, rank then name then
		// author, and the author is "" when only two words come.
		int begin = text.indexOf("<em>");
		int end = text.indexOf("</em>");
		if (begin < 0) {
			String[] words = cleanStringFromHTML(text).trim().split("\\s+", 3);
			return new Taxon(words[1], words.length > 2 ? words[2] : "", TaxonRank.fromITISRank(words[0], TaxonRank.Unranked));
		}
		// With <em>, the rank is the text before it, the name the text inside it and the author
		// what follows; an unknown rank becomes Unranked.
		String rank = cleanStringFromHTML(text.substring(0, Math.max(0, begin))).trim();
		return new Taxon(cleanStringFromHTML(text.substring(begin + 4, end)).trim(), cleanStringFromHTML(text.substring(end)).trim(),
				TaxonRank.fromITISRank(rank, TaxonRank.Unranked));
	}

	@Override
	public Object clone() throws CloneNotSupportedException {
		// Each clone is a new instance that copies this one's state through copyToClone.
		SiteThread siteThread = new SiteThreadBioLib();
		siteThread.copyToClone(this);
		return siteThread;
	}

	private static SiteThread mainInstance_ = new SiteThreadBioLib();

	public static SiteThread getMainInstance() {
		return mainInstance_;
	}
}
