/*
 * Looks up a fish genus, or the genus of a two-word species name, on a FishBase mirror and turns
 * the returned species table into wiki text for the French Wikipedia, Commons and Wikispecies.
 * doRequest holds a static lock and calls extractSpecies. extractSpecies fetches the search list
 * by POST and sends the response either to extractSingleSpecies, for a refresh to one species
 * page, or to extractMultipleSpecies, for a table. Both fill a TaxonList and a set of genera that
 * hold the valid names of synonyms. Which outputs are written depends on the managed site threads
 * and wiki sites activated in the request options; non-regression mode writes all of them.
 */
package fr.valmedor;

import java.util.HashMap;
import java.util.HashSet;

import fr.valmedor.Options.WikiSite;
import fr.valmedor.StringUtils.CASE;
import fr.valmedor.TaxonList.ItalicUsage;

/**
 * The constructor is private, so instances come only from mainInstance_ and from clone.
 */
public class SiteThreadFishBaseGenre extends SiteThread{
	private SiteThreadFishBaseGenre() {
		super("FishBase genre",new WikiSite[] { WikiSite.wikiFrance, WikiSite.wikiCommons, WikiSite.wikiSpecies});
	}

	@Override
	String getDescription() {
		return "Fish genus";
	}
	
	@Override
	void fillWithManagedSites(HashMap<SiteThread, String> sites) {
		// The string values "5" and "0" match the last argument that extractSpecies passes to
		// displayFinalResult for the taxonavigation and authority lines.
		sites.put(SiteThreadFishBaseSubTaxonList.getMainInstance(), null);
		sites.put(SiteThreadCategory.getMainInstance(), null);
		sites.put(SiteThreadTaxonavigation.getMainInstance(), "5");
		sites.put(SiteThreadTaxonavigationAuthority.getMainInstance(), "0");
		sites.put(SiteThreadSingle.getMainInstance(), null);
	}
	
	/**
	 * A rank or type left null does not block the thread; only an explicit rank other than genus
	 * or species, or an explicit type other than fish, does. Names ending in "formes" are
	 * rejected. getSearchedTaxon must not return null here.
	 */
	boolean shouldBeStarted() {
		if (getSearchedRank() != null && getSearchedRank() != Rank.Genus && getSearchedRank() != Rank.Species ) {
			return false;
		}
		if (getSearchedType() != null && getSearchedType() != TYPE.FISH) {
			return false;
		}
		if (getSearchedTaxon().endsWith("formes")) {
			return false;
		}
		return true;
	}
	
	@Override
	NonRegressionRequest[] getNonRegressionRequests() {
		// Each request pairs a query with the expected output lines, each prefixed by its wiki
		// site, and the expected URL. The species queries expect only Commons category or Single
		// lines. The final request, with null expectations, expects no output for a name with no
		// record.
		return new NonRegressionRequest[] { 
				new NonRegressionRequest("Arothron caeruleopunctatus",
						"Commons:[[Category:Arothron|caeruleopunctatus]]",
						"http://www.fishbase.org/Eschmeyer/GeneraSummary.cfm?ID=Arothron"),

				new NonRegressionRequest("Centrogenys vaigiensis",
						"Commons:* {{Single|species|genus|Centrogenys|source=FishBase|accessdate=2012-03-10}}",
						"http://www.fishbase.org/Eschmeyer/GeneraSummary.cfm?ID=Centrogenys"),

				new NonRegressionRequest("Arothron", 
						"Commons:Genus|Arothron|\n"
						+ "Commons:authority=}}\n"
						+ "WFrance:Selon {{Bioref|FishBase genre|10 mars 2012}} :\n"
						+ "* ''[[Arothron caeruleopunctatus]]'' Matsuura, 1994\n"
						+ "* ''[[Arothron carduus]]'' (Cantor, 1849)\n"
						+ "* ''[[Arothron diadematus]]'' (Rüppell, 1829)\n"
						+ "* ''[[Arothron firmamentum]]'' (Temminck & Schlegel, 1850)\n"
						+ "* ''[[Arothron gillbanksii]]'' (Clarke, 1897)\n"
						+ "* ''[[Arothron hispidus]]'' (Linnaeus, 1758)\n"
						+ "* ''[[Arothron immaculatus]]'' (Bloch & Schneider, 1801)\n"
						+ "* ''[[Arothron inconditus]]'' Smith, 1958\n"
						+ "* ''[[Arothron leopardus]]'' (Day, 1878)\n"
						+ "* ''[[Arothron manilensis]]'' (Marion de Procé, 1822)\n"
						+ "* ''[[Arothron mappa]]'' (Lesson, 1831)\n"
						+ "* ''[[Arothron meleagris]]'' (Anonymous, 1798)\n"
						+ "* ''[[Arothron nigropunctatus]]'' (Bloch & Schneider, 1801)\n"
						+ "* ''[[Arothron reticularis]]'' (Bloch & Schneider, 1801)\n"
						+ "* ''[[Arothron stellatus]]'' (Anonymous, 1798)\n"
						+ "\n"
						+ "Commons:* {{Species|A|rothron|caeruleopunctatus|carduus|diadematus|firmamentum|gillbanksii|hispidus|immaculatus|inconditus|leopardus|manilensis|mappa|meleagris|nigropunctatus|reticularis|stellatus|source=FishBase|accessdate=2012-03-10}}\n"
						+ "WFrance:* {{FishBase genre|Arothron|consulté le=10 mars 2012 }}\n"
						+ "Commons:* {{FishBase genus|Arothron }}",
						"http://www.fishbase.org/Eschmeyer/GeneraSummary.cfm?ID=Arothron"),
				
				new NonRegressionRequest("Protomelas",
						"Commons:Genus|Protomelas|\n"
						+ "Commons:authority=}}\n"
						+ "WFrance:Selon {{Bioref|FishBase genre|10 mars 2012}} :\n"
						+ "* ''[[Protomelas annectens]]'' (Regan, 1922)\n"
						+ "* ''[[Protomelas dejunctus]]'' Stauffer, 1993\n"
						+ "* ''[[Protomelas fenestratus]]'' (Trewavas, 1935)\n"
						+ "* ''[[Protomelas insignis]]'' (Trewavas, 1935)\n"
						+ "* ''[[Protomelas kirkii]]'' (Günther, 1894)\n"
						+ "* ''[[Protomelas labridens]]'' (Trewavas, 1935)\n"
						+ "* ''[[Protomelas macrodon]]'' Eccles, 1989\n"
						+ "* ''[[Protomelas marginatus]]'' (Trewavas, 1935)\n"
						+ "* ''[[Protomelas pleurotaenia]]'' (Boulenger, 1901)\n"
						+ "* ''[[Protomelas similis]]'' (Regan, 1922)\n"
						+ "* ''[[Protomelas spilonotus]]'' (Trewavas, 1935)\n"
						+ "* ''[[Protomelas spilopterus]]'' (Trewavas, 1935)\n"
						+ "* ''[[Protomelas taeniolatus]]'' (Trewavas, 1935)\n"
						+ "* ''[[Protomelas triaenodon]]'' (Trewavas, 1935)\n"
						+ "* ''[[Protomelas virgatus]]'' (Trewavas, 1935)\n"
						+ "\n"
						+ "Commons:* {{Species|P|rotomelas|annectens|dejunctus|fenestratus|insignis|kirkii|labridens|macrodon|marginatus|pleurotaenia|similis|spilonotus|spilopterus|taeniolatus|triaenodon|virgatus|source=FishBase|accessdate=2012-03-10}}\n"
						+ "WFrance:* {{FishBase genre|Protomelas|consulté le=10 mars 2012 }}\n"
						+ "Commons:* {{FishBase genus|Protomelas }}",
						"http://www.fishbase.org/Eschmeyer/GeneraSummary.cfm?ID=Protomelas"),
				
				new NonRegressionRequest("Trichogaster",
						"Commons:Genus|Trichogaster|\n"
						+ "Commons:authority=}}\n"
						+ "WFrance:Selon {{Bioref|FishBase genre|10 mars 2012}} :\n"
						+ "* ''[[Trichogaster chuna]]'' (Hamilton, 1822)\n"
						+ "* ''[[Trichogaster fasciata]]'' Bloch & Schneider, 1801\n"
						+ "* ''[[Trichogaster labiosa]]'' Day, 1877\n"
						+ "* ''[[Trichogaster lalius]]'' (Hamilton, 1822)\n"
						+ "\n"
						+ "Commons:* {{Species|T|richogaster|chuna|fasciata|labiosa|lalius|source=FishBase|accessdate=2012-03-10}}\n"
						+ "WFrance:* {{FishBase genre|Trichogaster|consulté le=10 mars 2012 }}\n"
						+ "Commons:* {{FishBase genus|Trichogaster }}",
						"http://www.fishbase.org/Eschmeyer/GeneraSummary.cfm?ID=Trichogaster"),
				
				new NonRegressionRequest("Centrogenys",
						"Commons:Genus|Centrogenys|\n"
						+ "Commons:authority=}}\n"
						+ "WFrance:Selon {{Bioref|FishBase genre|10 mars 2012}} :\n"
						+ "* ''[[Centrogenys vaigiensis]]''\n"
						+ "\n"
						+ "Commons:* {{Species|C|entrogenys|vaigiensis|source=FishBase|accessdate=2012-03-10}}\n"
						+ "WFrance:* {{FishBase genre|Centrogenys|consulté le=10 mars 2012 }}\n"
						+ "Commons:* {{FishBase genus|Centrogenys }}",
						"http://www.fishbase.org/Eschmeyer/GeneraSummary.cfm?ID=Centrogenys"),
				
				
				new NonRegressionRequest("Goniistius",
						"WFrance:Selon {{Bioref|FishBase genre|10 mars 2012}} ce genre n'est pas valide et ses espèces sont placées dans le genre ''[[Cheilodactylus]]''.\n"
						+ "Commons:* '''{{Note:}}''' {{Taxasource|FishBase}} does not recognize this genus and places its species in {{SimpleTaxa|genus|Cheilodactylus}}\n"
						+ "WFrance:* {{FishBase genre|Goniistius|nv|consulté le=10 mars 2012 }}\n"
						+ "Commons:* {{FishBase genus|Goniistius|nv }}",
						"http://www.fishbase.org/Eschmeyer/GeneraSummary.cfm?ID=Goniistius"),
				
						new NonRegressionRequest("Zorblanthe", 
						null, null),
		};
	}
	
	/**
	 * The lock is static, so it is shared by the main instance and every clone, and only one
	 * lookup runs at a time across all threads.
	 */
	static String synchonizator = new String("synchonizator");
	@Override
	void doRequest(String taxon) {
		// only one request at a time
		synchronized (synchonizator) {
			// Any failure passes to the caller unchanged; leaving the synchronized block releases
			// the lock either way.
			try {
				extractSpecies(taxon);
			}
			catch(Throwable e) {
				throw e;
			}
		}
	}
	/**
	 * Writes the reference templates for a genus. valid=false adds "|nv" for the French and
	 * Commons sites but not for Wikispecies, and only the French line gets consultele(). For
	 * Goniistius with valid=false, Commons receives "* {{FishBase genus|Goniistius|nv }}", as in
	 * the expected test output.
	 */
	void displayFinalResults(String taxon, boolean valid) {
		displayFinalURL("http://www.fishbase.org/Eschmeyer/GeneraSummary.cfm?ID=" + taxon);
		displayFinalResult(WikiSite.wikiFrance, "* {{FishBase genre|" + taxon + (valid ? "" : "|nv") + consultele() + " }}", true);
		displayFinalResult(WikiSite.wikiCommons, "* {{FishBase genus|" + taxon + (valid ? "" : "|nv") + " }}", true);
		displayFinalResult(WikiSite.wikiSpecies, "* {{FishBase genus|" + taxon + " }}", true);
	}
	private void extractSpecies(String taxon) {
		// The text before the first space is taken as the genus. For "Arothron caeruleopunctatus",
		// pos is 8, taxon becomes "Arothron", and originalTaxon.substring(8).trim() later gives
		// "caeruleopunctatus" as the category sort key. A leading space gives pos 0, so that name
		// is treated as a genus.
		int pos = taxon.indexOf(" ");
		boolean searchedTaxonIsASpecies = false;
		String originalTaxon = taxon;
		if (pos > 0) {
			taxon = taxon.substring(0, pos).trim();
			searchedTaxonIsASpecies = true;

			// Both early exits are skipped in non-regression mode, so the tests always check every
			// output.
			if ( ! isNonRegression() && ! getRequest().getOptions().isSiteThreadActivated(SiteThreadFishBaseSubTaxonList.getMainInstance()) && ! getRequest().getOptions().isSiteThreadActivated(SiteThreadCategory.getMainInstance()) && ! getRequest().getOptions().isSiteThreadActivated(SiteThreadSingle.getMainInstance())) {
				// nothing to produce for a species without these site threads
				return;
			}

			if ( ! isNonRegression() && ! getRequest().getOptions().isWikiSiteActivated(WikiSite.wikiCommons)) {
				// species results only go to wiki commons
				return;
			}
		}
		String url = null;
		String response;
		try {
			// The query is on the genus of the synonyms table with an empty species criterion, so
			// it asks for every name filed under that genus, synonyms included.
			url = getRequest().getOptions().getFishBaseMirror() + "Nomenclature/ScientificNameSearchList.php?crit1_fieldname=SYNONYMS.SynGenus&crit1_fieldtype=CHAR&crit1_operator=EQUAL&crit1_value=" + taxon 
					+ "&crit2_fieldname=SYNONYMS.SynSpecies&crit2_fieldtype=CHAR&crit2_operator=contains&crit2_value=&group=summary&backstep=-2";
			HTTPClient httpClient = getHTTPClient(url);
			httpClient.connect("POST", null, null);
			int errorCode = httpClient.getResponseCode();
			if (200 != errorCode) {
				displayFinalError("returned errorCode " + errorCode + " on " + url);
				return;
			}
			// The initial capacity of 50 KB only sizes the buffer; longer responses still fit.
			StringBuilder responseBuilder = new StringBuilder(50 * 1024);
			httpClient.displayResponse(null, responseBuilder, "UTF-8");
			response = responseBuilder.toString();
		}
		catch (Exception e) {
			e.printStackTrace();
			displayFinalError(e.getMessage());
			return;
		}
		finally {
			// Runs on every path, including the return after a status code other than 200.
			closeHTTPClient();
		}
		displayTempStatus("Received species page");
		// Error detection is shared with SiteThreadFishBaseEspece; the message is looked up again
		// to display it.
		if (SiteThreadFishBaseEspece.isErrorMessage(response) != null) {
			displayFinalError(SiteThreadFishBaseEspece.isErrorMessage(response));
			return;
		}
		// A refresh to the NoRecord page means no match. It returns without output, which is what
		// the last non-regression request expects.
		if (response.contains("<p>Please wait. Searching...<meta HTTP-EQUIV='refresh' content=0;url='../NoRecord.php")) {
			// no record found
			return;
		}
		HashSet<String> validGenusList = new HashSet<String>();
		StringBuilder family = new StringBuilder();
		TaxonList taxonList;
		// This test must come after the NoRecord test, because that page also contains
		// "Searching...". Any other such page is a refresh to one species page.
		if (response.contains("Searching...")) {
			// redirection to a single species page
			taxonList = extractSingleSpecies(response, taxon, validGenusList);
		}			
		else {
			taxonList = extractMultipleSpecies(response, validGenusList, family);		
		}
		// An empty list with no valid genera writes nothing. An empty list with valid genera means
		// the searched genus is not valid, and its names are synonyms of species in those genera.
		if (taxonList.isEmpty()) {
			// no species
			if ( ! validGenusList.isEmpty()) {
				// invalid genus
				if (isNonRegression() || getRequest().getOptions().isSiteThreadActivated(SiteThreadFishBaseSubTaxonList.getMainInstance())) {
					// plural switches "genus" to "genera" for Commons and adds "s" to both French
					// words. With the single valid genus Cheilodactylus, this produces the
					// Goniistius lines in the non-regression data.
					boolean plural = validGenusList.size() > 1;
					String pluralStr = plural ? "s" : "";
					StringBuilder noteCommons = new StringBuilder();
					StringBuilder noteFr = null;
					noteCommons.append("* '''{{Note:}}''' {{Taxasource|FishBase}} does not recognize this genus and places its species in {{SimpleTaxa|");
					noteCommons.append(plural ? "genera" : "genus");
					for(String genus : validGenusList) {
						noteCommons.append("|");
						noteCommons.append(genus);
						// noteFr is created on the first genus, and a comma comes before each
						// later one. The set is non-empty here, so noteFr is never null at the
						// final append. HashSet iteration order is unspecified, so the order of
						// the genera can vary between runs.
						if (noteFr == null) {
							noteFr = new StringBuilder();
							noteFr.append("Selon {{Bioref|FishBase genre|");
							noteFr.append(TaxonListUtils.biorefDate(getRequest().getOptions()));
							noteFr.append("}} ce genre n'est pas valide et ses espèces sont placées dans le");
							noteFr.append(pluralStr);
							noteFr.append(" genre");
							noteFr.append(pluralStr);
							noteFr.append(" ");
						}
						else {
							noteFr.append(", ");
						}
						noteFr.append("''[[");
						noteFr.append(genus);
						noteFr.append("]]''");
					}
					noteFr.append(".");
					noteCommons.append("}}");
					StringBuilder separatorSB = new StringBuilder();
					displayFinalResult(WikiSite.wikiFrance, SiteThreadFishBaseSubTaxonList.getMainInstance().getResultPriority(), noteFr.toString(), false);
					displayFinalResult(WikiSite.wikiCommons, SiteThreadFishBaseSubTaxonList.getMainInstance().getResultPriority(), noteCommons.toString(), false);
					getRequest().enableNotesEtReferences();
					getRequest().enableSubTaxaSeparator(separatorSB);
				}
				// The reference templates with "nv" are written even when the sub-taxon list
				// thread is off.
				displayFinalResults(taxon, false);
			}
			return;
		}
		// we have valid species
		if (searchedTaxonIsASpecies) {
			// With one species, Commons gets a Single template listing the species rank, then the
			// genus rank, then the genus name, as in the Centrogenys vaigiensis test.
			if (taxonList.size() == 1) {
				// one species only
				if (isNonRegression() || getRequest().getOptions().isSiteThreadActivated(SiteThreadSingle.getMainInstance())) {
					StringBuilder single = new StringBuilder("* {{Single|");
					single.append(TaxonRank.Species.getLatinSingularLowercase());
					single.append("|");
					single.append(TaxonRank.Genus.getLatinSingularLowercase());
					single.append("|");					
					single.append(taxon);	
					single.append("|source=FishBase|accessdate=");
					single.append(TaxonListUtils.wikiCommonsDate(getRequest().getOptions()));
					single.append("}}");
					displayFinalResult(WikiSite.wikiCommons, SiteThreadSingle.getMainInstance().getResultPriority(), single.toString(), false);
				}
				// family is filled only by extractMultipleSpecies, so a response that refreshes to
				// one species page never writes this category.
				if (family.length() > 0 && (isNonRegression() || getRequest().getOptions().isSiteThreadActivated(SiteThreadCategory.getMainInstance()))) {
					StringBuilder single = new StringBuilder("[[Category:");
					single.append(family.toString());
					single.append("]]");
					displayFinalResult(WikiSite.wikiCommons, SiteThreadCategory.getMainInstance().getResultPriority(), single.toString(), false);
				}
			}
			else {
				// several species in the genus => category of the genus
				if (isNonRegression() || getRequest().getOptions().isSiteThreadActivated(SiteThreadCategory.getMainInstance())) {
					// With several species, the species is filed in the genus category and sorted
					// by its epithet, for example [[Category:Arothron|caeruleopunctatus]].
					StringBuilder single = new StringBuilder("[[Category:");
					single.append(taxon);
					single.append("|");
					single.append(originalTaxon.substring(pos).trim());
					single.append("]]");
					displayFinalResult(WikiSite.wikiCommons, SiteThreadCategory.getMainInstance().getResultPriority(), single.toString(), false);
				}
			}
			// url metadata
			displayFinalURL("http://www.fishbase.org/Eschmeyer/GeneraSummary.cfm?ID=" + taxon);
			// A species search ends after the URL and writes none of the templates that
			// displayFinalResults adds for a genus.
			return;
		}
		// first for wiki commons :
		//   taxonavigation
		if (isNonRegression() || getRequest().getOptions().isSiteThreadActivated(SiteThreadTaxonavigation.getMainInstance())) {
			// The one-element list holds only the genus, with an empty author. Its last argument,
			// 5, matches the value registered for this thread in fillWithManagedSites.
			TaxonList taxonavigationList = new TaxonList();
			taxonavigationList.add(new Taxon(taxon, "", TaxonRank.Genus));
			displayFinalResult(WikiSite.wikiCommons, SiteThreadTaxonavigation.getMainInstance().getResultPriority(), TaxonListUtils.toWikiCommonsTaxonavigation(taxonavigationList, null), false, 5);
		}
		//   authority
		if (isNonRegression() || getRequest().getOptions().isSiteThreadActivated(SiteThreadTaxonavigationAuthority.getMainInstance())) {
			// empty authority
			displayFinalResult(WikiSite.wikiCommons, SiteThreadTaxonavigationAuthority.getMainInstance().getResultPriority(), "authority=}}", false, 0);
		}
		if (isNonRegression() || getRequest().getOptions().isSiteThreadActivated(SiteThreadFishBaseSubTaxonList.getMainInstance())) {
				StringBuilder separatorSB = new StringBuilder();
				// toWikiFranceTaxonList fills separatorSB, so it must run before
				// enableSubTaxaSeparator receives the builder. The French list uses the order
				// returned by extractMultipleSpecies.
				displayFinalResult(WikiSite.wikiFrance, SiteThreadFishBaseSubTaxonList.getMainInstance().getResultPriority(), TaxonListUtils.toWikiFranceTaxonList(taxonList, "FishBase genre", ItalicUsage.ItalicAlways, getRequest().getOptions(), separatorSB), false);
				
				
				// The list is sorted again for Commons only, after the French text has been built
				// from the earlier order.
				taxonList = taxonList.sort(true, null);
				displayFinalResult(WikiSite.wikiCommons, SiteThreadFishBaseSubTaxonList.getMainInstance().getResultPriority(), TaxonListUtils.toWikiCommonsTaxonList(taxonList, "FishBase", getRequest().getOptions(), TaxonRank.Genus, null), false);
				getRequest().enableNotesEtReferences();
				getRequest().enableSubTaxaSeparator(separatorSB);
		}
		displayFinalResults(taxon, true);
	}
	/**
	 * Reads the refresh target from url='...' and takes the genusname and speciesname parameters
	 * from it; any missing marker returns an empty list. Anything after a further "&" in the
	 * species value is dropped. For a target carrying genusname=Arothron&speciesname=hispidus, the
	 * taxon is "Arothron hispidus". It is kept only if the genus equals the searched one, ignoring
	 * case; otherwise the genus is recorded as a valid genus for a synonym.
	 */
	TaxonList extractSingleSpecies(String response, String searchedGenus, HashSet<String> validGenusList) {
		TaxonList taxonList = new TaxonList();
		StringBuilder meta = new StringBuilder();
		int pos = extract(response, 0, "url='", EXTRACT.WITH, "'>",  EXTRACT.WITH, meta, DISPLAY_ERROR_TYPE.DISPLAY_ERROR, CASE.INSENSITIVE);
		if ( pos < 0 ) {
			return taxonList;
		}
		StringBuilder genus = new StringBuilder();
		pos = extract(meta, 0, "genusname=", EXTRACT.WITHOUT, "&speciesname=",  EXTRACT.WITHOUT, genus, DISPLAY_ERROR_TYPE.DISPLAY_ERROR, CASE.INSENSITIVE);
		if ( pos < 0 ) {
			return taxonList;
		}
		StringBuilder species = new StringBuilder();
		// The species value runs up to the "'>" that ends the extracted target.
		pos = extract(meta, 0, "&speciesname=", EXTRACT.WITHOUT, "'>",  EXTRACT.WITHOUT, species, DISPLAY_ERROR_TYPE.DISPLAY_ERROR, CASE.INSENSITIVE);
		if ( pos < 0 ) {
			return taxonList;
		}
		String speciesStr = species.toString();
		pos = speciesStr.indexOf("&");
		if ( pos >= 0 ) {
			speciesStr = speciesStr.substring(0, pos).trim();
		}
		Taxon taxon = new Taxon(genus + " " + speciesStr, "", TaxonRank.Species);
		if (searchedGenus.equalsIgnoreCase(genus.toString())) {
			taxonList.add(taxon);
		}
		else {
			validGenusList.add(genus.toString());
		}
		return taxonList;
	}
	/**
	 * Parses the first commonTable into species. Each row is read as four cells: name, author,
	 * valid name and family. A row with fewer than three cells is skipped, and the family cell is
	 * optional. Names that differ from their valid name are treated as synonyms and contribute
	 * only the genus of the valid name. Families are collected into familyOut as a comma-separated
	 * list of distinct values. Subspecies are attached to a species entry, and the result is
	 * sorted.
	 */
	TaxonList extractMultipleSpecies(String response, HashSet<String> validGenusList, StringBuilder familyOut) {
		int pos = 0;
		StringBuilder tableSB = new StringBuilder();
		StringBuilder tr = new StringBuilder();
		StringBuilder firstTD = new StringBuilder();
		StringBuilder secondTD = new StringBuilder();
		StringBuilder thirdTD = new StringBuilder();
		StringBuilder fourthTD = new StringBuilder();
		TaxonList speciesList = new TaxonList();
		pos = extract(response, 0, "class=\"commonTable\">", EXTRACT.WITHOUT, "</table>",  EXTRACT.WITHOUT, tableSB, DISPLAY_ERROR_TYPE.DISPLAY_ERROR, CASE.INSENSITIVE);
		if ( pos < 0 ) {
			return speciesList;
		}
		// Rows are then searched within the extracted table text, starting again from its
		// beginning.
		pos = 0;
		while (true) {
			pos = extract(tableSB, pos, "<tr>", EXTRACT.WITHOUT, "</tr>",  EXTRACT.WITHOUT, tr, DISPLAY_ERROR_TYPE.DISPLAY_ERROR, CASE.INSENSITIVE);
			if ( pos < 0 ) {
				break;
			}
			// <td align="left" ><a href="SpeciesSummary.php?ID=43999&genusname=Arctoscopus&speciesname=coulteri">Arctoscopus coulteri</a> </td>
			// <td  >(DeKay 1842)</td>
			// <td  ><i>Arctoscopus coulteri</i>
			// <td  >
			int pos1 = extract(tr, 0, "<td ", EXTRACT.WITH, "</td>",  EXTRACT.WITH, firstTD, DISPLAY_ERROR_TYPE.DISPLAY_ERROR, CASE.INSENSITIVE);
			if ( pos1 < 0 ) {
				// pos has already moved past this row, so skipping it still lets the loop advance.
				continue;
			}
			int pos2 = extract(tr, pos1, "<td ", EXTRACT.WITH, "</td>",  EXTRACT.WITH, secondTD, DISPLAY_ERROR_TYPE.DISPLAY_ERROR, CASE.INSENSITIVE);
			if ( pos2 < 0 ) {
				continue;
			}
			int pos3 = extract(tr, pos2, "<td ", EXTRACT.WITH, "</td>",  EXTRACT.WITH, thirdTD, DISPLAY_ERROR_TYPE.DISPLAY_ERROR, CASE.INSENSITIVE);
			if ( pos3 < 0 ) {
				continue;
			}
			int pos4 = extract(tr, pos3, "<td ", EXTRACT.WITH, "</td>",  EXTRACT.WITH, fourthTD, DISPLAY_ERROR_TYPE.DISPLAY_ERROR, CASE.INSENSITIVE);
			
			String species = cleanStringFromHTML(firstTD.toString());
			String speciesValid = cleanStringFromHTML(thirdTD.toString());
			int spacepos = species.indexOf(" ");
			// A space at position 0 or no space at all means the cell is not a two-part name, so
			// the row is reported and skipped.
			if (spacepos <= 0) {
				displayFinalError("taxon doesn't look like a species: " + species);
				continue;
			}
			spacepos = speciesValid.indexOf(" ");
			if (spacepos <= 0) {
				displayFinalError("taxon doesn't look like a species: " + speciesValid);
				continue;
			}
			// The comparison ignores case, so a valid name that differs only in capitals is still
			// accepted.
			if ( ! species.equalsIgnoreCase(speciesValid)) {
				// synonym: remember the genus of the valid name
				displayTempStatus("species=" + species + " speciesValid=" + speciesValid + " => not valid");
				validGenusList.add(TaxonRank.getGenusOutOfSpeciesOrSubspecies(speciesValid));
				continue;
			}
			if (pos4 > 0) {
				String family = cleanStringFromHTML(fourthTD.toString());
				if (familyOut.length() == 0) {
					familyOut.setLength(0);
					familyOut.append(family);
				}
				else {
					// The check runs on the whole joined string, so a family already present
					// anywhere in it is not appended again.
					if ( ! familyOut.toString().contains(family)) {
						// add family to the list if necessary
						familyOut.append(",");
						familyOut.append(family);
					}
				}
			}
			String author = cleanStringFromHTML(secondTD.toString()).trim();
			// A subspecies is added under the last species in the list when its name starts with
			// that species name. Otherwise a species entry with an empty author is created from
			// the subspecies name and added first.
			if (TaxonRank.isASubspecies(species) ) {				
				// subspecies: attach it to its species
				Taxon lastSpeciesTaxon = speciesList.isEmpty() ? null : speciesList.get(speciesList.size() - 1);
				if (lastSpeciesTaxon == null || ! species.startsWith(lastSpeciesTaxon.getName())) {
					// we dont have the corresponding species: we add it
					// dont know author of the species, etc
					lastSpeciesTaxon = new Taxon(TaxonRank.getSpeciesOutOfSubspecies(species), "", TaxonRank.Species);
					speciesList.add(lastSpeciesTaxon);
				}
				lastSpeciesTaxon.addSubTaxon(new Taxon(species, author, TaxonRank.Subspecies));
			}
			else {
				speciesList.add(new Taxon(species, author, TaxonRank.Species));
			}
		}
		return speciesList.sort();
	}
	@Override
	public Object clone() throws CloneNotSupportedException {
		SiteThread siteThread = new SiteThreadFishBaseGenre();
		siteThread.copyToClone(this);
		return siteThread;
	}
	
	/**
	 * Shared instance returned by getMainInstance; other code refers to this thread through it, as
	 * this class does with the other site threads.
	 */
	private static SiteThread mainInstance_ = new SiteThreadFishBaseGenre();
	public static SiteThread getMainInstance() {
		return mainInstance_;
	}
}
