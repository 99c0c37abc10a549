/*
 * Finds the Brainmuseum page for a mammal species by scanning one list page, which is downloaded
 * once and shared by all instances. doRequest fills that cache if needed, then walks each <font>
 * block in order and stops at the first that shows the taxon parenthesised in italics. From that
 * block's link it derives a group folder and a species folder. These become both the final URL and
 * the wiki citation.
 */
package fr.valmedor;

public class SiteThreadBrainmuseum
extends SiteThread
{
	/**
	 * A static cache of the list page, shared by every instance and clone. It is also the lock
	 * that guards filling it.
	 */
	private static StringBuilder page_ = new StringBuilder();
	private static final String fontPrefix = "<font ";
	private static final String fontPostfix = "</font>";

	private SiteThreadBrainmuseum()
	{
		super("Brainmuseum");
	}

	@Override
	@SuppressWarnings("unused")
	NonRegressionRequest [] getNonRegressionRequests()
	{
		return new NonRegressionRequest []
		{
			new NonRegressionRequest
			(
				"Panthera tigris",
				"WFrance:* {{Brainmuseum|carnivora|tiger|''Panthera tigris''|consulté le=10 mars 2012 }}",
				"http://brainmuseum.org/Specimens/carnivora/tiger/index.html"
			),
			new NonRegressionRequest
			(
				"Gorilla gorilla",
				"WFrance:* {{Brainmuseum|primates|gorilla|''Gorilla gorilla''|consulté le=10 mars 2012 }}",
				"http://brainmuseum.org/Specimens/primates/gorilla/index.html"
			),
			new NonRegressionRequest
			(
				"Zyxwvut zyxwvut",
				null,
				null
      ),
		};
	}

	@Override
	String getDescription()
	{
		return "Mammal species";
	}
	
	@Override
	boolean shouldBeStarted()
	{
		assert getRequest().getOptions().isWikiSiteActivated(Options.WikiSite.wikiFrance);
		if ((getSearchedRank() != null) && (getSearchedRank() != Rank.Species)) { return false; }
		if ((getSearchedType() != null) && (getSearchedType() != TYPE.MAMMAL)) { return false; }
    // Only names containing a space, i.e. binomials, are looked up.
    return getSearchedTaxon().indexOf(" ") >= 0;
	}

	@Override
	void doRequest(String taxon)
	{
		if (! fillPageIfNeeded()) { return; }
		throwRequestCancelledExceptionIfNeeded();
		// The four variants cover different placements of the italic tags around the parenthesised
		// name, e.g. "<i>(Panthera tigris)</i>" or "(<i>Panthera tigris</i>)".
		String searchedString1 = "<i>(" + taxon + ")</i>";
		String searchedString2 = "(<i>" + taxon + ")</i>";
		String searchedString3 = "(<i>" + taxon + "</i>)";
		String searchedString4 = "<i>(" + taxon + "</i>)";
		StringBuilder font = new StringBuilder();
		StringBuilder url = new StringBuilder();
		// This first call only confirms that the page holds at least one font block. The loop
		// below restarts from position 0.
		int pos = extract
    (
      page_,
      0,
      fontPrefix, EXTRACT.WITHOUT,
      fontPostfix, EXTRACT.WITHOUT,
      font
    );
		if (pos < 0) { displayFinalError("returned response without <font ...</font>"); return; }
		pos = 0;
		while (pos >= 0)
		{
			pos = extract
      (
        page_,
        pos,
        fontPrefix, EXTRACT.WITHOUT,
        fontPostfix, EXTRACT.WITHOUT,
        font
      );
			// Running out of font blocks means the taxon is not in the list.
			if (pos < 0) { displayFinalError("Found nothing"); return; }
			if ((font.indexOf(searchedString1) < 0) &&
					(font.indexOf(searchedString2) < 0) &&
					(font.indexOf(searchedString3) < 0) &&
					(font.indexOf(searchedString4) < 0)
				 ) { continue; }
			int pos2 = extract
      (
        font,
        0,
        "<a href=\"", EXTRACT.WITHOUT,
        "\">", EXTRACT.WITHOUT,
        url
      );
			if (pos2 < 0) { displayTempError("returned response without <font ...</font>"); continue; }
			// Example: a link "carnivora/tiger/index.html" is cut to "carnivora/tiger", giving
			// group "carnivora" and species "tiger".
			String urlStr = url.toString().trim();
			pos2 = urlStr.indexOf("/index.html");
			if (pos2 < 0) { displayFinalError("Strange url: " + url); return; }
			urlStr = urlStr.substring(0, pos2);
			pos2 = urlStr.indexOf("/");
			if (pos2 < 0) { displayFinalError("Strange url: " + url); return; }
			String group = urlStr.substring(0, pos2);
			String species = urlStr.substring(pos2 + 1);
			displayFinalURL ("http://brainmuseum.org/Specimens/" + group + "/" + species + "/index.html");
			displayFinalResult
      (
        "* {{Brainmuseum|" + group + "|" + species + "|''" + taxon + "''" + consultele() + " }}",
        true
      );
			return;
		}
	}
	
	@Override
	public Object	clone()
	throws CloneNotSupportedException
	{
  	SiteThread siteThread = new SiteThreadBrainmuseum();
		siteThread.copyToClone(this);
		return siteThread;
	}
		
	private static SiteThread mainInstance_ = new SiteThreadBrainmuseum();
	public static SiteThread getMainInstance() { return mainInstance_; }
	
	/**
	 * Downloads the list only while the cache is empty. Holding the lock makes concurrent threads
	 * wait for a single download instead of each fetching it. On a failed request it returns false
	 * and leaves the cache empty, so a later call tries again.
	 */
	boolean fillPageIfNeeded()
	{
		synchronized(page_)
		{
			if (page_.length() > 0) return true;
			String url = "http://neurosciencelibrary.org/Specimens/linearlist.html";
			String response =
				doHTTPRequest(url, "GET", null, null, true, 50, "page", true, "UTF-8");
			if (response == null) { return false; }
			page_.append(response);
			return true;
		}

	}
};
