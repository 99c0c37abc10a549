/*
 * A placeholder step whose description is the literal closing braces of a wiki template.
 * shouldBeStarted returns false, so apart from its assert check it does no work. getMainInstance
 * returns the one instance built at class load.
 */
package fr.valmedor;

public class SiteThreadAutresProjetsClosing extends SiteThread {
    private SiteThreadAutresProjetsClosing(){
        super("AutresProjets ending");
    }

    @Override
    NonRegressionRequest[] getNonRegressionRequests() {
        return new NonRegressionRequest[]{};
    }

    @Override
    String getDescription(){
        return "Just }}";
    }

    @Override
    boolean shouldBeStarted(){
        // With assertions enabled, this fails unless the request's options activate wikiFrance;
        // without assertions, only the false result remains.
        assert(getRequest().getOptions().isWikiSiteActivated(Options.WikiSite.wikiFrance));

        return false;
    }

    @Override
    void doRequest(String taxon){
        //nothing to do
        assert(false);
    }

    @Override
    public Object clone() throws CloneNotSupportedException {
        SiteThread siteThread = new SiteThreadAutresProjetsClosing();
        siteThread.copyToClone(this);
        return siteThread;
    }

    private static SiteThread mainInstance_ = new SiteThreadAutresProjetsClosing();

    public static SiteThread getMainInstance() {
        return mainInstance_;
    }

}
