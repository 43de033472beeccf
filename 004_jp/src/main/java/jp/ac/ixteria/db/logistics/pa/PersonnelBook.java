/*
 * Wraps a personnel record stored as a UTLF dictionary and reads three of its entries: the PID
 * reference, the 職員番号 text and the HISTORY list. Each read returns a fallback value when the
 * dictionary is missing. The static idHandler builds instances through the constructor when an id
 * of this form is resolved.
 */
package jp.ac.ixteria.db.logistics.pa;

import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.List;

import jp.ac.ixteria.db.logistics.PA;
import jp.ac.ixteria.db.logistics.Person;
import jp.ac.ixteria.db.utlf.UTLF;
import jp.ac.ixteria.db.utlf.UTLFException;
import jp.ac.ixteria.db.utlf.content.UDict;
import jp.ac.ixteria.db.utlf.content.UPath;
import jp.ac.ixteria.db.utlf.content.UReference;

public class PersonnelBook
extends Person
{
  public static final PA.PersonnelCodeHandler<PersonnelBook> idHandler =
    new PA.PersonnelCodeHandler<>(
      "人事/職員簿", "PA.jim.tokushima-u.ac.jp", 1,
      "Form=Person/PID=$1", null,
      PersonnelBook::new);

  public static final UPath Path_PID = new UPath("PID");
  public static final UPath Path_PIN = new UPath("職員番号");
  public static final UPath Path_History = new UPath("HISTORY");
  public static final UPath Path_Degree = new UPath("学位");

  public PersonnelBook(UTLF u, PrintWriter err)
    { super(u, err); }

  /**
   * Returns null when there is no dictionary or no UReference at PID. Otherwise the reference is
   * turned into a UTLF id and then into a personnel code by PA's handler.
   */
  public PA.PersonnelCode getPersonnelCode()
  throws UTLFException
  {
    if( uh_dict == null )
      return null;
    UReference pidr = uh_dict.getNodeObject(UReference.class, Path_PID);
    if( pidr == null )
      return null;
    return PA.idHandler_Personnel.createPersonnelCode(pidr.toUTLFId());
  }

  /**
   * Never returns null: the result is the empty string both when there is no dictionary and when
   * the text is absent.
   */
  public String getPIN()
  {
    if( uh_dict == null )
      return "";
    return uh_dict.getText(Path_PIN, "");
  }

  /**
   * A fresh empty list stands in for a missing dictionary, so callers can iterate over the result
   * without a null check.
   */
  public List<UDict> getHistories()
  {
    if( uh_dict == null )
      return new ArrayList<>();
    return uh_dict.getObjectList(UDict.class, Path_History);
  }

}
