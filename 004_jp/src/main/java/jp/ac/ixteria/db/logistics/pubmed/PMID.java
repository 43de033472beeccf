/*
 * Represents a UTLF record identified by a PubMed article id, adding nothing to
 * Logistics.UTLFHandler.
 */
package jp.ac.ixteria.db.logistics.pubmed;

import java.io.PrintWriter;

import jp.ac.ixteria.db.logistics.Logistics;
import jp.ac.ixteria.db.logistics.PubMed;
import jp.ac.ixteria.db.utlf.UTLF;

public class PMID extends Logistics.UTLFHandler {
    
    /**
     * PMID::new lets this shared handler create instances from a UTLF and an error writer.
     */
    public final static PubMed.ArticleIdHandler<PMID> idHandler = new PubMed.ArticleIdHandler<>("PMID", "PMID=$1", false, PMID::new);
    
    // ---- ---- ---- ----
    
    public PMID(UTLF u, PrintWriter err) {
        super(u, err);
    }

    // ---- ---- ---- ----

}
