/*
 * A staff record handler with no accessors of its own. Its static idHandler maps a staff id into
 * the Form=STAFF/StaffID=$1 pattern and builds instances through the constructor.
 */
package jp.ac.ixteria.db.logistics.sa;

import java.io.PrintWriter;
import java.io.Serializable;

import jp.ac.ixteria.db.logistics.Person;
import jp.ac.ixteria.db.logistics.SA;
import jp.ac.ixteria.db.utlf.UTLF;

public class StaffBook
extends Person
implements Serializable
{
  public static final SA.StaffCodeHandler<StaffBook> idHandler =
    new SA.StaffCodeHandler<>(
      "学務/教員簿", "SA.jim.tokushima-u.ac.jp", 1,
      "Form=STAFF/StaffID=$1", null,
      StaffBook::new);

  public StaffBook(UTLF u, PrintWriter err)
    { super(u, err); }
}
