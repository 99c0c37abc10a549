package fr.valmedor;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The hidden inputs of an ASP.NET form (__VIEWSTATE, __EVENTVALIDATION...),
 * read once from the form's page and sent back with each post.
 */
public class AspHiddenInput {
	private static final Pattern inputPattern_ = Pattern.compile("<input[^>]*type=\"hidden\"[^>]*>", Pattern.CASE_INSENSITIVE);
	private static final Pattern namePattern_ = Pattern.compile("name=\"([^\"]*)\"", Pattern.CASE_INSENSITIVE);
	private static final Pattern valuePattern_ = Pattern.compile("value=\"([^\"]*)\"", Pattern.CASE_INSENSITIVE);

	private final LinkedHashMap<String, String> inputs_ = new LinkedHashMap<String, String>();

	public synchronized boolean hasHiddenInput() {
		return !inputs_.isEmpty();
	}

	/**
	 * @return false, after showing the thread's error, when the page holds no hidden input
	 */
	public synchronized boolean extractInputs(String html, SiteThreadGRINCommon thread) {
		Matcher matcher = inputPattern_.matcher(html);
		while (matcher.find()) {
			Matcher name = namePattern_.matcher(matcher.group());
			Matcher value = valuePattern_.matcher(matcher.group());
			if (name.find()) {
				inputs_.put(name.group(1), value.find() ? value.group(1).replace("&amp;", "&") : "");
			}
		}
		if (inputs_.isEmpty()) {
			thread.displayFinalError("Received page does not contain hidden inputs");
			return false;
		}
		return true;
	}

	/** Appends name=value&name=value, url-encoded, without a final '&' */
	public synchronized void appendHiddenInput(StringBuilder postData) {
		boolean first = true;
		for (Map.Entry<String, String> entry : inputs_.entrySet()) {
			if (!first) {
				postData.append('&');
			}
			first = false;
			try {
				postData.append(URLEncoder.encode(entry.getKey(), "UTF-8")).append('=').append(URLEncoder.encode(entry.getValue(), "UTF-8"));
			} catch (UnsupportedEncodingException e) {
				throw new IllegalStateException(e);
			}
		}
	}
}
