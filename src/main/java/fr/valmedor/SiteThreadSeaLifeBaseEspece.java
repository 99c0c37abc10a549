/*
 * Looks up a species on SeaLifeBase and turns it into a French Wikipedia reference line, a Commons
 * authority line and a French synonyms taxobox. doRequest splits the name into genus and species,
 * POSTs a scientific-name search and reads the species ID from the response. extractSynonyms then
 * fetches that ID's synonyms page and builds a TaxonList from its table rows. The first valid
 * taxon in the list is the one shown. The authority and synonyms outputs are produced only in
 * non-regression mode or when those sites are activated, which matches the sites declared in
 * fillWithManagedSites.
 */
package fr.valmedor;

import java.util.HashMap;

public class SiteThreadSeaLifeBaseEspece extends SiteThread {
	/**
	 * idPrefix_ and idPostfix_ bracket the species ID in the search response, so
	 * "...speciesSummary.php?ID=8635&genusname=..." yields "8635".
	 */
	private static final String idPrefix_ = ";url='../Summary/speciesSummary.php?ID=";
	private static final String idPostfix_ = "&genusname=";

	/**
	 * Page text for a name SeaLifeBase knows but has no species data for; isErrorMessage returns
	 * it as the error to display.
	 */
	private static final String DOES_NOT_HAVE_INFORMATION_ON_THE_SPECIES = "SeaLifeBase currently does not have information on the species";

	/**
	 * Private, so instances come only from mainInstance_ and clone; French Wikipedia is the only
	 * target wiki.
	 */
	private SiteThreadSeaLifeBaseEspece()
			{
		super("SeaLifeBase species", "SeaLife species", new Options.WikiSite[] { Options.WikiSite.wikiFrance
				});
	}

	@Override
	String getDescription() {
		return "Fish species & subspecies";
	}

	/**
	 * This thread also produces results for
	 * - SiteThreadTaxonavigationAuthority (authority line on Commons)
	 * - SiteThreadTaxoboxSynonyms (synonyms taxobox)
	 */
	@Override
	void fillWithManagedSites(HashMap<SiteThread, String> sites) {
		sites.put(SiteThreadTaxonavigationAuthority.getMainInstance(), "2");
		sites.put(SiteThreadTaxoboxSynonyms.getMainInstance(), null);
	}

	@Override
	boolean shouldBeStarted() {

		// A rank that is known but not species means this site cannot answer.
		if (getSearchedRank() != null && getSearchedRank() != Rank.Species) {
			return false;
		}

		// A name without a space cannot be split into genus and species.
		if (getSearchedTaxon().indexOf(" ") < 0) {
			return false;
		}

		if (getSearchedType() != null) {
			// Fungi, arthropods and birds are excluded; any other type, or no type, lets the
			// thread start.
			switch (getSearchedType()) {
			case FUNGI:
			case ARTHROPOD:
			case BIRD:
				return false;
			default:
				return true;
			}
		}
		return true;
	}

	NonRegressionRequest[] getNonRegressionRequests2() {
		return new NonRegressionRequest[] {
				new NonRegressionRequest("Glaucus atlanticus",
						"WFrance:* {{SeaLifeBase espèce|8635|''Glaucus atlanticus''  Forster, 1777|consulté le=10 mars 2012 }}\nCommons:authority=Forster, 1777}}",
						"http://www.sealifebase.org/Summary/speciesSummary.php?ID=8635"),

		};
	}

	@Override
	NonRegressionRequest[] getNonRegressionRequests() {
		// Each case pairs a searched name, the expected output lines prefixed by target wiki, and
		// the final URL. The Comptopallium radula and Liocarcinus holsatus cases search a synonym
		// and expect the valid name followed by "(Syn. de ...)". "Lucien Lucien" expects no result
		// at all.
		return new NonRegressionRequest[] {
				new NonRegressionRequest("Glaucus atlanticus",
						"WFrance:* {{SeaLifeBase espèce|8635|''Glaucus atlanticus''  Forster, 1777|consulté le=10 mars 2012 }}\nCommons:authority=Forster, 1777}}\nWFrance:{{Taxobox synonymes |\nWFrance:* ''Glaucilla atlanticus'' <small>(Forster, 1777)</small>{{Bioref|SeaLifeBase espèce|10 mars 2012|ref}}\nWFrance:* ''Glaucus marinus'' <small>Du Pont, 1777</small>{{Bioref|SeaLifeBase espèce|10 mars 2012|ref}} }}",
						"http://www.sealifebase.org/Summary/speciesSummary.php?ID=8635"),
				new NonRegressionRequest("Decatopecten radula",
						"WFrance:* {{SeaLifeBase espèce|84379|''Decatopecten radula''  (Linnaeus, 1758)|consulté le=10 mars 2012 }}\nCommons:authority=([[Carl von Linné|Linnaeus]], 1758)}}\nWFrance:{{Taxobox synonymes |\nWFrance:* ''Comptopallium pauciplicatum'' <small>Iredale, 1939</small>{{Bioref|SeaLifeBase espèce|10 mars 2012|ref}}\nWFrance:* ''Comptopallium radula griggi'' <small>(Webb, 1957)</small>{{Bioref|SeaLifeBase espèce|10 mars 2012|ref}}\nWFrance:* ''Comptopallium radula'' <small>(Linnaeus, 1758)</small>{{Bioref|SeaLifeBase espèce|10 mars 2012|ref}}\nWFrance:* ''Pecten argenteus'' <small>Reeve, 1853</small>{{Bioref|SeaLifeBase espèce|10 mars 2012|ref}} }}",
						"http://www.sealifebase.org/Summary/speciesSummary.php?ID=84379"),
				new NonRegressionRequest("Comptopallium radula",
						"WFrance:* {{SeaLifeBase espèce|84379|''Decatopecten radula''  (Linnaeus, 1758) (Syn. de ''Comptopallium radula'')|consulté le=10 mars 2012 }}\nCommons:authority=([[Carl von Linné|Linnaeus]], 1758)}}\nWFrance:{{Taxobox synonymes |\nWFrance:* ''Comptopallium pauciplicatum'' <small>Iredale, 1939</small>{{Bioref|SeaLifeBase espèce|10 mars 2012|ref}}\nWFrance:* ''Comptopallium radula griggi'' <small>(Webb, 1957)</small>{{Bioref|SeaLifeBase espèce|10 mars 2012|ref}}\nWFrance:* ''Comptopallium radula'' <small>(Linnaeus, 1758)</small>{{Bioref|SeaLifeBase espèce|10 mars 2012|ref}}\nWFrance:* ''Decatopecten radula'' <small>(Linnaeus, 1758)</small> (préféré par SeaLifeBase espèce){{Bioref|SeaLifeBase espèce|10 mars 2012|ref}}\nWFrance:* ''Pecten argenteus'' <small>Reeve, 1853</small>{{Bioref|SeaLifeBase espèce|10 mars 2012|ref}} }}",
						"http://www.sealifebase.org/Summary/speciesSummary.php?ID=84379"),
				new NonRegressionRequest("Polybius holsatus",
						"WFrance:* {{SeaLifeBase espèce|15253|''Polybius holsatus''  (Fabricius, 1798)|consulté le=10 mars 2012 }}\nCommons:authority=(Fabricius, 1798)}}\nWFrance:{{Taxobox synonymes |\nWFrance:* ''Liocarcinus holsatus'' <small>(Fabricius, 1798)</small>{{Bioref|SeaLifeBase espèce|10 mars 2012|ref}}\nWFrance:* ''Macropipus holsatus'' <small>(Fabricius, 1798)</small>{{Bioref|SeaLifeBase espèce|10 mars 2012|ref}} }}",
						"http://www.sealifebase.org/Summary/speciesSummary.php?ID=15253"),
				new NonRegressionRequest("Liocarcinus holsatus",
						"WFrance:* {{SeaLifeBase espèce|15253|''Polybius holsatus''  (Fabricius, 1798) (Syn. de ''Liocarcinus holsatus'')|consulté le=10 mars 2012 }}\nCommons:authority=(Fabricius, 1798)}}\nWFrance:{{Taxobox synonymes |\nWFrance:* ''Liocarcinus holsatus'' <small>(Fabricius, 1798)</small>{{Bioref|SeaLifeBase espèce|10 mars 2012|ref}}\nWFrance:* ''Macropipus holsatus'' <small>(Fabricius, 1798)</small>{{Bioref|SeaLifeBase espèce|10 mars 2012|ref}}\nWFrance:* ''Polybius holsatus'' <small>(Fabricius, 1798)</small> (préféré par SeaLifeBase espèce){{Bioref|SeaLifeBase espèce|10 mars 2012|ref}} }}",
						"http://www.sealifebase.org/Summary/speciesSummary.php?ID=15253"),
				new NonRegressionRequest("Leptolalax tuberosus",
						"WFrance:* {{SeaLifeBase espèce|64927|''Leptolalax tuberosus''  Inger, Orlov & Darevsky, 1999|consulté le=10 mars 2012 }}\nCommons:authority=Inger, Orlov & Darevsky, 1999}}",
						"http://www.sealifebase.org/Summary/speciesSummary.php?ID=64927"),
				new NonRegressionRequest("Lucien Lucien", null, null),
		};
	}

	/**
	 * Maps known failure pages to a readable error text and returns null for anything else;
	 * doRequest calls it once to test and again to get the message.
	 */
	static String isErrorMessage(String message) {
		if (message.contains("Can't connect to MySQL database"))
			return "Can't connect to MySQL database";

		/** <?Page <p>SeaLifeBase currently does not have information on the species:
		 * <p><center><b><i>Sphacelaria boryi Dumortier ( nomen nudum )</i></b></center>(Species id = 802800) 
		 */
		if (message.contains(DOES_NOT_HAVE_INFORMATION_ON_THE_SPECIES))
			return DOES_NOT_HAVE_INFORMATION_ON_THE_SPECIES;

		return null;
	}

	@Override
	void doRequest(String searchedTaxonName) {
		int pos = searchedTaxonName.indexOf(" ");
		// A result of 0 (a leading space) is rejected as well as a missing space.
		if (pos <= 0) {
			displayFinalError("taxon doesn't look like a specie: " + searchedTaxonName);
			return;
		}
		// Splits at the first space: "Glaucus atlanticus" gives genus "Glaucus" and species
		// "atlanticus"; "A b c" gives species "b c".
		String genus = searchedTaxonName.substring(0, pos).trim();
		String species = searchedTaxonName.substring(pos + 1, searchedTaxonName.length()).trim();

		displayTempStatus("genus='" + genus + "' species='" + species + "'");

		final String url = "http://www.sealifebase.org/Nomenclature/ScientificNameSearchList.php";
		// The criteria match the SYNONYMS genus and species fields exactly, so searching a synonym
		// still reaches the valid species record.
		final String data = "Language=French&crit1_fieldname=SYNONYMS.SynGenus&crit1_fieldtype=CHAR&crit2_fieldname=SYNONYMS.SynSpecies&crit2_fieldtype=CHAR&crit1_operator=EQUAL&crit1_value="
				+ genus + "&crit2_operator=EQUAL&crit2_value="
				+ species + "&gs=&group=summary";
		String response = doHTTPRequest(url, "POST", data, null, true, 50, "1search", false, "Cp1252");
		if (response == null)
			return;

		displayTempStatus("Received first page");
		if (isErrorMessage(response) != null) {
			displayFinalError(isErrorMessage(response));
			return;
		}

		StringBuilder idSB = new StringBuilder();
		// When the ID markers are absent, the thread ends with no result and no error.
		pos = extract(response, 0, idPrefix_, EXTRACT.WITHOUT, idPostfix_, EXTRACT.WITHOUT, idSB);
		if (pos < 0)
			return;

		final TaxonList synonymTaxonList = extractSynonyms(idSB.toString(), genus, species);
		Taxon foundTaxon = null;
		String synFr = "";
		// If the synonyms page could not be read, the searched name is shown with an empty author.
		if (synonymTaxonList == null) {
			foundTaxon = new Taxon(genus + " " + species, "", TaxonRank.Species);
		} else {
			foundTaxon = synonymTaxonList.getFirstValidTaxon();
			// When the valid taxon is the searched name, it is removed so that the taxobox lists
			// only other names. Otherwise the searched name is a synonym, so searching
			// "Liocarcinus holsatus" shows "Polybius holsatus ... (Syn. de ''Liocarcinus
			// holsatus'')".
			if (foundTaxon.correspondToSeachedTaxonName(searchedTaxonName))
				synonymTaxonList.remove(foundTaxon);
			else
				synFr = " (Syn. de ''" + searchedTaxonName + "'')";
		}

		displayFinalURL("http://www.sealifebase.org/Summary/speciesSummary.php?ID=" + idSB);
		displayFinalResult(Options.WikiSite.wikiFrance,
				"* {{SeaLifeBase espèce|" + idSB + "|" + foundTaxon.getNameInItalic() + foundTaxon.getAuthorPrefixedBySpaces() + synFr + consultele() + " }}",
				true);

		// The Commons authority line is written only when that site is activated or a regression
		// run is in progress.
		if (isNonRegression()
				|| getRequest().getOptions().isSiteThreadActivated(SiteThreadTaxonavigationAuthority.getMainInstance()))
			displayFinalResult(Options.WikiSite.wikiCommons, SiteThreadTaxonavigationAuthority.getMainInstance().getResultPriority(), "authority="
					+ AuthorUtils.decorateAuthorTaxonavigationCommons(foundTaxon.getAuthor()) + "}}",
					false, foundTaxon.hasAuthor() ? 2 : 0);

		displaySynonyms(synonymTaxonList);
	}

	/**
	 * Does nothing when the synonyms site is inactive outside regression runs. It also does
	 * nothing for a null list (page unread) or an empty list (the only row was the searched name,
	 * already removed).
	 */
	void displaySynonyms(TaxonList synonyms) {
		if (!isNonRegression() && !getRequest().getOptions().isSiteThreadActivated(SiteThreadTaxoboxSynonyms.getMainInstance()))
			return;

		if (synonyms == null)
			return;

		if (synonyms.isEmpty())
			return;

		displayFinalSynonyms(Options.WikiSite.wikiFrance, SiteThreadTaxoboxSynonyms.getMainInstance().getResultPriority(),
				TaxonListUtils.toWikiFranceTaxoboxSynonymes(synonyms, "SeaLifeBase", "SeaLifeBase espèce", getRequest().getOptions()));
	}

	//<table cellpadding= 0 cellspacing= 0 align="center" width="90%" border="0">
	TaxonList extractSynonyms(String id, String genus, String species) {
		// Fetches the synonyms list for the ID and keeps only the table that follows the
		// cellpadding marker. It returns null on a failed fetch, a missing table, or a table with
		// no complete row.
		String url = "http://www.sealifebase.org/Nomenclature/SynonymsList.php?ID=" + id;
		String response = doHTTPRequest(url, "GET", null, null, false, 50, "2getsyn", true, "Cp1252");
		if (response == null)
			return null;
		StringBuilder tableSB = new StringBuilder();
		int pos = extract(response, 0, "<table cellpadding= 0 cellspacing= 0", EXTRACT.WITHOUT, "</table>", EXTRACT.WITHOUT, tableSB);
		if (pos < 0)
			return null;

		TaxonList synTaxonList = null;

		// <tr class="  1  ">
		StringBuilder trSB = new StringBuilder();

		// <td>					Ruppell, 1830							</td>
		StringBuilder td1SB = new StringBuilder();
		StringBuilder td2SB = new StringBuilder();
		StringBuilder td3SB = new StringBuilder();
		StringBuilder td4SB = new StringBuilder();
		pos = 0;
		while (true) {
			// Each call resumes after the previous row and returns a negative value once no row is
			// left.
			pos = extract(tableSB, pos, "<tr class=\"", EXTRACT.WITHOUT, "</tr>", EXTRACT.WITHOUT, trSB);
			if (pos < 0)
				break;
			int pos2 = 0;
			// Cells must appear in this order: a name cell with a class attribute, an author cell
			// in a plain <td>, then two "<td >" cells, of which only the last is used. Any row
			// lacking one of these is skipped. The name cell keeps its opening marker, so its text
			// passes through cleanStringFromHTML.
			pos2 = extract(trSB, pos2, "<td class=", EXTRACT.WITH, "</td>", EXTRACT.WITHOUT, td1SB);
			if (pos2 >= 0)
				pos2 = extract(trSB, pos2, "<td>", EXTRACT.WITHOUT, "</td>", EXTRACT.WITHOUT, td2SB);
			else
				continue;
			if (pos2 >= 0)
				pos2 = extract(trSB, pos2, "<td >", EXTRACT.WITHOUT, "</td>", EXTRACT.WITHOUT, td3SB);
			else
				continue;
			if (pos2 >= 0)
				pos2 = extract(trSB, pos2, "<td >", EXTRACT.WITHOUT, "</td>", EXTRACT.WITHOUT, td4SB);
			else
				continue;
			if (pos2 < 0)
				continue;

			String synname = cleanStringFromHTML(td1SB).trim();
			String synauthor = cleanStringFromHTML(td2SB).trim();
			// The last cell marks the accepted name; any text containing "Yes" counts as valid.
			boolean valid = td4SB.toString().indexOf("Yes") >= 0;
			Taxon taxon = new Taxon(synname, synauthor, TaxonRank.Species);
			taxon.setValid(valid);

			// The list is created on the first complete row, so null means no usable rows.
			if (synTaxonList == null)
				synTaxonList = new TaxonList();
			synTaxonList.add(taxon);
		}

		return synTaxonList;
	}

	@Override
	public Object clone() throws CloneNotSupportedException {
		// Builds a fresh instance through the private constructor and copies the state over with
		// copyToClone.
		SiteThread siteThread = new SiteThreadSeaLifeBaseEspece();
		siteThread.copyToClone(this);
		return siteThread;
	}

	private static SiteThread mainInstance_ = new SiteThreadSeaLifeBaseEspece();

	public static SiteThread getMainInstance() {
		return mainInstance_;
	}
}
