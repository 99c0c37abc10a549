/*
 * Looks up a species on a CITES search application and reports a wiki citation with its taxon id.
 * shouldBeStarted admits only names containing a space with a species or unknown rank. doRequest
 * POSTs a search for the name, extractTaxons parses the result table into Taxon objects that carry
 * the id, and the row whose name matches the search case-insensitively is reported along with its
 * view URL. A static pattern instance is cloned to make the working threads.
 */
package fr.valmedor;

/**
 * run thread to search cites id for a taxon.
 */
public class SiteThreadCITESfr extends SiteThread
{
    private static final String arefPrefix_            = "<a href=\"recherche.asp?idtax=";
    private static final String beforeTaxon_           = "\">";
    private static final String arefPostfix_           = "</a>";
    private static final String arefPostfixForId_      = "&imprim=";

    @Override
    NonRegressionRequest[] getNonRegressionRequests()
    {
        NonRegressionRequest[] ret = {
            //
            new NonRegressionRequest("Panthera leo",
                "WFrance:* {{CITES fr|4195|''Panthera leo''|consult\u00e9 le=10 mars 2012 }}",
                "http://cites.application.developpement-durable.gouv.fr/viewtaxon.do?id=4195"),
            new NonRegressionRequest("Hapalemur griseus",
                "WFrance:* {{CITES fr|4731|''Hapalemur griseus''|consult\u00e9 le=10 mars 2012 }}",
                "http://cites.application.developpement-durable.gouv.fr/viewtaxon.do?id=4731"),
            new NonRegressionRequest("Christophe Christophe", null, null), };
        return ret;
    }

    /**
     * returns the site description (for progression)
     */
    @Override
    String getDescription()
    {
        return "Species";
    }

    private SiteThreadCITESfr()
    {
        super("CITES fr");
    }

    @Override
    boolean shouldBeStarted()
    {
        assert getRequest().getOptions().isWikiSiteActivated(Options.WikiSite.wikiFrance);
        if ((getSearchedRank() != null) && (getSearchedRank() != Rank.Species))
        {
            return false;
        }
        // Any name containing a space counts as a species; with a null rank "Panthera leo" passes
        // and "Panthera" does not.
        return getSearchedTaxon().indexOf(" ") >= 0;
    }

    /**
     * does the request.
     *
     * @param taxonStr
     *        = the searched taxon
     */
    @Override
    void doRequest(final String taxonStr)
    {
        int pos = taxonStr.indexOf(" ");
        if (pos < 0)
        {
            displayFinalError("taxon doesn't look like a specie: " + taxonStr);
            return;
        }
        // Spaces become "+" in the query, so "Panthera leo" gives
        // labelRechercheTaxon=Panthera+leo; no other character is encoded.
        String url = "https://cites.application.developpement-durable.gouv.fr/listertaxon.do?labelRechercheTaxon=" +
            taxonStr.replaceAll(" ", "+") +
            "&rechercher=Rechercher#rechercheTaxon";
        String response = doHTTPRequest(
                url,
                "POST",
                null,
                null,
                true,
                50,
                null,
                true,
                "UTF-8");
        if (response == null)
        {
            return;
        }
        // A page with no table, or with no parsable row, gives null, and the request then ends
        // without a final message, as it does on a null response.
        TaxonList taxonList = extractTaxons(response);
        if (taxonList == null)
        {
            return;
        }
        Taxon bestTaxon = null;
        // The loop does not break, so if several rows match, the last one wins; a row whose name
        // only contains the searched name is never chosen.
        for (Taxon taxon : taxonList)
        {
            if (taxon.getName().equalsIgnoreCase(taxonStr))
            {
                bestTaxon = taxon;
            }
        }
        if (bestTaxon == null)
        {
            return;
        }

        // The reported name comes from the table row, so its letter case may differ from the
        // searched string.
        displayFinalResult("* {{CITES fr|" + bestTaxon.getDataString(Taxon.DATA_KEY.ID) + "|''" + bestTaxon.getName() + "''" + consultele() + " }}", true);
        displayFinalURL("http://cites.application.developpement-durable.gouv.fr/viewtaxon.do?id=" + bestTaxon.getDataString(Taxon.DATA_KEY.ID));
    }

    /**
     * Returns the taxa in the first tbody of the page. The list is created only when a row yields
     * both an id and a name, so the result is null rather than an empty list when nothing parses.
     */
    TaxonList extractTaxons(final String response)
    {
        StringBuilder tbody = new StringBuilder();
        int pos = extract(response, 0, "<tbody>", EXTRACT.WITHOUT, "</tbody>", EXTRACT.WITHOUT, tbody);
        if (pos < 0)
        {
            return null;
        }
        TaxonList taxonList = null;
        StringBuilder id = new StringBuilder();
        StringBuilder taxonName = new StringBuilder();
        StringBuilder tr = new StringBuilder();
        // pos is the offset in tbody just after the previous row; the loop ends once no further
        // row is found.
        for (pos = 0; pos >= 0;)
        {
            pos = extract(tbody, pos, "<tr>", EXTRACT.WITHOUT, "</tr>", EXTRACT.WITH, tr);
            if (pos < 0)
            {
                break;
            }
            // A row without the id link or without the bold name span is skipped.
            int pos2 = extract(tr, 0, "?id=", EXTRACT.WITHOUT, "\" title=\"Fiche taxon\">", EXTRACT.WITHOUT, id);
            if (pos2 < 0)
            {
                continue;
            }
            pos2 = extract(tr, 0, "<span style=\"font-weight:bold;\">", EXTRACT.WITHOUT, "</span>", EXTRACT.WITHOUT, taxonName);
            if (pos2 < 0)
            {
                continue;
            }
            // Each parsed row becomes a species-rank Taxon, with the trimmed bold text as its name
            // and the id stored under DATA_KEY.ID.
            Taxon taxon = new Taxon(taxonName.toString().trim(), "", TaxonRank.Species);
            taxon.setData(Taxon.DATA_KEY.ID, id.toString());
            if (taxonList == null)
            {
                taxonList = new TaxonList();
            }
            taxonList.add(taxon);
        }
        return taxonList;
    }

    /**
     * clones the current instance.
     */
    @Override
    public Object clone() throws CloneNotSupportedException
    {
        SiteThread siteThread = new SiteThreadCITESfr();
        siteThread.copyToClone(this);
        return siteThread;
    }

    private static SiteThread mainInstance_ = new SiteThreadCITESfr(); // this instance will be used as a pattern to create all the
                                                                                                    // others

    public static SiteThread getMainInstance()
    {
        return mainInstance_;
    }
}
