/*
 * Looks a name up in the NCBI taxonomy through the E-utilities: esearch gives the first matching
 * id, and efetch returns its XML record. The record's own fields plus its LineageEx ancestors form
 * a lineage ordered from the root down to the found taxon. From these it writes reference lines
 * for French Wikipedia and Commons, then the taxoboxes, and then, through a further esearch and
 * efetch, the list of direct sub-taxa. The XML is read by plain text searches rather than a
 * parser, so the helpers depend on the order of elements within a record. The HTTP client is
 * closed however the request ends.
 */
package fr.valmedor;

import java.util.HashMap;

/**
 * NCBI Taxonomy, through the E-utilities: the reference, the phylogenetic
 * taxobox from the full lineage, the taxobox of the angiosperms, and the sub-taxa.
 */
public class SiteThreadNCBI extends SiteThreadChecklist {
	/**
	 * Base of every request; the tool name (esearch.fcgi or efetch.fcgi) and its query are
	 * appended to it.
	 */
	static final String eutilsUrl_ = "http://eutils.ncbi.nlm.nih.gov/entrez/eutils/";

	private SiteThreadNCBI() {
		super("NCBI", new Options.WikiSite[] { Options.WikiSite.wikiFrance, Options.WikiSite.wikiCommons });
	}

	@Override
	String getDescription() {
		return "All";
	}

	@Override
	void fillWithManagedSites(HashMap<SiteThread, String> sites) {
		// Registers the sub-site threads whose output this thread writes: the sub-taxon list and
		// the phylogenetic taxobox map to null, and the three taxobox outputs map to "1".
		sites.put(SiteThreadNCBISubTaxonList.getMainInstance(), null);
		sites.put(SiteThreadNCBITaxobox.getMainInstance(), null);
		sites.put(SiteThreadTaxobox.getMainInstance(), "1");
		sites.put(SiteThreadTaxoboxTaxon.getMainInstance(), "1");
		sites.put(SiteThreadTaxoboxEnd.getMainInstance(), "1");
	}

	@Override
	boolean shouldBeStarted() {
		// This only asserts that at least one of its two wikis is on, so the thread always starts;
		// the kingdom of the lineage is filtered later in doRequest2.
		assert getRequest().getOptions().isWikiSiteActivated(Options.WikiSite.wikiFrance) || getRequest().getOptions().isWikiSiteActivated(Options.WikiSite.wikiCommons);
		return true;
	}

	@Override
	NonRegressionRequest[] getNonRegressionRequests() {
		// Each case pairs a searched name with the expected output, with each group of lines
		// prefixed by its wiki, and with the expected URL. The synonym case checks the suffix, and
		// the last name expects no result at all.
		return new NonRegressionRequest[] {
				new NonRegressionRequest("Felis leo",
						"WFrance:* {{NCBI|9689|''Panthera leo'' (Syn. de ''Felis leo'')|consulté le=10 mars 2012 }}\n" +
						"Commons:* {{NCBI|9689|Panthera leo (Syn. of ''Felis leo'') }}\n" +
						"WFrance:{{Taxobox début | animal | ''Panthera leo'' | | | classification=NCBI }}\n" +
						"{{Taxobox | embranchement | Chordata }}\n" +
						"{{Taxobox | classe | Mammalia }}\n" +
						"{{Taxobox | ordre | Carnivora }}\n" +
						"{{Taxobox | famille | Felidae }}\n" +
						"{{Taxobox | genre | Panthera }}",
						"http://www.ncbi.nlm.nih.gov/Taxonomy/Browser/wwwtax.cgi?id=9689"),
				new NonRegressionRequest("Panthera",
						"WFrance:* {{NCBI|9688|''Panthera''|consulté le=10 mars 2012 }}\n" +
						"Commons:* {{NCBI|9688|Panthera }}\n" +
						"WFrance:{{Taxobox début | animal | ''Panthera'' | | | classification=NCBI }}\n" +
						"{{Taxobox | embranchement | Chordata }}\n" +
						"{{Taxobox | classe | Mammalia }}\n" +
						"{{Taxobox | ordre | Carnivora }}\n" +
						"{{Taxobox | famille | Felidae }}\n" +
						"WFrance:Selon {{Bioref|NCBI|10 mars 2012}} :\n" +
						"* ''[[Panthera tigris]]''\n" +
						"* ''[[Panthera leo]]''\n" +
						"\n" +
						"Commons:* {{Species|P|anthera|tigris|leo|source=NCBI|accessdate=2012-03-10}}",
						"http://www.ncbi.nlm.nih.gov/Taxonomy/Browser/wwwtax.cgi?id=9688"),
				new NonRegressionRequest("Rosaceae",
						"WFrance:* {{NCBI|3745|Rosaceae|consulté le=10 mars 2012 }}\n" +
						"Commons:* {{NCBI|3745|Rosaceae }}\n" +
						"WFrance:{{Taxobox début | végétal | ''Rosaceae'' | | | classification=NCBI }}\n" +
						"{{Taxobox | classe | Magnoliopsida }}\n" +
						"{{Taxobox | ordre | Rosales }}\n" +
						"WFrance:{{Taxobox début | végétal | ''Rosaceae'' | | | classification=NCBI }}\n" +
						"{{Taxobox | classe | Magnoliopsida }}\n" +
						"{{Taxobox | ordre | Rosales }}\n" +
						"WFrance:{{Taxobox taxon | végétal | famille | Rosaceae | }}\n" +
						"WFrance:Selon {{Bioref|NCBI|10 mars 2012}} :\n" +
						"* genre ''[[Rosa]]''\n" +
						"* genre ''[[Prunus]]''\n" +
						"\n" +
						"Commons:* {{Genera|Rosa|Prunus|source=NCBI|accessdate=2012-03-10}}",
						"http://www.ncbi.nlm.nih.gov/Taxonomy/Browser/wwwtax.cgi?id=3745"),
				new NonRegressionRequest("Zyxwvut zyxwvut", null, null),
				};
	}

	/** A taxon made of the first ScientificName, Rank and TaxId of the text */
	Taxon taxon(CharSequence xml) {
		// value reads the first occurrence of each tag anywhere in the text, so callers must pass
		// text that starts at the wanted record. A missing ScientificName yields null, and the
		// rank goes through fromITISRank with Unranked as the fallback.
		String name = value(xml, 0, "ScientificName");
		if (name == null) {
			return null;
		}
		Taxon taxon = new Taxon(name, "", TaxonRank.fromITISRank(value(xml, 0, "Rank"), TaxonRank.Unranked));
		taxon.setData(Taxon.DATA_KEY.ID, value(xml, 0, "TaxId"));
		return taxon;
	}

	/** The records of an efetch answer: the top level Taxon elements, their own fields before their LineageEx */
	TaxonList records(String xml) {
		TaxonList taxonList = new TaxonList();
		int depth = 0;
		// Tracks nesting through every "Taxon>" match: a closing tag lowers the depth, an opening
		// one raises it, and only openings at depth 0 start a record. For
		// "<Taxon>…<LineageEx><Taxon>…</Taxon></LineageEx></Taxon>", depth goes 0→1 (a record),
		// then 1→2 (a skipped ancestor), then back to 1 and 0. Starting only from matches above 0
		// keeps charAt(pos - 1) in range.
		for (int pos = xml.indexOf("Taxon>"); pos > 0; pos = xml.indexOf("Taxon>", pos + 1)) {
			if (xml.charAt(pos - 1) == '/') {
				depth--;
			} else if (xml.charAt(pos - 1) == '<' && depth++ == 0) {
				// The substring starts at this record's opening tag, so taxon reads the record's
				// own fields, which come before its LineageEx.
				Taxon taxon = taxon(xml.substring(pos));
				if (taxon != null) {
					taxonList.add(taxon);
				}
			}
		}
		return taxonList;
	}

	@Override
	void doRequest(String searchedTaxonName) {
		// The finally closes the HTTP client however doRequest2 ends, including an early return or
		// an exception.
		try {
			doRequest2(searchedTaxonName);
		} finally {
			closeHTTPClient();
		}
	}

	void doRequest2(String searchedTaxonName) {
		// Spaces become '+' for the query; a null response ends the request without any further
		// message here.
		String response = doHTTPRequest(eutilsUrl_ + "esearch.fcgi?db=taxonomy&term=" + searchedTaxonName.replace(' ', '+'), "GET", null, null, true, 10, "search",
				false, "UTF-8");
		if (response == null) {
			return;
		}
		// When several names match, only the first id of the search answer is used.
		String id = value(response, 0, "Id");
		if (id == null) {
			displayFinalError("No data");
			return;
		}
		response = doHTTPRequest(eutilsUrl_ + "efetch.fcgi?db=taxonomy&id=" + id, "GET", null, null, true, 20, "taxon", false, "UTF-8");
		if (response == null) {
			return;
		}
		// Only one id is fetched, so the first top-level record is the found taxon.
		TaxonList records = records(response);
		if (records.isEmpty()) {
			displayFinalError("Received no taxon record");
			return;
		}
		Taxon foundTaxon = records.get(0);
		// The lineage, from the root down, then the taxon itself
		TaxonList lineage = new TaxonList();
		StringBuilder lineageSB = new StringBuilder();
		// This takes the first LineageEx in the answer, which belongs to the single fetched
		// record.
		extract(response, 0, "<LineageEx>", EXTRACT.WITHOUT, "</LineageEx>", EXTRACT.WITHOUT, lineageSB, DISPLAY_ERROR_TYPE.NO_DISPLAY);
		StringBuilder taxonSB = new StringBuilder();
		// extract returns a negative position once no further <Taxon> block follows, which ends
		// the loop. The test on pos keeps whatever taxonSB holds after a failed extract from being
		// parsed, and ancestors without a ScientificName are skipped.
		for (int pos = 0; pos >= 0;) {
			pos = extract(lineageSB, pos, "<Taxon>", EXTRACT.WITHOUT, "</Taxon>", EXTRACT.WITHOUT, taxonSB, DISPLAY_ERROR_TYPE.NO_DISPLAY);
			Taxon taxon = pos < 0 ? null : taxon(taxonSB);
			if (taxon != null) {
				lineage.add(taxon);
			}
		}
		// The found taxon is appended last, so the lineage reads root first and ends with it, as
		// determineTaxoboxRegnus and the taxobox writers receive it.
		lineage.add(foundTaxon);
		TaxonList.TAXOBOX_REGNUS regnus = lineage.determineTaxoboxRegnus();
		// A lineage outside the searched type stops the request before anything is displayed.
		if (!isOfTheSearchedType(regnus)) {
			return;
		}

		String synFr = "";
		String synCommons = "";
		// When the found name differs from the searched one, such as "Felis leo" resolving to
		// Panthera leo in the first test, both reference lines get a suffix naming the searched
		// name in that wiki's language.
		if (!foundTaxon.correspondToSeachedTaxonName(searchedTaxonName)) {
			synFr = OTHER_SYNNAME_FR + searchedTaxonName + OTHER_SYNNAME_END;
			synCommons = OTHER_SYNNAME_EN + searchedTaxonName + OTHER_SYNNAME_END;
		}
		displayFinalURL("http://www.ncbi.nlm.nih.gov/Taxonomy/Browser/wwwtax.cgi?id=" + id);
		// The French line italicises the name where needed and adds the consultation marker; the
		// Commons line keeps the plain name.
		displayFinalResult(Options.WikiSite.wikiFrance, "* {{NCBI|" + id + "|" + foundTaxon.getNameInItalicIfNeeded() + synFr + consultele() + " }}", true);
		displayFinalResult(Options.WikiSite.wikiCommons, "* {{NCBI|" + id + "|" + foundTaxon.getName() + synCommons + " }}", true);
		// Taxoboxes are written before the sub-taxa, which need another pair of requests.
		displayTaxoboxes(lineage, foundTaxon, regnus);
		displaySubTaxa(foundTaxon, regnus);
	}

	/** The phylogenetic taxobox from the full lineage, and the taxobox of the angiosperms from the ranked taxa */
	void displayTaxoboxes(TaxonList lineage, Taxon foundTaxon, TaxonList.TAXOBOX_REGNUS regnus) {
		// The phylogenetic taxobox uses the whole lineage, unranked clades included. It is written
		// in non-regression runs or when its option is on, and skipped for a non-plant kingdom
		// when the options restrict it to botany.
		if ((isNonRegression() || getRequest().getOptions().isSiteThreadActivated(SiteThreadNCBITaxobox.getMainInstance()))
				&& (!getRequest().getOptions().getRestrictTaxoboxPhyloToBotanic() || regnus == TaxonList.TAXOBOX_REGNUS.végétal)) {
			displayFinalResult(Options.WikiSite.wikiFrance, SiteThreadNCBITaxobox.getMainInstance().getResultPriority(),
					TaxonListUtils.toWikiFranceTaxoboxDebut(lineage, regnus, foundTaxon, "NCBI"), false);
			getRequest().enableTaxoboxFin();
		}
		// The two remaining taxoboxes are written only for angiosperms, recognised by any one of
		// these three names in the lineage.
		if (lineage.findTaxonByName("Magnoliophyta", false) == null && lineage.findTaxonByName("Magnoliopsida", false) == null
				&& lineage.findTaxonByName("Liliopsida", false) == null) {
			return;
		}
		TaxonList rankedLineage = new TaxonList();
		for (Taxon taxon : lineage) {
			// Ancestors without a rank are dropped, but the found taxon stays even when it has no
			// rank, so these taxoboxes always end with it.
			if (taxon == foundTaxon || taxon.getRank() != TaxonRank.Unranked) {
				rankedLineage.add(taxon);
			}
		}
		if (isNonRegression() || getRequest().getOptions().isSiteThreadActivated(SiteThreadTaxobox.getMainInstance())) {
			displayFinalResult(Options.WikiSite.wikiFrance, SiteThreadTaxobox.getMainInstance().getResultPriority(),
					TaxonListUtils.toWikiFranceTaxoboxDebut(rankedLineage, regnus, foundTaxon, "NCBI"), false, 1);
			getRequest().enableTaxoboxFin();
		}
		if (isNonRegression() || getRequest().getOptions().isSiteThreadActivated(SiteThreadTaxoboxTaxon.getMainInstance())) {
			displayFinalResult(Options.WikiSite.wikiFrance, SiteThreadTaxoboxTaxon.getMainInstance().getResultPriority(),
					TaxonListUtils.toWikiFranceTaxoboxTaxon(rankedLineage, "NCBI", getRequest().getOptions(), regnus, foundTaxon), false,
					foundTaxon.hasAuthor() ? 1 : 0);
			getRequest().enableTaxoboxFin();
		}
	}

	void displaySubTaxa(Taxon foundTaxon, TaxonList.TAXOBOX_REGNUS regnus) {
		// The sub-taxa cost two more requests, which are made only in non-regression runs or when
		// the sub-taxon list option is on.
		if (!isNonRegression() && !getRequest().getOptions().isSiteThreadActivated(SiteThreadNCBISubTaxonList.getMainInstance())) {
			return;
		}
		// The [Next Level] term asks esearch for the direct children of the found name; a null
		// response leaves ids empty and the method returns below.
		String response = doHTTPRequest(eutilsUrl_ + "esearch.fcgi?db=taxonomy&term=" + foundTaxon.getName().replace(' ', '+') + "[Next+Level]", "GET", null, null, true,
				10, "children", false, "UTF-8");
		StringBuilder ids = new StringBuilder();
		StringBuilder idSB = new StringBuilder();
		for (int pos = 0; response != null && pos >= 0;) {
			// Each trimmed id is appended with a comma before all but the first, so ids 12 and 34
			// give "12,34" for a single efetch.
			pos = extract(response, pos, "<Id>", EXTRACT.WITHOUT, "</Id>", EXTRACT.WITHOUT, idSB, DISPLAY_ERROR_TYPE.NO_DISPLAY);
			if (pos >= 0) {
				ids.append(ids.length() == 0 ? "" : ",").append(idSB.toString().trim());
			}
		}
		if (ids.length() == 0) {
			return;
		}
		// All children are fetched in one efetch, and records keeps only their top-level entries,
		// not their ancestors.
		response = doHTTPRequest(eutilsUrl_ + "efetch.fcgi?db=taxonomy&id=" + ids, "GET", null, null, true, 50, "childrenrecords", false, "UTF-8");
		if (response == null) {
			return;
		}
		TaxonList subTaxa = records(response);
		// The list is adjusted by these two TaxonList helpers in this order, then written under
		// the NCBI label for the found taxon's kingdom.
		subTaxa.propagateRankToUnclassifiedAndIncertaeSedis();
		subTaxa.removeUninterestingTaxon();
		displaySubTaxa(SiteThreadNCBISubTaxonList.getMainInstance(), "NCBI", subTaxa, foundTaxon, regnus);
	}

	@Override
	public Object clone() throws CloneNotSupportedException {
		// The private constructor builds a fresh instance, and copyToClone brings over the state
		// of this one.
		SiteThread siteThread = new SiteThreadNCBI();
		siteThread.copyToClone(this);
		return siteThread;
	}

	/**
	 * The shared instance that getMainInstance returns, created when the class loads.
	 */
	private static SiteThread mainInstance_ = new SiteThreadNCBI();

	public static SiteThread getMainInstance() {
		return mainInstance_;
	}
}
