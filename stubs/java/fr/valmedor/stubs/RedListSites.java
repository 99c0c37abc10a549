// Stand-in for the real web sites, no part of the program: FishBase (under each of its mirrors),
// www.sealifebase.org, www.iucnredlist.org, www.unep-wcmc-apps.org (CITES),
// cites.application.developpement-durable.gouv.fr, naturalhistory.si.edu, www.mnh.si.edu and inpn.mnhn.fr.
package fr.valmedor.stubs;

import static fr.valmedor.stubs.FirstSites.html;

import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.Map;

import fr.valmedor.stubs.Taxa.Taxon;
import fr.valmedor.stubs.WebSitesStandIn.HttpRequest;
import fr.valmedor.stubs.WebSitesStandIn.Page;
import fr.valmedor.stubs.WebSitesStandIn.Site;

class RedListSites {
	static final String[] fishBaseMirrors_ = { "www.fishbase.org", "www.fishbase.us", "www.fishbase.de", "fishbase.mnhn.fr", "www.fishbase.se",
			"fishbase.tw", "fishbase.org.cn", "www.fishbase.gr" };
	static final String[][] iucnCategories_ = { { "EX", "Extinct" }, { "EW", "Extinct in the Wild" }, { "CR", "Critically Endangered" },
			{ "EN", "Endangered" }, { "VU", "Vulnerable" }, { "NT", "Near Threatened" }, { "LC", "Least Concern" }, { "DD", "Data Deficient" } };

	static void register(Map<String, Site> sites, final Taxa taxa) {
		for (String mirror : fishBaseMirrors_) {
			WebSitesStandIn.add(sites, mirror, request -> fishBase(taxa, request));
		}
		// A species search answered by a page that sends on to the species, then the list of its names
		WebSitesStandIn.add(sites, "www.sealifebase.org", request -> {
			if (request.path_.equals("/Nomenclature/ScientificNameSearchList.php")) {
				Taxon taxon = taxa.get(request.param("crit1_value") + " " + request.param("crit2_value"));
				if (taxon == null || taxa.accepted(taxon).id("sealifebase") == null) {
					return new Page(html("SeaLifeBase", "<p>SeaLifeBase currently does not have information on the species</p>"), "Cp1252");
				}
				Taxon accepted = taxa.accepted(taxon);
				return new Page(html("SeaLifeBase", "<p>Please wait. Searching...<meta HTTP-EQUIV='refresh' content=0;url='../Summary/speciesSummary.php?ID="
						+ accepted.id("sealifebase") + "&genusname=" + accepted.genus() + "&speciesname=" + accepted.epithet() + "'></p>"), "Cp1252");
			}
			if (!request.path_.equals("/Nomenclature/SynonymsList.php")) return null;
			for (Taxon taxon : taxa.withId("sealifebase")) {
				if (!taxon.id("sealifebase").equals(request.param("ID"))) continue;
				StringBuilder rows = new StringBuilder(sealifebaseRow(taxon, true));
				for (Taxon synonym : taxa.synonyms(taxon)) rows.append(sealifebaseRow(synonym, false));
				return new Page(html("Synonyms of " + taxon.name(), "<table cellpadding= 0 cellspacing= 0 border=0>\n" + rows + "</table>"), "Cp1252");
			}
			return null;
		});
		WebSitesStandIn.add(sites, "www.iucnredlist.org", request -> iucn(taxa, request));
		// CITES: a species page; the search of a genus or a family, then its page
		WebSitesStandIn.add(sites, "www.unep-wcmc-apps.org", request -> {
			String prefix = "/isdb/CITES/Taxonomy/";
			if (request.path_.equals(prefix + "tax-species-result.cfm")) {
				Taxon taxon = taxa.get(request.param("Genus") + " " + request.param("Species"));
				if (taxon == null || taxon.get("cites").isEmpty()) return new Page(html("CITES", "<p>No taxon found</p>"));
				String[] cites = taxon.get("cites").split(" ");
				return new Page("<html><head><title>" + taxon.name() + "</title></head><body>\n<p>"
						+ (taxa.descendsFrom(taxon, "Animalia") ? "ANIMALIA" : "PLANTAE") + "</p>\n<table><tr><td>Taxon : <i>" + taxon.name() + "</i> "
						+ taxon.author() + "</td></tr></table>\n<table border=\"1\"><TR><TD width=\"80\" align=\"center\">" + cites[0] + "</TD><TD>" + taxon.name()
						+ "</TD><TD width=\"80\" align=\"center\">" + cites[1] + "</TD></TR></table>\n</body></html>");
			}
			for (String level : new String[] { "genus", "family" }) {
				String attribute = level.equals("genus") ? "Genus" : "Family";
				if (request.path_.equals(prefix + "tax-" + level + "-search2.cfm")) {
					Taxon taxon = taxa.get(request.param(level.equals("genus") ? "GName" : "FamName"));
					if (taxon == null || taxon.id("cites") == null) return new Page(html("CITES", "<p>No taxon found</p>"));
					return new Page(html("CITES", "<form action=\"tax-" + level + "-result.cfm\" method=\"get\"><INPUT type=\"hidden\" name=\"" + attribute
							+ "\" value=\"" + taxon.id("cites") + "\"><INPUT type=\"hidden\" name=\"source\" value=\""
							+ (taxa.descendsFrom(taxon, "Animalia") ? "animals" : "plants") + "\"><input type=\"submit\" value=\"" + taxon.name() + "\"></form>"));
				}
				if (request.path_.equals(prefix + "tax-" + level + "-result.cfm")) {
					for (Taxon taxon : taxa.withId("cites")) {
						if (!taxon.id("cites").equals(request.param(attribute))) continue;
						StringBuilder list = new StringBuilder("<ul>\n");
						for (Taxon species : AnimalSites.species(taxa, taxon)) {
							if (species.get("cites").isEmpty()) continue;
							list.append("<li><a href=\"tax-species-result.cfm?Genus=").append(species.genus()).append("&Species=").append(species.epithet())
									.append("\">").append(species.name()).append("</a></li>\n");
						}
						return new Page(html(taxon.name(), list + "</ul>"));
					}
				}
			}
			return null;
		});
		WebSitesStandIn.add(sites, "cites.application.developpement-durable.gouv.fr", request -> {
			if (!request.path_.equals("/listertaxon.do")) return null;
			Taxon taxon = taxa.get(request.param("labelRechercheTaxon"));
			String row = taxon == null || taxon.id("citesfr") == null ? ""
					: "<tr><td><a href=\"viewtaxon.do?id=" + taxon.id("citesfr") + "\" title=\"Fiche taxon\"><span style=\"font-weight:bold;\">" + taxon.name()
							+ "</span></a> " + taxon.author() + "</td></tr>\n";
			return new Page(html("CITES", "<table><tbody>\n" + row + "</tbody></table>"));
		});
		// North American Mammals: the species search, and the lists of orders, families and genera
		WebSitesStandIn.add(sites, "naturalhistory.si.edu", request -> {
			if (!request.path_.equals("/mna/image_menu.cfm")) return null;
			Taxon taxon = taxa.get(request.param("txtSearch"));
			if (taxon == null || taxon.id("nam") == null) return new Page(html("NAM", "<p>No Results Available</p>"));
			return new Page(html("NAM", "<p><a href=\"image_info.cfm?species_id=" + taxon.id("nam") + "\"><i>" + taxon.name() + "</i></a></p>"));
		});
		WebSitesStandIn.add(sites, "www.mnh.si.edu", request -> {
			if (!request.path_.equals("/mna/search_name.cfm")) return null;
			StringBuilder page = new StringBuilder("<h1>North American Mammals: Search - Species Name</h1>\n");
			for (String[] select : new String[][] { { "selOrder", "Order" }, { "selFamily", "Family" }, { "selGenus", "Genus" } }) {
				page.append("<select name=\"").append(select[0]).append("\">\n<option value=\"0\"></option>\n");
				for (Taxon taxon : taxa.withId("nam")) {
					if (taxon.rank().equals(select[1])) page.append("<option value=\"").append(taxon.id("nam")).append("\">").append(taxon.name()).append("</option>\n");
				}
				page.append("</select>\n");
			}
			return new Page(html("NAM", page.toString()));
		});
		// INPN: a hit sends on to the page of the taxon; a synonym gets the list of the accepted taxa with their synonyms
		WebSitesStandIn.add(sites, "inpn.mnhn.fr", request -> {
			if (request.path_.startsWith("/espece/listeEspeces/")) {
				String name = URLDecoder.decode(request.path_.substring("/espece/listeEspeces/".length()).replace("/", ""), "UTF-8");
				Taxon taxon = taxa.accepted(taxa.get(name));
				if (taxon == null || taxon.id("inpn") == null) return new Page(html("INPN", "<p>Pas de résultat pour " + name + "</p>"));
				if (!taxon.name().equalsIgnoreCase(name)) {
					StringBuilder synonyms = new StringBuilder();
					for (Taxon synonym : taxa.synonyms(taxon)) synonyms.append("<i>").append(synonym.name()).append("</i>  ").append(synonym.author()).append("<br/>\n");
					return new Page(html("INPN", "<p>R&eacute;ponses correspondant &agrave; " + name + "</p>\n<table>\n<tr><th class=\"exp\">Nom vernaculaire</th></tr>\n"
							+ "<tr><td class=\"exp\"><i>" + taxon.name() + "</i> " + taxon.author() + "</td><td align=\"left\">\n" + synonyms
							+ "</td><td><a href=\"/espece/cd_nom/" + taxon.id("inpn") + "\"\n>Fiche</a></td></tr>\n</table>"));
				}
				return new Page("").status(302).header("Location", "https://inpn.mnhn.fr/espece/cd_nom/" + taxon.id("inpn"));
			}
			for (Taxon taxon : taxa.withId("inpn")) {
				if (request.path_.equals("/espece/cd_nom/" + taxon.id("inpn"))) {
					return new Page("<html><head><meta property=\"og:title\" content=\"<i>" + taxon.name() + "</i> " + taxon.author() + " - INPN\" />\n"
							+ "<link rel=\"canonical\" href=\"https://inpn.mnhn.fr/espece/cd_nom/" + taxon.id("inpn") + "\" />\n</head><body><h1>" + taxon.name()
							+ "</h1></body></html>");
				}
			}
			return null;
		});
	}

	static String sealifebaseRow(Taxon taxon, boolean valid) {
		return "<tr class=\"t\"><td class=\"n\"><i>" + taxon.name() + "</i></td><td>" + taxon.author() + "</td><td >synonym</td><td >" + (valid ? "Yes" : "No")
				+ "</td></tr>\n";
	}

	/** A search that sends to the species, the list of a genus, a family's species list, the families, an order */
	static Page fishBase(Taxa taxa, HttpRequest request) {
		final String latin1 = "ISO-8859-1";
		if (request.path_.equals("/Nomenclature/ScientificNameSearchList.php")) {
			if (request.param("crit2_value").isEmpty()) {
				Taxon genus = taxa.get(request.param("crit1_value"));
				if (genus == null || !genus.rank().equals("Genus") || !taxa.descendsFrom(genus, "Chordata") || !genus.group().equals("FISH")) {
					return new Page(html("FishBase", "<p>Please wait. Searching...<meta HTTP-EQUIV='refresh' content=0;url='../NoRecord.php'></p>"));
				}
				StringBuilder rows = new StringBuilder("<table class=\"commonTable\">\n<tr><th>Scientific name</th><th>Author</th><th>Valid name</th><th>Family</th></tr>\n");
				for (Taxon species : AnimalSites.species(taxa, genus)) {
					rows.append("<tr><td class=\"n\">").append(species.name()).append("</td><td class=\"a\">").append(species.author()).append("</td><td class=\"v\">")
							.append(species.name()).append("</td><td class=\"f\">").append(genus.parent()).append("</td></tr>\n");
				}
				return new Page(html("FishBase", rows + "</table>"));
			}
			Taxon taxon = taxa.get(request.param("crit1_value") + " " + request.param("crit2_value"));
			if (taxon == null || taxa.accepted(taxon).id("fishbase") == null) {
				return new Page(html("FishBase", "<p>Please wait. Searching...<meta HTTP-EQUIV='refresh' content=0;url='../NoRecord.php'></p>"));
			}
			Taxon accepted = taxa.accepted(taxon);
			return new Page(html("FishBase", "<p>Please wait. Searching...<meta HTTP-EQUIV='refresh' content=0;url='../Summary/SpeciesSummary.php?ID="
					+ accepted.id("fishbase") + "&genusname=" + accepted.genus() + "&speciesname=" + accepted.epithet() + "'></p>"));
		}
		if (request.path_.equals("/Summary/speciesSummary.php")) {
			for (Taxon taxon : taxa.withId("fishbase")) {
				if (taxon.id("fishbase").equals(request.param("ID")) && taxon.rank().equals("Species")) {
					return new Page(html(taxon.name(), "<div id=\"ss-sciname\"><h1><span class=\"sciname\"><i>" + taxon.name()
							+ "</i></span> <span class='sheader6'><a href='x'>" + taxon.author() + "</a></span></h1></div>"));
				}
			}
			return null;
		}
		if (request.path_.equals("/search.php")) {
			StringBuilder options = new StringBuilder("<b>Information by Family</b>\n<select name=\"famcode\">\n");
			for (Taxon family : taxa.withId("fishbase")) {
				if (family.rank().equals("Family")) options.append("<OPTION value=").append(family.id("fishbase")).append(">").append(family.name()).append("\n");
			}
			return new Page(html("FishBase search", options + "<OPTION value=0>All families</select><span class=\"x\">"), latin1);
		}
		if (request.path_.equals("/Nomenclature/NominalSpeciesList.php")) {
			Taxon family = taxa.get(request.param("family"));
			StringBuilder rows = new StringBuilder("<table>\n");
			if (family != null) {
				for (Taxon species : AnimalSites.species(taxa, family)) {
					rows.append("<tr class=\"r\"><td><i>").append(species.name()).append("</i> ").append(species.author()).append("</td><td><i>")
							.append(species.name()).append("</td></tr>\n");
				}
			}
			return new Page(html("Nominal species", rows + "</table>"), latin1);
		}
		if (request.path_.equals("/Summary/OrdersSummary.php")) {
			Taxon order = taxa.get(request.param("order"));
			if (order == null || !order.rank().equals("Order") || !order.group().equals("FISH")) {
				return new Page(html("FishBase", "<p>Error Occurred While Processing Request</p>"));
			}
			StringBuilder families = new StringBuilder();
			for (Taxon family : taxa.children(order)) {
				families.append("<a href=\"FamilySummary.php?ID=").append(family.id("fishbase")).append("\">").append(family.name()).append("</a><br>");
			}
			return new Page(html(order.name(), "<h1>Order Summary for " + order.name() + "</h1>\n<table><tr valign=\"top\"><td>" + families + "</td></tr></table>"));
		}
		return null;
	}

	/**
	 * The search keeps its text in the session cookie (a redirect for one kind of name, a page for the list), the
	 * results (the species of a higher taxon) come from the session, then the taxon's details.
	 */
	static Page iucn(Taxa taxa, HttpRequest request) throws Exception {
		if (request.path_.equals("/search/external")) {
			String cookie = "iucnsearch=" + URLEncoder.encode(request.param("text"), "UTF-8");
			boolean list = request.param("species").equals("true") && request.param("subspecies").equals("true");
			Page page = new Page(html("Red List", "<p>Searching " + request.param("text") + "</p>")).header("Set-Cookie", cookie + "; Path=/");
			return list ? page : page.status(302).header("Location", "http://www.iucnredlist.org/apps/redlist/search");
		}
		if (request.path_.equals("/apps/redlist/search")) {
			String cookie = request.header("Cookie") == null ? "" : request.header("Cookie");
			// Only a Cookie header that begins with iucnsearch= is read. A client may send other
			// cookies ahead of it in the same header, as the cookie standard allows, and a real
			// server would still find the value; here the search text is then empty.
			String text = cookie.startsWith("iucnsearch=") ? URLDecoder.decode(cookie.substring("iucnsearch=".length()).split(";")[0], "UTF-8") : "";
			StringBuilder results = new StringBuilder();
			int count = 0;
			for (Taxon taxon : taxa.all()) {
				Taxon accepted = taxa.accepted(taxon);
				if (accepted.get("iucn").isEmpty() || !(taxon.name().equalsIgnoreCase(text) || taxon == accepted && taxa.descendsFrom(accepted, text))) continue;
				count++;
				results.append("<li><a href=\"/details/").append(accepted.id("iucn")).append("/0\"><span class=\"sciname\">").append(accepted.name())
						.append("</span></a> <a href=\"/apps/redlist/details/").append(accepted.id("iucn")).append("/0\" class=\"title\"><span class=\"sciname\">")
						.append(accepted.name()).append("</span></a></li>\n");
			}
			return new Page(html("Red List", count == 0 ? "<p>No entries found</p>" : "<p><strong>1</strong> of <strong>" + count + "</strong></p>\n<ul>\n" + results + "</ul>"));
		}
		if (!request.path_.startsWith("/apps/redlist/details/")) return null;
		for (Taxon taxon : taxa.withId("iucn")) {
			if (!request.path_.equals("/apps/redlist/details/" + taxon.id("iucn"))) continue;
			String[] iucn = taxon.get("iucn").split(" ");
			String category = iucn[0];
			for (String[] names : iucnCategories_) {
				if (names[0].equals(iucn[0])) category = names[1];
			}
			StringBuilder synonyms = new StringBuilder();
			for (Taxon synonym : taxa.synonyms(taxon)) {
				synonyms.append("<div><span class=\"sciname\">").append(synonym.name()).append("</span><span class=\"authority\"> ").append(synonym.author())
						.append("</span></div>");
			}
			return new Page(html(taxon.name(), "<h1><span class=\"sciname\">" + taxon.name() + "</span></h1>\n<table>\n<tr><td>Scientific Name:</td><td class=\"sciname\">"
					+ taxon.name() + "</td></tr>\n<tr><td>Species Authority:</td><td>" + taxon.author() + "</td></tr>\n<tr><td><strong>Synonym(s):</strong></td><td>"
					+ synonyms + "</td></tr>\n<tr><td>Red List Category &amp; Criteria:</td><td>\n" + category + "\n\n\n" + taxon.get("iucn").substring(iucn[0].length()).trim()
					+ "\n\n</td><td><a href=\"/static/categories_criteria\">criteria</a></td></tr>\n</table>"));
		}
		return null;
	}
}
