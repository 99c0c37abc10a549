/*
 * Looks a taxon up on Animal Diversity Web and, when the page title names it, gives a French wiki
 * line with the ADW template. A name with a space is taken as a species and fetched from an
 * accounts/information page, any other name from accounts/classification; the id is the name with
 * underscores for spaces. The thread only starts when the searched type can be an animal.
 */
package fr.valmedor;

/**
 * Animal Diversity Web: the account of a species, the classification page of a higher taxon.
 */
public class SiteThreadADW extends SiteThread {

	private SiteThreadADW() {
		super ("ADW", new Options.WikiSite[] { Options.WikiSite.wikiFrance } );
	}

	NonRegressionRequest[] getNonRegressionRequests() {
		return new NonRegressionRequest[] {
				new NonRegressionRequest("Panthera leo",
						"WFrance:* {{ADW|Panthera_leo|''Panthera leo''|consulté le=10 mars 2012 }}",
						"http://animaldiversity.ummz.umich.edu/site/accounts/information/Panthera_leo.html"),
				new NonRegressionRequest("Panthera",
						"WFrance:* {{ADW|Panthera|Panthera|consulté le=10 mars 2012 }}",
						"http://animaldiversity.ummz.umich.edu/site/accounts/classification/Panthera.html"),
				new NonRegressionRequest("Christophe christophe", null, null),
				};
	}
	
	String getDescription() {
		return "Animal";
	}
	
	boolean shouldBeStarted() {
		// Precondition, checked only when assertions are enabled: French wiki output is activated.
		assert getRequest().getOptions().isWikiSiteActivated(Options.WikiSite.wikiFrance);
		return searchedTypeCanBeAnimal();
	}
	
	void doRequest(String taxon) {
		String id = taxon.replace(' ', '_');
		String url = "http://animaldiversity.ummz.umich.edu/site/accounts/" + (taxon.indexOf(' ') > 0 ? "information/" : "classification/") + id + ".html";
		String response = doHTTPRequest(url, "GET", null, null, true, 50, null, true, null);
		if (response == null) {
			return;
		}
		StringBuilder title = new StringBuilder();
		// The taxon is read between "<title>ADW: " and the next colon; a negative return means the
		// marks were not found and the thread stops without a result.
		if (extract(response, 0, "<title>ADW: ", EXTRACT.WITHOUT, ":", EXTRACT.WITHOUT, title) < 0) {
			return;
		}
		// Case is ignored, so a title "panthera leo" matches the taxon "Panthera leo".
		if (!title.toString().trim().equalsIgnoreCase(taxon)) {
			displayFinalError("returned page of " + title);
			return;
		}
		displayFinalURL(url);
		// A species is put in italics: "Panthera leo" gives ''Panthera leo'', while "Panthera"
		// stays plain.
		displayFinalResult("* {{ADW|" + id + "|" + (taxon.indexOf(' ') > 0 ? "''" + taxon + "''" : taxon) + consultele() + " }}", true);
	}
	
	public Object clone() throws CloneNotSupportedException {
		// A fresh instance built by the private constructor receives this thread's state through
		// copyToClone.
		SiteThread clone = new SiteThreadADW();
		clone.copyToClone(this);
		return clone;
   }

	private static SiteThread mainInstance_ = new SiteThreadADW();
	public static SiteThread getMainInstance() { return mainInstance_; }

}
