package fr.valmedor;

/**
 * Thrown in a site thread once its request has been stopped.
 */
public class RequestCancelledException extends RuntimeException {
	private static final long serialVersionUID = 1L;
}
