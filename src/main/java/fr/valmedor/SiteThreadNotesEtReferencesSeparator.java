/*
 * Name-only SiteThread subclass (no site array reaches the parent constructor) that returns no
 * non-regression requests, a fixed description and false from shouldBeStarted.
 */
package fr.valmedor;

import fr.valmedor.Options.WikiSite;

public class SiteThreadNotesEtReferencesSeparator extends SiteThread {

	private SiteThreadNotesEtReferencesSeparator() {
		super("Notes et References Sep");
	}

	@Override
	NonRegressionRequest[] getNonRegressionRequests() {
		return new NonRegressionRequest[0];
	}

	@Override
	String getDescription() {
		return "Just separator = Notes et ref =";
	}

	@Override
	boolean shouldBeStarted() {
		// getRequest() must already be set before this call; with assertions enabled, this fails
		// unless wikiFrance is activated in the request's options, yet the method returns false
		// either way.
		assert getRequest().getOptions().isWikiSiteActivated(WikiSite.wikiFrance);
		return false;
	}

	@Override
	void doRequest(String taxon) {
		assert false;
	}

	@Override
	public Object clone() throws CloneNotSupportedException {
		final SiteThreadNotesEtReferencesSeparator siteThread = new SiteThreadNotesEtReferencesSeparator();	
		siteThread.copyToClone(this);
		return siteThread;
	}


	private static SiteThread mainInstance_ = new SiteThreadNotesEtReferencesSeparator();

	public static SiteThread getMainInstance() {
		return mainInstance_;
	}

}
