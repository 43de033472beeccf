/*
 * Represents a UTLF record as a personnel entry, with no behaviour beyond Logistics.UTLFHandler.
 */
package jp.ac.ixteria.db.logistics.pa;

import java.io.PrintWriter;

import jp.ac.ixteria.db.logistics.Logistics;
import jp.ac.ixteria.db.logistics.PA;
import jp.ac.ixteria.db.utlf.UTLF;

public class Personnel extends Logistics.UTLFHandler {
    
    /**
     * Personnel::new lets this shared handler create instances from a UTLF and an error writer.
     */
    public final static PA.PersonnelCodeHandler<Personnel> idHandler = new PA.PersonnelCodeHandler<>("人事/職員", "personnel-affairs.example", 1, "PID=$1", Personnel::new);

    // ---- ---- ---- ----
    
    public Personnel(UTLF u, PrintWriter err) {
        super(u, err);
    }
    
    // ---- ---- ---- ----
}
