/*
 * Looks up a two-word reptile species name on gekkota.com and emits French-wiki citation lines for
 * the pages that name it. shouldBeStarted filters on rank, type and a space in the name. doRequest
 * then derives up to three page names from the genus and species, fetches them in order, and
 * reports a species template or a care template for each page that matches. A static instance is
 * returned by getMainInstance, and clone builds fresh copies.
 */
package fr.valmedor;

public class SiteThreadGekkotaEspece
extends SiteThread
{
	static final String			taxonNotFound404_ = "404 Taxon Not Found";

	//===========================================================
	private SiteThreadGekkotaEspece()
	//===========================================================
	{
		
		super("Gekkota species & soin");
	}

	//===========================================================
	@Override
	NonRegressionRequest[] getNonRegressionRequests()
	//===========================================================
	{
		// Each case gives a searched name, the expected wiki output prefixed by WFrance: and the
		// expected URL. Several results are joined by newlines in page order, as for Pachydactylus
		// bibroni.
		return new NonRegressionRequest[] 
		               { new NonRegressionRequest("Bavayia robusta",
		                                          "WFrance:* {{Gekkota espèce|b__robusta|Bavayia robusta|consulté le=10 mars 2012 }}",
		                                          "http://www.gekkota.com/html/b__robusta.html"),
		                 new NonRegressionRequest("Naultinus elegans",
                                                  "WFrance:* {{Gekkota espèce|n__elegans|Naultinus elegans|consulté le=10 mars 2012 }}",
                                                  "http://www.gekkota.com/html/n__elegans.html"),
		                 new NonRegressionRequest("Pachydactylus bibronii",
                                                  "WFrance:* {{Gekkota soin|pachydactylus_sp_|Pachydactylus bibronii|consulté le=10 mars 2012 }}",
                                                  "http://www.gekkota.com/html/pachydactylus_sp_.html"),                                                  
                         new NonRegressionRequest("Pachydactylus bibroni",
                                                  "WFrance:* {{Gekkota espèce|p__bibroni|Pachydactylus bibroni|consulté le=10 mars 2012 }}\n"+
                                                  "WFrance:* {{Gekkota soin|pachydactylus_sp_|Pachydactylus bibroni|consulté le=10 mars 2012 }}",
                                                  "http://www.gekkota.com/html/p__bibroni.html\n"+
                                                  "http://www.gekkota.com/html/pachydactylus_sp_.html"),                                                  
		                 new NonRegressionRequest("Bertrand bertrand", null, null)
		               };
	}
	
	//===========================================================
	@Override
	String getDescription()
	//===========================================================
	{
		return "Gekko species";
	}

	//===========================================================
	@Override
	boolean shouldBeStarted()
	//===========================================================
	{
		assert(getRequest().getOptions().isWikiSiteActivated(Options.WikiSite.wikiFrance));
		// A null rank or type leaves the search unrestricted; only an explicit non-species rank or
		// non-reptile type rules this site out.
		if ((getSearchedRank()!=null) && (getSearchedRank()!=Rank.Species))
			return false;
		if ((getSearchedType()!=null) && (getSearchedType()!=SiteThread.TYPE.REPTILE))
			return false;
		// taxon with a space, not empty
		return (getSearchedTaxon().indexOf(" ")>=0);
	}

	//===========================================================
	@Override
	void doRequest(String taxon)
	//===========================================================
	{
		// First : the genus
		int pos = taxon.indexOf(" ");
		// pos is -1 when there is no space and 0 when the name starts with one; both are rejected,
		// since a genus must come first.
		if (pos<=0)
		{
			displayFinalError("taxon doesn't look like a specie: "+taxon);
			return;
		}
		String genus = taxon.substring(0, pos).trim();
		String species = taxon.substring(pos+1,taxon.length()).trim();
		
		// First page is g__species.html, second page is genus_species.html, third is genus_sp_.html
		displayTempStatus("genus='"+genus+"' species='"+species+"'");
		// For Bavayia robusta this gives b__robusta, bavayia_robusta and bavayia_sp_. Only the
		// genus is lowercased, so the species part keeps the case it was typed in.
		final String[] page = new String[]{genus.substring(0,1).toLowerCase()+"__"+species, genus.toLowerCase()+"_"+species, genus.toLowerCase()+"_sp_"};
		
		for (int i=0; i<page.length; i++)
		{
			String url, response;
			try 
			{
				url = "http://www.gekkota.com/html/"+page[i]+".html";
				HTTPClient httpClient = getHTTPClient(url);
				httpClient.connect("GET",null);
				int errorCode = httpClient.getResponseCode();
				// A non-200 status skips just this page; later candidates are still tried.
				if (200!=errorCode)
				{
					displayFinalError("returned errorCode "+errorCode+" on "+url);
					continue;
				}
	
				StringBuilder responseBuilder = new StringBuilder(1024*50);
				httpClient.displayResponse(""+i, responseBuilder, "Cp1252");
			
				response = responseBuilder.toString();
			} 
			catch (Exception e) 
			{
				// An exception, unlike an HTTP error status, ends the whole lookup.
				e.printStackTrace();
				displayFinalError(e.getMessage());
				return;
			}
			displayTempStatus("Received page "+i+" "+url);
			// The genus_sp_ page names the genus followed by "sp." instead of the species
			String itemToSearch = (i==2) ? (genus+" sp.") : taxon;
			// A page counts only if it contains the searched text and lacks the not-found marker.
			// A failure is reported and the loop moves on to the next page.
			if (response.indexOf(itemToSearch)<0)
				displayFinalError("returned page "+i+" without "+itemToSearch);
			else if (response.indexOf(taxonNotFound404_)>=0)
				displayFinalError("returned page "+i+" with "+taxonNotFound404_);
			else
			{
				final String modele = (i==0) ?"* {{Gekkota espèce|" : "* {{Gekkota soin|";
				displayFinalURL(url);
				// The loop returns after a match on page 1, so the genus_sp_ page is fetched only
				// when genus_species failed, giving at most two results.
				displayFinalResult(modele+page[i]+"|"+taxon+consultele()+" }}",true);
				
				// Stop at soin page
				if (i==1)
					return;
			}
		}
	}

	//------------------------------------------------------------------
	@Override
	public Object clone() throws CloneNotSupportedException
	//------------------------------------------------------------------
	{
		// Builds a new instance through the private constructor and lets copyToClone carry this
		// instance's state over.
		SiteThread siteThread = new SiteThreadGekkotaEspece();
		siteThread.copyToClone(this);
		return siteThread;
	}	
	
	
	// "singleton"
	private static SiteThread mainInstance_ = new SiteThreadGekkotaEspece();
	public static SiteThread getMainInstance() { return mainInstance_; }
}
