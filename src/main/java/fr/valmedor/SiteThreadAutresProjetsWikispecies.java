/*
 * Finds a taxon's Wikispecies page through its edit view and outputs a French Wikipedia
 * "|wikispecies=" line. It also outputs a Commons "{{wikispecies|...}}" line when the Wikispecies
 * link site is active or in regression runs. doRequest(String) tries a binomial, then its genus as
 * a final higher-taxon attempt, and tries a one-word name once as final. A "#redirect [[...]]" in
 * the wikitext replaces the taxon, so the URL and both outputs use the target name. The opening,
 * closing and Wikispecies link sites are registered as managed sites.
 */
package fr.valmedor;

import java.net.HttpURLConnection;
import java.util.HashMap;

public class SiteThreadAutresProjetsWikispecies extends SiteThread {
    /**
     * Text of a missing Wikispecies page; finding it counts as a miss.
     */
    static final String taxonNotFound_ = "You have followed a link to a page that does not exist yet";

    private SiteThreadAutresProjetsWikispecies(){
        // The base constructor receives the same two wikis this class writes results for.
        super("AutresProjets species", "species", new Options.WikiSite[]{Options.WikiSite.wikiFrance, Options.WikiSite.wikiCommons});
    }

    @Override
    String getDescription(){
        return "";
    }

    @Override
    void fillWithManagedSites(HashMap<SiteThread, String> sites){
        // Adds the shared opening, closing and Wikispecies link instances with a null value, so
        // they are managed with this site.
        sites.put(SiteThreadAutresProjetsOpening.getMainInstance(), null);
        sites.put(SiteThreadAutresProjetsClosing.getMainInstance(), null);
        sites.put(SiteThreadWikispeciesLink.getMainInstance(), null);
    }

    @Override
    NonRegressionRequest[] getNonRegressionRequests() {
        return new NonRegressionRequest[]{
                new NonRegressionRequest("Achiridae", "WFrance:|wikispecies=Achiridae\nCommons:{{wikispecies|Achiridae}}", "http://species.wikimedia.org/wiki/Achiridae"),
                new NonRegressionRequest("Panthera leo", "WFrance:|wikispecies=Panthera leo\nCommons:{{wikispecies|Panthera leo}}", "http://species.wikimedia.org/wiki/Panthera_leo"),
                new NonRegressionRequest("Panthera leo2", "WFrance:|wikispecies=Panthera\n|wikispecies titre=Panthera\nCommons:{{wikispecies|Panthera}}", "http://species.wikimedia.org/wiki/Panthera"),
                new NonRegressionRequest("Pseudalopex griseus", "WFrance:|wikispecies=Lycalopex griseus\n|wikispecies titre=Lycalopex griseus\nCommons:{{wikispecies|Lycalopex griseus}}", "http://species.wikimedia.org/wiki/Lycalopex_griseus"),
                new NonRegressionRequest("Xyzzyyy", null, null),
        };
    }

    @Override
    boolean shouldBeStarted(){
        assert(getRequest().getOptions().isWikiSiteActivated(Options.WikiSite.wikiFrance));

        return true;
    }

    @Override
    void doRequest(String taxon){
        // "Panthera leo" tries "Panthera_leo" and, on failure, "Panthera" as a final higher-taxon
        // attempt. "Achiridae" gets a single final attempt.
        int pos = taxon.indexOf(" ");
        if( pos > 0) {
            if( !doRequest(taxon, false, false)){
                String genus = taxon.substring(0, pos);
                doRequest(genus, true, true);
            }
        } else {
            doRequest(taxon, true, false);
        }
    }

    /**
     * Final errors report the outcome; temporary ones only inform while a fallback remains.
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
     * @return false if retrying isworth it
     */
    boolean doRequest(String taxon, boolean isFinal, boolean isHigherTaxon){
        // Returns true once results are displayed; each failure returns false so the caller can
        // fall back to the genus.
        String url;
        String response;

        //get the response
        try {
            // For "Panthera leo" the title is "Panthera_leo"; action=edit exposes the raw
            // wikitext.
            url = "https://species.wikimedia.org/w/index.php?title="+taxon.replace(' ', '_')+"&action=edit";


            HTTPClient httpClient = getHTTPClient(url);
            httpClient.connect("GET", null);
            int errorCode = httpClient.getResponseCode();
            if (HttpURLConnection.HTTP_OK != errorCode) {
                displayError("returned errorCode " + errorCode + " on " + url, isFinal);
                return false;
            }
            StringBuilder responseBuilder = new StringBuilder(50 * 1024);
            httpClient.displayResponse(null, responseBuilder, "UTF-8");
            response = responseBuilder.toString();
        } catch (Exception e) {
            e.printStackTrace();
            displayError(e.getMessage(), isFinal);
            return false;
        } finally {
            // Runs on every path, so only the last attempt closes the client, whether it succeeds
            // or fails.
            if(isFinal){
                closeHTTPClient();
            }
        }
        displayTempStatus("Received page");


        // A page not naming the taxon, compared case-sensitively, is a miss.
        if (response.indexOf(taxon) < 0 ) {
            displayError("returned page without " + taxon, isFinal);
            return false;
        }

        if (response.indexOf(taxonNotFound_) >= 0) {
            displayError("returned page with " + taxonNotFound_, isFinal);
            return false;
        }

        StringBuilder textArea = new StringBuilder();
        // Here the opening textarea tag is kept along with the content.
        int pos = extract(response, 0, "<textarea", EXTRACT.WITH, "</textarea>", EXTRACT.WITH, textArea);

        if( pos < 0 ){
            displayTempError("Strange page 2 without textarea");
            return false;
        }


        StringBuilder otherPage = new StringBuilder();
        // Reads the redirect text from a String copy while otherPage receives the target. For
        // "Pseudalopex griseus" the target "Lycalopex griseus" replaces taxon.
        pos = extract(textArea, 0, "#redirect", EXTRACT.WITHOUT, "]]", EXTRACT.WITH, otherPage, DISPLAY_ERROR_TYPE.DISPLAY_ERROR, StringUtils.CASE.INSENSITIVE);
        if( pos >= 0 ) {
            String otherPageStr = otherPage.toString();
            pos = extract(otherPageStr, 0, "[[", EXTRACT.WITHOUT, "]]", EXTRACT.WITHOUT, otherPage, DISPLAY_ERROR_TYPE.DISPLAY_ERROR, StringUtils.CASE.SENSITIVE);
            if( pos >= 0) {
                taxon = otherPage.toString();
            }
        }

        String wikispeciesTitre = "";

        // A title line is added after a redirect, e.g. "Lycalopex griseus", or for a genus
        // fallback, e.g. "|wikispecies titre=Panthera".
        if( pos >= 0 ) {
            wikispeciesTitre = "\n|wikispecies titre=" + taxon;
        } else if ( isHigherTaxon ) {
            wikispeciesTitre = "\n|wikispecies titre=" + taxon;
        }

        getRequest().enableAutreProjetSeparator();
        //we are done! It's okay!
        displayFinalURL("http://species.wikimedia.org/wiki/" + taxon.replace(' ', '_'));

        displayFinalResult(Options.WikiSite.wikiFrance, "|wikispecies="+taxon+wikispeciesTitre, false);
        // The Commons line uses the link site's priority and is written only in regression runs or
        // when that site is activated.
        if ( isNonRegression() || getRequest().getOptions().isSiteThreadActivated(SiteThreadWikispeciesLink.getMainInstance())) {
            displayFinalResult(Options.WikiSite.wikiCommons, SiteThreadWikispeciesLink.getMainInstance().getResultPriority(), "{{wikispecies|" + taxon + "}}", false);
        }

        return true;
    }

    @Override
    public Object clone() throws CloneNotSupportedException {
        // Builds a fresh instance and copies this one's state into it through copyToClone.
        SiteThread siteThread = new SiteThreadAutresProjetsWikispecies();
        siteThread.copyToClone(this);
        return siteThread;
    }

    private static SiteThread mainInstance_ = new SiteThreadAutresProjetsWikispecies();

    public static SiteThread getMainInstance() {
        return mainInstance_;
    }
}
