/*
 * Keeps the user settings in one Properties object, loaded from WikipediaBioReferences.properties
 * in the working directory when an instance is built and written back only by save. Typed getters
 * fall back to a default when a key is absent: site and wiki switches default to on, the check
 * boxes to off, counts to 0 and the FishBase mirror to the main mirror. String setters remove the
 * key on null or empty, so the default returns. getProxy turns the three proxy strings into a
 * java.net.Proxy, and writeTraceLine appends to trace.txt while the trace option is on.
 */
package fr.valmedor;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Writer;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.util.Properties;

/**
 * The user settings: activated site threads and wikis, proxy, FishBase mirror,
 * sub taxon list limits and check boxes. They are saved in a properties file
 * of the working directory and read back by a new instance.
 */
public class Options {

	public enum WikiSite {
		wikiFrance("fr", "fr.wikipedia"), wikiCommons("commons", "Wikimedia Commons"), wikiSpecies("species", "Wikispecies");

		public final String shortName_;
		public final String longName_;

		WikiSite(String shortName, String longName) {
			shortName_ = shortName;
			longName_ = longName;
		}
	}

	static final WikiSite[] arrayWithOnlyWikiFrance_ = { WikiSite.wikiFrance };

	static final String fileName_ = "WikipediaBioReferences.properties";
	static final String traceFileName_ = "trace.txt";
	private static final String mainMirror_ = "http://www.fishbase.org/";

	// Set by whoever starts Request.nonRegression(): freezes the dates of the results
	public boolean isNonRegression_ = false;

	private final Properties properties_ = new Properties();

	public Options() {
		try (InputStream in = new FileInputStream(fileName_)) {
			properties_.load(in);
		} catch (IOException e) {
			// No saved options yet: defaults
		}
	}

	public void save() {
		try (OutputStream out = new FileOutputStream(fileName_)) {
			properties_.store(out, "WikipediaBioReferences options");
		} catch (IOException e) {
			// A failed save is only printed to standard error; the caller is not told and the
			// settings stay in memory.
			System.err.println("ERROR: options not saved: " + e.getMessage());
		}
	}

	private boolean getBoolean(String key, boolean defaultValue) {
		String value = properties_.getProperty(key);
		// Any stored value other than "true", ignoring case, reads as false: "yes" gives false.
		return value == null ? defaultValue : Boolean.parseBoolean(value);
	}

	private void setBoolean(String key, boolean value) {
		properties_.setProperty(key, Boolean.toString(value));
	}

	private int getInt(String key) {
		try {
			// A missing key reads as "0", and a malformed value such as "ten" also yields 0.
			return Integer.parseInt(properties_.getProperty(key, "0"));
		} catch (NumberFormatException e) {
			return 0;
		}
	}

	private void setString(String key, String value) {
		// Removing the key, rather than storing an empty string, makes the getters fall back to
		// their defaults.
		if (value == null || value.length() == 0) {
			properties_.remove(key);
		} else {
			properties_.setProperty(key, value);
		}
	}

	public boolean isSiteThreadActivated(SiteThread st) {
		// The key is "site." plus the thread's site token, for example "site.ADW"; a thread with
		// no saved choice counts as activated.
		return getBoolean("site." + st.getSiteToken(), true);
	}

	public void setSiteThreadActivated(SiteThread st, boolean activated) {
		setBoolean("site." + st.getSiteToken(), activated);
	}

	public boolean isWikiSiteActivated(WikiSite ws) {
		// Keys use the enum constant name, as in "wiki.wikiCommons", not the short or long name.
		return getBoolean("wiki." + ws.name(), true);
	}

	/** True when at least one of the wikis is activated */
	public boolean isWikiSiteActivated(WikiSite[] wikiSites) {
		for (WikiSite ws : wikiSites) {
			if (isWikiSiteActivated(ws)) {
				return true;
			}
		}
		return false;
	}

	public void setWikiSiteActivated(WikiSite ws, boolean activated) {
		setBoolean("wiki." + ws.name(), activated);
	}

	public String getProxyAddress() {
		return properties_.getProperty("proxy.address");
	}

	public String getProxyPort() {
		return properties_.getProperty("proxy.port");
	}

	public String getProxyType() {
		return properties_.getProperty("proxy.type");
	}

	public void setProxyData(String address, String port, String type) {
		setString("proxy.address", address);
		setString("proxy.port", port);
		setString("proxy.type", type);
	}

	public Proxy getProxy() throws IOException {
		String address = getProxyAddress();
		if (address == null || address.trim().length() == 0) {
			return Proxy.NO_PROXY;
		}
		int port;
		try {
			// The port may be null when only an address was saved; that NullPointerException, like
			// a NumberFormatException, becomes an IOException.
			port = Integer.parseInt(getProxyPort().trim());
		} catch (Exception e) {
			throw new IOException("Bad proxy port: " + getProxyPort());
		}
		InetSocketAddress socketAddress = new InetSocketAddress(address.trim(), port);
		// The host is resolved when the InetSocketAddress is built, so an unknown host is reported
		// here rather than at the first connection.
		if (socketAddress.isUnresolved()) {
			throw new IOException("Unknown proxy host: " + address);
		}
		// Only the exact string "SOCKS" selects a SOCKS proxy; any other value, or none, gives an
		// HTTP proxy.
		Proxy.Type type = "SOCKS".equals(getProxyType()) ? Proxy.Type.SOCKS : Proxy.Type.HTTP;
		return new Proxy(type, socketAddress);
	}

	public String getFishBaseMirror() {
		return properties_.getProperty("fishbase.mirror", mainMirror_);
	}

	public void setFishBaseMirror(String mirror) {
		setString("fishbase.mirror", mirror);
	}

	/** The canonical FishBase root, so that the displayed URLs do not depend on the mirror */
	public String getMainMirror() {
		return mainMirror_;
	}

	public int getSubTaxonListMaxDepth() {
		return getInt("subtaxon.maxdepth");
	}

	public int getSubTaxonListMaxSize() {
		return getInt("subtaxon.maxsize");
	}

	/** One of Species, Genus, Subfamily, Family, Order, or null for no limit */
	public String getSubTaxonListMinRankStr() {
		return properties_.getProperty("subtaxon.minrank");
	}

	public TaxonRank getSubTaxonListMinRank() {
		String minRank = getSubTaxonListMinRankStr();
		// No saved value means the lowest rank; a saved string must be a TaxonRank constant name,
		// or valueOf throws IllegalArgumentException.
		return minRank == null ? TaxonRank.lowestRank : TaxonRank.valueOf(minRank);
	}

	public void setSubTaxonListParams(Object maxDepth, Object maxSize, String minRank) {
		// Any object's toString is stored, so Integer 3 becomes "3"; null removes the key and
		// getInt then reads 0.
		setString("subtaxon.maxdepth", maxDepth == null ? null : maxDepth.toString());
		setString("subtaxon.maxsize", maxSize == null ? null : maxSize.toString());
		setString("subtaxon.minrank", minRank);
	}

	public boolean getAddLinksInSubspeciesList() {
		return getBoolean("addlinksinsubspecieslist", false);
	}

	public void setAddLinksInSubspeciesList(boolean value) {
		setBoolean("addlinksinsubspecieslist", value);
	}

	public boolean getRestrictTaxoboxPhyloToBotanic() {
		return getBoolean("restricttaxoboxphylotobotanic", false);
	}

	public void setRestrictTaxoboxPhyloToBotanic(boolean value) {
		setBoolean("restricttaxoboxphylotobotanic", value);
	}

	public boolean getBringToFront() {
		return getBoolean("bringtofront", false);
	}

	public void setBringToFront(boolean value) {
		setBoolean("bringtofront", value);
	}

	public boolean getTraceOn() {
		return getBoolean("trace", false);
	}

	public void setTraceOn(boolean value) {
		setBoolean("trace", value);
	}

	/** Appends a line to trace.txt; called by all the site threads at once */
	public synchronized void writeTraceLine(String line) {
		// The option is read at each call, so turning the trace off stops writing at once;
		// synchronized keeps lines from threads sharing this instance from interleaving.
		if (!getTraceOn()) {
			return;
		}
		// Append mode opens and closes the file for each line, so each line is flushed before the
		// call returns.
		try (Writer writer = new FileWriter(traceFileName_, true)) {
			writer.write(line);
			writer.write(FileUtils.lineSeparator);
		} catch (IOException e) {
			System.err.println("ERROR: trace not written: " + e.getMessage());
		}
	}
}
