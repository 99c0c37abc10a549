/*
 * Looks up a plant family or order on a botanical reference site and turns the match into template
 * lines for the wikiFrance and wikiCommons outputs, plus a genus list for families. doRequest
 * posts the taxon to a site search and walks the result links. It fetches each order page in turn
 * until one names the taxon as an anchor. It then picks the template, the genus-list source and
 * the synonym flag from that page. Genus lists come from doesAPWebsiteGenPagesExist or, failing
 * that, from extractKewSubTaxonList, and are printed at the priority of
 * SiteThreadAPWebsiteSubTaxonList.
 */
package fr.valmedor;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.StringReader;
import java.net.HttpURLConnection;
import java.util.HashMap;

/**
 * One shared instance, created at the bottom of the class, serves as the template. Working copies
 * come from clone, which goes through the private constructor.
 */
public class SiteThreadAPWebsite extends SiteThread {
	
	/**
	 * Marks the start of each result link in the search page. It must match the markup exactly,
	 * including the two spaces between "a" and "href".
	 */
	private static final String liaPrefix_ = "<li><a  href=\"";
	/**
	 * Ends a result item. doRequest keeps this text in the extracted line, so the link text's
	 * closing "<" is still there to be found.
	 */
	private static final String liaPostfix_ = "</a><br";
	private static final String hrefPrefix_ = "http";
	private static final String hrefPostfix_ = "\"";

	/**
	 * Prefix a result link must start with to count as an order page. It is compared lower-cased,
	 * so differences in case on the site do not matter. Its length is also what gets cut off to
	 * leave the page file name.
	 */
	private static final String url_ = "http://www.mobot.org/MOBOT/research/APweb/orders/";
	
	/**
	 * Registers the thread name and the two wiki outputs this site writes to.
	 */
	private SiteThreadAPWebsite() {
		super("APWebsite", new Options.WikiSite[] { Options.WikiSite.wikiFrance, Options.WikiSite.wikiCommons  });
	}
	
	@Override
	String getDescription() {
		return "Plant family & order";
	}
	
	@Override
	void fillWithManagedSites(HashMap<SiteThread, String> sites) {
		// Declares SiteThreadAPWebsiteSubTaxonList as a site this thread manages. The map value is
		// left null.
		sites.put(SiteThreadAPWebsiteSubTaxonList.getMainInstance(), null);
	}
	
	@Override
	boolean shouldBeStarted() {
		// The thread is only expected to run when at least one of its two outputs is switched on.
		assert(getRequest().getOptions().isWikiSiteActivated(Options.WikiSite.wikiFrance) == true || getRequest().getOptions().isWikiSiteActivated(Options.WikiSite.wikiCommons) == true);
		// Runs only when the rank is unknown, Family or Ordo, the type is unknown or PLANT, and
		// the name is one word. For example, "Rosa canina" is refused because it contains a space.
		return !(getSearchedRank() != null && getSearchedRank() != SiteThread.Rank.Family && getSearchedRank() != SiteThread.Rank.Ordo) && !(getSearchedType() != null && getSearchedType() != SiteThread.TYPE.PLANT)
				&& getSearchedTaxon().indexOf(" ") < 0;
	}
	
	@Override
	NonRegressionRequest[] getNonRegressionRequests() {
		// Each entry pairs a taxon with its expected output, where each line is prefixed by its
		// target wiki, and with the URL expected to be shown. Together the entries cover the
		// famille, ordre and generic templates. They also cover the genus-list sources APWebsite,
		// APWebsiteCourt, vpfg and aucun, synonyms, and the web.html postfix. The final entry has
		// null output and a null URL.
		return new NonRegressionRequest[] {
				new NonRegressionRequest("Clusiaceae", "WFrance:* {{APWebsite famille|malpighiales|Clusiaceae|genres=APWebsite|consulté le=10 mars 2012 }}\n" + "Commons:* {{APWebsite|Malpighialesweb.htm#Clusiaceae|Clusiaceae|genera=APWebsite}}\n" + "WFrance:Selon {{Bioref|APWebsite famille|10 mars 2012}} :\n" + "* genre ''[[Allanblackia]]'' Bentham\n" + "* genre ''[[Chrysochlamys]]'' Poepp.\n"
						+ "* genre ''[[Clusia]]'' L.\n" + "* genre ''[[Dystovomita]]'' (Engler) D'Arcy\n" + "* genre ''[[Garcinia]]'' L.\n" + "* genre ''[[Lorostemon]]'' Ducke\n" + "* genre ''[[Montrouziera]]'' Planchon & Triana\n" + "* genre ''[[Moronobea]]'' Aublet\n" + "* genre ''[[Pentadesma]]'' Sabine\n"
						+ "* genre ''[[Platonia]]'' Martius\n" + "* genre ''[[Symphonia]]'' L. f.\n" + "* genre ''[[Thysanostemon]]'' Maguire\n" + "* genre ''[[Tovomita]]'' Aublet\n" + "* genre ''[[Tovomitopsis]]'' Planchon & Triana\n\n" + "Commons:* {{Genera|Allanblackia|Chrysochlamys|Clusia|Dystovomita|Garcinia|Lorostemon|Montrouziera|Moronobea|"
						+ "Pentadesma|Platonia|Symphonia|Thysanostemon|Tovomita|Tovomitopsis|source=APWebsite|accessdate=2012-03-10}}", "http://www.mobot.org/mobot/research/apweb/orders/malpighialesweb.htm#Clusiaceae"),
				new NonRegressionRequest("Clethraceae", "WFrance:* {{APWebsite famille|ericales|Clethraceae|genres=APWebsiteCourt|consulté le=10 mars 2012 }}\n" + "Commons:* {{APWebsite|Ericalesweb.htm#Clethraceae|Clethraceae|genera=APWebsiteShort}}\n" + "WFrance:Selon {{Bioref|APWebsite famille|10 mars 2012}} :\n" + "* genre ''[[Clethra]]'' L.\n"
						+ "* genre ''[[Purdiaea]]'' Planchon\n\n" + "Commons:* {{Genera|Clethra|Purdiaea|source=APWebsite|accessdate=2012-03-10}}", "http://www.mobot.org/mobot/research/apweb/orders/ericalesweb.htm#Clethraceae"),
				new NonRegressionRequest("Araliaceae", "WFrance:* {{APWebsite famille|apiales|Araliaceae|genres=APWebsite|consulté le=10 mars 2012 }}\n" + "Commons:* {{APWebsite|Apialesweb.htm#Araliaceae|Araliaceae|genera=APWebsite}}\n" + "WFrance:Selon {{Bioref|APWebsite famille|10 mars 2012}} :\n" + "{{colonnes|taille=25|\n"
						+ "* genre ''[[Anakasia]]''\n" + "* genre ''[[Aralia]]'' L.\n" + "* genre ''[[Arthrophyllum]]''\n" + "* genre ''[[Astrotricha]]''\n" + "* genre ''[[Brassaiopsis]]''\n" + "* genre ''[[Cephalaralia]]''\n" + "* genre ''[[Cheirodendron]]''\n"
						+ "* genre ''[[Cuphocarpus]]''\n" + "* genre ''[[Cussonia]]''\n" + "* genre ''[[Dendropanax]]''\n" + "* genre ''[[Eleutherococcus]]''\n" + "* genre ''[[Fatshedera]]''\n" + "* genre ''[[Fatsia]]''\n" + "* genre ''[[Gamblea]]''\n"
						+ "* genre ''[[Gastonia]]''\n" + "* genre ''[[Harmsiopanax]]''\n" + "* genre ''[[Hedera]]'' L.\n" + "* genre ''[[Heteropanax]]''\n" + "* genre ''[[Homalosciadium]]'' Domin\n" + "* genre ''[[Hunaniopanax]]''\n" + "* genre ''[[Hydrocotyle]]''\n"
						+ "* genre ''[[Kalopanax]]''\n" + "* genre ''[[Macropanax]]''\n" + "* genre ''[[Megalopanax]]''\n" + "* genre ''[[Merrilliopanax]]''\n" + "* genre ''[[Meryta]]''\n" + "* genre ''[[Motherwellia]]''\n" + "* genre ''[[Munroidendron]]''\n"
						+ "* genre ''[[Neosciadium]]'' Domin\n" + "* genre ''[[Oplopanax]]''\n" + "* genre ''[[Oreopanax]]''\n" + "* genre ''[[Osmoxylon]]''\n" + "* genre ''[[Panax]]''\n" + "* genre ''[[Pentapanax]]''\n" + "* genre ''[[Polyscias]]''\n"
						+ "* genre ''[[Pseudopanax]]''\n" + "* genre ''[[Reynoldsia]]''\n" + "* genre ''[[Schefflera]]''\n" + "* genre ''[[Sciadodendron]]''\n" + "* genre ''[[Seemannaralia]]''\n" + "* genre ''[[Sinopanax]]''\n" + "* genre ''[[Stilbocarpa]]''\n"
						+ "* genre ''[[Tetrapanax]]''\n" + "* genre ''[[Tetraplasandra]]''\n" + "* genre ''[[Trachymene]]'' Rudge\n" + "* genre ''[[Trevesia]]''\n" + "* genre ''[[Woodburnia]]''\n" + "}}\n\n"
						+ "Commons:* {{Genera|Anakasia|Aralia|Arthrophyllum|Astrotricha|Brassaiopsis|Cephalaralia|Cheirodendron|Cuphocarpus|Cussonia|Dendropanax|Eleutherococcus|Fatshedera|Fatsia|Gamblea|Gastonia|Harmsiopanax|Hedera|Heteropanax|Homalosciadium|Hunaniopanax|"
						+ "Hydrocotyle|Kalopanax|Macropanax|Megalopanax|Merrilliopanax|Meryta|Motherwellia|Munroidendron|Neosciadium|Oplopanax|Oreopanax|Osmoxylon|Panax|Pentapanax|Polyscias|Pseudopanax|Reynoldsia|Schefflera|Sciadodendron|Seemannaralia|Sinopanax|Stilbocarpa|"
						+ "Tetrapanax|Tetraplasandra|Trachymene|Trevesia|Woodburnia|source=APWebsite|accessdate=2012-03-10}}", "http://www.mobot.org/mobot/research/apweb/orders/apialesweb.htm#Araliaceae"),
				new NonRegressionRequest("Morinaceae", "WFrance:* {{APWebsite famille|dipsacales|Morinaceae|valide=non|genres=vpfg|consulté le=10 mars 2012 }}\n" + "Commons:* {{APWebsite|Dipsacalesweb.htm#Morinaceae|Morinaceae|nv|genera=vpfg}}\n" + "WFrance:Selon {{Bioref|APWebsite famille|10 mars 2012}} :\n" + "* genre ''[[Morina]]'' L.\n\n"
						+ "Commons:* {{Genera|Morina|source=APWebsite|accessdate=2012-03-10}}", "http://www.mobot.org/mobot/research/apweb/orders/dipsacalesweb.htm#Morinaceae"),
				new NonRegressionRequest("Dipsacaceae", "WFrance:* {{APWebsite famille|dipsacales|Dipsacaceae|valide=non|genres=APWebsite|consulté le=10 mars 2012 }}\n" + "Commons:* {{APWebsite|Dipsacalesweb.htm#Dipsacaceae|Dipsacaceae|nv|genera=APWebsite}}\n" + "WFrance:Selon {{Bioref|APWebsite famille|10 mars 2012}} :\n"
						+ "* genre ''[[Cephalaria]]'' Schrad. ex Roem. & Schult.\n" + "* genre ''[[Dipsacus]]'' L.\n" + "* genre ''[[Knautia]]'' L.\n" + "* genre ''[[Pterocephalus]]'' Adans.\n" + "* genre ''[[Scabiosa]]'' L.\n" + "* genre ''[[Succisa]]'' Haller\n"
						+ "* genre ''[[Succisella]]'' Beck\n" + "* genre ''[[Triplostegia]]'' Wall. ex Candolle\n\n" + "Commons:* {{Genera|Cephalaria|Dipsacus|Knautia|Pterocephalus|Scabiosa|Succisa|Succisella|Triplostegia|source=APWebsite|accessdate=2012-03-10}}",
						"http://www.mobot.org/mobot/research/apweb/orders/dipsacalesweb.htm#Dipsacaceae"),
				new NonRegressionRequest("Quiinaceae", "WFrance:* {{APWebsite famille|malpighiales|Quiinaceae|valide=non|genres=vpfg|consulté le=10 mars 2012 }}\n" + "Commons:* {{APWebsite|Malpighialesweb.htm#Quiinaceae|Quiinaceae|nv|genera=vpfg}}\n" + "WFrance:Selon {{Bioref|APWebsite famille|10 mars 2012}} :\n"
						+ "* genre ''[[Froesia]]'' Pires\n" + "* genre ''[[Lacunaria]]'' Ducke\n" + "* genre ''[[Quiina]]'' Aubl.\n" + "* genre ''[[Touroulia]]'' Aubl.\n\n" + "Commons:* {{Genera|Froesia|Lacunaria|Quiina|Touroulia|source=APWebsite|accessdate=2012-03-10}}",
						"http://www.mobot.org/mobot/research/apweb/orders/malpighialesweb.htm#Quiinaceae"),
				new NonRegressionRequest("Dipsacales", "WFrance:* {{APWebsite ordre|Dipsacales|consulté le=10 mars 2012 }}\n" + "Commons:* {{APWebsite|Dipsacalesweb.htm#Dipsacales|Dipsacales}}",
						"http://www.mobot.org/mobot/research/apweb/orders/dipsacalesweb.htm#Dipsacales"),
				new NonRegressionRequest("Monocots", "WFrance:* {{APWebsite|acorales|Monocots|''Monocots''|genres=aucun|consulté le=10 mars 2012 }}\n" + "Commons:* {{APWebsite|Acoralesweb.htm#Monocots|Monocots|genera=none}}",
						"http://www.mobot.org/mobot/research/apweb/orders/acoralesweb.htm#Monocots"),
				new NonRegressionRequest("Celastraceae", "WFrance:* {{APWebsite|celastrales|Celastraceae|''Celastraceae''|web.html|genres=APWebsite|consulté le=10 mars 2012 }}\n"
						+ "Commons:* {{APWebsite|Celastralesweb.html#Celastraceae|Celastraceae|genera=APWebsite}}\n" + "WFrance:Selon {{Bioref|APWebsite|10 mars 2012}} :\n" + "{{colonnes|taille=25|\n" + "* genre ''[[Acanthothamnus]]''\n"
						+ "* genre ''[[Allocassine]]'' N.Robson\n" + "* genre ''[[Anthodon]]'' Ruiz & Pavon\n" + "* genre ''[[Apatophyllum]]'' McGill.\n" + "* genre ''[[Apodostigma]]'' R.Wilczek\n" + "* genre ''[[Arnicratea]]'' N.Halle\n"
						+ "* genre ''[[Bequaertia]]'' R.Wilczek\n" + "* genre ''[[Brassiantha]]'' A.C.Smith\n" + "* genre ''[[Brexiella]]'' H.Perrier\n" + "* genre ''[[Campylostemon]]'' Welw.\n" + "* genre ''[[Canotia]]''\n" + "* genre ''[[Cassine]]'' L.\n"
						+ "* genre ''[[Catha]]'' Forssk. ex Schreb.\n" + "* genre ''[[Celastrus]]'' L.\n" + "* genre ''[[Cheiloclinium]]'' Miers\n" + "* genre ''[[Crocoxylon]]'' Eckl. & Zeyh.\n" + "* genre ''[[Crossopetalum]]'' P.Browne\n" + "* genre ''[[Cuervea]]'' Triana ex Miers\n"
						+ "* genre ''[[Denhamia]]'' Meisn.\n" + "* genre ''[[Elachyptera]]'' A.C.Smith\n" + "* genre ''[[Elaeodendron]]'' J.Jacq.\n" + "* genre ''[[Euonymus]]'' L.\n" + "* genre ''[[Evonymopsis]]'' H.Perrier\n" + "* genre ''[[Fraunhofera]]'' Martius\n"
						+ "* genre ''[[Glyptopetalum]]'' Thwaites\n" + "* genre ''[[Goniodiscus]]'' Kuhlm.\n" + "* genre ''[[Gyminda]]'' Sarg.\n" + "* genre ''[[Hartogiella]]'' Codd\n" + "* genre ''[[Hartogiopsis]]'' H.Perrier\n" + "* genre ''[[Hedraianthera]]'' F. Mueller\n"
						+ "* genre ''[[Helictonema]]'' Pierre\n" + "* genre ''[[Hexaspora]]'' C.T.White\n" + "* genre ''[[Hippocratea]]'' L.\n" + "* genre ''[[Hylenaea]]'' Miers\n" + "* genre ''[[Hypsophila]]'' F. Mueller\n" + "* genre ''[[Katafa]]'' Costantin & J.Poiss.\n"
						+ "* genre ''[[Kokoona]]'' Thwaites\n" + "* genre ''[[Loeseneriella]]'' A.C.Smith\n" + "* genre ''[[Lophopetalum]]'' Wight ex Arnott\n" + "* genre ''[[Macgregoria]]'' F. Mueller\n" + "* genre ''[[Maurocenia]]'' Mill.\n"
						+ "* genre ''[[Maytenus]]'' Molina\n" + "* genre ''[[Menepetalum]]'' Loes.\n" + "* genre ''[[Microtropis]]'' Wall. ex Meisn.\n" + "* genre ''[[Monimopetalum]]'' Rehder\n" + "* genre ''[[Mortonia]]'' A.Gray\n" + "* genre ''[[Mystroxylon]]'' Eckl. & Zeyh.\n"
						+ "* genre ''[[Orthosphenia]]'' Standl.\n" + "* genre ''[[Paxistima]]'' Rafinesque\n" + "* genre ''[[Peripterygia]]'' (Baillon) Loes.\n" + "* genre ''[[Peritassa]]'' Miers\n" + "* genre ''[[Plagiopteron]]''\n"
						+ "* genre ''[[Platypterocarpus]]'' Dunkley & Brenan\n" + "* genre ''[[Plenckia]]'' Reissek\n" + "* genre ''[[Pleurostylia]]'' Wight & Arnott\n" + "* genre ''[[Polycardia]]'' Jussieu\n" + "* genre ''[[Prionostemma]]'' Miers\n"
						+ "* genre ''[[Pristimera]]'' Miers\n" + "* genre ''[[Psammomoya]]'' Diels & Loes.\n" + "* genre ''[[Pseudosalacia]]'' Codd\n" + "* genre ''[[Ptelidium]]'' Thouars\n" + "* genre ''[[Pterocelastrus]]'' Meisn.\n"
						+ "* genre ''[[Putterlickia]]'' Endl.\n" + "* genre ''[[Quetzalia]]'' Lundell\n" + "* genre ''[[Reissantia]]'' N.Halle\n" + "* genre ''[[Rzedowskia]]'' Medrano\n" + "* genre ''[[Salacia]]'' L.\n" + "* genre ''[[Salacighia]]'' Loes.\n"
						+ "* genre ''[[Salaciopsis]]'' Baker f.\n" + "* genre ''[[Salvadoropsis]]'' H.Perrier\n" + "* genre ''[[Sarawakodendron]]'' Ding Hou\n" + "* genre ''[[Scandivepres]]'' Loes.\n" + "* genre ''[[Schaefferia]]'' Jacq.\n"
						+ "* genre ''[[Semialarium]]'' N.Halle\n" + "* genre ''[[Simicratea]]'' N.Halle\n" + "* genre ''[[Simirestis]]'' N.Halle\n" + "* genre ''[[Siphonodon]]'' Griff.\n" + "* genre ''[[Stackhousia]]'' Smith\n"
						+ "* genre ''[[Tetrasiphon]]'' Urb.\n" + "* genre ''[[Thyrsosalacia]]'' Loes.\n" + "* genre ''[[Tontelea]]'' Aublet\n" + "* genre ''[[Torralbasia]]'' Krug & Urb.\n" + "* genre ''[[Tripterococcus]]'' Endl.\n"
						+ "* genre ''[[Tripterygium]]'' J. D. Hooker\n" + "* genre ''[[Tristemonanthus]]'' Loes.\n" + "* genre ''[[Wimmeria]]'' Schltdl. & Cham.\n" + "* genre ''[[Xylonymus]]'' Kalkman ex Ding Hou\n" + "* genre ''[[Zinowiewia]]'' Turcz.\n"
						+ "}}\n\n" + "Commons:* {{Genera|Acanthothamnus|Allocassine|Anthodon|Apatophyllum|Apodostigma|Arnicratea|Bequaertia|Brassiantha|Brexiella|Campylostemon|Canotia|Cassine|Catha|Celastrus|Cheiloclinium|Crocoxylon|Crossopetalum|Cuervea|Denhamia|Elachyptera|"
						+ "Elaeodendron|Euonymus|Evonymopsis|Fraunhofera|Glyptopetalum|Goniodiscus|Gyminda|Hartogiella|Hartogiopsis|Hedraianthera|Helictonema|Hexaspora|Hippocratea|Hylenaea|Hypsophila|Katafa|Kokoona|Loeseneriella|Lophopetalum|Macgregoria|Maurocenia|Maytenus|"
						+ "Menepetalum|Microtropis|Monimopetalum|Mortonia|Mystroxylon|Orthosphenia|Paxistima|Peripterygia|Peritassa|Plagiopteron|Platypterocarpus|Plenckia|Pleurostylia|Polycardia|Prionostemma|Pristimera|Psammomoya|Pseudosalacia|Ptelidium|Pterocelastrus|"
						+ "Putterlickia|Quetzalia|Reissantia|Rzedowskia|Salacia|Salacighia|Salaciopsis|Salvadoropsis|Sarawakodendron|Scandivepres|Schaefferia|Semialarium|Simicratea|Simirestis|Siphonodon|Stackhousia|Tetrasiphon|Thyrsosalacia|Tontelea|Torralbasia|"
						+ "Tripterococcus|Tripterygium|Tristemonanthus|Wimmeria|Xylonymus|Zinowiewia|source=APWebsite|accessdate=2012-03-10}}", "http://www.mobot.org/mobot/research/apweb/orders/celastralesweb.html#Celastraceae"),
				new NonRegressionRequest("Mathurin", null, null),

		};
	}
	
	@Override
	void doRequest(String taxon) {
		StringBuilder ligne, href, pageName;
		String page;
		String pageCommons;
		String postfix;
		boolean useDiese, isASynonym, isManagedByKew;
		int index, pos;
		String frComplement, commonsComplement;
		String response;
		String templateUsed;
		String url;
		
		try {
			// Kept in a variable so the error message can name the address that failed.
			url = "http://www.picosearch.com/cgi-bin/ts.pl";
			HTTPClient httpClient = getHTTPClient(url);
			// Form body for the site search, with an exact-match option. The taxon goes into the
			// query as it is.
			final String data = "index=142920&query=" + taxon + "&" + "SEARCH=Search&" + "opt=EXACT";
			httpClient.connect("POST", data);
			int errorCode = httpClient.getResponseCode();
			if (HttpURLConnection.HTTP_OK != errorCode) {
				displayFinalError("returned errorCode " + errorCode + " on " + url);
				return;
			}
			// The 50 KB is only the starting capacity. The builder grows as the response is read.
			StringBuilder responseSB = new StringBuilder(50 * 1024);
			httpClient.displayResponse("main", responseSB, null);
			response = responseSB.toString();
		} catch (final Exception e) {
			e.printStackTrace();
			displayFinalError(e.getMessage());
			return;
		}
		displayTempStatus("Received page main");
		// The search page is kept here because response is overwritten by every result page
		// fetched below.
		final String mainResponse = response;

		// index counts the result links tried and is used to label each fetched page, for example
		// "1.Malpighiales". pos moves forward through the search page so each list item is read
		// only once.
		index = 0;
		pos = 0;
		for (;;) {
			index++;

			ligne = new StringBuilder();
			// Captures the text after the link prefix, up to and including "</a><br". A negative
			// pos means the list ran out before any page matched, and that ends the request with
			// an error.
			pos = extract(mainResponse, pos, liaPrefix_, SiteThread.EXTRACT.WITHOUT, liaPostfix_, SiteThread.EXTRACT.WITH, ligne);
			if (pos < 0) {
				displayFinalError("no interesting information found in table");
				return;
			}
			href = new StringBuilder();
			// Keeps the address from "http" up to the closing quote. Items whose link does not
			// start with "http" are skipped.
			if (extract(ligne, 0, hrefPrefix_, SiteThread.EXTRACT.WITH, hrefPostfix_, SiteThread.EXTRACT.WITHOUT, href) < 0)
				continue;

			page = href.toString();
			// Only links under the orders prefix count, and any link containing "student" is
			// dropped.
			if (!page.toLowerCase().startsWith(url_.toLowerCase()) || page.contains("student"))
				continue;
			// Cutting by the prefix length is valid because the prefix was matched, apart from
			// case, just above.
			page = page.substring(url_.length());
			// The Commons template takes the file name with the first letter capitalised. The
			// regression data expects "Malpighialesweb.htm" for the page "malpighialesweb.htm".
			pageCommons = capitalizeAndLowercase(page);

			postfix = null;
			// "web.htm" must be tested before ".htm", otherwise "web" would stay in the page name.
			// Only this plain form gets no postfix, so the template can rebuild the file name from
			// the order name alone.
			if (page.endsWith("web.htm")) {
				page = page.substring(0, page.length() - "web.htm".length());
			} else if (page.endsWith("web2.htm")) {
				page = page.substring(0, page.length() - "web2.htm".length());
				postfix = "|web2.htm";
			} else if (page.endsWith("web.html")) {
				// For example, "celastralesweb.html" becomes the page "celastrales" with postfix
				// "|web.html", which then becomes an extra template field.
				page = page.substring(0, page.length() - "web.html".length());
				postfix = "|web.html";
			} else if (page.endsWith(".html")) {
				page = page.substring(0, page.length() - ".html".length());
				postfix = "|.html";
			} else if (page.endsWith(".htm")) {
				page = page.substring(0, page.length() - ".htm".length());
				postfix = "|.htm";
			} else {
				// Unexpected page extension: stop silently
				return;
			}

			pageName = new StringBuilder();
			// Takes the link text, which lies between the ">" that closes the anchor tag and the
			// "<" of "</a>".
			if (extract(ligne, 0, ">", SiteThread.EXTRACT.WITHOUT, "<", SiteThread.EXTRACT.WITHOUT, pageName) < 0) {
				displayTempError("returned line without >...<: " + ligne);
				continue;
			}
			String pageNameStr = pageName.toString().trim();
			// When the link text is not the taxon itself, the taxon is a section of a larger page,
			// so an anchor is added. For example, the link "Malpighiales" for the search
			// "Clusiaceae" gives "Malpighialesweb.htm#Clusiaceae".
			useDiese = !pageNameStr.equalsIgnoreCase(taxon);
			if (useDiese)
				pageCommons += "#" + taxon;

			try {
				HTTPClient httpClient = getHTTPClient(href.toString());
				httpClient.connect("GET", null);
				int errorCode = httpClient.getResponseCode();
				if (HttpURLConnection.HTTP_OK != errorCode) {
					displayFinalError("returned errorCode " + errorCode + " on " + page);
					return;
				}

				StringBuilder responseSB = new StringBuilder(50 * 1024);
				// Labels the fetched page with its position and its link text.
				httpClient.displayResponse(index + "." + pageNameStr, responseSB, null);
				response = responseSB.toString();
			} catch (final Exception e) {
				e.printStackTrace();
				displayFinalError(e.getMessage());
				return;
			}
			displayTempStatus("Received page " + index);

			// A page matches if it links to or defines an anchor named after the taxon. The first
			// match ends the request, and pages that do not match fall through to the error below
			// and the next link.
			if (response.indexOf("#" + taxon) >= 0 || response.indexOf("<a name=" + taxon + ">") >= 0) {
				displayFinalURL(href.toString() + (useDiese ? "#" + taxon : ""));
				TaxonList taxonList;

				// A name ending in "ae" is treated as a family and gets a genus list. Any other
				// name is given "aucun"/"none".
				if (taxon.endsWith("ae")) {
					taxonList = new TaxonList();
					// The long genus page name, ending in "gen", is tried first. If it is missing,
					// the short name is tried next. As a last resort, the matched page is searched
					// for a link to an external genus list.
					boolean doesAPWebsite = doesAPWebsiteGenPagesExist(taxon, taxonList, false);
					if (doesAPWebsite) {
						frComplement = "|genres=APWebsite";
						commonsComplement = "|genera=APWebsite";
					} else {
						doesAPWebsite = doesAPWebsiteGenPagesExist(taxon, taxonList, true);
						if (doesAPWebsite) {
							frComplement = "|genres=APWebsiteCourt";
							commonsComplement = "|genera=APWebsiteShort";
						} else {
							// The external link is searched for first with the name in capitals
							// and then capitalised. For example, "MORINACEAE" is tried, then
							// "Morinaceae". kewUrl keeps whichever form was tried last, which is
							// the one found when there is a match.
							String kewUrl = "http://www.rbgkew.org.uk/cgi-bin/web.dbs/genlist.pl?" + taxon.toUpperCase();
							isManagedByKew = response.contains(kewUrl);
							if (!isManagedByKew) {
								kewUrl = "http://www.rbgkew.org.uk/cgi-bin/web.dbs/genlist.pl?" + capitalizeAndLowercase(taxon);
								isManagedByKew = response.contains(kewUrl);
							}
							if (isManagedByKew) {
								frComplement = "|genres=vpfg";
								commonsComplement = "|genera=vpfg";
								extractKewSubTaxonList(kewUrl, taxonList);
							} else {
								frComplement = "|genres=aucun";
								commonsComplement = "|genera=none";
							}
						}
					}
				} else {
					taxonList = null;
					frComplement = "|genres=aucun";
					commonsComplement = "|genera=none";
				}

				// The synonym flag is put in front of the genus field, which gives
				// "|valide=non|genres=vpfg" and "|nv|genera=vpfg" as in the regression data.
				isASynonym = isASynonym(taxon, response);
				if (isASynonym) {
					frComplement = "|valide=non" + frComplement;
					commonsComplement = "|nv" + commonsComplement;
				}

				// The choice of template depends on the page postfix. Only pages ending in the
				// plain "web.htm" can use the famille or ordre templates. Any other postfix always
				// uses the generic template, with the postfix as an extra field.
				if (postfix == null) {
					// Family-style names found as a section of an order page use the family
					// template, with the order page name as its first field.
					if ((taxon.endsWith("ae") || taxon.endsWith("ma")) && useDiese) {
						templateUsed = "APWebsite famille";
						displayFinalResult("* {{APWebsite famille|" + page + "|" + taxon + frComplement + consultele() + " }}", true);
					} else if (taxon.endsWith("ales")) {
						// The order template takes no genus field, so both complements are reset
						// to just the synonym flag. This also keeps "genera=" out of the Commons
						// line below.
						templateUsed = "APWebsite ordre";
						frComplement = isASynonym ? "|valide=non" : "";
						commonsComplement = isASynonym ? "|nv" : "";
						displayFinalResult("* {{APWebsite ordre|" + capitalizeAndLowercase(page) + frComplement + consultele() + " }}", true);
					} else {
						templateUsed = "APWebsite";
						// Generic template. When the taxon has its own page, the anchor field is
						// left empty. For example, "Monocots" gives
						// "{{APWebsite|acorales|Monocots|''Monocots''|genres=aucun".
						displayFinalResult("* {{APWebsite|" + page + "|" + (useDiese ? taxon : "") + "|''" + taxon + "''" + frComplement + consultele() + " }}", true);
					}
				} else {
					templateUsed = "APWebsite";
					displayFinalResult("* {{APWebsite|" + page + "|" + (useDiese ? taxon : "") + "|''" + taxon + "''" + postfix + frComplement + consultele() + " }}", true);
				}
				// The Commons line is built the same way for every template. It only differs in
				// whether it has an anchor, a genus field and a synonym marker.
				displayFinalResult(Options.WikiSite.wikiCommons, "* {{APWebsite|" + pageCommons + "|" + taxon + commonsComplement + "}}", true);
				// The genus list is written only when at least one genus was found, so order pages
				// and empty lists add nothing.
				if (taxonList != null && taxonList.size() > 0) {
					StringBuilder separatorSB = new StringBuilder();
					
					// templateUsed is passed along so the French list cites the same template as
					// the line above. The list is printed at the priority of the sub-taxon thread,
					// not this one.
					displayFinalResult(Options.WikiSite.wikiFrance, SiteThreadAPWebsiteSubTaxonList.getMainInstance().getResultPriority(), TaxonListUtils.toWikiFranceTaxonList(taxonList, templateUsed, TaxonList.ItalicUsage.ItalicAlways, getRequest().getOptions(), separatorSB), false);
					displayFinalResult(Options.WikiSite.wikiCommons, SiteThreadAPWebsiteSubTaxonList.getMainInstance().getResultPriority(), TaxonListUtils.toWikiCommonsTaxonList(taxonList, "APWebsite", getRequest().getOptions(), null, null), false);
					// Turns on the notes-and-references section and passes along the separator
					// filled in while the French list was built.
					getRequest().enableNotesEtReferences();
					getRequest().enableSubTaxaSeparator(separatorSB);
				}
				return;
			}
			displayTempError("returned page without #" + taxon);
		}
	}

	/**
	 * Reads genus names from the external genus-list page into taxonList. Missing tables or
	 * failures leave the list as it was. This is the only request here that closes the HTTP
	 * client, in a finally block, whether or not the fetch worked.
	 */
	private void extractKewSubTaxonList(String url, TaxonList taxonList) {
		StringBuilder table;
		StringBuilder line;
		int pos, pos2;
		String name, author;
		Taxon taxon;
		String response;

		try {
			displayTempStatus(url);
			HTTPClient httpClient = getHTTPClient(url);
			httpClient.connect("GET", null);
			int errorCode = httpClient.getResponseCode();
			if (HttpURLConnection.HTTP_OK != errorCode) {
				displayFinalError("returned errorCode " + errorCode + " on " + url);
				return;
			}

			StringBuilder responseSB = new StringBuilder(50 * 1024);
			// This page is decoded as ISO-8859-1, while the other pages use the default passed as
			// null.
			httpClient.displayResponse("KewGenPage", responseSB, "ISO-8859-1");
			response = responseSB.toString();
		} catch (final Exception e) {
			e.printStackTrace();
			displayFinalError(e.getMessage());
			return;
		} finally {
			closeHTTPClient();
		}
		displayTempStatus("Received page");
		
		table = new StringBuilder();
		// Only the table with class "listing" is read. Without it, no genera are added.
		pos = extract(response, 0, "<table class=\"listing\">", SiteThread.EXTRACT.WITHOUT, "</table>", SiteThread.EXTRACT.WITHOUT, table);
		if (pos < 0) {
			return;
		}
		
		line = new StringBuilder();
		pos = 0;
		for(;;) {
			// Each table cell is taken in order, and the loop ends when no "<td>" is left after
			// pos.
			pos = extract(table, pos, "<td>", SiteThread.EXTRACT.WITHOUT, "</td>", SiteThread.EXTRACT.WITHOUT, line);
			if (pos < 0) {
				return;
			}
			if (line.toString().contains("= <b>")) {
				// Synonyme
				continue;
			}
			// The genus name is the bold part and the author is the text after it. Cells with no
			// bold end are skipped.
			pos2 = line.toString().indexOf("</b>");
			if (pos2 < 0) {
				continue;
			}
			name = cleanStringFromHTML(line.substring(0, pos2)).trim();
			// 4 is the length of "</b>", so the author starts right after the tag.
			author = cleanStringFromHTML(line.substring(pos2 + 4)).trim();
			taxon = new Taxon(name, author, TaxonRank.Genus);
			taxonList.add(taxon);
		}
		
	}

	/**
	 * Returns true when some "<p>Synonymy:" paragraph of the page contains the taxon in bold.
	 * Every such paragraph is checked before it gives up.
	 */
	boolean isASynonym(String taxon, String response) {
		StringBuilder synonymy;
		String taxonBold;
		int pos;
		
		synonymy = new StringBuilder();
		taxonBold = "<b>" + taxon + "</b>";
		pos = 0;
		while (pos >= 0) {
			pos = extract(response, pos, "<p>Synonymy:", SiteThread.EXTRACT.WITHOUT, "</p>", SiteThread.EXTRACT.WITHOUT, synonymy);
			// A result of zero or less means no further synonymy paragraph was found, so the taxon
			// counts as valid.
			if (pos <= 0) {
				return false;
			}
			if (synonymy.toString().contains(taxonBold)) {
				return true;
			}
		}
		return false;
	}

	boolean doesAPWebsiteGenPagesExist(String searchedTaxon, TaxonList taxonList, boolean shortUrl) {
		String response;
		
		// Builds the genus page name from the lower-cased taxon. For example, "Clusiaceae" gives
		// "clusiaceaegen.html" in the long form and "clusiaceae.html" in the short form.
		String url = "http://www.mobot.org/mobot/research/apweb/genera/" + searchedTaxon.toLowerCase() + ( shortUrl ? "" : "gen") + ".html";
		
		try {
			HTTPClient httpClient = getHTTPClient(url);
			httpClient.connect("GET", null);
			int errorCode = httpClient.getResponseCode();
			if (HttpURLConnection.HTTP_OK != errorCode) {
				displayFinalError("returned errorCode " + errorCode + " on " + url);
				return false;
			}

			StringBuilder responseSB = new StringBuilder(50 * 1024);
			httpClient.displayResponse("APWebsiteGenPage" + ( shortUrl ? "Short" : ""), responseSB, null);
			response = responseSB.toString();
		} catch (final Exception e) {
			e.printStackTrace();
			displayFinalError(e.getMessage());
			return false;
		}
		displayTempStatus("Received page " + url);
		
		// Whether the page exists is judged by its heading text, not just by the HTTP status.
		boolean toRet = response.contains("List of Genera in");
		// Genera are only parsed when running non-regression or when the sub-taxon thread is
		// switched on. Otherwise only the existence answer matters.
		if (toRet && ((isNonRegression() == true) || (getRequest().getOptions().isSiteThreadActivated(SiteThreadAPWebsiteSubTaxonList.getMainInstance()) == true))) {
			StringBuilder taxonSB = new StringBuilder();
			
			BufferedReader reader = new BufferedReader(new StringReader(response));
			for (;;) {
				String line = null;
				try {
					line = reader.readLine();
				} catch (IOException e) { /* Won't occur when reading from a String */ }
				
				if (line == null) {
					break;
				}
				
				// Lines containing "=" are skipped.
				if (line.contains("=")) {
					continue;
				}
				
				// Takes text from "<B>", with the tag kept, up to "<BR", ignoring case, so a line
				// such as "<B>Clusia</B> L. - text<BR>" yields "<B>Clusia</B> L. - text".
				int pos = extract(line, 0, "<B>", SiteThread.EXTRACT.WITH, "<BR", SiteThread.EXTRACT.WITHOUT, taxonSB, SiteThread.DISPLAY_ERROR_TYPE.DISPLAY_ERROR, StringUtils.CASE.INSENSITIVE);
				if (pos < 0) {
					continue;
				}
				pos = StringUtils.indexOf(taxonSB, "</B>", StringUtils.CASE.INSENSITIVE);
				if (pos < 0) {
					continue;
				}
				// Index 3 skips the kept "<B>", and pos + 4 skips "</B>". In the example this
				// gives the name "Clusia" and the author text "L. - text".
				String name = cleanStringFromHTML(taxonSB.substring(3, pos)).trim();
				String author = cleanStringFromHTML(taxonSB.substring(pos + 4)).trim();
				// Only the text before " - " is kept as the author, so the example keeps "L.". A
				// dash at position 0 leaves the text whole.
				pos = author.indexOf(" - ");
				if (pos > 0) {
					author = author.substring(0, pos).trim();
				}
				Taxon taxon = new Taxon(name, author, TaxonRank.Genus);
				taxonList.add(taxon);
			}
		}
		return toRet;
	}

	@Override
	public Object clone() throws CloneNotSupportedException {
		// The copy is built through the private constructor, and copyToClone then carries the
		// state over from this instance.
		SiteThread siteThread = new SiteThreadAPWebsite();
		siteThread.copyToClone(this);
		return siteThread;
	}
	
	// Shared main instance
	
	private static SiteThread mainInstance_ = new SiteThreadAPWebsite();
	
	/**
	 * Returns the one instance created when the class loads. It is shared by every caller.
	 */
	public static SiteThread getMainInstance() {
		return mainInstance_;
	}
}
