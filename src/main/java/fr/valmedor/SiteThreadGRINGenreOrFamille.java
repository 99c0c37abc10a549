package fr.valmedor;

/**
 * Skeleton until its own issue lands: never started.
 */
public class SiteThreadGRINGenreOrFamille extends SiteThreadGRINCommon {

	public enum TAXON_LEVEL {
		Genre, Famille,
	}

	final private TAXON_LEVEL taxonLevel_;

	private SiteThreadGRINGenreOrFamille(final TAXON_LEVEL taxonLevel) {
		super (taxonLevel == TAXON_LEVEL.Genre ? "GRIN genus" : "GRIN family", new Options.WikiSite[] { Options.WikiSite.wikiFrance, Options.WikiSite.wikiCommons } );
		taxonLevel_ = taxonLevel;
	}

	NonRegressionRequest[] getNonRegressionRequests() {
		return new NonRegressionRequest[] {
				};
	}
	
	String getDescription() {
		return taxonLevel_ == TAXON_LEVEL.Genre ? "Plant genus" : "Plant family";
	}
	
	boolean shouldBeStarted() {
		return false;
	}
	
	void doRequest(String taxon) {
		assert(false);
	}
	
	public Object clone() throws CloneNotSupportedException {
		SiteThread clone = new SiteThreadGRINGenreOrFamille(taxonLevel_);
		clone.copyToClone(this);
		return clone;
   }

	private static SiteThread mainInstanceGenre_ = new SiteThreadGRINGenreOrFamille(TAXON_LEVEL.Genre);
	private static SiteThread mainInstanceFamille_ = new SiteThreadGRINGenreOrFamille(TAXON_LEVEL.Famille);
	public static SiteThread getMainInstanceGenre() { return mainInstanceGenre_; }
	public static SiteThread getMainInstanceFamille() { return mainInstanceFamille_; }

}
