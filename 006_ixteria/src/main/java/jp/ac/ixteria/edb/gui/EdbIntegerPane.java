/*
 * Holds an integer field that is shown as padded text and, while being edited, is replaced by a
 * spinner. The pane keeps the value in myInteger and its text form in myText, clamping both to
 * vmin..vmax and storing zero as empty text. startEdit builds an IntegerEditor from the current
 * value and bounds and puts its panel inside textPanel. endEdit reads the spinner back through
 * setText with undo enabled and notifies the owner. Subclasses change the suffix after the number
 * through makeComment and the editor type through createEditor.
 */
package jp.ac.ixteria.edb.gui;

import java.awt.Color;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.text.ParseException;

import javax.swing.JSpinner;
import javax.swing.SpinnerNumberModel;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import jp.ac.ixteria.db.common.MLText;
import jp.ac.ixteria.db.common.TextUtility;

/** 整数専用入力コンポーネント */
public class EdbIntegerPane extends EdbTextPane {

	///////////////////////////////////////////////////////////////////////////////////
	// 内部整数編集用テキストパネル
	//
	int myInteger;
	/**
	 * Bounds applied by setText and setInteger; subclasses may narrow them in their constructors
	 * before any editing starts.
	 */
	int vmin = Integer.MIN_VALUE;
	int vmax = Integer.MAX_VALUE;

	public 	EdbIntegerPane(EdbEditorOwner eo,MLText tit,String pre,String text,String post){
		super(eo,false,tit,pre,text,post);
	}

	/**
	 * Spinner-based editor that exists only while editing; it copies the pane's bounds into its
	 * own vmin and vmax at creation, and its value is read back through getText or getInteger.
	 */
	static class IntegerEditor extends EdbIntegerPane implements ActionListener,ChangeListener {
		EdbPanel integerPanel;
		SpinnerNumberModel integerModel;
		JSpinner integer;
		int vmin, vmax;

		IntegerEditor(EdbEditorOwner eo,MLText tit,String pre,int v,int vmi,int vma,String post){
			super(eo,tit,pre,String.valueOf(v),post);
			int value = v;
			this.vmin = vmi;
			this.vmax = vma;
			integerPanel = new EdbPanel(Color.WHITE);
			// Step of 1 between the pane's bounds, starting from the pane's current integer.
			integerModel = new SpinnerNumberModel(value,vmin,vmax,1);
			integer = new JSpinner(integerModel);
			integer.setFont(EdbGUI.NORMAL_FONT);
			integerPanel.add(0,1,integer);
			integerPanel.add(0,5,postfixLabel);
			// Each change rewrites this editor's postfix label to show the spinner's current
			// value, e.g. "(42)".
			integer.addChangeListener(this);
			updateComment();
			integer.setOpaque(false);
		}

		void updateComment(){
			String s = String.valueOf(integerModel.getNumber().intValue());
			if ( TextUtility.textIsValid(s) ){
				postfixLabel.setText("(" + s + ")");
			} else {
				postfixLabel.setText("");
			}
		}
		@Override public void actionPerformed(ActionEvent e){
			updateComment();
		}
		@Override public void stateChanged(ChangeEvent e){
			updateComment();
		}

		@Override int getInteger(){
			try {
				// Moves typed but uncommitted text into the model first; if it does not parse, the
				// exception is ignored and the model keeps its last valid value.
				integer.commitEdit();
			} catch (ParseException exc){
			}
			return integerModel.getNumber().intValue();
		}

		@Override public String getText() {
			return String.valueOf(getInteger());
		}
		@Override public EdbPanel getPanel(){
			return integerPanel;
		}
		@Override public void setToolTipText(String tip){
			integerPanel.setToolTipText(tip);
			integer.setToolTipText(tip);
		}
		@Override public void setFont(Font f){
			integerPanel.setFont(f);
			integer.setFont(f);
		}
	}

	/**
	 * Pushes the previous text for undo only when undoable and the text differs, then parses,
	 * clamps and stores zero as empty text, so "0" or "" both give myText "". It returns true and
	 * does not call show.
	 */
	@Override public boolean setText(String s,boolean undoable){
		if ( undoable ){
			if ( !myText.equals(s) ){
				editorObjectUndoPush(this,myText);
			}
		}
		myInteger = TextUtility.textToInteger(s);
		if ( myInteger < vmin) myInteger = vmin;
		if ( myInteger > vmax) myInteger = vmax;
		myText = myInteger != 0 ? String.valueOf(myInteger): "";
		return true;
	}
	@Override public boolean setText(String s){
		return setText(s,false);
	}

	/**
	 * Restores text pushed by setText or setInteger and re-parses it without clamping, then
	 * redraws and notifies the owner.
	 */
	@Override public boolean undo(Object o){
		if ( !(o instanceof String) ) return false;
		myText = (String)o;
		if ( !TextUtility.textIsValid(myText) ) myText = "";
		myInteger = TextUtility.textToInteger(myText);
		show();
		editorObjectNotifyChanged();
		return true;
	}

	int getInteger(){
		return myInteger;
	}

	/**
	 * Clamps the same way as setText, but the undo check compares integers rather than text.
	 */
	void setInteger(int v,boolean undoable){
		if ( undoable ){
			if ( myInteger != v ){
				editorObjectUndoPush(this,myText);
			}
		}
		myInteger = v;
		if ( myInteger < vmin) myInteger = vmin;
		if ( myInteger > vmax) myInteger = vmax;
		myText = myInteger != 0 ? String.valueOf(myInteger): "";
	}
	/**
	 * Goes through setText, so the value is clamped and no undo entry is recorded.
	 */
	void setInteger(int v){
		setText(String.valueOf(v),false);
	}

	protected String makeComment(int v){
		return "";
	}

	/**
	 * Zero shows as a blank box with only the postfix; other values are padded with spaces and
	 * followed by makeComment's suffix.
	 */
	@Override public	void show(){
		if ( myInteger != 0 ){
			textBox.setText(" " + myInteger + " ");
			postfixLabel.setText(postfix + makeComment(myInteger));
		} else {
			textBox.setText("    ");
			postfixLabel.setText(postfix);
		}
		textPanel.setBackground(editable ? Color.WHITE : null);
		setVisible(true);
	}

	IntegerEditor integerEditor = null;
	protected void createEditor(){
		integerEditor = new IntegerEditor(editorOwner,title,prefix,myInteger,vmin,vmax,postfix);
	}

	/**
	 * Calling this again while an editor exists does nothing; otherwise the static text and
	 * postfix are hidden and the editor panel takes their place with the same tooltip and font.
	 */
	@Override public boolean startEdit(){
		if ( integerEditor != null ) return true;
		textBox.setVisible(false);
		postfixLabel.setVisible(false);
		createEditor();
		String tip = textBox.getToolTipText();
		if ( TextUtility.textIsValid(tip) ) integerEditor.setToolTipText(tip);
		integerEditor.setFont(textBox.getFont());
		textPanel.add(0,0,integerEditor.getPanel());
		return true;
	}
	@Override public boolean endEdit(){
		if ( integerEditor != null ){
			EdbPanel p = integerEditor.getPanel();
			if ( p.getParent() != null ) p.getParent().remove(p);
			// The spinner text is flattened to one line and applied with undo, so the edit can be
			// undone and is clamped to the bounds.
			setText(TextUtility.textToOneLine(integerEditor.getText()),true);
			integerEditor = null;
		}
		textBox.setVisible(true);
		postfixLabel.setVisible(true);
		// The owner is notified even when no editor was open.
		editorObjectNotifyChanged();
		return true;
	}
}
