package fr.valmedor;

import java.util.ArrayList;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The APG III classification of the flowering plants, read from a wiki text of
 * nested lists: each line is stars (the depth), a French rank and a linked name.
 */
public class APGIIIRCClassification {
	private static final Pattern linePattern_ = Pattern.compile("^(\\*+)\\s*(\\S+)\\s+(.+?)\\s*$");
	private static final Pattern linkPattern_ = Pattern.compile("^\\[\\[([^\\]|]+)(\\|[^\\]]*)?\\]\\]$");

	final TreeMap<String, Taxon> taxonByName_ = new TreeMap<String, Taxon>();

	APGIIIRCClassification(SiteThreadAPGIIIRC thread, String wiki) {
		ArrayList<Taxon> parents = new ArrayList<Taxon>(); // The last taxon read at each depth
		for (String line : wiki.split("\n")) {
			Matcher matcher = linePattern_.matcher(line);
			if (!matcher.matches()) {
				continue;
			}
			int depth = matcher.group(1).length();
			TaxonRank rank = TaxonRank.fromFrenchRank(matcher.group(2), null);
			if (rank == null || depth > parents.size() + 1) {
				thread.displayTempError("Unexpected line in the classification: " + line);
				continue;
			}
			Matcher link = linkPattern_.matcher(matcher.group(3));
			Taxon taxon = new Taxon(link.matches() ? link.group(1).trim() : matcher.group(3), "", rank);
			taxon.setSubTaxa(new TaxonList());
			while (parents.size() >= depth) {
				parents.remove(parents.size() - 1);
			}
			if (!parents.isEmpty()) {
				parents.get(parents.size() - 1).addSubTaxon(taxon);
			}
			parents.add(taxon);
			taxonByName_.put(taxon.getName(), taxon);
		}
		thread.displayTempStatus("Classification read: " + taxonByName_.size() + " taxa");
	}

	static String url() {
		return "http://fr.wikipedia.org/w/index.php?title=Classification_APG_III&action=raw";
	}

	static String shortFrClassification() {
		return "APGIII";
	}

	/**
	 * @return the taxa from the root of the classification down to the taxon, the clades only when withClades
	 */
	TaxonList getTaxonListForTaxobox(Taxon taxon, boolean withClades) {
		TaxonList taxonList = new TaxonList();
		for (Taxon t = taxon; t != null; t = t.getParent()) {
			if (t == taxon || withClades || t.getRank() != TaxonRank.Clade) {
				taxonList.add(0, t);
			}
		}
		return taxonList;
	}
}
