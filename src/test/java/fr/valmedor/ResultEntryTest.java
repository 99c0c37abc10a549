/*
 * Checks three result types without running a search. A prioritized string appends or replaces by
 * priority, a sorted list merges lines that differ only by source, and a line's source can be
 * parsed and fused.
 */
package fr.valmedor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Test;

public class ResultEntryTest {
	@Test
	public void prioritizedStringReplacesAppendsOrDrops() {
		// The two entries at -1 are joined with a newline, and 'c' at 5 replaces them. 'd' at the
		// same 5 and 'e' at 3 are then dropped, so in these calls an equal priority appends only
		// at -1.
		ResultEntryPrioritizedString entry = new ResultEntryPrioritizedString("a", -1);
		entry.add("b", -1);
		assertEquals("a\nb", entry.getResult());
		entry.add("c", 5);
		assertEquals("c", entry.getResult());
		entry.add("d", 5);
		entry.add("e", 3);
		assertEquals("c", entry.getResult());
	}

	@Test
	public void sortedListSortsDropsDuplicatesAndFusesSources() {
		ResultEntrySortedList entry = new ResultEntrySortedList("{{SN\n", "\n}}", ResultLineWithSource.TYPE.CommonsSNSyn);
		entry.addAll(new ArrayList<String>(Arrays.asList("|{{Syn|Sterna sandvicensis||source=Avibase}}",
				"|{{Syn|Sterna sandvicensis sandvicensis||source=Avibase}}")), null);
		// The repeated Avibase line is dropped, and the IUCN line that differs only by source is
		// fused into it as 'Avibase & IUCN'. The subspecies line sorts first because a space comes
		// before '|'.
		entry.addAll(new ArrayList<String>(Arrays.asList("|{{Syn|Sterna sandvicensis||source=Avibase}}",
				"|{{Syn|Sterna sandvicensis||source=IUCN}}")), null);
		assertEquals("{{SN\n|{{Syn|Sterna sandvicensis sandvicensis||source=Avibase}}\n"
				+ "|{{Syn|Sterna sandvicensis||source=Avibase & IUCN}}\n}}", entry.getResult());

		ResultEntrySortedList prefixed = new ResultEntrySortedList("WFrance:{{Taxobox synonymes |\n", " }}", ResultLineWithSource.TYPE.FrTaxoboxSyn);
		// With a prefix, the lines are sorted and each is given 'WFrance:' in the result.
		prefixed.addAll(new ArrayList<String>(Arrays.asList("* ''B''{{Bioref|X|d|ref}}", "* ''A''{{Bioref|X|d|ref}}")), "WFrance:");
		assertEquals("WFrance:{{Taxobox synonymes |\nWFrance:* ''A''{{Bioref|X|d|ref}}\nWFrance:* ''B''{{Bioref|X|d|ref}} }}", prefixed.getResult());
	}

	@Test
	public void lineWithSourceMatchesOnlyItsTemplate() {
		assertNull(ResultLineWithSource.extractSourceFromLine("* {{Avibase|1|A}}", ResultLineWithSource.TYPE.CommonsTaxaGeneraSpecies));
		ResultLineWithSource a = ResultLineWithSource.extractSourceFromLine("* ''A'' <small>L.</small>{{Bioref|GRIN|d|ref}}", ResultLineWithSource.TYPE.FrTaxoboxSyn);
		ResultLineWithSource b = ResultLineWithSource.extractSourceFromLine("* ''A'' <small>L.</small>{{Bioref|IUCN|d|ref}}", ResultLineWithSource.TYPE.FrTaxoboxSyn);
		a.appendSource(b);
		assertEquals("* ''A'' <small>L.</small>{{Bioref|GRIN|d|ref}}{{Bioref|IUCN|d|ref}}", a.getResult());
		ResultLineWithSource c = ResultLineWithSource.extractSourceFromLine("* {{Taxa|genera|X|source=NCBI|accessdate=2016-07-07}}", ResultLineWithSource.TYPE.CommonsTaxaGeneraSpecies);
		ResultLineWithSource d = ResultLineWithSource.extractSourceFromLine("* {{Taxa|genera|X|source=NCBI|accessdate=2016-07-08}}", ResultLineWithSource.TYPE.CommonsTaxaGeneraSpecies);
		// Two lines whose accessdate differs do not count as equal apart from their source.
		assertEquals(false, c.equalsExceptSource(d));
	}
}
