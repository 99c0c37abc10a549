/*
 * Searches the INPN species list for a name and emits French-wiki INPN citation lines carrying
 * each record's cd_nom id. doRequest fetches the list page and branches three ways: a not-found
 * page gives an error, a results table goes to analyseMultiSpeciesResponse, and any other page is
 * parsed as one species sheet. The table parser reads accepted names and synonyms through getTaxon
 * and getTaxons, and getRank picks a rank from markers in the name. Each match ends in
 * displayFinalResult, which builds the URL and template line and adds a synonym note when the
 * searched name is not the accepted one.
 */
package fr.valmedor;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.StringReader;

public class SiteThreadINPN
extends SiteThread
{
	static final String			taxonNotFound404_ = "Pas de résultat pour";

	//===========================================================
	private SiteThreadINPN()
	//===========================================================
	{
		
		// Registers the site as INPN, bound to the French wiki only.
		super("INPN", new Options.WikiSite[] {Options.WikiSite.wikiFrance});
	}

	//===========================================================
	NonRegressionRequest[] getNonRegressionRequests2()
	//===========================================================
	{
		// Holds only the first case of the full list below.
		return new NonRegressionRequest[] 
		               { new NonRegressionRequest("Halichoerus grypus",
                                                  "WFrance:* {{INPN|60776|''Halichoerus grypus''  (Fabricius, 1791)|consulté le=10 mars 2012 }}",
                                                  "http://inpn.mnhn.fr/espece/cd_nom/60776")};
	}
	
	//===========================================================
	@Override
	NonRegressionRequest[] getNonRegressionRequests()
	//===========================================================
	{
		// The Daphne florida and Papilio daphne cases expect the accepted taxon's id and name,
		// with the searched name noted as a synonym.
		return new NonRegressionRequest[] 
		               { new NonRegressionRequest("Halichoerus grypus",
		                                          "WFrance:* {{INPN|60776|''Halichoerus grypus''  (Fabricius, 1791)|consulté le=10 mars 2012 }}",
		                                          "http://inpn.mnhn.fr/espece/cd_nom/60776"),
		                 new NonRegressionRequest("Chrysoperla carnea",
                                                  "WFrance:* {{INPN|52106|''Chrysoperla carnea''  (Stephens, 1836)|consulté le=10 mars 2012 }}",
                                                  "http://inpn.mnhn.fr/espece/cd_nom/52106"),
                         new NonRegressionRequest("Asphodelus albus",
                                                  "WFrance:* {{INPN|84338|''Asphodelus albus''  Mill., 1768|consulté le=10 mars 2012 }}",
                                                  "http://inpn.mnhn.fr/espece/cd_nom/84338"),
                         new NonRegressionRequest("Daphne mezereum",
                                                  "WFrance:* {{INPN|94435|''Daphne mezereum''  L., 1753|consulté le=10 mars 2012 }}",
                                                  "http://inpn.mnhn.fr/espece/cd_nom/94435"),
                         new NonRegressionRequest("Daphne florida",
                                                  "WFrance:* {{INPN|94435|''Daphne mezereum''  L., 1753 (Syn. de ''Daphne florida'')|consulté le=10 mars 2012 }}",
                                                  "http://inpn.mnhn.fr/espece/cd_nom/94435"),
                         new NonRegressionRequest("Papilio daphne",
                                                  "WFrance:* {{INPN|646236|''Brenthis daphne''  (Denis & Schiffermüller, 1775) (Syn. de ''Papilio daphne'')|consulté le=10 mars 2012 }}",
                                                  "http://inpn.mnhn.fr/espece/cd_nom/646236"),
		                 new NonRegressionRequest("Bertrand bertrand", null, null)
		               };
	}
	
	//===========================================================
	@Override
	String getDescription()
	//===========================================================
	{
		return "Botanic species";
	}

	//===========================================================
	@Override
	boolean shouldBeStarted()
	//===========================================================
	{
		// The assert states the precondition that the French wiki is active, and Java checks it
		// only when assertions are enabled. Unlike the Gekkota thread, the searched type is not
		// filtered here.
		assert(getRequest().getOptions().isWikiSiteActivated(Options.WikiSite.wikiFrance));
		if ((getSearchedRank()!=null) && (getSearchedRank()!=Rank.Species))
			return false;
		// taxon with a space, not empty
		return (getSearchedTaxon().indexOf(" ")>=0);
	}

	//===========================================================
	@Override
	void doRequest(String searchedTaxonName)
	//===========================================================
	{		
		// Spaces become + in the path, so Halichoerus grypus is requested at
		// listeEspeces/Halichoerus+grypus/.
		String cleanedTaxon = searchedTaxonName.replaceAll(" ", "+");
		String url = "https://inpn.mnhn.fr/espece/listeEspeces/"+cleanedTaxon+"/";
		
		String response = doHTTPRequest(url, "GET",null, null, true, 50, null, true, "UTF-8");
		if (response==null) 
			return;
		// The not-found text is tested before the results-table heading, whose accents are matched
		// as HTML entities.
		if (response.indexOf(taxonNotFound404_)>=0)
			displayFinalError("returned page with "+taxonNotFound404_);
		else if (response.indexOf("R&eacute;ponses correspondant &agrave;")>=0)
			analyseMultiSpeciesResponse(response, searchedTaxonName);
		else
		{
			// here we should have a fiche
			StringBuilder idSB = new StringBuilder();
			// On the single-species sheet, each failed extraction returns silently with no result.
			int pos = extract(response,0,"https://inpn.mnhn.fr/espece/cd_nom/",
		                      EXTRACT.WITHOUT,"\" />",EXTRACT.WITHOUT,idSB);
			if (pos<0) return;
			String id = idSB.toString().trim();
			
			StringBuilder h1SB = new StringBuilder();
			// The og:title tag is kept with its delimiters (EXTRACT.WITH), so the author
			// extraction below can still end at its closing \" />.
			pos = extract(response,0,"<meta property=\"og:title\" content=\"",EXTRACT.WITH,"\" />",EXTRACT.WITH,h1SB);
			if (pos<0) return;
			
			StringBuilder nameSB = new StringBuilder();
			// The name is the italic part of the title and the author is whatever follows </i>,
			// e.g. Halichoerus grypus and (Fabricius, 1791).
			pos = extract(h1SB,0,"<i>",EXTRACT.WITHOUT,"</i>",EXTRACT.WITHOUT,nameSB);
			if (pos<0) return;
			
			StringBuilder authorSB = new StringBuilder();
			pos = extract(h1SB,0,"</i>",EXTRACT.WITHOUT,"\" />",EXTRACT.WITHOUT,authorSB);
			if (pos<0) return;
			String name = nameSB.toString().trim();
			String author = authorSB.toString().trim();
			// The author is cut at its first newline, then at its first hyphen, keeping only the
			// text before them.
			pos = author.indexOf("\n");
			if (pos>=0) author = author.substring(0, pos).trim();
			pos = author.indexOf("-");
			if (pos>=0) author = author.substring(0, pos).trim();
			Taxon taxon = new Taxon(name, author, getRank(name));
			taxon.setData(Taxon.DATA_KEY.ID,id);
			
			// A case-insensitive mismatch means the sheet belongs to another name. The searched
			// name is then passed, with Species rank, as the synonym shown in the note.
			if (name.equalsIgnoreCase(searchedTaxonName))
				displayFinalResult(taxon,null);
			else
				displayFinalResult(taxon,new Taxon(searchedTaxonName,null,TaxonRank.Species));
		}
	}
	
	//===========================================================
	void displayFinalResult(Taxon taxon, Taxon invalidSearchedTaxon)
	//===========================================================
	{
		// Reads the id set under DATA_KEY.ID, so callers store it first. The note, e.g. (Syn. de
		// ''Daphne florida''), is added only for a non-null invalidSearchedTaxon.
		String id = taxon.getDataString(Taxon.DATA_KEY.ID);
		displayFinalURL("http://inpn.mnhn.fr/espece/cd_nom/"+id);
		
		String synFr = "";
		if (invalidSearchedTaxon!=null)
			synFr = " (Syn. de "+invalidSearchedTaxon.getNameInItalic()+invalidSearchedTaxon.getAuthorPrefixedBySpaces()+")";
		displayFinalResult(Options.WikiSite.wikiFrance,
		                   "* {{INPN|"+id+"|"+taxon.getNameInItalicIfNeeded()+taxon.getAuthorPrefixedBySpaces()+synFr+consultele()+" }}",true);
	}
	
	
	//===========================================================
	void analyseMultiSpeciesResponse(final String response, final String searchedTaxon)
	//===========================================================
	{
		StringBuilder trSB = new StringBuilder();
		StringBuilder td1NameSB = new StringBuilder();
		StringBuilder td2SB = new StringBuilder();
		StringBuilder idSB = new StringBuilder();
		
		int pos = 0;
		boolean foundValidTaxon=false;
		TaxonList globalSyns = new TaxonList();
		for (;;)
		{
			// Each pass takes the next table row from pos; a negative pos means no row remains.
			pos = extract(response,pos,"<tr>",EXTRACT.WITHOUT,"</tr>",EXTRACT.WITHOUT,trSB);
			if (pos<0) break;
			
			// The header row is recognised by its vernacular-name column and skipped.
			if (trSB.toString().contains("<th class=\"exp\">Nom vernaculaire</th>"))
				continue;
			// In a row, the first exp cell holds the accepted name and the next left-aligned cell
			// its synonyms. The id runs from /cd_nom/ to a quote followed by a newline. A row
			// missing any of them is skipped.
			int pos2 = extract(trSB,0,"<td class=\"exp\">",EXTRACT.WITHOUT,"</td>",EXTRACT.WITHOUT,td1NameSB);
			if (pos2<0) continue;

			pos2 = extract(trSB,pos2,"<td align=\"left\">",EXTRACT.WITHOUT,"</td>",EXTRACT.WITHOUT,td2SB);
			if (pos2<0) continue;
			
			pos2 = extract(trSB,pos2,"/cd_nom/",EXTRACT.WITHOUT,"\"\n",EXTRACT.WITHOUT,idSB);
			if (pos2<0) continue;
			String id = idSB.toString().trim();
			
			// first td is valid taxon
			Taxon validTaxon = getTaxon(td1NameSB.toString());
			/* second td is synonyms (invalid) taxa
				<i>Papilio daphne</i>  (Denis &amp; Schiffermüller, 1775)<br/>
				<i>Euphydryas daphne</i>  (Denis &amp; Schiffermüller, 1775)<br/>
				<i>Euphydryas daphne daphne</i>  (Denis &amp; Schiffermüller, 1775)<br/>
				<i>Brenthis daphne</i>  (Denis &amp; Schiffermüller, 1775)<br/>
				<i>Brenthis daphne daphne</i>  (Denis &amp; Schiffermüller, 1775)
			*/
			TaxonList syns = getTaxons(td2SB.toString());
			// An accepted-name match is reported at once. Otherwise each matching synonym is tied
			// to its row's accepted taxon, which gets the row id, and is kept for later.
			if ((validTaxon!=null) && validTaxon.getName().equalsIgnoreCase(searchedTaxon))
			{
				validTaxon.setData(Taxon.DATA_KEY.ID,id);
				displayFinalResult(validTaxon,null);
				foundValidTaxon=true;
			}
			else
				for (Taxon syn : syns)
					if (validTaxon!=null && syn.getName().equalsIgnoreCase(searchedTaxon))
					{
						validTaxon.setData(Taxon.DATA_KEY.ID,id);
						syn.setData(Taxon.DATA_KEY.ValidTaxon,validTaxon);
						globalSyns.add(syn);
					}
		} // for
		// Synonym hits are reported only when no row matched as an accepted name, one line each,
		// e.g. Papilio daphne under Brenthis daphne with id 646236.
		if (! foundValidTaxon)
			for (Taxon syn : globalSyns)
				displayFinalResult(syn.getDataTaxon(Taxon.DATA_KEY.ValidTaxon),syn);
	}
	
	//===========================================================
	TaxonList getTaxons(String td)
	//===========================================================
	{
		TaxonList taxonList = new TaxonList();
		BufferedReader reader = new BufferedReader(new StringReader(td));
		String line = null; 
		try { line = reader.readLine(); } catch (IOException e) { }
		while(line!=null)
		{
			line = line.trim();
			// Only trimmed lines starting with <i> are parsed, and lines that getTaxon cannot
			// split are dropped.
			if (line.startsWith("<i>"))
			{
				Taxon taxon = getTaxon(line);
				if (taxon!=null)
					taxonList.add(taxon);
			}
			try { line = reader.readLine(); } catch (IOException e) { }
		}			
		return taxonList;
		// TODO: logic to distinguish between valid taxon and synonyms, to link these syn to valid taxon and to display them all !
	}
	
	//===========================================================
	Taxon getTaxon(String td)
	//===========================================================
	{
		final String end = "</i>";
		// lastIndexOf picks the final </i>: the text before it becomes the name and the text after
		// it the author, each passed through cleanStringFromHTML. A cell without </i> yields null.
		int endPos = td.lastIndexOf(end);
		if (endPos<0)
			return null;
		String name = cleanStringFromHTML(td.substring(0, endPos)).trim();
		String author = cleanStringFromHTML(td.substring(endPos+end.length())).trim(); 
		return new Taxon(name, author, getRank(name));
	}
	
	//===========================================================
	TaxonRank getRank(String name)
	//===========================================================
	{
		TaxonRank taxonRank = TaxonRank.Species;
		// The checks run in order, so a name with both var. and subsp. is Varietas. A spaced x
		// also gives Varietas, and anything else is Species.
		if (name.contains("var."))
			taxonRank = TaxonRank.Varietas;
		else if (name.contains("subsp."))
			taxonRank = TaxonRank.Subspecies;
		else if (name.contains(" x "))
			taxonRank = TaxonRank.Varietas;
		return taxonRank;
	}
	
	//------------------------------------------------------------------
	@Override
	public Object clone() throws CloneNotSupportedException
	//------------------------------------------------------------------
	{
		// Builds a new instance through the private constructor and lets copyToClone carry this
		// instance's state over.
		SiteThread siteThread = new SiteThreadINPN();
		siteThread.copyToClone(this);
		return siteThread;
	}	
	
	// "singleton"
	private static SiteThread mainInstance_ = new SiteThreadINPN();
	/**
	 * mainInstance_ is created at class initialization. Because the constructor is private, code
	 * outside this class gets instances from getMainInstance or clone.
	 */
	public static SiteThread getMainInstance() { return mainInstance_; }
}
