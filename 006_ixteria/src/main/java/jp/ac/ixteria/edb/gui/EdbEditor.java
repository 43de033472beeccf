/*
 * Contract for an editor of one EdbObject/EdbTuple found by EID: it reports editing and modified
 * state, holds the object currently being edited, and keeps an undo stack that undo entries are
 * pushed onto with an anchor. Manager is called back when an editor's state changes.
 */
package jp.ac.ixteria.edb.gui;

import jp.ac.ixteria.edb.EdbEID;
import jp.ac.ixteria.edb.EdbObject;
import jp.ac.ixteria.edb.EdbTuple;

public interface EdbEditor extends EdbEditorOwner{
	boolean isEditting();
	boolean isModified();
	/**
	 * EdbEditorUnit passes null here to end the current edit.
	 */
	void registEditorObject(EdbEditorObject object);

	EdbObject getObject();
	EdbTuple getTuple();
	EdbEID eid();

	void editorInnovate();
	void editorUndoPush(EdbUndo.Undoable undoable,Object anchor);
	boolean editorUndoable();
	void editorUndoExecute();

	public interface Manager{
		void editorStateChanged(EdbEditor editor);
	}
}
