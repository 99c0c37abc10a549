// Stand-in for the real web sites, no part of the program: the checklists' web services (ITIS first).
package fr.valmedor.stubs;

import java.util.List;
import java.util.Map;

import fr.valmedor.stubs.Taxa.Taxon;
import fr.valmedor.stubs.WebSitesStandIn.HttpRequest;
import fr.valmedor.stubs.WebSitesStandIn.Page;
import fr.valmedor.stubs.WebSitesStandIn.Site;

class ChecklistSites {

	static void register(Map<String, Site> sites, final Taxa taxa) {
		WebSitesStandIn.add(sites, "www.itis.gov", request -> itis(taxa, request));
		WebSitesStandIn.add(sites, "eutils.ncbi.nlm.nih.gov", request -> ncbi(taxa, request));
	}

	static String taxId(Taxon taxon) {
		return taxon.idOrLine("ncbi", 800000);
	}

	static String ncbiRecord(Taxon taxon, Taxa taxa) {
		StringBuilder record = new StringBuilder("<Taxon>\n<TaxId>" + taxId(taxon) + "</TaxId>\n<ScientificName>" + taxon.name() + "</ScientificName>\n<Rank>"
				+ (taxon.rank().equals("Clade") ? "no rank" : taxon.rank().toLowerCase()) + "</Rank>\n<LineageEx>\n");
		List<Taxon> lineage = taxa.lineage(taxon);
		for (int i = lineage.size() - 1; i > 0; i--) {
			Taxon t = lineage.get(i);
			record.append("<Taxon><TaxId>").append(taxId(t)).append("</TaxId><ScientificName>").append(t.name()).append("</ScientificName><Rank>")
					.append(t.rank().equals("Clade") ? "no rank" : t.rank().toLowerCase()).append("</Rank></Taxon>\n");
		}
		return record + "</LineageEx>\n</Taxon>\n";
	}

	/** NCBI's E-utilities on the taxonomy: the search (a synonym finds its accepted taxon, [Next Level] the children) and the records */
	static Page ncbi(Taxa taxa, HttpRequest request) {
		if (!request.param("db").equals("taxonomy")) return null;
		if (request.path_.equals("/entrez/eutils/esearch.fcgi")) {
			String term = request.param("term");
			StringBuilder ids = new StringBuilder();
			if (term.endsWith("[Next Level]")) {
				Taxon parent = taxa.get(term.substring(0, term.length() - "[Next Level]".length()));
				for (Taxon child : parent == null ? new java.util.ArrayList<Taxon>() : taxa.children(parent)) ids.append("<Id>").append(taxId(child)).append("</Id>");
			} else if (taxa.get(term) != null) {
				ids.append("<Id>").append(taxId(taxa.accepted(taxa.get(term)))).append("</Id>");
			}
			return new Page("<?xml version=\"1.0\" ?>\n<eSearchResult><Count>" + (ids.length() / 10) + "</Count><IdList>" + ids + "</IdList></eSearchResult>");
		}
		if (!request.path_.equals("/entrez/eutils/efetch.fcgi")) return null;
		StringBuilder records = new StringBuilder("<?xml version=\"1.0\" ?>\n<TaxaSet>\n");
		for (String id : request.param("id").split(",")) {
			for (Taxon taxon : taxa.all()) {
				if (taxId(taxon).equals(id)) records.append(ncbiRecord(taxon, taxa));
			}
		}
		return new Page(records + "</TaxaSet>\n");
	}

	static String tsn(Taxon taxon) {
		return taxon.idOrLine("itis", 900000);
	}

	static Taxon byTsn(Taxa taxa, String tsn) {
		for (Taxon taxon : taxa.all()) {
			if (tsn(taxon).equals(tsn)) return taxon;
		}
		return null;
	}

	static String element(String name, String value) {
		return "<ax21:" + name + ">" + value.replace("&", "&amp;").replace("<", "&lt;") + "</ax21:" + name + ">";
	}

	/** ITIS's web service: search by name, accepted names, full hierarchy, synonyms; every taxon of the table */
	static Page itis(Taxa taxa, HttpRequest request) {
		String prefix = "/ITISWebService/services/ITISService/";
		if (!request.path_.startsWith(prefix)) return null;
		String function = request.path_.substring(prefix.length());
		StringBuilder xml = new StringBuilder("<?xml version='1.0' encoding='UTF-8'?><ns:" + function + "Response xmlns:ns=\"http://itis_service.itis.usgs.gov\" "
				+ "xmlns:ax21=\"http://data.itis_service.itis.usgs.gov/xsd\"><ns:return>");
		Taxon taxon = function.equals("searchByScientificName") ? taxa.get(request.param("srchKey")) : byTsn(taxa, request.param("tsn"));
		if (taxon != null) {
			switch (function) {
			case "searchByScientificName":
				xml.append("<ax21:scientificNames>").append(element("author", taxon.author())).append(element("combinedName", taxon.name()))
						.append(element("tsn", tsn(taxon))).append("</ax21:scientificNames>");
				break;
			case "getAcceptedNamesFromTSN":
				Taxon accepted = taxa.accepted(taxon);
				if (accepted != taxon) {
					xml.append("<ax21:acceptedNames>").append(element("acceptedName", accepted.name())).append(element("acceptedTsn", tsn(accepted)))
							.append(element("author", accepted.author())).append("</ax21:acceptedNames>");
				}
				break;
			case "getFullHierarchyFromTSN":
				List<Taxon> lineage = taxa.lineage(taxon);
				for (int i = lineage.size() - 1; i >= 0; i--) hierarchyItem(lineage.get(i), taxa, xml);
				for (Taxon child : taxa.children(taxon)) hierarchyItem(child, taxa, xml);
				break;
			case "getSynonymNamesFromTSN":
				for (Taxon synonym : taxa.synonyms(taxon)) {
					xml.append("<ax21:synonyms>").append(element("author", synonym.author())).append(element("sciName", synonym.name()))
							.append(element("tsn", tsn(synonym))).append("</ax21:synonyms>");
				}
				break;
			default:
				return null;
			}
		}
		return new Page(xml + "</ns:return></ns:" + function + "Response>");
	}

	static void hierarchyItem(Taxon taxon, Taxa taxa, StringBuilder xml) {
		Taxon parent = taxa.get(taxon.parent());
		xml.append("<ax21:hierarchyList>").append(element("author", taxon.author())).append(element("parentName", parent == null ? "" : parent.name()))
				.append(element("parentTsn", parent == null ? "" : tsn(parent))).append(element("rankName", taxon.rank())).append(element("taxonName", taxon.name()))
				.append(element("tsn", tsn(taxon))).append("</ax21:hierarchyList>");
	}
}
