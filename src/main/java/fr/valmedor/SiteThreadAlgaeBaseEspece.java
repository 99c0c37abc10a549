/*
 * Looks up an algae species on the AlgaeBASE site and emits citation templates for the French
 * Wikipedia and Wikimedia Commons, plus taxobox data when a taxonomy ID is found. A request posts
 * the species name to the search form. The reply is either a single species page, parsed by
 * analyseSingleResponse, or a results table, parsed by analyseMultiResponse, which picks the row
 * whose name equals the search. When the found name is not accepted, links marked |nv are emitted
 * for it and the accepted species is then processed. Requests from every instance share one static
 * lock, so they run one at a time.
 */
package fr.valmedor;

import java.util.HashMap;
import java.util.Map;
import java.util.StringTokenizer;

/**
 * Site thread for species-rank algae; instances come only from mainInstance_ and clone, since the
 * constructor is private.
 */
public class SiteThreadAlgaeBaseEspece extends SiteThreadAlgaeBaseCommon
{
	/**
	 * Text the site puts in a page when a search matches nothing; finding it in any response ends
	 * that request with a final error.
	 */
	static final String taxonNotFound404_ = "Sorry, no records were found with your search parameters";
	
	// "<b>Publication details</b>"
	static final String publicationPrefix_ = "<p><b>Publication details</b>";
	static final String publicationPostfix_ = "</p>";
	
	private SiteThreadAlgaeBaseEspece()
	{
		// Registers the display name and the two wiki sites this thread writes output for.
		super("AlgaeBASE species",
			new Options.WikiSite[]{Options.WikiSite.wikiFrance, Options.WikiSite.wikiCommons});
	}
	
	@Override
	String getDescription()
	{
		return "Algae species";
	}
	
	@Override
	void fillWithManagedSites(HashMap< SiteThread, String > sites)
	{
		super.fillWithManagedSites(sites);
	}
	
	@Override
	boolean shouldBeStarted()
	{
		// The thread is only meant to run when at least one of its two output sites is enabled;
		// this is checked only when assertions are on.
		assert(    getRequest().getOptions().isWikiSiteActivated(Options.WikiSite.wikiFrance)
				|| getRequest().getOptions().isWikiSiteActivated(Options.WikiSite.wikiCommons));
		
		// A rank or type filter set to anything other than species or algae excludes this thread;
		// a null filter does not.
		if (getSearchedRank() != null && getSearchedRank() != Rank.Species)
			return false;
		if (getSearchedType() != null && getSearchedType() != TYPE.ALGAE)
			return false;
		// A species name needs a genus and an epithet, so only a name containing a space
		// qualifies: 'Ulva' gives false, 'Ulva rigida' gives true.
		return (getSearchedTaxon().indexOf(" ") >= 0);
	}

	@Override
	NonRegressionRequest[] getNonRegressionRequests()
	{
		// Each request pairs a searched name with its expected output, one item per line prefixed
		// by its target site, and the expected final URLs. The Taxonomy ID debug lines are part of
		// that expected output. The Ulva armoricana case exercises the genus fallback of
		// analyseSingleResponse, and the last case expects no output at all.
		return (new NonRegressionRequest[] {
			// Basic species: Laminaria complanata
			new NonRegressionRequest(
					"Laminaria complanata",
					"WFrance:* {{AlgaeBASE espèce|?31e1939c5733a22c|''Laminaria complanata'' (Setchell & N.L.Gardner) Muenscher|nv|consulté le=10 mars 2012 }}\n"
				+	"Commons:* {{AlgaeBASE species|?31e1939c5733a22c|Laminaria complanata|(Setchell & N.L.Gardner) Muenscher|nv }}\n"
				+	"Commons:Debug: Successfully extracted Taxonomy ID from details page\n"
				+	"WFrance:{{Taxobox début | algue | ''Saccharina complanata'' | | | classification=AlgaeBASE }}\n"
				+	"{{Taxobox | non-classé | Eukaryota }}\n"
				+	"{{Taxobox | règne | Chromista }}\n"
				+	"{{Taxobox | embranchement | Ochrophyta }}\n"
				+	"{{Taxobox | classe | Phaeophyceae }}\n"
				+	"{{Taxobox | sous-classe | Fucophycidae }}\n"
				+	"{{Taxobox | ordre | Laminariales }}\n"
				+	"{{Taxobox | famille | Laminariaceae }}\n"
				+	"{{Taxobox | genre | Saccharina }}\n"
				+	"WFrance:{{Taxobox taxon | algue | espèce | Saccharina complanata | ({{auteur|[[Setchell]]}} & {{auteur|[[N.L.Gardner]]}}) {{auteur|[[Gabrielson]]}}, {{auteur|[[Lindstrom]]}} & {{auteur|[[O'Kelly]]}}, {{date à préciser}}"
				+	"{{Bioref|AlgaeBASE espèce|10 mars 2012|ref}} }}\n"
				+	"Commons:Genus|Saccharina|\n"
				+	"Species|Saccharina complanata|\n"
				+	"Commons:authority=(Setchell & N.L.Gardner) Gabrielson, Lindstrom & O'Kelly}}\n"
				+	"WFrance:* {{AlgaeBASE espèce|?ab9548cc6039ae5d|''Saccharina complanata'' (Setchell & N.L.Gardner) Gabrielson, Lindstrom & O'Kelly|consulté le=10 mars 2012 }}\n"
				+	"Commons:* {{AlgaeBASE species|?ab9548cc6039ae5d|Saccharina complanata|(Setchell & N.L.Gardner) Gabrielson, Lindstrom & O'Kelly }}",
					"http://www.algaebase.org/search/species/detail/?species_id=?31e1939c5733a22c\n"
				+	"http://www.algaebase.org/search/species/detail/?species_id=?ab9548cc6039ae5d"
				),
						
			// Basic species: Ulva rigida
			new NonRegressionRequest(
					"Ulva rigida",
					"Commons:Debug: Successfully extracted Taxonomy ID from details page\n"
				+	"WFrance:{{Taxobox début | algue | ''Ulva rigida'' | | | classification=AlgaeBASE }}\n"
				+	"{{Taxobox | non-classé | Eukaryota }}\n"
				+	"{{Taxobox | règne | Plantae }}\n"
				+	"{{Taxobox | sous-règne | Viridiplantae }}\n"
				+	"{{Taxobox | infra-règne | Chlorophyta infrakingdom | <small>Chlorophyta infrakingdom</small> }}\n"
				+	"{{Taxobox | embranchement | Chlorophyta }}\n"
				+	"{{Taxobox | sous-embranchement | Chlorophytina }}\n"
				+	"{{Taxobox | classe | Ulvophyceae }}\n"
				+	"{{Taxobox | ordre | Ulvales }}\n"
				+	"{{Taxobox | famille | Ulvaceae }}\n"
				+	"{{Taxobox | genre | Ulva }}\n"
				+	"WFrance:{{Taxobox taxon | algue | espèce | Ulva rigida | {{auteur|[[C.Agardh]]}}, {{date à préciser}}"
				+	"{{Bioref|AlgaeBASE espèce|10 mars 2012|ref}} }}\n"
				+	"Commons:Genus|Ulva|\n"
				+	"Species|Ulva rigida|\n"
				+	"Commons:authority=C.Agardh}}\n"
				+	"WFrance:* {{AlgaeBASE espèce|HARDCODED-ID|''Ulva rigida'' C.Agardh|consulté le=10 mars 2012 }}\n"
				+	"Commons:* {{AlgaeBASE species|HARDCODED-ID|Ulva rigida|C.Agardh }}",
					"http://www.algaebase.org/search/species/detail/?species_id=HARDCODED-ID"
				),

			// Invalid name: Ulva armoricana, followed by a request on the accepted species
			new NonRegressionRequest(
					"Ulva armoricana",
					"Commons:Debug: Failed to extract Taxonomy ID from singleResponse\n"
				+	"Commons:Debug: Successfully extracted Genus Taxonomy ID from singleResponse\n"
				+	"WFrance:* {{AlgaeBASE espèce|?57ebec4eebf40f5a|''Ulva armoricana'' P.Dion, B.de Reviers & G.Coat 1998|nv|consulté le=10 mars 2012 }}\n"
				+	"Commons:* {{AlgaeBASE species|?57ebec4eebf40f5a|Ulva armoricana|P.Dion, B.de Reviers & G.Coat 1998|nv }}\n"
				+	"Commons:Debug: Successfully extracted Taxonomy ID from singleResponse\n"
				+	"WFrance:{{Taxobox début | algue | ''Ulva rigida'' | | | classification=AlgaeBASE }}\n"
				+	"{{Taxobox | non-classé | Eukaryota }}\n"
				+	"{{Taxobox | règne | Plantae }}\n"
				+	"{{Taxobox | sous-règne | Viridiplantae }}\n"
				+	"{{Taxobox | infra-règne | Chlorophyta infrakingdom | <small>Chlorophyta infrakingdom</small> }}\n"
				+	"{{Taxobox | embranchement | Chlorophyta }}\n"
				+	"{{Taxobox | sous-embranchement | Chlorophytina }}\n"
				+	"{{Taxobox | classe | Ulvophyceae }}\n"
				+	"{{Taxobox | ordre | Ulvales }}\n"
				+	"{{Taxobox | famille | Ulvaceae }}\n"
				+	"{{Taxobox | genre | Ulva }}\n"
				+	"WFrance:{{Taxobox taxon | algue | espèce | Ulva rigida | {{auteur|[[C.Agardh]]}} [[1823]]"
				+	"{{Bioref|AlgaeBASE espèce|10 mars 2012|ref}} }}\n"
				+	"Commons:Genus|Ulva|\n"
				+	"Species|Ulva rigida|\n"
				+	"Commons:authority=C.Agardh 1823}}\n"
				+	"WFrance:* {{AlgaeBASE espèce|HARDCODED-ID|''Ulva rigida'' C.Agardh 1823|consulté le=10 mars 2012 }}\n"
				+	"Commons:* {{AlgaeBASE species|HARDCODED-ID|Ulva rigida|C.Agardh 1823 }}",
					"http://www.algaebase.org/search/species/detail/?species_id=?57ebec4eebf40f5a\n"
				+	"http://www.algaebase.org/search/species/detail/?species_id=HARDCODED-ID"
				),

			// Species found as a single response
			new NonRegressionRequest("Alexandrium minutum",
					"Commons:Debug: Successfully extracted Taxonomy ID from singleResponse\n"
				+	"WFrance:{{Taxobox début | algue | ''Alexandrium minutum'' | | | classification=AlgaeBASE }}\n"
				+	"{{Taxobox | non-classé | Eukaryota }}\n"
				+	"{{Taxobox | règne | Chromista }}\n"
				+	"{{Taxobox | embranchement | Miozoa }}\n"
				+	"{{Taxobox | sous-embranchement | Myzozoa }}\n"
				+	"{{Taxobox | infra-embranchement | Dinozoa }}\n"
				+	"{{Taxobox | super-classe | Dinoflagellata }}\n"
				+	"{{Taxobox | classe | Dinophyceae }}\n"
				+	"{{Taxobox | ordre | Gonyaulacales }}\n"
				+	"{{Taxobox | famille | Goniodomataceae }}\n"
				+	"{{Taxobox | genre | Alexandrium }}\n"
				+	"WFrance:{{Taxobox taxon | algue | espèce | Alexandrium minutum | {{auteur|[[Halim]]}} [[1960]]"
				+	"{{Bioref|AlgaeBASE espèce|10 mars 2012|ref}} }}\n"
				+	"Commons:Genus|Alexandrium|\n"
				+	"Species|Alexandrium minutum|\n"
				+	"Commons:authority=Halim 1960}}\n"
				+	"WFrance:* {{AlgaeBASE espèce|?a731c0ba49d016a8|''Alexandrium minutum'' Halim 1960|consulté le=10 mars 2012 }}\n"
				+	"Commons:* {{AlgaeBASE species|?a731c0ba49d016a8|Alexandrium minutum|Halim 1960 }}",
					"http://www.algaebase.org/search/species/detail/?species_id=?a731c0ba49d016a8"
				),
				
			// Invalid name found in a multiple response
			new NonRegressionRequest(
					"Pseudolithophyllum expansum",
					"WFrance:* {{AlgaeBASE espèce|?45241d7b25cab3c3|''Pseudolithophyllum expansum'' (Philippi) Me.Lemoine|nv|consulté le=10 mars 2012 }}\n"
				+	"Commons:* {{AlgaeBASE species|?45241d7b25cab3c3|Pseudolithophyllum expansum|(Philippi) Me.Lemoine|nv }}\n"
				+	"Commons:Debug: Successfully extracted Taxonomy ID from details page\n"
				+	"WFrance:{{Taxobox début | algue | ''Mesophyllum expansum'' | | | classification=AlgaeBASE }}\n"
				+	"{{Taxobox | non-classé | Eukaryota }}\n"
				+	"{{Taxobox | règne | Plantae }}\n"
				+	"{{Taxobox | sous-règne | Biliphyta }}\n"
				+	"{{Taxobox | embranchement | Rhodophyta }}\n"
				+	"{{Taxobox | sous-embranchement | Eurhodophytina }}\n"
				+	"{{Taxobox | classe | Florideophyceae }}\n"
				+	"{{Taxobox | sous-classe | Corallinophycidae }}\n"
				+	"{{Taxobox | ordre | Corallinales }}\n"
				+	"{{Taxobox | famille | Mesophyllaceae }}\n"
				+	"{{Taxobox | genre | Mesophyllum }}\n"
				+	"WFrance:{{Taxobox taxon | algue | espèce | Mesophyllum expansum | ({{auteur|[[Philippi]]}}) {{auteur|[[Cabioch]]}} & {{auteur|[[M.L.Mendoza]]}}, {{date à préciser}}"
				+	"{{Bioref|AlgaeBASE espèce|10 mars 2012|ref}} }}\n"
				+	"Commons:Genus|Mesophyllum|\n"
				+	"Species|Mesophyllum expansum|\n"
				+	"Commons:authority=(Philippi) Cabioch & M.L.Mendoza}}\n"
				+	"WFrance:* {{AlgaeBASE espèce|?b44cb38dedb8a3ea|''Mesophyllum expansum'' (Philippi) Cabioch & M.L.Mendoza|consulté le=10 mars 2012 }}\n"
				+	"Commons:* {{AlgaeBASE species|?b44cb38dedb8a3ea|Mesophyllum expansum|(Philippi) Cabioch & M.L.Mendoza }}",
					"http://www.algaebase.org/search/species/detail/?species_id=?45241d7b25cab3c3\n"
				+	"http://www.algaebase.org/search/species/detail/?species_id=?b44cb38dedb8a3ea"
				),

			new NonRegressionRequest(
					"Chara vulgaris",
					"Commons:Debug: Successfully extracted Taxonomy ID from details page\n"
				+	"WFrance:{{Taxobox début | algue | ''Chara vulgaris'' | | | classification=AlgaeBASE }}\n"
				+	"{{Taxobox | non-classé | Eukaryota }}\n"
				+	"{{Taxobox | règne | Plantae }}\n"
				+	"{{Taxobox | sous-règne | Viridiplantae }}\n"
				+	"{{Taxobox | infra-règne | Streptophyta infrakingdom | <small>Streptophyta infrakingdom</small> }}\n"
				+	"{{Taxobox | embranchement | Charophyta }}\n"
				+	"{{Taxobox | classe | Charophyceae }}\n"
				+	"{{Taxobox | ordre | Charales }}\n"
				+	"{{Taxobox | famille | Characeae }}\n"
				+	"{{Taxobox | tribu | Chareae }}\n"
				+	"{{Taxobox | genre | Chara }}\n"
				+	"WFrance:{{Taxobox taxon | algue | espèce | Chara vulgaris | [[Carl von Linné|Linnaeus]], {{date à préciser}}"
				+	"{{Bioref|AlgaeBASE espèce|10 mars 2012|ref}} }}\n"
				+	"Commons:Genus|Chara|\n"
				+	"Species|Chara vulgaris|\n"
				+	"Commons:authority=[[Carl von Linné|Linnaeus]]}}\n"
				+	"WFrance:* {{AlgaeBASE espèce|?420f292aa6c8979e|''Chara vulgaris'' Linnaeus|consulté le=10 mars 2012 }}\n"
				+	"Commons:* {{AlgaeBASE species|?420f292aa6c8979e|Chara vulgaris|Linnaeus }}",
					"http://www.algaebase.org/search/species/detail/?species_id=?420f292aa6c8979e"
				),

			// Invalid species
			new NonRegressionRequest("Fictus inventus", null, null),
		});
	}

	@Override
	String getBiorefIdentifier()
	{
		// Label used in the Bioref template of the taxobox output, matching the French citation
		// template written by displayLinks.
		return "AlgaeBASE espèce";
	}

	/**
	 * Static, so every instance, clones included, locks on this one object. Building it with new
	 * String gives an object distinct from the interned literal, so code synchronizing on the same
	 * literal text does not share this lock.
	 */
	static String synchonizator = new String("synchonizator");

	// Requests to AlgaeBASE are serialized
	@Override
	void doRequest(String taxon)
	{
		synchronized (synchonizator)
		{
			// The whole lookup, including the follow-up detail, taxonomy and accepted-species
			// requests, runs while holding the lock.
			doRequest2(taxon);
		}
	}

	void doRequest2(String taxon)
	{
		// Spaces become '+' for the form-encoded body: 'Ulva rigida' is sent as name=Ulva+rigida.
		String cleanedTaxon = taxon.replaceAll(" ", "+");
		String url = "http://www.algaebase.org/search/species/";
		// Form fields ask for results sorted by genus then species, at most 20 rows; Submit.x and
		// Submit.y are the coordinates an HTML image submit button sends.
		String data = "currentMethod=species&fromSearch=yes&sortBy=genus&sortBy2=species&displayCount=20&name=" + cleanedTaxon + "&Submit.x=4&Submit.y=8";

		final String response = doHTTPRequest(url, "POST", data, null, true, 50, "1search", false, "UTF-8");
		// A null response ends the lookup here with no further output.
		if (response == null)
			return;
		// Checked before the no-results text, so a page lacking the searched name is reported with
		// this message even when it is also a no-results page.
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
		
		// A page carrying 'Search results' is the results table; any other page is taken to be the
		// species page itself, reached when the search lands directly on one species.
		if (response.indexOf("Search results") > 0)
			analyseMultiResponse(taxon, response);
		else
			analyseSingleResponse(response);
	}

	// Call this when the response is the single page result
	void analyseSingleResponse(String response)
	{
		// Reads the name and author from the publication paragraph, the species ID from the
		// References link and a taxonomy ID. It then emits the taxobox and links for this name,
		// or, when a status paragraph links to an accepted species, emits |nv links and goes on
		// through requestValidSpecies.
		displayTempStatus("Received page is a single response");
		// Fetch publication details: <p><b>Publication details</b>
		StringBuilder publicationDetails = new StringBuilder();
		// The postfix is kept in the extracted text so the author extraction below can end on its
		// </p>; a missing paragraph ends the analysis with no output.
		int pos = extract(response, 0, publicationPrefix_, EXTRACT.WITHOUT, publicationPostfix_, EXTRACT.WITH, publicationDetails);
		if (pos < 0)
			return;
		
		// Determine taxon's name: <i>...</i>
		StringBuilder taxonNameBuilder = new StringBuilder();
		// The first italic run in the paragraph is taken as the taxon name, for example 'Ulva
		// rigida'.
		pos = extract(publicationDetails, 0, "<i>", EXTRACT.WITHOUT, "</i>", EXTRACT.WITHOUT, taxonNameBuilder);
		if (pos < 0)
			return;
		String taxonName = taxonNameBuilder.toString().trim();

		// Determine taxon's author
		StringBuilder authorBuilder = new StringBuilder();
		// The author is everything after the first </i> up to </p>, so any later italic text in
		// the paragraph becomes part of it.
		pos = extract(publicationDetails, 0, "</i>", EXTRACT.WITHOUT, "</p>", EXTRACT.WITHOUT, authorBuilder);
		if (pos < 0)
			return;
		String taxonAuthor = authorBuilder.toString().trim();
		// Line breaks become spaces, then one pass turns each pair of spaces into one; three
		// spaces in a row end up as two.
		taxonAuthor = taxonAuthor.replaceAll("\n", " ");
		taxonAuthor = taxonAuthor.replaceAll("  ", " ");

		taxonAuthor = cleanStringFromHTML(taxonAuthor);

		// Clean author: keep only what is before ':'
		pos = taxonAuthor.indexOf(":");
		if (pos >= 0)
			taxonAuthor = taxonAuthor.substring(0, pos).trim();
		
		// References
		StringBuilder id = new StringBuilder();
		// The species ID comes from the References link; it is the ID used in every link and URL
		// emitted for this page, and without it nothing is emitted.
		pos = extract(response, 0, "<a href=\"/search/species/refs/?species_id=", EXTRACT.WITHOUT, "\">References", EXTRACT.WITHOUT, id);
		if (pos < 0)
			return;

		String idStr = id.toString().trim();
		
		// Extract Taxonomy ID
		StringBuilder taxonomyId = new StringBuilder();
		// The taxonomy ID is taken from the first taxonomy browse link of a list item, and stays
		// null when that link is missing or blank.
		pos = extract(response, 0, "<li><a href=\"/browse/taxonomy/?id=", EXTRACT.WITHOUT, "\">", EXTRACT.WITHOUT, taxonomyId);
		String taxonomyIdStr = null;
		if (pos > 0)
		{
			taxonomyIdStr = taxonomyId.toString().trim();
			if (taxonomyIdStr.length() == 0)
				taxonomyIdStr = null;
		}
		// These debug lines appear in the expected non-regression output, so changing their
		// wording changes what the tests compare against.
		displayNonRegressionDebug((taxonomyIdStr == null ? "Failed to extract" : "Successfully extracted") + " Taxonomy ID from singleResponse");
			
			// Falls back to the genus taxonomy link, as the Ulva armoricana test case expects.
			if (taxonomyIdStr == null)
			{
				// Try to fetch Genus id at least
				pos = extract(response, 0, "<b>Genus</b></i>&nbsp;<a href=\"/browse/taxonomy/?id=", EXTRACT.WITHOUT, "\">", EXTRACT.WITHOUT, taxonomyId);
				if (pos > 0)
				{
					taxonomyIdStr = taxonomyId.toString().trim();
					if (taxonomyIdStr.length() == 0)
						taxonomyIdStr = null;
				}
				displayNonRegressionDebug((taxonomyIdStr == null ? "Failed to extract" : "Successfully extracted") + " Genus Taxonomy ID from singleResponse");
			}

		// A non-null result means the page marks this name as not accepted and links to the
		// accepted species.
		final String acceptedSpeciesId = extractAcceptedSpeciesId(response);
		if (acceptedSpeciesId == null)
		{
			// No accepted name given: the found species is the valid one
			final Taxon foundTaxon = new Taxon(taxonName, taxonAuthor, TaxonRank.Species);
			// Any error while building the taxobox is swallowed so the links below are still
			// emitted.
			try
			{
				requestTaxonomyPageForTaxobox(taxonomyIdStr, null, foundTaxon, true);
			}
			catch (Throwable e)
			{
			}
			// An empty validity suffix marks the name as accepted.
			displayLinks(idStr, taxonName, taxonAuthor, "");
		}
		else
		{
			// Invalid name: display it, then request the accepted species
			displayLinks(idStr, taxonName, taxonAuthor, "|nv");
			// The accepted species page is parsed by this same method, so its taxobox and links
			// follow the |nv links of the searched name.
			requestValidSpecies(acceptedSpeciesId);
		}
	}
	
	// Extract the ID of the accepted taxon, if any
	String extractAcceptedSpeciesId(String response)
	{
		// A missing status paragraph, a missing species_id link inside it or a blank ID all mean
		// the name is accepted and give null.
		StringBuilder statusOfName = new StringBuilder();
		int pos = extract(response, 0, "<p><b>Status of name", EXTRACT.WITHOUT, "</p>", EXTRACT.WITHOUT, statusOfName);
		if (pos < 0)
			return null;
		StringBuilder acceptedIdBuilder = new StringBuilder();
		pos = extract(statusOfName, 0, "<a href=\"?species_id=", EXTRACT.WITHOUT, "\">", EXTRACT.WITHOUT, acceptedIdBuilder);
		if (pos < 0)
			return null;
		final String acceptedId = acceptedIdBuilder.toString().trim();
		if (acceptedId.length() == 0)
			return null;
		return acceptedId;
	}

	// Display various links
	private void displayLinks(String id, final String taxonName, final String author, final String validity)
	{
		// The ID is passed through patchIdWithHardcodedId together with the taxon name before any
		// use; validity is either '' or '|nv' and always follows the author.
		id = patchIdWithHardcodedId(id, taxonName);

		displayFinalURL("http://www.algaebase.org/search/species/detail/?species_id=" + id);
		// With an author, the French line shows the italic name, a space and the author, while
		// Commons puts the author in its own pipe-separated field; without one, both lines omit
		// the author part. Only the French line gets the consultele suffix.
		if (author.length() > 0)
		{
			displayFinalResult(Options.WikiSite.wikiFrance, "* {{AlgaeBASE espèce|" + id + "|''" + taxonName + "'' " + author + validity + consultele() + " }}", true);
			displayFinalResult(Options.WikiSite.wikiCommons, "* {{AlgaeBASE species|" + id + "|" + taxonName + (author.length() == 0 ? "" : "|") + author + validity + " }}", true);
		}
		else
		{
			displayFinalResult(Options.WikiSite.wikiFrance, "* {{AlgaeBASE espèce|" + id + "|''" + taxonName + "''" + validity + consultele() + " }}", true);
			displayFinalResult(Options.WikiSite.wikiCommons, "* {{AlgaeBASE species|" + id + "|" + taxonName + validity + " }}", true);
		}
	}
	
	void requestValidSpecies(String taxonId)
	{
		// Fetches the accepted species detail page by its ID and hands it to
		// analyseSingleResponse; no check for the searched name is made here, which matters
		// because the accepted name differs from it.
		String url = "http://www.algaebase.org/search/species/detail/?species_id=" + taxonId;

		final String response = doHTTPRequest(url, "POST", null, null, false, 50, "2detailsaccepted", false, "UTF-8");
		if (response == null)
			return;
		if (response.indexOf(taxonNotFound404_) >= 0)
		{
			displayFinalError("returned page with " + taxonNotFound404_);
			return;
		}
		analyseSingleResponse(response);
	}

	// Call this when the response is a multiple page result
	void analyseMultiResponse(final String searchedTaxonName, final String response)
	{
		// Parses the first table of the results page into a map from each listed taxon to its
		// accepted taxon, then uses the first species-rank entry whose name equals the searched
		// name, ignoring case.
		displayTempStatus("Received page is a multiple response");

		StringBuilder table = new StringBuilder();
		// Only the first table in the page is read; a page without one gives no output.
		int pos = extract(response, 0, "<table ", EXTRACT.WITHOUT, "</table>", EXTRACT.WITHOUT, table);
		if (pos < 0)
			return;
		
		// Each row holds the taxon in its first <td>, and the accepted taxon, if any, in its second <td>

		final HashMap< Taxon, Taxon > taxonMap = new HashMap< Taxon, Taxon >(); // Key= Taxon, Value= Accepted taxon
		pos = 0;
		StringBuilder tr = new StringBuilder();
		StringBuilder td1 = new StringBuilder();
		StringBuilder td2 = new StringBuilder();
		StringBuilder id = new StringBuilder();
		while (pos >= 0)
		{
			// Extract next <tr>
			pos = extract(table, pos, "<tr>", EXTRACT.WITHOUT, "</tr>", EXTRACT.WITHOUT, tr);
			if (pos < 0)
				break;
			// Extract first <td>, ID and taxon
			int pos1 = extract(tr, 0, "<td>", EXTRACT.WITHOUT, "</td>", EXTRACT.WITHOUT, td1);
			// Rows lacking a first or a second cell are skipped.
			if (pos1 < 0)
				continue;
			// Extract second <td>, accepted taxon if any
			int pos2 = extract(tr, pos1, "<td>", EXTRACT.WITHOUT, "</td>", EXTRACT.WITHOUT, td2);
			if (pos2 < 0)
				continue;
				
			int pos3;
			// Extract accepted name if any, and remove the text after '-'
			String td2OriginStr = td2.toString();
			// HTML is stripped before cutting at the first '-' past position 0: 'Ulva lactea
			// Author - note' becomes 'Ulva lactea Author'.
			String td2Str = cleanStringFromHTML(td2OriginStr).trim();
			pos3 = td2Str.indexOf("-");
			if (pos3 > 0)
				td2Str = td2Str.substring(0, pos3).trim();

			// Remove the text after '-'
			final String td1OriginStr = td1.toString();
			String td1Str = cleanStringFromHTML(td1OriginStr).trim();
			pos3 = td1Str.indexOf("-");
			if (pos3 > 0)
				td1Str = td1Str.substring(0, pos3).trim();
			
			// Cut taxon and author
			Taxon taxon = cutSpecies(td1Str);
			
			// Extract ID
			pos1 = extract(td1OriginStr, 0, "/search/species/detail/?species_id=", EXTRACT.WITHOUT, "&sk=", EXTRACT.WITHOUT, id);
			if (pos1 < 0)
				continue;
			taxon.setData(Taxon.DATA_KEY.ID, id.toString());

			Taxon taxonAccepted = null;
			// An empty second cell after cleaning means the taxon is accepted; otherwise a second
			// cell without a detail link drops the whole row.
			if (td2Str.length() > 0)
			{
				pos1 = extract(td2OriginStr, 0, "/search/species/detail/?species_id=", EXTRACT.WITHOUT, "&sk=", EXTRACT.WITHOUT, id);
				if (pos1 < 0)
					continue;

				// Cut taxon and author
				taxonAccepted = cutSpecies(td2Str);
				taxonAccepted.setData(Taxon.DATA_KEY.ID, id.toString());
			}
			taxonMap.put(taxon, taxonAccepted);
		}
		
		// Find the best entry to use, the one that exactly matches searched taxon's name
		Map.Entry<Taxon, Taxon> bestEntry = null;
		// Only species-rank keys qualify, so forma, varietas and subspecies rows never match; when
		// nothing matches, no output is produced.
		for (Map.Entry<Taxon, Taxon> entry : taxonMap.entrySet())
		{
			if (entry.getKey().getRank() == TaxonRank.Species && entry.getKey().getName().equalsIgnoreCase(searchedTaxonName))
			{
				bestEntry = entry;
				break;
			}
		}
		if (bestEntry == null)
			return;
		// The accepted taxon is used when the row names one, otherwise the matched taxon itself.
		final Taxon validTaxon = (bestEntry.getValue() == null ? bestEntry.getKey() : bestEntry.getValue());
		// For a non-accepted match its |nv links come first, before the valid taxon's taxobox and
		// links, as the Pseudolithophyllum test case expects.
		if (bestEntry.getValue() != null)
		{
			final Taxon invalidTaxon = bestEntry.getKey();
			displayLinks(invalidTaxon.getDataString(Taxon.DATA_KEY.ID), invalidTaxon.getName(), invalidTaxon.getAuthor(), "|nv");
		}
		try
		{
			// Taxobox errors are swallowed so the links of the valid taxon are still emitted
			// afterwards.
			requestDetailsPageAndExtractSpecies(validTaxon.getDataString(Taxon.DATA_KEY.ID), validTaxon);
		}
		catch (Throwable e)
		{
		}
		displayLinks(validTaxon.getDataString(Taxon.DATA_KEY.ID), validTaxon.getName(), validTaxon.getAuthor(), "");
	}

	/**
	 * Split a full name into taxon name and author, distinguishing infra-species like: Ulva rigida subsp. australis J.Agardh
	 */
	static Taxon cutSpecies(final String speciesFullName)
	{
		// The tokenizer treats a run of spaces as one separator, so tokens never come out empty
		// even where the single double-space replacement leaves two spaces.
		final StringTokenizer st = new StringTokenizer(speciesFullName.replace("  ", " "), " ");
		final String[] taxonTokens = new String[st.countTokens()];
		int index = 0;
		while(st.hasMoreTokens())
		{
			final String token = st.nextToken().trim();
			taxonTokens[index] = token;
			++index;
		}
		final StringBuilder returnedSpeciesName = new StringBuilder();
		// The first two tokens form the name; with a single token, the name is that token alone
		// and the author is empty because authorIndex 2 is past the end.
		returnedSpeciesName.append(taxonTokens[0]);  // Genus
		if (taxonTokens.length > 1) {  // not a genus alone
		returnedSpeciesName.append(" ");
		returnedSpeciesName.append(taxonTokens[1]);  // Species
		}
		TaxonRank taxonRank = TaxonRank.Species;
		int authorIndex = 2;
		// Rank markers are only looked for when at least four tokens exist, so 'Ulva rigida var.'
		// stays a species whose author is 'var.'.
		if (taxonTokens.length >= 4)
		{
			// For forma and varietas the marker stays in the name: 'Ulva rigida f. australis
			// Author' gives name 'Ulva rigida f. australis', rank Forma.
			if (taxonTokens[2].equals("f."))  // Ulva rigida  f.  australis J.Agardh
			{
				returnedSpeciesName.append(" ");
				returnedSpeciesName.append(taxonTokens[2]);  // f.
				returnedSpeciesName.append(" ");
				returnedSpeciesName.append(taxonTokens[3]);  // australis
				authorIndex = 4;
				taxonRank = TaxonRank.Forma;
			}
			else if (taxonTokens[2].equals("var."))
			{
				returnedSpeciesName.append(" ");
				returnedSpeciesName.append(taxonTokens[2]);  // var.
				returnedSpeciesName.append(" ");
				returnedSpeciesName.append(taxonTokens[3]);
				authorIndex = 4;
				taxonRank = TaxonRank.Varietas;
			}
			else if (taxonTokens[2].equals("subsp."))  // Ulva rigida subsp. australis J.Agardh
			{
				returnedSpeciesName.append(" ");
				returnedSpeciesName.append(taxonTokens[3]);  // australis, we forget subsp.
				authorIndex = 4;
				taxonRank = TaxonRank.Subspecies;
			}
		}
		
		final StringBuilder returnedAuthor = new StringBuilder();
		// Remaining tokens, joined by single spaces, form the author: 'Alexandrium minutum Author
		// 1960' gives 'Author 1960'.
		for (; authorIndex < taxonTokens.length; ++authorIndex)
		{
			if (returnedAuthor.length() > 0)
				returnedAuthor.append(" ");
			returnedAuthor.append(taxonTokens[authorIndex]);
		}

		return (new Taxon(returnedSpeciesName.toString(), returnedAuthor.toString(), taxonRank));
	}
	
	private void requestDetailsPageAndExtractSpecies(String id, Taxon foundTaxon)
	{
		// The detail page is only needed for taxobox data, so it is skipped unless a
		// non-regression run is active or one of the four taxobox or taxonavigation threads is
		// enabled.
		if (!isNonRegression()
				&& !getRequest().getOptions().isSiteThreadActivated(SiteThreadTaxobox.getMainInstance())
				&& !getRequest().getOptions().isSiteThreadActivated(SiteThreadTaxoboxTaxon.getMainInstance())
				&& !getRequest().getOptions().isSiteThreadActivated(SiteThreadTaxonavigation.getMainInstance())
				&& !getRequest().getOptions().isSiteThreadActivated(SiteThreadTaxonavigationAuthority.getMainInstance())
				)
			return;
		
		String url = "http://www.algaebase.org/search/species/detail/?species_id=" + id;

		// Uses GET, unlike the search's POST; the page must contain the expected taxon name and
		// must not be a no-results page.
		final String response = doHTTPRequest(url, "GET", null, null, false, 50, "2details", false, "UTF-8");
		if (response == null)
			return;
		if (response.indexOf(foundTaxon.getName()) < 0)
		{
			displayFinalError("returned page without " + foundTaxon.getName());
			return;
		}
		if (response.indexOf(taxonNotFound404_) >= 0)
		{
			displayFinalError("returned page with " + taxonNotFound404_);
			return;
		}
		
		// Extract Taxonomy ID
		StringBuilder taxonomyId = new StringBuilder();
		// Same taxonomy ID and genus fallback steps as in analyseSingleResponse, but its debug
		// lines say 'details page', which is how the expected test output tells the two paths
		// apart.
		int pos = extract(response, 0, "<li><a href=\"/browse/taxonomy/?id=", EXTRACT.WITHOUT, "\">", EXTRACT.WITHOUT, taxonomyId);
			String taxonomyIdStr = null;
			if (pos > 0)
			{
				taxonomyIdStr = taxonomyId.toString().trim();
				if (taxonomyIdStr.length() == 0)
					taxonomyIdStr = null;
			}
			displayNonRegressionDebug((taxonomyIdStr == null ? "Failed to extract" : "Successfully extracted") + " Taxonomy ID from details page");
			
			if (taxonomyIdStr == null)
			{
				// Try to fetch Genus id at least
				pos = extract(response, 0, "<b>Genus</b></i>&nbsp;<a href=\"/browse/taxonomy/?id=", EXTRACT.WITHOUT, "\">", EXTRACT.WITHOUT, taxonomyId);
				if (pos > 0)
				{
					taxonomyIdStr = taxonomyId.toString().trim();
					if (taxonomyIdStr.length() == 0)
						taxonomyIdStr = null;
				}
				displayNonRegressionDebug((taxonomyIdStr == null ? "Failed to extract" : "Successfully extracted") + " Genus Taxonomy ID from details page");
			}

		try
		{
			// Errors are swallowed; analyseMultiResponse emits the links whether or not this
			// succeeds.
			requestTaxonomyPageForTaxobox(taxonomyIdStr, null, foundTaxon, true);
		}
		catch (Throwable e)
		{
		}
	}

	// ========== Cloning ===========================================================================================
	
	@Override
	public Object clone() throws CloneNotSupportedException
	{
		// Builds a fresh instance through the private constructor and passes this one to
		// copyToClone before returning it.
		final SiteThread siteThread = new SiteThreadAlgaeBaseEspece();
		siteThread.copyToClone(this);
		return siteThread;
	}

	/**
	 * Shared instance created when the class loads; other code reaches this thread through
	 * getMainInstance, as this class does with the taxobox threads.
	 */
	private static SiteThread mainInstance_ = new SiteThreadAlgaeBaseEspece();
	public static SiteThread getMainInstance()
	{
		return mainInstance_;
	}
	
	// ========== Auto-test =========================================================================================
	
	public static void autoTest()
	{
		// Checks cutSpecies on a plain species, a forma written with doubled spaces and a
		// subspecies, then prints a success line.
		Taxon taxon;
		
		taxon = SiteThreadAlgaeBaseEspece.cutSpecies("Alexandrium minutum Halim");
		WikiUtils.assertEquals(taxon.getName(), "Alexandrium minutum");
		WikiUtils.assertEquals(taxon.getAuthor(), "Halim");

		// The doubled spaces around 'f.' disappear and the marker stays in the name.
		taxon = SiteThreadAlgaeBaseEspece.cutSpecies("Ulva rigida  f.  australis J.Agardh");
		WikiUtils.assertEquals(taxon.getName(), "Ulva rigida f. australis");
		WikiUtils.assertEquals(taxon.getAuthor(), "J.Agardh");

		// The subspecies marker is removed from the name, unlike the forma marker above.
		taxon = SiteThreadAlgaeBaseEspece.cutSpecies("Ulva rigida subsp. australis J.Agardh");
		WikiUtils.assertEquals(taxon.getName(), "Ulva rigida australis");
		WikiUtils.assertEquals(taxon.getAuthor(), "J.Agardh");

		System.out.println("SiteThreadAlgaeBaseEspece JUnit OK");
	}
	
}
