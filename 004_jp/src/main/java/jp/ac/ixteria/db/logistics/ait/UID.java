/*
 * Wraps a UTLF record and error writer as a Logistics.UTLFHandler and holds one shared
 * AIT.UIDHandler.
 */
package jp.ac.ixteria.db.logistics.ait;

import java.io.PrintWriter;

import jp.ac.ixteria.db.logistics.AIT;
import jp.ac.ixteria.db.logistics.Logistics;
import jp.ac.ixteria.db.utlf.UTLF;

public class UID extends Logistics.UTLFHandler {
  
  /**
   * Static and final, so it is built once when the class loads.
   */
  public static final AIT.UIDHandler idHandler=new AIT.UIDHandler();

  public UID(UTLF u,PrintWriter err){ super(u,err);}
  
}
