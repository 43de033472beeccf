/*
 * Wraps a UTLF record and error writer as a Logistics.UTLFHandler and holds one shared
 * CiNii.NAIDHandler.
 */
package jp.ac.ixteria.db.logistics.cinii;

import java.io.PrintWriter;

import jp.ac.ixteria.db.logistics.CiNii;
import jp.ac.ixteria.db.logistics.Logistics;
import jp.ac.ixteria.db.utlf.UTLF;

public class NAID extends Logistics.UTLFHandler {

  /**
   * NAID::new matches the constructor below, so the handler can build NAID instances from a UTLF
   * and writer.
   */
  public static final CiNii.NAIDHandler<NAID> idHandler=new CiNii.NAIDHandler<NAID>("NAID","NAID=$1",false,null,NAID::new);

  public NAID(UTLF u,PrintWriter err){super(u,err);}

}
