/*
 * Queries the CITES species database for a binomial and emits a wiki citation giving the kingdom,
 * genus, species and, when found, the author. doRequest fetches the page and confirms its title.
 * It then picks animal or plant from the page text and extracts the author cell. Next,
 * createTaxobox reads the listing table to emit a taxobox line with appendix and date. That
 * taxobox result belongs to a separate site, registered through fillWithManagedSites, and is
 * emitted with that site's priority.
 */
package fr.valmedor;

import java.util.HashMap;
import java.util.Properties;

public class SiteThreadCITESEspece
extends SiteThread
{
	/**
	 * The author is found by locating authorPrefix1_, then the next authorPrefix2_, and ending at
	 * the following authorPostfix_.
	 */
	private final static String authorPrefix1_ = "Taxon :";
	private final static String authorPrefix2_ = "</i>";
	private final static String authorPostfix_ = "</td>";

  private SiteThreadCITESEspece()
  {
    super("CITES species");
  }

	@Override
	String getDescription()
	{
		return "Species";
	}

	@Override
	void fillWithManagedSites(HashMap <SiteThread, String> sites)
	{
		sites.put(SiteThreadTaxoboxCITES.getMainInstance(), null);
	}

	@Override
	boolean shouldBeStarted()
	{
		assert getRequest().getOptions().isWikiSiteActivated(Options.WikiSite.wikiFrance);
		if ((getSearchedRank() != null) && (getSearchedRank() != Rank.Species)) { return false; }
    return getSearchedTaxon().indexOf(" ") >= 0;
	}
	
	@SuppressWarnings("unused")
	@Override
	NonRegressionRequest [] getNonRegressionRequests()
	{
		return new NonRegressionRequest []
		{
			new NonRegressionRequest
			(
				"Astrochelys yniphora",
				"WFrance:* {{CITES espèce|animal|Astrochelys|yniphora|(Vaillant, 1885)|consulté le=10 mars 2012 }}\n" +
				"WFrance:{{Taxobox CITES | I | 01/07/75 }}",
				"http://www.unep-wcmc-apps.org/isdb/CITES/Taxonomy/tax-species-result.cfm?Genus=Astrochelys&Species=yniphora" +
				"&displaylanguage=fra&tabname=legal"
			),
			new NonRegressionRequest
			(
				"Panthera leo",
				"WFrance:* {{CITES espèce|animal|Panthera|leo|(Linnaeus, 1758)|consulté le=10 mars 2012 }}\n" +
				"WFrance:{{Taxobox CITES | II | 01/07/75 }}",
				"http://www.unep-wcmc-apps.org/isdb/CITES/Taxonomy/tax-species-result.cfm?Genus=Panthera&Species=leo" +
				"&displaylanguage=fra&tabname=legal"
			),
			new NonRegressionRequest
			(
				"Panthera tigris",
				"WFrance:* {{CITES espèce|animal|Panthera|tigris|(Linnaeus, 1758)|consulté le=10 mars 2012 }}\n" +
				"WFrance:{{Taxobox CITES | I | 01/07/75 }}",
				"http://www.unep-wcmc-apps.org/isdb/CITES/Taxonomy/tax-species-result.cfm?Genus=Panthera&Species=tigris" +
				"&displaylanguage=fra&tabname=legal"
			),
			new NonRegressionRequest
			(
				"Zyxwvut Zyxwvut",
				null,
				null
      ),
		};
	}
	
	@Override
	void doRequest(String taxon)
	{
    int pos = taxon.indexOf(" "); 
		// The genus is the text before the first space and the species is everything after it, so
		// "Panthera leo" gives "Panthera" and "leo".
		if (pos < 0) { displayFinalError("taxon doesn't look like a specie: " + taxon); return; }
		String genus = taxon.substring(0, pos);
		String species = taxon.substring(pos + 1, taxon.length());
		String url = null;
		String regnusRestriction = "";
		// Narrows the query to plants or animals when the searched type maps to a kingdom. Other
		// types, or a null type, leave it open.
		if (getSearchedType() != null)
    {
      switch (getSearchedType())
      {
        case PLANT: case ALGAE: regnusRestriction = "&source=plants"; break;
        case ARTHROPOD: case AMPHIBIAN: case BIRD: case FISH: case MAMMAL: case REPTILE: regnusRestriction = "&source=animals"; break;
    		default: break;
      }
    }
    String response;
		try
		{
			url = "http://www.unep-wcmc-apps.org/isdb/CITES/Taxonomy/tax-species-result.cfm?Genus="
              + genus + "&Species=" + species + regnusRestriction
			        + "&displaylanguage=fra"
			        + "&tabname=legal"
			        ;
			Properties properties = new Properties();
			// The GET is sent with an explicit zero Content-Length header.
			properties.put("Content-Length", "0");
			HTTPClient httpClient = getHTTPClient(url);
			httpClient.connect("GET", null, properties);
			int errorCode = httpClient.getResponseCode();
			if (200 != errorCode)
			{
				displayTempError("returned errorCode " + errorCode + " on " + url);
				return;
			}
			
			StringBuilder responseBuilder = new StringBuilder(50*1024);
			httpClient.displayResponse(null, responseBuilder, null);
      response = responseBuilder.toString();
		}
		catch (Exception e)
		{
			e.printStackTrace();
			displayFinalError(e.getMessage() + " on url " + url);
			return;
		}
		finally
		{
			// Runs on every exit from the try, including the early return after a non-200 code.
			closeHTTPClient();
		}

		displayTempStatus("Received page");

    String title = "<title>" + taxon + "</title>"; 
		// Requiring the exact title confirms the page is this species' record before anything is
		// emitted.
		if (response.indexOf(title) < 0)
    { displayTempError("returned page without " + title); return; }
		
		displayFinalURL(url);
		// Because the test is > 0, a match at position 0 does not count. Anything else is labelled
		// "végétal".
		boolean animal = response.indexOf("ANIMALIA") > 0;

		pos = response.indexOf(authorPrefix1_);
		// If any of the three author markers is missing, the citation is emitted without an author
		// field and createTaxobox is not reached.
		if (pos < 0)
		{
			displayFinalResult
      (
        (animal ? "* {{CITES espèce|animal|" : "* {{CITES espèce|végétal|") + genus + "|" + species +
        consultele() + "}}"
        , true
      );
			return;
		}
		int beginpos = response.indexOf(authorPrefix2_, pos);
		if (beginpos < 0)
		{
			displayFinalResult
      (
        (animal ? "* {{CITES espèce|animal|" : "* {{CITES espèce|végétal|") + genus + "|" + species +
			  consultele() + "}}",
			  true
      );
			return;
		}
		int endpos = response.indexOf(authorPostfix_, beginpos);
		if (endpos < 0)
		{
			displayFinalResult
      (
        (animal ? "* {{CITES espèce|animal|" : "* {{CITES espèce|végétal|") + genus + "|" + species +
        consultele() + "}}"
        , true
      );
			return;
		}
		// The slice starts at the "</i>" marker itself. cleanStringFromHTML and trim then reduce
		// it to text such as "(Linnaeus, 1758)".
		String author = response.substring(beginpos, endpos);
		author = cleanStringFromHTML(author).trim();
		displayFinalResult
    (
      (animal ? "* {{CITES espèce|animal|" : "* {{CITES espèce|végétal|") + genus + "|" + species + "|" + author +
      consultele() + " }}",
		  true
    );
		
		createTaxobox(response);
	}

	void createTaxobox(String response)
	{
		// Skipped unless the taxobox site is activated. Non-regression runs always proceed so that
		// its expected line can be checked.
		if (! getRequest().getOptions().isSiteThreadActivated(SiteThreadTaxoboxCITES.getMainInstance()) && ! isNonRegression()) return;
		
		StringBuilder table = new StringBuilder();
    int pos =
      extract
      (
        response,
        0,
        "<table border=\"1\"", EXTRACT.WITH,
        "</table>", EXTRACT.WITH,
        table
      );
		// Only the first table whose tag starts with border="1" is read.
		if (pos < 0) { displayTempError("returned response without " + table); return; }
		
		pos = 0;
		StringBuilder tr = new StringBuilder();
		StringBuilder firsttd = new StringBuilder();
		StringBuilder thirdtd = new StringBuilder();
		// Scans rows for the first one whose leading centred 80-wide cell passes the "/r" test and
		// which has a second such cell. That pair gives appendix and date, e.g. "I" and
		// "01/07/75". If no row qualifies, the method returns without emitting anything.
		while (pos >= 0)
		{
			pos = extract
      (
        table,
        pos,
        "<TR>", EXTRACT.WITHOUT,
        "</TR>", EXTRACT.WITHOUT,
        tr
      );
			if (pos < 0) return;
			int pos2 = extract
      (
        tr,
        0,
        "<TD width=\"80\" align=\"center\">", EXTRACT.WITHOUT,
        "</TD>", EXTRACT.WITHOUT,
        firsttd
      );
			// The > 0 test means "/r" at the very start of the cell does not cause the row to be
			// skipped.
			if ((pos2 < 0) || (firsttd.indexOf("/r") > 0)) continue;
			pos2 = extract
      (
        tr,
        pos2,
        "<TD width=\"80\" align=\"center\">", EXTRACT.WITHOUT,
        "</TD>", EXTRACT.WITHOUT,
        thirdtd
      );
			// This break is the only way the loop ends with data. Running out of rows returns at
			// the check above instead.
			if (pos2 >= 0) break;
		}
		String appendix = cleanStringFromHTML(firsttd.toString()).trim();
		String date = cleanStringFromHTML(thirdtd.toString()).trim();
		displayFinalResult
    (
      SiteThreadTaxoboxCITES.getMainInstance().getResultPriority(),
      "{{Taxobox CITES | " + appendix + " | " + date + " }}",
      false
    );
	}
	
	@Override
	public Object	clone()
	throws CloneNotSupportedException
	{
		SiteThread siteThread = new SiteThreadCITESEspece();
		siteThread.copyToClone(this);
		return siteThread;
	}
		
	private static SiteThread mainInstance_ = new SiteThreadCITESEspece();
	public static SiteThread getMainInstance() { return mainInstance_; }
};
