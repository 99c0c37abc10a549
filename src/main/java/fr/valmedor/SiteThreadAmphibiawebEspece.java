/*
 * Looks up a two-word amphibian species name on AmphibiaWeb and turns the page into citation
 * templates for French Wikipedia and Wikimedia Commons. shouldBeStarted gates the run on rank,
 * type and a space in the name. doRequest splits the name into genus and species, fetches the
 * query page and rejects pages that lack the name or carry the no-match text. It then pulls the
 * author string and emits one template per site. Since the constructor is private, outside code
 * gets instances from the shared main instance or through clone.
 */
package fr.valmedor;

import fr.valmedor.Options.WikiSite;

import static fr.valmedor.Options.WikiSite.wikiCommons;
import static fr.valmedor.Options.WikiSite.wikiFrance;

/**
 * For example searching Plethodon+nettingi
 * <PRE>
 * http://amphibiaweb.org/cgi/amphib_query?query_src=aw_lists_genera_&where-genus=Plethodon&where-species=nettingi
 * Plethodon nettingi Green, 1938
 * The PURPLE-BELLY STREAMSIDE SALAMANDER
 *
 * http://amphibiaweb.org/cgi/amphib_query?where-genus=Batrachoseps&where-species=attenuatus
 * Batrachoseps attenuatus (Eschscholtz, 1833)
 * The SLENDER SALAMANDER
 *
 * Unknown taxon:
 * Sorry - no matches. Please try again.
 * </PRE>
 */
public class SiteThreadAmphibiawebEspece extends SiteThread {
    private SiteThreadAmphibiawebEspece() {
        super("Amphibiaweb species",  new WikiSite[] { wikiFrance, wikiCommons });
    }

    @Override
    String getDescription() {
        return "Amphibian species";
    }

    @Override
    boolean shouldBeStarted() {
        // Only asserts that one of the two target sites is active; a null rank or type counts as
        // unspecified. Example: "Plethodon nettingi" with no rank passes, while "Plethodon" fails
        // for lack of a space.
        assert (getRequest().getOptions().isWikiSiteActivated(wikiFrance) || getRequest().getOptions().isWikiSiteActivated(wikiCommons));

        if ((getSearchedRank() != null) && (getSearchedRank() != SiteThread.Rank.Species)) return false;
        if ((getSearchedType() != null) && (getSearchedType() != TYPE.AMPHIBIAN)) return false;
        return (getSearchedTaxon().indexOf(" ") >= 0);
    }

    @Override
    NonRegressionRequest[] getNonRegressionRequests() {
        // Each case gives the searched name, the expected lines prefixed by their target site, and
        // the expected URL; the last, a name not on the site, expects null for both.
        return new NonRegressionRequest[] {
        new NonRegressionRequest(
                "Anaxyrus americanus",
                "WFrance:* {{Amphibiaweb espèce|Anaxyrus|americanus|consulté le=10 mars 2012 }}\n"+
                "Commons:* {{Amphibiaweb species|Anaxyrus|americanus }}",
                "http://amphibiaweb.org/cgi/amphib_query?query_src=aw_lists_genera_&where-genus=Anaxyrus&where-species=americanus")
           ,
        new NonRegressionRequest(
                   "Plethodon nettingi",
                   "WFrance:* {{Amphibiaweb espèce|Plethodon|nettingi|Green, 1938|consulté le=10 mars 2012 }}\n"+
                   "Commons:* {{Amphibiaweb species|Plethodon|nettingi|Green, 1938 }}",
                   "http://amphibiaweb.org/cgi/amphib_query?query_src=aw_lists_genera_&where-genus=Plethodon&where-species=nettingi")
               ,
        new NonRegressionRequest(
                   "Batrachoseps attenuatus",
                   "WFrance:* {{Amphibiaweb espèce|Batrachoseps|attenuatus|(Eschscholtz, 1833)|consulté le=10 mars 2012 }}\n"+
                   "Commons:* {{Amphibiaweb species|Batrachoseps|attenuatus|(Eschscholtz, 1833) }}",
                   "http://amphibiaweb.org/cgi/amphib_query?query_src=aw_lists_genera_&where-genus=Batrachoseps&where-species=attenuatus")
                ,
        new NonRegressionRequest(
                   "Christophe christophe",
                   null,
                   null)
        };
    }

    /**
     * Text the site shows for an unknown taxon, as in the class Javadoc; a page containing it is
     * rejected.
     */
    static final String taxonNotFound404_ = "Sorry - no matches. Please try again.";

    @Override
    void doRequest(String taxon) {
        int pos = taxon.indexOf(" ");
        // Rejects both a missing space (-1) and a leading space (0), since either would leave the
        // genus empty.
        if (pos <= 0) {
            displayFinalError("taxon doesn't look like a specie: "+taxon);
            return;
        }
        // Splits at the first space: "Batrachoseps attenuatus" gives pos 12, genus "Batrachoseps"
        // and species "attenuatus"; any further words stay in species.
        String genus = taxon.substring(0, pos).trim();
        String species = taxon.substring(pos+1, taxon.length()).trim();

        displayTempStatus("genus='"+genus+"' species='"+species+"'");

        String url;
        String response;
        try {
            url = "http://amphibiaweb.org/cgi/amphib_query?query_src=aw_lists_genera_&where-genus="+genus+"&where-species="+species;
            HTTPClient httpClient = getHTTPClient(url);
            httpClient.connect("GET", null);

            // A non-200 status or an exception ends the request with a final error; the finally
            // block closes the client on every path, including these early returns.
            int errorCode = httpClient.getResponseCode();
            if (200 != errorCode) {
                displayFinalError("returned errorCode "+errorCode+" on "+url);
                return;
            }
            StringBuilder responseBuilder = new StringBuilder(50*1024);
            httpClient.displayResponse(null, responseBuilder, "UTF-8");
            response = responseBuilder.toString();
        } catch (Exception e) {
            e.printStackTrace();
            displayFinalError(e.getMessage());
            return;
        } finally {
            closeHTTPClient();
        }

        displayTempStatus("Received page");

        // <h3>Plethodon <i>nettingi</i> </h3>
        // <br>
        // Green, 1938<br>
        // <br>
        if (response.indexOf(taxon) < 0) {
            displayFinalError("returned page without "+taxon);
            return;
        }
        // The page must contain the full searched name and must not contain the no-match text;
        // failing either check emits no template.
        if (response.indexOf(taxonNotFound404_) >= 0) {
            displayFinalError("returned page with "+taxonNotFound404_);
            return;
        }
        StringBuilder searched = new StringBuilder();
        StringBuilder author = new StringBuilder();

        // Marker built from the name, "<p><em>Plethodon</em> <em>nettingi" for the Javadoc
        // example; the author is the text after it up to the next "<br />".
        searched.append("<p><em>");
        searched.append(genus);
        searched.append("</em> <em>");
        searched.append(species);
        pos = extract(response, 0, searched.toString(), EXTRACT.WITHOUT, "<br />", EXTRACT.WITHOUT, author);
//        Dolichophis caspius (Gmelin, 1789)&nbsp;</p><p><br />
       if (pos<0) displayTempError("Received page does not contain "+searched+"..<br />");

       // A missing marker only raises a temporary error and processing goes on; the captured text
       // is passed through cleanStringFromHTML and trimmed.
       String authorStr= cleanStringFromHTML(author.toString()).trim();
       // Groups longer than one character, such as "(Eschscholtz, 1833)", are kept.
       authorStr= authorStr.replaceAll("\\(.\\)", "").trim(); // Remove single-character parenthesized marks such as "(a)"

        displayFinalURL(url);

        // An empty author selects the templates without the author field; only the French
        // templates get the consultele() suffix, matching the WFrance-only "consulté le" in the
        // test cases.
        if (authorStr.length() == 0) {
            displayFinalResult(wikiFrance,
                "* {{Amphibiaweb espèce|"+genus+"|"+species+consultele()+" }}", true);
            displayFinalResult(wikiCommons,
                "* {{Amphibiaweb species|"+genus+"|"+species+" }}", true);
        } else {
            displayFinalResult(wikiFrance,
                "* {{Amphibiaweb espèce|"+genus+"|"+species+"|"+authorStr+consultele()+" }}", true);
            displayFinalResult(wikiCommons,
                "* {{Amphibiaweb species|"+genus+"|"+species+"|"+authorStr+" }}", true);
        }

    }

    // ==================================
    @Override
    public Object clone() throws CloneNotSupportedException {
        // Builds a fresh instance through the private constructor, then copies this thread's state
        // into it with copyToClone.
        SiteThread siteThread= new SiteThreadAmphibiawebEspece();
        siteThread.copyToClone(this);
        return siteThread;
    }

    /**
     * Single shared instance handed out by getMainInstance.
     */
    private static SiteThread mainInstance_ = new SiteThreadAmphibiawebEspece();
    public static SiteThread getMainInstance() {
        return mainInstance_;
    }
}
