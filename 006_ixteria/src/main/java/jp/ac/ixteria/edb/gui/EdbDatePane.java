/*
 * Edits one date held as an int myDate, with myText holding its EdbDate string, or empty text when
 * myDate is not positive. show() paints the AD form in the text box and the Japanese-era form in
 * the postfix label. startEdit swaps the text box for a DateEditor made of a year spinner and
 * month and day combo boxes; endEdit reads that date back through an undoable setText. Undo
 * entries are EdbDate objects, the popup menu offers a set-to-today command, and EdbDate2Pane
 * reuses DateEditor for each end of its range.
 */
package jp.ac.ixteria.edb.gui;

import java.awt.Color;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.text.ParseException;

import javax.swing.JComboBox;
import javax.swing.JSpinner;
import javax.swing.SpinnerNumberModel;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import jp.ac.ixteria.db.common.MLText;
import jp.ac.ixteria.db.common.TextUtility;
import jp.ac.ixteria.edb.EdbDate;

public class EdbDatePane extends EdbTextPane {

	int myDate;
	public EdbDatePane(EdbEditorOwner eo, MLText tit, String pre, int date, String post){
		super(eo, tit, pre, EdbDate.toString(date), post);
		myDate = date;
		this.setLatin(true);
	}

	/**
	 * Pairs a combo-box label with its int value: the box displays name through toString, and
	 * getDate reads value.
	 */
	class CBItemObj {
		String name;
		int value;
		CBItemObj(String n, int v){ name=n; value=v; }
		public @Override String toString(){ return name; }
		public int getValue(){ return value; }
	}

	static class DateEditor extends EdbDatePane implements ActionListener, ChangeListener {
		EdbPanel ymdPanel;
		SpinnerNumberModel yModel;
		JSpinner year;
		JComboBox<CBItemObj> month, day;
		DateEditor(EdbEditorOwner eo, MLText tit, String pre, int date, String post){
			super(eo, tit, pre, date, post);
			// myDate was already set by the EdbDatePane constructor, so it can be split here.
			int y = EdbDate.year(myDate);
			int m = EdbDate.month(myDate);
			int d = EdbDate.day(myDate);
			ymdPanel = new EdbPanel(Color.WHITE);
			// Years run from 0 to 9999 in steps of 1; SpinnerNumberModel throws
			// IllegalArgumentException when y lies outside that range.
			yModel = new SpinnerNumberModel(y,0,9999,1);
			// Index 0 holds value 0, indexes 1–12 the months, and index 13 value 99. An m of 13 or
			// more selects the 99 entry, while m=0 or any other unmatched value keeps entry 0; for
			// example m=5 selects "5月".
			CBItemObj[] mList = new CBItemObj[14];
			CBItemObj mSelected = mList[0] = new CBItemObj("初月",0);
			for(int i=1; i<=12; i++){
				mList[i] = new CBItemObj(i+"月",i);
				if(i==m) mSelected = mList[i];
			}
			mList[13] = new CBItemObj("末月",99);
			if(m >= 13) mSelected = mList[13];
			// Days follow the same layout: value 0, then days 1–31, then value 99 at index 32,
			// which is chosen for any d of 32 or more.
			CBItemObj[] dList = new CBItemObj[33];
			CBItemObj dSelected = dList[0] = new CBItemObj("初日",0);
			for(int i=1; i<=31; i++){
				dList[i] = new CBItemObj(i+"日",i);
				if(i==d) dSelected = dList[i];
			}
			dList[32] = new CBItemObj("末日",99);
			if(d >= 32) dSelected = dList[32];
			year = new JSpinner(yModel);
			year.setFont(EdbGUI.NORMAL_FONT);
			month = new JComboBox<CBItemObj>(mList);
			month.setFont(EdbGUI.NORMAL_FONT);
			month.setSelectedItem(mSelected);
			day = new JComboBox<CBItemObj>(dList);
			day.setFont(EdbGUI.NORMAL_FONT);
			day.setSelectedItem(dSelected);
			ymdPanel.add(0,0,new EdbLabel("西暦"));
			ymdPanel.add(0,1,year);
			ymdPanel.add(0,2,new EdbLabel("年"));
			ymdPanel.add(0,3,month);
			ymdPanel.add(0,4,day);
			ymdPanel.add(0,5,postfixLabel);
			// Listeners are attached only after all three widgets exist and are preset, because
			// updateComment reads all three; it is then called once by hand.
			year.addChangeListener(this);
			month.addActionListener(this);
			day.addActionListener(this);
			updateComment();
			year.setOpaque(false);
			month.setOpaque(false);
			day.setOpaque(false);
		}
		private void updateComment(){
			EdbDate date = new EdbDate(yModel.getNumber().intValue(),
			  ((CBItemObj)month.getSelectedItem()).getValue(),
			  ((CBItemObj)day.getSelectedItem()).getValue());
			// An unusable date clears the label, so no stale era string stays visible.
			if(date.isUsable()) postfixLabel.setText("("+date.toJEraString()+")");
			else postfixLabel.setText("");
		}
		public @Override void actionPerformed(ActionEvent e){ updateComment(); }
		public @Override void stateChanged(ChangeEvent e){ updateComment(); }
		@Override int getDate(){
			// commitEdit moves text typed into the spinner but not yet committed into yModel; on
			// ParseException the previous model value is used.
			try { year.commitEdit(); } catch(ParseException ex){}
			return EdbDate.YMD(yModel.getNumber().intValue(),
			  ((CBItemObj)month.getSelectedItem()).getValue(),
			  ((CBItemObj)day.getSelectedItem()).getValue());
		}
		/**
		 * The owning pane's endEdit passes this string back through setText.
		 */
		public @Override String getText(){ return EdbDate.toString(getDate()); }
		public @Override EdbPanel getPanel(){ return ymdPanel; }
		public @Override void setToolTipText(String tip){
			ymdPanel.setToolTipText(tip);
			year.setToolTipText(tip);
			month.setToolTipText(tip);
			day.setToolTipText(tip);
		}
		public @Override void setFont(Font f){
			ymdPanel.setFont(f);
			year.setFont(f);
			month.setFont(f);
			day.setFont(f);
		}
	}
	public @Override boolean setText(String s, boolean undoable){
		int d = EdbDate.intValue(s);
		// Undo entries hold the previous date as an EdbDate, the only type undo() accepts, and are
		// pushed only when the date really changes.
		if(undoable && myDate != d) editorObjectUndoPush(this, new EdbDate(myDate));
		myDate = EdbDate.intValue(s);
		myText = myDate>0? EdbDate.toString(myDate) : "";
		return true;
	}
	public @Override boolean setText(String s){
		return setText(s,false);
	}
	int getDate(){ return myDate; }
	void setDate(int d, boolean undoable){
		if(undoable && myDate != d) editorObjectUndoPush(this, new EdbDate(myDate));
		myDate = d;
		myText = myDate>0? EdbDate.toString(myDate) : "";
	}
	void setDate(int d){ setDate(d,false); }

	public @Override boolean undo(Object o){
		if(! (o instanceof EdbDate)) return false;
		int d = ((EdbDate)o).intValue();
		// Non-undoable setDate, so restoring an entry does not push another one.
		setDate(d);
		this.show();
		this.editorObjectNotifyChanged();
		return true;
	}
	public @Override void show(){
		if(myDate>0){
			EdbDate date = new EdbDate(myDate);
			textBox.setText(" "+date.toADString()+" ");
			postfixLabel.setText("("+date.toJEraString()+")");
		} else {
			textBox.setText("    ");
			postfixLabel.setText("");
		}
		textPanel.setBackground(editable? Color.WHITE : null);
		setVisible(true);
	}

	DateEditor dateEditor = null;
	public @Override boolean startEdit(){
		// dateEditor is non-null only while editing, so a repeated startEdit returns without
		// adding a second editor.
		if(dateEditor != null) return true;
		textBox.setVisible(false);
		postfixLabel.setVisible(false);
		dateEditor = new DateEditor(editorOwner, title, prefix, myDate, postfix);
		String tip = textBox.getToolTipText();
		if(TextUtility.textIsValid(tip)) dateEditor.setToolTipText(tip);
		dateEditor.setFont(textBox.getFont());
		textPanel.add(0,0,dateEditor.getPanel());
		return true;
	}
	public @Override boolean endEdit(){
		if(dateEditor != null){
			EdbPanel p = dateEditor.getPanel();
			if(p.getParent()!=null) p.getParent().remove(p);
			// Undoable: the date held before editing becomes the undo entry.
			setText(TextUtility.textToOneLine(dateEditor.getText()), true);
			dateEditor = null;
		}
		textBox.setVisible(true);
		postfixLabel.setVisible(true);
		editorObjectNotifyChanged();
		return true;
	}

	static public final String Act_SetToday = "jp.ac.ixteria.edb.gui.EdbDatePane.SetToday";

	protected @Override boolean mousePopupShow(MouseEvent e){
		EdbBrowser browser = getBrowser();
		browser.popupMake(e);
		popupAddMenuSetECCPD();
		browser.popupSeparator();
		browser.popupAdd(
		  new EdbMenu.Item(new MLText("今日をセット","Set Today"),
		    this,	Act_SetToday, isEditable())
		);
		return browser.popupShow(e);
	}

	protected void setToday(){
		// Undoable; editorObjectNotifyChanged and editorObjectInnovateEditor run after the date is
		// set.
		setDate(EdbDate.today().intValue(), true);
		editorObjectNotifyChanged();
		editorObjectInnovateEditor();
	}

	public @Override void actionPerformed(ActionEvent ae){
		switch(ae.getActionCommand()){
		case Act_SetToday: setToday(); break;
		default: super.actionPerformed(ae); break;
		}
	}
}
