/*
 * Turns one course result dictionary into a grade point and a pass flag. Standard and Oldies each
 * load the shared fields through getResult and append the score or code and the credits to the
 * name. They then map a numeric score themselves, or fall back to parseResultCode when the score
 * is -1. parseResultCode maps letter codes directly; for J, G, E and D it looks up the student's
 * record and decides by course level and enrolment date.
 */
package jp.ac.ixteria.db.logistics.sa;

import java.io.Serializable;

import jp.ac.ixteria.db.common.TextUtility;
import jp.ac.ixteria.db.logistics.Logistics;
import jp.ac.ixteria.db.utlf.UTLFException;
import jp.ac.ixteria.db.utlf.content.UDate;
import jp.ac.ixteria.db.utlf.content.UDict;

public abstract class GradePoint
implements Serializable
{
  protected boolean         success = false;
  protected String          name;
  protected double          cr, point;
  protected String          rcode;
  protected String          student_code;
  protected double          gp;

  public boolean isSuccessed()
    { return success; }
  public String getName()
    { return name; }
  public double getCredits()
    { return cr; }
  public double getPoint()
    { return point; }
  public double getGradePoint()
    { return gp; }

  abstract void parseResult0(UDict rdict)
    throws UTLFException;

  protected void getResult(UDict rdict)
  throws UTLFException
  {
    success = false;
    gp = 0.0;

    cr = rdict.getReal("単位数", 0.0);
    // A score of -1 marks a missing value; both subclasses test point >= 0 to choose between score
    // and code.
    point = rdict.getReal("評点", -1.0);
    rcode = rdict.getText("評価", "");
    name = rdict.getText("科目名", "");
    student_code = rdict.getText("学籍番号", "");
  }

  protected void parseResultCode(String rcode)
  {
    gp = 0.0;
    success = false;
    // An empty or invalid code leaves gp at 0.0 and success false.
    if( !TextUtility.textIsValid(rcode) ) return;

    switch(rcode){
    case "S": gp = 4.0; success = true; break;
    case "A": gp = 3.0; success = true; break;
    case "B": gp = 2.0; success = true; break;
    case "C": gp = 1.0; success = true; break;
    case "J":
    case "G":
    case "E":
    // Each failed lookup below leaves gp at 0.0 and success false: no resolver, no student code,
    // an unresolved record, or no enter date.
    case "D": {
      if( Logistics.utlfResolver == null ){
        System.err.println(
          "GradePoint.parseResultCode: Logistic.utlfResolver is not set!");
        return;
      }
      if( !TextUtility.textIsValid(student_code) ){
        System.err.println(
          "GradePoint.parseResultCode: student_code is not valid!");
        return;
      }

      Logistics.Id<StudentBook> bookid =
        StudentBook.idHandler.createId(student_code);
      StudentBook book =
        StudentBook.idHandler.resolveAndCreateUTLFHandler(bookid, null);
      if( book == null ){
        System.err.println(
          "GradePoint.parseResultCode: cannot resolve : " + bookid);
        return;
      }

      // For a student who is not a graduate student, only E and D count, as 2.0; J and G stay at
      // 0.0.
      if( !book.isGraduateSchoolStudent() ){
        switch(rcode){
        case "E":
        case "D": gp = 2.0; success = true;
                  break;
        }
        break;
      }

      UDate date = book.getEnterDate();
      if( date == null ) return;

      // Graduate students who entered before the cutoff date get 2.0 for E or D. Those who entered
      // on or after it get 2.0 for J or G instead. For example, a graduate student who entered
      // after the cutoff and has code D keeps 0.0.
      if( date.compareTo(new UDate("2019-04-01")) < 0 ){
        switch(rcode){
        case "E":
        case "D": gp = 2.0; success = true;
                  break;
        }
      }
      else{
        switch(rcode){
        case "J":
        case "G": gp = 2.0; success = true;
                  break;
        }
      }
    }
    }
  }

  public static class Standard
  extends GradePoint
  {
    @Override
    void parseResult0(UDict rdict)
    throws UTLFException
    {
      getResult(rdict);
      if( point >= 0.0 )
        name += " (" + point + "点, " + cr + "単位)";
      else
        name += " (" + rcode + ", " + cr + "単位)";

      // Ten-point bands: 90 and above gives 4.0, 80 to 89 gives 3.0, 70 to 79 gives 2.0 and 60 to
      // 69 gives 1.0. Below 60 fails with 0.0. For example, 85 gives 3.0.
      if( point >= 0.0 ){
        success = true;
        if( point >= 90.0 ) gp = 4.0;
        else if( point >= 80.0 ) gp = 3.0;
        else if( point >= 70.0 ) gp = 2.0;
        else if( point >= 60.0 ) gp = 1.0;
        else{
            gp = 0.0;
            success = false;
        }
      }
      else
        parseResultCode(rcode);
    }

    /**
     * Each call builds a fresh instance, because the fields hold the state of one result.
     */
    public static GradePoint parseResult(UDict rdict)
    throws UTLFException
    {
      GradePoint gp = new Standard();
      gp.parseResult0(rdict);
      return gp;
    }
  }

  public static class Oldies
  extends GradePoint
  {
    @Override
    void parseResult0(UDict rdict)
    throws UTLFException
    {
      getResult(rdict);
      if( point >= 0.0 )
        name += " (" + point + "点, " + cr + "単位)";
      else
        name += " (" + rcode + ", " + cr + "単位)";

      if( point >= 0.0 ){
        success = true;
        if( point >= 60.0 ){
          // A linear scale from 60: 60 gives 1.0, 75 gives 2.5 and 90 gives 4.0. Scores below 60
          // fail with 0.0.
          gp = (point - 50.0) / 10.0;
          if( gp < 0.0 ) gp = 0.0;
        }
        else{
          success = false;
          gp = 0.0;
        }
      }
      else
        parseResultCode(rcode);
    }

    public static GradePoint parseResult(UDict rdict)
    throws UTLFException
    {
      GradePoint gp = new Oldies();
      gp.parseResult0(rdict);
      return gp;
    }
  }
}
