/*
 * Looks up an amphibian subfamily on Amphibiaweb, emits reference templates for French Wikipedia
 * and Wikimedia Commons, and lists the subfamily's genera with their species when requested.
 * shouldBeStarted decides whether the shared singleton runs for a search, and doRequest fetches
 * and validates the subfamily query page. extractAndDisplaySubTaxon then parses the page through
 * extractSubTaxon and emits the genus lists at the sub-taxon list thread's priority. Species links
 * are grouped under their genera, which gives the two-level list seen in the Laliostominae case.
 */
package fr.valmedor;

import java.util.HashMap;
import java.util.TreeMap;

public class SiteThreadAmphibiawebSousFamille extends SiteThread
{
	/** Texte affiché par la page quand le taxon n'est pas trouvé */
	static final String taxonNotFound404_ = "Sorry - no matches. Please try again.";

	/**
	 * Private, so the singleton and clone are the only ways to obtain an instance.
	 */
	private SiteThreadAmphibiawebSousFamille()
	{
		super ("Amphibiaweb subfamily", new Options.WikiSite[] {Options.WikiSite.wikiFrance, Options.WikiSite.wikiCommons});
	}
	
	String getDescription() { return "Amphibian subfamily"; }

	/**
	 * Registers the sub-taxon list thread as a site served here, matching the priority used for
	 * the genus lists.
	 */
	void fillWithManagedSites (final HashMap <SiteThread, String> sites)
	{
		sites.put (SiteThreadAmphibiawebSubTaxonList.getMainInstance(), null);
	}

	/**
	 * Each case gives a name, the expected output by target site and the expected URL.
	 * Laliostominae shows species nested under each genus. Imaginariinae checks that a missing
	 * subfamily ends without a crash and without output.
	 */
	NonRegressionRequest [] getNonRegressionRequests()
	{		
		return new NonRegressionRequest [] {
			new NonRegressionRequest ("Hylinae",
					"WFrance:* {{Amphibiaweb sous-famille|Hylinae|consulté le=10 mars 2012 }}\n" +
					"Commons:* {{Amphibiaweb subfamily|Hylinae }}\n" +
					"WFrance:Selon {{Bioref|Amphibiaweb sous-famille|10 mars 2012}} :\n" +
					"{{colonnes|taille=25|\n" +
					"* genre ''[[Aparasphenodon]]''\n" +
					"* genre ''[[Aplastodiscus]]''\n" +
					"* genre ''[[Argenteohyla]]''\n" +
					"* genre ''[[Bokermannohyla]]''\n" +
					"* genre ''[[Bromeliohyla]]''\n" +
					"* genre ''[[Charadrahyla]]''\n" +
					"* genre ''[[Dendropsophus]]''\n" +
					"* genre ''[[Diaglena]]''\n" +
					"* genre ''[[Duellmanohyla]]''\n" +
					"* genre ''[[Ecnomiohyla]]''\n" +
					"* genre ''[[Exerodonta]]''\n" +
					"* genre ''[[Hyla]]''\n" +
					"* genre ''[[Hylomantis]]''\n" +
					"* genre ''[[Hyloscirtus]]''\n" +
					"* genre ''[[Hypsiboas]]''\n" +
					"* genre ''[[Isthmohyla]]''\n" +
					"* genre ''[[Itapotihyla]]''\n" +
					"* genre ''[[Megastomatohyla]]''\n" +
					"* genre ''[[Myersiohyla]]''\n" +
					"* genre ''[[Nyctimantis]]''\n" +
					"* genre ''[[Osteocephalus]]''\n" +
					"* genre ''[[Osteopilus]]''\n" +
					"* genre ''[[Phyllodytes]]''\n" +
					"* genre ''[[Plectrohyla]]''\n" +
					"* genre ''[[Pseudacris]]''\n" +
					"* genre ''[[Ptychohyla]]''\n" +
					"* genre ''[[Scarthyla]]''\n" +
					"* genre ''[[Scinax]]''\n" +
					"* genre ''[[Smilisca]]''\n" +
					"* genre ''[[Sphaenorhynchus]]''\n" +
					"* genre ''[[Tepuihyla]]''\n" +
					"* genre ''[[Tlalocohyla]]''\n" +
					"* genre ''[[Trachycephalus]]''\n" +
					"* genre ''[[Xenohyla]]''\n" +
					"}}\n\n" +
					"Commons:* {{Genera|Aparasphenodon|Aplastodiscus|Argenteohyla|Bokermannohyla|Bromeliohyla|Charadrahyla|Dendropsophus|Diaglena|Duellmanohyla|Ecnomiohyla|Exerodonta|Hyla|Hylomantis|Hyloscirtus|Hypsiboas|Isthmohyla|Itapotihyla|Megastomatohyla|Myersiohyla|Nyctimantis|Osteocephalus|Osteopilus|Phyllodytes|Plectrohyla|Pseudacris|Ptychohyla|Scarthyla|Scinax|Smilisca|Sphaenorhynchus|Tepuihyla|Tlalocohyla|Trachycephalus|Xenohyla|source=Amphibiaweb|accessdate=2012-03-10}}",
					"http://amphibiaweb.org/cgi/amphib_query?query_src=aw_lists_genera_&rel-family=equals&where-subfamily=Hylinae"
	    		),					
			new NonRegressionRequest ("Plethodontinae",
					"WFrance:* {{Amphibiaweb sous-famille|Plethodontinae|consulté le=10 mars 2012 }}\n" +
					"Commons:* {{Amphibiaweb subfamily|Plethodontinae }}\n" +
					"WFrance:Selon {{Bioref|Amphibiaweb sous-famille|10 mars 2012}} :\n" +
					"* genre ''[[Aneides]]''\n" +
					"* genre ''[[Desmognathus]]''\n" +
					"* genre ''[[Ensatina]]''\n" +
					"* genre ''[[Hydromantes]]''\n" +
					"* genre ''[[Karsenia]]''\n" +
					"* genre ''[[Phaeognathus]]''\n" +
					"* genre ''[[Plethodon]]''\n" +
					"\n" +
					"Commons:* {{Genera|Aneides|Desmognathus|Ensatina|Hydromantes|Karsenia|Phaeognathus|Plethodon|source=Amphibiaweb|accessdate=2012-03-10}}",
					"http://amphibiaweb.org/cgi/amphib_query?query_src=aw_lists_genera_&rel-family=equals&where-subfamily=Plethodontinae"
				),
			new NonRegressionRequest ("Laliostominae",
					"WFrance:* {{Amphibiaweb sous-famille|Laliostominae|consulté le=10 mars 2012 }}\n" +
					"Commons:* {{Amphibiaweb subfamily|Laliostominae }}\n" +
					"WFrance:Selon {{Bioref|Amphibiaweb sous-famille|10 mars 2012}} :\n" +
					"* genre ''[[Aglyptodactylus]]''\n" +
					"** ''[[Aglyptodactylus australis]]''\n" +
					"** ''[[Aglyptodactylus chorus]]''\n" +
					"** ''[[Aglyptodactylus inguinalis]]''\n" +
					"** ''[[Aglyptodactylus laticeps]]''\n" +
					"** ''[[Aglyptodactylus madagascariensis]]''\n" +
					"** ''[[Aglyptodactylus securifer]]''\n" +
					"* genre ''[[Laliostoma]]''\n" +
					"** ''[[Laliostoma labrosum]]''\n" +
					"\n" +
					"Commons:* {{Genera|Aglyptodactylus|Laliostoma|source=Amphibiaweb|accessdate=2012-03-10}}",
					"http://amphibiaweb.org/cgi/amphib_query?query_src=aw_lists_genera_&rel-family=equals&where-subfamily=Laliostominae"
	    		),			
			new NonRegressionRequest ("Imaginariinae",
					null, // car la page n'existe pas => donc on s'assure qu'on ne plante pas...
					null
	    		),	
	    };
	}	

	/**
	 * Accepts a search only when rank is unset or Family and type is unset or amphibian. The name
	 * must be one word ending in "nae": "Hylinae" passes, while "Hyla" and "Hylinae x" fail.
	 */
	boolean shouldBeStarted()
	{
		assert (getRequest().getOptions().isWikiSiteActivated (Options.WikiSite.wikiFrance));
		
		// Rank
		if ((getSearchedRank() != null) && (getSearchedRank() != Rank.Family)) return false;

		// Type
		if ((getSearchedType() != null) && (getSearchedType() != TYPE.AMPHIBIAN)) return false;
		
		// Nom
		// il faut un seul mot et qui se termine par "nae"
		return (getSearchedTaxon().endsWith ("nae") && (getSearchedTaxon().indexOf (" ") < 0));
	}

	/**
	 * Follows the same steps as the genus lookup: reject a non-200 status or an exception, then
	 * require the name and the absence of the no-match text before emitting anything.
	 */
	void doRequest (final String taxon)
	{
		String url;
		String response;
		try
		{
			// The name is appended without escaping; the one-word rule keeps spaces out of the
			// query.
			url = "http://amphibiaweb.org/cgi/amphib_query?query_src=aw_lists_genera_&rel-family=equals&where-subfamily=" + taxon;
			final HTTPClient httpClient = getHTTPClient (url);
			httpClient.connect ("GET", null);
			final int errorCode = httpClient.getResponseCode();
			if (200 != errorCode)
			{
				displayFinalError ("returned errorCode " + errorCode + " on " + url);
				return; // arrêt
			}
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
			// Closes the connection on every path out of the try block, early returns and
			// exceptions included.
			closeHTTPClient();
		}
		displayTempStatus ("Received page");

		// analyse de la réponse
		if (response.indexOf (taxon) < 0)
		{
			displayFinalError ("returned page without " + taxon);
			return; // arrêt
		}
		// A page that contains the name can still be the no-match page, so this second test is
		// needed.
		if (response.indexOf (taxonNotFound404_) >= 0)
		{
			displayFinalError ("returned page with " + taxonNotFound404_);
			return; // arrêt
		}
		displayFinalURL (url);
		
		// affichage du résultat
		displayFinalResult (Options.WikiSite.wikiFrance,
				"* {{Amphibiaweb sous-famille|" + taxon + consultele() + " }}",
				true);
		displayFinalResult (Options.WikiSite.wikiCommons,
				"* {{Amphibiaweb subfamily|" + taxon + " }}",
				true);

		// Genus output follows the references, so the references stay even when no genera are
		// parsed.
		extractAndDisplaySubTaxon (response, taxon);
	}

	/**
	 * Returns early unless the sub-taxon list thread is on, except in non-regression runs. Unlike
	 * the genus lookup, this method enables notes and references in every run.
	 */
	private void extractAndDisplaySubTaxon (final String response, final String taxon)
	{
		// existe si sous-taxon demandé
		if (! isNonRegression())
			if (! getRequest().getOptions().isSiteThreadActivated (SiteThreadAmphibiawebSubTaxonList.getMainInstance()))
				return;
		final TaxonList taxonList = extractSubTaxon (response);
		if (taxonList.isEmpty())
			return;		
    	// The same builder is passed to the French conversion and then to enableSubTaxaSeparator,
    	// so these two calls must keep this order.
    	final StringBuilder separatorSB =  new StringBuilder();
		displayFinalResult (
				Options.WikiSite.wikiFrance,
				SiteThreadAmphibiawebSubTaxonList.getMainInstance().getResultPriority(),
				TaxonListUtils.toWikiFranceTaxonList (taxonList, "Amphibiaweb sous-famille",
						TaxonList.ItalicUsage.ItalicAlways, getRequest().getOptions(), separatorSB),
				false);
		// The Commons list is built at subfamily rank.
		displayFinalResult (
				Options.WikiSite.wikiCommons,
				SiteThreadAmphibiawebSubTaxonList.getMainInstance().getResultPriority(),
				TaxonListUtils.toWikiCommonsTaxonList (taxonList, "Amphibiaweb", getRequest().getOptions(), TaxonRank.Subfamily, null), // null = pas de préselection
				false);
    	
    	// on précise chaque référence de sous-taxon
		getRequest().enableNotesEtReferences();
		getRequest().enableSubTaxaSeparator (separatorSB);
	}

	/**
	 * Returns genera only, each appearing once even when its species are scattered over the page;
	 * species are reached through each genus's sub-taxa.
	 */
	TaxonList extractSubTaxon (final String response)
	{
		final TaxonList taxonList = new TaxonList(); 
		// chaque entrée est comme ceci
		// <a href=/cgi/amphib_query?where-genus=Anotheca>Anotheca</a>
		// les espèces sont regroupées par genre

		final TreeMap <String, Taxon> genera = new TreeMap<String, Taxon>();
		int searchStartFrom = 0;
		final StringBuilder ahref = new StringBuilder();
		final StringBuilder speciesName = new StringBuilder();		
		// The loop ends when extract finds no further link; the break inside leaves at the same
		// point.
		while (searchStartFrom >= 0)
		{
			searchStartFrom = extract (response, searchStartFrom,
                    "<a href=/cgi/amphib_query?where-genus=",
                    SiteThread.EXTRACT.WITHOUT, "</td>", SiteThread.EXTRACT.WITHOUT, ahref);
			if (searchStartFrom < 0) // si plus de taxons
				break;
			// The text between ">" and "</a>" is read as a species name. A malformed cell is
			// skipped, and the search position has already moved past it.
			final int start = extract (ahref, 0,
		                       ">", SiteThread.EXTRACT.WITHOUT, "</a>", SiteThread.EXTRACT.WITHOUT,
		                       speciesName);
			if (start < 0) // check
				continue; // erreur
			// tout se passe bien
			final Taxon species = new Taxon (speciesName.toString().trim(), "", TaxonRank.Species);				
				
			// get genus
			final String genusName = species.getGenusName();
			// The genus comes from the species name through getGenusName, and the map finds an
			// existing entry by that name, so the six Aglyptodactylus species end up under one
			// genus.
			Taxon genus = genera.get (genusName);
			if (genus == null)
			{
				// A genus is added to the result list only the first time it is seen; the map
				// keeps it reachable for later species.
				genus =  new Taxon (genusName.trim(), "", TaxonRank.Genus);
				genera.put (genus.getName(), genus);
				taxonList.add (genus);
			}
			genus.addSubTaxon (species);
		}
		
		// The returned list is the sorted list built by sort().
		return taxonList.sort();
	}
	
	@Override
	public Object clone() throws CloneNotSupportedException
	{
		// Built through the private constructor, so the clone gets this class's label and target
		// sites before copyToClone copies this instance's state.
		final SiteThread siteThread = new SiteThreadAmphibiawebSousFamille();
		siteThread.copyToClone (this);
		return siteThread;
	}

	// Singleton
	private static SiteThread mainInstance_ = new SiteThreadAmphibiawebSousFamille();
	/**
	 * Created once when the class loads; with the private constructor, this instance and its
	 * clones are the only ones.
	 */
	public static SiteThread getMainInstance() { return mainInstance_; }
}
