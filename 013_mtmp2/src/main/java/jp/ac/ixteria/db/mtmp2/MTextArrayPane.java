/*
 * Edits an item holding a list of strings as a column of text panes, one row per value. The
 * constructor reads the item's UString objects from the set's dict and builds each row from a
 * marker label and an MTextPane. The popup menu's add action appends an empty row, and
 * putItemValues writes the non-blank texts back to the set as a list. Edit state and text display
 * are passed down to the child panes.
 */
package jp.ac.ixteria.db.mtmp2;

import java.awt.Color;
import java.awt.event.ActionEvent;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.List;

import jp.ac.ixteria.db.common.MLText;
import jp.ac.ixteria.db.common.TextUtility;
import jp.ac.ixteria.db.utlf.content.UPath;
import jp.ac.ixteria.db.utlf.content.UString;
import jp.ac.ixteria.edb.gui.EdbCursor;
import jp.ac.ixteria.edb.gui.EdbGUI;
import jp.ac.ixteria.edb.gui.EdbLabel;
import jp.ac.ixteria.edb.gui.EdbMenu;

public class MTextArrayPane extends MPane
{
    private List<MTextPane> children;
    MSet mset;
    List<MTextPane> getChildren() { return children; }

    @Override
	MSet getMSet(){ return mset; }
    /**
     * Needs both the local editable flag and the set's write permission for this item.
     */
    boolean isEditable(){
    	if (!editable) return false;
    	return mset.canBeWritten(item); 
    }
    
    MTextArrayPane(CEditor ed, MSet set, MItem mItem) {
        super(ed, mItem, Color.WHITE);
        mset = set;
        children = new ArrayList<MTextPane>();
        UPath path = item.getPath();
        int idx = 0;
        // Value idx goes in grid row idx: column 0 holds the marker, ○ for the first value and ・
        // for later ones, and column 1 holds the text pane.
        for (UString uo : set.dict.getObjectList(UString.class, path)) {
        	MTextPane mtp = new MTextPane(ed, set, item, this, uo.getText());
            add(idx, 0, new EdbLabel((idx == 0) ? "○" : "・"));
            add(idx, 1, mtp);
            mtp.setOpaque(false);
            mtp.setToolTipText(item.getDescription());
            children.add(mtp);
            idx++;
        }
        this.setOpaque(false);
        addMouseListener(this);
    }
    @Override
    void setEditable(boolean enabled) {
        editable = enabled;
        for (MTextPane p : children){
			p.setEditable(enabled);
        }
    }

    /**
     * Editing happens inside the child panes, so this container reports false for both calls.
     */
    @Override boolean startEdit(){ return false; }
    @Override boolean endEdit() { return false; }

    /**
     * Blank texts are dropped, so rows "a", "" and "b" give the item the two-element list [a, b].
     */
    void putItemValues() {
        List<String> list = new ArrayList<String>();
        for (MTextPane p : children) {
            String s = p.getText();
            if (TextUtility.textIsValid(s)) list.add(s);
        }
        mset.putItemValue(item, list);
    }

    @Override
    void showText() {
        for (MTextPane p : children) p.showText();
    }
    @Override
    void showText(boolean show) {
        for (MTextPane p : children) p.showText(show);
    }
    public @Override boolean undo(Object object) { return true; }
    /**
     * Adds an empty row at the next grid row with the same marker rule as the constructor, then
     * revalidates so the layout shows the new components.
     */
    public void appendNewText() {
        int idx = children.size();
        MTextPane mtp = new MTextPane(editor, mset, item, this, "");
        add(idx, 0, new EdbLabel((idx == 0) ? "○" : "・"));
        add(idx, 1, mtp);
        mtp.setToolTipText(item.getDescription());
        children.add(mtp);
        revalidate();
    }
    @Override
    public void mouseClicked(MouseEvent e) {
        e.getComponent();
    }
    @Override
	protected boolean mousePopupShow(MouseEvent e){
        editor.popupMake(e);
        // The add entry is enabled only when isEditable() holds; choosing it sends Act_AddItem to
        // actionPerformed.
        editor.popupAdd(new EdbMenu.Item(new MLText("項目を追加"), this, Act_AddItem, isEditable()));
        return editor.popupShow(e);
	}


    final static String Act_AddItem = "jp.ac.ixteria.db.mtmp2.MTextArrayPane.AddItem";
    
    @Override
    public void actionPerformed(ActionEvent ae)
    {
        String ac = ae.getActionCommand();
        switch (ac) {
        case Act_AddItem: appendNewText();break;
        // Any other command goes to MPane's handling.
        default : super.actionPerformed(ae);break;
        }
    }

	@Override
	public void mouseEntered(MouseEvent e) {
		EdbCursor.setHandCursor(e);
		// Clears any earlier assistance message before showing the one saying a popup is
		// available.
		EdbGUI.clearAssistanceMessage();
		EdbGUI.showAssistanceMessage(EdbGUI.mlt_PopupWillBeShown);
	}

	@Override
	public void mouseExited(MouseEvent e) {
		EdbCursor.setNormalCursor(e);
	}
}
