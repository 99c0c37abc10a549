/*
 * Looks a taxon up on the Aquabase aquarium site and, on an exact match, outputs a French
 * Wikipedia Aquabase template and the species' view URL. getFilteredTypes maps the searched type
 * to the Aquabase sections to search. shouldBeStarted uses that list to skip types with no section
 * and names without a space. doRequest posts one search per section in order. It skips a section
 * on a bad status, a page lacking the taxon, or a "no answer" page, and stops at the first
 * result-table link whose text equals the taxon. An exception ends the whole search with a final
 * error.
 */
package fr.valmedor;

import java.net.HttpURLConnection;

public class SiteThreadAquabase extends SiteThread {
    /**
     * Sections searched when no type is known; each name is sent as the form's section field and
     * reused as the link prefix and in the template.
     */
    private static final String[] types_ = {"fish", "plant", "crustacea", "shell", "algae"};
    private static final String[] plantTypes_ = {"plant", "algae"};
    private static final String[] fishTypes_ = {"fish"};
    private static final String[] elseTypes_ = {"crustacea", "shell"};
    /**
     * Marker text of a search page with no results; it stays HTML-escaped because it is matched
     * against the raw page source.
     */
    private static final String aucuneRéponse_ = "Aucune r&eacute;ponse.";

    /**
     * Private constructor; instances come from mainInstance_ or clone.
     */
    private SiteThreadAquabase(){
        super("Aquabase");
    }

    /**
     * One case expecting a template and view URL, and one nonsense name expected to produce
     * nothing.
     */
    @Override
    NonRegressionRequest[] getNonRegressionRequests() {
        return new NonRegressionRequest[]{
                new NonRegressionRequest("Rhinomuraena quaesita", "WFrance:* {{Aquabase|fish|1368|Rhinomuraena quaesita|consult\u00e9 le=10 mars 2012 }}", "http://www.aquabase.org/fish/view.php3?id=1368"),
                new NonRegressionRequest("Xyzzy Xyzzy", null, null),
        };
    }

    @Override
    String getDescription(){
        return "Aquarium species";
    }

    /**
     * Returns false when the type maps to no section, and for one-word names, since only a taxon
     * containing a space passes: "Rhinomuraena quaesita" runs, "Rhinomuraena" does not.
     */
    @Override
    boolean shouldBeStarted() {
        assert(getRequest().getOptions().isWikiSiteActivated(Options.WikiSite.wikiFrance));
        
        /*
        != mammals, birds, ...
         */
        if( getFilteredTypes() == null ){
            return false;
        }

        /*
        != CEBRA, ...
         */
        return getSearchedTaxon().indexOf(" ") >= 0;
    }

    /**
     * Plant and algae both search the plant and algae sections, fish searches only fish, and ELSE
     * searches crustacea and shell. Fungi, arthropod, amphibian, bird, mammal and reptile return
     * null, which shouldBeStarted treats as not applicable. A null type, or one not handled in the
     * switch, searches all five sections.
     */
    String[] getFilteredTypes(){
        if (getSearchedType() == null){
            return types_;
        }
        switch(getSearchedType()){
            case PLANT:
                return plantTypes_;
            case ALGAE:
                return plantTypes_;
            case FUNGI:
                return null;
            case ARTHROPOD:
                return null;
            case AMPHIBIAN:
                return null;
            case BIRD:
                return null;
            case FISH:
                return fishTypes_;
            case MAMMAL:
                return null;
            case REPTILE:
                return null;
            case ELSE:
                return elseTypes_;
        }
        return types_;
    }

    @Override
    void doRequest(String taxon) {
        // Form-encodes spaces only, so "Rhinomuraena quaesita" is sent as "Rhinomuraena+quaesita".
        String cleanedTaxon = taxon.replaceAll(" ", "+");
        for(String type: getFilteredTypes()){
            String response;

            //get the response
            try {
                String url = "http://www.aquabase.org/search.php3";
                // Asks for an exact ("egal") match on the scientific name; %5B%5D is the
                // URL-encoded "[]" of the array-style field names.
                String data = "section=" + type
                        + "&start=0"
                        + "&doit=yes"
                        + "&criteria%5B%5D=Nom+scientifique"
                        + "&mode%5B%5D=egal"
                        + "&pattern%5B%5D=" + cleanedTaxon
                        + "&more_criteria=0";

                HTTPClient httpClient = getHTTPClient(url);
                httpClient.connect("POST", data);
                int errorCode = httpClient.getResponseCode();
                // A non-200 status skips only this section.
                if (HttpURLConnection.HTTP_OK != errorCode) {
                    displayTempError(type + " returned errorCode " + errorCode+" on "+url);
                    continue;
                }
                StringBuilder responseBuilder = new StringBuilder(50 * 1024);
                httpClient.displayResponse(type, responseBuilder, "UTF-8");
                response = responseBuilder.toString();

            } catch (Exception e) {
                e.printStackTrace();
                displayFinalError( e.getMessage());
                return;
            }
            displayTempStatus("Received page for "+type);


            // Case-sensitive check for the name with its original spacing in the raw page.
            if (response.indexOf(taxon) < 0 ) {
                displayTempError(type +" returned page without "+taxon);
                continue;
            }

            if (response.indexOf(aucuneRéponse_) >= 0) {
                displayTempError(type +" returned page with "+aucuneRéponse_);
                continue;
            }

            StringBuilder table = new StringBuilder();
            StringBuilder ahref = new StringBuilder();
            StringBuilder id = new StringBuilder();
            int pos = 0;
            // The outer loop walks each table with that border attribute, and the inner loop walks
            // each anchor whose href starts with "/" plus the section. A negative position from
            // extract ends a loop.
            while (pos >= 0) {
                pos = extract(response, pos, "<TABLE BORDER=\"0\"", EXTRACT.WITHOUT, "</TABLE>", EXTRACT.WITHOUT, table);
                if (pos < 0) {
                    break;
                }
                int pos2 = 0;
                while( pos2 >= 0 ) {
                    pos2 = extract(table, pos2, "<A HREF=\"/"+type, EXTRACT.WITH, "</A>", EXTRACT.WITHOUT, ahref);
                    if( pos2 < 0 ){
                        break;
                    }

                    // The anchor text, stripped of HTML, is compared case-insensitively, so rows
                    // for other species are passed over.
                    String taxonFound = cleanStringFromHTML(ahref.toString());
                    if(taxonFound.equalsIgnoreCase(taxon) ){
                        // The id is the text between "view.php3?id=" and the closing quote. For
                        // the regression case it is 1368, giving ".../fish/view.php3?id=1368" and
                        // "* {{Aquabase|fish|1368|Rhinomuraena quaesita...".
                        int pos3 = extract(ahref, 0, "/view.php3?id=", EXTRACT.WITHOUT, "\">", EXTRACT.WITHOUT, id);
                        if( pos3 < 0) {
                            continue;
                        }
                        displayFinalURL("http://www.aquabase.org/"+type+"/view.php3?id=" + id);
                        displayFinalResult("* {{Aquabase|"+type+"|"+id+"|"+taxon+consultele()+" }}", true);
                        
                        //we are done! It's okay!
                        return;
                    }
                }
            }
        }
        // Reached only when every section was skipped or had no matching anchor.
        displayFinalError( "no request succeeded");
    }

    @Override
    public Object clone() throws CloneNotSupportedException {
        // Builds a fresh instance and copies this one's state into it through copyToClone.
        SiteThread siteThread = new SiteThreadAquabase();
        siteThread.copyToClone(this);
        return siteThread;
    }
    
    private static SiteThread mainInstance_ = new SiteThreadAquabase();

    public static SiteThread getMainInstance() {
        return mainInstance_;
    }
}
