/*
 * Abstract base for panels that edit one item in a CEditor. Subclasses supply the editing and
 * display hooks, and this class routes mouse events, offering each popup trigger to the subclass
 * first and passing other events to the editor.
 */
package jp.ac.ixteria.db.mtmp2;

import java.awt.Color;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;

import jp.ac.ixteria.edb.gui.EdbGUI;
import jp.ac.ixteria.edb.gui.EdbPanel;

public abstract class MPane 
	extends EdbPanel
  implements ActionListener, CEditor.UndoInf, MouseListener
{
	
	CEditor editor;
	MItem item;
	
	MPane(CEditor eo,MItem it, Color bgc){
		super(bgc);
		editor = eo;
		item = it;
	}

	abstract MSet getMSet();
	abstract void showText();
	abstract void showText(boolean readonly);
	abstract boolean startEdit();
	abstract boolean endEdit();

	abstract void setEditable(boolean editable);
	protected boolean editable = true;

	@Override
	public void actionPerformed(ActionEvent ae) {
		// Every command falls through to the shared default handler.
		switch(ae.getActionCommand()){

			default:
				EdbGUI.defaultActionPerformed(ae);
		}
	}

	protected abstract boolean mousePopupShow(MouseEvent e);

	@Override
	public void mousePressed(MouseEvent e) {
		// A popup trigger can arrive on press or on release depending on the platform, so both
		// handlers check; a true result from mousePopupShow stops the event reaching the editor.
		if(e.isPopupTrigger()){
			if(mousePopupShow(e)) return;
		}

		if(editor!=null){ editor.mousePressed(e); }
	}

	@Override
	public void mouseReleased(MouseEvent e) {
		if(e.isPopupTrigger()){
			if(mousePopupShow(e)){
				return;
			}
		}
		if(editor!=null){ editor.mouseReleased(e); }
	}

}
