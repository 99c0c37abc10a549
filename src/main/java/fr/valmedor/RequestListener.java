package fr.valmedor;

/**
 * Told by Request of the progress of a search, from the site threads.
 */
public interface RequestListener {
	void requestStep(Request request, int finishedThreadCount, int startedThreadCount, String message);

	void requestFinished(Request request);
}
