package fr.valmedor;

import java.util.HashMap;

/**
 * Thread for retrieving amphibian taxa from the ASW site. The site is queried over plain http.
 *
 */
public class SiteThreadASW extends SiteThread {
	
	private SiteThreadASW() {
		super("ASW", new Options.WikiSite[] {Options.WikiSite.wikiFrance, Options.WikiSite.wikiCommons }) ;
	}
	
	/** @return a resume string of the thread */
	@Override
	String getDescription() { return "Amphibian" ; }

	/**
	 * The ASW sub-taxon list thread is managed by this thread
	 */
	@Override
	void fillWithManagedSites(HashMap<SiteThread, String> sites) {
		sites.put(SiteThreadASWSubTaxonList.getMainInstance(), null) ; 
	}


	/**
	 * @return true if this thread should be started : 
	 * the searched rank is not above order and the searched type, if any, is amphibian
	 */
	@Override
	boolean shouldBeStarted() { 
		assert(getRequest().getOptions().isWikiSiteActivated(Options.WikiSite.wikiFrance) || getRequest().getOptions().isWikiSiteActivated(Options.WikiSite.wikiCommons)) ;
		if (getSearchedRank() != null && getSearchedRank() == Rank.ClassisPhylumRegnum) return false ;
		if (getSearchedType() != null && getSearchedType() != TYPE.AMPHIBIAN) return false ;
		return true ; 
	}
	
	static final String taxonNotFound404_ = "Your query returned no records" ;
	
	NonRegressionRequest[] getNonRegressionRequests2() { return new NonRegressionRequest[] { new NonRegressionRequest("Brevicipitidae", 
		"WFrance:Selon {{Bioref|ASW famille|10 mars 2012}} :\n* genre ''[[Balebreviceps]]'' Largen & Drewes, 1989\n* " +
		"genre ''[[Breviceps]]'' Merrem, 1820\n* genre ''[[Callulina]]'' Nieden, 1911\n* genre ''[[Probreviceps]]''" +
		" Parker, 1931\n* genre ''[[Spelaeophryne]]'' Ahl, 1924\n\nCommons:* {{Genera|Balebreviceps|Breviceps|Callulina|Probreviceps|Spelaeophryne|source=ASW|accessdate=2012-03-10}}\n" +
		"WFrance:* {{ASW famille|Brevicipitidae|Bonaparte, 1850|consulté le=10 mars 2012 }}\nCommons:* {{ASW family|Brevicipitidae|Bonaparte, 1850 }}", 
		"http://research.amnh.org/vz/herpetology/amphibia/content/search?taxon=%22Brevicipitidae%22") } ; }
	
	@Override
	NonRegressionRequest[] getNonRegressionRequests() { return new NonRegressionRequest[] {
	new NonRegressionRequest("Bufo woodhousii", 
	"WFrance:* {{ASW espèce|Anaxyrus woodhousii|(Girard, 1854) Syn. ''Bufo woodhousii''  Girard, 1854|consulté le=10 mars 2012 }}\n" +
	"Commons:* {{ASW species|Anaxyrus woodhousii|(Girard, 1854) Syn. ''Bufo woodhousii''  Girard, 1854 }}", 
	"http://research.amnh.org/vz/herpetology/amphibia/content/search?taxon=%22Bufo+woodhousii%22"),
	new NonRegressionRequest("Anura", 
	"WFrance:Selon {{Bioref|ASW|10 mars 2012}} :\n{{colonnes|taille=25|\n* famille [[Allophrynidae]] Savage, 1973\n* famille [[Alsodidae]] Mivart, 1869\n* famille [[Alytidae]] Fitzinger, 1843\n* famille [[Aromobatidae]] Grant, Frost, Caldwell, Gagliardo, Haddad, Kok, Means, Noonan, Schargel, & Wheeler, 2006\n* famille [[Arthroleptidae]] Mivart, 1869\n* famille [[Ascaphidae]] Fej\u00E9rv\u00E1ry, 1923\n* famille [[Atopophrynus]] Lynch & Ruiz-Carranza, 1982\n* famille [[Batrachylidae]] Gallardo, 1965\n* famille [[Bombinatoridae]] Gray, 1825\n* famille [[Brachycephaloidea]] G\u00FCnther, 1858\n* famille [[Brevicipitidae]] Bonaparte, 1850\n* famille [[Bufo]] pustulosus Laurenti, 1768\n* famille [[Bufonidae]] Gray, 1825\n* famille [[Calyptocephalellidae]] Reig, 1960\n* famille [[Centrolenidae]] Taylor, 1951\n* famille [[Ceratobatrachidae]] Boulenger, 1884\n* famille [[Ceratophryidae]] Tschudi, 1838\n* famille [[Conrauidae]] Dubois, 1992\n* famille [[Cycloramphidae]] Bonaparte, 1850\n* famille [[Dendrobatidae]] Cope, 1865\n* famille [[Dicroglossidae]] Anderson, 1871\n* famille [[Geobatrachus]] Ruthven, 1915\n* famille [[Heleophrynidae]] Noble, 1931\n* famille [[Hemiphractidae]] Peters, 1862\n* famille [[Hemisotidae]] Cope, 1867\n* famille [[Hylidae]] Rafinesque, 1815\n* famille [[Hylodidae]] G\u00FCnther, 1858\n* famille [[Hyperoliidae]] Laurent, 1943\n* famille [[Leiopelmatidae]] Mivart, 1869\n* famille [[Leptodactylidae]] Werner, 1896 (1838)\n* famille [[Limnodynastidae]] Lynch, 1969\n* famille [[Mantellidae]] Laurent, 1946\n* famille [[Megophryidae]] Bonaparte, 1850\n* famille [[Micrixalidae]] Dubois, Ohler, & Biju, 2001\n* famille [[Microhylidae]] G\u00FCnther, 1858 (1843)\n* famille [[Myobatrachidae]] Schlegel, 1850\n* famille [[Nasikabatrachidae]] Biju & Bossuyt, 2003\n* famille [[Nyctibatrachidae]] Blommers-Schl\u00F6sser, 1993\n* famille [[Odontobatrachidae]] Barej, Schmitz, G\u00FCnther, Loader, Mahlow, & R\u00F6del, 2014\n* famille [[Odontophrynidae]] Lynch, 1969\n* famille [[Pelobatidae]] Bonaparte, 1850\n* famille [[Pelodryadidae]] G\u00FCnther, 1858\n* famille [[Pelodytidae]] Bonaparte, 1850\n* famille [[Petropedetidae]] Noble, 1931\n* famille [[Phrynobatrachidae]] Laurent, 1941\n* famille [[Phyllomedusidae]] G\u00FCnther, 1858\n* famille [[Pipidae]] Gray, 1825\n* famille [[Ptychadenidae]] Dubois, 1987\n* famille [[Pyxicephalidae]] Bonaparte, 1850\n* famille [[Ranidae]] Batsch 1796\n* famille [[Ranixalidae]] Dubois, 1987\n* famille [[Rhacophoridae]] Hoffman, 1932 (1858)\n* famille [[Rhinodermatidae]] Bonaparte, 1850\n* famille [[Rhinophrynidae]] G\u00FCnther, 1859\n* famille [[Scaphiopodidae]] Cope, 1865\n* famille [[Sooglossidae]] Noble, 1931\n* famille [[Telmatobiidae]] Fitzinger, 1843\n}}\n\nCommons:* {{Taxa|familiae|Allophrynidae|Alsodidae|Alytidae|Aromobatidae|" +
	"Arthroleptidae|Ascaphidae|Atopophrynus|Batrachylidae|Bombinatoridae|Brachycephaloidea|Brevicipitidae|" +
	"Bufo|Bufonidae|Calyptocephalellidae|Centrolenidae|Ceratobatrachidae|Ceratophryidae|Conrauidae|" +
	"Cycloramphidae|Dendrobatidae|Dicroglossidae|Geobatrachus|Heleophrynidae|Hemiphractidae|Hemisotidae|" +
	"Hylidae|Hylodidae|Hyperoliidae|Leiopelmatidae|Leptodactylidae|Limnodynastidae|Mantellidae|" +
	"Megophryidae|Micrixalidae|Microhylidae|Myobatrachidae|Nasikabatrachidae|Nyctibatrachidae|" +
	"Odontobatrachidae|Odontophrynidae|Pelobatidae|Pelodryadidae|Pelodytidae|Petropedetidae|Phrynobatrachidae|" +
	"Phyllomedusidae|Pipidae|Ptychadenidae|Pyxicephalidae|Ranidae|Ranixalidae|Rhacophoridae|Rhinodermatidae|" +
	"Rhinophrynidae|Scaphiopodidae|Sooglossidae|Telmatobiidae|source=ASW|accessdate=2012-03-10}}\n" +
	"WFrance:* {{ASW|Anura|''Anura'' Fischer von Waldheim, 1813|consulté le=10 mars 2012 }}\nCommons:* {{ASW taxon|Anura|''Anura'' Fischer von Waldheim, 1813 }}", 
	"http://research.amnh.org/vz/herpetology/amphibia/content/search?taxon=%22Anura%22"),
new NonRegressionRequest("Brevicipitidae", 
	"WFrance:Selon {{Bioref|ASW famille|10 mars 2012}} :\n* genre ''[[Balebreviceps]]'' Largen & Drewes, 1989\n* " +
	"genre ''[[Breviceps]]'' Merrem, 1820\n* genre ''[[Callulina]]'' Nieden, 1911\n* genre ''[[Probreviceps]]''" +
	" Parker, 1931\n* genre ''[[Spelaeophryne]]'' Ahl, 1924\n\nCommons:* {{Genera|Balebreviceps|Breviceps|Callulina|Probreviceps|Spelaeophryne|source=ASW|accessdate=2012-03-10}}\n" +
	"WFrance:* {{ASW famille|Brevicipitidae|Bonaparte, 1850|consulté le=10 mars 2012 }}\nCommons:* {{ASW family|Brevicipitidae|Bonaparte, 1850 }}", 
	"http://research.amnh.org/vz/herpetology/amphibia/content/search?taxon=%22Brevicipitidae%22"),
new NonRegressionRequest("Pelodryadinae", 
	"WFrance:Selon {{Bioref|ASW sous-famille|10 mars 2012}} :\n* genre ''[[Nyctimystes]]'' Stejneger, 1916\n* genre ''[[Ranoidea]]'' Tschudi, 1838\n\nCommons:* {{Genera|Nyctimystes|Ranoidea|source=ASW|accessdate=2012-03-10}}\n" +
	"WFrance:* {{ASW sous-famille|Pelodryadinae|G\u00FCnther, 1858|consulté le=10 mars 2012 }}\nCommons:* {{ASW subfamily|Pelodryadinae|G\u00FCnther, 1858 }}", 
	"http://research.amnh.org/vz/herpetology/amphibia/content/search?taxon=%22Pelodryadinae%22"),
new NonRegressionRequest("Atelognathus", 
	"WFrance:Selon {{Bioref|ASW genre|10 mars 2012}} :\n* ''[[Atelognathus ceii]]'' Basso, 1998\n* ''[[Atelognathus nitoi]]'' (Barrio, 1973)\n* ''[[Atelognathus patagonicus]]'' (Gallardo, 1962)\n* ''[[Atelognathus praebasalticus]]'' (Cei & Roig, 1968)\n* ''[[Atelognathus reverberii]]'' (Cei, 1969)\n* ''[[Atelognathus salai]]'' Cei, 1984\n* ''[[Atelognathus solitarius]]'' (Cei, 1970)\n\nCommons:* {{Species|A|telognathus|ceii|nitoi|patagonicus|praebasalticus|reverberii|salai|solitarius|source=ASW|accessdate=2012-03-10}}\n" +
	"WFrance:* {{ASW genre|Atelognathus|Lynch, 1978|consulté le=10 mars 2012 }}\nCommons:* {{ASW genus|Atelognathus|Lynch, 1978 }}", 
	"http://research.amnh.org/vz/herpetology/amphibia/content/search?taxon=%22Atelognathus%22"),
new NonRegressionRequest("Batrachophrynus patagonicus", 
	"WFrance:* {{ASW espèce|Atelognathus patagonicus|(Gallardo, 1962) Syn. ''Batrachophrynus patagonicus''  Gallardo, 1962|consulté le=10 mars 2012 }}\n" +
	"Commons:* {{ASW species|Atelognathus patagonicus|(Gallardo, 1962) Syn. ''Batrachophrynus patagonicus''  Gallardo, 1962 }}", 
	"http://research.amnh.org/vz/herpetology/amphibia/content/search?taxon=%22Batrachophrynus+patagonicus%22"),
new NonRegressionRequest("Atelognathus patagonicus", 
	"WFrance:* {{ASW espèce|Atelognathus patagonicus|(Gallardo, 1962)|consulté le=10 mars 2012 }}\n" +
	"Commons:* {{ASW species|Atelognathus patagonicus|(Gallardo, 1962) }}", 
	"http://research.amnh.org/vz/herpetology/amphibia/content/search?taxon=%22Atelognathus+patagonicus%22"),
new NonRegressionRequest("Scutiger wanglangensis", 
	"WFrance:* {{ASW espèce|Scutiger wanglangensis|Ye and Fei, 2007|consulté le=10 mars 2012 }}\nCommons:* {{ASW species|Scutiger wanglangensis|Ye and Fei, 2007 }}", 
	"http://research.amnh.org/vz/herpetology/amphibia/content/search?taxon=%22Scutiger+wanglangensis%22"),
new NonRegressionRequest("Lobata", null, null),	
new NonRegressionRequest("Christophe christophe", null, null),	
new NonRegressionRequest("Christophe", null, null)
 } ; }
	
	public enum ASWRank {
		Ordo    ("ASW", "ASW taxon", "http://research.amnh.org/vz/herpetology/amphibia/content/search?taxon=%22"), 
		Family  ("ASW famille",    "ASW family", "http://research.amnh.org/vz/herpetology/amphibia/content/search?taxon=%22"), 
		Subfamily  ("ASW sous-famille",    "ASW subfamily", "http://research.amnh.org/vz/herpetology/amphibia/content/search?taxon=%22"), 
		Genus   ("ASW genre",     "ASW genus", "http://research.amnh.org/vz/herpetology/amphibia/content/search?taxon=%22"), 
		Species ("ASW espèce",  "ASW species", "http://research.amnh.org/vz/herpetology/amphibia/content/search?taxon=%22") ;
		
		final public String frModeleName_ ;
		final public String commonsTemplateName_ ;
		final public String url_ ;

		private ASWRank(String frModeleName, String commonsTemplateName, String url) {
			frModeleName_ = frModeleName ; 
			commonsTemplateName_ = commonsTemplateName ;
			url_ = url ;
		}		
	} ;

	  
	/**
	 * Try a request with searchedTaxon and display the result, the sub-taxa and the author (or synonymy) if found
	 * @param searchedTaxonName = searchedTaxon.getName()
	 */ 
	@Override
	void doRequest(String searchedTaxonName) {
		String cleanedTaxon = searchedTaxonName.replaceAll(" ", "+") ;
		ASWRank rank = null ;
		if (getSearchedRank() == null) {
			if (searchedTaxonName.contains(" ")) rank = ASWRank.Species ; 
			else if (searchedTaxonName.endsWith("dae")) rank = ASWRank.Family ; 
			else if (searchedTaxonName.endsWith("nae")) rank = ASWRank.Subfamily ; 
			else if (searchedTaxonName.equalsIgnoreCase("Anura") || searchedTaxonName.equalsIgnoreCase("Caudata") || searchedTaxonName.equalsIgnoreCase("Gymnophiona")) rank = ASWRank.Ordo ; 
			else rank = ASWRank.Genus ;
		} else switch (getSearchedRank()) {
			case Ordo: rank = ASWRank.Ordo ; break ;
			case Family: if (searchedTaxonName.endsWith("dae")) rank = ASWRank.Family ; else rank = ASWRank.Subfamily ; break ;
			case Genus: rank = ASWRank.Genus ; break ;
			case Species: rank = ASWRank.Species ; break ; 
			default: rank = null ;
		}
		if (rank == null) return ;

		final String url = rank.url_ + cleanedTaxon + "%22" ;
		final String response = doHTTPRequest(url, "GET", null, null, false, 50, "search", false, "UTF-8") ;
		if (response == null) return ;
		if (response.indexOf(searchedTaxonName) < 0) { displayFinalError("returned page without " + searchedTaxonName) ; return ; }
		if (response.indexOf(taxonNotFound404_) >= 0) { displayFinalError("returned page with " + taxonNotFound404_) ; return ; }
		final Taxon taxon = findTaxon(searchedTaxonName, response) ; // taxon could be invalid
		if (taxon == null) return ; 

		// With a valid taxon, must retrieve the authors, as the one from the first queried table may not match the valid taxon's one
		// A valid taxon could have no author, hence, if it is valid, look for the author
		Taxon realTaxon = taxon ; // the real taxon
		Taxon synTaxon = null; // if not null, realTaxon does not contain the name of RequestRef 
		if (!taxon.isValid()) {
			realTaxon = taxon.getDataTaxon(Taxon.DATA_KEY.ValidTaxon) ;
			synTaxon = taxon ;
		}
		// get Author & SubTaxon of the realTaxon
		getAuthorAndSubTaxon(realTaxon) ; 
		
		displayFinalURL(url) ;
		if (realTaxon != null && realTaxon.hasSubTaxa() && (isNonRegression() || getRequest().getOptions().isSiteThreadActivated(SiteThreadASWSubTaxonList.getMainInstance()))) {
			final StringBuilder separatorSB = new StringBuilder() ;
			displayFinalResult(Options.WikiSite.wikiFrance, SiteThreadASWSubTaxonList.getMainInstance().getResultPriority(), TaxonListUtils.toWikiFranceTaxonList(realTaxon.getSubTaxa(), rank.frModeleName_, TaxonList.ItalicUsage.ItalicForGenusAndSpecies, getRequest().getOptions(), separatorSB), false) ;
			displayFinalResult(Options.WikiSite.wikiCommons, SiteThreadASWSubTaxonList.getMainInstance().getResultPriority(), TaxonListUtils.toWikiCommonsTaxonList(realTaxon.getSubTaxa(), "ASW", getRequest().getOptions(), null, null), false) ;
			getRequest().enableNotesEtReferences() ;
			getRequest().enableSubTaxaSeparator(separatorSB) ;
		}
		String authorOrSynonym = "" ;
		if (taxon.hasAuthor() || !taxon.isValid()) {
			if (realTaxon.hasAuthor()) authorOrSynonym = (rank == ASWRank.Ordo ? " " : "|") + realTaxon.getAuthor() ;
			if (!taxon.isValid()) {
				if (rank == ASWRank.Ordo) authorOrSynonym += " " ; else authorOrSynonym += (authorOrSynonym.length() == 0) ? "|" : " " ; 
				authorOrSynonym += "Syn. ''" + synTaxon.getName() + "''" + synTaxon.getAuthorPrefixedBySpaces() ; 
			}
		}
		
		switch (rank) {
		case Ordo:
			displayFinalResult(Options.WikiSite.wikiFrance, "* {{" + rank.frModeleName_ + "|" + realTaxon.getName() + "|''" + realTaxon.getName() + "''" + authorOrSynonym + consultele() + " }}", true) ;
			displayFinalResult(Options.WikiSite.wikiCommons, "* {{" + rank.commonsTemplateName_ + "|" + realTaxon.getName() + "|''" + realTaxon.getName() + "''" + authorOrSynonym + " }}", true) ;
			break;
		case Family:
		case Subfamily:
		case Genus:
		case Species:
			displayFinalResult(Options.WikiSite.wikiFrance, "* {{" + rank.frModeleName_ + "|" + realTaxon.getName() + authorOrSynonym + consultele() + " }}", true) ;
			displayFinalResult(Options.WikiSite.wikiCommons, "* {{" + rank.commonsTemplateName_ + "|" + realTaxon.getName() + authorOrSynonym + " }}", true) ;
			break;
		default:
			break;
		}
	}
	
	void getAuthorAndSubTaxon(final Taxon realTaxon) {
		final String url = "http://research.amnh.org" + realTaxon.getDataString(Taxon.DATA_KEY.URL) ; 
		final String response = doHTTPRequest(url, "GET", null, null, false, 50, "taxon", true, "UTF-8") ;
		if (response == null) return ;
		if (response.indexOf(realTaxon.getName()) < 0) { displayFinalError("returned page without " + realTaxon.getName()) ; return ; }
		
		// get the title ; format must be  	<h2 tabindex="0">Anaxyrus boreas<span class="mute">[Baird and Girard, 1852]</span></h2>
		final StringBuilder authorSB = new StringBuilder() ;
		int pos = extract(response, 0, "<h2 tabindex=\"0\">", EXTRACT.WITH, "</h2>", EXTRACT.WITHOUT, authorSB) ;
		if (pos < 0) return ;
		final String author = cleanStringFromHTML(authorSB.toString()).trim().replace(realTaxon.getName(), "").trim() ;
		realTaxon.setAuthor(author) ;
		
		// get the sub-taxon : <h3>Contained taxa (1)***</h3> 
		// format is <a href="/vz/herpetology/amphibia/content/species/8176" target="_self">Anaxyrus boreas (Baird and Girard, 1852)</a>***
		// must be careful as it exists after the label Primary references list
		final StringBuilder subTaxaSB = new StringBuilder() ;
		pos = extract(response, 0, "<h3>Contained taxa", EXTRACT.WITHOUT, "<h3>", EXTRACT.WITHOUT, subTaxaSB) ;
		if (pos < 0) return ;

		// determine the type of subTaxon
		TaxonRank subRank = null ; 
		boolean twoToken = false ; // true if two token are to be analyzed for obtaining subtaxon && author
		switch(realTaxon.getRank()) {
		case Order		: subRank = TaxonRank.Family ; break ;
		case Family		: subRank = TaxonRank.Subfamily ; break ;
		case Subfamily	: subRank = TaxonRank.Genus ; break ;
		case Genus		: subRank = TaxonRank.Species ; twoToken = true ; break ;
		case Species	: return ;
		default			: return ;
		}
		final StringBuilder hrefSB = new StringBuilder() ;
		final StringBuilder nameSB = new StringBuilder() ;
		pos = 0 ;
		while (pos >= 0) {
			pos = extract(subTaxaSB, pos, "<a href=\"", EXTRACT.WITHOUT, "</a>", EXTRACT.WITH, hrefSB) ;
			if (pos < 0) return ;
			int pos2 = extract(hrefSB, 0, "\">", EXTRACT.WITHOUT, "</a>", EXTRACT.WITHOUT, nameSB) ;
			if (pos2 < 0) continue ; // this should not be the case
			String subTaxonName = nameSB.toString().trim() ; // "Genus species (Author, 2000)"
			String subTaxonAuthor = null ;
			pos2 = subTaxonName.indexOf(" ") ;
			if (pos2 > 0) {
				subTaxonAuthor = subTaxonName.substring(pos2 + 1).trim() ; // "species (Author, 2000)"
				subTaxonName = subTaxonName.substring(0, pos2).trim() ; // "Genus"
			}
			if (twoToken) {
				// must take two token for "Genus species Author"
				pos2 = subTaxonAuthor.indexOf(" ") ;
				if (pos2 > 0) {
					subTaxonName += " " + subTaxonAuthor.substring(0, pos2).trim() ; // "Genus species"
					subTaxonAuthor = subTaxonAuthor.substring(pos2 + 1).trim() ; // "(Author, 2000)"
				}
			}
			// switch from family to genus/subfamily
			if (realTaxon.getRank() == TaxonRank.Family) subRank = (subTaxonName.endsWith("inae")) ? TaxonRank.Subfamily : TaxonRank.Genus ;
			realTaxon.addSubTaxon(new Taxon(subTaxonName, subTaxonAuthor, subRank)) ;
		} // end while
	}
	
	/** @param searchedTaxonName = searchedTaxon.getName()
	 * @param response from server
	 * @return the valid taxon with its URL if its name is found, otherwise the last synonym found as an invalid taxon
	 * linked to its valid taxon, or null if nothing is found
	 */
	Taxon findTaxon(String searchedTaxonName, String response) {
		// for a valid taxon, get from the following html block while the exact searchedTaxonName is found :
//		<h2 tabindex="0">Search for Taxon</h2>
//		<h3></h3>
//		<span>Found in ...</span>
//		<div class="clear">
//		<div class="showhide_content_hidden">
//		<div>
//		Genus:
//		<a href="/vz/herpetology/amphibia/content/genus/452">
//		Anaxyrus [Baird and Girard, 1852]</a>
//		</div>
//		<div class="highlight-body-alt">
//		<i>
//		Bufo</i>
//		Wagler, 1830:31</div>
//		</div>
//		<div>
//		Species:
//		<a href="/vz/herpetology/amphibia/content/species/8176">
//		Anaxyrus boreas [Baird and Girard, 1852]</a>
//		</div>
//		<div class="highlight-body-alt">
//		<i>
//		Anaxyrus boreas boreas; Bufo boreas;</i>
//		(Baird and Girard, 1852:176)</div>
//		</div>
//		</div>
//		</div>
//		<div class="showhide_content_hidden">
//	  	Genus: <a href="/vz/herpetology/amphibia/content/genus/452">Anaxyrus [Baird and Girard, 1852]</a> 
//	  	Wagler, 1830:31
//	  	</a></h3></div></div>
//	  	<div class="highlight-section"></div>  
//	  	**** invalid taxon ****
//		&nbsp;Search for Anaxyrus maculosus
//		<div class="pull-right"><div class=" mute">Search Count: 2 | Found 1 result</div><a class="btn btn-primary" href="/vz/herpetology/amphibia/content/search?taxon=%22Anaxyrus maculosus%22&search.limit=50&search.offset=0">Search results</a></div>
//		<div class="clear">
//		<h2 tabindex="0">Search for Taxon</h2>
//		<h3></h3>
//		<div class="mute">Found in Synonym in genus Incilius</div>
//		<div>Genus: <a href="/vz/herpetology/amphibia/content/genus/623">Incilius [Fitzinger, 1843]</a></div>
//		<div class="highlight-body-alt">Bufo valliceps; Bufo maculosus; Bufo punctatus</div>
//		</div>		
//		the content of h3 is junk
		StringBuilder searchResultSB = new StringBuilder() ;
		int pos = extract(response, 0, "<h2 tabindex=\"0\">Search for Taxon", EXTRACT.WITHOUT, "<div class=\"clear\">", EXTRACT.WITH, searchResultSB) ;
		if (pos < 0) return null ;

		StringBuilder rankSB = new StringBuilder() ;
		StringBuilder divSB = new StringBuilder() ;
		StringBuilder divsynSB = new StringBuilder() ;
		StringBuilder synSB = new StringBuilder() ;
		StringBuilder urlSB = new StringBuilder() ;
		StringBuilder nameSB = new StringBuilder() ;
		Taxon invalidTaxon = null ;
		pos = 0 ;
		while (pos >= 0) {
			pos = extract(searchResultSB, pos, "<div class=", EXTRACT.WITHOUT, "</div>", EXTRACT.WITH, divSB) ; // if the end tag of the http page does not exists, there must have no other info and the pos may be -1
			if (pos < 0) return invalidTaxon ; // only valid if no other </div> has been found
			int pos2 = extract(divSB, 0, "\">", EXTRACT.WITHOUT, ":", EXTRACT.WITHOUT, rankSB) ;
			if (pos2 < 0) continue ;
			TaxonRank taxonRank = TaxonRank.fromITISRank(rankSB.toString().trim(), TaxonRank.Species) ;
			pos2 = extract(divSB, 0, "<a href=\"", EXTRACT.WITHOUT, "\">", EXTRACT.WITHOUT, urlSB) ;
			if (pos2 < 0) continue ;
			pos2 = extract(divSB, pos2 - 2, "\">", EXTRACT.WITHOUT, "</a>", EXTRACT.WITHOUT, nameSB) ;
			if (pos2 < 0) continue ;
			String name = nameSB.toString().trim() ;
			// if the name of a valid taxon equals query, return the taxon
			// otherwise, gets synonyms if they exists ; if a synonym equals query and it is not the name of the taxon, keep that synonym as an invalid taxon
			pos2 = extract(divSB, 0, "<div class=\"highlight", EXTRACT.WITHOUT, "div>", EXTRACT.WITH, divsynSB) ;
			if (pos2 < 0) { // no synonyms
				if (name.equalsIgnoreCase(searchedTaxonName)) {
					Taxon validTaxon = new Taxon(name, null, taxonRank) ;
					validTaxon.setData(Taxon.DATA_KEY.URL, urlSB.toString().trim()) ;
					return validTaxon ;
				}
				continue ;
			}
			int ppos = 0 ;
			while (ppos >= 0) {
				int ppos2 = extract(divsynSB, ppos, "</span>", EXTRACT.WITHOUT, "<br/>", EXTRACT.WITHOUT, synSB) ;
				if (ppos2 < 0) {
					// no <br/> tag mean not 2 token syn, but this is the end of the list of synonyms, and not an author (they are contained in italic token)
					ppos2 = extract(divsynSB, ppos, "</span>", EXTRACT.WITHOUT, "</div>", EXTRACT.WITHOUT, synSB) ;
				}
				ppos = ppos2 ;
				if (ppos < 0) break ;
				String syn = synSB.toString() ;
				String synname ;
				String synauth ;
				int authpos = syn.indexOf("</i>") ;
				// &nbsp;&nbsp;<i>Bufo americanus</i>, Holbrook, 1836:145 where  Holbrook, 1836:145
				if (authpos >= 0) { synname = cleanStringFromHTML(syn.substring(0, authpos)).trim() ; synauth = cleanStringFromHTML(syn.substring(authpos)).trim() ; }
				else { synname = cleanStringFromHTML(syn).trim() ; synauth = null ; }
				if (synname.equalsIgnoreCase(searchedTaxonName)) {
					if (name.equalsIgnoreCase(searchedTaxonName)) { // the desired taxon !
						Taxon validTaxon = new Taxon(name, synauth, taxonRank) ;
						validTaxon.setData(Taxon.DATA_KEY.URL, urlSB.toString().trim()) ;
						return validTaxon ;
					}
					// otherwise, keep the synonym as an invalid taxon and continue searching for a valid taxon 
					Taxon validTaxon = new Taxon(name, null, taxonRank) ;
					validTaxon.setData(Taxon.DATA_KEY.URL, urlSB.toString().trim()) ;
					invalidTaxon = new Taxon(synname, synauth, taxonRank) ;
					invalidTaxon.setData(Taxon.DATA_KEY.ValidTaxon, validTaxon) ;
					invalidTaxon.setValid(false) ;
				}
			}
			if (name.equalsIgnoreCase(searchedTaxonName)) {
				Taxon validTaxon = new Taxon(name, null, taxonRank) ;
				validTaxon.setData(Taxon.DATA_KEY.URL, urlSB.toString().trim()) ;
				return validTaxon ;
			}
		}
		return invalidTaxon ;
	}

	/** @return a copy of this object */
	@Override
	public Object clone() throws CloneNotSupportedException {
		SiteThread siteThread = new SiteThreadASW() ;
		siteThread.copyToClone(this) ;
		return siteThread ;
	}

	/** The unique instance of this class */ 
	private static SiteThread mainInstance_ = new SiteThreadASW() ;
	
	/** @return the main instance of this class */
	public static SiteThread getMainInstance() { return mainInstance_ ; }
	
}
