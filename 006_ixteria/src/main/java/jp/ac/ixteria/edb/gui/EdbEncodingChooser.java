/*
 * Radio-button panel for choosing a text encoding from four fixed names. Each row shows the name,
 * an ellipsis and a bilingual description, and a note spanning three columns follows the rows. The
 * constructor preselects the item whose name equals the given string; if none matches, nothing is
 * selected and getSelectedEncoding returns null until the user picks one.
 */
package jp.ac.ixteria.edb.gui;

import javax.swing.ButtonGroup;

import jp.ac.ixteria.db.common.MLText;

@SuppressWarnings("serial")
public class EdbEncodingChooser extends EdbPanel{

	EdbPanel panel;

	private class EncodingItem extends EdbRadioButton{
		String encoding;
		MLText description;
		EncodingItem(String enc,MLText desc){
			super(new MLText(enc));
			encoding=enc;
			description=desc;
		}
	}

	EncodingItem[] encodingItems={
		new EncodingItem("UTF-8",new MLText("Unicodeテキストの8bitエンコーディングです．(推奨)","8 bits encoding for Unicode text. (recommended)")),

		new EncodingItem("Shift_JIS",new MLText("Windows，MacOSなどのテキストファイルによく利用されるコードです．","Usually used to encoding Japanese text on Windows, MacOS.")),
		new EncodingItem("EUC-JP",new MLText("UNIXでよく利用されていたコードです．","Usually used to encoding Japanese text on UNIX.")),
		new EncodingItem("ISO-2022-JP",new MLText("JISコード．","JIS code.")),
	};

	/**
	 * The group makes selection exclusive, so getSelectedEncoding's first selected item is the
	 * only one.
	 */
	ButtonGroup bgroup=new ButtonGroup();
	public EdbEncodingChooser(String enc){
		int py=0;
		for(EncodingItem ei:encodingItems){
			bgroup.add(ei);
			// equals is case-sensitive, so "utf-8" selects nothing, and a null argument simply
			// leaves all four items unselected.
			if(ei.encoding.equals(enc)) ei.setSelected(true);
			add(py,0,ei);
			add(py,1,new EdbLabel("…",EdbGUI.SMALL_FONT),17);
			add(py,2,new EdbLabel(ei.description,EdbGUI.SMALL_FONT),17);
			// After the loop py is 4, so the note lands on the row below the last item.
			py++;
		}
		add(py,0,3,new EdbLabel(new MLText(
				"(注) UTF-8以外を指定すると正しく変換できない文字(①,②,③,...など)があります．",
				"(Note) Some characters (ex. ①,②,③,...) may not be converted correctly except for UTF-8."),
				EdbGUI.SMALL_FONT),17);
	}
	public String getSelectedEncoding(){
		for(EncodingItem ei:encodingItems) if(ei.isSelected()) return ei.encoding;
		return null;
	}
}
