/*
 * An integer pane for a count of minutes, with 分 as the postfix. Values below zero are clamped to
 * zero. Values of 60 or more get an hours-and-minutes note both when shown and in the spinner
 * during editing.
 */
package jp.ac.ixteria.edb.gui;

import jp.ac.ixteria.db.common.MLText;

/** 整数専用入力コンポーネント */
public class EdbMinutePane extends EdbIntegerPane {

	///////////////////////////////////////////////////////////////////////////////////
	// 内部整数編集用テキストパネル
	//
	
	public EdbMinutePane(EdbEditorOwner eo,MLText tit,String pre,String text){
		super(eo,tit,pre,text,"分");
		vmin = 0;
	}

	static class MinuteEditor extends EdbIntegerPane.IntegerEditor {

		MinuteEditor(EdbEditorOwner eo,MLText tit,String pre,int v,int vmi,int vma,String post){
			super(eo,tit,pre,v,vmi,vma,post);
		}

		@Override void updateComment(){
			int m = integerModel.getNumber().intValue();
			// Only in-range values of at least 60 get the note; e.g. 125 gives "分 (2時間5分)".
			if ( vmin <= m && m <= vmax && m >= 60 ){
				postfixLabel.setText(postfix + " (" + (m/60) + "時間" + (m%60) + "分)");
			} else {
				postfixLabel.setText(postfix);
			}
		}
	}

	/**
	 * E.g. 90 returns " (1時間30分)"; anything under 60 adds nothing.
	 */
	@Override protected String makeComment(int v){
		if ( v >= 60 ){
			return " (" + (v/60) + "時間" + (v%60) + "分)";
		} else {
			return "";
		}
	}

	/**
	 * startEdit calls this, so editing uses the minute spinner with the same bounds.
	 */
	@Override protected void createEditor(){
		integerEditor = new MinuteEditor(editorOwner,title,prefix,myInteger,vmin,vmax,postfix);
	}
}
