package fr.valmedor;

import org.junit.Test;

/**
 * The self tests that the first commit's classes hold: each throws on a wrong result.
 */
public class AutoTestsTest {
	@Test
	public void everyAutoTestPasses() {
		// A wrong result throws and so fails this test, which needs no assertion of its own.
		Request.autoTest();
		SiteThread.autoTest();
		SiteThreadAlgaeBaseEspece.autoTest();
		SiteThreadUBIO.autoTest();
		StringUtils.autoTest();
		Taxon.autoTest();
		TaxonListUtils.autoTest();
		TaxonRank.autoTest();
		WikiUtils.autoTest();
	}
}
