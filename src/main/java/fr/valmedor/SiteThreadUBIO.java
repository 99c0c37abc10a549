/*
 * Looks a scientific name up in the uBIO namebank search service and reports the exact match as a
 * French Wikipedia template and a details URL. doRequest fetches the XML, parses it, and passes
 * the root element to analyseResults. analyseResults finds scientificNames, and
 * analyseScientificNames turns each value element into a Taxon through analyseValue. analyseValue
 * decodes Base64 fields and uses extractAuthor to split the author off the full name. Any step
 * yielding null ends the request silently.
 */
package fr.valmedor;

import java.io.UnsupportedEncodingException;
import java.util.StringTokenizer;

import org.apache.commons.codec.binary.Base64;
import org.w3c.dom.Element;

/**
 * uBIO namebank search web service
 */
public class SiteThreadUBIO extends SiteThread {

	static final String taxonNotFound404_ = "No records found with";

	private SiteThreadUBIO() {
		super("uBIO");
	}

	@Override
	String getDescription() {
		return "";
	}

	@Override
	boolean shouldBeStarted() {
		assert getRequest().getOptions().isWikiSiteActivated(Options.WikiSite.wikiFrance);
		return true;
	}

	NonRegressionRequest[] getNonRegressionRequests() {
		return new NonRegressionRequest[] { //
		new NonRegressionRequest("Stylonematales", "WFrance:* {{uBIO|4934410|''Stylonematales''|consulté le=10 mars 2012 }}", "http://www.ubio.org/browser/details.php?namebankID=4934410"), //
		new NonRegressionRequest("Anemonia viridis", "WFrance:* {{uBIO|4932699|''Anemonia viridis''  (F\u00f6rskal, 1775)|consulté le=10 mars 2012 }}", "http://www.ubio.org/browser/details.php?namebankID=4932699"), //
		new NonRegressionRequest("Homo sapiens", "WFrance:* {{uBIO|109086|''Homo sapiens''  Linnaeus, 1758|consulté le=10 mars 2012 }}", "http://www.ubio.org/browser/details.php?namebankID=109086"), //
		new NonRegressionRequest("Homo", "WFrance:* {{uBIO|109085|''Homo''  Linnaeus, 1758|consulté le=10 mars 2012 }}", "http://www.ubio.org/browser/details.php?namebankID=109085"), //
		new NonRegressionRequest("Christophe christophe", null, null) //
		};
	}

	@SuppressWarnings("resource")
	@Override
	void doRequest(final String taxonStr) {
		// Spaces become '+' so that a two-word name stays a single query parameter value.
		final String cleanedTaxon = taxonStr.replaceAll(" ", "+");
		final String url = "http://www.ubio.org/webservices/service.php?function=namebank_search&searchName=" + cleanedTaxon //
				+ "&sci=1&vern=0&keyCode=YOUR_UBIO_KEYCODE";

		// A null response ends the lookup; the flags and sizes are passed through to doHTTPRequest
		// unchanged.
		final String response = doHTTPRequest(url, "GET", null, null, false, 50, null, true, "UTF-8");
		if (response == null)
			return;

		Element resultsElement = WikiUtils.parseXmlToDocumentElement(response, null);
		if (resultsElement == null)
			return;

		final TaxonList taxonList = analyseResults(resultsElement);
		if (taxonList == null)
			return;

		Taxon bestTaxon = null;
		// The loop does not break, so when several results share the exact name, the last one
		// wins.
		for (Taxon taxon : taxonList) {
			if (taxon.getName().equals(taxonStr)) {
				bestTaxon = taxon;
			}
		}
		// No exact name match among the results
		if (bestTaxon == null)
			return;

		// For Homo, this produces "{{uBIO|109085|''Homo''  Linnaeus, 1758|…}}", with the namebank
		// ID, the italic name and the author text.
		displayFinalResult(//
				"* {{uBIO|" + bestTaxon.getDataString(Taxon.DATA_KEY.ID) + "|''" + bestTaxon.getName() + "''" + bestTaxon.getAuthorPrefixedBySpaces()//
						+ consultele() + " }}", //
				true);
		displayFinalURL("http://www.ubio.org/browser/details.php?namebankID=" + bestTaxon.getDataString(Taxon.DATA_KEY.ID));
	}

	/**
	 * Returns null when the response has no scientificNames element, which doRequest treats as no
	 * result.
	 */
	TaxonList analyseResults(Element resultsElement) {
		Element scientificNamesElement = WikiUtils.findSubElementByName(resultsElement, "scientificNames");
		if (scientificNamesElement == null)
			return null;
		return analyseScientificNames(scientificNamesElement);
	}

	/**
	 * The list is created lazily, so null rather than an empty list means no usable value element.
	 */
	TaxonList analyseScientificNames(Element scientificNamesElement) {
		TaxonList taxonList = null;
		for (Element valueElement : WikiUtils.findSubElementsByName(scientificNamesElement, "value")) {
			Taxon taxon = analyseValue(valueElement);
			if (taxon == null)
				continue;
			if (taxonList == null) {
				taxonList = new TaxonList();
			}
			taxonList.add(taxon);
		}
		return taxonList;
	}

	/**
	 * Child tags are matched ignoring case, and a repeated tag overwrites the earlier value.
	 */
	Taxon analyseValue(Element valueElement) {
		String namebankID = null;
		String nameString = null;
		String fullNameString = null;
		String rankID = null;
		String rankName = null;
		for (Element subElement : WikiUtils.getSubElements(valueElement)) {
			if (subElement.getNodeName().equalsIgnoreCase("namebankID")) {
				namebankID = subElement.getTextContent().trim();
				continue;
			}
			if (subElement.getNodeName().equalsIgnoreCase("nameString")) {
				nameString = subElement.getTextContent().trim();
				continue;
			}
			if (subElement.getNodeName().equalsIgnoreCase("fullNameString")) {
				fullNameString = subElement.getTextContent().trim();
				continue;
			}
			if (subElement.getNodeName().equalsIgnoreCase("rankID")) {
				rankID = subElement.getTextContent().trim();
				continue;
			}
			if (subElement.getNodeName().equalsIgnoreCase("rankName")) {
				rankName = subElement.getTextContent().trim();
				continue;
			}
		}

		// Entries without an ID or a name are dropped, since the output needs both.
		if (namebankID == null)
			return null;
		if (nameString == null)
			return null;

		TaxonRank taxonRank = null;
		// The rank name "trinomial" maps directly to Subspecies, and any other name goes through
		// the ITIS rank lookup; an unmapped rank drops the entry.
		if (rankName.equalsIgnoreCase("trinomial")) {
			taxonRank = TaxonRank.Subspecies;
		} else {
			taxonRank = TaxonRank.fromITISRank(rankName, null);
		}

		if (taxonRank == null)
			return null;

		// Decoding happens after the rank check, and both strings must be decoded before
		// extractAuthor compares them.
		nameString = decode(nameString);
		fullNameString = decode(fullNameString);

		final String author = extractAuthor(nameString, fullNameString);
		Taxon taxon = new Taxon(nameString, //
				author, //
				taxonRank);

		taxon.setData(Taxon.DATA_KEY.ID, namebankID);
		return taxon;
	}

	/**
	 * Decodes only when every byte is in the Base64 alphabet, and reads the result as ISO-8859-1;
	 * on an encoding exception the input is returned unchanged.
	 */
	String decode(String string) {
		byte[] fullNameStringByte = string.getBytes();
		if (Base64.isArrayByteBase64(fullNameStringByte)) {
			try {
				string = new String(Base64.decodeBase64(fullNameStringByte), "ISO-8859-1");
			} catch (UnsupportedEncodingException e) {
			}
		}
		return string;
	}

	/**
	 * Remove the tokens of the name from the fullNameString, what remains is the author
	 * 
	 * @param nameString
	 * @param fullNameString
	 * @return author
	 */
	static String extractAuthor(final String nameString, //
			String fullNameString) {
		// Equal lengths are taken to mean that there is no author part.
		if (fullNameString.length() == nameString.length())
			return "";

		if (fullNameString.startsWith(nameString)) {
			return fullNameString.substring(nameString.length()).trim();
		}

		// Each name token is searched as a substring, and everything up to its end is cut away.
		// For "Homo (Sinanthropus) erectus yuanmouensis Linnaeus 1712", the cuts leave "Linnaeus
		// 1712". A missing token gives "".
		StringTokenizer st = new StringTokenizer(nameString, " ");
		while (st.hasMoreTokens()) {
			String token = st.nextToken().trim();
			int pos = fullNameString.indexOf(token);
			if (pos < 0) {
				return "";
			}

			fullNameString = fullNameString.substring(pos + token.length()).trim();
		}

		return fullNameString;
	}

	/**
	 * Checks both paths of extractAuthor, the plain prefix and a subgenus inserted between tokens,
	 * then prints a confirmation.
	 */
	public static void autoTest() {
		WikiUtils.assertEquals(extractAuthor("Homo erectus yuanmouensis", "Homo erectus yuanmouensis Linnaeus 1712"), "Linnaeus 1712");
		WikiUtils.assertEquals(extractAuthor("Homo erectus yuanmouensis", "Homo (Sinanthropus) erectus yuanmouensis Linnaeus 1712"), "Linnaeus 1712");
		System.out.println("SiteThreadUBIO JUnit OK");
	}

	public Object clone() throws CloneNotSupportedException {
		SiteThread siteThread = new SiteThreadUBIO();
		siteThread.copyToClone(this);
		return siteThread;
	}

	// Singleton
	private static SiteThread mainInstance_ = new SiteThreadUBIO();

	public static SiteThread getMainInstance() {
		return mainInstance_;
	}
}
