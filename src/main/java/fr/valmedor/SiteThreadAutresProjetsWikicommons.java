/*
 * Finds a taxon's Wikimedia Commons page by fetching its edit view and reading the wikitext in its
 * textarea. It outputs a French Wikipedia "|commons=" line and a Wikispecies "{{Commons|...}}"
 * line. doRequest(String) tries up to three titles in order, moving on only when the previous
 * attempt returns false. Only the last attempt is marked final, so earlier failures show as
 * temporary errors and the HTTP client is closed after that attempt. A "#redirect" or Category
 * redirect template replaces the output page name and adds a "commons titre" line. The opening and
 * closing "autres projets" sites are registered as managed sites.
 */
package fr.valmedor;

import java.net.HttpURLConnection;
import java.util.HashMap;

public class SiteThreadAutresProjetsWikicommons extends SiteThread {
    /**
     * Text Commons shows for a page that does not exist; finding it in the response counts as a
     * miss.
     */
    static final String taxonNotFound_ = "Wikimedia Commons does not yet have";

    private SiteThreadAutresProjetsWikicommons(){
        super("AutresProjets commons", "commons");
    }

    @Override
    String getDescription(){
        return "";
    }

    @Override
    void fillWithManagedSites(HashMap<SiteThread, String> sites){
        sites.put(SiteThreadAutresProjetsOpening.getMainInstance(), null);
        sites.put(SiteThreadAutresProjetsClosing.getMainInstance(), null);
    }

    @Override
    boolean shouldBeStarted(){
        assert(getRequest().getOptions().isWikiSiteActivated(Options.WikiSite.wikiFrance));

        return true;
    }

    @Override
    NonRegressionRequest[] getNonRegressionRequests() {
        return new NonRegressionRequest[]{
                new NonRegressionRequest("Achirus lineatus", "WFrance:|commons=Category:Achirus lineatus", "http://commons.wikimedia.org/wiki/Category:Achirus_lineatus"),
                new NonRegressionRequest("Quelea erythrops", "WFrance:|commons=Category:Quelea erythrops", "http://commons.wikimedia.org/wiki/Category:Quelea_erythrops"),
                new NonRegressionRequest("Quelea erythrops2", "WFrance:|commons=Category:Quelea\n|commons titre=Quelea", "http://commons.wikimedia.org/wiki/Category:Quelea"),
                new NonRegressionRequest("Trilliaceae", "WFrance:|commons=Category:Melanthiaceae\n|commons titre=Melanthiaceae", "http://commons.wikimedia.org/wiki/Category:Trilliaceae"),
                new NonRegressionRequest("Streptopelia picturata", "WFrance:|commons=Category:Nesoenas picturata\n|commons titre=Nesoenas picturata", "http://commons.wikimedia.org/wiki/Category:Streptopelia_picturata"),
                new NonRegressionRequest("Xyzzyyy", null, null),
        };
    }

    @Override
    void doRequest(String taxon){
        if( !doRequest(taxon, "Category:", false, false)){
            int pos = taxon.indexOf(" ");
            // Requires a space after at least one character before splitting off the genus.
            if( pos > 0) {
                if( !doRequest(taxon, "", false, false)){
                    String genus = taxon.substring(0, pos);
                    doRequest(genus, "Category:", true, true);
                }

            } else {
                doRequest(taxon, "", true, false);
            }
        }
    }

    /**
     * Final errors report the outcome of the request; temporary ones only inform while later
     * attempts remain.
     */
    void displayError(String error, boolean isFinal) {
        if( isFinal) {
            displayFinalError(error);
        } else {
            displayTempError(error);
        }
    }

    /**
     *
     *
     * @param taxon taxon
     * @param prefix Category: or ""
     * @param isFinal true if this is the last attempt

     * @return false if retrying isworth it
     */
    boolean doRequest(String taxon, String prefix, boolean isFinal, boolean isHigherTaxon){
        // Returns true once results are displayed; each failure returns false so the caller may
        // try the next title.
        String url;
        String response;

        //get the response
        try {
            // With prefix "Category:" and "Achirus lineatus" the title becomes
            // "Category:Achirus_lineatus"; action=edit exposes the raw wikitext.
            url = "https://commons.wikimedia.org/w/index.php?title=" + prefix + taxon.replace(' ', '_') + "&action=edit";

            HTTPClient httpClient = getHTTPClient(url);
            httpClient.connect("GET", null);
            int errorCode = httpClient.getResponseCode();
            if (HttpURLConnection.HTTP_OK != errorCode) {
                displayError("returned errorCode " + errorCode + " on " + url, isFinal);
                return false;
            }
            StringBuilder responseBuilder = new StringBuilder(50 * 1024);
            // The label is "Category." or empty, plus "final" on the last attempt, e.g.
            // "Category.final".
            httpClient.displayResponse(prefix.replace(":", ".")+(isFinal?"final":""), responseBuilder, "UTF-8");
            response = responseBuilder.toString();
        } catch (Exception e) {
            e.printStackTrace();
            displayError(e.getMessage(), isFinal);
            return false;
        } finally {
            if(isFinal){
                closeHTTPClient();
            }
        }
        displayTempStatus("Received page "+url);


        // A page not naming the taxon at all, compared case-sensitively, is treated as a miss.
        if (response.indexOf(taxon) < 0 ) {
            displayError("returned "+prefix+"page without " + taxon, isFinal);
            return false;
        }

        if (response.indexOf(taxonNotFound_) >= 0) {
            displayError("returned "+prefix+"page with " + taxonNotFound_, isFinal);
            return false;
        }

        StringBuilder textArea = new StringBuilder();
        // Takes the textarea content case-insensitively, keeping the closing tag.
        int pos = extract(response, 0, "<textarea", EXTRACT.WITHOUT, "</textarea>", EXTRACT.WITH, textArea, DISPLAY_ERROR_TYPE.DISPLAY_ERROR, StringUtils.CASE.INSENSITIVE);

        if( pos < 0 ){
            return false;
        }

        StringBuilder otherPage = new StringBuilder();
        // Isolates the "#redirect ... ]]" text, then narrows it in place to the target between
        // "[[" and "]]".
        pos = extract(textArea, 0, "#redirect", EXTRACT.WITHOUT, "]]", EXTRACT.WITH, otherPage, DISPLAY_ERROR_TYPE.DISPLAY_ERROR, StringUtils.CASE.INSENSITIVE);
        if( pos >= 0 ) {
            pos = extract(otherPage, 0, "[[", EXTRACT.WITHOUT, "]]", EXTRACT.WITHOUT, otherPage, DISPLAY_ERROR_TYPE.DISPLAY_ERROR, StringUtils.CASE.SENSITIVE);
        }
        // Without "#redirect", the target may come from a Category redirect template. It lacks the
        // namespace, so "Category:" is prepended, e.g. "Category:Nesoenas picturata" for
        // "Streptopelia picturata".
        if( pos < 0 ) {
            pos = extract(textArea, 0, "{{Category redirect|", EXTRACT.WITHOUT, "}}", EXTRACT.WITHOUT, otherPage, DISPLAY_ERROR_TYPE.DISPLAY_ERROR, StringUtils.CASE.INSENSITIVE);
            if (pos >= 0) {
                //add a "Category:"
                String category = otherPage.toString();
                otherPage.setLength(0);
                otherPage.append("Category:");
                otherPage.append(category);
            }
        }

        // A non-negative pos means a redirect target was found. Its title line drops "Category:",
        // e.g. "Nesoenas picturata". With no redirect, a genus fallback still gets a title line
        // naming the genus.
        String commonsPage = (pos >= 0)? otherPage.toString() : prefix + taxon;
        String commonsTitre = "";
        if( pos >= 0 ) {
            commonsTitre = "\n|commons titre=" + otherPage.toString();
            commonsTitre = commonsTitre.replace("Category:", "");
        } else if ( isHigherTaxon ) {
            commonsTitre = "\n|commons titre=" + taxon;
        }

        //we are done! It's okay!
        displayFinalURL("http://commons.wikimedia.org/wiki/" + prefix + taxon.replace(' ', '_'));
        getRequest().enableAutreProjetSeparator();
        
        displayFinalResult(Options.WikiSite.wikiFrance, "|commons=" + commonsPage+commonsTitre, false);
        // Wikispecies output uses the Wildherps order/famille site's priority, e.g.
        // "{{Commons|Category:Achirus lineatus }}".
        displayFinalResult(Options.WikiSite.wikiSpecies, SiteThreadWildherpsOrderOrFamille.getMainInstance().getResultPriority(), "\n{{Commons|" + commonsPage + " }}", false);
        return true;
    }

    @Override
    public Object clone() throws CloneNotSupportedException {
        SiteThread siteThread = new SiteThreadAutresProjetsWikicommons();
        siteThread.copyToClone(this);
        return siteThread;
    }
    
    private static SiteThread mainInstance_ = new SiteThreadAutresProjetsWikicommons();

    public static SiteThread getMainInstance() {
        return mainInstance_;
    }
}
