/*
 * A JButton in the menu font whose label is the primary text of a multilingual name, with the
 * secondary text as a tooltip when the name has one.
 */
package jp.ac.ixteria.edb.gui;

import java.awt.event.ActionListener;

import javax.swing.JButton;

import jp.ac.ixteria.db.common.MLText;
import jp.ac.ixteria.db.common.TextUtility;

public class EdbButton extends JButton {
	public EdbButton( MLText name, ActionListener lis, String cmd ) {
		super(name.get());
		if( !name.isMonolingual() ) { setToolTipText(name.get(MLText.Secondary)); }
		setFont(EdbGUI.MENU_FONT);
		if( lis!=null ) { addActionListener(lis); }
		// The action command is set only when TextUtility accepts cmd, so a null cmd leaves
		// Swing's default.
		if( TextUtility.textIsValid(cmd) ) { setActionCommand(cmd); }
	}
	public EdbButton( MLText name ) { this(name, null, null); }
	public EdbButton( EdbAction act ) {
		super(act);
		MLText name = act.getName();
		if( !name.isMonolingual() ) { setToolTipText(name.get(MLText.Secondary)); }
		setFont(EdbGUI.MENU_FONT);
	}
	/**
	 * A plain String has no secondary text, so any earlier tooltip is cleared.
	 */
	@Override public void setText(String s) { super.setText(s); setToolTipText(null); }
	public void setText(MLText s) { super.setText(s.get()); setToolTipText(s.isMonolingual() ? null : s.get(MLText.Secondary)); }
}
