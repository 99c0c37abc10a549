/*
 * A placeholder step whose description is the literal opening text of the Autres projets template.
 * Like the closing step, it is never started and doRequest only asserts. clone builds a new
 * instance and passes the original to copyToClone.
 */
package fr.valmedor;

public class SiteThreadAutresProjetsOpening extends SiteThread {
    private SiteThreadAutresProjetsOpening(){
        super("AutresProjets begining");
    }

    @Override
    NonRegressionRequest[] getNonRegressionRequests() {
        return new NonRegressionRequest[]{};
    }

    @Override
    String getDescription(){
        return "Just {{Autres projets";
    }

    @Override
    boolean shouldBeStarted(){
        assert(getRequest().getOptions().isWikiSiteActivated(Options.WikiSite.wikiFrance));

        return false;
    }

    /**
     * With assertions enabled, any call to this method fails at the assert; otherwise it returns
     * without effect.
     */
    @Override
    void doRequest(String taxon){
        //nothing to do
        assert(false);
    }

    @Override
    public Object clone() throws CloneNotSupportedException {
        SiteThread siteThread = new SiteThreadAutresProjetsOpening();
        siteThread.copyToClone(this);
        return siteThread;
    }

    private static SiteThread mainInstance_ = new SiteThreadAutresProjetsOpening();

    public static SiteThread getMainInstance() {
        return mainInstance_;
    }
}
