/*
 * Looks up a gekko subfamily or genus name on one reptile site and, for each page the site serves
 * for it, shows the page URL plus a wiki list line built from a template. shouldBeStarted filters
 * the request by rank, type and the shape of the name before doRequest runs. doRequest then
 * fetches one page for names ending in "inae" and up to two pages otherwise. getMainInstance hands
 * out a shared instance, and clone builds fresh copies through copyToClone, since the constructor
 * is private.
 */
package fr.valmedor;

public class SiteThreadGekkotaSousFamilleOrGenre
extends SiteThread
{
	/**
	 * Text whose presence in a page fetched with status 200 still marks the taxon as unknown to
	 * the site.
	 */
	static final String			taxonNotFound404_ = "404 Taxon Not Found";

	//===========================================================
	private SiteThreadGekkotaSousFamilleOrGenre()
	//===========================================================
	{
		
		super("Gekkota nonspecies & soin");
	}


	//===========================================================
	@Override
	NonRegressionRequest[] getNonRegressionRequests()
	//===========================================================
	{
		// A subfamily expects one line, a genus such as Pachydactylus expects both the genus line
		// and the sp. line, and a name with no page on the site expects no result.
		return new NonRegressionRequest[] 
		               { new NonRegressionRequest("Eublepharinae",
		                                          "WFrance:* {{Gekkota sous-famille|eublepharinae|Eublepharinae|consulté le=10 mars 2012 }}",
		                                          "http://www.gekkota.com/html/eublepharinae.html"),
		                 new NonRegressionRequest("Goniurosaurus",
		                                          "WFrance:* {{Gekkota genre|goniurosaurus|Goniurosaurus|consulté le=10 mars 2012 }}",
		                                          "http://www.gekkota.com/html/goniurosaurus.html"),
		                 new NonRegressionRequest("Pachydactylus",
		                                          "WFrance:* {{Gekkota genre|pachydactylus|Pachydactylus|consulté le=10 mars 2012 }}\n"+
                                                  "WFrance:* {{Gekkota soin|pachydactylus_sp_|Pachydactylus sp.|consulté le=10 mars 2012 }}",
		                                          "http://www.gekkota.com/html/pachydactylus.html\n"+
		                                          "http://www.gekkota.com/html/pachydactylus_sp_.html"),
		                 new NonRegressionRequest("Bertrand", null, null)
		               };
	}
	
	//===========================================================
	@Override
	String getDescription()
	//===========================================================
	{
		return
				"Gekko sub-family & genus";
	}

	//===========================================================
	@Override
	boolean shouldBeStarted()
	//===========================================================
	{
		assert(getRequest().getOptions().isWikiSiteActivated(Options.WikiSite.wikiFrance));
		// A null rank or type counts as unspecified and lets the check pass; otherwise only Genus
		// or Family rank and the reptile type are accepted.
		if ((getSearchedRank()!=null) && (getSearchedRank()!=Rank.Genus) && (getSearchedRank()!=Rank.Family))
			return false;
		if ((getSearchedType()!=null) && (getSearchedType()!=SiteThread.TYPE.REPTILE))
			return false;
		// nonspecies:taxon with no space, not empty and not ending by "formes"
		return (getSearchedTaxon().indexOf(" ")<0) && !getSearchedTaxon().endsWith("formes");
	}

	//===========================================================
	@Override
	void doRequest(String taxon)
	//===========================================================
	{		
		// Names ending in "inae" are treated as subfamilies: only page 0 is fetched and the
		// sous-famille template is used.
		boolean sousFamille = taxon.endsWith("inae");
		// page 0 is *.html, page 1 is *_sp_.html
		for (int i=0; i<2; i++)
		{
			if (sousFamille && (i==1))
				return; // only one page, all is there
			String page, url, response;
			try 
			{
				page=taxon.toLowerCase()+((i==0)  ? "" : "_sp_");
				url = "http://www.gekkota.com/html/"+page+".html";
				HTTPClient httpClient = getHTTPClient(url);
				httpClient.connect("GET",null);
				int errorCode = httpClient.getResponseCode();
				if (200!=errorCode)
				{
					displayFinalError("returned errorCode "+errorCode+" on "+url);
					// A non-200 status only skips this page, so for a genus the sp. page is still
					// tried; an exception in the catch below ends the whole lookup instead.
					continue;
				}
	
				StringBuilder responseBuilder = new StringBuilder(1024*50);
				httpClient.displayResponse(""+i, responseBuilder, "Cp1252");
			
				response = responseBuilder.toString();
			} 
			catch (Exception e) 
			{
				e.printStackTrace();
				displayFinalError(e.getMessage());
				return;
			}
			displayTempStatus("Received page "+i+" "+url);
			// The test is case-sensitive on the taxon as given, so a page holding only the
			// lowercased name is rejected here and stops the loop.
			if (response.indexOf(taxon)<0)
			{
				displayFinalError("returned page "+i+" without "+taxon);
				return;
			}
			else if (response.indexOf(taxonNotFound404_)>=0)
			{
				displayFinalError("returned page "+i+" with "+taxonNotFound404_);
				return;
			}
			else
			{
				displayFinalURL(url);
				if (sousFamille)
					displayFinalResult("* {{Gekkota sous-famille|"+page+"|"+taxon+consultele()+" }}",true);
				else
				{
					// Example: Pachydactylus gives page 0 "pachydactylus" with the genre template,
					// then page 1 "pachydactylus_sp_" with the soin template and the label
					// "Pachydactylus sp.".
					final String modele = (i==0) ? "* {{Gekkota genre|" : "* {{Gekkota soin|" ;
					displayFinalResult(modele+page+"|"+taxon+((i==0) ? "" : " sp.")+consultele()+" }}",true);
				}
			}
		} // for
	}

	//------------------------------------------------------------------
	@Override
	public Object clone() throws CloneNotSupportedException
	//------------------------------------------------------------------
	{
		// Goes through the private constructor, then copies this instance's state onto the new
		// one.
		SiteThread siteThread = new SiteThreadGekkotaSousFamilleOrGenre();
		siteThread.copyToClone(this);
		return siteThread;
	}	
	
	// "singleton"
	private static SiteThread mainInstance_ = new SiteThreadGekkotaSousFamilleOrGenre();
	public static SiteThread getMainInstance() { return mainInstance_; }
}
