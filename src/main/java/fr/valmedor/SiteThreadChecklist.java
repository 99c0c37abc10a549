package fr.valmedor;

/**
 * What the checklists' sources write alike: the reference lines, with the
 * accepted name of a searched synonym, and the list of the sub-taxa.
 */
public abstract class SiteThreadChecklist extends SiteThread {

	protected SiteThreadChecklist(final String siteToken, final Options.WikiSite[] managedWikiSite) {
		super(siteToken, managedWikiSite);
	}

	/**
	 * "* {{template|id|''Name''  Author|consulté le=..}}" and its Commons line, first for the searched synonym
	 * (with the accepted name, and nv) when synonym is not null
	 */
	void displayReferences(String template, Taxon synonym, Taxon foundTaxon) {
		if (synonym != null) {
			String accepted = foundTaxon.getNameInItalicIfNeeded() + foundTaxon.getAuthorPrefixedBySpaces() + ")|nv";
			displayReference(template, synonym, ACCEPTED_NAME_FR + accepted, ACCEPTED_NAME_EN + accepted);
		}
		displayReference(template, foundTaxon, "", "");
	}

	void displayReference(String template, Taxon taxon, String noteFr, String noteCommons) {
		String id = taxon.getDataString(Taxon.DATA_KEY.ID);
		displayFinalResult(Options.WikiSite.wikiFrance, "* {{" + template + "|" + id + "|" + taxon.getNameInItalicIfNeeded() + taxon.getAuthorPrefixedBySpaces() + noteFr
				+ consultele() + " }}", true);
		displayFinalResult(Options.WikiSite.wikiCommons, "* {{" + template + "|" + id + "|" + taxon.getName() + "|" + taxon.getAuthor() + noteCommons + " }}", true);
	}

	/** The sub-taxa in the slot of subTaxonList, in the italics of the regnus, the Commons line with source */
	void displaySubTaxa(SiteThread subTaxonList, String source, TaxonList subTaxa, Taxon parent, TaxonList.TAXOBOX_REGNUS regnus) {
		if (subTaxa.isEmpty() || !isNonRegression() && !getRequest().getOptions().isSiteThreadActivated(subTaxonList)) {
			return;
		}
		StringBuilder separatorSB = new StringBuilder();
		displayFinalResult(Options.WikiSite.wikiFrance, subTaxonList.getResultPriority(),
				TaxonListUtils.toWikiFranceTaxonList(subTaxa, source, regnus.getItalicUsage(), getRequest().getOptions(), separatorSB), false);
		displayFinalResult(Options.WikiSite.wikiCommons, subTaxonList.getResultPriority(),
				TaxonListUtils.toWikiCommonsTaxonList(subTaxa, source, getRequest().getOptions(), parent.getRank(), null), false);
		getRequest().enableNotesEtReferences();
		getRequest().enableSubTaxaSeparator(separatorSB);
	}

	/** False, with the error, when the user gave a type that the regnus of the taxon found does not match */
	boolean isOfTheSearchedType(TaxonList.TAXOBOX_REGNUS regnus) {
		if (getSearchedType() != null && !getSearchedType().matches(regnus)) {
			displayFinalError("The taxon found is not of the searched type " + getSearchedType());
			return false;
		}
		return true;
	}

	/** The regnus of a classification whose taxa's names stand each between '>' and '<', unknown when none is known */
	static TaxonList.TAXOBOX_REGNUS regnus(CharSequence classification) {
		TaxonList.TAXOBOX_REGNUS regnus = TaxonList.determineTaxoboxRegnus(classification.toString());
		return regnus == null ? TaxonList.TAXOBOX_REGNUS.unknown : regnus;
	}

	/** The text of the first element after pos, or null */
	String value(CharSequence xml, int pos, String element) {
		StringBuilder valueSB = new StringBuilder();
		if (extract(xml, pos, "<" + element + ">", EXTRACT.WITHOUT, "</" + element + ">", EXTRACT.WITHOUT, valueSB, DISPLAY_ERROR_TYPE.NO_DISPLAY) < 0) {
			return null;
		}
		return cleanStringFromHTML(valueSB).trim();
	}

	/** The text of the first element, or "" */
	String value(CharSequence xml, String element) {
		String value = value(xml, 0, element);
		return value == null ? "" : value;
	}
}
