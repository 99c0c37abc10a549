// Stand-in for the real web sites, no part of the program: amphibiaweb.org, research.amnh.org,
// reptile-database.reptarium.cz, www.gekkota.com, www.wildherps.com, www.wsc.nmbe.ch,
// www.departments.bucknell.edu (MSW) and avibase.bsc-eoc.org.
package fr.valmedor.stubs;

import static fr.valmedor.stubs.FirstSites.html;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import fr.valmedor.stubs.Taxa.Taxon;
import fr.valmedor.stubs.WebSitesStandIn.HttpRequest;
import fr.valmedor.stubs.WebSitesStandIn.Page;
import fr.valmedor.stubs.WebSitesStandIn.Site;

class AnimalSites {
	/**
	 * Every visitor and every run get this same session cookie; a servlet container issues a new
	 * JSESSIONID for each session, so a real value changes from one search to the next.
	 */
	static final String avibaseCookie_ = "JSESSIONID=standin42";
	static final String avibaseTs_ = "1262304000";

	/** The accepted taxon of the name when it descends from group, else null */
	static Taxon in(Taxa taxa, String name, String group) {
		Taxon taxon = taxa.get(name);
		return taxon != null && taxa.descendsFrom(taxa.accepted(taxon), group) ? taxon : null;
	}

	/** The species (and lower) under the taxon */
	static List<Taxon> species(Taxa taxa, Taxon taxon) {
		List<Taxon> species = new ArrayList<Taxon>();
		for (Taxon t : taxa.all()) {
			if (t != taxon && t.accepted().isEmpty() && t.rank().equals("Species") && taxa.descendsFrom(t, taxon.name())) species.add(t);
		}
		return species;
	}

	static void register(Map<String, Site> sites, final Taxa taxa) {
		final String sorry = "<p>Sorry - no matches. Please try again.</p>";
		WebSitesStandIn.add(sites, "amphibiaweb.org", request -> {
			if (request.path_.startsWith("/lists/")) {
				// A family: its subfamilies and genera in blockquotes, with the species of each genus
				Taxon family = in(taxa, request.path_.substring("/lists/".length(), request.path_.length() - ".shtml".length()), "Amphibia");
				if (family == null || !family.rank().equals("Family")) return new Page(html("AmphibiaWeb", sorry));
				StringBuilder page = new StringBuilder("<h1>" + family.name() + "</h1>\n");
				for (Taxon child : taxa.children(family)) {
					if (child.rank().equals("Subfamily")) {
						page.append("<blockquote>Subfamily <b>").append(child.name()).append("</b>\n");
						for (Taxon genus : taxa.children(child)) amphibiawebGenus(taxa, genus, page);
						page.append("</blockquote>\n");
					} else {
						amphibiawebGenus(taxa, child, page);
					}
				}
				return new Page(html(family.name(), page.toString()));
			}
			if (!request.path_.equals("/cgi/amphib_query")) return null;
			if (!request.param("where-species").isEmpty()) {
				Taxon taxon = in(taxa, request.param("where-genus") + " " + request.param("where-species"), "Amphibia");
				if (taxon == null || !taxon.accepted().isEmpty()) return new Page(html("AmphibiaWeb", sorry));
				return new Page(html(taxon.name(), "<p><em>" + taxon.genus() + "</em> <em>" + taxon.epithet() + "</em> " + taxon.author() + "<br />\n</p>"));
			}
			// A genus or a subfamily: the list of its species
			boolean genus = !request.param("where-genus").isEmpty();
			Taxon taxon = in(taxa, genus ? request.param("where-genus") : request.param("where-subfamily"), "Amphibia");
			if (taxon == null || !taxon.rank().equals(genus ? "Genus" : "Subfamily")) return new Page(html("AmphibiaWeb", sorry));
			List<Taxon> species = species(taxa, taxon);
			StringBuilder rows = new StringBuilder("<p>" + taxon.name() + ": Number of matches: " + species.size() + "</p>\n<table>\n");
			for (Taxon s : species) {
				rows.append("<tr><td><a href=/cgi/amphib_query?where-genus=").append(s.genus()).append("&where-species=").append(s.epithet()).append(">")
						.append(s.name()).append("</a></td><td>").append(s.author()).append("</td></tr>\n");
			}
			return new Page(html("AmphibiaWeb", rows + "</table>"));
		});
		// Amphibian Species of the World: the search, then the taxon's page
		WebSitesStandIn.add(sites, "research.amnh.org", request -> {
			String prefix = "/vz/herpetology/amphibia/";
			if (request.path_.equals(prefix + "content/search")) {
				String name = request.param("taxon").replace("\"", "");
				Taxon searched = in(taxa, name, "Amphibia");
				if (searched == null) return new Page(html("ASW", "<h2 tabindex=\"0\">Search for Taxon \"" + name + "\"</h2>\n<p>Your query returned no records</p>"));
				Taxon taxon = taxa.accepted(searched);
				StringBuilder synonyms = new StringBuilder();
				for (Taxon synonym : taxa.synonyms(taxon)) {
					synonyms.append("<span>Synonym</span><i>").append(synonym.name()).append("</i> ").append(synonym.author()).append("<br/>");
				}
				return new Page(html("ASW", "<h2 tabindex=\"0\">Search for Taxon \"" + name + "\"</h2>\n<div class=\"result\">" + taxon.rank() + ": <a href=\""
						+ aswPath(taxa, taxon) + "\">" + taxon.name() + "</a>" + (synonyms.length() > 0 ? "<div class=\"highlight\">" + synonyms + "</div>" : "")
						+ "</div>\n<div class=\"clear\"></div>"));
			}
			for (Taxon taxon : taxa.all()) {
				if (!taxon.accepted().isEmpty() || !taxa.descendsFrom(taxon, "Amphibia") || !request.path_.equals(aswPath(taxa, taxon))) continue;
				StringBuilder contained = new StringBuilder();
				for (Taxon child : taxa.children(taxon)) {
					contained.append("<li><a href=\"").append(aswPath(taxa, child)).append("\">").append(child.name()).append(" ").append(child.author()).append("</a></li>\n");
				}
				return new Page(html(taxon.name(), "<h2 tabindex=\"0\">" + taxon.name() + " <span class=\"mute\">" + taxon.author() + "</span></h2>\n"
						+ (contained.length() > 0 ? "<h3>Contained taxa (" + taxa.children(taxon).size() + ")</h3>\n<ul>\n" + contained + "</ul>\n" : "")
						+ "<h3>Comment</h3>"));
			}
			return null;
		});
		WebSitesStandIn.add(sites, "reptile-database.reptarium.cz", request -> {
			final String notFound = "<p>No species were found</p>";
			if (request.path_.equals("/species.php")) {
				String name = request.param("genus") + " " + request.param("species");
				Taxon taxon = in(taxa, name, "Reptilia");
				if (taxon == null || !taxon.accepted().isEmpty()) return new Page(html("The Reptile Database", "<p>" + name + " was not found!</p>"));
				return reptileDBSpecies(taxon, "");
			}
			if (request.path_.equals("/advanced_search")) {
				// A synonym: the page of its accepted species, or the list of them when it is the synonym of several ("a, b" in the table)
				String name = request.param("common_name");
				Taxon taxon = in(taxa, name, "Reptilia");
				if (taxon == null || taxon.accepted().isEmpty()) return new Page(html("The Reptile Database", "<p>" + name + "</p>" + notFound));
				if (taxon.accepted().contains(", ")) {
					StringBuilder list = new StringBuilder();
					for (String accepted : taxon.accepted().split(", ")) {
						Taxon s = taxa.get(accepted);
						list.append("<li><a href=\"species.php?genus=").append(s.genus()).append("&species=").append(s.epithet()).append("\"><em>").append(s.name())
								.append("</em><span class=\"autor\">").append(s.author().toUpperCase()).append("</span></a></li>\n");
					}
					return new Page(html("The Reptile Database", "<p>Species found: " + taxon.accepted().split(", ").length + "</p>\n<h2>Advanced search</h2>\n"
							+ "<ol class=\"altlist\">\n" + list + "</ol>\n<p>Synonym(s) for <em>" + name + "</em></p>"));
				}
				return reptileDBSpecies(taxa.accepted(taxon), "<p>Synonym: <em>" + name + "</em></p>\n");
			}
			if (!request.path_.equals("/search.php")) return null;
			// A family or a genus: the list of its species
			String name = request.param("taxon").isEmpty() ? request.param("genus") : request.param("taxon");
			Taxon taxon = in(taxa, name, "Reptilia");
			if (taxon == null) return new Page(html("Search results | The Reptile Database", "<p>" + name + "</p>" + notFound));
			StringBuilder list = new StringBuilder("<ul>\n");
			for (Taxon s : species(taxa, taxon)) {
				list.append("<li><a href='/species?genus=").append(s.genus()).append("&amp;species=").append(s.epithet()).append("'><em>").append(s.name())
						.append("</em> ").append(s.author().toUpperCase()).append("</a></li>\n");
			}
			return new Page(html("Search results | The Reptile Database", "<h1>" + name + "</h1>\n" + list + "</ul>"));
		});
		// Geckos: a page a species, a page a genus or subfamily, and a care page a genus
		WebSitesStandIn.add(sites, "www.gekkota.com", request -> {
			for (Taxon taxon : taxa.all()) {
				if (!taxa.descendsFrom(taxon, "Gekkota") || !taxon.accepted().isEmpty()) continue;
				String name = taxon.name();
				if (taxon.rank().equals("Species") && request.path_.equals("/html/" + name.substring(0, 1).toLowerCase() + "__" + taxon.epithet() + ".html")
						|| (taxon.rank().equals("Genus") || taxon.rank().equals("Subfamily")) && request.path_.equals("/html/" + name.toLowerCase() + ".html")) {
					return new Page(html(name, "<h1>" + name + " " + taxon.author() + "</h1>"), "Cp1252");
				}
				if (taxon.rank().equals("Genus") && request.path_.equals("/html/" + name.toLowerCase() + "_sp_.html")) {
					return new Page(html(name, "<h1>Care of " + name + " sp.</h1>"), "Cp1252");
				}
			}
			return null;
		});
		// Amphibians and reptiles: species, families and orders
		WebSitesStandIn.add(sites, "www.wildherps.com", request -> {
			for (Taxon taxon : taxa.all()) {
				if (!taxon.accepted().isEmpty() || !(taxa.descendsFrom(taxon, "Amphibia") || taxa.descendsFrom(taxon, "Reptilia"))) continue;
				String page = taxon.rank().equals("Species") ? "/species/" + taxon.name().charAt(0) + "." + taxon.epithet().toLowerCase()
						: taxon.rank().equals("Family") ? "/families/" + taxon.name() : taxon.rank().equals("Order") ? "/orders/" + taxon.name() : null;
				if (request.path_.equals(page + ".html")) return new Page(html(taxon.name(), "<h1>" + taxon.name() + "</h1>"), "Cp1252");
			}
			return new Page(html("Wild Herps", "<h1>404 Taxon Not Found</h1>"), "Cp1252");
		});
		// The World Spider Catalog: the index of the genera, then one page a family
		WebSitesStandIn.add(sites, "www.wsc.nmbe.ch", request -> {
			String prefix = "/resources/archive/catalog_15.0/";
			if (request.path_.equals(prefix + "GENERIC.IND.html")) {
				StringBuilder index = new StringBuilder("<FONT SIZE=5>The World Spider Catalog, Version 15.0</FONT>\n<p>");
				for (Taxon genus : taxa.all()) {
					if (genus.rank().equals("Genus") && taxa.descendsFrom(genus, "Araneae")) {
						index.append("<i>").append(genus.name()).append("</i>, ").append(genus.parent()).append("<br>\n");
					}
				}
				return new Page(html("Generic index", index.toString()), "ISO-8859-1");
			}
			for (Taxon family : taxa.all()) {
				if (!family.rank().equals("Family") || !taxa.descendsFrom(family, "Araneae") || !request.path_.equals(prefix + family.name().toUpperCase() + ".html")) {
					continue;
				}
				StringBuilder page = new StringBuilder("<center>FAM. <b>" + family.name() + "</b> " + family.author() + "</center>\n");
				for (Taxon genus : taxa.children(family)) {
					page.append("<center>Gen. <b>").append(genus.name()).append("</b> ").append(genus.author()).append("</center>\n");
					for (Taxon s : taxa.children(genus)) {
						page.append("<p><b>").append(s.epithet()).append("</b> ").append(s.author()).append("<br>\n");
					}
				}
				return new Page(html(family.name(), page.toString()), "ISO-8859-1");
			}
			return new Page(html("WSC", "<p>The requested page could not be found</p>"), "ISO-8859-1");
		});
		// Mammal Species of the World: the search, then the taxon's page with its offspring and synonyms
		WebSitesStandIn.add(sites, "www.departments.bucknell.edu", request -> {
			String prefix = "/biology/resources/msw3/";
			if (request.path_.equals(prefix + "search.asp")) {
				Taxon taxon = taxa.get(request.param("s"));
				if (taxon == null || taxon.id("msw") == null) return new Page(html("MSW", "<p>" + request.param("s") + ": nothing found ...</p>"), "ISO-8859-1");
				return new Page(html("MSW", "<span class='searchResults'><a href='browse.asp?s=y&id=" + taxon.id("msw") + "'><span class='"
						+ taxon.rank().toLowerCase() + "'>" + mswName(taxon) + "</span></a></span>"), "ISO-8859-1");
			}
			if (!request.path_.equals(prefix + "browse.asp")) return null;
			for (Taxon taxon : taxa.withId("msw")) {
				if (!taxon.id("msw").equals(request.param("id"))) continue;
				StringBuilder offspring = new StringBuilder();
				mswOffspring(taxa, taxon, offspring);
				StringBuilder synonyms = new StringBuilder();
				for (Taxon synonym : taxa.synonyms(taxon)) {
					synonyms.append("<span class='").append(synonym.rank().toLowerCase()).append("'>").append(synonym.name()).append("</span> ")
							.append(synonym.author()).append("<br>");
				}
				return new Page(html(taxon.name(), "<h1>" + mswName(taxon) + "</h1>\n<table><tr><td align='right' valign='top' width='10%'>Author:</td>"
						+ "<td align='left' valign='top' width='90%'>" + taxon.author() + "</td></tr></table>\n"
						+ "<table width='100%' cellpadding='0' cellspacing='0' border='0'><tr><td width='50%' align='left' valign='top'><p>Offspring:</p>"
						+ offspring + "</td><td width='50%' align='left' valign='top'><p>Synonyms:</p>" + synonyms + "</td></tr></table>"), "ISO-8859-1");
			}
			return new Page(html("MSW", "<p>Invalid ID</p>"), "ISO-8859-1");
		});
		WebSitesStandIn.add(sites, "avibase.bsc-eoc.org", request -> avibase(taxa, request));
	}

	static void amphibiawebGenus(Taxa taxa, Taxon genus, StringBuilder page) {
		page.append("<blockquote>Genus <b>").append(genus.name()).append("</b>\n<table>\n");
		for (Taxon s : taxa.children(genus)) {
			page.append("<tr><td><a href=\"/cgi-bin/amphib_query?where-genus=").append(s.genus()).append("&where-species=").append(s.epithet()).append("\">")
					.append(s.name()).append("</a></td></tr>\n");
		}
		page.append("</table>\n</blockquote>\n");
	}

	static String aswPath(Taxa taxa, Taxon taxon) {
		StringBuilder path = new StringBuilder();
		for (Taxon t : taxa.lineage(taxon)) {
			path.insert(0, "/" + t.name().replace(' ', '-'));
			if (t.name().equals("Amphibia")) break;
		}
		return "/vz/herpetology/amphibia" + path;
	}

	static Page reptileDBSpecies(Taxon taxon, String before) {
		return new Page(html(taxon.name(), before + "<h1><em>" + taxon.name() + "</em> " + taxon.author().toUpperCase() + "</h1>\n"
				+ "<p>Please submit feedback about this entry to the curator</p>"));
	}

	/** MSW writes a species' subgenus (its id "mswsubgenus") between its genus and its epithet */
	static String mswName(Taxon taxon) {
		return taxon.id("mswsubgenus") == null ? taxon.name() : taxon.genus() + " (" + taxon.id("mswsubgenus") + ") " + taxon.epithet();
	}

	/** The taxa under the taxon, each after its parent, species and lower as their last epithet */
	static void mswOffspring(Taxa taxa, Taxon taxon, StringBuilder offspring) {
		for (Taxon child : taxa.children(taxon)) {
			if (child.id("msw") == null) continue;
			String name = child.name().contains(" ") ? child.name().substring(child.name().lastIndexOf(' ') + 1) : child.name().toUpperCase();
			offspring.append("<span class='").append(child.rank().toLowerCase()).append("'>").append(name).append("</span><br>");
			mswOffspring(taxa, child, offspring);
		}
	}

	/** The search form with its cookie, the post answered by a redirect with no body to the results, the results, and the species' page */
	static Page avibase(Taxa taxa, HttpRequest request) {
		if (request.path_.equals("/avibase.jsp") && request.param("pg").equals("search") && request.method_.equals("GET")) {
			return new Page(html("Avibase", "<form method=\"post\" action=\"avibase.jsp\"><input type=\"hidden\" name=\"ts\" value=\"" + avibaseTs_
					+ "\"><input type=\"text\" name=\"qstr\"></form>")).header("Set-Cookie", avibaseCookie_ + "; Path=/");
		}
		boolean session = request.header("Cookie") != null && request.header("Cookie").startsWith(avibaseCookie_);
		if (request.path_.equals("/avibase.jsp")) {
			if (!session || request.method_.equals("POST") && !avibaseTs_.equals(request.param("ts"))) {
				return new Page(html("Avibase", "<p>Your session has expired</p>"));
			}
			String name = request.param("qstr");
			StringBuilder rows = new StringBuilder();
			Taxon taxon = taxa.get(name);
			if (taxon != null && taxa.accepted(taxon).id("avibase") != null) {
				rows.append("<tr bgcolor=\"#FFFFFF\"><td><a href=\"javascript:changespecies('").append(taxa.accepted(taxon).id("avibase")).append("')\">")
						.append(taxon.name()).append("</a></td><td>").append(taxon.accepted().isEmpty() ? "accepted" : "synonym").append("</td></tr>\n");
			}
			Page page = new Page(html("Avibase", "<p>Results for " + name + "</p>\n<table><tr><td width=\"225\"><b>Scientific name</b></td><td width=\"75\"><b>Status</b></td></tr>\n"
					+ rows + "</table>"));
			return request.method_.equals("POST") ? new Page("").status(302).header("Location", "avibase.jsp?pg=results&qstr=" + name.replace(' ', '+')) : page;
		}
		if (!request.path_.equals("/species.jsp") || !session) return null;
		for (Taxon taxon : taxa.withId("avibase")) {
			if (!taxon.id("avibase").equals(request.param("avibaseid"))) continue;
			StringBuilder synonyms = new StringBuilder();
			for (Taxon synonym : taxa.synonyms(taxon)) synonyms.append(synonyms.length() == 0 ? "" : ", ").append(synonym.name());
			return new Page(html(taxon.name(), "<h1>" + taxon.name() + "</h1>\n<p><b>Scientific:</b><br>" + taxon.name() + "</p>\n<p><b>Avibase ID:</b><br>"
					+ taxon.id("avibase") + "<br></p>\n<p><b>Citation:</b><br>" + taxon.author() + "</p>\n"
					+ (synonyms.length() > 0 ? "<p><b>Latin: </b>" + synonyms + "<br></p>" : "")));
		}
		return null;
	}
}
