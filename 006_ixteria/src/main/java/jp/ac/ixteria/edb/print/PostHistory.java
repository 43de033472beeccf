/*
 * Prints post-history entries in CAPTION and STANDARD styles, always in language 2, as person,
 * class, post and period joined by commas.
 */
package jp.ac.ixteria.edb.print;

import jp.ac.ixteria.edb.EdbDoc;
import jp.ac.ixteria.edb.EdbPrint;
import jp.ac.ixteria.edb.EdbTuple;

/**
 * 印刷XNはposthistory
 *
 */
public class PostHistory {
    static final String XN="posthistory";
    static{
        EdbPrint.registerXNSpi("CAPTION",XN,caption.class);
        EdbPrint.registerXNSpi("STANDARD",XN,standard.class);
    }
    public static class caption extends CAPTION{
        @Override
        protected int epDecideLanguage(EdbTuple tuple) {
            return 2;
        }
        @Override
        protected EdbDoc.Content epCreate(EdbTuple tuple) {
            return createPostHistory(ep,tuple);
        }
    }
    public static class standard extends STANDARD{
        @Override
        protected int epDecideLanguage(EdbTuple tuple) {
            return 2;
        }
        @Override
        protected EdbDoc.Content epCreate(EdbTuple tuple) {
            return createPostHistory(ep,tuple);
        }
    }
    /**
     * The period comes last, wrapped by " (" and ")." so the entry closes with the parenthesized
     * period and a full stop.
     */
    private static EdbDoc.Content createPostHistory(EdbPrint ep,EdbTuple tuple){
        EdbDoc.Container doc=new EdbDoc.Container();
        doc.add(ep.createContent(tuple, null, null, "@.person", ", ", ", ", 2));
        doc.add(ep.createContent(tuple, null, null, "@.class", ", ", ", ", 2));
        doc.add(ep.createContent(tuple, null, null, "@.post", ", ", ", ", 2));
        doc.add(ep.createContent(tuple, " (", null, "@.period", ", ", ").", 2));
        return doc;
    }
}
