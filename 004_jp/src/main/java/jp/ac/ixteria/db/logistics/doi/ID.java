/*
 * Wraps a UTLF record and error writer as a Logistics.UTLFHandler, with one shared DOI.IDHandler
 * built from the DOI constructor reference.
 */
package jp.ac.ixteria.db.logistics.doi;

import java.io.PrintWriter;

import jp.ac.ixteria.db.logistics.DOI;
import jp.ac.ixteria.db.logistics.Logistics;
import jp.ac.ixteria.db.utlf.UTLF;

public class ID extends Logistics.UTLFHandler {
  
  public static final DOI.IDHandler idHandler=new DOI.IDHandler(DOI::new);

  public ID(UTLF u,PrintWriter err){ super(u,err);}
}
