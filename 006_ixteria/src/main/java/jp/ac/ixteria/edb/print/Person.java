/*
 * Prints person entries as a name for CAPTION and STANDARD styles. Both printers delegate to
 * createPersonName, which renders the given, middle and surname columns and orders them by the
 * printer's current language.
 */
package jp.ac.ixteria.edb.print;

import jp.ac.ixteria.edb.EdbDoc;
import jp.ac.ixteria.edb.EdbPrint;
import jp.ac.ixteria.edb.EdbTC;
import jp.ac.ixteria.edb.EdbTuple;

/**
 * 印刷XNはperson
 *
 */
public class Person {
    static final String XN="person";
    static{
        EdbPrint.registerXNSpi("CAPTION",XN,caption.class);
        EdbPrint.registerXNSpi("STANDARD",XN,standard.class);
    }
    public static class caption extends CAPTION{
        @Override
        protected EdbDoc.Content epCreate(EdbTuple tuple){
            return createPersonName(ep,tuple);
        }
    }
    public static class standard extends STANDARD{
        @Override
        protected EdbDoc.Content epCreate(EdbTuple tuple){
            return createPersonName(ep,tuple);
        }
    }
    private static EdbDoc.Content createPersonName(EdbPrint ep,EdbTuple tuple){
        // A column that is absent leaves its part null when it is handed to the name element.
        if(tuple==null) return EdbDoc.Text.Blank;
        // English builds given-middle-surname (NameGMS), and any other language builds
        // surname-middle-given (NameSMG). Within each branch the seek order follows the display
        // order.
        if(ep.languageIsEnglish()){
            EdbDoc.Content gname=null,mname=null,sname=null;
            EdbTC tc;
            gname=((tc=tuple.seek("@.givenname"))!=null)?ep.createContent(tc):null;
            mname=((tc=tuple.seek("@.middlename"))!=null)?ep.createContent(tc):null;
            sname=((tc=tuple.seek("@.surname"))!=null)?ep.createContent(tc):null;
            return new EdbDoc.Container(new EdbDoc.NameGMS(gname,mname,sname));
        } else {
            EdbDoc.Content gname=null,mname=null,sname=null;
            EdbTC tc;
            sname=((tc=tuple.seek("@.surname"))!=null)?ep.createContent(tc):null;
            mname=((tc=tuple.seek("@.middlename"))!=null)?ep.createContent(tc):null;
            gname=((tc=tuple.seek("@.givenname"))!=null)?ep.createContent(tc):null;
            return new EdbDoc.Container(new EdbDoc.NameSMG(sname,mname,gname));
        }
    }
}
