package fr.valmedor;

import java.util.ArrayList;

/**
 * A result that a higher priority replaces and that a lower priority leaves as
 * it is. At the default priority (-1), results add up, line after line; of two
 * sources that write at the same priority for a position, the first stays.
 */
public class ResultEntryPrioritizedString extends ResultEntryAbstract {
	private String result_;
	private int priority_;

	public ResultEntryPrioritizedString(String result, int priority) {
		result_ = result;
		priority_ = priority;
	}

	String getResult() {
		return result_;
	}

	void setResult(String result) {
		result_ = result;
	}

	/**
	 * A higher priority replaces the result. An equal negative priority appends it on a new line.
	 * An equal non-negative or lower priority leaves the result as it is.
	 */
	void add(String result, int priority) {
		if (priority > priority_) {
			result_ = result;
			priority_ = priority;
		} else if (priority == priority_ && priority < 0) {
			result_ = result_ + '\n' + result;
		}
	}

	void addAll(ArrayList<String> lines, String prefix) {
		for (String line : lines) {
			// Each line is added at the entry's own priority, so lines only pile up when that
			// priority is negative.
			add(prefix == null ? line : prefix + line, priority_);
		}
	}
}
