/*
 * Looks up a taxon ranked above genus on AlgaeBase and turns the detail page into reference lines
 * for French Wikipedia and Wikimedia Commons. shouldBeStarted filters out requests this class does
 * not handle. doRequest runs every lookup under one static lock and passes the name to doRequest2,
 * which posts the search and checks the returned page. analyseResponse then reads the rank, the
 * identifier and the taxobox data from that page. When the sub-taxon list thread is activated, or
 * in non-regression mode, extractSubTaxa parses the subordinate taxa table of the same page and
 * publishes it with that thread's result priority.
 */
package fr.valmedor;

import java.util.HashMap;

/**
 * <p><b>Description :</b></p>
 * Request AlgaeBase website for a taxon and extract subtaxa if the AlgaeBase subtaxon list is activated
 * 
 */
public class SiteThreadAlgaeBaseTaxon extends SiteThreadAlgaeBaseCommon {

	/**
	 * Text whose presence in a response means the search did not reach a taxon detail page;
	 * doRequest2 stops with a final error when it is found.
	 */
	final static String taxonNotFound404_ = "You can browse though the hierarchy";

	final static String publicationPrefix_ = "<p><b>Publication details</b>";
	final static String publicationPostfix_ = "</p>";

	/**
	 * Private, so objects come only from the static main instance and from clone; results target
	 * French Wikipedia and Commons.
	 */
	private SiteThreadAlgaeBaseTaxon() {
		super("AlgaeBASE taxon", new Options.WikiSite[]{Options.WikiSite.wikiFrance, Options.WikiSite.wikiCommons});
	}
	String getDescription() {
		return "Algae higher taxon";
	}
	/**
	 * Registers the sub-taxon list thread, with a null value, ahead of the inherited entries,
	 * because extractSubTaxa publishes that list from this thread's own response.
	 */
	void fillWithManagedSites(HashMap<SiteThread, String> sites) {
		sites.put(SiteThreadAlgaeBaseSubTaxonList.getMainInstance(), null);
		super.fillWithManagedSites(sites);
	}

	/**
	 * A null rank or type does not block the request. For example "Fucaceae" passes, while "Fucus
	 * vesiculosus" is rejected by the final space test.
	 */
	boolean shouldBeStarted(){
		// Precondition: at least one of the two target sites must be activated, or this thread has
		// nothing to write.
		assert getRequest().getOptions().isWikiSiteActivated(Options.WikiSite.wikiFrance) ||
		getRequest().getOptions().isWikiSiteActivated(Options.WikiSite.wikiCommons);

		if ( (getSearchedRank() != null &&
				  (getSearchedRank() == Rank.Species ||
				   getSearchedRank() == Rank.Genus )) ) {
			// Only ranks above genus are handled here
			return false;
		}
		if (getSearchedType() != null && getSearchedType() != TYPE.ALGAE) {
			return false;
		}
		return (getSearchedTaxon().indexOf(" ") < 0);
	}
	
	/**
	 * Reduced set holding only the Metacylididae case, with the same expected text and URL as the
	 * first entry of getNonRegressionRequests.
	 */
	NonRegressionRequest[] getNonRegressionRequests2(){ 
		return new NonRegressionRequest[]{   
			new NonRegressionRequest("Metacylididae", 
				"WFrance:{{Taxobox début | algue | ''Metacylididae'' | | | classification=AlgaeBASE }}\n" + 
				"{{Taxobox | non-classé | Eukaryota }}\n" + 
				"{{Taxobox | règne | Chromista }}\n" + 
				"{{Taxobox | sous-règne | Harosa (supergroup SAR) }}\n" + 
				"{{Taxobox | infra-règne | Halvaria }}\n" + 
				"{{Taxobox | embranchement | Ciliophora }}\n" + 
				"{{Taxobox | sous-embranchement | Intramacronucleata }}\n" + 
				"{{Taxobox | infra-embranchement | Spirotrichia }}\n" + 
				"{{Taxobox | classe | Spirotrichea }}\n" + 
				"{{Taxobox | sous-classe | Choreotrichia }}\n" + 
				"{{Taxobox | ordre | Tintinnida }}\n" + 
				"WFrance:{{Taxobox taxon | algue | famille | Metacylididae | }}\n" + 
				"Commons:Familia|Metacylididae|\n" + 
				"Commons:authority=}}\n" + 
				"WFrance:Selon {{Bioref|AlgaeBASE|10 mars 2012}} :\n" + 
				"* genre ''[[Coxliella]]'' Brandt\n" + 
				"* genre ''[[Helicostomella]]'' Jörgensen\n" + 
				"* genre ''[[Metacylis]]'' Jörgensen\n" + 
				"\n" + 
				"Commons:* {{Genera|Coxliella|Helicostomella|Metacylis|source=AlgaeBASE|accessdate=2012-03-10}}\n" + 
				"WFrance:* {{AlgaeBASE|?5201ef48dda3251b|''Metacylididae''|famille|consulté le=10 mars 2012 }}\n" + 
				"Commons:* {{AlgaeBASE taxon|?5201ef48dda3251b|Metacylididae }}",
				"http://www.algaebase.org/browse/taxonomy/detail/?taxonid=?5201ef48dda3251b"),
		};
	}
	/**
	 * Each entry gives the searched name, the expected text with lines tagged "WFrance:" or
	 * "Commons:", and the expected final URL. The expected text covers the sub-taxa list from
	 * extractSubTaxa and the reference lines from analyseResponse. "Nomen ignotum" expects no text
	 * and no URL.
	 */
	NonRegressionRequest[] getNonRegressionRequests(){
		return new NonRegressionRequest[]{

			new NonRegressionRequest("Metacylididae", 
					"WFrance:{{Taxobox début | algue | ''Metacylididae'' | | | classification=AlgaeBASE }}\n" + 
					"{{Taxobox | non-classé | Eukaryota }}\n" + 
					"{{Taxobox | règne | Chromista }}\n" + 
					"{{Taxobox | sous-règne | Harosa (supergroup SAR) }}\n" + 
					"{{Taxobox | infra-règne | Halvaria }}\n" + 
					"{{Taxobox | embranchement | Ciliophora }}\n" + 
					"{{Taxobox | sous-embranchement | Intramacronucleata }}\n" + 
					"{{Taxobox | infra-embranchement | Spirotrichia }}\n" + 
					"{{Taxobox | classe | Spirotrichea }}\n" + 
					"{{Taxobox | sous-classe | Choreotrichia }}\n" + 
					"{{Taxobox | ordre | Tintinnida }}\n" + 
					"WFrance:{{Taxobox taxon | algue | famille | Metacylididae | }}\n" + 
					"Commons:Familia|Metacylididae|\n" + 
					"Commons:authority=}}\n" + 
					"WFrance:Selon {{Bioref|AlgaeBASE|10 mars 2012}} :\n" + 
					"* genre ''[[Coxliella]]'' Brandt\n" + 
					"* genre ''[[Helicostomella]]'' Jörgensen\n" + 
					"* genre ''[[Metacylis]]'' Jörgensen\n" + 
					"\n" + 
					"Commons:* {{Genera|Coxliella|Helicostomella|Metacylis|source=AlgaeBASE|accessdate=2012-03-10}}\n" + 
					"WFrance:* {{AlgaeBASE|?5201ef48dda3251b|''Metacylididae''|famille|consulté le=10 mars 2012 }}\n" + 
					"Commons:* {{AlgaeBASE taxon|?5201ef48dda3251b|Metacylididae }}",
					"http://www.algaebase.org/browse/taxonomy/detail/?taxonid=?5201ef48dda3251b"),
			new NonRegressionRequest("Ralfsiales", 
				"WFrance:{{Taxobox début | algue | ''Ralfsiales'' | | | classification=AlgaeBASE }}\n" + 
				"{{Taxobox | non-classé | Eukaryota }}\n" + 
				"{{Taxobox | règne | Chromista }}\n" + 
				"{{Taxobox | embranchement | Ochrophyta }}\n" + 
				"{{Taxobox | classe | Phaeophyceae }}\n" + 
				"{{Taxobox | sous-classe | Fucophycidae }}\n" + 
				"WFrance:{{Taxobox taxon | algue | ordre | Ralfsiales | {{auteur|[[Nakamura]]}} ex {{auteur|[[P.-E.Lim]]}} & {{auteur|[[H.Kawai]]}}, {{date à préciser}}{{Bioref|AlgaeBASE|10 mars 2012|ref}} }}\n" + 
				"Commons:Ordo|Ralfsiales|\n" + 
				"Commons:authority=Nakamura ex P.-E.Lim & H.Kawai}}\n" + 
				"WFrance:Selon {{Bioref|AlgaeBASE|10 mars 2012}} :\n" + 
				"* famille ''[[Mesosporaceae]]'' J.Tanaka & Chihara\n" + 
				"* famille ''[[Neoralfsiaceae]]'' P.-E.Lim & H.Kawai\n" + 
				"* famille ''[[Ralfsiaceae]]'' W.G.Farlow\n" + 
				"\n" + 
				"Commons:* {{Taxa|familiae|Mesosporaceae|Neoralfsiaceae|Ralfsiaceae|source=AlgaeBASE|accessdate=2012-03-10}}\n" + 
				"WFrance:* {{AlgaeBASE|?9655db2d08a50528|''Ralfsiales''|ordre|consulté le=10 mars 2012 }}\n" + 
				"Commons:* {{AlgaeBASE taxon|?9655db2d08a50528|Ralfsiales }}",
				"http://www.algaebase.org/browse/taxonomy/detail/?taxonid=?9655db2d08a50528"),
			new NonRegressionRequest("Phaeophyceae", 
				"WFrance:{{Taxobox début | algue | ''Phaeophyceae'' | | | classification=AlgaeBASE }}\n" + 
				"{{Taxobox | non-classé | Eukaryota }}\n" + 
				"{{Taxobox | règne | Chromista }}\n" + 
				"{{Taxobox | embranchement | Ochrophyta }}\n" + 
				"WFrance:{{Taxobox taxon | algue | classe | Phaeophyceae | {{auteur|[[Kjellman]]}}, {{date à préciser}}{{Bioref|AlgaeBASE|10 mars 2012|ref}} }}\n" + 
				"Commons:Classis|Phaeophyceae|\n" + 
				"Commons:authority=Kjellman}}\n" + 
				"WFrance:Selon {{Bioref|AlgaeBASE|10 mars 2012}} :\n" + 
				"* sous-classe ''[[Dictyotophycidae]]'' Silberfeld, F.Rousseau & Reviers\n" + 
				"* sous-classe ''[[Discosporangiophycidae]]'' Silberfeld, F. Rousseau & Reviers\n" + 
				"* sous-classe ''[[Fucophycidae]]'' Cavalier-Smith\n" + 
				"* sous-classe ''[[Ishigeophycidae]]'' Silberfeld, F. Rousseau & Reviers\n" + 
				"\n" + 
				"Commons:* {{Taxa|subclasses|Dictyotophycidae|Discosporangiophycidae|Fucophycidae|Ishigeophycidae|source=AlgaeBASE|note=Plus {{SimpleTaxa|ordines|Ascoseirales|Asterocladales|Desmarestiales|Dictyotales|Discosporangiales|Ectocarpales|Fucales|Ishigeales|Laminariales|Nemodermatales|Onslowiales|Phaeophyceae ordo incertae sedis|Phaeosiphoniellales|Ralfsiales|Scytothamnales|Sphacelariales|Sporochnales|Stschapoviales|Syringodermatales|Tilopteridales}}|accessdate=2012-03-10}}\n" + 
				"WFrance:* {{AlgaeBASE|?8055ac0a94735f3e|''Phaeophyceae''|classe|consulté le=10 mars 2012 }}\n" + 
				"Commons:* {{AlgaeBASE taxon|?8055ac0a94735f3e|Phaeophyceae }}",
				"http://www.algaebase.org/browse/taxonomy/detail/?taxonid=?8055ac0a94735f3e"),
			new NonRegressionRequest("Fucaceae", 
				"WFrance:{{Taxobox début | algue | ''Fucaceae'' | | | classification=AlgaeBASE }}\n" + 
				"{{Taxobox | non-classé | Eukaryota }}\n" + 
				"{{Taxobox | règne | Chromista }}\n" + 
				"{{Taxobox | embranchement | Ochrophyta }}\n" + 
				"{{Taxobox | classe | Phaeophyceae }}\n" + 
				"{{Taxobox | sous-classe | Fucophycidae }}\n" + 
				"{{Taxobox | ordre | Fucales }}\n" + 
				"WFrance:{{Taxobox taxon | algue | famille | Fucaceae | {{auteur|[[Adanson]]}}, {{date à préciser}}{{Bioref|AlgaeBASE|10 mars 2012|ref}} }}\n" + 
				"Commons:Familia|Fucaceae|\n" + 
				"Commons:authority=Adanson}}\n" + 
				"WFrance:Selon {{Bioref|AlgaeBASE|10 mars 2012}} :\n" + 
				"* genre ''[[Ascophyllum]]'' Stackhouse\n" + 
				"* genre ''[[Fucus]]'' Linnaeus\n" + 
				"* genre ''[[Hesperophycus]]'' Setchell & N.L.Gardner\n" + 
				"* genre ''[[Pelvetia]]'' Decaisne & Thuret\n" + 
				"* genre ''[[Pelvetiopsis]]'' N.L.Gardner\n" + 
				"* genre ''[[Silvetia]]'' E.Serrão, T.O.Cho, S.M.Boo & S.H.Brawley\n" + 
				"\n" + 
				"Commons:* {{Genera|Ascophyllum|Fucus|Hesperophycus|Pelvetia|Pelvetiopsis|Silvetia|source=AlgaeBASE|accessdate=2012-03-10}}\n" + 
				"WFrance:* {{AlgaeBASE|?ac322565bebd6bf1|''Fucaceae''|famille|consulté le=10 mars 2012 }}\n" + 
				"Commons:* {{AlgaeBASE taxon|?ac322565bebd6bf1|Fucaceae }}",
				"http://www.algaebase.org/browse/taxonomy/detail/?taxonid=?ac322565bebd6bf1"),
				new NonRegressionRequest("Nomen ignotum", null, null ),
		};
	}		

	/**
	 * Source name handed to both taxon list formatters in extractSubTaxa; it appears as the Bioref
	 * source in the expected French output.
	 */
	String getBiorefIdentifier() {
		return "AlgaeBASE";
	}

	/**
	 * Static, so requests from every instance and clone share the lock. It is built with new
	 * String, so it is a distinct object rather than the interned literal, which other code could
	 * lock on.
	 */
	static String synchonizator = new String("synchonizator");

	@Override
	void doRequest(String taxon) {
		// requests to the site are serialized
		synchronized(synchonizator){
			try{
				doRequest2(taxon);
			}
			catch(Throwable e){
				// Rethrows unchanged; leaving the synchronized block releases the lock in either
				// case.
				throw e;
			}
		}
	}
	
	void doRequest2(String searchedTaxonName) {

		// Only spaces are form-encoded, e.g. "A b" becomes "A+b"; no other character is escaped.
		String cleanedTaxon = searchedTaxonName.replaceAll(" ", "+");

		String url = "http://www.algaebase.org/browse/taxonomy/?searching=true"; 
		String data = "gettaxon=" + cleanedTaxon + "&Submit=Submit";
		String response = doHTTPRequest(url, "POST", data, null, true, 50, "1", false, "UTF-8");
		// A null response ends the lookup with no output from this method.
		if (response == null){
			return;
		}

		// Case-sensitive test: the exact searched name must appear somewhere in the page,
		// otherwise the lookup ends with a final error.
		if (response.indexOf(searchedTaxonName) < 0) {
			displayFinalError("returned page without " + searchedTaxonName);
			return;
		}
		if (response.indexOf(taxonNotFound404_) >= 0){
			displayFinalError("returned page with " + taxonNotFound404_);
			return;
		}

		analyseResponse(searchedTaxonName, response);
	}
	
	/**
	 * Derives the rank label, the identifier and the sub-taxa from one page, then emits the final
	 * URL and one reference line per site. An early return on any missing marker produces no
	 * output at all.
	 */
	void analyseResponse(String searchedTaxonName, String response) {

		StringBuilder rankAndName = new StringBuilder();
		// The opening h3 tag is kept in the result so that the next extract can anchor on it.
		int pos = extract(response, 0, "<h3>", EXTRACT.WITH, "</h3>", EXTRACT.WITHOUT, rankAndName);
		if (pos < 0) {
			return;
		}
		
		StringBuilder rank = new StringBuilder();
		// The rank is the text between the heading start and the first italic tag. For example, a
		// heading "Family: <i>...</i>" yields "Family: ".
		pos = extract(rankAndName, 0, "<h3>", EXTRACT.WITHOUT, "<i>", EXTRACT.WITHOUT, rank);
		if (pos < 0) {
			return;
		}
		// Cuts at the first colon, if any, and then trims: "Family: " becomes "Family".
		pos = rank.toString().indexOf(":");
		String rankStr = (pos >= 0) ? rank.substring(0, pos) : rank.toString();
		rankStr = rankStr.trim();
		// A rank that TaxonRank recognises becomes its lowercase French name, e.g. "famille". An
		// unknown rank keeps AlgaeBase's wording.
		if (TaxonRank.fromITISRank(rankStr, null) != null) {
			rankStr = TaxonRank.fromITISRank(rankStr, null).getFrenchRankLowercase();
		}
		
		StringBuilder id = new StringBuilder();
		// Fallback identifier, taken between the feedback link's return parameter and "&id=". If
		// that link is missing, the method returns before producing anything.
		pos = extract(response, 0, "<a href=\"/submit/feedback/?typeis=taxonomydetail&return=", EXTRACT.WITHOUT, "&id=", EXTRACT.WITHOUT, id);
		if (pos < 0) {
			return;
		}

		Taxon foundTaxon = null;
		// Any failure during taxobox extraction is swallowed, so the reference lines are still
		// produced with the identifier taken from the page.
		try{
			foundTaxon = requestTaxonomyPageForTaxobox(null, response, null, true);
		}
		catch(Throwable e){
			foundTaxon = null;
		}

		String idStr = id.toString();
		// An ID found by the taxobox extraction takes precedence over the one taken from the
		// feedback link.
		if (foundTaxon != null && foundTaxon.getDataString(Taxon.DATA_KEY.ID) != null) {
			idStr = foundTaxon.getDataString(Taxon.DATA_KEY.ID);
		}

		// Sub-taxa are emitted before the URL and the reference lines, from the same response
		// text.
		extractSubTaxa(searchedTaxonName, response);

		displayFinalURL("http://www.algaebase.org/browse/taxonomy/detail/?taxonid=" + idStr);
		
		//WFrance:* {{AlgaeBASE|?5201ef48dda3251b|''Metacylididae''|famille|consulté le=10 mars 2012 }}\n
		//+ "Commons:* {{AlgaeBASE taxon|?5201ef48dda3251b|Metacylididae }}"
		
		displayFinalResult(Options.WikiSite.wikiFrance, "* {{AlgaeBASE|" + idStr + "|''" + searchedTaxonName + "''|" + rankStr + consultele() + " }}", true);
		// The Commons line carries only the identifier and the name; the French line also adds the
		// rank label and the consultele() suffix.
		displayFinalResult(Options.WikiSite.wikiCommons, "* {{AlgaeBASE taxon|" + idStr + "|" + searchedTaxonName + " }}", true);
	}

	void extractSubTaxa(String searchedTaxonName,
			String response) {
		
		// Parses the table only in non-regression mode or when the sub-taxon list thread is
		// activated, so the expected outputs can include the list.
		if (!(isNonRegression() || getRequest().getOptions().isSiteThreadActivated(SiteThreadAlgaeBaseSubTaxonList.getMainInstance()))) {
			return;
		}
		
		StringBuilder table = new StringBuilder();
		
		// The table body runs from the "Subordinate taxa" heading to the next closing table tag;
		// without that heading nothing is published.
		int pos = extract(response, 0, "<h3>Subordinate taxa</h3></td>", EXTRACT.WITHOUT, "</table>", EXTRACT.WITHOUT, table);
		if (pos < 0){
			return;
		}
		
		StringBuilder tr = new StringBuilder();
		StringBuilder td1 = new StringBuilder(); 
		StringBuilder td2 = new StringBuilder();
		StringBuilder td3 = new StringBuilder();
		StringBuilder td4 = new StringBuilder();
		pos = 0;
		
		TaxonList taxonList = new TaxonList();
		while (pos >= 0){
			// Each pass copies one row into tr and moves pos past it. The loop ends when no
			// further row start is found.
			pos = extract(table, pos, "<tr>", EXTRACT.WITHOUT, "</tr>", EXTRACT.WITHOUT, tr);
			if (pos < 0){
				break;
			}
			// The columns are rank, name, author and count. Any row with fewer than four cells is
			// skipped.
			int pos2 = extract(tr, 0, "<td", EXTRACT.WITH, "</td>", EXTRACT.WITH, td1);
			if (pos2 < 0){
				continue;
			}
			pos2 = extract(tr, pos2, "<td", EXTRACT.WITH, "</td>", EXTRACT.WITH, td2);
			if (pos2 < 0){
				continue;
			}
			String name = cleanStringFromHTML(td2).trim();
			// The header row has "Name" in the second cell; any case is accepted.
			if (name.equalsIgnoreCase("name")){
				// First tr
				continue;
			}
			pos2 = extract(tr, pos2, "<td", EXTRACT.WITH, "</td>", EXTRACT.WITH, td3);
			if (pos2 < 0){
				continue;
			}
			pos2 = extract(tr, pos2, "<td", EXTRACT.WITH, "</td>", EXTRACT.WITH, td4);
			if (pos2 < 0){
				continue;
			}
			String count = cleanStringFromHTML(td4).trim();
			// Only the exact text "0" drops a row, so an empty or non-numeric count keeps it.
			if (count.equals("0")){
				continue; // occur sometimes !
			}
			String rank = cleanStringFromHTML(td1).trim();
			String author = cleanStringFromHTML(td3).trim();
			// A rank that TaxonRank does not recognise falls back to Unranked instead of null.
			taxonList.add(new Taxon(name, author, TaxonRank.fromITISRank(rank, TaxonRank.Unranked)));
		}

		// With an empty list, nothing is displayed and the request's notes and separator settings
		// stay unchanged.
		if (!taxonList.isEmpty()){
			// Handed to the French formatter and afterwards to the request as the sub-taxa
			// separator; Commons receives no separator.
			StringBuilder separatorSB = new StringBuilder();
			displayFinalResult(Options.WikiSite.wikiFrance, SiteThreadAlgaeBaseSubTaxonList.getMainInstance().getResultPriority(), 
					TaxonListUtils.toWikiFranceTaxonList(taxonList, getBiorefIdentifier(), TaxonList.ItalicUsage.ItalicAlways, getRequest().getOptions(), separatorSB), 
					false);
			displayFinalResult(Options.WikiSite.wikiCommons, SiteThreadAlgaeBaseSubTaxonList.getMainInstance().getResultPriority(), 
					TaxonListUtils.toWikiCommonsTaxonList(taxonList, getBiorefIdentifier(), getRequest().getOptions(), null, null),
					false);
			// Notes and references are enabled only when a sub-taxa list was actually published.
			getRequest().enableNotesEtReferences();
			getRequest().enableSubTaxaSeparator(separatorSB);
		}
	}
	

	
	/**
	 * Builds a fresh object through the private constructor and copies state with copyToClone,
	 * instead of relying on Object.clone.
	 */
	public Object clone() throws CloneNotSupportedException {
		SiteThread siteThread = new SiteThreadAlgaeBaseTaxon();
		siteThread.copyToClone(this);
		return siteThread;
	}

	/**
	 * Created once, when the class loads, and returned by getMainInstance.
	 */
	private static SiteThread mainInstance_ = new SiteThreadAlgaeBaseTaxon();
	public static SiteThread getMainInstance() {
		return mainInstance_;
	}
}
