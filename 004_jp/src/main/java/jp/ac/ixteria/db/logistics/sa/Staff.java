/*
 * Represents a UTLF record as a staff entry, declared Serializable while adding no instance fields
 * to Logistics.UTLFHandler.
 */
package jp.ac.ixteria.db.logistics.sa;

import java.io.PrintWriter;
import java.io.Serializable;

import jp.ac.ixteria.db.logistics.Logistics;
import jp.ac.ixteria.db.logistics.SA;
import jp.ac.ixteria.db.utlf.UTLF;

public class Staff extends Logistics.UTLFHandler implements Serializable {
    
    /**
     * Static, so not serialized with an instance; Staff::new lets the handler build instances.
     */
    public final static SA.StaffCodeHandler<Staff> idHandler = new SA.StaffCodeHandler<>("学務/教員", "student-affairs.example", 1, "StaffID=$1", Staff::new);

    // ---- ---- ---- ----
    
    public Staff(UTLF u, PrintWriter err) {
        super(u, err);
    }
    
    // ---- ---- ---- ----
}
