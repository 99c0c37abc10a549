/*
 * Looks up a plant species in the Tela Botanica Antilles flora and writes a {{Tela-antilles}} line
 * for the French wiki. shouldBeStarted admits only plant names of species rank that contain a
 * space. doRequest posts the name to the search form, then walks the reply's <a style=...> anchors
 * until it finds one whose <em> text equals the taxon. It takes the author from the rest of that
 * anchor and the record number from its numnom= value. Any missing piece ends the request with a
 * final error.
 */
package fr.valmedor;

public class SiteThreadTelaAntilles extends SiteThread {

    private SiteThreadTelaAntilles() {
        super("TelaAntilles");
    }

    @Override
    String getDescription() {
        return "Plant species";
    }

    @Override
    boolean shouldBeStarted() {
        // The method assumes the French wiki is activated; with assertions enabled, a caller that
        // breaks this gets an AssertionError.
        assert (getRequest().getOptions().isWikiSiteActivated(Options.WikiSite.wikiFrance));
        // A null rank or type means no constraint, so only a rank other than species or a type
        // other than plant rejects the request.
        if ((getSearchedRank() != null) && (getSearchedRank() != Rank.Species)) {
            return (false);
        } else if ((getSearchedType() != null) && (getSearchedType() != TYPE.PLANT)) {
            return (false);
        } else {
            // Requires a space in the name: "Ficus elastica" passes, while the genus "Ficus" alone
            // is refused.
            return (getSearchedTaxon().indexOf(" ") >= 0);
        }
    }

    @Override
    NonRegressionRequest[] getNonRegressionRequests() {
        // The first case gives the expected wiki line and URL for a known species; the second
        // gives a name with null for both.
        return new NonRegressionRequest[]
            {
                new NonRegressionRequest("Ficus elastica",
                        "WFrance:* {{Tela-antilles|4494|''Ficus elastica''  Roxb. ex Hornem.|consulté le=10 mars 2012 }}",
                        "http://www.tela-botanica.org/papyrus.php?site=6&menu=135&flore=ANT&xslt=identitetaxon.xsl&servicexml=donneidentitestaxons.php&numclass=1&numnom=4494"),
                new NonRegressionRequest("Ficus Christophe", null, null),
            };
    }

    /**
     * Markers for extract: an anchor from <a style= to </a>, the italic name inside it, and the
     * record number between numnom= and the closing quote.
     */
    private static final String aPrefix_ =
            "<a style=";
    private static final String aPostfix_ =
            "</a>";
    private static final String emPrefix_ =
            "<em>";
    private static final String emPostfix_ =
            "</em>";
    private static final String numnomPrefix_ =
            "numnom=";
    private static final String numnomPostfix_ =
            "\"";

    @Override
    void doRequest(String taxon) {
        // http://www.tela-botanica.org/site:6?menu=135
        //  posted data: radical=Teline+andersonii&recherche=LATIN&flore=ANT&numclass=1&eflore_chercher=chercher
        //  any language use LATIN


        String aResultPage;
        try {
            String aPath =
                    "http://www.tela-botanica.org/site:6"
                    + "?menu=135";
            // Only spaces are turned into '+'; every other character of the taxon goes into the
            // form body unchanged.
            String aData =
                    "radical="
                    + taxon.replaceAll(" ", "+") + "&"
                    + "recherche=LATIN&"
                    + "flore=ANT&"
                    + "numclass=1&"
                    + "eflore_chercher=chercher";
            HTTPClient aHTTPClient =
                    getHTTPClient(aPath);
            aHTTPClient.connect("POST",
                    aData);

            int aErrorCode = aHTTPClient.getResponseCode();
            // Any status other than 200 is reported as a final error that names the code and the
            // URL, and no result is produced.
            if (200 != aErrorCode) {
                displayFinalError("returned errorCode "
                        + aErrorCode
                        + " on " + aPath);
                return;
            }
            // Get response
            StringBuilder aResultBuilder = new StringBuilder(50 * 1024);
            aHTTPClient.displayResponse(null,
                    aResultBuilder, "ISO-8859-1");
            aResultPage = aResultBuilder.toString();
        } catch (Exception anException) {
            anException.printStackTrace();
            displayFinalError(anException.getMessage());
            return;
        }

        displayTempStatus(
                "Received page");
        // note <a sytle=... is used for synonyms
        // so take "</em>" <a style=...
        // first <a style is for <em>...</em> and synonyms
        //  then take  <a style=... "</em>" numnom=...
        int pos = 0;
        StringBuilder aLAText = new StringBuilder();
        StringBuilder aEMText = new StringBuilder();
        StringBuilder aNumnomText = new StringBuilder();
        // Each pass either returns or, when the italic name differs from the taxon, goes on to the
        // next anchor from pos.
        for (; ;) {
            pos =
                    extract(aResultPage,
                            pos,
                            aPrefix_, EXTRACT.WITH,
                            aPostfix_, EXTRACT.WITHOUT,
                            aLAText);
            // note this method can return duplicates but there is no harm
            if (pos < 0) {
                // A negative position means no further anchor was found, including after every
                // anchor checked had a different name.
                displayFinalError("returned response without <a style=...</a>");
                return;
            } else {
                // Searches only inside the current anchor's text; the returned posEM is then used
                // as the start of the author text.
                int posEM =
                        extract(aLAText,
                                0,
                                emPrefix_, EXTRACT.WITHOUT,
                                emPostfix_, EXTRACT.WITHOUT,
                                aEMText);
                if (posEM < 0) {
                    displayFinalError("returned response without <a style=...</a>");
                    return;
                } else {
                    String aLastRead =
                            aEMText.toString()
                            .trim();
                    // Compares case-insensitively after trimming, so "ficus elastica" matches
                    // "Ficus elastica"; a mismatch is only a temporary error and the loop moves
                    // on.
                    if (!aLastRead.equalsIgnoreCase(taxon)) {
                        displayTempError("incorrect taxon: "
                                + aEMText);
                    } else {
                        // The author is everything in the anchor after posEM, stripped of HTML and
                        // trimmed, for example Roxb. ex Hornem. for Ficus elastica.
                        String anAuthor =
                                aLAText.substring(posEM);
                        anAuthor =
                                cleanStringFromHTML(anAuthor);
                        anAuthor =
                                anAuthor.trim();
                        // numnom= is read from the same anchor whose name matched.
                        int posNumnom =
                                extract(aLAText, 0,
                                        numnomPrefix_, EXTRACT.WITHOUT,
                                        numnomPostfix_, EXTRACT.WITHOUT,
                                        aNumnomText);
                        if (posNumnom < 0) {
                            displayFinalError("returned response without numnom=...\"");
                            return;
                        } else {
                            String aNumnom =
                                    aNumnomText.toString()
                                    .trim();

                            // For Ficus elastica, numnom is 4494, which gives the identitetaxon
                            // URL ending in numnom=4494 shown in the regression case.
                            displayFinalURL(
                                    "http://www.tela-botanica.org/papyrus.php?site=6&menu=135&flore=ANT&xslt=identitetaxon.xsl&servicexml=donneidentitestaxons.php&numclass=1&numnom="
                                    + aNumnom);
                            // With an author the line reads * {{Tela-antilles|4494|''Ficus
                            // elastica''  Roxb. ex Hornem., then the consultele() part and " }}";
                            // without an author, the two spaces and the author are left out.
                            if (anAuthor.length() > 0) {
                                displayFinalResult(
                                        "* {{Tela-antilles|"
                                        + aNumnomText +
                                        "|''" + taxon + "''  "
                                        + anAuthor
                                        + consultele()
                                        + " }}",
                                        true);
                            } else {
                                displayFinalResult(
                                        "* {{Tela-antilles|"
                                        + aNumnomText +
                                        "|''" + taxon + "''"
                                        + consultele()
                                        + " }}",
                                        true);
                            }
                            // Returns after the first matching anchor, so later duplicates are
                            // never reported.
                            return;
                        } // else numnom
                    }// else text
                } // else posEm
            }// else pos
        }// for
    }

    public Object clone() throws CloneNotSupportedException {
        SiteThread aClone = new SiteThreadTelaAntilles();
        aClone.copyToClone(this);
        return (aClone);
    }


  /* implementation of singleton */
    private static SiteThread mainInstance_ =
            new SiteThreadTelaAntilles();

    public static SiteThread getMainInstance() {
        return (mainInstance_);
    }
}
