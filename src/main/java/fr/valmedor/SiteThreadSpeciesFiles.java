package fr.valmedor;

import java.util.EnumMap;

/**
 * Skeleton until its own issue lands: never started.
 */
public class SiteThreadSpeciesFiles extends SiteThread {

	public enum SITE {
		AphidSF, ArthropodaSF, CockroachSF, ColeorrhynchaSF, CoreoideaSF, DermapteraSF, EmbiopteraSF, GrylloblattodeaSF,
		MantodeaSF, OrthopteraSF, ParaneopteraSF, PhasmidaSF, PlecopteraSF, PolyneopteraSF, PsocodeaSF, ZorapteraSF,
	}

	final private SITE site_;

	private SiteThreadSpeciesFiles(final SITE site) {
		super (site.toString(), new Options.WikiSite[] { Options.WikiSite.wikiFrance, Options.WikiSite.wikiCommons } );
		site_ = site;
	}

	NonRegressionRequest[] getNonRegressionRequests() {
		return new NonRegressionRequest[] {
				};
	}
	
	String getDescription() {
		return "Insect";
	}
	
	boolean shouldBeStarted() {
		return false;
	}
	
	void doRequest(String taxon) {
		assert(false);
	}
	
	public Object clone() throws CloneNotSupportedException {
		SiteThread clone = new SiteThreadSpeciesFiles(site_);
		clone.copyToClone(this);
		return clone;
   }

	private static final EnumMap<SITE, SiteThread> mainInstances_ = new EnumMap<SITE, SiteThread>(SITE.class);
	static {
		for (SITE site : SITE.values()) {
			mainInstances_.put(site, new SiteThreadSpeciesFiles(site));
		}
	}
	public static SiteThread getMainSFInstance(SITE site) { return mainInstances_.get(site); }

}
