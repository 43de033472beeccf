/*
 * Shows an item's value as a right-aligned integer with a "（％）" label beside it, and swaps in a
 * spinner bounded by vmin and vmax while the value is being edited. startEdit hides the display
 * panel and adds the spinner, and endEdit removes the spinner, writes its value back through
 * setText and shows the panel again, so the two calls come in pairs. setText records the
 * previously stored value for undo before saving, while undo restores a value without recording
 * anything.
 */
package jp.ac.ixteria.db.mtmp2;

import java.awt.Component;
import java.awt.event.MouseEvent;

import javax.swing.JSpinner;
import javax.swing.SpinnerNumberModel;

import jp.ac.ixteria.db.common.MLText;
import jp.ac.ixteria.db.common.TextUtility;
import jp.ac.ixteria.edb.EdbDoc;
import jp.ac.ixteria.edb.doc.HTML;
import jp.ac.ixteria.edb.gui.EdbCursor;
import jp.ac.ixteria.edb.gui.EdbGUI;
import jp.ac.ixteria.edb.gui.EdbLabel;

public class MPercentPane extends MTextPane {
	/**
	 * Lower bound handed to the spinner model built in startEdit; vmax is its upper bound.
	 */
	protected int vmin;
	protected int vmax;
	MPercentPane(CEditor editor,
				 MSet mset, MItem item,
				 int min, int max) {
		// Uses the item's own width as the display width.
		this(editor, mset, item, item.getWidth(), min, max);
	}
	MPercentPane(CEditor editor,
				 MSet mset, MItem item, int cwidth, int min, int max) {
		super(editor, mset, item, cwidth);
		vmin=min;
		vmax=max;
		EdbLabel label = new EdbLabel("（％）");
		label.setFont(TEXT_FONT);
		// The label takes position (0,1), leaving (0,0) for the spinner that startEdit adds.
		add(0, 1, label);
	}
	/**
	 * Spinner that exposes its value as text, so endEdit can compare it with myText as strings.
	 */
	private class PercentEditor extends JSpinner {
		SpinnerNumberModel model;
		PercentEditor(SpinnerNumberModel numberModel) {
			super(numberModel);
			model = numberModel;
			setEnabled(true);
			setFont(TEXT_FONT);
		}
		public void setText(String s) {
			model.setValue(new Integer(TextUtility.textToInteger(s)));
		}
		public String getText() {
			// Returns the plain decimal form, e.g. a value of 25 gives "25".
			return ""+model.getNumber().intValue();
		}
	}
	protected PercentEditor percentEditor;
	@Override
	boolean startEdit() {
		if(!isEditable()) return false;
		// A second call while the spinner is already showing keeps it and still reports success.
		if(percentEditor!=null) return true;
		panel.setVisible(false);
		// The spinner model takes vmin and vmax as its bounds, so the edited value is limited to
		// that range; the initial value comes from the current text, clamped into the bounds.
		percentEditor = new PercentEditor(new SpinnerNumberModel(Math.max(vmin, Math.min(vmax, TextUtility.textToInteger(getText()))), vmin, vmax, 1));
		String tip = textBox.getToolTipText();
		if(TextUtility.textIsValid(tip)) percentEditor.setToolTipText(tip);
		percentEditor.setText(myText);
		add(0,0,percentEditor);
		percentEditor.requestFocusInWindow();
		return true;
	}
	@Override
	boolean endEdit() {
		boolean changed = false;
		if(percentEditor!=null){
			// The spinner is detached before the display panel is shown again below.
			if(percentEditor.getParent()!=null) percentEditor.getParent().remove(percentEditor);
			String s = percentEditor.getText();
			percentEditor=null;
			// Compared as strings, so "25" against a stored "25" counts as no change, and neither
			// setText nor the change notice runs.
			changed = !myText.equals(s);
			if(changed) setText(s);
		}
		panel.setVisible(true);
		if(changed) editorObjectNotifyChanged();
		return changed;
	}
	public void mouseClicked(MouseEvent e) {
		Component co = e.getComponent();
		// Only a plain button-1 click on the displayed text hands this pane to the editor; clicks
		// elsewhere in the pane are ignored.
		if(co==textBox && editor.isSimpleButton1Click(e)) {
			editor.registEditorObject(this);
		}
	}
	public void edit() {
		editor.registEditorObject(this);
	}
	public void mouseEntered(MouseEvent e) {
		EdbCursor.setHandCursor(e);
		if(!isEditable()) return;
		EdbGUI.clearAssistanceMessage();
		EdbGUI.showAssistanceMessage(new MLText(getToolTipText()));
		EdbGUI.showAssistanceMessage(EdbGUI.mlt_ClickStartEditting);
	}
	public void mouseExited(MouseEvent e) {
		EdbCursor.setNormalCursor(e);
	}

	void showText() {
		repaint();
	}
	public void showText(boolean f) {
		// The text box is left alone while textEditor is set.
		if(textEditor!=null) return;
		String s=myText;
		// An empty value becomes a full-width space so the table cell is never empty.
		if(!TextUtility.textIsValid(s)) s="　";
		int wid=width;
		String wstr="";
		// The width attribute is added only for a nonzero width, e.g. 120 gives width="120".
		if(wid!=0) wstr=" width=\""+wid+"\"";
		EdbDoc doc = EdbDoc.getInstance(editor.getEDB(), HTML.class);
		doc.print(new EdbDoc.Text(s));
		CharSequence cs=doc.getSequence();
		textBox.setText("<html><table"+wstr+" border=\"0\" cellpadding=\"0\" cellspacing=\"0\"><tr><td style=\"text-align:right;\">"+cs+"</td></tr></table></html>");
		textBox.setForeground(fgc);
		textBox.setToolTipText(panel.getToolTipText());
	}
	public boolean setText(String text) {
		// Normalised to the integer textToInteger returns, so the stored value is always a plain
		// decimal string.
		text = ""+TextUtility.textToInteger(text);
		String s=mset.getItemInternalValue(path).getText();
		// The value currently stored in the set, not myText, goes on the undo stack, and only when
		// it differs from the new text.
		if(!s.equals(text)) editor.editorUndoPush(this, s);
		myText=text;
		if(!TextUtility.textIsValid(myText)) myText="";
		mset.putItemValue(item, myText);
		showText();
		return true;
	}

	/**
	 * Takes a value pushed by setText; anything other than a String is refused with false, and
	 * nothing is pushed here, so an undo creates no new undo entry.
	 */
	public boolean undo(Object value) {
		if(!(value instanceof String)) return false;
		myText=(String)value;
		if(!TextUtility.textIsValid(myText)) myText="";
		mset.putItemValue(item, myText);
		showText();
		return true;
	}

	public String getText() {
		return myText;
	}
}
