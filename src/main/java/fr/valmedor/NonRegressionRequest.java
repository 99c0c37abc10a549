package fr.valmedor;

/**
 * One non regression case of a site thread: the searched taxon, the expected
 * result (null when the thread must find nothing) and the expected URL(s).
 */
public class NonRegressionRequest {
	private final String searchedTaxon_;
	private final String result_;
	private final String url_;

	public NonRegressionRequest(String searchedTaxon, String result, String url) {
		searchedTaxon_ = searchedTaxon;
		result_ = result;
		url_ = url;
	}

	public String getSearchedTaxon() {
		return searchedTaxon_;
	}

	public String getResult() {
		return result_;
	}

	public String getUrl() {
		return url_;
	}

	/** True when result and url are regular expressions: no request is written so today */
	public boolean getRegex() {
		return false;
	}
}
