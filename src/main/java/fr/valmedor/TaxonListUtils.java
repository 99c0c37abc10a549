package fr.valmedor;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

/**
 * Toutes les techniques utiles pour travailler sur les taxons
 */
public class TaxonListUtils {

	// used fur unit tests
	private static Date nonRegressionDate_ = new Date(2012 - 1900, 2, 10 );
	/**
	 * Both formatters are shared statics and SimpleDateFormat keeps mutable state, so
	 * wikiCommonsDate and biorefDate must not run concurrently. The fixed date gives "2012-03-10"
	 * here.
	 */
	private static SimpleDateFormat commonsSimpleDateFormat_ = new SimpleDateFormat("yyyy-MM-dd");
	/**
	 * The French locale with a long month pattern gives "10 mars 2012" for the fixed date.
	 */
	private static SimpleDateFormat franceSimpleDateFormat_ = new SimpleDateFormat("d MMMMM yyyy", Locale.FRANCE );
	
	
	////////////////////////////////////////////////////////////////////
	// Taxos commons commons sn (genus, family, order...)
	////////////////////////////////////////////////////////////////////
	
	/**
	 * @return null si le rang n'a pas besoin de raison d'etre specifie, le rang court sinon 
	 */
	private static String rankToDisplayInCommonsSN(Taxon t)
	{
		TaxonRank rank = t.getRank();
		if ((rank == null) || (rank == TaxonRank.Unranked)) return null;
		
		// un francais et un espagnol comprennent bien le mot "genus", pas la peine de l'inclure
		if (rank.rankCanBeDeterminedFromTaxonName()) return null;
		
	    return t.getRank().getLatinSingularLowercase();
	}

	/**
	 * Convertir une liste de synonymes vers ceux utilises dans {{Syn}}
	 * @param t liste de synonymes
	 * @param taxasource ex TaxRef
	 */
	static ArrayList<String> toWikiCommonsSN(TaxonList t, String taxasource) {
		boolean displayRanks = t.involvesDifferentRealRanks();
		ArrayList<String> result = new ArrayList<String>( t.size() );
		StringBuilder snSB = new StringBuilder();
		
		for( Taxon taxon : t )
		{
			// Ranks are shown only when the list mixes ranks, and even then not for ranks readable
			// from the name itself.
			String rank = displayRanks ? rankToDisplayInCommonsSN(taxon) : null;
			String synonymType = taxon.getDataString(Taxon.DATA_KEY.SynonymType);
		    
			// The builder is reused for each taxon, so it must be emptied or the previous synonym
			// would be kept.
			snSB.setLength(0);
		    snSB.append("|{{Syn|");
		    snSB.append(taxon.getName());
		    snSB.append("|");
		    // The author slot stays present even when empty, so the later parameters keep their
		    // positions, for example "|{{Syn|X y||source=TaxRef}}".
		    if (taxon.hasAuthor())
		        snSB.append(taxon.getAuthor());
		    if (rank != null) {
		        snSB.append("|rank=");
		        snSB.append(rank);
		    }
		    if (synonymType != null) {
		        snSB.append("|");
		        snSB.append(synonymType);
		    }
		    // The valid taxon is marked preferredBy the source, and the other synonyms name it as
		    // their source.
		    snSB.append(taxon.isValid() ? "|preferredBy=" : "|source=");
		    snSB.append(taxasource);
		    snSB.append("}}");
		    
		    result.add(snSB.toString());
		}
		
		return result;
	}
	
	////////////////////////////////////////////////////////////////////
	// {{Taxobox france}} synonymes (genus, family, order...)
	////////////////////////////////////////////////////////////////////
	
	/**
	 * @return null si le rang n'a pas besoin de raison d'etre specifie, le rang court sinon 
	 */
	private static String rankToDisplayInFranceTaxoboxSynonymes(Taxon t)
	{
		TaxonRank rank = t.getRank();
		if ((rank == null) || (rank == TaxonRank.Unranked)) return null;
		
		// un francais et un espagnol comprennent bien le mot "genus", pas la peine de l'inclure
		if (rank.rankCanBeDeterminedFromTaxonName()) return null;
	    return t.getRank().getFrenchRankLowercase();
	}

	/**
	 * Convertir une liste de synonymes vers ceux utilises dans {{Taxobox france}}
	 * @param t liste de synonymes
	 * @param webSiteName nom du site qui prefere le taxon valide
	 * @param biorefIdentifier
	 * @param options pour la date
	 */
	static ArrayList<String> toWikiFranceTaxoboxSynonymes(TaxonList t, String webSiteName, String biorefIdentifier, Options options ) {
		// The date is computed once, so every line carries the same date.
		String date = biorefDate(options);
		boolean displayRanks = t.involvesDifferentRanks();
		ArrayList<String> result = new ArrayList<String>( t.size() );
		StringBuilder taxoboxSynonymesSB = new StringBuilder();
		
		for( Taxon taxon : t )
		{
			String rank = displayRanks ? rankToDisplayInFranceTaxoboxSynonymes(taxon) : null;
		    
			taxoboxSynonymesSB.setLength(0);
		    taxoboxSynonymesSB.append("* ");

		    if (rank != null ) {
		    	taxoboxSynonymesSB.append(rank);
		    	taxoboxSynonymesSB.append(' ');
		    }
		    if (taxon.taxonNeedsItalic()) taxoboxSynonymesSB.append("''");
		    taxoboxSynonymesSB.append(taxon.getName());
		    if (taxon.taxonNeedsItalic()) taxoboxSynonymesSB.append("''");

		    if (taxon.hasAuthor()) {
		    	taxoboxSynonymesSB.append(" <small>");
		    	taxoboxSynonymesSB.append(taxon.getAuthor());
		    	taxoboxSynonymesSB.append("</small>");
		    }
		    if (taxon.isValid())
		    {
		    	taxoboxSynonymesSB.append(" (préféré par ");
		    	taxoboxSynonymesSB.append(webSiteName);
		    	taxoboxSynonymesSB.append(")");
		    }

		    // {{Bioref}} follows the name or the preference note with no space.
		    taxoboxSynonymesSB.append("{{Bioref|");
		    taxoboxSynonymesSB.append(biorefIdentifier);
		    taxoboxSynonymesSB.append("|"); // mettre cela dans une constante
		    taxoboxSynonymesSB.append(date);
		    taxoboxSynonymesSB.append("|ref}}");
		    
		    result.add(taxoboxSynonymesSB.toString());
		}
		
		return result;
	}

	////////////////////////////////////////////////////////////////////
	// Synonym status (nom. nud., nom. cons, orth error...)
	////////////////////////////////////////////////////////////////////
	
	// liste brute recuperee manuellement... a ameliorer
	static String[] statuses = new String[] { "orth. error", "nom. cons.", "nom. dub.", "nom. inval.",
	    	"nom. illeg.", "nom. nov.", "nom. nud.", "nom. obl.", "nom. prot.", "nom. rej.", "nom. supp.", "nom. rej." };

	static HashMap<String,String> statusesStartingWithBracket = new HashMap<String,String>();
	static TreeMap<String,String> statusesMap = new TreeMap<String,String>();
	
	static
	{
		// Each status gets four keys: "[s" in the bracket map, and "s", ",s" and ", s" in the
		// plain map. The repeated "nom. rej." in the array only rewrites the same keys.
		for( String status : statuses )
		{
			statusesStartingWithBracket.put( '[' + status, status );
			statusesMap.put( status, status );
			statusesMap.put( ',' + status, status );
			statusesMap.put( ", " + status, status );				
		}
		// "nom. rejic." is reported as "nom. rej.", with the same prefixed forms as the array
		// entries.
		statusesStartingWithBracket.put("[nom. rejic.", "nom. rej.");		
		statusesMap.put( "nom. rejic.", "nom. rej." );
		statusesMap.put( ",nom. rejic.", "nom. rej." );
		statusesMap.put( ", nom. rejic.", "nom. rej." );
	}
	
	/**
	 * Extraire le type de synonyme d'une chaine comme "Abies blascoi nom. nud."
	 * @param line modifiee
	 * @return SynonymType like "nom. nud." or null if not found
	 */
	static String extractSynonymStatus( StringBuilder line )
	{
	    // Bracketed forms are tried first so that the whole "[status ...]" group goes, up to and
	    // including the closing bracket, along with any words inside it. With no closing bracket
	    // the search moves on, and the plain forms may then cut only the status text and leave the
	    // "[" behind.
	    for (Map.Entry<String, String> status : statusesStartingWithBracket.entrySet()) {
	        int pos = line.indexOf(status.getKey());
	        // A match at index 0 is ignored, so a status is only taken after some leading name
	        // text. The plain forms below follow the same rule.
	        if (pos > 0) {
	            int endPos = line.indexOf("]", pos + 1);
	            if (endPos > 0) {
	            	line.replace(pos, endPos + 1, "" );
	            	StringUtils.avoidMultipleSpaces(line);
	            	StringUtils.trim(line);
	                return status.getValue();
	            }
	        }
	    }
	    // TreeMap walks its keys in sorted order, so ", nom. x" (comma then space) is tried before
	    // ",nom. x", and both before the bare "nom. x". A status that follows a comma is therefore
	    // cut out together with its comma.
	    for (Map.Entry<String, String> status : statusesMap.entrySet()) {
	        int pos = line.indexOf(status.getKey());
	        if (pos > 0) {
            	// Only the matched key is cut and any words after it stay. The test below expects
            	// "A b orth. error c" to become "A b c" with single spaces.
            	line.replace(pos, pos + status.getKey().length(), "" );
            	StringUtils.avoidMultipleSpaces(line);
            	StringUtils.trim(line);
	            return status.getValue();
	        }
	    }
	    return null;
	}
	
	////////////////////////////////////////////////////////////////////
	// Sort functions
	////////////////////////////////////////////////////////////////////

	/**
	 * Pour sorter une liste de synonyms par nom puis
	 * par categorie et auteur pour garder une convention ressemblant a celle de taxref
	 */
	static class SynonymTaxonComparator implements Comparator<Taxon>
	{
	    public int compare( final Taxon a, final Taxon b )
	    {
	    	int compare;
	    	if ((a.getName() != null) && (b.getName() != null))
	    	{
		    	if ((compare = a.getName().compareTo(b.getName())) != 0)
		    		return compare;
		        	
	    	}
			// When both taxa have authors, the author order decides outright, even on a tie. Rank
			// is only compared when at least one author is missing.
			if (a.hasAuthor() && b.hasAuthor())
	    	{
		    	return a.getAuthor().compareTo(b.getAuthor());
	    	}
	    	if ((a.getRank() != null) && (b.getRank() != null)) 	        
	    	{
		    	if ((compare = a.getRank().compareTo(b.getRank())) != 0)
		    		return compare;
	    	}
	    	
	    	// equality...
	    	return Boolean.compare(a.hasAuthor(), b.hasAuthor());
	    }
	}
	

	////////////////////////////////////////////////////////////////////
	// Wiki Commons taxonavigation
	////////////////////////////////////////////////////////////////////
	
	/**
	 * Conversion vers le format Commons
	 */
	static String toWikiCommonsTaxonavigation( TaxonList t, String include )
	{
		StringBuilder sb = new StringBuilder();

		if (include != null)
		{
			sb.append("{{Taxonavigation|\ninclude=");
			sb.append(include);
			sb.append("|\n");
		}

		// With two or more taxa, the one before the last is shown only when it is a genus.
		if (t.size() >= 2)
		{
			Taxon parent = t.get(t.size()-2);
			if ((parent != null) && (parent.getRank() != null) && (parent.getRank() == TaxonRank.Genus))
			{
				sb.append(parent.toTaxonavigationLine());
				sb.append('\n');
			}
		}
		else
		{
			// t must hold at least one taxon. With a single species or subspecies, the missing
			// genus (and species) lines are rebuilt from its own name.
			Taxon parent = t.get(t.size()-1);
			if (parent.getRank() == TaxonRank.Species)
			{
				sb.append(new Taxon(parent.getGenusName(), "", TaxonRank.Genus).toTaxonavigationLine());
				sb.append('\n');
			}
			// on ajoute le binome et le genre si nom est subsp.
			else if (parent.getRank() == TaxonRank.Subspecies)
			{
				sb.append(new Taxon(parent.getGenusName(), "", TaxonRank.Genus).toTaxonavigationLine());
				sb.append('\n');
				sb.append(new Taxon(parent.getGenusName() + ' ' + parent.getSpeciesEpithet(), "", TaxonRank.Species).toTaxonavigationLine());
				sb.append('\n');
			}
		}
		
		// The last taxon always ends the navigation.
		Taxon parent = t.get(t.size()-1);
		sb.append(parent.toTaxonavigationLine());
		
		return sb.toString();
	}

	//////////////////////////////////////////////////////////////////////////////////
	// Generation of Taxobox for France
	//////////////////////////////////////////////////////////////////////////////////

	static String toWikiFranceTaxoboxDebut( TaxonList t, TaxonList.TAXOBOX_REGNUS règne, Taxon foundTaxon, String classification )
	{
	    // By default the subject is the last taxon in the list.
	    if (foundTaxon == null)
	       foundTaxon = t.get(t.size()-1);
	    
	    StringBuilder taxoboxSB = new StringBuilder();
	    
	    taxoboxSB.append("{{Taxobox début | ");
	    taxoboxSB.append( règne.toString() );
	    taxoboxSB.append(" | ''");
	    taxoboxSB.append(foundTaxon.name_);
	    taxoboxSB.append("'' | |");
	    if( classification != null )
	    {
	    	taxoboxSB.append(" | classification=");
	    	taxoboxSB.append(classification);
	    }
	    taxoboxSB.append(" }}");
	  
	    for( int pos=0; pos < t.size(); pos++ )
	    {
	        Taxon taxon = t.get( pos );
	        // The kingdom is carried by the règne in the header, except for algae, where it is
	        // also listed.
	        if ((taxon.rank_ == TaxonRank.Kingdom) && (règne != TaxonList.TAXOBOX_REGNUS.algue)) continue; // on le met dans {{Taxobox debut}}
	        // The last taxon is the subject itself, rendered by toWikiFranceTaxoboxTaxon, so only
	        // its parents are listed.
	        if (pos != t.size() - 1) // only on father taxon
	        {
	        	taxoboxSB.append("\n");
	        	taxoboxSB.append( taxon.toTaxoboxLine() );
	        }
	    }

	    
	    return taxoboxSB.toString();
	}

	
	static String toWikiFranceTaxoboxTaxon( TaxonList t, String biorefIdentifier, Options options, TaxonList.TAXOBOX_REGNUS règne, Taxon foundTaxon )
	{
	    if (foundTaxon == null)
	       foundTaxon = t.get(t.size()-1);

	    return toWikiFranceTaxoboxTaxon(biorefIdentifier, biorefDate(options), options, règne, foundTaxon);
	}

	static String toWikiFranceTaxoboxTaxon( String biorefIdentifier, String dateOrVersion, Options options, TaxonList.TAXOBOX_REGNUS règne, Taxon foundTaxon )
	{
	    StringBuilder taxoboxTaxonSB = new StringBuilder();
	    taxoboxTaxonSB.append("{{Taxobox taxon | ");
	    taxoboxTaxonSB.append( règne.toString() );
	    taxoboxTaxonSB.append(" | ");
	    // A null rank is shown as "non-classé".
	    taxoboxTaxonSB.append(foundTaxon.getRank() == null ? "non-classé" : foundTaxon.getRank().getFrenchRankLowercase());
	    taxoboxTaxonSB.append(" | ");

	    taxoboxTaxonSB.append(foundTaxon.name_);
	    taxoboxTaxonSB.append(" | ");
	    
	    // TODO ajouter la classification si prevu par les arguments...
	    if (foundTaxon.hasAuthor() ) 
	    {
	    	taxoboxTaxonSB.append( AuthorUtils.decorateAuthorTaxoboxFrance(foundTaxon.getAuthor()));
	    	// {{Bioref}} appears only when there is an author, an identifier and options. A null
	    	// date falls back to today's date.
	    	if (biorefIdentifier != null && options != null ) // {{Bioref}} only when an identifier and options are given
	    	{
		    	if (dateOrVersion == null )
		    		dateOrVersion = biorefDate(options);
		    	taxoboxTaxonSB.append("{{Bioref|");
			    taxoboxTaxonSB.append(biorefIdentifier);
			    taxoboxTaxonSB.append("|"); // mettre cela dans une constante?
			    taxoboxTaxonSB.append(dateOrVersion);
			    taxoboxTaxonSB.append("|ref}}");	    
	    	}
			taxoboxTaxonSB.append(" }}");	    
	    }
	    else taxoboxTaxonSB.append("}}");
	    
	    return taxoboxTaxonSB.toString();
	}

	////////////////////////////////////////////////////////////////////
	// Wikimedia Commons SimpleTaxa
	////////////////////////////////////////////////////////////////////
			
	/**
	 * Conversion d'une liste de taxa en Commons simple, par exemple
	 * {{SimpleTaxa|families|Admetoida|Admetus}}
	 * @param t liste des taxons sibllings
	 * @param taxonRank specifie la taxonrank commun qui doit etre determine
	 */
	public static String toWikiCommonsSimpleTaxa(TaxonList t, TaxonRank taxonRank)
	{
		StringBuilder resultForWikiCommons = new StringBuilder();
	    
	    resultForWikiCommons.append("{{SimpleTaxa|");
	    // taxonRank must be non-null. The result looks like
	    // {{SimpleTaxa|families|Admetoida|Admetus}}, with "†" before extinct names.
	    resultForWikiCommons.append(taxonRank.getLatinPluralLowercase());
	    for( Taxon taxon : t )
	    {
	    	resultForWikiCommons.append("|");
	    	if (taxon.isExtinct())
	    		resultForWikiCommons.append("†");
	        resultForWikiCommons.append(taxon.getName());
	    }
	    resultForWikiCommons.append("}}");
	    
	    return resultForWikiCommons.toString();
	}

	////////////////////////////////////////////////////////////////////
	// Wikimedia Commons {{Taxa}} / {{Subspecies}} / {{Species}}  / {{Genera}}
	////////////////////////////////////////////////////////////////////

	public static String toWikiCommonsTaxonList( TaxonList t, String taxasource, Options option, TaxonRank parentTaxonRank, String textNote )
	{
		return toWikiCommonsTaxonList( t, taxasource, option, parentTaxonRank, null, textNote );		
	}

	private static String toWikiCommonsTaxonList( TaxonList t, String taxasource, Options option, TaxonRank parentTaxonRank, String additionalTaxaNote, String textNote )
	{
		// An empty list gives an empty string, with no template.
		if (t.isEmpty()) return "";
		
		StringBuilder resultForWikiCommons = new StringBuilder();
		TaxonRankSet subTaxonRanks = t.getAllRanks(false);
		
		// les rangs secondaires sont mis en note apres le rang principal
		if (subTaxonRanks.taxonRanksCanBeSplitted())
		{
			TaxonRank maxRank = subTaxonRanks.getMaxRank();
			
			TaxonRankSet restSubTaxonRanks = new TaxonRankSet();
			restSubTaxonRanks.addAll(subTaxonRanks);			
			restSubTaxonRanks.remove(maxRank);
			StringBuilder noteSB = new StringBuilder();
			while( !restSubTaxonRanks.isEmpty() )
			{
				// faire toutes les largeurs une par une...
				TaxonRank restMaxRank = restSubTaxonRanks.getMaxRank();
				restSubTaxonRanks.remove(restMaxRank);
				TaxonList restTaxonList = t.collect(restMaxRank, false);
				noteSB.append(noteSB.length() == 0 ? "Plus " : " and " ); // pas forcemment francais
				noteSB.append(toWikiCommonsSimpleTaxa(restTaxonList, restMaxRank));
			}
			
			TaxonList firstTaxonList = t.collect(maxRank, false);			
			
			// on reappel avec les ranks restants
			resultForWikiCommons.append( toWikiCommonsTaxonList( firstTaxonList, taxasource, option, parentTaxonRank, noteSB.toString(), textNote ) );
		}
		else
		{		
			boolean involvesVirus = t.involvesVirus();
			boolean onlySpecies = false;
			boolean onlySubspecies = false;
			boolean displayExtinct = false;
		
			for( Taxon taxon : t )
			{
				// The template header is written only on the first taxon, and only from the first
				// rank in the set. Every later taxon adds just "|name".
				if (resultForWikiCommons.length() == 0 )
				{
					for( TaxonRank curRank : subTaxonRanks )
					{
						if (resultForWikiCommons.length() == 0)
						{
							if (subTaxonRanks.size() == 1)// official definition like family | genus | NOT customRank like horde...
							{
								if ((curRank == TaxonRank.Subspecies) || (curRank == TaxonRank.Varietas))
								{
									String genusName = taxon.getGenusName();
									String speciesName = taxon.getSpeciesEpithet();
	
									// The genus and species epithet are split into first letter
									// and rest, for example "Abies alba" gives "|A|bies|a|lba".
									// Both must be non-empty, and they are read from the first
									// taxon only, so all entries are assumed to share them.
									resultForWikiCommons.append((curRank == TaxonRank.Varietas) ? "* {{Subspecies|rank=varietas|" : "* {{Subspecies|");
									resultForWikiCommons.append(genusName.substring(0, 1));
									resultForWikiCommons.append("|");
									resultForWikiCommons.append(genusName.substring(1, genusName.length()));
									resultForWikiCommons.append("|");
									resultForWikiCommons.append(speciesName.substring(0, 1));
									resultForWikiCommons.append("|");
									resultForWikiCommons.append(speciesName.substring(1, speciesName.length())); // strlen > 1 because sp. binome
									onlySubspecies = true;
								}
								else if (curRank == TaxonRank.Species)
								{
									String genusName = taxon.getGenusName();
									if (involvesVirus)
									{
										resultForWikiCommons.append("* {{Taxa|vir");
										// One virus gives "virus" and several give "vira".
										resultForWikiCommons.append(t.size() > 1 ? "a" : "us");
										displayExtinct = true;
									}
									else
									{
										// Above 300 species the unbulleted table template is used
										// and daggers are dropped. Genera and subgenera switch at
										// 200.
										resultForWikiCommons.append(t.size() <= 300 ? "* {{Species|" : "{{Species2|"); // pas a la ligne si c'est une table de species
										resultForWikiCommons.append(genusName.substring(0, 1));
										resultForWikiCommons.append("|");
										resultForWikiCommons.append(genusName.substring(1, genusName.length()));
										onlySpecies = true;
										displayExtinct = t.size() <= 300;
									}
								}
								else if (curRank == TaxonRank.Genus)
								{
									resultForWikiCommons.append(t.size() <= 200 ? "* {{Genera" : "{{Genera2"); // pas a la ligne si c'est une table de genres
									displayExtinct = t.size() <= 200;
								}
								else if (curRank == TaxonRank.Subgenus) // sous-genre
								{
									resultForWikiCommons.append(t.size() <= 200 ? "* {{Genera|rank=subgenus" : "{{Genera2|rank=subgenus"); // pas a la ligne si c'est une table de sous-genres
									displayExtinct = t.size() <= 200;
								}
								else {
									resultForWikiCommons.append("* {{Taxa|");
									resultForWikiCommons.append(curRank.getLatinPluralLowercase());
									displayExtinct = true;
								}
							}
							else
							{
								resultForWikiCommons.append("* {{Taxa|subtaxa");
								displayExtinct = true;
							}
						}
					}
					
					// With no ranks at all the rank loop above writes nothing, so the generic
					// subtaxa header is added here.
					if (subTaxonRanks.isEmpty()) // si pas de rangs -> subtaxa
					{
						resultForWikiCommons.append("* {{Taxa|subtaxa");	
						displayExtinct = true;
					}
				}
				resultForWikiCommons.append("|");
				
				// dagger if the taxon is extinct
				// optional... trop de taxons pour les familles
				
				String commonsName;
				// Subspecies and species lists carry only the last epithet, because the header
				// already holds the genus and species. Other lists prefer CommonsName and fall
				// back to the name when it is null or empty.
				if (onlySubspecies)
				{
					commonsName = taxon.getSubspeciesEpithet();
				}
				else if (onlySpecies)
				{
					commonsName = taxon.getSpeciesEpithet();
				}
				else
				{
					// on utilise "CommonsName" parce que sinon on peut se retreouver avec des "?"
					commonsName = taxon.getDataString( Taxon.DATA_KEY.CommonsName );
					if ((commonsName == null) || (commonsName.length() == 0))
						commonsName = taxon.getName();
				}
				if (taxon.isExtinct() && displayExtinct)
					resultForWikiCommons.append("†");
		        resultForWikiCommons.append(commonsName);
			}
			
			resultForWikiCommons.append("|source=");
			resultForWikiCommons.append(taxasource);
			
			if (additionalTaxaNote != null)
			{
				resultForWikiCommons.append("|note=");
				resultForWikiCommons.append(additionalTaxaNote);
			}
			if (textNote != null)
			{
				// With both notes present the text note is joined after a period, for example
				// "|note=Plus {{SimpleTaxa|...}}. text".
				resultForWikiCommons.append(additionalTaxaNote == null ? "|note=" : ". ");
				resultForWikiCommons.append(textNote);
			}
	
			// The access date is added only when options are given.
			if (option != null)
			{
				resultForWikiCommons.append("|accessdate=");
				resultForWikiCommons.append( wikiCommonsDate(option) );
			}
	
			resultForWikiCommons.append("}}");
		}
	    
		
	    // on fait aussi la liste des sous-sous-rangs?
	    if ((additionalTaxaNote == null) && subTaxonRanks.containsIntermediate() && t.someTaxaHaveSubTaxa())
	    {
	    	// on regarde s'il y'a un rang commun
	    	TaxonRank searchedRank = null;
	    	if (parentTaxonRank != null)
	    	{
	    		// With a known parent rank, the main rank strictly under it is used. Otherwise the
	    		// top rank among all ranks, intermediate ones included, is mapped to the main rank
	    		// under it.
	    		searchedRank = parentTaxonRank.getHigherMainRankStrictlyUnderThisOne(); // les commons ne connaissent que les grands rangs
	    	}
	    	else
	    	{
	    		subTaxonRanks = t.getAllRanks(true); // on recupere tous les rangs, meme intermediaires
	    		searchedRank = subTaxonRanks.getMaxRank();
	    		searchedRank = searchedRank.getHigherMainRankUnderThisOne();		    		
	    	}

	    	// on fait une collection one level deeper
	    	// pour generer une nouvelle liste dans {{Taxa}} en dessous de la premiere
	    	if (searchedRank != null) 
	    	{
	    		TaxonList subTaxonList = t.collect(searchedRank,true);
	    		if (subTaxonList.size() > 0)
	    		{
	        		// The deeper list is sorted and passes a null note, so it can recurse again on
	        		// its own ranks.
	        		String subText = toWikiCommonsTaxonList( subTaxonList.sort(), taxasource, option, parentTaxonRank, null, textNote );
	    			resultForWikiCommons.append( "\n\n" );
	    			resultForWikiCommons.append( subText );
	    		}
	    	}
	    }
	    
	    return resultForWikiCommons.toString();
	}

	////////////////////////////////////////////////////////////////////
	// Wikimedia FRANCE {{Species}}
	////////////////////////////////////////////////////////////////////
	
	static String toWikiFranceTaxonList(TaxonList t, String biorefIdentifier, TaxonList.ItalicUsage italicUsage, Options options, StringBuilder separatorSB )
	{
		return toWikiFranceTaxonList( t, biorefIdentifier, biorefDate(options), italicUsage, options, separatorSB, null );
	}

	static String toWikiFranceTaxonList(TaxonList t, String biorefIdentifier, TaxonList.ItalicUsage italicUsage, Options options, StringBuilder separatorSB, String note )
	{
		return toWikiFranceTaxonList( t, biorefIdentifier, biorefDate(options), italicUsage, options, separatorSB, note );
	}

	/**
	 * Ecireture de la liste des sous-taxons
	 * @param t
	 * @param biorefIdentifier
	 * @param dateOrVersion date ou version de Bioref
	 * @param italicUsage
	 * @param options
	 * @param separatorSB separateur qui sera ecrit si necessaire
	 * @param note message a ecrire apres "Selon {{Bioref}}"
	 */
	static String toWikiFranceTaxonList(TaxonList t, String biorefIdentifier, String dateOrVersion, TaxonList.ItalicUsage italicUsage, Options options, StringBuilder separatorSB, String note )
	{
		if (t.isEmpty()) return "";
		
		StringBuilder resultForWikiFranceSB = new StringBuilder();
		TaxonRank taxonRank = t.getMinTaxonRank(options);
		TaxonRankSet subTaxonRanks = new TaxonRankSet();
		// options must be non-null here. Depth starts at 1, which is one "*".
		int taxonCount = toWikiFranceTaxonList( t, resultForWikiFranceSB, italicUsage, options, 1, options.getSubTaxonListMaxDepth(), taxonRank, subTaxonRanks, t.someTaxaHaveSubTaxa() );
		
		// on va inserer des rangs dans le titre de section
		StringBuilder finalResultForWikiFrance = new StringBuilder();
	    if (subTaxonRanks.size() > 0)
	    {
	    	int subTaxonRankIndex = 1;
	    	for( TaxonRank subTaxonRank : subTaxonRanks )
	    	{
	    		// The section heading goes into the caller's builder, not into the returned text.
	    		// If that builder is already non-empty, the ranks are appended as a continuation.
	    		if (separatorSB.length() == 0)
	    		{
		    		// "Liste des espèces"
		    		// ou simple "Liste d'espèces" s'il n'y a que des especes
	    			if ((subTaxonRanks.size() == 1) && (subTaxonRank == TaxonRank.Species))
			    		separatorSB.append("\n== Liste d'");
	    			else separatorSB.append("\n== Liste des ");
	    		}
	    		else
	    		{
	    			// The last rank is joined with " et " and the earlier ones with ", ". Each
	    			// rank gets a plain "s", so three ranks give "== Liste des As, Bs et Cs ==".
	    			if (subTaxonRankIndex == subTaxonRanks.size())
	    				separatorSB.append(" et ");
	    			else separatorSB.append(", ");
	    		}
		    	separatorSB.append(subTaxonRank.getFrenchRankLowercase());
		    	separatorSB.append("s");
		    	
	    		subTaxonRankIndex++;
		    }
		    // ajouter les ranks"
	    	separatorSB.append(" ==");
	   }
	   else
	   {
		   separatorSB.append("\n== Liste des sous-taxons ==");
	   }
	    
	   // append main {{Bioref}} line
	    finalResultForWikiFrance.append( "Selon {{Bioref|" );
	    finalResultForWikiFrance.append( biorefIdentifier );
	    finalResultForWikiFrance.append("|");
	    finalResultForWikiFrance.append(dateOrVersion);
	    if (note != null )
	    {
		    finalResultForWikiFrance.append( "}} (");
		    finalResultForWikiFrance.append( note );
		    finalResultForWikiFrance.append( ") :\n");
	    }
	    else finalResultForWikiFrance.append("}} :\n");
	    
	    // append second part
	    if (taxonCount >= 20)
	    	finalResultForWikiFrance.append( "{{colonnes|taille=25|\n" );
	    finalResultForWikiFrance.append( resultForWikiFranceSB );
	    if (taxonCount >= 20)
	    	finalResultForWikiFrance.append( "\n}}" );
	    finalResultForWikiFrance.append( "\n" );
	    
	    return finalResultForWikiFrance.toString();
	}

	/**
	 * attention certains taxons non subdivises ont un rank
	 * @param subTaxonRanks rangs utilises
	 */
	private static int toWikiFranceTaxonList(TaxonList t, StringBuilder resultForWikiFranceSB, TaxonList.ItalicUsage italicUsage, Options options, int currentDepth, int maxdepth, TaxonRank minRank, TaxonRankSet subTaxonRanks, boolean subTaxaAreInvolved )
	{
		// A depth of zero or less means no practical limit.
		if (maxdepth <= 0) maxdepth = 10000;
		int count = 0;
		
	    for( Taxon taxon : t )
	    {
	    	// on n'exporte pas les rank inferieurs au minimum
	    	// ni les autres
	    	if ((taxon.getRank() != null) && taxon.getRank().hasALevel())
	    	{
	    		if (taxon.getRank().isStrictlyUnder(minRank)) continue;
	    	}
	    	else if (taxon.hasSubTaxa())
	    	{
	    		// on ne sort pas un taxon sans rang dont aucun sous-taxon n'atteint le rang minimum
				TaxonList.TaxonListDesc subTaxonListDesc = new TaxonList.TaxonListDesc();
				taxon.getSubTaxa().getTaxonCount( 0, minRank, subTaxonListDesc);
				if (subTaxonListDesc.count_ == 0) continue;
	    	}
	    	else if (subTaxaAreInvolved) // les taxons sans rangs n'ont pas leur place dans ces listes
	    		continue; // si un taxon n'a pas de sous taxons, il ne faut pas le faire apparaitre s'il y a des sous-taxons
	    	
	    	// The builder is shared with the recursive calls, so this newline also separates
	    	// nested entries from their parent.
	    	if (resultForWikiFranceSB.length() > 0)
	    		resultForWikiFranceSB.append( '\n' );
	    	
	    	if (taxon.getRank() != null)
	    		subTaxonRanks.add( taxon.getRank() );
    		count++;
    		
	        // The number of stars equals the depth, so a depth of 2 gives "** ".
	        for( int i=1; i<=currentDepth; i++ )
	            resultForWikiFranceSB.append( "*" );
	        resultForWikiFranceSB.append( " " );
	        
	        String rangfr = taxon.getRank() == null ? null : taxon.getRank().getFrenchRankLowercase();
	        if ((rangfr != null) && (taxon.getRank() != TaxonRank.Species)) // ne pas mettre pour les especes, c'est trop de texte...
	        {
	        	resultForWikiFranceSB.append(rangfr);
	        	resultForWikiFranceSB.append( ' ' );
	        }
	        
	        // liens sous l'espece seulement si l'option le demande
			boolean link = true;
			// Only taxa ranked strictly under species depend on the option. Unranked and higher
			// taxa are always linked.
			if ((taxon.getRank() != null) && (taxon.getRank().hasALevel()))
			{
				if (taxon.getRank().isStrictlyUnder(TaxonRank.Species))
					link = options.getAddLinksInSubspeciesList();
			}
	        
			// italic for scientific names
			String italic = "''"; 
			if (italicUsage == TaxonList.ItalicUsage.ItalicNever)
				italic = "";
			else if (italicUsage == TaxonList.ItalicUsage.ItalicForGenusAndSpecies)
			{
				if (!taxon.taxonNeedsItalic())
					italic = "";
			}
	        resultForWikiFranceSB.append(italic);
	        resultForWikiFranceSB.append( link ? "[[" : "");
			String frName = taxon.getDataString(Taxon.DATA_KEY.FrenchName);
			// A link becomes "[[French name|scientific name]]", which targets the French page and
			// shows the scientific name. Without a link, only the scientific name is shown.
			if ((frName != null) && link)
		       frName = frName + "|" + taxon.getName();
			else
				frName = taxon.getName(); 
	        resultForWikiFranceSB.append( frName );
	        resultForWikiFranceSB.append( link ? "]]" : "");
	        resultForWikiFranceSB.append(italic);	
	        if (taxon.hasAuthor() )
	        	resultForWikiFranceSB.append(" " + taxon.getAuthor()); // TODO add {{Bioref}} if several taxons
	        if (taxon.isExtinct()) // ajoute un symbol "dagger" pour le texte...
				resultForWikiFranceSB.append(" †");
				
	        // sous taxons
	        if ((maxdepth > currentDepth) && (taxon.getSubTaxa() != null))
	        {
	        	// Species expand their subtaxa only at depth 1. The continue keeps the generic
	        	// recursion below from listing them a second time.
	        	if (taxon.getRank() == TaxonRank.Species) // pour les sous-especes
	        	{
	        		if (currentDepth <= 1) // on veut pas ecrire les sous-sous-especes
	        			count += toWikiFranceTaxonList(taxon.getSubTaxa(), resultForWikiFranceSB, italicUsage, options, currentDepth + 1, maxdepth, minRank, subTaxonRanks, subTaxaAreInvolved );	
	        		
        			// on prend en compte cet item et on quitte
	        		continue; 
	        	}
	    		count += toWikiFranceTaxonList(taxon.getSubTaxa(), resultForWikiFranceSB, italicUsage, options, currentDepth + 1, maxdepth, minRank, subTaxonRanks, subTaxaAreInvolved );
	        }
	    }
	    
	    return count;
	}	

	static String wikiCommonsDate(Options options)
	{
		// options is dereferenced without a check, unlike in biorefDate, so callers must pass a
		// non-null value. The fixed date keeps the output reproducible in non-regression runs.
		Date today = options.isNonRegression_ ? nonRegressionDate_ : new Date();
		return commonsSimpleDateFormat_.format(today);
	}
	
	static String biorefDate(Options options)
	{
		Date today = (options != null) && options.isNonRegression_ ? nonRegressionDate_ : new Date();
		return franceSimpleDateFormat_.format(today);
	}

	//////////////////////////////////////////////////////
	// AutoTest
	//////////////////////////////////////////////////////
	
	static private void extractSynonymStatusAutoTest(String synonym, String expectedSynonym, String expectedSynonymType )
	{
		StringBuilder sb = new StringBuilder(synonym);
		String receivedSynonymType = extractSynonymStatus(sb);
		WikiUtils.assertEquals(receivedSynonymType,expectedSynonymType);
		WikiUtils.assertEquals(sb.toString(),expectedSynonym);
	}

	static public void autoTest()
	{
		extractSynonymStatusAutoTest("Stachys recta subsp. serpentini (Fiori) Arrigoni","Stachys recta subsp. serpentini (Fiori) Arrigoni",null);
		extractSynonymStatusAutoTest("Stachys recta Arrigoni orth. error ta soeur","Stachys recta Arrigoni ta soeur", "orth. error" );		
		extractSynonymStatusAutoTest("Stachys recta Arrigoni [orth. error ta soeur]","Stachys recta Arrigoni", "orth. error" );

		System.out.println("TaxonListUtils JUnit OK");
	}

}
