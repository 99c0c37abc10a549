/*
 * Queries the Catalogue of Life web service for a name and writes its reference lines and sub-taxa
 * for fr.wikipedia and Commons. doRequest searches by name, picks the matching <result> with
 * result, and builds Taxon objects with taxon. When that result is a synonym, it fetches the
 * accepted name by its id first. The helpers of SiteThreadChecklist then write the references,
 * with the synonym's line first, and the sub-taxa list, whose italics follow the regnus read from
 * the result's classification.
 */
package fr.valmedor;

import java.util.HashMap;

/**
 * Catalogue of Life, through its web service: the reference, the accepted name of a synonym and the sub-taxa.
 */
public class SiteThreadCatalogueofLife extends SiteThreadChecklist {
	static final String serviceUrl_ = "http://www.catalogueoflife.org/col/webservice?response=full&";

	private SiteThreadCatalogueofLife() {
		super("CatalogueOfLife", new Options.WikiSite[] { Options.WikiSite.wikiFrance, Options.WikiSite.wikiCommons });
	}

	@Override
	String getDescription() {
		return "All";
	}

	@Override
	void fillWithManagedSites(HashMap<SiteThread, String> sites) {
		sites.put(SiteThreadCatalogueofLifeSubTaxonList.getMainInstance(), null);
	}

	@Override
	boolean shouldBeStarted() {
		assert getRequest().getOptions().isWikiSiteActivated(Options.WikiSite.wikiFrance) || getRequest().getOptions().isWikiSiteActivated(Options.WikiSite.wikiCommons);
		return true;
	}

	@Override
	NonRegressionRequest[] getNonRegressionRequests() {
		return new NonRegressionRequest[] {
				new NonRegressionRequest("Felis leo",
						"WFrance:* {{Catalogue of Life|6862850|''Felis leo''  Linnaeus, 1758 (Nom accepté: ''Panthera leo''  (Linnaeus, 1758))|nv|consulté le=10 mars 2012 }}\n" +
						"Commons:* {{Catalogue of Life|6862850|Felis leo|Linnaeus, 1758 (Accepted name: ''Panthera leo''  (Linnaeus, 1758))|nv }}\n" +
						"WFrance:* {{Catalogue of Life|6862841|''Panthera leo''  (Linnaeus, 1758)|consulté le=10 mars 2012 }}\n" +
						"Commons:* {{Catalogue of Life|6862841|Panthera leo|(Linnaeus, 1758) }}",
						"http://www.catalogueoflife.org/col/details/species/id/6862841"),
				new NonRegressionRequest("Panthera",
						"WFrance:* {{Catalogue of Life|2412421|''Panthera''  Oken, 1816|consulté le=10 mars 2012 }}\n" +
						"Commons:* {{Catalogue of Life|2412421|Panthera|Oken, 1816 }}\n" +
						"WFrance:Selon {{Bioref|CatalogueOfLife|10 mars 2012}} :\n" +
						"* ''[[Panthera tigris]]'' (Linnaeus, 1758)\n" +
						"* ''[[Panthera leo]]'' (Linnaeus, 1758)\n" +
						"\n" +
						"Commons:* {{Species|P|anthera|tigris|leo|source=CatalogueOfLife|accessdate=2012-03-10}}",
						"http://www.catalogueoflife.org/col/details/species/id/2412421"),
				new NonRegressionRequest("Zyxwvut zyxwvut", null, null),
				};
	}

	/** The first result of the answer whose name is name, or null */
	String result(String response, String name) {
		StringBuilder resultSB = new StringBuilder();
		// Each call of extract moves pos past the last <result> found; a negative pos means no
		// result is left and ends the loop, so the method returns null when none matches.
		for (int pos = 0; pos >= 0;) {
			pos = extract(response, pos, "<result>", EXTRACT.WITHOUT, "</result>", EXTRACT.WITHOUT, resultSB, DISPLAY_ERROR_TYPE.NO_DISPLAY);
			// A null name accepts the first result, as used after a request by id; otherwise the
			// name must match ignoring case, so "felis leo" finds the result named "Felis leo".
			if (pos >= 0 && (name == null || value(resultSB, "name").equalsIgnoreCase(name))) {
				return resultSB.toString();
			}
		}
		return null;
	}

	Taxon taxon(CharSequence xml) {
		// A rank the ITIS rank table does not know becomes Unranked; a missing name or author
		// element gives an empty string, since the two-argument value returns "" for it.
		Taxon taxon = new Taxon(value(xml, "name"), value(xml, "author"), TaxonRank.fromITISRank(value(xml, "rank"), TaxonRank.Unranked));
		taxon.setData(Taxon.DATA_KEY.ID, value(xml, "id"));
		return taxon;
	}

	@Override
	void doRequest(String searchedTaxonName) {
		// Spaces become '+' in the query, so "Felis leo" is sent as name=Felis+leo; a null
		// response ends the request without writing anything here.
		String response = doHTTPRequest(serviceUrl_ + "name=" + searchedTaxonName.replace(' ', '+'), "GET", null, null, true, 50, "search", false, "UTF-8");
		if (response == null) {
			return;
		}
		String result = result(response, searchedTaxonName);
		if (result == null) {
			displayFinalError("No data");
			return;
		}
		Taxon synonym = null;
		// A synonym is kept as its own Taxon for the first reference line, and the id read inside
		// <accepted_name> is requested; searching "Felis leo" thus leads to the result of
		// "Panthera leo", whose first result is taken.
		if (value(result, "name_status").contains("synonym")) {
			synonym = taxon(result);
			StringBuilder acceptedSB = new StringBuilder();
			extract(result, 0, "<accepted_name>", EXTRACT.WITHOUT, "</accepted_name>", EXTRACT.WITHOUT, acceptedSB, DISPLAY_ERROR_TYPE.NO_DISPLAY);
			response = doHTTPRequest(serviceUrl_ + "id=" + value(acceptedSB, "id"), "GET", null, null, true, 50, "accepted", true, "UTF-8");
			result = response == null ? null : result(response, null);
			if (result == null) {
				displayFinalError("No accepted name for " + searchedTaxonName);
				return;
			}
		}
		Taxon foundTaxon = taxon(result);
		displayFinalURL(value(result, "url"));
		displayReferences("Catalogue of Life", synonym, foundTaxon);
		TaxonList subTaxa = new TaxonList();
		StringBuilder childrenSB = new StringBuilder();
		extract(result, 0, "<child_taxa>", EXTRACT.WITHOUT, "</child_taxa>", EXTRACT.WITHOUT, childrenSB, DISPLAY_ERROR_TYPE.NO_DISPLAY);
		StringBuilder childSB = new StringBuilder();
		// Each <taxon> element inside <child_taxa> becomes one sub-taxon, in the order of the
		// answer.
		for (int pos = 0; pos >= 0;) {
			pos = extract(childrenSB, pos, "<taxon>", EXTRACT.WITHOUT, "</taxon>", EXTRACT.WITHOUT, childSB, DISPLAY_ERROR_TYPE.NO_DISPLAY);
			if (pos >= 0) {
				subTaxa.add(taxon(childSB));
			}
		}
		StringBuilder classificationSB = new StringBuilder();
		extract(result, 0, "<classification>", EXTRACT.WITHOUT, "</classification>", EXTRACT.WITHOUT, classificationSB, DISPLAY_ERROR_TYPE.NO_DISPLAY);
		// The names of the classification decide the regnus, which sets the italics of the French
		// list and falls back to unknown when no regnus is recognised.
		displaySubTaxa(SiteThreadCatalogueofLifeSubTaxonList.getMainInstance(), "CatalogueOfLife", subTaxa, foundTaxon, regnus(classificationSB));
	}

	@Override
	public Object clone() throws CloneNotSupportedException {
		// A fresh instance receives this one's state through copyToClone instead of a
		// field-by-field Object.clone.
		SiteThread siteThread = new SiteThreadCatalogueofLife();
		siteThread.copyToClone(this);
		return siteThread;
	}

	/**
	 * Single instance built when the class loads and returned by getMainInstance.
	 */
	private static SiteThread mainInstance_ = new SiteThreadCatalogueofLife();

	public static SiteThread getMainInstance() {
		return mainInstance_;
	}
}
