/*
 * Resolves a single-word mammal genus, family or order name to the museum site's numeric id. It
 * then emits the matching menu URL and a French Wikipedia NAM genre, famille or ordre template.
 * The ids come from the order, family and genus drop-down lists on the site's name search page.
 * doRealRequest fetches that page and extractIds parses each list into a static map shared by all
 * instances. doRequest2 triggers that load on first use and then looks the name up. The maps are
 * published only when all three lists parse, so a failed load leaves them null and the next
 * request tries again. Every load and lookup runs under one static lock.
 */
package fr.valmedor;

import java.net.HttpURLConnection;
import java.util.HashMap;
import java.util.Properties;

import fr.valmedor.Options.WikiSite;

public class SiteThreadNAMNonEspece extends SiteThread {
	private final static String arefPrefix_ = "<a href=\"image_info.cfm?species_id=";
	private final static String arefPostfix_ = "</a>";
	private static final String banner_ = "North American Mammals: Search - Species Name";
	/**
	 * Null until a load succeeds; the three maps are always assigned together at the end of
	 * doRealRequest.
	 */
	private static HashMap<String, Integer> S_mapGenusIdByGenusName = null;
	private static HashMap<String, Integer> S_mapFamilyIdByFamilyName = null;
	private static HashMap<String, Integer> S_mapOrderIdByOrderName = null;
	
	private SiteThreadNAMNonEspece() {
		super("NAM genus,familia,ordo", new WikiSite[] { WikiSite.wikiFrance });
	}

	@Override
	String getDescription() {
		return "Mammal species";
	}

	@Override
	boolean shouldBeStarted() {
		assert getRequest().getOptions().isWikiSiteActivated(WikiSite.wikiFrance);
		// Passes when no rank was given or the rank is genus, family or order.
		if (getSearchedRank() != null && getSearchedRank() != Rank.Genus && getSearchedRank() != Rank.Family && getSearchedRank() != Rank.Ordo) {
			return false;
		}
		if (getSearchedType() != null && getSearchedType() != TYPE.MAMMAL) {
			return false;
		}
		// Only names without a space; binomials are handled by SiteThreadNAMEspece.
		return getSearchedTaxon().indexOf(' ')<0;
	}

	@Override
	NonRegressionRequest[] getNonRegressionRequests() {
		final NonRegressionRequest[] taxa2 = {
				new NonRegressionRequest("Artiodactyla",
						"WFrance:* {{NAM ordre|1|Artiodactyla|consulté le=10 mars 2012 }}",
						"http://www.mnh.si.edu/mna/image_menu.cfm?order=1"),
				new NonRegressionRequest("Sirenia",
						"WFrance:* {{NAM ordre|9|Sirenia|consulté le=10 mars 2012 }}",
						"http://www.mnh.si.edu/mna/image_menu.cfm?order=9"),

				new NonRegressionRequest("Dipodidae",
						"WFrance:* {{NAM famille|12|Dipodidae|consulté le=10 mars 2012 }}",
						"http://www.mnh.si.edu/mna/image_menu.cfm?family=12"),
				new NonRegressionRequest("Leporidae",
						"WFrance:* {{NAM famille|18|Leporidae|consulté le=10 mars 2012 }}",
						"http://www.mnh.si.edu/mna/image_menu.cfm?family=18"),

				new NonRegressionRequest("Bison",
						"WFrance:* {{NAM genre|14|Bison|consulté le=10 mars 2012 }}",
						"http://www.mnh.si.edu/mna/image_menu.cfm?genus=14"),
				new NonRegressionRequest("Feresa",
						"WFrance:* {{NAM genre|46|Feresa|consulté le=10 mars 2012 }}",
						"http://www.mnh.si.edu/mna/image_menu.cfm?genus=46"),
				new NonRegressionRequest("Bertrand",
						null, null),
		};
		return taxa2;
	}
	
	static String synchonizator = new String("synchonizator");
	@Override
	void doRequest(String taxon) {
		synchronized (synchonizator) {
			doRequest2(taxon);
		}
	}
	void doRequest2(String taxon) {
		// Testing the order map alone is enough because all three are set together or not at all.
		if (S_mapOrderIdByOrderName == null) {
			doRealRequest();
			// the id lists could not be loaded
			if (S_mapOrderIdByOrderName == null) {
				return;
			}
		}
		Integer taxonId = null;
		Rank rank = null;
		// With no rank given, the lists are tried genus, then family, then order. The first hit
		// sets the rank, so a name found in both the genus and family lists resolves as a genus.
		if (getSearchedRank() == null) {
			taxonId = S_mapGenusIdByGenusName.get(taxon);
			rank = Rank.Genus;
			if (taxonId == null) {
				taxonId = S_mapFamilyIdByFamilyName.get(taxon);
				rank = Rank.Family;
			}
			if (taxonId == null) {
				taxonId = S_mapOrderIdByOrderName.get(taxon);
				rank = Rank.Ordo;
			}	
		} else {
			// The given rank picks the one map to search; any other rank leaves taxonId null and
			// nothing is shown.
			rank = getSearchedRank();
			if (getSearchedRank() == Rank.Genus) {
				taxonId = S_mapGenusIdByGenusName.get(taxon);
			} else if (getSearchedRank() == Rank.Family) {
				taxonId = S_mapFamilyIdByFamilyName.get(taxon);
			} else if (getSearchedRank() == Rank.Ordo) {
				taxonId = S_mapOrderIdByOrderName.get(taxon);
			}
		}
		// An unknown name, such as "Bertrand" in the regression cases, produces no output at all.
		if (taxonId != null) {
			switch (rank) {
			case Genus:
				displayFinalURL("http://www.mnh.si.edu/mna/image_menu.cfm?genus=" + taxonId);
				displayFinalResult(WikiSite.wikiFrance, "* {{NAM genre|" + taxonId + "|" + taxon + consultele() + " }}", true);
				break;
			case Family:
				displayFinalURL("http://www.mnh.si.edu/mna/image_menu.cfm?family=" + taxonId);
				displayFinalResult(WikiSite.wikiFrance, "* {{NAM famille|" + taxonId + "|" + taxon + consultele() + " }}", true);
				break;
			case Ordo:
				displayFinalURL("http://www.mnh.si.edu/mna/image_menu.cfm?order=" + taxonId);
				displayFinalResult(WikiSite.wikiFrance, "* {{NAM ordre|" + taxonId + "|" + taxon + consultele() + " }}", true);
				break;
			default:
				break;
			}
		}
	}

	void doRealRequest() {
		String response = null;
		try {
			final Properties properties = new Properties();
			properties.put("Content-Length", "115");
			final String url = "http://www.mnh.si.edu/mna/search_name.cfm";
			final HTTPClient httpClient = getHTTPClient(url);
			httpClient.connect("GET", null, properties);
			httpClient.post("HttpContentType=");
			final int errorCode = httpClient.getResponseCode();
			if (HttpURLConnection.HTTP_OK != errorCode) {
				displayFinalError("returned errorCode " + errorCode + " on " + url);
				return;
			}
			// 50 KB is only the builder's starting capacity; it grows for larger pages.
			final StringBuilder responseBuilder = new StringBuilder(50 * 1024);
			httpClient.displayResponse(null, responseBuilder, "UTF-8");
			response = responseBuilder.toString();
		} catch (Exception e) {
			e.printStackTrace();
			displayFinalError(e.getMessage());
			return;
		} finally {
			// Runs on every path, including the early returns for a bad status code and for
			// exceptions.
			closeHTTPClient();
		}
		displayTempStatus("Received page");

		// Besides checking the page, the banner position is where the search for the first select
		// list starts.
		int pos = response.indexOf(banner_);
		if (pos < 0) {
			displayFinalError("Page contains: " + banner_);
			return;
		}
		
		final StringBuilder selectZone = new StringBuilder();
		// Each list is searched from the end of the previous one, so the page must present order,
		// then family, then genus.
		pos = extract(response, pos, "<select name=\"selOrder\"", EXTRACT.WITH, "</select>", EXTRACT.WITH, selectZone);
		if (pos <0) { return; }
		
		// A null map aborts the whole load, leaving the static maps untouched.
		final HashMap<String, Integer> L_mapOrderIdByOrderName = extractIds(selectZone);
		if (L_mapOrderIdByOrderName == null) {
			return;
		}
		
		pos = extract(response, pos, "<select name=\"selFamily\"", EXTRACT.WITH, "</select>", EXTRACT.WITH, selectZone);
		if (pos <0) { return; }
		
		final HashMap<String, Integer> L_mapFamilyIdByFamilyName = extractIds(selectZone);
		if (L_mapFamilyIdByFamilyName == null) {
			return;
		}
		
		pos = extract(response, pos, "<select name=\"selGenus\"", EXTRACT.WITH, "</select>", EXTRACT.WITH, selectZone);
		if (pos <0) { return; }
		
		final HashMap<String, Integer> L_mapGenusIdByGenusName = extractIds(selectZone);
		if (L_mapGenusIdByGenusName == null) { return; }
		
		// Published only after all three lists parsed, so other code never sees a partial set.
		S_mapOrderIdByOrderName = L_mapOrderIdByOrderName;
		S_mapFamilyIdByFamilyName = L_mapFamilyIdByFamilyName;
		S_mapGenusIdByGenusName = L_mapGenusIdByGenusName;
	}

	/**
	 * Maps each option's visible text to its numeric value, e.g. <option value="14">Bison</option>
	 * gives "Bison" → 14. Options with blank text are skipped, and a later duplicate name
	 * overwrites an earlier one. A missing or non-numeric value makes the whole list return null,
	 * and so does a list with no named option.
	 */
	HashMap<String, Integer> extractIds(StringBuilder selectZone) {
		HashMap<String, Integer> L_map = null;
		final StringBuilder optionZone = new StringBuilder();
		final StringBuilder idStr = new StringBuilder();
		int pos = 0;
		while (pos >= 0) {
			// A negative pos means no option is left, and the map built so far is returned.
			pos = extract(selectZone, pos, "<option value=\"", EXTRACT.WITH, "</option>", EXTRACT.WITH, optionZone);
			if (pos < 0) {
				return L_map;
			}
			final String taxon = cleanStringFromHTML(optionZone).trim();
			if (taxon.length() == 0) {
				continue;
			}
			int pos2 = extract(optionZone, 0, "<option value=\"", EXTRACT.WITHOUT, "\">", EXTRACT.WITHOUT, idStr);
			if (pos2 < 0) {
				return null;
			}
			int id = 0;
			try {
				id = Integer.parseInt(idStr.toString());
			} catch (NumberFormatException e) {
				return null;
			}
			if (L_map == null) { L_map = new HashMap<String, Integer>(); }
			L_map.put(taxon, id);
		}
		return L_map;
	}

	@Override
	public Object clone() throws CloneNotSupportedException {
		// A fresh instance is built through the private constructor, and copyToClone then copies
		// this one's state into it.
		final SiteThreadNAMNonEspece siteThread = new SiteThreadNAMNonEspece();	
		siteThread.copyToClone(this);
		return siteThread;
	}


	/**
	 * Shared instance handed out by getMainInstance.
	 */
	private static SiteThread mainInstance_ = new SiteThreadNAMNonEspece();

	public static SiteThread getMainInstance() {
		return mainInstance_;
	}
}
