/*
 * Radio button in the menu font whose label comes from multilingual text: the primary form is
 * shown, and when the text is not monolingual the secondary form becomes the tooltip.
 */
package jp.ac.ixteria.edb.gui;

import javax.swing.JRadioButton;

import jp.ac.ixteria.db.common.MLText;

public
class EdbRadioButton extends JRadioButton
{
    {
        setFont(EdbGUI.MENU_FONT);
    }
    public EdbRadioButton()
    {
        super();
    }
    public EdbRadioButton(MLText name)
    {
        super(name.get());
        if(!name.isMonolingual()){
            setToolTipText(name.get(MLText.Secondary));
        }
    }
    public EdbRadioButton(EdbAction act){
        super(act);
        MLText name=act.getName();
        if(!name.isMonolingual()){
            setToolTipText(name.get(MLText.Secondary));
        }
    }
    @Override
    public void setText(String s){
        super.setText(s);
        // A plain string has no second language, so any earlier tooltip is cleared.
        setToolTipText(null);
    }
    public void setText(MLText s){
        super.setText(s.get());
        setToolTipText(s.isMonolingual()?null:s.get(MLText.Secondary));
    }
}
