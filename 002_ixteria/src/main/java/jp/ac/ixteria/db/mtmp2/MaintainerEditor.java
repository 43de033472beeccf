/*
 * Edits, in a Swing window, a dictionary that maps each maintainer name to a list of person
 * references, and saves it through the manager's storage. openEditor loads the Maintainer record,
 * and the constructor lays out one MaintainerPanel per sorted key plus a trailing blank block.
 * Change callbacks append a new blank person slot or name block whenever every existing one is
 * filled. makeDict rebuilds the dictionary from the panels, and isModified compares it with the
 * last saved snapshot. askUpdate is reached from the menu, from window closing and from
 * edbWindowClose, and stores the dictionary after the user confirms.
 */
package jp.ac.ixteria.db.mtmp2;

import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.WindowEvent;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JMenuBar;
import javax.swing.JSeparator;
import javax.swing.WindowConstants;

import jp.ac.ixteria.db.common.MLText;
import jp.ac.ixteria.db.common.TextUtility;
import jp.ac.ixteria.db.utlf.UTLFException;
import jp.ac.ixteria.db.utlf.content.UArray;
import jp.ac.ixteria.db.utlf.content.UDict;
import jp.ac.ixteria.db.utlf.content.UReference;
import jp.ac.ixteria.edb.EdbEID;
import jp.ac.ixteria.edb.EdbMaplookup;
import jp.ac.ixteria.edb.gui.EdbBrowser;
import jp.ac.ixteria.edb.gui.EdbEditor;
import jp.ac.ixteria.edb.gui.EdbEditorObject;
import jp.ac.ixteria.edb.gui.EdbEditorOwner;
import jp.ac.ixteria.edb.gui.EdbEditorUnit;
import jp.ac.ixteria.edb.gui.EdbGUI;
import jp.ac.ixteria.edb.gui.EdbMaptoPane;
import jp.ac.ixteria.edb.gui.EdbMenu;
import jp.ac.ixteria.edb.gui.EdbPanel;
import jp.ac.ixteria.edb.gui.EdbScrollPane;
import jp.ac.ixteria.edb.gui.EdbTextPane;

// 担当者エディタ
public final class MaintainerEditor extends MTMPBrowser
	implements ActionListener, MouseListener,
			EdbEditorOwner, EdbEditor,
			EdbMenu.EditMenuListener
{
	/**
	 * Base window size in pixels; the constructor scales it with the slight magnification.
	 */
	private static final int WIDTH = 768, HEIGHT = 736;
	// フォント
	public Font TEXT_FONT = new Font("sansSerif", Font.PLAIN, EdbGUI.applyMagnification(12));
	/**
	 * Font passed to setSubFont of every person pane; it uses the slight magnification rather than
	 * the full one used for TEXT_FONT.
	 */
	public Font SUBTEXT_FONT = new Font("sansSerif", Font.PLAIN, EdbGUI.applySlightMagnification(10));
	private JMenuBar mainMenuBar;
	protected EdbMenu fileMenu;
	/**
	 * Kept so setEditorTitle can enable saving only while there are unsaved changes.
	 */
	protected EdbMenu.Item updateMenuItem;
	/**
	 * Ignores the all flag and refreshes only the title, background and save item; through
	 * setEditorTitle this also recomputes the modified state after editorInnovate.
	 */
	@Override
	public void browserRedraw(boolean all) {
		setEditorTitle();
	}
	@SuppressWarnings("unused")
	private List<MPane> categoryItems = new ArrayList<MPane>();
	@SuppressWarnings("unused")
	void setFixed(boolean fix) {
	}
	private EdbPanel mainPanel1 = new EdbPanel();
	private MTMPEditor manager;
	public MTMPEditor getMTMP2Editor() {
		return manager;
	}
	private Maintainer maintainer;
	EdbMenu.EditMenu editMenu;
	//タイトル文字列編集
	private void setEditorTitle() {
		// Title, background colour and save-item state all follow isModified, so this must not run
		// before makeComponent has set mainPanel.
		String title = manager.getStorage().getNameOfMTMP() + " 担当者エディタ";
		// 変更表示
		if (isModified()) {
			title += " (Modified)";
			mainPanel.setBackground(EdbGUI.MODIFIED_COLOR);
		} else {
			mainPanel.setBackground(EdbGUI.EDITTING_COLOR);
		}
		if (updateMenuItem != null) updateMenuItem.setEnabled(isModified());
		setTitle(title);
	}
	/**
	 * Both file items send command strings that actionPerformed switches on, and the edit menu
	 * takes this editor as its listener.
	 */
	public void makeMenuBar() {
		mainMenuBar = new JMenuBar();
		mainMenuBar.setFont(EdbGUI.MENU_FONT);
		fileMenu = new EdbMenu(new MLText("担当者エディタ","Maintainer Editor"), EdbGUI.MENUBAR_FONT);
		fileMenu.add(new EdbMenu.Item(EdbGUI.mlt_Close, EdbMenu.getShortcutKeyStroke('W'), this,
				"jp.ac.ixteria.edb.gui.EdbGUI.Close", true));
		fileMenu.add(updateMenuItem = new EdbMenu.Item(new MLText("サーバに保存","Save on Server"), EdbMenu.getShortcutKeyStroke('S'),this,
				"jp.ac.ixteria.db.mtmp2.MTMPCommon.SaveToServer", true));
		mainMenuBar.add(fileMenu);
		editMenu = new EdbMenu.EditMenu(EdbGUI.mlt_Edit, null, null, this);
		mainMenuBar.add(editMenu);
		setJMenuBar(mainMenuBar);
	}
	/**
	 * Close disposes the window only when askUpdate reports the list saved, declined or unchanged.
	 * Save ignores the result. Any other command goes to the shared default handler.
	 */
	public void actionPerformed(ActionEvent ae) {
		switch (ae.getActionCommand()) {
		case "jp.ac.ixteria.edb.gui.EdbGUI.Close":
			if (!askUpdate()) return;
			dispose(); return;

		case "jp.ac.ixteria.db.mtmp2.MTMPCommon.SaveToServer":
			askUpdate(); return;
		}
		EdbGUI.defaultActionPerformed(ae);
	}
	/**
	 * One entry per name block, in layout order; the last entry is the blank block for a new name.
	 */
	List<MaintainerPanel> maintainerPanels = new ArrayList<MaintainerPanel>();
	EdbPanel mainPanel;
	/**
	 * One name block: a text pane for the maintainer name and a group of person panes, of which
	 * the last is kept empty for a new entry.
	 */
	class MaintainerPanel extends EdbEditorUnit implements EdbEditorOwner
	{
		EdbTextPane textPane;
		EdbPanel personPanel;
		List<EdbMaptoPane> maptoPanes = new ArrayList<EdbMaptoPane>();
		@Override protected boolean mousePopupShow(MouseEvent e) { return false; }
		/**
		 * A block counts as filled when its name text is valid; the outer editor uses this to
		 * decide when to add another blank block.
		 */
		boolean valueIsValid() {
			return TextUtility.textIsValid(textPane.getText());
		}
		/**
		 * The person pane starts at the given EID and accepts the null EID, so it can stand empty.
		 */
		private EdbMaptoPane makePersonPane(EdbEID eid) {
			EdbMaptoPane mapto = new EdbMaptoPane(this,
					EdbMaplookup.createPersonMaplookups(edb),
					"","",eid,"");
			mapto.setEditable(true);
			mapto.setAcceptNullEID(true);
			mapto.setFont(TEXT_FONT);
			mapto.setSubFont(SUBTEXT_FONT);
			return mapto;
		}
		/**
		 * Builds one person pane per stored reference at positions 0, 1 and so on, then one empty
		 * pane; with two references the empty pane lands at position 2.
		 */
		MaintainerPanel(EdbEditorOwner eo, String n, List<UReference> persons) {
			super(eo);
			textPane = new EdbTextPane(this, new MLText(), n);
			personPanel = new EdbPanel();
			int c = 0;
			for (UReference uo : persons) {
				EdbMaptoPane mapto = makePersonPane(MTMPCommon.reference2eid(uo));
				personPanel.add(c++,0, mapto.getPanel());
				maptoPanes.add(mapto);
			}
			//空行追加
			EdbMaptoPane mapto = makePersonPane(EdbEID.NULL);
			personPanel.add(c++,0, mapto.getPanel());
			maptoPanes.add(mapto);
		}
		public void show() {
			textPane.show();
			for (EdbMaptoPane mapto : maptoPanes) {
				mapto.show();
			}
		}
		@Override
		public void editorOwnerObjectChanged(Object o) {
			if (o instanceof EdbEditorObject) {
				((EdbEditorObject)o).show();
			}
			//全部埋まっていれば空行追加
			boolean is_full = true;
			for (EdbMaptoPane mapto : maptoPanes) {
				if (mapto.eidIsValid()) continue;
				is_full = false;
				break;
			}
			if (is_full) {
				EdbMaptoPane mapto = makePersonPane(EdbEID.NULL);
				personPanel.add(maptoPanes.size(),0, mapto.getPanel());
				maptoPanes.add(mapto);
				mapto.show();
			}
			editorObjectNotifyChanged();
		}
	}
	/**
	 * Keys are the name texts of blocks with valid names, and values hold references for valid
	 * EIDs only. Blank slots and the blank block are therefore dropped, and a name with no valid
	 * person maps to an empty array. Always returns a dictionary, never null.
	 */
	private UDict makeDict() {
		UDict dict = new UDict();
		for (MaintainerPanel mp : maintainerPanels) {
			String text = mp.textPane.getText();
			if (!TextUtility.textIsValid(text)) continue;
			//担当者リスト
			UArray ua = new UArray();
			for (EdbMaptoPane mapto : mp.maptoPanes) {
				EdbEID eid = mapto.eid();
				if (!eid.isValid()) continue;
				ua.addObject(new UReference(eid.createLogisticsId()),true);
			}
			dict.putObject(text, ua);
		}
		return dict;
	}
	/**
	 * Rows go in pairs, content at y and separator at y+1; with two stored names the blank block
	 * takes rows 4 and 5 and the padding row 6.
	 */
	private EdbPanel makeComponent() {
		mainPanel = new EdbPanel(EdbGUI.EDITTING_COLOR);
		//打ち込み領域追加
		UDict dict = maintainer.maintainers;
		// With no maintainer dictionary an empty one is used, so only the blank entry block is
		// added.
		if (dict == null) dict = new UDict();
		int y = 0;
		for (String n : dict.getSortedKeyList()) {
			MaintainerPanel mp = new MaintainerPanel(this, n, dict.getNodeObjectList(UReference.class, n));
			mainPanel.add(y,0, mp.textPane.getPanel());
			mainPanel.add(y++,1, mp.personPanel);
			mp.show();
			maintainerPanels.add(mp);
			mainPanel.addHFill(y++,0,3,1,new JSeparator(),10);
		}
		//新規枠追加
		MaintainerPanel mp = new MaintainerPanel(this, "", new ArrayList<UReference>());
		mainPanel.add(y,0, mp.textPane.getPanel());
		mainPanel.add(y++,1, mp.personPanel);
		mp.show();
		maintainerPanels.add(mp);
		mainPanel.addHFill(y++,0,3,1,new JSeparator(),10);
		mainPanel.addPadding(y++,1,2);
		mainPanel.addPadding(0,2);
		return mainPanel;
	}

	/**
	 * makeComponent must run first so mainPanel exists before setEditorTitle sets its background,
	 * and the menu must exist before the title toggles the save item.
	 */
	private MaintainerEditor(MTMPEditor mgr, Maintainer mtner) {
		super(mgr.getEDB(),"担当者エディタ");
		setBounds(EdbGUI.getPreferredBounds(EdbGUI.applySlightMagnification(WIDTH),
										EdbGUI.applySlightMagnification(HEIGHT)));
		setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
		manager = mgr;
		maintainer = mtner;
		getContentPane().add(new EdbScrollPane(makeComponent()));
		if (mainMenuBar == null) makeMenuBar();
		doLayout();
		setEditorTitle();
		mainPanel.addMouseListener(this);
		addMouseListener(this);
		setVisible(true);
	}
	/**
	 * Returns null, opening nothing, when the storage yields no Maintainer record.
	 */
	static MaintainerEditor openEditor(MTMPEditor mgr) {
		String reason = "";
		Maintainer maintainer = Maintainer.retrieveMaintainer(mgr.getStorage());
		if (maintainer != null) {
			MaintainerEditor ce = new MaintainerEditor(mgr, maintainer);
			return ce;
		}
		return null;
	}
	/**
	 * Set by editorInnovate and consumed by isModified, which recomputes the modified state once
	 * per innovation and otherwise returns the cached value.
	 */
	private boolean innovated = false;
	@Override
	public void editorInnovate() {
		innovated = true;
		browserRedraw(true);
	}
	@Override
	public void processWindowEvent(WindowEvent ev) {
		switch (ev.getID()) {
		case WindowEvent.WINDOW_CLOSING:
			if (!askUpdate()) return;
		case WindowEvent.WINDOW_CLOSED:
			manager.maintainerEditorIsClosed(this);
			EdbMenu.removeWindow(this);
			break;
		case WindowEvent.WINDOW_ACTIVATED:
			EdbMenu.addWindow(this);
			break;
		}
		super.processWindowEvent(ev);
	}
	/**
	 * Returns true when nothing is modified, when the user declines to save, or after a successful
	 * store; it returns false when storing fails, so callers keep the window open.
	 */
	public boolean askUpdate() {
		registEditorObject(null);
		if (!isModified()) return true;
		if (!EdbGUI.confirm(this,	new MLText("サーバに保存","Save to server"),
									new MLText("担当者リストをサーバに保存しますか?")))
			return true;
		try {
			UDict dict = makeDict();
			if (dict == null) {
				EdbGUI.showAlert(null, new MLText("保存に失敗しました．","Failed to save."));
				return false;
			}
			// The dictionary goes into the UTLF record with the current date and the storage's
			// maintainer format. maintainers is then re-read from the record so the in-memory copy
			// matches what is stored.
			maintainer.utlf.setDateNow();
			maintainer.utlf.setFormat(manager.getStorage().getFormatOfMaintainer());
			maintainer.utlf.setContentDict(dict);
			maintainer.maintainers = maintainer.utlf.getContentDict();
			if (manager.getStorage().storeMaintainer(maintainer.utlf)) {
				// On success the undo history is dropped and the manager is told. The snapshot is
				// retaken so the next comparison finds no change, and editorInnovate plus
				// setEditorTitle clear the modified marking.
				undo.clear();
				manager.maintainerIsUpdated(this);
				updateOriginalDict();
				editorInnovate();
				setEditorTitle();
				EdbGUI.showNotice(null, new MLText("サーバに保存しました．","Saved on server."));
				return true;
			}
			EdbGUI.showAlert(null, new MLText("保存に失敗しました．","Failed to save."));
			return false;
		} catch (UTLFException ex) {
			EdbGUI.showAlert(null, new MLText("保存に失敗しました．\n" + ex,"Failed to save.\n" + ex));
			return false;
		}
	}
	public void editorManagerProgressIncrement() { }
	public void editorManagerProgressReset(int num) { }
	public void editorManagerProgressSetDeterminate(boolean d) { }
	@Override
	public EdbBrowser getBrowser() { return this; }
	@Override
	public EdbEditor getEditor() { return this; }
	@Override
	public boolean editorOwnerIsEditable() { return true; }
	@Override
	public void editorOwnerObjectWillChange(Object o) { return; }
	@Override
	public boolean editorOwnerRotateFocus(Object o, boolean next) { return false; }
	@Override
	public void editorOwnerObjectChanged(Object o) {
		if (o instanceof EdbEditorObject) {
			((EdbEditorObject)o).show();
		}
		//全部埋まっていれば空行追加
		boolean is_full = true;
		for (MaintainerPanel mp : maintainerPanels) {
			if (mp.valueIsValid()) continue;
			is_full = false;
			break;
		}
		if (is_full) {
			// 各枠は入力行と区切り線の2行を使う
			MaintainerPanel mp = new MaintainerPanel(this, "", new ArrayList<UReference>());
			// With three blocks the new one goes at row 6 and its separator at row 7.
			mainPanel.add(maintainerPanels.size()*2,0, mp.textPane.getPanel());
			mainPanel.add(maintainerPanels.size()*2,1, mp.personPanel);
			mainPanel.addHFill(maintainerPanels.size()*2+1,0,3,1,new JSeparator(),10);
			maintainerPanels.add(mp);
			mp.show();
		}
	}
	@Override
	public void editorOwnerObjectVisibleRequested(Object o) { return; }
	@Override
	public void editorOwnerDuplicateObject(Object o, boolean undoable) { return; }
	@Override
	public void editorOwnerInsertObject(Object o, Object n, boolean after,
			boolean undoable) { return; }
	@Override
	public void editorOwnerRemoveObject(Object o, boolean undoable) { return; }
	@Override
	public void editorOwnerReplaceObject(Object o, Object n,
			boolean undoable) { return; }
	@Override
	public void editorStateChanged(EdbEditor e) { return; }
	@Override
	public boolean edbWindowClose(boolean force) {
		if (force||askUpdate()) return true;
		return false;
	}
	/**
	 * Snapshot of makeDict taken after each successful save; isModified compares the current
	 * dictionary against it.
	 */
	private UDict originalDict;
	private void updateOriginalDict() {
		originalDict = makeDict();
	}
	private boolean mtmpIsModified;
	@Override
	public boolean isModified() {
		if (!innovated) return mtmpIsModified;
		innovated = false;
		mtmpIsModified = false;
		if (originalDict == null)
			{ if (makeDict() != null) mtmpIsModified = true; }
		else
			{ if (!originalDict.equivalentTo(makeDict())) mtmpIsModified = true; }
	return mtmpIsModified;
	}
}
