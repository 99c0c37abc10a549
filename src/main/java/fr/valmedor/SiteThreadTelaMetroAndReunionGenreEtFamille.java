/*
 * Looks up a plant genus or family in one of two Tela Botanica flora databases, metropolitan or
 * Réunion, and builds a wiki template line holding its id and name. doRequest posts the site's
 * name-search form, then first reads the response as a list of choices and, only if no item
 * matches, as a single taxon page. Each path emits the final URL and the template line, without an
 * author. If neither path finds the taxon, the request ends with no final display. One static
 * prototype per site is cloned into the thread used for each search.
 */
package fr.valmedor;

import java.net.HttpURLConnection;
import java.util.Properties;

/**
 * TelaMetro and TelaReunion genera and families.
 */
public class SiteThreadTelaMetroAndReunionGenreEtFamille extends SiteThread
{
    /**
     * Markers for the choice-list items and the genus, family and author spans inside each item.
     */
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
     * Selects the form page, the database code, the link prefixes and the template.
     */
    private final SITE site_;

    /**
     * Create the thread for the given site.
     */
    private SiteThreadTelaMetroAndReunionGenreEtFamille(
        SITE site)
    {
        super(site == SITE.TelaMetro ? "TelaMetro genre+famille" : "TelaReunion genre+famille");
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
        return "Plant genus & family";
    }

    /**
     * Return whether this thread should be started.
     * @return whether this thread should be started.
     */
    @Override
    boolean shouldBeStarted()
    {
        assert getRequest().getOptions().isWikiSiteActivated(Options.WikiSite.wikiFrance);
        // Only a rank still undeduced (null), Family or Genus lets the thread run.
        if (getSearchedRank() != null &&
            getSearchedRank() != SiteThread.Rank.Family &&
            getSearchedRank() != SiteThread.Rank.Genus)
        {
            // If the rank has already been deduced and does not match.
            return false;
        }
        if (getSearchedType() != null && getSearchedType() != SiteThread.TYPE.PLANT)
        {
            // If the type has already been deduced and does not match.
            return false;
        }
        // A single word not ending in "formes" passes: "Vitaceae" does, "Vitis vinifera" does not.
        return getSearchedTaxon().indexOf(" ") < 0 &&       // not for species
            !getSearchedTaxon().endsWith("formes");         // ignore names ending with "formes"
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
        return isTelaMetro() ? "* {{Tela-métro|" : "* {{Tela-réunion|";
    }

    /**
     * Prefix of the item links in a list of choices; the id follows it.
     */
    String getUrlPrefix()
    {
        return isTelaMetro() ?
            "http://www.tela-botanica.org/eflore/BDNFF/4.02/nn/" :
            "http://www.tela-botanica.org/eflore/BDNFM/2006.01/nn/";
    }

    /**
     * Return the URL prefix used by the links of a final page.
     * @return the URL prefix used by the links of a final page.
     */
    String getUrlPrefixRecent()
    {
        // Prefix of the external link on a single taxon page; it differs from getUrlPrefix only
        // for the metropolitan site.
        return isTelaMetro() ?
            "http://www.tela-botanica.org/bdtfx-nn-" :
            "http://www.tela-botanica.org/eflore/BDNFM/2006.01/nn/";
    }

    @Override
    NonRegressionRequest[] getNonRegressionRequests()
    {
        // The expected URL shows which parsing path produced each result. On the metropolitan
        // site, bdtfx-nn- comes from a taxon page and BDNFF from a list of choices.
        return new NonRegressionRequest[] {
            isTelaMetro() ?
                new NonRegressionRequest("Vitaceae",
                    "WFrance:* {{Tela-métro|100027|''Vitaceae''|"
                    + "consulté le=10 mars 2012 }}",
                    "http://www.tela-botanica.org/bdtfx-nn-100027")
                :
                new NonRegressionRequest("Vitaceae",
                    "WFrance:* {{Tela-réunion|100082|''Vitaceae''|"
                    + "consulté le=10 mars 2012 }}",
                    "http://www.tela-botanica.org/eflore/BDNFM/2006.01/nn/100082"),
            isTelaMetro() ?
                new NonRegressionRequest("Asteraceae",
                    "WFrance:* {{Tela-métro|100213|''Asteraceae''|"
                    + "consulté le=10 mars 2012 }}",
                    "http://www.tela-botanica.org/bdtfx-nn-100213")
                :
                new NonRegressionRequest("Asteraceae",
                    "WFrance:* {{Tela-réunion|100017|''Asteraceae''|"
                    + "consulté le=10 mars 2012 }}",
                    "http://www.tela-botanica.org/eflore/BDNFM/2006.01/nn/100017"),
            isTelaMetro() ?
                new NonRegressionRequest("Vitis",
                    "WFrance:* {{Tela-métro|103311|''Vitis''|"
                    + "consulté le=10 mars 2012 }}",
                    "http://www.tela-botanica.org/eflore/BDNFF/4.02/nn/103311")
                :
                new NonRegressionRequest("Vitis",
                    "WFrance:* {{Tela-réunion|7296|''Vitis''|"
                    + "consulté le=10 mars 2012 }}",
                    "http://www.tela-botanica.org/eflore/BDNFM/2006.01/nn/7296"),
            isTelaMetro() ?
                new NonRegressionRequest("Artemisia",
                    "WFrance:* {{Tela-métro|104320|''Artemisia''|"
                    + "consulté le=10 mars 2012 }}",
                    "http://www.tela-botanica.org/eflore/BDNFF/4.02/nn/104320")
                :
                new NonRegressionRequest("Artemisia",
                    "WFrance:* {{Tela-réunion|640|''Artemisia''|"
                    + "consulté le=10 mars 2012 }}",
                    "http://www.tela-botanica.org/eflore/BDNFM/2006.01/nn/640"),
            // Now non existing pages.
            isTelaMetro() ?
                new NonRegressionRequest("Christophe", null, null)
                :
                new NonRegressionRequest("Christophe", null, null)
                };
    }

    /**
     * {@inheritDoc}
     */
    @Override
    void doRequest(String taxon)
    {
        String response;
        try
        {
            // The form action is in the query string; the searched name and options go in the POST
            // body built below.
            String url =
                (isTelaMetro() ? "http://www.tela-botanica.org/page:bdnff" : "http://www.tela-botanica.org/page:bdnfm") +
                "?module=recherche" +
                "&action=recherche_nom";
            Properties properties = new Properties();
            // Only spaces are escaped. The database code is "25" for metropolitan and "29" for
            // Réunion, as in the species lookup.
            String data = "eflore_nom=" + taxon.replaceAll(" ", "%20") +
                "&eflore_referenciel=" + (isTelaMetro() ? "25" : "29") +
                "&eflore_type_nom=nom_scientifique";
            HTTPClient httpClient = getHTTPClient(url);
            httpClient.connect("POST", data, properties);

            int errorCode = httpClient.getResponseCode();
            // Any status other than 200 is a final error.
            if (HttpURLConnection.HTTP_OK != errorCode)
            {
                displayFinalError("returned errorCode " + errorCode + " on " + url);
                return;
            }

            StringBuilder responseBuilder = new StringBuilder(50 * 1024);
            httpClient.displayResponse(null, responseBuilder, "ISO-8859-1");
            response = responseBuilder.toString();
        }
        catch (Exception e)
        {
            e.printStackTrace();
            displayFinalError(e.getMessage());
            return;
        }
        finally
        {
            // Runs on every exit from the try block: success, a bad status and an exception.
            closeHTTPClient();
        }
        displayTempStatus("Received page");
        // The list of choices is tried first; the taxon page is parsed only when no list item
        // matched.
        if (extractFromAListOfChoices(response, taxon))
            return;
        extractFromAFinalPage(response, taxon);
    }

    private boolean extractFromAFinalPage(String response, String taxon)
    {
        StringBuilder idBuf = new StringBuilder();
        int pos = extract(response, 0,
            "<a class=\"lien_externe\" href=\"" + getUrlPrefixRecent(), SiteThread.EXTRACT.WITHOUT,
            "\"", SiteThread.EXTRACT.WITHOUT,
            idBuf);
        if (pos < 0)
            return false;
        displayFinalURL(getUrlPrefixRecent() + idBuf);
        displayFinalResult(getTemplate() + idBuf + "|''" + taxon + "''" +
            consultele() + " }}", true);
        return true;
    }

    /**
     * Walks the <li> items in order and stops at the first one whose genus or family name equals
     * the searched taxon and whose link carries an id. Returns false once no further item is
     * found.
     */
    private boolean extractFromAListOfChoices(String response, String taxon)
    {
        int pos = 0;
        StringBuilder liBuf = new StringBuilder();
        StringBuilder taxonBuf = new StringBuilder();
        StringBuilder authorBuf = new StringBuilder();
        StringBuilder idBuf = new StringBuilder();
        while (pos >= 0)
        {
            // Each search resumes from the position after the previous item; a negative result
            // means no item is left.
            pos = extract(response, pos,
                liBegin_, SiteThread.EXTRACT.WITHOUT,
                liEnd_, SiteThread.EXTRACT.WITHOUT,
                liBuf);
            if (pos < 0)
            {
                return false;
            }
            // Items holding a species span are skipped, since this thread only handles genera and
            // families.
            if (liBuf.indexOf("<span class=\"nl_sp\">") >= 0)
            {
                // Species.
                displayTempError("li for species");
                continue;
            }
            int pos2 = extract(liBuf, 0,
                spanGenusBegin_, SiteThread.EXTRACT.WITHOUT,
                spanEnd_, SiteThread.EXTRACT.WITHOUT,
                taxonBuf);
            // When there is no genus span, the family span is tried instead.
            if (pos2 < 0)
                pos2 = extract(liBuf, 0,
                    spanFamilyBegin_, SiteThread.EXTRACT.WITHOUT,
                    spanEnd_, SiteThread.EXTRACT.WITHOUT,
                    taxonBuf);
            if (pos2 < 0)
                continue;
            // The whole name must match, ignoring case: "vitis" matches "Vitis", but "Vit" does
            // not.
            if (!taxonBuf.toString().equalsIgnoreCase(taxon))
                continue;
            pos2 = extract(liBuf, 0,
                spanAuthorBegin_, SiteThread.EXTRACT.WITHOUT,
                spanEnd_, SiteThread.EXTRACT.WITHOUT,
                authorBuf);

            // The id runs from the link prefix to the closing "\">", so a link ending in
            // ".../nn/103311\">" gives "103311".
            pos2 = extract(liBuf, 0,
                getUrlPrefix(), SiteThread.EXTRACT.WITHOUT,
                "\">", SiteThread.EXTRACT.WITHOUT,
                idBuf);
            // An item without such a link is passed over, and the next item is tried.
            if (pos2 < 0)
                continue;
            displayFinalURL(getUrlPrefix() + idBuf);
            // The result writes the searched name, not the spelling found in the list.
            displayFinalResult(getTemplate() + idBuf + "|''" + taxon + "''" +
                consultele() + " }}", true);
            return true;
        }
        return false;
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
        SiteThread siteThread = new SiteThreadTelaMetroAndReunionGenreEtFamille(site_);
        siteThread.copyToClone(this);
        return siteThread;
    }

    // ======================================================================
    // Static main class (never directly used; used for clone).
    // ======================================================================

    private static SiteThread mainInstanceTelaMetro_ =
        new SiteThreadTelaMetroAndReunionGenreEtFamille(SITE.TelaMetro);

    /**
     * Returns the metropolitan prototype, created once when the class is initialized.
     */
    public static SiteThread getMainInstanceTelaMetro()
    {
        return mainInstanceTelaMetro_;
    }

    private static SiteThread mainInstanceTelaReunion_ =
        new SiteThreadTelaMetroAndReunionGenreEtFamille(SITE.TelaReunion);

    /**
     * Returns the Réunion prototype, created once when the class is initialized.
     */
    public static SiteThread getMainInstanceTelaReunion()
    {
        return mainInstanceTelaReunion_;
    }

}
