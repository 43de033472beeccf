/*
 * Prints research-activity entries in CAPTION and STANDARD styles, always in language 2. getKind
 * classifies an entry from its sponsor and kind EIDs, and createResearchActivity uses that class
 * only to choose the final argument for @.budget2. Fields print as bold researchers, sponsor,
 * budget, budget2, theme, amount and period.
 */
package jp.ac.ixteria.edb.print;

import jp.ac.ixteria.edb.EdbDoc;
import jp.ac.ixteria.edb.EdbPrint;
import jp.ac.ixteria.edb.EdbTC;
import jp.ac.ixteria.edb.EdbTuple;

/**
 * 印刷XNはresearchactivity
 *
 */
public class ResearchActivity {
    static final String XN="researchactivity";
    static final int EDB_NATION_A_INTL_EID=10062;
    static final int RESEARCH_MOE=0;
    static final int RESEARCH_INTL=1;
    static final int RESEARCH_CO=2;
    static{
        EdbPrint.registerXNSpi("CAPTION",XN,caption.class);
        EdbPrint.registerXNSpi("STANDARD",XN,standard.class);
    }
    /**
     * Starts from RESEARCH_CO and switches to RESEARCH_MOE when the first valid sponsor EID is
     * 11067, 12334 or 15938. A kind equal to EDB_NATION_A_INTL_EID then overrides either, so
     * sponsor 12334 with kind 10062 gives RESEARCH_INTL.
     */
    protected static int getKind(EdbTuple tuple){
        int kind=RESEARCH_CO;
        switch(EdbTC.getFirstValidEID(tuple.seek("@.sponsor")).get()){
        case 11067:
        case 12334:
        case 15938:
            kind=RESEARCH_MOE;
            break;
        }
        if(EdbTC.getFirstValidEID(tuple.seek("@.kind")).equals(EDB_NATION_A_INTL_EID)) kind=RESEARCH_INTL;
        return kind;
    }
    public static class caption extends CAPTION{
        @Override
        protected int epDecideLanguage(EdbTuple tuple) {
            return 2;
        }
        @Override
        protected EdbDoc.Content epCreate(EdbTuple tuple) {
            return createResearchActivity(ep,tuple);
        }
    }
    public static class standard extends STANDARD{
        @Override
        protected int epDecideLanguage(EdbTuple tuple) {
            return 2;
        }
        @Override
        protected EdbDoc.Content epCreate(EdbTuple tuple) {
            return createResearchActivity(ep,tuple);
        }
    }
    private static EdbDoc.Content createResearchActivity(EdbPrint ep,EdbTuple tuple){
        int kind=getKind(tuple);
        EdbDoc.Container doc=new EdbDoc.Container();
        // Researchers are joined by ", " and followed by " : ", with AND mode only in English, and
        // the list is bolded.
        EdbPrint.TCPrint tcp=new EdbPrint.TCPrint(tuple,null,null,"@.researcher",new EdbDoc.Text(", "),new EdbDoc.Text(" : "),null,2);
        tcp.setAND(ep.languageIsEnglish());
        doc.add(ep.createContent(tcp).add(EdbDoc.TextWeight.Bold));
        doc.add(ep.createContent(tuple, null, null, "@.sponsor", ", ", ", ", 2));
        // The budget ends with "・" so that budget2 follows directly. budget2 passes 2 only for
        // RESEARCH_MOE entries and 1 for the others.
        doc.add(ep.createContent(tuple, null, null, "@.budget", ", ", "・",2));
        doc.add(ep.createContent(tuple, null, null, "@.budget2", ", ", ", ",(kind==RESEARCH_MOE)?2:1));
        doc.add(ep.createContent(tuple, null, null, "@.theme", ", ", ", ", 2));
        doc.add(ep.createContent(tuple, null, null, "@.amount", ", ", ", ", 2));
        doc.add(ep.createContent(tuple, null, null, "@.period", ", ", ".", 2));
        return doc;
    }
}
