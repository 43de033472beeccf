/*
 * Renders tuples as LaTeX markup: each tuple becomes an environment named after its table, and
 * each datum becomes \EdbColDef lines carrying the column name, a position index, a language tag
 * (E, J, or @ for a raw EID) and the value. The tuple method hands each column to the column
 * method, which numbers its data by writing the inherited tcdIdx field. The datum method then
 * reads that index and recurses into nested columns, so indices chain downward. Both languages are
 * written for every datum, with the other language's copy emitted before the current one.
 */
package jp.ac.ixteria.edb.print;

import jp.ac.ixteria.db.common.TextUtility;
import jp.ac.ixteria.edb.EdbDatum;
import jp.ac.ixteria.edb.EdbDoc;
import jp.ac.ixteria.edb.EdbPrint;
import jp.ac.ixteria.edb.EdbPrintSpi;
import jp.ac.ixteria.edb.EdbTC;
import jp.ac.ixteria.edb.EdbTuple;
import jp.ac.ixteria.edb.EdbXML;

public class LaTeX extends EdbPrintSpi {
    public static final String StyleName = "LaTeX";

    static {
        registerPrintSpiModule(StyleName, LaTeX.class);
    }
    @Override
    protected String getStyle() {
        return StyleName;
    }

    /**
     * Listing mode is set to 0 both when a listing starts and when it ends, whatever the depth.
     */
    @Override
    protected boolean epListingStart(int depth) {
        ep.setListingMode(0);
        return true;
    }
    
    @Override
    protected boolean epListingEnd(int depth) {
        ep.setListingMode(0);
        return true;
    }
    
    @Override
    protected EdbDoc.Content epCreate(EdbTuple tuple) {
        // Underlining is turned off on the shared printer before any column is rendered, and it
        // stays off for everything produced afterwards.
        if(tuple==null) return EdbDoc.Text.Blank;
        ep.setUnderlineEnabled(false);
        EdbDoc.Container doc=new EdbDoc.Container();
        // The begin and end names come from the same makeNSEN call on the table XN, so they always
        // match. The trailing % stops LaTeX from reading the newline as a space.
        doc.add(new EdbDoc.RawText("\\begin{"+EdbXML.makeNSEN(tuple.getTable().getXN())+"}%\n"));
        doc.add(new EdbDoc.RawText("\\EdbEID{"+tuple.eid()+"}\\EdbEOID{"+tuple.getEOID()+"}%\n"));
        // Each column goes back through ep.createContent, which dispatches to the column overload
        // below.
        for(EdbTC tc:tuple){
            doc.add(ep.createContent(tc));
        }
        doc.add(new EdbDoc.RawText("\\end{"+EdbXML.makeNSEN(tuple.getTable().getXN())+"}%\n"));
        return doc;
    }
    @Override
    protected EdbDoc.Content epCreate(EdbTC tc) {
        EdbDoc.Container doc=new EdbDoc.Container();
        // An unusable column prints nothing unless it is flagged as nothing. In that case an empty
        // value is written for both languages with index suffix 0, for example tcdIdx "2" gives
        // {2:0} and an empty tcdIdx gives {0}.
        if(!EdbTC.isUsable(tc)){
            if(!tc.getNothing()) return EdbDoc.Text.Blank;
            String nprefix="\\EdbColDef{"+EdbXML.makeNSEN(tc.getXN())+"}"+"{"+(TextUtility.textIsValid(tcdIdx)?tcdIdx+":":"")+"0}";
            if(ep.languageIsEnglish()){
                doc.add(new EdbDoc.RawText(nprefix+"{J}{}%\n"));
                doc.add(new EdbDoc.RawText(nprefix+"{E}{}%\n"));
            } else {
                doc.add(new EdbDoc.RawText(nprefix+"{E}{}%\n"));
                doc.add(new EdbDoc.RawText(nprefix+"{J}{}%\n"));
            }
            return doc;
        }
        // The prefix is captured once from the incoming tcdIdx, and then each datum gets prefix
        // plus a running count: incoming "3" yields 3:1, 3:2, and an empty index yields 1, 2.
        int idx=1;
        String prefix=(TextUtility.textIsValid(tcdIdx)?tcdIdx+":":"");
        for(EdbDatum datum:tc){
            tcdIdx=prefix+(idx++);
            doc.add(ep.createContent(datum));
        }
        return doc;
    }
    /**
     * Builds the opening \EdbColDef for the current language only, using whatever tcdIdx holds at
     * call time. datumPostfix closes the value brace and ends the line.
     */
    protected String datumPrefix(EdbDatum datum){
        if(ep.languageIsEnglish()) return "\\EdbColDef{"+EdbXML.makeNSEN(datum.getXN())+"}"+"{"+tcdIdx+"}{E}{";
        return "\\EdbColDef{"+EdbXML.makeNSEN(datum.getXN())+"}"+"{"+tcdIdx+"}{J}{";
    }
    protected String datumPostfix(EdbDatum datum){
        return "}%\n";
    }
    
    @Override
    protected EdbDoc.Content epCreate(EdbDatum datum) {
        // This prefix is computed once from tcdIdx, which the column method set just before
        // dispatching here.
        String prefix="\\EdbColDef{"+EdbXML.makeNSEN(datum.getXN())+"}"+"{"+tcdIdx+"}";
        EdbDoc.Container doc=new EdbDoc.Container();
        // For an EID reference, the raw EID is recorded under tag @. The referenced entry is then
        // rendered in CAPTION style once per language, with setLanguage 1 paired with tag E and 2
        // with tag J. The isEOI result is taken once and decides wrapping for both copies, and
        // ep.pop restores the pushed state.
        if(datum.eidIsValid()){
            doc.add(new EdbDoc.RawText(prefix+"{@}{"+datum.eid()+"}%\n"));
            ep.push("CAPTION");
            boolean eoi=ep.isEOI(datum);
            datum.eid();
            if(ep.languageIsEnglish()){
                ep.setLanguage(2);
                doc.add(new EdbDoc.RawText(prefix+"{J}{"));
                doc.add(eoi?ep.createEOI(datum.eid(),ep.createContent(datum.eid())):ep.createContent(datum.eid()));
                doc.add(new EdbDoc.RawText("}%\n"));
                ep.setLanguage(1);
                doc.add(new EdbDoc.RawText(prefix+"{E}{"));
                doc.add(eoi?ep.createEOI(datum.eid(),ep.createContent(datum.eid())):ep.createContent(datum.eid()));
                doc.add(new EdbDoc.RawText("}%\n"));
            } else {
                ep.setLanguage(1);
                doc.add(new EdbDoc.RawText(prefix+"{E}{"));
                doc.add(eoi?ep.createEOI(datum.eid(),ep.createContent(datum.eid())):ep.createContent(datum.eid()));
                doc.add(new EdbDoc.RawText("}%\n"));
                ep.setLanguage(2);
                doc.add(new EdbDoc.RawText(prefix+"{J}{"));
                doc.add(eoi?ep.createEOI(datum.eid(),ep.createContent(datum.eid())):ep.createContent(datum.eid()));
                doc.add(new EdbDoc.RawText("}%\n"));
            }
            ep.pop();
        } else if(datum.isUsable()){
            if(ep.languageIsEnglish()){
                ep.push();
                ep.setLanguage(2);
                doc.add(ep.createValue(new EdbDoc.RawText(prefix+"{J}{"),datum,new EdbDoc.RawText("}%\n"),null));
                ep.pop();
                doc.add(ep.createValue(new EdbDoc.RawText(prefix+"{E}{"),datum,new EdbDoc.RawText("}%\n"),null));
            } else {
                ep.push();
                ep.setLanguage(1);
                doc.add(ep.createValue(new EdbDoc.RawText(prefix+"{E}{"),datum,new EdbDoc.RawText("}%\n"),null));
                ep.pop();
                doc.add(ep.createValue(new EdbDoc.RawText(prefix+"{J}{"),datum,new EdbDoc.RawText("}%\n"),null));
            }
        }
        // Nested columns run after the datum lines while tcdIdx still holds this datum's index, so
        // a child of datum 3:1 is numbered 3:1:1.
        for(EdbTC tc:datum){
            doc.add(ep.createContent(tc));
        }
        return doc;
    }

    /**
     * Returns the current language's text when it is usable and falls back to the other language
     * otherwise. An unusable datum gives blank.
     */
    @Override
    protected EdbDoc.Content epCreateValue(EdbDatum datum) {
        if(!datum.isUsable()) return EdbDoc.Text.Blank;
        if(ep.languageIsEnglish()){
            if(datum.EnglishIsUsable()) return EdbPrint.createEnglish(datum);
            return EdbPrint.createJapanese(datum);
        }
        if(datum.JapaneseIsUsable()) return EdbPrint.createJapanese(datum);
        return EdbPrint.createEnglish(datum);
    }
}
