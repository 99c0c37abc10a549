/*
 * Looks up a bird taxon on the Zoonomen avian taxonomy site and emits a French wiki citation for
 * the page that contains it. doRequest runs every lookup under one static lock. doRequest2 then
 * downloads the table of contents once, stores its subpages in a shared static map and walks them
 * in key order. Each subpage is downloaded the first time it is searched and then cached. The
 * first page where the taxon appears as a whole word gives the result.
 */
package fr.valmedor;

import java.net.HttpURLConnection;
import java.util.TreeMap;

public class SiteThreadZoonomen extends SiteThread {
	/**
	 * Keyed by subpage file name and null until the table of contents is first parsed; after that
	 * every instance and every later request reuses it.
	 */
	private static TreeMap<String, Page> pageList_ = null;

	private SiteThreadZoonomen() {
		super("Zoonomen");

	}

	@Override
	NonRegressionRequest[] getNonRegressionRequests() {
		// Each entry is a searched taxon, the expected wiki line and the expected URL; "Chaun"
		// expects nothing because it only occurs inside longer words such as "Chauna".
		return new NonRegressionRequest[] {
				new NonRegressionRequest("Anseriformes", "WFrance:* {{Zoonomen|anse|Anseriformes|consult\u00e9 le=10 mars 2012}}",
						"http://www.zoonomen.net/avtax/anse.html"),
				new NonRegressionRequest("Stenostiridae", "WFrance:* {{Zoonomen|pa3l|Mohoidae|Stenostiridae|consult\u00e9 le=10 mars 2012}}",
						"http://www.zoonomen.net/avtax/pa3l.html"),
				new NonRegressionRequest("Paridae", "WFrance:* {{Zoonomen|pa3n|Paridae|consult\u00e9 le=10 mars 2012}}",
						"http://www.zoonomen.net/avtax/pa3n.html"),
				new NonRegressionRequest("Chauna", "WFrance:* {{Zoonomen|anse|Anseriformes|Chauna|consult\u00e9 le=10 mars 2012}}",
						"http://www.zoonomen.net/avtax/anse.html"),
				new NonRegressionRequest("Chauna chavaria", "WFrance:* {{Zoonomen|anse|Anseriformes|Chauna chavaria|consult\u00e9 le=10 mars 2012}}",
						"http://www.zoonomen.net/avtax/anse.html"),
				new NonRegressionRequest("Chaun", null, null) };
	}

	@Override
	String getDescription() {
		return "Bird species";
	}

	@Override
	boolean shouldBeStarted() {
		assert getRequest().getOptions().isWikiSiteActivated(Options.WikiSite.wikiFrance);

		if ((getSearchedType() != null) && (getSearchedType() != TYPE.BIRD))
			return false;
		return true;
	}

	/**
	 * Static lock shared by all instances, so only one request at a time fills or reads the page
	 * map and the cached page contents.
	 */
	static String synchonizator = new String("synchonizator");

	@Override
	void doRequest(String taxon) {
		synchronized (synchonizator) {
			doRequest2(taxon);
		}
	}

	void doRequest2(String taxon) {
		int pos = taxon.indexOf(" ");
		String strangedSearchedTaxon = null;
		// A space after the first character means genus plus species, e.g. "Chauna chavaria" gives
		// "Chauna <b>chavaria</b>", while "Chauna" gives "CHAUNA"; this variant is tried only when
		// the exact taxon is not found.
		if (pos > 0) {
			String genus = taxon.substring(0, pos).trim();
			String species = taxon.substring(pos + 1, taxon.length()).trim();
			strangedSearchedTaxon = genus + " <b>" + species + "</b>";
			displayTempStatus("genus='" + genus + "' species='" + species + "' strangedSearchedTaxon='" + strangedSearchedTaxon + "'");
		} else
			strangedSearchedTaxon = taxon.toUpperCase();

		String response;
		String url;

		if (pageList_ == null) {

			// 1st try and get and parse main page
			// http://www.zoonomen.net/avtax/toc.html

			{
				try {
					url = "http://www.zoonomen.net/avtax/toc.html";

					HTTPClient httpClient = getHTTPClient(url);
					httpClient.connect("GET", null);

					int errorCode = httpClient.getResponseCode();
					// A non-200 status ends the request with an error and stores no map.
					if (HttpURLConnection.HTTP_OK != errorCode) {
						displayFinalError("returned errorCode " + errorCode + " on " + url);
						return;
					}

					StringBuilder responseBuilder = new StringBuilder(50 * 1024);
					httpClient.displayResponse("main", responseBuilder, null);
					response = responseBuilder.toString();
				} catch (Exception e) {
					e.printStackTrace();
					displayFinalError(e.getMessage());
					return;
				}
				displayTempStatus("Received main page");

				// Format:
				// <a href="jj.html" target="view_fr">JambusiidÈs (Anomalure)</a>

				TreeMap<String, Page> pageList = new TreeMap<String, Page>();
				{
					StringBuilder ahref = new StringBuilder();
					StringBuilder subpage = new StringBuilder();
					StringBuilder hightaxon = new StringBuilder();

					pos = 0;
					while (true) {
						// Takes each anchor with its tags, ignoring case; a negative position
						// means no anchor is left.
						pos = extract(response, pos, "<a href=\"", EXTRACT.WITH, "</a>", EXTRACT.WITH, ahref, DISPLAY_ERROR_TYPE.DISPLAY_ERROR,
								StringUtils.CASE.INSENSITIVE);
						if (pos < 0)
							break;

						// Anchors without the view_fr target are skipped.
						int pos2 = extract(ahref, 0, "<a href=\"", EXTRACT.WITHOUT, "\" target=\"view_fr\">", EXTRACT.WITHOUT, subpage,
								DISPLAY_ERROR_TYPE.NO_DISPLAY, StringUtils.CASE.INSENSITIVE);
						if (pos2 < 0)
							continue; // Normal case

						pos2 = extract(ahref, 0, "\" target=\"view_fr\">", EXTRACT.WITHOUT, "</a>", EXTRACT.WITHOUT, hightaxon,
								DISPLAY_ERROR_TYPE.DISPLAY_ERROR, StringUtils.CASE.INSENSITIVE);
						if (pos2 < 0)
							continue; // Unusal case but perhaps an extra link

						String subpageStr = subpage.toString().trim();

						// Keeps the first higher taxon when a subpage is linked twice.
						if (pageList.get(subpageStr) == null)
							pageList.put(subpageStr, new Page(subpageStr, cleanStringFromHTML(hightaxon)));
					}
					
					if (pageList_== null)
						pageList_ = pageList;
				}
			}
		} else
			displayTempStatus("Main page was already stored");

		// 2nd try to download all matching pages

		for (Page page : pageList_ .values()) {

			url = "http://www.zoonomen.net/avtax/" + page.getSubpage();

			if (page.getPageContent() == null) {
				try {
					HTTPClient httpClient = getHTTPClient(url);
					httpClient.connect("GET", null);

					int errorCode = httpClient.getResponseCode();
					if (HttpURLConnection.HTTP_OK != errorCode) {
						displayFinalError("returned errorCode " + errorCode + " on " + url);
						return;
					}

					StringBuilder responseBuilder = new StringBuilder(50 * 1024);
					httpClient.displayResponse(page.getSubpage(), responseBuilder, null);
					response = responseBuilder.toString();
				} catch (Exception e) {
					e.printStackTrace();
					displayFinalError(e.getMessage());
					return;
				}
				displayTempStatus("Received page " + page.getSubpage() + " for " + page.getTaxon());

				// Stored before searching, so a page without a match is not downloaded again.
				page.setPageContent(response);
			} else {
				response = page.getPageContent();
				displayTempStatus("Page " + page.getSubpage() + " was already stored");
			}

			// Try to find entire taxon

			boolean found = false;

			// Find exact
			if (find(response, taxon, page)) {
				found = true;
			} else if (strangedSearchedTaxon != null) {
				// Find strangedSearchedTaxon
				if (find(response, strangedSearchedTaxon, page)) {
					found = true;
				}
			}

			if (found) {
				displayFinalURL(url);

				// Example: searching "Anseriformes" on anse.html gives
				// {{Zoonomen|anse|Anseriformes|...}}, while "Chauna" on the same page is added as
				// an extra parameter.
				if ((page.getTaxonCleaned()).equalsIgnoreCase(taxon))
					displayFinalResult("* {{Zoonomen|" + page.getSubpageWithoutExtention() + "|" + page.getTaxonCleaned() + consultele() + "}}", true);
				else
					displayFinalResult("* {{Zoonomen|" + page.getSubpageWithoutExtention() + "|" + page.getTaxonCleaned() + "|" + taxon
							+ consultele() + "}}", true);

				// Stops at the first matching page; if no page matches, no final result is shown.
				return;
			}
		}
	}

	/**
	 * Tries each occurrence until one has a separator on both sides. For example, "Chaun" inside
	 * "Chauna" is followed by 'a', so it is reported as partial and the search resumes after it.
	 */
	boolean find(String text, String searched, Page page) {
		int pos = text.indexOf(searched, 0);
		while (pos >= 0) {

			char charBefore = text.charAt(pos - 1);
			char charAfter = text.charAt(pos + searched.length());

			if (isSeparator(charBefore) && isSeparator(charAfter))
				return true;

			displayTempStatus("'" + searched + "' has been partially found as '" + charBefore + searched + charAfter + "' in " + page.getSubpage()
					+ " for " + page.getTaxon());

			pos += searched.length();
			pos = text.indexOf(searched, pos);
		}
		return false;
	}

	/**
	 * Only ASCII letters are excluded, so spaces, tags, digits and accented letters all end a
	 * word.
	 */
	boolean isSeparator(char c) {
		return ((c < 'A') || (c > 'Z')) && ((c < 'a') || (c > 'z'));
	}

	class Page {
		final private String subpage_; // jj.html
		final private String taxon_; // jambusiidÈs (anomalure)
		private String pageContent_ = null;

		Page(String subpage, String taxon) {
			subpage_ = subpage;
			taxon_ = taxon;

		}

		public String getSubpage() {
			return subpage_;
		}

		/**
		 * Text before the first dot, e.g. "anse.html" gives "anse".
		 */
		public String getSubpageWithoutExtention() {
			int pos = subpage_.indexOf(".");
			return subpage_.substring(0, pos);
		}

		public String getTaxon() {
			return taxon_;
		}

		public String getTaxonCleaned() {
			return capitalizeAndLowercase(taxon_);
		}

		public String getPageContent() {
			return pageContent_;
		}

		/**
		 * Write-once: the first content stored is kept and later calls change nothing.
		 */
		public synchronized void setPageContent(String pageContent) {
			if (pageContent_ == null)
				pageContent_ = pageContent;
		}
	}

	@Override
	public Object clone() throws CloneNotSupportedException {
		// The copy gets a fresh instance, but the page map is static, so it stays shared.
		SiteThread siteThread = new SiteThreadZoonomen();
		siteThread.copyToClone(this);
		return siteThread;
	}

	// Get Thread to use if there are no pre-initialisation
	private static SiteThread mainInstance_ = new SiteThreadZoonomen();

	public static SiteThread getMainInstance() {
		return mainInstance_;
	}

}
