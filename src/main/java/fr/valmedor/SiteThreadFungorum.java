package fr.valmedor;

/**
 * Skeleton until its own issue lands: never started.
 */
public class SiteThreadFungorum extends SiteThread {

	public enum TAXON_LEVEL {
		Espece, Genre, Famille, Superfamille,
	}

	final private TAXON_LEVEL taxonLevel_;

	private SiteThreadFungorum(final TAXON_LEVEL taxonLevel) {
		super ("IndexFungorum " + taxonLevel.toString().toLowerCase(), new Options.WikiSite[] { Options.WikiSite.wikiFrance, Options.WikiSite.wikiCommons } );
		taxonLevel_ = taxonLevel;
	}

	NonRegressionRequest[] getNonRegressionRequests() {
		return new NonRegressionRequest[] {
				};
	}
	
	String getDescription() {
		return "Fungi";
	}
	
	boolean shouldBeStarted() {
		return false;
	}
	
	void doRequest(String taxon) {
		assert(false);
	}
	
	public Object clone() throws CloneNotSupportedException {
		SiteThread clone = new SiteThreadFungorum(taxonLevel_);
		clone.copyToClone(this);
		return clone;
   }

	private static SiteThread mainInstanceEspece_ = new SiteThreadFungorum(TAXON_LEVEL.Espece);
	private static SiteThread mainInstanceGenre_ = new SiteThreadFungorum(TAXON_LEVEL.Genre);
	private static SiteThread mainInstanceFamille_ = new SiteThreadFungorum(TAXON_LEVEL.Famille);
	private static SiteThread mainInstanceSuperfamille_ = new SiteThreadFungorum(TAXON_LEVEL.Superfamille);
	public static SiteThread getMainInstanceEspece() { return mainInstanceEspece_; }
	public static SiteThread getMainInstanceGenre() { return mainInstanceGenre_; }
	public static SiteThread getMainInstanceFamille() { return mainInstanceFamille_; }
	public static SiteThread getMainInstanceSuperfamille() { return mainInstanceSuperfamille_; }

}
