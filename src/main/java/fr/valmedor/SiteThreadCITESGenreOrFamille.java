/*
 * Looks up a genus or family on the CITES taxonomy site and reports a wiki citation line for it.
 * shouldBeStarted filters the searched name by rank and spelling. doRequest then makes two HTTP
 * GETs: a search page whose HTML forms yield the hidden taxon id and its animal or plant source,
 * then a result page built from those values, which is checked before the citation and URL are
 * shown. The final taxonLevel_ field selects, by enum ordinal, between parallel genus and family
 * URL and attribute arrays; one static pattern instance per level is cloned to make the working
 * threads.
 */
package fr.valmedor;

import java.util.Properties;

/**
 * run thread to search cites genus(es) for a taxon.<br>
 */
public class SiteThreadCITESGenreOrFamille extends SiteThread
{
    /**
     * Markers that cut each HTML form out of the search page and, inside it, the hidden id and
     * source inputs and their value attributes; only the form and id-input extracts pass
     * CASE.INSENSITIVE.
     */
    private static final String formPrefix_                = "<form ";
    private static final String formPostfix_               = "</form>";
    private static final String inputGenusPrefix_          = "<INPUT type=\"hidden\" name=\"Genus\"";
    private static final String inputFamilyPrefix_         = "<INPUT type=\"hidden\" name=\"Family\"";
    private static final String inputSourcePrefix_         = "<INPUT type=\"hidden\" name=\"source\"";
    private static final String inputOrValuePostfix_       = "\">";
    private static final String valuePrefix_               = " value=\"";
    /**
     * These four arrays are parallel and indexed by taxonLevel_.ordinal(): slot 0 serves the genus
     * level and slot 1 the family level, so Famille searches with FamName and fetches its result
     * with Family.
     */
    private static final String[] searchUrls_              = { "tax-genus-search2.cfm", "tax-family-search2.cfm" };
    private static final String[] searchAttributs_         = { "GName", "FamName" };
    private static final String[] finalUrls_               = { "tax-genus-result.cfm", "tax-family-result.cfm" };
    private static final String[] finalAttributs_          = { "Genus", "Family" };

    /**
     * Declaration order matters: Genre must stay ordinal 0 and Famille ordinal 1 to match the URL
     * and attribute arrays, so reordering or inserting a constant would query the wrong page or
     * index past the arrays.
     */
    public enum TAXON_LEVEL {
        Genre, Famille,
    }

    /**
     * Set once by the constructor and passed on to clones; the description, the filters, the
     * id-input marker, the URLs and the species-link check all depend on it.
     */
    final private TAXON_LEVEL taxonLevel_;

    /**
     * returns the site description (for progression)
     */
    @Override
    String getDescription()
    {
        return genre() ? "Genus" : "Family";
    }

    boolean genre()
    {
        return taxonLevel_ == TAXON_LEVEL.Genre;
    }

    NonRegressionRequest[] getNonRegressionRequests2()
    {
        // Only the genus level has entries here; the family level gets null rather than an empty
        // array.
        if (!genre())
        {
            return null;
        }
        NonRegressionRequest[] ret = {
            //
            new NonRegressionRequest("Myrtillocactus", //
                    "WFrance:* {{CITES genre|v\u00e9g\u00e9tal|4657|''Myrtillocactus''|consult\u00e9 le=10 mars 2012 }}", //
                    "http://www.unep-wcmc-apps.org/isdb/CITES/Taxonomy/tax-genus-result.cfm?displaylanguage=fra&Country=&Gen=&source=plants&Genus=4657") };
        return ret;
    }

    @Override
    NonRegressionRequest[] getNonRegressionRequests()
    {
        // Each entry pairs a searched name with an expected citation line and final URL; the last
        // entry of each list carries null for both.
        return genre() ? getNonRegressionRequestsGenre() : getNonRegressionRequestsFamille();
    }

    NonRegressionRequest[] getNonRegressionRequestsGenre()
    {
        NonRegressionRequest[] ret = {
            //
            new NonRegressionRequest("Panthera", //
                    "WFrance:* {{CITES genre|animal|3504|''Panthera''|consult\u00e9 le=10 mars 2012 }}", //
                    "http://www.unep-wcmc-apps.org/isdb/CITES/Taxonomy/tax-genus-result.cfm?displaylanguage=fra&Country=&Gen=&source=animals&Genus=3504"),
            new NonRegressionRequest("Grampus", //
                    "WFrance:* {{CITES genre|animal|1930|''Grampus''|consult\u00e9 le=10 mars 2012 }}", //
                    "http://www.unep-wcmc-apps.org/isdb/CITES/Taxonomy/tax-genus-result.cfm?displaylanguage=fra&Country=&Gen=&source=animals&Genus=1930"),
            new NonRegressionRequest("Myrtillocactus", //
                    "WFrance:* {{CITES genre|v\u00e9g\u00e9tal|4657|''Myrtillocactus''|consult\u00e9 le=10 mars 2012 }}", //
                    "http://www.unep-wcmc-apps.org/isdb/CITES/Taxonomy/tax-genus-result.cfm?displaylanguage=fra&Country=&Gen=&source=plants&Genus=4657"),
            new NonRegressionRequest("Christophe", null, null), };
        return ret;
    }

    NonRegressionRequest[] getNonRegressionRequestsFamille()
    {
        NonRegressionRequest[] ret = {
            //
            new NonRegressionRequest("Felidae", //
                    "WFrance:* {{CITES famille|animal|312|''Felidae''|consult\u00e9 le=10 mars 2012 }}", //
                    "http://www.unep-wcmc-apps.org/isdb/CITES/Taxonomy/tax-family-result.cfm?displaylanguage=fra&Country=&Gen=&source=animals&Family=312"),
            new NonRegressionRequest("Phasianidae", //
                    "WFrance:* {{CITES famille|animal|613|''Phasianidae''|consult\u00e9 le=10 mars 2012 }}", //
                    "http://www.unep-wcmc-apps.org/isdb/CITES/Taxonomy/tax-family-result.cfm?displaylanguage=fra&Country=&Gen=&source=animals&Family=613"),
            new NonRegressionRequest("Christophe", null, null), };
        return ret;
    }

    private SiteThreadCITESGenreOrFamille(final TAXON_LEVEL taxonLevel)
    {
        super(taxonLevel == TAXON_LEVEL.Genre ? "CITES genre" : "CITES famille");
        taxonLevel_ = taxonLevel;
    }

    @Override
    boolean shouldBeStarted()
    {
        // Expects the French wiki site to be enabled; with assertions disabled this check does not
        // run.
        assert getRequest().getOptions().isWikiSiteActivated(Options.WikiSite.wikiFrance);

        // The family level requires the "ae" ending and, when a rank is known, rank Family;
        // "Felidae" passes while "Panthera" is refused here but accepted by the genus instance.
        if (taxonLevel_ == TAXON_LEVEL.Famille)
        {
            if (!getSearchedTaxon().endsWith("ae"))
            {
                return false;
            }
            if ((getSearchedRank() != null) && (getSearchedRank() != Rank.Family))
            {
                return false;
            }
        }
        else
        {
            // A null rank is accepted at both levels, so one name can start both the genus and
            // family threads if it also passes the spelling checks.
            if ((getSearchedRank() != null) && (getSearchedRank() != Rank.Genus))
            {
                return false;
            }
        }

        // Both levels require a single word, and a name ending in "formes", such as
        // "Passeriformes", is refused even by the genus level.
        return getSearchedTaxon().indexOf(" ") < 0 && !getSearchedTaxon().endsWith("formes");
    }

    /**
     * does the request.
     *
     * @param taxon
     *        = the searched taxon
     */
    @Override
    void doRequest(final String taxon)
    {
        // Repeats the single-word rule from shouldBeStarted; a name with a space ends with a final
        // error and no request is sent.
        int pos = taxon.indexOf(" ");
        if (pos >= 0)
        {
            displayFinalError("taxon doesn't look like a genus: " + taxon);
            return;
        }

        //
        // <form> 1 to see if current taxon is a genus
        //
        String regnusRestriction = "";
        // Narrows the search when the searched type is known: plant and algae map to
        // source=plants, the six listed animal groups to source=animals, and any other or null
        // type leaves the search unrestricted; "Panthera" searched as MAMMAL adds
        // "&source=animals".
        if (getSearchedType() != null)
        {
            switch (getSearchedType())
            {
                case PLANT:
                case ALGAE:
                    regnusRestriction = "&source=plants";
                    break;

                case ARTHROPOD:
                case AMPHIBIAN:
                case BIRD:
                case FISH:
                case MAMMAL:
                case REPTILE:
                    regnusRestriction = "&source=animals";
                    break;

                default:
                    break;
            }
        }
        Properties properties = new Properties();
        // These properties, holding only a zero Content-Length, are sent with both requests.
        properties.put("Content-Length", "0");
        String url = "http://www.unep-wcmc-apps.org/isdb/CITES/Taxonomy/" +
            searchUrls_[taxonLevel_.ordinal()] +
            "?displaylanguage=fra" +
            "&" +
            searchAttributs_[taxonLevel_.ordinal()] +
            "=" +
            taxon +
            regnusRestriction;
        String response = doHTTPRequest(
                url,
                "GET",
                null,
                properties,
                true,
                50,
                "1",
                false,
                "UTF-8");
        // A null response ends the request here without a further message.
        if (response == null)
        {
            return;
        }
        // bigPos carries the search offset across passes so the second pass reads the form after
        // the first; source and genusId end up holding the values of the accepted form.
        int bigPos = 0;
        boolean found = false;
        StringBuilder source = new StringBuilder();
        StringBuilder genusId = new StringBuilder();
        StringBuilder form = new StringBuilder();
        StringBuilder genusInput = new StringBuilder();
        StringBuilder sourceInput = new StringBuilder();
        // At most two forms are examined. The first one with both hidden inputs, readable values
        // and a source that fits the searched type is accepted; a form that fails a later check
        // only raises a temporary error before the next pass.
        for (int i = 0; i < 2; i++)
        {
            // extract form
            bigPos = extract(response,
                    bigPos,
                    formPrefix_,
                    EXTRACT.WITH,
                    formPostfix_,
                    EXTRACT.WITH,
                    form,
                    DISPLAY_ERROR_TYPE.DISPLAY_ERROR,
                    StringUtils.CASE.INSENSITIVE);
            if (bigPos < 0)
            {
                displayFinalError("Form " + (i + 1) + ": returned response without " + formPrefix_ + "..." + formPostfix_);
                continue;
            }
            // extract genus input
            String prefix = genre() ? inputGenusPrefix_ : inputFamilyPrefix_;
            // The whole id input, markers included, is kept here; its value attribute is cut out
            // further down.
            pos = extract(form,
                    0,
                    prefix,
                    EXTRACT.WITH,
                    inputOrValuePostfix_,
                    EXTRACT.WITH,
                    genusInput,
                    DISPLAY_ERROR_TYPE.DISPLAY_ERROR,
                    StringUtils.CASE.INSENSITIVE);
            if (pos < 0)
            {
                displayTempError("Form " + (i + 1) + ": returned response without " + prefix + "..." + inputOrValuePostfix_ + ": ");
                continue;
            }
            // extract source input
            pos = extract(form,
                    0,
                    inputSourcePrefix_,
                    EXTRACT.WITH,
                    inputOrValuePostfix_,
                    EXTRACT.WITH,
                    sourceInput);
            if (pos < 0)
            {
                displayTempError("Form " + (i + 1) + ": returned response without " + inputSourcePrefix_ + "..." + inputOrValuePostfix_ + ": ");
                continue;
            }
            // extract genus value
            pos = extract(genusInput,
                    0,
                    valuePrefix_,
                    EXTRACT.WITHOUT,
                    inputOrValuePostfix_,
                    EXTRACT.WITHOUT,
                    genusId);
            if (pos < 0)
            {
                displayTempError("Form " + (i + 1) + ": extracted line without " + valuePrefix_ + "..." + inputOrValuePostfix_ + ": ");
                continue;
            }
            // extract source value
            pos = extract(sourceInput,
                    0,
                    valuePrefix_,
                    EXTRACT.WITHOUT,
                    inputOrValuePostfix_,
                    EXTRACT.WITHOUT,
                    source);
            if (pos < 0)
            {
                displayTempError("Form " + (i + 1) + ": extracted line without " + valuePrefix_ + "..." + inputOrValuePostfix_ + ": ");
                continue;
            }
            // Any source other than "animals" counts as vegetal, so the searched type must allow a
            // plant; a mismatch moves on to the next form.
            if (source.toString().equals("animals"))
            {
                if (!searchedTypeCanBeAnimal())
                {
                    displayTempError("Form " + (i + 1) + ": received animal when searched type is " + getSearchedType());
                    continue;
                }
            }
            else
            {
                if (!searchedTypeCanBeVegetal())
                {
                    displayTempError("Form " + (i + 1) + ": received vegetal when searched type is " + getSearchedType());
                    continue;
                }
            }
            found = true;
            break;
        }
        if (!found)
        {
            displayFinalError("Nothing interesting found");
            return;
        }
        //
        // <form> 2
        //
        regnusRestriction = "&source=" + source;
        displayTempStatus("Source=" + source + " id=" + genusId);
        // For the genus level with source animals and id 3504, this builds the genus result URL
        // ending in "&source=animals&Genus=3504", as in the Panthera regression entry.
        url = "http://www.unep-wcmc-apps.org/isdb/CITES/Taxonomy/" +
            finalUrls_[taxonLevel_.ordinal()] +
            "?displaylanguage=fra&Country=&Gen=" +
            regnusRestriction +
            "&" +
            finalAttributs_[taxonLevel_.ordinal()] +
            "=" +
            genusId;
        response = doHTTPRequest(
                url,
                "GET",
                null,
                properties,
                false,
                50,
                "2",
                true,
                "UTF-8");
        if (response == null)
        {
            return;
        }
        // At the genus level the page must contain a species link for this exact genus, while at
        // the family level any species link will do; a page containing "Taxon :" is also accepted.
        String searchedItem = genre() ? ("<a href=\"tax-species-result.cfm?Genus=" + taxon + "&Species=") :
            "<a href=\"tax-species-result.cfm?Genus=";
        if (response.indexOf(searchedItem) <= 0 && response.indexOf("Taxon :") <= 0)
        {
            displayFinalError("returned page 2 without " + searchedItem);
            return;
        }
        displayFinalURL(url);
        // Panthera with source animals and id 3504 gives "* {{CITES
        // genre|animal|3504|''Panthera''", then the consultation suffix and " }}".
        displayFinalResult("* {{" + getSiteToken() + "|" +
                (source.toString().equals("animals") ? "animal" : "v\u00e9g\u00e9tal") +
                "|" +
                genusId +
                "|''" +
                taxon +
                "''" +
                consultele() +
                " }}", true);
    }

    /**
     * clones the current instance.
     */
    @Override
    public Object clone() throws CloneNotSupportedException
    {
        // The level is final and set only through the constructor, so a fresh instance of the same
        // level is built first and the remaining state is then copied with copyToClone.
        SiteThread siteThread = new SiteThreadCITESGenreOrFamille(taxonLevel_);
        siteThread.copyToClone(this);
        return siteThread;
    }

    private static SiteThread mainInstanceGenre_ = new SiteThreadCITESGenreOrFamille(TAXON_LEVEL.Genre); // this instance will
                                                                                                         // be used as a
                                                                                                      // pattern to create
                                                                                                      // all the others

    public static SiteThread getMainInstanceGenre()
    {
        return mainInstanceGenre_;
    }

    private static SiteThread mainInstanceFamille_ = new SiteThreadCITESGenreOrFamille(TAXON_LEVEL.Famille); // this instance will be
                                                                                                          // used as a pattern to
                                                                                                          // create all the others

    public static SiteThread getMainInstanceFamille()
    {
        return mainInstanceFamille_;
    }
}
