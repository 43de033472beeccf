/*
 * Issues anonymous identifiers under the PPSim system identifier. The nested ID class holds one
 * static Anonymous handler, and createId asks it for an identifier built from the next value of a
 * shared counter that starts at 1. The handler is registered with the pattern "ID=$1".
 */
package jp.ac.ixteria.db.ppsim;

import java.io.PrintWriter;
import java.io.Serializable;
import java.util.concurrent.atomic.AtomicInteger;

import jp.ac.ixteria.db.logistics.Logistics;
import jp.ac.ixteria.db.utlf.UTLF;
import jp.ac.ixteria.db.utlf.UTLFId;

/**
 * PPシミュレータ用匿名識別子生成システム識別子
 * <pre><b>概要説明</b>
 *  PPシミュレータ用匿名識別子生成システム識別子
 * </pre>
 */
public class Anonymous
        extends Logistics.IdHandler<Anonymous.ID>
        implements Serializable {
    public Anonymous()
    {
        super("PPSimulator/Anonymous", UTLF_SystemID, 1, "ID=$1", false, null, ID::new);
    }

    /**
     * Every ID text is accepted and returned unchanged, so no validation or rewriting applies.
     */
    @Override
    public boolean checkIDText(String id) {
        return true;
    }
    @Override
    public String modifyIDText(String id) {
        return id;
    }

    /** UTLF-SystemID */
    public static final String UTLF_SystemID = "PPSim.db.tokushima-u.ac.jp";

    /** ID */
    public static class ID
            extends Logistics.UTLFHandler
    {
        public ID(UTLF u, PrintWriter err)
        {
            super(u, err);
        }
        /** ID-ハンドラ */
        static public final Anonymous idHandler = new Anonymous();
    }

    /**
     * getAndIncrement is atomic, so concurrent callers never get the same number; the counter
     * restarts at 1 whenever this class is loaded again.
     */
    static AtomicInteger serial = new AtomicInteger(1);
    static UTLFId createId()
    {
        return ID.idHandler.createId(""+ serial.getAndIncrement());
    }
}
