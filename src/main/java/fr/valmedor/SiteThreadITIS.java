/*
 * Looks a name up in the ITIS web service and writes its references, taxobox, Taxonavigation,
 * sub-taxa and synonyms. doRequest2 chains the calls. A name search gives the TSN, and
 * getAcceptedNamesFromTSN replaces a synonym's TSN with the accepted one. getFullHierarchyFromTSN
 * then yields both the ancestors and the children of that taxon. The regnus computed from the
 * ancestors must match any searched type before anything is written. displaySynonyms makes a last
 * request only when a synonym output is wanted, and doRequest wraps the chain so the HTTP client
 * is closed however it ends.
 */
package fr.valmedor;

import java.util.HashMap;

/**
 * ITIS, through its web service: the reference, the accepted name of a synonym,
 * the synonyms, the sub-taxa, and the taxobox of every taxon that is not an angiosperm.
 */
public class SiteThreadITIS extends SiteThreadChecklist {
	static final String serviceUrl_ = "http://www.itis.gov/ITISWebService/services/ITISService/";
	static final String taxonNotFound_ = "No data";

	private SiteThreadITIS() {
		super("ITIS", new Options.WikiSite[] { Options.WikiSite.wikiFrance, Options.WikiSite.wikiCommons });
	}

	@Override
	String getDescription() {
		return "All";
	}

	@Override
	void fillWithManagedSites(HashMap<SiteThread, String> sites) {
		sites.put(SiteThreadITISSubTaxonList.getMainInstance(), null);
		sites.put(SiteThreadTaxobox.getMainInstance(), "1");
		sites.put(SiteThreadTaxoboxTaxon.getMainInstance(), "1");
		sites.put(SiteThreadTaxoboxEnd.getMainInstance(), "1");
		sites.put(SiteThreadTaxonavigation.getMainInstance(), "1");
		sites.put(SiteThreadTaxonavigationAuthority.getMainInstance(), "1");
		sites.put(SiteThreadTaxoboxSynonyms.getMainInstance(), null);
		sites.put(SiteThreadSN.getMainInstance(), null);
	}

	@Override
	boolean shouldBeStarted() {
		assert getRequest().getOptions().isWikiSiteActivated(Options.WikiSite.wikiFrance) || getRequest().getOptions().isWikiSiteActivated(Options.WikiSite.wikiCommons);
		return true;
	}

	@Override
	NonRegressionRequest[] getNonRegressionRequests() {
		return new NonRegressionRequest[] {
				new NonRegressionRequest("Panthera leo",
						"WFrance:* {{ITIS|183803|''Panthera leo''  (Linnaeus, 1758)|consulté le=10 mars 2012 }}\n" +
						"Commons:* {{ITIS|183803|Panthera leo|(Linnaeus, 1758) }}\n" +
						"WFrance:{{Taxobox début | animal | ''Panthera leo'' | | | classification=ITIS }}\n" +
						"{{Taxobox | embranchement | Chordata }}\n" +
						"{{Taxobox | classe | Mammalia }}\n" +
						"{{Taxobox | ordre | Carnivora }}\n" +
						"{{Taxobox | famille | Felidae }}\n" +
						"{{Taxobox | genre | Panthera }}\n" +
						"WFrance:{{Taxobox taxon | animal | espèce | Panthera leo | ([[Carl von Linné|Linnaeus]], [[1758]]){{Bioref|ITIS|10 mars 2012|ref}} }}\n" +
						"Commons:Genus|Panthera|\n" +
						"Species|Panthera leo|\n" +
						"Commons:authority=([[Carl von Linné|Linnaeus]], 1758)}}\n" +
						"WFrance:{{Taxobox synonymes |\n" +
						"WFrance:* ''Felis leo'' <small>Linnaeus, 1758</small>{{Bioref|ITIS|10 mars 2012|ref}} }}\n" +
						"Commons:{{SN\n" +
						"Commons:|{{Syn|Felis leo|Linnaeus, 1758|source=ITIS}}\n" +
						"Commons:}}",
						"http://www.itis.gov/servlet/SingleRpt/SingleRpt?search_topic=TSN&search_value=183803"),
				new NonRegressionRequest("Felis leo",
						"WFrance:* {{ITIS|183804|''Felis leo''  Linnaeus, 1758 (Nom accepté: ''Panthera leo''  (Linnaeus, 1758))|nv|consulté le=10 mars 2012 }}\n" +
						"Commons:* {{ITIS|183804|Felis leo|Linnaeus, 1758 (Accepted name: ''Panthera leo''  (Linnaeus, 1758))|nv }}\n" +
						"WFrance:* {{ITIS|183803|''Panthera leo''  (Linnaeus, 1758)|consulté le=10 mars 2012 }}\n" +
						"Commons:* {{ITIS|183803|Panthera leo|(Linnaeus, 1758) }}\n" +
						"WFrance:{{Taxobox début | animal | ''Panthera leo'' | | | classification=ITIS }}\n" +
						"{{Taxobox | embranchement | Chordata }}\n" +
						"{{Taxobox | classe | Mammalia }}\n" +
						"{{Taxobox | ordre | Carnivora }}\n" +
						"{{Taxobox | famille | Felidae }}\n" +
						"{{Taxobox | genre | Panthera }}\n" +
						"WFrance:{{Taxobox taxon | animal | espèce | Panthera leo | ([[Carl von Linné|Linnaeus]], [[1758]]){{Bioref|ITIS|10 mars 2012|ref}} }}\n" +
						"Commons:Genus|Panthera|\n" +
						"Species|Panthera leo|\n" +
						"Commons:authority=([[Carl von Linné|Linnaeus]], 1758)}}\n" +
						"WFrance:{{Taxobox synonymes |\n" +
						"WFrance:* ''Felis leo'' <small>Linnaeus, 1758</small>{{Bioref|ITIS|10 mars 2012|ref}}\n" +
						"WFrance:* ''Panthera leo'' <small>(Linnaeus, 1758)</small> (préféré par ITIS){{Bioref|ITIS|10 mars 2012|ref}} }}\n" +
						"Commons:{{SN\n" +
						"Commons:|{{Syn|Felis leo|Linnaeus, 1758|source=ITIS}}\n" +
						"Commons:|{{Syn|Panthera leo|(Linnaeus, 1758)|preferredBy=ITIS}}\n" +
						"Commons:}}",
						"http://www.itis.gov/servlet/SingleRpt/SingleRpt?search_topic=TSN&search_value=183803"),
				new NonRegressionRequest("Panthera",
						"WFrance:* {{ITIS|183787|''Panthera''  Oken, 1816|consulté le=10 mars 2012 }}\n" +
						"Commons:* {{ITIS|183787|Panthera|Oken, 1816 }}\n" +
						"WFrance:{{Taxobox début | animal | ''Panthera'' | | | classification=ITIS }}\n" +
						"{{Taxobox | embranchement | Chordata }}\n" +
						"{{Taxobox | classe | Mammalia }}\n" +
						"{{Taxobox | ordre | Carnivora }}\n" +
						"{{Taxobox | famille | Felidae }}\n" +
						"WFrance:{{Taxobox taxon | animal | genre | Panthera | {{auteur|[[Oken]]}}, [[1816]]{{Bioref|ITIS|10 mars 2012|ref}} }}\n" +
						"Commons:Genus|Panthera|\n" +
						"Commons:authority=Oken, 1816}}\n" +
						"WFrance:Selon {{Bioref|ITIS|10 mars 2012}} :\n" +
						"* ''[[Panthera tigris]]'' (Linnaeus, 1758)\n" +
						"* ''[[Panthera leo]]'' (Linnaeus, 1758)\n" +
						"\n" +
						"Commons:* {{Species|P|anthera|tigris|leo|source=ITIS|accessdate=2012-03-10}}",
						"http://www.itis.gov/servlet/SingleRpt/SingleRpt?search_topic=TSN&search_value=183787"),
				new NonRegressionRequest("Zyxwvut zyxwvut", null, null),
				};
	}

	/** The text of the first element after pos, or null */
	String value(CharSequence xml, int pos, String element) {
		// Every element of the answers carries the "ax21:" prefix; the two-argument value of
		// SiteThreadChecklist calls this method, so it gets the prefix as well.
		return super.value(xml, pos, "ax21:" + element);
	}

	String request(String function, String parameter, String logToken) {
		// Every call is a GET of the service URL followed by the function name and one query
		// parameter, as getAcceptedNamesFromTSN?tsn=183804.
		return doHTTPRequest(serviceUrl_ + function + "?" + parameter, "GET", null, null, true, 50, logToken, false, "UTF-8");
	}

	@Override
	void doRequest(String searchedTaxonName) {
		try {
			doRequest2(searchedTaxonName);
		} finally {
			closeHTTPClient();
		}
	}

	void doRequest2(String searchedTaxonName) {
		// Spaces are percent-encoded, so "Felis leo" is sent as srchKey=Felis%20leo.
		String response = request("searchByScientificName", "srchKey=" + searchedTaxonName.replace(" ", "%20"), "search");
		if (response == null) {
			return;
		}
		String tsn = null;
		String author = "";
		StringBuilder nameSB = new StringBuilder();
		for (int pos = 0; pos >= 0;) {
			// The opening tag is searched without its '>' so that tags with attributes match too;
			// the first entry whose combinedName equals the searched name, ignoring case, gives
			// the TSN and author.
			pos = extract(response, pos, "<ax21:scientificNames", EXTRACT.WITHOUT, "</ax21:scientificNames>", EXTRACT.WITHOUT, nameSB, DISPLAY_ERROR_TYPE.NO_DISPLAY);
			if (pos >= 0 && searchedTaxonName.equalsIgnoreCase(value(nameSB, 0, "combinedName"))) {
				tsn = value(nameSB, 0, "tsn");
				author = value(nameSB, 0, "author");
				break;
			}
		}
		if (tsn == null) {
			displayFinalError(taxonNotFound_);
			return;
		}
		// The searched taxon keeps the searched spelling and the author of the matching entry, or
		// an empty author when the entry has none.
		Taxon searchedTaxon = new Taxon(searchedTaxonName, author == null ? "" : author, null);

		// A synonym: its accepted name
		response = request("getAcceptedNamesFromTSN", "tsn=" + tsn, "accepted");
		if (response == null) {
			return;
		}
		String acceptedTsn = value(response, 0, "acceptedTsn");
		// A missing acceptedTsn, or one equal to the TSN, means the name is accepted. Otherwise
		// the searched taxon is marked invalid with its own TSN, and the rest of the request
		// follows the accepted TSN, as 183804 becomes 183803.
		boolean isSynonym = acceptedTsn != null && !acceptedTsn.equals(tsn);
		if (isSynonym) {
			searchedTaxon.setValid(false);
			searchedTaxon.setData(Taxon.DATA_KEY.ID, tsn);
			tsn = acceptedTsn;
		}

		// The classification down to the taxon, and its children
		response = request("getFullHierarchyFromTSN", "tsn=" + tsn, "hierarchy");
		if (response == null) {
			return;
		}
		TaxonList hierarchy = new TaxonList();
		TaxonList subTaxa = new TaxonList();
		Taxon foundTaxon = null;
		StringBuilder itemSB = new StringBuilder();
		// Items up to and including the one whose TSN is the taxon's form the hierarchy; after it,
		// only items whose parentTsn is that TSN are kept, as sub-taxa.
		for (int pos = 0; pos >= 0;) {
			pos = extract(response, pos, "<ax21:hierarchyList", EXTRACT.WITHOUT, "</ax21:hierarchyList>", EXTRACT.WITHOUT, itemSB, DISPLAY_ERROR_TYPE.NO_DISPLAY);
			if (pos < 0) {
				break;
			}
			String name = value(itemSB, 0, "taxonName");
			String itemTsn = value(itemSB, 0, "tsn");
			// Items lacking a name or a TSN are skipped without ending the loop.
			if (name == null || itemTsn == null) {
				continue;
			}
			String itemAuthor = value(itemSB, 0, "author");
			// A missing author becomes "", and a rank name not known to the ITIS rank table
			// becomes Unranked.
			Taxon taxon = new Taxon(name, itemAuthor == null ? "" : itemAuthor, TaxonRank.fromITISRank(value(itemSB, 0, "rankName"), TaxonRank.Unranked));
			taxon.setData(Taxon.DATA_KEY.ID, itemTsn);
			if (foundTaxon == null) {
				hierarchy.add(taxon);
				if (itemTsn.equals(tsn)) {
					foundTaxon = taxon;
				}
			} else if (tsn.equals(value(itemSB, 0, "parentTsn"))) {
				subTaxa.add(taxon);
			}
		}
		if (foundTaxon == null) {
			displayFinalError("Received hierarchy without the taxon " + tsn);
			return;
		}
		// The searched taxon was built without a rank; it gets one here from its name, with the
		// found taxon's rank passed in.
		searchedTaxon.detectRankFromTaxonName(foundTaxon.getRank(), null);
		TaxonList.TAXOBOX_REGNUS regnus = hierarchy.determineTaxoboxRegnus();
		// A searched type that the regnus does not match stops the request after the error, before
		// any reference is written.
		if (!isOfTheSearchedType(regnus)) {
			return;
		}

		displayFinalURL("http://www.itis.gov/servlet/SingleRpt/SingleRpt?search_topic=TSN&search_value=" + tsn);
		// A searched taxon that is still valid gives a single reference; an invalid one is written
		// first, with the accepted name noted.
		displayReferences("ITIS", searchedTaxon.isValid() ? null : searchedTaxon, foundTaxon);
		displayTaxobox(hierarchy, foundTaxon, regnus);
		displaySubTaxa(SiteThreadITISSubTaxonList.getMainInstance(), "ITIS", subTaxa, foundTaxon, regnus);
		displaySynonyms(tsn, searchedTaxon, foundTaxon);
	}

	/** The taxobox (the angiosperms' is left to NCBI), Taxonavigation and authority, below the specialised sources */
	void displayTaxobox(TaxonList hierarchy, Taxon foundTaxon, TaxonList.TAXOBOX_REGNUS regnus) {
		// When Magnoliopsida or Liliopsida is in the hierarchy, the two taxobox parts are skipped,
		// but Taxonavigation and authority still go to Commons.
		boolean isAngiosperm = hierarchy.findTaxonByName("Magnoliopsida", false) != null || hierarchy.findTaxonByName("Liliopsida", false) != null;
		// The taxon line and the authority fall to 0 instead of this priority when the found taxon
		// has no author.
		int priority = 1;
		if (!isAngiosperm && (isNonRegression() || getRequest().getOptions().isSiteThreadActivated(SiteThreadTaxobox.getMainInstance()))) {
			displayFinalResult(Options.WikiSite.wikiFrance, SiteThreadTaxobox.getMainInstance().getResultPriority(),
					TaxonListUtils.toWikiFranceTaxoboxDebut(hierarchy, regnus, foundTaxon, "ITIS"), false, priority);
			getRequest().enableTaxoboxFin();
		}
		if (!isAngiosperm && (isNonRegression() || getRequest().getOptions().isSiteThreadActivated(SiteThreadTaxoboxTaxon.getMainInstance()))) {
			displayFinalResult(Options.WikiSite.wikiFrance, SiteThreadTaxoboxTaxon.getMainInstance().getResultPriority(),
					TaxonListUtils.toWikiFranceTaxoboxTaxon(hierarchy, "ITIS", getRequest().getOptions(), regnus, foundTaxon), false,
					foundTaxon.hasAuthor() ? priority : 0);
			// In the Panthera leo example the taxon line ends with a Bioref ref after the author,
			// which is why the notes section depends on the taxon having an author.
			getRequest().enableNotesEtReferences(foundTaxon.hasAuthor());
			getRequest().enableTaxoboxFin();
		}
		if (isNonRegression() || getRequest().getOptions().isSiteThreadActivated(SiteThreadTaxonavigation.getMainInstance())) {
			// A subspecies alone: its Genus and Species lines are written from its name
			TaxonList taxonavigation = hierarchy;
			if (foundTaxon.getRank() == TaxonRank.Subspecies) {
				taxonavigation = new TaxonList();
				taxonavigation.add(foundTaxon);
			}
			displayFinalResult(Options.WikiSite.wikiCommons, SiteThreadTaxonavigation.getMainInstance().getResultPriority(),
					TaxonListUtils.toWikiCommonsTaxonavigation(taxonavigation, null), false, priority);
		}
		if (isNonRegression() || getRequest().getOptions().isSiteThreadActivated(SiteThreadTaxonavigationAuthority.getMainInstance())) {
			// The authority line closes the Taxonavigation template, hence the trailing "}}".
			displayFinalResult(Options.WikiSite.wikiCommons, SiteThreadTaxonavigationAuthority.getMainInstance().getResultPriority(),
					"authority=" + AuthorUtils.decorateAuthorTaxonavigationCommons(foundTaxon.getAuthor()) + "}}", false, foundTaxon.hasAuthor() ? priority : 0);
		}
	}

	void displaySynonyms(String tsn, Taxon searchedTaxon, Taxon foundTaxon) {
		// Runs only for non-regression tests, or when the French synonym box or the Commons SN
		// list is activated, because it costs one more request.
		if (!isNonRegression() && !getRequest().getOptions().isSiteThreadActivated(SiteThreadTaxoboxSynonyms.getMainInstance())
				&& !getRequest().getOptions().isSiteThreadActivated(SiteThreadSN.getMainInstance())) {
			return;
		}
		String response = request("getSynonymNamesFromTSN", "tsn=" + tsn, "synonyms");
		if (response == null) {
			return;
		}
		TaxonList synonyms = new TaxonList();
		StringBuilder synonymSB = new StringBuilder();
		for (int pos = 0; pos >= 0;) {
			pos = extract(response, pos, "<ax21:synonyms", EXTRACT.WITHOUT, "</ax21:synonyms>", EXTRACT.WITHOUT, synonymSB, DISPLAY_ERROR_TYPE.NO_DISPLAY);
			// A failed extract ends the loop; an entry without sciName is skipped.
			String name = pos < 0 ? null : value(synonymSB, 0, "sciName");
			if (name != null) {
				String author = value(synonymSB, 0, "author");
				// Each synonym is marked invalid and gets its rank from its name, with the found
				// taxon's rank passed in.
				Taxon synonym = new Taxon(name, author == null ? "" : author, null);
				synonym.detectRankFromTaxonName(foundTaxon.getRank(), null);
				synonym.setValid(false);
				synonyms.add(synonym);
			}
		}
		// With no synonym in the answer nothing is written, even when the searched name was itself
		// a synonym.
		if (synonyms.isEmpty()) {
			return;
		}
		// When the search came through a synonym, the accepted taxon joins the list so that both
		// outputs show it as the name preferred by ITIS, as in the Felis leo example.
		if (!searchedTaxon.isValid()) {
			synonyms.add(foundTaxon);
		}
		// sort returns a new sorted list, which replaces the unsorted one before both outputs are
		// built.
		synonyms = synonyms.sort(false, new TaxonListUtils.SynonymTaxonComparator());
		displayFinalSynonyms(Options.WikiSite.wikiFrance, SiteThreadTaxoboxSynonyms.getMainInstance().getResultPriority(),
				TaxonListUtils.toWikiFranceTaxoboxSynonymes(synonyms, "ITIS", "ITIS", getRequest().getOptions()));
		displayFinalSynonyms(Options.WikiSite.wikiCommons, SiteThreadSN.getMainInstance().getResultPriority(), TaxonListUtils.toWikiCommonsSN(synonyms, "ITIS"));
	}

	@Override
	public Object clone() throws CloneNotSupportedException {
		// A fresh instance receives this one's state through copyToClone.
		SiteThread siteThread = new SiteThreadITIS();
		siteThread.copyToClone(this);
		return siteThread;
	}

	/**
	 * Single instance built when the class loads and returned by getMainInstance.
	 */
	private static SiteThread mainInstance_ = new SiteThreadITIS();

	public static SiteThread getMainInstance() {
		return mainInstance_;
	}
}
