/*
 * Looks a name up in the marinespecies.org REST service, which answers in JSON, and writes its
 * reference texts for fr.wikipedia and Commons. The JSON is read by hand: records splits an array
 * into record strings, and value reads one field of a record, relying on the comma that records
 * adds after each last field. taxon builds a Taxon from either a record's own fields or its valid_
 * ones. doRequest finds the record of the searched name, switches to the accepted taxon when that
 * record is a synonym, then fetches the children for the sub-taxon list kept by
 * SiteThreadWRMSSubTaxonList. The class is used through its single mainInstance_.
 */
package fr.valmedor;

import java.util.HashMap;

/**
 * The World Register of Marine Species, through its REST web service: the reference,
 * the accepted name of a synonym and the sub-taxa.
 */
public class SiteThreadWRMS extends SiteThreadChecklist {
	static final String serviceUrl_ = "http://www.marinespecies.org/rest/";

	private SiteThreadWRMS() {
		super("WRMS", new Options.WikiSite[] { Options.WikiSite.wikiFrance, Options.WikiSite.wikiCommons });
	}

	@Override
	String getDescription() {
		return "Marine species";
	}

	@Override
	void fillWithManagedSites(HashMap<SiteThread, String> sites) {
		sites.put(SiteThreadWRMSSubTaxonList.getMainInstance(), null);
	}

	@Override
	boolean shouldBeStarted() {
		assert getRequest().getOptions().isWikiSiteActivated(Options.WikiSite.wikiFrance) || getRequest().getOptions().isWikiSiteActivated(Options.WikiSite.wikiCommons);
		// Starts whatever type was searched, as long as one of its two wiki sites is on.
		return true;
	}

	@Override
	NonRegressionRequest[] getNonRegressionRequests() {
		// A synonym with its subspecies, a genus with its species, and a name with null expected
		// text and URL.
		return new NonRegressionRequest[] {
				new NonRegressionRequest("Tursiops tursio",
						"WFrance:* {{WRMS|254978|''Tursiops tursio'' (Nom accepté: ''Tursiops truncatus''  Gray, 1866)|nv|consulté le=10 mars 2012 }}\n" +
						"Commons:* {{WRMS|254978|Tursiops tursio| (Accepted name: ''Tursiops truncatus''  Gray, 1866)|nv }}\n" +
						"WFrance:* {{WRMS|137111|''Tursiops truncatus''  Gray, 1866|consulté le=10 mars 2012 }}\n" +
						"Commons:* {{WRMS|137111|Tursiops truncatus|Gray, 1866 }}\n" +
						"WFrance:Selon {{Bioref|WRMS|10 mars 2012}} :\n" +
						"* sous-espèce ''Tursiops truncatus gillii'' Dall, 1873\n" +
						"* sous-espèce ''Tursiops truncatus truncatus'' Montagu, 1821\n" +
						"\n" +
						"Commons:* {{Subspecies|T|ursiops|t|runcatus|gillii|truncatus|source=WRMS|accessdate=2012-03-10}}",
						"http://www.marinespecies.org/aphia.php?p=taxdetails&id=137111"),
				new NonRegressionRequest("Tursiops",
						"WFrance:* {{WRMS|137039|''Tursiops''  Gervais, 1855|consulté le=10 mars 2012 }}\n" +
						"Commons:* {{WRMS|137039|Tursiops|Gervais, 1855 }}\n" +
						"WFrance:Selon {{Bioref|WRMS|10 mars 2012}} :\n" +
						"* ''[[Tursiops truncatus]]'' Gray, 1866\n" +
						"* ''[[Tursiops aduncus]]'' (Ehrenberg, 1833)\n" +
						"\n" +
						"Commons:* {{Species|T|ursiops|truncatus|aduncus|source=WRMS|accessdate=2012-03-10}}",
						"http://www.marinespecies.org/aphia.php?p=taxdetails&id=137039"),
				new NonRegressionRequest("Panthera leo", null, null),
				};
	}

	/** The value of a field of a JSON record: a string, a number or null */
	String value(CharSequence json, String field) {
		StringBuilder valueSB = new StringBuilder();
		// First a string value, "field":"…", ending at the quote and comma that close it, with
		// escaped quotes unescaped. The opening quote in the key keeps "AphiaID" from matching
		// inside "valid_AphiaID".
		if (extract(json, 0, "\"" + field + "\":\"", EXTRACT.WITHOUT, "\",", EXTRACT.WITHOUT, valueSB, DISPLAY_ERROR_TYPE.NO_DISPLAY) >= 0) {
			return valueSB.toString().replace("\\\"", "\"");
		}
		// Otherwise an unquoted value up to the next comma: "AphiaID":137111, gives "137111",
		// "authority":null, gives "", and a missing field also gives "".
		if (extract(json, 0, "\"" + field + "\":", EXTRACT.WITHOUT, ",", EXTRACT.WITHOUT, valueSB, DISPLAY_ERROR_TYPE.NO_DISPLAY) < 0) {
			return "";
		}
		return valueSB.toString().trim().equals("null") ? "" : valueSB.toString().trim();
	}

	Taxon taxon(CharSequence json, String prefix) {
		// A prefix of "" reads scientificname, authority and AphiaID; "valid_" reads valid_name,
		// valid_authority and valid_AphiaID. The rank is always the record's own "rank", so an
		// accepted taxon built from a synonym's record carries the synonym's rank.
		Taxon taxon = new Taxon(value(json, prefix.isEmpty() ? "scientificname" : prefix + "name"), value(json, prefix + "authority"),
				TaxonRank.fromITISRank(value(json, "rank"), TaxonRank.Unranked));
		taxon.setData(Taxon.DATA_KEY.ID, value(json, prefix + "AphiaID"));
		return taxon;
	}

	/** The records of a JSON array, each followed by a comma so that its last field ends like the others */
	String[] records(String json) {
		// Trace for [{"a":1},{"a":2}]: stripping the brackets gives {"a":1},{"a":2}; each }
		// becomes ,} giving {"a":1,},{"a":2,}; the split yields {"a":1, and "a":2,}, so every last
		// field ends with the comma value needs. An empty body or [] gives no records.
		String inner = json.trim().replaceAll("^\\[|\\]$", "");
		return inner.isEmpty() ? new String[0] : inner.replace("}", ",}").split("\\},\\s*\\{");
	}

	@Override
	void doRequest(String searchedTaxonName) {
		// Spaces become %20 in the path.
		String response = doHTTPRequest(serviceUrl_ + "AphiaRecordsByName/" + searchedTaxonName.replace(" ", "%20") + "?like=false&marine_only=false", "GET", null,
				null, true, 20, "search", false, "UTF-8");
		if (response == null) {
			return;
		}
		String record = null;
		// The first record whose scientificname equals the searched name, case ignored, is used
		// and the others are ignored.
		for (String r : records(response)) {
			if (value(r, "scientificname").equalsIgnoreCase(searchedTaxonName)) {
				record = r;
				break;
			}
		}
		if (record == null) {
			displayFinalError("No data");
			return;
		}
		Taxon foundTaxon = taxon(record, "");
		Taxon synonym = null;
		// A record is treated as a synonym only when its status isn't "accepted" and it names a
		// valid_AphiaID; a non-accepted record without one is shown as accepted.
		if (!value(record, "status").equals("accepted") && !value(record, "valid_AphiaID").isEmpty()) {
			synonym = foundTaxon;
			foundTaxon = taxon(record, "valid_");
		}
		String id = foundTaxon.getDataString(Taxon.DATA_KEY.ID);
		displayFinalURL("http://www.marinespecies.org/aphia.php?p=taxdetails&id=" + id);
		displayReferences("WRMS", synonym, foundTaxon);
		// The children: 204 when there is none, which is no error
		String url = serviceUrl_ + "AphiaChildrenByAphiaID/" + id;
		StringBuilder childrenSB = new StringBuilder();
		// The client is driven directly so the status can be checked: 200 reads the body, 204
		// leaves childrenSB empty, and any other status or an exception is reported but still goes
		// on to an empty sub-taxon list. closeHTTPClient in finally runs on each of these paths.
		try {
			HTTPClient httpClient = getHTTPClient(url);
			httpClient.connect("GET", null);
			if (httpClient.getResponseCode() == 200) {
				httpClient.displayResponse("children", childrenSB, "UTF-8");
			} else if (httpClient.getResponseCode() != 204) {
				displayFinalError("returned errorCode " + httpClient.getResponseCode() + " on GET " + url);
			}
		} catch (Exception e) {
			displayFinalError(e.getMessage());
		} finally {
			closeHTTPClient();
		}
		TaxonList subTaxa = new TaxonList();
		for (String child : records(childrenSB.toString())) {
			// Only accepted children are listed; synonyms among them are dropped.
			if (value(child, "status").equals("accepted")) {
				subTaxa.add(taxon(child, ""));
			}
		}
		// The kingdom comes from the searched record, which for a synonym is the synonym's own
		// record, wrapped in > and < before regnus.
		displaySubTaxa(SiteThreadWRMSSubTaxonList.getMainInstance(), "WRMS", subTaxa, foundTaxon, regnus(">" + value(record, "kingdom") + "<"));
	}

	@Override
	public Object clone() throws CloneNotSupportedException {
		SiteThread siteThread = new SiteThreadWRMS();
		siteThread.copyToClone(this);
		return siteThread;
	}

	private static SiteThread mainInstance_ = new SiteThreadWRMS();

	public static SiteThread getMainInstance() {
		return mainInstance_;
	}
}
