/*
 * Edits a begin–end date pair, kept as two ints (myDateFrom, myDateTo) plus myText, which holds
 * their two EdbDate strings joined by one space. setText and setDateFromTo keep the ints and
 * myText in step, while show() repaints the text box and postfix label from the ints rather than
 * from myText. startEdit hides the text box and inserts a Date2Editor holding two
 * EdbDatePane.DateEditor panels, and endEdit reads the pair back through an undoable setText. Undo
 * entries are the previous text as a String, and the popup menu adds commands that set either end
 * to today.
 */
package jp.ac.ixteria.edb.gui;

import java.awt.Color;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.MouseEvent;

import jp.ac.ixteria.db.common.MLText;
import jp.ac.ixteria.db.common.TextUtility;
import jp.ac.ixteria.edb.EdbDate;

public class EdbDate2Pane extends EdbTextPane {

	int myDateFrom = 0, myDateTo = 99999999;
	public EdbDate2Pane(EdbEditorOwner eo, MLText tit, String pre, int dateFrom, int dateTo, String post){
		// The super text uses the same space-joined form that setText builds, so myText matches
		// the ints from the start.
		super(eo, tit, pre, EdbDate.toString(dateFrom) + " " + EdbDate.toString(dateTo), post);
		this.myDateFrom = dateFrom;
		this.myDateTo = dateTo;
		this.setLatin(true);
	}
	/**
	 * Edit-time view only: getText re-joins the two editors' dates in the space-joined form so
	 * endEdit can pass it straight to setText.
	 */
	static class Date2Editor extends EdbTextPane {
		EdbPanel cpanel = new EdbPanel();
		EdbDatePane.DateEditor fromPanel,toPanel;
		Date2Editor(EdbEditorOwner eo, MLText tit, String pre, int dateFrom, int dateTo, String post){
			super(eo, tit, pre, EdbDate.toString(dateFrom) + " " + EdbDate.toString(dateTo), post);
			fromPanel = new EdbDatePane.DateEditor(editorOwner, new MLText("(開始)","(Begin)"), "", dateFrom, "");
			toPanel = new EdbDatePane.DateEditor(editorOwner, new MLText("(終了)","(End)"), "", dateTo, "");
			cpanel.add(0, 1, fromPanel.getPanel());
			cpanel.add(1, 0, new EdbLabel(" 〜 "));
			cpanel.add(1, 1, toPanel.getPanel());
		}
		public @Override EdbPanel getPanel(){ return cpanel; }
		public @Override String getText(){
			return EdbDate.toString(fromPanel.getDate()) + " " + EdbDate.toString(toPanel.getDate());
		}
		public @Override void setToolTipText(String tip){
			cpanel.setToolTipText(tip);
			fromPanel.setToolTipText(tip);
			toPanel.setToolTipText(tip);
		}
		public @Override void setFont(Font f){
			fromPanel.setFont(f);
			toPanel.setFont(f);
		}
	}
	/**
	 * Pushes the old text (a String, the type undo() accepts) only when undoable and the text
	 * really changes, then rebuilds myText from the parsed ints so it always has the canonical
	 * form; always returns true.
	 */
	public @Override boolean setText(String s, boolean undoable){
		if(undoable && ! myText.equals(s)) editorObjectUndoPush(this, myText);
		String s1 = TextUtility.textCar(s);
		String s2 = TextUtility.textCdr(s);
		myDateFrom = EdbDate.intValue(s1);
		myDateTo = EdbDate.intValue(s2);
		myText = EdbDate.toString(myDateFrom)+" "+EdbDate.toString(myDateTo);
		return true;
	}
	public @Override boolean setText(String s){
		return setText(s,false);
	}
	EdbDate getDateFrom(){ return new EdbDate(myDateFrom); }
	EdbDate getDateTo(){ return new EdbDate(myDateTo); }
	/**
	 * Direct setter: pushes no undo entry and does not call show().
	 */
	void setDateFromTo(int dateFrom, int dateTo){
		this.myDateFrom = dateFrom;
		this.myDateTo = dateTo;
		myText = EdbDate.toString(this.myDateFrom) + " " + EdbDate.toString(this.myDateTo);
	}
	/**
	 * Goes through setText so that an undoable change records the old text.
	 */
	void setDateFromTo(int dateFrom, int dateTo, boolean undoable){
		setText(EdbDate.toString(dateFrom) + " " + EdbDate.toString(dateTo), undoable);
	}
	void setDateFromTo(EdbDate dateFrom, EdbDate dateTo){ setDateFromTo(dateFrom.intValue(), dateTo.intValue()); }
	void setDateFromTo(EdbDate dateFrom, EdbDate dateTo, boolean undoable){ setDateFromTo(dateFrom.intValue(),
		dateTo.intValue(), undoable); }
	/**
	 * date[0] is the begin and date[1] the end, so the array needs at least two elements.
	 */
	void setDate2(int[] date){ setDateFromTo(date[0], date[1]); }
	void setDate2(int[] date, boolean undoable){ setDateFromTo(date[0], date[1], undoable); }

	/**
	 * Restores the text and reparses the begin and end ints from it, so show() repaints from
	 * those ints.
	 */
	public @Override boolean undo(Object o){
		if(! (o instanceof String)) return false;
		myText = (String)o;
		if(! TextUtility.textIsValid(myText)) myText="";
		// Non-undoable setText, so restoring an entry does not push a new one.
		setText(myText);
		this.show();
		this.editorObjectNotifyChanged();
		return true;
	}
	public @Override void show(){
		EdbDate f = new EdbDate(myDateFrom);
		EdbDate t = new EdbDate(myDateTo);
		// Blank only when neither end is usable; if just one end is usable, both are still
		// printed.
		if(! f.isUsable() && ! t.isUsable()){
			textBox.setText("    ");
			postfixLabel.setText("");
		} else {
			textBox.setText(" "+f.toADString()+"〜"+t.toADString()+" ");
			postfixLabel.setText("("+f.toJEraString()+"〜"+t.toJEraString()+")");
		}
		textPanel.setBackground(editable? Color.WHITE : null);
		setVisible(true);
	}

	Date2Editor date2Editor = null;
	public @Override boolean startEdit(){
		// date2Editor is non-null only between startEdit and endEdit, so a repeated startEdit does
		// not stack a second editor.
		if(date2Editor != null) return true;
		textBox.setVisible(false);
		postfixLabel.setVisible(false);
		date2Editor = new Date2Editor(editorOwner, title, prefix, myDateFrom, myDateTo, postfix);
		String tip = textBox.getToolTipText();
		if(TextUtility.textIsValid(tip)) date2Editor.setToolTipText(tip);
		date2Editor.setFont(textBox.getFont());
		textPanel.add(0,0,date2Editor.getPanel());
		return true;
	}
	public @Override boolean endEdit(){
		if(date2Editor != null){
			EdbPanel p = date2Editor.getPanel();
			if(p.getParent()!=null) p.getParent().remove(p);
			// Undoable, so finishing an edit pushes the pre-edit text; endEdit still notifies when
			// no editor was open.
			setText(TextUtility.textToOneLine(date2Editor.getText()), true);
			date2Editor = null;
		}
		textBox.setVisible(true);
		postfixLabel.setVisible(true);
		editorObjectNotifyChanged();
		return true;
	}

	static public final String Act_SetTodayFrom = "jp.ac.ixteria.edb.gui.EdbDate2Pane.SetTodayFrom";
	static public final String Act_SetTodayTo = "jp.ac.ixteria.edb.gui.EdbDate2Pane.SetTodayTo";

	protected @Override boolean mousePopupShow(MouseEvent e){
		String text = TextUtility.textToOneLine(getText());
		String[] ss = text.split(" ");
		int n = ss.length;
		EdbBrowser browser = getBrowser();
		browser.popupMake(e);
		popupAddMenuSetECCPD();
		browser.popupSeparator();
		// Both items are enabled only when the pane is editable and send their command back to
		// this pane's actionPerformed.
		browser.popupAdd(new EdbMenu.Item(new MLText("開始に今日をセット","Set Begin to Today"),
		  this, Act_SetTodayFrom, isEditable()));
		browser.popupAdd(new EdbMenu.Item(new MLText("終了に今日をセット","Set End to Today"),
		  this, Act_SetTodayTo, isEditable()));
		return browser.popupShow(e);
	}

	protected void setTodayFrom(){
		// Keeps the current end date; the change is undoable, and then editorObjectNotifyChanged
		// and editorObjectInnovateEditor run.
		setDateFromTo(EdbDate.today().intValue(), myDateTo, true);
		editorObjectNotifyChanged();
		editorObjectInnovateEditor();
	}

	protected void setTodayTo(){
		setDateFromTo(myDateFrom, EdbDate.today().intValue(), true);
		editorObjectNotifyChanged();
		editorObjectInnovateEditor();
	}

	public @Override void actionPerformed(ActionEvent ae){
		switch(ae.getActionCommand()){
		case Act_SetTodayFrom: setTodayFrom(); break;
		case Act_SetTodayTo: setTodayTo(); break;
		// Unknown commands fall through to EdbTextPane's handling.
		default: super.actionPerformed(ae); break;
		}
	}
}
