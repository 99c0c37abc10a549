// Stand-in for the real web sites, no part of the program: www.worldbirdnames.org (the IOC master list in XML),
// animaldiversity.ummz.umich.edu (ADW) and www.aluka.org.
package fr.valmedor.stubs;

import static fr.valmedor.stubs.FirstSites.html;
import static fr.valmedor.stubs.FirstSites.italic;

import java.util.Map;

import fr.valmedor.stubs.Taxa.Taxon;
import fr.valmedor.stubs.WebSitesStandIn.HttpRequest;
import fr.valmedor.stubs.WebSitesStandIn.Page;
import fr.valmedor.stubs.WebSitesStandIn.Site;

class BirdAndReferenceSites {
	static final String iocVersion_ = "2.11";
	static final String iocYear_ = "2012";

	static void register(Map<String, Site> sites, final Taxa taxa) {
		WebSitesStandIn.add(sites, "www.worldbirdnames.org", request -> request.path_.equals("/master_ioc-names_xml.xml") ? new Page(iocMasterList(taxa)) : null);
		WebSitesStandIn.add(sites, "animaldiversity.ummz.umich.edu", request -> adw(taxa, request));
		WebSitesStandIn.add(sites, "www.aluka.org", request -> aluka(taxa, request));
	}

	static String xml(String text) {
		return text.replace("&", "&amp;").replace("<", "&lt;");
	}

	/** The element of a taxon of the list with its sub-taxa; the name of a species or a subspecies is its last word */
	static void iocElement(Taxa taxa, Taxon taxon, StringBuilder list) {
		String element = taxon.rank().toLowerCase();
		String name = taxon.rank().equals("Order") ? taxon.name().toUpperCase() : taxon.name().substring(taxon.name().lastIndexOf(' ') + 1);
		list.append("<").append(element).append(taxon.extinct() ? " extinct=\"yes\">" : ">").append("<latin_name>").append(name).append("</latin_name><authority>")
				.append(xml(taxon.author())).append("</authority>");
		if (element.equals("family")) {
			list.append("<url>bow/").append(taxon.id("ioc") == null ? taxon.name().toLowerCase() : taxon.id("ioc")).append("/</url>");
		}
		list.append("\n");
		for (Taxon child : taxa.children(taxon)) {
			iocElement(taxa, child, list);
		}
		list.append("</").append(element).append(">\n");
	}

	/** The IOC master list: every order of the table's birds, down to the subspecies */
	static String iocMasterList(Taxa taxa) {
		StringBuilder list = new StringBuilder();
		for (Taxon order : taxa.children(taxa.get("Aves"))) {
			iocElement(taxa, order, list);
		}
		return "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<ioclist version=\"" + iocVersion_ + "\" year=\"" + iocYear_ + "\">\n<list>\n" + list + "</list>\n</ioclist>\n";
	}

	/** Animal Diversity Web: the account of a species, the classification page of a higher taxon; a 404 for another name */
	static Page adw(Taxa taxa, HttpRequest request) {
		String path = request.path_.replaceFirst("^/site/accounts/(information|classification)/(.*)\\.html$", "$1/$2");
		if (path.equals(request.path_)) return null;
		Taxon taxon = taxa.get(path.substring(path.indexOf('/') + 1).replace('_', ' '));
		if (taxon == null || !taxon.accepted().isEmpty() || !taxa.descendsFrom(taxon, "Animalia") || path.startsWith("information") != taxon.name().contains(" ")) {
			return new Page(html("ADW: Page not found", "<p>The page you requested could not be found.</p>")).status(404);
		}
		return new Page(html("ADW: " + taxon.name() + ": " + path.substring(0, path.indexOf('/')).toUpperCase(), "<h1>" + italic(taxon) + "</h1>"));
	}

	/** Aluka: the compilation page of a plant name, doi ...COMPILATION.PLANT-NAME-RANK.NAME.IN.CAPITALS */
	static Page aluka(Taxa taxa, HttpRequest request) {
		if (!request.path_.equals("/action/showCompilationPage")) return null;
		String doi = request.param("doi");
		String[] parts = doi.replaceFirst("^10\\.5555/AL\\.AP\\.COMPILATION\\.PLANT-NAME-", "").split("\\.", 2);
		Taxon taxon = parts.length < 2 ? null : taxa.get(parts[1].replace('.', ' '));
		if (taxon == null || !taxon.accepted().isEmpty() || !taxon.rank().equalsIgnoreCase(parts[0]) || !taxa.descendsFrom(taxon, "Plantae")) {
			return new Page(html("Aluka", "<p>No compilation found for " + doi + "</p>"));
		}
		return new Page(html("Aluka - " + taxon.name(), "<h1 class=\"compilationTitle\">" + italic(taxon) + " " + taxon.author() + "</h1>"));
	}
}
