/*
 * Runs searches on amphibian, reptile, spider, mammal and bird names and checks the wiki text
 * produced. assertSearch gets the searched name, then fragments for the France and Commons wikis
 * mixed together. Many fragments stop at "consulté le=", so what follows that field is not
 * compared. One test turns off the ASW sub-taxon list through Options to check that the reference
 * line still appears without that site's list.
 */
package fr.valmedor;

import static fr.valmedor.StandInSearch.assertContains;
import static fr.valmedor.StandInSearch.assertSearch;
import static org.junit.Assert.assertFalse;

import org.junit.Test;

/**
 * The search job through the stand-in of the amphibian, reptile, spider, mammal and bird sites.
 */
public class AnimalSitesTest {
	@Test
	public void aSpeciesOfTheTableGetsEachSourcesLines() throws Exception {
		// One species gets lines from several sources at once, here Amphibiaweb, ASW and
		// Wildherps.
		assertSearch("Plethodon nettingi", "* {{Amphibiaweb espèce|Plethodon|nettingi|Green, 1938|consulté le=",
				"* {{Amphibiaweb species|Plethodon|nettingi|Green, 1938 }}", "* {{ASW espèce|Plethodon nettingi|Green, 1938|consulté le=",
				"* {{ASW species|Plethodon nettingi|Green, 1938 }}", "* {{Wildherps espèce|P.nettingi|Plethodon nettingi|consulté le=");
		assertSearch("Bavayia robusta", "* {{Gekkota espèce|b__robusta|Bavayia robusta|consulté le=",
				"* {{ReptileDB espèce|Bavayia|robusta|WRIGHT, BAUER & SADLIER, 2000|consulté le=",
				"* {{ReptileDB species|Bavayia|robusta|WRIGHT, BAUER & SADLIER, 2000}}");
		assertSearch("Atrax robustus", "* {{WSC non-famille|Hexathelidae|Atrax robustus|O. P.-Cambridge, 1877|consulté le=",
				"* {{WSC nonfamily|Hexathelidae|Atrax robustus|O. P.-Cambridge, 1877 }}");
	}

	@Test
	public void familiesAndGeneraGetTheirSubTaxa() throws Exception {
		// France lists nest by rank with one more star per level: sub-family, then genus under it,
		// then species under the genus.
		assertSearch("Plethodontidae", "* {{Amphibiaweb famille|Plethodontidae|consulté le=", "* {{Wildherps famille|Plethodontidae|consulté le=",
				"Selon {{Bioref|Amphibiaweb famille|", "* sous-famille [[Plethodontinae]]\n** genre ''[[Plethodon]]''\n*** ''[[Plethodon nettingi]]''\n"
						+ "*** ''[[Plethodon cinereus]]''\n* sous-famille [[Hemidactyliinae]]",
				"Selon {{Bioref|ASW famille|", "* sous-famille [[Plethodontinae]] Gray, 1850\n* sous-famille [[Hemidactyliinae]] Hallowell, 1856");
		assertSearch("Plethodontinae", "* {{Amphibiaweb sous-famille|Plethodontinae|consulté le=",
				"Selon {{Bioref|Amphibiaweb sous-famille|", "* genre ''[[Plethodon]]''\n** ''[[Plethodon cinereus]]''\n** ''[[Plethodon nettingi]]''");
		// Commons species lines split the genus into its first letter and the rest, then list the
		// epithets: P|lethodon|cinereus|nettingi.
		assertSearch("Plethodon", "* {{Amphibiaweb genre|Plethodon|consulté le=", "* {{Species|P|lethodon|cinereus|nettingi|source=");
		assertSearch("Caudata", "* {{ASW|Caudata|''Caudata'' Scopoli, 1777|consulté le=", "* {{Wildherps ordre|Caudata|consulté le=");
		assertSearch("Gekkonidae", "* {{ReptileDB famille|Gekkonidae|consulté le=",
				"* genre ''[[Uroplatus]]''\n** ''[[Uroplatus ebenaui]]'' (BOETTGER, 1879)\n** ''[[Uroplatus sikorae]]'' BOETTGER, 1913");
		assertSearch("Uroplatus", "* {{ReptileDB genre|Uroplatus|consulté le=", "* {{Species|U|roplatus|ebenaui|sikorae|source=",
				"* {{Gekkota genre|uroplatus|Uroplatus|consulté le=", "* {{Gekkota soin|uroplatus_sp_|Uroplatus sp.|consulté le=");
		assertSearch("Hexathelidae", "* {{WSC famille|Hexathelidae|Simon, 1892|consulté le=", "* {{Genera|Atrax|Hadronyche|source=",
				"* genre ''[[Atrax]]'' O. P.-Cambridge, 1877\n** ''[[Atrax robustus]]'' O. P.-Cambridge, 1877\n** ''[[Atrax sutherlandi]]'' Gray, 2010");
		assertSearch("Panthera", "* {{MSW|14000227|Panthera|Oken, 1816|consulté le=", "* ''[[Panthera leo]]''\n* ''[[Panthera tigris]]''",
				"* {{Species|P|anthera|leo|tigris|source=");
	}

	@Test
	public void aswFollowsItsSubTaxaSwitch() throws Exception {
		Options withoutList = StandInSearch.options();
		// Only the ASW sub-taxon list is turned off, so its "Selon {{Bioref|ASW" list must be gone
		// while the ASW genre reference remains.
		withoutList.setSiteThreadActivated(SiteThreadASWSubTaxonList.getMainInstance(), false);
		StandInSearch search = new StandInSearch(withoutList, "Anaxyrus", null, null);
		assertContains(search.fr(), "* {{ASW genre|Anaxyrus|");
		assertFalse(search.fr().contains("{{Bioref|ASW"));
	}

	@Test
	public void synonymsAndAcceptedNames() throws Exception {
		assertSearch("Uroplates boettgeri", "* {{ReptileDB espèce|Uroplates|boettgeri|nv|valide=''Uroplatus ebenaui'' (BOETTGER, 1879)|consulté le=",
				"* {{ReptileDB espèce|Uroplatus|ebenaui|(BOETTGER, 1879)|consulté le=");
		// A synonym with two accepted names gets nbvalide=2 and one "**" line for each accepted
		// species under it.
		assertSearch("Uroplatus schneideri", "* {{ReptileDB espèce|Uroplatus|schneideri|nv|nbvalide=2|consulté le=",
				"** {{ReptileDB espèce|Uroplatus|ebenaui|(BOETTGER, 1879)|consulté le=", "** {{ReptileDB espèce|Uroplatus|sikorae|BOETTGER, 1913|consulté le=");
		assertSearch("Bufo americanus", "* {{ASW espèce|Anaxyrus americanus|(Holbrook, 1836) Syn. ''Bufo americanus''  Holbrook, 1836|consulté le=");
		assertSearch("Panthera leo", "* {{MSW|14000228|Panthera leo|(Linnaeus, 1758)|consulté le=",
				"* ''Felis leo'' <small>Linnaeus, 1758</small>{{Bioref|", "{{Bioref|MSW|",
				"|{{Syn|Felis leo|Linnaeus, 1758|source=");
		assertSearch("Dryobates minor", "* {{Avibase|AB2F4BC0659B6630|Dryobates minor|(Linnaeus, 1758)|consulté le=");
		// Avibase prefers Dryobates minor. The Commons Syn lines carry source= and preferredBy=,
		// the markers by which ResultLineWithSource merges lines that differ only in their source.
		assertSearch("Dendrocopos minor",
				"* {{Avibase|AB2F4BC0659B6630|Dryobates minor|(Linnaeus, 1758) (Syn. de ''Dendrocopos minor'')|consulté le=",
				"* {{Avibase|AB2F4BC0659B6630|Dryobates minor|(Linnaeus, 1758) (Syn. of ''Dendrocopos minor'') }}",
				"* ''Dryobates minor'' <small>(Linnaeus, 1758)</small> (préféré par Avibase){{Bioref|Avibase|",
				"|{{Syn|Dendrocopos minor||source=Avibase}}", "|{{Syn|Dryobates minor|(Linnaeus, 1758)|preferredBy=");
	}
}
