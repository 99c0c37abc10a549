/*
 * Looks up spider taxa in the World Spider Catalog and writes citation templates, and optionally
 * lists of sub-taxa, for the French Wikipedia and Wikimedia Commons. A request first resolves the
 * family of the searched name from a genus index page that is downloaded once, then downloads and
 * parses that family's page into a tree of family, genus and species taxa. The index, the parsed
 * taxa and the site version sit in static fields that every instance shares, so each request runs
 * under one static lock. The sub-taxon list site thread has no work of its own; its activation
 * only decides whether this class also emits the lists of genera or species.
 */
package fr.valmedor;

import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;

public class SiteThreadWSC
extends SiteThread
{
	static final String taxonNotFound404_ = "Your query returned no records";
	
	/**
	 * The constructor is private, so instances come only from the static main instance and from
	 * clone.
	 */
	private SiteThreadWSC()
	{
		super("WSC", new Options.WikiSite[] { Options.WikiSite.wikiFrance, Options.WikiSite.wikiCommons } );
	}

	String getDescription()
	{ return "Spider"; }
	
	/**
	 * The map's key puts the sub-taxon list thread under this thread's management; the null value
	 * carries nothing.
	 */
	void fillWithManagedSites(HashMap<SiteThread,String> sitesMap)
	{
		sitesMap.put( SiteThreadWSCSubTaxonList.getMainInstance(), null);
	}
	
	/**
	 * A null rank or type means the request does not restrict it, so the thread runs. A rank whose
	 * ordinal comes before Family's ordinal, or any type other than ARTHROPOD, stops it.
	 */
	boolean shouldBeStarted()
	{
		assert  getRequest().getOptions().isWikiSiteActivated(Options.WikiSite.wikiFrance)
		|| getRequest().getOptions().isWikiSiteActivated(Options.WikiSite.wikiCommons);
		if ( getSearchedRank() != null
		&& getSearchedRank().ordinal() < Rank.Family.ordinal()) return false;
		if ( getSearchedType() != null
		&& getSearchedType() != TYPE.ARTHROPOD) return false;
		return true;
	}
	
	/**
	 * Each entry pairs a query with the exact lines expected for each wiki, each line prefixed by
	 * its target site, and the page they come from. The last entry expects no output and has no
	 * page.
	 */
	NonRegressionRequest[] getNonRegressionRequests() 
	{
// http://research.amnh.org/iz/spiders/catalog/HEXATHELIDAE.html
		return
			new NonRegressionRequest[] {
				new NonRegressionRequest("Hexathelidae",
"WFrance:* {{WSC famille|Hexathelidae|Simon, 1892|consulté le=10 mars 2012 }}\n"
+ "Commons:* {{WSC family|Hexathelidae|Simon, 1892 }}\n"
+ "WFrance:Selon {{Bioref|WSC famille|version 15, 2016}} :\n"
+ "* genre ''[[Atrax]]'' O. P.-Cambridge, 1877\n"
+ "* genre ''[[Bymainiella]]'' Raven, 1978\n"
+ "* genre ''[[Hadronyche]]'' L. Koch, 1873\n"
+ "* genre ''[[Hexathele]]'' Ausserer, 1871\n"
+ "* genre ''[[Illawarra]]'' Gray, 2010\n"
+ "* genre ''[[Macrothele]]'' Ausserer, 1871\n"
+ "* genre ''[[Mediothele]]'' Raven & Platnick, 1978\n"
+ "* genre ''[[Paraembolides]]'' Raven, 1980\n"
+ "* genre ''[[Plesiothele]]'' Raven, 1978\n"
+ "* genre ''[[Porrhothele]]'' Simon, 1892\n"
+ "* genre ''[[Scotinoecus]]'' Simon, 1892\n"
+ "* genre ''[[Teranodes]]'' Raven, 1985\n"
+ "\n"
+ "Commons:* {{Genera|Atrax|Bymainiella|Hadronyche|Hexathele|Illawarra|Macrothele|Mediothele|Paraembolides|Plesiothele|Porrhothele|Scotinoecus|Teranodes|source=WSC|accessdate=2012-03-10}}",
					"http://research.amnh.org/iz/spiders/catalog/HEXATHELIDAE.html"
				),
				new NonRegressionRequest("Atrax",
"WFrance:* {{WSC non-famille|Hexathelidae|Atrax|O. P.-Cambridge, 1877|consulté le=10 mars 2012 }}\n"
+ "Commons:* {{WSC nonfamily|Hexathelidae|Atrax|O. P.-Cambridge, 1877 }}\n"
+ "WFrance:Selon {{Bioref|WSC non-famille|version 15, 2016}} :\n"
+ "* ''[[Atrax robustus]]'' O. P.-Cambridge, 1877\n"
+ "* ''[[Atrax sutherlandi]]'' Gray, 2010\n"
+ "* ''[[Atrax yorkmainorum]]'' Gray, 2010\n"
+ "\n"
+ "Commons:* {{Species|A|trax|robustus|sutherlandi|yorkmainorum|source=WSC|accessdate=2012-03-10}}",
					"http://research.amnh.org/iz/spiders/catalog/HEXATHELIDAE.html"
				),
				new NonRegressionRequest("Abracadabrella",
"WFrance:* {{WSC non-famille|Salticidae|Abracadabrella|Zabka, 1991|consulté le=10 mars 2012 }}\n"
+ "Commons:* {{WSC nonfamily|Salticidae|Abracadabrella|Zabka, 1991 }}\n"
+ "WFrance:Selon {{Bioref|WSC non-famille|version 15, 2016}} :\n"
+ "* ''[[Abracadabrella birdsville]]'' Zabka, 1991\n"
+ "* ''[[Abracadabrella elegans]]'' (L. Koch, 1879)\n"
+ "* ''[[Abracadabrella lewiston]]'' Zabka, 1991\n"
+ "\n"
+ "Commons:* {{Species|A|bracadabrella|birdsville|elegans|lewiston|source=WSC|accessdate=2012-03-10}}",
					"http://research.amnh.org/iz/spiders/catalog/SALTICIDAE.html"
				),
				new NonRegressionRequest("Abracadabrella birdsville",
"WFrance:* {{WSC non-famille|Salticidae|Abracadabrella birdsville|Zabka, 1991|consulté le=10 mars 2012 }}\n"
+ "Commons:* {{WSC nonfamily|Salticidae|Abracadabrella birdsville|Zabka, 1991 }}",
					"http://research.amnh.org/iz/spiders/catalog/SALTICIDAE.html"
				),
				new NonRegressionRequest("Latouchia",
"WFrance:* {{WSC non-famille|Ctenizidae|Latouchia|Pocock, 1901|consulté le=10 mars 2012 }}\n"
+ "Commons:* {{WSC nonfamily|Ctenizidae|Latouchia|Pocock, 1901 }}\n"
+ "WFrance:Selon {{Bioref|WSC non-famille|version 15, 2016}} :\n"
+ "* ''[[Latouchia bachmaensis]]'' Ono, 2010\n"
+ "* ''[[Latouchia batuensis]]'' Roewer, 1962\n"
+ "* ''[[Latouchia cornuta]]'' Song, Qiu & Zheng, 1983\n"
+ "* ''[[Latouchia cryptica]]'' (Simon, 1897)\n"
+ "* ''[[Latouchia cunicularia]]'' (Simon, 1886)\n"
+ "* ''[[Latouchia davidi]]'' (Simon, 1886)\n"
+ "* ''[[Latouchia fasciata]]'' Strand, 1907\n"
+ "* ''[[Latouchia formosensis]]'' Kayashima, 1943\n"
+ "* ''[[Latouchia fossoria]]'' Pocock, 1901\n"
+ "* ''[[Latouchia hunanensis]]'' Xu, Yin & Bao, 2002\n"
+ "* ''[[Latouchia hyla]]'' Haupt & Shimojana, 2001\n"
+ "* ''[[Latouchia japonica]]'' Strand, 1910\n"
+ "* ''[[Latouchia kitabensis]]'' (Charitonov, 1946)\n"
+ "* ''[[Latouchia parameleomene]]'' Haupt & Shimojana, 2001\n"
+ "* ''[[Latouchia pavlovi]]'' Schenkel, 1953\n"
+ "* ''[[Latouchia swinhoei]]'' Pocock, 1901\n"
+ "* ''[[Latouchia typica]]'' (Kishida, 1913)\n"
+ "* ''[[Latouchia vinhiensis]]'' Schenkel, 1963\n"
+ "\n"
+ "Commons:* {{Species|L|atouchia|bachmaensis|batuensis|cornuta|cryptica|cunicularia|davidi|fasciata|formosensis|fossoria|hunanensis|hyla|japonica|kitabensis|parameleomene|pavlovi|swinhoei|typica|vinhiensis|source=WSC|accessdate=2012-03-10}}",
					"http://research.amnh.org/iz/spiders/catalog/CTENIZIDAE.html"
				),
				new NonRegressionRequest("Leopold", null, null)
			};
	}
	
	/**
	 * Filled once, on the first download of the genus index, as "version N, YYYY" with the current
	 * year. When the page gives no usable number it becomes "version 15, " plus the year. Every
	 * instance reuses it in the French taxon lists.
	 */
	static String siteVersion = null;

	/**
	 * Created with new String so that the lock is a distinct object and not an interned literal
	 * that other code could also lock on.
	 */
	static final String synchonizator = new String("synchonizator");

	void doRequest( String pageName )
	{
		// The static caches below are plain HashMaps that requests fill as they go, so every
		// instance and clone runs its lookups one at a time.
		synchronized( synchonizator) {
			try {
				doRequest2( pageName );
			} catch( Throwable t) {
				throw t;
			}
		}
	}
	
	/**
	 * Keys are lowercase genus names and values are family names as written on the index page.
	 * Duplicate keys keep the last entry read.
	 */
	static final HashMap<String,String> familyNameByTaxonLowercaseName = new HashMap<String,String>();
	static final HashSet<String> familyLowercaseNameSet = new HashSet<String>();
	
	/**
	 * The index is loaded lazily. If loading fails the map stays empty, and the next call tries
	 * again. Only the first word is looked up, so "Atrax robustus" and "Atrax" both give
	 * "Hexathelidae". When the name is itself a family, the method returns the very same String
	 * object it received, and doRequest2 relies on that by comparing references.
	 */
	String getFamily( String taxonName )
	{
		if ( familyNameByTaxonLowercaseName.isEmpty()) fillFamilyNameByTaxonName();
		final int spacePos = taxonName.indexOf(" ");
		if ( spacePos > 0 ) taxonName = taxonName.substring( 0, spacePos).trim();
		final String taxonLowercaseName = taxonName.toLowerCase();
		String familyName = familyNameByTaxonLowercaseName.get( taxonLowercaseName);
		if ( familyName == null) {
			return familyLowercaseNameSet.contains( taxonLowercaseName) ? taxonName : null;
		}
		return familyName;
	}
	
	
	/**
	 * Downloads the catalog's genus index and fills the two family lookups, and the site version
	 * if it is not yet known. Failures report an error and leave the maps unchanged.
	 */
	void fillFamilyNameByTaxonName()
	{
		final String url = "http://www.wsc.nmbe.ch/resources/archive/catalog_15.0/GENERIC.IND.html";
		String response;
		try {
			HTTPClient client = getHTTPClient(url);
			client.connect( "GET", null);
			int errorCode = client.getResponseCode();
			
			if (200 != errorCode) {
				displayFinalError("returned errorCode " + errorCode
				+ " on " + url);
				return;
			}
			// The buffer size is only an initial capacity; the page is decoded as ISO-8859-1.
			StringBuilder stringBuilder = new StringBuilder(140 * 1024);
			client.displayResponse( "genuslist", stringBuilder, "ISO-8859-1");
			response = stringBuilder.toString();
		} catch( Exception e) {
			e.printStackTrace();
			displayFinalError(e.getMessage());
			return;
		}
		displayTempStatus("Received page");

		// The server can answer 200 with a "not found" page, so the body is checked as well.
		if (response.indexOf("The requested page could not be found") >= 0) {
			displayFinalError("failed to retrieve page");
			return;
		}

		final StringBuilder lineSB = new StringBuilder();
		final StringBuilder taxonNameSB = new StringBuilder();
		StringBuilder familySB = new StringBuilder();
		if (siteVersion == null) {
			// Get the site's version number
			int pos = extract(response, 0, "<FONT SIZE=5>The World Spider Catalog, Version", EXTRACT.WITHOUT, "</FONT>", EXTRACT.WITHOUT, lineSB);
			if ( pos >= 0) {
				siteVersion = lineSB.toString().trim();
				// A text of one character or less is treated as absent.
				siteVersion = siteVersion.length() <= 1 ? null : "version " + siteVersion;
			}
			if ( siteVersion == null) siteVersion = "version 15";
			siteVersion += ", ";
			// Date.getYear counts years from 1900, so adding 1900 gives the full year.
			siteVersion += ( 1900 + (new Date()).getYear());
		}
		// Each call to extract starts from the position that the previous call returned, and a
		// negative result ends the scan. An entry runs from "<i>" to "<br>", with the genus in
		// italics and the family after "</i>,". Entries that lack either part are skipped.
		int pos = 0;
		while ( pos >= 0) {
			pos = extract(response, pos, "<i>", EXTRACT.WITH, "<br>",
					EXTRACT.WITH, lineSB);
			if ( pos < 0) break;
			int pos2 = extract(lineSB, 0, "<i>", EXTRACT.WITHOUT, "</i>",
					EXTRACT.WITHOUT, taxonNameSB);
			if ( pos2 < 0) continue;
			pos2 = extract(lineSB, 0, "</i>,", EXTRACT.WITHOUT, "<br>",
					EXTRACT.WITHOUT, familySB);
			if ( pos2 < 0) continue;
			
			final String familyName = familySB.toString().trim();
			familyNameByTaxonLowercaseName.put(
					taxonNameSB.toString().trim().toLowerCase(),
					familyName
			);
			familyLowercaseNameSet.add( familyName.toLowerCase());
		}
	}

	/**
	 * Filled only by requestFamilyPage and never cleared, so a family page is downloaded at most
	 * once per run and the same Taxon objects serve every later request.
	 */
	static final HashMap<String,Taxon> familyByFamilyLowercaseName = new HashMap<String,Taxon>();
	static final HashMap<String,Taxon> genusByGenusLowercaseName = new HashMap<String,Taxon>();
	static final HashMap<String,Taxon> speciesByspeciesLowercaseName = new HashMap<String,Taxon>();
	
	/**
	 * Handles three cases. A family name, which getFamily returns as the same object, gives the
	 * family templates and optionally its genera. A name with a space is treated as a species.
	 * Anything else is treated as a genus. Names whose family is unknown produce nothing.
	 */
	void doRequest2(String taxonName) {
		final String familyName = getFamily(taxonName);
		if ( familyName == null) return;
		final String taxonLowercaseName = taxonName.toLowerCase();
		if ( familyName == taxonName) {
			final Taxon family = requestFamilyPage( familyName); // null if not found
			if ( family == null) return;
			displayFinalURL("http://research.amnh.org/iz/spiders/catalog/"
			+ familyName.toUpperCase() + ".html");
			displayFinalResult(Options.WikiSite.wikiFrance, "* {{WSC famille|" + familyName
			+ ( family.hasAuthor() ? "|" + family.getAuthor() : "")
			+ consultele() + " }}", true);
			displayFinalResult(Options.WikiSite.wikiCommons, "* {{WSC family|" + familyName
			+ ( family.hasAuthor() ? "|" + family.getAuthor() : "") + " }}", true);
			// The sub-taxon list is emitted in a non-regression run or when the user has activated
			// the sub-taxon list thread. Its result priority comes from that thread.
			TaxonList taxonList = family.getSubTaxa();
			if ( taxonList != null && ! taxonList.isEmpty()
			&& ( isNonRegression()
			|| getRequest().getOptions().isSiteThreadActivated( SiteThreadWSCSubTaxonList.getMainInstance())))
			{
				// Filled by toWikiFranceTaxonList and then given to the request, which places the
				// lists and the separator together.
				final StringBuilder separatorSB = new StringBuilder();
				displayFinalResult(Options.WikiSite.wikiFrance,
				SiteThreadWSCSubTaxonList.getMainInstance().getResultPriority(),
				TaxonListUtils.toWikiFranceTaxonList(
				taxonList,
				"WSC famille",
				siteVersion,
				TaxonList.ItalicUsage.ItalicAlways,
				getRequest().getOptions(), separatorSB, null),
				false);
				// The Commons list for a family is built with TaxonRank.Family, while the genus
				// branch passes null for the rank.
				displayFinalResult(Options.WikiSite.wikiCommons,
				SiteThreadWSCSubTaxonList.getMainInstance().getResultPriority(),
				TaxonListUtils.toWikiCommonsTaxonList(
				taxonList,
				"WSC",
				getRequest().getOptions(),
				TaxonRank.Family,
				null),
				false);
				getRequest().enableNotesEtReferences();
				getRequest().enableSubTaxaSeparator( separatorSB);
			}
			return;
		}
		if ( taxonName.contains(" ")) { // species
			// The returned family is not needed here; the call only makes sure the family page has
			// been parsed into the species cache. Once parsed, the family comes straight from the
			// cache.
			requestFamilyPage( familyName);
			final Taxon species = speciesByspeciesLowercaseName.get( taxonLowercaseName);
			if ( species == null) return;
			displayFinalURL("http://research.amnh.org/iz/spiders/catalog/"
			+ familyName.toUpperCase() + ".html");
			displayFinalResult(Options.WikiSite.wikiFrance, "* {{WSC non-famille|" + familyName
			+ "|" + taxonName
			+ ( species.hasAuthor() ? "|" + species.getAuthor() : "")
			+ consultele() + " }}", true);
			displayFinalResult(Options.WikiSite.wikiCommons, "* {{WSC nonfamily|" + familyName
			+ "|" + taxonName
			+ ( species.hasAuthor() ? "|" + species.getAuthor() : "") + " }}", true);
		}
		else { // genus
			// Same as for species: this fills genusByGenusLowercaseName before the lookup.
			requestFamilyPage( familyName);
			final Taxon genus = genusByGenusLowercaseName.get( taxonLowercaseName);
			if ( genus == null) return;
			displayFinalURL("http://research.amnh.org/iz/spiders/catalog/"
			+ familyName.toUpperCase() + ".html");
			displayFinalResult(Options.WikiSite.wikiFrance, "* {{WSC non-famille|" + familyName
			+ "|" + taxonName
			+ ( genus.hasAuthor() ? "|" + genus.getAuthor() : "")
			+ consultele() + " }}", true);
			displayFinalResult(Options.WikiSite.wikiCommons, "* {{WSC nonfamily|" + familyName
			+ "|" + taxonName
			+ ( genus.hasAuthor() ? "|" + genus.getAuthor() : "") + " }}", true);
			TaxonList taxonList = genus.getSubTaxa();
			if ( taxonList != null && ! taxonList.isEmpty()
			&& ( isNonRegression()
			|| getRequest().getOptions().isSiteThreadActivated( SiteThreadWSCSubTaxonList.getMainInstance())))
			{
				final StringBuilder separatorSB = new StringBuilder();
				displayFinalResult(Options.WikiSite.wikiFrance,
				SiteThreadWSCSubTaxonList.getMainInstance().getResultPriority(),
				TaxonListUtils.toWikiFranceTaxonList(
				taxonList,
				"WSC non-famille",
				siteVersion,
				TaxonList.ItalicUsage.ItalicAlways,
				getRequest().getOptions(), separatorSB, null),
				false);
				displayFinalResult(Options.WikiSite.wikiCommons,
				SiteThreadWSCSubTaxonList.getMainInstance().getResultPriority(),
				TaxonListUtils.toWikiCommonsTaxonList(
				taxonList,
				"WSC",
				getRequest().getOptions(),
				null,
				null),
				false);
				getRequest().enableNotesEtReferences();
				getRequest().enableSubTaxaSeparator( separatorSB);
			}
		}
	}
	
	/**
	 * Returns the cached family when it exists. Otherwise it downloads the family page and parses
	 * the header, each genus, and their species, caching them all. It returns null on an HTTP
	 * error, a "not found" body, a missing header, or a header whose bold name differs from
	 * familyName ignoring case. Nothing is cached in those cases, so a later request tries again.
	 */
	Taxon requestFamilyPage( String familyName) {
		Taxon family = familyByFamilyLowercaseName.get( familyName.toLowerCase());
		if ( family != null) return family;
		final String url = "http://www.wsc.nmbe.ch/resources/archive/catalog_15.0/"
		+ familyName.toUpperCase() + ".html";
		String response;
		try {
			HTTPClient client = getHTTPClient(url);
			client.connect( "GET", null);
			int errorCode = client.getResponseCode();
			
			if (200 != errorCode) {
				displayFinalError("returned errorCode " + errorCode
				+ " on " + url);
				return null;
			}
			StringBuilder stringBuilder = new StringBuilder(50 * 1024);
			client.displayResponse( "family", stringBuilder, "ISO-8859-1");
			response = stringBuilder.toString();
		} catch( Exception e) {
			e.printStackTrace();
			displayFinalError(e.getMessage());
			return null;
		} finally {
			// Closes the connection on every path, including the early returns inside the try.
			closeHTTPClient();
		}
		displayTempStatus("Received page");

		if (response.indexOf("The requested page could not be found") >= 0) {
			displayFinalError("failed to retrieve page");
			return null;
		}

		final StringBuilder lineSB = new StringBuilder();
		final StringBuilder taxonNameSB = new StringBuilder();
		final StringBuilder authorSB = new StringBuilder();
		final StringBuilder speciesLineSB = new StringBuilder();
		final StringBuilder speciesNameSB = new StringBuilder();
		final StringBuilder speciesAuthorSB = new StringBuilder();
		int pos = extract(response, 0, "<center>FAM.", EXTRACT.WITH, "</center>",
				EXTRACT.WITH, lineSB);
		if (pos < 0) return null;
		int pos2 = extract(lineSB, 0, "<b>", EXTRACT.WITHOUT, "</b>",
				EXTRACT.WITHOUT, taxonNameSB);
		if (pos2 < 0) return null;
		if (!taxonNameSB.toString().trim().equalsIgnoreCase(familyName)) return null;
		pos2 = extract(lineSB, 0, "</b>", EXTRACT.WITHOUT, "</center>",
				EXTRACT.WITHOUT, authorSB);
		if (pos2 < 0) return null;

		// The family is cached before its genera are parsed, so the genera are added afterwards to
		// the cached object.
		family = new Taxon( familyName, extractAuthor( authorSB), TaxonRank.Family);
		familyByFamilyLowercaseName.put( familyName.toLowerCase(), family);

		// Each genus header block gives the genus name in bold and its author after "</b>". Its
		// species are read from just after the header.
		pos = 0;
		while ( pos >= 0) {
			pos = extract(response, pos, "<center>Gen.", EXTRACT.WITH, "</center>",
					EXTRACT.WITH, lineSB);
			if ( pos < 0) break;
			pos2 = extract(lineSB, 0, "<b>", EXTRACT.WITHOUT, "</b>",
					EXTRACT.WITHOUT, taxonNameSB);
			if ( pos2 < 0) continue;
			pos2 = extract(lineSB, 0, "</b>", EXTRACT.WITHOUT, "</center>",
					EXTRACT.WITHOUT, authorSB);
			if ( pos2 < 0) continue;
			
			final String genusName = taxonNameSB.toString().trim();
			final Taxon genus = new Taxon(
					genusName,
					extractAuthor( authorSB),
					TaxonRank.Genus
			);
			
			genusByGenusLowercaseName.put( genusName.toLowerCase(), genus);
			family.addSubTaxon( genus);
			readSpecies( genus, response, pos, speciesLineSB, speciesNameSB, speciesAuthorSB);
		} // while searching one genus
		return family;
	}
	
	/**
	 * Reads the species of one genus, from fromPos up to the next genus header or the end of the
	 * page. The three builders are scratch buffers that the caller reuses for every genus.
	 */
	void readSpecies( Taxon genus, String response, int fromPos, StringBuilder speciesLineSB, StringBuilder speciesNameSB, StringBuilder speciesAuthorSB) {
 		int toPos = response.indexOf( "<center>Gen. <b>", fromPos);
		String genusSection = toPos >= 0 ? response.substring( fromPos, toPos) : response.substring( fromPos);
// We only keep the valid species: the sections listing invalid names are cut off
		fromPos = genusSection.indexOf("<p>Nomina dubia:<br>");
		if ( fromPos >= 0) genusSection = genusSection.substring(0, fromPos);
		fromPos = genusSection.indexOf("<p>Nomina nuda:<br>");
		if ( fromPos >= 0) genusSection = genusSection.substring(0, fromPos);
		fromPos = genusSection.indexOf("<p>Homonym replaced:<br>");
		if ( fromPos >= 0) genusSection = genusSection.substring(0, fromPos);
		fromPos = genusSection.indexOf("<p>Transferred to other genera:<br>");
		if ( fromPos >= 0) genusSection = genusSection.substring(0, fromPos);
		fromPos = genusSection.indexOf("<p>In synonymy:<br>");
		if ( fromPos >= 0) genusSection = genusSection.substring(0, fromPos);
	
		// A species line runs from "<p>" to "<br>", with the epithet in bold and the author after
		// it. The epithet is joined to the genus name, so genus "Atrax" and bold "robustus" are
		// stored under the key "atrax robustus".
		int pos = 0;
		while ( pos >= 0) {
			pos = extract(genusSection, pos, "<p>", EXTRACT.WITH, "<br>",
					EXTRACT.WITH, speciesLineSB);
			if ( pos < 0) break;
			int pos2 = extract(speciesLineSB, 0, "<b>", EXTRACT.WITHOUT, "</b>",
					EXTRACT.WITHOUT, speciesNameSB);
			if ( pos2 < 0) continue;
			pos2 = extract(speciesLineSB, 0, "</b>", EXTRACT.WITHOUT, "<br>",
					EXTRACT.WITHOUT, speciesAuthorSB);
			if ( pos2 < 0) continue;
			
			final String speciesName = speciesNameSB.toString().trim();
			// Subspecies are skipped
			if ( speciesName.contains(" ")) continue;
			
			final Taxon species = new Taxon(
					genus.getName() + " " + speciesName,
					extractAuthor( speciesAuthorSB),
					TaxonRank.Species
			);

			speciesByspeciesLowercaseName.put(
					species.getName().toLowerCase(),
					species);
			genus.addSubTaxon( species);
		} // while searching one species
	}

	// Removes the date and the urn
	String extractAuthor( StringBuilder authorSB)
	{
		// HTML is stripped first so that the markers below are found in plain text. For example,
		// "Name, 1900 (urn:x)" becomes "Name, 1900".
		String author = authorSB.toString().trim();
		author = cleanStringFromHTML( author);
		int pos = author.indexOf( "(urn:");
		if ( pos >= 0) author = author.substring(0, pos).trim();
		pos = author.indexOf( "[urn:");
		if ( pos >= 0) author = author.substring(0, pos).trim();
		// The date
		pos = author.indexOf( ":");
		// A colon after the first character cuts the text there, and the character just before the
		// colon is dropped too.
		if ( pos > 0) author = author.substring(0, pos - 1).trim();
		pos = author.indexOf( "....");
		if ( pos > 0) author = author.substring(0, pos).trim();
		// Only one trailing asterisk is removed.
		if ( author.endsWith( "*")) author = author.substring(0, author.length() - 1).trim();
		return author;
	}
	
	public Object clone()
	throws CloneNotSupportedException
	{
		// The private constructor is used so that the copy is a SiteThreadWSC; copyToClone then
		// carries over the state from the source instance.
		SiteThread copie = new SiteThreadWSC();
		copie.copyToClone( this);
		return copie;
	}
	
	/**
	 * Created when the class is loaded; getMainInstance always returns this same object.
	 */
	private static SiteThread mainInstance_ = new SiteThreadWSC();
	public static SiteThread getMainInstance() { return mainInstance_; }
}
