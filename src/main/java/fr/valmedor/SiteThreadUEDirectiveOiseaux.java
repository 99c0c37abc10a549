/*
 * Downloads the bird directive index page once, keeps it in a static buffer, and scans each anchor
 * under the directive path, comparing its cleaned link text with the searched taxon. Each match
 * produces a final URL and a wiki template line. doRequest holds a shared lock, so the first
 * caller fills the cache and later callers reuse it. An exact match ends the scan. A match on the
 * taxon followed by a space counts as a subspecies, and scanning goes on to collect further ones.
 */
package fr.valmedor;

// Parses the bird species links of http://ec.europa.eu/environment/nature/directive/index_fr.htm
public class SiteThreadUEDirectiveOiseaux extends SiteThread {

	/**
	 * Null until a fetch succeeds. A failed fetch returns before assigning it, so the next request
	 * tries again.
	 */
	static StringBuilder page_ = null;

	static final String ahrefPrefix_ = "<a href=\"/environment/nature/directive/";

	static final String ahrefPostfix_ = "</a>";

	/**
	 * Same text as ahrefPrefix_. It is extracted without prefix up to the closing quote, so the
	 * anchor `<a href="/environment/nature/directive/bubo_bubo_fr.htm">Bubo bubo</a>` gives the
	 * URL part "bubo_bubo_fr.htm" and the name "Bubo bubo".
	 */
	static final String urlPrefix_ = "<a href=\"/environment/nature/directive/";

	static final String urlPostfix_ = "\">";

	static final String namePrefix_ = "\">";

	static final String namePostfix_ = "</a>";

	private SiteThreadUEDirectiveOiseaux() {
		super("UE directive oiseaux");
	}

	NonRegressionRequest[] getNonRegressionRequests() {
		return new NonRegressionRequest[] { //
		new NonRegressionRequest("Alectoris barbara", "WFrance:* {{UE directive oiseaux|alectoris_barbara_fr.htm|''Alectoris barbara'' }}", //
				"http://ec.europa.eu/environment/nature/directive/alectoris_barbara_fr.htm"), //
		new NonRegressionRequest("Accipiter nisus", "WFrance:* {{UE directive oiseaux|accipiter_nisus_granti_fr.htm|''Accipiter nisus granti'' }}", //
				"http://ec.europa.eu/environment/nature/directive/accipiter_nisus_granti_fr.htm"), //
		new NonRegressionRequest("Alectoris graeca", ""//
				+ "WFrance:* {{UE directive oiseaux|alectoris_graeca_saxatilis_fr.htm|''Alectoris graeca saxatilis'' }}\n" //
				+ "WFrance:* {{UE directive oiseaux|alectoris_graeca_whitakeri_fr.htm|''Alectoris graeca whitakeri'' }}", //

				"http://ec.europa.eu/environment/nature/directive/alectoris_graeca_saxatilis_fr.htm\n"//
						+ "http://ec.europa.eu/environment/nature/directive/alectoris_graeca_whitakeri_fr.htm"), //
		new NonRegressionRequest("Bubo bubo", "WFrance:* {{UE directive oiseaux|bubo_bubo_fr.htm|''Bubo bubo'' }}", //
				"http://ec.europa.eu/environment/nature/directive/bubo_bubo_fr.htm"), //
		new NonRegressionRequest("Dendrocopos leucotos", "WFrance:* {{UE directive oiseaux|dendrocopos_leucotos_fr.htm|''Dendrocopos leucotos'' }}", //
				"http://ec.europa.eu/environment/nature/directive/dendrocopos_leucotos_fr.htm"), //

		// Negative test
		new NonRegressionRequest("Christophe", null, null) //

		};
	}

	@Override
	String getDescription() {
		return "Bird species";
	}

	@Override
	boolean shouldBeStarted() {
		assert getRequest().getOptions().isWikiSiteActivated(Options.WikiSite.wikiFrance);
		if (getSearchedRank() != null //
				&& getSearchedRank() != Rank.Species)
			return false;
		if (getSearchedType() != null //
				&& getSearchedType() != SiteThread.TYPE.BIRD)
			return false;
		// Requires a space, so only multi-word names run; "Christophe" in the negative test is
		// rejected here.
		return 0 <= getSearchedTaxon().indexOf(" ");
	}

	/**
	 * Static, so every instance, including clones, locks the same object and the shared page_ is
	 * filled only once.
	 */
	static String synchonizator = new String("synchonizator");

	@Override
	void doRequest(final String taxon) {
		synchronized (synchonizator) {
			doRequest2(taxon);
		}
	}

	void doRequest2(final String taxon) {

		if (page_ == null) {
			String response;
			try {
				String url = "http://ec.europa.eu/environment/nature/directive/index_fr.htm";
				HTTPClient httpClient = getHTTPClient(url);
				httpClient.connect("GET", null);
				int errorCode = httpClient.getResponseCode();
				if (200 != errorCode) {
					displayFinalError("returned errorCode " + errorCode + " on " + url);
					return;
				}
				StringBuilder responseBuilder = new StringBuilder(50 * 1024);
				httpClient.displayResponse(null, responseBuilder, "ISO-8859-1");
				response = responseBuilder.toString();
			} catch (Exception e) {
				e.printStackTrace();
				displayFinalError(e.getMessage());
				return;
			} finally {
				// Runs on both error returns as well as on success.
				closeHTTPClient();
			}
			displayTempStatus("Received page");

			// Anchors broken after "<a" would not match ahrefPrefix_ without this join.
			response = response.replaceAll("<a\n *href", "<a href"); // Join anchors split across lines
			page_ = new StringBuilder(response);
		}

		// Extract URL and name of each species link
		int pos = 0;
		StringBuilder ahref = new StringBuilder();
		StringBuilder urlBuf = new StringBuilder();
		StringBuilder name = new StringBuilder();
		while (pos >= 0) {
			// WITH keeps prefix and postfix in ahref, so the name and URL extractions below can
			// each search it from 0.
			pos = extract(page_, pos, ahrefPrefix_, EXTRACT.WITH, ahrefPostfix_, EXTRACT.WITH, ahref);
			if (pos < 0)
				break;

			int pos2 = extract(ahref, 0, namePrefix_, EXTRACT.WITHOUT, namePostfix_, EXTRACT.WITHOUT, name);
			if (pos2 < 0)
				continue;

			String nameStr = cleanStringFromHTML(name.toString()).trim();

			boolean subspecies = false;
			// The exact test ignores case, while the subspecies test is case-sensitive: "Alectoris
			// graeca saxatilis" starts with "Alectoris graeca " and is kept.
			if (nameStr.equalsIgnoreCase(taxon)) {
				subspecies = false;
			} else if (nameStr.startsWith(taxon + " ")) {
				subspecies = true;
			} else {
				continue;
			}

			pos2 = extract(ahref, 0, urlPrefix_, EXTRACT.WITHOUT, urlPostfix_, EXTRACT.WITHOUT, urlBuf);
			if (pos2 < 0)
				continue;

			displayFinalURL("http://ec.europa.eu/environment/nature/directive/" + urlBuf);
			displayFinalResult("* {{UE directive oiseaux|" + urlBuf + "|''" + nameStr + "'' }}", //
					true);
			// A species match ends the scan; subspecies matches continue so that every one is
			// reported.
			if (!subspecies)
				break;
		}
	}

	public Object clone() throws CloneNotSupportedException {
		// Clones go through the private constructor and copy state via copyToClone, sharing the
		// static page.
		SiteThread siteThread = new SiteThreadUEDirectiveOiseaux();
		siteThread.copyToClone(this);
		return siteThread;
	}

	// Singleton
	private static SiteThread mainInstance_ = new SiteThreadUEDirectiveOiseaux();

	public static SiteThread getMainInstance() {
		return mainInstance_;
	}
}
