/*
 * Queries one Species File site per SITE value by taxon name and reads the HTML answer with text
 * searches. The name and rank spans give the found taxon, whose ID builds the displayed URL and
 * the reference lines. The same page then yields the type species, written to Commons as a Tysp
 * template when enabled, and the subordinate taxa, written under the site's name as an animal
 * list. Every SITE value gets its own main instance when the class loads.
 */
package fr.valmedor;

import java.util.EnumMap;
import java.util.HashMap;

/**
 * The Species File sites, one instance a site and group of insects: the reference,
 * the sub-taxa, and the type species of a genus.
 */
public class SiteThreadSpeciesFiles extends SiteThreadChecklist {

	public enum SITE {
		AphidSF, ArthropodaSF, CockroachSF, ColeorrhynchaSF, CoreoideaSF, DermapteraSF, EmbiopteraSF, GrylloblattodeaSF,
		MantodeaSF, OrthopteraSF, ParaneopteraSF, PhasmidaSF, PlecopteraSF, PolyneopteraSF, PsocodeaSF, ZorapteraSF;

		/** aphid.speciesfile.org for AphidSF... */
		String host() {
			// Drops the two-letter suffix and lowercases the rest, so ArthropodaSF gives a host
			// starting with "arthropoda".
			return toString().substring(0, toString().length() - 2).toLowerCase() + ".speciesfile.org";
		}
	}

	/**
	 * Selects both the host that is queried and the label written in the reference and the
	 * sub-taxon list.
	 */
	final private SITE site_;

	private SiteThreadSpeciesFiles(final SITE site) {
		super(site.toString(), new Options.WikiSite[] { Options.WikiSite.wikiFrance, Options.WikiSite.wikiCommons });
		site_ = site;
	}

	@Override
	String getDescription() {
		return "Insect";
	}

	@Override
	void fillWithManagedSites(HashMap<SiteThread, String> sites) {
		// Every site, not only OrthopteraSF, registers the OrthopteraSF sub-taxon list and the
		// type specimen threads.
		sites.put(SiteThreadOrthopteraSFSubTaxonList.getMainInstance(), null);
		sites.put(SiteThreadTypeSpecimen.getMainInstance(), null);
	}

	@Override
	boolean shouldBeStarted() {
		assert getRequest().getOptions().isWikiSiteActivated(Options.WikiSite.wikiFrance) || getRequest().getOptions().isWikiSiteActivated(Options.WikiSite.wikiCommons);
		// Starts unless a searched type other than arthropod is set.
		return getSearchedType() == null || getSearchedType() == TYPE.ARTHROPOD;
	}

	@Override
	NonRegressionRequest[] getNonRegressionRequests() {
		// Only the OrthopteraSF instance has test cases; the other sites return null.
		if (site_ != SITE.OrthopteraSF) {
			return null;
		}
		return new NonRegressionRequest[] {
				new NonRegressionRequest("Locusta",
						"WFrance:* {{OrthopteraSF|1102|''Locusta''  Linnaeus, 1758|consulté le=10 mars 2012 }}\n" +
						"Commons:* {{OrthopteraSF|1102|Locusta|Linnaeus, 1758 }}\n" +
						"Commons:{{Tysp|Locusta|migratoria|(Linnaeus, 1758)}}\n" +
						"WFrance:Selon {{Bioref|OrthopteraSF|10 mars 2012}} :\n" +
						"* ''[[Locusta migratoria]]'' (Linnaeus, 1758)\n" +
						"* ''[[Locusta pardalina]]'' (Walker, 1870)\n" +
						"\n" +
						"Commons:* {{Species|L|ocusta|migratoria|pardalina|source=OrthopteraSF|accessdate=2012-03-10}}",
						"http://orthoptera.speciesfile.org/Common/basic/Taxa.aspx?TaxonNameID=1102"),
				new NonRegressionRequest("Gryllus migratorius",
						"WFrance:* {{OrthopteraSF|1103|''Locusta migratoria''  (Linnaeus, 1758) (Syn. de ''Gryllus migratorius'')|consulté le=10 mars 2012 }}\n" +
						"Commons:* {{OrthopteraSF|1103|Locusta migratoria|(Linnaeus, 1758) (Syn. of ''Gryllus migratorius'') }}",
						"http://orthoptera.speciesfile.org/Common/basic/Taxa.aspx?TaxonNameID=1103"),
				new NonRegressionRequest("Christophe christophe", null, null),
				};
	}

	/** A taxon from "<a href="...TaxonNameID=ID"><i>Name</i></a> Author" */
	Taxon taxon(StringBuilder text, TaxonRank rank) {
		// begin is the first "\">" after "<a ", and end is the first "</a>", so the name lies
		// between them and the author is whatever follows the link. end must be found, or the
		// substring call throws. In the Locusta test, a link to "Locusta migratoria" followed by
		// "(Linnaeus, 1758)" gives that name and author.
		int begin = text.indexOf("\">", Math.max(0, text.indexOf("<a ")));
		int end = text.indexOf("</a>");
		StringBuilder idSB = new StringBuilder();
		extract(text, 0, "TaxonNameID=", EXTRACT.WITHOUT, "\"", EXTRACT.WITHOUT, idSB, DISPLAY_ERROR_TYPE.NO_DISPLAY);
		Taxon taxon = new Taxon(cleanStringFromHTML(text.substring(begin + 2, end)).trim(), cleanStringFromHTML(text.substring(end)).trim(), rank);
		taxon.setData(Taxon.DATA_KEY.ID, idSB.toString().trim());
		return taxon;
	}

	@Override
	void doRequest(String searchedTaxonName) {
		// The search is by name, with spaces turned into '+'.
		String url = "http://" + site_.host() + "/Common/basic/Taxa.aspx?TaxonName=" + searchedTaxonName.replace(' ', '+');
		String response = doHTTPRequest(url, "GET", null, null, true, 50, "taxon", true, "UTF-8");
		if (response == null) {
			return;
		}
		StringBuilder nameSB = new StringBuilder();
		// A page without a TaxonName span is reported as "No data".
		if (extract(response, 0, "<span class=\"TaxonName\">", EXTRACT.WITHOUT, "</span>", EXTRACT.WITHOUT, nameSB, DISPLAY_ERROR_TYPE.NO_DISPLAY) < 0) {
			displayFinalError("No data");
			return;
		}
		StringBuilder rankSB = new StringBuilder();
		extract(response, 0, "<span class=\"TaxonRank\">", EXTRACT.WITHOUT, "</span>", EXTRACT.WITHOUT, rankSB, DISPLAY_ERROR_TYPE.NO_DISPLAY);
		// The rank comes from the first TaxonRank span of the page, through fromITISRank with
		// Unranked as the fallback.
		Taxon foundTaxon = taxon(nameSB, TaxonRank.fromITISRank(rankSB.toString().trim(), TaxonRank.Unranked));
		// The URL uses the found ID, so a synonym search shows the found taxon's page, as the
		// Gryllus migratorius test shows with ID 1103.
		displayFinalURL("http://" + site_.host() + "/Common/basic/Taxa.aspx?TaxonNameID=" + foundTaxon.getDataString(Taxon.DATA_KEY.ID));
		boolean isSynonym = !foundTaxon.correspondToSeachedTaxonName(searchedTaxonName);
		displayReference(site_.toString(), foundTaxon, isSynonym ? OTHER_SYNNAME_FR + searchedTaxonName + OTHER_SYNNAME_END : "",
				isSynonym ? OTHER_SYNNAME_EN + searchedTaxonName + OTHER_SYNNAME_END : "");

		// Type species: <a href="...">Genus species</a> Author
		StringBuilder typeSB = new StringBuilder();
		// The type species is read up to the next "<br". It is written, only to Commons, when
		// present and when the type specimen option is on or a non-regression run is going.
		if (extract(response, 0, "Type species: ", EXTRACT.WITHOUT, "<br", EXTRACT.WITHOUT, typeSB, DISPLAY_ERROR_TYPE.NO_DISPLAY) >= 0
				&& (isNonRegression() || getRequest().getOptions().isSiteThreadActivated(SiteThreadTypeSpecimen.getMainInstance()))) {
			// Species rank lets the genus and epithet be split for the template.
			Taxon type = taxon(typeSB, TaxonRank.Species);
			displayFinalResult(Options.WikiSite.wikiCommons, SiteThreadTypeSpecimen.getMainInstance().getResultPriority(),
					"{{Tysp|" + type.getGenusName() + "|" + type.getSpeciesEpithet() + "|" + type.getAuthor() + "}}", false);
		}

		// The subordinate taxa: <li><span class="TaxonRank">rank</span> <a href="...">Name</a> Author</li>
		TaxonList subTaxa = new TaxonList();
		StringBuilder subTaxaSB = new StringBuilder();
		// Each <li> of the SubordinateTaxa block becomes one taxon with the rank from its own
		// span; the loop ends when extract returns a negative position.
		extract(response, 0, "<div id=\"SubordinateTaxa\">", EXTRACT.WITHOUT, "</div>", EXTRACT.WITHOUT, subTaxaSB, DISPLAY_ERROR_TYPE.NO_DISPLAY);
		StringBuilder liSB = new StringBuilder();
		for (int pos = 0; pos >= 0;) {
			pos = extract(subTaxaSB, pos, "<li>", EXTRACT.WITHOUT, "</li>", EXTRACT.WITHOUT, liSB, DISPLAY_ERROR_TYPE.NO_DISPLAY);
			if (pos >= 0) {
				extract(liSB, 0, "<span class=\"TaxonRank\">", EXTRACT.WITHOUT, "</span>", EXTRACT.WITHOUT, rankSB, DISPLAY_ERROR_TYPE.NO_DISPLAY);
				subTaxa.add(taxon(liSB, TaxonRank.fromITISRank(rankSB.toString().trim(), TaxonRank.Unranked)));
			}
		}
		// The list is always written as an animal list, under this site's label but through the
		// OrthopteraSF sub-taxon thread.
		displaySubTaxa(SiteThreadOrthopteraSFSubTaxonList.getMainInstance(), site_.toString(), subTaxa, foundTaxon, TaxonList.TAXOBOX_REGNUS.animal);
	}

	@Override
	public Object clone() throws CloneNotSupportedException {
		// The copy keeps the site, which the private constructor needs, and copyToClone brings
		// over the rest.
		SiteThread clone = new SiteThreadSpeciesFiles(site_);
		clone.copyToClone(this);
		return clone;
	}

	/**
	 * Holds one main instance per SITE, filled for all values when the class loads;
	 * getMainSFInstance returns it.
	 */
	private static final EnumMap<SITE, SiteThread> mainInstances_ = new EnumMap<SITE, SiteThread>(SITE.class);
	static {
		for (SITE site : SITE.values()) {
			mainInstances_.put(site, new SiteThreadSpeciesFiles(site));
		}
	}

	public static SiteThread getMainSFInstance(SITE site) {
		return mainInstances_.get(site);
	}
}
