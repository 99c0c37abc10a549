/*
 * Looks up a plant family on the angiosperm description site and turns its page into French wiki
 * reference lines. doRequest fetches the family page and shows a template line with the author
 * taken from the page heading. It then passes the heading zone to extractRelatedFamilies, which
 * fetches each related family and adds one 'Voir aussi' line. Finally it scans the species
 * paragraph for genus names, which are shown under the sub-taxon list's priority. Every page name
 * is the lower-cased family name cut to eight characters.
 */
package fr.valmedor;

import java.util.ArrayList;
import java.util.HashMap;

public class SiteThreadDeltaAngio extends SiteThread {

	/**
	 * Private, so instances come only from the main instance or from clone; only the French wiki
	 * is served.
	 */
	private SiteThreadDeltaAngio() {
		super("DeltaAngio", new Options.WikiSite[] { Options.WikiSite.wikiFrance });
	}

	@Override
	String getDescription() {
		return "Plant family";
	}

	/**
	 * The sub-taxon list entry is registered here so that extractSubTaxon can show genera under
	 * its result priority.
	 */
	@Override
	void fillWithManagedSites(HashMap<SiteThread, String> sites) {
		//add methods to be started if angio is started
		sites.put(SiteThreadDeltaAngioSubTaxonList.getMainInstance(), null);
	}

	/**
	 * An unknown rank or type counts as a match. For example, 'Linaceae' passes, 'Rosa canina'
	 * fails on the space, and 'Rosa' fails on the ending.
	 */
	@Override
	boolean shouldBeStarted() {
		assert getRequest().getOptions().isWikiSiteActivated(Options.WikiSite.wikiFrance);
		if (getSearchedRank() != null && getSearchedRank() != SiteThread.Rank.Family) {
			return false;
		}
		if (getSearchedType() != null && getSearchedType() != SiteThread.TYPE.PLANT) {
			return false;
		}
		//only single-word names ending in "ae" are looked up as families
		return (getSearchedTaxon().indexOf(" ") < 0
				&& getSearchedTaxon().endsWith("ae"));
	}

	/**
	 * Each entry gives a name, its expected wiki text and its expected URL; the last entry gives
	 * null for both.
	 */
	@Override
	NonRegressionRequest[] getNonRegressionRequests() {
		return new NonRegressionRequest[] {
				new NonRegressionRequest("Blandfordiaceae",
						"WFrance:* {{Delta-angio|blandfor|''Blandfordiaceae'' "+
									" Dahlgren and Clifford|consult\u00e9 le=10 mars 2012 }}\n"+
						"WFrance:** Voir aussi [http://delta-intkey.com/angio/www/liliacea.htm ''Liliaceae'']\n"+
						"WFrance:Selon {{Bioref|Delta-angio|10 mars 2012}} :\n"+
						"* genre ''[[Blandfordia]]''\n",
						"http://delta-intkey.com/angio/www/blandfor.htm"),
				new NonRegressionRequest("Empetraceae", 
						"WFrance:* {{Delta-angio|empetrac|''Empetraceae'' "+
									" S.F. Gray|consult\u00e9 le=10 mars 2012 }}\n"+
						"WFrance:** Voir aussi [http://delta-intkey.com/angio/www/ericacea.htm ''Ericaceae'']\n"+
						"WFrance:Selon {{Bioref|Delta-angio|10 mars 2012}} :\n"+
						"* genre ''[[Ceratiola]]''\n"+
						"* genre ''[[Corema]]''\n"+
						"* genre ''[[Empetrum]]''\n",
						"http://delta-intkey.com/angio/www/empetrac.htm"),
				new NonRegressionRequest("Linaceae", 
						"WFrance:* {{Delta-angio|linaceae|''Linaceae'' "+
									" S.F. Gray|consult\u00e9 le=10 mars 2012 }}\n"+
						"WFrance:** Voir aussi [http://delta-intkey.com/angio/www/erythrox.htm ''Erythroxylaceae''], "+
									"[http://delta-intkey.com/angio/www/hugoniac.htm ''Hugoniaceae''], "+
									"[http://delta-intkey.com/angio/www/lepidobo.htm ''Lepidobotryaceae'']\n"+
						"WFrance:Selon {{Bioref|Delta-angio|10 mars 2012}} :\n"+
						"* genre ''[[Anisadenia]]''\n"+
						"* genre ''[[Cliococca]]''\n"+
						"* genre ''[[Hesperolinon]]''\n"+
						"* genre ''[[Linum]]''\n"+
						"* genre ''[[Radiola]]''\n"+
						"* genre ''[[Reinwardtia]]''\n"+
						"* genre ''[[Sclerolinon]]''\n"+
						"* genre ''[[Tirpitzia]]''\n",
						"http://delta-intkey.com/angio/www/linaceae.htm"),
				new NonRegressionRequest("Christopheceae", null, null),
		};
	}

	/**
	 * Markers searched for in the page: the author zone runs from the author paragraph to the next
	 * span tag, and italic tags wrap each genus and related family name.
	 */
	private static final String authorZonePrefix_ = "<p class='author'>";
	private static final String authorZonePostfix_ = "<span class=";
	private static final String p_ = "<p>";
	private static final String iPrefix_ = "<I>";
	private static final String iPostfix_ = "</I>";

	//the page name is the lower-case taxon cut to 8 characters
	@Override
	void doRequest(String taxon) {
		// For example, 'Blandfordiaceae' becomes 'blandfor', while 'Linaceae' stays 'linaceae'
		// because it is exactly eight characters.
		String page = taxon.toLowerCase();
		if (page.length() > 8) {
			page = page.substring(0, 8);
		}
		String url;
		String response;
		try {
			url = "http://delta-intkey.com/angio/www/"+page+".htm";
			HTTPClient httpClient = getHTTPClient(url);
			httpClient.connect("GET", null);
			int errorCode = httpClient.getResponseCode();
			// Any status other than 200 ends the lookup with an error and no reference line.
			if (200 != errorCode) {
				displayFinalError("returned errorCode "+errorCode+" on "+url);
				return;
			}
			StringBuilder responseBuilder = new StringBuilder(50*1024);
			// The body is decoded as Cp1252 before it is searched as text.
			httpClient.displayResponse(null, responseBuilder, "Cp1252");
			response = responseBuilder.toString();
		} catch (Exception e) {
			e.printStackTrace();
			displayFinalError(e.getMessage());
			return;
		}
		displayTempStatus("Received page");
		// A page that does not contain the exact taxon, case included, is rejected as the wrong
		// page.
		if (response.indexOf(taxon) < 0) {
			displayFinalError("returned page without "+taxon);
			return;
		}
		displayFinalURL(url);
		StringBuilder authorZone = new StringBuilder();
		// Without an author zone the bare template line is still shown, but related families and
		// genera are not looked for.
		int pos = extract(response, 0, authorZonePrefix_, EXTRACT.WITHOUT, authorZonePostfix_, EXTRACT.WITHOUT, authorZone);
		if (pos < 0) {
			displayFinalResult("* {{Delta-angio|"+page+"|''"+taxon+"''"+consultele()+" }}", true);
			displayTempError("Received page does not contain "+authorZonePrefix_+".."+authorZonePostfix_);
			return;
		}
		StringBuilder authorSB = new StringBuilder();
		//the <h3> title holds the taxon followed by its author
		pos = extract(authorZone, 0, "<h3>", EXTRACT.WITHOUT, "</h3>", EXTRACT.WITHOUT, authorSB);
		if (pos < 0) {
			displayFinalResult("* {{Delta-angio|"+page+"|''"+taxon+"''"+consultele()+" }}", true);
		} else {
			String author = authorSB.toString().trim();
			// The taxon is cut out of the heading to leave the author. For 'Blandfordiaceae
			// Dahlgren and Clifford' this gives 'Dahlgren and Clifford'; a heading without the
			// taxon is kept whole.
			pos = author.indexOf(taxon);
			if (pos >= 0) {
				author = author.substring(0, pos) + author.substring(pos + taxon.length());
				author = author.trim();
			}
			displayFinalResult("* {{Delta-angio|"+page+"|''"+taxon+"''  "+author+
					consultele()+" }}", true);
		}
		// Related families are searched only inside the author zone, while genera are searched
		// across the whole page.
		extractRelatedFamilies(authorZone);
		extractSubTaxon(response);
	}

	/**
	 * Returns a fresh instance whose state is copied from this one by copyToClone.
	 */
	@Override
	public Object clone() throws CloneNotSupportedException {
		SiteThread siteThread = new SiteThreadDeltaAngio();
		siteThread.copyToClone(this);
		return siteThread;
	}

	// Class members

	private static SiteThread mainInstance_ = new SiteThreadDeltaAngio();
	public static SiteThread getMainInstance() {
		return mainInstance_;
	}

	/**
	 * Reads genus names from the text between 'Species ' and the next paragraph tag; every italic
	 * name in that text is taken as a genus.
	 */
	private void extractSubTaxon(String	 response) {
		StringBuilder speciesZone = new StringBuilder();
		int pos = extract(response, 0, "<p>Species ", EXTRACT.WITHOUT, p_, EXTRACT.WITHOUT, speciesZone);
		if (pos < 0) {
			//sometime not defined
			return;
		}
		TaxonList taxonList = new TaxonList();
		StringBuilder genusSB = new StringBuilder();
		pos = 0;
		while (pos >= 0) {
			// Each pass starts from the position returned by the previous extract, and the loop
			// ends when no italic tag is left.
			pos = extract(speciesZone, pos, iPrefix_, EXTRACT.WITHOUT, iPostfix_, EXTRACT.WITHOUT, genusSB);
			if (pos < 0) {
				break;
			}
			Taxon taxon = new Taxon(genusSB.toString().trim(), "", TaxonRank.Genus);
			// A genus already in the list is not added a second time.
			if (taxonList.findTaxonByName(taxon.getName(), false) == null) {
				taxonList.add(taxon);
			}
		}
		if (taxonList.isEmpty()) {
			return;
		}
		// sort returns the ordered list, so its result replaces the old reference.
		taxonList = taxonList.sort();
		StringBuilder separatorSB = new StringBuilder();
		// The genera are shown under the sub-taxon list's priority rather than this thread's.
		// separatorSB is filled during the conversion and is then handed to the request.
		displayFinalResult(Options.WikiSite.wikiFrance, 
				SiteThreadDeltaAngioSubTaxonList.getMainInstance().getResultPriority(), 
				TaxonListUtils.toWikiFranceTaxonList(taxonList, "Delta-angio", 
				TaxonList.ItalicUsage.ItalicAlways,
				getRequest().getOptions(), separatorSB), 
				false);
		getRequest().enableNotesEtReferences();
		getRequest().enableSubTaxaSeparator(separatorSB);
	}

	/**
	 * Collects related family names from paragraphs in the author zone and checks each one by
	 * fetching its page. All families that pass go into one 'Voir aussi' line.
	 */
	private void extractRelatedFamilies(StringBuilder authorZone) {
		//related families are in paragraphs starting with "~ " or "Excluding "
		int pos = 0;
		ArrayList<String> otherFamilies = new ArrayList<String>();
		while (true) {
			StringBuilder pzone = new StringBuilder();
			// Each paragraph is the text between one '<p>' and the next.
			pos = extract(authorZone, pos, p_, EXTRACT.WITHOUT, p_, EXTRACT.WITHOUT, pzone);
			if (pos < 0) {
				break;
			}
			pos -= p_.length(); // the closing <p> opens the next paragraph
			String pzoneStr = pzone.toString();
			if (pzoneStr.startsWith("~ ")) {
				pzoneStr = pzoneStr.substring("~ ".length());
			} else if (pzoneStr.startsWith("Excluding ")) {
				pzoneStr = pzoneStr.substring("Excluding ".length());
			} else {
				continue;
			}
			extractFamilies(pzoneStr, otherFamilies);
		}
		if (otherFamilies.isEmpty()) {
			return;
		}
		// Built lazily: the first family found adds the prefix and each later one adds a comma.
		// For Linaceae, three families give one line with three links.
		StringBuilder addition = null;
		for (String family: otherFamilies) {
			String url;
			String response;
			try {
				// Cut to eight lower-case characters like the main page, so 'Erythroxylaceae'
				// becomes 'erythrox'.
				String cuttedFamily = family.toLowerCase();
				if (cuttedFamily.length() > 8) {
					cuttedFamily = cuttedFamily.substring(0, 8);
				}
				url = "http://delta-intkey.com/angio/www/"+cuttedFamily+".htm";
				HTTPClient httpClient = getHTTPClient(url);
				httpClient.connect("GET", null, null);
				int errorCode = httpClient.getResponseCode();
				if (200 != errorCode) {
					displayFinalError("returned errorCode "+errorCode+" on "+url);
					continue;
				}
				StringBuilder responseBuilder = new StringBuilder(50*1024);
				httpClient.displayResponse(family, responseBuilder, "Cp1252");
				response = responseBuilder.toString();
			} catch (Exception e) {
				e.printStackTrace();
				displayFinalError(e.getMessage());
				// An exception ends the method here, so no 'Voir aussi' line is shown, even for
				// families already checked.
				return;
			}
			displayTempStatus("Received page for "+family);
			// A family whose page lacks its own name is left out of the links, and the loop moves
			// on to the next family.
			if (response.indexOf(family) < 0) {
				displayFinalError("Received page for "+family+" doesn't contain '"+family+"'");
				continue;
			}
			if (addition == null) {
				addition = new StringBuilder();
				addition.append("** Voir aussi ");
			} else {
				addition.append(", ");
			}
			addition.append("[");
			addition.append(url);
			addition.append(" ''");
			addition.append(family);
			addition.append("'']");
		}
		if (addition != null) {
			displayFinalResult(addition.toString(), true);
		}
	}

	/**
	 * Appends every italic name found in the paragraph text to otherFamilies, trimmed and in page
	 * order; duplicates are kept.
	 */
	private void extractFamilies(String pzoneStr, ArrayList<String> otherFamilies) {
		int pos = 0;
		StringBuilder family = new StringBuilder();
		while (true) {
			pos = extract(pzoneStr, pos, iPrefix_, EXTRACT.WITHOUT, iPostfix_, EXTRACT.WITHOUT, family);
			if (pos < 0) {
				break;
			}
			else {
				otherFamilies.add(family.toString().trim());
			}
		}
	}
}
