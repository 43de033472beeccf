/*
 * Ties a Logistics UTLF handler to ISSN identifiers, exposing one shared ISSN identifier handler
 * that creates its instances through the ISSN constructor reference.
 */
package jp.ac.ixteria.db.logistics.issn;

import java.io.PrintWriter;

import jp.ac.ixteria.db.logistics.ISSN;
import jp.ac.ixteria.db.logistics.Logistics;
import jp.ac.ixteria.db.utlf.UTLF;

/**
 * 【ISSN管理システム】識別子ハンドラ
 *
 */
public class ID extends Logistics.UTLFHandler {

    /**
     * identifier handler
     */
    public static final ISSN.IDHandler idHandler = new ISSN.IDHandler(ISSN::new);

    /**
     * コンストラクタ
     *
     * @param u UTLFインスタンス
     * @param log PrintWriterログ
     */
    public ID(UTLF u, final PrintWriter log) {
        // The base handler receives both arguments unchanged.
        super(u, log);
    }

}
