/*
 * Base window that leaves every file action disabled and empty and offers only undo among the edit
 * actions. It tracks one active editor object at a time: registEditorObject ends the previous one
 * before starting the next, and subclasses refresh the window in editorInnovate whenever an edit
 * or an undo changed something. Editor objects push their undo entries onto the single EdbUndo
 * stack, which editorUndoExecute replays.
 */
package jp.ac.ixteria.db.mtmp2;

import jp.ac.ixteria.db.common.MLText;
import jp.ac.ixteria.edb.EDB;
import jp.ac.ixteria.edb.EdbEID;
import jp.ac.ixteria.edb.EdbObject;
import jp.ac.ixteria.edb.EdbTuple;
import jp.ac.ixteria.edb.gui.EdbBrowser;
import jp.ac.ixteria.edb.gui.EdbEditorObject;
import jp.ac.ixteria.edb.gui.EdbUndo;
import jp.ac.ixteria.edb.gui.EdbWindow;

/**
 * アプリケーションでBrowser派生クラスを実装するための雛形
 */
public abstract class MTMPBrowser extends EdbBrowser implements EdbWindow, Runnable {
	public
	MTMPBrowser(EDB edb, String title) {
		super(edb, title);
	}
	public void run() { }
	public boolean browserActionEnabledNew() { return false; }
	public boolean browserActionEnabledOpen() { return false; }
	public boolean browserActionEnabledClose() { return false; }
	public boolean browserActionEnabledSave() { return false; }
	public boolean browserActionEnabledSaveAs() { return false; }
	public boolean browserActionEnabledOutput() { return false; }
	public void browserActionPerformNew() {}
	public void browserActionPerformOpen() {}
	public void browserActionPerformClose() {}
	public void browserActionPerformSave() {}
	public void browserActionPerformSaveAs() {}
	public void browserActionPerformOutput() {}
	/**
	 * No database object backs this window, so it reports EdbEID.NULL and a null tuple and object.
	 */
	public EdbEID eid() { return EdbEID.NULL; }
	public EdbTuple getTuple() { return null; }
	public EdbObject getObject() { return null; }
	public abstract void editorInnovate();
	protected EdbEditorObject editorObject = null;
	/**
	 * Registering the same object again does nothing; otherwise the old edit is ended first, and
	 * editorInnovate runs only if endEdit reports a change. If the new object is null or its
	 * startEdit returns false, no object stays active and focus returns to the window.
	 */
	public void registEditorObject(EdbEditorObject eo) {
		if(editorObject==eo) return;
		if(editorObject!=null) {
			if(editorObject.endEdit()) editorInnovate();
			editorObject = null;
		}
		if(eo!=null && eo.startEdit()) {
			editorObject=eo;
		} else requestFocusInWindow();
	}
	protected EdbUndo undo = new EdbUndo();
	public void editorUndoPush(EdbUndo.Undoable undoable, Object arg) {
		undo.push(undoable, arg);
	}
	public boolean editorUndoable() {
		// isEditting returns true here, so unless a subclass overrides it the answer depends only
		// on the stack.
		if(!isEditting()) return false;
		return (!undo.isEmpty());
	}
	public void editorUndoExecute() {
		if(!isEditting()) return;
		// The active edit is ended first so its pending value is stored, possibly pushing its own
		// entry, before the stack is undone.
		registEditorObject(null);
		if(undo.doUndo()) editorInnovate();
	}
	public boolean isEditting() { return true; }
	public boolean editActionEnabledUndo() { return editorUndoable(); }
	public boolean editActionEnabledCut() { return false; }
	public boolean editActionEnabledCopy() { return false; }
	public boolean editActionEnabledPaste() { return false; }
	public boolean editActionEnabledClear() { return false; }
	public boolean editActionEnabledDuplicate() { return false; }
	public boolean editActionEnabledSelectAll() { return false; }
	public void editActionPerformUndo() { editorUndoExecute(); }
	public void editActionPerformCut() { }
	public void editActionPerformCopy() { }
	public void editActionPerformPaste() { }
	public void editActionPerformClear() { }
	public void editActionPerformDuplicate() { }
	public void editActionPerformSelectAll() { }
	public MLText edbWindowGetTitle() { return new MLText(getTitle()); }
	public void edbWindowSetVisible(boolean v) { setVisible(v); }
}
