package fr.valmedor;

import java.net.Proxy;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Properties;

public abstract class SiteThread extends Thread implements Cloneable {
    public static class SiteThreadAndComment {
        public final SiteThread siteThread_;
        public final String comment_;
        SiteThreadAndComment(SiteThread siteThread, String comment) {
            siteThread_ = siteThread;
            comment_ = comment;
        }
    }

    public enum TYPE {
        PLANT, ALGAE, FUNGI, ARTHROPOD, AMPHIBIAN, BIRD, FISH, MAMMAL, REPTILE, ELSE;
        /**
         * isAnimal and isVegetal are exact complements. ELSE counts as an animal.
         */
        public boolean isAnimal() {
            switch(this) {
                case PLANT:
                case ALGAE:
                case FUNGI:
                    return false;
                default:
                    return true;
            }
        }
        public boolean isVegetal() {
            switch(this) {
                case PLANT:
                case ALGAE:
                case FUNGI:
                    return true;
                default:
                    return false;
            }
        }

        /**
         * True if type matches, or can match the TaxoboxRegnus
         * (ex. AMPHIBIAN or BIRD will match with Animal)
         * @param regnum TaxoBox regnus (ex "Animal", "Végétal" etc.)
         * @return true if type matches
         */
        boolean matches(TaxonList.TAXOBOX_REGNUS regnum) {
            // A null or unknown regnum matches every type.
            if(regnum == null) return true;
            if(regnum == TaxonList.TAXOBOX_REGNUS.unknown) return true;
            switch(this) {
                case PLANT:
                    return regnum == TaxonList.TAXOBOX_REGNUS.végétal;
                case ALGAE:
                    return regnum == TaxonList.TAXOBOX_REGNUS.algue;
                case FUNGI:
                    return regnum == TaxonList.TAXOBOX_REGNUS.champignon;
                case ARTHROPOD:
                    return regnum == TaxonList.TAXOBOX_REGNUS.animal;
                case AMPHIBIAN:
                    return regnum == TaxonList.TAXOBOX_REGNUS.animal;
                case BIRD:
                    return regnum == TaxonList.TAXOBOX_REGNUS.animal;
                case FISH:
                    return regnum == TaxonList.TAXOBOX_REGNUS.animal;
                case MAMMAL:
                    return regnum == TaxonList.TAXOBOX_REGNUS.animal;
                case REPTILE:
                    return regnum == TaxonList.TAXOBOX_REGNUS.animal;
                // ELSE matches anything except the three vegetal kingdoms.
                case ELSE:
                    switch(regnum) {
                        case végétal:
                        case algue:
                        case champignon:
                            return false;
                        default:
                            return true;
                    }
                default:
                    return true;
            }
        }
    }

    static final String ACCEPTED_NAME_EN = " (Accepted name: ";
    static final String ACCEPTED_NAME_FR = " (Nom accepté: ";
    static final String ACCEPTED_NAMES_EN = " (Accepted names: ";
    static final String ACCEPTED_NAMES_FR = " (Noms acceptés: ";
    // Synonym markers with the accepted name in italic
    static final String OTHER_SYNNAME_EN = " (Syn. of ''";
    static final String OTHER_SYNNAME_FR = " (Syn. de ''";
    static final String OTHER_SYNNAME_END = "'')";
    // Synonym markers without italic
    static final String OTHER_SYNNAME_FR_noitalic = " (Syn. de ";
    static final String OTHER_SYNNAME_END_noitalic = ")";

    public enum Rank {
        ClassisPhylumRegnum, Ordo, Family, Genus, Species;
    }

    protected SiteThread(final String siteToken, final Options.WikiSite[] managedWikiSite) {
        // The thread is named after the site token.
        super(siteToken);
        siteToken_ = siteToken;
        siteShortToken_ = siteToken;
        isAClone_ = false;
        managedWikiSite_ = managedWikiSite;
    }

    protected SiteThread(final String siteToken) {
        super(siteToken);
        siteToken_ = siteToken;
        siteShortToken_ = siteToken;
        isAClone_ = false;
        // By default a thread manages only wikiFrance, and the short token equals the site token.
        managedWikiSite_ = Options.arrayWithOnlyWikiFrance_;
    }
    protected SiteThread(final String siteToken, final String siteShortToken, final Options.WikiSite[] managedWikiSite) {
        super(siteToken);
        siteToken_ = siteToken;
        siteShortToken_ = siteShortToken;
        isAClone_ = false;
        managedWikiSite_ = managedWikiSite;
    }

    protected SiteThread(final String siteToken, final String siteShortToken) {
        super(siteToken);
        siteToken_ = siteToken;
        siteShortToken_ = siteShortToken;
        isAClone_ = false;
        managedWikiSite_ = Options.arrayWithOnlyWikiFrance_;
    }

    public Options.WikiSite[] getManagedWikiSites() {
        return managedWikiSite_;
    }

    /**
     * Return true if this siteThread handle manage website "webSite"
     * @param webSite site to test
     * @return true if this siteThread handle "webSite"
     */
    public boolean manages(final Options.WikiSite webSite) {
        for(Options.WikiSite ws : managedWikiSite_) {
            if(ws == webSite) return true;
        }
        return false;
    }

    /**
     * Return a string representing which WikiSite this SiteThread manages
     * @return a string artificially representing what the ThreadSite manages
     */
    public String getManagedWikiSitesString() {
        // This relies on the array length alone. An array holding every site is shown as "All
        // WikiSite", and an empty array gives "".
        if(managedWikiSite_.length == Options.WikiSite.values().length) return "All WikiSite";
        StringBuilder sb = new StringBuilder();
        for(Options.WikiSite ws : managedWikiSite_) {
            if(sb.length() > 0) sb.append(" & ");
            sb.append(ws.shortName_);
        }
        return sb.toString();
    }

    boolean shouldBeStarted() { return true; }

    abstract void doRequest(String taxon);

    @Override
    public synchronized void start() {
        // Only clones with a priority may be started. The prototype instances only serve as
        // templates for clone().
        assert shouldBeStarted();
        assert isAClone_;
        assert priority_ != null;
        super.start();
    }

    static int S_nTotalThreadCount = 0;
    @Override
    public void run() {
        assert shouldBeStarted();
        assert priority_ != null;
        // The listener is called twice per run: first with null before the request, then with this
        // thread in the finally block.
        if(listener_ != null) listener_.requestFinished(null);
        try {
            // The counter is incremented inside the try, so the finally block always balances it,
            // even when the request is cancelled or throws.
            synchronized (SiteThread.class) { S_nTotalThreadCount++; }
            doRequest(getSearchedTaxon());
        } catch (RequestCancelledException e) {
            // Cancellation ends the thread silently. The finally block still logs, notifies the
            // listener and closes the HTTP client. Any other exception propagates after the
            // finally block.
            return;
        } finally {
            synchronized (SiteThread.class) { S_nTotalThreadCount--; }
            log ("INFO", true, null, "Total remaining thread Count = "+S_nTotalThreadCount);
            if(listener_ != null) listener_.requestFinished(this);
            closeHTTPClient();
        }
    }

    public void setSiteThreadListener(SiteThreadListener listener) {
        assert isAClone_;
        listener_ = listener;
    }

    /**
     * Called at the start of most helpers, so a cancel takes effect at the next helper call made
     * by the worker.
     */
    public void throwRequestCancelledExceptionIfNeeded() {
        if(hasBeenCancelled_) {
            log("WARNING", false, null, "Thread exits because Cancel has been requested");
            throw new RequestCancelledException();
        }
    }

    public void setHasBeenCancelled() {
        assert isAClone_;
        hasBeenCancelled_ = true;
    }

    /**
     * Return the taxon name we are looking for
     * @return the searched taxon
     */
    public String getSearchedTaxon() {
        return searchedTaxon_;
    }

    public void setSearchedTaxon(final String searchedTaxon) {
        assert isAClone_;
        searchedTaxon_ = searchedTaxon;
    }

    public NonRegressionRequest getNonRegressionRequest() {
        return nonRegressionRequest_;
    }

    /**
     * Return true if the request is done by non regression
     * @return true if the request is done by non regression
     */
    public boolean isNonRegression() {
        // Checks cancellation first, so every caller of this test can throw
        // RequestCancelledException.
        throwRequestCancelledExceptionIfNeeded();
        return nonRegressionRequest_ != null;
    }

    public void setNonRegressionRequest(NonRegressionRequest nonRegressionRequest) {
        assert isAClone_;
        nonRegressionRequest_ = nonRegressionRequest;
        // Also overwrites the searched taxon. A null request throws NullPointerException here.
        searchedTaxon_ = nonRegressionRequest.getSearchedTaxon();
    }

    public Request getRequest() {
        return request_;
    }

    public void setRequest(Request request) {
        assert isAClone_;
        request_ = request;
    }

    public void setSearchedRank(Rank rank) {
        assert isAClone_;
        searchedRank_ = rank;
    }
    public Rank getSearchedRank() {
        return searchedRank_;
    }

    public void setSearchedType(TYPE type) {
        assert isAClone_;
        searchedType_ = type;
    }
    public TYPE getSearchedType() {
        return searchedType_;
    }
    public boolean searchedTypeCanBeAnimal() {
        // With no searched type, both animal and vegetal remain possible.
        if(searchedType_ == null) return true;
        return searchedType_.isAnimal();
    }
    public boolean searchedTypeCanBeVegetal() {
        if(searchedType_ == null) return true;
        return searchedType_.isVegetal();
    }

    public void setProxy(final Proxy proxy) {
        assert isAClone_;
        proxy_ = proxy;
    }

    public Proxy getProxy() {
        return proxy_;
    }

    public Integer getResultPriority() {
        return priority_;
    }

    public void setResultPriority(int priority) {
        // The priority is set on the prototype before cloning. A clone may change it only in
        // non-regression mode.
        assert !isAClone_ || nonRegressionRequest_ != null; // A modifier si clonable
        priority_ = priority;
    }

    public boolean areLogActivate() {
        return log_;
    }

    public void setLog(boolean log) {
        assert isAClone_;
        log_ = log;
    }

    public String getSiteToken() {
        return siteToken_;
    }

    public String getSiteShortToken() {
        return siteShortToken_;
    }

    public void displayTempError(String error) {
        throwRequestCancelledExceptionIfNeeded();
        log("ERROR", true, null, error);
    }

    public void displayTempStatus(String status) {
        throwRequestCancelledExceptionIfNeeded();
        log("INFO", true, null, status);
    }

    public void displayFinalError(final String error) {
        throwRequestCancelledExceptionIfNeeded();
        log("ERROR", true, null, error);
        request_.displayFinalError(priority_, siteToken_, searchedTaxon_, error);
    }

    public void displayNonRegressionDebug(String debug) {
        // This checks the options flag rather than isNonRegression(), so it does not check for
        // cancellation first.
        if(getRequest().getOptions().isNonRegression_) {
            displayFinalResult(Options.WikiSite.wikiCommons, priority_, "Debug: "+debug, false, -1);
        }
    }

    public void displayFinalResult(final String result, boolean needsReferenceSeparator) {
        displayFinalResult(Options.WikiSite.wikiFrance, priority_, result, needsReferenceSeparator, -1);
    }

    public void displayFinalResult(final Options.WikiSite ws, final String result, boolean needsReferenceSeparator) {
        displayFinalResult(ws, priority_, result, needsReferenceSeparator, -1);
    }

    public void displayFinalResult(final int position, final String result, boolean needsReferenceSeparator) {
        displayFinalResult(Options.WikiSite.wikiFrance, position, result, needsReferenceSeparator, -1);
    }

    /**
     *
     * @param ws website on which the result is compatible
     * @param position
     * @param result result as returned to the user
     * @param needsReferenceSeparator if true, the result is added after a \n in case several results are returned
     */
    public void displayFinalResult(final Options.WikiSite ws, int position, String result, boolean needsReferenceSeparator) {
        displayFinalResult(ws, position, result, needsReferenceSeparator, -1);
    }

    /**
     *
     * @param ws website on which the result is compatible
     * @param position
     * @param result result as returned to the user
     * @param needsReferenceSeparator if true, the result is added after a \n in case several results are returned
     * @param priority
     */
    public void displayFinalResult(Options.WikiSite ws, int position, String result, boolean needsReferenceSeparator, int priority) {
        throwRequestCancelledExceptionIfNeeded();
        log("RESULT", true, ws, result);
        // In non-regression mode every result is tagged with its site, e.g. "X" from wikiCommons
        // becomes "Commons:X". wikiSpecies results are discarded. Everything is then sent to
        // wikiFrance at this thread's priority, with no reference separator.
        if(isNonRegression()) {
            if(ws == Options.WikiSite.wikiCommons) result = "Commons:"+result;
            if(ws == Options.WikiSite.wikiFrance) result = "WFrance:"+result;
            if(ws == Options.WikiSite.wikiSpecies) return;
            ws = Options.WikiSite.wikiFrance;
            position = priority_;
            priority = -1;
        }
        request_.displayFinalResult(ws, position, result, needsReferenceSeparator && !isNonRegression(), priority);
    }

    public void displayFinalSynonyms(Options.WikiSite ws, int position, final ArrayList<String> result) {
        throwRequestCancelledExceptionIfNeeded();
        log("RESULT", true, ws, result.toString());

        String prefix = null;
        // In non-regression mode the synonym list is rendered as one text block and sent like a
        // plain result. wikiSpecies lists are discarded.
        if(isNonRegression()) {
            ResultEntrySortedList entry = null;
            if(ws == Options.WikiSite.wikiCommons) {
                entry = new ResultEntrySortedList("Commons:{{SN\n", "\nCommons:}}", ResultLineWithSource.TYPE.CommonsSNSyn);
                entry.addAll(result, "Commons:");
            } else if(ws == Options.WikiSite.wikiFrance) {
                entry = new ResultEntrySortedList("WFrance:{{Taxobox synonymes |\n", " }}", ResultLineWithSource.TYPE.FrTaxoboxSyn);
                entry.addAll(result, "WFrance:");
            }
            if(ws == Options.WikiSite.wikiSpecies) return;
            ws = Options.WikiSite.wikiFrance;
            position = priority_;
            request_.displayFinalResult(ws, position, entry.getResult(), !isNonRegression(), -1);
        } else {
            // prefix is always null at this point.
            request_.displayFinalSynonyms(ws, position, result, prefix);
        }
    }

    public void displayFinalURL(final String url) {
        throwRequestCancelledExceptionIfNeeded();
        log("URL", true, null, url);
        request_.resultSetFinalURL(priority_, url);
    }

    /**
     * A fixed date keeps non-regression output stable from run to run. Date months are zero-based,
     * so 2 is March: "|consulté le=10 mars 2012".
     */
    private static Date nonRegressionDate_ = new Date(2012 - 1900, 2, 10);
    private static SimpleDateFormat franceSimpleDateFormat_ = new SimpleDateFormat("d MMMMM yyyy", Locale.FRANCE);
    public String consultele() {
        Date today = isNonRegression() ? nonRegressionDate_ : new Date();
        // SimpleDateFormat is shared by all running threads
        synchronized (franceSimpleDateFormat_) {
            return "|consulté le="+franceSimpleDateFormat_.format(today);
        }
    }

    enum STATE {
        READING_SPECIAL_CHAR, READING_HTML, READING_SPACES, NORMAL
    };

    /**
     * Replace html characters in originalString by clean character.
     * For example &aacute; is replaced by á
     * Does not work with all &...; codes
     * @param originalString original string to clean
     * @return a new string where &...; html characters are replaced by their initial character
     */
    String cleanStringFromHTML(StringBuilder originalString) { return cleanStringFromHTML(originalString.toString()); }
    String cleanStringFromHTML(String originalString) {
        throwRequestCancelledExceptionIfNeeded();
        originalString = originalString.replaceAll("&aacute;", "á");
        originalString = originalString.replaceAll("&eacute;", "é");
        originalString = originalString.replaceAll("&iacute;", "í");
        originalString = originalString.replaceAll("&oacute;", "ó");
        originalString = originalString.replaceAll("&uacute;", "ú");
        originalString = originalString.replaceAll("&auml;", "ä");
        originalString = originalString.replaceAll("&euml;", "ë");
        originalString = originalString.replaceAll("&iuml;", "ï");
        originalString = originalString.replaceAll("&ouml;", "ö");
        originalString = originalString.replaceAll("&uuml;", "ü");
        originalString = originalString.replaceAll("&acirc;", "â");
        originalString = originalString.replaceAll("&ecirc;", "ê");
        originalString = originalString.replaceAll("&icirc;", "î");
        originalString = originalString.replaceAll("&ocirc;", "ô");
        originalString = originalString.replaceAll("&ucirc;", "û");
        originalString = originalString.replaceAll("&agrave;", "à");
        originalString = originalString.replaceAll("&egrave;", "è");
        originalString = originalString.replaceAll("&igrave;", "ì");
        originalString = originalString.replaceAll("&ograve;", "ò");
        originalString = originalString.replaceAll("&ugrave;", "ù");
        originalString = originalString.replaceAll("&atilde;", "ã");

        originalString = originalString.replaceAll("&nbsp;", " ");

        // "&amp;" becomes "&#38;" rather than "&" so the state machine below decodes it through
        // the numeric path, and a bare "&" is never mistaken for the start of a code. Because the
        // named replacements above run first, "&amp;eacute;" becomes "&#38;eacute;", then
        // "&eacute;", and is not turned into "é".
        originalString = originalString.replaceAll("&amp;", "&#38;");
        originalString = originalString.replaceAll("&quot;", "'");
        originalString = originalString.replaceAll("&lt;", "<");
        originalString = originalString.replaceAll("&gt;", ">");

        StringBuilder result = new StringBuilder(originalString.length());
        STATE state = STATE.NORMAL;
        char[] array = new char[originalString.length()+1];
        originalString.getChars(0, originalString.length(), array, 0);
        StringBuilder specialCharSB = new StringBuilder();
        for(char c : array) {
            switch(state) {
                case READING_SPECIAL_CHAR: // Reading a special character code &...; in the sentence
                    switch(c) {
                        case ' ':
                        case '\u00A0':
                        case '\t':
                            // Only "& " is emitted here, so "_ & _" keeps its ampersand, as
                            // autoTest checks.
                            result.append("& "); // This is not a special character, simply reset
                            state = STATE.READING_SPACES;
                            break;
                        case ';': // special character code is finished
                            state = STATE.NORMAL;
                            String specialChar = specialCharSB.toString();
                            if(specialChar.length() > 0) {
                                if(specialChar.startsWith("#")) {
                                    specialChar = specialChar.substring(1).trim();
                                    try {
                                        int specialCharInt = Integer.parseInt(specialChar, 10);
                                        result.append((char) specialCharInt);
                                    } catch (NumberFormatException e) {
                                        // Not a decimal code: the character is dropped
                                    }
                                } else {
                                    // Ignore, it is probably a html caracter
                                }
                            } else {
                                // Empty code "&;" is kept as-is
                                result.append("&;");
                            }
                            break;
                        default:
                            specialCharSB.append(c); // This is actually a special code, add the character into specialChar
                            break;
                    }
                    break;
                // Everything from '<' up to and including '>' is dropped with no space added, so
                // "a<br>b" gives "ab".
                case READING_HTML: // Reading html code , <br> etc. is finished with '>'
                    if(c == '>') state = STATE.NORMAL;
                    break;
                case NORMAL: // "normal state" ie. characters in the sentence
                                // possible transitions to READING_SPECIAL_CHAR, READING_HTML or READING_SPACES
                    switch(c) {
                        case ' ':
                        case '\u00A0':
                            state = STATE.READING_SPACES;
                            result.append(' ');
                            break;
                        case '<':
                            state = STATE.READING_HTML;
                            break;
                        case '&':
                            state = STATE.READING_SPECIAL_CHAR;
                            specialCharSB.setLength(0);
                            break;
                        case '\n':
                        case '\r':
                        case '\t':
                            state = STATE.READING_SPACES;
                            result.append(' ');
                            break;
                        default:
                            result.append(c);
                            break;
                    }
                    break;
                case READING_SPACES: // These spaces must be skipped
                                        // possible transitions to READING_SPECIAL_CHAR, READING_HTML or NORMAL
                    switch(c) { // But do nothing except skip the spaces
                        case ' ':
                        case '\u00A0':
                        case '\n':
                        case '\r':
                        case '\t':
                            // Skip the spaces
                            break;
                        case '<':
                            state = STATE.READING_HTML;
                            break;
                        case '&':
                            state = STATE.READING_SPECIAL_CHAR;
                            specialCharSB.setLength(0);
                            break;
                        default:
                            state = STATE.NORMAL;
                            result.append(c);
                            break;
                    }
                    break;
            }
        }
        return result.toString().trim();
    }

    String capitalizeAndLowercase(String str) {
        throwRequestCancelledExceptionIfNeeded();
        return StringUtils.capitalizeAndLowercase(str);
    }

    /**
     * Capitalize first letter but don't put the following characters as lowercase:
     * ex: "FRANTZIAE" will be displayed "FRANTZIAE" and not "Frantziae"
     * @param str
     * @return
     */
    String capitalizeWithoutLowercase(String str) {
        throwRequestCancelledExceptionIfNeeded();
        return StringUtils.capitalize(str);
    }

    abstract NonRegressionRequest[] getNonRegressionRequests();

    abstract String getDescription();

    void fillWithManagedSites(HashMap<SiteThread, String> sites) {};

    @Override
    public Object clone() throws CloneNotSupportedException {
      // Object.clone copies every field by reference, including request_, listener_ and
      // httpClient_. Only isAClone_ is changed here.
      SiteThread siteThread = (SiteThread) super.clone ();
      siteThread.isAClone_ = true;
      return siteThread;
    }

    enum EXTRACT {WITH, WITHOUT};
    enum DISPLAY_ERROR_TYPE {DISPLAY_ERROR, NO_DISPLAY};
    /**
     * Extract begin..$extracted..end from source (WITH or WITHOUT begin and end) (begin..end are not recursive).
     * Overload with this definition:
     * - begin and end are searched case sensitive
     * - Error are displayed
     * @param source string to search/extract from
     * @param pos position to start for the search
     * @param begin
     * @param withBegin
     * @param end
     * @param withEnd
     * @param extracted
     * @return -1 if begin or end is not present, first position after begin..end if both are present
     */
    protected int extract(final CharSequence source, final int pos, final String begin, final EXTRACT withBegin, final String end, final EXTRACT withEnd, final StringBuilder extracted) {
        return extract(source, pos, begin, withBegin, end, withEnd, extracted, DISPLAY_ERROR_TYPE.DISPLAY_ERROR, StringUtils.CASE.SENSITIVE);
    }
    /**
     * Extract begin..$extracted..end from source (WITH or WITHOUT begin and end) (begin..end are not recursive).
     * Overload with this definition: begin and end are searched case sensitive
     * @param source string to search/extract from
     * @param pos position to start for the search
     * @param begin
     * @param withBegin
     * @param end
     * @param withEnd
     * @param extracted
     * @param displayError whether an error is displayed if begin..end is not present
     * @return -1 if begin or end is not present, first position after begin..end if both are present
     */
    protected int extract(final CharSequence source, final int pos, final String begin, final EXTRACT withBegin, final String end, final EXTRACT withEnd, final StringBuilder extracted, final DISPLAY_ERROR_TYPE displayError) {
        return extract(source, pos, begin, withBegin, end, withEnd, extracted, displayError, StringUtils.CASE.SENSITIVE);
    }
    /**
     * Return the first occurrence in source starting at pos.
     * Also extract begin..$extracted..end from source (WITH or WITHOUT begin and end) (begin..end are not recursive).
     * @param source string to search/extract from
     * @param pos position to start for the search
     * @param begin
     * @param withBegin
     * @param end
     * @param withEnd
     * @param extracted
     * @param displayError whether an error is displayed if begin..end is not present
     * @param eCase case sensitivity used to search begin and end
     * @return -1 if begin or end is not present, first position after begin..end if both are present
     */
    protected int extract(final CharSequence source, final int pos, final String begin, final EXTRACT withBegin, final String end, final EXTRACT withEnd, final StringBuilder extracted, final DISPLAY_ERROR_TYPE displayError, final StringUtils.CASE eCase) {
        throwRequestCancelledExceptionIfNeeded();
        // extracted is emptied first, so it is also empty when -1 is returned.
        extracted.setLength(0);
        int beginPos = StringUtils.indexOf(source, begin, pos, eCase);
        if(beginPos < 0) {
            if(displayError == DISPLAY_ERROR_TYPE.DISPLAY_ERROR) displayFinalError("Received page does not contain "+begin+"..");
            return -1;
        }
        // The end is searched only after the whole begin, so the two never overlap. For example,
        // with "x<b>hi</b>y", "<b>", "</b>" and WITHOUT/WITHOUT, extracted is "hi" and the return
        // value is 10. With WITH/WITH it is "<b>hi</b>".
        int endPos = StringUtils.indexOf(source, end, beginPos + begin.length(), eCase);
        if(endPos < 0) {
            if(displayError == DISPLAY_ERROR_TYPE.DISPLAY_ERROR) displayFinalError("Received page does not contain "+begin+".."+end);
            return -1;
        }
        extracted.append(source.subSequence(beginPos + (withBegin == EXTRACT.WITH ? 0 : begin.length()), endPos + (withEnd == EXTRACT.WITH ? end.length() : 0)));
        return endPos + end.length();
    }

    /**
     * Extract biggest begin..$extracted..end possible (end is the last occurrence in the source)
     */
    protected int extractBiggest(final CharSequence source, final int pos, final String begin, final EXTRACT withBegin, final String end, final EXTRACT withEnd, final StringBuilder extracted, final DISPLAY_ERROR_TYPE displayError, final StringUtils.CASE eCaseOnlyForBegin) {
        throwRequestCancelledExceptionIfNeeded();
        extracted.setLength(0);
        int beginPos = StringUtils.indexOf(source, begin, pos, eCaseOnlyForBegin);
        if(beginPos < 0) {
            if(displayError == DISPLAY_ERROR_TYPE.DISPLAY_ERROR) displayFinalError("Received page does not contain "+begin+"..");
            return -1;
        }
        // The end is always searched case-sensitively, from the end of the source. The case
        // argument applies to begin only.
        int endPos = StringUtils.lastIndexOf(source, end, source.length());
        // The last end must start at or after the end of begin. An end that occurs only inside or
        // before begin counts as absent.
        if(endPos < beginPos + begin.length()) {
            if(displayError == DISPLAY_ERROR_TYPE.DISPLAY_ERROR) displayFinalError("Received page does not contain "+begin+".."+end);
            return -1;
        }

        extracted.append(source.subSequence(beginPos + (withBegin == EXTRACT.WITH ? 0 : begin.length()), endPos + (withEnd == EXTRACT.WITH ? end.length() : 0)));
        return endPos + end.length();
    }

    void log(String header, boolean displayTaxon, Options.WikiSite ws, String strToDisplay) {
        // Either the per-thread flag or the global trace option enables output. The output goes
        // both to stderr and to the trace file.
        if(log_ || getRequest().getOptions().getTraceOn()) {
            StringBuilder sb = new StringBuilder();
            sb.append(header);
            sb.append(": ");
            if(displayTaxon) {
                if(ws != null)
                    sb.append(ws.longName_).append(".");
                sb.append(siteToken_).append("(").append(searchedTaxon_).append("): ");
            }
            while(strToDisplay.endsWith("\n")) strToDisplay = strToDisplay.substring(0, strToDisplay.length()-1);
            sb.append(strToDisplay.replaceAll("\n", "\n    "));
            System.err.println(sb);
            getRequest().getOptions().writeTraceLine(sb.toString());
        }
    }

    /**
     * Resets this instance's per-request fields. Only nonRegressionRequest_, priority_ and log_
     * are taken from the given thread. The final tokens and managed sites are left unchanged.
     */
    void copyToClone(SiteThread siteThread) {
        searchedTaxon_ = null;
        nonRegressionRequest_ = siteThread.nonRegressionRequest_;
        searchedType_ = null;
        searchedRank_ = null;
        request_= null;
        priority_ = siteThread.priority_;
        log_ = siteThread.log_;
        proxy_ = null;
        listener_ = null;
        hasBeenCancelled_ = false;
        httpClient_ = null;
        isAClone_ = true;
    }

    private String searchedTaxon_ = null;
    private NonRegressionRequest nonRegressionRequest_ = null;
    private TYPE searchedType_ = null;
    private Rank searchedRank_ = null;
    private Request request_;
    private Integer priority_ = null;
    private boolean log_ = false;
    private Proxy proxy_ = null;
    private SiteThreadListener listener_;
    private boolean isAClone_;
    private final String siteToken_;
    private final String siteShortToken_;
    private final Options.WikiSite[] managedWikiSite_;
    /**
     * volatile because cancellation is set from another thread while the worker thread reads it.
     */
    private volatile boolean hasBeenCancelled_ = false;
    private HTTPClient httpClient_ = null;
    public HTTPClient getHTTPClient() {
        return httpClient_;
    }
    public HTTPClient getHTTPClient(final String url) throws Exception {
        // One client is kept per thread and reused across requests by only changing its URL.
        if(httpClient_ == null) httpClient_ = new HTTPClient(url, this);
        else httpClient_.setUrl(url);
        return httpClient_;
    }
    public void closeHTTPClient() {
        if(httpClient_ != null) {
            httpClient_.disconnect();
            // Cleared so that the next getHTTPClient(url) creates a fresh client.
            httpClient_ = null;
        }
    }
    /**
     * The flags are: follow redirects automatically, accept a 200, accept a 302.
     */
    enum REDIRECT_TYPE {
        ALLOW_AUTO_REDIRECT(true, true, false), DISABLED_AUTO_REDIRECT(false, true, false), MANUAL_REDIRECT_POSSIBLE(false, true, true), MANUAL_REDIRECT_MANDATORY(false, false, true);
        public final boolean enableAutoRedirect_;
        public final boolean accepts200_;
        public final boolean accepts302_;
        REDIRECT_TYPE(boolean enableAutoRedirect, boolean accepts200, boolean accepts302) {
            enableAutoRedirect_ = enableAutoRedirect;
            accepts200_ = accepts200;
            accepts302_ = accepts302;
        }
    }

    String doHTTPRequest(final String url, final String method, final String data, final Properties properties, boolean allowredirect, int usualSizeInKo, final String logFilePathToken, boolean closeAtEnd, final String charset) {
        return doHTTPRequest(url, method, data, properties,
                allowredirect ? REDIRECT_TYPE.ALLOW_AUTO_REDIRECT : REDIRECT_TYPE.DISABLED_AUTO_REDIRECT, usualSizeInKo, logFilePathToken, closeAtEnd, charset);
    }
    String doHTTPRequest(final String url, final String method, final String data, final Properties properties, REDIRECT_TYPE redirectType, int usualSizeInKo, final String logFilePathToken, boolean closeAtEnd, final String charset) {
        try {
            displayTempStatus("Requesting "+method+" "+url+(data == null ? "" : " "+data));
            HTTPClient httpClient = getHTTPClient(url);
            httpClient.connect(method, data, properties, redirectType.enableAutoRedirect_);
            int errorCode = httpClient.getResponseCode();
            // Which status is accepted depends on the redirect type. MANUAL_REDIRECT_MANDATORY
            // rejects even a 200. Every other code is reported as a final error and yields null.
            if((200 == errorCode && redirectType.accepts200_) || (302 == errorCode && redirectType.accepts302_)) {
                // Initial capacity in chars. For example, usualSizeInKo 50 reserves 51200.
                StringBuilder responseBuilder = new StringBuilder(usualSizeInKo*1024);
                try {
                    httpClient.displayResponse(logFilePathToken, responseBuilder, charset);
                } catch (Exception e) {
                    // Only a 302 may end with an unreadable body. The caller then gets the literal
                    // "redirect" instead of null. Any other read failure goes to the outer catch.
                    if(302 == errorCode) {
                        // A redirect whose body cannot be read is reported as "redirect"
                        responseBuilder.setLength(0);
                        responseBuilder.append("redirect");
                    } else throw e;
                }
                displayTempStatus("Received page "+method+" "+url);
                return responseBuilder.toString();
            } else {
                displayFinalError ("returned errorCode "+errorCode+" on "+method+" "+url);
                return null;
            }
        } catch(Exception e) {
            e.printStackTrace();
            displayFinalError(e.getMessage());
            return null;
        } finally {
            // Runs on every path, including errors and cancellation, so the client is disconnected
            // whenever closeAtEnd is true.
            if(closeAtEnd) closeHTTPClient();
        }
    }

    public static void autoTest() {
        SiteThread st = new SiteThreadTPDB();
        // These check that a lone "&" and an empty "&;" are kept, and that decimal codes are
        // decoded.
        WikiUtils.assertEquals(st.cleanStringFromHTML("_ & _ &auml; _"), "_ & _ ä _");
        WikiUtils.assertEquals(st.cleanStringFromHTML("a &; b"), "a &; b");
        WikiUtils.assertEquals(st.cleanStringFromHTML("&#202; &#299;"), "\u00ca \u012b");
        System.out.println("SiteThread JUnit OK");
    }
}
