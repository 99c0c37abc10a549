package fr.valmedor;

/**
 * A one line wiki result cut around its source, so that the same line given
 * by several sources becomes one line naming them all.
 */
public class ResultLineWithSource {

	public enum TYPE {
		// |{{Syn|name|author|source=S}} or |preferredBy=S
		CommonsSNSyn("|{{Syn|", new String[] { "|source=", "|preferredBy=" }, " & "),
		// * ''name'' <small>author</small>{{Bioref|S|date|ref}}
		FrTaxoboxSyn("* ", new String[] { "{{Bioref|" }, ""),
		// * {{Species|...|source=S|...}}, {{Taxa|...}}, {{Genera|...}}
		CommonsTaxaGeneraSpecies("* {{", new String[] { "|source=" }, " & ");

		final String start_;
		final String[] sourceMarkers_;
		final String sourceSeparator_;

		TYPE(String start, String[] sourceMarkers, String sourceSeparator) {
			start_ = start;
			sourceMarkers_ = sourceMarkers;
			sourceSeparator_ = sourceSeparator;
		}
	}

	private final TYPE type_;
	private final String beforeSource_;
	private String source_;
	private final String afterSource_;

	private ResultLineWithSource(TYPE type, String beforeSource, String source, String afterSource) {
		type_ = type;
		beforeSource_ = beforeSource;
		source_ = source;
		afterSource_ = afterSource;
	}

	/**
	 * @return null when the line is not of the template of type
	 */
	static ResultLineWithSource extractSourceFromLine(String line, TYPE type) {
		if (line == null || !line.startsWith(type.start_)) {
			return null;
		}
		if (type == TYPE.CommonsTaxaGeneraSpecies && !line.startsWith("* {{Species|") && !line.startsWith("* {{Taxa|")
				&& !line.startsWith("* {{Genera|") && !line.startsWith("* {{Subspecies|")) {
			return null;
		}
		for (String marker : type.sourceMarkers_) {
			int pos = line.indexOf(marker);
			if (pos < 0) {
				continue;
			}
			int sourcePos = pos + marker.length();
			if (type == TYPE.FrTaxoboxSyn) {
				// The whole reference is the source: references are put side by side
				return new ResultLineWithSource(type, line.substring(0, pos), line.substring(pos), "");
			}
			int endPos = sourcePos;
			while (endPos < line.length() && line.charAt(endPos) != '|' && line.charAt(endPos) != '}') {
				endPos++;
			}
			return new ResultLineWithSource(type, line.substring(0, sourcePos), line.substring(sourcePos, endPos),
					line.substring(endPos));
		}
		return null;
	}

	boolean equalsExceptSource(ResultLineWithSource other) {
		return type_ == other.type_ && beforeSource_.equals(other.beforeSource_) && afterSource_.equals(other.afterSource_);
	}

	void appendSource(ResultLineWithSource other) {
		source_ = source_ + type_.sourceSeparator_ + other.source_;
	}

	String getResult() {
		return beforeSource_ + source_ + afterSource_;
	}
}
