/*
 * Abstract base for one editable field inside an editor. Subclasses supply the panel, fonts,
 * colours, text and edit cycle, while this class wires the Edit menu command and derives width and
 * visibility from getPanel(). Action events run with the browser locked: the Edit command
 * registers the object with its editor, and any other command falls through to EdbEditorUnit. The
 * drag-source callbacks here take no action.
 */
package jp.ac.ixteria.edb.gui;

import java.awt.Color;
import java.awt.Font;
import java.awt.dnd.DragGestureListener;
import java.awt.dnd.DragSourceDragEvent;
import java.awt.dnd.DragSourceDropEvent;
import java.awt.dnd.DragSourceEvent;
import java.awt.dnd.DragSourceListener;
import java.awt.event.ActionEvent;
import java.awt.event.MouseListener;

import jp.ac.ixteria.db.common.MLText;

public abstract class EdbEditorObject extends EdbEditorUnit implements DragSourceListener{
	public EdbEditorObject(EdbEditorOwner eo){ super(eo); }
	//abstract interfaces
	public void edit(){ getEditor().registEditorObject(this); }
	public abstract void show();
	public abstract void setFont(Font f);
	public abstract void setSubFont(Font f);
	public abstract void setFgc(Color c);
	public abstract void setSubFgc(Color c);
	public abstract EdbPanel getPanel();
	public abstract void addMouseListener(MouseListener ml);
	public abstract void setToolTipText(String t);
	public abstract String getText();
	public abstract boolean setText(String s);

	public abstract boolean startEdit();
	public abstract boolean endEdit();
	public abstract void setEditable(boolean e);
	public abstract boolean isEditable();
	public EdbMenu.Item createMenuItem_Edit(MLText mlt,boolean enable){
		// This command string must match the case label in actionPerformed exactly, or the item
		// falls through to the default handler.
		return new EdbMenu.Item(mlt,this,"jp.ac.ixteria.edb.gui.EdbGUI.Edit",enable);
	}
	public EdbMenu.Item createMenuItem_Edit(boolean enable){ return createMenuItem_Edit(EdbGUI.mlt_Edit,enable); }
	@Override
	public void actionPerformed(ActionEvent ae){
		// The lock is taken before dispatch and released in finally, so an exception from edit()
		// or the default handler still unlocks the browser.
		lockBrowser();
		try{
			String cmd=ae.getActionCommand();
			switch(cmd){
			case "jp.ac.ixteria.edb.gui.EdbGUI.Edit":
				edit();
				break;
			default:
				super.actionPerformed(ae);
				break;
			}
		}finally{
			unlockBrowser();
		}
	}

	public int getWidth(){
		EdbPanel p=getPanel();
		// Returns 0 when there is no panel; otherwise the double width from getSize is truncated
		// to int.
		return p!=null?(int)p.getSize().getWidth():0;
	}
	public void setVisible(boolean v){
		EdbPanel p=getPanel();
		if(p!=null) p.setVisible(v);
	}
	public boolean isVisible(){
		EdbPanel p=getPanel();
		// An object without a panel counts as invisible, and setVisible on it does nothing.
		return p!=null?p.isVisible():false;
	}

	/**
	 * Subclasses send drags begun on their secondary components to lis with action act.
	 */
	public abstract void registProxyDragGestureRecognizer(int act,DragGestureListener lis);

	//DnD implementation
	@Override
	public void dragEnter(DragSourceDragEvent dsde){ }
	@Override
	public void dragExit(DragSourceEvent dse){ }
	@Override
	public void dragOver(DragSourceDragEvent dsde){ }
	@Override
	public void dragDropEnd(DragSourceDropEvent dsde){
		if(dsde.getDropSuccess()){
		}
	}
	@Override
	public void dropActionChanged(DragSourceDragEvent dsde){ }
}
