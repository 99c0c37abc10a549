package fr.valmedor;

public class StringUtils {
	enum CASE {
		SENSITIVE, INSENSITIVE
	}

	public static int length(String str) {
		if (str == null)
			return 0;
		return str.length();
	}

	public static boolean isNullOrEmpty(String str) {
		if (str == null)
			return true;
		else
			return (str.length() == 0);
	}

	public static int indexOf(CharSequence str, String[] searchStr) {
		return indexOf(str, searchStr, 0);
	}

	/**
	 * Always searches case-sensitively and returns the smallest position found among all
	 * candidates, or -1 when none occurs.
	 */
	public static int indexOf(CharSequence str, String[] searchStr, int startPos) {
		int posToRet = -1;
		for (String searchS : searchStr) {
			int pos = indexOf(str, searchS, startPos, CASE.SENSITIVE);
			if (pos >= 0) {
				if (posToRet >= 0)
					posToRet = Math.min(pos, posToRet);
				else
					posToRet = pos;
			}
		}
		return posToRet;

	}

	public static int indexOf(CharSequence str, String searchStr, CASE eCase) {
		return indexOf(str, searchStr, 0, eCase);

	}

	public static int indexOf(CharSequence str, String searchStr, int startPos, CASE eCase) {
		if (!(str instanceof StringBuilder)) {
			if (eCase == CASE.SENSITIVE)
				return str.toString().indexOf(searchStr, startPos);
			else
				return indexOfIgnoreCase(str.toString(), searchStr, startPos);
		} else
			return indexOf((StringBuilder) str, searchStr, startPos, eCase);
	}

	/**
	 * Returns the index within str of the first occurrence of searchStr, ignoring case.
	 * <p>
	 * The returned index is the smallest value k, not less than startPos, for which:
	 * 
	 * <pre>
	 * startsWithIgnoreCase(str, searchStr, k)
	 * </pre>
	 * 
	 * If no such value of <i>k</i> exists, then -1 is returned.
	 * 
	 * @param str
	 *            the string to search in.
	 * @param searchStr
	 *            the substring.
	 * @param startPos
	 *            the index to start the search from.
	 * @return the index within str of the first occurrence of the specified substring, starting at the specified index.
	 */
	private static int indexOfIgnoreCase(String str, String searchStr, int startPos) {
		if ((str == null) || (searchStr == null)) {
			return -1;
		}
		if (startPos < 0) {
			startPos = 0;
		}

		// This is the first start index that is too late for a full match. For example, a length
		// of 10 with a 3-character search gives 8, so the last index tried is 7.
		int endLimit = str.length() - searchStr.length() + 1;

		if (startPos > endLimit) {
			return -1;
		}
		// An empty search returns startPos, but only when startPos is within the string length.
		if (searchStr.length() == 0) {
			return startPos;
		}

		for (int i = startPos; i < endLimit; i++) {
			if (str.regionMatches(true, i, searchStr, 0, searchStr.length())) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * Returns the index within str of the first occurrence of searchStr.
	 * <p>
	 * The returned index is the smallest value k, not less than startPos, for which:
	 * 
	 * <pre>
	 * startsWith(str, searchStr, k, compareCase)
	 * </pre>
	 * 
	 * If no such value of <i>k</i> exists, then -1 is returned.
	 * 
	 * @param str
	 *            the string to search in.
	 * @param searchStr
	 *            the substring.
	 * @param startPos
	 *            the index to start the search from.
	 * @param compareCase
	 *            whether the comparison is case sensitive.
	 * @return the index within str of the first occurrence of the specified substring, starting at the specified index.
	 */
	private static int indexOf(StringBuilder str, String searchStr, int startPos, CASE compareCase) {
		if ((str == null) || (searchStr == null)) {
			return -1;
		}
		if (startPos < 0) {
			startPos = 0;
		}

		int endLimit = str.length() - searchStr.length() + 1;

		if (startPos > endLimit) {
			return -1;
		}
		if (searchStr.length() == 0) {
			return startPos;
		}

		for (int i = startPos; i < endLimit; i++) {
			if (regionMatches(str, compareCase, i, searchStr, 0, searchStr.length())) {
				return i;
			}
		}
		return -1;
	}

	public static int lastIndexOf(CharSequence str, String searchStr, int startPos) {
		if (!(str instanceof StringBuilder)) {
			return str.toString().lastIndexOf(searchStr, startPos);
		} else
			return ((StringBuilder) str).lastIndexOf(searchStr, startPos);
	}

	public static boolean containsIgnoreCase(CharSequence str, CharSequence searchStr) {
		return indexOf(str, searchStr.toString(), 0, CASE.INSENSITIVE) > -1;
	}

	public static boolean contains(CharSequence str, CharSequence searchStr) {
		return indexOf(str, searchStr.toString(), 0, CASE.SENSITIVE) > -1;
	}

	static boolean startsWithIgnoreCase(String str, String prefix, int index) {
		if ((str == null) || (prefix == null)) {
			return ((str == null) && (prefix == null)) ? true : false;
		}
		if ((prefix.length() + index) > str.length()) {
			return false;
		}
		return str.regionMatches(true, index, prefix, 0, prefix.length());
	}

	static boolean startsWith(CharSequence str, String prefix, int index, CASE compareCase) {
		// Two nulls count as a match, while one null alone does not.
		if ((str == null) || (prefix == null)) {
			return ((str == null) && (prefix == null)) ? true : false;
		}
		if ((prefix.length() + index) > str.length()) {
			return false;
		}
		return regionMatches(str, compareCase, index, prefix, 0, prefix.length());
	}

	public static boolean endsWith(CharSequence str, String suffix, CASE compareCase) {
		if (str == null || suffix == null) {
			return ((str == null) && (suffix == null)) ? true : false;
		}
		if (suffix.length() > str.length()) {
			return false;
		}
		int strOffset = str.length() - suffix.length();
		return regionMatches(str, compareCase, strOffset, suffix, 0, suffix.length());
	}

	public static boolean endsWithIgnoreCase(String str, String suffix) {
		if ((str == null) || (suffix == null)) {
			return ((str == null) && (suffix == null)) ? true : false;
		}
		if (suffix.length() > str.length()) {
			return false;
		}
		int strOffset = str.length() - suffix.length();
		return str.regionMatches(true, strOffset, suffix, 0, suffix.length());
	}

	static class StringPos {
		final private String str_;
		private int lengthLeft_;
		private int pos_;

		StringPos(String str) {
			str_ = str;
			// Starts one past the length because hasNext decrements before each read. hasNext
			// returns false when the string is exhausted.
			lengthLeft_ = str.length() + 1;
			pos_ = -1;
		}

		boolean hasNext() {
			pos_++;
			lengthLeft_--;

			// Skips every '\n' only; '\r' and other whitespace are still compared.
			while ((lengthLeft_ != 0) && (str_.charAt(pos_) == '\n')) {
				lengthLeft_--;
				pos_++;
			}
			return (!(lengthLeft_ == 0));
		}

		char getChar() {
			return str_.charAt(pos_);
		}
	}

	// Ignore \n char
	public static boolean equalsIgnoreCR(String left, String right) {
		// Null is accepted only when both arguments are the same reference; a single null reaches
		// StringPos and throws.
		if (left == right)
			return true;

		StringPos leftPos = new StringPos(left);
		StringPos rightPos = new StringPos(right);

		boolean leftPosHasNext = leftPos.hasNext();
		boolean rightPosHasNext = rightPos.hasNext();
		while (leftPosHasNext && rightPosHasNext) {
			if (leftPos.getChar() != rightPos.getChar()) {
				return false;
			}
			leftPosHasNext = leftPos.hasNext();
			rightPosHasNext = rightPos.hasNext();
		}
		return (!(leftPosHasNext || rightPosHasNext));
	}

	/**
	 * "PARIDAE" gives "Paridae". An empty string returns empty, and the whole remainder after the
	 * first character is lowercased.
	 */
	static String capitalizeAndLowercase(String str) {
		if (str.length() <= 1)
			return str.toUpperCase();
		return str.substring(0, 1).toUpperCase() + str.substring(1, str.length()).toLowerCase();
	}

	static String capitalize(String str) {
		if (str.length() <= 1)
			return str.toUpperCase();
		return str.substring(0, 1).toUpperCase() + str.substring(1, str.length());
	}

	static String unCapitalize(String str) {
		if (str.length() <= 1)
			return str.toLowerCase();
		return str.substring(0, 1).toLowerCase() + str.substring(1, str.length());
	}

	public static String trimBegin(String str) {
		int len = str.length();
		int st = 0;

		// Leading characters at or below space are dropped, while trailing ones are kept.
		while ((st < len) && (str.charAt(st) <= ' ')) {
			st++;
		}
		return ((st > 0) ? str.substring(st) : str);
	}

	// findfirstAfterChar("!!!!debut", 1 , '!') = 4
	public static int findfirstAfterChar(String str, int pos, char ch) {
		int len = str.length();
		int st = pos;

		while ((st < len) && (str.charAt(st) == ch)) {
			st++;
		}
		return st;
	}

	private static boolean regionMatches(CharSequence sb, CASE compareCase, int toffset, String other, int ooffset, int len) {
		int to = toffset;
		int po = ooffset;
		// The long cast keeps length minus len from overflowing int when len is negative.
		// Out-of-range offsets return false instead of throwing.
		if ((ooffset < 0) || (toffset < 0) || (toffset > (long) sb.length() - len) || (ooffset > (long) other.length() - len)) {
			return false;
		}
		while (len-- > 0) {
			char c1 = sb.charAt(to++);
			char c2 = other.charAt(po++);

			if (c1 == c2) {
				continue;
			}
			if (compareCase != CASE.INSENSITIVE) {
				return false;
			}
			// If characters don't match but case may be ignored,
			// try converting both characters to uppercase.
			// If the results match, then the comparison scan should
			// continue.
			char u1 = Character.toUpperCase(c1);
			char u2 = Character.toUpperCase(c2);
			if (u1 == u2) {
				continue;
			}

			return false;
		}
		return true;
	}

	/**
	 * "abc" and "abd" give 2. When one string is a prefix of the other, the shorter length is
	 * returned, e.g. "ab" and "abc" give 2. Equal strings give -1.
	 */
	public static int diffIndex(String first, String second) {
		char[] v1 = first.toCharArray();
		char[] v2 = second.toCharArray();

		int maxIndex = Math.min(first.length(), second.length());

		for (int index = 0; index < maxIndex; index++) {
			if (v1[index] != v2[index])
				return index;
		}

		if (first.length() != second.length())
			return maxIndex;

		return -1;
	}

	// Returns the number of occurrences of occurence in text
	public static int countOccurences(String text, String occurence) {

		// The search restarts one past the previous hit, so overlaps are counted: "aa" occurs
		// twice in "aaa". An empty occurrence gives 0.
		int pos = -1;
		int count = -1;
		do {
			count++;
			pos = text.indexOf(occurence, pos + 1);

		} while (pos >= 0 && occurence.length() > 0);

		return count;
	}

	public static void trim(StringBuilder sb) {
		int len = sb.length();
		int st = 0;

		// Every character up to and including space is removed, control characters included.
		while ((st < len) && (sb.charAt(st) <= ' ')) {
			st++;
		}
		if (st > 0)
			sb.replace(0, st, "");

		len = sb.length();
		while ((0 < len) && (sb.charAt(len - 1) <= ' ')) {
			len--;
		}
		if (len < sb.length())
			sb.replace(len, sb.length(), "");
	}

	public static void avoidMultipleSpaces(StringBuilder sb) {
		while (true) {
			int pos = sb.indexOf("  ");
			if (pos < 0)
				break;

			// Deletes one space of the first pair and searches again, so runs collapse to a single
			// space. For example, "   ab  aa   " gives " ab aa ".
			sb.replace(pos, pos + 1, "");
		}
	}

	public static String autoTestTrim(String st) {
		StringBuilder sb = new StringBuilder(st);
		trim(sb);
		return sb.toString();
	}

	public static String autoTestAvoidMultipleSpaces(String st) {
		StringBuilder sb = new StringBuilder(st);
		avoidMultipleSpaces(sb);
		return sb.toString();
	}

	public static void autoTest() {
		assert (startsWithIgnoreCase("begin!!!!!!!!!", "bEgin", 0));
		assert (startsWithIgnoreCase("!!!begin!!!!!!!!!", "beGin", 3));
		assert (!startsWithIgnoreCase("!!!begin!!!!!!!!!", "beGin", 4));

		assert (endsWithIgnoreCase("!!!!!fin", "fin"));
		assert (endsWithIgnoreCase("!!!!!fIn", "fiN"));

		assert (endsWith(new StringBuilder("!!!!!fin"), "fin", CASE.SENSITIVE));
		assert (endsWith(new StringBuilder("!!!!!fin"), "fin", CASE.INSENSITIVE));

		assert (!endsWith(new StringBuilder("!!!!!fIn"), "fiN", CASE.SENSITIVE));
		assert (endsWith(new StringBuilder("!!!!!fIn"), "fiN", CASE.INSENSITIVE));

		assert (equalsIgnoreCR("abcdef", "abcdef"));
		assert (equalsIgnoreCR("a\nbcd\ne\nf", "abcdef"));
		assert (equalsIgnoreCR("a\nbcd\ne\nf", "\n\nab\ncdef\n\n\n"));
		assert (equalsIgnoreCR("abcdef", "abcdef\n\n"));
		assert (equalsIgnoreCR("abcdef", "\n\nabcdef"));

		WikiUtils.assertEquals(trimBegin("   abc  "), "abc  ");

		assert (findfirstAfterChar("!!!!debut", 1, '!') == 4);
		assert (findfirstAfterChar("!!!!debut", 0, '!') == 4);

		WikiUtils.assertEquals(autoTestTrim("  ab"), "ab");
		WikiUtils.assertEquals(autoTestTrim("ab  "), "ab");
		WikiUtils.assertEquals(autoTestTrim("   ab   "), "ab");

		WikiUtils.assertEquals(autoTestAvoidMultipleSpaces("   ab  aa   "), " ab aa ");
		System.out.println("StringUtils JUnit OK");

	}
}
