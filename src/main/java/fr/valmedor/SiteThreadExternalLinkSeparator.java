/*
 * Site entry whose description names the external links heading but which never fetches anything.
 * shouldBeStarted returns false and, with assertions on, first checks that the French wiki is
 * active. doRequest only asserts, so reaching it fails when assertions are enabled.
 */
package fr.valmedor;

public class SiteThreadExternalLinkSeparator extends SiteThread {
	
	private SiteThreadExternalLinkSeparator() {
		super("External Link Separator");
	}

	@Override
	NonRegressionRequest[] getNonRegressionRequests() {
		return new NonRegressionRequest[] { };
	}

	@Override
	String getDescription() {
		return "Just separator = Liens externes =";
	}

	@Override
	boolean shouldBeStarted() {
		assert getRequest().getOptions().isWikiSiteActivated(Options.WikiSite.wikiFrance);
		return false;
	}

	@Override
	void doRequest(String taxon) {
		assert false;
	}

	@Override
	public Object clone() throws CloneNotSupportedException {
		SiteThread siteThread = new SiteThreadExternalLinkSeparator();
		siteThread.copyToClone(this);
		return siteThread;
	}

	// Class members

	private static SiteThread mainInstance_ = new SiteThreadExternalLinkSeparator();
	public static SiteThread getMainInstance() {
		return mainInstance_;
	}
}
