/*
 * Holds one node of a taxonomic tree: a name with its hybrid markers normalised, an author, a
 * rank, a parent link, optional lists of child taxa and synonyms, validity and extinct flags, and
 * a keyed map of extra data. The constructor rewrites hybrid markers to a standard "× " form, and
 * the name-splitting getters test for that form to find the genus, species and subspecies parts.
 * The add and set methods for children and synonyms point each added taxon's parent at this node;
 * findParent, addGenusNameToSubgenus and taxonNeedsItalic then walk those links. Merging chooses
 * between two same-named taxa by validity level and then by author, and combines their children.
 * Output methods render an indented text tree, a navigation line and a taxobox line, and autoTest
 * checks the parsing rules against fixed strings.
 */
package fr.valmedor;

import java.util.Comparator;
import java.util.HashMap;

/**
 ** A class to provide the structure to hold the classification of an organism.
 **/
public class Taxon implements Comparable
{
	/**
	 * Keys for the data_ map. Values are stored as plain Object and read back through typed
	 * getters, which return null when the stored value has another type; mergeIfPossible reads
	 * ValidityLevel as an Integer, and the name lookups read FrenchName and CommonsName as
	 * Strings.
	 */
	enum DATA_KEY
	{
		ID
		,InvalidTaxon // The taxon if there is
		,ValidTaxon // The taxon if there is
		,Synonyms // The synonyms taxon if there is
		,SynonymType // If this taxon is synonym
		,Taxobox // Name to use in taxobox if not a translation of taxa name
		,TaxoboxTaxon
		,FrenchName
		,CommonsName
		,EnglishName
		,RegnumRequiresItalic
		,ValidityLevel
		,URL
		,IDOfValidTaxon
		,TaxoboxRegnum
		,Family
	}

	/** Name of the taxon */
	String name_;

	/** Author */
	String author_;

	/** Rank */
	TaxonRank rank_;

	/** Taxa components */
	Taxon parentTaxa_;
	/**
	 * Null until the first child is added; hasSubTaxa and getSubTaxaCount treat null and empty the
	 * same way.
	 */
	TaxonList subTaxa_;

	/** Synonyms */
	TaxonList synonyms_;

	/**
	 * Created lazily by setData or addData, so every data getter first handles a missing map by
	 * returning null.
	 */
	HashMap<DATA_KEY, Object> data_;

	/** States */
	boolean valid_;
	/**
	 * Only read by isExtinct and by the dagger and navigation-line output; it starts false because
	 * the constructor never sets it.
	 */
	boolean extinct_;

	// Hybrid markers inside names, normalised to a × sign
	final static String []xes = new String []
	{
		" X "
		," x "
		," × "
		," ×"
	};
	/**
	 * Replacement for an inner hybrid marker; it contains correctXSpace after its leading space,
	 * which is what lets the epithet getters spot a hybrid epithet.
	 */
	final static String correctSpaceXSpace = " × ";// ×
	/**
	 * Form of a hybrid marker at the start of a name or epithet; the genus, species and subspecies
	 * getters skip past it before searching for the next space.
	 */
	final static String correctXSpace = "× ";//×

	/**
	 ** Class constructor specifying the name, the author and the rank.
	 **/
	Taxon(String name, String author, TaxonRank rank)
	{
		// The name is trimmed first, so a marker beginning with a space can never sit at index 0
		// and the posX > 0 test just means "found".
		name_ = name.trim();
		// X ==> ×
		for (String x:xes)
		{
			// Only the first marker found is replaced, because of the break. Trace "Toto ×titi": "
			// ×" is found at 4, length 2, giving "Toto" + " × " + "titi" = "Toto × titi". " × " is
			// checked before " ×", so a name already written "Toto × titi" is rebuilt as itself
			// instead of gaining a second space.
			int posX = name_.indexOf(x);
			if (posX > 0)
			{
				name_ = name_.substring(0, posX)+ correctSpaceXSpace + name_.substring(posX+x.length());
				break;
			}
		}
		// A leading hybrid marker becomes "× ": "x titi" and "X titi" drop their first two
		// characters, and "×titi" drops one, all giving "× titi"; a name already starting with "×
		// " is left alone.
		if (name_.startsWith("X ") || name_.startsWith("x "))
			name_ = correctXSpace + name_.substring(2);
		else if (name_.startsWith("×") && !name_.startsWith("× "))
			name_ = correctXSpace + name_.substring(1);
		author_ =  AuthorUtils.cleanAuthor(author);
		// A null rank becomes Unranked, here and in setRank, so hasRank reports false for both.
		rank_ =  (rank==null?TaxonRank.Unranked:rank);

		// Children and synonyms start absent and the taxon starts valid; the parent stays null
		// until a container adopts it.
		subTaxa_ = null;
		synonyms_ = null;
		valid_ = true;
	}

	final void setName(String name) { name_ = name;	}
	final String getName() { return name_; }
	/**
	 * Uses the rank's own italic marker, or the wiki double apostrophe when there is no rank
	 * object at all.
	 */
	final String getItalicIfNeeded() { return rank_==null?"''":rank_.getItalicIfNeeded(); }
	final String getNameInItalicIfNeeded() { return getItalicIfNeeded()+name_+getItalicIfNeeded(); }
	final String getNameInItalic() { return "''"+name_+"''"; }
	final int getNameTokenCount() { return TaxonRank.countTaxonNameParts(name_); } // For species name normally

	final void setAuthor(String author) { author_ = author; }
	final String getAuthor() { return author_; }
	final String getAuthorOrEmpty() { return author_ != null ? author_ : ""; }
	/**
	 * Uses the same two-space separator as toString(int).
	 */
	final String getAuthorPrefixedBySpaces() { return hasAuthor() ? "  "+author_ : ""; }
	final boolean hasAuthor() { return author_ != null && author_.length() > 0 ; }


	final void setRank(TaxonRank rank) { rank_ = (rank==null?TaxonRank.Unranked:rank); }
	final TaxonRank getRank() { return rank_; }
	/**
	 * Unranked counts as having no rank, so detectRankFromTaxonName(TaxonRank, Boolean) is free to
	 * replace it.
	 */
	final boolean hasRank() { return rank_ != null && rank_ != TaxonRank.Unranked ; }

	final Taxon getParent() { return parentTaxa_; }
	final void setParent(Taxon taxon) { parentTaxa_ = taxon; }

	final boolean isValid() { return valid_; }
	final void setValid(boolean valid) { valid_ = valid; }

	void setExtinct(boolean isExtinct) {extinct_ = isExtinct;}
	boolean isExtinct() {return extinct_;}
	String getDaggerPrefixedBySpace() {return extinct_ ? " †" : "";}


	////////////////////////////////////////////////////////
	// Names
	////////////////////////////////////////////////////////

	// GENUS (starting uppercase)
	final String getGenusName()
	{
		// Starting the search after a leading "× " keeps the marker inside the genus: for "× Toto
		// titi" the search starts at 2, finds the space at 6 and returns "× Toto". A name with no
		// further space is returned whole.
		int startingPos = name_.startsWith(correctXSpace) ? correctXSpace.length() : 0;

		int pos = name_.indexOf(" ", startingPos);
		if  (pos>0)
		{
			return name_.substring(0,pos).trim();
		}
		return name_;
	}

	// Name without subgenus
	String getNameWithoutSubgenus()
	{
		// Drops the first parenthesised segment at any rank: "Toto (Sub) titi" gives "Toto titi",
		// and "Toto (Sub)" gives "Toto " trimmed to "Toto". Without a closing parenthesis after
		// the opening one the name is returned unchanged.
		int startPos = name_.indexOf("(");
		if (startPos < 0) return name_;
		int endPos = name_.indexOf(")", startPos+1);
		if (endPos < 0) return name_;
		String name = name_.substring(0, startPos).trim()+" "+name_.substring(endPos+1).trim();
		return name.trim();
	}

	// SPECIES name without subgenus
	String getSpeciesNameWithoutSubgenus() // Above subgenus rank, names are kept as they are
	{
		// Ranks with a level strictly above Subgenus keep the whole name, whatever it contains.
		if (rank_ != null && rank_.hasALevel() && rank_.isStrictlyHigher(TaxonRank.Subgenus))
			return name_;
		int startPos = name_.indexOf("(");
		if (startPos < 0) return name_;
		int  endPos = name_.indexOf(")", startPos+1);
		if (endPos < 0) return name_;
		// A name ending in ")" is kept, so a bare subgenus such as "Toto (subgenus)" survives, as
		// autoTest checks. In every unchanged case the very same string object name_ is returned,
		// which suppressSubgenus depends on.
		if (name_.endsWith(")")) return name_;
		String  name = name_.substring(0,  startPos).trim()+" "+name_.substring( endPos+1).trim();
		return name.trim();
	}
	// Suppress subgenus part; the reference comparison tells whether the name was rebuilt
	boolean suppressSubgenus()
	{
		String name = getSpeciesNameWithoutSubgenus();
		boolean toRet = name_ != name;
		name_ = name;
		return toRet;
	}

	// SPECIES epithet
	final String getSpeciesEpithet()
	{
		// Returns the second word, keeping a hybrid marker in front of it. Trace "Toto × titi
		// tutu": first space at 4, remainder "× titi tutu", search from 2 finds the space at 6,
		// result "× titi". A one-word name is returned whole, not as an empty string.
		int startingPos = name_.startsWith(correctXSpace) ? correctXSpace.length() : 0;
		int pos = name_.indexOf(" ", startingPos);
		if (pos > 0)
		{
			String speciesName = name_.substring(pos).trim();
			int searchStartPos = 0;
			if (speciesName.startsWith(correctXSpace))
				searchStartPos+=correctXSpace.length();
			pos = speciesName.indexOf(" ", searchStartPos);
			if (pos > 0)
				return speciesName.substring(0,pos).trim();
			return speciesName;
		}
		return name_;
	}

	final String getSpeciesName()
	{

		// Returns genus plus species epithet. For "× Toto titi tutu" the search starts at 2 and
		// finds the space at 6; pos then moves to 7, past the run of spaces; the next space at 11
		// gives "× Toto titi". With no space after the epithet the whole trimmed name is returned.
		int startingPos = name_.startsWith(correctXSpace) ? correctXSpace.length() : 0;
		int pos = name_.indexOf(" ", startingPos);
		if (pos > 0)
		{
			while (name_.charAt(pos) == ' ') pos++;
			// A hybrid epithet such as "× titi" has its own inner space, which must be stepped
			// over so it is not taken as the end of the epithet.
			if (name_.startsWith(correctXSpace, pos))
				pos+=correctXSpace.length();
			int secondPos = name_.indexOf(" ", pos);
			if (secondPos > 0)
				return name_.substring(0,  secondPos).trim();
			return name_.substring(0).trim();
		}
		return name_;
	}

	// SUBSPECIES epithet
	final String getSubspeciesEpithet()
	{
		// Returns everything after the species epithet, so it can hold several words: "Toto titi
		// var. alba" gives "var. alba". Names with fewer than three parts give an empty string.
		int startingPos = name_.startsWith(correctXSpace) ? correctXSpace.length() : 0;
		int pos = name_.indexOf(" ", startingPos);
		if (pos > 0)
		{
			String speciesName = name_.substring(pos).trim();
			int searchStartPos = 0;
			if (speciesName.startsWith(correctXSpace))
				searchStartPos+=correctXSpace.length();
			pos = speciesName.indexOf(" ", searchStartPos);
			if (pos > 0)
				return speciesName.substring(pos).trim();
			else
				return "";
		}
		return "";
	}

	///////////////////////////////////////////////////////////////
	//	Short name
	///////////////////////////////////////////////////////////////
	String getShortName()
	{
		// Reduces the first word to its initial and a dot: "Toto titi" gives "T. titi". A name
		// without a space gives null, so callers must check for it.
		int pos = name_.indexOf(" ");
		if  (pos>0)
			return name_.charAt(0)+". "+name_.substring(pos).trim();
		return null;
	}

	////////////////////////////////////////////////////////
	// Tools
	////////////////////////////////////////////////////////
	// When there is a subgenus, we want to display its FULL name
	void addGenusNameToSubgenus() // Recursive
	{
		// Only a Subgenus whose name lacks " (" is rewritten, so a second call leaves "Toto (Sub)"
		// as it is. The nearest Genus ancestor supplies the prefix, turning "Sub" into "Toto
		// (Sub)"; without such an ancestor the name is unchanged.
		if (rank_ == TaxonRank.Subgenus && name_.indexOf(" (") < 0)
		{
			Taxon genus = findParent(TaxonRank.Genus);
			if (genus != null)
			{
				name_ = genus.getName()+" ("+getName()+")";
			}
		}

		// Passes the same treatment on to the child list, so subgenera further down the tree are
		// renamed too.
		if (hasSubTaxa())
			getSubTaxa().addGenusNameToSubgenus();
	}

	////////////////////////////////////////////////////////
	// Detection functions
	////////////////////////////////////////////////////////
	/** A tool function for detecting the rank from a taxon name */
	static TaxonRank detectRankFromTaxonName(String taxonName, TaxonRank defaultTaxonRank, Boolean italic)
	{
		// Special case for hybride
		if (taxonName.startsWith(correctXSpace))
		{
			// A hybrid name with a second word is a species and a bare one is a genus: "× Toto
			// titi" gives Species and "× Toto" gives Genus.
			if (taxonName.indexOf(" ", correctXSpace.length()) > 0)
				return TaxonRank.Species;
			return TaxonRank.Genus;
		}

		// The order of the tests matters, because the first match wins: explicit markers are
		// checked before any word counting, so "Christopidae fo. tasoeur" is Forma even though it
		// has three words.
		if (taxonName.contains(" clade") || taxonName.contains("clade "))
			return TaxonRank.Clade;

		if (taxonName.contains(" subgen. "))
			return TaxonRank.Subgenus;

		if (taxonName.contains(" sect. "))
			return TaxonRank.Section;

		if (taxonName.contains(" subsect. "))
			return TaxonRank.Subsection;

		if (taxonName.contains(" ser. "))
			return TaxonRank.Subsection;

		if (taxonName.contains(" subsp. "))
			return TaxonRank.Subspecies;

		if (taxonName.contains(" var. "))
			return TaxonRank.Varietas;

		if (taxonName.contains(" f. "))
			return TaxonRank.Forma;

		if (taxonName.contains(" fo. "))
			return TaxonRank.Forma;

		// Special case with a part in parentesis
		int startPos = taxonName.indexOf("(");
		// A parenthesised part is cut out before counting words, so "Christopidae (subgenus)
		// species" counts as two parts and gives Species, and "Christopidae (subgenus)" gives
		// Subgenus, as autoTest asserts.
		if (startPos >= 0)
		{
			int  endPos = taxonName.indexOf(")", startPos+1);
			if (endPos>= 0)
			{
				String newTaxonName = taxonName.substring(0, startPos).trim()+" "+taxonName.substring( endPos+1).trim();
				int count = TaxonRank.countTaxonNameParts(newTaxonName);
				if (count >= 3)
					return TaxonRank.Subspecies;
				if (count == 2)
					return TaxonRank.Species;
				if (count == 1)
					return TaxonRank.Subgenus;
			}
		}

		int  count = TaxonRank.countTaxonNameParts(taxonName);
		if (count >= 3)
			return TaxonRank.Subspecies; // Here taxon.rank can be: Varietas
		if (count == 2)
			return TaxonRank.Species;
		// For a single word, an italic hint wins over the suffix tests. Otherwise "Christopini"
		// gives Tribe, "Christopinae" gives Subfamily and "Christopidae" gives Family; any other
		// single word falls through to the default, which may be null.
		if (count == 1)
		{
			if (italic != null && italic)
				return TaxonRank.Genus;
			else if (taxonName.endsWith("ini"))
				return TaxonRank.Tribe;
			else if (taxonName.endsWith("nae"))
				return TaxonRank.Subfamily;
			else if (taxonName.endsWith("dae"))
				return TaxonRank.Family;
		}
		return defaultTaxonRank;
	}

	/** A tool function for detecting taxon rank */
	Taxon detectRankFromTaxonName(TaxonRank defaultTaxonRank, Boolean italic)
	{
		// Fills in a rank only when there is none or it is Unranked, and keeps the current rank
		// when detection yields null; it returns this so the call can be chained.
		if (!hasRank())
		{
			TaxonRank taxonRank = detectRankFromTaxonName(name_, defaultTaxonRank, italic);
			if (taxonRank != null)
				setRank(taxonRank);
		}
		return this;
	}



	///////////////////////////////////////////////////////
	// Subtaxa functions
	///////////////////////////////////////////////////////
	TaxonList getSubTaxa() { return subTaxa_; }
	int getSubTaxaCount() { return subTaxa_ == null ? 0 : subTaxa_.size(); }
	boolean hasSubTaxa() { return subTaxa_ == null ? false : subTaxa_.size() > 0; }
	/**
	 * Replaces the list with whatever the list's sort call returns; with no children it does
	 * nothing.
	 */
	void sortSubTaxa(boolean mergeDifferentAuthors, Comparator<Taxon> comparator)
	{
		if (subTaxa_ != null)
			subTaxa_ = subTaxa_.sort(mergeDifferentAuthors, comparator);
	}

	/**
	 * Appends without a duplicate check and points the child's parent at this node.
	 */
	void addSubTaxon(Taxon taxon)
	{
		if (subTaxa_ == null)
			subTaxa_ = new TaxonList();
		subTaxa_.add(taxon);
		taxon.setParent(this);
	}

	/**
	 * Duplicates are found by exact, case-sensitive name; when one exists the new taxon is neither
	 * added nor reparented.
	 */
	void addSubTaxonIfNotPresent(Taxon taxon)
	{
		if (subTaxa_ == null)
		{
			subTaxa_ = new TaxonList();
		}
		else
		{
			for (Taxon existingTaxon: subTaxa_)
			{
				if (existingTaxon.getName().equals(taxon.getName()))
					return;
			}
		}

		subTaxa_.add(taxon);
		taxon.setParent(this);
	}

	/**
	 * Null or empty input changes nothing and does not create a list. The entries are copied into
	 * this node's list, not the list object itself, and each one is reparented here.
	 */
	void addSubTaxa(TaxonList taxonList)
	{
		if (taxonList == null)
			return;
		if (taxonList.isEmpty())
			return;
		if (subTaxa_ == null)
			subTaxa_ = new TaxonList(taxonList.size());
		subTaxa_.addAll(taxonList);
		for (Taxon taxon: taxonList)
			taxon.setParent(this);
	}

	/**
	 * Unlike addSubTaxa, this adopts the given list object itself, so later changes to that list
	 * show up here; null clears the children.
	 */
	void setSubTaxa(TaxonList taxonList)
	{
		subTaxa_ = taxonList;
		if (subTaxa_ != null)
			for (Taxon taxon: subTaxa_)
				taxon.setParent(this);
	}

	int getSubTaxaCount(TaxonRank taxonRank)
	{
		if (subTaxa_ == null)
			return 0;
		return subTaxa_.getSubTaxaCount(taxonRank);
	}

	/**
	 * Checks only direct children, by exact case-sensitive name, and returns the first match or
	 * null.
	 */
	Taxon findDirectSubTaxaByName(String name)
	{
		if (subTaxa_ == null)
			return null;

		for (Taxon taxon: subTaxa_)
		{
			if (taxon.getName().equals(name))
				return taxon;
		}
		return null;
	}


	////////////////////////////////////////////////////////
	// Merging stuff
	////////////////////////////////////////////////////////

	Taxon mergeIfPossible(Taxon other, boolean mergeDifferentAuthors)
	{
		// Only names that are equal ignoring case can merge; otherwise null means "not mergeable".
		if (!name_.equalsIgnoreCase(other.name_))
			return null;

		// When both have a validity level, the higher one is preferred
		Integer thisValidityLevel= getDataInteger(DATA_KEY.ValidityLevel);
		Integer otherValidityLevel= other.getDataInteger(DATA_KEY.ValidityLevel);
		// When both sides carry a ValidityLevel, the higher one is kept: levels 2 against 1 keep
		// this. Equal levels fall to the else branch and keep other. If only one side has a level,
		// the author rules below decide.
		if (thisValidityLevel != null && otherValidityLevel != null)
		{
			if (thisValidityLevel > otherValidityLevel)
				return merge(other, true);
			else
				return other.merge(this, true);
		}
		else if (other.hasAuthor() == false) // prefer the taxon with an author
		{
			if (hasAuthor() == false)
				return merge(other, false);
			else
				return merge(other, true);
		}
		else if (hasAuthor() == false)
		{
			return other.merge(this, true);
		}
		else if (getAuthor().equalsIgnoreCase(other.getAuthor()))
		{
			return merge(other, false);
		}
		else if (mergeDifferentAuthors)
		{
			return merge(other, false);
		}
		return null;
	}

	// Merge and create a new taxon if need
	Taxon merge(Taxon other, boolean preferThis)
	{
		// Without a preference the side that has children wins: if other has children it becomes
		// the kept side, else this does.
		if (!preferThis)
		{
			if (other.hasSubTaxa())
				return other.merge(this, true);

			return merge(other, true);
		}

		// When other has no children this is returned as it is; otherwise a new shallow copy is
		// built, so callers must use the returned taxon and not assume this was changed.
		if (other.hasSubTaxa())
		{
			// The copy keeps this node's synonyms and data, and its children come from both sides,
			// reparented to the copy by addSubTaxa or setSubTaxa.
			Taxon taxon = clone(false);
			taxon.setSynonyms(getSynonyms());
			if (hasSubTaxa())
			{
				taxon.addSubTaxa(getSubTaxa());
				taxon.addSubTaxa(other.getSubTaxa());
				taxon.sortSubTaxa(false, null);
			}
			else
			{
				taxon.setSubTaxa(other.getSubTaxa());
			}

			return taxon;
		}
		return this;
	}

	///////////////////////////////////////////////////////
	// Data
	///////////////////////////////////////////////////////
	HashMap<DATA_KEY, Object> getData() { return data_; }
	Object getData(DATA_KEY datakey) { if (data_ == null) return null; return data_.get(datakey); }
	/**
	 * Each typed getter returns null when the map, the key or the expected type is missing; a
	 * ValidityLevel stored as a String, for instance, reads back as null from getDataInteger.
	 */
	Taxon  getDataTaxon(DATA_KEY datakey) { if (data_ == null) return null;  Object data = data_.get(datakey);  if (data == null) return null;  return data instanceof Taxon ? (Taxon)data : null; }
	String getDataString(DATA_KEY datakey) {  if (data_ == null) return null;  Object data = data_.get(datakey);  if (data == null) return null;  return data instanceof String ? (String)data : null; }
	Integer getDataInteger(DATA_KEY datakey) { if (data_ == null) return null;  Object data = data_.get(datakey);  if (data == null) return null;  return data instanceof Integer ? (Integer)data : null; }
	Boolean getDataBoolean(DATA_KEY datakey) { if (data_ == null) return null;  Object data = data_.get(datakey);  if (data == null) return null;  return data instanceof Boolean ? (Boolean)data : null; }
	void setData(DATA_KEY datakey, Object data) { if (data_ == null) data_ = new HashMap<DATA_KEY, Object>(); data_.put(datakey,  data); }
	/**
	 * Copies the entries into this node's map, overwriting keys already present.
	 */
	void addData(HashMap<DATA_KEY, Object> data) { if (data_ == null) data_ = new HashMap<DATA_KEY, Object>(); data_.putAll(data); }

	// Store the French article and Commons names found for this taxon name
	void setFrenchAndCommonsNames(
		final HashMap<String, String> commonsNameByTaxonNameMap
		, final HashMap<String, String> francePageByTaxonNameMap)
	{
		// Both maps are looked up with the lowercased name, so their keys must be lowercase; a
		// missing entry leaves any earlier value in place.
		String nameLowercase = getName().toLowerCase();

		String frName = francePageByTaxonNameMap.get(nameLowercase);
		if (frName != null)
			setData(DATA_KEY.FrenchName, frName);

		String commonsName = commonsNameByTaxonNameMap.get(nameLowercase);
		if (commonsName != null)
			setData(DATA_KEY.CommonsName, commonsName);
	}

	String getCommonsCategoryName()
	{
		String commonsCategoryName =  getDataString(Taxon.DATA_KEY.CommonsName);
		// Falls back to the taxon name when no Commons name is stored.
		return commonsCategoryName != null ? commonsCategoryName : getName();
	}

	String getFrenchArticleName()
	{
		String frArticleName =  getDataString(Taxon.DATA_KEY.FrenchName);
		// Falls back to the taxon name when no French article name is stored.
		return frArticleName != null ? frArticleName : getName();
	}

	///////////////////////////////////////////////////////
	// Synomyms
	///////////////////////////////////////////////////////
	TaxonList getSynonyms() { return synonyms_; }

	void sortSynonyms() { if (synonyms_ != null) synonyms_ = synonyms_.sort(); }
	/**
	 * A synonym's parent is set to the taxon it belongs to, so findParent called on a synonym
	 * climbs through that taxon.
	 */
	void addSynonym(Taxon taxon) { if (synonyms_ == null) synonyms_ = new TaxonList(); synonyms_.add(taxon); taxon.setParent(this); }
	void setSynonyms(TaxonList taxonList) { synonyms_ = taxonList; if (synonyms_ != null) for (Taxon taxon: synonyms_) taxon.setParent(this); }


	///////////////////////////////////////////////////////
	// Output functions
	///////////////////////////////////////////////////////
	/**
	 ** This is a simple recursive way to walk the taxon hierachy from
	 ** top-down and produce the linked classification.
	 **/
	String toString(int spaces)
	{
		// Each line is indented by spaces; synonyms appear under a "Syns:" line at spaces+2 with
		// their own entries at spaces+4, and children are printed at spaces+2. The rank is read
		// without a null check.
		StringBuilder sb = new StringBuilder();
		sb.append(" ".repeat(spaces));
		sb.append(rank_.getITISEnglishCapital());
		sb.append(" ");
		sb.append(name_);

		// Avoid two spaces if no author
		if (author_ != null && author_.length() != 0)
		{
			sb.append("  ");
			sb.append(author_);
		}
		sb.append("\n");

		if (synonyms_ != null)
		{
			// Add synonyms
			sb.append(" ".repeat(spaces+2));
			sb.append("Syns:\n");
			sb.append(synonyms_.toString(spaces+4));
		}

		if (subTaxa_ != null)
			sb.append(subTaxa_.toString(spaces+2));

		return sb.toString();
	}

	/** Print in Taxonavigation wikicode format */
	String toTaxonavigationLine()
	{
		// Produces "rank|name|", with † before the name for an extinct taxon and the Commons name
		// replacing the taxon name when one is stored.
		StringBuilder sb = new StringBuilder();
		sb.append(getRank() == null ? "(unranked)" : getRank().getLatinSingularCapital());
		String commonsName = getDataString(Taxon.DATA_KEY.CommonsName);

		sb.append("|");
		if (isExtinct())
			sb.append("†");
		sb.append(commonsName == null ? getName() : commonsName);
		sb.append("|");
		return sb.toString();
	}

	/** Print in taxobox wikicode format */
	String toTaxoboxLine()
	{
		StringBuilder sb = new StringBuilder();
		String frenchArticleName = getDataString(Taxon.DATA_KEY.FrenchName);

		String taxonName = getName();
		// A name that already holds wiki links is passed through as a "liens=" value; a name over
		// 23 characters keeps its full form inside small tags after the French name or itself;
		// otherwise a stored French name is put before the name. Example: name "Toto titi" with
		// French name "Toto" gives "{{Taxobox | rank | Toto | Toto titi }}".
		if (taxonName.contains("[["))
		{
			taxonName = "liens="+taxonName;
		}
		else if (taxonName.length() > 23)
		{
			taxonName = (frenchArticleName == null ? taxonName : frenchArticleName) +" | <small>"+taxonName+"</small>";
		}
		else if (frenchArticleName != null)
		{
			taxonName = frenchArticleName +" | "+taxonName;
		}

		sb.append("{{Taxobox | ");
		sb.append(getRank() == null ? "non-classé" : getRank().getFrenchTaxoboxRank());
		sb.append(" | ");
		sb.append(taxonName);
		sb.append(" }}");
		return sb.toString();
	}

	Taxon findParent(TaxonRank searchedRank)
	{
		// The walk starts at this node, so a taxon of the searched rank returns itself; null means
		// no ancestor has that rank.
		for (Taxon taxon = this; taxon != null; taxon = taxon.getParent())
			 if (taxon.getRank() == searchedRank)
				return taxon;
		return null;
	}

	boolean isUninterestingTaxon()
	{
		String speciesName = getSpeciesEpithet();
		// Flags placeholder epithets such as "sp." or "cf." and collective names such as
		// "environmental samples" or names starting with "uncultured ".
		boolean hasUninterestingName = speciesName.equalsIgnoreCase("sp.")
			 || speciesName.equalsIgnoreCase("aff.") // A. aff. bicolor
			 || speciesName.equalsIgnoreCase("cf.") // Clathrilla cf. falcula
			 || speciesName.equalsIgnoreCase("n.")
			 || speciesName.equalsIgnoreCase("nr.")
			 || name_.equalsIgnoreCase("environmental samples")
			 || name_.equalsIgnoreCase("earthworms")
			 || name_.startsWith("unclassified ") // unclassified Agaricomycetes
			 || name_.startsWith("uncultured ")
			 || name_.endsWith(" environmental sample")
		;
		// A flagged name is dropped only at Species rank or below, or when it has no children; a
		// flagged grouping above species that still has children is kept.
		if (hasUninterestingName)
		{
			// Species rank or below, or a taxon without sub taxa
			if (getRank() != null && getRank().hasALevel() == true && getRank().isUnderOrEqual(TaxonRank.Species))
				return true;

			if (!hasSubTaxa())
				return true;
		}
		return false;
	}



	///////////////////////////////////////////////////////
	// Tools
	///////////////////////////////////////////////////////
	// TEST: Toto titi author
	// TEST: Toto titi tutu author
	static Taxon createFromStringWithAuthor(TaxonRank taxonRank, String text)
	{
		// Splits by spaces: a single word is the whole name at ranks above species, Species takes
		// two words and Subspecies three, and whatever is left is the author. Too few words for
		// the rank, or empty text, give null, so "Toto titi" at Subspecies gives null.
		text = text.trim();

		int pos = text.indexOf(" ");
		if (pos < 0)
		{
			if (taxonRank == TaxonRank.Species || taxonRank == TaxonRank.Subspecies)
				return null;
			if (text.length() == 0)
				return null;

			return new Taxon(text, "", taxonRank);
		}

		String taxonName = text.substring(0, pos).trim();
		// Each step trims again, so runs of spaces between words are absorbed: " Toto  titi author
		// " at Species gives name "Toto titi" and author "author".
		text = text.substring(pos+1).trim();

		if (taxonRank == TaxonRank.Species || taxonRank == TaxonRank.Subspecies)
		{
			pos = text.indexOf(" ");
			if (pos < 0)
			{
				if (taxonRank == TaxonRank.Subspecies)
					return null;
				return new Taxon(taxonName+" "+text, "", taxonRank);
			}
			taxonName = taxonName+" "+text.substring(0, pos).trim();
			text = text.substring(pos+1).trim();

			if (taxonRank == TaxonRank.Subspecies)
			{
				pos = text.indexOf(" ");
				if (pos < 0)
					return new Taxon(taxonName+" "+text, "", taxonRank);
				taxonName = taxonName+" "+text.substring(0, pos).trim();
				text = text.substring(pos+1).trim();
			}
		}
		return new Taxon(taxonName, text, taxonRank);
	}

	public boolean correspondToSeachedTaxonName(String searchedTaxonName)
	{
		String name = name_;
		// Each rank abbreviation, with its surrounding spaces, is replaced by one space before the
		// names are compared ignoring case.
		for (String token: TaxonRank.getAllRankAbbreviationSurroundedBySpaces())
			name = name.replace(token, " ");
		name = name.trim();
		return name.equalsIgnoreCase(searchedTaxonName);
	}

	/**
	 * Orders by rank, then name, then author. When only one side has an author, the one without
	 * sorts first because Boolean.compare(false, true) is -1. Any object that is not a Taxon
	 * compares as -1.
	 */
	public int compareTo(Object obj) // Sort by rank, name, author
	{
		if (obj instanceof Taxon)
		{
			Taxon taxon = (Taxon)obj;
			if (getRank() != null && taxon.getRank() != null)
			{
				int compare = getRank().compareTo(taxon.getRank());
				if (compare != 0)
					return compare;
			}

			if (getName() != null && taxon.getName() != null)
			{
				int compare = getName().compareTo(taxon.getName());
				if (compare != 0)
					return compare;
			}

			if (hasAuthor() && taxon.hasAuthor())
			{
				return getAuthor().compareTo(taxon.getAuthor());
			}
			return Boolean.compare(hasAuthor(), taxon.hasAuthor());
		}
		return -1;
	}

	Taxon clone(boolean deepClone)
	{
		// Rebuilding through the constructor runs the name and author normalisation again on
		// already stored values. The parent is copied but the copy is not added to that parent's
		// child list, and synonyms are not copied.
		Taxon newTaxon = new Taxon(getName(), getAuthor(), getRank());
		newTaxon.setParent(getParent());
		newTaxon.setValid(isValid());
		newTaxon.setExtinct(isExtinct());

		// Only a deep clone gets children, copied by the list and reparented to the copy through
		// setSubTaxa; a shallow clone starts with none.
		if (deepClone)
			if (hasSubTaxa())
				newTaxon.setSubTaxa(getSubTaxa().clone(deepClone));

		if (getData() != null)
			newTaxon.addData(getData()); // Data values are shared, not cloned

		return newTaxon;
	}

	public boolean taxonNeedsItalic()
	{

		TaxonRank taxonRank = getRank();
		// A rank with a level decides directly. Otherwise a parent at or below Infrafamily means
		// italic and one at or above Infraorder means not; a parent rank between the two falls
		// through to the children.
		if (taxonRank != null && !taxonRank.hasNoLevel())
		{
			return taxonRank.canNeedItalic();
		}
		else if (getParent() != null && getParent().getRank() != null)
		{
			if (getParent().getRank().isUnderOrEqual(TaxonRank.Infrafamily))
				return true;
			if (getParent().getRank().isHigherOrEqual(TaxonRank.Infraorder))
				return false;
		}
		// The highest child rank decides next: Tribe or higher means no italic, Species or lower
		// means italic, and anything else, or no children, gives the default true.
		if (hasSubTaxa())
		{
			TaxonRank childrenHigherRank = getSubTaxa().getHigherRank();
			if (childrenHigherRank != null)
			{
				if (childrenHigherRank.isHigherOrEqual(TaxonRank.Tribe))
					return false;
				if (childrenHigherRank.isUnderOrEqual(TaxonRank.Species))
					return true;
			}
		}
		return true;
	}

	@Override
	public String toString()
	{
		StringBuilder sb = new StringBuilder();
		// Prints "rank name", or just the name when there is no rank object.
		if (rank_ != null)
		{
			sb.append(rank_.toString());
			sb.append(" ");
		}
		sb.append(getName());
		return sb.toString();
	}



	///////////////////////////////////////////////////////
	// JUnit functions
	///////////////////////////////////////////////////////
	static void assertEquals(Taxon taxon, String taxonName, String author)
	{
		// A null expected name means the taxon itself must be null, which is how the rejected
		// inputs in autoTest are checked.
		if (taxonName == null)
		{
			WikiUtils.assertNull(taxon);
		}
		else
		{
			WikiUtils.assertNotNull(taxon);
			WikiUtils.assertEquals(taxon.getName(), taxonName);
			WikiUtils.assertEquals(taxon.getAuthor(), author);
		}
	}

	public static void autoTest()
	{
		// Covers each rank's word split, extra spaces, an empty author when no text is left, and
		// null for too few words or blank input.
		assertEquals(createFromStringWithAuthor(TaxonRank.Subspecies, " Toto  titi  sub  author  "), "Toto titi sub", "author");
		assertEquals(createFromStringWithAuthor(TaxonRank.Subspecies, " Toto  titi sub  "), "Toto titi sub", "");
		assertEquals(createFromStringWithAuthor(TaxonRank.Subspecies, " Toto titi    "), null, null);
		assertEquals(createFromStringWithAuthor(TaxonRank.Species, " Toto  titi author  "), "Toto titi", "author");
		assertEquals(createFromStringWithAuthor(TaxonRank.Species, " Toto  titi   "), "Toto titi", "");
		assertEquals(createFromStringWithAuthor(TaxonRank.Species, " Toto     "), null, null);
		assertEquals(createFromStringWithAuthor(TaxonRank.Genus, " Toto  titi author  "), "Toto", "titi author");
		assertEquals(createFromStringWithAuthor(TaxonRank.Genus, " Toto  "), "Toto", "");
		assertEquals(createFromStringWithAuthor(TaxonRank.Genus, "      "), null, null);

		// suppressSubgenus reports true when the parenthesised subgenus is removed, after which
		// every name part is read from the shorter name.
		Taxon taxon = new Taxon("Toto (subgenus) titi", "", TaxonRank.Species);
		WikiUtils.assertEquals(taxon.suppressSubgenus(), true);
		WikiUtils.assertEquals(taxon.getGenusName(), "Toto");
		WikiUtils.assertEquals(taxon.getSpeciesEpithet(), "titi");
		WikiUtils.assertEquals(taxon.getSpeciesName(), "Toto titi");
		WikiUtils.assertEquals(taxon.getName(), "Toto titi");

		// A leading "x " becomes "× " and stays on the genus and species name, while the epithets
		// are returned without it.
		taxon = new Taxon("x Toto titi tutu", "", TaxonRank.Subspecies);
		WikiUtils.assertEquals(taxon.suppressSubgenus(), false); // No subgenus
		WikiUtils.assertEquals(taxon.getGenusName(), correctXSpace+"Toto");
		WikiUtils.assertEquals(taxon.getSpeciesEpithet(), "titi");
		WikiUtils.assertEquals(taxon.getSpeciesName(), correctXSpace+"Toto titi");
		WikiUtils.assertEquals(taxon.getSubspeciesEpithet(), "tutu");
		WikiUtils.assertEquals(taxon.getName(), correctXSpace+"Toto titi tutu");

		// An inner " x " marker becomes part of the species epithet, so the genus stays plain.
		taxon = new Taxon("Toto x titi tutu", "", TaxonRank.Subspecies);
		WikiUtils.assertEquals(taxon.suppressSubgenus(), false); // No subgenus
		WikiUtils.assertEquals(taxon.getGenusName(), "Toto");
		WikiUtils.assertEquals(taxon.getSpeciesEpithet(), correctXSpace+"titi");
		WikiUtils.assertEquals(taxon.getSpeciesName(), "Toto "+correctXSpace+"titi");
		WikiUtils.assertEquals(taxon.getSubspeciesEpithet(), "tutu");
		WikiUtils.assertEquals(taxon.getName(), "Toto "+correctXSpace+"titi tutu");

		taxon = new Taxon("Toto titi tutu", "", TaxonRank.Subspecies);
		WikiUtils.assertEquals(taxon.getGenusName(), "Toto");
		WikiUtils.assertEquals(taxon.getSpeciesEpithet(), "titi");
		WikiUtils.assertEquals(taxon.getSpeciesName(), "Toto titi");
		WikiUtils.assertEquals(taxon.getSubspeciesEpithet(), "tutu");
		WikiUtils.assertEquals(taxon.getName(), "Toto titi tutu");

		taxon = new Taxon("Toto (subgenus)", "", TaxonRank.Subgenus);
		WikiUtils.assertEquals(taxon.getNameWithoutSubgenus(), "Toto");
		WikiUtils.assertEquals(taxon.getSpeciesNameWithoutSubgenus(), "Toto (subgenus)");



		// Each hybrid spelling, with or without spaces and in either case, ends up in the same "×
		// " form.
		WikiUtils.assertEquals((new Taxon("Toto ×titi", "", TaxonRank.Species)).getName(), "Toto "+correctXSpace+"titi");
		WikiUtils.assertEquals((new Taxon("Toto "+correctXSpace+"titi", "", TaxonRank.Species)).getName(), "Toto "+correctXSpace+"titi");
		WikiUtils.assertEquals((new Taxon("Toto x titi", "", TaxonRank.Species)).getName(), "Toto "+correctXSpace+"titi");
		WikiUtils.assertEquals((new Taxon("Toto X titi", "", TaxonRank.Species)).getName(), "Toto "+correctXSpace+"titi");
		WikiUtils.assertEquals((new Taxon("×titi", "", TaxonRank.Genus)).getName(), correctXSpace+"titi");
		WikiUtils.assertEquals((new Taxon(correctXSpace+"titi", "", TaxonRank.Genus)).getName(), correctXSpace+"titi");
		WikiUtils.assertEquals((new Taxon("x titi", "", TaxonRank.Genus)).getName(), correctXSpace+"titi");
		WikiUtils.assertEquals((new Taxon("X titi", "", TaxonRank.Genus)).getName(), correctXSpace+"titi");
		WikiUtils.assertEquals((new Taxon("Toto "+correctXSpace+"titi", "", TaxonRank.Species)).getSpeciesEpithet(), correctXSpace+"titi");
		WikiUtils.assertEquals((new Taxon("Toto ×titi", "", TaxonRank.Species)).getSpeciesEpithet(), correctXSpace+"titi");

		// Rank detection from suffixes, explicit markers and parenthesised subgenera, with no
		// default and no italic hint.
		WikiUtils.assertEquals(detectRankFromTaxonName("Christopini", null, null), TaxonRank.Tribe);
		WikiUtils.assertEquals(detectRankFromTaxonName("Christopini christopini", null, null), TaxonRank.Species);
		WikiUtils.assertEquals(detectRankFromTaxonName("Christopinae", null, null), TaxonRank.Subfamily);
		WikiUtils.assertEquals(detectRankFromTaxonName("Christopidae", null, null), TaxonRank.Family);
		WikiUtils.assertEquals(detectRankFromTaxonName("Christopidae fo. tasoeur", null, null), TaxonRank.Forma);
		WikiUtils.assertEquals(detectRankFromTaxonName("Christopidae (subgenus)", null, null), TaxonRank.Subgenus);
		WikiUtils.assertEquals(detectRankFromTaxonName("Christopidae (subgenus) species", null, null), TaxonRank.Species);
		WikiUtils.assertEquals(detectRankFromTaxonName("Christopidae (subgenus) species subspecies", null, null), TaxonRank.Subspecies);

		System.out.println("Taxon JUnit OK");
	}
}
