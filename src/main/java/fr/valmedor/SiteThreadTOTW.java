/*
 * Looks up a turtle taxon on the TOTW site and, when a record exists, writes one French-wiki
 * bullet that uses a TOTW template chosen from the page title. The taxon name is put into the
 * record URL with spaces turned into '+'. The page is fetched with GET and decoded as ISO-8859-1.
 * The title is read from a fixed DIV, and its first word or tag picks the species, genus,
 * subfamily or family template. The thread starts only when the searched type is unknown or
 * reptile. The non-regression table pairs sample names with the expected wiki line and URL.
 */
package fr.valmedor;

public class SiteThreadTOTW extends SiteThread
{
  private SiteThreadTOTW()
  {
    super("TOTW");
  }

  /**
   * The text is matched literally by extract(), so the double spaces and attribute order must
   * match the page exactly.
   */
  private final String titlePrefix_ = "<DIV  ID=\"Naam\"  style=\"z-index:1;color:white;\">";
  private final String titlePostfix_ = "</div>";

  NonRegressionRequest [] getNonRegressionRequests2()
  {
    return new NonRegressionRequest[] {
        new NonRegressionRequest("Pleurodira",
            "WFrance:* {{TOTW esp\u00e8ce|Emydura australis|consult\u00e9 le=10 mars 2012 }}",
            "http://wbd.etibioinformatics.nl/bis/turtles.php?selected=beschrijving&menuentry=soorten&record=Pleurodira")
        };
  }

  @Override
  NonRegressionRequest [] getNonRegressionRequests()
  {
    // Each entry gives the searched name, the expected output prefixed by its wiki site, and the
    // expected URL; the entries with null expect no result at all.
    return new NonRegressionRequest[] {
        new NonRegressionRequest("Emydura australis",
            "WFrance:* {{TOTW esp\u00e8ce|Emydura australis|consult\u00e9 le=10 mars 2012 }}",
            "http://wbd.etibioinformatics.nl/bis/turtles.php?selected=beschrijving&menuentry=soorten&record=Emydura+australis"),
          new NonRegressionRequest("Platysternon megacephalum",
            "WFrance:* {{TOTW esp\u00e8ce|Platysternon megacephalum|consult\u00e9 le=10 mars 2012 }}",
            "http://wbd.etibioinformatics.nl/bis/turtles.php?selected=beschrijving&menuentry=soorten&record=Platysternon+megacephalum"),

          new NonRegressionRequest("Emydura",
            "WFrance:* {{TOTW genre|Emydura|consult\u00e9 le=10 mars 2012 }}",
            "http://wbd.etibioinformatics.nl/bis/turtles.php?selected=beschrijving&menuentry=soorten&record=Emydura"),
          new NonRegressionRequest("Platysternon",
            "WFrance:* {{TOTW genre|Platysternon|consult\u00e9 le=10 mars 2012 }}",
            "http://wbd.etibioinformatics.nl/bis/turtles.php?selected=beschrijving&menuentry=soorten&record=Platysternon"),

          new NonRegressionRequest("Chelidae",
            "WFrance:* {{TOTW famille|Chelidae|consult\u00e9 le=10 mars 2012 }}",
            "http://wbd.etibioinformatics.nl/bis/turtles.php?selected=beschrijving&menuentry=soorten&record=Chelidae"),
          new NonRegressionRequest("Kinosterninae",
            "WFrance:* {{TOTW sous-famille|Kinosterninae|consult\u00e9 le=10 mars 2012 }}",
            "http://wbd.etibioinformatics.nl/bis/turtles.php?selected=beschrijving&menuentry=soorten&record=Kinosterninae"),
          new NonRegressionRequest("Pleurodira",
            "WFrance:* {{TOTW famille|Pleurodira|consult\u00e9 le=10 mars 2012 }}",
            "http://wbd.etibioinformatics.nl/bis/turtles.php?selected=beschrijving&menuentry=soorten&record=Pleurodira"),
          new NonRegressionRequest("Platysternidae",
            "WFrance:* {{TOTW famille|Platysternidae|consult\u00e9 le=10 mars 2012 }}",
            "http://wbd.etibioinformatics.nl/bis/turtles.php?selected=beschrijving&menuentry=soorten&record=Platysternidae"),

          new NonRegressionRequest("Lucien Lucien", null, null),
          new NonRegressionRequest("Lucien", null, null),
        };
  }

  @Override
  String getDescription()
  {
    return "Turtle";
  }

  @Override
  boolean shouldBeStarted()
  {
    assert getRequest().getOptions().isWikiSiteActivated(Options.WikiSite.wikiFrance);

    // A null searched type means the type is unknown, so the site is tried in that case as well as
    // for reptiles.
    if ((getSearchedType() == null) || (getSearchedType() == TYPE.REPTILE)) {
      return true;
    }

    return false;
  }

  @Override
  void doRequest(String searchedTaxonName)
  {

    // Only spaces are encoded, e.g. "Emydura australis" becomes "Emydura+australis"; any other
    // character goes into the query string unchanged.
    String taxonUrl = searchedTaxonName.replace(' ', '+');
    String url = "http://wbd.etibioinformatics.nl/bis/turtles.php?selected=beschrijving&menuentry=soorten&record=" + taxonUrl;

    String response = doHTTPRequest(url, "GET", null, null, false, 50, null, true, "ISO-8859-1");

    // A null response ends the request without a further message from this method.
    if (response == null) {
      return;
    }

    // A page that contains this SQL error text is treated as a taxon with no record.
    if (response.contains("You have an error in your SQL syntax;")) {
      displayFinalError("No data");
      return;
    }

    StringBuilder title = new StringBuilder();
    // extract() fills title with the text between the two markers and returns a negative position
    // when they are not found.
    int pos = extract(response, 0, titlePrefix_, EXTRACT.WITHOUT, titlePostfix_, EXTRACT.WITHOUT, title);

    if (pos < 0) {
      displayFinalError("No title");
      return;
    }

    String titleStr = title.toString().trim();

    String template = null;

    // Species titles begin with an italic tag, and the other ranks begin with an English rank
    // word. Any other title falls back to the family template; for example, "Pleurodira" is
    // expected to give "TOTW famille".
    if (titleStr.startsWith("<i>")) {
      template = "TOTW esp\u00e8ce";
    } else if (titleStr.startsWith("genus")) {
      template = "TOTW genre";
    } else if (titleStr.startsWith("subfamily")) {
      template = "TOTW sous-famille";
    } else if (titleStr.startsWith("family")) {
      template = "TOTW famille";
    } else {
      template = "TOTW famille";
    }
    
    // The URL is rebuilt from the same taxonUrl, so it equals the page that was fetched.
    displayFinalURL("http://wbd.etibioinformatics.nl/bis/turtles.php?selected=beschrijving&menuentry=soorten&record="+taxonUrl);
    // The searched name goes out as typed, not the page title. consultele() adds the access-date
    // parameter, e.g. "* {{TOTW genre|Emydura|consulté le=… }}".
    displayFinalResult("* {{" + template + "|" + searchedTaxonName + consultele() + " }}",
true);
  }

  @Override
  public Object clone()
      throws CloneNotSupportedException
  {
    SiteThread siteThread = new SiteThreadTOTW();
    siteThread.copyToClone(this);
    return siteThread;
  }


  /**
   * This shared instance is the one getMainInstance() returns; per-request copies come from
   * clone().
   */
  static private SiteThread mainInstance_ = new SiteThreadTOTW();

  static public SiteThread getMainInstance()
  {
    return mainInstance_;
  }
};
