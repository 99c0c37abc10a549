/*
 * Looks up a two-word species name on wildherps.com and, when the page is found, emits a French
 * Wikipedia reference template for it. shouldBeStarted filters on rank (species or unset), type
 * (amphibian, reptile or unset) and the presence of a space. doRequest then splits the genus from
 * the species, builds the page name, fetches the page and checks its body before calling
 * displayFinalURL and displayFinalResult. Every failure path calls displayFinalError and returns
 * early. clone makes a new instance and copies state into it through copyToClone.
 */
package fr.valmedor;

import fr.valmedor.Options.WikiSite;

public class SiteThreadWildherpsEspece extends SiteThread
{
	private SiteThreadWildherpsEspece()
	{
		super("Wildherps species");
	}
	
	@Override
	String getDescription()
	{
		return "Amphibian/reptile species";
	}
	
	@Override boolean shouldBeStarted()
	{
		assert(getRequest().getOptions().isWikiSiteActivated(WikiSite.wikiFrance));
		if (   getSearchedRank() != null
			&& getSearchedRank() != Rank.Species)
			return false;
		if (   getSearchedType() != null
			&& getSearchedType() != TYPE.AMPHIBIAN
			&& getSearchedType() != TYPE.REPTILE)
			return false; 
		// A taxon with no space cannot be split into genus and species by doRequest.
		return getSearchedTaxon().indexOf(" ") >= 0;
	}
	
	@Override
	NonRegressionRequest[] getNonRegressionRequests()
	{
		return new NonRegressionRequest[]
		{
			new NonRegressionRequest("Ramphotyphlops braminus",
									 "WFrance:* {{Wildherps espèce|R.braminus|Ramphotyphlops braminus|consulté le=10 mars 2012 }}",
									 "http://www.wildherps.com/species/R.braminus.html"),
			new NonRegressionRequest("Anolis capito",
									 "WFrance:* {{Wildherps espèce|A.capito|Anolis capito|consulté le=10 mars 2012 }}",
									 "http://www.wildherps.com/species/A.capito.html"),
			new NonRegressionRequest("Zorglub zorglub",
									 null,
									 null)
		};
	}
	
	final static String taxonNotFound404_ = "404 Taxon Not Found";

	@Override void doRequest(String taxon)
	{
		final int pos = taxon.indexOf(" ");
		// A pos of zero means the name starts with a space, which would leave an empty genus for
		// substring(0, 1) below to fail on.
		if (pos <= 0)
		{
			displayFinalError("taxon doesn't look like a specie: " + taxon);
			return;
		}
		final String genus = taxon.substring(0, pos).trim();
		final String species = taxon.substring(pos + 1, taxon.length()).trim();
		
		displayTempStatus("genus='" + genus + "' species='" + species + "'");
		// For example, Ramphotyphlops braminus gives R.braminus, which matches the species URLs in
		// the regression cases.
		final String page = genus.substring(0, 1).toUpperCase() + "." + species.toLowerCase();
		final String url;
		final String response;
		try
		{
			url = "http://www.wildherps.com/species/" + page + ".html";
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
		// Even with a 200 status, the body must contain the full taxon name and must lack the
		// not-found marker before the result is accepted.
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
		displayFinalResult("* {{Wildherps espèce|" + page + "|" + taxon + consultele() + " }}", true);
	}

	public Object clone() throws CloneNotSupportedException
	{
		SiteThread siteThread = new SiteThreadWildherpsEspece();
		siteThread.copyToClone(this);
		return siteThread;
	}

	private static SiteThread mainInstance_ = new SiteThreadWildherpsEspece();
	public static SiteThread getMainInstance()
	{
		return mainInstance_;
	}
}
