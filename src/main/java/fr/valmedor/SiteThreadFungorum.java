/*
 * Looks a name up in the Index Fungorum web service, with one instance for each taxon level, and
 * writes the reference lines and, for a genus, the list of its current species. shouldBeStarted
 * routes a name to one level by its shape. records turns each <IndexFungorum> element of a reply
 * into a Taxon carrying its record number and its current name's record number, and doRequest
 * compares the two to detect a synonym. For a synonym it fetches the current name by key, then
 * searches again under that name so the species list comes from the current genus.
 */
package fr.valmedor;

import java.util.HashMap;

/**
 * Index Fungorum, through its web service, one instance a rank: the reference,
 * the current name of a synonym, and the species of a genus.
 */
public class SiteThreadFungorum extends SiteThreadChecklist {
	static final String serviceUrl_ = "http://www.indexfungorum.org/ixfwebservice/fungus.asmx/NameSearch?AnywhereInText=false&MaxNumber=100&SearchText=";
	static final String nameByKeyUrl_ = "http://www.indexfungorum.org/ixfwebservice/fungus.asmx/NameByKey?NameKey=";

	/**
	 * The level decides which names shouldBeStarted accepts and whether doRequest lists species;
	 * each level has its own shared instance below.
	 */
	public enum TAXON_LEVEL {
		Espece, Genre, Famille, Superfamille,
	}

	final private TAXON_LEVEL taxonLevel_;

	private SiteThreadFungorum(final TAXON_LEVEL taxonLevel) {
		super("IndexFungorum " + taxonLevel.toString().toLowerCase(), new Options.WikiSite[] { Options.WikiSite.wikiFrance, Options.WikiSite.wikiCommons });
		taxonLevel_ = taxonLevel;
	}

	@Override
	String getDescription() {
		return "Fungi";
	}

	@Override
	void fillWithManagedSites(HashMap<SiteThread, String> sites) {
		sites.put(SiteThreadFungorumSubTaxonList.getMainInstance(), null);
	}

	@Override
	boolean shouldBeStarted() {
		assert getRequest().getOptions().isWikiSiteActivated(Options.WikiSite.wikiFrance) || getRequest().getOptions().isWikiSiteActivated(Options.WikiSite.wikiCommons);
		if (getSearchedType() != null && getSearchedType() != TYPE.FUNGI) {
			return false;
		}
		String taxon = getSearchedTaxon();
		// Only the shape of the name separates the levels: a space after the first character means
		// a species ("Abortiporus biennis"), the ending "aceae" a family ("Polyporaceae"), "oidea"
		// the last branch, and a single word with neither ending a genus ("Abortiporus"). For the
		// first three levels a searched rank, when given, must also agree.
		switch (taxonLevel_) {
		case Espece:
			return (getSearchedRank() == null || getSearchedRank() == Rank.Species) && taxon.indexOf(' ') > 0;
		case Genre:
			return (getSearchedRank() == null || getSearchedRank() == Rank.Genus) && taxon.indexOf(' ') < 0 && !taxon.endsWith("aceae") && !taxon.endsWith("oidea");
		case Famille:
			return (getSearchedRank() == null || getSearchedRank() == Rank.Family) && taxon.endsWith("aceae");
		default:
			return (getSearchedRank() == null || getSearchedRank() == Rank.Family) && taxon.endsWith("oidea");
		}
	}

	@Override
	NonRegressionRequest[] getNonRegressionRequests() {
		return new NonRegressionRequest[] {
				new NonRegressionRequest("Heteroporus biennis",
						"WFrance:* {{Index Fungorum|226466|''Heteroporus biennis''  (Bull.) Lázaro Ibiza (Nom accepté: ''Abortiporus biennis''  (Bull.) Singer)|nv|consulté le=10 mars 2012 }}\n" +
						"Commons:* {{Index Fungorum|226466|Heteroporus biennis|(Bull.) Lázaro Ibiza (Accepted name: ''Abortiporus biennis''  (Bull.) Singer)|nv }}\n" +
						"WFrance:* {{Index Fungorum|280389|''Abortiporus biennis''  (Bull.) Singer|consulté le=10 mars 2012 }}\n" +
						"Commons:* {{Index Fungorum|280389|Abortiporus biennis|(Bull.) Singer }}",
						"http://www.indexfungorum.org/names/NamesRecord.asp?RecordID=280389"),
				new NonRegressionRequest("Abortiporus",
						"WFrance:* {{Index Fungorum|17052|''Abortiporus''  Murrill, 1904|consulté le=10 mars 2012 }}\n" +
						"Commons:* {{Index Fungorum|17052|Abortiporus|Murrill, 1904 }}\n" +
						"WFrance:Selon {{Bioref|Index Fungorum|10 mars 2012}} :\n" +
						"* ''[[Abortiporus biennis]]'' (Bull.) Singer\n" +
						"* ''[[Abortiporus fractipes]]'' (Berk. & M.A. Curtis) Gilb. & Ryvarden\n" +
						"\n" +
						"Commons:* {{Species|A|bortiporus|biennis|fractipes|source=Index Fungorum|accessdate=2012-03-10}}",
						"http://www.indexfungorum.org/names/NamesRecord.asp?RecordID=17052"),
				new NonRegressionRequest("Christophe christophe", null, null),
				};
	}

	/** The records of a search: name, authors, record number and current name's record number */
	TaxonList records(String xml) {
		TaxonList records = new TaxonList();
		StringBuilder recordSB = new StringBuilder();
		for (int pos = 0; pos >= 0;) {
			pos = extract(xml, pos, "<IndexFungorum>", EXTRACT.WITHOUT, "</IndexFungorum>", EXTRACT.WITHOUT, recordSB, DISPLAY_ERROR_TYPE.NO_DISPLAY);
			if (pos >= 0) {
				// Missing elements come out as empty strings, so a record without a current name
				// number gets an empty IDOfValidTaxon.
				Taxon taxon = new Taxon(value(recordSB, "NAME_x0020_OF_x0020_FUNGUS"), value(recordSB, "AUTHORS"), null);
				taxon.detectRankFromTaxonName(TaxonRank.Genus, null);
				taxon.setData(Taxon.DATA_KEY.ID, value(recordSB, "RECORD_x0020_NUMBER"));
				taxon.setData(Taxon.DATA_KEY.IDOfValidTaxon, value(recordSB, "CURRENT_x0020_NAME_x0020_RECORD_x0020_NUMBER"));
				records.add(taxon);
			}
		}
		return records;
	}

	@Override
	void doRequest(String searchedTaxonName) {
		String response = doHTTPRequest(serviceUrl_ + searchedTaxonName.replace(' ', '+'), "GET", null, null, true, 50, "search", false, "UTF-8");
		if (response == null) {
			return;
		}
		TaxonList records = records(response);
		Taxon foundTaxon = records.findTaxonByName(searchedTaxonName, false);
		if (foundTaxon == null) {
			displayFinalError("No data");
			return;
		}
		Taxon synonym = null;
		String currentId = foundTaxon.getDataString(Taxon.DATA_KEY.IDOfValidTaxon);
		// A record whose current number is empty or equal to its own number is itself current;
		// otherwise it is a synonym, as record 226466 whose current name is record 280389.
		if (!currentId.isEmpty() && !currentId.equals(foundTaxon.getDataString(Taxon.DATA_KEY.ID))) {
			synonym = foundTaxon;
			response = doHTTPRequest(nameByKeyUrl_ + currentId, "GET",
					null, null, true, 20, "current", false, "UTF-8");
			// A failed or empty lookup by key stops the request with an error; otherwise the first
			// record returned is taken as the current name.
			TaxonList current = response == null ? new TaxonList() : records(response);
			if (current.isEmpty()) {
				displayFinalError("No current name for " + searchedTaxonName);
				return;
			}
			foundTaxon = current.get(0);
			// The search is repeated under the current name so that the species loop below sees
			// the records of the current genus; a failed search leaves an empty list, so no
			// species are written.
			response = doHTTPRequest(serviceUrl_ + foundTaxon.getName().replace(' ', '+'), "GET", null, null, true, 50, "searchcurrent", false, "UTF-8");
			records = response == null ? new TaxonList() : records(response);
		}
		displayFinalURL("http://www.indexfungorum.org/names/NamesRecord.asp?RecordID=" + foundTaxon.getDataString(Taxon.DATA_KEY.ID));
		displayReferences("Index Fungorum", synonym, foundTaxon);
		// The species of a genus: the current names found with it
		TaxonList species = new TaxonList();
		// Only the genus level lists species: a record counts when its name is the genus name
		// followed by a space and it is its own current name, so synonyms and names of other
		// genera are left out.
		for (Taxon record : records) {
			if (taxonLevel_ == TAXON_LEVEL.Genre && record.getName().startsWith(foundTaxon.getName() + " ")
					&& record.getDataString(Taxon.DATA_KEY.ID).equals(record.getDataString(Taxon.DATA_KEY.IDOfValidTaxon))) {
				species.add(record);
			}
		}
		// The French list always takes its italics from the fungi regnus, whatever the records
		// say.
		displaySubTaxa(SiteThreadFungorumSubTaxonList.getMainInstance(), "Index Fungorum", species, foundTaxon, TaxonList.TAXOBOX_REGNUS.champignon);
		closeHTTPClient();
	}

	@Override
	public Object clone() throws CloneNotSupportedException {
		SiteThread clone = new SiteThreadFungorum(taxonLevel_);
		clone.copyToClone(this);
		return clone;
	}

	/**
	 * One shared instance for each level; clone keeps the level of the instance it copies.
	 */
	private static SiteThread mainInstanceEspece_ = new SiteThreadFungorum(TAXON_LEVEL.Espece);
	private static SiteThread mainInstanceGenre_ = new SiteThreadFungorum(TAXON_LEVEL.Genre);
	private static SiteThread mainInstanceFamille_ = new SiteThreadFungorum(TAXON_LEVEL.Famille);
	private static SiteThread mainInstanceSuperfamille_ = new SiteThreadFungorum(TAXON_LEVEL.Superfamille);

	public static SiteThread getMainInstanceEspece() {
		return mainInstanceEspece_;
	}

	public static SiteThread getMainInstanceGenre() {
		return mainInstanceGenre_;
	}

	public static SiteThread getMainInstanceFamille() {
		return mainInstanceFamille_;
	}

	public static SiteThread getMainInstanceSuperfamille() {
		return mainInstanceSuperfamille_;
	}
}
