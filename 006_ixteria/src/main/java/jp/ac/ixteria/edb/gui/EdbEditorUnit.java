/*
 * Base for nodes in a tree of editor owners. Each unit keeps a parent EdbEditorOwner, finds its
 * editor, browser and EDB through it, and passes notifications, structural requests and unhandled
 * mouse events up to it. Each editorObject* helper runs between lockBrowser and unlockBrowser with
 * the unlock in finally, and skips the owner call when there is no owner. As an owner itself, it
 * accepts all child requests and ignores them, so subclasses that hold children override the ones
 * they need. Change listeners are notified after the owner on each editorObjectNotifyChanged.
 */
package jp.ac.ixteria.edb.gui;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

import javax.swing.AbstractAction;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import jp.ac.ixteria.edb.EDB;

@SuppressWarnings("serial")
public abstract class EdbEditorUnit implements ActionListener,EdbEditorOwner{
	/**
	 * May be null. The notify and request helpers check for that, but getEditor, and so
	 * getBrowser, getEDB, the lock calls and the click tests, use it directly.
	 */
	protected EdbEditorOwner editorOwner;
	
	// Browser Lock/Unlock Execution
	protected void lockBrowser(){ getBrowser().lockBrowser(); }
	protected void unlockBrowser(){ getBrowser().unlockBrowser(); }

	public EdbEditorUnit(EdbEditorOwner eo){ editorOwner=eo; }
	
	// Mouse Click Detection
	protected boolean isSimpleButton1Click(MouseEvent me){
		// Click classification is left to the browser, so every unit applies the same rule.
		return getBrowser().isSimpleButton1Click(me);
	}
	protected boolean isSimpleButton1Click2(MouseEvent me){
		return getBrowser().isSimpleButton1Click2(me);
	}

	//implement EdbEditorOwner interfaces
	/** Whether this unit is editable. If false, user can not edit this unit.*/
	@Override
	public boolean editorOwnerIsEditable(){ return editorOwner==null||editorOwner.editorOwnerIsEditable(); }
	/** Notification that this unit will change its tuple.*/
	@Override
	public void editorOwnerObjectWillChange(Object object){ }
	/** Notification that this unit changed its tuple.*/
	@Override
	public void editorOwnerObjectChanged(Object object){ }
	/** Notification + requesting that this unit must be visible. */
	@Override
	public void editorOwnerObjectVisibleRequested(Object object){ }
	/** Request duplicating this unit.*/
	@Override
	public void editorOwnerDuplicateObject(Object object,boolean undoable){ }
	/** Request inserting this unit. */
	@Override
	public void editorOwnerInsertObject(Object object,Object newObject,boolean after,boolean undoable){ }
	/** Request removing this unit. */
	@Override
	public void editorOwnerRemoveObject(Object object,boolean undoable){ }
	/** Request replacing this unit by another unit. */
	@Override
	public void editorOwnerReplaceObject(Object object,Object newObject,boolean undoable){ }
	/** Request rotating focus of dialog by forward or backward. */
	@Override
	public boolean editorOwnerRotateFocus(Object object,boolean next){ return false; }

	//implement EdbEditorOwner accessors
	@Override
	public EdbEditor getEditor(){ return editorOwner.getEditor(); }
	/**
	 * Browser and EDB both come from the editor reached through the owner chain, so these calls
	 * need a chain that ends at an editor.
	 */
	@Override
	public EdbBrowser getBrowser(){ return getEditor().getBrowser(); }
	@Override
	public EDB getEDB(){ return getEditor().getEDB(); }
	
	/**
	 * Created on the first addChangeListener. It is a HashSet, so adding the same listener twice
	 * keeps one entry and the call order is unspecified.
	 */
	protected Set<ChangeListener> s_changeListeners=null;
	/**
	 * Synchronized so that the lazy creation and the insert happen together; notification reads
	 * the field without the lock and loops over a copy.
	 */
	public synchronized void addChangeListener(ChangeListener lis){
		if(s_changeListeners==null) s_changeListeners=new HashSet<>();
		s_changeListeners.add(lis);
	}
	/**
	 * The owner is told before a change; only editorObjectNotifyChanged also reaches the change
	 * listeners.
	 */
	protected void editorObjectNotifyWillChange(){
		lockBrowser();
		try{
			if(editorOwner!=null) editorOwner.editorOwnerObjectWillChange(this);
		}finally{
			unlockBrowser();
		}
	}
	protected void editorObjectNotifyChanged(){
		lockBrowser();
		try{
			if(editorOwner!=null) editorOwner.editorOwnerObjectChanged(this);
			// Loops over a snapshot copy, so a listener that adds listeners during notification
			// does not disturb the loop; each listener gets its own ChangeEvent with this unit as
			// source.
			Set<ChangeListener> listeners=s_changeListeners;
			if(listeners!=null)
				for(ChangeListener lis:new ArrayList<>(listeners))
					lis.stateChanged(new ChangeEvent(this));
		}finally{
			unlockBrowser();
		}
	}
	protected void editorObjectRequestVisible(){
		lockBrowser();
		try{
			if(editorOwner!=null) editorOwner.editorOwnerObjectVisibleRequested(this);
		}finally{
			unlockBrowser();
		}
	}
	protected void editorObjectRequestDuplicate(boolean undoable){
		lockBrowser();
		try{
			if(editorOwner!=null) editorOwner.editorOwnerDuplicateObject(this,undoable);
		}finally{
			unlockBrowser();
		}
	}
	protected void editorObjectRequestInsert(Object n,boolean after,boolean undoable){
		lockBrowser();
		try{
			if(editorOwner!=null) editorOwner.editorOwnerInsertObject(this,n,after,undoable);
		}finally{
			unlockBrowser();
		}
	}
	protected void editorObjectRequestRemove(boolean undoable){
		lockBrowser();
		try{
			if(editorOwner!=null) editorOwner.editorOwnerRemoveObject(this,undoable);
		}finally{
			unlockBrowser();
		}
	}
	protected void editorObjectRequestReplace(Object o,boolean undoable){
		lockBrowser();
		try{
			if(editorOwner!=null) editorOwner.editorOwnerReplaceObject(this,o,undoable);
		}finally{
			unlockBrowser();
		}
	}
	protected boolean editorObjectRotateFocus(boolean next){
		lockBrowser();
		try{
			// With no owner it returns false, meaning focus did not move; the finally block still
			// unlocks after either return.
			if(editorOwner==null) return false;
			return editorOwner.editorOwnerRotateFocus(this,next);
		}finally{
			unlockBrowser();
		}
	}

	//implement Action
	@Override
	public void actionPerformed(ActionEvent ae){
		String cmd=ae.getActionCommand();
		// There is only a default branch, so every command goes to EdbGUI.defaultActionPerformed;
		// subclasses handle their own commands first and then delegate here, as EdbEditorObject
		// does.
		switch(cmd){
		default:
			EdbGUI.defaultActionPerformed(ae);
			break;
		}
	}
	protected AbstractAction createAction_RotateFocus(boolean next){
		return new AbstractAction(){
			@Override
			public void actionPerformed(ActionEvent ae){
				// Ends the current edit by clearing the editor's registered object before asking
				// the owner to move focus forward or backward.
				getEditor().registEditorObject(null);
				editorObjectRotateFocus(next);
			}
		};
	}
	protected AbstractAction createAction_EndOfEdit(){
		return new AbstractAction(){
			@Override
			public void actionPerformed(ActionEvent ae){
				// Clears the editor's registered object without moving focus.
				getEditor().registEditorObject(null);
			}
		};
	}
	protected void editorObjectInnovateEditor(){ getEditor().editorInnovate(); }
	protected void editorObjectUndoPush(EdbUndo.Undoable undoable,Object anchor){ getEditor().editorUndoPush(undoable,anchor); }
	/**
	 * Returns true when a popup was shown, which keeps the press or release from reaching the
	 * owner.
	 */
	protected abstract boolean mousePopupShow(MouseEvent me);
	//MouseListener implementation
	@Override
	public void mouseClicked(MouseEvent me){
		// Clicks, enters and exits go straight to the owner; subclasses override them to handle
		// the event first.
		if(editorOwner!=null) editorOwner.mouseClicked(me);
	}
	@Override
	public void mouseEntered(MouseEvent me){
		if(editorOwner!=null) editorOwner.mouseEntered(me);
	}
	@Override
	public void mouseExited(MouseEvent me){
		if(editorOwner!=null) editorOwner.mouseExited(me);
	}
	@Override
	public void mousePressed(MouseEvent me){
		// The popup trigger is checked on both press and release because platforms differ on which
		// of these carries it; if no popup is shown, the event still goes to the owner.
		if(me.isPopupTrigger()&&mousePopupShow(me)) return;
		if(editorOwner!=null) editorOwner.mousePressed(me);
	}
	@Override
	public void mouseReleased(MouseEvent me){
		if(me.isPopupTrigger()&&mousePopupShow(me)) return;
		if(editorOwner!=null) editorOwner.mouseReleased(me);
	}
}
