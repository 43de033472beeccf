/*
 * Base for evaluated subjects, each holding Works counters per year and per category. resetWorks
 * builds aWorks with sixteen categories and, except for PersonEvaluation, an rWorks array with the
 * same categories in the same order. requestWorks fills aWorks for each fiscal year clipped to a
 * period, classifyWorks classifies once, and the merge methods add another evaluation's counters
 * year by year by matching category index. Positions must therefore stay aligned across both
 * arrays and across every merged evaluation.
 */
import jp.ac.ixteria.db.common.TextUtility;
import jp.ac.ixteria.db.utlf.content.UDict;
import jp.ac.ixteria.edb.EDB;
import jp.ac.ixteria.edb.EdbDate;
import jp.ac.ixteria.edb.EdbDate2;
import jp.ac.ixteria.edb.EdbDoc;
import jp.ac.ixteria.edb.EdbTuple;
import jp.ac.ixteria.edb.doc.HTML;
import jp.ac.ixteria.edb.works.WorksManager;
import jp.ac.ixteria.edb.works.WorksPage;

public abstract class Evaluation {

    EDB edb;
    static final int YEARs = EdbOE.YEARs;
    static final int PrintYEARs = EdbOE.PrintYEARs;
    EdbTuple subject;
    String caption;

    /**
     * Indexed by the category order listed in resetWorks; resetWorks leaves rWorks unset for
     * PersonEvaluation.
     */
    Works[] aWorks; 
    Works[] rWorks; 

    EdbDate2 period;

    static WorksManager manager;
    int attribute = 0;
    /**
     * Bits 0 and 1 mark educational; for example, attribute 2 gives true and 4 gives false.
     */
    boolean isEducational() { return (attribute & 3) != 0; }
    
    abstract String getID();
 
    Evaluation(EDB ec,EdbTuple s){
        edb = ec;
        subject = s;
    }

    /**
     * Each call replaces both arrays with fresh counters, dropping earlier data.
     */
    void resetWorks(){
        aWorks = new Works[]{
	    new Works.Article(),//論文(0)
	    new Works.Patent(), //特許(1)
	    new Works.Prize(),//受賞(2)
	    new Works.Teaching(),//授業(3)
	    new Works.Study(),//学生指導(4)
	    new Works.Collaboration(),//共同研究/受託研究(5)
	    new Works.CircleAssist(),//サークル指導(6)
	    new Works.AcademicSocietyActivity(), //学会活動(7)
	    new Works.SocialActivity(), //学外活動(8)
	    new Works.Dispatch(),//研究出張(9)
	    new Works.Report(),//社会への情報発信(10)
	    new Works.SocialCollaboration(),//社会連攜(11)
	    new Works.DispatchLecturer(),// 大学運営(12)
	    new Works.PostHistory(),//兼任歴(13)
	    new Works.Conference(),//会議(14)
	    new Works.OpenCampus(),//OC対応(15)
        };
        if(this instanceof PersonEvaluation) {
            return;
        }
        rWorks = new Works[]{
	    new Works.Article(),//論文(0)
	    new Works.Patent(), //特許(1)
	    new Works.Prize(),//受賞(2)
	    new Works.Teaching(),//授業(3)
	    new Works.Study(),//学生指導(4)
	    new Works.Collaboration(),//共同研究/受託研究(5)
	    new Works.CircleAssist(),//サークル指導(6)
	    new Works.AcademicSocietyActivity(), //学会活動(7)
	    new Works.SocialActivity(), //学外活動(8)
	    new Works.Dispatch(),//研究出張(9)
	    new Works.Report(),//社会への情報発信(10)
	    new Works.SocialCollaboration(),//社会連攜(11)
	    new Works.DispatchLecturer(),// 大学運営(12)
	    new Works.PostHistory(),//兼任歴(13)
	    new Works.Conference(),//会議(14)
	    new Works.OpenCampus(),//OC対応(15)
        };
    }

    /**
     * Year index y is paired with the fiscal year YEAR[y] intersected with p. Only aWorks is
     * requested; rWorks is filled by merging.
     */
    void requestWorks(EdbDate2 p) {
        for(int y=0;y<YEARs;y++){
            EdbDate2 p2 = EdbDate2.createFiscalYear(EdbOE.YEAR[y]).intersection(p);
            for(int w=0;w<aWorks.length;w++){
                aWorks[w].request(y,p2,subject);
            }
        }
    }

    boolean classified = false;
    /**
     * Runs once per object; this class never clears the flag, so later calls do nothing.
     */
    void classifyWorks() {
        if(classified) return;
        for(int y=0;y<YEARs;y++){
            for(int w=0;w<aWorks.length;w++){
                aWorks[w].classify(y);
            }
            if(rWorks != null) {
                for(int w=0;w<rWorks.length;w++){
                    rWorks[w].classify(y);
                }
            }
        }
        classified = true;
    }
    /**
     * A person merges only aWorks. Other evaluations merge aWorks, and also rWorks when the source
     * is not a person, since a person source has no rWorks.
     */
    void mergeWorks(Evaluation e){
        for(int y=0;y<YEARs;y++){
	    if (this instanceof PersonEvaluation) {
                for(int w=0;w<aWorks.length;w++){
                    aWorks[w].merge(y,e.aWorks[w]);
                }
	    } else {
                for(int w=0;w<aWorks.length;w++){
                    aWorks[w].merge(y,e.aWorks[w]);
                }
		if(e instanceof PersonEvaluation) continue;
                for(int w=0;w<rWorks.length;w++){
                    rWorks[w].merge(y,e.rWorks[w]);
                }
            }
        }
    }
    /**
     * Lets the caller choose whether a person's counters go into aWorks here or, through
     * mergeRWorks, into rWorks.
     */
    void mergeAWorks(PersonEvaluation e){
        for(int y=0;y<YEARs;y++){
            for(int w=0;w<aWorks.length;w++){
                aWorks[w].merge(y,e.aWorks[w]);
            }
        }
    }
    /**
     * Needs rWorks to be set and the same length as aWorks.
     */
    void mergeRWorks(PersonEvaluation e){
        for(int y=0;y<YEARs;y++){
            for(int w=0;w<aWorks.length;w++){
                rWorks[w].merge(y,e.aWorks[w]);
            }
        }
    }

    /**
     * Each category is rendered with its rWorks counterpart, or null when there is none.
     */
    EdbDoc.Content createDetailWorksInHTML(WorksPage page,int y){
        EdbDoc.Container container = new EdbDoc.Container();
        for(int w=0;w<aWorks.length;w++){
            container.add(aWorks[w].createDetailInHTML(page,this,y,(rWorks!=null?rWorks[w]:null)));
        }
        return container;
    }

    /**
     * Summaries from rWorks are tagged 本務; those from aWorks have no tag.
     */
    void addSummaryWorks(UDict dict){
        for(int y=0;y<YEARs;y++){
            for(int w=0;w<aWorks.length;w++){
                aWorks[w].addSummary(dict,null,y,this);
            }
            if(rWorks!=null) {
                for(int w=0;w<rWorks.length;w++){
                    rWorks[w].addSummary(dict,"本務",y,this);
                }
            }
        }
    }

    /**
     * On a tie, d2 is returned.
     */
    static EdbDate dateEarlier(EdbDate d1,EdbDate d2){
        if(d1.compareTo(d2)<0) return d1;
        else           return d2;
    }
    static EdbDate dateLater(EdbDate d1,EdbDate d2){
        if(d1.compareTo(d2)>0) return d1;
        else           return d2;
    }

    /**
     * When a title suffix is set, it is appended in red after "---".
     */
    public static EdbDoc.Content createHTMLHeader(String title){
        EdbDoc.Container h1 = EdbDoc.createHeading(1,title);
        if(TextUtility.textIsValid(EdbOE.title_suffix))
            h1.add(new EdbDoc.Text("---"),
                   new EdbDoc.Text(EdbOE.title_suffix).fgc("red"));
        return h1.enclosedBy(EdbDoc.CT.Division,HTML.Attr.v_id("header"));
    }
    public static EdbDoc.Content createHTMLFooter(){
        return (EdbDoc.createParagraph("Example University IR室")).enclosedBy(EdbDoc.CT.Division,HTML.Attr.v_id("footer"));
    }
}
