// Stand-in for the real web sites, no part of the program: www.ubio.org, www.zoonomen.net,
// search.arkive.org, doris.ffessm.fr, www.faunaeur.org, www.oiseaux.net, the two Belles fleurs
// de France sites, ec.europa.eu and the Madagascar family pages of www.mobot.org.
package fr.valmedor.stubs;

import static fr.valmedor.stubs.FirstSites.html;

import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Map;

import fr.valmedor.stubs.Taxa.Taxon;
import fr.valmedor.stubs.WebSitesStandIn.Page;
import fr.valmedor.stubs.WebSitesStandIn.Site;

/**
 * Registers one handler per host on the shared site map, each building its answer from the Taxa
 * table. A handler checks the request path, and for some hosts a parameter, then either looks up
 * the named taxon or walks the taxa that have an id for that host. It returns a Page, with a
 * charset for some hosts, or null when nothing matches. The two flower hosts share bellesFleurs,
 * which differ only in the id column and folder they use. The mobot handler answers any other path
 * under its folder with a "cannot be located" page instead of null.
 */
class SingleSites {

	static String base64(String text) {
		return Base64.getEncoder().encodeToString(text.getBytes(StandardCharsets.ISO_8859_1));
	}

	static void register(Map<String, Site> sites, final Taxa taxa) {
		// Name bank search: the names in Base64
		WebSitesStandIn.add(sites, "www.ubio.org", request -> {
			if (!request.path_.equals("/webservices/service.php") || !request.param("function").equals("namebank_search")) return null;
			StringBuilder values = new StringBuilder();
			Taxon taxon = taxa.get(request.param("searchName"));
			if (taxon != null && taxon.id("ubio") != null) {
				values.append("<value><namebankID>").append(taxon.id("ubio")).append("</namebankID><nameString>").append(base64(taxon.name()))
						.append("</nameString><fullNameString>").append(base64((taxon.name() + " " + taxon.author()).trim()))
						.append("</fullNameString><rankID>1</rankID><rankName>")
						.append(taxon.rank().equals("Subspecies") ? "trinomial" : taxon.rank().toLowerCase()).append("</rankName></value>");
			}
			return new Page("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<results><scientificNames>" + values + "</scientificNames></results>\n");
		});
		// The orders' table of contents, then one page an order with its families (in capitals), genera and species
		WebSitesStandIn.add(sites, "www.zoonomen.net", request -> {
			if (request.path_.equals("/avtax/toc.html")) {
				StringBuilder toc = new StringBuilder();
				for (Taxon order : taxa.withId("zoonomen")) {
					toc.append("<li><a href=\"").append(order.id("zoonomen")).append(".html\" target=\"view_fr\">").append(order.name().toUpperCase())
							.append("</a></li>\n");
				}
				return new Page(html("Zoonomen", "<ul>\n" + toc + "</ul>"));
			}
			for (Taxon order : taxa.withId("zoonomen")) {
				if (!request.path_.equals("/avtax/" + order.id("zoonomen") + ".html")) continue;
				StringBuilder page = new StringBuilder("<h2>" + order.name().toUpperCase() + "</h2>\n");
				for (Taxon taxon : taxa.all()) {
					if (taxon == order || !taxa.descendsFrom(taxon, order.name())) continue;
					String shown = taxon.rank().equals("Species") ? taxon.genus() + " <b>" + taxon.epithet() + "</b>"
							: taxon.rank().equals("Genus") ? taxon.name() : taxon.name().toUpperCase();
					page.append("<p>").append(shown).append(" ").append(taxon.author()).append("</p>\n");
				}
				return new Page(html(order.name(), page.toString()));
			}
			return null;
		});
		// Auto-completion answered in JSONP
		WebSitesStandIn.add(sites, "search.arkive.org", request -> {
			if (!request.path_.equals("/solr/live/autocomplete")) return null;
			String query = request.param("q");
			int start = query.indexOf('"') + 1;
			Taxon taxon = taxa.get(start > 0 ? query.substring(start, query.indexOf('"', start)) : "");
			String docs = taxon == null || taxon.id("arkive") == null ? "" : "{\"id\":\"" + taxon.id("arkive") + "\",\"nameScientific_es\":\"" + taxon.name() + "\"}";
			return new Page(request.param("json.wrf") + "({\"response\":{\"numFound\":" + (docs.isEmpty() ? 0 : 1) + ",\"docs\":[" + docs + "]}})");
		});
		// Search results, then the species' page at the absolute link they give
		WebSitesStandIn.add(sites, "doris.ffessm.fr", request -> {
			String prefix = "/find/all/(text)/";
			if (request.path_.startsWith(prefix)) {
				String text = request.path_.substring(prefix.length(), request.path_.indexOf("/(classes)"));
				String name = java.net.URLDecoder.decode(text.replace("+", " "), "UTF-8").replace("+", "").trim();
				Taxon taxon = taxa.get(name);
				if (taxon == null || taxon.id("doris") == null) {
					return new Page(html("DORIS", "<p>Recherche : " + name + "</p><p>0 r\u00e9sultat trouv\u00e9</p>"));
				}
				return new Page(html("DORIS", "<p>1 r\u00e9sultat trouv\u00e9</p>\n<span class=\"pull-right minorInfo\">Esp\u00e8ce</span>\n<h4><a href=\"http://doris.ffessm.fr/Especes/"
						+ taxon.name().replace(' ', '-') + "-" + taxon.id("doris") + "\">" + taxon.name() + "</a></h4>"));
			}
			for (Taxon taxon : taxa.withId("doris")) {
				if (request.path_.equals("/Especes/" + taxon.name().replace(' ', '-') + "-" + taxon.id("doris"))) {
					return new Page(html(taxon.name(), "<h1><em>" + taxon.name() + "</em></h1>\n<div><strong>Num\u00e9ro de r\u00e9f\u00e9rence :</strong></div><div>"
							+ taxon.id("doris") + "</div>"));
				}
			}
			return null;
		});
		// Search form: species by genus and epithet, or a higher taxon
		WebSitesStandIn.add(sites, "www.faunaeur.org", request -> {
			if (!request.path_.equals("/index.php")) return null;
			String name = request.param("species_or_higher_taxa").equals("species") ? request.param("genus") + " " + request.param("species")
					: request.param("higher_taxon");
			Taxon taxon = taxa.get(name);
			String row = taxon == null || taxon.id("faunaeur") == null ? "<tr><td>No results</td></tr>"
					: "<tr bgcolor=\"#FFFFFF\" onmouseover=\"window.status='" + taxon.name() + "';\" onclick=\"document.location='full_results.php?id="
							+ taxon.id("faunaeur") + "'\"><td><i>" + taxon.name() + "</i> " + taxon.author() + "</td></tr>";
			return new Page(html("Fauna Europaea", "<table class=\"resultsrow\" width=\"100%\">" + row + "</table>"), "ISO-8859-1");
		});
		// The list of all the species, families and orders
		WebSitesStandIn.add(sites, "www.oiseaux.net", request -> {
			if (!request.path_.equals("/rss/taxon.wiki.xml")) return null;
			StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<Taxa>\n");
			for (Taxon taxon : taxa.withId("oiseaux")) {
				String type = taxon.rank().equals("Family") ? "familia" : taxon.rank().equals("Order") ? "ordo" : "species";
				xml.append("<Taxon name=\"").append(taxon.name()).append("\" type=\"").append(type).append("\" url=\"http://www.oiseaux.net/")
						.append(type.equals("familia") ? "aves/" : "oiseaux/").append(taxon.id("oiseaux")).append(".html\" />\n");
			}
			return new Page(xml + "</Taxa>\n");
		});
		// One page a plant, at the taxon's page name on each site
		WebSitesStandIn.add(sites, "belles-fleurs-one.example", request -> bellesFleurs(taxa, "bellesfleurs1", "/belles_fleurs_de_france/", request.path_));
		WebSitesStandIn.add(sites, "belles-fleurs-two.example", request -> bellesFleurs(taxa, "bellesfleurs2", "/", request.path_));
		// The birds of the directive, some of them split in subspecies
		WebSitesStandIn.add(sites, "ec.europa.eu", request -> {
			if (!request.path_.equals("/environment/nature/directive/index_fr.htm")) return null;
			StringBuilder list = new StringBuilder();
			for (Taxon taxon : taxa.withId("uedirective")) {
				list.append("<li><a\n   href=\"/environment/nature/directive/").append(taxon.id("uedirective")).append("\"><i>").append(taxon.name())
						.append("</i></a></li>\n");
			}
			return new Page(html("Directive oiseaux", "<ul>\n" + list + "</ul>"), "ISO-8859-1");
		});
		// The photos of the families of Madagascar, at the first six letters of the family
		WebSitesStandIn.add(sites, "www.mobot.org", request -> {
			if (!request.path_.startsWith("/MOBOT/Madagasc/")) return null;
			for (Taxon taxon : taxa.withId("mobotphoto")) {
				if (request.path_.equals("/MOBOT/Madagasc/" + taxon.id("mobotphoto") + ".html")) {
					return new Page(html(taxon.name(), "<h1>" + taxon.name() + " of Madagascar</h1>"), "ISO-8859-1");
				}
			}
			return new Page(html("Not found", "<p>The page you requested cannot be located</p>"), "ISO-8859-1");
		});
	}

	static Page bellesFleurs(Taxa taxa, String site, String folder, String path) {
		for (Taxon taxon : taxa.withId(site)) {
			if (path.equals(folder + taxon.id(site) + ".htm")) {
				return new Page(html(taxon.name(), "<h1>" + taxon.name() + " " + taxon.author() + "</h1>"), "Cp1252");
			}
		}
		return null;
	}
}
