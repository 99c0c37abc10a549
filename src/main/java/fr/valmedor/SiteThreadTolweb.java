/*
 * Checks whether Tolweb has a page for a taxon and, if so, reports a French Wikipedia template
 * line plus the page URL. doRequest fetches the page with an HTTP GET, rejects any status other
 * than 200, and reads the body into a string. It then rejects pages that do not mention the name,
 * or that contain any of the known no-match phrases. A single shared instance comes from
 * getMainInstance, and clone builds fresh copies through copyToClone.
 */
package fr.valmedor;

public class SiteThreadTolweb extends SiteThread {

	/**
	 * A page containing any of these four phrases is treated as a failed lookup, even though it
	 * came back with status 200.
	 */
	static final String taxonNotFound404_ = "Results of Group Search for";

	static final String taxonNotFound404_2_ = "does not match any group names";

	static final String taxonNotFound404_3_ = "Sorry, <strong>no matches</strong> found for the search";

	static final String taxonNotFound404_4_ = "group names or in other names (synonyms, vernacular names) applied";

	private SiteThreadTolweb() {
		super("Tolweb");
	}

	/**
	 * Sample lookups with their expected result line and URL; the last two entries pass null for
	 * both because no page should be reported for them.
	 */
	NonRegressionRequest[] getNonRegressionRequests() {
		return new NonRegressionRequest[] { //
		new NonRegressionRequest("Vertebrata", "WFrance:* {{Tolweb|Vertebrata|consulté le=10 mars 2012 }}", "http://tolweb.org/Vertebrata"), //
		new NonRegressionRequest("Salamandra algira", "WFrance:* {{Tolweb|Salamandra algira|consulté le=10 mars 2012 }}", "http://tolweb.org/Salamandra+algira"), //
		new NonRegressionRequest("Salamandra alg", null, null), //
		new NonRegressionRequest("Christophe christophe", null, null) //
		};
	}

	@Override
	String getDescription() {
		return "";
	}

	@Override
	boolean shouldBeStarted() {
		// The assertion only fires when assertions are enabled; otherwise the thread always
		// starts.
		assert getRequest().getOptions().isWikiSiteActivated(Options.WikiSite.wikiFrance);
		return true;
	}

	@Override
	void doRequest(String taxon) {
		String cleanedTaxon = taxon.replace(' ', '+'); // To have a valid URL
		int pos = taxon.indexOf(" ");
		final boolean isSpecies = pos > 0;
		final String genus = isSpecies ? taxon.substring(0, pos) : null;
		String url;
		String response;
		try {
			url = "http://tolweb.org/" + cleanedTaxon;
			HTTPClient httpClient = getHTTPClient(url);
			httpClient.connect("GET", null);
			int errorCode = httpClient.getResponseCode();
			// Any status other than 200, redirects included, ends the lookup with an error and no
			// result.
			if (200 != errorCode) {
				displayFinalError("returned errorCode " + errorCode + " on " + url);
				return;
			}
			StringBuilder responseBuilder = new StringBuilder(50 * 1024);
			httpClient.displayResponse(null, responseBuilder, null);
			response = responseBuilder.toString();
		} catch (Exception e) {
			e.printStackTrace();
			displayFinalError(e.getMessage());
			return;
		} finally {
			// Runs on the success, error-code and exception paths alike, so the client is released
			// before the body is inspected.
			closeHTTPClient();
		}
		displayTempStatus("Received page");
		// Species pages only need to mention the genus, while other names must appear verbatim in
		// the page.
		if (isSpecies) {
			if (0 > response.indexOf(genus)) {
				displayFinalError("returned species page without " + genus);
				return;
			}
		} else {
			if (0 > response.indexOf(taxon)) {
				displayFinalError("returned non species page without " + taxon);
				return;
			}
		}
		if (0 <= response.indexOf(taxonNotFound404_)) {
			displayFinalError("returned page with " + taxonNotFound404_);
			return;
		}
		if (0 <= response.indexOf(taxonNotFound404_2_)) {
			displayFinalError("returned page with " + taxonNotFound404_2_);
			return;
		}
		if (0 <= response.indexOf(taxonNotFound404_3_)) {
			displayFinalError("returned page with " + taxonNotFound404_3_);
			return;
		}
		if (0 <= response.indexOf(taxonNotFound404_4_)) {
			displayFinalError("returned page with " + taxonNotFound404_4_);
			return;
		}
		displayFinalURL(url);
		// The line pairs the requested taxon, unchanged and with its spaces, with the date suffix
		// from consultele.
		displayFinalResult("* {{Tolweb|" + taxon + consultele() + " }}", true);
	}

	/**
	 * Uses the private constructor, then copies this instance's state, so clones share the
	 * singleton's setup.
	 */
	public Object clone() throws CloneNotSupportedException {
		SiteThread siteThread = new SiteThreadTolweb();
		siteThread.copyToClone(this);
		return siteThread;
	}

	// Singleton
	private static SiteThread mainInstance_ = new SiteThreadTolweb();

	public static SiteThread getMainInstance() {
		return mainInstance_;
	}
}
