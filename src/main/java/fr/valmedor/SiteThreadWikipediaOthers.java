/*
 * Looks up a taxon on nine Wikipedia languages to build interwiki links and a {{VN}} translation
 * table for the Commons and Species outputs. The outer doRequest walks the parallel language
 * arrays in order and calls the per-language doRequest, which fetches the article, then its edit
 * page, to follow any #redirect to the real title. Each found title goes to displayFinalResult,
 * which writes a [[lang:title]] link and may add a |lang=Title row. The fields firstLine_ and
 * translationTableHasBeenAdded_ carry state across these calls, and the finally block closes the
 * table after the last language.
 */
package fr.valmedor;

import java.util.HashMap;

import fr.valmedor.Options.WikiSite;
import fr.valmedor.StringUtils.CASE;

/*
 * Check for a few other languages of wikipedia:
 * - to display interwiki links without redirection if not necessary,
 * => displayed in WSpecies and WCommons interwiki
 * - to eventually fill {{VN}} for Commons.
 */
public class SiteThreadWikipediaOthers extends SiteThread
{
	static final String taxonNotFound_ = "There is currently no text in this page";
	/**
	 * Position of "fr" in languesToken_; the French entries of the other arrays use the same
	 * index.
	 */
	static final int frenchIndex = 3;

	private SiteThreadWikipediaOthers()
	{
		// Results of this thread go to the Commons and Species outputs only.
		super("Interwiki", new WikiSite[]{WikiSite.wikiCommons, WikiSite.wikiSpecies});
	}
	
	@Override
	String getDescription()
	{
		return "fr de en simple it lt pl pt es";
	}
	
	@Override
	void fillWithManagedSites(HashMap<SiteThread,String> sites)
	{
		// VN is listed here because the translation table rows are written by this thread, under
		// VN's result priority.
		sites.put(SiteThreadVN.getMainInstance(), null);
	}
	
	@Override
	boolean shouldBeStarted()
	{
		// Only checked when assertions are enabled; the method returns true either way.
		assert(getRequest().getOptions().isWikiSiteActivated(WikiSite.wikiCommons)
			   || getRequest().getOptions().isWikiSiteActivated(WikiSite.wikiSpecies));
		return true;
	}
	
	@Override
	NonRegressionRequest[] getNonRegressionRequests()
	{
		// Each case gives a taxon, the expected Commons output and the expected URLs; Zorglubbb
		// has no article, so only an empty {{VN}} and no URL are expected.
		return new NonRegressionRequest[]
		{
			new NonRegressionRequest("Panthera",
									 "Commons:[[de:Panthera]]\n" +
									 "Commons:{{VN\n" + 
									 "|de=Panthera\n" + 
									 "Commons:[[en:Panthera]]\n" + 
									 "Commons:|en=Panthera\n" + 
									 "Commons:[[es:Panthera]]\n" + 
									 "Commons:|es=Panthera\n" + 
									 "Commons:[[fr:null]]\n" + 
									 "Commons:|fr=Panthera\n" + 
									 "Commons:[[it:Panthera]]\n" + 
									 "Commons:|it=Panthera\n" + 
									 "Commons:[[lt:Panteros]]\n" + 
									 "Commons:|lt=Panteros\n" + 
									 "Commons:[[pl:Panthera]]\n" + 
									 "Commons:|pl=Panthera\n" + 
									 "Commons:[[pt:Panthera]]\n" + 
									 "Commons:|pt=Panthera\n" + 
									 "Commons:[[simple:Panthera]]\n" + 
									 "Commons:|simple=Panthera\n" + 
									 "Commons:}}",
									 "http://de.wikipedia.org/wiki/Panthera\n" +
									 "http://en.wikipedia.org/wiki/Panthera\n" +
									 "http://es.wikipedia.org/wiki/Panthera\n" +
									 "http://fr.wikipedia.org/wiki/Panthera\n" +
									 "http://it.wikipedia.org/wiki/Panthera\n" +
									 "http://lt.wikipedia.org/wiki/Panteros\n" +
									 "http://pl.wikipedia.org/wiki/Panthera\n" +
									 "http://pt.wikipedia.org/wiki/Panthera\n" +
									 "http://simple.wikipedia.org/wiki/Panthera"),
			new NonRegressionRequest("Plattfische",
									 "Commons:[[de:Plattfische]]\n" +
									 "Commons:{{VN\n" + 
									 "|de=Plattfische\n" +
									 "Commons:}}",
									 "http://de.wikipedia.org/wiki/Plattfische"),
			new NonRegressionRequest("Zorglubbb",
									 "Commons:{{VN}}",
									 "")
		};
	}
	
	final static String[] languesToken_ = new String[]{"de", "en",                         "es",                            "fr",                                              "it",                                                      "lt",                                              "pl",                                            "pt",                                                         "simple"};
	final static boolean[] languesSearchForRedirect_ = new boolean[]{true, true, true, false, true, true, true, true, true};
	/**
	 * Text found on each language's page for a missing article, in the same order as
	 * languesToken_; a page containing it counts as absent.
	 */
	final static String[] languesError_ = new String[]{"Diese Seite existiert nicht", "Wikipedia does not have an article with this exact name", "Wikipedia aún no tiene una página llamada", "de pas d'article avec ce nom.", "Wikipedia non ha ancora una voce con questo nome", "ra straipsnio norimu pavadinimu.",  "W Wikipedii nie ma jeszcze artyku", "possui um artigo com este nome exato", "Wikipedia does not yet have an article with this name"};

	@Override
	void doRequest(String taxon)
	{
		// The three arrays are indexed together by langueIndex, so their lengths must match.
		assert(languesToken_.length == languesError_.length);
		assert(languesSearchForRedirect_.length == languesError_.length);
		
		// URL form of the title, e.g. "Panthera leo" becomes "Panthera_leo".
		final String taxonWiki = taxon.replaceAll(" ", "_");
		try
		{
			// Languages are visited in array order, so links and table rows come out as de, en,
			// es, fr and so on.
			for (int langueIndex = 0 ; langueIndex<languesToken_.length; ++ langueIndex)
			{
				// Avoid checking WP:fr if nor WC neither WS is activated.
				if (langueIndex != frenchIndex
					|| getRequest().getOptions().isWikiSiteActivated(WikiSite.wikiCommons)
					|| getRequest().getOptions().isWikiSiteActivated(WikiSite.wikiSpecies))
					doRequest(taxon, taxonWiki, langueIndex);
			}
		}
		finally
		{
			// Run in finally so the table is closed even if a request throws: "}}" ends a table
			// whose header was already written, while "{{VN}}" stands for an empty table, as in
			// the Zorglubbb case.
			if (isNonRegression()
				|| getRequest().getOptions().isSiteThreadActivated(SiteThreadVN.getMainInstance()))
			{
				final String translationTableComplement = translationTableHasBeenAdded_ ? "}}" : "{{VN}}";
				displayFinalResult(WikiSite.wikiCommons, SiteThreadVN.getMainInstance().getResultPriority(), translationTableComplement, false);
				displayFinalResult(WikiSite.wikiSpecies, SiteThreadVN.getMainInstance().getResultPriority(), translationTableComplement, false);
			}
		}
	}
	
	/**
	 * Fetches one language and reports exactly one of: a final error, or a final URL plus result;
	 * a failure after the article is known to exist falls back to the original title.
	 */
	void doRequest(String taxon, String taxonWiki, int langueIndex)
	{
		String url = "";
		String response; // either page 1 "/wiki/" or page 2 "edit"
		try
		{
			url = "https://" + languesToken_[langueIndex] + ".wikipedia.org/wiki/" + taxonWiki;
			final HTTPClient httpClient = getHTTPClient(url);
			httpClient.connect("GET", null);
			final int errorCode = httpClient.getResponseCode();
			// Any status other than 200 ends this language with an error and no link.
			if (200 != errorCode)
			{
				displayFinalError(langueIndex, "returned errorCode " + errorCode + " on " + url);
				return;
			}
			final StringBuilder responseBuilder = new StringBuilder(50 * 1024);
			httpClient.displayResponse(languesToken_[langueIndex] + ".1", responseBuilder, "UTF-8");
			response = responseBuilder.toString();
		}
		catch(Exception e)
		{
			e.printStackTrace();
			displayFinalError(langueIndex, url + ": " + e.getMessage());
			return;
		}
		
		displayTempStatus(langueIndex, "Received page 1");
		// The raw taxon, with spaces, must appear in the page, otherwise the page is taken as
		// unrelated.
		if (response.indexOf(taxon) < 0)
		{
            displayFinalError(langueIndex, "returned page without " + taxon);
			return;
		}
		if (response.indexOf(languesError_[langueIndex]) >= 0)
		{
            displayFinalError(langueIndex, "returned page with '" + languesError_[langueIndex] + "'");
			return;
		}
		// Pages under 14000 characters are treated as not being an article; a 9000-character
		// response ends with "returned too small page (9000o)".
		final int PERHAPS_NONREDIRECT_MAX_PAGE_SIZE = 14000;
		if (response.length() < PERHAPS_NONREDIRECT_MAX_PAGE_SIZE)
		{
			displayFinalError(langueIndex, "returned too small page (" + response.length() + "o)");
			return;
		}
		
		// Second request: the edit page holds the wikitext, where a redirect shows as "#redirect
		// [[Target]]".
		String secondUrl = null;
		try
		{
			secondUrl = "http://" + languesToken_[langueIndex] + ".wikipedia.org/w/index.php?title="+ taxonWiki +"&action=edit";
			final HTTPClient httpClient = getHTTPClient(secondUrl);
			httpClient.connect("GET", null, null);
			final int errorCode = httpClient.getResponseCode();
			if (200 != errorCode)
			{
				// The article already passed the checks above, so the original title and URL are
				// still published.
				displayTempError(langueIndex, "returned errorCode " + errorCode + " on " + secondUrl);
				displayFinalURL(langueIndex, url);
				displayFinalResult(langueIndex, taxon);
				return;
			}
			final StringBuilder responseBuilder = new StringBuilder(50 * 1024);
			httpClient.displayResponse(languesToken_[langueIndex] + ".2", responseBuilder, "UTF-8");
			response = responseBuilder.toString();
		}
		catch(Exception e)
		{
			e.printStackTrace();
			displayTempError(langueIndex, secondUrl + ": " + e.getMessage());
			displayFinalURL(langueIndex, url);
			displayFinalResult(langueIndex, taxon);
			return;
		}
		
		displayTempStatus(langueIndex, "Received page 2");
		final StringBuilder textArea = new StringBuilder();
		// The wikitext is the content of the first textarea on the edit page.
		int pos = extract(response, 0,
						  "<textarea", EXTRACT.WITHOUT,
						  "</textarea>", EXTRACT.WITHOUT,
						  textArea);
		if (pos < 0)
		{
			displayTempError(langueIndex, "Strange page 2 without textarea");
			displayFinalURL(langueIndex, url);
			displayFinalResult(langueIndex, taxon);
			return;
		}
		
		final StringBuilder otherPage = new StringBuilder();
		// Matches "#redirect" in any case and keeps the text up to and including the first "]]"
		// after it.
		pos = extract(textArea, 0,
					  "#redirect", EXTRACT.WITHOUT,
					  "]]", EXTRACT.WITH,
					  otherPage, DISPLAY_ERROR_TYPE.DISPLAY_ERROR, CASE.INSENSITIVE);
		if (pos >= 0)
		{
			String otherPageStr = otherPage.toString();
			// extract the first "[[..]]" following the redirect.
			pos = extract(otherPageStr, 0,
						  "[[", EXTRACT.WITHOUT,
						  "]]", EXTRACT.WITHOUT,
						  otherPage, DISPLAY_ERROR_TYPE.DISPLAY_ERROR, CASE.SENSITIVE);
		}
		// No redirect means the article lives under the searched title itself.
		if (pos < 0)
		{
			displayTempError(langueIndex, "page 2 without redirect");
			displayFinalURL(langueIndex, url);
			displayFinalResult(langueIndex, taxon);
			return;
		}
		final String otherPageStr = otherPage.toString().trim();
		// This textarea content is not taken as a real title; the original title is published
		// instead.
		if (otherPageStr.equalsIgnoreCase("','"))
		{
			displayTempError(langueIndex, "page 2 with strange textarea");
			displayFinalURL(langueIndex, url);
			displayFinalResult(langueIndex, taxon);
			return;
		}
		// Redirect target becomes both the URL and the result, e.g. "#REDIRECT [[Panthère]]"
		// yields .../wiki/Panthère and "Panthère".
		displayFinalURL(langueIndex, "http://" + languesToken_[langueIndex] + ".wikipedia.org/wiki/" + otherPageStr.replaceAll(" ", "_"));
		displayFinalResult(langueIndex, otherPageStr);
	}

	/**
	 * True until the first link is written; only that link gets a leading newline in the Species
	 * output, outside non-regression runs.
	 */
	boolean firstLine_ = true;
	/**
	 * Set once the "{{VN" header has been emitted; read when closing the table in doRequest.
	 */
	boolean translationTableHasBeenAdded_ = false;
	static final String translationTableBegin_ = "{{VN\n";
	
	public void displayFinalResult(int langueIndex, String page)
	{
		final String prefix = firstLine_ && !isNonRegression() ? "\n" : "";
		// The French link uses the searched taxon rather than the resolved page title.
		final String link = "[["+ languesToken_[langueIndex] + ':'+ (langueIndex == frenchIndex ? getRequest().getSearchedTaxon() : page) +"]]";
		displayFinalResult(WikiSite.wikiSpecies, prefix + link, false);
		displayFinalResult(WikiSite.wikiCommons, link, false);
		firstLine_ = false;
		
		// Outside non-regression runs, a row is added only when VN is active, the title differs
		// from the searched taxon ignoring case, and the language is not "simple".
		if (   isNonRegression()
			|| (   getRequest().getOptions().isSiteThreadActivated(SiteThreadVN.getMainInstance())
				&& !page.equalsIgnoreCase(getRequest().getSearchedTaxon())
				&& !languesToken_[langueIndex].equalsIgnoreCase("simple")))
		{
			final StringBuilder translationTable = new StringBuilder();
			// The header goes only before the first row, e.g. "{{VN\n|de=Panthera", later rows
			// being just "|en=...".
			translationTable.append(translationTableHasBeenAdded_ ? "" : translationTableBegin_);
			translationTable.append('|');
			translationTable.append(languesToken_[langueIndex]);
			translationTable.append('=');
			translationTable.append(StringUtils.capitalize(page));
			displayFinalResult(WikiSite.wikiCommons, SiteThreadVN.getMainInstance().getResultPriority(), translationTable.toString(), false);
			displayFinalResult(WikiSite.wikiSpecies, SiteThreadVN.getMainInstance().getResultPriority(), translationTable.toString(), false);
			translationTableHasBeenAdded_ = true;
		}
	}
	
	public void displayFinalURL(int langueIndex, String url)
	{
		displayFinalURL(url);
	}
	
	public void displayTempError(int langueIndex, String error)
	{
		// Messages are prefixed with the language code, e.g. "de: returned page without X".
		displayTempError(languesToken_[langueIndex] + ": " + error);
	}
	public void displayTempStatus(int langueIndex, String error)
	{
		displayTempStatus(languesToken_[langueIndex] + ": " + error);
	}
	public void displayFinalError(int langueIndex, String error)
	{
		displayFinalError(languesToken_[langueIndex] + ": " + error);
	}

	public Object clone() throws CloneNotSupportedException
	{
		// The clone is built through the private constructor, then copyToClone copies the
		// SiteThread state from this instance.
		SiteThread siteThread = new SiteThreadWikipediaOthers();
		siteThread.copyToClone(this);
		return siteThread;
	}

	/**
	 * Created when the class loads and returned by getMainInstance.
	 */
	private static SiteThread mainInstance_ = new SiteThreadWikipediaOthers();
	public static SiteThread getMainInstance()
	{
		return mainInstance_;
	}
}
