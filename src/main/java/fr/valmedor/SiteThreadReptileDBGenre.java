/*
 * Queries the ReptileDB genus search for the searched name and turns the HTML it returns into wiki
 * lines for French Wikipedia and Commons. Each result is a reference template line for each site,
 * followed by a sorted list of species with their authors. shouldBeStarted screens the request by
 * rank, type and name shape before doRequest runs. doRequest checks the page, then parses species
 * links through extractSpecies; when the page has no such links, it falls back to
 * extractDirectSpeciesPage for a page about one species. Both paths use the result priority of the
 * SiteThreadReptileDBSubTaxonList main instance and end by enabling the request's notes and
 * sub-taxa separator.
 */
package fr.valmedor;

import java.util.HashMap;

public class SiteThreadReptileDBGenre extends SiteThread
{
	/**
	 * Private, so instances come only from mainInstance_ and clone; passes a label and the two
	 * wiki sites this thread writes to.
	 */
	private SiteThreadReptileDBGenre()
	{
		super(
			"ReptileDB genre",
			new Options.WikiSite[]{
				Options.WikiSite.wikiFrance,
				Options.WikiSite.wikiCommons
			});
	}
	
	@Override
	String getDescription()
	{
		return "Reptile genus";
	}
	
	@Override
	void fillWithManagedSites(HashMap<SiteThread,String> sites)
	{
		// Registers the species-list thread with a null value; extractSpecies checks whether that
		// thread is activated before parsing any species.
		sites.put(
			SiteThreadReptileDBSubTaxonList.getMainInstance(),
			null);
	}

	@Override
	boolean shouldBeStarted()
	{
		// Assumes at least one of the two target sites is activated; the non-short-circuit |
		// evaluates both operands.
		assert getRequest().getOptions().isWikiSiteActivated(Options.WikiSite.wikiFrance) | getRequest().getOptions().isWikiSiteActivated(Options.WikiSite.wikiCommons);
		
		// A null rank or type means the search did not fix one, so only an explicit mismatch
		// rejects the request.
		if (getSearchedRank()!=null && getSearchedRank()!=Rank.Genus)
		{
			return false;
		}
		
		if (getSearchedType()!=null && getSearchedType()!=TYPE.REPTILE)
		{
			return false;
		}
		
		// A genus must be one word: "Python" passes, while "Python regius" contains a space and
		// fails; any name ending in "formes" is also refused.
		return getSearchedTaxon().indexOf(" ")<0 && !getSearchedTaxon().endsWith("formes");
	}

	@Override
	NonRegressionRequest[] getNonRegressionRequests()
	{
		// Each entry pairs a searched name with the expected output, whose lines are prefixed by
		// their target site, and the expected URL; the last two entries carry null for both.
		return new NonRegressionRequest[]
		{
			new NonRegressionRequest(
				"Carettochelys",
				"WFrance:* {{ReptileDB genre|Carettochelys|consulté le=10 mars 2012}}\n"
					+ "Commons:* {{ReptileDB genus|Carettochelys}}\n"
					 + "WFrance:Selon {{Bioref|ReptileDB genre|10 mars 2012}} :\n"
					 + "* ''[[Carettochelys insculpta]]'' RAMSAY, 1886\n"
					 + "\n"
					 + "Commons:* {{Species|C|arettochelys|insculpta|source=ReptileDB|accessdate=2012-03-10}}",
				"http://reptile-database.reptarium.cz/search.php?submit=Search&exact%5B0%5D=genus&genus=Carettochelys"),
			
			new NonRegressionRequest(
				"Geoclemys",
				"WFrance:* {{ReptileDB genre|Geoclemys|consulté le=10 mars 2012}}\n"
					+ "Commons:* {{ReptileDB genus|Geoclemys}}\n"
					 + "WFrance:Selon {{Bioref|ReptileDB genre|10 mars 2012}} :\n"
					 + "* ''[[Geoclemys hamiltonii]]'' (GRAY, 1831)\n"
					 + "\n"
					 + "Commons:* {{Species|G|eoclemys|hamiltonii|source=ReptileDB|accessdate=2012-03-10}}",
				"http://reptile-database.reptarium.cz/search.php?submit=Search&exact%5B0%5D=genus&genus=Geoclemys"),
				
			new NonRegressionRequest(
				"Anomalepis",
				"WFrance:* {{ReptileDB genre|Anomalepis|consulté le=10 mars 2012}}\n"
					+ "Commons:* {{ReptileDB genus|Anomalepis}}\n"
					 + "WFrance:Selon {{Bioref|ReptileDB genre|10 mars 2012}} :\n"
					 + "* ''[[Anomalepis aspinosus]]'' TAYLOR, 1939\n"
					 + "* ''[[Anomalepis colombia]]'' MARX, 1953\n"
					 + "* ''[[Anomalepis flavapices]]'' PETERS, 1957\n"
					 + "* ''[[Anomalepis mexicanus]]'' JAN, 1860\n"
					 + "\n"
					 + "Commons:* {{Species|A|nomalepis|aspinosus|colombia|flavapices|mexicanus|source=ReptileDB|accessdate=2012-03-10}}",
				"http://reptile-database.reptarium.cz/search.php?submit=Search&exact%5B0%5D=genus&genus=Anomalepis"),
			
			new NonRegressionRequest(
				"Uroplatus",
				"WFrance:* {{ReptileDB genre|Uroplatus|consulté le=10 mars 2012}}\n"
					+ "Commons:* {{ReptileDB genus|Uroplatus}}\n"
					 + "WFrance:Selon {{Bioref|ReptileDB genre|10 mars 2012}} :\n"
					 + "* ''[[Uroplatus alluaudi]]'' MOCQUARD, 1894\n"
					 + "* ''[[Uroplatus ebenaui]]'' (BOETTGER, 1879)\n"
					 + "* ''[[Uroplatus fiera]]'' RATSOAVINA, RANJANAHARISOA, GLAW, RASELIMANANA, MIRALLES & VENCES, 2015\n"
					 + "* ''[[Uroplatus fimbriatus]]'' (SCHNEIDER, 1797)\n"
					 + "* ''[[Uroplatus finiavana]]'' RATSOAVINA, LOUIS JR., CROTTINI, RANDRIANIAINA, GLAW & VENCES, 2011\n"
					 + "* ''[[Uroplatus giganteus]]'' GLAW, KOSUCH, HENKEL, SOUND & BÖHME, 2006\n"
					 + "* ''[[Uroplatus guentheri]]'' MOCQUARD, 1908\n"
					 + "* ''[[Uroplatus henkeli]]'' BÖHME & IBISCH, 1990\n"
					 + "* ''[[Uroplatus lineatus]]'' (DUMÉRIL & BIBRON, 1836)\n"
					 + "* ''[[Uroplatus malahelo]]'' NUSSBAUM & RAXWORTHY, 1994\n"
					 + "* ''[[Uroplatus malama]]'' NUSSBAUM & RAXWORTHY, 1995\n"
					 + "* ''[[Uroplatus phantasticus]]'' (BOULENGER, 1888)\n"
					 + "* ''[[Uroplatus pietschmanni]]'' BÖHLE & SCHÖNECKER, 2004\n"
					 + "* ''[[Uroplatus sameiti]]'' BÖHME & IBISCH, 1990\n"
					 + "* ''[[Uroplatus sikorae]]'' BOETTGER, 1913\n"
					 + "\n"
					 + "Commons:* {{Species|U|roplatus|alluaudi|ebenaui|fiera|fimbriatus|finiavana|giganteus|guentheri|henkeli|lineatus|malahelo|malama|phantasticus|pietschmanni|sameiti|sikorae|source=ReptileDB|accessdate=2012-03-10}}",
				"http://reptile-database.reptarium.cz/search.php?submit=Search&exact%5B0%5D=genus&genus=Uroplatus"),
				
			new NonRegressionRequest(
				"Python",
				"WFrance:* {{ReptileDB genre|Python|consulté le=10 mars 2012}}\n"
					+ "Commons:* {{ReptileDB genus|Python}}\n"
					 + "WFrance:Selon {{Bioref|ReptileDB genre|10 mars 2012}} :\n"
					 + "* ''[[Python anchietae]]'' BOCAGE, 1887\n"
					 + "* ''[[Python bivittatus]]'' KUHL, 1820\n"
					 + "* ''[[Python breitensteini]]'' STEINDACHNER, 1881\n"
					 + "* ''[[Python brongersmai]]'' STULL, 1938\n"
					 + "* ''[[Python curtus]]'' SCHLEGEL, 1872\n"
					 + "* ''[[Python kyaiktiyo]]'' ZUG, GOTTE & JACOBS, 2011\n"
					 + "* ''[[Python molurus]]'' (LINNAEUS, 1758)\n"
					 + "* ''[[Python natalensis]]'' SMITH, 1840\n"
					 + "* ''[[Python regius]]'' (SHAW, 1802)\n"
					 + "* ''[[Python sebae]]'' (GMELIN, 1789)\n"
					 + "\n"
					 + "Commons:* {{Species|P|ython|anchietae|bivittatus|breitensteini|brongersmai|curtus|kyaiktiyo|molurus|natalensis|regius|sebae|source=ReptileDB|accessdate=2012-03-10}}",
				"http://reptile-database.reptarium.cz/search.php?submit=Search&exact%5B0%5D=genus&genus=Python"),
				
			new NonRegressionRequest(
				"Uroplat",
				null,
				null),
				
			new NonRegressionRequest(
				"Christophe",
				null,
				null)
		};
	}

	@Override
	void doRequest(String taxon)
	{
		// The taxon is concatenated into the query string as is; shouldBeStarted has already ruled
		// out spaces.
		String url="http://reptile-database.reptarium.cz/search.php?submit=Search&exact%5B0%5D=genus&genus="+taxon;
		String response=doHTTPRequest(url,"GET",null,null,true,50,null,true,"UTF-8");
		
		// A null response ends the request with no message, while each later check reports an
		// error before returning.
		if (response==null)
		{
			return;
		}
		
		// The checks run in a fixed order: the page must mention the taxon at all, and then it
		// must not contain the no-species marker; both failures are final errors.
		if (response.indexOf(taxon)<0)
		{
			displayFinalError("returned page without "+taxon);
			return;
		}
		
		if (response.indexOf(taxonNotFound404_)>=0)
		{
			displayFinalError("returned page with "+taxonNotFound404_);
			return;
		}
		
		// This link prefix marks each species entry in a genus result list; when it is absent, a
		// temporary error is shown and the single-species parser is tried on the same page.
		String linkToSearch="<a href='/species?genus="+taxon+"&amp;species=";
		if (response.indexOf(linkToSearch)<0)
		{
			displayTempError("returned page without link "+linkToSearch);
			extractDirectSpeciesPage(taxon,url,response);
			return;
		}
		
		// The header lines are emitted before parsing, so they still appear when the species list
		// turns out empty; consultele() adds the access-date part to the French template only.
		displayFinalURL(url);
		displayFinalResult(Options.WikiSite.wikiFrance,"* {{ReptileDB genre|"+taxon+consultele()+"}}",true);
		displayFinalResult(Options.WikiSite.wikiCommons,"* {{ReptileDB genus|"+taxon+"}}",true);
		
		TaxonList taxonList=extractSpecies(response, taxon);
		
		if (taxonList.isEmpty())
		{
			return;
		}
		
		// The same builder is passed to toWikiFranceTaxonList and later to enableSubTaxaSeparator,
		// so the separator is enabled only after the French list has been built.
		StringBuilder separatorSB=new StringBuilder();
		displayFinalResult(
			Options.WikiSite.wikiFrance,
			SiteThreadReptileDBSubTaxonList.getMainInstance().getResultPriority(),
			TaxonListUtils.toWikiFranceTaxonList(
				taxonList,
				"ReptileDB genre",
				TaxonList.ItalicUsage.ItalicAlways,
				getRequest().getOptions(),
				separatorSB),
			false);
		// The Commons list uses genus rank and "ReptileDB" as its source; for example, the
		// Anomalepis case yields one Species template listing four epithets.
		displayFinalResult(
			Options.WikiSite.wikiCommons,
			SiteThreadReptileDBSubTaxonList.getMainInstance().getResultPriority(),
			TaxonListUtils.toWikiCommonsTaxonList(
				taxonList,
				"ReptileDB",
				getRequest().getOptions(),
				TaxonRank.Genus,
				null),
			false);
		// Notes and the separator are enabled only when a non-empty list was displayed, because
		// the empty-list return above skips both.
		getRequest().enableNotesEtReferences();
		getRequest().enableSubTaxaSeparator(separatorSB);
	}

	/**
	 * Text in the returned page showing that the search matched no species; its presence is a
	 * final error.
	 */
	static final String taxonNotFound404_="No species were found";
	
	// The search may lead straight to the page of a single species
	void extractDirectSpeciesPage(String taxon, String url, String response)
	{
		// Keeps the h1 tags in div so that both the em name and the text after it can be read from
		// div.
		StringBuilder div=new StringBuilder();
		int pos = extract(response, 0, "<h1><em>", SiteThread.EXTRACT.WITH, "</h1>", SiteThread.EXTRACT.WITH, div);
		
		if (pos<0)
		{
			return;
		}
		
		StringBuilder speciesName=new StringBuilder();
		pos = extract(div, 0, "<em>", SiteThread.EXTRACT.WITHOUT, "</em>", SiteThread.EXTRACT.WITHOUT, speciesName);
		
		if (pos<0)
		{
			return;
		}
		
		// The heading must name a species of the searched genus; for "Python", "Python regius"
		// passes, and the trailing space rejects names that only share the prefix, such as
		// "Pythonodipsas carinata".
		if (!speciesName.toString().startsWith(taxon+" "))
		{
			return;
		}
		
		
		StringBuilder authorName=new StringBuilder();
		// The author is the heading text from the end of the name to the closing h1; it is cleaned
		// of HTML and trimmed when the Taxon is built.
		pos = extract(div, 0, "</em>", SiteThread.EXTRACT.WITHOUT, "</h1>", SiteThread.EXTRACT.WITHOUT, authorName);
		
		displayFinalURL(url);
		displayFinalResult(Options.WikiSite.wikiFrance,"* {{ReptileDB genre|"+taxon+consultele()+"}}",true);
		displayFinalResult(Options.WikiSite.wikiCommons,"* {{ReptileDB genus|"+taxon+"}}",true);
		
		// Builds a one-species list and displays it the same way doRequest does, using the same
		// template names and priority.
		TaxonList taxonList=new TaxonList();
		taxonList.add(new Taxon(speciesName.toString(), cleanStringFromHTML(authorName).trim(), TaxonRank.Species));
		
		StringBuilder separatorSB=new StringBuilder();
		displayFinalResult(
			Options.WikiSite.wikiFrance,
			SiteThreadReptileDBSubTaxonList.getMainInstance().getResultPriority(),
			TaxonListUtils.toWikiFranceTaxonList(
				taxonList,
				"ReptileDB genre",
				TaxonList.ItalicUsage.ItalicAlways,
				getRequest().getOptions(),
				separatorSB),
			false);
		displayFinalResult(
			Options.WikiSite.wikiCommons,
			SiteThreadReptileDBSubTaxonList.getMainInstance().getResultPriority(),
			TaxonListUtils.toWikiCommonsTaxonList(
				taxonList,
				"ReptileDB",
				getRequest().getOptions(),
				TaxonRank.Genus,
				null),
			false);
		getRequest().enableNotesEtReferences();
		getRequest().enableSubTaxaSeparator(separatorSB);
	}
	
	TaxonList extractSpecies(String response, String taxon)
	{
		TaxonList taxonList=new TaxonList();
		
		// Species are parsed only when the species-list thread is activated, except during
		// non-regression runs, whose expected outputs include the list.
		if (!isNonRegression() && !getRequest().getOptions().isSiteThreadActivated(SiteThreadReptileDBSubTaxonList.getMainInstance()))
		{
			return taxonList;
		}
		
		int pos=0;
		StringBuilder li=new StringBuilder();
		StringBuilder speciesName=new StringBuilder();
		StringBuilder author=new StringBuilder();

		while(true)
		{
			// Each pass takes the next entry from the species link through the closing li and
			// resumes at the returned position; a negative position ends the loop.
			pos = extract(
				response,
				pos,
				"<a href='/species?genus=",
				SiteThread.EXTRACT.WITH,
				"</li>",
				SiteThread.EXTRACT.WITH,
				li);
			
			if (pos<0)
			{
				break;
			}
			
			int pos2 = extract(
				li,
				0,
				"<em>",
				SiteThread.EXTRACT.WITHOUT,
				"</em>",
				SiteThread.EXTRACT.WITHOUT,
				speciesName);

			if (pos2<0)
			{
				continue;
			}

			// Entries whose em name does not start with the genus are skipped; unlike the
			// single-species path, this check has no trailing space.
			if (!speciesName.toString().startsWith(taxon))
			{
				continue;
			}			
			
			int pos3 = extract(
				li,
				0,
				"</em>",
				SiteThread.EXTRACT.WITHOUT,
				"</a>",
				SiteThread.EXTRACT.WITHOUT,
				author);

			// The author is the text between the name and the end of the link, cleaned of HTML and
			// trimmed, or empty when that text is not found.
			String authorName=pos3<0 ? "" : cleanStringFromHTML(author.toString()).trim();
			
			taxonList.add(new Taxon(speciesName.toString(), authorName, TaxonRank.Species));
		}

		// Returns the result of sort, so species come out in sorted order whatever their order on
		// the page.
		return taxonList.sort();
	}
	
	@Override
	public Object clone() throws CloneNotSupportedException
	{
		// Builds a fresh instance through the private constructor instead of super.clone, then
		// copies this thread's state into it with copyToClone.
		SiteThread siteThread=new SiteThreadReptileDBGenre();
		siteThread.copyToClone(this);
		
		return siteThread;
	}
	
	/**
	 * A shared instance created when the class loads; other threads reach this site through
	 * getMainInstance.
	 */
	private static SiteThread mainInstance_=new SiteThreadReptileDBGenre();
	public static SiteThread getMainInstance()
	{
		return mainInstance_;
	}	
}
