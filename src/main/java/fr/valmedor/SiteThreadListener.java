/*
 * Callback through which a SiteThread reports that its request has finished.
 */
package fr.valmedor;

public interface SiteThreadListener {
	public void requestFinished(SiteThread source);
}
