package fr.valmedor;

import java.util.ArrayList;

/**
 * The text that Request keeps at one result position of a wiki.
 */
public abstract class ResultEntryAbstract {

	abstract String getResult();

	abstract void setResult(String result);

	/** Another thread's result for the same position */
	abstract void add(String result, int priority);

	/** Lines for the same position, each prefixed by prefix when it is not null */
	abstract void addAll(ArrayList<String> lines, String prefix);
}
