/*
 * Looks up a single-word order or family name on wildherps.com and, when it is found, emits the
 * matching French Wikipedia reference template. shouldBeStarted accepts searches whose rank is
 * unset, order or family and whose type is unset, amphibian or reptile, and only names without a
 * space. doRequest picks the family or order URL from the ending of the name, fetches the page,
 * checks its body, and then reports the URL and the template. Failures call displayFinalError and
 * return early.
 */
package fr.valmedor;

import fr.valmedor.Options.WikiSite;

public class SiteThreadWildherpsOrderOrFamille extends SiteThread
{
	private SiteThreadWildherpsOrderOrFamille()
	{
		super("Wildherps order or family");
	}
	
	@Override
	String getDescription()
	{
		return "Amphibian/reptile order & family";
	}
	
	@Override boolean shouldBeStarted()
	{
		assert(getRequest().getOptions().isWikiSiteActivated(WikiSite.wikiFrance));
		if (   getSearchedRank() != null
			&& getSearchedRank() != Rank.Ordo
			&& getSearchedRank() != Rank.Family)
			return false;
		if (   getSearchedType() != null
			&& getSearchedType() != TYPE.AMPHIBIAN
			&& getSearchedType() != TYPE.REPTILE)
			return false; 
		// If a space is found, consider it as a species.
		return getSearchedTaxon().indexOf(" ") < 0;
	}
	
	@Override
	NonRegressionRequest[] getNonRegressionRequests()
	{
		return new NonRegressionRequest[]
		{
			new NonRegressionRequest("Eublepharidae",
									 "WFrance:* {{Wildherps famille|Eublepharidae|consulté le=10 mars 2012}}",
									 "http://www.wildherps.com/families/Eublepharidae.html"),
			new NonRegressionRequest("Sauria",
									 "WFrance:* {{Wildherps ordre|Sauria|consulté le=10 mars 2012}}",
									 "http://www.wildherps.com/orders/Sauria.html"),
			new NonRegressionRequest("Zorglub",
									 null,
									 null)
		};
	}
	
	final static String taxonNotFound404_ = "404 Taxon Not Found";
	
	@Override void doRequest(String taxon)
	{
		// A name ending in ae, such as Eublepharidae, is treated as a family and fetched under
		// families; any other name, such as Sauria, is fetched under orders.
		final boolean famille = taxon.endsWith("ae");
		
		final String url;
		final String response;
		try
		{
			url = "http://www.wildherps.com/" + (famille ? "families" : "orders") + "/" + taxon + ".html";
			final HTTPClient httpClient = getHTTPClient(url);
			httpClient.connect("GET", null);
			final int errorCode = httpClient.getResponseCode();
			if (200 != errorCode)
			{
				displayFinalError("returned errorCode " + errorCode + " on " + url);
				return;
			}
			final StringBuilder responseBuilder = new StringBuilder(50 * 1024);
			httpClient.displayResponse(null, responseBuilder, "Cp1252");
			response = responseBuilder.toString();
		}
		catch(Exception e)
		{
			e.printStackTrace();
			displayFinalError(e.getMessage());
			return;
		}
		displayTempStatus("Received page " + url);
		// Even with a 200 status, the body must name the taxon and must lack the not-found marker
		// before the result is accepted.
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
		displayFinalURL(url);
		// The template name uses the same ae-suffix choice as the URL, so the two always agree.
		if (famille)
			displayFinalResult("* {{Wildherps famille|" + taxon + consultele() + "}}", true);
		else
			displayFinalResult("* {{Wildherps ordre|" + taxon + consultele() + "}}", true);
	}

	public Object clone() throws CloneNotSupportedException
	{
		SiteThread siteThread = new SiteThreadWildherpsOrderOrFamille();
		siteThread.copyToClone(this);
		return siteThread;
	}

	private static SiteThread mainInstance_ = new SiteThreadWildherpsOrderOrFamille();
	public static SiteThread getMainInstance()
	{
		return mainInstance_;
	}
}
