/*
 * Looks up a plant family's photo page on a remote site and, if the page exists, emits a wiki
 * template line that links to it. shouldBeStarted filters each search before doRequest runs. The
 * page name is derived from the taxon itself, and the fetched page must pass two content checks
 * before anything is reported. A shared main instance acts as the prototype, and clone produces
 * working copies of it.
 */
package fr.valmedor;

public class SiteThreadMobotPhotoFamille extends SiteThread {
	
	/**
	 * The site's not-found text can appear in a response with status 200, so the page body is
	 * checked for it.
	 */
	static final String taxonNotFound404_ = "The page you requested cannot be located";
	
	private SiteThreadMobotPhotoFamille() {
		super ("Mobot photo famille");
	}

	/**
	 * The last case has no expected output because the name does not end in "ae", so the search is
	 * filtered out.
	 */
	NonRegressionRequest[] getNonRegressionRequests() {
		return new NonRegressionRequest[] {
				new NonRegressionRequest("Fabaceae", 
						"WFrance:* {{Mobot photo famille|fabace|Fabaceae|consulté le=10 mars 2012 }}",
						"http://www.mobot.org/MOBOT/Madagasc/fabace.html" ),
				new NonRegressionRequest("Icacinaceae", 
						"WFrance:* {{Mobot photo famille|icacin|Icacinaceae|consulté le=10 mars 2012 }}",
						"http://www.mobot.org/MOBOT/Madagasc/icacin.html" ),
				new NonRegressionRequest("Marcelline", null, null),
				};
	}

	String getDescription() {
		return "Plant family";
	}
	
	/**
	 * Accepts only single-word names that end in "ae" and not in "formes", and only when rank and
	 * type are unset or are family and plant. For example, "Fabaceae" passes, while "Rosa canina"
	 * fails on the space.
	 */
	boolean shouldBeStarted() {
		assert(getRequest().getOptions().isWikiSiteActivated(Options.WikiSite.wikiFrance)); // this should only apply for wiki.fr
		
		if (getSearchedRank() != null && getSearchedRank() != Rank.Family) return false;
		if (getSearchedType() != null && getSearchedType() != TYPE.PLANT) return false;
		
		if (getSearchedTaxon().indexOf(" ") >= 0) return false;
		if (getSearchedTaxon().endsWith("formes")) return false;
		if (getSearchedTaxon().endsWith("ae") == false) return false;
		
		return true; 
	}
	
	void doRequest(String taxon) {
		// The page name is the lowercased taxon cut to six characters, so "Icacinaceae" becomes
		// "icacin"; shorter names are kept whole.
		String page = taxon.toLowerCase();
		if (page.length() > 6)
			page = page.substring(0, 6);
		
		String response;
		try {
			String url = "http://www.mobot.org/MOBOT/Madagasc/" + page + ".html";
			
			HTTPClient httpClient = getHTTPClient(url);
			httpClient.connect("GET", null);
			int errorCode = httpClient.getResponseCode();
			if (200 != errorCode)
			{
				displayFinalError("returned errorCode " + errorCode + " on " + url);
				return;
			}
			StringBuilder responseBuilder = new StringBuilder(50*1024);
			httpClient.displayResponse(null, responseBuilder, "ISO-8859-1");
			response = responseBuilder.toString();
		}
		catch (Exception e) {
			e.printStackTrace();
			displayFinalError(e.getMessage());
			return;
		} finally {
			// Runs on every exit from the try, including the early return on a non-200 status.
			closeHTTPClient();
		}
		
		displayTempStatus("Received page");
		// This case-sensitive check uses the taxon as typed, so a page that never names it is
		// rejected.
		if (response.indexOf(taxon) < 0)
		{
			displayFinalError("returned page without " + taxon);
			return;
		}
		if (response.indexOf(taxonNotFound404_) >= 0)
		{
			displayFinalError("returned page with " + taxonNotFound404_);
			return;
		}

		displayFinalURL("http://www.mobot.org/MOBOT/Madagasc/" + page + ".html");
		displayFinalResult("* {{Mobot photo famille|"+page+"|"+taxon + consultele() + " }}", true);
		
	}
	
	/**
	 * Returns a fresh instance whose state copyToClone fills from this one.
	 */
	public Object clone() throws CloneNotSupportedException {
		SiteThread clone = new SiteThreadMobotPhotoFamille();
		clone.copyToClone(this);
		return clone;
   }

	private static SiteThread mainInstance_ = new SiteThreadMobotPhotoFamille();
	public static SiteThread getMainInstance() { return mainInstance_; }

}
