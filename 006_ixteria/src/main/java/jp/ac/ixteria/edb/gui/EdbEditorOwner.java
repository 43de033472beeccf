/*
 * Callbacks that a container of editor units implements. It supplies the editor, browser and EDB,
 * says whether editing is allowed, and receives change notices along with duplicate, insert,
 * remove, replace and focus-rotation requests for a child object. It extends MouseListener so that
 * units can pass the mouse events they do not handle on to their owner.
 */
package jp.ac.ixteria.edb.gui;

import java.awt.event.MouseListener;

import jp.ac.ixteria.edb.EDB;

public interface EdbEditorOwner extends MouseListener{
	EdbEditor getEditor();
	EdbBrowser getBrowser();
	EDB getEDB();

	boolean editorOwnerIsEditable();

	void editorOwnerObjectWillChange(Object object);
	void editorOwnerObjectChanged(Object object);
	void editorOwnerObjectVisibleRequested(Object object);
	void editorOwnerDuplicateObject(Object object,boolean undoable);
	void editorOwnerInsertObject(Object object,Object newObject,boolean after,boolean undoable);
	void editorOwnerRemoveObject(Object object,boolean undoable);
	void editorOwnerReplaceObject(Object object,Object newObject,boolean undoable);
	/**
	 * Returns whether focus moved; EdbEditorUnit returns false when it has no owner.
	 */
	boolean editorOwnerRotateFocus(Object object,boolean next);
}
