/*
 * Handler for a subject record. It declares UPath keys for FACULTY, CODE, NAME, NAME_en, 単位数,
 * YEAR_bgn and YEAR_end. Its idHandler is the shared SA.SubjectIdHandler and not a pattern
 * declared here, and its constructor passes straight through to the base handler.
 */
package jp.ac.ixteria.db.logistics.sa;

import java.io.PrintWriter;
import java.io.Serializable;

import jp.ac.ixteria.db.logistics.Logistics;
import jp.ac.ixteria.db.logistics.SA;
import jp.ac.ixteria.db.utlf.UTLF;
import jp.ac.ixteria.db.utlf.content.UPath;

// 科目
public class Subject
extends Logistics.UTLFHandler
implements Serializable
{
  public static final SA.SubjectIdHandler idHandler =
    new SA.SubjectIdHandler();

  public static final UPath Path_FacultyCode = new UPath("FACULTY");
  public static final UPath Path_Code = new UPath("CODE");
  public static final UPath Path_Name_ja = new UPath("NAME");
  public static final UPath Path_Name_en = new UPath("NAME_en");
  public static final UPath Path_Credits = new UPath("単位数");
  public static final UPath Path_Year_bgn = new UPath("YEAR_bgn");
  public static final UPath Path_Year_end = new UPath("YEAR_end");

  public Subject(UTLF u, PrintWriter err)
    { super(u, err); }
}
