/*
 * Searches GRIN Taxonomy for a plant genus or family and writes the reference lines, the synonyms
 * and the list of species or genera read from the returned HTML page. One class serves both
 * levels, and genre() selects the search form, the page, the templates and the rank throughout.
 * doRequest reads the page heading for the name and author and the canonical link for the id. It
 * treats the page as reached through a synonym when its name differs from the searched one. The
 * synonym and sub-taxon parts run only when their outputs are activated, or during non-regression
 * runs.
 */
package fr.valmedor;

import java.util.HashMap;

/**
 * GRIN Taxonomy for a genus or a family: the search form, then the page of the
 * genus or family with its synonyms and its species or genera.
 */
public class SiteThreadGRINGenreOrFamille extends SiteThreadGRINCommon {

	public enum TAXON_LEVEL {
		Genre, Famille,
	}

	/**
	 * Set once at construction; every choice between genus and family goes through genre().
	 */
	final private TAXON_LEVEL taxonLevel_;

	private SiteThreadGRINGenreOrFamille(final TAXON_LEVEL taxonLevel) {
		super(taxonLevel == TAXON_LEVEL.Genre ? "GRIN genus" : "GRIN family", new Options.WikiSite[] { Options.WikiSite.wikiFrance, Options.WikiSite.wikiCommons });
		taxonLevel_ = taxonLevel;
	}

	boolean genre() {
		return taxonLevel_ == TAXON_LEVEL.Genre;
	}

	@Override
	String getDescription() {
		return genre() ? "Plant genus" : "Plant family";
	}

	@Override
	void fillWithManagedSites(HashMap<SiteThread, String> sites) {
		sites.put(SiteThreadGRINSubTaxonList.getMainInstance(), null);
		sites.put(SiteThreadTaxoboxSynonyms.getMainInstance(), null);
		sites.put(SiteThreadSN.getMainInstance(), null);
	}

	@Override
	boolean shouldBeStarted() {
		assert getRequest().getOptions().isWikiSiteActivated(Options.WikiSite.wikiFrance) || getRequest().getOptions().isWikiSiteActivated(Options.WikiSite.wikiCommons);
		if (getSearchedType() != null && getSearchedType() != TYPE.PLANT) {
			return false;
		}
		if (getSearchedRank() != null && getSearchedRank() != (genre() ? Rank.Genus : Rank.Family)) {
			return false;
		}
		// A genus instance takes single words not ending in "aceae", and a family instance only
		// single words ending in it: for "Rosaceae" the test is true != false, so only the family
		// instance runs.
		return getSearchedTaxon().indexOf(" ") < 0 && getSearchedTaxon().endsWith("aceae") != genre();
	}

	@Override
	NonRegressionRequest[] getNonRegressionRequests() {
		return genre() ? new NonRegressionRequest[] {
				new NonRegressionRequest("Hulthemia",
						"WFrance:* {{GRIN genre|10553|''Rosa''  L. (Syn. de ''Hulthemia'')|consulté le=10 mars 2012 }}\n" +
						"Commons:* {{GRIN genus|10553|Rosa|L. (Syn. of ''Hulthemia'') }}\n" +
						"WFrance:{{Taxobox synonymes |\n" +
						"WFrance:* ''Hulthemia'' <small>Dumort.</small>{{Bioref|GRIN genre|10 mars 2012|ref}}\n" +
						"WFrance:* genre ''Rosa'' <small>L.</small> (préféré par GRIN){{Bioref|GRIN genre|10 mars 2012|ref}} }}\n" +
						"Commons:{{SN\n" +
						"Commons:|{{Syn|Hulthemia|Dumort.|source=GRIN}}\n" +
						"Commons:|{{Syn|Rosa|L.|preferredBy=GRIN}}\n" +
						"Commons:}}\n" +
						"WFrance:Selon {{Bioref|GRIN genre|10 mars 2012}} :\n" +
						"* ''[[Rosa canina]]'' L.\n" +
						"* ''[[Rosa gallica]]'' L.\n" +
						"\n" +
						"Commons:* {{Species|R|osa|canina|gallica|source=GRIN|accessdate=2012-03-10}}",
						"https://npgsweb.ars-grin.gov/gringlobal/taxon/taxonomygenus.aspx?id=10553"),
				new NonRegressionRequest("Zyxwvut", null, null),
				} : new NonRegressionRequest[] {
				new NonRegressionRequest("Rosaceae",
						"WFrance:* {{GRIN famille|970|Rosaceae  Juss.|consulté le=10 mars 2012 }}\n" +
						"Commons:* {{GRIN family|970|Rosaceae|Juss. }}\n" +
						"WFrance:Selon {{Bioref|GRIN famille|10 mars 2012}} :\n" +
						"* genre ''[[Rosa]]'' L.\n" +
						"* genre ''[[Prunus]]'' L.\n" +
						"\n" +
						"Commons:* {{Genera|Rosa|Prunus|source=GRIN|accessdate=2012-03-10}}",
						"https://npgsweb.ars-grin.gov/gringlobal/taxon/taxonomyfamily.aspx?id=970"),
				new NonRegressionRequest("Zyxwvutaceae", null, null),
				};
	}

	@Override
	void doRequest(String searchedTaxonName) {
		String response = requestSimpleSearchTaxon(searchedTaxonName, genre() ? "genussearch" : "familysearch");
		if (response == null) {
			return;
		}
		// The same page path is used to find the id in the canonical link and to build the
		// displayed URL.
		String page = genre() ? "taxonomygenus.aspx?id=" : "taxonomyfamily.aspx?id=";
		StringBuilder h1SB = new StringBuilder();
		// Without the heading or the canonical link nothing is written; unlike the later extracts,
		// these two keep extract's default error display.
		if (extract(response, 0, "<h1 style=\"font-size: 150%\">", EXTRACT.WITHOUT, "</h1>", EXTRACT.WITHOUT, h1SB) < 0) {
			return;
		}
		StringBuilder idSB = new StringBuilder();
		if (extract(response, 0, "<link rel=\"canonical\" href=\"https://npgsweb.ars-grin.gov/gringlobal/taxon/" + page, EXTRACT.WITHOUT, "\"", EXTRACT.WITHOUT, idSB) < 0) {
			return;
		}
		String id = idSB.toString().trim();
		// The heading holds the italic name, then the author: the text before "</i>" gives the
		// name, with a leading "Genus " or "Family " removed, and the text from it on gives the
		// author; with no "</i>" the whole heading is the name and the author is empty.
		int pos = h1SB.indexOf("</i>");
		Taxon foundTaxon = new Taxon(cleanStringFromHTML(pos < 0 ? h1SB.toString() : h1SB.substring(0, pos)).replaceAll("^(Genus|Family) ", "").trim(),
				pos < 0 ? "" : cleanStringFromHTML(h1SB.substring(pos)).trim(), genre() ? TaxonRank.Genus : TaxonRank.Family);
		// The search can land on the accepted taxon of a synonym, as "Hulthemia" leading to the
		// page of "Rosa"; the searched name is then added as a synonym note to both reference
		// lines.
		boolean foundSyn = !foundTaxon.correspondToSeachedTaxonName(searchedTaxonName);
		String synFr = foundSyn ? OTHER_SYNNAME_FR + searchedTaxonName + OTHER_SYNNAME_END : "";
		String synCommons = foundSyn ? OTHER_SYNNAME_EN + searchedTaxonName + OTHER_SYNNAME_END : "";
		displayFinalURL("https://npgsweb.ars-grin.gov/gringlobal/taxon/" + page + id);
		displayFinalResult(Options.WikiSite.wikiFrance, "* {{GRIN " + (genre() ? "genre" : "famille") + "|" + id + "|" + foundTaxon.getNameInItalicIfNeeded()
				+ foundTaxon.getAuthorPrefixedBySpaces() + synFr + consultele() + " }}", true);
		displayFinalResult(Options.WikiSite.wikiCommons, "* {{GRIN " + (genre() ? "genus" : "family") + "|" + id + "|" + foundTaxon.getName() + "|" + foundTaxon.getAuthor()
				+ synCommons + " }}", true);
		if (isNonRegression() || getRequest().getOptions().isSiteThreadActivated(SiteThreadTaxoboxSynonyms.getMainInstance())
				|| getRequest().getOptions().isSiteThreadActivated(SiteThreadSN.getMainInstance())) {
			// Genus and family pages go through different synonym extractors; the last argument is
			// the source label, "GRIN genre" or "GRIN famille".
			displaySynonyms(genre() ? extractSynonymsForGenus(response) : extractSynonymsForFamily(response), foundTaxon, foundSyn,
					genre() ? "GRIN genre" : "GRIN famille");
		}
		displaySubTaxa(response, foundTaxon);
	}

	/** The species of a genus or the genera of a family: <li><a href='...'><i>Name</i></a> Author</li> */
	void displaySubTaxa(String response, Taxon foundTaxon) {
		if (!isNonRegression() && !getRequest().getOptions().isSiteThreadActivated(SiteThreadGRINSubTaxonList.getMainInstance())) {
			return;
		}
		StringBuilder listSB = new StringBuilder();
		// The list is the text between the heading for species or genera and the next "</div>"; a
		// page without that heading writes no list.
		if (extract(response, 0, genre() ? "<h1>Species in genus:</h1>" : "<h1>Genera in family:</h1>", EXTRACT.WITHOUT, "</div>", EXTRACT.WITHOUT, listSB,
				DISPLAY_ERROR_TYPE.NO_DISPLAY) < 0) {
			return;
		}
		TaxonList subTaxa = new TaxonList();
		StringBuilder liSB = new StringBuilder();
		for (int pos = 0; pos >= 0;) {
			pos = extract(listSB, pos, "<li>", EXTRACT.WITHOUT, "</li>", EXTRACT.WITHOUT, liSB, DISPLAY_ERROR_TYPE.NO_DISPLAY);
			// Each <li> is split at "</a>": the link text before it is the name, and the rest is
			// the author; an item without "</a>", or starting with it, is skipped.
			int end = liSB.indexOf("</a>");
			if (pos >= 0 && end > 0) {
				subTaxa.add(new Taxon(cleanStringFromHTML(liSB.substring(0, end)).trim(), cleanStringFromHTML(liSB.substring(end)).trim(),
						genre() ? TaxonRank.Species : TaxonRank.Genus));
			}
		}
		if (subTaxa.isEmpty()) {
			return;
		}
		StringBuilder separatorSB = new StringBuilder();
		// Italics are forced for every entry of the French list, while the Commons list is shaped
		// by the found taxon's rank.
		displayFinalResult(Options.WikiSite.wikiFrance, SiteThreadGRINSubTaxonList.getMainInstance().getResultPriority(),
				TaxonListUtils.toWikiFranceTaxonList(subTaxa, genre() ? "GRIN genre" : "GRIN famille", TaxonList.ItalicUsage.ItalicAlways, getRequest().getOptions(),
						separatorSB), false);
		displayFinalResult(Options.WikiSite.wikiCommons, SiteThreadGRINSubTaxonList.getMainInstance().getResultPriority(),
				TaxonListUtils.toWikiCommonsTaxonList(subTaxa, "GRIN", getRequest().getOptions(), foundTaxon.getRank(), null), false);
		getRequest().enableNotesEtReferences();
		// Enables the notes section and hands the request the separator filled by
		// toWikiFranceTaxonList.
		getRequest().enableSubTaxaSeparator(separatorSB);
	}

	@Override
	public Object clone() throws CloneNotSupportedException {
		SiteThread clone = new SiteThreadGRINGenreOrFamille(taxonLevel_);
		clone.copyToClone(this);
		return clone;
	}

	/**
	 * One shared instance for each level; clone keeps the level of the instance it copies.
	 */
	private static SiteThread mainInstanceGenre_ = new SiteThreadGRINGenreOrFamille(TAXON_LEVEL.Genre);
	private static SiteThread mainInstanceFamille_ = new SiteThreadGRINGenreOrFamille(TAXON_LEVEL.Famille);

	public static SiteThread getMainInstanceGenre() {
		return mainInstanceGenre_;
	}

	public static SiteThread getMainInstanceFamille() {
		return mainInstanceFamille_;
	}
}
