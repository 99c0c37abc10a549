/*
 * Reads a bird classification from XML into a tree of Taxon objects and writes wiki-markup reports
 * from it. The constructor parses the root element, and analyseXML walks it order by order, down
 * through families, genera, species and subspecies. Each taxon is hung under its parent and also
 * indexed by name in rank-specific TreeMaps. writeFiles then writes a family include file and four
 * summaries, and, when given the previous classification, a change report built by compare and
 * compareSpecies. The link helpers and the parser read two static genus-name maps that fillMap
 * fills once and every instance shares. Errors are printed and swallowed, so a failing step leaves
 * partial data or a partial file.
 */
package fr.valmedor;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;
import java.util.TreeSet;

import org.w3c.dom.Element;

/**
 * One instance holds one version of the classification; compare needs two instances, the current
 * one as this and the older one as the argument.
 */
class IOCClassification {

	/**
	 * The change report goes here; FileWriter opens without append, so each run replaces the
	 * previous report.
	 */
	private static final String classificationDiffFileName_ = "D:\\Users\\wbruser\\Documents\\Docs\\Java\\WikipediaBioReferences\\SVN\\libs\\ioc\\iocdump\\commons.change.txt";
	/**
	 * Commons summary at order and family level, written by the first writeSummary call in
	 * writeFiles.
	 */
	private static final String summaryCommonsFileName_ = "D:\\Users\\wbruser\\Documents\\Docs\\Java\\WikipediaBioReferences\\SVN\\libs\\ioc\\iocdump\\summary.commons.txt";
	/**
	 * French summary listing orders only.
	 */
	private static final String summaryFrOrdersFileName_ = "D:\\Users\\wbruser\\Documents\\Docs\\Java\\WikipediaBioReferences\\SVN\\libs\\ioc\\iocdump\\summary.fr.orders.txt";
	/**
	 * French summary listing orders and their families.
	 */
	private static final String summaryFrFamiliesFileName_ = "D:\\Users\\wbruser\\Documents\\Docs\\Java\\WikipediaBioReferences\\SVN\\libs\\ioc\\iocdump\\summary.fr.families.txt";
	/**
	 * French summary listing orders, families and genera, split into part sections.
	 */
	private static final String summaryFrGeneraFileName_ = "D:\\Users\\wbruser\\Documents\\Docs\\Java\\WikipediaBioReferences\\SVN\\libs\\ioc\\iocdump\\summary.fr.genera.txt";
	/**
	 * Receives one addIOCFamily line per family from dumpLine1botLines.
	 */
	private static final String summaryWBRIncludes_ = "D:\\Users\\wbruser\\Documents\\Docs\\Java\\WikipediaBioReferences\\SVN\\libs\\ioc\\iocdump\\wbr.includes.txt";

	/**
	 * Receives parse errors from analyseOrder and extinction mismatches from doChecks through
	 * displayTempError.
	 */
	private final SiteThread siteThreadForLogs_;

	/**
	 * The rank maps are keyed by the name built during parsing. They iterate in name order, and a
	 * duplicate name keeps only the last taxon put.
	 */
	final public TreeMap<String, Taxon> orderByName_ = new TreeMap<String, Taxon>();
	final public TreeMap<String, Taxon> familyByName_ = new TreeMap<String, Taxon>();
	final public TreeMap<String, Taxon> genusByName_ = new TreeMap<String, Taxon>();
	/**
	 * Species keys include the genus, as in "Turdus merula", so a species moved to another genus
	 * gets a new key.
	 */
	final public TreeMap<String, Taxon> speciesByName_ = new TreeMap<String, Taxon>();
	/**
	 * Keyed by English name, and only for species that have one; compareSpecies uses it to pair a
	 * species across versions when its Latin name changed.
	 */
	final public TreeMap<String, Taxon> speciesByEnglishName_ = new TreeMap<String, Taxon>();
	final public TreeMap<String, Taxon> subspeciesByName_ = new TreeMap<String, Taxon>();
	/**
	 * Holds every rank in one map, so a genus and a species can never share a key without one
	 * replacing the other.
	 */
	final public TreeMap<String, Taxon> taxonByName_ = new TreeMap<String, Taxon>();

	/**
	 * Family name to the cleaned page name from the XML. The value is null when the family had no
	 * url, which doChecks reports and compare treats as "no page".
	 */
	public final TreeMap<String, String> pageNameByFamily_ = new TreeMap<>();

	/**
	 * The dumps walk this list; analyseList adds each order to it as it meets it.
	 */
	public final TaxonList orders_ = new TaxonList();

	/**
	 * If parsing yields no root element, the constructor returns with every map empty and the
	 * version fields null. When isCurrent is true, counts are printed after the analysis.
	 */
	public IOCClassification(SiteThread siteThreadForLogs, String xmlContent, boolean isCurrent) {
		siteThreadForLogs_ = siteThreadForLogs;
		Element ioclistElement = WikiUtils.parseXmlToDocumentElement(xmlContent, "UTF-8");
		if (ioclistElement == null)
			return;
		// Any Throwable from the analysis is printed, and the object keeps whatever part of the
		// tree was built before it.
		try {
			analyseXML(ioclistElement);
			if (isCurrent) {
				System.out.println("XML Parsing summary:");
				System.out.println("Version=" + wikiCommonsSource_ + "/" + wikiFranceVersion_);
				System.out.println("NB Order=" + orderByName_.size());
				System.out.println("NB Family=" + familyByName_.size());
				System.out.println("NB Genus=" + genusByName_.size());
				System.out.println("NB Species=" + speciesByName_.size());
				System.out.println("NB Subspecies=" + subspeciesByName_.size());
				System.out.println("NB Taxon=" + taxonByName_.size());
				System.out.println("NB Pages=" + pageNameByFamily_.size());
				// Integer division of the character count, so 2,500,000 characters prints 2441.
				System.out.println("Xml File size=" + xmlContent.length() / 1024);
			}
		} catch (Throwable e) {
			e.printStackTrace();
		}
	}

	/**
	 * Order of output: include file, Commons summary, three French summaries, then the change
	 * report. Each writer catches its own errors, so one failing file does not stop the ones after
	 * it.
	 */
	public void writeFiles(IOCClassification previousClassification) {
		try {
			File dir = new File("iocdump");
			// mkdir returns false without throwing when the directory already exists.
			dir.mkdir();

			dumpLine1botLines();

			// The flags are (commons, withFamilies, withGenera). dumpCommons ignores withFamilies
			// and always lists families.
			writeSummary(true, true, false, summaryCommonsFileName_);
			writeSummary(false, false, false, summaryFrOrdersFileName_);
			writeSummary(false, true, false, summaryFrFamiliesFileName_);
			writeSummary(false, true, true, summaryFrGeneraFileName_);

			if (previousClassification != null) {
				writeClassificationChanges(previousClassification);
			}
		} catch (Throwable e) {
			e.printStackTrace();
		}
	}

	/**
	 * The writer is closed in finally even when compare throws part way, so lines written before
	 * the failure are flushed. Close errors are ignored.
	 */
	private void writeClassificationChanges(IOCClassification previousClassification) {
		BufferedWriter writer = null;
		try {
			writer = new BufferedWriter(new FileWriter(classificationDiffFileName_));
			compare(writer, previousClassification);
		}
		catch (Throwable e) {
			e.printStackTrace();
		}
		finally {
			if (writer != null)
				try { writer.close(); } catch (IOException e) { }
		}
		
	}

	/**
	 * When a genus has a disambiguated category, the pipe separates target and display text.
	 * Otherwise it is appended to leave an empty pipe, which MediaWiki's pipe trick expands on
	 * save.
	 */
	private static final String CommonsCatAuthorPrefix_ = "|";
	private static final String CommonsCatSuffix_ = "|";

	/**
	 * The lookup is lowercased because the map keys are lowercase. For example, "Batis" becomes
	 * "''[[Batis (oiseau)|Batis]]''", while a genus missing from the map, such as "Turdus", gives
	 * "''[[Turdus]]''". fillMap is not called here, so the map must already be filled for the
	 * disambiguated form.
	 */
	static String lien(String taxonName) {
		String page = S_francePageNameByGenusNameMap.get(taxonName.toLowerCase());
		if (page != null) {
			taxonName = page + "|" + taxonName;
		}
		return "''[[" + taxonName + "]]''";
	}

	static String lien(Taxon taxon) {
		return lien(taxon.getName());
	}

	/**
	 * Builds a Commons category link. For example, "Batis" gives "[[:Category:Batis
	 * (bird)|Batis]]", while "Turdus" gives "[[:Category:Turdus|]]"; the result is wrapped in ''
	 * when italic is true.
	 */
	static String link(String taxonName, boolean italic) {
		String page = S_commonsCatNameByGenusNameMap.get(taxonName.toLowerCase());
		if (page != null) {
			taxonName = page + CommonsCatAuthorPrefix_ + taxonName;
		} else {
			taxonName += CommonsCatSuffix_;
		}
		return italic ? "''[[:Category:" + taxonName + "]]''" : "[[:Category:" + taxonName + "]]";
	}

	/**
	 * The name goes through commonsIncertaeSedis so that such families get their order-qualified
	 * name. The link is italicised only when the rank allows italics.
	 */
	static String link(Taxon taxon) {
		return link(commonsIncertaeSedis(taxon), taxon.getRank().canNeedItalic()) ;
	}

	/**
	 * Meant to sit inside a <nowiki> block. For a genus Turdus it yields
	 * "''[[:Category:</nowiki>[[:Category:Turdus|]]<nowiki>|]]''", which renders as literal
	 * "[[:Category:", a live link, then literal "|]]".
	 */
	static String doublelink(Taxon taxon) {
		return taxon.getItalicIfNeeded()
				+ "[[:Category:</nowiki>"
				+ link(commonsIncertaeSedis(taxon), false)
				+ "<nowiki>" + CommonsCatSuffix_ + "]]"
				+ taxon.getItalicIfNeeded();
	}

	/**
	 * Uses the raw name without the incertae sedis rewrite, and appends the author text that Taxon
	 * supplies.
	 */
	static String linkAndAuthor(Taxon taxon) {
		return link(taxon.getName(), taxon.getRank().canNeedItalic()) + taxon.getAuthorPrefixedBySpaces();		
	}
	
	/**
	 * Walks only the previous version's families and genera and looks each up by name in this
	 * instance. Taxa that exist only in the current version are therefore never reported as
	 * additions. fillMap runs first so that link gives disambiguated names.
	 */
	private void compare(Writer writer, IOCClassification previousClassification) throws IOException {
		fillMap();
		
		for (Taxon previousFamily : previousClassification.familyByName_.values()) {
			Taxon currentFamily = familyByName_.get(previousFamily.getName());
			if (currentFamily == null) {
				writer.write("* Family " + link(previousFamily) + " has been suppressed");
				writer.write(FileUtils.lineSeparator);
				continue ;
			}
			String previousPageName = previousClassification.pageNameByFamily_.get(previousFamily.getName());
			String currentPageName = pageNameByFamily_.get(currentFamily.getName());
			// The page comparison handles null on either side and ignores case. Two nulls count as
			// equal, while a previous page with no current page counts as a change, because
			// equalsIgnoreCase(null) is false.
			if (previousPageName == null ? currentPageName != null : !previousPageName.equalsIgnoreCase(currentPageName)) {
				writer.write("* Family " + link(previousFamily) + " page changed from " + previousPageName + " to " + currentPageName);
				writer.write(FileUtils.lineSeparator);
			}

			// Reports when the set of genus names under the family differs, using
			// equalsOnSubTaxon.
			if (!equalsOnSubTaxon(previousFamily, currentFamily)) {
				writer.write("* Family " + link(previousFamily) + " genera list has changed");
				writer.write(FileUtils.lineSeparator);
			}

			if (!previousFamily.getParent().getName().equalsIgnoreCase(currentFamily.getParent().getName())) {
				writer.write("* Family " + link(previousFamily) + " changed order from " + previousFamily.getParent().getName() + " to " + currentFamily.getParent().getName());
				writer.write(FileUtils.lineSeparator);
			}
		}
		// A suppressed genus still goes through compareSpecies, so the report shows where its
		// species went.
		for (Taxon previousGenus : previousClassification.genusByName_.values()) {
			Taxon currentGenus = genusByName_.get(previousGenus.getName());
			if (currentGenus == null) {
				writer.write("* Genus " + link(previousGenus) + " has been suppressed");
				writer.write(FileUtils.lineSeparator);
				compareSpecies(writer, previousGenus, previousClassification);
				continue ;
			}
			// Detail lines for the species are only produced when the member list differs.
			if (!equalsOnSubTaxon(previousGenus, currentGenus)) {
				writer.write("* Genus " + link(previousGenus) + " species list has changed");
				writer.write(FileUtils.lineSeparator);
				compareSpecies(writer, previousGenus, previousClassification);
			}

			if (!previousGenus.getParent().getName().equalsIgnoreCase(currentGenus.getParent().getName())) {
				// The first line is a readable report. The second is a ready-to-paste note wrapped
				// in nowiki, with doublelink showing the old and new family.
				writer.write("* Genus " + link(previousGenus) + " changed family from " + previousGenus.getParent().getName() + " to " + commonsIncertaeSedis(currentGenus.getParent()));
				writer.write(FileUtils.lineSeparator);
				writer.write("*:<nowiki>* '''{{Note:}}''' {{Taxasource|"+ wikiCommonsSource_ +"}} moved genus ''" + previousGenus.getName() + "'' from family " + doublelink(previousGenus.getParent()) + " to " + doublelink(currentGenus.getParent()) + "</nowiki>");
				writer.write(FileUtils.lineSeparator);
			}
		}
	}

	/**
	 * Sums the sizes of the inner maps. For example, {G1:{a,b}, G2:{c}} gives 3.
	 */
	int getTaxonCount(TreeMap<Taxon, TreeMap<Taxon, Taxon>> mapOfMap) {
		int count = 0;
		for (Map.Entry<Taxon, TreeMap<Taxon, Taxon>> entry : mapOfMap.entrySet()) {
			count += entry.getValue().size();
		}
		return count;
	}

	/**
	 * Sorts the species that changed around one genus into four groups and writes notes and bullet
	 * lines for them. The groups are moved out to another genus, moved in from another genus,
	 * renamed within the genus, and suppressed. A species whose full Latin name still exists is
	 * ignored. The others are paired across versions by English name, and a species with no
	 * English name or no match counts as suppressed.
	 */
	private void compareSpecies(Writer writer, Taxon previousGenus, IOCClassification previousClassification) throws IOException {
		//Taxon - oldspecies/newspecies
		TreeMap<Taxon, TreeMap<Taxon, Taxon>> movedOutsideSpeciesByOldSpeciesByNewGenus = new TreeMap<Taxon, TreeMap<Taxon, Taxon>>();
		// The moved-in map is grouped by the genus the species came from. The flat maps beside it
		// hold the same pairs ungrouped, for the counts and single-species wording.
		TreeMap<Taxon, TreeMap<Taxon, Taxon>> movedInsideSpeciesByOldSpeciesByOldGenus = new TreeMap<Taxon, TreeMap<Taxon, Taxon>>();
		TreeMap<Taxon, Taxon> movedOutsideSpeciesByOldSpecies = new TreeMap<Taxon, Taxon>();
		TreeMap<Taxon, Taxon> movedInsideSpeciesByOldSpecies = new TreeMap<Taxon, Taxon>();
		TreeMap<Taxon, Taxon> renamedSpeciesByOldSpecies = new TreeMap<Taxon, Taxon>();
		TreeSet<Taxon> suppressedSpeciesSet = new TreeSet<Taxon>();

		// This is null when the genus was suppressed; the moved-in pass and the redirect
		// suggestions both depend on it.
		Taxon currentGenus = genusByName_.get(previousGenus.getName());
		for (Taxon previousSpecies : previousGenus.getSubTaxa()) {
			Taxon currentSpecies = speciesByName_.get(previousSpecies.getName());
			if (currentSpecies != null)
				continue;

			String englishName = previousSpecies.getDataString(Taxon.DATA_KEY.EnglishName);
			if (englishName == null) {
				suppressedSpeciesSet.add(previousSpecies);
				continue;
			}
			currentSpecies = speciesByEnglishName_.get(englishName);
			if (currentSpecies == null) {
				suppressedSpeciesSet.add(previousSpecies);
				continue ;
			}
			String newGenusName = currentSpecies.getGenusName();
			// Same genus and a new Latin name means a rename. The second loop can find the same
			// pair from the other side and puts the same key and value again, so it is listed
			// once.
			if (previousGenus.getName().equalsIgnoreCase(newGenusName)) { // Species has been renamed inside the same genus: example Bradypterus mandelli / Bradypterus grosvenori
				renamedSpeciesByOldSpecies.put(previousSpecies, currentSpecies);
				continue ;
			}
			movedOutsideSpeciesByOldSpecies.put(previousSpecies, currentSpecies);

			// Pairs are grouped under the target genus, taken from this version's map, so the note
			// can list each target genus once.
			Taxon newGenus = genusByName_.get(newGenusName);
			TreeMap<Taxon, Taxon> movedSpeciesByOldSpeciesMap = movedOutsideSpeciesByOldSpeciesByNewGenus.get(newGenus);
			if (movedSpeciesByOldSpeciesMap == null) {
				movedSpeciesByOldSpeciesMap = new TreeMap<Taxon, Taxon>();
				movedOutsideSpeciesByOldSpeciesByNewGenus.put(newGenus, movedSpeciesByOldSpeciesMap);
			}
			movedSpeciesByOldSpeciesMap.put(previousSpecies, currentSpecies);
		}
		// Only a genus that still exists can have species moved into it.
		if (currentGenus != null) {
			for (Taxon currentSpecies : currentGenus.getSubTaxa()) {
				Taxon previousSpecies = previousClassification.speciesByName_.get(currentSpecies.getName());
				if (previousSpecies != null)
					continue;

				String englishName = currentSpecies.getDataString(Taxon.DATA_KEY.EnglishName);
				if (englishName == null) {
					continue;
				}
				// This lookup is against the previous version's English-name map, the mirror of
				// the first loop.
				previousSpecies = previousClassification.speciesByEnglishName_.get(englishName);
				if (previousSpecies == null) {
					continue ;
				}

				String oldGenusName = previousSpecies.getGenusName();
				if (previousGenus.getName().equalsIgnoreCase(oldGenusName)) { // Species has been renamed inside the same genus: example Bradypterus mandelli / Bradypterus grosvenori
					renamedSpeciesByOldSpecies.put(previousSpecies, currentSpecies);
					continue ;
				}
				movedInsideSpeciesByOldSpecies.put(previousSpecies, currentSpecies);
				Taxon oldGenus = previousClassification.genusByName_.get(oldGenusName);
				TreeMap<Taxon, Taxon> movedSpeciesByOldSpeciesMap = movedInsideSpeciesByOldSpeciesByOldGenus.get(oldGenus);
				if (movedSpeciesByOldSpeciesMap == null) {
					movedSpeciesByOldSpeciesMap = new TreeMap<Taxon, Taxon>();
					movedInsideSpeciesByOldSpeciesByOldGenus.put(oldGenus, movedSpeciesByOldSpeciesMap);
				}
				movedSpeciesByOldSpeciesMap.put(previousSpecies, currentSpecies);
			}
		}
		// If no group has anything in it, compareSpecies writes nothing at all for this genus.
		if (movedOutsideSpeciesByOldSpeciesByNewGenus.isEmpty() && movedInsideSpeciesByOldSpeciesByOldGenus.isEmpty() && renamedSpeciesByOldSpecies.isEmpty() && suppressedSpeciesSet.isEmpty())
			return ;
		
		if (movedOutsideSpeciesByOldSpeciesByNewGenus.size() > 0) {
			// When the genus is gone, the note wording depends on how many species the old genus
			// had. With more than one it uses a plural wording; with exactly one it names that
			// species through doublelink.
			if (currentGenus == null) {
				if (previousGenus.getSubTaxaCount() > 1) {
					writer.write("*:<nowiki>* '''{{Note:}}''' This genus is no more recognized by {{Taxasource|"+  wikiCommonsSource_ +"}} which places these species in {{SimpleTaxa|" + (movedOutsideSpeciesByOldSpeciesByNewGenus.size() > 1 ? "genera" : "genus"));
				} else {
					writer.write("*:<nowiki>* '''{{Note:}}''' This genus is no more recognized by {{Taxasource|"+  wikiCommonsSource_ +"}} which places " + doublelink(previousGenus.getSubTaxa().get(0)) + " in {{SimpleTaxa|" + (movedOutsideSpeciesByOldSpeciesByNewGenus.size() > 1 ? "genera" : "genus"));
				}
			} else {
				// When the genus still exists, the note counts the moved species. For example, 3
				// moves give "|note=3 species that were placed here ...".
				if (movedOutsideSpeciesByOldSpecies.size() > 1) {
					writer.write("*:<nowiki>|note=" + movedOutsideSpeciesByOldSpecies.size() + " species that were placed here in {{Taxasource|"+  previousClassification.wikiCommonsSource_ +"}} have been moved to {{SimpleTaxa|" + (movedOutsideSpeciesByOldSpeciesByNewGenus.size() > 1 ? "genera" : "genus"));
				} else {
					writer.write("*:<nowiki>|note={{Taxasource|"+ wikiCommonsSource_ +"}} has moved " + doublelink(movedOutsideSpeciesByOldSpecies.firstKey()) + " to {{SimpleTaxa|" + (movedOutsideSpeciesByOldSpeciesByNewGenus.size() > 1 ? "genera" : "genus"));					
				}
			}
			// Target genera come first as category links closing and reopening nowiki, then the
			// renamed species; both come out in the maps' sort order.
			for (Map.Entry<Taxon, TreeMap<Taxon, Taxon>> entry : movedOutsideSpeciesByOldSpeciesByNewGenus.entrySet()) {
				String page = entry.getKey().getCommonsCategoryName();
				writer.write("|</nowiki>[[:Category:" + page + "|" + page + "]]<nowiki>");
			}
			writer.write("}} as {{SimpleTaxa|species");
			for (Map.Entry<Taxon, TreeMap<Taxon, Taxon>> entry : movedOutsideSpeciesByOldSpeciesByNewGenus.entrySet()) {
				for (Map.Entry<Taxon, Taxon> entry2 : entry.getValue().entrySet()) {
					writer.write("|</nowiki>[[:Category:" + entry2.getValue().getName() + "|]]<nowiki>");
				}
			}
			writer.write("}}</nowiki>");
			writer.write(FileUtils.lineSeparator);
			
			// Redirect suggestions are only written for a genus that no longer exists.
			if (currentGenus == null) {
				if (movedOutsideSpeciesByOldSpeciesByNewGenus.size() == 1) {
					for (Map.Entry<Taxon, TreeMap<Taxon, Taxon>> entry : movedOutsideSpeciesByOldSpeciesByNewGenus.entrySet()) {
						Taxon newGenus = entry.getKey();
						// One target genus with a single species gives a redirect to that species.
						// Otherwise the redirect goes to the genus.
						if (newGenus.getSubTaxaCount() == 1)
							writer.write("*:<nowiki>{{Invalid taxon category redirect|" + newGenus.getSubTaxa().get(0).getName() + "|source="+ wikiCommonsSource_ +"}}</nowiki>");
						else
							writer.write("*:<nowiki>{{Synonym taxon category redirect|" + newGenus.getName() + "|source="+ wikiCommonsSource_ +"}}</nowiki>");
						writer.write(FileUtils.lineSeparator);
					}
				} else {
					// With several target genera, their family names are collected in a sorted
					// set. A single family gives a redirect to it.
					if (movedOutsideSpeciesByOldSpeciesByNewGenus.size() > 1) {
						TreeSet<String> familySet = new TreeSet<>();
						for (Map.Entry<Taxon, TreeMap<Taxon, Taxon>> entry : movedOutsideSpeciesByOldSpeciesByNewGenus.entrySet()) {
							Taxon newGenus = entry.getKey();
							familySet.add(newGenus.getParent().getName());
						}
						if (familySet.size() == 1)
							writer.write("*:<nowiki>{{Invalid taxon category redirect|" + familySet.first() + "|source="+ wikiCommonsSource_ +"}}</nowiki>");
						else {
							// Several families are written as plain text. For example,
							// {Muscicapidae, Turdidae} gives "...redirect to Muscicapidae,
							// Turdidae", because the prefix turns into ", " after the first name.
							String prefix = "*:This Category should be transformed into a redirect to ";
							for (String family : familySet) {
								writer.write(prefix);
								writer.write(family);
								prefix = ", ";
							}
						}
						writer.write(FileUtils.lineSeparator);
					}
				}
			}
			
		}
		// The plural wording counts the species across all source genera with getTaxonCount. The
		// genus/genera word follows the number of source genera.
		if (movedInsideSpeciesByOldSpeciesByOldGenus.size() > 0) {
			if (movedInsideSpeciesByOldSpecies.size() > 1) {
				writer.write("*:<nowiki>|note={{Taxasource|"+ wikiCommonsSource_ +"}} has moved here " + getTaxonCount(movedInsideSpeciesByOldSpeciesByOldGenus) + " species from {{SimpleTaxa|" + (movedInsideSpeciesByOldSpeciesByOldGenus.size() > 1 ? "genera" : "genus"));
			} else {
				writer.write("*:<nowiki>|note={{Taxasource|"+ wikiCommonsSource_ +"}} has moved here ''[[:Category:</nowiki>[[:Category:" + movedInsideSpeciesByOldSpecies.firstKey().getName() + CommonsCatSuffix_ + "]]<nowiki>" + CommonsCatSuffix_ + "]]'' from {{SimpleTaxa|" + (movedInsideSpeciesByOldSpeciesByOldGenus.size() > 1 ? "genera" : "genus"));
			}
			
			for (Map.Entry<Taxon, TreeMap<Taxon, Taxon>> entry : movedInsideSpeciesByOldSpeciesByOldGenus.entrySet()) {
				String page = entry.getKey().getCommonsCategoryName();
				writer.write("|</nowiki>[[:Category:" + page + "|" + page + "]]<nowiki>");
			}
			writer.write("}} as {{SimpleTaxa|species");
			for (Map.Entry<Taxon, TreeMap<Taxon, Taxon>> entry : movedInsideSpeciesByOldSpeciesByOldGenus.entrySet()) {
				for (Map.Entry<Taxon, Taxon> entry2 : entry.getValue().entrySet()) {
					writer.write("|</nowiki>[[:Category:" + entry2.getValue().getName() + "|]]<nowiki>");
				}
			}
			writer.write("}}</nowiki>");
			writer.write(FileUtils.lineSeparator);
		}
		
		// All renames go on one note line, separated by commas.
		if (!renamedSpeciesByOldSpecies.isEmpty()) {
			String prefix = "*:<nowiki>|note=";
			for (Map.Entry<Taxon, Taxon> entry : renamedSpeciesByOldSpecies.entrySet()) {
				writer.write(prefix + doublelink(entry.getKey()) + " has been renamed " + doublelink(entry.getValue()));
				prefix = ", ";
			}
			writer.write("</nowiki>");
			writer.write(FileUtils.lineSeparator);
		}

		// When the species went to more than one genus, a per-genus bullet is added and the
		// species lines drop one level deeper.
		boolean multipleNewGenus = movedOutsideSpeciesByOldSpeciesByNewGenus.size() > 1;
		for (Map.Entry<Taxon, TreeMap<Taxon, Taxon>> entry : movedOutsideSpeciesByOldSpeciesByNewGenus.entrySet()) {
			if (multipleNewGenus) {
				writer.write("** moved to genus " + link(entry.getKey()));
				writer.write(FileUtils.lineSeparator);
			}
			for (Map.Entry<Taxon, Taxon> subentry : entry.getValue().entrySet()) {
				writer.write((multipleNewGenus ? "*** Species " : "** Species ") + linkAndAuthor(subentry.getKey()) + " has been renamed " + linkAndAuthor(subentry.getValue()));
				writer.write(FileUtils.lineSeparator);
			}
		}

		for (Map.Entry<Taxon, Taxon> entry : renamedSpeciesByOldSpecies.entrySet()) {
			writer.write("** Species " + linkAndAuthor(entry.getKey()) + " has been renamed " + linkAndAuthor(entry.getValue()));
			writer.write(FileUtils.lineSeparator);
		}

		// Suppressed species come out in the set's sort order, one line each.
		for (Taxon suppressedSpeciesName : suppressedSpeciesSet) {
			writer.write("** Species " + link(suppressedSpeciesName) + " has been suppressed");
			writer.write(FileUtils.lineSeparator);
		}
	}
	
	/**
	 * False when the counts differ or any previous sub-taxon name is missing from the current
	 * list. For example, {a,b} against {a,c} has equal counts, but b is not found, so the result
	 * is false.
	 */
	private boolean equalsOnSubTaxon(Taxon previousGenus, Taxon currentGenus) {
		if (currentGenus.getName().equals("Xenoperdix")) {
			int count = 3;
		}
		if (previousGenus.getSubTaxaCount() != currentGenus.getSubTaxaCount())
			return false ;
		for (Taxon previousSpecies : previousGenus.getSubTaxa()) {
			if (currentGenus.getSubTaxa().findTaxonByName(previousSpecies.getName(), false) == null)
				return false ;
		}
		return true ;
	}


	/**
	 * Built lazily by getAvesTaxon, one per instance, so each classification has its own root.
	 */
	Taxon avesTaxon_ = null;
	/**
	 * Its length is used to cut the prefix off a family name, keeping whatever follows it, such as
	 * a number.
	 */
	private final static String incertaeSedis = "Incertae Sedis";

	/**
	 * Builds the chain Chordata, then Vertebrata, then Aves on the first call and returns the same
	 * Aves object after that. analyseList makes every order its child.
	 */
	Taxon getAvesTaxon() {
		if (avesTaxon_ == null) {
			Taxon chordataTaxon = new Taxon("Chordata", "", TaxonRank.Phylum);
			Taxon vertebrataTaxon = new Taxon("Vertebrata", "", TaxonRank.Subphylum);
			vertebrataTaxon.setParent(chordataTaxon);
			avesTaxon_ = new Taxon("Aves", "", TaxonRank.Class);
			avesTaxon_.setParent(vertebrataTaxon);
		}
		return avesTaxon_;
	}

	/**
	 * Writes one line per family in family-name order, in the form `
	 * addIOCFamily("Family","Order");`. A family with no parent gets an empty order string.
	 */
	void dumpLine1botLines(Writer writer) throws IOException {
		for (Taxon family : familyByName_.values()) {
			Taxon order = family.getParent();
			String orderName = order == null ? "" : order.getName();
			String familyName = commonsIncertaeSedis(family);

			writer.write("        addIOCFamily(\"");
			writer.write(familyName);
			writer.write("\",\"");
			writer.write(orderName);
			writer.write("\");");
			writer.write(FileUtils.lineSeparator);
		}
	}

	/**
	 * Writes the include file; errors are printed and the writer is closed in finally.
	 */
	void dumpLine1botLines() {
		BufferedWriter writer = null;
		try {
			writer = new BufferedWriter(new FileWriter(summaryWBRIncludes_));
			dumpLine1botLines(writer);
		}
		catch (Throwable e) {
			e.printStackTrace();
		}
		finally {
			if (writer != null)
				try { writer.close(); } catch (IOException e) { }
		}
	}

	/**
	 * Builds the French count suffix. An order gets families, genera and species; a family gets
	 * genera and species; lower ranks get species only. For example, an order with 2 families, 5
	 * genera and 1 species gives " <small>(2 familles, 5 genres, 1 espèce)</small>". The plural s
	 * is added only above 1, so zero stays singular.
	 */
	String taxonSubTaxaCount(Taxon taxon) {
		StringBuilder sb = new StringBuilder();
		sb.append(" <small>(");

		boolean addSpace = false;
		if (taxon.getRank() == TaxonRank.Order) {
			int familyCount = taxon.getSubTaxaCount(TaxonRank.Family);
			sb.append(familyCount);
			sb.append(" famille");
			sb.append(familyCount > 1 ? "s" : "");
			addSpace = true;
		}
		if (taxon.getRank().isStrictlyHigher(TaxonRank.Genus)) {
			if (addSpace)
				sb.append(", ");
			int generaCount = taxon.getSubTaxaCount(TaxonRank.Genus);
			sb.append(generaCount);
			sb.append(" genre");
			sb.append(generaCount > 1 ? "s" : "");
			addSpace = true;
		}
		if (addSpace)
			sb.append(", ");
		int speciesCount = taxon.getSubTaxaCount(TaxonRank.Species);
		sb.append(speciesCount);
		sb.append(" espèce");
		sb.append(speciesCount > 1 ? "s" : "");
		sb.append(")</small>");
		return sb.toString();
	}

	/**
	 * withGenera turns orders into == headings and families into top-level bullets; otherwise
	 * orders and families are nested bullets. fillMap runs first so that lien can return
	 * disambiguated French page names.
	 */
	void dumpFrance(Writer writer, boolean withFamilies, boolean withGenera) throws IOException {
		fillMap();
		for (Taxon order : orders_) {
			if (withGenera) {
				writer.write(FileUtils.lineSeparator);
				writer.write("== ordre [[" + order.getName() + "]]" + order.getDaggerPrefixedBySpace() + taxonSubTaxaCount(order) + " ==");
			} else {
				writer.write("* ordre [[" + order.getName() + "]]" + order.getDaggerPrefixedBySpace() + taxonSubTaxaCount(order) + "");				
			}
			writer.write(FileUtils.lineSeparator);

			if (!withFamilies)
				continue;

			for (Taxon family : order.getSubTaxa()) {

				// Section headers splitting the genera list into parts
				if (withGenera) {
					if (family.getName().equalsIgnoreCase("Acanthisittidae")) {
						writer.write("=== partie 1 ===");
						writer.write(FileUtils.lineSeparator);
					}
					else if (family.getName().equalsIgnoreCase("Cotingidae")) {
						writer.write(FileUtils.lineSeparator);
						writer.write("=== partie 2 ===");
						writer.write(FileUtils.lineSeparator);
					}
					else if (family.getName().equalsIgnoreCase("Laniidae")) {
						writer.write(FileUtils.lineSeparator);
						writer.write("=== partie 3 ===");
						writer.write(FileUtils.lineSeparator);
					}
					else if (family.getName().equalsIgnoreCase("Donacobiidae")) {
						writer.write(FileUtils.lineSeparator);
						writer.write("=== partie 4 ===");
						writer.write(FileUtils.lineSeparator);
					}
					else if (family.getName().equalsIgnoreCase("Muscicapidae")) {
						writer.write(FileUtils.lineSeparator);
						writer.write("=== partie 5 ===");
						writer.write(FileUtils.lineSeparator);
					}
					else if (family.getName().equalsIgnoreCase("Emberizidae")) {
						writer.write(FileUtils.lineSeparator);
						writer.write("=== partie 6 ===");
						writer.write(FileUtils.lineSeparator);
					}					
				}

				if (withGenera) {
					writer.write("* famille [[" + family.getName() + "]]" + family.getDaggerPrefixedBySpace() + taxonSubTaxaCount(family));
				} else {
					writer.write("** famille [[" + family.getName() + "]]" + family.getDaggerPrefixedBySpace() + taxonSubTaxaCount(family));
				}
				writer.write(FileUtils.lineSeparator);
				if (withGenera) {
					for (Taxon genus : family.getSubTaxa()) {
						writer.write("** genre " + lien(genus) + genus.getDaggerPrefixedBySpace() + taxonSubTaxaCount(genus));
						writer.write(FileUtils.lineSeparator);
					}
				}
			}
		}
	}

	/**
	 * A family whose name starts with the prefix, ignoring case, is renamed to include its order.
	 * For example, "Incertae Sedis 2" under "Passeriformes" becomes "Passeriformes Family Incertae
	 * Sedis 2". Names already rewritten by analyseOrder no longer start with the prefix and come
	 * back unchanged.
	 */
	static String commonsIncertaeSedis(Taxon family) {
		if (family.getRank() == TaxonRank.Family && StringUtils.startsWithIgnoreCase(family.getName(), incertaeSedis, 0)) {
			String newName = family.getParent().getName() + " Family " + incertaeSedis + family.getName().substring(incertaeSedis.length());
			return newName.trim();
		}
		return family.getName() ;
	}

	/**
	 * Opens the file, hands it to the Commons or French dump, and closes it in finally; errors are
	 * printed, not thrown.
	 */
	void writeSummary(boolean commons, boolean withFamilies, boolean withGenera, String fileName) {
		BufferedWriter writer = null;
		try {
			writer = new BufferedWriter(new FileWriter(fileName));
			if (commons) {
				dumpCommons(writer, withGenera);
			} else {
				dumpFrance(writer, withFamilies, withGenera);
			}
		} catch (Throwable e) {
			e.printStackTrace();
		} finally {
			if (writer != null)
				try { writer.close(); } catch (IOException e) { }
		}
	}

	/**
	 * Species counts come from getSubTaxaCount with the Species rank, for each order, family and
	 * genus.
	 */
	void dumpCommons(Writer writer, boolean withGenera) throws IOException {
		fillMap();
		for (Taxon order : orders_) {
			int count = order.getSubTaxaCount(TaxonRank.Species);
			if (withGenera) {
				writer.write(FileUtils.lineSeparator);
				writer.write("== order [[" + order.getName() + CommonsCatSuffix_ + "]]" + order.getDaggerPrefixedBySpace() + " <small>(" + count + " species)</small> ==");
			} else {
				writer.write("* order [[:Category:" + order.getName() + CommonsCatSuffix_ + "]]" + order.getDaggerPrefixedBySpace() + " <small>(" + count + " species)</small>");				
			}
			writer.write(FileUtils.lineSeparator);

			for (Taxon family : order.getSubTaxa()) {
				String familyName = family.getName();
				// A family literally named "Incertae sedis" is skipped in the order and family
				// summary but kept when genera are listed.
				if (familyName.equalsIgnoreCase("Incertae sedis") && !withGenera) {
					continue ;
				}
				familyName = commonsIncertaeSedis(family);

				count = family.getSubTaxaCount(TaxonRank.Species);
				writer.write((withGenera ? "" : "*") + "* family [[:Category:" + familyName  + CommonsCatSuffix_ + "]]" + family.getDaggerPrefixedBySpace() + " <small>(" + count + " species)</small>");
				writer.write(FileUtils.lineSeparator);

				if (withGenera) {
					for (Taxon genus : family.getSubTaxa()) {
						count = genus.getSubTaxaCount(TaxonRank.Species);
						// Inside this branch withGenera is true, so the conditional prefix adds
						// nothing. Genera sit at two stars under one-star families.
						writer.write((withGenera ? "" : "*") + "** genus " + link(genus) + genus.getDaggerPrefixedBySpace() + " <small>(" + count + " species)</small>");
						writer.write(FileUtils.lineSeparator);
					}
				}
			}
		}
	}

	/**
	 * Filled by analyseXML; the version fields stay null if the constructor found no root element.
	 */
	public String version_;
	public String year_;
	public String wikiFranceVersion_;
	public String wikiCommonsSource_;
	/**
	 * DOM getAttribute returns an empty string for a missing attribute. Version "9.2" makes
	 * wikiCommonsSource_ "ioc9.2", and wikiFranceVersion_ becomes "version 9.2, " followed by the
	 * year.
	 */
	void analyseXML(Element ioclistElement) {
		version_ = ioclistElement.getAttribute("version");
		year_ = ioclistElement.getAttribute("year");
		wikiFranceVersion_ = "version " + version_ + ", " + year_;
		wikiCommonsSource_ = "ioc" + version_;
		
		Element listElement = WikiUtils.findSubElementByName(ioclistElement, "list");
		if (listElement == null)
			return ;
		analyseList(listElement);
	}
	
	/**
	 * Order names are normalised with capitalizeAndLowercase. Each order is linked both ways with
	 * the Aves root and indexed before its families are read.
	 */
	void analyseList(Element divElement) {
		// Search sub divs
		for (Element subElement : WikiUtils.findSubElementsByName(divElement, "order")) {
			String orderName = getNodeValue(subElement, "latin_name");
			String author = getNodeValue(subElement, "authority");
			String extinct = subElement.getAttribute("extinct");
			// Only "yes", in any case, marks a taxon extinct; a missing attribute gives "" and so
			// false.
			boolean isExtinct = (extinct != null && extinct.equalsIgnoreCase("yes"));

			Taxon order = new Taxon(StringUtils.capitalizeAndLowercase(orderName), author, TaxonRank.Order);
			order.setParent((getAvesTaxon()));
			order.setExtinct(isExtinct);
			orders_.add(order);
			getAvesTaxon().addSubTaxon(order);
			orderByName_.put(order.getName(), order);
			taxonByName_.put(order.getName(), order);

			analyseOrder(order, subElement);
		}
	}

	/**
	 * The page name is read from the "file" child, or from "url" if there is none. A family with
	 * neither is logged, and only Pityriaseidae receives a fixed page name.
	 */
	void analyseOrder(Taxon order, Element divElement) {
		for (Element subElement : WikiUtils.findSubElementsByName(divElement, "family")) {
			String familyName = getNodeValue(subElement, "latin_name");
			String author = getNodeValue(subElement, "authority");
			String extinct = subElement.getAttribute("extinct");
			boolean isExtinct = (extinct != null && extinct.equalsIgnoreCase("yes"));
			String url = getNodeValue(subElement, "file");
			if (url == null)
				url = getNodeValue(subElement, "url");
			if (url == null) {
				siteThreadForLogs_.displayTempError("family " + familyName + " has no associated url !!!!!!!!!!!!!!!!!!!!!!");
				if (familyName.equalsIgnoreCase("Pityriaseidae")) {
					url = "batises";
				}
			}
			else {
				// Clean url
				if (url.startsWith("bow/"))
					url = url.substring("bow/".length());
				// The strips run in a fixed order. For example, "bow/n-pittas.html" becomes
				// "n-pittas.html", then "pittas.html", then "pittas". A trailing "/" is removed
				// before the ".html" check.
				if (url.endsWith("/"))
					url = url.substring(0, url.length() - "/".length());
				if (url.startsWith("n-"))
					url = url.substring("n-".length());		
				if (url.endsWith(".html"))
					url = url.substring(0, url.length() - ".html".length());
			}
			
			// The prefix check here is case sensitive. The rewritten name, such as "Passeriformes
			// Family Incertae Sedis 2", is the key in every map and in pageNameByFamily_.
			if (familyName.startsWith("Incertae Sedis")) {
				familyName = order.getName() + " Family " + incertaeSedis + familyName.substring(incertaeSedis.length());
			} else {
				familyName = StringUtils.capitalizeAndLowercase(familyName);
			}
			Taxon family = new Taxon(familyName, author, TaxonRank.Family);
			family.setExtinct(isExtinct);
			order.addSubTaxon(family);
			familyByName_.put(family.getName(), family);
			taxonByName_.put(family.getName(), family);

			// The value is stored even when url is null, so the family still appears as a key.
			pageNameByFamily_.put(family.getName(), url);

			analyseFamily(family, subElement);
		}
	}
	
	void analyseFamily(Taxon family, Element divElement) {
		for (Element subElement : WikiUtils.findSubElementsByName(divElement, "genus")) {
			String genusName = getNodeValue(subElement, "latin_name");
			String author = getNodeValue(subElement, "authority");
			String extinct = subElement.getAttribute("extinct");
			boolean isExtinct = (extinct != null && extinct.equalsIgnoreCase("yes"));

			Taxon genus = new Taxon(StringUtils.capitalizeAndLowercase(genusName), author, TaxonRank.Genus);
			genus.setExtinct(isExtinct);
			family.addSubTaxon(genus);

			// fillMap returns at once after its first fill. It is needed here because
			// setFrenchAndCommonsNames reads the two static maps.
			fillMap();
			genus.setFrenchAndCommonsNames(S_commonsCatNameByGenusNameMap, S_francePageNameByGenusNameMap);
			
			genusByName_.put(genus.getName(), genus);
			taxonByName_.put(genus.getName(), genus);

			analyseGenus(genus, subElement);
		}
	}

	void analyseGenus(Taxon genus, Element divElement) {
		for (Element subElement : WikiUtils.findSubElementsByName(divElement, "species")) {
			String speciesName = getNodeValue(subElement, "latin_name");
			String author = getNodeValue(subElement, "authority");
			String extinct = subElement.getAttribute("extinct");
			String englishName = getNodeValue(subElement, "english_name");
			boolean isExtinct = (extinct != null && extinct.equalsIgnoreCase("yes"));

			// The species name is the genus name plus the lowercased epithet. For example, genus
			// "Turdus" and "Merula" give "Turdus merula".
			Taxon species = new Taxon(genus.getName() + " " + speciesName.toLowerCase(), author, TaxonRank.Species);
			species.setExtinct(isExtinct);
			genus.addSubTaxon(species);
			speciesByName_.put(species.getName(), species);
			taxonByName_.put(species.getName(), species);

			// Without an English name, the species cannot be paired across versions, so
			// compareSpecies reports it as suppressed when its Latin name changes.
			if (englishName != null) {
				speciesByEnglishName_.put(englishName, species);
				species.setData(Taxon.DATA_KEY.EnglishName, englishName);
			}

			analyseSpecies(species, subElement);
		}
	}

	void analyseSpecies(Taxon species, Element divElement) {
		for (Element subElement : WikiUtils.findSubElementsByName(divElement, "subspecies")) {
			String subspeciesName = getNodeValue(subElement, "latin_name");
			String author = getNodeValue(subElement, "authority");
			String extinct = subElement.getAttribute("extinct");
			boolean isExtinct = (extinct != null && extinct.equalsIgnoreCase("yes"));

			// The subspecies name is the species name plus the lowercased epithet, for example
			// "Turdus merula azorensis".
			Taxon subspecies = new Taxon(species.getName() + " " + subspeciesName.toLowerCase(), author, TaxonRank.Subspecies);
			subspecies.setExtinct(isExtinct);
			species.addSubTaxon(subspecies);
			subspeciesByName_.put(subspecies.getName(), subspecies);
			taxonByName_.put(subspecies.getName(), subspecies);

			taxonByName_.put(subspecies.getName(), subspecies);
		}
	}

	/**
	 * Returns null when the child is absent. Otherwise it returns the child's text with any
	 * literal CDATA markers removed and surrounding whitespace trimmed.
	 */
	static String getNodeValue(Element element, String nodeName) {
		Element subElement = WikiUtils.findSubElementByName(element, nodeName);
		if (subElement == null)
			return null;
		return subElement.getTextContent().replace("<![CDATA[", "").replace("]]>", "").trim(); 
	}


	/**
	 * Warns about families that have no page, then reconciles the extinct flags bottom up. A taxon
	 * whose children are all extinct is logged and marked extinct. A taxon marked extinct that has
	 * a living child is only logged. Genera are checked before families, so a genus marked extinct
	 * here counts in its family's check.
	 */
	void doChecks() {
		if (familyByName_ != null && pageNameByFamily_ != null) {
			for (Map.Entry<String, Taxon> pair : familyByName_.entrySet()) {
				if (pageNameByFamily_.get(pair.getKey()) == null) {
					System.out.println("Warning: family " + pair.getKey() + " does not have a page");
				} 
			}
		}

		for (Taxon taxon : genusByName_.values()) {
			if (!taxon.hasSubTaxa())
				continue ;
			boolean allChildrenAreExtinct = true;
			Taxon extantChild = null;
			// extantChild ends up as the last living child, which is the one named in the message.
			for (Taxon child : taxon.getSubTaxa()) {
				if (child.isExtinct()) continue;
				extantChild = child;
				allChildrenAreExtinct = false;
			}
			if (allChildrenAreExtinct && !taxon.isExtinct()) {
				siteThreadForLogs_.displayTempError("IOC Error: " + taxon.toString() + " should be declared extinct as all its subtaxon are extinct");
				taxon.setExtinct(true);
			}
			if (extantChild != null && taxon.isExtinct()) {
				siteThreadForLogs_.displayTempError("IOC Error: " + taxon.toString() + " should not be declared extinct as ''" + extantChild.toString() + "'' is not extinct !!!!!!!!!!!!!!!!");
			}
		}

		for (Taxon taxon : familyByName_.values()) {
			if (!taxon.hasSubTaxa())
				continue ;
			boolean allChildrenAreExtinct = true;
			Taxon extantChild = null;
			for (Taxon child : taxon.getSubTaxa()) {
				if (child.isExtinct()) continue;
				extantChild = child;
				allChildrenAreExtinct = false;
			}
			if (allChildrenAreExtinct && !taxon.isExtinct()) {
				siteThreadForLogs_.displayTempError("IOC Error: " + taxon.toString() + " should be declared extinct as all its subtaxon are extinct");
				taxon.setExtinct(true);
			}
			if (extantChild != null && taxon.isExtinct()) {
				siteThreadForLogs_.displayTempError("IOC Error: " + taxon.toString() + " should not be declared extinct as ''" + extantChild.toString() + "'' is not extinct !!!!!!!!!!!!!!!!");
			}
		}
	}

	/**
	 * The lookup is lowercased; a genus missing from the map returns its name unchanged. fillMap
	 * is not called here.
	 */
	public static String getCommonsGenusCatName(String genusName) {
		String genusCatName = S_commonsCatNameByGenusNameMap.get(genusName.toLowerCase());
		return genusCatName == null ? genusName : genusCatName;
	}

	/**
	 * Shared by every instance and keyed by lowercase genus name. Each holds only genera whose
	 * plain name is ambiguous on Commons or on the French wiki.
	 */
	public final static HashMap<String, String> S_commonsCatNameByGenusNameMap = new HashMap<String, String>();
	public final static HashMap<String, String> S_francePageNameByGenusNameMap = new HashMap<String, String>();

	/**
	 * Manual map of disambiguated Commons category and French page names for genera with ambiguous names
	 */
	public static void fillMap() {
		// The emptiness of the Commons map alone guards both maps, since one call fills both.
		if (!S_commonsCatNameByGenusNameMap.isEmpty())
			return;
		// Keys are lowercase to match the toLowerCase lookups in lien, link and
		// getCommonsGenusCatName.
		S_commonsCatNameByGenusNameMap.put("antigone", "Antigone (genus)");
		S_commonsCatNameByGenusNameMap.put("arenaria", "Arenaria (Scolopacidae)");
		S_commonsCatNameByGenusNameMap.put("batis", "Batis (bird)");
		S_commonsCatNameByGenusNameMap.put("bleda", "Bleda (genus)");
		S_commonsCatNameByGenusNameMap.put("catamenia", "Catamenia (genus)");
		S_commonsCatNameByGenusNameMap.put("celeus", "Celeus (genus)");
		S_commonsCatNameByGenusNameMap.put("calliope", "Calliope (genus)");
		S_commonsCatNameByGenusNameMap.put("chloris", "Chloris (birds)");
		S_commonsCatNameByGenusNameMap.put("cinclidium", "Cinclidium (Muscicapidae)");
		S_commonsCatNameByGenusNameMap.put("circus", "Circus (genus)");
		S_commonsCatNameByGenusNameMap.put("colonia", "Colonia (Tyrannidae)");
		S_commonsCatNameByGenusNameMap.put("electron", "Electron (genus)");
		S_commonsCatNameByGenusNameMap.put("ensifera", "Ensifera (Trochilidae)");
		S_commonsCatNameByGenusNameMap.put("eos", "Eos (genus)");
		S_commonsCatNameByGenusNameMap.put("eremophila", "Eremophila (bird)");
		S_commonsCatNameByGenusNameMap.put("goethalsia", "Goethalsia (Trochilidae)");
		S_commonsCatNameByGenusNameMap.put("leiothrix", "Leiothrix (Aves)");
		S_commonsCatNameByGenusNameMap.put("lesbia", "Lesbia (Trochilidae)");
		S_commonsCatNameByGenusNameMap.put("linaria", "Linaria (birds)");
		S_commonsCatNameByGenusNameMap.put("macgregoria", "Macgregoria (Meliphagidae)");
		S_commonsCatNameByGenusNameMap.put("malia", "Malia (genus)");
		S_commonsCatNameByGenusNameMap.put("morus", "Morus (Aves)");
		S_commonsCatNameByGenusNameMap.put("oenanthe", "Oenanthe (bird)");
		S_commonsCatNameByGenusNameMap.put("oreocharis", "Oreocharis (Paramythiidae)");
		S_commonsCatNameByGenusNameMap.put("paramythia", "Paramythia (Paramythiidae)");
		S_commonsCatNameByGenusNameMap.put("penelope", "Penelope (bird)");
		S_commonsCatNameByGenusNameMap.put("phyllanthus", "Phyllanthus (Aves)");
		S_commonsCatNameByGenusNameMap.put("piranga", "Piranga (bird)");
		S_commonsCatNameByGenusNameMap.put("prunella", "Prunella (bird)");
		S_commonsCatNameByGenusNameMap.put("rhea", "Rhea (genus)");
		S_commonsCatNameByGenusNameMap.put("salpinctes", "Salpinctes (bird)");
		S_commonsCatNameByGenusNameMap.put("sappho", "Sappho (Trochilidae)");
		S_commonsCatNameByGenusNameMap.put("sylvia", "Sylvia (genus)");
		S_commonsCatNameByGenusNameMap.put("tapera", "Tapera (genus)");
		S_commonsCatNameByGenusNameMap.put("woodfordia", "Woodfordia (bird)");
		S_commonsCatNameByGenusNameMap.put("veles", "Veles (genus)");
		S_commonsCatNameByGenusNameMap.put("kakamega", "Kakamega (genus)");

		// French page names used by lien and by setFrenchAndCommonsNames; several genera appear in
		// both maps with different qualifiers.
		S_francePageNameByGenusNameMap.put("acanthis", "Acanthis (genre)");
		S_francePageNameByGenusNameMap.put("aix", "Aix (oiseau)");
		S_francePageNameByGenusNameMap.put("alcippe", "Alcippe (genre)");
		S_francePageNameByGenusNameMap.put("alle", "Alle (oiseau)");
		S_francePageNameByGenusNameMap.put("aquila", "Aquila (genre)");
		S_francePageNameByGenusNameMap.put("ara", "Ara (genre)");
		S_francePageNameByGenusNameMap.put("arenaria", "Arenaria (oiseau)");
		S_francePageNameByGenusNameMap.put("arses", "Arses (genre)");
		S_francePageNameByGenusNameMap.put("asio", "Asio (genre)");
		S_francePageNameByGenusNameMap.put("attila", "Attila (genre)");
		S_francePageNameByGenusNameMap.put("bartramia", "Bartramia (oiseau)");
		S_francePageNameByGenusNameMap.put("batara", "Batara (genre)");
		S_francePageNameByGenusNameMap.put("batis", "Batis (oiseau)");
		S_francePageNameByGenusNameMap.put("bias", "Bias (genre)");
		S_francePageNameByGenusNameMap.put("bleda", "Bleda (genre)");
		S_francePageNameByGenusNameMap.put("bostrychia", "Bostrychia (oiseau)");
		S_francePageNameByGenusNameMap.put("calliope", "Calliope (genre)");
		S_francePageNameByGenusNameMap.put("caracara", "Caracara (genre)");
		S_francePageNameByGenusNameMap.put("cardinalis", "Cardinalis (oiseaux)");
		S_francePageNameByGenusNameMap.put("catamenia", "Catamenia (genre)");
		S_francePageNameByGenusNameMap.put("chen", "Chen (genre)");
		S_francePageNameByGenusNameMap.put("chloris", "Chloris (oiseau)");
		S_francePageNameByGenusNameMap.put("circus", "Circus (genre)");
		S_francePageNameByGenusNameMap.put("colibri", "Colibri (genre)");
		S_francePageNameByGenusNameMap.put("colonia", "Colonia (genre)");
		S_francePageNameByGenusNameMap.put("columba", "Columba (genre)");
		S_francePageNameByGenusNameMap.put("corydon", "Corydon (genre)");
		S_francePageNameByGenusNameMap.put("cotinga", "Cotinga (genre)");
		S_francePageNameByGenusNameMap.put("cygnus", "Cygnus (oiseau)");
		S_francePageNameByGenusNameMap.put("dives", "Dives (genre)");
		S_francePageNameByGenusNameMap.put("electron", "Electron (oiseau)");
		S_francePageNameByGenusNameMap.put("elvira", "Elvira (oiseau)");
		S_francePageNameByGenusNameMap.put("ensifera", "Ensifera (genre)");
		S_francePageNameByGenusNameMap.put("eos", "Eos (genre)");
		S_francePageNameByGenusNameMap.put("eremophila", "Eremophila (oiseau)");
		S_francePageNameByGenusNameMap.put("falco", "Falco (genre)");
		S_francePageNameByGenusNameMap.put("gallus", "Gallus (genre)");
		S_francePageNameByGenusNameMap.put("gavia", "Gavia (genre)");
		S_francePageNameByGenusNameMap.put("glaucidium", "Glaucidium (oiseau)");
		S_francePageNameByGenusNameMap.put("iole", "Iole (genre)");
		S_francePageNameByGenusNameMap.put("irena", "Irena (genre)");
		S_francePageNameByGenusNameMap.put("jabiru", "Jabiru (genre)");
		S_francePageNameByGenusNameMap.put("jacana", "Jacana (genre)");
		S_francePageNameByGenusNameMap.put("jynx", "Jynx (genre)");
		S_francePageNameByGenusNameMap.put("kakamega", "Kakamega (genre)");
		S_francePageNameByGenusNameMap.put("legatus", "Legatus (genre)");
		S_francePageNameByGenusNameMap.put("lesbia", "Lesbia (genre)");
		S_francePageNameByGenusNameMap.put("lessonia", "Lessonia (oiseau)");
		S_francePageNameByGenusNameMap.put("limosa", "Limosa (genre)");
		S_francePageNameByGenusNameMap.put("linaria", "Linaria (oiseau)");
		S_francePageNameByGenusNameMap.put("lophura", "Lophura (oiseau)");
		S_francePageNameByGenusNameMap.put("lorius", "Lorius (genre)");
		S_francePageNameByGenusNameMap.put("malia", "Malia (genre)");
		S_francePageNameByGenusNameMap.put("mino", "Mino (genre)");
		S_francePageNameByGenusNameMap.put("morus", "Morus (oiseau)");
		S_francePageNameByGenusNameMap.put("nestor", "Nestor (genre)");
		S_francePageNameByGenusNameMap.put("nigrita", "Nigrita (genre)");
		S_francePageNameByGenusNameMap.put("nycticorax", "Nycticorax (genre)");
		S_francePageNameByGenusNameMap.put("oenanthe", "Oenanthe (oiseau)");
		S_francePageNameByGenusNameMap.put("otis", "Otis (oiseau)");
		S_francePageNameByGenusNameMap.put("oxyura", "Oxyura (oiseau)");
		S_francePageNameByGenusNameMap.put("pandion", "Pandion (genre)");
		S_francePageNameByGenusNameMap.put("paradoxornis", "Paradoxornis (genre)");
		S_francePageNameByGenusNameMap.put("pastor", "Pastor (genre)");
		S_francePageNameByGenusNameMap.put("penelope", "Penelope (genre)");
		S_francePageNameByGenusNameMap.put("perdix", "Perdix (genre)");
		S_francePageNameByGenusNameMap.put("pernis", "Pernis (genre)");
		S_francePageNameByGenusNameMap.put("philemon", "Philemon (genre)");
		S_francePageNameByGenusNameMap.put("phyllanthus", "Phyllanthus (oiseau)");
		S_francePageNameByGenusNameMap.put("pica", "Pica (genre)");
		S_francePageNameByGenusNameMap.put("picumnus", "Picumnus (oiseau)");
		S_francePageNameByGenusNameMap.put("pitohui", "Pitohui (genre)");
		S_francePageNameByGenusNameMap.put("pitta", "Pitta (oiseau)");
		S_francePageNameByGenusNameMap.put("pityriasis", "Pityriasis (genre)");
		S_francePageNameByGenusNameMap.put("prunella", "Prunella (oiseau)");
		S_francePageNameByGenusNameMap.put("regulus", "Regulus (oiseau)");
		S_francePageNameByGenusNameMap.put("rissa", "Rissa (oiseau)");
		S_francePageNameByGenusNameMap.put("rukia", "Rukia (genre)");
		S_francePageNameByGenusNameMap.put("sagittarius", "Sagittarius (genre)");
		S_francePageNameByGenusNameMap.put("sappho", "Sappho (genre)");
		S_francePageNameByGenusNameMap.put("sula", "Sula (oiseau)");
		S_francePageNameByGenusNameMap.put("sylvia", "Sylvia (genre)");
		S_francePageNameByGenusNameMap.put("tangara", "Tangara (genre)");
		S_francePageNameByGenusNameMap.put("tapera", "Tapera (genre)");
		S_francePageNameByGenusNameMap.put("tijuca", "Tijuca (genre)");
		S_francePageNameByGenusNameMap.put("vanga", "Vanga (genre)");
		S_francePageNameByGenusNameMap.put("veles", "Veles (oiseau)");
		S_francePageNameByGenusNameMap.put("vestiaria", "Vestiaria (genre)");
		S_francePageNameByGenusNameMap.put("vini", "Vini (genre)");
		S_francePageNameByGenusNameMap.put("vultur", "Vultur (genre)");
	}	
}
