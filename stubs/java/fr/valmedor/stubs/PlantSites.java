// Stand-in for the real web sites, no part of the program: www.algaebase.org, www.tela-botanica.org,
// npgsweb.ars-grin.gov (GRIN-Global), apps.kew.org, the APWebsite pages of www.picosearch.com, www.mobot.org
// and www.rbgkew.org.uk, delta-intkey.com and www.mycobank.org.
package fr.valmedor.stubs;

import static fr.valmedor.stubs.FirstSites.html;

import java.util.List;
import java.util.Map;

import fr.valmedor.stubs.Taxa.Taxon;
import fr.valmedor.stubs.WebSitesStandIn.HttpRequest;
import fr.valmedor.stubs.WebSitesStandIn.Page;
import fr.valmedor.stubs.WebSitesStandIn.Site;

class PlantSites {
	static final String viewState_ = "dDwtMTI3OTMzNDM4NDs7Pg==";
	static final String latin1 = "ISO-8859-1";

	static void register(Map<String, Site> sites, final Taxa taxa) {
		WebSitesStandIn.add(sites, "www.algaebase.org", request -> algaeBase(taxa, request));
		WebSitesStandIn.add(sites, "www.tela-botanica.org", request -> tela(taxa, request));
		WebSitesStandIn.add(sites, "npgsweb.ars-grin.gov", request -> grin(taxa, request));
		// Kew: a page for a species, the list of the names under a genus (the genus first) or a family, the accepted ones in bold
		WebSitesStandIn.add(sites, "apps.kew.org", request -> {
			if (request.path_.equals("/wcsp/namedetail.do")) {
				for (Taxon taxon : taxa.withId("kew")) {
					if (taxon.id("kew").equals(request.param("name_id"))) return kewDetail(taxa, taxon);
				}
				return null;
			}
			if (!request.path_.equals("/wcsp/qsearch.do")) return null;
			Taxon taxon = taxa.get(request.param("plantName"));
			if (taxon == null || taxon.id("kew") == null) {
				return new Page(html("Kew", "<p>Your search returned no results, please refine your search criteria</p>"), latin1);
			}
			if (taxon.rank().equals("Species")) return kewDetail(taxa, taxon);
			StringBuilder list = new StringBuilder("<div><p>Click on any name to see a detailed overview</p>\n");
			for (Taxon t : taxa.all()) {
				if (t.id("kew") == null || !(t == taxon ? taxon.rank().equals("Genus") : taxa.descendsFrom(taxa.accepted(t), taxon.name()))) continue;
				String entry = "<p><a href=\"/wcsp/namedetail.do?name_id=" + t.id("kew") + "\" class=\"onwardnav\">" + kewName(t) + "</a></p>";
				list.append(t.accepted().isEmpty() ? "<b>" + entry + "\n</b>" : entry).append("\n");
			}
			return new Page(html("Kew", list + "</div>"), latin1);
		});
		// APWebsite: the search engine's answer (the other orders' pages, which compare their taxa with those of every order, then the
		// taxon's order's page), the orders' pages, the genera of the families, Kew's genera lists
		WebSitesStandIn.add(sites, "www.picosearch.com", request -> {
			if (!request.path_.equals("/cgi-bin/ts.pl")) return null;
			Taxon taxon = taxa.get(request.param("query"));
			Taxon order = taxon == null ? null : apwebOrder(taxa, taxon);
			StringBuilder items = new StringBuilder();
			for (Taxon other : order == null ? List.<Taxon>of() : taxa.withId("apweb")) {
				String item = "<li><a  href=\"http://www.mobot.org/MOBOT/research/APweb/orders/" + other.name().toLowerCase() + "web.htm\">" + other.name() + "</a><br>\n";
				items.insert(other == order ? items.length() : 0, item);
			}
			return new Page(html("Search results", "<ul>\n" + items + "</ul>"));
		});
		WebSitesStandIn.add(sites, "www.mobot.org", request -> {
			for (Taxon order : taxa.withId("apweb")) {
				if (request.path_.equals("/MOBOT/research/APweb/orders/" + order.name().toLowerCase() + "web.htm")) {
					StringBuilder page = new StringBuilder("<h1><a name=" + order.name() + ">" + order.name() + "</a></h1>\n");
					for (Taxon family : taxa.children(order)) {
						page.append("<h2><a name=").append(family.name()).append(">").append(family.name()).append("</a></h2>\n");
					}
					page.append("<p>Compared with:");
					for (Taxon other : taxa.withId("apweb")) {
						page.append(" ").append(other.name());
						for (Taxon family : taxa.children(other)) page.append(" ").append(family.name());
					}
					page.append("</p>\n");
					return new Page(html(order.name(), page.toString()));
				}
			}
			for (Taxon family : taxa.all()) {
				if (family.rank().equals("Family") && apwebOrder(taxa, family) != null
						&& request.path_.equals("/mobot/research/apweb/genera/" + family.name().toLowerCase() + "gen.html")) {
					StringBuilder page = new StringBuilder("<p>List of Genera in " + family.name() + "</p>\n");
					for (Taxon genus : taxa.children(family)) {
						page.append("<B>").append(genus.name()).append("</B> ").append(genus.author()).append(" - ").append(AnimalSites.species(taxa, genus).size())
								.append(" species<BR>\n");
					}
					return new Page(html(family.name(), page.toString()));
				}
			}
			return request.path_.startsWith("/mobot/research/apweb/") ? new Page(html("Not found", "<p>Not found</p>")).status(404) : null;
		});
		// DELTA: one page a family (its first eight letters), with the other families of its order, one paragraph each, and its genera
		WebSitesStandIn.add(sites, "delta-intkey.com", request -> {
			for (Taxon family : taxa.withId("delta")) {
				if (!request.path_.equals("/angio/www/" + family.id("delta") + ".htm")) continue;
				StringBuilder genera = new StringBuilder();
				for (Taxon genus : taxa.children(family)) genera.append("<I>").append(genus.name()).append("</I>, ");
				StringBuilder related = new StringBuilder();
				for (Taxon other : taxa.withId("delta")) {
					if (other != family && other.parent().equals(family.parent())) related.append("<p>~ <I>").append(other.name()).append("</I>\n");
				}
				return new Page(html(family.name(), "<p class='author'><h3>" + family.name() + " " + family.author() + "</h3>\n" + related
						+ (related.length() > 0 ? "<p>\n" : "") + "<span class='x'></span>\n"
						+ "<p>Species about " + AnimalSites.species(taxa, family).size() + ". Genera: " + genera + "<p>Habit herbs."), "Cp1252");
			}
			return null;
		});
		// MycoBank: a record by name or by number, with the number of its current name
		WebSitesStandIn.add(sites, "www.mycobank.org", request -> {
			if (!request.path_.equals("/Biolomics.aspx")) return null;
			Taxon taxon = taxa.get(request.param("Name"));
			for (Taxon t : taxa.withId("mycobank")) {
				if (t.id("mycobank").equals(request.param("MycoBankNr_"))) taxon = t;
			}
			if (taxon == null || taxon.id("mycobank") == null) return new Page(html("MycoBank", "<p>No record corresponding to your conditions</p>"));
			Taxon current = taxa.accepted(taxon);
			return new Page("<html><head><title>" + taxon.name() + "</title></head><body><table>\n" + mycoBankField("MycoBank #:", taxon.id("mycobank"))
					+ mycoBankField("Authors:", taxon.author())
					+ mycoBankField("Current name:", "<a title='" + current.name() + " [MB#" + current.id("mycobank") + "]' href='x'>" + current.name() + "</a>")
					+ "</table></body></html>");
		});
	}

	static String mycoBankField(String label, String value) {
		return "<tr><td><span class='titleLabel PaddingL1'>" + label + "</span></td><td class=\"RightColCSS\">" + value
				+ "</td><td class=\"AnotationColCSS\"></td></tr>\n";
	}

	static Taxon apwebOrder(Taxa taxa, Taxon taxon) {
		for (Taxon t : taxa.lineage(taxon)) {
			if (t.id("apweb") != null) return t;
		}
		return null;
	}

	static String kewName(Taxon taxon) {
		String name = taxon.name().contains(" ") ? "<i>" + taxon.genus() + "</i> <i>" + taxon.epithet() + "</i>"
				: taxon.rank().equals("Genus") ? "<i>" + taxon.name() + "</i>" : taxon.name();
		return name + " " + taxon.author() + (taxon.get("year").isEmpty() ? "" : " (" + taxon.get("year") + ")");
	}

	static Page kewDetail(Taxa taxa, Taxon taxon) {
		Taxon accepted = taxa.accepted(taxon);
		return new Page(html(taxon.name(), "<h2 class=\"plantname\">" + kewName(taxon) + "</h2>\n" + (accepted == taxon ? "<p>This name is accepted</p>"
				: "<table><tr><th>Accepted Name:</th><td><a href=\"namedetail.do?name_id=" + accepted.id("kew") + "\" class=\"acceptednav\"><b>" + kewName(accepted)
						+ "</b></a></td></tr></table>")), latin1);
	}

	/** The algae's searches, their species' and genera's pages, and the taxonomy pages that the taxobox is made from */
	static Page algaeBase(Taxa taxa, HttpRequest request) {
		String sorry = "<p>Sorry, no records were found with your search parameters</p>";
		if (request.path_.equals("/browse/taxonomy/")) {
			Taxon taxon = taxa.get(request.param("gettaxon"));
			for (Taxon t : taxa.withId("algaebase")) {
				if (t.id("algaebase").equals(request.param("id"))) taxon = t;
			}
			if (taxon == null || taxon.id("algaebase") == null || !taxa.descendsFrom(taxon, "Chlorophyta")) {
				return new Page(html("AlgaeBase", "<p>You can browse though the hierarchy</p>"));
			}
			return new Page(html(taxon.name(), algaeTaxonomy(taxa, taxon)));
		}
		if (request.path_.equals("/search/species/") || request.path_.equals("/search/species/detail/")) {
			Taxon taxon = taxa.get(request.param("name"));
			for (Taxon t : taxa.withId("algaebase")) {
				if (t.id("algaebase").equals(request.param("species_id"))) taxon = t;
			}
			if (taxon == null || taxon.id("algaebase") == null || !taxon.rank().equals("Species")) return new Page(html("AlgaeBase", sorry));
			Taxon accepted = taxa.accepted(taxon);
			Taxon genus = taxa.get(accepted.genus());
			return new Page(html(taxon.name(), "<p><b>Publication details</b><br><i>" + taxon.name() + "</i> " + taxon.author() + ": 100</p>\n"
					+ (accepted != taxon ? "<p><b>Status of name</b>: synonym of <a href=\"?species_id=" + accepted.id("algaebase") + "\"><i>" + accepted.name()
							+ "</i></a></p>\n" : "<p><b>Status of name</b>: accepted</p>\n")
					+ "<ul><li><a href=\"/browse/taxonomy/?id=" + genus.id("algaebase") + "\">Taxonomy</a></li>\n<li><a href=\"/search/species/refs/?species_id="
					+ taxon.id("algaebase") + "\">References</a></li></ul>"));
		}
		if (request.path_.equals("/search/genus/") || request.path_.equals("/search/genus/detail/")) {
			Taxon genus = taxa.get(request.param("genus"));
			for (Taxon t : taxa.withId("algaebase")) {
				if (t.id("algaebase").equals(request.param("genus_id"))) genus = t;
			}
			if (genus == null || genus.id("algaebase") == null || !genus.rank().equals("Genus")) return new Page(html("AlgaeBase", sorry));
			StringBuilder species = new StringBuilder();
			for (Taxon s : AnimalSites.species(taxa, genus)) {
				species.append("<p><a href=\"/search/species/detail/?species_id=").append(s.id("algaebase")).append("\">").append(s.name()).append(" ")
						.append(s.author()).append("</a> <b>C</b></p>\n");
			}
			Taxon accepted = taxa.accepted(genus);
			return new Page(html(genus.name(), "<h1><em>" + genus.name() + "</em> " + genus.author() + ": 12</h1>\n<p>http://www.algaebase.org/search/genus/detail/?genus_id="
					+ genus.id("algaebase") + "</p>\n" + (accepted == genus ? "" : "<p><b>Taxonomic status: synonym of:</b> <a href=\"/search/genus/detail/?genus_id="
							+ accepted.id("algaebase") + "\"><em>" + accepted.name() + "</em></a></p>\n") + "<ul><li><a href=\"/browse/taxonomy/?id=" + genus.id("algaebase") + "\">Taxonomy</a></li></ul>\n" + species));
		}
		return null;
	}

	/** The rank and name, the classification from the empire down (every other row's cells without their class), and the subordinate taxa */
	static String algaeTaxonomy(Taxa taxa, Taxon taxon) {
		StringBuilder page = new StringBuilder("<h3>" + taxon.rank() + ": <i>" + taxon.name() + "</i></h3>\n<a href=\"/submit/feedback/?typeis=taxonomydetail&return=x&id="
				+ taxon.id("algaebase") + "\">feedback</a>\n<table border=\"0\" cellspacing=\"0\" cellpadding=\"0\" class=\"taxonTable\">\n");
		List<Taxon> lineage = taxa.lineage(taxon);
		for (int i = lineage.size() - 1; i >= 0; i--) {
			Taxon t = lineage.get(i);
			String td = i % 2 == 0 ? "<td valign=\"top\">" : "<td valign=\"top\" class=\"bod\">";
			page.append("<tr>").append(td).append(t.rank()).append("</td>").append(td).append("<a href=\"/browse/taxonomy/detail/?taxonid=")
					.append(t.id("algaebase") == null ? "" : t.id("algaebase")).append("\">").append(t.name()).append("</a></td>").append(td)
					.append(t.author()).append("</td></tr>\n");
		}
		page.append("</table>\n<table><tr><td><h3>Subordinate taxa</h3></td></tr>\n<tr><td>Rank</td><td>Name</td><td>Authority</td><td>Count</td></tr>\n");
		for (Taxon child : taxa.children(taxon)) {
			page.append("<tr><td>").append(child.rank()).append("</td><td>").append(child.name()).append("</td><td>").append(child.author()).append("</td><td>")
					.append(Math.max(1, AnimalSites.species(taxa, child).size())).append("</td></tr>\n");
		}
		return page + "</table>";
	}

	/** Tela Botanica: the Antilles search, the name completion and the names' pages, the genera and families search */
	static Page tela(Taxa taxa, HttpRequest request) {
		if (request.path_.equals("/site:6")) {
			Taxon taxon = taxa.get(request.param("radical"));
			String anchor = taxon == null || taxon.id("telaantilles") == null ? "" : "<a style=\"color:black\" href=\"papyrus.php?numnom=" + taxon.id("telaantilles")
					+ "\"><em>" + taxon.name() + "</em> " + taxon.author() + "</a>";
			return new Page(html("eFlore Antilles", "<p>Résultats : " + anchor + "</p>"), latin1);
		}
		for (String[] base : new String[][] { { "25", "telametro", "BDNFF/4.02" }, { "29", "telareunion", "BDNFM/2006.01" } }) {
			if (request.path_.startsWith("/client/eflore_chatin/services/completion_nom_latin/" + base[0] + "/")) {
				String name = request.path_.substring(request.path_.lastIndexOf('/') + 1).replace("%20", " ");
				StringBuilder names = new StringBuilder(), ids = new StringBuilder();
				for (Taxon taxon : taxa.withId(base[1])) {
					if (!taxon.name().toLowerCase().startsWith(name.toLowerCase())) continue;
					names.append(names.length() == 0 ? "" : ",").append('"').append(taxon.name()).append('"');
					ids.append(ids.length() == 0 ? "" : ",").append('"').append(taxon.id(base[1])).append('"');
				}
				return new Page("completion(\"" + name + "\", new Array(" + names + "), new Array(" + ids + "));", latin1);
			}
			for (Taxon taxon : taxa.withId(base[1])) {
				if (!request.path_.equals("/eflore/" + base[2] + "/nn/" + taxon.id(base[1]))) continue;
				String title = taxon.name() + " " + taxon.author() + " - " + taxon.parent();
				return new Page(base[0].equals("25") ? html(taxon.name(), "<h1><span class=\"nomenclature\">" + title + "</span><span class=\"famille nomenclature\">"
						+ taxon.parent() + "</span></h1>") : "<html><head><title>" + title + "</title></head><body></body></html>", latin1);
			}
			if (request.path_.equals(base[0].equals("25") ? "/page:bdnff" : "/page:bdnfm")) {
				Taxon taxon = taxa.get(request.param("eflore_nom"));
				String item = taxon == null || taxon.id(base[1]) == null || taxon.name().contains(" ") ? ""
						: "<li><a href=\"http://www.tela-botanica.org/eflore/" + base[2] + "/nn/" + taxon.id(base[1]) + "\"><span class=\""
								+ (taxon.rank().equals("Genus") ? "nl_g" : "nl_supra_generique") + "\">" + taxon.name() + "</span> <span class=\"nl_auteur\">"
								+ taxon.author() + "</span></a></li>";
				return new Page(html("eFlore", "<ul>" + item + "</ul>"), latin1);
			}
		}
		return null;
	}

	/** The ASP.NET search form, its postback sent on to the accepted taxon's page, and the pages */
	static Page grin(Taxa taxa, HttpRequest request) {
		String form = "/gringlobal/taxon/taxonomysimple.aspx";
		if (request.path_.equals(form) && request.method_.equals("GET")) {
			return new Page(html("GRIN Taxonomy", "<form method=\"post\" action=\"taxonomysimple.aspx\">\n<input type=\"hidden\" name=\"__VIEWSTATE\" id=\"__VIEWSTATE\" value=\""
					+ viewState_ + "\" />\n<input type=\"hidden\" name=\"__EVENTVALIDATION\" id=\"__EVENTVALIDATION\" value=\"ev42\" />\n</form>"));
		}
		if (request.path_.equals(form)) {
			// Only __VIEWSTATE is checked here. __EVENTVALIDATION, which ASP.NET also checks on a
			// postback from a page that sends it, is ignored, so any value or none gets through.
			if (!viewState_.equals(request.param("__VIEWSTATE"))) return new Page(html("GRIN", "<p>The state information is invalid for this page</p>")).status(500);
			Taxon taxon = taxa.accepted(taxa.get(request.param("ctl00$cphBody$txtSearch")));
			if (taxon == null || taxon.id("grin") == null) return new Page(html("GRIN Taxonomy", "<p>No taxa found</p>"));
			String page = taxon.rank().equals("Genus") ? "taxonomygenus" : taxon.rank().equals("Family") ? "taxonomyfamily" : "taxonomydetail";
			return new Page("").status(302).header("Location", page + ".aspx?id=" + taxon.id("grin"));
		}
		for (String[] page : new String[][] { { "Genus", "taxonomygenus", "Synonyms (=), probable synonyms (=~), and possible synonysm (~) for genus:", "Species in genus:",
				"taxonomydetail" }, { "Family", "taxonomyfamily", "Synonyms for family:", "Genera in family:", "taxonomygenus" } }) {
			for (Taxon taxon : taxa.withId("grin")) {
				if (!taxon.rank().equals(page[0]) || !request.path_.equals("/gringlobal/taxon/" + page[1] + ".aspx") || !taxon.id("grin").equals(request.param("id"))) {
					continue;
				}
				StringBuilder synonyms = new StringBuilder(), children = new StringBuilder();
				for (Taxon synonym : taxa.synonyms(taxon)) {
					synonyms.append("<li><a href='").append(page[1]).append(".aspx?id=").append(synonym.id("grin")).append("'><i>").append(synonym.name())
							.append("</i></a> ").append(synonym.author()).append("</li>\n");
				}
				for (Taxon child : taxa.children(taxon)) {
					children.append("<li><a href='").append(page[4]).append(".aspx?id=").append(child.id("grin")).append("'><i>").append(child.name())
							.append("</i></a> ").append(child.author()).append("</li>\n");
				}
				return new Page("<html><head><link rel=\"canonical\" href=\"https://npgsweb.ars-grin.gov/gringlobal/taxon/" + page[1] + ".aspx?id=" + taxon.id("grin")
						+ "\" /></head><body>\n<h1 style=\"font-size: 150%\">" + page[0] + " <i>" + taxon.name() + "</i> " + taxon.author() + "</h1>\n<div><h1>" + page[2]
						+ "</h1><ul>\n" + synonyms + "</ul></div>\n<div><h1>" + page[3] + "</h1><ul>\n" + children + "</ul></div>\n</body></html>");
			}
		}
		for (Taxon taxon : taxa.withId("grin")) {
			if (!request.path_.equals("/gringlobal/taxon/taxonomydetail.aspx") || !taxon.id("grin").equals(request.param("id"))) continue;
			StringBuilder synonyms = new StringBuilder();
			for (Taxon synonym : taxa.synonyms(taxon)) {
				synonyms.append("<li><a href='taxonomydetail.aspx?id=").append(synonym.id("grin")).append("'><i>").append(synonym.name()).append("</i></a> ")
						.append(synonym.author()).append("</li>\n");
			}
			return new Page(html(taxon.name(), "<h1 style=\"font-size: 150%\"><i>" + taxon.name() + "</i> " + taxon.author() + "</h1>\n<table><tr><th>Nomen number:</th><td>"
					+ taxon.id("grin") + "</td></tr></table>\n<div><h1>Synonyms:</h1><ul>\n" + synonyms + "</ul></div>"));
		}
		return null;
	}
}
