/*
 * Reads an AlgaeBase taxonomy page, turns its classification table into a TaxonList, and publishes
 * wiki snippets built from that list. requestTaxonomyPageForTaxobox fetches the page by id, or
 * uses HTML the caller already holds, and parses it with extractTaxonsFromTaxonomyPage. It may
 * append the caller's taxon below the parsed ones, then passes the list to displayTaxobox.
 * displayTaxobox emits up to four results: the French wiki taxobox start, the taxobox taxon line,
 * the Commons taxonavigation and the Commons authority line. Each is emitted only in
 * non-regression mode or when its own site thread is activated. Subclasses supply the value
 * returned by getBiorefIdentifier, which is used in the taxobox taxon line.
 */
package fr.valmedor;

import java.util.HashMap;

public abstract class SiteThreadAlgaeBaseCommon extends SiteThread {

	//////////////////////////////////////////////////////////////////////////////////////
	SiteThreadAlgaeBaseCommon(String siteToken, Options.WikiSite[] managedWikiSite) {
		super(siteToken, managedWikiSite);
	}

	//////////////////////////////////////////////////////////////////////////////////////
	abstract String getBiorefIdentifier();

	//////////////////////////////////////////////////////////////////////////////////////
	//////////////////////////////////////////////////////////////////////////////////////
	//////////////////////////////////////////////////////////////////////////////////////

	//////////////////////////////////////////////////////////////////////////////////////
	@Override
	void fillWithManagedSites(HashMap<SiteThread, String> sites) {
		// Registers the main instance of all five taxobox and taxonavigation threads, each mapped
		// to the same value.
		sites.put(SiteThreadTaxobox.getMainInstance(), "5");
		sites.put(SiteThreadTaxoboxTaxon.getMainInstance(), "5");
		sites.put(SiteThreadTaxoboxEnd.getMainInstance(), "5");
		sites.put(SiteThreadTaxonavigation.getMainInstance(), "5");
		sites.put(SiteThreadTaxonavigationAuthority.getMainInstance(), "5");
	}
	
	//////////////////////////////////////////////////////////////////////////////////////
	static final String hardcodedId = "HARDCODED-ID";
	
	//////////////////////////////////////////////////////////////////////////////////////
	String patchIdWithHardcodedId(String id, String taxonNameForAdditionalTests) {
		// Outside non-regression mode the id is returned unchanged. Inside it, a taxon named Ulva
		// rigida (any case) gets hardcodedId, and an id longer than eight characters has its first
		// character replaced, so "123456789" becomes "?23456789". taxonNameForAdditionalTests must
		// not be null.
		if (isNonRegression()) {
			// non-regression runs use stable ids
			if (taxonNameForAdditionalTests.equalsIgnoreCase("Ulva rigida"))
				return hardcodedId;
			if (id.length() > "10000000".length())
				return "?" + id.substring(1);
		}
		return id;
	}
	
	//////////////////////////////////////////////////////////////////////////////////////
	/**
	 * Returns the most precise taxon found on the page
	 */
	Taxon requestTaxonomyPageForTaxobox(String id, String result, Taxon foundTaxon, boolean isLastRequest) {
		// Skips all work, including the HTTP request, when no output thread is activated outside
		// non-regression mode; SiteThreadTaxoboxEnd is not part of this test.
		if (!isNonRegression() &&
				!getRequest().getOptions().isSiteThreadActivated(SiteThreadTaxobox.getMainInstance()) &&
				!getRequest().getOptions().isSiteThreadActivated(SiteThreadTaxoboxTaxon.getMainInstance()) &&
				!getRequest().getOptions().isSiteThreadActivated(SiteThreadTaxonavigation.getMainInstance()) &&
				!getRequest().getOptions().isSiteThreadActivated(SiteThreadTaxonavigationAuthority.getMainInstance()))
			return null;
		// A caller that already has the page HTML passes it in result, so no second request is
		// made.
		if (result == null) {
			// On doit faire une requete
			// http://www.algaebase.org/browse/taxonomy/?id=136340
			String url = "http://www.algaebase.org/browse/taxonomy/?id=" + id;
			result = doHTTPRequest(url, "POST", null, null, false, 50, "2taxonomy", isLastRequest, "UTF-8");
			if (result == null)
				return null;
		}
		// invalid ID => return null
		TaxonList taxonList = extractTaxonsFromTaxonomyPage(result);
		// A page without the taxonomy table, or with no usable rows, yields null.
		if (taxonList == null || taxonList.size() == 0)
			return null;
		if (foundTaxon != null) {
			// The parsed list runs from the highest rank down, so its last entry is the finest
			// taxon on the page.
			Taxon possibleSubTaxon = taxonList.get(taxonList.size() - 1);
			// The caller's taxon is appended only when its rank is strictly below that entry,
			// which keeps the list ordered; otherwise it is returned but left out of the list.
			if (foundTaxon.getRank().isStrictlyUnder(possibleSubTaxon.getRank()))
				taxonList.add(foundTaxon);
		} else {
			// With no taxon given, the finest taxon on the page becomes the result.
			foundTaxon = taxonList.get(taxonList.size() - 1);
		}
		displayTaxobox(taxonList);
		return foundTaxon;
	}
	
	//////////////////////////////////////////////////////////////////////////////////////
	TaxonList extractTaxonsFromTaxonomyPage(String buffer) {
		StringBuilder taxonomySection = new StringBuilder();
		// Only the text between the taxonTable opening tag and the "Subordinate taxa" heading is
		// parsed; if either marker is missing, the method returns null.
		int taxonomySectionPos = extract(buffer, 0, "<table border=\"0\" cellspacing=\"0\" cellpadding=\"0\" class=\"taxonTable\">", EXTRACT.WITHOUT, "Subordinate taxa", EXTRACT.WITHOUT, taxonomySection);
		if (taxonomySectionPos < 0)
			return null;

		TaxonList taxonList = new TaxonList();
		// The search restarts at 0 because it now runs in taxonomySection, not in buffer.
		taxonomySectionPos = 0;
		StringBuilder tr = new StringBuilder();
		StringBuilder td0 = new StringBuilder();
		StringBuilder td1 = new StringBuilder();
		StringBuilder td2 = new StringBuilder();
		StringBuilder id = new StringBuilder();
		StringBuilder taxonSubName = new StringBuilder();
		while (taxonomySectionPos >= 0) {
			// Each pass reads one table row; the loop ends when no further row is found.
			taxonomySectionPos = extract(taxonomySection, taxonomySectionPos, "<tr>", EXTRACT.WITHOUT, "</tr>", EXTRACT.WITHOUT, tr);
			if (taxonomySectionPos < 0)
				break;

			// Each cell is tried first with class="bod", then without it; a row missing any of its
			// three cells is skipped.
			int tdPos = extract(tr, 0, "<td valign=\"top\" class=\"bod\">", EXTRACT.WITHOUT, "</td>", EXTRACT.WITHOUT, td0);
			if (tdPos < 0) {
				tdPos = extract(tr, 0, "<td valign=\"top\">", EXTRACT.WITHOUT, "</td>", EXTRACT.WITHOUT, td0);
				if (tdPos < 0)
					continue;
			}
			// Each search starts where the previous cell ended, so the cells are read as rank,
			// name and author in row order.
			int td1Pos = extract(tr, tdPos, "<td valign=\"top\" class=\"bod\">", EXTRACT.WITHOUT, "</td>", EXTRACT.WITHOUT, td1);
			if (td1Pos < 0) {
				td1Pos = extract(tr, tdPos, "<td valign=\"top\">", EXTRACT.WITHOUT, "</td>", EXTRACT.WITHOUT, td1);
				if (td1Pos < 0)
					continue;
			}
			int td2Pos = extract(tr, td1Pos, "<td valign=\"top\" class=\"bod\">", EXTRACT.WITHOUT, "</td>", EXTRACT.WITHOUT, td2);
			if (td2Pos < 0) {
				td2Pos = extract(tr, td1Pos, "<td valign=\"top\">", EXTRACT.WITHOUT, "</td>", EXTRACT.WITHOUT, td2);
				if (td2Pos < 0)
					continue;
			}

			// The id comes from the detail link anywhere in the row.
			extract(tr, 0, "<a href=\"/browse/taxonomy/detail/?taxonid=", EXTRACT.WITHOUT, "\">", EXTRACT.WITHOUT, id);
			String taxonRankString = cleanStringFromHTML(td0).trim();
			// A rank string that is not recognised becomes Unranked.
			TaxonRank taxonRank = TaxonRank.fromITISRank(taxonRankString, TaxonRank.Unranked);
			String taxonName = cleanStringFromHTML(td1).trim();
			String taxonAuthor = cleanStringFromHTML(td2).trim();
			String taxonId = cleanStringFromHTML(id).trim();
			// 'Ceramiales incertae sedis'
			int posSubTaxonName = extract(taxonName, 0, "'", EXTRACT.WITHOUT, "'", EXTRACT.WITHOUT, taxonSubName);
			if (posSubTaxonName >= 0)
				taxonName = taxonSubName.toString().trim();
			

			taxonId = patchIdWithHardcodedId(taxonId, taxonName);
			
			Taxon taxon = new Taxon(taxonName, taxonAuthor, taxonRank);
			// An empty id leaves the taxon without ID data.
			if (taxonId.length() > 0)
				taxon.setData(Taxon.DATA_KEY.ID, taxonId);
			taxonList.add(taxon);
		}
		return taxonList;
	}
	
	//////////////////////////////////////////////////////////////////////////////////////
	private void displayTaxobox(TaxonList taxonList) {
		// Same activation test as in requestTaxonomyPageForTaxobox.
		if (!isNonRegression() &&
				!getRequest().getOptions().isSiteThreadActivated(SiteThreadTaxobox.getMainInstance()) &&
				!getRequest().getOptions().isSiteThreadActivated(SiteThreadTaxoboxTaxon.getMainInstance()) &&
				!getRequest().getOptions().isSiteThreadActivated(SiteThreadTaxonavigation.getMainInstance()) &&
				!getRequest().getOptions().isSiteThreadActivated(SiteThreadTaxonavigationAuthority.getMainInstance()))
			return;
		// The list is non-empty here because the only caller returns early on an empty list.
		Taxon foundTaxon = taxonList.get(taxonList.size() - 1);
		if (isNonRegression() || getRequest().getOptions().isSiteThreadActivated(SiteThreadTaxobox.getMainInstance())) {
			String taxobox = TaxonListUtils.toWikiFranceTaxoboxDebut(taxonList, TaxonList.TAXOBOX_REGNUS.algue, foundTaxon, "AlgaeBASE");
			displayFinalResult(
					Options.WikiSite.wikiFrance,
					SiteThreadTaxobox.getMainInstance().getResultPriority(),
					taxobox,
					false, 5);
			// Once a taxobox start is emitted, the request is told to produce the matching taxobox
			// end.
			getRequest().enableTaxoboxFin();
		}
		if (isNonRegression() || getRequest().getOptions().isSiteThreadActivated(SiteThreadTaxoboxTaxon.getMainInstance())) {
			String taxoboxTaxon = TaxonListUtils.toWikiFranceTaxoboxTaxon(taxonList, getBiorefIdentifier(), getRequest().getOptions(), TaxonList.TAXOBOX_REGNUS.algue, foundTaxon);
			displayFinalResult(
					Options.WikiSite.wikiFrance,
					SiteThreadTaxoboxTaxon.getMainInstance().getResultPriority(),
					taxoboxTaxon,
					false, foundTaxon.hasAuthor() ? 5 : 0);
			// Notes and references are enabled only when the found taxon has an author.
			getRequest().enableNotesEtReferences(foundTaxon.hasAuthor());
			getRequest().enableTaxoboxFin();
		}
		if (isNonRegression() || getRequest().getOptions().isSiteThreadActivated(SiteThreadTaxonavigation.getMainInstance())) {
			if (!taxonList.isEmpty()) {
				String taxonavigation = TaxonListUtils.toWikiCommonsTaxonavigation(taxonList, null);
				displayFinalResult(
						Options.WikiSite.wikiCommons,
						SiteThreadTaxonavigation.getMainInstance().getResultPriority(),
						taxonavigation,
						false, 5);
			}
		}
		if (isNonRegression() || getRequest().getOptions().isSiteThreadActivated(SiteThreadTaxonavigationAuthority.getMainInstance())) {
			StringBuilder authority = new StringBuilder();
			// Builds the line "authority=" plus the decorated author, closed by "}}".
			authority.append("authority=");
			authority.append(AuthorUtils.decorateAuthorTaxonavigationCommons(foundTaxon.getAuthor()));
			authority.append("}}");
			displayFinalResult(
					Options.WikiSite.wikiCommons,
					SiteThreadTaxonavigationAuthority.getMainInstance().getResultPriority(),
					authority.toString(),
					false, foundTaxon.hasAuthor() ? 5 : 0);
		}
	}

}
