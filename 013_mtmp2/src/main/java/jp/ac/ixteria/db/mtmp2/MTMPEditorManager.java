/*
 * Callback contract through which editor windows get the EDB instance and report being opened and
 * closed.
 */
package jp.ac.ixteria.db.mtmp2;

import jp.ac.ixteria.edb.EDB;
import jp.ac.ixteria.edb.gui.EdbWindow;

public interface MTMPEditorManager {
	public static final String DEFAULT_FILE_EXTENSION = "utlf";
	public EDB getEDB();
	public void mtmpEditorManagerEditorOpened(EdbWindow bro);
	public void mtmpEditorManagerEditorClosed(EdbWindow bro);
}
