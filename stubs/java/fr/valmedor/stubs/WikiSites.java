// Stand-in for the real web sites, no part of the program: commons.wikimedia.org, species.wikimedia.org,
// the nine Wikipedias that SiteThreadWikipediaOthers reads, and the APG III classification page of fr.wikipedia.org.
package fr.valmedor.stubs;

import static fr.valmedor.stubs.FirstSites.html;

import java.util.Map;

import fr.valmedor.stubs.Taxa.Taxon;
import fr.valmedor.stubs.WebSitesStandIn.HttpRequest;
import fr.valmedor.stubs.WebSitesStandIn.Page;
import fr.valmedor.stubs.WebSitesStandIn.Site;

class WikiSites {
	static final String[][] wikipedias_ = { { "de", "Diese Seite existiert nicht" }, { "en", "Wikipedia does not have an article with this exact name" },
			{ "es", "Wikipedia aún no tiene una página llamada" }, { "fr", "Wikipédia ne possède pas d'article avec ce nom." },
			{ "it", "Wikipedia non ha ancora una voce con questo nome" }, { "lt", "Vikipedijoje nėra straipsnio norimu pavadinimu." },
			{ "pl", "W Wikipedii nie ma jeszcze artykułu o takiej nazwie" }, { "pt", "A Wikipédia não possui um artigo com este nome exato" },
			{ "simple", "Wikipedia does not yet have an article with this name" } };

	static void register(Map<String, Site> sites, final Taxa taxa) {
		// Commons: a category a taxon of the table; a synonym's category redirects to the accepted one
		WebSitesStandIn.add(sites, "commons.wikimedia.org", request -> {
			String title = request.param("title").replace('_', ' ');
			Taxon taxon = request.path_.equals("/w/index.php") && title.startsWith("Category:") ? taxa.get(title.substring("Category:".length())) : null;
			if (taxon == null) return new Page(html(title, "<p>Wikimedia Commons does not yet have a page with this exact name: " + title + "</p>"));
			String text = taxon.accepted().isEmpty() ? "[[Category:" + taxon.parent() + "]]" : "{{Category redirect|" + taxon.accepted() + "}}";
			return new Page(html("Editing " + title, "<textarea name=\"wpTextbox1\">" + text + "</textarea>"));
		});
		// Wikispecies: a page a taxon; a synonym redirects
		WebSitesStandIn.add(sites, "species.wikimedia.org", request -> {
			String title = request.param("title").replace('_', ' ');
			Taxon taxon = request.path_.equals("/w/index.php") ? taxa.get(title) : null;
			if (taxon == null) return new Page(html(title, "<p>You have followed a link to a page that does not exist yet: " + title + "</p>"));
			String text = taxon.accepted().isEmpty() ? "{{Taxonavigation|" + taxon.parent() + "}}" : "#REDIRECT [[" + taxon.accepted() + "]]";
			return new Page(html("Editing " + title, "<textarea name=\"wpTextbox1\">" + text + "</textarea>"));
		});
		for (final String[] wikipedia : wikipedias_) {
			WebSitesStandIn.add(sites, wikipedia[0] + ".wikipedia.org", request -> wikipedia(taxa, wikipedia, request));
		}
		// The APG III classification in raw wiki text: nested lists of a rank and a linked name
		WebSitesStandIn.add(sites, "fr.wikipedia.org", request -> {
			if (!request.path_.equals("/w/index.php") || !request.param("title").equals("Classification_APG_III") || !request.param("action").equals("raw")) return null;
			StringBuilder wiki = new StringBuilder("== Classification APG III ==\n");
			for (Taxon root : taxa.all()) {
				if ("".equals(root.id("apg"))) apgLines(taxa, root, "*", wiki);
			}
			return new Page(wiki.toString());
		});
	}

	static String frenchRank(Taxon taxon) {
		switch (taxon.rank()) {
		case "Order": return "ordre";
		case "Family": return "famille";
		default: return "clade";
		}
	}

	static void apgLines(Taxa taxa, Taxon taxon, String stars, StringBuilder wiki) {
		wiki.append(stars).append(' ').append(frenchRank(taxon)).append(' ').append(taxon.name().contains("[[") ? taxon.name() : "[[" + taxon.name() + "]]").append('\n');
		for (Taxon child : taxa.all()) {
			boolean apgChild = child.id("apg") != null ? child.id("apg").equals(taxon.name())
					: child.rank().equals("Family") && child.parent().equals(taxon.name()) && taxon.id("apg") != null;
			if (apgChild) apgLines(taxa, child, stars + "*", wiki);
		}
	}

	/** An article a taxon that has a vernacular name in the language, long enough, and its edit page that redirects to it */
	static Page wikipedia(Taxa taxa, String[] wikipedia, HttpRequest request) {
		String name = request.path_.startsWith("/wiki/") ? request.path_.substring("/wiki/".length()) : request.param("title");
		Taxon taxon = taxa.get(name.replace('_', ' '));
		String vernacular = null;
		if (taxon != null) {
			for (String vn : taxon.get("vn").split(";")) {
				if (vn.startsWith(wikipedia[0] + "=")) vernacular = vn.substring(wikipedia[0].length() + 1);
			}
		}
		if (vernacular == null) {
			return request.path_.startsWith("/wiki/") ? new Page(html(name, "<p>" + wikipedia[1] + "</p>")).status(404) : null;
		}
		if (request.path_.startsWith("/wiki/")) {
			StringBuilder article = new StringBuilder("<h1>" + vernacular + "</h1>\n<p>(Redirected from " + taxon.name() + ")</p>\n");
			while (article.length() < 15000) article.append("<p>").append(taxon.name()).append(" ").append(taxon.author()).append(" (").append(vernacular).append(").</p>\n");
			return new Page(html(vernacular, article.toString()));
		}
		if (!request.path_.equals("/w/index.php") || !request.param("action").equals("edit")) return null;
		return new Page(html("Editing " + taxon.name(), "<textarea name=\"wpTextbox1\">#REDIRECT [[" + vernacular + "]]</textarea>"));
	}
}
