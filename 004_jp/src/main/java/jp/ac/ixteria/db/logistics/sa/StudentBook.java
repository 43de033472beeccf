/*
 * Reads a student register record held in the Person dictionary. It defines UPath keys for the
 * affiliation, entry and leave fields, plus two leave-type sets. isGraduateSchoolStudent
 * classifies the student by the 学生等区分 text, and getEnterDate reads the entry date. GradePoint uses
 * both when it grades codes that depend on the student.
 */
package jp.ac.ixteria.db.logistics.sa;

import java.io.PrintWriter;
import java.io.Serializable;
import java.util.Arrays;
import java.util.HashSet;

import jp.ac.ixteria.db.common.TextUtility;
import jp.ac.ixteria.db.logistics.Person;
import jp.ac.ixteria.db.logistics.SA;
import jp.ac.ixteria.db.utlf.UTLF;
import jp.ac.ixteria.db.utlf.content.UDate;
import jp.ac.ixteria.db.utlf.content.UPath;

// 学籍簿
public class StudentBook
extends Person
implements Serializable
{
  public static final SA.StudentCodeHandler<StudentBook> idHandler =
    new SA.StudentCodeHandler<>(
      "学務/学籍簿", "SA.jim.tokushima-u.ac.jp", 1,
      "Form=学籍簿/SID=$1", null,
      StudentBook::new);

  public StudentBook(UTLF u, PrintWriter err)
    { super(u, err); }

  public static final UPath Path_SID = new UPath("SID");
  public static final UPath Path_Code = new UPath("学籍番号");
  public static final UPath Path_AffiliationLevel1 = new UPath("所属", "FACULTY");
  public static final UPath Path_AffiliationLevel2 = new UPath("所属", "DEPARTMENT");
  public static final UPath Path_AffiliationLevel3 = new UPath("所属", "DIVISION");
  public static final UPath Path_AffiliationLevel4 = new UPath("所属", "LABORATORY");
  public static final UPath Path_Regular = new UPath("所属", "REGULAR");
  public static final UPath Path_Position = new UPath("所属", "学生等区分");
  public static final UPath Path_Abroad = new UPath("ABROAD");
  public static final UPath Path_EnterDate = new UPath("入学", "年月日");
  public static final UPath Path_EnterType = new UPath("入学", "区分");
  public static final UPath Path_LeaveDate = new UPath("出学", "年月日");
  public static final UPath Path_LeaveType = new UPath("出学", "区分");

  /**
   * Every entry of s_LeaveType_graduation is also in s_LeaveType_reallyLeave, which holds seven
   * more entries.
   */
  public static HashSet<String> s_LeaveType_graduation =
    new HashSet<String>(
      Arrays.asList(new String[]{ "卒業", "修了", "早期卒業・短縮修了",
                                  "単位取得退学", "単位修得退学"}));

  public static HashSet<String> s_LeaveType_reallyLeave =
    new HashSet<String>(
      Arrays.asList(new String[]{ "卒業", "修了", "早期卒業・短縮修了", "満了",
                                  "単位取得退学", "単位修得退学", "除籍",
                                  "死亡", "退学", "懲戒退学", "転学", "入学辞退"}));

  public boolean isGraduateSchoolStudent()
  {
    if( uh_dict == null ) return false;

    String position = uh_dict.getText(Path_Position, "");
    // A missing dictionary or empty position text counts as not a graduate student.
    if( !TextUtility.textIsValid(position) ) return false;

    switch(position){
    case "学部学生":
    case "学部学生(6年一貫)":
    case "学部学生(夜間)":
    case "学部学生(夜間6年一貫)":
      return false;

    // Only the exact text 大学院学生 yields true; each other listed position returns false.
    case "大学院学生": return true;

    case "学科生":
    case "専攻生":
    case "専攻科生":
    case "科目等履修生":
    case "科目等履修生(早期履修)":
    case "科目等履修生(本学卒業・修了)":
    case "科目等履修生(高大連携講座履修)":
    case "特別研究学生":
    case "特別聴講学生":
    case "研究生":
    case "日本語等予備教育生":
    case "認定看護師教育課程研修生":
      return false;

    // An unlisted position is reported on standard error and returns false, so GradePoint applies
    // the non-graduate rules to it.
    default:
      System.err.println(
        "StudentBook.isGraduateSchoolStudent : unknown position : " +
          position);
      return false;
    }
  }

  /**
   * Returns null when the dictionary or the date at 入学/年月日 is missing; GradePoint then leaves a
   * code-based result at 0.0.
   */
  public UDate getEnterDate()
  {
    if( uh_dict == null ) return null;
    return uh_dict.getDate(Path_EnterDate, null);
  }
}
