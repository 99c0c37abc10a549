/*
 * Searches a fungal name database by exact name and reads the record's number, authors and
 * current-name number from the label/value table in the HTML. It then writes one template line per
 * wiki: the France line carries the consultation suffix and the Commons line does not. When the
 * current name has a different number, the line is marked "nv" and the valid record is fetched by
 * number through a recursive call. The extract helpers are layered: extractEntry finds a labelled
 * row's value cell, extractEntryTitle takes the title attribute of the link in that cell, and
 * extractValidId and extractRank read specific rows.
 */
package fr.valmedor;

public class SiteThreadMycoBank extends SiteThread {
	
	private SiteThreadMycoBank() {
		// Results are produced separately for the France and Commons wiki sites.
		super ("MycoBank", new Options.WikiSite[] { Options.WikiSite.wikiFrance, Options.WikiSite.wikiCommons } );
	}

	NonRegressionRequest[] getNonRegressionRequests2() {
		return new NonRegressionRequest[] {
				new NonRegressionRequest("Abortiporus tropicalis", 
						"WFrance:* {{MycoBank|227228|Abortiporus tropicalis|Murrill|nv|consulté le=10 mars 2012 }}\n" +
						"Commons:* {{MycoBank|227228|Abortiporus tropicalis|Murrill|nv }}\n" +
						"WFrance:* {{MycoBank|316962|Abortiporus fractipes|(Berk. & M.A. Curtis) Bondartsev|consulté le=10 mars 2012 }}\n" +
						"Commons:* {{MycoBank|316962|Abortiporus fractipes|(Berk. & M.A. Curtis) Bondartsev }}",
						"http://www.mycobank.org/Biolomics.aspx?Table=Mycobank&Fields=All&ExactMatch=T&Name=Abortiporus+tropicalis\nhttp://www.mycobank.org/Biolomics.aspx?Table=Mycobank&MycoBankNr_=316962" ),
							};
	}


	/**
	 * Each expected output pairs a record with its current-name record when they differ. For
	 * example, Gigaspermaceae 81774 is flagged nv and followed by 515920. Both "Marcelline" cases
	 * expect no result.
	 */
	NonRegressionRequest[] getNonRegressionRequests() {
		return new NonRegressionRequest[] {
				new NonRegressionRequest("Abortiporus tropicalis", 
						"WFrance:* {{MycoBank|227228|Abortiporus tropicalis|Murrill|nv|consulté le=10 mars 2012 }}\n" +
						"Commons:* {{MycoBank|227228|Abortiporus tropicalis|Murrill|nv }}\n" +
						"WFrance:* {{MycoBank|316962|Abortiporus fractipes|(Berk. & M.A. Curtis) Bondartsev|consulté le=10 mars 2012 }}\n" +
						"Commons:* {{MycoBank|316962|Abortiporus fractipes|(Berk. & M.A. Curtis) Bondartsev }}",
						"http://www.mycobank.org/Biolomics.aspx?Table=Mycobank&Fields=All&ExactMatch=T&Name=Abortiporus+tropicalis\nhttp://www.mycobank.org/Biolomics.aspx?Table=Mycobank&MycoBankNr_=316962" ),
				new NonRegressionRequest("Gigasperma cryptica", 
						"WFrance:* {{MycoBank|314480|Gigasperma cryptica|E. Horak|consulté le=10 mars 2012 }}\n" +
						"Commons:* {{MycoBank|314480|Gigasperma cryptica|E. Horak }}",
						"http://www.mycobank.org/Biolomics.aspx?Table=Mycobank&Fields=All&ExactMatch=T&Name=Gigasperma+cryptica" ),
				new NonRegressionRequest("Gigasperma", 
						"WFrance:* {{MycoBank|17649|Gigasperma|E. Horak|consulté le=10 mars 2012 }}\n" +
						"Commons:* {{MycoBank|17649|Gigasperma|E. Horak }}",
						"http://www.mycobank.org/Biolomics.aspx?Table=Mycobank&Fields=All&ExactMatch=T&Name=Gigasperma" ),
				new NonRegressionRequest("Gigaspermaceae", 
						"WFrance:* {{MycoBank|81774|Gigaspermaceae|Jülich|nv|consulté le=10 mars 2012 }}\n" +
						"Commons:* {{MycoBank|81774|Gigaspermaceae|Jülich|nv }}\n" +
						"WFrance:* {{MycoBank|515920|Gigaspermataceae|Jülich|consulté le=10 mars 2012 }}\n" +
						"Commons:* {{MycoBank|515920|Gigaspermataceae|Jülich }}",
						"http://www.mycobank.org/Biolomics.aspx?Table=Mycobank&Fields=All&ExactMatch=T&Name=Gigaspermaceae\nhttp://www.mycobank.org/Biolomics.aspx?Table=Mycobank&MycoBankNr_=515920" ),
				new NonRegressionRequest("Microascales", 
						"WFrance:* {{MycoBank|90484|Microascales|Luttr. ex Benny & Kimbr.|consulté le=10 mars 2012 }}\n" +
						"Commons:* {{MycoBank|90484|Microascales|Luttr. ex Benny & Kimbr. }}",
						"http://www.mycobank.org/Biolomics.aspx?Table=Mycobank&Fields=All&ExactMatch=T&Name=Microascales" ),
				new NonRegressionRequest("Marcelline Marcelline", null, null ),
				new NonRegressionRequest("Marcelline", null, null ),
			};
	}

	String getDescription() {
		return "Fungi";
	}
	
	/**
	 * Only rejects the search when a type other than fungi has been set; with no type set, it
	 * always runs.
	 */
	boolean shouldBeStarted() {
		assert(getRequest().getOptions().isWikiSiteActivated(Options.WikiSite.wikiFrance)); // this should only apply for wiki.fr
		if (getSearchedType() != null && getSearchedType() != TYPE.FUNGI) return false;
		
		return true;
	}
	
	void doRequest(String taxon) {
		doRequest2(taxon, null);
	}
	
	/**
	 * With a null id, the record is searched by exact name, with spaces turned into '+'. Otherwise
	 * it is fetched directly by its number.
	 */
	void doRequest2(String taxon, String id) {
		String url;
		String response;
		try {			
			if (id == null)
				url = "http://www.mycobank.org/Biolomics.aspx?Table=Mycobank&Fields=All&ExactMatch=T&Name="+taxon.replace(' ', '+');
			else
				url = "http://www.mycobank.org/Biolomics.aspx?Table=Mycobank&MycoBankNr_="+id;
			
			HTTPClient httpClient = getHTTPClient(url);
			httpClient.connect("GET", null);
			int errorCode = httpClient.getResponseCode();
			if (200 != errorCode)
			{
				displayFinalError("returned errorCode " + errorCode + " on " + url);
				return;
			}
			StringBuilder responseBuilder = new StringBuilder(50*1024);
			httpClient.displayResponse(null, responseBuilder, "UTF-8");
			response = responseBuilder.toString();
		} catch (Exception e) {
			e.printStackTrace();
			displayFinalError(e.getMessage());
			return;
		} finally {
			closeHTTPClient();
		}
		
		displayTempStatus("Received page");
		
		// The database's empty-result text means there is no such name, which is reported as "No
		// data".
		if (response.contains("No record corresponding to your conditions"))
		{
			displayFinalError("No data");
			return;
		}
		
		// For a name search, the number comes from the "MycoBank #:" row, and a missing row stops
		// the request with only a temporary status. For a fetch by number, the name comes from the
		// page title and replaces the taxon passed in.
		if (id == null)
		{
			id = extractEntry(response, "MycoBank #:");
			if (id == null) return;
		}
		else
		{
			StringBuilder taxonSB = new StringBuilder();
			int pos = extract(response, 0, "<title>", EXTRACT.WITHOUT, "</title>", EXTRACT.WITHOUT, taxonSB);
			if (pos < 0) return;
			taxon = taxonSB.toString().trim();			
		}
		
		// Null when there is no current-name link, in which case the entry is not flagged as
		// invalid.
		String validId = extractValidId(response);
		
		// The abbreviated authors are preferred over the full ones. When neither row is present,
		// no author field is added at all; otherwise the value is stripped of HTML and prefixed
		// with the field separator.
		String authors = extractEntry(response, "Authors (abbreviated):");
		if (authors == null)
			authors = extractEntry(response, "Authors:");
		if (authors == null)
			authors = "";
		else
			authors = "|" + cleanStringFromHTML(authors).trim();
			
		// an entry whose current name has another id is reported as not valid, then the valid one is fetched
		boolean invalid = validId != null && validId.equalsIgnoreCase(id) == false;
		displayFinalURL(url);
		displayFinalResult(Options.WikiSite.wikiFrance, "* {{MycoBank|"+id+"|"+taxon+authors+(invalid?"|nv":"") + consultele() +" }}", true);
		displayFinalResult(Options.WikiSite.wikiCommons, "* {{MycoBank|"+id+"|"+taxon+authors+(invalid?"|nv":"")+" }}", true);
		
		// The recursive call passes validId as id. For example, 81774 leads to a fetch of 515920,
		// whose current name is itself, so invalid is false and the recursion ends there.
		if (invalid)
			doRequest2(taxon, validId);
	}
	
	/**
	 * Maps the database's abbreviated rank labels case-insensitively, so "fam." gives Family and
	 * "ordo" gives Order. A null or unrecognised label falls back to Genus.
	 */
	static TaxonRank mbTaxonRank(String taxonRankStr) {
		if (taxonRankStr == null) return TaxonRank.Genus;
		if (taxonRankStr.equalsIgnoreCase("regnum.")) return TaxonRank.Kingdom;
		if (taxonRankStr.equalsIgnoreCase("subregnum.")) return TaxonRank.Subkingdom;
		if (taxonRankStr.equalsIgnoreCase("div.")) return TaxonRank.Division;
		if (taxonRankStr.equalsIgnoreCase("subdiv.")) return TaxonRank.Subdivision;
		if (taxonRankStr.equalsIgnoreCase("cl.")) return TaxonRank.Class;
		if (taxonRankStr.equalsIgnoreCase("subcl.")) return TaxonRank.Subclass;
		if (taxonRankStr.equalsIgnoreCase("ordo")) return TaxonRank.Order;
		if (taxonRankStr.equalsIgnoreCase("subordo")) return TaxonRank.Suborder;
		if (taxonRankStr.equalsIgnoreCase("fam.")) return TaxonRank.Family;
		if (taxonRankStr.equalsIgnoreCase("gen.")) return TaxonRank.Genus;
		if (taxonRankStr.equalsIgnoreCase("sp.")) return TaxonRank.Species;
		if (taxonRankStr.equalsIgnoreCase("subsp.")) return TaxonRank.Subspecies;
		if (taxonRankStr.equalsIgnoreCase("var.")) return TaxonRank.Varietas;
		
		return TaxonRank.Genus;
	}

	TaxonRank extractRank(String response)
	{
		String rank = extractEntryTitle(response, "Rank:");
		return mbTaxonRank(rank);
	}

	
	/**
	 * Takes the current-name link title and keeps the text between "[MB#" and "]". For example, a
	 * title ending in "[MB#515920]" yields "515920".
	 */
	String extractValidId(String response)
	{
		String nameZone = extractEntryTitle(response, "Current name:");
		StringBuilder validIdSB = new StringBuilder();
		int pos = extract(nameZone, 0, "[MB#", EXTRACT.WITHOUT, "]", EXTRACT.WITHOUT, validIdSB);
		if (pos < 0) return null;
		
		return validIdSB.toString().trim();			
	}
	
	/**
	 * Returns the text between "<a title='" and "' href='" inside the row's value cell, or null
	 * when the row or the link is missing.
	 */
	String extractEntryTitle(String response, String column)
	{
		String entry = extractEntry(response, column);
		if (entry == null) return null;
		
		StringBuilder titleSB = new StringBuilder();
		int pos = extract(entry, 0, "<a title='", EXTRACT.WITHOUT, "' href='", EXTRACT.WITHOUT, titleSB);
		if (pos < 0) return null;
		
		return titleSB.toString().trim();			
	}

	/**
	 * First cuts the zone that runs from the labelled span to the next annotation cell, then takes
	 * the contents of its right-hand cell. Either marker missing, or an all-blank value, gives
	 * null.
	 */
	String extractEntry(String response, String column)
	{
		StringBuilder zoneSB = new StringBuilder();
		int pos = extract(response, 0, "<span class='titleLabel PaddingL1'>"+column, EXTRACT.WITHOUT, "<td class=\"AnotationColCSS\"", EXTRACT.WITHOUT, zoneSB);
		if (pos < 0) 
		{
			displayTempStatus("Failed to retrieve '"+column+"': no zone");
			return null;
		}
		
		StringBuilder value = new StringBuilder();
		pos = extract(zoneSB, 0, "<td class=\"RightColCSS\">", EXTRACT.WITHOUT, "</td>", EXTRACT.WITHOUT, value);
		if (pos < 0)
		{
			displayTempStatus("Failed to retrieve '"+column+"': no zone");
			return null;
		}
		
		String valueStr = value.toString().trim();
		if (valueStr.length() == 0)
			return null;
		return valueStr;
	}

	
	public Object clone() throws CloneNotSupportedException {
		SiteThread clone = new SiteThreadMycoBank();
		clone.copyToClone(this);
		return clone;
   }

	/**
	 * Shared prototype that getMainInstance exposes, from which clone makes working copies.
	 */
	private static SiteThread mainInstance_ = new SiteThreadMycoBank();
	public static SiteThread getMainInstance() { return mainInstance_; }

}
