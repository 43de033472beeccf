/*
 * A Person type that adds nothing of its own: its constructor hands the UTLF record and error
 * writer straight to Person.
 */
package jp.ac.ixteria.db.logistics.erad;

import java.io.PrintWriter;

import jp.ac.ixteria.db.logistics.Person;
import jp.ac.ixteria.db.utlf.UTLF;

public class RID extends Person {
	public RID(UTLF u, PrintWriter err) {
		super(u, err);
	}
}
