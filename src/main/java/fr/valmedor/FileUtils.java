/*
 * Holds the platform line separator, written after each trace line.
 */
package fr.valmedor;

public class FileUtils {
	public static final String lineSeparator = System.lineSeparator();
}
