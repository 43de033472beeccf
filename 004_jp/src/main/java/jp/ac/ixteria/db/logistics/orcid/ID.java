/*
 * Ties a Logistics UTLF handler to ORCID identifiers; its static identifier handler reuses the
 * existing ORCID.orcidHandler instance instead of building a new one.
 */
package jp.ac.ixteria.db.logistics.orcid;

import java.io.PrintWriter;

import jp.ac.ixteria.db.logistics.Logistics;
import jp.ac.ixteria.db.logistics.ORCID;
import jp.ac.ixteria.db.utlf.UTLF;

/**
 * 【ORCID】ORCIDハンドラ
 *
 */
public class ID extends Logistics.UTLFHandler {

    /**
     * identifier handler
     */
    public static final ORCID.IDHandler idHandler = ORCID.orcidHandler;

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
