/*
 * Fetches an AmphibiaWeb family list page and emits family citation templates for French Wikipedia
 * and Commons. When sub-taxa output is wanted, it follows them with the family's subfamilies,
 * genera and species. shouldBeStarted accepts single-word names ending in "dae". doRequest builds
 * the list URL from the name, checks the page, writes the family templates and then calls
 * extractAndDisplaySubTaxon. That method parses the page with extractSubTaxon, which walks
 * blockquote blocks and calls extractSpecies for each genus block, and formats the tree with
 * TaxonListUtils under the SiteThreadAmphibiawebSubTaxonList main instance, which
 * fillWithManagedSites registers.
 */
package fr.valmedor;

import java.util.HashMap;

import fr.valmedor.Options.WikiSite;

import static fr.valmedor.Options.WikiSite.wikiCommons;
import static fr.valmedor.Options.WikiSite.wikiFrance;
import static fr.valmedor.TaxonList.ItalicUsage.ItalicForGenusAndSpecies;

/**
 * For example searching Mantellidae
 * <PRE>
 * http://amphibiaweb.org/lists/Mantellidae.shtml
 * </PRE>
 */
public class SiteThreadAmphibiawebFamille extends SiteThread {
    private SiteThreadAmphibiawebFamille() {
        super("Amphibiaweb family", new WikiSite[] { wikiFrance, wikiCommons });
    }

    @Override
    String getDescription() {
        return "Amphibian family";
    }

    @Override
    void fillWithManagedSites(HashMap<SiteThread, String> sites) {
        // Registers the sub-taxon list thread with a null value; extractAndDisplaySubTaxon later
        // checks whether this same instance is activated.
        sites.put(SiteThreadAmphibiawebSubTaxonList.getMainInstance(), null);
    }
    
    @Override
    boolean shouldBeStarted() {
        // Only French Wikipedia activation is asserted here. Example: "Mantellidae" passes, "Hyla"
        // lacks the suffix and "Plethodon nettingi" contains a space, so both fail.
        assert (getRequest().getOptions().isWikiSiteActivated(wikiFrance));
        if ((getSearchedRank() != null) && (getSearchedRank() != SiteThread.Rank.Family)) return false;
        if ((getSearchedType() != null) && (getSearchedType() != TYPE.AMPHIBIAN)) return false;
        return (getSearchedTaxon().endsWith("dae") && (getSearchedTaxon().indexOf(" ")<0));
    }

    /**
     * Holds a single Hylidae case; it does not override anything, and its genera list differs from
     * the Hylidae case in getNonRegressionRequests by lacking Hyliola.
     */
    NonRegressionRequest[] getNonRegressionRequests2() {
        return new NonRegressionRequest[] {
        new NonRegressionRequest(
                "Hylidae",
                "WFrance:* {{Amphibiaweb famille|Hylidae|consulté le=10 mars 2012 }}\n"+
                "Commons:* {{Amphibiaweb family|Hylidae }}\n"+
                "WFrance:Selon {{Bioref|Amphibiaweb famille|10 mars 2012}} :\n"+
                "* sous-famille [[Hylinae]]\n"+
                "* sous-famille [[Pelodryadinae]]\n"+
                "* sous-famille [[Phyllomedusinae]]\n"+
                "\n"+
                "Commons:* {{Taxa|subfamiliae|Hylinae|Pelodryadinae|Phyllomedusinae|source=Amphibiaweb|note=Plus {{SimpleTaxa|genera|Dryaderces|Lysapsus}}|accessdate=2012-03-10}}\n"+
                "\n"+                "* {{Genera|Acris|Agalychnis|Anotheca|Aparasphenodon|Aplastodiscus|Argenteohyla|Bokermannohyla|Bromeliohyla|Charadrahyla|Corythomantis|Cruziohyla|Cyclorana|Dendropsophus|Diaglena|Dryaderces|Duellmanohyla|Ecnomiohyla|Exerodonta|Hyla|Hylomantis|Hyloscirtus|Hypsiboas|Isthmohyla|Itapotihyla|Litoria|Lysapsus|Megastomatohyla|Myersiohyla|Nyctimantis|Nyctimystes|Osteocephalus|Osteopilus|Pachymedusa|Phasmahyla|Phrynomedusa|Phyllodytes|Phyllomedusa|Plectrohyla|Pseudacris|Pseudis|Ptychohyla|Scarthyla|Scinax|Smilisca|Sphaenorhynchus|Tepuihyla|Tlalocohyla|Trachycephalus|Triprion|Xenohyla|source=Amphibiaweb|accessdate=2012-03-10}}",
                "http://amphibiaweb.org/lists/Allophrynidae.shtml")
        };
    }

    /* http://amphibiaweb.org/lists/Mantellidae.shtml contains
    <a href="/cgi-bin/amphib_query?where-genus=Boophis&where-species=albolineatus">
    Boophis albolineatus
    </a>
    ...
     */
    @Override
    NonRegressionRequest[] getNonRegressionRequests() {
        // Cases cover families with genera only (Allophrynidae, Hemisotidae), subfamilies holding
        // genera (Mantellidae), a French output listing only subfamilies (Hylidae), and an unknown
        // family expecting null output and URL.
        return new NonRegressionRequest[] {
        new NonRegressionRequest(
                "Allophrynidae",
                "WFrance:* {{Amphibiaweb famille|Allophrynidae|consulté le=10 mars 2012 }}\n"+
                "Commons:* {{Amphibiaweb family|Allophrynidae }}\n"+
                "WFrance:Selon {{Bioref|Amphibiaweb famille|10 mars 2012}} :\n"+
                "* genre ''[[Allophryne]]''\n"+
                "\n"+
                "Commons:* {{Genera|Allophryne|source=Amphibiaweb|accessdate=2012-03-10}}",
                "http://amphibiaweb.org/lists/Allophrynidae.shtml")
                ,
        new NonRegressionRequest(
                "Mantellidae",
                "WFrance:* {{Amphibiaweb famille|Mantellidae|consulté le=10 mars 2012 }}\n"+
                "Commons:* {{Amphibiaweb family|Mantellidae }}\n"+
                "WFrance:Selon {{Bioref|Amphibiaweb famille|10 mars 2012}} :\n"+
                "* sous-famille [[Boophinae]]\n"+
                "** genre ''[[Boophis]]''\n"+
                "* sous-famille [[Laliostominae]]\n"+
                "** genre ''[[Aglyptodactylus]]''\n"+
                "** genre ''[[Laliostoma]]''\n"+
                "* sous-famille [[Mantellinae]]\n"+
                "** genre ''[[Blommersia]]''\n"+
                "** genre ''[[Boehmantis]]''\n"+
                "** genre ''[[Gephyromantis]]''\n"+
                "** genre ''[[Guibemantis]]''\n"+
                "** genre ''[[Mantella]]''\n"+
                "** genre ''[[Mantidactylus]]''\n"+
                "** genre ''[[Spinomantis]]''\n"+
                "** genre ''[[Tsingymantis]]''\n"+
                "** genre ''[[Wakea]]''\n"+
                "\n"+
                "Commons:* {{Taxa|subfamiliae|Boophinae|Laliostominae|Mantellinae|source=Amphibiaweb|accessdate=2012-03-10}}\n"+
                "\n"+                "* {{Genera|Aglyptodactylus|Blommersia|Boehmantis|Boophis|Gephyromantis|Guibemantis|Laliostoma|Mantella|Mantidactylus|Spinomantis|Tsingymantis|Wakea|source=Amphibiaweb|accessdate=2012-03-10}}",
                "http://amphibiaweb.org/lists/Mantellidae.shtml")
                ,
        new NonRegressionRequest(
                "Hylidae",
                "WFrance:* {{Amphibiaweb famille|Hylidae|consulté le=10 mars 2012 }}\n"+
                "Commons:* {{Amphibiaweb family|Hylidae }}\n"+
                "WFrance:Selon {{Bioref|Amphibiaweb famille|10 mars 2012}} :\n"+
                "* sous-famille [[Hylinae]]\n"+
                "* sous-famille [[Pelodryadinae]]\n"+
                "* sous-famille [[Phyllomedusinae]]\n"+
                "\n"+
                "Commons:* {{Taxa|subfamiliae|Hylinae|Pelodryadinae|Phyllomedusinae|source=Amphibiaweb|note=Plus {{SimpleTaxa|genera|Dryaderces|Lysapsus}}|accessdate=2012-03-10}}\n"+
                "\n"+                "* {{Genera|Acris|Agalychnis|Anotheca|Aparasphenodon|Aplastodiscus|Argenteohyla|Bokermannohyla|Bromeliohyla|Charadrahyla|Corythomantis|Cruziohyla|Cyclorana|Dendropsophus|Diaglena|Dryaderces|Duellmanohyla|Ecnomiohyla|Exerodonta|Hyla|Hyliola|Hylomantis|Hyloscirtus|Hypsiboas|Isthmohyla|Itapotihyla|Litoria|Lysapsus|Megastomatohyla|Myersiohyla|Nyctimantis|Nyctimystes|Osteocephalus|Osteopilus|Pachymedusa|Phasmahyla|Phrynomedusa|Phyllodytes|Phyllomedusa|Plectrohyla|Pseudacris|Pseudis|Ptychohyla|Scarthyla|Scinax|Smilisca|Sphaenorhynchus|Tepuihyla|Tlalocohyla|Trachycephalus|Triprion|Xenohyla|source=Amphibiaweb|accessdate=2012-03-10}}",
                "http://amphibiaweb.org/lists/Hylidae.shtml")
                ,
        new NonRegressionRequest(
                "Hemisotidae",
                "WFrance:* {{Amphibiaweb famille|Hemisotidae|consulté le=10 mars 2012 }}\n"+
                "Commons:* {{Amphibiaweb family|Hemisotidae }}\n"+
                "WFrance:Selon {{Bioref|Amphibiaweb famille|10 mars 2012}} :\n"+
                "* genre ''[[Hemisus]]''\n"+
                "\n"+
                "Commons:* {{Genera|Hemisus|source=Amphibiaweb|accessdate=2012-03-10}}",
                "http://amphibiaweb.org/lists/Hemisotidae.shtml")
                ,
        new NonRegressionRequest(
                   "Christophidae",
                   null,
                   null)
        };
    }

    /**
     * Same no-match text as the species thread; a page containing it is rejected.
     */
    static final String taxonNotFound404_ = "Sorry - no matches. Please try again.";

    @Override
    void doRequest(String taxon) {
        String url;
        String response;
        try {
            // The name goes unchanged between the lists path and the .shtml suffix, so Mantellidae
            // gives lists/Mantellidae.shtml.
            url = "http://amphibiaweb.org/lists/"+taxon+".shtml";
            HTTPClient httpClient = getHTTPClient(url);
            httpClient.connect("GET", null);

            // A non-200 status or an exception ends with a final error; the finally block closes
            // the client on every path.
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

//        <h3>Allophrynidae (10 spp.)</h3>
        if (response.indexOf(taxon) < 0) {
            displayFinalError("returned page without "+taxon);
            return;
        }
        // The page must name the family and must not hold the no-match text; otherwise nothing is
        // emitted.
        if (response.indexOf(taxonNotFound404_) >= 0) {
            displayFinalError("returned page with "+taxonNotFound404_);
            return;
        }
        
        displayFinalURL(url);

        // Family templates are written before the sub-taxa, so they appear even when the sub-taxon
        // list is empty; only the French one carries the consultele() suffix.
        displayFinalResult(wikiFrance,
                "* {{Amphibiaweb famille|"+taxon+consultele()+" }}", true);
        displayFinalResult(wikiCommons,
                "* {{Amphibiaweb family|"+taxon+" }}", true);
        
        extractAndDisplaySubTaxon(response, taxon);
    }
    
    private void extractAndDisplaySubTaxon(String response, String taxon) {
        // Parsing is skipped unless this is a non-regression run or the sub-taxon list thread is
        // activated, so regression runs also compare the lists.
        if (! isNonRegression() && ! getRequest().getOptions().isSiteThreadActivated(SiteThreadAmphibiawebSubTaxonList.getMainInstance())) {
            return;
        }

        TaxonList taxonList= extractSubTaxon(response);
        // An empty list emits nothing and leaves the request's notes and separator settings
        // untouched.
        if (taxonList.isEmpty()) return;

        // The same builder is passed first to the French formatter and then to
        // enableSubTaxaSeparator.
        StringBuilder separatorSB= new StringBuilder();
        // Both list results use the sub-taxon list thread's priority rather than this thread's,
        // and pass false where the family templates pass true.
        displayFinalResult(wikiFrance,
                SiteThreadAmphibiawebSubTaxonList.getMainInstance().getResultPriority(),
                TaxonListUtils.toWikiFranceTaxonList(taxonList, "Amphibiaweb famille", ItalicForGenusAndSpecies, getRequest().getOptions(), separatorSB), false);
        displayFinalResult(wikiCommons,
                SiteThreadAmphibiawebSubTaxonList.getMainInstance().getResultPriority(),
            TaxonListUtils.toWikiCommonsTaxonList(taxonList, "Amphibiaweb", getRequest().getOptions(), TaxonRank.Family, null), false);
        getRequest().enableNotesEtReferences();
        getRequest().enableSubTaxaSeparator(separatorSB);
    }

    TaxonList extractSubTaxon(String response) {
        // Genera found before any subfamily go to the top level; each genus after a subfamily
        // heading nests under the latest subfamily. Blocks naming neither are skipped.
        TaxonList taxonList= new TaxonList();

        StringBuilder blockquote= new StringBuilder();
        StringBuilder genus= new StringBuilder();
        Taxon currentSubFamily= null;

//    <blockquote>
//    Genus <b>Allophryne</b>
//    </blockquote>

        int pos= 0;
        while (pos>=0) {
            // A negative pos means no further block, so the list built so far is returned.
            pos= extract(response, pos, "<blockquote>", EXTRACT.WITHOUT, "blockquote>", EXTRACT.WITHOUT, blockquote);
            if ( pos < 0) return taxonList;
            // Step back so the closing tag can start the next block search
            pos -= 2 + "blockquote>".length();
            // The genus builder is reused for subfamily names too; the genus label is tested
            // first, so a block holding both labels counts as a genus.
            int pos2= extract(blockquote, 0, "Genus <b>", EXTRACT.WITHOUT, "</b>", EXTRACT.WITHOUT, genus);
            if (pos2>=0) {
                Taxon taxon= new Taxon(genus.toString().trim(), "", TaxonRank.Genus);
                if (currentSubFamily==null) {
                    taxonList.add(taxon);
                } else {
                    currentSubFamily.addSubTaxon(taxon);
                }
                // Species links inside this same block become children of the new genus.
                extractSpecies(blockquote, taxon);
                continue;
            }
            pos2= extract(blockquote, 0, "Subfamily <b>", EXTRACT.WITHOUT, "</b>", EXTRACT.WITHOUT, genus);
            if (pos2>=0) {
                // Replaces the current subfamily; genera met from here on go under it until the
                // next subfamily heading.
                currentSubFamily= new Taxon(genus.toString().trim(), "", TaxonRank.Subfamily);
                taxonList.add(currentSubFamily);
            }
        }

        return taxonList;
    }

    /** Filtered
    &lt;a href="/cgi-bin/amphib_query?where-genus=Mantidactylus&where-species=goudotii"&gt; Mantidactylus&nbsp;goudotii </a> */
    void extractSpecies(StringBuilder genusBlockquote, Taxon genus) {
        StringBuilder ahref= new StringBuilder();
        StringBuilder species= new StringBuilder();

        int pos= 0;
        while (pos>=0) {
            // Each capture runs from the query link prefix to the next "</td>"; the loop ends when
            // no further link is found.
            pos= extract(genusBlockquote, pos, "<a href=\"/cgi-bin/amphib_query?where-genus=", EXTRACT.WITHOUT, "</td>", EXTRACT.WITHOUT, ahref);
            if ( pos < 0) return;
            // The link text between "\">" and "</a>" is trimmed and taken as the species name; a
            // capture without it adds nothing.
            int pos2= extract(ahref, 0, "\">", EXTRACT.WITHOUT, "</a>", EXTRACT.WITHOUT, species);
            if (pos2>=0) {
                Taxon taxon= new Taxon(species.toString().trim(), "", TaxonRank.Species);
                genus.addSubTaxon(taxon);
                continue;
            }
        }
    }

    // ==================================
    @Override
    public Object clone() throws CloneNotSupportedException {
        // Builds a fresh instance through the private constructor, then copies this thread's state
        // into it with copyToClone.
        SiteThread siteThread= new SiteThreadAmphibiawebFamille();
        siteThread.copyToClone(this);
        return siteThread;
    }

    /**
     * Single shared instance handed out by getMainInstance; outside code can get others only
     * through clone, since the constructor is private.
     */
    private static SiteThread mainInstance_ = new SiteThreadAmphibiawebFamille();
    public static SiteThread getMainInstance() {
        return mainInstance_;
    }
}
