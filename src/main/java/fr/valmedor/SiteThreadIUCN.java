/*
 * Looks up a two- or three-word taxon name on the red-list site and turns its assessment page into
 * wiki text: a reference line, a status template for Commons, Species and the taxobox, and a
 * synonym list. doRequest serialises all lookups through one static lock, then doRequest2 runs a
 * fixed chain of calls. A search GET must answer with a redirect, a second GET sends back the
 * redirect's cookie to read the result list, an id is picked from that list, and a GET of the
 * details page follows. That page is then handed in turn to createTaxoboxIUCNAndCommonsSpecies,
 * extractSynonyms, cleanSynonyms and displaySynonyms. Parsing relies on the inherited extract
 * helper, whose negative return means a marker was not found; most steps then stop without output.
 */
package fr.valmedor;

import java.util.HashMap;
import java.util.Properties;
import java.util.StringTokenizer;

/**
 * One main instance serves as the template; clone produces working copies through the private
 * constructor, so every copy targets the same three wikis.
 */
public class SiteThreadIUCN extends SiteThread {

	//http://www.iucnredlist.org/search/external?x=0&y=0&species=true&subspecies=false&stocks=false&text=Panthera+tigris                             
	//doit retourner 302
	
	//http://www.iucnredlist.org/apps/redlist/search
	//retourne la liste des taxons trouvés
	static final String idPrefix_ = "<a href=\"/apps/redlist/details/";
	/**
	 * With both ends extracted WITHOUT markers, this pair yields the path after "details/", for
	 * example "21349/0"; doRequest2 later strips the trailing "/0" or "/1".
	 */
	static final String idPostfix_ = "\" class=\"title\">";
	
	/**
	 * The name is found in two steps: indexOf locates the label, then extract runs from there to
	 * the next cell opening and its closing tag, so the first cell after the label is read. Both
	 * ends are kept (WITH) and the markup is removed by cleanStringFromHTML.
	 */
	static final String scientificNamePrefix1 = "Scientific Name:";
	static final String scientificNamePrefix2 = "<td ";
	static final String scientificNamePostfix = "</td>";
	/**
	 * Same two-step search as the scientific name: label first, then the next plain cell after it.
	 */
	static final String authorPrefix1 = "Species Authority";
	static final String authorPrefix2 = "<td>";
	static final String authorPostfix = "</td>";
	
	/**
	 * Private, so instances come only from mainInstance_ and clone; registers the site label and
	 * the three wikis this thread writes to.
	 */
	private SiteThreadIUCN() {
		super("IUCN", new Options.WikiSite[] { Options.WikiSite.wikiFrance, Options.WikiSite.wikiCommons, Options.WikiSite.wikiSpecies });
	}

	String getDescription() {
		return "Species and subspecies";
	}

	/**
	 * Registers the four sibling threads whose output this thread produces; their
	 * getResultPriority values are what the display calls below use. The map values are left null.
	 */
	void fillWithManagedSites(HashMap<SiteThread,String> sites) {
		sites.put(SiteThreadTaxoboxIUCN.getMainInstance(), null);
		sites.put(SiteThreadTaxoboxSynonyms.getMainInstance(), null);
		sites.put(SiteThreadSN.getMainInstance(), null);
		sites.put(SiteThreadUICN.getMainInstance(), null);
	}

	/**
	 * Runs only when no rank was asked for or the rank is Species, and the name holds a space. For
	 * example "Panthera" gives false and "Panthera tigris" gives true.
	 */
	boolean shouldBeStarted() {
		if (getSearchedRank()!=null && getSearchedRank()!=Rank.Species)
			return false;
		return (getSearchedTaxon().indexOf(" ")>=0);
	}
	
	/**
	 * Same shape as getNonRegressionRequests, with one entry whose expected synonym lines keep the
	 * checklist citation inside the author text.
	 */
	NonRegressionRequest[] getNonRegressionRequests2() {
		return new NonRegressionRequest[] {
				new NonRegressionRequest("Arremon brunneinucha",
						"" + "WFrance:* {{UICN|22689738|''Siphonorhis americana''  (Linnaeus, 1758)|consulté le=10 mars 2012 }}\n" + "WFrance:"
								+ "* ''Siphonorhis americanus'' <small>(Linnaeus, 1758) (orth. error in Collar & Andrew (1988))</small>{{Bioref|UICN|10 mars 2012|ref}}\n"
								+ "* ''Siphonorhis americanus'' <small>(Linnaeus, 1758) (orth. error in Collar & al. (1994))</small>{{Bioref|UICN|10 mars 2012|ref}}\n"
								+ "* ''Siphonorhis americanus'' <small>(Linnaeus, 1758) (orth. error in BirdLife International (2000))</small>{{Bioref|UICN|10 mars 2012|ref}}\n"
								+ "* ''Siphonorhis americanus'' <small>(Linnaeus, 1758) (orth. error in BirdLife International (2004))</small>{{Bioref|UICN|10 mars 2012|ref}}\n"
								+ "* ''Siphonorhis americanus'' <small>(Linnaeus, 1758) (orth. error in Sibley & Monroe (1990, 1993))</small>{{Bioref|UICN|10 mars 2012|ref}}\n"
								+ "* ''Siphonorhis americanus'' <small>(Linnaeus, 1758) (orth. error in Stotz & al. (1996))</small>{{Bioref|UICN|10 mars 2012|ref}}\n"
								+ "Commons:|{{Syn|Siphonorhis americanus|(Linnaeus, 1758) (orth. error in Collar & Andrew (1988))|source=IUCN}}\n"
								+ "|{{Syn|Siphonorhis americanus|(Linnaeus, 1758) (orth. error in Collar & al. (1994))|source=IUCN}}\n"
								+ "|{{Syn|Siphonorhis americanus|(Linnaeus, 1758) (orth. error in BirdLife International (2000))|source=IUCN}}\n"
								+ "|{{Syn|Siphonorhis americanus|(Linnaeus, 1758) (orth. error in BirdLife International (2004))|source=IUCN}}\n"
								+ "|{{Syn|Siphonorhis americanus|(Linnaeus, 1758) (orth. error in Sibley & Monroe (1990, 1993))|source=IUCN}}\n"
								+ "|{{Syn|Siphonorhis americanus|(Linnaeus, 1758) (orth. error in Stotz & al. (1996))|source=IUCN}}",
						"http://www.iucnredlist.org/apps/redlist/details/22689738"), };
	}

			
	/**
	 * Each request pairs a searched name with expected result lines, each tagged with its target
	 * wiki, and with the expected final URL. The last two entries expect no result at all.
	 */
	NonRegressionRequest[] getNonRegressionRequests() {
		return new NonRegressionRequest[] {
				new NonRegressionRequest(
				"Siphonorhis americana",
				"WFrance:* {{UICN|22689738|''Siphonorhis americana''  (Linnaeus, 1758)|consulté le=10 mars 2012 }}\n"
						+ "WFrance:" +
								"{{Taxobox synonymes |\n"
						+ "WFrance:* ''Siphonorhis americanus'' <small>(Linnaeus, 1758)</small>{{Bioref|UICN|10 mars 2012|ref}} }}\n"
						+ "Commons:" +
								"{{SN\n"
						+ "Commons:|{{Syn|Siphonorhis americanus|(Linnaeus, 1758)|orth. error|source=IUCN}}\n"
						+ "Commons:}}",
				"http://www.iucnredlist.org/apps/redlist/details/22689738"),
				
				new NonRegressionRequest(
						"Chloris chloris",
						"WFrance:* {{UICN|22720330|''Carduelis chloris''  (Linnaeus, 1758) (Syn. de ''Chloris chloris'')|consulté le=10 mars 2012 }}\n"
								+ "Commons:* {{IUCN|LC|22720330|Carduelis chloris|(Linnaeus, 1758) (Syn. of ''Chloris chloris'') }}\n"
								+ "WFrance:{{Taxobox UICN | LC }}\n"
								+ "WFrance:{{Taxobox synonymes |\n" + "WFrance:* ''Carduelis chloris'' <small>(Linnaeus, 1758)</small> (préféré par UICN){{Bioref|UICN|10 mars 2012|ref}}\n"
								+ "WFrance:* ''Chloris chloris chloris'' <small>Christidis & Boles (2008)</small>{{Bioref|UICN|10 mars 2012|ref}} }}\n"
								+ "Commons:{{SN\n"
								+ "Commons:|{{Syn|Carduelis chloris|(Linnaeus, 1758)|preferredBy=IUCN}}\n"
								+ "Commons:|{{Syn|Chloris chloris chloris|Christidis & Boles (2008)|source=IUCN}}\n"
								+ "Commons:}}",
						"http://www.iucnredlist.org/apps/redlist/details/22720330"),

				new NonRegressionRequest(
						"Bleda eximius",
						"WFrance:* {{UICN|22713069|''Bleda eximius''  (Hartlaub, 1855)|consulté le=10 mars 2012 }}\n"
								+ "Commons:* {{IUCN|NT|22713069|Bleda eximius|(Hartlaub, 1855) }}\n"
								+ "WFrance:{{Taxobox UICN | NT }}\n"
								+ "WFrance:{{Taxobox synonymes |\n" + "WFrance:* ''Bleda eximia eximia'' <small>(Hartlaub, 1855)</small>{{Bioref|UICN|10 mars 2012|ref}} }}\n"
								+ "Commons:{{SN\n"
								+ "Commons:|{{Syn|Bleda eximia eximia|(Hartlaub, 1855)|orth. error|source=IUCN}}\n"
								+ "Commons:}}",
						"http://www.iucnredlist.org/apps/redlist/details/22713069"),

				new NonRegressionRequest(
						"Arremon brunneinucha",
						"WFrance:* {{UICN|22721519|''Arremon brunneinucha''  (Lafresnaye, 1839)|consulté le=10 mars 2012 }}\n"
								+ "Commons:* {{IUCN|LC|22721519|Arremon brunneinucha|(Lafresnaye, 1839) }}\n"
								+ "WFrance:{{Taxobox UICN | LC }}\n"
								+ "WFrance:{{Taxobox synonymes |\n"
								+ "WFrance:* ''Atlapetes brunneinucha brunneinucha'' <small>Sibley & Monroe (1990, 1993)</small>{{Bioref|UICN|10 mars 2012|ref}}\n"
								+ "WFrance:* ''Atlapetes brunneinucha brunneinucha'' <small>Stotz & al. (1996)</small>{{Bioref|UICN|10 mars 2012|ref}}\n"
								+ "WFrance:* ''Buarremon brunneinucha''{{Bioref|UICN|10 mars 2012|ref}} }}\n"
								+ "Commons:{{SN\n"
								+ "Commons:|{{Syn|Atlapetes brunneinucha brunneinucha|Sibley & Monroe (1990, 1993)|source=IUCN}}\n"
								+ "Commons:|{{Syn|Atlapetes brunneinucha brunneinucha|Stotz & al. (1996)|source=IUCN}}\n"
								+ "Commons:|{{Syn|Buarremon brunneinucha||source=IUCN}}\n"
								+ "Commons:}}",
						"http://www.iucnredlist.org/apps/redlist/details/22721519"),

				new NonRegressionRequest(
						"Mazama gouazoubira",
						"WFrance:* {{UICN|29620|''Mazama gouazoubira''  (G. Fischer (von Waldheim), 1814)|consulté le=10 mars 2012 }}\n"
								+ "Commons:* {{IUCN|LC|29620|Mazama gouazoubira|(G. Fischer (von Waldheim), 1814) }}\n"
								+ "WFrance:{{Taxobox UICN | LC }}\n"
								+ "WFrance:{{Taxobox synonymes |\n" + "WFrance:* ''Mazama gouazipira'' <small>(G. Fischer, 1814)</small>{{Bioref|UICN|10 mars 2012|ref}} }}\n"
								+ "Commons:{{SN\n"
								+ "Commons:|{{Syn|Mazama gouazipira|(G. Fischer, 1814)|orth. error|source=IUCN}}\n"
								+ "Commons:}}",
						"http://www.iucnredlist.org/apps/redlist/details/29620"),

				new NonRegressionRequest(
						"Loris tardigradus",
						"WFrance:* {{UICN|12375|''Loris tardigradus''  (Linnaeus, 1758)|consulté le=10 mars 2012 }}\n"
								+ "Commons:* {{IUCN|EN|12375|Loris tardigradus|(Linnaeus, 1758) }}\n"
								+ "WFrance:{{Taxobox UICN | EN | C2a(i) }}\n"
								+ "WFrance:{{Taxobox synonymes |\n" + "WFrance:* ''Loris ceylonicus'' <small>Fischer, 1804</small>{{Bioref|UICN|10 mars 2012|ref}}\n"
								+ "WFrance:* ''Loris gracilis'' <small>É. Geoffroy, 1796</small>{{Bioref|UICN|10 mars 2012|ref}}\n"
								+ "WFrance:* ''Loris zeylanicus'' <small>Lydekker, 1905</small>{{Bioref|UICN|10 mars 2012|ref}} }}\n"
								+ "Commons:{{SN\n"
								+ "Commons:|{{Syn|Loris ceylonicus|Fischer, 1804|source=IUCN}}\n"
								+ "Commons:|{{Syn|Loris gracilis|É. Geoffroy, 1796|source=IUCN}}\n"
								+ "Commons:|{{Syn|Loris zeylanicus|Lydekker, 1905|source=IUCN}}\n"
								+ "Commons:}}",
						"http://www.iucnredlist.org/apps/redlist/details/12375"),

				new NonRegressionRequest("Loris gracilis",
						"WFrance:* {{UICN|12375|''Loris tardigradus''  (Linnaeus, 1758) (Syn. de ''Loris gracilis'')|consulté le=10 mars 2012 }}\n"
								+ "Commons:* {{IUCN|EN|12375|Loris tardigradus|(Linnaeus, 1758) (Syn. of ''Loris gracilis'') }}\n"
								+ "WFrance:{{Taxobox UICN | EN | C2a(i) }}\n"
								+ "WFrance:{{Taxobox synonymes |\n" + "WFrance:* ''Loris ceylonicus'' <small>Fischer, 1804</small>{{Bioref|UICN|10 mars 2012|ref}}\n"
								+ "WFrance:* ''Loris gracilis'' <small>É. Geoffroy, 1796</small>{{Bioref|UICN|10 mars 2012|ref}}\n"
								+ "WFrance:* ''Loris tardigradus'' <small>(Linnaeus, 1758)</small> (préféré par UICN){{Bioref|UICN|10 mars 2012|ref}}\n"
								+ "WFrance:* ''Loris zeylanicus'' <small>Lydekker, 1905</small>{{Bioref|UICN|10 mars 2012|ref}} }}\n"
								+ "Commons:{{SN\n"
								+ "Commons:|{{Syn|Loris ceylonicus|Fischer, 1804|source=IUCN}}\n"
								+ "Commons:|{{Syn|Loris gracilis|É. Geoffroy, 1796|source=IUCN}}\n"
								+ "Commons:|{{Syn|Loris tardigradus|(Linnaeus, 1758)|preferredBy=IUCN}}\n"
								+ "Commons:|{{Syn|Loris zeylanicus|Lydekker, 1905|source=IUCN}}\n"
								+ "Commons:}}",
						"http://www.iucnredlist.org/apps/redlist/details/12375"),

				new NonRegressionRequest(
						"Poroderma africanum",
						"WFrance:* {{UICN|39348|''Poroderma africanum''  (Gmelin, 1789)|consulté le=10 mars 2012 }}\n"
								+ "Commons:* {{IUCN|NT|39348|Poroderma africanum|(Gmelin, 1789) }}\n"
								+ "WFrance:{{Taxobox UICN | NT }}\n"
								+ "WFrance:{{Taxobox synonymes |\n" + "WFrance:* ''Squalus africanus'' <small>Gmelin, 1789</small>{{Bioref|UICN|10 mars 2012|ref}} }}\n"
								+ "Commons:{{SN\n"
								+ "Commons:|{{Syn|Squalus africanus|Gmelin, 1789|source=IUCN}}\n"
								+ "Commons:}}",
						"http://www.iucnredlist.org/apps/redlist/details/39348"),

				new NonRegressionRequest(
						"Squalus africanus",
						"WFrance:* {{UICN|39348|''Poroderma africanum''  (Gmelin, 1789) (Syn. de ''Squalus africanus'')|consulté le=10 mars 2012 }}\n"
								+ "Commons:* {{IUCN|NT|39348|Poroderma africanum|(Gmelin, 1789) (Syn. of ''Squalus africanus'') }}\n"
								+ "WFrance:{{Taxobox UICN | NT }}\n"
								+ "WFrance:{{Taxobox synonymes |\n" + "WFrance:* ''Poroderma africanum'' <small>(Gmelin, 1789)</small> (préféré par UICN){{Bioref|UICN|10 mars 2012|ref}}\n"
								+ "WFrance:* ''Squalus africanus'' <small>Gmelin, 1789</small>{{Bioref|UICN|10 mars 2012|ref}} }}\n"
								+ "Commons:{{SN\n"
								+ "Commons:|{{Syn|Poroderma africanum|(Gmelin, 1789)|preferredBy=IUCN}}\n"
								+ "Commons:|{{Syn|Squalus africanus|Gmelin, 1789|source=IUCN}}\n"
								+ "Commons:}}",
						"http://www.iucnredlist.org/apps/redlist/details/39348"),

				new NonRegressionRequest(
						"Acinonyx jubatus",
						"WFrance:* {{UICN|219|''Acinonyx jubatus''  (Schreber, 1775)|consulté le=10 mars 2012 }}\n"
								+ "Commons:* {{IUCN|VU|219|Acinonyx jubatus|(Schreber, 1775) }}\n"
								+ "WFrance:{{Taxobox UICN | VU | A2acd; C1 }}\n"
								+ "WFrance:{{Taxobox synonymes |\n" + "WFrance:* ''Felis jubata'' <small>Schreber, 1775</small>{{Bioref|UICN|10 mars 2012|ref}} }}\n"
								+ "Commons:{{SN\n"
								+ "Commons:|{{Syn|Felis jubata|Schreber, 1775|source=IUCN}}\n"
								+ "Commons:}}",
						"http://www.iucnredlist.org/apps/redlist/details/219"),

				new NonRegressionRequest(
						"Canis lupus",
						"WFrance:* {{UICN|3746|''Canis lupus''  Linnaeus, 1758|consulté le=10 mars 2012 }}\n"
								+ "Commons:* {{IUCN|LC|3746|Canis lupus|Linnaeus, 1758 }}\n"
								+ "WFrance:{{Taxobox UICN | LC }}",
						"http://www.iucnredlist.org/apps/redlist/details/3746"),

				new NonRegressionRequest(
						"Panthera tigris",
						"WFrance:* {{UICN|15955|''Panthera tigris''  (Linnaeus, 1758)|consulté le=10 mars 2012 }}\n"
								+ "Commons:* {{IUCN|EN|15955|Panthera tigris|(Linnaeus, 1758) }}\n"
								+ "WFrance:{{Taxobox UICN | EN | A2abcd; C1 }}\n"
								+ "WFrance:{{Taxobox synonymes |\n" + "WFrance:* ''Felis tigris'' <small>Linnaeus, 1758</small>{{Bioref|UICN|10 mars 2012|ref}} }}\n"
								+ "Commons:{{SN\n"
								+ "Commons:|{{Syn|Felis tigris|Linnaeus, 1758|source=IUCN}}\n"
								+ "Commons:}}",
						"http://www.iucnredlist.org/apps/redlist/details/15955"),

				new NonRegressionRequest("Pongo pygmaeus",
						"WFrance:* {{UICN|17975|''Pongo pygmaeus''  (Linnaeus, 1760)|consulté le=10 mars 2012 }}\n"
								+ "Commons:* {{IUCN|EN|17975|Pongo pygmaeus|(Linnaeus, 1760) }}\n" + "WFrance:{{Taxobox UICN | EN | A2cd+3cd+4cd }}",
						"http://www.iucnredlist.org/apps/redlist/details/17975"),

				new NonRegressionRequest("Panthera tigris Quentinel", null, null),

				new NonRegressionRequest("Panthera Quentinel", null, null), };
	}

	/**
	 * Built with new String so the lock is a distinct object rather than the shared interned
	 * literal; being static, it is shared by the main instance and all clones.
	 */
	static String synchonizator = new String("synchonizator");

	/**
	 * Only one lookup talks to the site at a time across all instances, because the whole request
	 * chain runs inside the lock.
	 */
	void doRequest(String taxon) {
		// requests to the site are made one at a time
		synchronized (synchonizator) {
			// In non-regression mode each lookup waits three seconds while holding the lock, which
			// spaces out the back-to-back test requests. An interrupt only cuts the wait short.
			if (getRequest().getOptions().isNonRegression_) {
				try {
					Thread.sleep(3000);
				} catch (InterruptedException ie) {
				}
			}

			doRequest2(taxon);
		}
	}
	
	/**
	 * Chains the search, list, details and parsing steps. Any failure before an id is known ends
	 * with displayFinalError or a silent return, so nothing partial is displayed.
	 */
	void doRequest2(String searchedTaxonName) {
		//String taxon -> "Apodemus sylvaticus"
		
		StringTokenizer stringTokenizer = new StringTokenizer(searchedTaxonName, " ");
		// At least genus and epithet are needed to build the search text; a single word is
		// rejected here, even if shouldBeStarted was bypassed.
		int taxonTokenCount = stringTokenizer.countTokens();
		if (taxonTokenCount < 2) {
			displayFinalError("taxon doesn't look like a species: " + searchedTaxonName);
			return;
		}
		String[] taxonTokens = new String[taxonTokenCount];
		int index = 0;
		while (stringTokenizer.hasMoreTokens()) {
			String token = stringTokenizer.nextToken();
			taxonTokens[index] = token;
			++index;
		}

		// Two words mean a species search and three or more a subspecies search. For example
		// "Apodemus sylvaticus getieldi" has three tokens, so species is false.
		boolean species = taxonTokenCount <= 2;

		String url;
		String taxonSearchedInUrl;
		// Species names only swap spaces for '+'. Subspecies names are rebuilt from the first
		// three tokens with "ssp." inserted, so any fourth token does not reach the URL.
		if (species)
			taxonSearchedInUrl = searchedTaxonName.replaceAll(" ", "+");
		else
			//taxon -> "Apodemus sylvaticus getieldi"
			//url ->   "Apodemus+sylvaticus+ssp.+getieldi"
			taxonSearchedInUrl = taxonTokens[0] + "+" + taxonTokens[1] + "+ssp.+" + taxonTokens[2];
		try {

			// The species and subspecies flags are always opposite, so the site is asked for
			// exactly one of the two kinds.
			url = "http://www.iucnredlist.org/search/external?x=0&y=0&species=" + (species ? "true" : "false") + "&subspecies=" + (species ? "false" : "true")
					+ "&stocks=false&text=" + taxonSearchedInUrl;
			// exemple : http://www.iucnredlist.org/search/external?x=0&y=0&species=true&subspecies=false&stocks=false&text=Panthera+tigris

			Properties properties = new Properties();
			// A zero Content-Length header is sent with the body-less GET.
			properties.put("Content-Length", "0");

			HTTPClient httpClient = getHTTPClient(url);
			httpClient.connect("GET", null, properties, false);
			
			int errorCode = httpClient.getResponseCode();

			// Only a 302 counts as success, because the list page is read in a separate call using
			// the redirect's cookie. A 200 or an error status ends the lookup with the code and
			// URL shown.
			if (302 != errorCode) {
				displayFinalError("returned errorCode " + errorCode + " on " + url);
				return;
			}

			StringBuilder responseBuilder = new StringBuilder(50*1024);
			httpClient.displayResponse("0", responseBuilder, "UTF-8");
		} catch (Exception e) {
			// Any exception during the search step ends the lookup, with its message as the final
			// error.
			e.printStackTrace();
			displayFinalError(e.getMessage());
			return;
		}
		// At this point url still holds the search address; it is replaced just below.
		displayTempStatus("Received redirect page " + url);

		// the session cookie of the redirect is needed to read the search result
		String cookieValue = getHTTPClient().getHeaderValue("Set-Cookie");

		url = "http://www.iucnredlist.org/apps/redlist/search";

		Properties properties = new Properties();
		// The Set-Cookie value from the redirect is passed back unchanged as the Cookie header, so
		// the list page belongs to the same search session.
		properties.setProperty("Cookie", cookieValue);

		// A null response means the list request failed, and the lookup stops here without further
		// output.
		String response = doHTTPRequest(url, "GET", null, properties, true, 50, "1", false, "UTF-8");
		if (response==null)
			return;

		String idString = null;
		// For species the id comes from extractSpeciesIdOutOfList, which prefers an exact name
		// match. A null id means the page held no usable result anchor.
		if (species) {
			idString = extractSpeciesIdOutOfList(response, searchedTaxonName);
			if (idString == null) {
				displayFinalError("Returned response without list of species");
				return ;
			}
		}
		else {
			// Subspecies path: walks the result anchors in page order until one whose text becomes
			// blank once every searched token and rank marker is removed. If no anchor qualifies,
			// extract eventually fails and the method returns with nothing shown.
			int pos = 0;
			//pos is pointing to just after the last "</a>" 
			StringBuilder ahref;
			String foundTaxonName;
			do {
				ahref = new StringBuilder();
				// pos advances past each anchor, so each pass looks at the next result; ahref is
				// rebuilt every pass so it holds only the current anchor.
				pos = extract(response, pos, idPrefix_, SiteThread.EXTRACT.WITH, "</A>", SiteThread.EXTRACT.WITH, ahref);
				if (pos < 0)
					return;

				//case ahref:
				//      "<a href="/apps/redlist/details/21349/0" class="title" title="See the full assessment">
				//      <span class="sciname">Hippopotamus amphibius</span>
				//      <span class="authority">Linnaeus, 1758</span>
				//     </a>"
				//case ahref2:
				//      "<a href="/apps/redlist/details/21349/0" class="title" title="See the full assessment">
				//      <span class="sciname">Hippopotamus amphibius ssp. kiboschensis</span>
				//      <span class="authority">Lehmann, 1961</span>
				//     </a>"
				//case ahref3:
				//      "<a href="/apps/redlist/details/21349/0" class="title" title="See the full assessment">
				//      <span class="sciname">Hippopotamus amphibius ssp. tschadensis</span>
				//      <span class="authority">Lönnberg, 1906</span>
				//     </a>"
				//case ahref4:
				//      "<a href="/apps/redlist/details/21349/0" class="title" title="See the full assessment">
				//      <span class="sciname">Hippopotamus amphibius ssp. capensis</span>
				//      <span class="authority">Lönnberg, 1906</span>
				//     </a>"

				foundTaxonName = cleanStringFromHTML(ahref.toString());
				// Each searched word is removed wherever it appears; the words are passed to
				// replaceAll as patterns.
				for(String taxonToken : taxonTokens)
					foundTaxonName = foundTaxonName.replaceAll(taxonToken, "");
				// The rank markers are removed together with their surrounding spaces, so only
				// leftover words such as another subspecies epithet keep the text non-blank.
				foundTaxonName = foundTaxonName.replaceAll(" ssp\\. ", "");
				foundTaxonName = foundTaxonName.replaceAll(" subsp\\. ", "");
				foundTaxonName = foundTaxonName.replaceAll(" var\\. ", "");
				foundTaxonName = foundTaxonName.replaceAll(" fo\\. ", "");
				//case ahref:  -> foundTaxonName=""
				//case ahref2: -> foundTaxonName=" kiboschensis "
				//case ahref3: -> foundTaxonName=" tschadensis "
			} while (foundTaxonName.trim().length() != 0);

			// The id is read from the anchor that ended the loop, that is the first one matching
			// the searched subspecies.
			StringBuilder id = new StringBuilder();
			pos = extract(ahref, 0, idPrefix_, EXTRACT.WITHOUT, idPostfix_, EXTRACT.WITHOUT, id);
			if (pos < 0) {
				return;
			}
			idString = id.toString();
		}

		// Drops a trailing "/0" or "/1", so "21349/0" becomes "21349"; the short id is what goes
		// into the details URL and every template.
		if (idString.endsWith("/0") || idString.endsWith("/1")) {
			idString = idString.substring(0, idString.length()-2);
		}

		//request to get the searchedTaxon page
		displayTempStatus("id=" + idString);
		url = "http://www.iucnredlist.org/apps/redlist/details/" + idString;

		response = doHTTPRequest(url, "GET", null, null, true, 50, "2", true, "UTF-8");
		if (response==null)
			return;

		displayTempStatus("Received searchedTaxon page");

		// The final URL is displayed before the name check below, so it is still shown when the
		// page turns out not to match.
		displayFinalURL(url);
		
		String textToFind = "<span class=\"sciname\">" + searchedTaxonName + "";
		// The opening tag and searched name are matched without a closing tag, so any sciname that
		// starts with the searched text passes. A page lacking it ends the lookup silently.
		if (!response.contains(textToFind))
			return;
		
		// If the scientific-name label is missing, the searched name is used as the found name.
		String foundTaxonName = searchedTaxonName;
		int pos = response.indexOf(scientificNamePrefix1);
		if (pos>=0) {
			StringBuilder foundTaxonNameSB = new StringBuilder();
			pos = extract(response, pos, scientificNamePrefix2, EXTRACT.WITH, scientificNamePostfix, EXTRACT.WITH, foundTaxonNameSB);
			if (pos>=0)
				foundTaxonName = cleanStringFromHTML(foundTaxonNameSB.toString()).trim();
		}
		
		// Stays empty when no authority cell is found, so the templates then carry an empty
		// author.
		String authorStr = "";
		pos = response.indexOf(authorPrefix1);
		if (pos>=0) {
			StringBuilder author = new StringBuilder();
			pos = extract(response, pos, authorPrefix2, EXTRACT.WITH, authorPostfix, EXTRACT.WITH, author);
			if (pos>=0)
				authorStr = AuthorUtils.cleanAuthor(cleanStringFromHTML(author.toString()));
		}
		
		Taxon foundTaxon = new Taxon(foundTaxonName, authorStr.trim(), TaxonRank.Species);
		String synFr = "";
		// The French reference line gets a "(Syn. de ...)" suffix when the page's name differs
		// from the searched one. For example searching "Loris gracilis" returns the Loris
		// tardigradus page, so the suffix names Loris gracilis.
		if (!foundTaxon.correspondToSeachedTaxonName(searchedTaxonName))
			synFr = " (Syn. de ''" + searchedTaxonName + "'')";
		
		// The reference line is filed under the UICN sibling's priority; consultele() adds the
		// consultation field before the closing braces.
		displayFinalResult(SiteThreadUICN.getMainInstance().getResultPriority(), "* {{UICN|" + idString + "|" + foundTaxon.getNameInItalic() + foundTaxon.getAuthorPrefixedBySpaces() + synFr
				+ consultele() + " }}", true);
		
		// Status templates are emitted before synonyms; both read the same details page, and
		// synonyms also need foundTaxon to decide whether the found name joins the list.
		createTaxoboxIUCNAndCommonsSpecies(response, idString, searchedTaxonName, foundTaxon);
		
		TaxonList taxonList = extractSynonyms(response);
		taxonList = cleanSynonyms(taxonList);
		displaySynonyms(taxonList, searchedTaxonName, foundTaxon);
		
	}

	/**
	 * Returns the id of the first result whose displayed name equals searchedTaxon, ignoring case
	 * and surrounding spaces. Without an exact match it returns the first id seen, and null when
	 * no anchor yields both an id and a name.
	 */
	String extractSpeciesIdOutOfList(String response, String searchedTaxon) {
		String speciesIdToReturn = null;
		String firstSpeciesIdToReturn = null;
		StringBuilder ahref = new StringBuilder();
		StringBuilder id = new StringBuilder();
		StringBuilder name = new StringBuilder();
		// The loop ends only when extract finds no further anchor; pos has already moved past each
		// anchor, so the continue statements below skip a malformed anchor instead of repeating
		// it.
		for (int pos = 0; pos >= 0;) {
			pos = extract(response, pos, "<a href=\"/details/", EXTRACT.WITH, "</a>", EXTRACT.WITH, ahref);
			if (pos < 0) {
				// searchedTaxon was not found by its exact name: keep the first id seen
				break;
			}

			// ahref=<a href="/details/750/0" class="title">    
			// <span class="sciname">Bucephala clangula</span></a>
			int pos1 = extract(ahref, 0, "<a href=\"/details/", EXTRACT.WITHOUT, "\"", EXTRACT.WITHOUT, id);
			// An anchor without a readable id is ignored, and so is one without a sciname span
			// just below.
			if (pos1 < 0)
				continue;

			int pos2 = extract(ahref, 0, "<span class=\"sciname\">", EXTRACT.WITHOUT, "</span>", EXTRACT.WITHOUT, name);
			if (pos2 < 0)
				continue;

			// cas limite de "Nyctea scandiacus scandiacus", qui sinon sera pris
			// pour l'espèce "Nyctea scandiacus" et qui doit rester "scandiacus
			// scandiacus"

			// nom du vrai searchedTaxon
			speciesIdToReturn = id.toString();
			// An exact match wins even when it appears after other results. Searching "Nyctea
			// scandiacus" therefore takes the species entry rather than an earlier "Nyctea
			// scandiacus scandiacus".
			if (name.toString().trim().equalsIgnoreCase(searchedTaxon))
				return speciesIdToReturn;

			// cas normal : on mémorise l'id du premier taxon que l'on voit, et
			// on continue dans la boucle
			if (firstSpeciesIdToReturn == null)
				firstSpeciesIdToReturn = speciesIdToReturn;
		}
		// The first id seen is used only when no result matched exactly.
		return firstSpeciesIdToReturn;
	}

	/**
	 * The category zone runs from this label up to and including the categories link, which bounds
	 * the searches for category and criteria below.
	 */
	final static String categoryPrefix_ = "Red List Category &amp; Criteria:";
	final static String categoryPostfix_ = "/static/categories_criteria";

	/**
	 * Reads the status category and criteria from the details page and emits the Commons and
	 * Species templates, then the taxobox line. For example "Endangered" with criteria "A2abcd;
	 * C1" becomes "{{Taxobox UICN | EN | A2abcd; C1 }}".
	 */
	void createTaxoboxIUCNAndCommonsSpecies(String response, String id, String searchedTaxonName, Taxon foundTaxon) {
		StringBuilder categoryZone = new StringBuilder();
		//pos is start of response
		int pos = extract(response, 0, categoryPrefix_, EXTRACT.WITHOUT, categoryPostfix_, EXTRACT.WITH, categoryZone);
		if (pos < 0) {
			return;
		}

		//on remonte à "<td>\n"
		StringBuilder category = new StringBuilder();
		// The category text is expected between a cell opening followed by a newline and a run of
		// three newlines, so it depends on that exact whitespace layout. extract returns the
		// position just after the three newlines.
		pos = extract(categoryZone, 0, "<td>\n", EXTRACT.WITHOUT, "\n\n\n", EXTRACT.WITHOUT, category);
		if (pos < 0) {
			return;
		}
		//pos is -> pointing just after the "\n\n\n"

		StringBuilder criteria = new StringBuilder();
		//criteria are between "\n\n\n" and the next "\n\n"
		extract(categoryZone, pos-"\n\n\n".length(), "\n\n\n", EXTRACT.WITHOUT, "\n\n", EXTRACT.WITHOUT, criteria);

		// Markup and spaces are removed before the lookup, because categoryFullVersionToShort
		// compares whole strings.
		String categoryStr = cleanStringFromHTML(category.toString()).trim();
		
		String shortCategory = categoryFullVersionToShort(categoryStr);

		// The English "(Syn. of ...)" suffix is used here, unlike the French one on the reference
		// line.
		String synCommons = "";
		if (!foundTaxon.correspondToSeachedTaxonName(searchedTaxonName))
			synCommons = " (Syn. of ''" + searchedTaxonName + "'')";

		// Commons and Species receive the same line.
		displayFinalResult(Options.WikiSite.wikiCommons, "* {{IUCN|" + shortCategory + '|' + id + '|' + foundTaxon.getName() + '|' + foundTaxon.getAuthor() + synCommons + " }}", true);
		
		displayFinalResult(Options.WikiSite.wikiSpecies, "* {{IUCN|" + shortCategory + '|' + id + '|' + foundTaxon.getName() + '|' + foundTaxon.getAuthor() + synCommons + " }}", true);

		// The taxobox line is emitted only in non-regression mode or when the taxobox sibling
		// thread is switched on; the two lines above are always emitted.
		if (!isNonRegression() && !getRequest().getOptions().isSiteThreadActivated(SiteThreadTaxoboxIUCN.getMainInstance()))
			return;

		String criteriaStr = cleanStringFromHTML(criteria.toString()).trim();
		// With empty criteria only the short code is kept, for example "LC" gives "{{Taxobox UICN
		// | LC }}".
		String textForTaxobox = criteriaStr.length() > 0 ? shortCategory + " | " + criteriaStr : shortCategory;
		displayFinalResult(SiteThreadTaxoboxIUCN.getMainInstance().getResultPriority(), "{{Taxobox UICN | " + textForTaxobox + " }}", false);
	}

	
	/**
	 * Returns null outside non-regression mode when neither synonym thread is switched on, and
	 * also when the synonym row or its cell is missing. Otherwise every entry is marked not valid.
	 */
	TaxonList extractSynonyms(String response) {
		if (!isNonRegression()) {
			if (!getRequest().getOptions().isSiteThreadActivated(SiteThreadTaxoboxSynonyms.getMainInstance()) && (!getRequest().getOptions().isSiteThreadActivated(SiteThreadSN.getMainInstance())))
				return null;
		}
		
		StringBuilder synonymZoneSB = new StringBuilder();
		//"Synonym(s):</strong>"
		int pos = extract(response, 0, "<strong>Synonym(s):</strong>", EXTRACT.WITHOUT, "</tr>", EXTRACT.WITHOUT, synonymZoneSB);
		if (pos < 0)
			return null;

		StringBuilder secondTDSB = new StringBuilder();
		pos = extract(synonymZoneSB, 0, "<td>", EXTRACT.WITHOUT, "</td>", EXTRACT.WITHOUT, secondTDSB);
		if (pos < 0)
			return null;

		StringBuilder divSB = new StringBuilder();
		StringBuilder speciesSB = new StringBuilder();
		StringBuilder subspeciesSB = new StringBuilder();
		StringBuilder authorSB = new StringBuilder();

		TaxonList synonyms = new TaxonList();
		Taxon taxon = null;
		for (pos = 0; ; ) {
			// Each div holds one synonym. The closing div is kept in divSB because the author
			// search below ends on it.
			pos = extract(secondTDSB, pos, "<div>", EXTRACT.WITHOUT, "</div>", EXTRACT.WITH, divSB);
			if (pos < 0)
				break;
			
			String speciesName = cleanStringFromHTML(divSB.toString()).trim();
			int pos2 = extract(divSB, 0, "<span class=\"sciname\">", EXTRACT.WITHOUT, "</span>", EXTRACT.WITHOUT, speciesSB);
			// extract returns the index just past the closing span, so subtracting its length
			// points pos2 back at that tag. A missing sciname gives a negative value that stays
			// negative, and the whole div text becomes the name with no author.
			pos2 -= "</span>".length();
			
			if (pos2 < 0) {
				taxon = new Taxon(speciesName, "", TaxonRank.Species);
				taxon.setValid(false);
				synonyms.add(taxon);
				continue;
			}
			speciesName = speciesSB.toString().trim();

			//'<div><span class="sciname">Podospermum laciniatum</span></div>' : no '<span class="infraname">'
			//'<div><span class="sciname">Daucus carota</span><span class="infraname"> muricatus</span><span class="authority"> (Finn) Gwynn</span></div>'
			//'<div><span class="sciname">Spatula clypeata</span><span class="authority"> (Linnaeus, 1758)</span></div>'
			int pos3 = extract(divSB, pos2, "<span class=\"infraname\">", EXTRACT.WITHOUT, "</span>", EXTRACT.WITHOUT, subspeciesSB);
			pos3 -= "</span>".length();
			
			// Only a non-empty infraname is appended, and only then does the author search start
			// after it. Otherwise the author text begins right after the sciname.
			if (pos3 >= 0) {
				String subspeciesName = cleanStringFromHTML(subspeciesSB.toString()).trim();
				if (subspeciesName.length() > 0) {
					speciesName += " "  + subspeciesName;
					pos2 = pos3;
				}
			}
			
			// For '<span class="sciname">Spatula clypeata</span><span class="authority">
			// (Linnaeus, 1758)</span>' the text between the first closing span and the closing div
			// becomes the author "(Linnaeus, 1758)" once markup is removed.
			pos2 = extract(divSB, pos2, "</span>", EXTRACT.WITHOUT, "</div>", EXTRACT.WITHOUT, authorSB);
			if (pos2 < 0) {
				taxon = new Taxon(speciesName, "", TaxonRank.Species);
				taxon.setValid(false);
				synonyms.add(taxon);
				continue;
			}

			// The status is taken from the raw author markup before it is cleaned; when non-null
			// it is stored as the SynonymType data.
			String synonymStatus = TaxonListUtils.extractSynonymStatus(authorSB);
			
			String author = cleanStringFromHTML(authorSB);
			author = author.trim();
			// An empty "()" at the end is removed, for example "Gmelin, 1789 ()" becomes "Gmelin,
			// 1789".
			if (author.endsWith("()"))
				author = author.substring(0, author.length()-2).trim();
			
			// The rank is decided from the name alone by TaxonRank.isASubspecies.
			TaxonRank taxonRank = TaxonRank.isASubspecies(speciesName) ? TaxonRank.Subspecies : TaxonRank.Species;
			taxon = new Taxon(speciesName, author.trim(), taxonRank);
			taxon.setValid(false);
			if (synonymStatus != null) {
				taxon.setData(Taxon.DATA_KEY.SynonymType, synonymStatus);
			}
			synonyms.add(taxon);
		}
		
		return synonyms;
	}

	/**
	 * Blanks the author of any synonym whose author starts with one of three checklist names. The
	 * list is changed in place and the same list is returned; null passes through.
	 */
	TaxonList cleanSynonyms(TaxonList synonyms) {
		if (synonyms==null)
			return synonyms;
		for (Taxon syn : synonyms) {
			if (syn.getAuthor().startsWith("BirdLife International") ||
					syn.getAuthor().startsWith("Sibley and Monroe") ||
					syn.getAuthor().startsWith("Stotz et al.")) {
				syn.setAuthor("");
			}
		}
		return synonyms;
	}
	
	/**
	 * When the page's name differs from the searched one, ignoring case, the found taxon is added
	 * as an entry so the preferred name appears among the synonyms. For BIRD and FISH searches
	 * that entry is marked not valid. Nothing is shown for a null or still-empty list.
	 */
	void displaySynonyms(TaxonList synonyms, String searchedTaxonName, Taxon foundTaxon) {
		if (synonyms==null)
			return;
		
		if (!searchedTaxonName.equalsIgnoreCase(foundTaxon.getName())) {
			synonyms.add(foundTaxon);
			if (getSearchedType()!=null) {
				switch (getSearchedType()) {
				case BIRD:
				case FISH:
					// setValid runs after the add, and the list holds this same foundTaxon object,
					// so the listed entry is affected too.
					foundTaxon.setValid(false);
					break;
				}
			}
		}
		if (synonyms.isEmpty())
			return;

		// sort returns a list that replaces the local reference; both wiki outputs below use this
		// sorted order.
		synonyms = synonyms.sort(false, new TaxonListUtils.SynonymTaxonComparator());

		displayFinalSynonyms(Options.WikiSite.wikiFrance, SiteThreadTaxoboxSynonyms.getMainInstance().getResultPriority(),
				TaxonListUtils.toWikiFranceTaxoboxSynonymes(synonyms, "UICN", "UICN", getRequest().getOptions()));

		displayFinalSynonyms(Options.WikiSite.wikiCommons, SiteThreadSN.getMainInstance().getResultPriority(), TaxonListUtils.toWikiCommonsSN(synonyms, "IUCN"));
		}

	/**
	 * Builds a fresh instance through the private constructor, then copyToClone carries over this
	 * instance's state.
	 */
	public Object clone() throws CloneNotSupportedException {
		SiteThread siteThread = new SiteThreadIUCN();
		siteThread.copyToClone(this);
		return siteThread;
	}
	
	/// The main instance
	private static SiteThread mainInstance_ = new SiteThreadIUCN();

	/// The main instance
	public static SiteThread getMainInstance() {
		// The shared instance used for thread registration and for reading priorities elsewhere.
		return mainInstance_;
	}

	/**
	 * Maps a full category name, ignoring case, to its two-letter code. The older lower-risk
	 * labels fold into CD, NT and LC, for example "Lower Risk/near threatened" gives "NT". Unknown
	 * text is returned unchanged.
	 */
	public String categoryFullVersionToShort(String category) {
		if (category.equalsIgnoreCase("EXTINCT"))
			return "EX"; //Extinct: no known individuals remaining
		if (category.equalsIgnoreCase("EXTINCT IN THE WILD"))
			return "EW"; //Extinct in the wild: known only to survive in captivity
		if (category.equalsIgnoreCase("CRITICALLY ENDANGERED"))
			return "CR"; //Critically Endangered (CR)
		if (category.equalsIgnoreCase("ENDANGERED"))
			return "EN"; //Endangered (EN)
		if (category.equalsIgnoreCase("VULNERABLE"))
			return "VU"; //Vulnerable (VU)
		if (category.equalsIgnoreCase("Conservation Dependent") || category.equalsIgnoreCase("Lower Risk/conservation dependent"))
			return "CD";
		if (category.equalsIgnoreCase("NEAR THREATENED") || category.equalsIgnoreCase("Lower Risk/near threatened"))
			return "NT"; //Near Threatened (NT)
		if (category.equalsIgnoreCase("LEAST CONCERN") || category.equalsIgnoreCase("Lower Risk/least concern"))
			return "LC"; // least concern (LC)
		if (category.equalsIgnoreCase("DATA DEFICIENT"))
			return "DD"; //Data Deficient (DD): inadequate information to make an assessment.
		if (category.equalsIgnoreCase("NOT EVALUATED"))
			return "NE"; //Not Evaluated (NE): has not been evaluated against the criteria.
		return category;
	}

	
}
