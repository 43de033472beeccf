/*
 * Wraps a UTLF record and error writer as a Logistics.UTLFHandler and holds one shared
 * CiNii.CRIDHandler.
 */
package jp.ac.ixteria.db.logistics.cinii;

import java.io.PrintWriter;

import jp.ac.ixteria.db.logistics.CiNii;
import jp.ac.ixteria.db.logistics.Logistics;
import jp.ac.ixteria.db.utlf.UTLF;

public class CRID extends Logistics.UTLFHandler {
  
  /**
   * CRID::new matches the constructor below, so the handler can build CRID instances from a UTLF
   * and writer.
   */
  public static final CiNii.CRIDHandler<CRID> idHandler=new CiNii.CRIDHandler<CRID>("CRID","CRID=$1",false,null,CRID::new);

  public CRID(UTLF u,PrintWriter err){super(u,err);}

}
