/*
 * Looks up a single-word amphibian genus on Amphibiaweb and turns the answer into reference
 * templates for French Wikipedia and Wikimedia Commons, plus a species list when one is requested.
 * shouldBeStarted decides whether the shared singleton runs for a search. doRequest fetches the
 * genus query page, validates it, emits the two reference lines and then hands the page to
 * extractAndDisplaySubTaxons. That method parses species names out of the HTML through
 * extractSubTaxons, sorts them and emits them at the priority of the Amphibiaweb sub-taxon list
 * thread. Working copies come from clone, which starts from a fresh instance and copies this one's
 * state over.
 */
package fr.valmedor;

import java.util.HashMap;

public class SiteThreadAmphibiawebGenre extends SiteThread
{
	/**
	 * Text of the no-match page; doRequest rejects any page containing it, even when that page
	 * also contains the searched name.
	 */
	static final String taxonNotFound404_ = "Sorry - no matches. Please try again.";

	/**
	 * Private, so instances come only from the singleton below and from clone; the thread is
	 * labelled "Amphibiaweb genus" and writes to French Wikipedia and Commons.
	 */
	private SiteThreadAmphibiawebGenre()
	{
		super ("Amphibiaweb genus", new Options.WikiSite[] {Options.WikiSite.wikiFrance, Options.WikiSite.wikiCommons});
	}
	
	String getDescription() { return "Amphibian genus"; }

	/**
	 * Registers the sub-taxon list thread as a site served by this lookup, which matches the
	 * species list this class emits at that thread's priority.
	 */
	void fillWithManagedSites (final HashMap <SiteThread, String> sites)
	{
		sites.put (SiteThreadAmphibiawebSubTaxonList.getMainInstance(), null);
	}

	/**
	 * Accepts a search only when rank and type are each either unset or equal to genus and
	 * amphibian. The name must be a single word: "Plethodon" passes, but "Plethodon cinereus"
	 * fails because it contains a space.
	 */
	boolean shouldBeStarted()
	{
		assert (getRequest().getOptions().isWikiSiteActivated (Options.WikiSite.wikiFrance));
		
		// Rank
		if ((getSearchedRank() != null) && (getSearchedRank() != Rank.Genus)) return false;

		// Type
		if ((getSearchedType() != null) && (getSearchedType() != TYPE.AMPHIBIAN)) return false;
		
		// Nom
		// il ne faut qu'un mot
		return (getSearchedTaxon().indexOf (" ") < 0);
	}

	/**
	 * Each case pairs a searched name with its expected output, each line prefixed by its target
	 * site, and with the expected URL. The Imaginarius case expects nothing, so it checks that a
	 * genus the site does not know ends in an error rather than a crash.
	 */
	NonRegressionRequest [] getNonRegressionRequests()
	{
		return new NonRegressionRequest [] {
			new NonRegressionRequest ("Plethodon",
					"WFrance:* {{Amphibiaweb genre|Plethodon|consulté le=10 mars 2012 }}\n" +
					"Commons:* {{Amphibiaweb genus|Plethodon }}\n" +
					"WFrance:Selon {{Bioref|Amphibiaweb genre|10 mars 2012}} :\n" +
					"{{colonnes|taille=25|\n" +
					"* ''[[Plethodon ainsworthi]]''\n" +
					"* ''[[Plethodon albagula]]''\n" +
					"* ''[[Plethodon amplus]]''\n" +
					"* ''[[Plethodon angusticlavius]]''\n" +
					"* ''[[Plethodon asupak]]''\n" +
					"* ''[[Plethodon aureolus]]''\n" +
					"* ''[[Plethodon caddoensis]]''\n" +
					"* ''[[Plethodon chattahoochee]]''\n" +
					"* ''[[Plethodon cheoah]]''\n" +
					"* ''[[Plethodon chlorobryonis]]''\n" +
					"* ''[[Plethodon cinereus]]''\n" +
					"* ''[[Plethodon cylindraceus]]''\n" +
					"* ''[[Plethodon dorsalis]]''\n" +
					"* ''[[Plethodon dunni]]''\n" +
					"* ''[[Plethodon electromorphus]]''\n" +
					"* ''[[Plethodon elongatus]]''\n" +
					"* ''[[Plethodon fourchensis]]''\n" +
					"* ''[[Plethodon glutinosus]]''\n" +
					"* ''[[Plethodon grobmani]]''\n" +
					"* ''[[Plethodon hoffmani]]''\n" +
					"* ''[[Plethodon hubrichti]]''\n" +
					"* ''[[Plethodon idahoensis]]''\n" +
					"* ''[[Plethodon jordani]]''\n" +
					"* ''[[Plethodon kentucki]]''\n" +
					"* ''[[Plethodon kiamichi]]''\n" +
					"* ''[[Plethodon kisatchie]]''\n" +
					"* ''[[Plethodon larselli]]''\n" +
					"* ''[[Plethodon meridianus]]''\n" +
					"* ''[[Plethodon metcalfi]]''\n" +
					"* ''[[Plethodon mississippi]]''\n" +
					"* ''[[Plethodon montanus]]''\n" +
					"* ''[[Plethodon neomexicanus]]''\n" +
					"* ''[[Plethodon nettingi]]''\n" +
					"* ''[[Plethodon ocmulgee]]''\n" +
					"* ''[[Plethodon ouachitae]]''\n" +
					"* ''[[Plethodon petraeus]]''\n" +
					"* ''[[Plethodon punctatus]]''\n" +
					"* ''[[Plethodon richmondi]]''\n" +
					"* ''[[Plethodon savannah]]''\n" +
					"* ''[[Plethodon sequoyah]]''\n" +
					"* ''[[Plethodon serratus]]''\n" +
					"* ''[[Plethodon shenandoah]]''\n" +
					"* ''[[Plethodon sherando]]''\n" +
					"* ''[[Plethodon shermani]]''\n" +
					"* ''[[Plethodon stormi]]''\n" +
					"* ''[[Plethodon teyahalee]]''\n" +
					"* ''[[Plethodon vandykei]]''\n" +
					"* ''[[Plethodon variolatus]]''\n" +
					"* ''[[Plethodon vehiculum]]''\n" +
					"* ''[[Plethodon ventralis]]''\n" +
					"* ''[[Plethodon virginia]]''\n" +
					"* ''[[Plethodon websteri]]''\n" +
					"* ''[[Plethodon wehrlei]]''\n" +
					"* ''[[Plethodon welleri]]''\n" +
					"* ''[[Plethodon yonahlossee]]''\n" +
					"}}\n\n" +
					"Commons:* {{Species|P|lethodon|ainsworthi|albagula|amplus|angusticlavius|asupak|aureolus|caddoensis|chattahoochee|cheoah|chlorobryonis|cinereus|cylindraceus|dorsalis|dunni|electromorphus|elongatus|fourchensis|glutinosus|grobmani|hoffmani|hubrichti|idahoensis|jordani|kentucki|kiamichi|kisatchie|larselli|meridianus|metcalfi|mississippi|montanus|neomexicanus|nettingi|ocmulgee|ouachitae|petraeus|punctatus|richmondi|savannah|sequoyah|serratus|shenandoah|sherando|shermani|stormi|teyahalee|vandykei|variolatus|vehiculum|ventralis|virginia|websteri|wehrlei|welleri|yonahlossee|source=Amphibiaweb|accessdate=2012-03-10}}",
					"http://amphibiaweb.org/cgi/amphib_query?query_src=aw_lists_genera_&rel-genus=equals&where-genus=Plethodon"
	    		),					
			new NonRegressionRequest ("Batrachoseps",
					"WFrance:* {{Amphibiaweb genre|Batrachoseps|consulté le=10 mars 2012 }}\n" +
					"Commons:* {{Amphibiaweb genus|Batrachoseps }}\n" +
					"WFrance:Selon {{Bioref|Amphibiaweb genre|10 mars 2012}} :\n" +
					"{{colonnes|taille=25|\n" +
					"* ''[[Batrachoseps altasierrae]]''\n" +
					"* ''[[Batrachoseps aridus]]''\n" +
					"* ''[[Batrachoseps attenuatus]]''\n" +
					"* ''[[Batrachoseps bramei]]''\n" +
					"* ''[[Batrachoseps campi]]''\n" +
					"* ''[[Batrachoseps diabolicus]]''\n" +
					"* ''[[Batrachoseps gabrieli]]''\n" +
					"* ''[[Batrachoseps gavilanensis]]''\n" +
					"* ''[[Batrachoseps gregarius]]''\n" +
					"* ''[[Batrachoseps incognitus]]''\n" +
					"* ''[[Batrachoseps kawia]]''\n" +
					"* ''[[Batrachoseps luciae]]''\n" +
					"* ''[[Batrachoseps major]]''\n" +
					"* ''[[Batrachoseps minor]]''\n" +
					"* ''[[Batrachoseps nigriventris]]''\n" +
					"* ''[[Batrachoseps pacificus]]''\n" +
					"* ''[[Batrachoseps regius]]''\n" +
					"* ''[[Batrachoseps relictus]]''\n" +
					"* ''[[Batrachoseps robustus]]''\n" +
					"* ''[[Batrachoseps simatus]]''\n" +
					"* ''[[Batrachoseps stebbinsi]]''\n" +
					"* ''[[Batrachoseps wrighti]]''\n" +
					"}}\n\n" +
					"Commons:* {{Species|B|atrachoseps|altasierrae|aridus|attenuatus|bramei|campi|diabolicus|gabrieli|gavilanensis|gregarius|incognitus|kawia|luciae|major|minor|nigriventris|pacificus|regius|relictus|robustus|simatus|stebbinsi|wrighti|source=Amphibiaweb|accessdate=2012-03-10}}",
					"http://amphibiaweb.org/cgi/amphib_query?query_src=aw_lists_genera_&rel-genus=equals&where-genus=Batrachoseps"
	    		),					
			new NonRegressionRequest ("Anotheca",
					"WFrance:* {{Amphibiaweb genre|Anotheca|consulté le=10 mars 2012 }}\n" +
					"Commons:* {{Amphibiaweb genus|Anotheca }}\n" +
					"WFrance:Selon {{Bioref|Amphibiaweb genre|10 mars 2012}} :\n" +
					"* ''[[Anotheca spinosa]]''\n\n" +
					"Commons:* {{Species|A|notheca|spinosa|source=Amphibiaweb|accessdate=2012-03-10}}",
					"http://amphibiaweb.org/cgi/amphib_query?query_src=aw_lists_genera_&rel-genus=equals&where-genus=Anotheca"
	    		),					
			new NonRegressionRequest ("Imaginarius",
					null, // car la page n'existe pas => donc on s'assure qu'on ne plante pas...
					null
	    		),	
	    };
	}		
		
	/**
	 * Each early return after displayFinalError stops the lookup before any reference or species
	 * output.
	 */
	void doRequest (final String taxon)
	{
		String url;
		String response;
		try
		{
			// The taxon is appended without escaping, so the one-word rule in shouldBeStarted
			// keeps spaces out of the query string.
			url = "http://amphibiaweb.org/cgi/amphib_query?query_src=aw_lists_genera_&rel-genus=equals&where-genus=" + taxon;
			final HTTPClient httpClient = getHTTPClient (url);
			httpClient.connect ("GET", null);
			final int errorCode = httpClient.getResponseCode();
			if (200 != errorCode)
			{
				displayFinalError ("returned errorCode " + errorCode + " on " + url);
				return; // arrêt
			}
			// The 50 KB capacity only presizes the buffer; larger pages still fit because the
			// builder grows.
			final StringBuilder responseSB = new StringBuilder (50*1024);
			httpClient.displayResponse (null, responseSB, "UTF-8");
			response = responseSB.toString();
		}
		catch (Exception e)
		{
			e.printStackTrace();
			displayFinalError (e.getMessage());
			return;
		}
		finally
		{
			// Runs on every exit from the try block, including the non-200 return and exceptions,
			// so the connection is released before any parsing.
			closeHTTPClient();
		}
		displayTempStatus ("Received page");

		// analyse de la réponse
		if (response.indexOf (taxon) < 0)
		{
			displayFinalError ("returned page without " + taxon);
			return; // arrêt
		}
		// Finding the name is not enough on its own: a page that also carries the no-match text is
		// rejected as well.
		if (response.indexOf (taxonNotFound404_) >= 0)
		{
			displayFinalError ("returned page with " + taxonNotFound404_);
			return; // arrêt
		}
		// The URL and both templates appear only after both checks pass; the French template also
		// appends the text from consultele().
		displayFinalURL (url);
		
		// affichage du résultat
		displayFinalResult (Options.WikiSite.wikiFrance,
				"* {{Amphibiaweb genre|" + taxon + consultele() + " }}",
				true);
		displayFinalResult (Options.WikiSite.wikiCommons,
				"* {{Amphibiaweb genus|" + taxon + " }}",
				true);
		
		// Species output comes last and separately, so the genus reference stays even when no
		// species are parsed.
		extractAndDisplaySubTaxons (taxon, response);
	}

	/**
	 * Returns early unless the sub-taxon list thread is activated; non-regression runs always
	 * continue so that the expected lists can be compared.
	 */
	private void extractAndDisplaySubTaxons (final String taxon,
											 final String response)
	{
		// existe si sous-taxons demandé
		if (! isNonRegression())
			if (! getRequest().getOptions().isSiteThreadActivated (SiteThreadAmphibiawebSubTaxonList.getMainInstance()))
				return;
		TaxonList taxonList = extractSubTaxons (taxon, response);
		// An empty list emits nothing and leaves the request's notes and separator settings
		// untouched.
		if (taxonList.isEmpty())
			return;		
    	taxonList = taxonList.sort();
    	// The same builder is passed to the French list conversion and then to
    	// enableSubTaxaSeparator, so the conversion must run first.
    	StringBuilder separatorSB =  new StringBuilder();
    	displayFinalResult (
    			Options.WikiSite.wikiFrance,
    			SiteThreadAmphibiawebSubTaxonList.getMainInstance().getResultPriority(),
    			TaxonListUtils.toWikiFranceTaxonList (taxonList, "Amphibiaweb genre",
    					TaxonList.ItalicUsage.ItalicAlways, getRequest().getOptions(), separatorSB),
    			false);
    	displayFinalResult (
    			Options.WikiSite.wikiCommons,
    			SiteThreadAmphibiawebSubTaxonList.getMainInstance().getResultPriority(),
    			TaxonListUtils.toWikiCommonsTaxonList (taxonList, "Amphibiaweb", getRequest().getOptions(), TaxonRank.Genus, null),
    			false);
    	
    	// on précise chaque référence de sous-taxon
		if (! isNonRegression())
			getRequest().enableNotesEtReferences();
		// Notes and references were enabled just above, but only outside non-regression runs; the
		// separator is enabled in both cases.
		getRequest().enableSubTaxaSeparator (separatorSB);
	}
	
	/**
	 * Handles two page layouts. A multi-match list, recognised by "Number of matches", yields
	 * every linked name. Any other page yields at most one name, taken from its large italic
	 * title.
	 */
	private TaxonList extractSubTaxons (final String genusName,
										final String response)
	{	
		final TaxonList taxonList = new TaxonList();

		// page listant plusieurs espèces
		if (response.contains ("Number of matches"))
		{
			// <a href=/cgi/amphib_query?where-genus=Rana>Rana
    		int searchStartFrom = 0;
    		StringBuilder ahref = new StringBuilder();
    		StringBuilder species = new StringBuilder();
			while (true)
			{
				// Captures the text after the link prefix up to "</td>"; the returned position
				// moves the next search past this cell, and a negative value means no link is
				// left.
				searchStartFrom = extract (response, searchStartFrom,
	                               "<a href=/cgi/amphib_query?where-genus=",
	                               SiteThread.EXTRACT.WITHOUT, "</td>", SiteThread.EXTRACT.WITHOUT, ahref,
	                               SiteThread.DISPLAY_ERROR_TYPE.DISPLAY_ERROR, StringUtils.CASE.INSENSITIVE);
				if (searchStartFrom < 0) // si plus de taxons
					break;
				// Inside the cell the name lies between ">" and "</a>": "Rana>Rana</a>" gives
				// "Rana". A cell without that shape is skipped, and the loop still advances
				// because searchStartFrom has already moved on.
				int start = extract (ahref, 0,
		                       ">", SiteThread.EXTRACT.WITHOUT, "</a>", SiteThread.EXTRACT.WITHOUT,
		                       species, SiteThread.DISPLAY_ERROR_TYPE.DISPLAY_ERROR, StringUtils.CASE.INSENSITIVE);
				if (start < 0) // check
					continue; // erreur
				// tout se passe bien
				final String speciesName = species.toString().trim();
				// Every parsed name is stored at species rank after trimming.
				taxonList.add (new Taxon (speciesName, "", TaxonRank.Species));				
			}
			return taxonList;
		}
		
		// else : standard page
		// gets only one species
		// <p> <i><font size=+2>  Rhinella marina  </font></i>... </p>
		final StringBuilder species = new StringBuilder();
		// For "<i><font size=+2>  Rhinella marina  </font></i>" the capture is "  Rhinella marina
		// ", which the trim below turns into "Rhinella marina".
		int searchStartFrom = extract (response, 0,
                "<i><font size=+2>", SiteThread.EXTRACT.WITHOUT, "</font></i>", SiteThread.EXTRACT.WITHOUT,
                species, SiteThread.DISPLAY_ERROR_TYPE.DISPLAY_ERROR, StringUtils.CASE.INSENSITIVE);
		final String speciesName = species.toString().trim();
		// When no title is found, the list is returned empty, so the caller emits nothing.
		if (searchStartFrom < 0) // check
			return taxonList;
		taxonList.add (new Taxon (speciesName, "", TaxonRank.Species));
		return taxonList;
	}
	
	@Override
	public Object clone() throws CloneNotSupportedException
	{
		// Built through the private constructor, so the clone gets the same label and target sites
		// before copyToClone copies this instance's state.
		final SiteThread siteThread = new SiteThreadAmphibiawebGenre();
		siteThread.copyToClone (this);
		return siteThread;
	}

	// Singleton
	private static SiteThread mainInstance_ = new SiteThreadAmphibiawebGenre();
	/**
	 * Created once when the class loads; with the private constructor, this instance and its
	 * clones are the only ones.
	 */
	public static SiteThread getMainInstance() { return mainInstance_; }
}
