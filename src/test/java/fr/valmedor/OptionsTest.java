/*
 * Checks that Options written by save are read back by a new instance from the file named by
 * Options.fileName_, which is deleted before and after each test. It also checks that a
 * non-numeric proxy port makes getProxy fail with an IOException.
 */
package fr.valmedor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Proxy;

import org.junit.After;
import org.junit.Test;

public class OptionsTest {
	@After
	public void removeSavedOptions() {
		new File(Options.fileName_).delete();
	}

	@Test
	public void savedOptionsAreReadBackByANewInstance() throws IOException {
		// Deleting the file first makes the new instance start from its defaults: no proxy, and
		// TPDB on.
		new File(Options.fileName_).delete();
		Options options = new Options();
		assertEquals(Proxy.NO_PROXY, options.getProxy());
		assertTrue(options.isSiteThreadActivated(SiteThreadTPDB.getMainInstance()));
		options.setSiteThreadActivated(SiteThreadTPDB.getMainInstance(), false);
		options.setWikiSiteActivated(Options.WikiSite.wikiSpecies, false);
		options.setProxyData("127.0.0.1", "3128", "HTTP");
		options.setFishBaseMirror("http://www.fishbase.de/");
		options.setSubTaxonListParams(2, 10, "Genus");
		options.setBringToFront(true);
		options.save();

		Options read = new Options();
		assertFalse(read.isSiteThreadActivated(SiteThreadTPDB.getMainInstance()));
		assertTrue(read.isSiteThreadActivated(SiteThreadTolweb.getMainInstance()));
		assertFalse(read.isWikiSiteActivated(Options.WikiSite.wikiSpecies));
		// Given an array, the check is true here even though wikiSpecies is off, because
		// wikiFrance is still on.
		assertTrue(read.isWikiSiteActivated(new Options.WikiSite[] { Options.WikiSite.wikiSpecies, Options.WikiSite.wikiFrance }));
		assertEquals(new Proxy(Proxy.Type.HTTP, new InetSocketAddress("127.0.0.1", 3128)), read.getProxy());
		assertEquals("http://www.fishbase.de/", read.getFishBaseMirror());
		assertEquals(2, read.getSubTaxonListMaxDepth());
		assertEquals(10, read.getSubTaxonListMaxSize());
		// The minimum rank saved as the text 'Genus' comes back as TaxonRank.Genus.
		assertEquals(TaxonRank.Genus, read.getSubTaxonListMinRank());
		assertTrue(read.getBringToFront());
	}

	@Test(expected = IOException.class)
	public void aBadProxyPortIsAnIOException() throws IOException {
		Options options = new Options();
		options.setProxyData("127.0.0.1", "port", "HTTP");
		options.getProxy();
	}
}
