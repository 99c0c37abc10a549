/*
 * Looks a plant name up on Aluka's compilation pages and gives a French wiki line with the Aluka
 * template and the author read from the page. The document id comes from the name: one with a
 * space is a species, one ending in "aceae" a family, any other a genus, written in upper case
 * with dots for spaces. A page holding the not-found text, lacking the title, or whose title does
 * not begin with the taxon gives an error instead.
 */
package fr.valmedor;

/**
 * Aluka, African plants: the compilation page of a plant name (family, genus or species).
 */
public class SiteThreadAluka extends SiteThread {

	static final String taxonNotFound_ = "No compilation found";

	private SiteThreadAluka() {
		super ("Aluka", new Options.WikiSite[] { Options.WikiSite.wikiFrance } );
	}

	NonRegressionRequest[] getNonRegressionRequests() {
		return new NonRegressionRequest[] {
				new NonRegressionRequest("Abrus precatorius",
						"WFrance:* {{Aluka|PLANT-NAME-SPECIES.ABRUS.PRECATORIUS|''Abrus precatorius''  L.|consulté le=10 mars 2012 }}",
						"http://www.aluka.org/action/showCompilationPage?doi=10.5555/AL.AP.COMPILATION.PLANT-NAME-SPECIES.ABRUS.PRECATORIUS"),
				new NonRegressionRequest("Abrus",
						"WFrance:* {{Aluka|PLANT-NAME-GENUS.ABRUS|''Abrus''  Adans.|consulté le=10 mars 2012 }}",
						"http://www.aluka.org/action/showCompilationPage?doi=10.5555/AL.AP.COMPILATION.PLANT-NAME-GENUS.ABRUS"),
				new NonRegressionRequest("Christophe christophe", null, null),
				};
	}
	
	String getDescription() {
		return "African plant";
	}
	
	boolean shouldBeStarted() {
		assert getRequest().getOptions().isWikiSiteActivated(Options.WikiSite.wikiFrance);
		// Runs for plants or an unknown type, and only for family, genus or species ranks or an
		// unknown rank.
		if (getSearchedType() != null && getSearchedType() != TYPE.PLANT) {
			return false;
		}
		return getSearchedRank() == null || getSearchedRank() == Rank.Family || getSearchedRank() == Rank.Genus || getSearchedRank() == Rank.Species;
	}
	
	void doRequest(String taxon) {
		String rank = taxon.indexOf(' ') > 0 ? "SPECIES" : taxon.endsWith("aceae") ? "FAMILY" : "GENUS";
		// For example "Abrus precatorius" gives PLANT-NAME-SPECIES.ABRUS.PRECATORIUS.
		String id = "PLANT-NAME-" + rank + "." + taxon.toUpperCase().replace(' ', '.');
		String url = "http://www.aluka.org/action/showCompilationPage?doi=10.5555/AL.AP.COMPILATION." + id;
		String response = doHTTPRequest(url, "GET", null, null, true, 50, null, true, "UTF-8");
		if (response == null) {
			return;
		}
		if (response.indexOf(taxonNotFound_) >= 0) {
			displayFinalError("returned page with " + taxonNotFound_);
			return;
		}
		StringBuilder name = new StringBuilder();
		if (extract(response, 0, "<h1 class=\"compilationTitle\">", EXTRACT.WITHOUT, "</h1>", EXTRACT.WITHOUT, name) < 0) {
			return;
		}
		// Tags inside the title are stripped before comparing, so an italicised name still matches
		// the taxon.
		String foundName = name.toString().replaceAll("<[^>]*>", "").trim();
		if (!foundName.startsWith(taxon)) {
			displayFinalError("returned page of " + foundName);
			return;
		}
		// What follows the name in the title is the author, for example "Adans." after "Abrus";
		// when nothing follows, no author is written.
		String author = foundName.substring(taxon.length()).trim();
		displayFinalURL(url);
		// Families stay roman while genera and species are in italics; two spaces separate the
		// name from the author.
		displayFinalResult("* {{Aluka|" + id + "|" + (rank.equals("FAMILY") ? taxon : "''" + taxon + "''") + (author.isEmpty() ? "" : "  " + author) + consultele() + " }}", true);
	}
	
	public Object clone() throws CloneNotSupportedException {
		SiteThread clone = new SiteThreadAluka();
		clone.copyToClone(this);
		return clone;
   }

	private static SiteThread mainInstance_ = new SiteThreadAluka();
	public static SiteThread getMainInstance() { return mainInstance_; }

}
