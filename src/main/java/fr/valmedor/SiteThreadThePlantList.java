/*
 * Searches The Plant List for a name and reads its CSV answer line by line. An exact species or
 * genus-only record becomes the found taxon. For a genus search without such a record, the
 * accepted species of that genus give the genus page and its species list. A synonym record
 * triggers a second request for the record page to name the accepted species, which is displayed
 * alongside it. Otherwise one reference line is written, with any status other than accepted or
 * synonym as an extra parameter.
 */
package fr.valmedor;

import java.util.HashMap;

/**
 * The Plant List: the names in CSV, the status of the name (accepted, synonym of), and the species of a genus.
 */
public class SiteThreadThePlantList extends SiteThreadChecklist {
	/**
	 * Base for the search, record and browse pages.
	 */
	static final String siteUrl_ = "http://www.theplantlist.org/tpl1.1/";

	private SiteThreadThePlantList() {
		super("ThePlantList", new Options.WikiSite[] { Options.WikiSite.wikiFrance, Options.WikiSite.wikiCommons });
	}

	@Override
	String getDescription() {
		return "Plant";
	}

	@Override
	void fillWithManagedSites(HashMap<SiteThread, String> sites) {
		sites.put(SiteThreadThePlantListSubTaxonList.getMainInstance(), null);
	}

	@Override
	boolean shouldBeStarted() {
		assert getRequest().getOptions().isWikiSiteActivated(Options.WikiSite.wikiFrance) || getRequest().getOptions().isWikiSiteActivated(Options.WikiSite.wikiCommons);
		if (getSearchedType() != null && getSearchedType() != TYPE.PLANT) {
			return false;
		}
		// Runs only for plants or an unknown type, and only for a genus, a species or an unknown
		// rank.
		return getSearchedRank() == null || getSearchedRank() == Rank.Genus || getSearchedRank() == Rank.Species;
	}

	@Override
	NonRegressionRequest[] getNonRegressionRequests() {
		return new NonRegressionRequest[] {
				new NonRegressionRequest("Rosa lutetiana",
						"WFrance:* {{The Plant List|300205|''Rosa lutetiana''  Léman (Nom accepté: ''Rosa canina''  L.)|nv|consulté le=10 mars 2012 }}\n" +
						"Commons:* {{The Plant List|300205|Rosa lutetiana|Léman (Accepted name: ''Rosa canina''  L.)|nv }}\n" +
						"WFrance:* {{The Plant List|300203|''Rosa canina''  L.|consulté le=10 mars 2012 }}\n" +
						"Commons:* {{The Plant List|300203|Rosa canina|L. }}",
						"http://www.theplantlist.org/tpl1.1/record/300205"),
				new NonRegressionRequest("Rosa",
						"WFrance:* {{The Plant List|A/Rosaceae/Rosa|''Rosa''|consulté le=10 mars 2012 }}\n" +
						"Commons:* {{The Plant List|A/Rosaceae/Rosa|Rosa| }}\n" +
						"WFrance:Selon {{Bioref|ThePlantList|10 mars 2012}} :\n" +
						"* ''[[Rosa canina]]'' L.\n" +
						"* ''[[Rosa gallica]]'' L.\n" +
						"\n" +
						"Commons:* {{Species|R|osa|canina|gallica|source=ThePlantList|accessdate=2012-03-10}}",
						"http://www.theplantlist.org/tpl1.1/browse/A/Rosaceae/Rosa/"),
				new NonRegressionRequest("Zyxwvut zyxwvut", null, null),
				};
	}

	/** A CSV line: ID, Major group, Family, Genus hybrid marker, Genus, Species hybrid marker, Species, Infraspecific rank, Infraspecific epithet, Authorship, Taxonomic status */
	static String[] fields(String line) {
		// Splits on commas followed by an even number of quotes up to the end of the line, that
		// is, on commas outside quoted fields, so "1,\"Rosa, L.\",x" gives three fields. The -1
		// limit keeps trailing empty fields, so an empty last column still counts toward the
		// length. Each field then loses one surrounding quote and its outer spaces.
		String[] fields = line.split(",(?=(?:[^\"]*\"[^\"]*\")*[^\"]*$)", -1);
		for (int i = 0; i < fields.length; i++) {
			fields[i] = fields[i].replaceAll("^\"|\"$", "").trim();
		}
		return fields;
	}

	@Override
	void doRequest(String searchedTaxonName) {
		// The finally closes the HTTP client on every exit from doRequest2.
		try {
			doRequest2(searchedTaxonName);
		} finally {
			closeHTTPClient();
		}
	}

	void doRequest2(String searchedTaxonName) {
		String response = doHTTPRequest(siteUrl_ + "search?q=" + searchedTaxonName.replace(' ', '+') + "&csv=true", "GET", null, null, true, 50, "csv", false, "UTF-8");
		if (response == null) {
			return;
		}
		// A name without a space is treated as a genus search.
		boolean isGenus = searchedTaxonName.indexOf(' ') < 0;
		String[] found = null;
		String genusPath = null;
		TaxonList species = new TaxonList();
		for (String line : response.split("\n")) {
			String[] fields = fields(line);
			// Skips short lines, infraspecific records (a non-empty field 8) and the header line
			// whose first field is ID.
			if (fields.length < 11 || !fields[8].isEmpty() || fields[0].equals("ID")) {
				continue;
			}
			// Trimming makes a genus-only record give just the genus, so it can match a genus
			// search.
			String name = (fields[4] + " " + fields[6]).trim();
			// The first case-insensitive match wins, and later matches are ignored.
			if (name.equalsIgnoreCase(searchedTaxonName) && found == null) {
				found = fields;
			} else if (isGenus && fields[4].equals(searchedTaxonName) && !fields[6].isEmpty() && fields[10].equals("Accepted")) {
				species.add(new Taxon(name, fields[9], TaxonRank.Species));
				genusPath = fields[1] + "/" + fields[2] + "/" + fields[4];
			}
		}
		// The genus page is shown only when no exact record matched and at least one accepted
		// species was found.
		if (found == null && genusPath != null) {
			// A genus: its page, and its species
			Taxon genus = new Taxon(searchedTaxonName, "", TaxonRank.Genus);
			genus.setData(Taxon.DATA_KEY.ID, genusPath);
			displayFinalURL(siteUrl_ + "browse/" + genusPath + "/");
			displayReference("The Plant List", genus, "", "");
			displaySubTaxa(SiteThreadThePlantListSubTaxonList.getMainInstance(), "ThePlantList", species, genus, TaxonList.TAXOBOX_REGNUS.végétal);
			return;
		}
		if (found == null) {
			displayFinalError("No data");
			return;
		}
		String url = siteUrl_ + "record/" + found[0];
		Taxon foundTaxon = new Taxon((found[4] + " " + found[6]).trim(), found[9], TaxonRank.Species);
		foundTaxon.setData(Taxon.DATA_KEY.ID, found[0]);
		// For a synonym, the accepted name appears only on the record page.
		if (found[10].equals("Synonym")) {
			// The record's page names the accepted name: is a synonym of <a href="/tpl1.1/record/ID"><i>Name</i> Author</a>
			response = doHTTPRequest(url, "GET", null, null, true, 20, "record", false, "UTF-8");
			StringBuilder acceptedSB = new StringBuilder();
			// acceptedSB holds the accepted ID, a quote, then the link text: from 300203"><i>Rosa
			// canina</i> L. the ID is 300203, the name Rosa canina and the author L.
			if (response != null && extract(response, 0, "is a synonym of <a href=\"/tpl1.1/record/", EXTRACT.WITHOUT, "</a>", EXTRACT.WITHOUT, acceptedSB) >= 0
					&& acceptedSB.indexOf("</i>") > 0) {
				int end = acceptedSB.indexOf("</i>");
				Taxon accepted = new Taxon(cleanStringFromHTML(acceptedSB.substring(acceptedSB.indexOf("<i>") + 3, end)).trim(),
						cleanStringFromHTML(acceptedSB.substring(end + 4)).trim(), TaxonRank.Species);
				accepted.setData(Taxon.DATA_KEY.ID, acceptedSB.substring(0, acceptedSB.indexOf("\"")));
				displayFinalURL(url);
				displayReferences("The Plant List", foundTaxon, accepted);
				return;
			}
		}
		// Reached for accepted records and for synonyms whose page gave no accepted name. Only
		// other statuses, lowercased, are added as an extra parameter, the same for both wikis.
		String note = found[10].equals("Accepted") || found[10].equals("Synonym") ? "" : "|" + found[10].toLowerCase();
		displayFinalURL(url);
		displayReference("The Plant List", foundTaxon, note, note);
	}

	@Override
	public Object clone() throws CloneNotSupportedException {
		SiteThread siteThread = new SiteThreadThePlantList();
		siteThread.copyToClone(this);
		return siteThread;
	}

	/**
	 * The shared instance returned by getMainInstance, created when the class loads.
	 */
	private static SiteThread mainInstance_ = new SiteThreadThePlantList();

	public static SiteThread getMainInstance() {
		return mainInstance_;
	}
}
