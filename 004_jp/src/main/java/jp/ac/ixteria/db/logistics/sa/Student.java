/*
 * Represents a UTLF record as a student entry, declared Serializable while adding no instance
 * fields to Logistics.UTLFHandler.
 */
package jp.ac.ixteria.db.logistics.sa;

import java.io.PrintWriter;
import java.io.Serializable;

import jp.ac.ixteria.db.logistics.Logistics;
import jp.ac.ixteria.db.logistics.SA;
import jp.ac.ixteria.db.utlf.UTLF;

public class Student extends Logistics.UTLFHandler implements Serializable {
    
    /**
     * Uses the same second argument as Staff but a StudentCodeHandler; Student::new lets it build
     * instances.
     */
    public final static SA.StudentCodeHandler<Student> idHandler = new SA.StudentCodeHandler<>("学務/学生", "student-affairs.example", 1, "SID=$1", Student::new);

    // ---- ---- ---- ----
    
    public Student(UTLF u, PrintWriter err) {
        super(u, err);
    }
    
    // ---- ---- ---- ----
}
