/*
 * Prints patent entries in CAPTION, STANDARD and LaTeX styles. The caption and standard printers
 * share createPatent, which builds one citation line: bold inventors, then name, application,
 * disclosure and number with date, closed by a period. These two printers also recolour student
 * inventors. All three pick the language from the @.name text, falling back to 2 when that text
 * decides nothing.
 */
package jp.ac.ixteria.edb.print;

import jp.ac.ixteria.edb.EdbDatum;
import jp.ac.ixteria.edb.EdbDoc;
import jp.ac.ixteria.edb.EdbPrint;
import jp.ac.ixteria.edb.EdbTC;
import jp.ac.ixteria.edb.EdbTuple;
import jp.ac.ixteria.edb.tuple.EdbPatent;

/**
 *  印刷XNはpatent
 *
 */
public class Patent {
    static final String XN="patent";
    static final int PATENT_KIND_EID=10463;
    static final int PRACTICALMODEL_KIND_EID=10464;
    static final int DESIGN_KIND_EID=373934;
    static{
        EdbPrint.registerXNSpi("CAPTION",XN,caption.class);
        EdbPrint.registerXNSpi("STANDARD",XN,standard.class);
        EdbPrint.registerXNSpi("LaTeX",XN,latex.class);
    }
    /**
     * This flag is static, so all printers share it, and the shown code only reads it. While it is
     * false, every citation starts with the inventor list.
     */
    private static boolean noauthor=false;
    /**
     * Only the first datum with a valid EID decides the result. A missing @.kind column, or one
     * with no valid EID, counts as a patent, and kinds [no EID, 10464] give false.
     */
    private static boolean isPatent(EdbTuple tuple){
        EdbTC tc=tuple.seek("@.kind");
        if(tc==null) return true;
        for(EdbDatum d:tc){
            if(d.eidIsValid()){
                return d.eid().equals(PATENT_KIND_EID);
            }
        }
        return true;
    }
    public static class caption extends CAPTION{
        @Override
        protected int epDecideLanguage(EdbTuple tuple) {
            int lang;
            // A result of 0 means the name text did not settle the language.
            lang=decideLanguageByDatumText(tuple, "@.name");
            if(lang!=0) return lang;
            return 2;
        }
        @Override
        protected EdbDoc.Content epCreate(EdbTuple tuple) {
            return createPatent(ep,tuple);
        }
        @Override
        protected EdbDoc.Content epCreate(EdbDatum datum) {
            // Inventor data judged to be students get foreground colour 32768, and all other data
            // render unchanged through CAPTION.
            if(datum.equalsXN("@.inventor")&&EdbPatent.inventorIsStudent(datum)) return super.epCreate(datum).fgc(32768);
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
            return createPatent(ep,tuple);
        }
        @Override
        protected EdbDoc.Content epCreate(EdbDatum datum) {
            if(datum.equalsXN("@.inventor")&&EdbPatent.inventorIsStudent(datum)) return super.epCreate(datum).fgc(32768);
            return super.epCreate(datum);
        }
    }
    private static EdbDoc.Content createPatent(EdbPrint ep,EdbTuple tuple){
        EdbDoc.Container doc=new EdbDoc.Container();
        boolean patent=isPatent(tuple);
        if(!noauthor){
            // Inventors are joined by ", " and followed by " : ", with AND mode on only in
            // English. The whole list is bolded and is skipped when noauthor is set.
            EdbPrint.TCPrint tcp=new EdbPrint.TCPrint(tuple,null,null,"@.inventor",new EdbDoc.Text(", "),new EdbDoc.Text(" : "),null,2);
            tcp.setAND(ep.languageIsEnglish());
            doc.add(ep.createContent(tcp).add(EdbDoc.TextWeight.Bold));
        }
        doc.add(ep.createContent(tuple, null, null, "@.name", ", ", ", ",2));
        // Each application is followed by its @.date in parentheses. The final argument is 2 for
        // patents and 1 for other kinds.
        doc.add(ep.createContent(tuple, null, null, "@.apply", 
                new EdbPrint.TCPrint(tuple,new EdbDoc.Text(" ("),null,"@.date",new EdbDoc.Text(", "),new EdbDoc.Text(")"),null,2),
                new EdbDoc.RawText(", "), new EdbDoc.RawText(", "), (patent?2:1)));
        doc.add(ep.createContent(tuple, null, null, "@.disclosure", 
                new EdbPrint.TCPrint(tuple,new EdbDoc.Text(" ("),null,"@.date",new EdbDoc.Text(", "),new EdbDoc.Text(")"),null,2),
                new EdbDoc.RawText(", "), new EdbDoc.RawText(", "), 1));
        // The date is appended after the number only when the number produced content, so an entry
        // with no number gets no dangling parentheses.
        EdbDoc.Content con=ep.createContent(tuple, null, null, "@.number", ", ", null, 1);
        doc.add(con);
        if(con.hasContent()){
            doc.add(ep.createContent(tuple, " (", null, "@.date", ", ", ")", 2));
        }
        doc.add(new EdbDoc.Text("."));
        return doc;
    }
    /**
     * Only the language choice differs from plain LaTeX output, and fields are not reordered as in
     * createPatent.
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
