/*
 * Text pane for an e-mail address. While it is not editable, a simple button-1 click opens the
 * address through EdbFile.openEMail; other clicks, and every click while editable, get
 * EdbTextPane's handling.
 */
package jp.ac.ixteria.edb.gui;

import java.awt.event.MouseEvent;

import jp.ac.ixteria.db.common.MLText;
import jp.ac.ixteria.edb.EdbFile;

@SuppressWarnings("serial")
public class EdbEMailPane extends EdbTextPane{
	public EdbEMailPane(EdbEditorOwner eo,MLText tit,String pre,String text,String post){
		super(eo,false,tit,pre,text,post);
	}
	@Override
	public void mouseClicked(MouseEvent e){
		if(!isEditable()&&isSimpleButton1Click2(e)) EdbFile.openEMail(getEDB(),getText());
		else super.mouseClicked(e);
	}
}
