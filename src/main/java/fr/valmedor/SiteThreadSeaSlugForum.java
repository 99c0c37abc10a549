/*
 * Finds a sea slug's page on SeaSlugForum and writes a French Wikipedia template line holding the
 * site's short id, genus, species and author. getSpeciesMap supplies the name-to-id map, which is
 * read once from the species list into a static map that all instances share under its lock.
 * doRequest looks the name up there and fetches /find/<id>. It checks that the page mentions the
 * name and is not a 404 page, then extractAuthor reads the name and author from the <h1> title.
 */
package fr.valmedor;

import java.util.HashMap;
import java.util.Map;

/**
 * Input : an Opisthobranchia (sea slug)
 * Output : a String authorLine
 * 
 * The site has no search engine: the ids of all slugs are read from the
 * species list page, then the page of the species id is opened.
 * 
 * for example
 * search "Chelidonura pallida"
 * gives 
 * {{SeaSlugForum|chelpall|Chelidonura|pallida|Risbec, 1951|consulté le=...}}
 *
 */

public class SiteThreadSeaSlugForum extends SiteThread {

	/**
	 * The presence of this text marks the page as not found even when the status is 200.
	 */
	final static String taxonNotFound404_ = "Error 404 - Page Not Found";

	private SiteThreadSeaSlugForum() {
		super("SeaSlugForum");
	}

	@Override
	String getDescription() {
		return "Sea Slug species";
	}

	@Override
	boolean shouldBeStarted() {
		// Requires French Wikipedia to be active; this is checked only when assertions are
		// enabled.
		assert (getRequest().getOptions().isWikiSiteActivated(Options.WikiSite.wikiFrance));

		if (getSearchedRank() != null && getSearchedRank() != Rank.Species)
			return false;
		// Only TYPE.ELSE or an unknown type is accepted.
		if (getSearchedType() != null && getSearchedType() != TYPE.ELSE)
			return false;

		return true;
	}

	@Override
	NonRegressionRequest[] getNonRegressionRequests() {
		// "Cumanotus cuenotiiiii" is absent from the species list, so no result is expected.
		return new NonRegressionRequest[] {
				new NonRegressionRequest("Chelidonura pallida",
						"WFrance:* {{SeaSlugForum|chelpall|Chelidonura|pallida|Risbec, 1951|consulté le=10 mars 2012 }}",
						"http://www.seaslugforum.net/find/chelpall"),
				new NonRegressionRequest("Cumanotus cuenoti",
						"WFrance:* {{SeaSlugForum|cumacuen|Cumanotus|cuenoti|Pruvot-Fol, 1948|consulté le=10 mars 2012 }}",
						"http://www.seaslugforum.net/find/cumacuen"),
				new NonRegressionRequest("Nembrotha lineolata",
						"WFrance:* {{SeaSlugForum|nemblin|Nembrotha|lineolata|Bergh, 1905|consulté le=10 mars 2012 }}",
						"http://www.seaslugforum.net/find/nemblin"),
				new NonRegressionRequest("Cumanotus cuenotiiiii", null, null),
				new NonRegressionRequest("Lucien lucien", null, null) };
	}

	@Override
	void doRequest(String taxonName) {
		int pos = taxonName.indexOf(" ");
		if (pos <= 0) {
			displayFinalError("taxon doesn't look like a species: " + taxonName);
			return;
		}	

		Map<String, String> speciesIdBySpeciesNameMap = getSpeciesMap();
		// the species list could not be loaded, the error is already displayed
		if (speciesIdBySpeciesNameMap == null)
			return;
		// The lookup is exact and case-sensitive; an unlisted name ends the thread with no result
		// and no error.
		String id = speciesIdBySpeciesNameMap.get(taxonName);
		if (id==null)
			return;

		final String genus = taxonName.substring(0, pos).trim();
		final String species = taxonName.substring(pos + 1, taxonName.length()).trim();

		displayTempStatus("genus='" + genus + "' species='" + species + "'");

		String url;
		String response;
		// Any exception is reported through displayFinalError. The finally block closes the client
		// on every path, including the early return on a non-200 status.
		try {
			url = "http://www.seaslugforum.net/find/" + id;
			HTTPClient httpClient = getHTTPClient(url);
			httpClient.connect("GET", null, null);
			int errorCode = httpClient.getResponseCode();
			if (200 != errorCode) {
				displayFinalError("returned errorCode " + errorCode + " on " + url);
				return;
			}
			StringBuilder responseBuilder = new StringBuilder(50 * 1024);
			httpClient.displayResponse(null, responseBuilder, "UTF-8");
			response = responseBuilder.toString();
		} catch (Exception e) {
			e.printStackTrace();
			displayFinalError(e.getMessage());
			return;
		} finally {
			closeHTTPClient();
		}

		displayTempStatus("Received page");
		if (response.indexOf(taxonName) < 0) {
			displayFinalError("returned page without " + taxonName);
			return;
		}
		if (response.indexOf(taxonNotFound404_) >= 0) {
			displayFinalError("returned page with " + taxonNotFound404_);
			return;
		}
		Taxon taxon = extractAuthor(genus, species, response);
		if (taxon == null)
			return;
		// The title's name must equal the searched name, ignoring case, or nothing is output.
		if (!taxon.getName().equalsIgnoreCase(taxonName))
			return;
		// With no author, both the value and its "|" separator are left out.
		String author = taxon.hasAuthor() ? "|" + taxon.getAuthor() : "";

		displayFinalURL(url);
		displayFinalResult("* {{SeaSlugForum|" + id + "|" + genus + "|" + species + author + consultele() + " }}", true);
	}

	/**
	 * Returns null when the <h1>, its <em> name or the text after </em> is missing.
	 */
	Taxon extractAuthor(String genus, String species, String response) {
		// in the <h1> title, the species name is inside <em> and the author follows it
		StringBuilder titleSB = new StringBuilder();
		int pos = extract(response, 0, "<h1>", EXTRACT.WITH,
				"</h1>", EXTRACT.WITH,
				titleSB);
		if (pos < 0)
			return null;

		StringBuilder speciesNameSB = new StringBuilder();
		pos = extract(titleSB, 0, "<em>", EXTRACT.WITHOUT,
				"</em>", EXTRACT.WITHOUT,
				speciesNameSB);
		if (pos <= 0)
			return null;

		StringBuilder authorSB = new StringBuilder();
		pos = extract(titleSB, 0, "</em>", EXTRACT.WITHOUT,
				"</h1>", EXTRACT.WITHOUT,
				authorSB);
		if (pos <= 0)
			return null;
		String speciesName = speciesNameSB.toString().trim();
		// With HTML removed and the dot dropped below, "Risbec, 1951." becomes "Risbec, 1951"; a
		// dot after a non-digit stays.
		String author = cleanStringFromHTML(authorSB).trim();
		// drop a trailing dot after the year
		if (author.endsWith("0.") || author.endsWith("1.") || author.endsWith("2.") || author.endsWith("3.")
				|| author.endsWith("4.") || author.endsWith("5.") || author.endsWith("6.") || author.endsWith("7.")
				|| author.endsWith("8.") || author.endsWith("9."))
			author = author.substring(0, author.length() - 1);
		return new Taxon(speciesName, author, TaxonRank.Species);
	}

	/**
	 * Static, so every instance and clone shares a single copy; an empty map is taken to mean not
	 * yet loaded.
	 */
	static Map<String, String> speciesIdBySpeciesNameMap_ = new HashMap<String, String>();

	Map<String, String> getSpeciesMap() {
		// Loading happens inside the lock, so concurrent threads wait for one fetch instead of
		// each fetching the list.
		synchronized (speciesIdBySpeciesNameMap_) {
			if (!speciesIdBySpeciesNameMap_.isEmpty())
				return speciesIdBySpeciesNameMap_;
			return readSpeciesMap();
		}
	}

	/**
	 * Returns null on HTTP failure and leaves the map empty, so the next call tries again. On
	 * success it fills the shared map from each "<em><a href="/find/ID">Name</a></em>" link; the
	 * sample gives key "Doriatra" with id "doriatra". A repeated name keeps the id from its last
	 * link.
	 */
	Map<String, String> readSpeciesMap() {
		String response;
		try {
			String url = "http://www.seaslugforum.net/specieslist.htm";
			HTTPClient httpClient = getHTTPClient(url);
			httpClient.connect("GET", null, null);
			int errorCode = httpClient.getResponseCode();
			if (200 != errorCode) {
				displayFinalError("returned errorCode " + errorCode + " on " + url);
				return null;
			}
			StringBuilder responseBuilder = new StringBuilder(50 * 1024);
			httpClient.displayResponse(null, responseBuilder, "UTF-8");
			response = responseBuilder.toString();
		} catch (Exception e) {
			e.printStackTrace();
			displayFinalError(e.getMessage());
			return null;
		} finally {
			closeHTTPClient();
		}
		displayTempStatus("Received page");

		// <em><a href="/find/doriatra">Doriatra</a></em>
		StringBuilder emZoneSB = new StringBuilder();
		StringBuilder idSB = new StringBuilder();
		StringBuilder nameSB = new StringBuilder();

		int pos = 0;
		while (pos >= 0) {

			// Markers are kept in emZoneSB so that the two inner extracts can find them again.
			pos = extract(response, pos,
					"<em><a href=\"/find/", EXTRACT.WITH,
					"</a></em>", EXTRACT.WITH,
					emZoneSB);

			if (pos < 0)
				return speciesIdBySpeciesNameMap_;

			int pos2 = extract(emZoneSB, 0,
					"<em><a href=\"/find/", EXTRACT.WITHOUT,
					"\">", EXTRACT.WITHOUT,
					idSB);

			if (pos2 < 0)
				continue;

			pos2 = extract(emZoneSB, 0,
					"\">", EXTRACT.WITHOUT,
					"</a></em>", EXTRACT.WITHOUT,
					nameSB);

			if (pos2 < 0)
				continue;

			speciesIdBySpeciesNameMap_.put(nameSB.toString().trim(),
					idSB.toString().trim());
		}
		return speciesIdBySpeciesNameMap_;
	}

	@Override
	public Object clone() throws CloneNotSupportedException {
		SiteThread siteThread = new SiteThreadSeaSlugForum();
		siteThread.copyToClone(this);
		return siteThread;
	}

	private static SiteThread mainInstance_ = new SiteThreadSeaSlugForum();

	public static SiteThread getMainInstance() {
		return mainInstance_;
	}

}
