/*
 * Looks up a bird name on the Avibase website and turns the answer into wiki text for French
 * Wikipedia and Wikimedia Commons: a reference line, plus a sorted synonym list when the page
 * gives one. doRequest holds a static lock shared by every instance, then runs doRequest2.
 * doRequest2 gets a session cookie and a hidden "ts" token once, posts an advanced search and
 * follows a manual redirect if one is signalled. It then either parses the taxon page it landed
 * on, or scans the result table for an exact name match and fetches that species page by id. The
 * cookie and token sit in static fields, so once both are cached every later search reuses them.
 */
package fr.valmedor;

import java.util.HashMap;
import java.util.Properties;
import java.util.StringTokenizer;

public class SiteThreadAvibase extends SiteThread {
	/**
	 * Instances come only from mainInstance_ and clone. The constructor registers the name
	 * "Avibase" and the two wiki sites this thread writes results to.
	 */
	private SiteThreadAvibase() {
		super("Avibase", new Options.WikiSite[] { Options.WikiSite.wikiFrance, Options.WikiSite.wikiCommons });
	}
	
	/**
	 * A single expected case that holds only the reference line, with no synonym block. Each
	 * output line is prefixed with the wiki site it is written for.
	 */
	NonRegressionRequest[] getNonRegressionRequests2() {
		return new NonRegressionRequest[] {
				new NonRegressionRequest(		
						"Sterna sandvicensis acuflavida",
						"WFrance:* {{Avibase|8F31466356396DEA|Thalasseus acuflavidus|consulté le=10 mars 2012 }}\n" +
						"Commons:* {{Avibase|8F31466356396DEA|Thalasseus acuflavidus }}",
						"http://avibase.bsc-eoc.org/species.jsp?lang=FR&avibaseid=8F31466356396DEA"),
		};
	}
	
	@Override
	NonRegressionRequest[] getNonRegressionRequests() {
		// Each case pairs a searched name with the expected output lines, each prefixed "WFrance:"
		// or "Commons:", and the final French URL. In the first case the searched subspecies
		// resolves to Thalasseus acuflavidus, so the reference carries a "Syn. de/of" suffix. The
		// last case, "Maximilien", has no space, so shouldBeStarted returns false and both output
		// and URL are expected null.
		return new NonRegressionRequest[] {
				new NonRegressionRequest(		
						"Sterna sandvicensis acuflavida",
						"WFrance:{{Taxobox synonymes |\n" +
						"WFrance:* ''Sterna sandvicensis acuflavida''{{Bioref|Avibase|10 mars 2012|ref}}\n" +
						"WFrance:* ''Sterna sandvicensis acuflavidus''{{Bioref|Avibase|10 mars 2012|ref}}\n" +
						"WFrance:* ''Thalasseus acuflavidus acuflavidus''{{Bioref|Avibase|10 mars 2012|ref}}\n" +
						"WFrance:* ''Thalasseus acuflavidus'' <small>Cabot, S, 1847</small> (préféré par Avibase){{Bioref|Avibase|10 mars 2012|ref}}\n" +
						"WFrance:* ''Thalasseus sandvicensis acuflavida''{{Bioref|Avibase|10 mars 2012|ref}}\n" +
						"WFrance:* ''Thalasseus sandvicensis acuflavidus''{{Bioref|Avibase|10 mars 2012|ref}} }}\n" +
						"Commons:{{SN\n" +
						"Commons:|{{Syn|Sterna sandvicensis acuflavida||source=Avibase}}\n" +
						"Commons:|{{Syn|Sterna sandvicensis acuflavidus||source=Avibase}}\n" +
						"Commons:|{{Syn|Thalasseus acuflavidus acuflavidus||source=Avibase}}\n" +
						"Commons:|{{Syn|Thalasseus acuflavidus|Cabot, S, 1847|preferredBy=Avibase}}\n" +
						"Commons:|{{Syn|Thalasseus sandvicensis acuflavida||source=Avibase}}\n" +
						"Commons:|{{Syn|Thalasseus sandvicensis acuflavidus||source=Avibase}}\n" +
						"Commons:}}\n" +
						"WFrance:* {{Avibase|8F31466356396DEA|Thalasseus acuflavidus|Cabot, S, 1847 (Syn. de ''Sterna sandvicensis acuflavida'')|consulté le=10 mars 2012 }}\n" +
						"Commons:* {{Avibase|8F31466356396DEA|Thalasseus acuflavidus|Cabot, S, 1847 (Syn. of ''Sterna sandvicensis acuflavida'') }}",
						"http://avibase.bsc-eoc.org/species.jsp?lang=FR&avibaseid=8F31466356396DEA"),

						new NonRegressionRequest(
								"Dryobates minor",
								"WFrance:{{Taxobox synonymes |\n" +
								"WFrance:* ''Dendrocopos minor'' <small>(Linnaeus, 1758)</small> (préféré par Avibase){{Bioref|Avibase|10 mars 2012|ref}}\n" +
								"WFrance:* ''Dendrocopus minor''{{Bioref|Avibase|10 mars 2012|ref}}\n" +
								"WFrance:* ''Dryobates minor''{{Bioref|Avibase|10 mars 2012|ref}}\n" +
								"WFrance:* ''Picoides minor''{{Bioref|Avibase|10 mars 2012|ref}} }}\n" +
								"Commons:{{SN\n" +
								"Commons:|{{Syn|Dendrocopos minor|(Linnaeus, 1758)|preferredBy=Avibase}}\n" +
								"Commons:|{{Syn|Dendrocopus minor||source=Avibase}}\n" +
								"Commons:|{{Syn|Dryobates minor||source=Avibase}}\n" +
								"Commons:|{{Syn|Picoides minor||source=Avibase}}\n" +
								"Commons:}}\n" +
								"WFrance:* {{Avibase|AB2F4BC0659B6630|Dendrocopos minor|(Linnaeus, 1758) (Syn. de ''Dryobates minor'')|consulté le=10 mars 2012 }}\n" +
								"Commons:* {{Avibase|AB2F4BC0659B6630|Dendrocopos minor|(Linnaeus, 1758) (Syn. of ''Dryobates minor'') }}",
								"http://avibase.bsc-eoc.org/species.jsp?lang=FR&avibaseid=AB2F4BC0659B6630"),
								
								new NonRegressionRequest(
										"Thalasseus sandvicensis",
										"WFrance:{{Taxobox synonymes |\n" +
										"WFrance:* ''Sterna sandvicensis sandvicensis''{{Bioref|Avibase|10 mars 2012|ref}}\n" +
										"WFrance:* ''Sterna sandvicensis''{{Bioref|Avibase|10 mars 2012|ref}}\n" +
										"WFrance:* ''Thalasseus sandvicensis sandvicensis''{{Bioref|Avibase|10 mars 2012|ref}}\n" +
										"WFrance:* ''Thalasseus sandvicensis''{{Bioref|Avibase|10 mars 2012|ref}} }}\n" +
										"Commons:{{SN\n" +
										"Commons:|{{Syn|Sterna sandvicensis sandvicensis||source=Avibase}}\n" +
										"Commons:|{{Syn|Sterna sandvicensis||source=Avibase}}\n" +
										"Commons:|{{Syn|Thalasseus sandvicensis sandvicensis||source=Avibase}}\n" +
										"Commons:|{{Syn|Thalasseus sandvicensis||source=Avibase}}\n" +
										"Commons:}}\n" +
										"WFrance:* {{Avibase|04B49AE78FFF9B68|Thalasseus sandvicensis|Latham, 1787|consulté le=10 mars 2012 }}\n" +
										"Commons:* {{Avibase|04B49AE78FFF9B68|Thalasseus sandvicensis|Latham, 1787 }}",
										"http://avibase.bsc-eoc.org/species.jsp?lang=FR&avibaseid=04B49AE78FFF9B68"),
										
										new NonRegressionRequest(
												"Thalasseus bergii enigma",
												"WFrance:{{Taxobox synonymes |\n" +
												"WFrance:* ''Sterna bergii enigma''{{Bioref|Avibase|10 mars 2012|ref}}\n" +
												"WFrance:* ''Thalasseus bergii enigma''{{Bioref|Avibase|10 mars 2012|ref}}\n" +
												"WFrance:* ''Thalasseus bergii enigmus''{{Bioref|Avibase|10 mars 2012|ref}} }}\n" +
												"Commons:{{SN\n" +
												"Commons:|{{Syn|Sterna bergii enigma||source=Avibase}}\n" +
												"Commons:|{{Syn|Thalasseus bergii enigma||source=Avibase}}\n" +
												"Commons:|{{Syn|Thalasseus bergii enigmus||source=Avibase}}\n" +
												"Commons:}}\n" +
												"WFrance:* {{Avibase|23F3FE6C2B5EEDDA|Thalasseus bergii enigma|(Clancey, 1979)|consulté le=10 mars 2012 }}\n" +
												"Commons:* {{Avibase|23F3FE6C2B5EEDDA|Thalasseus bergii enigma|(Clancey, 1979) }}",
												"http://avibase.bsc-eoc.org/species.jsp?lang=FR&avibaseid=23F3FE6C2B5EEDDA"),
												
												new NonRegressionRequest(
														"Ardea alba",
														"WFrance:{{Taxobox synonymes |\n" +
														"WFrance:* ''Ardea alba modesta''{{Bioref|Avibase|10 mars 2012|ref}}\n" +
														"WFrance:* ''Ardea alba''{{Bioref|Avibase|10 mars 2012|ref}}\n" +
														"WFrance:* ''Ardea modesta''{{Bioref|Avibase|10 mars 2012|ref}}\n" +
														"WFrance:* ''Casmerodius albus''{{Bioref|Avibase|10 mars 2012|ref}}\n" +
														"WFrance:* ''Egretta alba''{{Bioref|Avibase|10 mars 2012|ref}} }}\n" +
														"Commons:{{SN\n" +
														"Commons:|{{Syn|Ardea alba modesta||source=Avibase}}\n" +
														"Commons:|{{Syn|Ardea alba||source=Avibase}}\n" +
														"Commons:|{{Syn|Ardea modesta||source=Avibase}}\n" +
														"Commons:|{{Syn|Casmerodius albus||source=Avibase}}\n" +
														"Commons:|{{Syn|Egretta alba||source=Avibase}}\n" +
														"Commons:}}\n" +
														"WFrance:* {{Avibase|267D8CCE889A4D6F|Ardea alba|Linnaeus, 1758|consulté le=10 mars 2012 }}\n" +
														"Commons:* {{Avibase|267D8CCE889A4D6F|Ardea alba|Linnaeus, 1758 }}",
														"http://avibase.bsc-eoc.org/species.jsp?lang=FR&avibaseid=267D8CCE889A4D6F"),
														
														new NonRegressionRequest(
																"Burhinus oedicnemus",
																"WFrance:{{Taxobox synonymes |\n" +
																"WFrance:* ''Burhinus oedicnemus''{{Bioref|Avibase|10 mars 2012|ref}} }}\n" +
																"Commons:{{SN\n" +
																"Commons:|{{Syn|Burhinus oedicnemus||source=Avibase}}\n" +
																"Commons:}}\n" +
																"WFrance:* {{Avibase|C7DB323E37CEDBE6|Burhinus oedicnemus|(Linnaeus, 1758)|consulté le=10 mars 2012 }}\n" +
																"Commons:* {{Avibase|C7DB323E37CEDBE6|Burhinus oedicnemus|(Linnaeus, 1758) }}",
																"http://avibase.bsc-eoc.org/species.jsp?lang=FR&avibaseid=C7DB323E37CEDBE6"),
																
																new NonRegressionRequest(
																		"Gavia arctica",
																		"WFrance:{{Taxobox synonymes |\n" +
																		"WFrance:* ''Gavia arctica arctica''{{Bioref|Avibase|10 mars 2012|ref}}\n" +
																		"WFrance:* ''Gavia arctica''{{Bioref|Avibase|10 mars 2012|ref}}\n" +
																		"WFrance:* ''Gavia arcticus''{{Bioref|Avibase|10 mars 2012|ref}}\n" +
																		"WFrance:* ''Urinator arcticus''{{Bioref|Avibase|10 mars 2012|ref}} }}\n" +
																		"Commons:{{SN\n" +
																		"Commons:|{{Syn|Gavia arctica arctica||source=Avibase}}\n" +
																		"Commons:|{{Syn|Gavia arctica||source=Avibase}}\n" +
																		"Commons:|{{Syn|Gavia arcticus||source=Avibase}}\n" +
																		"Commons:|{{Syn|Urinator arcticus||source=Avibase}}\n" +
																		"Commons:}}\n" +
																		"WFrance:* {{Avibase|CA5852BE6E617DBD|Gavia arctica|(Linnaeus, 1758)|consulté le=10 mars 2012 }}\n" +
																		"Commons:* {{Avibase|CA5852BE6E617DBD|Gavia arctica|(Linnaeus, 1758) }}",
																		"http://avibase.bsc-eoc.org/species.jsp?lang=FR&avibaseid=CA5852BE6E617DBD"),
																		
																		new NonRegressionRequest(
																				"Erythrura cyaneovirens serena",
																				"WFrance:{{Taxobox synonymes |\n" +
																				"WFrance:* ''Amblynura cyanovirens serena''{{Bioref|Avibase|10 mars 2012|ref}}\n" +
																				"WFrance:* ''Erythrura cyaneovirens serena''{{Bioref|Avibase|10 mars 2012|ref}}\n" +
																				"WFrance:* ''Erythrura regia serena''{{Bioref|Avibase|10 mars 2012|ref}} }}\n" +
																				"Commons:{{SN\n" +
																				"Commons:|{{Syn|Amblynura cyanovirens serena||source=Avibase}}\n" +
																				"Commons:|{{Syn|Erythrura cyaneovirens serena||source=Avibase}}\n" +
																				"Commons:|{{Syn|Erythrura regia serena||source=Avibase}}\n" +
																				"Commons:}}\n" +
																				"WFrance:* {{Avibase|461D5992C9C09276|Erythrura cyaneovirens serena|(Sclater, PL, 1881)|consulté le=10 mars 2012 }}\n" +
																				"Commons:* {{Avibase|461D5992C9C09276|Erythrura cyaneovirens serena|(Sclater, PL, 1881) }}",
																				"http://avibase.bsc-eoc.org/species.jsp?lang=FR&avibaseid=461D5992C9C09276"),																		

				new NonRegressionRequest(
						"Maximilien", null, null),						
		};
	}
	
	@Override
	String getDescription() {
		return "Bird species";
	}
	
	@Override
	void fillWithManagedSites(HashMap<SiteThread, String> sites) {
		// Both synonym sites are registered with a null value. Their result priorities are used in
		// displaySynonyms when this thread outputs synonyms on their behalf.
		sites.put(SiteThreadTaxoboxSynonyms.getMainInstance(), null);
		sites.put(SiteThreadSN.getMainInstance(), null);
	}	
	
	@Override
	boolean shouldBeStarted() {
		// Checked only when assertions are enabled. The thread relies on French Wikipedia output
		// being active.
		assert(getRequest().getOptions().isWikiSiteActivated(Options.WikiSite.wikiFrance));

		// A null searched type or rank means it is unknown, and the search is not refused on that
		// ground.
		if (getSearchedType() != null && getSearchedType() != TYPE.BIRD) {
			return false;
		}

		if (getSearchedRank() != null && getSearchedRank() != Rank.Species) {
			return false;
		}
		
		// Requires at least two words, e.g. "Gavia arctica" passes while a bare genus or
		// "Maximilien" gives indexOf -1 and is refused.
		return getSearchedTaxon().indexOf(" ") >= 0;
	}
	
	/**
	 * A static object used only as a monitor. Every instance, the main one and its clones, locks
	 * the same object, so Avibase lookups run one at a time. The lock also keeps the static
	 * cookie_ and ts_ from being filled by two threads at once.
	 */
	static StringBuilder synchonisator = new StringBuilder();
	
	@Override
	void doRequest(String taxon) {
		synchronized(synchonisator) {
			doRequest2(taxon);
		}
	}
	
	/**
	 * Session cookie and search-form token, set together by getCookieAndTs and sent with every
	 * later request in doRequest2 and requestAndExtractTaxonPage.
	 */
	static String cookie_ = null;
	static String ts_ = null;
	
	/**
	 * Returns the cached cookie if there is one, otherwise loads the advanced search form. Returns
	 * null if the request fails or the hidden ts field is absent, leaving the caches unset so the
	 * next search tries again. A missing Set-Cookie header also leaves cookie_ null, and
	 * doRequest2 then stops.
	 */
	String getCookieAndTs() {
		if (cookie_ != null) {
			return cookie_;
		}
		
		String url = "http://avibase.bsc-eoc.org/avibase.jsp?lang=&pg=search&isadv=yes&mobile=no";
		
		String response = doHTTPRequest(url, "GET", null, null, true, 40, "getts", false, "UTF-8");
		if (response == null) {
			return null;
		}

		// Read straight after the GET so that the header belongs to the form response.
		String cookieValue = getHTTPClient().getHeaderValue("Set-Cookie");

		StringBuilder tsSB = new StringBuilder();
		{
			// The token is the value attribute of the hidden "ts" input. A negative position means
			// the marker was not found.
			int pos = extract(response, 0, "<input type=\"hidden\" name=\"ts\" value=\"", EXTRACT.WITHOUT, "\">", EXTRACT.WITHOUT, tsSB);
			if (pos < 0) {
				return null;
			}
		}
		
		// Both fields are assigned only after the token was extracted, so a failed attempt caches
		// nothing.
		cookie_ = cookieValue;
		ts_ = tsSB.toString();		
		return cookie_;	
	}
	
	void doRequest2(String searchedTaxonName) {

		if (getCookieAndTs() == null) {
			return;
		}

		// Spaces become '+' for the form body, e.g. "Ardea alba" becomes "Ardea+alba". No other
		// characters are encoded.
		String cleanedTaxon = searchedTaxonName.replace(' ', '+');
		Properties properties = new Properties();
		properties.setProperty("Cookie", cookie_);
		
		boolean isSubspecies = TaxonRank.isASubspecies(searchedTaxonName);

		String url ="http://avibase.bsc-eoc.org/avibase.jsp";
		
		// qinclsp is 1 when the name is a subspecies and 2 otherwise, and the search string goes
		// in qstr. The other query fields are sent empty.
		String data =	"ts=" + ts_ + 
		"&pg=search"+
		"&isadv=yes"+
		"&qstr=" + cleanedTaxon +
		"&qstr2="+
		"&qtype=0"+
		"&qlang="+
		"&qyears="+
		"&qauthors="+
		"&qinclsp="+(isSubspecies?"1":"2");
		
		displayTempStatus("postdata: " + data );
		
		// Redirects are not followed here. The literal response "redirect" signals one, and its
		// target is read from the Location header.
		String response = doHTTPRequest(url, "POST", data, properties, REDIRECT_TYPE.MANUAL_REDIRECT_POSSIBLE, 42, "search", false, "UTF-8");
		if (response == null) {
			return;
		}
		
		if (response.equalsIgnoreCase("redirect")) {
			String location = getHTTPClient().getHeaderValue("Location");
			// The Location value is appended to the site root, so a relative path is expected.
			url ="http://avibase.bsc-eoc.org/" + location;
			response = doHTTPRequest(url, "GET", null, properties, REDIRECT_TYPE.DISABLED_AUTO_REDIRECT, 42, "main", true, "UTF-8");
			if (response == null) {
				return;
			}
		}
		
		// The "Scientific:" marker means the search jumped directly to a single taxon page, which
		// can be parsed without the result table.
		if (response.indexOf("<b>Scientific:</b><br>") > 0) {
			// Already on the taxon page
			extractLinkAndSynFromTaxonPage(searchedTaxonName, response);
			return;
		}
		
		//On charge avec le tableau de reponse de la recherche:
		StringBuilder table = new StringBuilder();
		{
			// The result table is the HTML between its header row and the closing table tag. If it
			// is missing, nothing is output.
			int pos = extract(response, 0, "<td width=\"225\"><b>Scientific name</b></td><td width=\"75\"><b>Status</b></td>", EXTRACT.WITHOUT, "</table>", EXTRACT.WITHOUT, table);
			if (pos < 0) {
				return;
			}
		}
		
		StringBuilder trSB = new StringBuilder();
		StringBuilder foundTaxonNameSB = new StringBuilder();
		StringBuilder idSB = new StringBuilder();
		
		{
			int pos = 0;
			// Each pass extracts the next row and moves pos past it. The loop ends when no further
			// row is found.
			while (pos >= 0) {
				pos = extract(table, pos, "<tr bgcolor=\"", EXTRACT.WITHOUT, "</tr>", EXTRACT.WITHOUT, trSB);
				if (pos < 0) {
					break;
				}

				int pos2;
				{
					// The scientific name is the link text after "')\">". Rows without it, or
					// whose name differs from the searched one ignoring case, are skipped.
					pos2 = extract(trSB, 0, "')\">", EXTRACT.WITHOUT, "</a>", EXTRACT.WITHOUT, foundTaxonNameSB);
					if (pos2 < 0) {
						continue;
					}
				
					if (!foundTaxonNameSB.toString().equalsIgnoreCase(searchedTaxonName)) {
						continue;
					}
				}
				
				{
					// The Avibase id is the argument of the javascript changespecies call in the
					// same row.
					pos2 = extract(trSB, 0, "<a href=\"javascript:changespecies('", EXTRACT.WITHOUT, "')\">", EXTRACT.WITHOUT, idSB);
					if (pos2 < 0) {
						continue;
					}
				}
				
				// The first row whose name matches wins, and the scan stops. If no row matches,
				// nothing is displayed at all.
				requestAndExtractTaxonPage(idSB.toString(), searchedTaxonName);
				return;
			}
		}
	}

	/**
	 * Fetches the English species page for the id. If the fetch or the parse fails, it still
	 * outputs a reference line built from the id and the searched name, without author. The
	 * displayed URL always points to the French page.
	 */
	private void requestAndExtractTaxonPage(String id, String searchedTaxonName) {
		Properties properties = new Properties();
		properties.setProperty("Cookie", cookie_);

		String url = "http://avibase.bsc-eoc.org/species.jsp?lang=EN&avibaseid=" + id;

		String response = doHTTPRequest(url, "GET", null, properties, REDIRECT_TYPE.ALLOW_AUTO_REDIRECT, 42, "mainfromid", true, "UTF-8");
		if (response == null) {
			displayFinalURL("http://avibase.bsc-eoc.org/species.jsp?lang=FR&avibaseid=" + id);
			displayFinalResult(Options.WikiSite.wikiFrance, "* {{Avibase|" + id + "|" + searchedTaxonName + consultele() + " }}", true);
			displayFinalResult(Options.WikiSite.wikiCommons, "* {{Avibase|" + id + "|" + searchedTaxonName + " }}", true);
			return;
		}
		
		if (!extractLinkAndSynFromTaxonPage(searchedTaxonName, response)) {
			displayFinalURL("http://avibase.bsc-eoc.org/species.jsp?lang=FR&avibaseid=" + id);
			displayFinalResult(Options.WikiSite.wikiFrance, "* {{Avibase|" + id + "|" + searchedTaxonName + consultele() + " }}", true);
			displayFinalResult(Options.WikiSite.wikiCommons, "* {{Avibase|" + id + "|" + searchedTaxonName + " }}", true);
			return;
		}
	}

	/**
	 * The scientific name and the Avibase id are required, and the method returns false if either
	 * is missing. The citation is optional and gives an empty author when absent. On success it
	 * outputs the synonyms, then both reference lines, and returns true. Example: searching
	 * "Dryobates minor" finds Dendrocopos minor with author "(Linnaeus, 1758)", so the lines carry
	 * "(Syn. de/of ''Dryobates minor'')".
	 */
	private boolean extractLinkAndSynFromTaxonPage(String searchedTaxonName, String response) {
		StringBuilder foundTaxonNameSB = new StringBuilder();
		int pos = extract(response, 0, "<b>Scientific:</b><br>", EXTRACT.WITHOUT, "</p>", EXTRACT.WITHOUT, foundTaxonNameSB);
		if (pos < 0) {
			return false;
		}
		
		StringBuilder idSB = new StringBuilder();
		{
			pos = extract(response, 0, "<p><b>Avibase ID:</b><br>", EXTRACT.WITHOUT, "<br>", EXTRACT.WITHOUT, idSB);
			if (pos < 0) {
				return false;
			}
		}
		
		StringBuilder authorSB = new StringBuilder();
		{
			extract(response, 0, "<p><b>Citation:</b><br>", EXTRACT.WITHOUT, "</p>", EXTRACT.WITHOUT, authorSB);
		}
		
		String idStr = cleanStringFromHTML(idSB);
		// Any "Citation:" label left in the cleaned text is stripped from both the name and the
		// author.
		String foundTaxonNameStr = cleanStringFromHTML(foundTaxonNameSB).replace("Citation:", "").trim();
		String authorStr = cleanStringFromHTML(authorSB).replace("Citation:", "").trim();
		
		Taxon foundTaxon = new Taxon(foundTaxonNameStr, authorStr, null);
		// Rank is inferred from the number of words in the name, with species as the default.
		foundTaxon.detectRankFromTaxonName(TaxonRank.Species, null);
		
		displayFinalURL("http://avibase.bsc-eoc.org/species.jsp?lang=FR&avibaseid=" + idStr);

		TaxonList synonyms = extractSynonyms(response);
		displaySynonyms(synonyms, foundTaxon, searchedTaxonName);

		String synCommons = "";
		String synFr = "";
		// The suffix is added only when the name Avibase reports does not correspond to the
		// searched name.
		if (!foundTaxon.correspondToSeachedTaxonName(searchedTaxonName)) {
			synCommons = " (Syn. of ''" + searchedTaxonName + "'')";
			synFr = " (Syn. de ''" + searchedTaxonName + "'')";
		}

		// The French line appends consultele() after the author and suffix. The Commons line is
		// otherwise identical and omits it.
		displayFinalResult(Options.WikiSite.wikiFrance, "* {{Avibase|" + idStr + "|" + foundTaxonNameStr + "|" + authorStr + synFr + consultele() + " }}", true);
		displayFinalResult(Options.WikiSite.wikiCommons, "* {{Avibase|" + idStr + "|" + foundTaxonNameStr + "|" + authorStr + synCommons + " }}", true);
		return true;
	}
	
	/**
	 * Synonyms are read from the "Latin: " line, or from "Scientific: " if that label is absent,
	 * up to the next "<br>". Returns null when neither label exists or the text holds no
	 * comma-separated token. Example: "Gavia arctica arctica, Gavia arcticus" gives two taxa, each
	 * with an empty author and marked not valid.
	 */
	TaxonList extractSynonyms(String response) {
		StringBuilder synonymsSB = new StringBuilder();
		{
			int pos = extract(response, 0, "<b>Latin: </b>", EXTRACT.WITHOUT, "<br>", EXTRACT.WITHOUT, synonymsSB);
			if (pos < 0) {
				pos = extract(response, 0, "<b>Scientific: </b>", EXTRACT.WITHOUT, "<br>", EXTRACT.WITHOUT, synonymsSB);
				if (pos < 0) {
					return null;
				}
			}
		}
		
		String synonyms = synonymsSB.toString();
		{
			// Text from the first "</font>" onward is dropped, unless that tag sits at position 0.
			int pos = synonyms.indexOf("</font>");
			if (pos > 0) {
				synonyms = synonyms.substring(0, pos).trim();
			}
		}
		
		TaxonList taxonList = null;
		StringTokenizer st = new StringTokenizer(synonyms, ",");
		while (st.hasMoreTokens()) {
			String token = st.nextToken().trim();
			if (taxonList == null) {
				taxonList = new TaxonList();
			}
			Taxon taxon = new Taxon(token, "", null);
			taxon.setValid(false);
			taxonList.add(taxon);
		}
		if (taxonList != null) {
			taxonList.detectRankFromTaxonName(TaxonRank.Species, null);
		}
		
		return taxonList;
	}

	void displaySynonyms(TaxonList synonyms, Taxon foundTaxon, String searchedTaxonName) {
		if (synonyms == null) {
			return;
		}
		
		// Ranks are detected again, this time with no default rank.
		synonyms.detectRankFromTaxonName(null, null);

		// When the found name differs from the searched one, the found taxon with its author
		// replaces its authorless copy in the list. The test cases show it listed with its author
		// and marked as preferred by Avibase.
		if (!foundTaxon.correspondToSeachedTaxonName(searchedTaxonName)) {
			Taxon toRemove = synonyms.findTaxonByNameAndAuthor(foundTaxon, false);
			if (toRemove != null) {
				synonyms.remove(toRemove);
			}
			
			synonyms.add(foundTaxon);
		}
		
		// Checked after the possible add, so an empty list produces no synonym output.
		if (synonyms.isEmpty()) {
			return;
		}
		
		// sort returns a new list, so the result is reassigned before it is converted.
		synonyms = synonyms.sort(false, new TaxonListUtils.SynonymTaxonComparator());
		
		// Each synonym block is output under the priority of the site that normally produces it:
		// the taxobox-synonyms site for French Wikipedia and the SN site for Commons.
		displayFinalSynonyms(
				Options.WikiSite.wikiFrance, 
				SiteThreadTaxoboxSynonyms.getMainInstance().getResultPriority(), 
				TaxonListUtils.toWikiFranceTaxoboxSynonymes(synonyms, "Avibase", "Avibase", getRequest().getOptions()));

		displayFinalSynonyms(
				Options.WikiSite.wikiCommons, 
				SiteThreadSN.getMainInstance().getResultPriority(), 
				TaxonListUtils.toWikiCommonsSN(synonyms, "Avibase"));
	}

	@Override
	public Object clone() throws CloneNotSupportedException {
		// Builds a fresh instance and copies per-request state with copyToClone. The static
		// cookie, token and lock stay shared with every other instance.
		SiteThread siteThread = new SiteThreadAvibase();
		siteThread .copyToClone(this);
		return siteThread;
	}
	
	/**
	 * A single shared instance, used as the registry key in fillWithManagedSites and as the source
	 * for clone.
	 */
	private static SiteThread mainInstance_ = new SiteThreadAvibase();
	public static SiteThread getMainInstance()  {
		return mainInstance_;
	}
}
