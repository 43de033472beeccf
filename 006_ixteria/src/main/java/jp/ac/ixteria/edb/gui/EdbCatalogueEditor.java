/*
 * Builds a dialog that applies one batch of changes to every tuple in a catalogue taken from a
 * catalogue browser. The dialog is made of stacked editor panels, each behind a checkbox. Six
 * panels always appear: availability, dated period, owner, and read, write and delete permission.
 * When every entry is a tuple of the same table, column-level panels are added as well; the one
 * that sets "nothing" is added to the layout only if it has columns. Column panels that have a
 * change label run a dry pass of doChange(false) to count what would change and show that count.
 * On Change, execute_change stores a duplicate of each tuple in the catalogue and runs doChange on
 * each checked panel. It then pushes any tuple that now differs back into the browser's catalogue
 * pane. The browser is blocked while the dialog is open and unblocked when the dialog closes.
 */
package jp.ac.ixteria.edb.gui;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.awt.event.WindowEvent;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import jp.ac.ixteria.db.common.MLText;
import jp.ac.ixteria.db.common.TextUtility;
import jp.ac.ixteria.edb.EDB;
import jp.ac.ixteria.edb.EdbCatalogue;
import jp.ac.ixteria.edb.EdbColumn;
import jp.ac.ixteria.edb.EdbDate;
import jp.ac.ixteria.edb.EdbDatum;
import jp.ac.ixteria.edb.EdbEID;
import jp.ac.ixteria.edb.EdbObject;
import jp.ac.ixteria.edb.EdbPermission;
import jp.ac.ixteria.edb.EdbTC;
import jp.ac.ixteria.edb.EdbTable;
import jp.ac.ixteria.edb.EdbTuple;

/**
 * The dialog listens for its own Cancel and Change buttons. The fields hold the shared state that
 * every inner panel reads: the browser, its EDB and the catalogue ca_tuples.
 */
public class EdbCatalogueEditor extends JDialog implements ActionListener {
	/**
	 * Fixed dialog size in pixels, used by the constructor to centre the dialog over the browser
	 * window.
	 */
	static final int WIDTH = 512;
	static final int HEIGHT = 512;
	EdbCatalogueBrowser browser;
	EdbCatalogue ca_tuples;
	EDB edb;
	EdbPanel panel;
	JPanel mainPanel;
	JPanel descPane;
	JPanel buttonPane;
	JScrollPane panelSP;
	EdbButton cancelButton;
	EdbButton changeButton;
	/**
	 * One entry in a combo box. JComboBox shows the toString result, so the name is what the user
	 * sees, while value carries the code that doChange and the label update test.
	 */
	class CBItemObj {
		String name;
		int value;
		CBItemObj(String name,int value) {
			this.name = name;
			this.value = value;
		}
		@Override public String toString() {
			return name;
		}
		public int getValue() {
			return value;
		}
	}
	/**
	 * Base for every bulk-edit section. The checkbox cb switches on or off all components
	 * registered through addComponent and changes the background colour. The EdbEditor methods are
	 * mostly empty; they let the sub-panes built in subclasses call back into this panel, chiefly
	 * through editorOwnerObjectChanged.
	 */
	private abstract class EditorPanel implements ActionListener,ChangeListener,EdbEditor {
		/**
		 * Components whose enabled state follows the checkbox. A component added after
		 * setEnabled(false) has run is not disabled until the box is toggled again.
		 */
		List<Component> list_co = new ArrayList<>();
		String title;
		EdbCheckBox cb;
		EdbPanel panel;
		EditorPanel(String title) {
			this.title = title;
			// The box starts out ticked. Each subclass constructor ends with setEnabled(false),
			// which fires stateChanged and greys out every component registered so far.
			cb = new EdbCheckBox(new MLText(),true);
			cb.setOpaque(false);
			cb.addChangeListener(this);
			panel = new EdbPanel();
			panel.setBorder(EdbGUI.createTitledEtchedBorder(title));
		}
		@Override public void stateChanged(ChangeEvent ce) {
			// Only changes from this panel's own checkbox are acted on, because the panel may be
			// attached to other sources as a listener too.
			Component co = (Component)ce.getSource();
			if(co != cb) return;
			boolean st = cb.isSelected();
			for(Component cco : list_co) {
				cco.setEnabled(st);
			}
			// The colour marks which sections will be applied. White means the section is skipped
			// by execute_change.
			panel.setBackground(st ? EdbGUI.EDITTING_COLOR : Color.WHITE);
		}
		/**
		 * Sets the checkbox rather than a component's enabled flag. The change event that follows
		 * does the real enabling or disabling.
		 */
		public void setEnabled(boolean b) {
			cb.setSelected(b);
		}
		public boolean getEnabled() {
			return cb.isSelected();
		}
		public void addComponent(Component co) {
			list_co.add(co);
		}
		/**
		 * Applies this section to every tuple in ca_tuples. Implementations return false without
		 * changing anything when the box is unticked or the input is rejected; otherwise they
		 * return true only if some tuple was actually altered.
		 */
		abstract boolean doChange();
		@Override public EdbEditor getEditor() {
			return this;
		}
		@Override public EdbBrowser getBrowser() {
			return browser;
		}
		@Override public EDB getEDB() {
			return browser.edb;
		}
		@Override public boolean editorOwnerIsEditable() {
			return true;
		}
		@Override public void editorOwnerObjectWillChange(Object o) {
		}
		@Override public abstract void editorOwnerObjectChanged(Object o);
		@Override public void editorOwnerObjectVisibleRequested(Object o) {
		}
		@Override public void editorOwnerDuplicateObject(Object owner,boolean position) {
		}
		@Override public void editorOwnerInsertObject(Object owner,Object obj,boolean before,boolean position) {
		}
		@Override public void editorOwnerRemoveObject(Object owner,boolean position) {
		}
		@Override public void editorOwnerReplaceObject(Object owner,Object obj,boolean position) {
		}
		@Override public boolean editorOwnerRotateFocus(Object owner,boolean next) {
			return false;
		}
		/**
		 * Clicking the panel background ends any inline edit in progress and returns focus to the
		 * browser.
		 */
		@Override public void mouseClicked(MouseEvent e) {
			registEditorObject(null);
		}
		@Override public void mousePressed(MouseEvent e) {
		}
		@Override public void mouseReleased(MouseEvent e) {
		}
		@Override public void mouseEntered(MouseEvent e) {
		}
		@Override public void mouseExited(MouseEvent e) {
		}
		@Override public boolean isEditting() {
			return cb.isSelected();
		}
		@Override public boolean isModified() {
			return false;
		}
		private EdbEditorObject editorObject;
		/**
		 * Switches the active inline editor object. If the same object is passed again, nothing
		 * happens. The previous object is ended first, and its endEdit result decides whether
		 * editorInnovate runs. A new object is kept only if startEdit accepts it, and its panel is
		 * then scrolled into view. In every other case focus goes back to the browser.
		 */
		@Override public void registEditorObject(EdbEditorObject obj) {
			if(editorObject == obj) {
				return;
			}
			if(editorObject != null) {
				if(editorObject.endEdit()) editorInnovate();
				editorObject = null;
			}
			if(obj != null) {
				if(obj.startEdit()) {
					editorObject = obj;
					obj.getPanel().scrollRectToVisible(obj.getPanel().getBounds(null));
					return;
				}
			}
			getBrowser().requestFocusInWindow();
		}
		@Override public EdbObject getObject() {
			return null;
		}
		@Override public EdbTuple getTuple() {
			return null;
		}
		@Override public EdbEID eid() {
			return EdbEID.NULL;
		}
		@Override public void editorInnovate() {
		}
		protected EdbUndo undo = new EdbUndo();
		/**
		 * Undo entries are kept per panel in this panel's own EdbUndo stack.
		 */
		@Override public void editorUndoPush(EdbUndo.Undoable Undoable,Object obj) {
			undo.push(Undoable,obj);
		}
		@Override public boolean editorUndoable() {
			return !undo.isEmpty();
		}
		@Override public void editorUndoExecute() {
			// Any open inline edit is closed before undoing, so the undo does not act on a
			// half-finished edit.
			registEditorObject(null);
			if(undo.doUndo()) editorInnovate();
		}
		/**
		 * Action command that subclasses give to their combo boxes, so that a selection change
		 * lands in their own case while other commands fall through to the shared default handler.
		 */
		static final String Act_ConfigureSettle = "jp.ac.ixteria.edb.gui.EdbCatalogueEditor.EditorPanel.ConfigureSettle";
		@Override public void actionPerformed(ActionEvent ae) {
			String cmd = ae.getActionCommand();
			switch(cmd) {
			default:
				EdbGUI.defaultActionPerformed(ae);
				break;
			}
		}
	}
	/**
	 * Sets every tuple to available or unavailable. It also shows how many tuples are currently in
	 * each state and how many the chosen setting would flip.
	 */
	private class EditAvail extends EditorPanel implements ActionListener {
		JComboBox<CBItemObj> cobox;
		int an = 0;
		int dn = 0;
		EdbLabel stateLabel;
		EditAvail() {
			super("有効/無効");
			// Counts available tuples in an and unavailable ones in dn. Entries that are not
			// tuples are reported on stderr and counted in neither, so an plus dn can be less than
			// size.
			int i,size=ca_tuples.size();
			for(i=0;i<size;i++) {
				Object o = ca_tuples.getObject(i);
				if(o instanceof EdbTuple) {
					EdbTuple tuple = (EdbTuple)o;
					if(tuple.getAvailable()) an++;
					else dn++;
				}
				else {
					System.err.println("object is not tuple");
				}
			}
			int y = 0;
			Component co;
			co = new EdbLabel("(有効な情報: "+an+"件，無効な情報: "+dn+"件)",EdbGUI.MEDIUM_FONT);
			panel.add(y++,0,3,co);
			CBItemObj [] cbobj = {
				new CBItemObj("有効",1) ,
				new CBItemObj("無効",0) ,
			};
			cobox = new JComboBox<>(cbobj);
			cobox.setFont(EdbGUI.NORMAL_FONT);
			cobox.setOpaque(false);
			// Picks the option that matches only when all entries share one state. For a mixed set
			// the combo keeps its default selection, which is its first item.
			if(size == an) cobox.setSelectedItem(cbobj[0]);
			else if(size == dn) cobox.setSelectedItem(cbobj[1]);
			co = new EdbLabel(size+"件の情報を全て");
			panel.add(y,0,co);
			addComponent(co);
			panel.add(y,1,cobox);
			addComponent(cobox);
			co = new EdbLabel("に変更する．");
			panel.add(y++,2,co);
			addComponent(co);
			stateLabel = new EdbLabel("",EdbGUI.MEDIUM_FONT);
			panel.add(y++,0,3,stateLabel);
			addComponent(stateLabel);
			// The listener is attached after the initial selection, so the state label stays empty
			// until the user picks an option.
			cobox.addActionListener(this);
			cobox.setActionCommand(Act_ConfigureSettle);
			setEnabled(false);
		}
		@Override public void actionPerformed(ActionEvent ae) {
			String cmd = ae.getActionCommand();
			switch(cmd) {
			case Act_ConfigureSettle:
				Component co = (Component)ae.getSource();
				if(co == cobox) {
					Object o = cobox.getSelectedItem();
					if(o instanceof CBItemObj) {
						CBItemObj cbobj = (CBItemObj)o;
						// With an=3 and dn=2, choosing the first option says 2 entries will become
						// available, and choosing the second says 3 will become unavailable.
						if(cbobj.getValue() == 1) stateLabel.setText("→ "+dn+"件の情報が有効化されます．");
						else if(cbobj.getValue() == 0) stateLabel.setText("→ "+an+"件の情報が無効化されます．");
						else stateLabel.setText("");
					}
				}
				break;
			default:
				super.actionPerformed(ae);
				break;
			}
		}
		@Override boolean doChange() {
			if(!getEnabled()) return false;
			boolean changed = false;
			int i,size=ca_tuples.size();
			// If the selection is somehow not a CBItemObj, avail keeps its default of true. A
			// value other than 0 or 1 aborts with no change.
			boolean avail = true;
			Object o = cobox.getSelectedItem();
			if(o instanceof CBItemObj) {
				CBItemObj cbobj = (CBItemObj)o;
				if(cbobj.getValue() == 1) avail = true;
				else if(cbobj.getValue() == 0) avail = false;
				else return false;
			}
			for(i=0;i<size;i++) {
				o = ca_tuples.getObject(i);
				if(o instanceof EdbTuple) {
					EdbTuple tuple = (EdbTuple)o;
					// Only tuples whose state differs are written, so changed stays false when
					// every tuple already matches. The write goes through getBase(), while the
					// comparison reads getAvailable() on the tuple.
					if(tuple.getAvailable() != avail) {
						changed = true;
						tuple.getBase().setAvailable(avail);
					}
				}
			}
			return changed;
		}
		@Override public void editorOwnerObjectChanged(Object o) {
		}
	}
	/**
	 * Sets the same from and to dates on every tuple whose table is chronological. Tuples from
	 * other tables are counted out and left alone.
	 */
	private class EditChrono extends EditorPanel {
		EdbChronoPane chronoPane;
		EditChrono() {
			super("期間限定");
			int i,size=ca_tuples.size();
			int num = 0;
			for(i=0;i<size;i++) {
				Object o = ca_tuples.getObject(i);
				if(o instanceof EdbTuple) {
					EdbTuple tuple = (EdbTuple)o;
					if(tuple.getTable().isChronological()) num++;
				}
				else {
					System.err.println("object is not tuple");
				}
			}
			int y = 0;
			Component co;
			co = new EdbLabel("(期間限定を設定できる情報: "+num+"件)",EdbGUI.MEDIUM_FONT);
			panel.add(y++,0,3,co);
			// The pane is created with fixed bounds; the caption shows how many tuples the change
			// can affect.
			chronoPane = new EdbChronoPane(this,"",0,99999999,"");
			co = new EdbLabel(num+"件の情報の期間限定を全て");
			panel.add(y,0,co);
			addComponent(co);
			panel.add(y,1,chronoPane.getPanel());
			addComponent(chronoPane.getPanel());
			co = new EdbLabel("に変更する．");
			panel.add(y++,2,co);
			addComponent(co);
			// When no tuple belongs to a chronological table, the date pane is made read-only,
			// since there is nothing it could change.
			chronoPane.setEditable(num > 0);
			chronoPane.show();
			setEnabled(false);
		}
		@Override boolean doChange() {
			if(!getEnabled()) return false;
			boolean changed = false;
			int i;
			EdbDate df = chronoPane.getDateFrom();
			EdbDate dt = chronoPane.getDateTo();
			int size = ca_tuples.size();
			for(i=0;i<size;i++) {
				Object o = ca_tuples.getObject(i);
				if(o instanceof EdbTuple) {
					EdbTuple tuple = (EdbTuple)o;
					if(tuple.getTable().isChronological()) {
						// A tuple is rewritten if either end differs. Both dates are then written
						// together, so the pair always ends up equal to the pane's values.
						if(!tuple.getDateFrom().equals(df) || !tuple.getDateTo().equals(dt)) {
							changed = true;
							tuple.getBase().setDateFrom(df);
							tuple.getBase().setDateTo(dt);
						}
					}
				}
			}
			return changed;
		}
		/**
		 * Called back by the date pane when its value changes, and redraws it.
		 */
		@Override public void editorOwnerObjectChanged(Object o) {
			chronoPane.show();
		}
	}
	/**
	 * Shows how many tuples each current owner holds, and sets one new owner for all tuples.
	 */
	private class EditOwner extends EditorPanel {
		EdbOwnerPane ownerPane;
		EdbEID owner = EdbEID.NULL;
		EdbCatalogue ca_owners;
		EdbPanel opPanel;
		EditOwner() {
			super("所有者");
			int i,size=ca_tuples.size();
			boolean owner_is_unique = true;
			// ca_owners maps each valid owner EID to an Integer count. Adding an existing key
			// again is how the count is bumped.
			ca_owners = new EdbCatalogue();
			for(i=0;i<size;i++) {
				Object o = ca_tuples.getObject(i);
				if(o instanceof EdbTuple) {
					EdbTuple tuple = (EdbTuple)o;
					if(!tuple.owner().equals(owner)) owner_is_unique = false;
					owner = tuple.owner();
					if(owner.isValid()) {
						Integer inum;
						// Example: owners A, A, B give entries A→1, then A→2, then B→1.
						if((inum=(Integer)ca_owners.lookup(owner)) == null) ca_owners.add(owner,new Integer(1));
						else ca_owners.add(owner,new Integer(inum.intValue()+1));
					}
				}
				else {
					System.err.println("object is not tuple");
				}
			}
			int y = 0;
			if(!owner_is_unique) owner = EdbEID.NULL;
			Component co;
			co = new EdbLabel("(情報の所有者: "+ca_owners.size()+"人)",EdbGUI.MEDIUM_FONT);
			panel.add(y++,0,3,co);
			List<EdbOwnerPane> owner_list = new ArrayList<>();
			int osize = ca_owners.size();
			opPanel = new EdbPanel();
			for(i=0;i<osize;i++) {
				EdbEID eid = ca_owners.eid(i);
				int num = ((Integer)ca_owners.getObject(i)).intValue();
				EdbOwnerPane op = new EdbOwnerPane(this,num+"件:",eid,"");
				op.setCaptionMode(2);
				op.setFont(EdbGUI.SMALL_FONT);
				op.setEditable(false);
				owner_list.add(op);
				co = op.getPanel();
				// Lays the owner summaries out two per row: index i goes to row i/2, column i%2.
				// For example, i=3 lands in row 1, column 1.
				opPanel.add(i/2,i%2,co);
			}
			panel.add(y++,0,3,opPanel);
			ownerPane = new EdbOwnerPane(this,"",owner,"");
			ownerPane.setCaptionMode(2);
			co = new EdbLabel(size+"件の情報の所有者を全て");
			panel.add(y,0,co);
			addComponent(co);
			panel.add(y,1,ownerPane.getPanel());
			addComponent(ownerPane.getPanel());
			co = new EdbLabel("に変更する．");
			panel.add(y++,2,co);
			addComponent(co);
			// The summary panes are read-only and are shown only after every one has been built
			// and placed.
			for(EdbOwnerPane op : owner_list) {
				op.show();
			}
			ownerPane.setEditable(true);
			ownerPane.show();
			setEnabled(false);
		}
		@Override boolean doChange() {
			if(!getEnabled()) return false;
			boolean changed = false;
			int i,size;
			// The chosen EID must resolve to a tuple in the EDB that is a person or a
			// personification. Otherwise the whole section is skipped and returns false, with no
			// tuple touched.
			owner = ownerPane.eid();
			EdbTuple tuple = edb.getTuple(owner);
			if(tuple == null) {
				return false;
			}
			if(!tuple.isPerson() && !tuple.isPersonification()) {
				return false;
			}
			size = ca_tuples.size();
			for(i=0;i<size;i++) {
				Object o = ca_tuples.getObject(i);
				if(o instanceof EdbTuple) {
					tuple = (EdbTuple)o;
					// Only tuples whose owner differs are rewritten. The loop reuses the tuple
					// variable, which no longer holds the owner's own record.
					if(!tuple.owner().equals(owner)) {
						changed = true;
						tuple.getBase().setOwner(owner);
					}
				}
			}
			return changed;
		}
		@Override public void editorOwnerObjectChanged(Object o) {
			ownerPane.show();
		}
	}
	/**
	 * Sets one permission level on every tuple. mode chooses read (RDL), write (WRL) or delete
	 * (DEL), and pnum counts how many tuples are at each level 0 to PNUM-1.
	 */
	private class EditPermission extends EditorPanel {
		EdbPermissionPane permPane;
		int perm;
		EdbPanel ppPanel;
		int mode;
		static final int RDL=0,WRL=1,DEL=2;
		static final int PNUM = 8;
		int [] pnum = new int[PNUM];
		EditPermission(String title,int mode) {
			super(title);
			this.mode = mode;
			int i,p,size=ca_tuples.size();
			boolean perm_is_unique = true;
			// perm becomes the shared level when every tuple agrees. With mixed levels it is reset
			// to 0 below, and with no tuples it stays -1.
			perm = -1;
			for(i=0;i<size;i++) {
				Object o = ca_tuples.getObject(i);
				if(o instanceof EdbTuple) {
					EdbTuple tuple = (EdbTuple)o;
					p = -1;
					switch(mode) {
					case RDL:
						p = tuple.getBase().getRead();
						break;
					case WRL:
						p = tuple.getBase().getWrite();
						break;
					case DEL:
						p = tuple.getBase().getDelete();
						break;
					}
					// Levels outside 0 to PNUM-1 are not counted in the histogram but still take
					// part in the uniqueness check. Example: read levels 1, 1, 3 give pnum[1]=2,
					// pnum[3]=1, mark the set as not unique, and start the pane at 0.
					if(RDL <= p && p < PNUM) {
						pnum[p]++;
					}
					if(p != -1) {
						if(perm != -1 && p != perm) perm_is_unique = false;
						perm = p;
					}
				}
				else {
					System.err.println("object is not tuple");
				}
			}
			int y = 0;
			if(!perm_is_unique) perm = 0;
			Component co;
			ppPanel = new EdbPanel();
			// Builds two rows with one column per level: the level's name above its count.
			for(p=0;p<PNUM;p++) {
				co = new EdbLabel("  "+EdbPermission.getString(p,false)+"  ",EdbGUI.MEDIUM_FONT);
				ppPanel.add(0,p,co,10);
				co = new EdbLabel(pnum[p]+"件",EdbGUI.MEDIUM_FONT);
				ppPanel.add(1,p,co,10);
			}
			panel.add(y++,0,3,ppPanel);
			permPane = new EdbPermissionPane(this,"",perm,false,"");
			co = new EdbLabel(size+"件の情報の「"+title+"」を全て");
			panel.add(y,0,co);
			addComponent(co);
			panel.add(y,1,permPane.getPanel());
			addComponent(permPane.getPanel());
			co = new EdbLabel("に変更する．");
			panel.add(y++,2,co);
			addComponent(co);
			permPane.show();
			setEnabled(false);
		}
		@Override boolean doChange() {
			if(!getEnabled()) return false;
			boolean changed = false;
			int i,size;
			perm = permPane.getPermission();
			// A level outside 0 to PNUM-1, such as -1 when nothing was chosen, rejects the section
			// before any tuple is touched.
			if(perm < 0 || PNUM <= perm) return false;
			size = ca_tuples.size();
			for(i=0;i<size;i++) {
				Object o = ca_tuples.getObject(i);
				if(o instanceof EdbTuple) {
					EdbTuple tuple = (EdbTuple)o;
					// Each tuple is compared and written only in the field that matches mode, so
					// the other two permissions are left as they were.
					switch(mode) {
					case RDL:
						if(perm != tuple.getBase().getRead()) {
							changed = true;
							tuple.getBase().setRead(perm);
						}
						break;
					case WRL:
						if(perm != tuple.getBase().getWrite()) {
							changed = true;
							tuple.getBase().setWrite(perm);
						}
						break;
					case DEL:
						if(perm != tuple.getBase().getDelete()) {
							changed = true;
							tuple.getBase().setDelete(perm);
						}
						break;
					}
				}
			}
			return changed;
		}
		@Override
		public void editorOwnerObjectChanged(Object o) {
			// Redraws the permission pane after it reports a change.
			permPane.show();
		}
	}
	/**
	 * Within one table, replaces every unmapped datum of a chosen column that refers to one EID
	 * (from) with a reference to another (to), or with no reference when to is left empty.
	 */
	private class EditColumnReference extends EditorPanel {
		EdbMaptoPane fromPane;
		EdbMaptoPane toPane;
		JComboBox<ColumnObject> comboBox;
		EdbLabel stateLabel;
		/**
		 * Combo entry that displays the column's full path. For a column c under b under a, it
		 * shows "[a].[b].[c]".
		 */
		class ColumnObject {
			EdbColumn ci;
			ColumnObject(EdbColumn ci) {
				this.ci = ci;
			}
			@Override public String toString() {
				String name = "["+ci.getName()+"]";
				EdbColumn cci;
				for(cci=ci.getParent();cci!=null;cci=cci.getParent()) {
					name = "["+cci.getName()+"]."+name;
				}
				return name;
			}
		}
		EditColumnReference(String title,EdbTable table) {
			super(title);
			int size = ca_tuples.size();
			int y = 0;
			Component co;
			comboBox = new JComboBox<>();
			List columns = table.getAllColumns();
			int i,csize=columns.size();
			for(i=0;i<csize;i++) {
				EdbColumn ci = (EdbColumn)columns.get(i);
				// Only live columns that have a map lookup can hold references, so only those are
				// offered.
				if(ci.isObsoleted() || !ci.hasMaplookup()) continue;
				comboBox.addItem(new ColumnObject(ci));
			}
			ColumnObject coSelected = (ColumnObject)comboBox.getSelectedItem();
			// With no suitable column the section stays empty and disabled, and fromPane and
			// toPane are never created.
			if(coSelected == null) {
				setEnabled(false);
				return;
			}
			EdbColumn ci = coSelected.ci;
			fromPane = new EdbMaptoPane(this,ci.maplookups(),ci.getXN(),"(変更前)",EdbEID.NULL,"");
			fromPane.setSubFont(EdbGUI.SMALL_FONT);
			toPane = new EdbMaptoPane(this,ci.maplookups(),ci.getXN(),"(変更後)",EdbEID.NULL,"");
			toPane.setSubFont(EdbGUI.SMALL_FONT);
			EdbPanel p;
			p = new EdbPanel();
			co = new EdbLabel(size+"件の情報の項目");
			p.add(y,0,co);
			addComponent(co);
			p.add(y,1,comboBox);
			addComponent(comboBox);
			co = new EdbLabel("について，");
			p.add(y,2,co);
			addComponent(co);
			panel.add(y++,0,4,p);
			panel.add(y,0,fromPane.getPanel());
			addComponent(fromPane.getPanel());
			co = new EdbLabel("への参照を");
			panel.add(y++,1,co);
			addComponent(co);
			panel.add(y,0,toPane.getPanel());
			addComponent(toPane.getPanel());
			co = new EdbLabel("への参照に変更する．");
			panel.add(y++,1,co);
			addComponent(co);
			stateLabel = new EdbLabel("",EdbGUI.MEDIUM_FONT);
			panel.add(y++,0,4,stateLabel);
			addComponent(stateLabel);
			// Both panes accept the null EID, which is how "no reference" is chosen for the
			// target.
			fromPane.setAcceptNullEID(true);
			toPane.setAcceptNullEID(true);
			fromPane.setEditable(true);
			toPane.setEditable(true);
			fromPane.show();
			toPane.show();
			setEnabled(false);
			comboBox.addActionListener(this);
			comboBox.setActionCommand(Act_ConfigureSettle);
		}
		@Override public void actionPerformed(ActionEvent ae) {
			String cmd = ae.getActionCommand();
			switch(cmd) {
			case Act_ConfigureSettle:
				// When the column changes, both panes are pointed at the new column's lookup and
				// XN. A current EID that the new column would not accept is cleared to NULL.
				ColumnObject co = (ColumnObject)comboBox.getSelectedItem();
				if(co == null) return;
				EdbColumn ci = co.ci;
				EdbEID eid;
				eid = fromPane.eid();
				fromPane.setMaplookup(ci.maplookups());
				fromPane.setXN(ci.getXN());
				if(!eid.isValid() || !fromPane.acceptableEID(eid)) {
					fromPane.setEID(EdbEID.NULL);
				}
				fromPane.show();
				eid = toPane.eid();
				toPane.setMaplookup(ci.maplookups());
				toPane.setXN(ci.getXN());
				if(!eid.isValid() || !toPane.acceptableEID(eid)) {
					toPane.setEID(EdbEID.NULL);
				}
				toPane.show();
				break;
			default:
				super.actionPerformed(ae);
				break;
			}
		}
		/**
		 * Working values are kept in fields so that the anonymous callback below can read them
		 * through getContext().
		 */
		EdbEID fromEID = EdbEID.NULL, toEID = EdbEID.NULL;
		int change_count;
		String xn;
		boolean doExec;
		@Override boolean doChange () {
			return doChange(true);
		}
		/**
		 * A single routine serves both the live preview (exec=false, which only counts) and the
		 * real change (exec=true). The input checks and the alert run only in the real change.
		 */
		boolean doChange(boolean exec) {
			if(!getEnabled()) return false;
			ColumnObject coSelected = (ColumnObject)comboBox.getSelectedItem();
			if(coSelected == null) {
				return false;
			}
			change_count = 0;
			doExec = exec;
			xn = coSelected.ci.getXN();
			fromEID = fromPane.eid();
			toEID = toPane.eid();
			// A real run needs a valid from EID that is different from the target. The target
			// itself may be NULL.
			if(doExec && (!fromEID.isValid() || fromEID.equals(toEID))) {
				EdbGUI.showAlert(getBrowser(),new MLText("変更前後の参照先を両方とも設定して下さい．","Configure both FROM/TO reference."));
				return false;
			}
			int i,size=ca_tuples.size();
			for(i=0;i<size;i++) {
				Object o = ca_tuples.getObject(i);
				if(o instanceof EdbTuple) {
					EdbTuple tuple = (EdbTuple)o;
					tuple.TCDCallback(new EdbTuple.TCDCallbackListener<EditColumnReference>(this) {
					    @Override public boolean callback(EdbDatum datum) {
							EditColumnReference me = getContext();
							// A datum is changed only if it is in the chosen column, refers to
							// fromEID and is not mapped. Each path returns true.
							if(!datum.equalsXN(me.xn)) return true;
							if(!datum.eid().equals(me.fromEID)) return true;
							if(datum.isMapped()) return true;
							// Sets the datum to the new EID and passes null for the other three
							// arguments of set.
							if(me.doExec) datum.set(toEID,null,null,null);
							me.change_count++;
							return true;
						}
					});
				}
			}
			return change_count > 0;
		}
		/**
		 * Every change in a pane reruns the dry pass. Example: a valid from EID matched in 4
		 * places with the target left empty gives a label saying those 4 references will be
		 * erased.
		 */
		@Override public void editorOwnerObjectChanged(Object o) {
			doChange(false);
			String text = "";
			if(fromEID.isValid()) {
				text = "→"+change_count+"箇所の(EID="+fromEID+")を";
				text += toEID.isValid() ? "(EID="+toEID+")に変更します．" : "消去します．";
			}
			stateLabel.setText(text);
			fromPane.show();
			toPane.show();
		}
	}
	/**
	 * Within one table, turns unmapped data of a chosen column that hold a given text, in either
	 * language, into references to one EID.
	 */
	private class EditColumnTextToReference extends EditorPanel {
		EdbTextPane fromPane;
		EdbMaptoPane toPane;
		JComboBox<ColumnObject> comboBox;
		EdbLabel stateLabel;
		String fromText;
		class ColumnObject {
			EdbColumn ci;
			ColumnObject(EdbColumn ci) {
				this.ci = ci;
			}
			@Override public String toString() {
				String name = "["+ci.getName()+"]";
				EdbColumn cci;
				for(cci=ci.getParent();cci!=null;cci=cci.getParent()) {
					name = "["+cci.getName()+"]."+name;
				}
				return name;
			}
		}
		EditColumnTextToReference(String title,EdbTable table) {
			super(title);
			int size = ca_tuples.size();
			int y = 0;
			Component co;
			comboBox = new JComboBox<>();
			List columns = table.getAllColumns();
			int i,csize=columns.size();
			for(i=0;i<csize;i++) {
				EdbColumn ci = (EdbColumn)columns.get(i);
				// Columns whose type is named "EID" are left out as well as those without a
				// lookup, so only columns that can also hold text are offered.
				if(ci.isObsoleted() || !ci.hasMaplookup() || ci.getType().getName().equals("EID")) continue;
				comboBox.addItem(new ColumnObject(ci));
			}
			ColumnObject coSelected = (ColumnObject)comboBox.getSelectedItem();
			if(coSelected == null) {
				setEnabled(false);
				return;
			}
			EdbColumn ci = coSelected.ci;
			fromPane = new EdbTextPane(this,new MLText(" (変更前:テキスト) "," (from:Text) "),"");
			fromPane.setSubFont(EdbGUI.SMALL_FONT);
			toPane = new EdbMaptoPane(this,ci.maplookups(),ci.getXN(),"(変更後:参照)",EdbEID.NULL,"");
			toPane.setSubFont(EdbGUI.SMALL_FONT);
			EdbPanel p;
			p = new EdbPanel();
			co = new EdbLabel(size+"件の情報の項目");
			p.add(y,0,co);
			addComponent(co);
			p.add(y,1,comboBox);
			addComponent(comboBox);
			co = new EdbLabel("について，");
			p.add(y,2,co);
			addComponent(co);
			panel.add(y++,0,4,p);
			panel.add(y,0,fromPane.getPanel());
			addComponent(fromPane.getPanel());
			co = new EdbLabel("の記述箇所(英文,和文)を");
			panel.add(y++,1,co);
			addComponent(co);
			panel.add(y,0,toPane.getPanel());
			addComponent(toPane.getPanel());
			co = new EdbLabel("への参照に変更する．");
			panel.add(y++,1,co);
			addComponent(co);
			stateLabel = new EdbLabel("",EdbGUI.MEDIUM_FONT);
			panel.add(y++,0,4,stateLabel);
			addComponent(stateLabel);
			toPane.setAcceptNullEID(true);
			fromPane.setEditable(true);
			toPane.setEditable(true);
			fromPane.show();
			toPane.show();
			setEnabled(false);
			comboBox.addActionListener(this);
			comboBox.setActionCommand(Act_ConfigureSettle);
			panel.addMouseListener(this);
		}
		@Override public void actionPerformed(ActionEvent ae) {
			String cmd = ae.getActionCommand();
			switch(cmd) {
			case Act_ConfigureSettle:
				ColumnObject co = (ColumnObject)comboBox.getSelectedItem();
				// Only the target pane depends on the column; the source text pane is left as it
				// is.
				if(co == null) return;
				EdbColumn ci = co.ci;
				EdbEID eid;
				eid = toPane.eid();
				toPane.setMaplookup(ci.maplookups());
				toPane.setXN(ci.getXN());
				if(!eid.isValid() || !toPane.acceptableEID(eid)) {
					toPane.setEID(EdbEID.NULL);
				}
				toPane.show();
				break;
			default:
				super.actionPerformed(ae);
				break;
			}
		}
		EdbEID toEID = EdbEID.NULL;
		int change_count;
		String xn;
		boolean doExec;
		@Override boolean doChange() {
			return doChange(true);
		}
		boolean doChange(boolean exec) {
			if(!getEnabled()) return false;
			ColumnObject coSelected = (ColumnObject)comboBox.getSelectedItem();
			if(coSelected == null) {
				return false;
			}
			change_count = 0;
			doExec = exec;
			xn = coSelected.ci.getXN();
			String t;
			// The source text is run through the EDB's text conversion and collapsed to one line.
			// The normalized form is written back to the pane, so the preview and the real run
			// both match against the text the user now sees.
			fromText = fromPane.getText();
			t = TextUtility.textToOneLine(edb.textConversion(fromText));
			if(!fromText.equals(t)) {
				fromPane.setText(t,false);
				fromText = t;
			}
			toEID = toPane.eid();
			// A real run needs both a valid source text and a valid target EID. Each missing value
			// gets its own alert.
			if(doExec && !TextUtility.textIsValid(fromText)) {
				EdbGUI.showAlert(getBrowser(),new MLText("変更前のテキストを設定して下さい．","Configure FROM text."));
				return false;
			}
			if(doExec && !toEID.isValid()) {
				EdbGUI.showAlert(getBrowser(),new MLText("変更後の参照先を設定して下さい．","Configure TO reference."));
				return false;
			}
			int i,size=ca_tuples.size();
			for(i=0;i<size;i++) {
				Object o = ca_tuples.getObject(i);
				if(o instanceof EdbTuple) {
					EdbTuple tuple = (EdbTuple)o;
					tuple.TCDCallback(new EdbTuple.TCDCallbackListener<EditColumnTextToReference>(this) {
					    @Override public boolean callback(EdbDatum datum) {
							EditColumnTextToReference me = getContext();
							if(!datum.equalsXN(me.xn)) return true;
							// Skips data that already hold a valid EID, then matches the source
							// text against the datum's usable English or Japanese text, ignoring
							// case. Mapped data are left alone.
							if(datum.eidIsValid()) return true;
							if(!me.fromText.equalsIgnoreCase(datum.getUsableEnglish()) && !me.fromText.equalsIgnoreCase(datum.getUsableJapanese())) return true;
							if(datum.isMapped()) return true;
							if(me.doExec) datum.set(toEID,null,null,null);
							me.change_count++;
							return true;
						}
					});
				}
			}
			return change_count > 0;
		}
		@Override public void editorOwnerObjectChanged(Object o) {
			doChange(false);
			String text = "";
			// The preview label appears only once both a text and a target EID are set. Until then
			// it is cleared.
			if(TextUtility.textIsValid(fromText) && toEID.isValid()) {
				text = "→"+change_count+"箇所の(「"+fromText+"」)を";
				text += "(EID="+toEID+")に変更します．";
			}
			stateLabel.setText(text);
			fromPane.show();
			toPane.show();
		}
	}
	/**
	 * Within one table, gives every tuple whose chosen column has no datum a single reference to
	 * one EID.
	 */
	private class EditColumnBlankToReference extends EditorPanel {
		EdbMaptoPane toPane;
		JComboBox<ColumnObject> comboBox;
		EdbLabel stateLabel;
		class ColumnObject {
			EdbColumn ci;
			ColumnObject(EdbColumn ci) {
				this.ci = ci;
			}
			@Override public String toString() {
				String name = "["+ci.getName()+"]";
				EdbColumn cci;
				for(cci=ci.getParent();cci!=null;cci=cci.getParent()) {
					name = "["+cci.getName()+"]."+name;
				}
				return name;
			}
		}
		EditColumnBlankToReference(String title,EdbTable table) {
			super(title);
			int size = ca_tuples.size();
			int y = 0;
			Component co;
			comboBox = new JComboBox<>();
			// Columns are taken by iterating the table itself, unlike the sections above, which
			// call getAllColumns.
			for(EdbColumn ci : table) {
				if(ci.isObsoleted() || !ci.hasMaplookup()) continue;
				comboBox.addItem(new ColumnObject(ci));
			}
			ColumnObject coSelected = (ColumnObject)comboBox.getSelectedItem();
			if(coSelected == null) {
				setEnabled(false);
				return;
			}
			EdbColumn ci = coSelected.ci;
			toPane = new EdbMaptoPane(this,ci.maplookups(),ci.getXN(),"(参照)",EdbEID.NULL,"");
			toPane.setSubFont(EdbGUI.SMALL_FONT);
			EdbPanel p;
			p = new EdbPanel();
			co = new EdbLabel(size+"件の情報の項目");
			p.add(y,0,co);
			addComponent(co);
			p.add(y,1,comboBox);
			addComponent(comboBox);
			co = new EdbLabel("について，");
			p.add(y,2,co);
			addComponent(co);
			panel.add(y++,0,4,p);
			co = new EdbLabel("空の項目に");
			panel.add(y,0,co);
			addComponent(co);
			panel.add(y,1,toPane.getPanel());
			addComponent(toPane.getPanel());
			co = new EdbLabel("への参照に変更する．");
			panel.add(y++,2,co);
			addComponent(co);
			stateLabel = new EdbLabel("",EdbGUI.MEDIUM_FONT);
			panel.add(y++,0,4,stateLabel);
			addComponent(stateLabel);
			toPane.setAcceptNullEID(true);
			toPane.setEditable(true);
			toPane.show();
			setEnabled(false);
			comboBox.addActionListener(this);
			comboBox.setActionCommand(Act_ConfigureSettle);
			panel.addMouseListener(this);
		}
		@Override public void actionPerformed(ActionEvent ae) {
			String cmd = ae.getActionCommand();
			switch(cmd) {
			case Act_ConfigureSettle:
				ColumnObject co = (ColumnObject)comboBox.getSelectedItem();
				if(co == null) return;
				EdbColumn ci = co.ci;
				EdbEID eid;
				eid = toPane.eid();
				toPane.setMaplookup(ci.maplookups());
				toPane.setXN(ci.getXN());
				if(!eid.isValid() || !toPane.acceptableEID(eid)) {
					toPane.setEID(EdbEID.NULL);
				}
				toPane.show();
				break;
			default:
				super.actionPerformed(ae);
				break;
			}
		}
		EdbEID toEID = EdbEID.NULL;
		int change_count;
		@Override boolean doChange() {
			return doChange(true);
		}
		/**
		 * Counts tuples where the column's entry is missing or has no datum; at most one is
		 * counted per tuple. In a real run a missing entry is created for the selected column,
		 * given one datum with toEID, and appended to the tuple.
		 */
		boolean doChange(boolean exec) {
			if(!getEnabled()) return false;
			ColumnObject coSelected = (ColumnObject)comboBox.getSelectedItem();
			if(coSelected == null) {
				return false;
			}
			change_count = 0;
			String xn = coSelected.ci.getXN();
			toEID = toPane.eid();
			// Only the real run insists on a target. The preview runs with whatever the pane
			// holds.
			if(exec && !toEID.isValid()) {
				EdbGUI.showAlert(getBrowser(),new MLText("変更後の参照先を設定して下さい．","Configure TO reference."));
				return false;
			}
			int i,size=ca_tuples.size();
			for(i=0;i<size;i++) {
				Object o = ca_tuples.getObject(i);
				if(o instanceof EdbTuple) {
					EdbTuple tuple = (EdbTuple)o;
					EdbTC tc = tuple.seek(xn);
					if(tc==null || !tc.hasDatum()) {
						if(exec) {
							if(tc==null) {
								tc = new EdbTC(tuple,coSelected.ci);
							}
							tc.add(new EdbDatum(tc,toEID));
							tuple.append(tc);
						}
						change_count++;
					}
				}
			}
			return change_count > 0;
		}
		@Override public void editorOwnerObjectChanged(Object o) {
			doChange(false);
			String text = "";
			// The preview text is shown only when a target is set, even though the dry pass has
			// already counted the blanks.
			if(toEID.isValid()) {
				text = "→"+change_count+"箇所を";
				text += "(EID="+toEID+")に設定します．";
			}
			stateLabel.setText(text);
			toPane.show();
		}
	}
	/**
	 * For one chosen column, shows how many unmapped data sit at each read level and sets one read
	 * level on all of them.
	 */
	private class EditColumnPermission extends EditorPanel {
		EdbPermissionPane permPane;
		EdbPanel ppPanel;
		int perm;
		JComboBox<ColumnObject> comboBox;
		EdbLabel stateLabel;
		static final int PNUM = 8;
		int [] pnum = new int[PNUM];
		EdbLabel [] plabel = new EdbLabel[PNUM];
		class ColumnObject {
			EdbColumn ci;
			ColumnObject(EdbColumn ci) {
				this.ci = ci;
			}
			@Override public String toString() {
				String name = "["+ci.getName()+"]";
				EdbColumn cci;
				for(cci=ci.getParent();cci!=null;cci=cci.getParent()) {
					name = "["+cci.getName()+"]."+name;
				}
				return name;
			}
		}
		EditColumnPermission(String title,EdbTable table) {
			super(title);
			int size = ca_tuples.size();
			int y = 0;
			Component co;
			comboBox = new JComboBox<>();
			List columns = table.getAllColumns();
			int i,csize=columns.size();
			for(i=0;i<csize;i++) {
				EdbColumn ci = (EdbColumn)columns.get(i);
				if(ci.isObsoleted()) continue;
				comboBox.addItem(new ColumnObject(ci));
			}
			ColumnObject coSelected = (ColumnObject)comboBox.getSelectedItem();
			if(coSelected == null) {
				setEnabled(false);
				return;
			}
			EdbColumn ci = coSelected.ci;
			ppPanel = new EdbPanel();
			for(int p=0;p<PNUM;p++) {
				co = new EdbLabel("  "+EdbPermission.getString(p,false)+"  ",EdbGUI.MEDIUM_FONT);
				ppPanel.add(0,p,co,10);
				co = plabel[p] = new EdbLabel(pnum[p]+"件",EdbGUI.MEDIUM_FONT);
				ppPanel.add(1,p,co,10);
			}
			// perm still holds its default of 0 here, so the pane starts at level 0.
			permPane = new EdbPermissionPane(this,"",perm,false,"");
			EdbPanel p;
			p = new EdbPanel();
			co = new EdbLabel(size+"件の情報の項目");
			p.add(y,0,co);
			addComponent(co);
			p.add(y,1,comboBox);
			addComponent(comboBox);
			co = new EdbLabel("について，");
			p.add(y,2,co);
			addComponent(co);
			panel.add(y++,0,4,p);
			panel.add(y++,0,4,ppPanel);
			co = new EdbLabel("の「公開範囲」を全て");
			panel.add(y,0,co);
			addComponent(co);
			panel.add(y,1,permPane.getPanel());
			addComponent(permPane.getPanel());
			co = new EdbLabel("に変更する．");
			panel.add(y++,2,co);
			addComponent(co);
			stateLabel = new EdbLabel("",EdbGUI.MEDIUM_FONT);
			panel.add(y++,0,4,stateLabel);
			addComponent(stateLabel);
			permPane.show();
			setEnabled(false);
			comboBox.addActionListener(this);
			comboBox.setActionCommand(Act_ConfigureSettle);
			// Fills the counts for the initially selected column. Until this runs, the labels
			// built above all show 0.
			showPPPanel();
		}
		@Override public void actionPerformed(ActionEvent ae) {
			String cmd = ae.getActionCommand();
			switch(cmd) {
			case Act_ConfigureSettle:
				ColumnObject co = (ColumnObject)comboBox.getSelectedItem();
				if(co == null) return;
				EdbColumn ci = co.ci;
				showPPPanel();
				permPane.show();
				break;
			default:
				super.actionPerformed(ae);
				break;
			}
		}
		// counts the read permissions of the selected column's data
		void showPPPanel() {
			ColumnObject coSelected = (ColumnObject)comboBox.getSelectedItem();
			if(coSelected == null) {
				return;
			}
			// xn is stored in a field so that the callback reads the chosen column through
			// getContext().
			xn = coSelected.ci.getXN();
			// The histogram is cleared first because it is rebuilt each time the column changes.
			for(int p=0;p<pnum.length;p++) {
				pnum[p] = 0;
			}
			int i,size=ca_tuples.size();
			for(i=0;i<size;i++) {
				Object o = ca_tuples.getObject(i);
				if(o instanceof EdbTuple) {
					EdbTuple tuple = (EdbTuple)o;
					tuple.TCDCallback(new EdbTuple.TCDCallbackListener<EditColumnPermission>(this) {
					    @Override public boolean callback(EdbDatum datum) {
							EditColumnPermission me = getContext();
							if(!datum.equalsXN(me.xn)) return true;
							if(datum.isMapped()) return true;
							int p = datum.getRead();
							if(0 <= p && p < PNUM) {
								pnum[p]++;
							}
							return true;
						}
					});
				}
			}
			for(int p=0;p<PNUM;p++) {
				plabel[p].setText(pnum[p]+"件");
			}
		}
		int change_count;
		String xn;
		boolean doExec;
		@Override boolean doChange() {
			return doChange(true);
		}
		boolean doChange(boolean exec) {
			if(!getEnabled()) return false;
			perm = permPane.getPermission();
			// Rejects an unset or out-of-range level before anything is counted.
			if(perm < 0 || PNUM <= perm) return false;
			ColumnObject coSelected = (ColumnObject)comboBox.getSelectedItem();
			if(coSelected == null) {
				return false;
			}
			change_count = 0;
			doExec = exec;
			xn = coSelected.ci.getXN();
			int i,size=ca_tuples.size();
			for(i=0;i<size;i++) {
				Object o = ca_tuples.getObject(i);
				if(o instanceof EdbTuple) {
					EdbTuple tuple = (EdbTuple)o;
					tuple.TCDCallback(new EdbTuple.TCDCallbackListener<EditColumnPermission>(this) {
					    @Override public boolean callback(EdbDatum datum) {
							EditColumnPermission me = getContext();
							if(!datum.equalsXN(me.xn)) return true;
							if(datum.isMapped()) return true;
							// Data already at the target level are skipped, so change_count covers
							// only real changes.
							if(datum.getRead() == perm) return true;
							if(doExec) datum.setRead(perm);
							me.change_count++;
							return true;
						}
					});
				}
			}
			return change_count > 0;
		}
		@Override public void editorOwnerObjectChanged(Object o) {
			doChange(false);
			String text = "";
			// Unlike the reference sections, the label is set even when the count is zero.
			text = "→"+change_count+"箇所を変更します．";
			stateLabel.setText(text);
			permPane.show();
		}
	}
	/**
	 * For one chosen column that may be marked "nothing", marks that state on every tuple that has
	 * neither data nor the mark yet.
	 */
	private class EditColumnAssertNothing extends EditorPanel {
		JComboBox<ColumnObject> comboBox;
		EdbLabel stateLabel;
		int an_num=0;
		EdbLabel numlabel = new EdbLabel();
		class ColumnObject {
			EdbColumn ci;
			ColumnObject(EdbColumn ci) {
				this.ci = ci;
			}
			@Override public String toString() {
				String name = "["+ci.getName()+"]";
				EdbColumn cci;
				for(cci=ci.getParent();cci!=null;cci=cci.getParent()) {
					name = "["+cci.getName()+"]."+name;
				}
				return name;
			}
		}
		EditColumnAssertNothing(String title,EdbTable table) {
			super(title);
			int size = ca_tuples.size();
			int y = 0;
			Component co;
			comboBox = new JComboBox<>();
			for(EdbColumn ci : table) {
				// Only live columns that allow a "nothing" state are offered. The constructor uses
				// the combo's item count to decide whether to show this section at all.
				if(ci.isObsoleted() || !ci.canbeNothing()) continue;
				comboBox.addItem(new ColumnObject(ci));
			}
			ColumnObject coSelected = (ColumnObject)comboBox.getSelectedItem();
			if(coSelected == null) {
				setEnabled(false);
				return;
			}
			EdbColumn ci = coSelected.ci;
			EdbPanel p;
			p = new EdbPanel();
			co = new EdbLabel(size+"件の情報の項目");
			p.add(0,0,co);
			addComponent(co);
			p.add(0,1,comboBox);
			addComponent(comboBox);
			co = new EdbLabel("について，");
			p.add(0,2,co);
			addComponent(co);
			panel.add(y++,0,p);
			p = new EdbPanel();
			co = new EdbLabel("登録の無いもの: ");
			p.add(0,0,co);
			addComponent(co);
			p.add(0,1,numlabel);
			addComponent(numlabel);
			co = new EdbLabel("件に「該当無し」を設定する．");
			p.add(0,2,co);
			addComponent(co);
			panel.add(y++,0,p);
			stateLabel = new EdbLabel("",EdbGUI.MEDIUM_FONT);
			panel.add(y++,0,stateLabel);
			addComponent(stateLabel);
			setEnabled(false);
			comboBox.addActionListener(this);
			comboBox.setActionCommand(Act_ConfigureSettle);
			showANPanel();
		}
		@Override public void actionPerformed(ActionEvent ae) {
			String cmd = ae.getActionCommand();
			switch(cmd) {
			case Act_ConfigureSettle:
				ColumnObject co = (ColumnObject)comboBox.getSelectedItem();
				if(co == null) return;
				EdbColumn ci = co.ci;
				showANPanel();
				// No sub-pane calls back in this section, so the preview is refreshed here by hand
				// after recounting.
				editorOwnerObjectChanged(this);
				break;
			default:
				super.actionPerformed(ae);
				break;
			}
		}
		// counts the entries of the selected column that are neither registered nor marked as nothing
		void showANPanel() {
			ColumnObject coSelected = (ColumnObject)comboBox.getSelectedItem();
			if(coSelected == null) {
				return;
			}
			xn = coSelected.ci.getXN();
			int i,size=ca_tuples.size();
			an_num = 0;
			for(i=0;i<size;i++) {
				Object o = ca_tuples.getObject(i);
				if(o instanceof EdbTuple) {
					EdbTuple tuple = (EdbTuple)o;
					EdbTC tc = tuple.seek(xn);
					if(tc==null || (!tc.hasDatum() && !tc.getNothing())) an_num++;
				}
			}
			numlabel.setText(""+an_num);
		}
		int change_count;
		String xn;
		boolean doExec;
		@Override boolean doChange() {
			return doChange(true);
		}
		boolean doChange(boolean exec) {
			if(!getEnabled()) return false;
			ColumnObject coSelected = (ColumnObject)comboBox.getSelectedItem();
			if(coSelected == null) {
				return false;
			}
			change_count = 0;
			doExec = exec;
			xn = coSelected.ci.getXN();
			int i,size=ca_tuples.size();
			for(i=0;i<size;i++) {
				Object o = ca_tuples.getObject(i);
				if(o instanceof EdbTuple) {
					EdbTuple tuple = (EdbTuple)o;
					EdbTC tc = tuple.seek(xn);
					// The same test as showANPanel, so the dry run counts exactly the number shown
					// there. In a real run a missing entry is created, flagged as nothing and
					// appended to the tuple.
					if(tc==null || (!tc.hasDatum() && !tc.getNothing())) {
						if(doExec) {
							if(tc==null) {
								tc = new EdbTC(tuple,coSelected.ci);
							}
							tc.setNothing(true);
							tuple.append(tc);
						}
						change_count++;
					}
				}
			}
			return change_count > 0;
		}
		@Override public void editorOwnerObjectChanged(Object o) {
			doChange(false);
			String text = "";
			text = "→"+change_count+"箇所を変更します．";
			stateLabel.setText(text);
		}
	}
	private List<EditorPanel> editorPanels = new ArrayList<>();
	/**
	 * True when every entry is a tuple and all share one XN. An empty catalogue also returns true.
	 * Example: XNs a, a, b give false at the third entry, and any entry that is not a tuple gives
	 * false at once.
	 */
	public boolean catalogueTableIsUnity(EdbCatalogue ca) {
		String xn = null,xnn;
		int size = ca.size();
		for(int i=0;i<size;i++) {
			Object obj = ca.getObject(i);
			if(!(obj instanceof EdbTuple))	return false;
			xnn = ((EdbTuple)obj).getXN();
			if(xn == null)	xn = xnn;
			else if(!xn.equals(xnn))	return false;
		}
		return true;
	}
	/**
	 * Each section goes in its own row: its checkbox in column 0, and its titled panel in column 1
	 * with weight 1.0 so it takes the spare width.
	 */
	private EdbCatalogueEditor(EdbCatalogueBrowser browser,EdbCatalogue ca) {
		super(browser,"カタログエディタ ("+ca.size()+"件)");
		this.browser = browser;
		this.edb = browser.edb;
		this.ca_tuples = ca;
		panel = new EdbPanel();
		int y = 0;
		EditorPanel ep;
		panel.add(y,0,(ep=new EditAvail()).cb);
		editorPanels.add(ep);
		panel.add(y++,1,1.0,ep.panel);
		panel.add(y,0,(ep=new EditChrono()).cb);
		editorPanels.add(ep);
		panel.add(y++,1,1.0,ep.panel);
		panel.add(y,0,(ep=new EditOwner()).cb);
		editorPanels.add(ep);
		panel.add(y++,1,1.0,ep.panel);
		panel.add(y,0,(ep=new EditPermission("読み権限",EditPermission.RDL)).cb);
		editorPanels.add(ep);
		panel.add(y++,1,1.0,ep.panel);
		panel.add(y,0,(ep=new EditPermission("書き権限",EditPermission.WRL)).cb);
		editorPanels.add(ep);
		panel.add(y++,1,1.0,ep.panel);
		panel.add(y,0,(ep=new EditPermission("削除権限",EditPermission.DEL)).cb);
		editorPanels.add(ep);
		panel.add(y++,1,1.0,ep.panel);
		// Column sections need one table schema. That table is read from the first tuple, which
		// the unity check makes valid for all.
		if(ca != null && ca.size()>0 && catalogueTableIsUnity(ca)) {
			EdbTable table = ((EdbTuple)ca.getObject(0)).getTable();
			panel.add(y,0,(ep=new EditColumnReference("参照先の変更",table)).cb);
			editorPanels.add(ep);
			panel.add(y++,1,1.0,ep.panel);
			panel.add(y,0,(ep=new EditColumnTextToReference("テキストから参照への変更",table)).cb);
			editorPanels.add(ep);
			panel.add(y++,1,1.0,ep.panel);
			panel.add(y,0,(ep=new EditColumnBlankToReference("空項目に参照を設定",table)).cb);
			editorPanels.add(ep);
			panel.add(y++,1,1.0,ep.panel);
			panel.add(y,0,(ep=new EditColumnPermission("公開範囲の変更",table)).cb);
			editorPanels.add(ep);
			panel.add(y++,1,1.0,ep.panel);
			// This panel joins editorPanels even when it is not laid out. With no column its box
			// stays unticked, so execute_change passes over it.
			ep = new EditColumnAssertNothing("「該当無し」の設定",table);
			editorPanels.add(ep);
			if(((EditColumnAssertNothing)ep).comboBox.getItemCount() > 0) {
				panel.add(y,0,ep.cb);
				panel.add(y++,1,1.0,ep.panel);
			}
		}
		// Padding after the last row keeps the sections packed at the top of the scroll view.
		panel.addPadding(y++,1);
		panelSP = new EdbScrollPane(panel);
		panelSP.setOpaque(false);
		panelSP.getViewport().setOpaque(false);
		descPane = new JPanel();
		descPane.add(new EdbLabel("変更する項目の左のボックスをチェックして下さい．"));
		buttonPane = new JPanel();
		// The button action strings must match the cases in actionPerformed below.
		buttonPane.add(cancelButton = new EdbButton(EdbGUI.mlt_Cancel,this,"jp.ac.ixteria.edb.gui.EdbGUI.Cancel"));
		buttonPane.add(changeButton = new EdbButton(EdbGUI.mlt_Change,this,"jp.ac.ixteria.edb.gui.EdbGUI.Change"));
		mainPanel = new JPanel(new BorderLayout());
		mainPanel.add(descPane,BorderLayout.NORTH);
		mainPanel.add(panelSP,BorderLayout.CENTER);
		mainPanel.add(buttonPane,BorderLayout.SOUTH);
		getContentPane().add(mainPanel);
		Rectangle r = browser.getBounds();
		// Centres the dialog on the browser. Example: a browser at (100,100) that is 800×600 gives
		// x = 100+400-256 = 244 and y = 100+300-256 = 144.
		setBounds(r.x+r.width/2-WIDTH/2,r.y+r.height/2-HEIGHT/2,WIDTH,HEIGHT);
		setBackground(Color.WHITE);
		setVisible(true);
		// The browser is blocked once the dialog is shown. Change, Cancel and window close all
		// lead to unblock.
		browser.block();
	}
	@Override public void actionPerformed(ActionEvent ae) {
		String cmd = ae.getActionCommand();
		switch(cmd) {
		case "jp.ac.ixteria.edb.gui.EdbGUI.Change":
			execute_change();
			break;
		case "jp.ac.ixteria.edb.gui.EdbGUI.Cancel":
			canceled();
			break;
		default:
			EdbGUI.defaultActionPerformed(ae);
			break;
		}
	}
	/**
	 * Applies every ticked section, then syncs the results into the browser's catalogue pane and
	 * reports how many tuples ended up different.
	 */
	private void execute_change() {
		boolean st = false;
		int i,size=ca_tuples.size();
		EdbTuple myTuple;
		EdbEID eid;
		Object o;
		// Each entry is first stored as a duplicate under the same EID. The sections then edit
		// these copies, and the pane's tuples stay as they were for the comparison below.
		for(i=0;i<size;i++) {
			eid = ca_tuples.eid(i);
			o = ca_tuples.getObject(i);
			if(o instanceof EdbTuple) {
				ca_tuples.add(eid,((EdbTuple)o).duplicate());
			}
		}
		for(EditorPanel ep : editorPanels) {
			if(!ep.getEnabled()) continue;
			// Sections run in the order they were created, and st records whether at least one of
			// them reported a change.
			if(ep.doChange()) st = true;
		}
		// When no section changed anything, nothing is pushed and no notice is shown; the dialog
		// simply closes.
		if(st) {
			int count = 0;
			EdbCataloguePane tvp = browser.getCataloguePane();
			for(i=0;i<size;i++) {
				eid = ca_tuples.eid(i);
				o = ca_tuples.getObject(i);
				if(o instanceof EdbTuple) {
					myTuple = (EdbTuple)o;
					o = tvp.lookupObject(eid);
					if(o instanceof EdbTuple) {
						// A tuple already in the pane is replaced and counted only if the edited
						// copy is no longer equivalent to it.
						if(!((EdbTuple)o).equivalents(myTuple)) {
							tvp.replaceTuple(eid,eid,myTuple);
							count++;
						}
					}
					else {
						// If the pane has no tuple under this EID, a valid EID is still replaced.
						// It is counted only when the EDB has no tuple there or its tuple differs
						// from the copy.
						if(eid.isValid()) {
							EdbTuple t = edb.getTuple(eid);
							if(t == null || !t.equivalents(myTuple)) {
								count++;
							}
							tvp.replaceTuple(eid,eid,myTuple);
						}
					}
				}
			}
			tvp.getPane().repaint();
			EdbGUI.showNotice(this,new MLText(
				size+"件の情報中，"+count+"件の情報を変更しました．"
				,
				"(for "+size+" information) "+count+" information were registered."
			));
		}
		browser.unblock();
		dispose();
	}
	private void canceled() {
		browser.unblock();
		dispose();
	}
	/**
	 * Closing the window by other means also unblocks the browser, both while closing and once
	 * closed.
	 */
	@Override public void processWindowEvent(WindowEvent ev) {
		switch(ev.getID()) {
		case WindowEvent.WINDOW_OPENED: break;
		case WindowEvent.WINDOW_CLOSED: browser.unblock();  break;
		case WindowEvent.WINDOW_CLOSING: browser.unblock();  break;
		}
		super.processWindowEvent(ev);
	}
	/**
	 * Creating the editor shows it and blocks the browser, so callers need nothing more. The
	 * result is always true.
	 */
	static boolean startEdit(EdbCatalogueBrowser browser,EdbCatalogue ca) {
		new EdbCatalogueEditor(browser,ca);
		return true;
	}
}
