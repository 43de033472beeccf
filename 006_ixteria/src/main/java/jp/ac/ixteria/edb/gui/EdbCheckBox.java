/*
 * A menu-font check box whose label comes from MLText. When the text has a second language, that
 * language becomes the tooltip.
 */
package jp.ac.ixteria.edb.gui;

import javax.swing.JCheckBox;

import jp.ac.ixteria.db.common.MLText;

public class EdbCheckBox extends JCheckBox
{
	public EdbCheckBox(){super();setFont(EdbGUI.MENU_FONT);}
	public EdbCheckBox(MLText name,boolean selected)
	{
		super(name.get(),selected);
		if(!name.isMonolingual())setToolTipText(name.get(MLText.Secondary));
		setFont(EdbGUI.MENU_FONT);
	}
	/**
	 * Plain strings clear any tooltip left from MLText.
	 */
	@Override public void setText(String s){super.setText(s);setToolTipText(null);}
	public void setText(MLText s){super.setText(s.get());setToolTipText((!s.isMonolingual() ? s.get(MLText.Secondary) : null));}
}
