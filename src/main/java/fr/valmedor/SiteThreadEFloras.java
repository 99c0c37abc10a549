/*
 * Searches a flora site for any plant name and shows up to three wiki reference lines, one per
 * flora. doRequest fetches the search page and reads a flora id and a taxon id from each
 * underlined result row. It keeps one pair per flora listed in acceptedFloraIds_, then walks that
 * array in order. The array's order therefore decides which floras are shown first and which are
 * dropped once three are found.
 */
package fr.valmedor;

import java.util.Arrays;

public class SiteThreadEFloras extends SiteThread {
	
	 private SiteThreadEFloras() {
		super("eFloras");
	}

	 /**
	  * Text of the search page when nothing matches; if it is present, the lookup ends with an
	  * error.
	  */
	 static final String  taxonNotFound404_ = "No taxa found";

	//<TR class='underline'>	<td>	<A HREF='florataxon.aspx?flora_id=1&taxon_id=226'><i>Rosa</i> L.</A>)	</td>	</TR>
	static final String trUnderlinePrefix_ = "<TR class='underline'>";
	static final String trUnderlinePostfix_ = "</TR>";
	/**
	 * Link prefix inside a result row: the flora id follows it, and '&taxon_id=' separates the
	 * flora id from the taxon id.
	 */
	static final String ahrefPrefix_ = "<A HREF='florataxon.aspx?flora_id=";
	static final String ahrefPostfix_ = "</A>";
	//priority array
	static final String[] acceptedFloraIds_ = {
	    "1",
	    "2",
	    "12",
	    "60",
	    "5",
	    "11",
	    "4",
	    "110",
	    "201",
	    "1200",
	};

	@Override
	String getDescription() {
		return "Plant";
	}

	/**
	 * Runs for any name and any rank, unless the searched type is known and is not a plant.
	 */
	@Override
	boolean shouldBeStarted() {
		assert getRequest().getOptions().isWikiSiteActivated(Options.WikiSite.wikiFrance);
		if (getSearchedType() != null && getSearchedType() != SiteThread.TYPE.PLANT) {
			return false;
		}
		return true;
	}

	@Override
	NonRegressionRequest[] getNonRegressionRequests() {
		return new NonRegressionRequest[] {
			new NonRegressionRequest("Limnocharitaceae",
					"WFrance:* {{eFloras|1|10509|Limnocharitaceae|consult\u00e9 le=10 mars 2012 }}\n"+
					"WFrance:* {{eFloras|1200|10509|Limnocharitaceae|consult\u00e9 le=10 mars 2012 }}",
					"http://www.efloras.org/florataxon.aspx?flora_id=1&taxon_id=10509\n"+
					"http://www.efloras.org/florataxon.aspx?flora_id=1200&taxon_id=10509"),

			new NonRegressionRequest("Buxaceae",
					"WFrance:* {{eFloras|2|10136|Buxaceae|consult\u00e9 le=10 mars 2012 }}\n"+
					"WFrance:* {{eFloras|12|10136|Buxaceae|consult\u00e9 le=10 mars 2012 }}\n"+
					"WFrance:* {{eFloras|5|10136|Buxaceae|consult\u00e9 le=10 mars 2012 }}",
					"http://www.efloras.org/florataxon.aspx?flora_id=2&taxon_id=10136\n"+
					"http://www.efloras.org/florataxon.aspx?flora_id=12&taxon_id=10136\n"+
					"http://www.efloras.org/florataxon.aspx?flora_id=5&taxon_id=10136"),

			new NonRegressionRequest("Hydrocleys nymphoides",
					"WFrance:* {{eFloras|1|222000085|Hydrocleys nymphoides|consult\u00e9 le=10 mars 2012 }}",
					"http://www.efloras.org/florataxon.aspx?flora_id=1&taxon_id=222000085"),
				new NonRegressionRequest("Christophe", null, null),
		};
	}

	@Override
	void doRequest(String taxon) {
		String url;
		String response;
		// Spaces become underscores in the query, so 'Hydrocleys nymphoides' is sent as
		// 'Hydrocleys_nymphoides'.
		String cleanedTaxon = taxon.replaceAll(" ", "_");
		try {
			url = "http://www.efloras.org/browse.aspx?flora_id=0&name_str="+cleanedTaxon;
			HTTPClient httpClient = getHTTPClient(url);
			httpClient.connect("GET", null);
			int errorCode = httpClient.getResponseCode();
			if (200 != errorCode) {
				displayFinalError("returned errorCode "+errorCode+" on "+url);
				return;
			}
			StringBuilder responseBuilder = new StringBuilder(50*1024);
			httpClient.displayResponse(null, responseBuilder, null);
			response = responseBuilder.toString();
		} catch (Exception e) {
			e.printStackTrace();
			displayFinalError(e.getMessage());
			return;
		}
		finally {
			// The client is closed whether the fetch succeeds, throws or returns early on a bad
			// status.
			closeHTTPClient();
		}
		displayTempStatus("Received page");
		if (response.indexOf(taxon) < 0) {
			displayFinalError("returned page without "+taxon);
			return;
		}
		if (response.indexOf(taxonNotFound404_) >= 0) {
			displayFinalError("returned page with "+taxonNotFound404_);
			return;
		}
		//each result row links to florataxon.aspx with a flora_id and a taxon_id;
		//keep one taxon_id per accepted flora, indexed by its priority
		String[] taxon_ids = new String[acceptedFloraIds_.length];
		String[] flora_ids = new String[acceptedFloraIds_.length];
		Arrays.fill(taxon_ids, null);
		Arrays.fill(flora_ids, null);
		int pos = 0;
		StringBuilder trUnderline = new StringBuilder();
		StringBuilder ahref = new StringBuilder();
		StringBuilder flora_id = new StringBuilder();
		StringBuilder taxon_id = new StringBuilder();
		// The loop ends once no further row is found, because continue goes straight to the loop
		// test. A row without a link, without both ids or without an accepted flora is skipped.
		while (pos >= 0) {
			pos = extract(response, pos, trUnderlinePrefix_, EXTRACT.WITHOUT, trUnderlinePostfix_, EXTRACT.WITHOUT, trUnderline);
			if (pos < 0) {
				continue;
			}
			// The link is kept with its markers, so the flora id can be read after the same prefix
			// below.
			int pos2 = extract(trUnderline, 0, ahrefPrefix_, EXTRACT.WITH, ahrefPostfix_, EXTRACT.WITH, ahref);
			if (pos2 < 0) {
				continue;
			}
			int pos3 = extract(ahref, 0, ahrefPrefix_, EXTRACT.WITHOUT, "&taxon_id=", EXTRACT.WITHOUT, flora_id);
			if (pos3 < 0) {
				continue;
			}
			// The taxon id ends at the quote that closes the href.
			int pos4 = extract(ahref, 0, "&taxon_id=", EXTRACT.WITHOUT, "'", EXTRACT.WITHOUT, taxon_id);
			if (pos4 < 0) {
				continue;
			}
			int priority = getFloraIdPriority(flora_id.toString());
			if (priority < 0) {
				continue;
			}
			// A later row for the same flora overwrites the earlier ids.
			taxon_ids[priority] = taxon_id.toString();
			flora_ids[priority] = flora_id.toString();
		}
		//at most 3 references, in priority order
		int foundReferenceCount = 0;
		// For Buxaceae, floras 2, 12 and 5 sit at priorities 1, 2 and 4. They are shown in that
		// order, and the count reaches three there.
		for (int priority = 0; priority < acceptedFloraIds_.length; priority++) {
			if (flora_ids[priority] != null) {
				foundReferenceCount++;
				displayFinalURL("http://www.efloras.org/florataxon.aspx?flora_id="+flora_ids[priority]+"&taxon_id="+taxon_ids[priority]);
				displayFinalResult("* {{eFloras|"+flora_ids[priority]+"|"+taxon_ids[priority]+"|"+taxon+
						consultele()+" }}", true);
				if (foundReferenceCount == 3) {
					break;
				}
			}
		}
	}

	/**
	 * Returns the index of floraId in acceptedFloraIds_, ignoring case, or -1. For example, '12'
	 * gives 2 and an unlisted id gives -1.
	 */
	int getFloraIdPriority(String floraId) {
		for (int priority =0; priority < acceptedFloraIds_.length; priority++) {
			String acceptedFloraId = acceptedFloraIds_[priority];
			if (acceptedFloraId.equalsIgnoreCase(floraId)) {
				return priority;
			}
		}
		return -1;
	}

	@Override
	public Object clone() throws CloneNotSupportedException {
		SiteThread siteThread = new SiteThreadEFloras();
		siteThread.copyToClone(this);
		return siteThread;
	}

	// Class members

	private static SiteThread mainInstance_ = new SiteThreadEFloras();
	public static SiteThread getMainInstance() {
		return mainInstance_;
	}
}
