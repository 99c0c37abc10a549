/*
 * Finds a fish family on a FishBase mirror and publishes wiki reference lines for it on French
 * Wikipedia, Wikimedia Commons and Wikispecies, plus a genus, species and subspecies list built
 * from the family's nominal species page. shouldBeStarted admits only single-word names ending in
 * "ae", and doRequest then resolves the family id through getFamilies. getFamilies scrapes the
 * family selector of the mirror's search page into one static name-to-id map that all instances
 * share, and it is read and filled only while that map's lock is held. With an id known,
 * extractSubTaxons fetches the species page, extractSpecies turns it into a taxon tree, and the
 * list is displayed before the URL and the per-site templates.
 */
package fr.valmedor;

import java.net.HttpURLConnection;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

public
class SiteThreadFishBaseFamille extends SiteThread
{                                         
    private              final static String    idPrefix_ = "FamilySummary.cfm?id=";
    private              final static String    idPostfix_ = "&lang=";
    /**
     * Marker used both to open and to close each captured option in getFamilies, so one option's
     * capture runs up to the start of the next option.
     */
    private              final static String    optionValue = "<OPTION value=";

    /**
     * Private so that instances come only from mainInstance_ and clone; the label and the three
     * target wikis are passed to SiteThread.
     */
    private SiteThreadFishBaseFamille()
    {
        super("FishBase famille",
              new Options.WikiSite [] { Options.WikiSite.wikiFrance,
                                        Options.WikiSite.wikiCommons,
                                        Options.WikiSite.wikiSpecies });
    }

    @Override
    String getDescription()
    {
        return "Fish family";
    }
    /**
     * Registers the sub-taxon list site's main instance with a null value; extractSubTaxons checks
     * whether that site is activated before fetching species.
     */
    @Override
    void fillWithManagedSites(HashMap<SiteThread, String> sites)
    {
        sites.put(SiteThreadFishBaseSubTaxonList.getMainInstance(), null);
    }

    /**
     * Runs only when the searched rank and type are unset or equal Family and FISH. For example
     * "Serranidae" passes, while "Serranus scriba" fails on the space and "Perciformes" fails on
     * the "ae" ending.
     */
    @Override
    boolean shouldBeStarted()
    {
        if (null != getSearchedRank() && SiteThread.Rank.Family != getSearchedRank())
            return false;
        if (null != getSearchedType() && getSearchedType() != SiteThread.TYPE.FISH)
            return false;
        return getSearchedTaxon().indexOf(" ") < 0 && !getSearchedTaxon().endsWith("formes") && getSearchedTaxon().endsWith("ae");
    }

    /**
     * Two real families with their expected wiki output and final URL, plus "Christophe", which
     * the name filter rejects and which has null expected output and URL.
     */
    @Override
    NonRegressionRequest [] getNonRegressionRequests()
    {
        return new NonRegressionRequest [] { new NonRegressionRequest("Serranidae",
                                                                      "WFrance:Selon {{Bioref|FishBase famille|10 mars 2012}} :\n" +
                                                                      "{{colonnes|taille=25|\n" +
                                                                      "* genre ''[[Acanthistius]]''\n" +
                                                                      "* genre ''[[Aethaloperca]]''\n" +
                                                                      "* genre ''[[Alphestes]]''\n" +
                                                                      "* genre ''[[Anatolanthias]]''\n" +
                                                                      "* genre ''[[Anthias]]''\n" +
                                                                      "* genre ''[[Anyperodon]]''\n" +
                                                                      "* genre ''[[Aporops]]''\n" +
                                                                      "* genre ''[[Aulacocephalus]]''\n" +
                                                                      "* genre ''[[Baldwinella]]''\n" +
                                                                      "* genre ''[[Bathyanthias]]''\n" +
                                                                      "* genre ''[[Belonoperca]]''\n" +
                                                                      "* genre ''[[Bullisichthys]]''\n" +
                                                                      "* genre ''[[Caesioperca]]''\n" +
                                                                      "* genre ''[[Caesioscorpis]]''\n" +
                                                                      "* genre ''[[Caprodon]]''\n" +
                                                                      "* genre ''[[Centropristis]]''\n" +
                                                                      "* genre ''[[Cephalopholis]]''\n" +
                                                                      "* genre ''[[Chelidoperca]]''\n" +
                                                                      "* genre ''[[Choranthias]]''\n" +
                                                                      "* genre ''[[Cratinus]]''\n" +
                                                                      "* genre ''[[Cromileptes]]''\n" +
                                                                      "* genre ''[[Dactylanthias]]''\n" +
                                                                      "* genre ''[[Dermatolepis]]''\n" +
                                                                      "* genre ''[[Diplectrum]]''\n" +
                                                                      "* genre ''[[Diploprion]]''\n" +
                                                                      "* genre ''[[Dules]]''\n" +
                                                                      "* genre ''[[Epinephelides]]''\n" +
                                                                      "* genre ''[[Epinephelus]]''\n" +
                                                                      "* genre ''[[Giganthias]]''\n" +
                                                                      "* genre ''[[Gonioplectrus]]''\n" +
                                                                      "* genre ''[[Gracila]]''\n" +
                                                                      "* genre ''[[Grammistes]]''\n" +
                                                                      "* genre ''[[Grammistops]]''\n" +
                                                                      "* genre ''[[Hemanthias]]''\n" +
                                                                      "* genre ''[[Hemilutjanus]]''\n" +
                                                                      "* genre ''[[Holanthias]]''\n" +
                                                                      "* genre ''[[Hypoplectrodes]]''\n" +
                                                                      "* genre ''[[Hypoplectrus]]''\n" +
                                                                      "* genre ''[[Hyporthodus]]''\n" +
                                                                      "* genre ''[[Jeboehlkia]]''\n" +
                                                                      "* genre ''[[Lepidoperca]]''\n" +
                                                                      "* genre ''[[Liopropoma]]''\n" +
                                                                      "* genre ''[[Luzonichthys]]''\n" +
                                                                      "* genre ''[[Meganthias]]''\n" +
                                                                      "* genre ''[[Mycteroperca]]''\n" +
                                                                      "* genre ''[[Nemanthias]]''\n" +
                                                                      "* genre ''[[Niphon]]''\n" +
                                                                      "* genre ''[[Odontanthias]]''\n" +
                                                                      "* genre ''[[Othos]]''\n" +
                                                                      "* genre ''[[Paralabrax]]''\n" +
                                                                      "* genre ''[[Paranthias]]''\n" +
                                                                      "* genre ''[[Parasphyraenops]]''\n" +
                                                                      "* genre ''[[Plectranthias]]''\n" +
                                                                      "* genre ''[[Plectropomus]]''\n" +
                                                                      "* genre ''[[Pogonoperca]]''\n" +
                                                                      "* genre ''[[Pronotogrammus]]''\n" +
                                                                      "* genre ''[[Pseudanthias]]''\n" +
                                                                      "* genre ''[[Pseudogramma]]''\n" +
                                                                      "* genre ''[[Rabaulichthys]]''\n" +
                                                                      "* genre ''[[Rainfordia]]''\n" +
                                                                      "* genre ''[[Rypticus]]''\n" +
                                                                      "* genre ''[[Sacura]]''\n" +
                                                                      "* genre ''[[Saloptia]]''\n" +
                                                                      "* genre ''[[Schultzea]]''\n" +
                                                                      "* genre ''[[Selenanthias]]''\n" +
                                                                      "* genre ''[[Serraniculus]]''\n" +
                                                                      "* genre ''[[Serranocirrhitus]]''\n" +
                                                                      "* genre ''[[Serranus]]''\n" +
                                                                      "* genre ''[[Suttonia]]''\n" +
                                                                      "* genre ''[[Tosana]]''\n" +
                                                                      "* genre ''[[Tosanoides]]''\n" +
                                                                      "* genre ''[[Trachypoma]]''\n" +
                                                                      "* genre ''[[Triso]]''\n" +
                                                                      "* genre ''[[Variola]]''\n" +
                                                                      "* genre ''[[Zalanthias]]''\n" +
                                                                      "}}\n\n" +
                                                                      "Commons:* {{Genera|Acanthistius|Aethaloperca|Alphestes|Anatolanthias|Anthias|Anyperodon|Aporops|Aulacocephalus|Baldwinella|Bathyanthias|Belonoperca|Bullisichthys|Caesioperca|Caesioscorpis|Caprodon|Centropristis|Cephalopholis|Chelidoperca|Choranthias|Cratinus|Cromileptes|Dactylanthias|Dermatolepis|Diplectrum|Diploprion|Dules|Epinephelides|Epinephelus|Giganthias|Gonioplectrus|Gracila|Grammistes|Grammistops|Hemanthias|Hemilutjanus|Holanthias|Hypoplectrodes|Hypoplectrus|Hyporthodus|Jeboehlkia|Lepidoperca|Liopropoma|Luzonichthys|Meganthias|Mycteroperca|Nemanthias|Niphon|Odontanthias|Othos|Paralabrax|Paranthias|Parasphyraenops|Plectranthias|Plectropomus|Pogonoperca|Pronotogrammus|Pseudanthias|Pseudogramma|Rabaulichthys|Rainfordia|Rypticus|Sacura|Saloptia|Schultzea|Selenanthias|Serraniculus|Serranocirrhitus|Serranus|Suttonia|Tosana|Tosanoides|Trachypoma|Triso|Variola|Zalanthias|source=FishBase|accessdate=2012-03-10}}\n" +
                                                                      "Commons:* {{FishBase family|289|Serranidae }}\n" +
                                                                      "WFrance:* {{FishBase famille|289|''Serranidae''|consult\u00e9 le=10 mars 2012 }}",
                                                                      "http://www.fishbase.org/Summary/FamilySummary.cfm?id=289"),
                                                  new NonRegressionRequest("Tetraodontidae",
                                                                      "WFrance:Selon {{Bioref|FishBase famille|10 mars 2012}} :\n" +
                                                                      "{{colonnes|taille=25|\n" +
                                                                      "* genre ''[[Amblyrhynchotes]]''\n" +
                                                                      "* genre ''[[Arothron]]''\n" +
                                                                      "* genre ''[[Auriglobus]]''\n" +
                                                                      "* genre ''[[Canthigaster]]''\n" +
                                                                      "* genre ''[[Carinotetraodon]]''\n" +
                                                                      "* genre ''[[Chelonodon]]''\n" +
                                                                      "* genre ''[[Colomesus]]''\n" +
                                                                      "* genre ''[[Contusus]]''\n" +
                                                                      "* genre ''[[Ephippion]]''\n" +
                                                                      "* genre ''[[Feroxodon]]''\n" +
                                                                      "* genre ''[[Guentheridia]]''\n" +
                                                                      "* genre ''[[Javichthys]]''\n" +
                                                                      "* genre ''[[Lagocephalus]]''\n" +
                                                                      "* genre ''[[Leiodon]]''\n" +
                                                                      "* genre ''[[Marilyna]]''\n" +
                                                                      "* genre ''[[Omegophora]]''\n" +
                                                                      "* genre ''[[Pao]]''\n" +
                                                                      "* genre ''[[Pelagocephalus]]''\n" +
                                                                      "* genre ''[[Polyspina]]''\n" +
                                                                      "* genre ''[[Reicheltia]]''\n" +
                                                                      "* genre ''[[Sphoeroides]]''\n" +
                                                                      "* genre ''[[Takifugu]]''\n" +
                                                                      "* genre ''[[Tetractenos]]''\n" +
                                                                      "* genre ''[[Tetraodon]]''\n" +
                                                                      "* genre ''[[Torquigener]]''\n" +
                                                                      "* genre ''[[Tylerius]]''\n" +
                                                                      "}}\n\n" +
                                                                      "Commons:* {{Genera|Amblyrhynchotes|Arothron|Auriglobus|Canthigaster|Carinotetraodon|Chelonodon|Colomesus|Contusus|Ephippion|Feroxodon|Guentheridia|Javichthys|Lagocephalus|Leiodon|Marilyna|Omegophora|Pao|Pelagocephalus|Polyspina|Reicheltia|Sphoeroides|Takifugu|Tetractenos|Tetraodon|Torquigener|Tylerius|source=FishBase|accessdate=2012-03-10}}\n" +
                                                                      "Commons:* {{FishBase family|448|Tetraodontidae }}\n" +
                                                                      "WFrance:* {{FishBase famille|448|''Tetraodontidae''|consult\u00e9 le=10 mars 2012 }}",
                                                                      "http://www.fishbase.org/Summary/FamilySummary.cfm?id=448"),
                                                  new NonRegressionRequest("Christophe", null, null) };
    }

    /**
     * Holds the shared family map's lock for the whole request, so only one thread at a time can
     * fill or read the static map. A failed load or an unknown name ends the request silently,
     * with no output.
     */
    @Override
    void doRequest(String taxon)
    {
        synchronized(familyIdByFamilyName_)
        {
            TreeMap<String, Integer> familyIdByFamilyName = getFamilies();
            if (null == familyIdByFamilyName)
                return;

            // Lookup is exact and case-sensitive, because the TreeMap uses natural String order.
            Integer familyId = familyIdByFamilyName.get(taxon);
            if (null == familyId)
                return;
            int id = familyId;
            
            // Generate the sub-taxa lists of the family
            try
            {
                // Sub-taxon extraction failures are swallowed so that the URL and template lines
                // below are still displayed.
                extractSubTaxons(taxon, id);
            }
            catch(Exception e) {}

            displayFinalURL("http://www.fishbase.org/Summary/FamilySummary.cfm?id=" + id);
            // For example Serranidae with id 289 gives "* {{FishBase family|289|Serranidae }}";
            // Commons and Wikispecies receive the same line.
            displayFinalResult(Options.WikiSite.wikiCommons, "* {{FishBase family|" + id + "|" + taxon + " }}", true);
            displayFinalResult(Options.WikiSite.wikiSpecies, "* {{FishBase family|" + id + "|" + taxon + " }}", true);
            // The French template italicises the name and appends the text returned by
            // consultele().
            displayFinalResult(Options.WikiSite.wikiFrance, "* {{FishBase famille|" + id + "|''" + taxon + "''" + consultele() + " }}", true);
        }
    }
    /**
     * Sorted by family name, static and shared by every instance, and also the monitor that
     * doRequest locks.
     */
    private static final TreeMap<String, Integer> familyIdByFamilyName_ = new TreeMap<String, Integer>();

    /**
     * Returns the cached map once it holds more than 20 entries. Otherwise it downloads the
     * mirror's search page and adds entries to the existing map, since put replaces any earlier id
     * for the same name. Returns null on an HTTP error, an exception, an error page or a missing
     * family section.
     */
    TreeMap<String, Integer> getFamilies()
    {
        if (familyIdByFamilyName_.size() > 20)
            return familyIdByFamilyName_;

        String url = null, response;
            try
            {
                // The mirror comes from the request options, and the page is read as ISO-8859-1
                // text.
                url = getRequest().getOptions().getFishBaseMirror() + "search.php";
                HTTPClient httpClient = getHTTPClient(url);
                httpClient.connect("GET", null, null);
                int errorCode = httpClient.getResponseCode();
                if (HttpURLConnection.HTTP_OK != errorCode)
                {
                    displayFinalError("returned errorCode " + errorCode + " on " + url);
                    return null;
                }

                StringBuilder responseBuilder = new StringBuilder(50*1024);
                httpClient.displayResponse("mainpage", responseBuilder, "ISO-8859-1", false);
                response = responseBuilder.toString();
            }
            catch(Exception e)
            {
                e.printStackTrace();
                displayFinalError(e.getMessage());
                return null;
            }

        displayTempStatus("Received main page");
        // isErrorMessage returns a non-null message when the page is an error page, and that
        // message is displayed as the failure.
        if (null != SiteThreadFishBaseEspece.isErrorMessage(response))
        {
            displayFinalError(SiteThreadFishBaseEspece.isErrorMessage(response));
            return null;
        }
        StringBuilder form = new StringBuilder();
        // Keeps only the text between the "Information by Family" heading and the next "<span ",
        // without either marker, so the options of other selectors are not scanned.
        int pos = extract(response, 0, "<b>Information by Family</b>", SiteThread.EXTRACT.WITHOUT, "<span ", SiteThread.EXTRACT.WITHOUT, form,
                          SiteThread.DISPLAY_ERROR_TYPE.DISPLAY_ERROR, StringUtils.CASE.INSENSITIVE);
        if (pos < 0)
            return null;

        StringBuilder option = new StringBuilder();
        StringBuilder familyName = new StringBuilder();
        StringBuilder familyId = new StringBuilder();

        for(pos = 0; pos >= 0; )
        {
            // Captures from one "<OPTION value=" through the next one, keeping both markers.
            pos = extract(form, pos, optionValue, SiteThread.EXTRACT.WITH, optionValue, SiteThread.EXTRACT.WITH, option,
                          SiteThread.DISPLAY_ERROR_TYPE.DISPLAY_ERROR, StringUtils.CASE.INSENSITIVE);
            // The scan ends when no further pair of markers is found, and the map is returned with
            // its size reported.
            if (pos < 0)
            {
                displayFinalError("Retrieved " + familyIdByFamilyName_.size() + " families");
                    return familyIdByFamilyName_;
                }
            // Steps back by the marker length so that the closing marker is scanned again as the
            // next option's opening marker.
            pos -= optionValue.length();

            // The id is the text between the marker and ">", and the name runs from ">" to the
            // trailing marker. For example "<OPTION value=289>Serranidae<OPTION value=" yields
            // "289" and "Serranidae".
            int pos2 = extract(option, 0, optionValue, SiteThread.EXTRACT.WITHOUT, ">", SiteThread.EXTRACT.WITHOUT, familyId,
                               SiteThread.DISPLAY_ERROR_TYPE.DISPLAY_ERROR, StringUtils.CASE.INSENSITIVE);
            if (pos2 < 0)
                continue;
            pos2 = extract(option, 0, ">", SiteThread.EXTRACT.WITHOUT, optionValue, SiteThread.EXTRACT.WITHOUT, familyName,
                           SiteThread.DISPLAY_ERROR_TYPE.DISPLAY_ERROR, StringUtils.CASE.INSENSITIVE);
            if (pos2 < 0)
                continue;
            // Only trimmed names ending in "dae" are stored, and an id that does not parse as an
            // int skips the entry without an error.
            if (familyName.toString().trim().endsWith("dae"))
            {
                try
                {
                    familyIdByFamilyName_.put(familyName.toString().trim(), Integer.parseInt(familyId.toString().trim()));
                }
                catch(Exception e) {}
            }
        }
        displayFinalError("Retrieved " + familyIdByFamilyName_.size() + " families");

        return familyIdByFamilyName_;
    }

    /**
     * Skipped unless a non-regression run is in progress or the sub-taxon list site is activated
     * in the options. Fetches the family's nominal species list, builds the taxon tree, and
     * displays it for French Wikipedia and Commons at the sub-taxon list site's priority.
     */
    private void extractSubTaxons(String taxon, int id)
    {
        if (!isNonRegression() && !getRequest().getOptions().isSiteThreadActivated(SiteThreadFishBaseSubTaxonList.getMainInstance()))
            return;

        String url = null, response;
        try
        {
            // The family name is appended to the query string as given.
            url = getRequest().getOptions().getFishBaseMirror() + "Nomenclature/NominalSpeciesList.php?family=" + taxon;

            HTTPClient httpClient = getHTTPClient(url);
            httpClient.connect("GET", null);
            int errorCode = httpClient.getResponseCode();
            if (HttpURLConnection.HTTP_OK != errorCode)
            {
                displayFinalError("returned errorCode " + errorCode + " on " + url);
                return;
            }
            StringBuilder responseBuilder = new StringBuilder(50*1024);
            httpClient.displayResponse("species", responseBuilder, "ISO-8859-1", false);
            response = responseBuilder.toString();
        }
        catch(Exception e)
        {
            e.printStackTrace();
            displayFinalError(e.getMessage());
            return;
        }
        finally
        {
            // The HTTP client is closed on every path, whether the request succeeded, returned a
            // bad code or threw.
            closeHTTPClient();
        }

        displayTempStatus("Received species page");
        if (null != SiteThreadFishBaseEspece.isErrorMessage(response))
        {
            displayFinalError(SiteThreadFishBaseEspece.isErrorMessage(response));
            return;
        }
        // The cancellation check comes after parsing, so a cancelled request stops before anything
        // is displayed.
        TaxonList taxonList = extractSpecies(response);
        throwRequestCancelledExceptionIfNeeded();
        // An empty tree displays nothing and leaves the request's notes and separator settings
        // unchanged.
        if (taxonList.isEmpty())
            return;

        // Filled by toWikiFranceTaxonList, then handed to the request as the sub-taxa separator.
        StringBuilder separatorSB = new StringBuilder();

        displayFinalResult(Options.WikiSite.wikiFrance,
                           SiteThreadFishBaseSubTaxonList.getMainInstance().getResultPriority(),
                           TaxonListUtils.toWikiFranceTaxonList(taxonList, "FishBase famille", TaxonList.ItalicUsage.ItalicAlways,
                                                     getRequest().getOptions(), separatorSB),
                           false);
        displayFinalResult(Options.WikiSite.wikiCommons,
                           SiteThreadFishBaseSubTaxonList.getMainInstance().getResultPriority(),
                           TaxonListUtils.toWikiCommonsTaxonList(taxonList, "FishBase", getRequest().getOptions(), TaxonRank.Family, null),
                          false);

        // Called only after both lists are displayed, so references are enabled only when a
        // non-empty list was produced.
        getRequest().enableNotesEtReferences();
        getRequest().enableSubTaxaSeparator(separatorSB);
    }

    /**
     * Two passes. The first reads table rows into a map from each valid species name to one of its
     * nominal names with its author. The second walks that map in key order and groups the names
     * under genus taxa, with subspecies placed under their species. Returns the list of genera.
     */
    TaxonList extractSpecies(String response)
    {
        int pos = 0;
        TreeMap<String, Taxon> mapTaxonBySyn = new TreeMap<String, Taxon>();
        StringBuilder tr = new StringBuilder(), firstTD = new StringBuilder(), secondTD = new StringBuilder();
        StringBuilder synspecies = new StringBuilder(), synauthor = new StringBuilder(), mainspecies = new StringBuilder();

        while(true)
        {
            // Each row starts at "<tr class=\"" and its first two cells are taken with their tags.
            // The first cell gives the nominal name in <i> and the author text after </i>, and the
            // second gives the valid name after <i>.
            pos = extract(response, pos, "<tr class=\"", SiteThread.EXTRACT.WITHOUT, "</tr>", SiteThread.EXTRACT.WITHOUT, tr,
                          SiteThread.DISPLAY_ERROR_TYPE.DISPLAY_ERROR, StringUtils.CASE.INSENSITIVE);
            // The loop exits only when no further row is found, and a row that lacks any expected
            // part is skipped.
            if (pos < 0)
                break;

            int pos1 = extract(tr, 0, "<td>", SiteThread.EXTRACT.WITH, "</td>", SiteThread.EXTRACT.WITH, firstTD,
                               SiteThread.DISPLAY_ERROR_TYPE.DISPLAY_ERROR, StringUtils.CASE.INSENSITIVE);
            if (pos1 < 0)
                continue;

            int pos2 = extract(tr, pos1, "<td>", SiteThread.EXTRACT.WITH, "</td>", SiteThread.EXTRACT.WITH, secondTD,
                               SiteThread.DISPLAY_ERROR_TYPE.DISPLAY_ERROR, StringUtils.CASE.INSENSITIVE);
            if (pos2 < 0)
                continue;

            int pos3 = extract(firstTD, 0, "<i>", SiteThread.EXTRACT.WITHOUT, "</i>", SiteThread.EXTRACT.WITHOUT, synspecies,
                               SiteThread.DISPLAY_ERROR_TYPE.DISPLAY_ERROR, StringUtils.CASE.INSENSITIVE);
            if (pos3 < 0)
                continue;
            int pos4 = extract(firstTD, 0, "</i>", SiteThread.EXTRACT.WITHOUT, "</td>", SiteThread.EXTRACT.WITHOUT, synauthor,
                               SiteThread.DISPLAY_ERROR_TYPE.DISPLAY_ERROR, StringUtils.CASE.INSENSITIVE);
            if (pos4 < 0)
                continue;
            int pos5 = extract(secondTD, 0, "<i>", SiteThread.EXTRACT.WITHOUT, "</td>", SiteThread.EXTRACT.WITHOUT, mainspecies,
                               SiteThread.DISPLAY_ERROR_TYPE.DISPLAY_ERROR, StringUtils.CASE.INSENSITIVE);
            if (pos5 < 0)
                continue;
            String synspeciesStr = synspecies.toString().trim();
            String synauthorStr = synauthor.toString().trim();
            String mainspeciesStr = mainspecies.toString().trim();

            // Once a valid name is stored with a nominal name equal to itself (compared ignoring
            // case), later rows never replace it; until then each later row overwrites the entry.
            // For example, with rows "A b" by X and then "C b", both valid as "A b", the "A b"/X
            // entry is kept whichever row comes first.
            Taxon previousSyn = mapTaxonBySyn.get(mainspeciesStr);
            if ((null == previousSyn) || !previousSyn.getName().equalsIgnoreCase(mainspeciesStr))
                mapTaxonBySyn.put(mainspeciesStr, new Taxon(synspeciesStr, synauthorStr, TaxonRank.Species));
        }

        Taxon currentGenusTaxon = null;
        TaxonList genusList = new TaxonList();

        for(Map.Entry<String, Taxon> entry : mapTaxonBySyn.entrySet())
        {
            String species = entry.getKey();
            // The author is kept only when the stored nominal name equals the valid name, so a
            // species known only through synonyms gets a null author.
            String author = entry.getKey().equalsIgnoreCase(entry.getValue().getName()) ? entry.getValue().getAuthor() : null;
            // Sorted keys put the species of one genus next to each other, so a new genus taxon is
            // started whenever the genus changes, compared ignoring case. A name with no derivable
            // genus is reported and skipped.
            String currentGenus = TaxonRank.getGenusOutOfSpeciesOrSubspecies(species);
            if (0 == currentGenus.length())
            {
                displayFinalError("taxon doesn't look like a specie: " + species);
                continue;
            }
            
            if ((null == currentGenusTaxon) || !currentGenus.equalsIgnoreCase(currentGenusTaxon.getName()))
            {
                currentGenusTaxon = new Taxon(currentGenus, "", TaxonRank.Genus);
                genusList.add(currentGenusTaxon);
            }

            // A subspecies joins the genus's last species when its name starts with that species'
            // name. Otherwise a species taxon is derived from it and added first, so "G s x" still
            // nests under "G s" even when "G s" has no row of its own.
            if (TaxonRank.isASubspecies(species))
            {
                TaxonList currentGenusSpeciesList = currentGenusTaxon.getSubTaxa();
                Taxon lastSpeciesTaxon = ((null != currentGenusSpeciesList) && !currentGenusSpeciesList.isEmpty()) ?
                                            currentGenusSpeciesList.get(currentGenusSpeciesList.size() - 1) : null;
                if ((null == lastSpeciesTaxon) || (!species.startsWith(lastSpeciesTaxon.getName())))
                {
                    lastSpeciesTaxon = new Taxon(TaxonRank.getSpeciesOutOfSubspecies(species), "", TaxonRank.Species);
                    currentGenusTaxon.addSubTaxon(lastSpeciesTaxon);
                }
                lastSpeciesTaxon.addSubTaxon(new Taxon(species, author, TaxonRank.Subspecies));
            }
            else
                currentGenusTaxon.addSubTaxon(new Taxon(species, author, TaxonRank.Species));
        }
        return genusList;
    }

    /**
     * Builds a fresh instance through the private constructor and lets copyToClone transfer this
     * instance's state, instead of calling Object.clone. The family map is static, so clones share
     * it.
     */
    @Override
    public
    Object clone() throws CloneNotSupportedException
    {
        SiteThread siteThread = new SiteThreadFishBaseFamille();
        siteThread.copyToClone(this);
        return siteThread;
    }
    /**
     * Shared instance returned by getMainInstance.
     */
    private static SiteThread mainInstance_ = new SiteThreadFishBaseFamille();

    public static
    SiteThread getMainInstance()
    {
        return mainInstance_;
    }
}
