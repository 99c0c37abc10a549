/*
 * Looks up one North American mammal species on a museum site by POSTing its scientific-name
 * search form and scanning the returned HTML for species links. It then emits the species page URL
 * plus template lines for French Wikipedia and Commons. shouldBeStarted limits it to mammal
 * queries of species rank or no rank that contain a space, and doRequest runs every search under
 * one static lock. doRequest2 returns on the first link whose text equals the searched name,
 * ignoring case. Otherwise it falls back to the only link found, or reports an error when there
 * are none or several.
 */
package fr.valmedor;

import java.util.Properties;

import fr.valmedor.Options.WikiSite;
import fr.valmedor.Taxon.DATA_KEY;

public class SiteThreadNAMEspece extends SiteThread {
	/**
	 * Start of each species link in the results page; the text between this and the next
	 * quote-bracket is the numeric species id.
	 */
	private final static String arefPrefix_ = "<a href=\"image_info.cfm?species_id=";
	private final static String arefPostfix_ = "</a>";
	private static final String NoResultsAvailable = "No Results Available";


	private SiteThreadNAMEspece() {
		super("NAM espèce", new WikiSite[] { WikiSite.wikiFrance, WikiSite.wikiCommons });
	}

	@Override
	NonRegressionRequest[] getNonRegressionRequests() {
		// A truncated name is expected to resolve to id 350 through the single-result fallback in
		// doRequest2.
		NonRegressionRequest[] taxa = {
				new NonRegressionRequest("Spermophilus latera",
						"WFrance:* {{NAM espèce|350|Callospermophilus lateralis (Spermophilus lateralis)|consulté le=10 mars 2012 }}\n" +
						"Commons:* {{NAM species|350|Callospermophilus lateralis (Spermophilus lateralis) }}",
						"http://www.mnh.si.edu/mna/image_info.cfm?species_id=350")
		};
		return taxa;
	}
	
	NonRegressionRequest[] getNonRegressionRequests2() {
		NonRegressionRequest[] taxa = {
				new NonRegressionRequest("Onychomys torridus",
						"WFrance:* {{NAM espèce|234|Onychomys torridus|consulté le=10 mars 2012 }}\n" +
						"Commons:* {{NAM species|234|Onychomys torridus }}",
						"http://www.mnh.si.edu/mna/image_info.cfm?species_id=234"),
				new NonRegressionRequest("Callospermophilus lateralis",
						"WFrance:* {{NAM espèce|350|Callospermophilus lateralis (Spermophilus lateralis)|consulté le=10 mars 2012 }}\n" +
						"Commons:* {{NAM species|350|Callospermophilus lateralis (Spermophilus lateralis) }}",
						"http://www.mnh.si.edu/mna/image_info.cfm?species_id=350"),
				new NonRegressionRequest("Spermophilus lateralis",
						"WFrance:* {{NAM espèce|350|Callospermophilus lateralis (Spermophilus lateralis)|consulté le=10 mars 2012 }}\n" +
						"Commons:* {{NAM species|350|Callospermophilus lateralis (Spermophilus lateralis) }}",
						"http://www.mnh.si.edu/mna/image_info.cfm?species_id=350"),
				new NonRegressionRequest("Spermophilus latera",
						"WFrance:* {{NAM espèce|350|Callospermophilus lateralis (Spermophilus lateralis)|consulté le=10 mars 2012 }}\n" +
						"Commons:* {{NAM species|350|Callospermophilus lateralis (Spermophilus lateralis) }}",
						"http://www.mnh.si.edu/mna/image_info.cfm?species_id=350"),
				new NonRegressionRequest("Thyroptera tricolor",
						"WFrance:* {{NAM espèce|542|Thyroptera tricolor|consulté le=10 mars 2012 }}\n" +
						"Commons:* {{NAM species|542|Thyroptera tricolor }}",
						"http://www.mnh.si.edu/mna/image_info.cfm?species_id=542"),
				new NonRegressionRequest("Spermoph latera",
						null, null),
				new NonRegressionRequest("Bertrand bertrand",
						null, null)
		};
		return taxa;
	}

	@Override
	String getDescription() {
		return "Mammal species";
	}

	@Override
	boolean shouldBeStarted() {
		// The constructor targets exactly these two sites, so at least one of them must be
		// enabled.
		assert getRequest().getOptions().isWikiSiteActivated(WikiSite.wikiFrance) ||
		       getRequest().getOptions().isWikiSiteActivated(WikiSite.wikiCommons);
		if (getSearchedRank() != null && getSearchedRank() != Rank.Species) {
			return false;
		}
		if (getSearchedType() != null && getSearchedType() != TYPE.MAMMAL) {
			return false;
		}
		// A space marks a binomial such as "Onychomys torridus"; single words fail this test and
		// pass the opposite one in SiteThreadNAMNonEspece.
		return getSearchedTaxon().indexOf(' ')>=0;
	}

	/**
	 * Static, so every instance and clone of this class shares the lock and only one search runs
	 * at a time.
	 */
	static StringBuilder synchonisator = new StringBuilder();
	@Override
	void doRequest(String taxon) {
		synchronized(synchonisator) {
			doRequest2(taxon);
		}
	}
	@SuppressWarnings("null")
	void doRequest2(final String searchedTaxonName) {
		final Properties properties = new Properties();
		properties.setProperty("Content-Length", "0");
		final String url = "http://naturalhistory.si.edu/mna/image_menu.cfm";
		// Spaces become '+' as in form encoding, e.g. "Onychomys torridus" gives
		// "txtSearch=Onychomys+torridus"; no other character is encoded.
		final String data = "chkScientific=1&chkVisual=1&txtSearch=" + searchedTaxonName.replace(" ", "+") + "&selOrder=0&selFamily=0&selGenus=0&image_type=Search+Scientific+Names";
		final String response = doHTTPRequest(url, "POST", data, properties, true, 50, "search", true, "UTF-8");
		// A null response ends the lookup without any further output from this method.
		if (response == null) {
			return;
		}
		int pos = response.indexOf(NoResultsAvailable);
		if (pos>=0) {
			displayFinalError("Page contains: " + NoResultsAvailable);
			return;
		}
		final TaxonList synTaxonList = new TaxonList();
		pos = 0;
		while (true) {
			final StringBuilder aref = new StringBuilder();
			// Copies the next whole link, tags included, into aref and moves pos past it; a
			// negative pos means no link is left.
			pos = extract(response, pos, arefPrefix_, EXTRACT.WITH, arefPostfix_, EXTRACT.WITH, aref);
			if (pos <0) {
				// No link matched exactly: a single candidate is taken with the site's own name.
				// For example, "Spermophilus latera" gives "Callospermophilus lateralis
				// (Spermophilus lateralis)" with id 350.
				if (synTaxonList.size() == 1) {
					final Taxon taxon = synTaxonList.get(0);
					final String idStr = taxon.getDataString(DATA_KEY.ID);
					displayFinalURL("http://www.mnh.si.edu/mna/image_info.cfm?species_id=" + idStr);
					displayFinalResult(WikiSite.wikiFrance, "* {{NAM espèce|" + idStr + "|" + taxon.getName() + consultele() +" }}", true);
					displayFinalResult(WikiSite.wikiCommons, "* {{NAM species|" + idStr + "|" + taxon.getName()  +" }}", true);
					return;
				}
				displayFinalError("no interesting information found in table");
				return;
			}


			final StringBuilder id = new StringBuilder();
			// The id is the text between the prefix and the quote-bracket, e.g.
			// "...species_id=350\">" yields "350"; a link without it is skipped.
			int idPos = extract(aref, 0, arefPrefix_, EXTRACT.WITHOUT, "\">", EXTRACT.WITHOUT, id);
			if (idPos < 0) { continue; }
			final String idStr = id.toString();

			// The link text with its tags stripped is the name written into both templates.
			final String foundTaxonName = cleanStringFromHTML(aref.toString()).trim();

			// The first exact match ends the search at once, and later links are never read.
			if (foundTaxonName.equalsIgnoreCase(searchedTaxonName)) {
				displayFinalURL("http://www.mnh.si.edu/mna/image_info.cfm?species_id=" + idStr);
				displayFinalResult(WikiSite.wikiFrance, "* {{NAM espèce|" + idStr + "|" + foundTaxonName + consultele() +" }}", true);
				displayFinalResult(WikiSite.wikiCommons, "* {{NAM species|" + idStr + "|" + foundTaxonName  +" }}", true);
				return;
			}

			// Non-matching links are kept with their id so the fallback above can use a sole
			// candidate.
			final Taxon taxon = new Taxon(foundTaxonName, null, TaxonRank.Species);
			taxon.setData(DATA_KEY.ID, idStr);
			synTaxonList.add(taxon);
		}
	}

	@Override
	public Object clone() throws CloneNotSupportedException {
		// A fresh instance is built through the private constructor, and copyToClone then copies
		// this one's state into it.
		final SiteThreadNAMEspece siteThread = new SiteThreadNAMEspece();	
		siteThread.copyToClone(this);
		return siteThread;
	}


	/**
	 * Shared instance handed out by getMainInstance.
	 */
	private static SiteThread mainInstance_ = new SiteThreadNAMEspece();

	public static SiteThread getMainInstance() {
		return mainInstance_;
	}
}
