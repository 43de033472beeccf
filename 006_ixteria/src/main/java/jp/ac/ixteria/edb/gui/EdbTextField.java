/*
 * Adds a Cut, Copy and Paste popup menu to a JTextField. The field listens to its own mouse events
 * and builds a new menu whenever the platform's popup trigger occurs, and the menu items send
 * their commands back to this field's actionPerformed.
 */
package jp.ac.ixteria.edb.gui;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;

import javax.swing.JPopupMenu;
import javax.swing.JTextField;

import jp.ac.ixteria.db.common.TextUtility;

/**
 * 
 * Text Field with popup menu with Cut,Copy,Paste
 */
@SuppressWarnings("serial")
public class EdbTextField
	extends	JTextField
	implements ActionListener,MouseListener
{
	private JPopupMenu	pm;
	public EdbTextField	(){super (); addMouseListener(this);}
	public EdbTextField	(int n){super (n); addMouseListener(this);}
	public EdbTextField	(String text){super (text); addMouseListener(this);}
	public EdbTextField	(String text,int n){super (text,n); addMouseListener(this);}
	/** Mouse操作を処理する。 **/ public void mouseClicked	(MouseEvent e){}
	
	private void mousePopupShow		(MouseEvent e)
	{
		// The menu is rebuilt on each trigger, so which items are enabled reflects the current
		// selection and editability.
		pm  = new JPopupMenu();
		String s = getSelectedText();
		// Cut needs both a valid selection and an editable field, Copy needs only a selection, and
		// Paste depends on pastable().
		pm.add (new EdbMenu.Item
			(EdbGUI.mlt_Cut,this,"jp.ac.ixteria.edb.gui.EdbGUI.Cut",
			TextUtility.textIsValid(s) && isEditable()));
		pm.add (new EdbMenu.Item
			(EdbGUI.mlt_Copy,this,"jp.ac.ixteria.edb.gui.EdbGUI.Copy",
			TextUtility.textIsValid(s)));
		pm.add (new EdbMenu.Item
			(EdbGUI.mlt_Paste,this,"jp.ac.ixteria.edb.gui.EdbGUI.Paste",
			pastable()));
		if (pm.getComponentCount()>0) 	pm.show(e.getComponent(),
						e.getX()+8,
						e.getY());
		else		pm	= null;
	}
	/** Menuのイベントを処理する。 **/
	public void	actionPerformed		(ActionEvent ae)
	{
		// Maps the three menu commands to JTextField's clipboard methods; any other command goes
		// to EdbGUI's default handler.
		switch (ae.getActionCommand()){
		case	"jp.ac.ixteria.edb.gui.EdbGUI.Cut":	cut ();		break;
		case	"jp.ac.ixteria.edb.gui.EdbGUI.Copy":	copy();		break;
		case	"jp.ac.ixteria.edb.gui.EdbGUI.Paste":	paste();	break;
		default:
			EdbGUI.defaultActionPerformed(ae);
			break;
		}
	}
	/** Mouse操作を処理する。 **/ 
	public void mousePressed	(MouseEvent e){if(e.isPopupTrigger()) mousePopupShow(e);}
	/**
	 * Both press and release are checked because the popup trigger arrives on press on some
	 * platforms and on release on others.
	 */
	public void mouseReleased	(MouseEvent e){if(e.isPopupTrigger()) mousePopupShow(e);}

	/**
	 * Paste is offered whenever the field is editable; subclasses can override this to narrow
	 * that.
	 */
	public	boolean	pastable () { return isEditable(); }
	/** Mouse操作を処理する。 **/ 
	public void mouseEntered	(MouseEvent e){}
	public void mouseExited  	(MouseEvent e){}
}
