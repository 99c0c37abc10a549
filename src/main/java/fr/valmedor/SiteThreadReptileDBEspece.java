/*
 * Looks up a two-word reptile name on the reptile database site and prints citation templates for
 * the wikiFrance and wikiCommons targets. doRequest splits the name into genus and species and
 * fetches the species page. When that page says the name was not found, searchSynonyms runs a name
 * search and prints the name as not valid ("nv"), with either the valid name or the number of
 * matches. It then prints one template per valid species, using extractMultipleSynonyms when the
 * search returned a list. extractAuthor reads the author, and optionally the full name, from a
 * species page heading, and a static main instance is cloned for each search.
 */
package fr.valmedor;

public class SiteThreadReptileDBEspece extends SiteThread
{	
	/**
	 * Text looked for anywhere in a response body to spot a page saying the taxon does not exist;
	 * both doRequest and searchSynonyms check for it.
	 */
	static final String taxonNotFound404_ = "was not found!";
	/**
	 * Text looked for only in the search response, marking a search that matched no species.
	 */
	static final String synNotFound404_ = "No species were found";

	
	/**
	 * Private so that new instances come only from the static main instance or from clone; it
	 * registers the two wiki targets this thread writes to.
	 */
	private SiteThreadReptileDBEspece()
	{
		super("ReptileDB species", new Options.WikiSite[] { Options.WikiSite.wikiFrance, Options.WikiSite.wikiCommons });
	}
	
	@Override
	String getDescription()
	{
		return "Reptile species";
	}


	/**
	 * A null rank or null type means the search is not restricted, so only an explicit non-species
	 * rank or non-reptile type stops this thread.
	 */
	@Override
	boolean shouldBeStarted()
	{
		// The assertion requires at least one of the two targets to be active, since every result
		// is written only to those two.
		assert(getRequest().getOptions().isWikiSiteActivated(Options.WikiSite.wikiFrance) || getRequest().getOptions().isWikiSiteActivated(Options.WikiSite.wikiCommons));
		if((getSearchedRank() != null) && (getSearchedRank() != SiteThread.Rank.Species))
			return false;
		if((getSearchedType() != null) && (getSearchedType() != SiteThread.TYPE.REPTILE))
			return false;

		//  There must be at least one space!
		return getSearchedTaxon().indexOf(" ") >= 0;
	}

	
	/**
	 * Holds one request in the same format as getNonRegressionRequests but is not an override, so
	 * it is not part of that list.
	 */
	@SuppressWarnings("static-method")
	NonRegressionRequest[] getNonRegressionRequests2()
	{
		return new NonRegressionRequest[] {
				new NonRegressionRequest("Uroplatus schneideri",
										"WFrance:* {{ReptileDB espèce|Uroplatus|sikorae|BOETTGER, 1913|consulté le=10 mars 2012}}\n" + 
										"Commons:* {{ReptileDB species|Uroplatus|sikorae|BOETTGER, 1913}}",
										"http://reptile-database.reptarium.cz/species.php?genus=Uroplatus&species=sikorae"
				)
		};
	}
	
	
	/**
	 * Each entry gives a searched name, the expected output lines prefixed by their target, and
	 * the expected URLs in output order; the last entry, with nulls, expects no result for a name
	 * that does not exist.
	 */
	@Override
	NonRegressionRequest[] getNonRegressionRequests()
	{
		return new NonRegressionRequest[] {
				new NonRegressionRequest("Uroplatus sikorae",
										"WFrance:* {{ReptileDB espèce|Uroplatus|sikorae|BOETTGER, 1913|consulté le=10 mars 2012}}\n" + 
										"Commons:* {{ReptileDB species|Uroplatus|sikorae|BOETTGER, 1913}}",
										"http://reptile-database.reptarium.cz/species.php?genus=Uroplatus&species=sikorae"
				),
				new NonRegressionRequest("Uroplatus alluaudi",
										"WFrance:* {{ReptileDB espèce|Uroplatus|alluaudi|MOCQUARD, 1894|consulté le=10 mars 2012}}\n" + 
										"Commons:* {{ReptileDB species|Uroplatus|alluaudi|MOCQUARD, 1894}}",
										"http://reptile-database.reptarium.cz/species.php?genus=Uroplatus&species=alluaudi"
				),
				new NonRegressionRequest("Uroplates boettgeri",
										"WFrance:* {{ReptileDB espèce|Uroplates|boettgeri|nv|valide=''Uroplatus ebenaui'' (BOETTGER, 1879)|consulté le=10 mars 2012}}\n" + 
										"Commons:* {{ReptileDB species|Uroplates|boettgeri|nv|valid=''Uroplatus ebenaui'' (BOETTGER, 1879)}}\n" +
										"WFrance:* {{ReptileDB espèce|Uroplatus|ebenaui|(BOETTGER, 1879)|consulté le=10 mars 2012}}\n" + 
										"Commons:* {{ReptileDB species|Uroplatus|ebenaui|(BOETTGER, 1879)}}",
										"http://reptile-database.reptarium.cz/advanced_search?common_name=Uroplates+boettgeri&submit=Search\n" +
										"http://reptile-database.reptarium.cz/species.php?genus=Uroplatus&species=ebenaui"
				),
				new NonRegressionRequest("Coluber nummifer",
										"WFrance:* {{ReptileDB espèce|Coluber|nummifer|nv|nbvalide=2|consulté le=10 mars 2012}}\n" + 
										"Commons:* {{ReptileDB species|Coluber|nummifer|nv|nbvalid=2}}\n" + 
										"WFrance:** {{ReptileDB espèce|Hemorrhois|nummifer|(REUSS, 1834)|consulté le=10 mars 2012}}\n" + 
										"Commons:** {{ReptileDB species|Hemorrhois|nummifer|(REUSS, 1834)}}\n" + 
										"WFrance:** {{ReptileDB espèce|Hemorrhois|ravergieri|(MÉNÉTRIES, 1832)|consulté le=10 mars 2012}}\n" + 
										"Commons:** {{ReptileDB species|Hemorrhois|ravergieri|(MÉNÉTRIES, 1832)}}",
										"http://reptile-database.reptarium.cz/advanced_search?common_name=Coluber+nummifer&submit=Search\n" +
										"http://reptile-database.reptarium.cz/species.php?genus=Hemorrhois&species=nummifer\n" +
										"http://reptile-database.reptarium.cz/species.php?genus=Hemorrhois&species=ravergieri"
				),
				new NonRegressionRequest("Uroplatus schneideri",
										"WFrance:* {{ReptileDB espèce|Uroplatus|schneideri|nv|nbvalide=2|consulté le=10 mars 2012}}\n" + 
										"Commons:* {{ReptileDB species|Uroplatus|schneideri|nv|nbvalid=2}}\n" +
										"WFrance:** {{ReptileDB espèce|Uroplatus|ebenaui|(BOETTGER, 1879)|consulté le=10 mars 2012}}\n" + 
										"Commons:** {{ReptileDB species|Uroplatus|ebenaui|(BOETTGER, 1879)}}\n" +
										"WFrance:** {{ReptileDB espèce|Uroplatus|phantasticus|(BOULENGER, 1888)|consulté le=10 mars 2012}}\n" + 
										"Commons:** {{ReptileDB species|Uroplatus|phantasticus|(BOULENGER, 1888)}}",
										"http://reptile-database.reptarium.cz/advanced_search?common_name=Uroplatus+schneideri&submit=Search\n" +
										"http://reptile-database.reptarium.cz/species.php?genus=Uroplatus&species=ebenaui\n" +
										"http://reptile-database.reptarium.cz/species.php?genus=Uroplatus&species=phantasticus"
				),
				new NonRegressionRequest("Masticophis taeniatus",
										"WFrance:* {{ReptileDB espèce|Masticophis|taeniatus|nv|nbvalide=3|consulté le=10 mars 2012}}\n" + 
										"Commons:* {{ReptileDB species|Masticophis|taeniatus|nv|nbvalid=3}}\n" +
										"WFrance:** {{ReptileDB espèce|Coluber|schotti|(BAIRD & GIRARD, 1853)|consulté le=10 mars 2012}}\n" + 
										"Commons:** {{ReptileDB species|Coluber|schotti|(BAIRD & GIRARD, 1853)}}\n" +
										"WFrance:** {{ReptileDB espèce|Coluber|taeniatus|(HALLOWELL, 1852)|consulté le=10 mars 2012}}\n" + 
										"Commons:** {{ReptileDB species|Coluber|taeniatus|(HALLOWELL, 1852)}}\n" +
										"WFrance:** {{ReptileDB espèce|Leptodrymus|pulcherrimus|(COPE, 1874)|consulté le=10 mars 2012}}\n" + 
										"Commons:** {{ReptileDB species|Leptodrymus|pulcherrimus|(COPE, 1874)}}",
										"http://reptile-database.reptarium.cz/advanced_search?common_name=Masticophis+taeniatus&submit=Search\n" +
										"http://reptile-database.reptarium.cz/species.php?genus=Coluber&species=schotti\n" +
										"http://reptile-database.reptarium.cz/species.php?genus=Coluber&species=taeniatus\n" +
										"http://reptile-database.reptarium.cz/species.php?genus=Leptodrymus&species=pulcherrimus"
				),
				new NonRegressionRequest("Christophe christophe", null, null),
		};
	}
	
	
	@Override
	void doRequest(final String searchedTaxonName)
	{
		int pos = searchedTaxonName.indexOf(" ");  // We test again even though shouldBeStarted should have avoided the case...
		// A result of 0 means a leading space and -1 means no space, so either case ends the
		// request before any HTTP call.
		if(pos <= 0)
		{
			displayFinalError("taxon doesn't look like a specie: " + searchedTaxonName);
			return;
		}
		// Split at the first space only: "Uroplatus sikorae" gives pos 9, genus "Uroplatus" and
		// species "sikorae", and any further words stay in species.
		final String genus       = searchedTaxonName.substring(0, pos).trim();
		final String species     = searchedTaxonName.substring(pos + 1, searchedTaxonName.length()).trim();
		displayTempStatus("genus='" + genus + "' species='" + species + "'");
		
		final String url = "http://reptile-database.reptarium.cz/species.php?genus=" + genus + "&species=" + species;
		
		final String response = doHTTPRequest(url, "GET", null, null, true, 50, "original", false, "UTF-8");
		// A null response ends the request here without any final error from this method.
		if(response == null) return;
		// The page must echo the searched name before it is read; this check comes before the
		// not-found test, so a not-found page only reaches the synonym search if it also contains
		// the name.
		if(response.indexOf(searchedTaxonName) < 0)
		{
			displayFinalError("returned page without " + searchedTaxonName);
			return;
		}
		
		if(response.indexOf(taxonNotFound404_) >= 0)
		{
			// Only a temporary error is shown because the synonym search below may still produce a
			// final result.
			displayTempError("returned page with " + taxonNotFound404_);
			searchSynonyms(searchedTaxonName, genus, species);
			return;
		}

		// <h1><em>Bufo blombergi</em>STEJNEGER, 1903</h1>
		final String author = extractAuthor(response, null);
		displayFinalURL(url);
		// consultele() is appended only to the wikiFrance template, never to the wikiCommons one.
		displayFinalResult(Options.WikiSite.wikiFrance, "* {{ReptileDB espèce|" + genus + '|' + species + (author == null ? "" : "|" + author) + consultele() + "}}", true);
		displayFinalResult(Options.WikiSite.wikiCommons, "* {{ReptileDB species|" + genus + '|' + species + (author == null ? "" : "|" + author) + "}}", true);
	}

	void searchSynonyms(final String searchedTaxonName, final String genus, final String species)
	{
		// Genus and species are joined with "+" to form the search query, so the search covers the
		// whole two-word name.
		final String url = "http://reptile-database.reptarium.cz/advanced_search?common_name=" + genus + "+" + species + "&submit=Search";
		
		// This request uses different argument values from doRequest's fetch.
		final String response = doHTTPRequest(url, "GET", null, null, true, 50, "syn", true, "UTF-8");
		if(response == null) return;
		if(response.indexOf(searchedTaxonName) < 0)
		{
			displayFinalError("returned page without " + searchedTaxonName);
			return;
		}
		// Any of the three checks below ends the search with a final error and prints no template.
		if(response.indexOf(taxonNotFound404_) >= 0)
		{
			displayFinalError("returned page with " + taxonNotFound404_);
			return;
		}
		if(response.indexOf(synNotFound404_) >= 0)
		{
			displayFinalError("returned page with " + synNotFound404_);
			return;
		}

		
		String frValidityComplement = "";
		String commonsValidityComplement = "";
		
		//    <p>Species found: 3</p>
		//    <p>Species found: <em>Masticophis taeniatus</em>.</p>
		//    <h2>Advanced search</h2>
		//		<ol class="altlist">
		//    <p>Synonym(s) for <em>Uroplatus schneideri</em> RAXWORTHY, 1991: <em>Uroplatus ebenaui</em>, <em>Uroplatus phantasticus</em></p>
		StringBuilder speciesCount = new StringBuilder();
		// A count line ("Species found: 3") means a list of matches, and its text becomes
		// "|nbvalide=3" and "|nbvalid=3"; a negative result from extract means there is no such
		// line.
		int pos = extract(response, 0, "<p>Species found: ", EXTRACT.WITHOUT, "</p>", EXTRACT.WITHOUT, speciesCount);
		boolean multipleSynonyms = pos >= 0;
		if(multipleSynonyms)
		{
			frValidityComplement = "|nbvalide=" + speciesCount.toString();
			commonsValidityComplement = "|nbvalid=" + speciesCount.toString();
		}
		String validGenus = null;
		String validSpecies = null;
		String validAuthor = null;
		// With no count line, the feedback text is taken to mean the search landed directly on one
		// species page, whose heading names the valid species.
		boolean singleSynonym = (pos < 0) && (response.indexOf("Please submit feedback about this entry to the curator") >= 0);
		if(singleSynonym)
		{
			StringBuilder validSpeciesSB = new StringBuilder();
			validAuthor = extractAuthor(response, validSpeciesSB);
			validSpecies = validSpeciesSB.toString();
			// If the heading name is empty or has no space, singleSynonym is cleared, so only the
			// "nv" line is printed, with no validity parameter.
			if(validSpecies.length() > 0)
			{
				pos = validSpecies.indexOf(" ");
				if(pos > 0)
				{
					validGenus   = validSpecies.substring(0, pos).trim();
					validSpecies = validSpecies.substring(pos + 1, validSpecies.length()).trim();
					// For example, a valid name "Uroplatus ebenaui" with an author gives
					// "|valide=''Uroplatus ebenaui''" followed by a space and the author.
					frValidityComplement = "|valide=''" + validGenus + " " + validSpecies + "''" + (validAuthor == null ? "" : (" " + validAuthor));
					commonsValidityComplement = "|valid=''" + validGenus + " " + validSpecies + "''" + (validAuthor == null ? "" : (" " + validAuthor));
				}
				else singleSynonym = false;
			}
			else singleSynonym = false;
		}
		
		displayFinalURL(url);
		// The searched name is always printed as not valid, with whatever validity parameter the
		// branches above chose, possibly none.
		displayFinalResult(Options.WikiSite.wikiFrance  , "* {{ReptileDB espèce|" + genus + '|' + species + "|nv" + frValidityComplement + consultele() + "}}", true);
		displayFinalResult(Options.WikiSite.wikiCommons, "* {{ReptileDB species|" + genus + '|' + species + "|nv" + commonsValidityComplement + "}}", true);
		
		// The single valid species gets its own URL and single-star templates, while listed
		// matches get double-star templates from extractMultipleSynonyms.
		if(singleSynonym)
		{
			displayFinalURL("http://reptile-database.reptarium.cz/species.php?genus=" + validGenus + "&species=" + validSpecies);
			displayFinalResult(Options.WikiSite.wikiFrance  , "* {{ReptileDB espèce|" + validGenus + '|' + validSpecies + (validAuthor == null ? "" : ("|" + validAuthor)) + consultele() + "}}", true);
			displayFinalResult(Options.WikiSite.wikiCommons, "* {{ReptileDB species|" + validGenus + '|' + validSpecies + (validAuthor == null ? "" : ("|" + validAuthor)) + "}}", true);
		}
		else if(multipleSynonyms) extractMultipleSynonyms(response);
	}

	void extractMultipleSynonyms(final String response)
	{
		// <p>Species found: 3</p>
		// <p>Species found: <em>Masticophis taeniatus</em>.</p>
		//	<h2>Advanced search</h2>
		//	<ol class="altlist">
		//		  <li><a href="species.php?genus=Coluber&species=schotti"><em>Coluber</em> schotti
		//        (<span class="autor">BAIRD & GIRARD, 1853</span>)</a></li>
		//    <li><a href="species.php?genus=Coluber&species=taeniatus"><em>Coluber</em> taeniatus
		//        (<span class="autor">HALLOWELL, 1852</span>)</a></li>
		//    <li><a href="species.php?genus=Leptodrymus&species=pulcherrimus"><em>Leptodrymus</em> pulcherrimus
		//        (<span class="autor">COPE, 1874</span>)</a></li>
		//	</ol>
		StringBuilder synonymsSectionSB = new StringBuilder();
		// The list is read from the first count line up to the end of the ordered list; if either
		// marker is missing, nothing more is printed.
		int pos = extract(response, 0, "<p>Species found:", EXTRACT.WITHOUT, "</ol>", EXTRACT.WITHOUT, synonymsSectionSB);
		if(pos < 0) return;
		// Later extracts search the cut-out section, not the full response, so the position
		// restarts at 0.
		pos = 0;
		StringBuilder synonymLineSB = new StringBuilder();
		StringBuilder synonymSB = new StringBuilder();
		StringBuilder authorSB = new StringBuilder();
		String author = null;
		while(true)
		{
			// Each pass takes one list line, from its "<em>" to its closing "</a></li>" with both
			// markers kept, so the inner extracts can find them again; pos moves past the line so
			// the loop ends when no line remains.
			pos = extract(synonymsSectionSB, pos, "<em>", EXTRACT.WITH, "</a></li>", EXTRACT.WITH, synonymLineSB);
			if(pos < 0) break;
			int pos2 = extract(synonymLineSB, 0, "<em>", EXTRACT.WITHOUT, "</em>", EXTRACT.WITHOUT, synonymSB);
			// A line without a complete emphasised name is skipped; pos has already advanced, so
			// the loop cannot repeat the same line.
			if(pos2 < 0) continue;
			pos2 = extract(synonymLineSB, 0, "</em>", EXTRACT.WITHOUT, "</a></li>", EXTRACT.WITHOUT, authorSB);
			// The text after the name up to the line end is cleaned of HTML to give the author, or
			// null when that end marker is missing.
			author      = pos2 >= 0 ? cleanStringFromHTML(authorSB.toString()) : null;
			String synonym = synonymSB.toString();
			pos2 = synonym.indexOf(" ");
			// The emphasised text must hold genus and species separated by a space; otherwise the
			// line is skipped.
			if(pos2 < 0) continue;
			String genus   = synonym.substring(0, pos2).trim();
			String species = synonym.substring(pos2 + 1, synonym.length()).trim();
			
			displayFinalURL("http://reptile-database.reptarium.cz/species.php?genus=" + genus + "&species=" + species);
			displayFinalResult(Options.WikiSite.wikiFrance  , "** {{ReptileDB espèce|" + genus + '|' + species + (author == null ? "" : ("|" + author)) + consultele() + "}}", true);
			displayFinalResult(Options.WikiSite.wikiCommons, "** {{ReptileDB species|" + genus + '|' + species + (author == null ? "" : ("|" + author)) + "}}", true);
		}
	}
	
	String extractAuthor(final String webPage, final StringBuilder speciesSB)
	{
		StringBuilder longName = new StringBuilder();
		// The heading is kept with its markers so the extracts below can search for "<h1><em>" and
		// "</em>" inside it.
		int pos = extract(webPage, 0, "<h1><em>", EXTRACT.WITH, "</h1>", EXTRACT.WITH, longName);
		if(pos < 0)
		{
			displayTempError("Received page does not contain <h1><em>..</h1>");
			return null;
		}
		// When the caller passes a builder, it receives the emphasised full name from the heading;
		// searchSynonyms then splits that name into genus and species.
		if(speciesSB != null)
			extract(longName, 0, "<h1><em>", EXTRACT.WITHOUT, "</em>", EXTRACT.WITHOUT, speciesSB);
		//	<h1><em>Bufo blombergi</em>STEJNEGER, 1903</h1>
		StringBuilder authorSB = new StringBuilder();
		pos = extract(longName, 0, "</em>", EXTRACT.WITHOUT, "</h1>", EXTRACT.WITHOUT, authorSB);
		if(pos < 0) return null;
		String author = cleanStringFromHTML(authorSB.toString());
		// An author that is empty after cleaning returns null, so callers can leave out the author
		// parameter.
		return author.length() > 0 ? author : null;
	}

	
	@Override
	public Object clone()
		throws CloneNotSupportedException
	{
		// A fresh instance gets the state of this one through copyToClone, so each search works on
		// its own copy instead of on the shared main instance.
		SiteThread siteThread = new SiteThreadReptileDBEspece();
		siteThread.copyToClone(this);
		return siteThread;
	}

	
	//----------------------------Static part: make one main instance of this thread implementation, cloned for each search--------------------

	private static SiteThread mainInstance_ = new SiteThreadReptileDBEspece();
	
	/**
	 * Returns the one shared instance that is cloned for each search.
	 */
	public static SiteThread getMainInstance()
	{
		return mainInstance_;
	}
}
