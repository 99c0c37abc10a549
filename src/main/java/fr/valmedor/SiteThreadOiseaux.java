/*
 * Resolves a bird taxon name to its oiseaux.net page and to a French wiki "Oiseaux" template line.
 * On the first request it downloads the site's taxon feed and parses the name, type and url of
 * each <Taxon> element into a static map keyed by lower-cased name, which later requests reuse.
 * Requests run one at a time under a shared static lock, so that map is filled on a single thread.
 * shouldBeStarted filters on searched type and rank before any request, and the rank found in the
 * map picks the page path and the template name.
 */
package fr.valmedor;

import java.util.HashMap;

/**
 * Get bird species taxon names on site http://www.oiseaux.net/
 * This is needed for doing the following : "Laniidae - ([http://www.oiseaux.net/liste/laniidae.html|laniidae.html]) "
 * This is also needed for every 'Oiseaux' template
 * 
 */
public class SiteThreadOiseaux extends SiteThread {

	/*************************************************************************************/
	/*** Success result extraction                                                     ***/
	/*************************************************************************************/

	static final String resultPrefix_="<!-- RESULTS -->";
	static final String resultPostfix_="<!-- /RESULTS -->";
	static final String ahrefPrefix_="<a href='http://www.oiseaux.net/oiseaux/";
	static final String ahrefBeginPostfix_="'>";
	static final String ahrefPostfix_="</a>";
	static final String descriptionPrefix_=": <br>";
	static final String descriptionPostfix_="</b> -";

	
	/*************************************************************************************/
	/*** Static instance management                                                    ***/
	/*************************************************************************************/
	
	/**
	 * This is a basic thread to get bird species taxon names on site http://www.oiseaux.net/
	 * This is needed for doing the following : "Laniidae - ([http://www.oiseaux.net/liste/laniidae.html|laniidae.html]) "
	 */
	private SiteThreadOiseaux() {
		super("Oiseaux");
	}

	@Override
	String getDescription() {
		return "Bird species & family & ordo";
	}

	@Override
	boolean shouldBeStarted() {
		
		// Callers must only start this thread when the French wiki is active; the check runs only
		// when assertions are enabled.
		assert(getRequest().getOptions().isWikiSiteActivated(Options.WikiSite.wikiFrance));
		
		// Not bird specific
		if((getSearchedRank()!=null)
				&&(getSearchedRank()!=Rank.Species)
				&&(getSearchedRank()!=Rank.Family)
				&&(getSearchedRank()!=Rank.Ordo)) return false;
		// A search with no type set passes; only an explicit non-bird type is rejected.
		if(getSearchedType()!=null) {
			if(getSearchedType()!=TYPE.BIRD) return false;
		}
		
		// With no rank any name is tried; a species name must contain a space ("Gavia arctica"
		// passes), while a family or order name must not ("Laridae" passes).
		if(getSearchedRank()==null) return true;
		if(getSearchedRank()==Rank.Species) return (getSearchedTaxon().indexOf(" ")>=0);
		return (getSearchedTaxon().indexOf(" ")<0);
		// Supposes that it is not possible that there is a separator for Family and Ordo names
	}

	// Examples
	NonRegressionRequest[] getNonRegressionRequests() { return new NonRegressionRequest[] {
		new NonRegressionRequest("Nisaetus alboniger", "WFrance:* {{Oiseaux espèce|aigle.de.blyth|''Nisaetus alboniger''|consulté le=10 mars 2012 }}", "http://www.oiseaux.net/oiseaux/aigle.de.blyth.html"),
		new NonRegressionRequest("Burhinus oedicnemus", "WFrance:* {{Oiseaux espèce|oedicneme.criard|''Burhinus oedicnemus''|consulté le=10 mars 2012 }}", "http://www.oiseaux.net/oiseaux/oedicneme.criard.html"),
		new NonRegressionRequest("Gavia arctica", "WFrance:* {{Oiseaux espèce|plongeon.arctique|''Gavia arctica''|consulté le=10 mars 2012 }}", "http://www.oiseaux.net/oiseaux/plongeon.arctique.html"),
		new NonRegressionRequest("Accipiter gentilis", "WFrance:* {{Oiseaux espèce|autour.des.palombes|''Accipiter gentilis''|consulté le=10 mars 2012 }}", "http://www.oiseaux.net/oiseaux/autour.des.palombes.html"),
		new NonRegressionRequest("Phasianidae", "WFrance:* {{Oiseaux famille|phasianidae|''Phasianidae''|consulté le=10 mars 2012 }}", "http://www.oiseaux.net/liste/phasianidae.html"),
		new NonRegressionRequest("Laridae", "WFrance:* {{Oiseaux famille|laridae|''Laridae''|consulté le=10 mars 2012 }}", "http://www.oiseaux.net/liste/laridae.html"),
		new NonRegressionRequest("Charadriidae", "WFrance:* {{Oiseaux famille|charadriidae|''Charadriidae''|consulté le=10 mars 2012 }}", "http://www.oiseaux.net/liste/charadriidae.html"),
		new NonRegressionRequest("Galliformes", "WFrance:* {{Oiseaux ordre|galliformes|''Galliformes''|consulté le=10 mars 2012 }}", "http://www.oiseaux.net/oiseaux/galliformes.html"),
		new NonRegressionRequest("Ciconiiformes", "WFrance:* {{Oiseaux ordre|ciconiiformes|''Ciconiiformes''|consulté le=10 mars 2012 }}", "http://www.oiseaux.net/oiseaux/ciconiiformes.html"),
		new NonRegressionRequest("Christophe", null, null), // Does not exists on oiseaux.net
	}; }

	
	/*************************************************************************************/
	/*** Request                                                                       ***/
	/*************************************************************************************/
	
	static String synchonizator=new String("synchonizator");
	
	/**
	 * Locks on a static object so all instances, clones included, run requests one after another,
	 * which keeps the lazy fill of the static taxon map single-threaded.
	 */
	@Override
	void doRequest(final String taxon) { synchronized (synchonizator) {
		try {
			doRequest2(taxon);
		} catch(Throwable e) {
			// Any throwable goes to the caller unchanged, and the lock is released as the block
			// exits.
			throw e;
		}
	}}
	
	void doRequest2(final String taxonName) {
		HashMap<String,Taxon> taxonByName=getMap();
		// Null means the feed could not be loaded; getMap has already displayed the error.
		if(taxonByName==null) return;
		
		// Map keys are stored lower-cased, so "Gavia Arctica" finds the same entry as "gavia
		// arctica".
		Taxon taxon=taxonByName.get(taxonName.toLowerCase());
		if(taxon==null) {
			displayFinalError("Failed to find '"+taxonName+"' among "+taxonByName.size()+" taxons");
			return;
		}
		
		// The ID is the page name cut from the feed URL, e.g. "aigle.de.blyth" for Nisaetus
		// alboniger.
		String taxonId=taxon.getDataString(Taxon.DATA_KEY.ID);
		switch(taxon.getRank()) {
		case Species : 
			displayFinalURL("http://www.oiseaux.net/oiseaux/" + taxonId + ".html");
			// The template shows the name as the user typed it, not the feed's spelling;
			// consultele() adds the consultation-date parameter seen in the examples.
			displayFinalResult("* {{Oiseaux espèce|" + taxonId + "|''" + taxonName + "''" + consultele()  + " }}", true);				
			break;
		case Family : 
			// Family pages are linked under liste/ while the feed gives their URL under aves/;
			// only the ID carries over, e.g. phasianidae gives liste/phasianidae.html.
			displayFinalURL("http://www.oiseaux.net/liste/" + taxonId + ".html");
			displayFinalResult("* {{Oiseaux famille|" + taxonId + "|''" + taxonName + "''" + consultele()  + " }}", true);				
			break;
		case Order : 
			displayFinalURL("http://www.oiseaux.net/oiseaux/" + taxonId + ".html");
			displayFinalResult("* {{Oiseaux ordre|" + taxonId + "|''" + taxonName + "''" + consultele()  + " }}", true);				
			break;
		// Any other rank gives neither a URL nor a result.
		default :
		}
	}

	/**
	 * Shared by every instance; it stays null until a download yields at least one taxon, so a
	 * failed or empty load is retried on the next request.
	 */
	private static HashMap<String,Taxon> taxonByName_=null;
	
	private HashMap<String,Taxon> getMap() {
		if(taxonByName_!=null) return taxonByName_;
		
		/*************************************************************************************/
		/*** Get list                                                                      ***/
		/*************************************************************************************/
		
		String response=null;
		
		String url="http://www.oiseaux.net/rss/taxon.wiki.xml";
		try {
			HTTPClient httpClient=getHTTPClient(url);
			httpClient.connect("GET", null);
			
			int errorCode=httpClient.getResponseCode();
			if(200!=errorCode) {
				displayFinalError("returned errorCode "+errorCode+" on "+url);
				// taxonByName_ is still null here, so the caller sees the failure as a null map.
				return taxonByName_;
			}
			
			// This is only the initial capacity; the builder grows as the feed is read.
			StringBuilder responseBuilder = new StringBuilder(366*1024);
			httpClient.displayResponse(null, responseBuilder, "UTF-8", false); // Not showing the remote page directly
			response=responseBuilder.toString();
		} catch (Exception e) {
			e.printStackTrace();
			displayFinalError(e.getMessage());
			return taxonByName_;
		} finally {
			// Runs on success, on a bad status and on exceptions, so the client is released on
			// every way out of the download.
			closeHTTPClient();
		}
		displayTempStatus("Received page");		
		
		/*************************************************************************************/
		/*** Parse list                                                                    ***/
		/*************************************************************************************/
		StringBuilder taxonZoneSB=new StringBuilder();
		StringBuilder taxonNameSB=new StringBuilder();
		
		StringBuilder taxonRankSB=new StringBuilder();
		StringBuilder taxonUrlSB=new StringBuilder();
		StringBuilder taxonUrlShortSB=new StringBuilder();
		
		int pos=0;
		while(pos>=0) {
			// Each pass copies the next "<Taxon ... />" element, markers included, into
			// taxonZoneSB and returns where to continue; a negative value ends the loop.
			pos=extract(response,pos,"<Taxon",EXTRACT.WITH,"/>",EXTRACT.WITH,taxonZoneSB);
			if(pos<0) break;
						
			// Attributes are searched from the start of the copied element, so their order inside
			// the tag does not matter; an element missing name, type or url is skipped.
			int pos2=extract(taxonZoneSB,0,"name=\"",EXTRACT.WITHOUT,"\"",EXTRACT.WITHOUT,taxonNameSB);
			if(pos2<0) continue; // broken <Taxon> ?!?
						
			pos2=extract(taxonZoneSB,0,"type=\"",EXTRACT.WITHOUT,"\"",EXTRACT.WITHOUT,taxonRankSB);
			if(pos2<0) continue; // broken <Taxon> ?!?
			pos2=extract(taxonZoneSB,0,"url=\"",EXTRACT.WITHOUT,"\"",EXTRACT.WITHOUT,taxonUrlSB);
			if(pos2<0) continue; // broken <Taxon> ?!?
						
			TaxonRank taxonRank;
			String taxonRankStr=taxonRankSB.toString();
			// Feed types map to ranks: species and ordo URLs sit under oiseaux/, familia under
			// aves/; the ID is the text between that prefix and ".html", e.g.
			// oiseaux/oedicneme.criard.html gives oedicneme.criard.
			if(taxonRankStr.equalsIgnoreCase("species")) {
				taxonRank=TaxonRank.Species;
				pos2=extract(taxonUrlSB,0,"http://www.oiseaux.net/oiseaux/",EXTRACT.WITHOUT,".html",EXTRACT.WITHOUT,taxonUrlShortSB);
			} else if(taxonRankStr.equalsIgnoreCase("familia")) {
				taxonRank=TaxonRank.Family;
				pos2=extract(taxonUrlSB,0,"http://www.oiseaux.net/aves/",EXTRACT.WITHOUT,".html",EXTRACT.WITHOUT,taxonUrlShortSB);
			} else if(taxonRankStr.equalsIgnoreCase("ordo")) {
				taxonRank=TaxonRank.Order;
				pos2=extract(taxonUrlSB,0,"http://www.oiseaux.net/oiseaux/",EXTRACT.WITHOUT,".html",EXTRACT.WITHOUT,taxonUrlShortSB);
			} else continue; // Strange taxon?!?
			// A URL without the expected prefix or ".html" drops the taxon.
			if(pos2<0) continue; // broken url ?!?

			Taxon newTaxon=new Taxon(taxonNameSB.toString(),null,taxonRank);
			newTaxon.setData(Taxon.DATA_KEY.ID, taxonUrlShortSB.toString());
			
			// The map is created only once the first valid taxon is found.
			if(taxonByName_==null) taxonByName_=new HashMap<String,Taxon>();
			// A name that appears twice keeps the later element's entry.
			taxonByName_.put(taxonNameSB.toString().toLowerCase(), newTaxon);
		}
		
		return taxonByName_;
	}
	
	@Override
	public Object clone() throws CloneNotSupportedException {
		// The taxon map and lock are static, so the clone shares them with every other instance.
		SiteThread siteThread = new SiteThreadOiseaux();
		siteThread.copyToClone(this);
		return siteThread;
	}

	// Static instance
	private static SiteThread mainInstance_=new SiteThreadOiseaux();
	/**
	 * The constructor is private, so this instance and its clones are the only ones.
	 */
	public static SiteThread getMainInstance() {return mainInstance_;}
}
