/*
 * Connects a UTLF manager to the general editor: each open call builds a UTLFGeneralEditor for a
 * file or a URL and registers it with the manager, and opened and closed notices pass straight
 * through. Instances come only from newUTLFHandler, which first sets up a standalone EDB.
 */
package jp.ac.ixteria.db.utlf.gui.general;

import java.io.File;
import java.net.URL;

import jp.ac.ixteria.db.utlf.UTLF;
import jp.ac.ixteria.db.utlf.gui.UTLFEditor;
import jp.ac.ixteria.db.utlf.gui.UTLFHandler;
import jp.ac.ixteria.db.utlf.gui.UTLFManager;
import jp.ac.ixteria.edb.EDB;

public final class UTLFGeneralHandler
  implements UTLFHandler
{
  UTLFManager manager;
  
  /**
   * Shared by every handler and replaced each time newUTLFHandler runs.
   */
  static EDB edb;

  public UTLFManager getUTLFManager()
  {
    return manager;
  }
  
  private UTLFGeneralHandler(UTLFManager mgr)
  {
    manager = mgr;
  }
  
  public boolean utlfHandlerOpenEditor(File file, UTLF utlf)
  {
    UTLFGeneralEditor ge = new UTLFGeneralEditor(manager, file, utlf);
    manager.utlfManagerEditorOpened(ge);
    return ge != null;
  }
  
  public boolean utlfHandlerOpenEditor(URL url, UTLF utlf)
  {
    UTLFGeneralEditor ge = new UTLFGeneralEditor(manager, url, utlf);
    manager.utlfManagerEditorOpened(ge);
    return ge != null;
  }
  
  public void utlfHandlerEditorOpened(UTLFEditor ed)
  {
    manager.utlfManagerEditorOpened(ed);
  }
  
  public void utlfHandlerEditorClosed(UTLFEditor ed)
  {
    manager.utlfManagerEditorClosed(ed);
  }
  
  public static UTLFHandler newUTLFHandler(UTLFManager mgr)
  {
    edb = new EDB();
    edb.standalone();
    
    return new UTLFGeneralHandler(mgr);
  }
}
