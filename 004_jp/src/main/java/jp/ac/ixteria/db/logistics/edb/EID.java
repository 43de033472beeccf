/*
 * Wraps a UTLF record and error writer as a Logistics.UTLFHandler, with one shared EDB.EIDHandler
 * and a fixed UPath.
 */
package jp.ac.ixteria.db.logistics.edb;

import java.io.PrintWriter;

import jp.ac.ixteria.db.logistics.EDB;
import jp.ac.ixteria.db.logistics.Logistics;
import jp.ac.ixteria.db.utlf.UTLF;
import jp.ac.ixteria.db.utlf.content.UPath;

public class EID extends Logistics.UTLFHandler {
  
  public static final EDB.EIDHandler idHandler=new EDB.EIDHandler();

  public EID(UTLF u,PrintWriter err){ super(u,err);}
  
  /**
   * Static and final, so this UPath for "Book" is built once and reused.
   */
  public static final UPath Path_Book=new UPath("Book");

}
