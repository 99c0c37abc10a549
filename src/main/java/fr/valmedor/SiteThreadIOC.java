/*
 * Answers bird names from the IOC World Bird List. getIOC downloads and parses the XML master list
 * once into an IOCClassification shared by all instances, and doRequest looks the name up in it.
 * The Commons reference is always written, while the COI reference and the sub-taxa lists depend
 * on their outputs being activated or on a non-regression run. Both references point to a family
 * page of the list, found by walking up from the taxon.
 */
package fr.valmedor;

import java.util.HashMap;

/**
 * IOC World Bird List: its XML master list, read once and parsed by IOCClassification; the reference
 * (fr.wikipedia's under the French name of the IOC, COI) and the sub-taxa of a taxon of the list.
 */
public class SiteThreadIOC extends SiteThread {

	static final String masterListUrl_ = "http://www.worldbirdnames.org/master_ioc-names_xml.xml";
	static final String biorefIdentifier_ = "Congrès ornithologique international";
	static final String taxonNotFound_ = "No data";

	private SiteThreadIOC() {
		super ("IOC", new Options.WikiSite[] { Options.WikiSite.wikiFrance, Options.WikiSite.wikiCommons } );
	}

	NonRegressionRequest[] getNonRegressionRequests() {
		return new NonRegressionRequest[] {
				new NonRegressionRequest("Alectoris graeca",
						"WFrance:* {{COI|pheasants|''Alectoris graeca''  (Meisner, 1804)|version 2.11, 2012|consulté le=10 mars 2012 }}\n" +
						"Commons:* {{IOC|pheasants|Alectoris graeca|(Meisner, 1804)|ioc2.11 }}\n" +
						"WFrance:Selon {{Bioref|Congrès ornithologique international|version 2.11, 2012}} :\n" +
						"* sous-espèce ''Alectoris graeca saxatilis'' (Bechstein, 1805)\n" +
						"* sous-espèce ''Alectoris graeca whitakeri'' Schiebel, 1934\n" +
						"\n" +
						"Commons:* {{Subspecies|A|lectoris|g|raeca|saxatilis|whitakeri|source=ioc2.11|accessdate=2012-03-10}}",
						"http://www.worldbirdnames.org/bow/pheasants/"),
				new NonRegressionRequest("Galliformes",
						"WFrance:* {{COI|pheasants|Galliformes  Temminck, 1820|version 2.11, 2012|consulté le=10 mars 2012 }}\n" +
						"Commons:* {{IOC|pheasants|Galliformes|Temminck, 1820|ioc2.11 }}\n" +
						"WFrance:Selon {{Bioref|Congrès ornithologique international|version 2.11, 2012}} :\n" +
						"* famille [[Phasianidae]] Horsfield, 1821\n" +
						"** genre ''[[Alectoris]]'' Kaup, 1829\n" +
						"*** ''[[Alectoris graeca]]'' (Meisner, 1804)\n" +
						"*** ''[[Alectoris barbara]]'' (Bonnaterre, 1790)\n" +
						"\n" +
						"Commons:* {{Taxa|familiae|Phasianidae|source=ioc2.11|accessdate=2012-03-10}}",
						"http://www.worldbirdnames.org/bow/pheasants/"),
				new NonRegressionRequest("Christophe christophe", null, null),
				};
	}
	
	String getDescription() {
		return "Bird";
	}

	void fillWithManagedSites(HashMap<SiteThread, String> sites) {
		sites.put(SiteThreadIOCSubTaxonList.getMainInstance(), null);
		sites.put(SiteThreadCOI.getMainInstance(), null);
	}
	
	boolean shouldBeStarted() {
		assert getRequest().getOptions().isWikiSiteActivated(Options.WikiSite.wikiFrance) || getRequest().getOptions().isWikiSiteActivated(Options.WikiSite.wikiCommons);
		if (getSearchedType() != null && getSearchedType() != TYPE.BIRD) {
			return false;
		}
		// Any searched type other than bird stops it; among ranks only ClassisPhylumRegnum is
		// refused, so an unset rank is accepted.
		return getSearchedRank() != Rank.ClassisPhylumRegnum;
	}
	
	void doRequest(String taxon) {
		IOCClassification ioc = getIOC();
		if (ioc == null) {
			return;
		}
		// The lookup is an exact key in the parsed map; no case folding is done here.
		Taxon foundTaxon = ioc.taxonByName_.get(taxon);
		if (foundTaxon == null) {
			displayFinalError(taxonNotFound_);
			return;
		}
		Taxon family = foundTaxon;
		// Climbs parents while the rank is genus or below, so a species such as "Alectoris graeca"
		// ends at its family; a taxon above genus stays where it is.
		while (family.getRank().isUnderOrEqual(TaxonRank.Genus)) {
			family = family.getParent();
		}
		// Pages are indexed by family, so an order uses the page of its first sub-taxon:
		// "Galliformes" gives the page of "Phasianidae".
		String page = ioc.pageNameByFamily_.get(family.getRank() == TaxonRank.Order ? family.getSubTaxa().get(0).getName() : family.getName());
		displayFinalURL("http://www.worldbirdnames.org/bow/" + page + "/");
		if (isNonRegression() || getRequest().getOptions().isSiteThreadActivated(SiteThreadCOI.getMainInstance())) {
			displayFinalResult(Options.WikiSite.wikiFrance, SiteThreadCOI.getMainInstance().getResultPriority(), "* {{COI|" + page + "|" + foundTaxon.getNameInItalicIfNeeded()
					+ foundTaxon.getAuthorPrefixedBySpaces() + "|" + ioc.wikiFranceVersion_ + consultele() + " }}", true);
		}
		displayFinalResult(Options.WikiSite.wikiCommons, "* {{IOC|" + page + "|" + foundTaxon.getName() + "|" + foundTaxon.getAuthor() + "|" + ioc.wikiCommonsSource_ + " }}", true);

		// A taxon without sub-taxa, or a run in which the sub-taxon list is neither tested nor
		// activated, ends after the references.
		if (!foundTaxon.hasSubTaxa() || !isNonRegression() && !getRequest().getOptions().isSiteThreadActivated(SiteThreadIOCSubTaxonList.getMainInstance())) {
			return;
		}
		StringBuilder separatorSB = new StringBuilder();
		displayFinalResult(Options.WikiSite.wikiFrance, SiteThreadIOCSubTaxonList.getMainInstance().getResultPriority(), TaxonListUtils.toWikiFranceTaxonList(foundTaxon.getSubTaxa(),
				biorefIdentifier_, ioc.wikiFranceVersion_, TaxonList.ItalicUsage.ItalicForGenusAndSpecies, getRequest().getOptions(), separatorSB, null), false);
		displayFinalResult(Options.WikiSite.wikiCommons, SiteThreadIOCSubTaxonList.getMainInstance().getResultPriority(),
				TaxonListUtils.toWikiCommonsTaxonList(foundTaxon.getSubTaxa(), ioc.wikiCommonsSource_, getRequest().getOptions(), foundTaxon.getRank(), null), false);
		getRequest().enableNotesEtReferences();
		getRequest().enableSubTaxaSeparator(separatorSB);
	}

	// lock guarding the master list, read once and shared by all instances
	private static String synchronisator_ = "Synchronisator";

	/**
	 * Null until the first successful download; a failure leaves it null, so the next request
	 * tries the master list again.
	 */
	private static IOCClassification IOCClassification_ = null;

	IOCClassification getIOC() {
		// The check and the download run under the same lock, so concurrent requests wait for one
		// download instead of starting several.
		synchronized (synchronisator_) {
			if (IOCClassification_ == null) {
				IOCClassification_ = requestClassification();
			}
			return IOCClassification_;
		}
	}

	IOCClassification requestClassification() {
		String response = doHTTPRequest(masterListUrl_, "GET", null, null, true, 4096, "master list", true, "UTF-8");
		if (response == null) {
			return null;
		}
		IOCClassification ioc = new IOCClassification(this, response, false);
		// A parse that finds no version counts as a failed download: the error is shown and null
		// is returned, so nothing is cached.
		if (ioc.version_ == null) {
			displayFinalError("returned no master list on " + masterListUrl_);
			return null;
		}
		return ioc;
	}
	
	public Object clone() throws CloneNotSupportedException {
		// A fresh instance takes this one's state through copyToClone; the parsed classification
		// stays shared because it is static.
		SiteThread clone = new SiteThreadIOC();
		clone.copyToClone(this);
		return clone;
   }

	private static SiteThread mainInstance_ = new SiteThreadIOC();
	public static SiteThread getMainInstance() { return mainInstance_; }

}
