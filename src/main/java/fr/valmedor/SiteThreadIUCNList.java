/*
 * Looks up a genus or family name on the IUCN Red List search and, when matching species are
 * listed, publishes list templates for French Wikipedia, Commons and Wikispecies. doRequest
 * serialises every search through one static lock, then doRequest2 makes two HTTP calls: the first
 * obtains a session cookie and the second sends that cookie to fetch the result page. The result
 * page is scanned by extractSpecies, and containsOnlyMismatchingItem filters it before the final
 * URL and templates are displayed.
 */
package fr.valmedor;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Properties;

public class SiteThreadIUCNList extends SiteThread {
	
	static final String idPrefix_ = "<A HREF=\"details.php/";
	static final String idPostfix_ = "/summ\"";
	
	static final String authorPrefix1 = "Species Authority";
	static final String authorPrefix2 = "<td>";
	static final String authorPostfix = "</td>";
	

	private SiteThreadIUCNList() {
		super ("IUCN list", new Options.WikiSite[] { Options.WikiSite.wikiFrance, Options.WikiSite.wikiCommons, Options.WikiSite.wikiSpecies } );
	}

	String getDescription() {
		return "Genera and family";
	}
	
	void fillWithManagedSites(HashMap<SiteThread, String> sites) {
		// The French template's priority is taken from the SiteThreadUICNListe main instance,
		// which is registered here with a null value.
		sites.put(SiteThreadUICNListe.getMainInstance(), null);
	}
	
	boolean shouldBeStarted() {
		// A null rank is accepted; only a known rank other than genus or family stops the search.
		if (getSearchedRank() != null && getSearchedRank() != Rank.Genus && getSearchedRank() != Rank.Family) return false;
		// A name with a space, such as a binomial, is never searched.
		if (getSearchedTaxon().indexOf(" ") >= 0) return false;
		
		return true;
	}

	NonRegressionRequest[] getNonRegressionRequests2() {
		return new NonRegressionRequest[] {
				new NonRegressionRequest("Arctica", 
						"WFrance:* {{UICN liste|Hirundo|consulté le=10 mars 2012 }}\n" +
						"Commons:* {{IUCN list|Hirundo }}",
						"http://www.iucnredlist.org/apps/redlist/search/quick?x=0&y=0&species=true&subspecies=true&stocks=false&text=Hirundo" ),

				};
	}
	
	NonRegressionRequest[] getNonRegressionRequests() {
		return new NonRegressionRequest[] {
				new NonRegressionRequest("Hirundinidae", 
						"WFrance:* {{UICN liste|Hirundinidae|consulté le=10 mars 2012 }}\n" +
						"Commons:* {{IUCN list|Hirundinidae }}",
						"http://www.iucnredlist.org/apps/redlist/search/quick?x=0&y=0&species=true&subspecies=true&stocks=false&text=Hirundinidae" ),
				new NonRegressionRequest("Hirundo", 
						"WFrance:* {{UICN liste|Hirundo|consulté le=10 mars 2012 }}\n" +
						"Commons:* {{IUCN list|Hirundo }}",
						"http://www.iucnredlist.org/apps/redlist/search/quick?x=0&y=0&species=true&subspecies=true&stocks=false&text=Hirundo" ),
				new NonRegressionRequest("Arctica", null, null ),
				new NonRegressionRequest("tamere", null, null ),
				};
	}
	
	/**
	 * The lock is static, so clones and the main instance all queue behind one another for this
	 * site.
	 */
	static String synchonizator = new String("synchonizator");
	void doRequest(String taxon) {
		synchronized (synchonizator ) {
			doRequest2(taxon);
		}
	}
	void doRequest2(String searchedTaxon) {
		Properties prop = new Properties();
		prop.put("Content-Length", "0");
		
		String url = "http://www.iucnredlist.org/search/external?x=0&y=0&species=true&subspecies=true&stocks=false&text="+searchedTaxon;
		String response = doHTTPRequest(url, "GET", null, prop, false, 50, "0", false, "UTF-8");
		
		// The cookie from the first response is required by the second request, so the two calls
		// must stay in this order.
		String cookieValue = getHTTPClient().getHeaderValue("Set-Cookie");
		
		prop = new Properties ();
		prop.setProperty("Cookie", cookieValue);

		url = "http://www.iucnredlist.org/apps/redlist/search";
		response = doHTTPRequest(url, "GET", null, prop, true, 50, "1", true, "UTF-8");
		
		if (response.contains("<strong>0</strong> of <strong>0"))
		{
			displayFinalError("No results were found for the criteria you specified");
			return;
		}
		if (response.contains("No entries found"))
		{
			displayFinalError("No results were found for the criteria you specified");
			return;

		}
		
		
		ArrayList<String> species = extractSpecies(response);
		
		if (containsOnlyMismatchingItem(species, searchedTaxon))
			return;
		
		// For a genus the Commons and Wikispecies templates get an italic label, e.g. Hirundo
		// gives "{{IUCN list|Hirundo|''Hirundo'' }}"; a family gets none.
		String complement = getSearchedRank() == Rank.Genus ? "|''" + searchedTaxon + "''":"";

		
		displayFinalURL("http://www.iucnredlist.org/apps/redlist/search/quick?x=0&y=0&species=true&subspecies=true&stocks=false&text="+searchedTaxon);
		displayFinalResult(Options.WikiSite.wikiFrance, SiteThreadUICN.getMainInstance().getResultPriority(), "* {{UICN liste|"+searchedTaxon + consultele() +" }}", true);
		displayFinalResult(Options.WikiSite.wikiCommons, "* {{IUCN list|"+searchedTaxon+complement+" }}", true);
		displayFinalResult(Options.WikiSite.wikiSpecies, "* {{IUCN list|"+searchedTaxon+complement+" }}", true);
	}
	
	ArrayList<String> extractSpecies(String response)
	{
		int pos = 0;
		StringBuilder species = new StringBuilder();
		ArrayList<String> res = new ArrayList<String>();
		
		// The loop stops at the first failed match (negative position), so an empty page yields an
		// empty list.
		while (true)
		{
			pos = extract(response, pos, "\" class=\"title\"><span class=\"sciname\">", EXTRACT.WITHOUT, "</span></a>", EXTRACT.WITHOUT, species);
			if (pos < 0)
				break;
			
			// Each successful match adds the scientific name found between the sciname span and
			// its closing tag.
			res.add(species.toString());
		}
		
		return res;
	}
	
	/**
	 * Returns false as soon as any name starts with the searched taxon plus a space, or lacks it
	 * case-insensitively. It returns true for an empty list, or when every name only contains it
	 * elsewhere, e.g. "Arctica" against "Pseudarctica x", which makes doRequest2 stop silently.
	 */
	boolean containsOnlyMismatchingItem(ArrayList<String> species, String searchedTaxon)
	{
		String spaceSearchedTaxon = searchedTaxon + " ";
		searchedTaxon = searchedTaxon.toLowerCase();
		for (String item : species)
		{
			if (item.startsWith(spaceSearchedTaxon))
				return false;
			if (item.toLowerCase().contains(searchedTaxon) == false)
				return false;
		}
		
		
		return true;
	}
	
	public Object clone() throws CloneNotSupportedException {
		// A fresh instance is built through the private constructor rather than super.clone, and
		// copyToClone then transfers the state.
		SiteThread clone = new SiteThreadIUCNList();
		clone.copyToClone(this);
		return clone;
   }

	private static SiteThread mainInstance_ = new SiteThreadIUCNList();
	public static SiteThread getMainInstance() { return mainInstance_; }

}
