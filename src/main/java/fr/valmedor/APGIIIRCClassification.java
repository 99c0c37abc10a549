package fr.valmedor;

import java.util.TreeMap;

/**
 * Skeleton until its own issue lands: SiteThreadAPGIIIRC finds no taxon in it.
 */
public class APGIIIRCClassification {
	final TreeMap<String, Taxon> taxonByName_ = new TreeMap<String, Taxon>();

	APGIIIRCClassification(SiteThreadAPGIIIRC thread, String wiki) {
	}

	static String url() {
		return "http://fr.wikipedia.org/w/index.php?title=Classification_APG_III&action=raw";
	}

	static String shortFrClassification() {
		return "APGIII";
	}

	TaxonList getTaxonListForTaxobox(Taxon taxon, boolean withClades) {
		return null;
	}
}
