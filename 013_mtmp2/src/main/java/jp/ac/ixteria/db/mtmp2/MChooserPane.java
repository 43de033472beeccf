package jp.ac.ixteria.db.mtmp2;

import java.awt.event.MouseEvent;

import javax.swing.JComboBox;

import jp.ac.ixteria.db.common.MLText;
import jp.ac.ixteria.db.common.TextUtility;
import jp.ac.ixteria.edb.EdbDoc;
import jp.ac.ixteria.edb.doc.HTML;
import jp.ac.ixteria.edb.gui.EdbCursor;
import jp.ac.ixteria.edb.gui.EdbGUI;

/**
 * Text pane whose value is chosen from the item's selections through a combo box; the label shows
 * the title of the selection holding the stored value.
 */
public class MChooserPane extends MTextPane {
	protected MCItem.Selection[] selections;
	MChooserPane(CEditor editor,
				 MSet mset, MItem item, MCItem.Selection[] sels) {
		this(editor, mset, item, item.getWidth(), sels);
	}
	MChooserPane(CEditor editor,
				 MSet mset, MItem item, int cwidth, MCItem.Selection[] sels) {
		super(editor, mset, item, cwidth);
		selections = sels;
	}
	/**
	 * The selection whose value is v, or null when none holds it.
	 */
	MCItem.Selection findSelection(String v) {
		for(MCItem.Selection s : selections)
			if(s.getValue().equals(v)) return s;
		return null;
	}
	protected JComboBox<MCItem.Selection> chooser;
	@Override
	boolean startEdit() {
		if(!isEditable()) return false;
		// A non-null chooser means an edit is already open, so a second combo box is not created.
		if(chooser!=null) return true;
		// The label panel stays hidden while the combo box is shown; endEdit makes it visible
		// again on every path.
		panel.setVisible(false);
		chooser = new JComboBox<MCItem.Selection>(selections);
		chooser.setFont(TEXT_FONT);
		MCItem.Selection sel = findSelection(myText);
		// When the stored value matches no selection, the combo box keeps its default first entry,
		// so ending the edit without a choice stores that entry's value.
		if(sel!=null) chooser.setSelectedItem(sel);
		String tip = textBox.getToolTipText();
		if(TextUtility.textIsValid(tip)) chooser.setToolTipText(tip);
		add(0,0,chooser);
		chooser.requestFocusInWindow();
		return true;
	}
	@Override
	boolean endEdit() {
		boolean changed = false;
		if(chooser!=null){
			if(chooser.getParent()!=null) chooser.getParent().remove(chooser);
			MCItem.Selection sel = (MCItem.Selection)chooser.getSelectedItem();
			// showText does nothing while chooser is set, so it is cleared before the new text is
			// set.
			chooser=null;
			// With no selected item the value becomes the empty string.
			String s = (sel!=null) ? sel.getValue() : "";
			changed = !myText.equals(s);
			if(changed) setText(s);
		}
		panel.setVisible(true);
		if(changed) editorObjectNotifyChanged();
		return changed;
	}
	public void mouseEntered(MouseEvent e) {
		EdbCursor.setHandCursor(e);
		if(!isEditable()) return;
		EdbGUI.clearAssistanceMessage();
		EdbGUI.showAssistanceMessage(new MLText(getToolTipText()));
		EdbGUI.showAssistanceMessage(EdbGUI.mlt_ClickStartEditting);
	}
	public void showText(boolean f) {
		if(chooser!=null) return;
		MCItem.Selection sel = findSelection(myText);
		// A stored value that matches no selection is shown as it is.
		String s = (sel!=null) ? sel.getTitle() : myText;
		// An empty value is replaced by a full-width space so the cell keeps its height.
		if(!TextUtility.textIsValid(s)) s="　";
		// A width of 0 leaves out the width attribute.
		String wstr = (width!=0) ? " width=\""+width+"\"" : "";
		EdbDoc doc = EdbDoc.getInstance(editor.getEDB(), HTML.class);
		doc.print(new EdbDoc.Text(s));
		textBox.setText("<html><table"+wstr+" border=\"0\" cellpadding=\"0\" cellspacing=\"0\"><tr><td>"+doc.getSequence()+"</td></tr></table></html>");
		textBox.setForeground(fgc);
		textBox.setToolTipText(panel.getToolTipText());
	}
}
