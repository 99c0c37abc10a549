/*
 * Queries the Kew World Checklist quick search for a plant name and turns the returned HTML into
 * wiki template lines for French Wikipedia and Wikimedia Commons. doRequest fetches the page and
 * branches on its kind. A result list goes through extractTaxons, which parses each entry with
 * analyseLine and nests it with addTaxon. A single-name page goes through
 * extractTaxonFromSingleTaxonPage, and requestTaxon fetches a detail page when the accepted name
 * is still unknown. The recursive displayFinalResult writes one Kew template per name, followed by
 * the accepted name's own line.
 */
package fr.valmedor;

import java.util.HashMap;

public class SiteThreadKew extends SiteThread{
	/**
	 * Page text shown when a query matches nothing; doRequest and requestTaxon both stop with an
	 * error when it appears anywhere in the response.
	 */
	final static String taxonNotFound404_ = "Your search returned no results, please refine your search criteria";
	/**
	 * Page text shown when the site's database fails; handled like taxonNotFound404_, so such a
	 * page is never parsed.
	 */
	final static String databaseOut_ = "The database was unable to process your request";
	
	/*   ---------------------------------------------------------------------   */
	private SiteThreadKew() {
		// Registers the site label and the two wikis it writes to; the constructor is private, so
		// instances only come from mainInstance_ and clone.
		super("KewGarden", new Options.WikiSite[]{Options.WikiSite.wikiFrance, Options.WikiSite.wikiCommons});
		}

	/**
	 * Returns a short description of the parsed site.
	 */
	@Override
	String getDescription() {
		return "Plant species&genus&family";
	}

	@Override
	void fillWithManagedSites(HashMap<SiteThread, String> sites) {
		// Declares the sub-taxon list site as handled here; doRequest writes that site's lists
		// itself, under its result priority, when it is activated.
		sites.put(SiteThreadKewSubTaxonList.getMainInstance(), null);
	}

	/**
	 * Tells whether a thread requesting this site should be started,
	 * depending on the searched rank and type.
	 */
	@Override
	boolean shouldBeStarted() {
		// Callers are expected to have the French wiki enabled; this is checked only when
		// assertions are on.
		assert getRequest().getOptions().isWikiSiteActivated(Options.WikiSite.wikiFrance);
		if(getSearchedRank() != null) {
			// A null rank or type means any, so only a rank other than family, genus or species,
			// or a type other than plant or algae, stops the start.
			switch(getSearchedRank()) {case Family: case Genus: case Species: break;    default:  return false; }
			}
		if(getSearchedType() != null)
			if(getSearchedType() != SiteThread.TYPE.PLANT && getSearchedType() != SiteThread.TYPE.ALGAE)
				return false;
		return true;
	}
	
	/**
	 * Returns the requests used to check results by comparison between actual output values and predefined ones.
	 */	
	@Override
	NonRegressionRequest[] getNonRegressionRequests() { return new NonRegressionRequest[]{
			new NonRegressionRequest("Cabombaceae",
					"WFrance:Selon {{Bioref|Kew liste|10 mars 2012}} :\n* genre ''[[Brasenia]]'' Schreb. (1789)\n** ''[[Brasenia schreberi]]'' J.F.Gmel. (1791)\n* genre ''[[Cabomba]]'' Aubl. (1775)\n** ''[[Cabomba aquatica]]'' Aubl. (1775)\n** ''[[Cabomba caroliniana]]'' A.Gray (1837)\n** ''[[Cabomba furcata]]'' Schult. & Schult.f. (1830)\n** ''[[Cabomba haynesii]]'' Wiersema (1989)\n** ''[[Cabomba paliformis]]'' Fassett (1953)\n\nCommons:* {{Genera|Brasenia|Cabomba|source=Kew World Checklist|accessdate=2012-03-10}}\nWFrance:* {{Kew liste|Cabombaceae|consult\u00e9 le=10 mars 2012 }}\nCommons:* {{Kew list|Cabombaceae }}",
					"http://apps.kew.org/wcsp/qsearch.do?page=quickSearch&plantName=Cabombaceae"),
			new NonRegressionRequest("Araucariaceae",
					"WFrance:Selon {{Bioref|Kew liste|10 mars 2012}} :\n* genre ''[[Agathis]]'' Salisb. (1807)\n* genre ''[[Araucaria]]'' Juss. (1789)\n* genre ''[[Wollemia]]'' W.G.Jones, K.D.Hill & J.M.Allen (1995)\n\nCommons:* {{Genera|Agathis|Araucaria|Wollemia|source=Kew World Checklist|accessdate=2012-03-10}}\nWFrance:* {{Kew liste|Araucariaceae|consult\u00e9 le=10 mars 2012 }}\nCommons:* {{Kew list|Araucariaceae }}",
					"http://apps.kew.org/wcsp/qsearch.do?page=quickSearch&plantName=Araucariaceae"),
			new NonRegressionRequest("Philyra",
					"WFrance:Selon {{Bioref|Kew liste|10 mars 2012}} :\n* ''[[Philyra brasiliensis]]'' Klotzsch (1841)\n\nCommons:* {{Species|P|hilyra|brasiliensis|source=Kew World Checklist|accessdate=2012-03-10}}\nWFrance:* {{Kew liste|Philyra|''Philyra''  Klotzsch (1841)|consult\u00e9 le=10 mars 2012 }}\nCommons:* {{Kew list|Philyra|''Philyra''  Klotzsch (1841) }}",
					"http://apps.kew.org/wcsp/qsearch.do?page=quickSearch&plantName=Philyra"),
			new NonRegressionRequest("Othocallis",
					"WFrance:* {{Kew liste|Othocallis|''Othocallis''  Salisb. (1866) (Nom accept\u00e9: ''Scilla''  L. (1753))|nv|consult\u00e9 le=10 mars 2012 }}\nCommons:* {{Kew list|Othocallis|''Othocallis''  Salisb. (1866) (Accepted name: ''Scilla''  L. (1753))|nv }}\nWFrance:* {{Kew liste|Scilla|''Scilla''  L. (1753)|consult\u00e9 le=10 mars 2012 }}\nCommons:* {{Kew list|Scilla|''Scilla''  L. (1753) }}",
					"http://apps.kew.org/wcsp/qsearch.do?page=quickSearch&plantName=Othocallis"),
			new NonRegressionRequest("Agathis dammara",
					"WFrance:* {{Kew liste|Agathis dammara|''Agathis dammara''  (Lamb.) Rich. (1826)|consult\u00e9 le=10 mars 2012 }}\nCommons:* {{Kew list|Agathis dammara|''Agathis dammara''  (Lamb.) Rich. (1826) }}",
					"http://apps.kew.org/wcsp/qsearch.do?page=quickSearch&plantName=Agathis+dammara"),
			new NonRegressionRequest("Araucaria subulata",
					"WFrance:* {{Kew liste|Araucaria subulata|''Araucaria subulata''  Vieill., Ann. Sci. Nat., Bot., s\u00e9r. 4 (1862)|consult\u00e9 le=10 mars 2012 }}\nCommons:* {{Kew list|Araucaria subulata|''Araucaria subulata''  Vieill., Ann. Sci. Nat., Bot., s\u00e9r. 4 (1862) }}",
					"http://apps.kew.org/wcsp/qsearch.do?page=quickSearch&plantName=Araucaria+subulata"),
			new NonRegressionRequest("Othocallis siberica",
					"WFrance:* {{Kew liste|Othocallis siberica|''Othocallis siberica''  (Andrews) Speta (1998) (Nom accept\u00e9: ''Scilla siberica''  Andrews (1804))|nv|consult\u00e9 le=10 mars 2012 }}\nCommons:* {{Kew list|Othocallis siberica|''Othocallis siberica''  (Andrews) Speta (1998) (Accepted name: ''Scilla siberica''  Andrews (1804))|nv }}\nWFrance:* {{Kew liste|Scilla siberica|''Scilla siberica''  Andrews (1804)|consult\u00e9 le=10 mars 2012 }}\nCommons:* {{Kew list|Scilla siberica|''Scilla siberica''  Andrews (1804) }}",
					"http://apps.kew.org/wcsp/qsearch.do?page=quickSearch&plantName=Othocallis+siberica"),
			new NonRegressionRequest("Brasenia hydropeltis",
					"WFrance:* {{Kew liste|Brasenia hydropeltis|''Brasenia hydropeltis''  Muhl. (1813) (Nom accept\u00e9: ''Brasenia schreberi''  J.F.Gmel. (1791))|nv|consult\u00e9 le=10 mars 2012 }}\nCommons:* {{Kew list|Brasenia hydropeltis|''Brasenia hydropeltis''  Muhl. (1813) (Accepted name: ''Brasenia schreberi''  J.F.Gmel. (1791))|nv }}\nWFrance:* {{Kew liste|Brasenia schreberi|''Brasenia schreberi''  J.F.Gmel. (1791)|consult\u00e9 le=10 mars 2012 }}\nCommons:* {{Kew list|Brasenia schreberi|''Brasenia schreberi''  J.F.Gmel. (1791) }}",
					"http://apps.kew.org/wcsp/qsearch.do?page=quickSearch&plantName=Brasenia+hydropeltis"),
			new NonRegressionRequest("Haworthia",
					"WFrance:Selon {{Bioref|Kew liste|10 mars 2012}} :\n{{colonnes|taille=25|\n* ''[[Haworthia akaonii]]'' M.Hayashi (2006)\n* ''[[Haworthia angustifolia]]'' Haw. (1825)\n* ''[[Haworthia ao-onii]]'' M.Hayashi (2006)\n* ''[[Haworthia arachnoidea]]'' (L.) Duval (1809)\n* ''[[Haworthia aristata]]'' Haw. (1819)\n* ''[[Haworthia attenuata]]'' (Haw.) Haw. (1812)\n* ''[[Haworthia bayeri]]'' J.D.Venter & S.A.Hammer (1997)\n* ''[[Haworthia blackburniae]]'' W.F.Barker (1937)\n* ''[[Haworthia bolusii]]'' Baker, J. Linn. Soc. (1880)\n* ''[[Haworthia caesia]]'' M.Hayashi (2003)\n* ''[[Haworthia calva]]'' M.Hayashi (2004)\n* ''[[Haworthia chloracantha]]'' Haw. (1821)\n* ''[[Haworthia compacta]]'' (Triebner) Breuer (2010)\n* ''[[Haworthia cooperi]]'' Baker (1870)\n* ''[[Haworthia cymbiformis]]'' (Haw.) Duval (1809)\n* ''[[Haworthia decipiens]]'' Poelln. (1930)\n* ''[[Haworthia diaphana]]'' M.Hayashi (2006)\n* ''[[Haworthia elizeae]]'' Breuer (2003)\n* ''[[Haworthia emelyae]]'' Poelln. (1937)\n* ''[[Haworthia floribunda]]'' Poelln. (1936)\n* ''[[Haworthia fukuyae]]'' M.Hayashi (2007)\n* ''[[Haworthia glabrata]]'' (Salm-Dyck) Baker, J. Linn. Soc. (1880)\n* ''[[Haworthia heidelbergensis]]'' G.G.Sm. (1948)\n* ''[[Haworthia herbacea]]'' (Mill.) Stearn (1938)\n* ''[[Haworthia kingiana]]'' Poelln. (1937)\n* ''[[Haworthia lockwoodii]]'' Archibald (1940)\n* ''[[Haworthia maculata]]'' (Poelln.) M.B.Bayer (1976)\n* ''[[Haworthia magnifica]]'' Poelln. (1933)\n* ''[[Haworthia maraisii]]'' Poelln. (1935)\n* ''[[Haworthia marumiana]]'' Uitewaal (1940)\n* ''[[Haworthia minor]]'' (Aiton) Duval (1809)\n* ''[[Haworthia mirabilis]]'' (Haw.) Haw. (1812)\n* ''[[Haworthia mollis]]'' M.Hayashi (2003)\n* ''[[Haworthia monticola]]'' Fourc. (1932)\n* ''[[Haworthia mucronata]]'' Haw. (1819)\n* ''[[Haworthia mutica]]'' Haw. (1821)\n* ''[[Haworthia nortieri]]'' G.G.Sm. (1946)\n* ''[[Haworthia obserata]]'' Marx (2014)\n* ''[[Haworthia ohkuwae]]'' M.Hayashi (2006)\n* ''[[Haworthia outeniquensis]]'' M.B.Bayer (1999)\n* ''[[Haworthia parksiana]]'' Poelln. (1937)\n* ''[[Haworthia pubescens]]'' M.B.Bayer (1972)\n* ''[[Haworthia pulchella]]'' M.B.Bayer (1973)\n* ''[[Haworthia pygmaea]]'' Poelln. (1929)\n* ''[[Haworthia regina]]'' M.Hayashi (2003)\n* ''[[Haworthia reticulata]]'' (Haw.) Haw. (1812)\n* ''[[Haworthia retusa]]'' (L.) Duval (1809)\n* ''[[Haworthia rossouwii]]'' Poelln. (1938)\n* ''[[Haworthia sapphaia]]'' M.Hayashi (2007)\n* ''[[Haworthia semiviva]]'' (Poelln.) M.B.Bayer (1976)\n* ''[[Haworthia springbokvlakensis]]'' C.L.Scott (1970)\n* ''[[Haworthia subularis]]'' M.Hayashi (2003)\n* ''[[Haworthia \u00d7 tauteae]]'' Archibald (1946)\n* ''[[Haworthia transiens]]'' (Poelln.) M.Hayashi (2000)\n* ''[[Haworthia truncata]]'' Sch\u00f6nland (1910)\n* ''[[Haworthia turgida]]'' Haw. (1819)\n* ''[[Haworthia variegata]]'' L.Bolus (1929)\n* ''[[Haworthia veltina]]'' M.Hayashi (2004)\n* ''[[Haworthia villosa]]'' M.Hayashi (2004)\n* ''[[Haworthia viscosa]]'' (L.) Haw. (1812)\n* ''[[Haworthia vlokii]]'' M.B.Bayer (1999)\n* ''[[Haworthia wittebergensis]]'' W.F.Barker (1942)\n* ''[[Haworthia zantneriana]]'' Poelln. (1937)\n}}\n\nCommons:* {{Species|H|aworthia|akaonii|angustifolia|ao-onii|arachnoidea|aristata|attenuata|bayeri|blackburniae|bolusii|caesia|calva|chloracantha|compacta|cooperi|cymbiformis|decipiens|diaphana|elizeae|emelyae|floribunda|fukuyae|glabrata|heidelbergensis|herbacea|kingiana|lockwoodii|maculata|magnifica|maraisii|marumiana|minor|mirabilis|mollis|monticola|mucronata|mutica|nortieri|obserata|ohkuwae|outeniquensis|parksiana|pubescens|pulchella|pygmaea|regina|reticulata|retusa|rossouwii|sapphaia|semiviva|springbokvlakensis|subularis|\u00d7 tauteae|transiens|truncata|turgida|variegata|veltina|villosa|viscosa|vlokii|wittebergensis|zantneriana|source=Kew World Checklist|accessdate=2012-03-10}}\nWFrance:* {{Kew liste|Haworthia|''Haworthia''  Duval (1809)|consult\u00e9 le=10 mars 2012 }}\nCommons:* {{Kew list|Haworthia|''Haworthia''  Duval (1809) }}",
					"http://apps.kew.org/wcsp/qsearch.do?page=quickSearch&plantName=Haworthia"),
			new NonRegressionRequest("Distictis",
					"WFrance:* {{Kew liste|Distictis|''Distictis''  Mart. ex Meisn. (1840) (Nom accept\u00e9: ''Amphilophium''  Kunth (1818))|nv|consult\u00e9 le=10 mars 2012 }}\nCommons:* {{Kew list|Distictis|''Distictis''  Mart. ex Meisn. (1840) (Accepted name: ''Amphilophium''  Kunth (1818))|nv }}\nWFrance:* {{Kew liste|Amphilophium|''Amphilophium''  Kunth (1818)|consult\u00e9 le=10 mars 2012 }}\nCommons:* {{Kew list|Amphilophium|''Amphilophium''  Kunth (1818) }}",
					"http://apps.kew.org/wcsp/qsearch.do?page=quickSearch&plantName=Distictis"),		
			new NonRegressionRequest("Carpodinus",
					"WFrance:* {{Kew liste|Carpodinus|''Carpodinus''  R.Br. ex G.Don (1837) (Nom accept\u00e9: ''Landolphia''  P.Beauv. (1806))|nv|consult\u00e9 le=10 mars 2012 }}\nCommons:* {{Kew list|Carpodinus|''Carpodinus''  R.Br. ex G.Don (1837) (Accepted name: ''Landolphia''  P.Beauv. (1806))|nv }}\nWFrance:* {{Kew liste|Landolphia|''Landolphia''  P.Beauv. (1806)|consult\u00e9 le=10 mars 2012 }}\nCommons:* {{Kew list|Landolphia|''Landolphia''  P.Beauv. (1806) }}",
					"http://apps.kew.org/wcsp/qsearch.do?page=quickSearch&plantName=Carpodinus"),
			new NonRegressionRequest("Gaspard", null, null)
	}; }

	/**
	 * Do the request
	 */
	@Override
	void doRequest(String searchedTaxonName) {
		// Both stay null unless the fetch succeeds; url is kept for displayFinalURL at the end.
		String url = null, response = null;
		
		try {
			// Spaces become '+' in the query string, so "Agathis dammara" is sent as
			// plantName=Agathis+dammara; no other character is encoded.
			url = "http://apps.kew.org/wcsp/qsearch.do?page=quickSearch&plantName=" + searchedTaxonName.replace(' ', '+');
			displayTempStatus(url);
			HTTPClient httpClient = getHTTPClient(url);
			httpClient.connect("GET", null);
			int errorCode = httpClient.getResponseCode();
			// Any status other than 200, redirects included, ends the request with a visible error
			// and nothing parsed.
			if(200 != errorCode) {
				displayFinalError("returned errorCode " + errorCode + " on " + url);
				return;
				}
			StringBuilder responseBuilder = new StringBuilder(50*1024);
			// The page is decoded as ISO-8859-1 into a buffer presized at 50 KiB, which grows if
			// the page is larger.
			httpClient.displayResponse(null, responseBuilder,"ISO-8859-1");
			response = responseBuilder.toString();
			}
		catch(Exception e) {
			// Any failure while connecting or reading is reported with its message, and the
			// request stops.
			e.printStackTrace();
			displayFinalError(e.getMessage());
			return;
			}

		displayTempStatus("Received page");
		// Both error texts are plain substring tests over the whole page, so they take precedence
		// over any result content also present.
		if(response.indexOf(taxonNotFound404_) >=0) {
			displayFinalError("returned page with " + taxonNotFound404_);
			return;
			}
		if(response.indexOf(databaseOut_) >=0) {
			displayFinalError("returned page with " + databaseOut_);
			return;
			}

		Taxon foundTaxon = null;
		// This sentence marks a multi-result list page; any other page is treated as the detail
		// page of a single name.
		boolean itIsAList = response.contains("Click on any name to see a detailed overview");
		if(itIsAList) {
			// The site caps the list at 7000 names; this flag later adds a truncation note to both
			// wiki outputs.
			boolean truncatedList = response.contains("Your search request has generated over 7000 names; the first 7000 are listed below");
			// The first pass keeps only bold entries, which extractTaxons marks as valid.
			TaxonList taxonList = extractTaxons(response, true);
			if(taxonList == null || taxonList.isEmpty()) {
				// With no bold entry, the list is read again with all entries so that a
				// non-accepted name matching the search can still be found.
				TaxonList invalidTaxonList = extractTaxons(response, false);
				if(invalidTaxonList != null)
					foundTaxon = invalidTaxonList.findTaxonByName(searchedTaxonName, false);
				if(foundTaxon == null) {
					// Nothing matched the searched name, so a placeholder without author is built;
					// its rank is always family here.
					foundTaxon = new Taxon(searchedTaxonName, "", TaxonRank.Family);
					// The placeholder is marked valid only when the list was cut at 7000 names.
					foundTaxon.setValid(truncatedList);
					}
				}
			else {
				// A matching entry becomes the result and its nested children replace the full
				// list as the sub-taxa to publish; without a match the full list stays and a
				// placeholder is used.
				foundTaxon = taxonList.findTaxonByName(searchedTaxonName, false);
				if(foundTaxon == null)
					foundTaxon = new Taxon(searchedTaxonName, "", TaxonRank.Family);
				else
					taxonList = foundTaxon.getSubTaxa();
				}

			// Only a non-accepted name that does not yet carry its accepted name triggers a second
			// request. The id stored by extractTaxons is the name_id from that entry's own link,
			// so requestTaxon fetches that entry's detail page, which names the accepted taxon.
			if(!foundTaxon.isValid() && foundTaxon.getDataTaxon(Taxon.DATA_KEY.ValidTaxon)==null) {
				String validTaxonId = foundTaxon.getDataString(Taxon.DATA_KEY.IDOfValidTaxon);
				if(validTaxonId != null) {
					Taxon validTaxon = requestTaxon(validTaxonId);
					// The detail-page taxon replaces the list entry and carries the accepted name
					// as ValidTaxon when the page gives one; a failed fetch keeps the list entry.
					if(validTaxon != null)
						foundTaxon = validTaxon;
					}
				}
			
			// Sub-taxa are published during non-regression runs even when the sub-taxon list site
			// is switched off, so expected outputs stay comparable.
			if(isNonRegression() || getRequest().getOptions().isSiteThreadActivated(SiteThreadKewSubTaxonList.getMainInstance())) {
				if(taxonList != null && !taxonList.isEmpty()) {
					// Notes appear only for a truncated list; null means no note.
					String noteCommons = truncatedList?"Warning: Truncated list":null;
					String noteFr = truncatedList?"Attention: liste tronqu\u00e9e":null;
					// Passed to the French list formatter and afterwards to the request as its
					// sub-taxa separator.
					StringBuilder separatorSB = new StringBuilder();
					// Both lists go out under the sub-taxon list site's priority, not this
					// thread's; the Cabombaceae test expects the genera and species list before
					// the Kew templates.
					displayFinalResult(Options.WikiSite.wikiFrance, SiteThreadKewSubTaxonList.getMainInstance().getResultPriority(),
							TaxonListUtils.toWikiFranceTaxonList(taxonList, "Kew liste", TaxonList.ItalicUsage.ItalicAlways,
									getRequest().getOptions(), separatorSB, noteFr), false);
					displayFinalResult(Options.WikiSite.wikiCommons, SiteThreadKewSubTaxonList.getMainInstance().getResultPriority(),
							TaxonListUtils.toWikiCommonsTaxonList(taxonList, "Kew World Checklist", getRequest().getOptions(), null,
									noteCommons),  false);
					// Reached only when a non-empty list was written, so the request's notes and
					// separator settings change only when sub-taxa were output.
					getRequest().enableNotesEtReferences();
					getRequest().enableSubTaxaSeparator(separatorSB);
					}
				}
			}
		else
			foundTaxon = extractTaxonFromSingleTaxonPage(response, searchedTaxonName);
		
		// Reached for list and single pages alike; the URL shown is always the quick-search one,
		// even when requestTaxon also fetched a detail page.
		displayFinalURL(url);
		// foundTaxon is never null here: every list branch falls back to a placeholder, and the
		// single-page parser receives the non-null searched name.
		displayFinalResult(foundTaxon);
		}
	

	/**
	 * Writes one Kew template line per wiki for the taxon, then recurses into its accepted name.
	 * Example from the Othocallis test: the synonym gives "Othocallis|''Othocallis''  Salisb.
	 * (1866) (Accepted name: ''Scilla''  L. (1753))|nv", then a second call writes the Scilla
	 * line. Recursion stops at a taxon without ValidTaxon.
	 */
	void displayFinalResult(Taxon foundTaxon) {
		String paramEn = foundTaxon.getName();
		Taxon validTaxon = foundTaxon.getDataTaxon(Taxon.DATA_KEY.ValidTaxon);
		// The display part after the first '|' is added only when there is an author or an
		// accepted name to show; a bare name gives "{{Kew list|Name }}".
		if(foundTaxon.hasAuthor() || validTaxon != null)
			paramEn += "|" + foundTaxon.getNameInItalic() + foundTaxon.getAuthorPrefixedBySpaces();
		// Every non-accepted name gets the "|nv" flag, with the accepted name in parentheses only
		// when it is known.
		if(!foundTaxon.isValid()) {
			if(validTaxon != null)
				paramEn += " (Accepted name: " + validTaxon.getNameInItalic() + validTaxon.getAuthorPrefixedBySpaces() + ")";
			paramEn += "|nv";
			}
		// The French line reuses the English text and changes only the accepted-name label.
		String paramFr = paramEn.replace(" (Accepted name: ", " (Nom accept\u00e9: ");

		// Only the French template ends with consultele(), which the expected outputs show as the
		// "consulté le" date parameter; Commons gets none.
		displayFinalResult(Options.WikiSite.wikiFrance, "* {{Kew liste|" + paramFr + consultele() + " }}", true);
		displayFinalResult(Options.WikiSite.wikiCommons, "* {{Kew list|" + paramEn + " }}", true);
		if(validTaxon != null)
			displayFinalResult(validTaxon);
		}
	
	/**
	 * Tells whether a position lies inside a bold span. It finds the last "<b>" starting at or
	 * before begin, then the first "</b>" after that tag, and answers true only if that closing
	 * tag starts after end. Example: in "<b>x</b> y" with begin = end = 5 the tags are at 0 and 4,
	 * so the result is false; with begin = end = 2 it is true.
	 */
	public static boolean isInBold(StringBuilder str, int begin, int end) {
		int linkBegin = str.lastIndexOf("<b>", begin);
		// No opening tag before begin means plain text.
		if(linkBegin < 0)
			return false;
		int linkEnd = str.indexOf("</b>", linkBegin);
		// An opening tag that is never closed does not count as bold.
		if(linkEnd < 0)
			return false;
		return (linkEnd > end);
		}
	
	/**
	 * Parses a single-name detail page. Acceptance depends only on the text "This name is
	 * accepted" appearing anywhere in the page. The name and author come from the plantname
	 * heading, parsed by analyseLine.
	 */
	Taxon extractTaxonFromSingleTaxonPage(String response, String searchedTaxonName) {
		boolean valid = response.contains("This name is accepted");
		StringBuilder plantnameSB = new StringBuilder();
		int pos = extract(response, 0,
					"<h2 class=\"plantname\">", SiteThread.EXTRACT.WITHOUT,
					"</h2>", SiteThread.EXTRACT.WITH,
					plantnameSB);
		// Once the heading is found, the result never falls back to the searched name.
		if(pos > 0) {
			//    <h2 class="plantname"><b><a href="/wcsp/synonymsearch.do?page=simpleSearch&momento=synonymSearchEntry&perPage=200&p=matchingterms&matching_name_id=580832"><i>Othocallis siberica</i></a> (Andrews) Speta</b> </h2>
			Taxon taxon = analyseLine(plantnameSB.toString());
			taxon.setValid(valid);
			
			// The accepted-name link is read only when the page also has an "Accepted Name:" row.
			if(!valid) {
				pos = extract(response, 0,
						"<th>Accepted Name:</th>", SiteThread.EXTRACT.WITHOUT,
						"</td>", SiteThread.EXTRACT.WITHOUT,
						plantnameSB);
				if(pos > 0) {
					StringBuilder line = new StringBuilder();
					// The accepted name comes from the bold text of the acceptednav link and is
					// parsed like any other name line.
					pos = extract(response, 0,
							" class=\"acceptednav\"><b>", SiteThread.EXTRACT.WITHOUT,
							"</b></a>", SiteThread.EXTRACT.WITHOUT,
							line);
					if(pos > 0) {
						Taxon validTaxon = analyseLine(line.toString());
						if(validTaxon != null)
							taxon.setData(Taxon.DATA_KEY.ValidTaxon, validTaxon);
						}
					}
				}
			return taxon;
			}
		
		// requestTaxon passes null, so a detail page without a heading yields null there, and
		// doRequest keeps its list entry.
		if(searchedTaxonName==null)
			return null;
		
		// Without a heading, the searched name becomes a species-rank placeholder with no author,
		// still flagged by the acceptance text.
		Taxon taxon = new Taxon(searchedTaxonName, "", TaxonRank.Species);
		taxon.setValid(valid);
		return taxon;
		}

	/**
	 * Requests the detail page of the taxon with the given id.
	 */
	Taxon requestTaxon(String validTaxonId) {
		// Same fetch and error checks as doRequest, but against the name-detail page, and each
		// failure returns null instead of ending the search.
		String url = null, response = null;
		try {
			url = "http://apps.kew.org/wcsp/namedetail.do?name_id=" + validTaxonId;
			displayTempStatus(url);
			HTTPClient httpClient = getHTTPClient(url);
			httpClient.connect("GET", null);
			int errorCode = httpClient.getResponseCode();
			if(200 != errorCode) {
				displayFinalError("returned errorCode " + errorCode + " on " + url);
				return null;
				}
			StringBuilder responseBuilder = new StringBuilder(50*1024);
			httpClient.displayResponse(null, responseBuilder,"ISO-8859-1");
			response = responseBuilder.toString();
			}
		catch(Exception e) {
			e.printStackTrace();
			displayFinalError(e.getMessage());
			return null;
			}

		displayTempStatus("Received page");
		if(response.indexOf(taxonNotFound404_) >=0) {
			displayFinalError("returned page with " + taxonNotFound404_);
			return null;
			}
		if(response.indexOf(databaseOut_) >=0) {
			displayFinalError("returned page with " + databaseOut_);
			return null;
			}

		// The single-page parser is reused for the detail page; null turns off its fallback to a
		// searched name.
		return extractTaxonFromSingleTaxonPage(response, null);
		}

	/**
	 * Builds a rank tree from a result list. Entries are read in page order, each from its own
	 * paragraph linking to namedetail.do; with onlyValid set, non-bold entries are skipped. Each
	 * kept entry gets its name and author from the onwardnav link text and its name_id as
	 * IDOfValidTaxon, then addTaxon nests it under the nearest earlier entry of higher rank.
	 */
	TaxonList extractTaxons(String response, boolean onlyValid) {
		StringBuilder list = new StringBuilder();
		int pos = extract(response, 0,
				"Click on any name to see a detailed overview", SiteThread.EXTRACT.WITHOUT,
				"</div>", SiteThread.EXTRACT.WITHOUT,
				list);
		// Without the list marker there is nothing to read, and callers treat null like an empty
		// list.
		if(pos <= 0)
			return null;

		TaxonList taxonList = new TaxonList();
		// Positions from here on are relative to the extracted list, not the whole page.
		pos = 0;
		StringBuilder pzone = new StringBuilder();
		StringBuilder azone = new StringBuilder();
		StringBuilder taxonId = new StringBuilder();
		Taxon lastTaxon =null;
			
		// The loop ends only when no further entry paragraph is found.
		while(true) {
			pos = extract(list, pos,
					"<p><a href=\"/wcsp/namedetail.do", SiteThread.EXTRACT.WITHOUT,
					"</p>", SiteThread.EXTRACT.WITHOUT,
					pzone, SiteThread.DISPLAY_ERROR_TYPE.DISPLAY_ERROR, StringUtils.CASE.SENSITIVE);
			if(pos < 0)
				break;
			// Bold status is tested at the position extract returns for this entry, so the entry
			// counts as valid when that point falls inside a bold span.
			boolean valid = isInBold(list, pos, pos);
			// Skipped entries do not update lastTaxon, so later entries nest only under kept ones.
			if(onlyValid && !valid)
				continue;
			int pos2 = extract(pzone, 0,
					"class=\"onwardnav\">", SiteThread.EXTRACT.WITHOUT,
					"</a>", SiteThread.EXTRACT.WITHOUT,
					azone);
			// An entry without an onwardnav link is dropped.
			if(pos2 < 0) {
				continue;
				}
			Taxon taxon = analyseLine(azone.toString());
			taxon.setValid(valid);

			// taxonId is refilled for each entry; a missing or blank id leaves the key unset, and
			// doRequest then makes no detail request for that name.
			pos2 = extract(pzone, 0,
					"?name_id=", SiteThread.EXTRACT.WITHOUT,
					"\" class=\"", SiteThread.EXTRACT.WITHOUT,
					taxonId, SiteThread.DISPLAY_ERROR_TYPE.DISPLAY_ERROR, StringUtils.CASE.SENSITIVE);
			if(pos2 >= 0) {
				String id = taxonId.toString().trim();
				if(id.length()>0)
					taxon.setData(Taxon.DATA_KEY.IDOfValidTaxon, id);
				}
			// lastTaxon must be the previous kept entry for addTaxon to rebuild the nesting, so
			// this update stays after the call.
			addTaxon(taxonList, lastTaxon, taxon);
			lastTaxon = taxon;
			}
		return taxonList;
		}

	/**
	 * Nomenclatural status suffixes removed verbatim from author text; for example "Brandg., nom.
	 * inval." becomes "Brandg.".
	 */
	String[] tosuppress = new String[]{", nom. cons.", ", nom. inval.", ", nom. superfl.", ", nom. illeg.", ", nom. nud.", ", nom. cons."};
	/**
	 * Splits one HTML name line into name, author and rank: the text before the last </i> is the
	 * name, and the text after it is the author.
	 */
	Taxon analyseLine(String taxonzone) {
		String name, author;
		int pos3 = taxonzone.lastIndexOf("</i>");
		// pos3 <= 0 also covers a line that starts with </i>. Without italics the rank comes from
		// the plain text: no space means genus, otherwise the first of " var.", " subsp." or " f."
		// found, else species.
		if(pos3 <= 0) {
			name = cleanStringFromHTML(taxonzone).trim();
			TaxonRank taxonRank = null;
			if(!name.contains(" "))
				taxonRank = TaxonRank.Genus;
			else if(name.contains(" var."))
				taxonRank = TaxonRank.Varietas;
			else if(name.contains(" subsp."))
				taxonRank = TaxonRank.Subspecies;
			else if(name.contains(" f."))				
				taxonRank = TaxonRank.Forma;
			else
				taxonRank = TaxonRank.Species;				
			return new Taxon(name, "", taxonRank);
			}
		name = taxonzone.substring(0,pos3);
		TaxonRank taxonRank;
		// Another </i> before the last one means several italic parts, which are ranked species or
		// below by the same markers; a single italic part is taken as a genus.
		if(name.contains("</i>")) {
			if(name.contains(" var."))
				taxonRank = TaxonRank.Varietas;
			else if(name.contains(" subsp."))
				taxonRank = TaxonRank.Subspecies;
			else if(name.contains(" f."))				
				taxonRank = TaxonRank.Forma;
			else
				taxonRank = TaxonRank.Species;
			}
		else
			taxonRank = TaxonRank.Genus;
		name = cleanStringFromHTML(name).trim();
		// The steps below trim publication details from the author in a fixed order, and each step
		// works on the previous step's output.
		author = cleanStringFromHTML(taxonzone.substring(pos3)).trim();
		for(String tosuppr : tosuppress)
			author = author.replace(tosuppr, "");
		// The match is greedy: everything from the first ", in " up to the last "(" collapses to "
		// (", so "Sm., in Fl. Ind. 2 (1820)" becomes "Sm. (1820)".
		author = author.replaceAll(", in .*\\(", " (");  // pour Œnothera parviflora
		// Same rule for text where " in " has no comma before it.
		author = author.replaceAll(" in .*\\(", " (");  // pour Œnothera parviflora
		// A trailing period after a closing parenthesis is dropped, so "(1753)." becomes "(1753)".
		if(author.endsWith(").")) //Abaxisepalum Brandg., nom. inval.</b></span>
			author = author.substring(0, author.length()-1);
		// A lone period left after a space is cut together with the space.
		if(author.endsWith(" ."))
			author = author.substring(0, author.length()-2).trim();
		// Only a period remained, so the author is empty.
		if(author.equals(".")) //Abaxisepalum Brandg., nom. inval.</b></span>
			author = "";
		// Removes a Roman-numeral volume between commas; for example "Hist., XI, 499" becomes
		// "Hist. 499". The class also matches an empty run, so ", ," is removed too.
		author = author.replaceAll(", [IVX]*,", "");  // Delphinium virescens f. connivens S.S.Ying, J. Beijing Mus. Nat. Hist. XI 499 #1, 2..
		// Everything after the last closing parenthesis is cut. For example, "Vieill., Ann. Sci.
		// Nat., Bot., sér. 4 (1862)" ends with its parenthesis, so it stays whole.
		int posParent = author.lastIndexOf(")");   // enlève les parties non utiles par ex  (DC.) Bouton  in Ann. Herbarton  144 . 1891
		if(posParent >0)
			author = author.substring(0, posParent+1);
		int posVirgule = author.lastIndexOf(",");  // enlève les parties non utiles après la dernière virgule à condition d'avoir un :
		if(posVirgule > 0) {
			posParent = author.lastIndexOf("(");
			if(posParent<0) { // pas de (
				// Without a "(", text after the last comma is cut only if it contains a colon, as
				// in a page reference: "Smith, Fl. Bras. 3: 12" becomes "Smith".
				if(author.substring(posVirgule).contains(":"))
					author = author.substring(0, posVirgule);
				}
			else if(author.substring(posVirgule, posParent).contains(":"))  // les parties non utiles se trouvent entre la virgule et la (
				author = author.substring(0, posVirgule) + " " + author.substring(posParent);
			}

		return new Taxon(name, author, taxonRank);
		}
	
	/**
	 * Climbs from the previous entry through its parents until it reaches one whose rank is
	 * strictly above the new taxon's, and adds the new taxon there as a child; reaching the top
	 * adds it to the list itself. Example from the Cabombaceae test: genus Brasenia goes to the
	 * list and Brasenia schreberi goes under it; genus Cabomba then climbs past that species and
	 * genus and lands at the top level.
	 */
	void addTaxon(TaxonList taxonList, Taxon lastTaxon, Taxon newTaxon) {
		while(true) {
			if(lastTaxon == null) {
				taxonList.add(newTaxon);
				return;
				}
			if(newTaxon.getRank().isStrictlyUnder(lastTaxon.getRank())) {
				lastTaxon.addSubTaxon(newTaxon);
				return;
				}
			lastTaxon = lastTaxon.getParent();
			}
		}
	
	/*   ---------------------------------------------------------------------   */
	/**
	 * Creates a new SiteThreadKew holding a copy of this one's state.
	 */
    @Override public Object clone() throws CloneNotSupportedException {
    	// super.clone is not used; the private constructor sets the site label and wikis, and
    	// copyToClone brings over the rest.
    	SiteThread siteThread = new SiteThreadKew();
    	siteThread.copyToClone(this);
    	return siteThread;
		}

	/*   ---------------------------------------------------------------------   */
	private static SiteThread mainInstance_ = new SiteThreadKew();
	/**
	 * Returns the instance created when the class loads; apart from clone there is no other way to
	 * obtain one.
	 */
	public static SiteThread getMainInstance() { return mainInstance_; }
	/*   ---------------------------------------------------------------------   */
	}
