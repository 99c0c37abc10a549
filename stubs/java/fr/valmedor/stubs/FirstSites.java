// Stand-in for the real web sites, no part of the program: fossilworks.org, tolweb.org,
// www.efloras.org, florabase.calm.wa.gov.au, www.iucngisd.org, neurosciencelibrary.org,
// www.aquabase.org, www.seaslugforum.net and wbd.etibioinformatics.nl, with only the
// markers that the site threads read.
package fr.valmedor.stubs;

import java.util.Map;

import fr.valmedor.stubs.Taxa.Taxon;
import fr.valmedor.stubs.WebSitesStandIn.Page;
import fr.valmedor.stubs.WebSitesStandIn.Site;

class FirstSites {

	static String html(String title, String body) {
		return "<html><head><title>" + title + "</title></head><body>\n" + body + "\n</body></html>\n";
	}

	static boolean isItalic(Taxon taxon) {
		return taxon.rank().equals("Genus") || taxon.name().contains(" ");
	}

	static String italic(Taxon taxon) {
		return isItalic(taxon) ? "<i>" + taxon.name() + "</i>" : taxon.name();
	}

	static void register(Map<String, Site> sites, final Taxa taxa) {
		// Basic taxon info: header, id, sub-taxa; a synonym shows its accepted taxon
		sites.put("fossilworks.org", request -> {
			// Only the basicTaxonInfo action gives a page here. Other bridge.pl actions get none,
			// among them the classify link written below, whereas Fossilworks serves them.
			if (!request.path_.equals("/bridge.pl") || !request.param("action").equals("basicTaxonInfo")) return null;
			String name = request.param("taxon_name");
			Taxon searched = taxa.get(name);
			Taxon taxon = taxa.accepted(searched);
			if (taxon == null || taxon.id("tpdb") == null) {
				return new Page(html("Fossilworks", "<p>No taxonomic names were found.</p>"), "ISO-8859-1");
			}
			String author = taxon.author().replaceAll("[(),]", "");
			String header = (taxon.extinct() ? "&dagger;" : "") + (isItalic(taxon) ? italic(taxon) : taxon.rank() + " " + taxon.name())
					+ " " + author + " (" + taxon.parent() + ")";
			StringBuilder subtaxa = new StringBuilder();
			for (Taxon child : taxa.children(taxon)) {
				if (child.id("tpdb") == null) continue;
				subtaxa.append(subtaxa.length() == 0 ? "" : ", ").append("<a href=\"bridge.pl?a=basicTaxonInfo&amp;taxon_no=")
						.append(child.id("tpdb")).append("\">").append(italic(child)).append("</a>");
			}
			return new Page(html("Fossilworks: " + taxon.name(), "<span class=\"displayPanelHeader\">" + header + "</span>\n"
					+ (searched != taxon ? "<p>Synonyms: <i>" + searched.name() + "</i></p>\n" : "")
					+ "<form method=\"POST\" action=\"bridge.pl\"><input type=\"hidden\" name=\"taxon_no\" value=\"" + taxon.id("tpdb") + "\"></form>\n"
					+ (subtaxa.length() > 0 ? "<p class=\"small\">Subtaxa: " + subtaxa + " <a href=\"bridge.pl?a=classify\">view classification</a></p>" : "")),
					"ISO-8859-1");
		});
		// One page a group
		sites.put("tolweb.org", request -> {
			String name = request.path_.substring(1).replace('+', ' ');
			Taxon taxon = taxa.get(name);
			if (taxon == null) {
				return new Page(html("Tree of Life", "<h2>Results of Group Search for " + name + "</h2>\n<p>" + name
						+ " does not match any group names.</p>"));
			}
			return new Page(html(taxon.name(), "<h1>" + taxon.name() + "</h1>\n<p>Containing group: <a href=\"/" + taxon.parent().replace(' ', '+') + "\">"
					+ taxon.parent() + "</a></p>"));
		});
		// Search results: one row a flora
		sites.put("www.efloras.org", request -> {
			if (!request.path_.equals("/browse.aspx")) return null;
			String name = request.param("name_str").replace('_', ' ');
			Taxon taxon = taxa.get(name);
			if (taxon == null || taxon.id("efloras") == null) {
				return new Page(html("eFloras", "<p>Search for " + name + ": No taxa found</p>"));
			}
			StringBuilder rows = new StringBuilder("<table>\n");
			for (String floraAndTaxon : taxon.id("efloras").split(",")) {
				String[] ids = floraAndTaxon.split(":");
				rows.append("<TR class='underline'><td><A HREF='florataxon.aspx?flora_id=").append(ids[0]).append("&taxon_id=").append(ids[1])
						.append("'>").append(italic(taxon)).append(" ").append(taxon.author()).append("</A></td><td>Flora ").append(ids[0]).append("</td></TR>\n");
			}
			return new Page(html("eFloras: " + name, rows + "</table>"));
		});
		// Quick search: the row of the name with its links
		sites.put("florabase.calm.wa.gov.au", request -> {
			if (!request.path_.equals("/search/quick")) return null;
			String name = request.param("q");
			Taxon taxon = taxa.get(name);
			if (taxon == null || taxon.id("florabase") == null) {
				return new Page(html("FloraBase", "<p>There were 0 records found for your search term " + name + "</p>"), "ISO-8859-1");
			}
			String id = taxon.id("florabase");
			boolean species = taxon.name().contains(" ");
			String shown = species ? "<i>" + taxon.genus() + "</i> <i>" + taxon.epithet() + "</i>"
					: isItalic(taxon) ? "<i>" + taxon.name() + "</i>" : "<strong>" + taxon.name() + "</strong>";
			return new Page(html("FloraBase", "<table>\n" + (species ? "<tr>" : "<tr class=\"browse\">") + "<td><a href=\"/browse/profile/" + id + "\">"
					+ shown + "</a> " + taxon.author() + "</td><td><a href=\"/help/fixname/" + id + "\" title=\"Suggest a correction for "
					+ taxon.name() + "\">fix</a></td><td><a href=\"/browse/profile/" + id + "\" title=\"Profile of " + taxon.name()
					+ "\">profile</a></td></tr>\n</table>"), "ISO-8859-1");
		});
		// Species search of the invasive species
		sites.put("www.iucngisd.org", request -> {
			if (!request.path_.equals("/gisd/search.php")) return null;
			String name = request.param("species_name");
			Taxon taxon = taxa.get(name);
			if (taxon == null || taxon.id("gisd") == null) {
				return new Page(html("GISD", "<p>No invasive species currently recorded.</p>"));
			}
			return new Page(html("GISD", "<ul><li><a href=\"http://www.iucngisd.org/gisd/species.php?sc=" + taxon.id("gisd") + "\"><i>"
					+ taxon.name() + "</i></a> (" + taxon.parent() + ")</li></ul>"));
		});
		// The list of all the brains
		sites.put("neurosciencelibrary.org", request -> {
			if (!request.path_.equals("/Specimens/linearlist.html")) return null;
			StringBuilder list = new StringBuilder();
			for (Taxon taxon : taxa.withId("brainmuseum")) {
				String id = taxon.id("brainmuseum");
				list.append("<font size=\"2\"><a href=\"").append(id).append("/index.html\">").append(id.substring(id.indexOf('/') + 1))
						.append("</a> <i>(").append(taxon.name()).append(")</i></font><br>\n");
			}
			return new Page(html("Brain museum list", list.toString()));
		});
		// One search a section, answered in the section of the taxon's group
		sites.put("www.aquabase.org", request -> {
			if (!request.path_.equals("/search.php3")) return null;
			String section = request.param("section");
			Taxon taxon = taxa.get(request.param("pattern[]"));
			if (taxon == null || taxon.id("aquabase") == null) {
				return new Page(html("Aquabase", "<p>Aucune r&eacute;ponse.</p>"));
			}
			if (!section.equals(aquabaseSection(taxon))) {
				return new Page(html("Aquabase", "<p>Nom scientifique = " + taxon.name() + "</p><TABLE BORDER=\"0\" CELLSPACING=\"2\"></TABLE>"));
			}
			return new Page(html("Aquabase", "<TABLE BORDER=\"0\" CELLSPACING=\"2\"><TR><TD><A HREF=\"/" + section + "/view.php3?id="
					+ taxon.id("aquabase") + "\">" + taxon.name() + "</A></TD><TD>" + taxon.author() + "</TD></TR></TABLE>"));
		});
		// The list of the slugs, then one page a slug
		sites.put("www.seaslugforum.net", request -> {
			if (request.path_.equals("/specieslist.htm")) {
				StringBuilder list = new StringBuilder();
				for (Taxon taxon : taxa.withId("seaslugforum")) {
					list.append("<em><a href=\"/find/").append(taxon.id("seaslugforum")).append("\">").append(taxon.name()).append("</a></em><br>\n");
				}
				return new Page(html("Species list", list.toString()));
			}
			if (!request.path_.startsWith("/find/")) return null;
			String id = request.path_.substring("/find/".length());
			for (Taxon taxon : taxa.withId("seaslugforum")) {
				if (taxon.id("seaslugforum").equals(id)) {
					return new Page(html(taxon.name(), "<h1><em>" + taxon.name() + "</em> " + taxon.author() + "</h1>"));
				}
			}
			return new Page(html("Sea Slug Forum", "<h1>Error 404 - Page Not Found</h1>"));
		});
		// The description of a turtle taxon
		sites.put("wbd.etibioinformatics.nl", request -> {
			if (!request.path_.equals("/bis/turtles.php")) return null;
			Taxon taxon = taxa.get(request.param("record"));
			if (taxon == null || !taxa.descendsFrom(taxon, "Testudines")) {
				return new Page(html("Turtles", "You have an error in your SQL syntax; check the manual near '" + request.param("record") + "'"), "ISO-8859-1");
			}
			String title = taxon.name().contains(" ") ? "<i>" + taxon.name() + "</i> " + taxon.author()
					: taxon.rank().toLowerCase() + " " + italic(taxon);
			return new Page(html("Turtles of the World", "<DIV  ID=\"Naam\"  style=\"z-index:1;color:white;\">" + title + "</div>"), "ISO-8859-1");
		});
	}

	static String aquabaseSection(Taxon taxon) {
		switch (taxon.group()) {
		case "FISH": return "fish";
		case "PLANT": return "plant";
		case "ALGAE": return "algae";
		case "MOLLUSC": return "shell";
		default: return "crustacea";
		}
	}
}
