/*
 * Prints prize entries in CAPTION, STANDARD and LaTeX styles. The caption and standard printers
 * share createPrize, which lists bold awardees, theme, prize name, awarder and date, and they
 * recolour student awardees. All three choose the language from the @.name text, defaulting to 2
 * when that gives 0.
 */
package jp.ac.ixteria.edb.print;

import jp.ac.ixteria.edb.EdbDatum;
import jp.ac.ixteria.edb.EdbDoc;
import jp.ac.ixteria.edb.EdbPrint;
import jp.ac.ixteria.edb.EdbTuple;
import jp.ac.ixteria.edb.tuple.EdbPrize;

/**
 * 印刷XNはprize
 *
 */
public class Prize {
    static final String XN="prize";
    static{
        EdbPrint.registerXNSpi("CAPTION",XN,caption.class);
        EdbPrint.registerXNSpi("STANDARD",XN,standard.class);
        EdbPrint.registerXNSpi("LaTeX",XN,latex.class);
    }
    public static class caption extends CAPTION{
        @Override
        protected int epDecideLanguage(EdbTuple tuple) {
            int lang;
            lang=decideLanguageByDatumText(tuple, "@.name");
            if(lang!=0) return lang;
            return 2;
        }
        @Override
        protected EdbDoc.Content epCreate(EdbTuple tuple) {
            return createPrize(ep,tuple);
        }
        @Override
        protected EdbDoc.Content epCreate(EdbDatum datum) {
            // Awardee data judged to be students get foreground colour 32768, and everything else
            // renders as CAPTION would.
            if(datum.equalsXN("@.awardee")&&EdbPrize.awardeeIsStudent(datum)) return super.epCreate(datum).fgc(32768);
            return super.epCreate(datum);
        }
    }
    public static class standard extends STANDARD{
        @Override
        protected int epDecideLanguage(EdbTuple tuple) {
            int lang;
            lang=decideLanguageByDatumText(tuple, "@.name");
            if(lang!=0) return lang;
            return 2;
        }
        @Override
        protected EdbDoc.Content epCreate(EdbTuple tuple) {
            return createPrize(ep,tuple);
        }
        @Override
        protected EdbDoc.Content epCreate(EdbDatum datum) {
            if(datum.equalsXN("@.awardee")&&EdbPrize.awardeeIsStudent(datum)) return super.epCreate(datum).fgc(32768);
            return super.epCreate(datum);
        }
    }
    private static EdbDoc.Content createPrize(EdbPrint ep,EdbTuple tuple){
        EdbDoc.Container doc=new EdbDoc.Container();
        // Awardees are separated by ", " and followed by " : ", with AND mode only in English, and
        // the whole list is bold.
        EdbPrint.TCPrint tcp=new EdbPrint.TCPrint(tuple,null,null,"@.awardee",new EdbDoc.Text(", "),new EdbDoc.Text(" : "),null,2);
        tcp.setAND(ep.languageIsEnglish());
        doc.add(ep.createContent(tcp).add(EdbDoc.TextWeight.Bold));
        // The theme passes 1 as its final argument where the other fields pass 2. The date closes
        // the entry with ".".
        doc.add(ep.createContent(tuple, null, null, "@.theme", ", ", ", ", 1));
        doc.add(ep.createContent(tuple, null, null, "@.name", ", ", ", ", 2));
        doc.add(ep.createContent(tuple, null, null, "@.awarder", ", ", ", ",2));
        doc.add(ep.createContent(tuple, null, null, "@.date", ", ", ".", 2));
        return doc;
    }
    /**
     * Only the language decision is overridden, and layout stays the generic LaTeX one.
     */
    public static class latex extends LaTeX{
        @Override
        protected int epDecideLanguage(EdbTuple tuple) {
            int lang;
            lang=decideLanguageByDatumText(tuple, "@.name");
            if(lang!=0) return lang;
            return 2;
        }
    }
}
