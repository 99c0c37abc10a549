/*
 * Looks up a plant taxon on one of two Belles fleurs de France sites and turns a found page into a
 * wiki citation line. The constructor's index chooses the site. The one-argument doRequest builds
 * a page name from the taxon and passes it to the two-argument doRequest, which fetches the page
 * and checks that it mentions the taxon. The citation is shown only when that check succeeds.
 * There is one shared instance per site, and clone keeps the copy bound to the same site.
 */
package fr.valmedor;

public class SiteThreadBellesFleursDeFrance
extends SiteThread
{
	/**
	 * Selects the base URL, the template-name suffix and the non-regression expectations. Only 0
	 * is special; every other value means the second site.
	 */
	int indexSite_; // 0 = http://belles-fleurs-one.example/belles_fleurs_de_france/, 1 = http://belles-fleurs-two.example/

	private SiteThreadBellesFleursDeFrance(int indexSite)
	{
		// The name gets a "2" suffix for any index other than 0, matching the "2" appended to the
		// template name in results.
		super("BellesFleursDeFrance" + (indexSite == 0 ? "" : "2"));
		indexSite_ = indexSite;
	}

	@Override
	@SuppressWarnings("unused")
	NonRegressionRequest [] getNonRegressionRequests()
	{
		// Each of the first three entries picks the expectation for the active site. The last
		// entry checks that an unknown taxon yields no result and no URL.
		return new NonRegressionRequest []
		{
			indexSite_ == 0
			? new NonRegressionRequest
			(
				"Anthericaceae",
				"WFrance:* {{Belles fleurs de France|anthericaceae|''Anthericaceae''|consulté le=10 mars 2012 }}",
				"http://belles-fleurs-one.example/belles_fleurs_de_france/anthericaceae.htm"
			)
			: new NonRegressionRequest
			(
				"Amaranthaceae",
				"WFrance:* {{Belles fleurs de France2|amaranthaceae|''Amaranthaceae''|consulté le=10 mars 2012 }}",
				"http://belles-fleurs-two.example/amaranthaceae.htm"
			),
			indexSite_ == 0
			? new NonRegressionRequest
			(
				"Campanula alpestris",
				"WFrance:* {{Belles fleurs de France|campanula_alpestris1|''Campanula alpestris''|consulté le=10 mars 2012 }}",
				"http://belles-fleurs-one.example/belles_fleurs_de_france/campanula_alpestris1.htm"
			)
			: new NonRegressionRequest
			(
				"Amaranthus blitum",
				"WFrance:* {{Belles fleurs de France2|amaranthus_blitum1|''Amaranthus blitum''|consulté le=10 mars 2012 }}",
				"http://belles-fleurs-two.example/amaranthus_blitum1.htm"
			),
			indexSite_ == 0
			? new NonRegressionRequest
			(
				"Allium victorialis",
				"WFrance:* {{Belles fleurs de France|allium_victorialis|''Allium victorialis''|consulté le=10 mars 2012 }}",
				"http://belles-fleurs-one.example/belles_fleurs_de_france/allium_victorialis.htm"
			)
			: new NonRegressionRequest
			(
				"Apium graveolens",
				"WFrance:* {{Belles fleurs de France2|apium_graveolens|''Apium graveolens''|consulté le=10 mars 2012 }}",
				"http://belles-fleurs-two.example/apium_graveolens.htm"
			),
			new NonRegressionRequest
			(
				"Zyxwvut",
				null,
				null
      ),
		};
	}
	
	@Override
	String getDescription()
	{
		return "Plant";
	}
	
	@Override
	boolean shouldBeStarted()
	{
		assert getRequest().getOptions().isWikiSiteActivated(Options.WikiSite.wikiFrance);
    // A null searched type places no restriction, so the thread starts.
    if ((getSearchedType() != null) && (getSearchedType() != TYPE.PLANT)) { return false; }
		return true;
	}
	
	@Override
	void doRequest(String taxon)
	{
		// A space marks a species. For example, "Campanula alpestris" becomes page
		// "campanula_alpestris", which is first tried as "campanula_alpestris1".
		boolean isSpecies = taxon.indexOf(" ") >= 0;
		String page = taxon.toLowerCase();
		if (isSpecies)
		{
			page = page.replace(' ', '_');
		}
		// For species, page ends up as whichever name succeeded, so the citation links to the page
		// actually fetched.
		if (isSpecies)
		{
			// Species pages are tried first with a "1" suffix, then without
			if (! doRequest(taxon, page + "1"))
			{
				if (! doRequest(taxon, page)) {return;}
			}
			else
			  { page += "1"; }
		}
		else
		{
			if (! doRequest(taxon, page)) { return; }
		}
		// For example, on site 1, "Amaranthus blitum" found with the suffix gives "* {{Belles
		// fleurs de France2|amaranthus_blitum1|''Amaranthus blitum''" followed by the consultele()
		// text.
		displayFinalResult
    (
      "* {{Belles fleurs de France" + (indexSite_ == 0 ? "" : "2") + "|" + page + "|''" + taxon + "''" + consultele() + " }}",
      true
    );
	}
	
	/**
	 * Returns true only after a 200 response whose body contains the taxon. On any failure it
	 * reports an error and returns false, which lets the species path fall back to the unsuffixed
	 * page.
	 */
	boolean doRequest(String taxon, String page)
	{
		String url;
    String response;
		try
		{
			url = (indexSite_ == 0 ? "http://belles-fleurs-one.example/belles_fleurs_de_france/"
																														: "http://belles-fleurs-two.example/"
											 ) + page + ".htm";
			HTTPClient httpClient = getHTTPClient(url);
			httpClient.connect("GET", null);
			int errorCode = httpClient.getResponseCode();
			if (200 != errorCode)
			{
				displayFinalError("returned errorCode " + errorCode + " on " + url);
				return false;
			}
				
			StringBuilder responseBuilder = new StringBuilder(50*1024);
			// The body is decoded as Cp1252.
			httpClient.displayResponse(null, responseBuilder, "Cp1252");
      response= responseBuilder.toString();
		}
		catch (Exception e)
		{
			e.printStackTrace();
			displayFinalError(e.getMessage());
			return false;
		}
		displayTempStatus("Received page");
    // The check matches the taxon as given, case-sensitive, not the lowercased page name.
    if (response.indexOf(taxon) < 0) { displayFinalError("returned page without " + taxon); return false; }
		displayFinalURL(url);
		return true;
 	}
	
	@Override
	public Object	clone()
	throws CloneNotSupportedException
	{
		// Constructs the copy with the same index so it targets the same site, then copies the
		// remaining state through copyToClone.
		SiteThread siteThread = new SiteThreadBellesFleursDeFrance(indexSite_);
		siteThread.copyToClone(this);
		return siteThread;
	}
		
	private static SiteThread mainInstance0_ = new SiteThreadBellesFleursDeFrance(0);
	public static SiteThread getMainInstance0() { return mainInstance0_; }

	private static SiteThread mainInstance1_ = new SiteThreadBellesFleursDeFrance(1);
	public static SiteThread getMainInstance1() { return mainInstance1_; }
};
