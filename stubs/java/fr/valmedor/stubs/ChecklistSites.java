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
		WebSitesStandIn.add(sites, "www.catalogueoflife.org", request -> catalogueOfLife(taxa, request));
		WebSitesStandIn.add(sites, "www.biolib.cz", request -> bioLib(taxa, request));
		WebSitesStandIn.add(sites, "www.marinespecies.org", request -> worms(taxa, request));
		WebSitesStandIn.add(sites, "services.tropicos.org", request -> tropicos(taxa, request));
		WebSitesStandIn.add(sites, "www.theplantlist.org", request -> thePlantList(taxa, request));
		WebSitesStandIn.add(sites, "www.indexfungorum.org", request -> indexFungorum(taxa, request));
		for (final String[] speciesFile : speciesFiles_) {
			WebSitesStandIn.add(sites, speciesFile[0] + ".speciesfile.org", request -> speciesFile(taxa, speciesFile[1], request));
		}
	}

	static final String[][] speciesFiles_ = { { "aphid", "Aphididae" }, { "arthropoda", "Arthropoda" }, { "cockroach", "Blattodea" },
			{ "coleorrhyncha", "Coleorrhyncha" }, { "coreoidea", "Coreoidea" }, { "dermaptera", "Dermaptera" }, { "embioptera", "Embioptera" },
			{ "grylloblattodea", "Grylloblattodea" }, { "mantodea", "Mantodea" }, { "orthoptera", "Orthoptera" }, { "paraneoptera", "Paraneoptera" },
			{ "phasmida", "Phasmida" }, { "plecoptera", "Plecoptera" }, { "polyneoptera", "Polyneoptera" }, { "psocodea", "Psocodea" }, { "zoraptera", "Zoraptera" } };

	static String fungusRecord(Taxa taxa, Taxon taxon) {
		Taxon current = taxa.accepted(taxon);
		return "<IndexFungorum><NAME_x0020_OF_x0020_FUNGUS>" + taxon.name() + "</NAME_x0020_OF_x0020_FUNGUS><AUTHORS>" + taxon.author() + "</AUTHORS><RECORD_x0020_NUMBER>"
				+ taxon.idOrLine("indexfungorum", 100000) + "</RECORD_x0020_NUMBER><CURRENT_x0020_NAME_x0020_RECORD_x0020_NUMBER>" + current.idOrLine("indexfungorum", 100000)
				+ "</CURRENT_x0020_NAME_x0020_RECORD_x0020_NUMBER></IndexFungorum>";
	}

	/** Index Fungorum's web service: the names that start with a text, a name by its record number */
	static Page indexFungorum(Taxa taxa, HttpRequest request) {
		String prefix = "/ixfwebservice/fungus.asmx/";
		StringBuilder records = new StringBuilder();
		for (Taxon taxon : taxa.all()) {
			if (!taxa.descendsFrom(taxa.accepted(taxon), "Fungi")) continue;
			// Only SearchText is read: the AnywhereInText and MaxNumber parameters of Index
			// Fungorum's NameSearch are not used here, so every matching fungus name comes back,
			// however many were asked for.
			if (request.path_.equals(prefix + "NameSearch") && (taxon.name().equalsIgnoreCase(request.param("SearchText")) || taxon.name().startsWith(request.param("SearchText") + " "))
					|| request.path_.equals(prefix + "NameByKey") && taxon.idOrLine("indexfungorum", 100000).equals(request.param("NameKey"))) {
				records.append(fungusRecord(taxa, taxon));
			}
		}
		return request.path_.startsWith(prefix) ? new Page("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<NewDataSet>" + records + "</NewDataSet>") : null;
	}

	static String sfLink(Taxon taxon) {
		return "<a href=\"Taxa.aspx?TaxonNameID=" + taxon.idOrLine("sf", 200000) + "\">" + (taxon.rank().equals("Genus") || taxon.rank().equals("Species") ? "<i>"
				+ taxon.name() + "</i>" : taxon.name()) + "</a> " + taxon.author();
	}

	/** A Species File site: the page of a taxon of its group, with the type species of a genus and the subordinate taxa */
	static Page speciesFile(Taxa taxa, String group, HttpRequest request) {
		if (!request.path_.equals("/Common/basic/Taxa.aspx")) return null;
		Taxon taxon = taxa.accepted(taxa.get(request.param("TaxonName")));
		if (taxon == null || !taxa.descendsFrom(taxon, group)) return new Page(FirstSites.html("Species File", "<p>No taxon found</p>"));
		Taxon type = taxa.get(taxon.get("typespecies"));
		StringBuilder children = new StringBuilder();
		for (Taxon child : taxa.children(taxon)) {
			children.append("<li><span class=\"TaxonRank\">").append(child.rank().toLowerCase()).append("</span> ").append(sfLink(child)).append("</li>\n");
		}
		return new Page(FirstSites.html(taxon.name(), "<h1><span class=\"TaxonRank\">" + taxon.rank().toLowerCase() + "</span> <span class=\"TaxonName\">" + sfLink(taxon)
				+ "</span></h1>\n" + (type == null ? "" : "<p>Type species: " + sfLink(type) + "<br></p>\n") + "<div id=\"SubordinateTaxa\"><ul>\n" + children
				+ "</ul></div>"));
	}

	static boolean isPlant(Taxa taxa, Taxon taxon) {
		return taxa.descendsFrom(taxa.accepted(taxon), "Magnoliopsida");
	}

	static String tropicosName(Taxon taxon) {
		return "<Name><NameId>" + taxon.idOrLine("tropicos", 400000) + "</NameId><ScientificName>" + taxon.name() + "</ScientificName><Author>" + taxon.author()
				+ "</Author><Rank>" + taxon.rank().toLowerCase() + "</Rank></Name>";
	}

	/** Tropicos's web service: the names (exact or wildcard) and the accepted names of a name */
	static Page tropicos(Taxa taxa, HttpRequest request) {
		// No apikey parameter is read anywhere in this handler, unlike the Tropicos service, which
		// refuses a call that has no valid key.
		if (request.path_.equals("/Name/Search")) {
			StringBuilder names = new StringBuilder();
			String name = request.param("name");
			for (Taxon taxon : taxa.all()) {
				boolean matches = request.param("type").equals("wildcard") ? name.endsWith(" *") && taxon.name().startsWith(name.substring(0, name.length() - 1))
						: taxon.name().equalsIgnoreCase(name);
				if (matches && isPlant(taxa, taxon) && (taxon.accepted().isEmpty() || !request.param("type").equals("wildcard"))) names.append(tropicosName(taxon));
			}
			return new Page("<?xml version=\"1.0\"?>\n<ArrayOfName>" + (names.length() == 0 ? "<Name><Error>No names were found</Error></Name>" : names) + "</ArrayOfName>");
		}
		if (!request.path_.endsWith("/AcceptedNames")) return null;
		Taxon taxon = byId(taxa, "tropicos", 400000, request.path_.substring("/Name/".length(), request.path_.length() - "/AcceptedNames".length()));
		String accepted = taxon == null || taxon.accepted().isEmpty() ? "<Error>No names were found</Error>"
				: "<AcceptedName>" + tropicosName(taxa.accepted(taxon)).replaceAll("</?Name>", "") + "</AcceptedName>";
		return new Page("<?xml version=\"1.0\"?>\n<ArrayOfSynonym><Synonym>" + accepted + "</Synonym></ArrayOfSynonym>");
	}

	static String tplRow(Taxa taxa, Taxon taxon) {
		String family = "";
		for (Taxon t : taxa.lineage(taxa.accepted(taxon))) {
			if (t.rank().equals("Family")) family = t.name();
		}
		return taxon.idOrLine("tpl", 300000) + ",A," + family + ",," + taxon.genus() + ",," + taxon.epithet() + ",,,\"" + taxon.author() + "\","
				+ (taxon.accepted().isEmpty() ? "Accepted" : "Synonym") + "\n";
	}

	/** The Plant List: the names of a search in CSV, and the record of a synonym that names its accepted name */
	static Page thePlantList(Taxa taxa, HttpRequest request) {
		if (request.path_.equals("/tpl1.1/search") && request.param("csv").equals("true")) {
			StringBuilder csv = new StringBuilder("ID,Major group,Family,Genus hybrid marker,Genus,Species hybrid marker,Species,Infraspecific rank,"
					+ "Infraspecific epithet,Authorship,Taxonomic status in TPL\n");
			String q = request.param("q");
			for (Taxon taxon : taxa.all()) {
				if (taxon.rank().equals("Species") && isPlant(taxa, taxon) && (taxon.name().equalsIgnoreCase(q) || taxon.genus().equals(q))) csv.append(tplRow(taxa, taxon));
			}
			return new Page(csv.toString());
		}
		if (!request.path_.startsWith("/tpl1.1/record/")) return null;
		Taxon taxon = byId(taxa, "tpl", 300000, request.path_.substring("/tpl1.1/record/".length()));
		if (taxon == null) return null;
		Taxon accepted = taxa.accepted(taxon);
		return new Page(FirstSites.html(taxon.name(), "<h1><i>" + taxon.name() + "</i> " + taxon.author() + "</h1>\n"
				+ (accepted == taxon ? "<p>This name is accepted.</p>" : "<p>This name is a synonym of <a href=\"/tpl1.1/record/" + accepted.idOrLine("tpl", 300000)
						+ "\"><i>" + accepted.name() + "</i> " + accepted.author() + "</a></p>")));
	}

	/** The taxon of a site's id: the table's ids first, then the ones made from a line */
	static Taxon byId(Taxa taxa, String site, int base, String id) {
		for (Taxon taxon : taxa.all(site)) {
			if (id.equals(taxon.id(site))) return taxon;
		}
		for (Taxon taxon : taxa.all(site)) {
			if (taxon.idOrLine(site, base).equals(id)) return taxon;
		}
		return null;
	}

	static String colFields(Taxon taxon) {
		return "<id>" + taxon.idOrLine("col", 700000) + "</id><name>" + taxon.name() + "</name><rank>" + taxon.rank() + "</rank><author>" + taxon.author() + "</author>";
	}

	/** Catalogue of Life's web service: a result by name or by id, a synonym with its accepted name, the child taxa */
	static Page catalogueOfLife(Taxa taxa, HttpRequest request) {
		if (!request.path_.equals("/col/webservice")) return null;
		Taxon taxon = request.param("id").isEmpty() ? taxa.get(request.param("name")) : byId(taxa, "col", 700000, request.param("id"));
		if (taxon == null) return new Page("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<results total_number_of_results=\"0\" error_message=\"No names found\"/>\n");
		StringBuilder result = new StringBuilder("<result>" + colFields(taxon));
		if (!taxon.accepted().isEmpty()) {
			result.append("<name_status>synonym</name_status><accepted_name>").append(colFields(taxa.accepted(taxon))).append("</accepted_name>");
		} else {
			result.append("<name_status>accepted name</name_status><url>http://www.catalogueoflife.org/col/details/species/id/").append(taxon.idOrLine("col", 700000))
					.append("</url><classification>");
			List<Taxon> lineage = taxa.lineage(taxon);
			for (int i = lineage.size() - 1; i > 0; i--) result.append("<taxon>").append(colFields(lineage.get(i))).append("</taxon>");
			result.append("</classification><child_taxa>");
			for (Taxon child : taxa.children(taxon)) result.append("<taxon>").append(colFields(child)).append("</taxon>");
			result.append("</child_taxa>");
		}
		return new Page("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<results total_number_of_results=\"1\">" + result + "</result></results>\n");
	}

	/** BioLib: the search's links, and the taxon's page with its subordinate taxa */
	static Page bioLib(Taxa taxa, HttpRequest request) {
		if (request.path_.equals("/en/formsearch/")) {
			Taxon taxon = taxa.get(request.param("string"));
			String link = taxon == null ? "<p>No taxon found</p>" : "<a href=\"/en/taxon/id" + taxa.accepted(taxon).idOrLine("biolib", 600000) + "/\"><em>" + taxon.name()
					+ "</em></a>";
			return new Page(FirstSites.html("BioLib", "<h2>Search results</h2>\n" + link));
		}
		Taxon taxon = request.path_.startsWith("/en/taxon/id") ? byId(taxa, "biolib", 600000, request.path_.substring("/en/taxon/id".length()).replace("/", "")) : null;
		if (taxon == null) return null;
		StringBuilder tree = new StringBuilder();
		List<Taxon> lineage = taxa.lineage(taxon);
		for (int i = lineage.size() - 1; i > 0; i--) {
			tree.append("<li>").append(lineage.get(i).rank().toLowerCase()).append(" <a href=\"/en/taxon/id").append(lineage.get(i).idOrLine("biolib", 600000))
					.append("/\">").append(lineage.get(i).name()).append("</a></li>\n");
		}
		StringBuilder children = new StringBuilder();
		for (Taxon child : taxa.children(taxon)) {
			children.append("<li>").append(child.rank().toLowerCase()).append(" <a href=\"/en/taxon/id").append(child.idOrLine("biolib", 600000)).append("/\">")
					.append(bioLibName(child)).append("</a> ").append(child.author()).append("</li>\n");
		}
		return new Page(FirstSites.html(taxon.name(), "<h1>" + taxon.rank().toLowerCase() + " " + bioLibName(taxon) + " " + taxon.author() + "</h1>\n<h2>Taxonomic tree</h2>\n<ul>\n" + tree + "</ul>\n<h2>Subordinate taxa</h2>\n<ul>\n" + children + "</ul>"));
	}

	/** BioLib's names are in italics from the genus down */
	static String bioLibName(Taxon taxon) {
		return taxon.name().contains(" ") || taxon.rank().equals("Genus") ? "<em>" + taxon.name() + "</em>" : taxon.name();
	}

	static boolean isMarine(Taxa taxa, Taxon taxon) {
		for (String group : new String[] { "Actinopterygii", "Mollusca", "Cnidaria", "Delphinidae", "Chlorophyta" }) {
			if (taxa.descendsFrom(taxa.accepted(taxon), group)) return true;
		}
		return false;
	}

	static String aphiaRecord(Taxa taxa, Taxon taxon) {
		Taxon accepted = taxa.accepted(taxon);
		return "{\"AphiaID\":" + taxon.idOrLine("worms", 500000) + ",\"scientificname\":\"" + taxon.name() + "\",\"authority\":\"" + taxon.author() + "\",\"status\":\""
				+ (accepted == taxon ? "accepted" : "unaccepted") + "\",\"rank\":\"" + taxon.rank() + "\",\"valid_AphiaID\":" + accepted.idOrLine("worms", 500000)
				+ ",\"valid_name\":\"" + accepted.name() + "\",\"valid_authority\":\"" + accepted.author() + "\",\"kingdom\":\""
				+ taxa.lineage(accepted).get(taxa.lineage(accepted).size() - 1).name() + "\"}";
	}

	/** WoRMS's REST service: the records of a name (204 when none), the children of a record */
	static Page worms(Taxa taxa, HttpRequest request) throws Exception {
		StringBuilder json = new StringBuilder();
		// The like and marine_only parameters are not read, so only the exact name is found
		// through the table, whereas WoRMS by default also returns the names that begin with the
		// text asked for.
		if (request.path_.startsWith("/rest/AphiaRecordsByName/")) {
			Taxon taxon = taxa.get(java.net.URLDecoder.decode(request.path_.substring("/rest/AphiaRecordsByName/".length()), "UTF-8"));
			if (taxon != null && isMarine(taxa, taxon)) json.append(aphiaRecord(taxa, taxon));
		} else if (request.path_.startsWith("/rest/AphiaChildrenByAphiaID/")) {
			Taxon taxon = byId(taxa, "worms", 500000, request.path_.substring("/rest/AphiaChildrenByAphiaID/".length()));
			for (Taxon child : taxon == null ? new java.util.ArrayList<Taxon>() : taxa.children(taxon)) {
				json.append(json.length() == 0 ? "" : ",").append(aphiaRecord(taxa, child));
			}
		} else {
			return null;
		}
		return json.length() == 0 ? new Page("").status(204) : new Page("[" + json + "]");
	}

	static String taxId(Taxon taxon) {
		return taxon.idOrLine("ncbi", 800000);
	}

	static String ncbiRecord(Taxon taxon, Taxa taxa) {
		// A record here has only TaxId, ScientificName, Rank and LineageEx, while NCBI's taxonomy
		// records also give ParentTaxId, Lineage, Division and further fields.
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
		// Only the taxonomy database is answered, and any other db gets no page, unlike the
		// E-utilities, which serve many databases.
		if (!request.param("db").equals("taxonomy")) return null;
		if (request.path_.equals("/entrez/eutils/esearch.fcgi")) {
			String term = request.param("term");
			StringBuilder ids = new StringBuilder();
			if (term.endsWith("[Next Level]")) {
				Taxon parent = taxa.get(term.substring(0, term.length() - "[Next Level]".length()));
				for (Taxon child : parent == null ? new java.util.ArrayList<Taxon>() : taxa.children(parent, "ncbi")) ids.append("<Id>").append(taxId(child)).append("</Id>");
			} else if (taxa.get(term) != null) {
				ids.append("<Id>").append(taxId(taxa.accepted(taxa.get(term)))).append("</Id>");
			}
			// The result has only Count and IdList, while the real esearch also gives RetMax,
			// RetStart and the translation of the query.
			return new Page("<?xml version=\"1.0\" ?>\n<eSearchResult><Count>" + (ids.length() / 10) + "</Count><IdList>" + ids + "</IdList></eSearchResult>");
		}
		if (!request.path_.equals("/entrez/eutils/efetch.fcgi")) return null;
		StringBuilder records = new StringBuilder("<?xml version=\"1.0\" ?>\n<TaxaSet>\n");
		for (String id : request.param("id").split(",")) {
			Taxon taxon = byId(taxa, "ncbi", 800000, id);
			if (taxon != null) records.append(ncbiRecord(taxon, taxa));
		}
		return new Page(records + "</TaxaSet>\n");
	}

	static String tsn(Taxon taxon) {
		return taxon.idOrLine("itis", 900000);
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
		Taxon taxon = function.equals("searchByScientificName") ? taxa.get(request.param("srchKey")) : byId(taxa, "itis", 900000, request.param("tsn"));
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
			// Only four ITIS functions are answered, and any other function gets no page, whereas
			// the ITIS service offers many more, such as the common names of a TSN.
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
