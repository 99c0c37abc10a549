/*
 * Looks up the DORIS reference number of a species and prints a wiki template line and the sheet
 * URL for it. shouldBeStarted allows only two-word names that are not filtered out as a
 * non-species rank or as birds. doRequest then runs a site search and scans each species block in
 * the results for a link whose text equals the taxon. It follows the first such link and reads the
 * reference number from that page. As in the other site threads, new instances come from cloning
 * the static main instance.
 */
package fr.valmedor;

/**
 * run thread to search doris id for a taxon
 */
public class SiteThreadDORIS extends SiteThread
{
    /**
     * The search page shows this text when the query has no results; finding it ends the request
     * with an error.
     */
    static final String taxonNotFound404_ = "0 r\u00e9sultat trouv\u00e9";

    /**
     * Holds only the first entry of getNonRegressionRequests. It is not an override.
     */
    NonRegressionRequest[] getNonRegressionRequests2()
    {

        NonRegressionRequest[] ret = {
            //
            new NonRegressionRequest("Anemonia viridis",
                "WFrance:* {{DORIS|111|''Anemonia viridis''|consult\u00e9 le=10 mars 2012 }}",
                "http://doris.ffessm.fr/fiche.asp?fiche_numero=111"),

        };
        return ret;
    }

    @Override
    NonRegressionRequest[] getNonRegressionRequests()
    {

        // Each entry gives a taxon, the expected wiki output and the expected URL. The last entry
        // pairs a made-up name with null for both.
        NonRegressionRequest[] ret = {
            //
            new NonRegressionRequest("Anemonia viridis",
                "WFrance:* {{DORIS|111|''Anemonia viridis''|consult\u00e9 le=10 mars 2012 }}",
                "http://doris.ffessm.fr/fiche.asp?fiche_numero=111"),
            new NonRegressionRequest("Alcyonium digitatum",
                "WFrance:* {{DORIS|267|''Alcyonium digitatum''|consult\u00e9 le=10 mars 2012 }}",
                "http://doris.ffessm.fr/fiche.asp?fiche_numero=267"),
            new NonRegressionRequest("Christophe christophe", null, null), };
        return ret;
    }

    /**
     * returns the site description (for progression)
     */
    @Override
    String getDescription()
    {
        return "Subaquatic species";
    }

    private SiteThreadDORIS()
    {
        // Only a name is passed here, while the other site threads also pass a list of wiki sites.
        super("DORIS");
    }

    /**
     * request is started for species names only, and never for birds.
     */
    @Override
    boolean shouldBeStarted()
    {
        assert getRequest().getOptions().isWikiSiteActivated(Options.WikiSite.wikiFrance);
        // A null rank does not block the request; any other rank except Species does.
        if ((getSearchedRank() != null) && (getSearchedRank() != Rank.Species))
        {
            return false;
        }
        if (getSearchedType() != null)
        {
            switch (getSearchedType())
            {
                case BIRD:
                    return false;
                default:
                    break;
            }
        }
        // Requires a space in the name. For example, "Anemonia viridis" passes, but "Anemonia"
        // returns false.
        return getSearchedTaxon().indexOf(" ") >= 0;
    }

    @Override
    void doRequest(String taxon)
    {
        //
        // first get: search page
        //
        String url = "http://doris.ffessm.fr/find/all/(text)/%2B" +
            taxon.replaceAll(" ", "+%2B") +
            "/(classes)/56/(sortby)/score";
        String response = doHTTPRequest(
                url,
                "GET",
                null,
                null,
                false,
                30,
                "search",
                false,
                "UTF-8");
        // A null response ends the request without any further output from this method.
        if (response == null)
        {
            return;
        }
        if (response.indexOf(taxon) < 0)
        {
            displayFinalError("returned page without " + taxon);
            return;
        }
        if (response.indexOf(taxonNotFound404_) >= 0)
        {
            displayFinalError("returned page with " + taxonNotFound404_);
            return;
        }
        //
        // extract URL
        //
        StringBuilder span = new StringBuilder();
        StringBuilder urlTaxon = new StringBuilder();
        StringBuilder taxonLine = new StringBuilder();
        StringBuilder nril = new StringBuilder();
        int pos = 0;
        // Each pass takes the next block from the "Espèce" label to "</h4>". When no block is
        // left, the loop reports an error and returns.
        for (; pos >= 0;)
        {
            pos = extract(response, pos,
                    "<span class=\"pull-right minorInfo\">Esp\u00e8ce</span>",
                    EXTRACT.WITH,
                    "</h4>",
                    EXTRACT.WITH,
                    span);
            if (pos < 0)
            {
                displayFinalError("returned response without searched species");
                return;
            }
            int pos2 = extract(span, 0, "<h4><a href=\"", EXTRACT.WITHOUT, "\">", EXTRACT.WITHOUT, urlTaxon);
            if (pos2 < 0)
            {
                continue;
            }
            // Steps back so that the next extract finds the closing quote and '>' again as its
            // start marker and reads the link text that follows.
            pos2 -= "\">".length();
            pos2 = extract(span, pos2, "\">", EXTRACT.WITHOUT, "</a>", EXTRACT.WITHOUT, taxonLine);
            if (pos2 < 0)
            {
                continue;
            }
            // Only an exact, trimmed match counts. A result that just contains the taxon is
            // skipped.
            if (taxonLine.toString().trim().equals(taxon) == false)
            {
                continue;
            }
            String responsePage2 = doHTTPRequest(
                    urlTaxon.toString().trim(),
                    "GET",
                    null,
                    null,
                    false,
                    30,
                    "taxon",
                    true,
                    "UTF-8");
            if (responsePage2 == null)
            {
                return;
            }

            // If the species page has no reference number, scanning moves on to the next search
            // result.
            pos2 = extract(responsePage2, 0, "<strong>Num\u00e9ro de r\u00e9f\u00e9rence :</strong></div>", EXTRACT.WITHOUT, "</div>", EXTRACT.WITHOUT, nril);
            if (pos2 < 0)
            {
                continue;
            }
            String docId = cleanStringFromHTML(nril).trim();
            displayFinalURL("http://doris.ffessm.fr/fiche.asp?fiche_numero=" + docId);
            // The suffix from consultele() is placed after the italic taxon name, inside the
            // template.
            displayFinalResult("* {{DORIS|" + docId + "|''" + taxon + "''" + consultele() + " }}", true);
            // The first species that resolves ends the search, so later matches are never looked
            // at.
            return;

        }
    }

    /**
     * clones the current instance.
     */
    @Override
    public Object clone() throws CloneNotSupportedException
    {
        SiteThread siteThread = new SiteThreadDORIS();
        siteThread.copyToClone(this);
        return siteThread;
    }

    private static SiteThread mainInstance_ = new SiteThreadDORIS(); // this instance will be used as a pattern to create all the
                                                                     // others

    public static SiteThread getMainInstance()
    {
        return mainInstance_;
    }
}
