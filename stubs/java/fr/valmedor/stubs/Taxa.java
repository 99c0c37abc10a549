// Stand-in for the real web sites, no part of the program: the data table
// stubs/taxa.tsv that the stand-in's pages are built from.
package fr.valmedor.stubs;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** One line a taxon; the columns are named by the header line. */
public class Taxa {

	public static class Taxon {
		final Map<String, String> columns_ = new LinkedHashMap<String, String>();
		final Map<String, String> ids_ = new LinkedHashMap<String, String>();
		int line_;

		public String get(String column) {
			String value = columns_.get(column);
			return value == null ? "" : value;
		}

		public String name() { return get("name"); }
		public String rank() { return get("rank"); }
		public String author() { return get("author"); }
		public String parent() { return get("parent"); }
		public String group() { return get("group"); }
		public String accepted() { return get("accepted"); }
		public boolean extinct() { return get("extinct").equals("yes"); }

		/** This site's id of the taxon, or null when the site does not know it */
		public String id(String site) { return ids_.get(site); }

		/** This site's id of the taxon, or one made from its line in the table */
		public String idOrLine(String site, int base) { return ids_.containsKey(site) ? ids_.get(site) : Integer.toString(base + line_); }

		public String genus() { return name().contains(" ") ? name().substring(0, name().indexOf(' ')) : name(); }
		public String epithet() { return name().contains(" ") ? name().substring(name().indexOf(' ') + 1) : ""; }
	}

	private final List<Taxon> taxa_ = new ArrayList<Taxon>();
	/** The lines that one site alone serves, named by their column "only" */
	private final List<Taxon> only_ = new ArrayList<Taxon>();
	private final Map<String, Taxon> byName_ = new LinkedHashMap<String, Taxon>();

	public Taxa(Path table) throws IOException {
		String[] header = null;
		for (String line : Files.readAllLines(table, StandardCharsets.UTF_8)) {
			if (line.trim().isEmpty() || line.startsWith("#")) continue;
			if (header == null) {
				header = line.split("\t");
				continue;
			}
			String[] cells = line.split("\t", -1);
			Taxon taxon = new Taxon();
			for (int i = 0; i < header.length; i++) {
				taxon.columns_.put(header[i], i < cells.length ? cells[i].trim() : "");
			}
			for (String id : taxon.get("ids").split(";")) {
				int pos = id.indexOf('=');
				if (pos > 0) taxon.ids_.put(id.substring(0, pos).trim(), id.substring(pos + 1).trim());
			}
			if (!taxon.get("only").isEmpty()) {
				only_.add(taxon);
				continue;
			}
			taxon.line_ = taxa_.size();
			taxa_.add(taxon);
			byName_.put(taxon.name().toLowerCase(), taxon);
		}
	}

	public Taxon get(String name) {
		return name == null ? null : byName_.get(name.trim().toLowerCase());
	}

	/** The accepted taxon of a synonym, else the taxon itself */
	public Taxon accepted(Taxon taxon) {
		return taxon != null && !taxon.accepted().isEmpty() && get(taxon.accepted()) != null ? get(taxon.accepted()) : taxon;
	}

	public List<Taxon> children(Taxon parent) {
		return children(parent, null);
	}

	/** The children of a taxon as one site serves them */
	public List<Taxon> children(Taxon parent, String site) {
		List<Taxon> children = new ArrayList<Taxon>();
		for (Taxon taxon : all(site)) {
			if (taxon.parent().equalsIgnoreCase(parent.name()) && taxon.accepted().isEmpty()) children.add(taxon);
		}
		return children;
	}

	/** The synonyms whose accepted name is the taxon's */
	public List<Taxon> synonyms(Taxon accepted) {
		List<Taxon> synonyms = new ArrayList<Taxon>();
		for (Taxon taxon : taxa_) {
			if (taxon.accepted().equalsIgnoreCase(accepted.name())) synonyms.add(taxon);
		}
		return synonyms;
	}

	/** The taxon, its parent, and so on up to the kingdom */
	public List<Taxon> lineage(Taxon taxon) {
		List<Taxon> lineage = new ArrayList<Taxon>();
		for (Taxon t = taxon; t != null && lineage.size() < 50; t = get(t.parent())) lineage.add(t);
		return lineage;
	}

	public boolean descendsFrom(Taxon taxon, String ancestor) {
		for (Taxon t : lineage(taxon)) {
			if (t.name().equalsIgnoreCase(ancestor)) return true;
		}
		return false;
	}

	public List<Taxon> all() {
		return taxa_;
	}

	/** All the lines that a site serves */
	public List<Taxon> all(String site) {
		List<Taxon> all = new ArrayList<Taxon>(taxa_);
		for (Taxon taxon : only_) {
			if (taxon.get("only").equals(site)) all.add(taxon);
		}
		return all;
	}

	public List<Taxon> withId(String site) {
		List<Taxon> result = new ArrayList<Taxon>();
		for (Taxon taxon : taxa_) {
			if (taxon.id(site) != null) result.add(taxon);
		}
		return result;
	}
}
