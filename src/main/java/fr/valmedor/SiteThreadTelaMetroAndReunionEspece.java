/*
 * Looks up a plant species in one of two Tela Botanica flora databases, metropolitan or Réunion,
 * and builds a wiki template line for it. doRequest first calls a name-completion service whose
 * response holds two quoted arrays, names then ids, paired by position. It keeps the first name
 * compatible with the searched taxon and then fetches that taxon's page to read the author from
 * its title. If the second fetch fails or the title does not fit, it still emits the template
 * without an author. One static prototype per site is never run directly; clone builds a fresh
 * thread for the same site and copies the prototype's state into it.
 */
package fr.valmedor;

import java.net.HttpURLConnection;
import java.util.StringTokenizer;

/**
 * TelaMetro and TelaReunion species.
 */
public class SiteThreadTelaMetroAndReunionEspece extends SiteThread
{
    /**
     * Each array in the completion response is the text after this prefix up to the first
     * following ")", taken without either delimiter.
     */
    static final String listPrefix_ = ", new Array(";
    static final String listPostfix_ = ")";

    static final String titleBegin_ = "<title>";
    static final String titleEnd_ = "</title>";

    static final String liBegin_ = "<li>";
    static final String liEnd_ = "</li>";

    static final String spanGenusBegin_ = "<span class=\"nl_g\">";
    static final String spanFamilyBegin_ = "span class=\"nl_supra_generique\">";
    static final String spanAuthorBegin_ = "<span class=\"nl_auteur\">";
    static final String spanEnd_ = "</span>";

    // ======================================================================
    // Constructors
    // ======================================================================

    public enum SITE
    {
        TelaMetro,
        TelaReunion
    };

    /**
     * Selects the database code, both URLs and the template for every request; the only way a
     * clone keeps it is through the constructor in clone.
     */
    private final SITE site_;

    /**
     * Create the thread for the given site.
     */
    private SiteThreadTelaMetroAndReunionEspece(
        SITE site)
    {
        // The thread name given to the super constructor depends on the site, so the two
        // prototypes can be told apart.
        super(site == SITE.TelaMetro ? "TelaMetro espece" : "TelaReunion espece");
        site_ = site;
    }

    // ======================================================================
    // Methods
    // ======================================================================

    /**
     * {@inheritDoc}
     */
    @Override
    String getDescription()
    {
        return "Plant species";
    }

    /**
     * Return whether this thread should be started.
     * @return whether this thread should be started.
     */
    @Override
    boolean shouldBeStarted()
    {
        assert getRequest().getOptions().isWikiSiteActivated(Options.WikiSite.wikiFrance);
        // A null rank or type means it has not been deduced yet, so these checks only reject a
        // search whose deduced rank or type contradicts a plant species.
        if (getSearchedRank() != null && getSearchedRank() != SiteThread.Rank.Species)
        {
            // If the rank has already been deduced and does not match.
            return false;
        }
        if (getSearchedType() != null && getSearchedType() != SiteThread.TYPE.PLANT)
        {
            // If the type has already been deduced and does not match.
            return false;
        }
        // A space in the name is taken as the sign of a species: "Vitis vinifera" passes, "Vitis"
        // does not.
        return getSearchedTaxon().indexOf(" ") >= 0;        // Only for species.
    }

    /**
     * Return whether this object is used for a TelaMetro plant.
     * @return whether this object is used for a TelaMetro plant.
     */
    boolean isTelaMetro()
    {
        return site_ == SITE.TelaMetro;
    }

    String getTemplate()
    {
        // Opening of the result line; callers append the id, the italic name, an optional author,
        // consultele() and " }}".
        return isTelaMetro() ? "* {{Tela-métro|" : "* {{Tela-réunion|";
    }

    @Override
    NonRegressionRequest[] getNonRegressionRequests()
    {
        // Each entry picks its metropolitan or Réunion variant from the site, so both prototypes
        // get four checks; the last one expects no result and no URL.
        return new NonRegressionRequest[] {
            isTelaMetro() ?
                new NonRegressionRequest("Vitis vinifera",
                    "WFrance:* {{Tela-métro|72795|''Vitis vinifera''  L.|"
                    + "consulté le=10 mars 2012 }}",
                    "http://www.tela-botanica.org/eflore/BDNFF/4.02/nn/72795")
                :
                new NonRegressionRequest("Vangueria madagascariensis",
                    "WFrance:* {{Tela-réunion|7191|''Vangueria madagascariensis''  J.F. Gmel.|"
                    + "consulté le=10 mars 2012 }}",
                    "http://www.tela-botanica.org/eflore/BDNFM/2006.01/nn/7191"),
            isTelaMetro() ?
                new NonRegressionRequest("Artemisia absinthium",
                    "WFrance:* {{Tela-métro|6753|''Artemisia absinthium''  L.|"
                    + "consulté le=10 mars 2012 }}",
                    "http://www.tela-botanica.org/eflore/BDNFF/4.02/nn/6753")
                :
                new NonRegressionRequest("Ficus elastica",
                    "WFrance:* {{Tela-réunion|3038|''Ficus elastica''  Roxb. ex Hornem.|"
                    + "consulté le=10 mars 2012 }}",
                    "http://www.tela-botanica.org/eflore/BDNFM/2006.01/nn/3038"),
            isTelaMetro() ?
                new NonRegressionRequest("Dactylorhiza maculata maculata",
                    "WFrance:* {{Tela-métro|21409|''Dactylorhiza maculata subsp. maculata''|"
                    + "consulté le=10 mars 2012 }}",
                    "http://www.tela-botanica.org/eflore/BDNFF/4.02/nn/21409")
                :
                new NonRegressionRequest("Passiflora tripartita mollissima",
                    "WFrance:* {{Tela-réunion|8570|''Passiflora tripartita var. mollissima''  (Kunth) Holm|"
                    + "consulté le=10 mars 2012 }}",
                    "http://www.tela-botanica.org/eflore/BDNFM/2006.01/nn/8570"),
            // Now non existing pages.
            isTelaMetro() ?
                new NonRegressionRequest("Artemisia Christophe", null, null)
                :
                new NonRegressionRequest("Ficus Christophe", null, null)
                };
    }

    /**
     * {@inheritDoc}
     */
    @Override
    void doRequest(String searchedTaxonStr)
    {
        String response;
        String url;
        try
        {
            // The database code in the path is "25" for metropolitan and "29" for Réunion. Only
            // spaces are escaped, so "Vitis vinifera" becomes ".../25/Vitis%20vinifera".
            url = "http://www.tela-botanica.org/client/eflore_chatin/services/completion_nom_latin/"
                + (isTelaMetro() ? "25" : "29") + "/" + searchedTaxonStr.replaceAll(" ", "%20");
            HTTPClient httpClient = getHTTPClient(url);
            httpClient.connect("GET", null);

            int errorCode = httpClient.getResponseCode();
            // Any status other than 200 ends the request with a final error before any parsing.
            if (HttpURLConnection.HTTP_OK != errorCode)
            {
                displayFinalError("returned errorCode " + errorCode + " on " + url);
                return;
            }

            StringBuilder responseBuilder = new StringBuilder(50 * 1024);
            httpClient.displayResponse("1", responseBuilder, "ISO-8859-1");
            response = responseBuilder.toString();
        }
        catch (Exception e)
        {
            e.printStackTrace();
            displayFinalError(e.getMessage());
            return;
        }
        displayTempStatus("Received page 1");

        StringBuilder list1Buf = new StringBuilder();
        // The first array holds the names; if it is missing the method returns without any final
        // display.
        int pos = extract(response, 0,
            listPrefix_, SiteThread.EXTRACT.WITHOUT,
            listPostfix_, SiteThread.EXTRACT.WITHOUT,
            list1Buf);
        if (pos < 0)
        {
            return;
        }
        StringBuilder list2Buf = new StringBuilder();
        // Searching from the position returned by the first extraction makes this find the next
        // array, the ids, rather than the same one again.
        pos = extract(response, pos,
            listPrefix_, SiteThread.EXTRACT.WITHOUT,
            listPostfix_, SiteThread.EXTRACT.WITHOUT,
            list2Buf);
        if (pos < 0)
        {
            return;
        }
        displayTempStatus("list1=" + list1Buf);
        displayTempStatus("list2=" + list2Buf);
        // list1 might start and end with '"'.
        String list1 = list1Buf.toString();
        // Only one outer quote is stripped at each end; the inner separators stay as "," between
        // items.
        if (list1.startsWith("\""))
            list1 = list1.substring(1);
        if (list1.endsWith("\""))
            list1 = list1.substring(0, list1.length() - 1);
        // list2 might start and end with '"'.
        String list2 = list2Buf.toString();
        if (list2.startsWith("\""))
            list2 = list2.substring(1);
        if (list2.endsWith("\""))
            list2 = list2.substring(0, list2.length() - 1);

        // An empty name list is a final error.
        if (list1.length() == 0)
        {
            displayFinalError("first list is empty");
            return;
        }
        // An id list made only of separators, for example "," ",", counts as empty; this is
        // reported as a temporary error, not a final one.
        if (list2.replaceAll("\",\"", "").length() == 0)
        {
            // The list of ids might be empty although names were found.
            displayTempError("second list is empty");
            return;
        }
        // StringTokenizer treats every character of the delimiter string as a separator, here '"'
        // and ',', and skips empty tokens. So the text Vitis vinifera","Vitis riparia yields
        // "Vitis vinifera" and "Vitis riparia".
        StringTokenizer st1 = new StringTokenizer(list1, "\",\"");
        StringTokenizer st2 = new StringTokenizer(list2, "\",\"");
        // Names and ids are paired by position, so their counts must be equal.
        if (st1.countTokens() != st2.countTokens())
        {
            displayFinalError("different tokenCount: " + st1.countTokens() + " and " +
                st2.countTokens());
            return;
        }
        String foundTaxonId = null;
        String foundTaxonName = null;
        // Keep the first found taxon whose name is compatible with the searched taxon.
        while (st1.hasMoreTokens())
        {
            foundTaxonName = st1.nextToken();
            foundTaxonId = st2.nextToken();
            if (WikiUtils.taxonNameAreCompatible(searchedTaxonStr, foundTaxonName))
            {
                // url is reused here and becomes the page fetched in the second request.
                if (isTelaMetro())
                    url = "http://www.tela-botanica.org/eflore/BDNFF/4.02/nn/" + foundTaxonId;
                else
                    url = "http://www.tela-botanica.org/eflore/BDNFM/2006.01/nn/" + foundTaxonId;
                displayFinalURL(url);
                break;
            }
            // Reset after each non-matching pair, so a null after the loop means no name was
            // compatible; a match leaves the loop through break with the id set.
            foundTaxonId = null;
        }
        if (foundTaxonId == null)
        {
            displayFinalError("Could not find taxon in list");
            return;
        }

        // Now, read the corresponding HTML page.
        try
        {
            HTTPClient httpClient = getHTTPClient(url);
            httpClient.connect("GET", null, null);

            int errorCode = httpClient.getResponseCode();
            if (HttpURLConnection.HTTP_OK != errorCode)
            {
                // The id and name from the list are enough for a result, so a failed page fetch
                // still ends with a template line, just without an author.
                displayTempError("returned errorCode " + errorCode + " on " + url);
                displayFinalResult(getTemplate() + foundTaxonId + "|''" + foundTaxonName + "''" + consultele() + " }}", true);
                return;
            }
            StringBuilder responseBuilder = new StringBuilder(50 * 1024);
            httpClient.displayResponse("2", responseBuilder, "ISO-8859-1");
            response = responseBuilder.toString();
        }
        catch (Exception e)
        {
            e.printStackTrace();
            displayTempError(e.getMessage());
            displayFinalResult(getTemplate() + foundTaxonId + "|''" + foundTaxonName + "''" + consultele() + " }}", true);
            return;
        }
        String title = null;
        // On the metropolitan site the name and author are read from the nomenclature span up to
        // the family span, with HTML removed. On Réunion they come from the page's <title>
        // element.
        if (isTelaMetro())
        {
            StringBuilder titleBuf = new StringBuilder();
            pos = extract(response, 0,
                "<span class=\"nomenclature\">", SiteThread.EXTRACT.WITHOUT,
                "<span class=\"famille nomenclature\"", SiteThread.EXTRACT.WITHOUT,
                titleBuf);
            if (pos < 0)
            {
                displayFinalError("returned response without <title>...</title>");
                return;
            }
            title = cleanStringFromHTML(titleBuf);
        }
        else
        {
            StringBuilder titleBuf = new StringBuilder();
            pos = extract(response, 0,
                titleBegin_, SiteThread.EXTRACT.WITHOUT,
                titleEnd_, SiteThread.EXTRACT.WITHOUT,
                titleBuf);
            if (pos < 0)
            {
                displayFinalError("returned response without <title>...</title>");
                return;
            }
            title = titleBuf.toString();
        }
        // Keep only the part of the title before the first '-'.
        pos = title.indexOf("-");
        if (pos > 0)
            title = title.substring(0, pos);
        title = title.trim();
        if (title.length() > 0)
        {
            // The title begins with the taxon name, followed by the author.
            if (StringUtils.startsWithIgnoreCase(title, foundTaxonName, 0))
            {
                String author = title.substring(foundTaxonName.length()).trim();
                if (author.length() > 0)
                    author = "  " + author;
                displayFinalResult(getTemplate() + foundTaxonId + "|''" + foundTaxonName + "''" + author + consultele() + " }}", true);
                return;
            }
            // Otherwise, try with the searched taxon.
            if (StringUtils.startsWithIgnoreCase(title, searchedTaxonStr, 0))
            {
                String author = title.substring(searchedTaxonStr.length()).trim();
                if (author.length() > 0)
                    author = "  " + author;
                displayFinalResult(getTemplate() + foundTaxonId + "|''" + searchedTaxonStr + "''" + author + consultele() + " }}", true);
                return;
            }
            // When the title starts with neither name, this temporary error is shown and the code
            // falls through to the result without an author.
            displayTempError("title does not begin with taxon '" + foundTaxonName + "' nor with '" +
                searchedTaxonStr + "': " + title);
        }
        // Default result, without author.
        displayFinalResult(getTemplate() + foundTaxonId + "|''" + foundTaxonName + "''" + consultele() + " }}", true);
    }

    // ======================================================================
    // Clone related methods (the "main" taxon is cloned each time a new
    // taxon is searched).
    // ======================================================================

    /**
     * Make a clone of the current object and return it.<br/>
     * This clone will probably be used for a new request.
     * <br/>
     * Subbclasss should call {@link SiteThread#copyToClone(SiteThread)}
     *
     * @return a clone of this thread.
     */
    @Override
    public Object clone() throws CloneNotSupportedException
    {
        // A new instance for the same site, filled from this prototype by copyToClone.
        SiteThread siteThread = new SiteThreadTelaMetroAndReunionEspece(site_);
        siteThread.copyToClone(this);
        return siteThread;
    }

    // ======================================================================
    // Static main class (never directly used; used for clone).
    // ======================================================================

    private static SiteThread mainInstanceTelaMetro_ = new SiteThreadTelaMetroAndReunionEspece(SITE.TelaMetro);

    /**
     * Returns the metropolitan prototype, created once when the class is initialized.
     */
    public static SiteThread getMainInstanceTelaMetro()
    {
        return mainInstanceTelaMetro_;
    }

    private static SiteThread mainInstanceTelaReunion_ = new SiteThreadTelaMetroAndReunionEspece(SITE.TelaReunion);

    /**
     * Returns the Réunion prototype, created once when the class is initialized.
     */
    public static SiteThread getMainInstanceTelaReunion()
    {
        return mainInstanceTelaReunion_;
    }

}
