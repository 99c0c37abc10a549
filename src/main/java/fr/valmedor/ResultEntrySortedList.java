/*
 * Keeps the lines of one result position in a TreeSet, so they come out in string order with exact
 * duplicates dropped, between a header and a footer. getResult parses each line for the entry's
 * type and merges lines that match except for their source, writing the merged line where the
 * first of them sorted. setResult replaces everything, header and footer included, by one line.
 */
package fr.valmedor;

import java.util.ArrayList;
import java.util.TreeSet;

/**
 * A header, sorted lines without duplicates, and a footer. Lines that differ
 * only by their source are fused into one that names all the sources.
 */
public class ResultEntrySortedList extends ResultEntryAbstract {
	private String header_;
	private String footer_;
	private final ResultLineWithSource.TYPE type_;
	private final TreeSet<String> lines_ = new TreeSet<String>();

	public ResultEntrySortedList(String header, String footer, ResultLineWithSource.TYPE type) {
		header_ = header;
		footer_ = footer;
		type_ = type;
	}

	String getResult() {
		ArrayList<ResultLineWithSource> fusedLines = new ArrayList<ResultLineWithSource>();
		ArrayList<String> result = new ArrayList<String>();
		for (String line : lines_) {
			// With a null type no line is parsed and every line is written as it is.
			ResultLineWithSource lineWithSource = type_ == null ? null : ResultLineWithSource.extractSourceFromLine(line, type_);
			if (lineWithSource == null) {
				result.add(line);
				continue;
			}
			boolean fused = false;
			for (ResultLineWithSource fusedLine : fusedLines) {
				if (fusedLine.equalsExceptSource(lineWithSource)) {
					fusedLine.appendSource(lineWithSource);
					fused = true;
					break;
				}
			}
			if (!fused) {
				fusedLines.add(lineWithSource);
				// Each null reserves the sorted place of a fused line; the second pass fills these
				// places in order from fusedLines, so lines A with source S1, B, and A with source
				// S2 come out as one A line naming S1 and S2, then B.
				result.add(null); // Place of the fused line
			}
		}
		StringBuilder sb = new StringBuilder(header_);
		int fusedIndex = 0;
		for (int i = 0; i < result.size(); i++) {
			if (i > 0) {
				sb.append('\n');
			}
			String line = result.get(i);
			sb.append(line != null ? line : fusedLines.get(fusedIndex++).getResult());
		}
		return sb.append(footer_).toString();
	}

	void setResult(String result) {
		header_ = "";
		footer_ = "";
		lines_.clear();
		lines_.add(result);
	}

	/**
	 * The priority is ignored: the sorted set alone decides the order.
	 */
	void add(String result, int priority) {
		lines_.add(result);
	}

	void addAll(ArrayList<String> lines, String prefix) {
		for (String line : lines) {
			lines_.add(prefix == null ? line : prefix + line);
		}
	}
}
