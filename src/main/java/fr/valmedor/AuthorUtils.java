package fr.valmedor;

import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Authors of taxa as the wikis write them.
 */
public class AuthorUtils {
	private static final String linnaeus_ = "Linnaeus";
	private static final String linnaeusLink_ = "[[Carl von Linné|Linnaeus]]";
	// A separator, or a word of a name, a year or "ex"
	private static final Pattern tokenPattern_ = Pattern.compile("[()&,]|[^()&,\\s]+");
	private static final Pattern yearPattern_ = Pattern.compile("\\d{4}");

	/**
	 * @return the author with single spaces and without html entities (null stays null)
	 */
	static String cleanAuthor(String author) {
		if (author == null) {
			return null;
		}
		return author.replace("&amp;", "&").replace("&nbsp;", " ").replace('\u00A0', ' ').trim().replaceAll("\\s+", " ");
	}

	private static boolean isWord(String token) {
		return !"()&,".contains(token) && !yearPattern_.matcher(token).matches() && !token.equals("ex");
	}

	/**
	 * Each author name becomes {{auteur|[[Name]]}} (Linnaeus links to Carl von Linné), a year [[year]];
	 * an author without a year gets {{date à préciser}}.
	 */
	static String decorateAuthorTaxoboxFrance(String author) {
		ArrayList<int[]> tokens = new ArrayList<int[]>();
		Matcher matcher = tokenPattern_.matcher(author);
		while (matcher.find()) {
			tokens.add(new int[] { matcher.start(), matcher.end() });
		}
		StringBuilder sb = new StringBuilder();
		boolean hasYear = false;
		int last = 0;
		for (int i = 0; i < tokens.size(); i++) {
			int[] token = tokens.get(i);
			String text = author.substring(token[0], token[1]);
			sb.append(author, last, token[0]);
			if (yearPattern_.matcher(text).matches()) {
				hasYear = true;
				sb.append("[[").append(text).append("]]");
			} else if (!isWord(text)) {
				sb.append(text);
			} else {
				// The following words up to a separator are the same name
				while (i + 1 < tokens.size() && isWord(author.substring(tokens.get(i + 1)[0], tokens.get(i + 1)[1]))) {
					i++;
				}
				String name = author.substring(token[0], tokens.get(i)[1]);
				token = tokens.get(i);
				sb.append(name.equals(linnaeus_) ? linnaeusLink_ : "{{auteur|[[" + name + "]]}}");
			}
			last = token[1];
		}
		sb.append(author.substring(last));
		if (!hasYear) {
			sb.append(", {{date à préciser}}");
		}
		return sb.toString();
	}

	/**
	 * The authority of a Commons Taxonavigation: as it is, but Linnaeus links to Carl von Linné
	 */
	static String decorateAuthorTaxonavigationCommons(String author) {
		if (author == null) {
			return "";
		}
		return author.replaceAll("\\b" + linnaeus_ + "\\b", Matcher.quoteReplacement(linnaeusLink_));
	}
}
