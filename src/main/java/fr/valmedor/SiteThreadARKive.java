/*
 * Looks up a species through the ARKive autocomplete search and, if it is found, publishes a
 * species page URL and a wiki template line. The base SiteThread drives the run: shouldBeStarted
 * admits only a Species rank (or no rank) and a taxon with a space, then doRequest queries the
 * search and checks the reply. Both outputs are built from the taxon text alone, not from the
 * reply. One shared instance comes from getMainInstance, and clone makes copies.
 */
package fr.valmedor;

public class SiteThreadARKive extends SiteThread {
	
	//////////////////////////////////////////////////////////////////////////////////////
	private SiteThreadARKive() {
		super("ARKive");
	}

	//////////////////////////////////////////////////////////////////////////////////////
	@Override
	NonRegressionRequest[] getNonRegressionRequests() {
		// Each entry pairs a taxon with its expected result line and final URL; the last entry has
		// both set to null, for a name the site does not know.
		return new NonRegressionRequest[] {
				new NonRegressionRequest("Panthera pardus orientalis", "WFrance:* {{ARKive|Panthera|pardus|orientalis|consulté le=10 mars 2012}}", "http://www.arkive.org/en/Panthera-pardus-orientalis/"),
				new NonRegressionRequest("Meles meles","WFrance:* {{ARKive|Meles|meles|consulté le=10 mars 2012}}", "http://www.arkive.org/en/Meles-meles/"),
				new NonRegressionRequest("Turdus merula","WFrance:* {{ARKive|Turdus|merula|consulté le=10 mars 2012}}", "http://www.arkive.org/en/Turdus-merula/"),
				new NonRegressionRequest("Tapirus terrestris", "WFrance:* {{ARKive|Tapirus|terrestris|consulté le=10 mars 2012}}", "http://www.arkive.org/en/Tapirus-terrestris/"),
				new NonRegressionRequest("Megachasma pelagios","WFrance:* {{ARKive|Megachasma|pelagios|consulté le=10 mars 2012}}", "http://www.arkive.org/en/Megachasma-pelagios/"),
				// test invalid request
				new NonRegressionRequest("Christophe Christophe", null, null),
			};
	}
	
	//////////////////////////////////////////////////////////////////////////////////////
	@Override
	String getDescription() {
		return "Species";
	}

	//////////////////////////////////////////////////////////////////////////////////////
	@Override
	boolean shouldBeStarted() {
		assert getRequest().getOptions().isWikiSiteActivated(Options.WikiSite.wikiFrance);
		// A null rank means no rank was given, so only an explicit rank other than Species rejects
		// the site.
		if ((getSearchedRank() != null) && (getSearchedRank() != Rank.Species))
			return false;
		// only for taxon with a space ? 
		return getSearchedTaxon().indexOf(" ") >= 0;
	}

	//////////////////////////////////////////////////////////////////////////////////////
	@Override
	void doRequest(String taxon) {
		// Recherche
		// http://search.arkive.org/solr/live/autocomplete?q=(nameScientific_es:%22Cervus%20Elaphus%22)%20AND%20(doctype:species%5E1)&wt=json&json.wrf=jQuery111200918124234303832_1454171525202&json.nl=map&_=1454171525203/
		String url = "http://search.arkive.org/solr/live/autocomplete?q=(nameScientific_es:\"" + taxon +"\") AND (doctype:species^10)&wt=json&json.wrf=jQuery111200918124234303832_1454171525202&json.nl=map&_=1454171525203/";		
		// Only spaces and double quotes are percent-encoded, so "Meles meles" becomes
		// %22Meles%20meles%22 inside the query.
		url = url.replace(" ", "%20");
		url = url.replace("\"", "%22");
		String content = doHTTPRequest(url, "GET", null, null, false, 50, "search", false, "UTF-8");
		if (content == null)
			return;
		// The match is case-sensitive on the exact taxon text, so a reply that spells the name
		// differently counts as not found.
		int posName = content.indexOf(taxon);
		if (posName < 0) {
			displayTempError("returned page without " + taxon);
			return;
		}
		// Any "id" key in the reply is taken as proof that a species record exists; its value is
		// never read.
		int posId = content.indexOf("\"id\":\"");
		if (posId < 0) {
			displayTempError("returned page without id");
			return;
		}
		// URL 
		// e. g. http://www.arkive.org/en/Acanthocereus-gracilis/
		// e. g. http://www.arkive.org/en/Dicotyles-tajacu/
		url  = "http://www.arkive.org/en/" +
				taxon.replaceAll(" ", "-") +
				"/";
		// "Tapirus terrestris" gives the path segment Tapirus-terrestris, and the template line
		// gets Tapirus|terrestris followed by whatever consultele() returns.
		displayFinalURL(url);
		
		// * {{ARKive|Tamandua| mexicana|consulté le=10 mars 2012}}
		displayFinalResult("* {{ARKive|" + 
				taxon.replaceAll(" ", "|") +
				consultele() +
				"}}", true);
	}
	
	//////////////////////////////////////////////////////////////////////////////////////
	@Override
	public Object clone() throws CloneNotSupportedException {
		// The private constructor is used, then copyToClone(this) copies this instance's state
		// into the new object.
		SiteThread siteThread = new SiteThreadARKive();
		siteThread.copyToClone(this);
		return siteThread;
	}
	
	//////////////////////////////////////////////////////////////////////////////////////
	private static SiteThread mainInstance_ = new SiteThreadARKive();
	/**
	 * Created once when the class loads; since the constructor is private, clone is the only other
	 * way to get an instance.
	 */
	public static SiteThread getMainInstance() {
		return mainInstance_;
	}
}
