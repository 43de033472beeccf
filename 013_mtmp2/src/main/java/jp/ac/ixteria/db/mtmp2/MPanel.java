/*
 * Abstract Swing panel that shows one MSet of a CEditor category, built by subclasses through
 * showValues, and that acts as both drag source and drop target for whole sets. The constructor
 * stores the editor, manager, index and SetState, then makeComponent creates middlePanel and a
 * MainPanel whose panes are laid out by the subclass. Dragging this panel offers the live set
 * through the Transferable methods. MSetDropListener passes an accepted drop through dropSet0 and
 * dropSet to MainPanel.dropDict, which merges only writable items. Before a drop, the current
 * UDict is pushed onto the editor's undo stack, and undo(Object) later restores it and rebuilds
 * every component.
 */
package jp.ac.ixteria.db.mtmp2;

import java.awt.Color;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.dnd.DnDConstants;
import java.awt.dnd.DragGestureEvent;
import java.awt.dnd.DragGestureListener;
import java.awt.dnd.DragSource;
import java.awt.dnd.DragSourceDragEvent;
import java.awt.dnd.DragSourceDropEvent;
import java.awt.dnd.DragSourceEvent;
import java.awt.dnd.DragSourceListener;
import java.awt.dnd.DropTargetAdapter;
import java.awt.dnd.DropTargetDragEvent;
import java.awt.dnd.DropTargetDropEvent;
import java.awt.dnd.DropTargetEvent;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.util.ArrayList;
import java.util.List;

import javax.swing.border.TitledBorder;

import jp.ac.ixteria.db.common.MLText;
import jp.ac.ixteria.db.common.TextUtility;
import jp.ac.ixteria.db.utlf.content.UDict;
import jp.ac.ixteria.db.utlf.content.UObject;
import jp.ac.ixteria.db.utlf.content.UPath;
import jp.ac.ixteria.edb.gui.EdbCursor;
import jp.ac.ixteria.edb.gui.EdbDnD;
import jp.ac.ixteria.edb.gui.EdbGUI;
import jp.ac.ixteria.edb.gui.EdbLabel;
import jp.ac.ixteria.edb.gui.EdbMenu;
import jp.ac.ixteria.edb.gui.EdbPanel;

/**
 * 中期計画書のパネルの抽象クラス
 * @param <C> カテゴリの型
 * @param <S> パネルが扱うMSetの型
 */
public abstract class MPanel<C extends Category, S extends MSet> extends EdbPanel
implements
	ActionListener,
	DragSourceListener,
	DragGestureListener,
	Transferable,
	CEditor.UndoInf,
	MouseListener
{
	/**
	 * Holds the displayed set together with its fixed/void flags; every read of the set goes
	 * through getSet() so undo and drop always see the current one.
	 */
	protected MTMPCommon.SetState<S> mtmpState;
	protected CEditor<C> editor;
	protected CEditor.MScrollPane myManager;
	/**
	 * Index of this panel in myManager, passed to isEditable and fix so the manager can tell which
	 * panel is meant.
	 */
	protected int myID;

	protected String borderTitle0;

	protected Color myBGC;

	protected EdbPanel middlePanel;
	/**
	 * Expanded or collapsed flag, flipped by menu and mouse clicks; myManager.showViewports() is
	 * called afterwards to lay the panel out again.
	 */
	protected boolean expandState;

	/**
	 * Shown or hidden by the ToggleDraft action, so a subclass must assign it before that menu
	 * item can fire.
	 */
	EdbLabel draftLabel;
	MainPanel mainPanel;


	/**
	 * MTextPaneやMPercentPaneなどのコンポーネントを並べる
	 * @param y y座標
	 * @param x x座標
	 * @param s 要素のクラスのインスタンス
	 * @return MTextPaneやMPercentPaneなどのリスト
	 */
	abstract List<MPane> showValues(EdbPanel p, int y, int x, S s);

	/**
	 * カテゴリからMSetを得る
	 * @param cat カテゴリ
	 * @return MSet
	 */
	abstract S getSetFromCategory(C cat, int id);

	/**
	 * MSetのクラスを得る
	 */
	abstract Class getClassOfMySet();

	/**
	 * MSetの名前を得る
	 */
	abstract String getNameOfMySet();

	/**
	 * MSetの表示名を得る
	 */
	abstract String getDisplayNameOfMySet();

	/**
	 * MTextPaneやMPercentPaneを並べるコンストラクタ
	 * @param eo 親: CEditor&lt;C&gt;
	 * @param mgr パネルを管理するMScrollPane
	 * @param id 何枚目のパネルか
	 * @param bt パネルのタイトル
	 * @param ss MSetの状態(SetState&lt;S&gt;)
	 * @param bgc 背景色(Color)
	 */
	MPanel(CEditor<C> eo, CEditor.MScrollPane mgr, int id, String bt, MTMPCommon.SetState<S> ss, Color bgc) {
		editor = eo;
		myManager = mgr;
		myID = id;
		borderTitle0 = bt;
		mtmpState = ss;
		myBGC = bgc;

		// makeComponent needs myBGC and mtmpState, so it must run after the fields above are set.
		makeComponent();

		addMouseListener(this);
		setBackground(myBGC);

		// Drag recognizers go on both this panel and middlePanel so that a drag started over the
		// value area also exports the set.
		EdbDnD.createDefaultDragGestureRecognizer(this, DnDConstants.ACTION_COPY, this);
		EdbDnD.createDefaultDragGestureRecognizer(middlePanel, DnDConstants.ACTION_COPY, this);
	}

	/**
	 * 1つのデフォルトサイズのMItemを表示する
	 * @param p 親パネル
	 * @param y y座標
	 * @param x x座標
	 * @param col MItem
	 * @param ms MSet
	 * @return MTextPaneやMPercentPaneなど
	 */
	protected MPane showValue(EdbPanel p, int y, int x, int w, MItem col, MSet ms, boolean popupCallback) {
		// Delegates with the fixed align value 18 in place of an explicit layout.
		return showValue(p, y, x, w, 18, col, ms, popupCallback);
	}

	/**
	 * 1つのMItemを表示する
	 * @param p 親パネル
	 * @param y y座標
	 * @param x x座標
	 * @param w 幅
	 * @param align レイアウト(EdbPanel.H,EdbPanel.HW,...)
	 * @param col MItem
	 * @param ms MSet
	 * @return MTextPaneやMPercentPaneなど
	 */
	protected MPane showValue(EdbPanel p, int y, int x, int w, int align, MItem col, MSet ms, boolean popupCallback) {
		MPane mtp;
		// Pane type follows the item type: MCItem gives a chooser with its selections, MPItem a
		// percent pane bounded by min and max, MDItem a date pane, anything else a text pane.
		if (col instanceof MCItem) {
			mtp = new MChooserPane(editor, ms, col, ((MCItem)col).getSelections());
		} else if (col instanceof MPItem) {
			mtp = new MPercentPane(editor, ms, col, ((MPItem)col).getMin(), ((MPItem)col).getMax());
		} else if (col instanceof MDItem) {
			mtp = new MDatePane(editor, ms, col);
		} else {
			mtp = new MTextPane(editor, ms, col);
			// Only plain text panes can take the popup callback, which lets addPopupMenu add the
			// division-contents entry.
			if (popupCallback) {
				((MTextPane)mtp).setPopupCallback(this);
			}
		}
		mtp.setBorder(EdbGUI.createTitledEtchedBorder(col.getTitle()));
		mtp.setToolTipText(col.getDescription());
		mtp.showText();
		p.add(y, x, w, mtp, align);
		mtp.showText();
		return mtp;
	}

	/**
	 * 1つの参照用なMItemを表示する
	 * @param p 親パネル
	 * @param y y座標
	 * @param x x座標
	 * @param w 幅
	 * @param col MItem
	 * @param ms MSet
	 * @return MTextPane
	 */
	protected MPane showReferenceValue(EdbPanel p, int y, int x, int w, MItem col, MSet ms) {
		// Always a text pane whatever the item type, made read-only after it has been added.
		MTextPane mtp = new MTextPane(editor, ms, col);
		mtp.setBorder(EdbGUI.createTitledEtchedBorder("上位の中期計画の「"+col.getTitle()+"」(参考)"));
		mtp.setToolTipText(col.getDescription());
		mtp.showText();
		p.add(y, x, w, mtp);
		mtp.showText();
		mtp.setEditable(false);
		return mtp;
	}

	/**
	 * 1つのMItemを【】付きのタイトルで表示する
	 * @param p 親パネル
	 * @param y y座標
	 * @param x x座標
	 * @param w 幅
	 * @param col MItem
	 * @param ms MSet
	 * @param editable 編集可能かどうか
	 * @return MPane
	 */
	protected MPane showCategoryValue(EdbPanel p, int y, int x, int w, int align, MItem col, MSet ms, boolean editable) {
		MPane mtp;
		if (col instanceof MCItem) {
			mtp = new MChooserPane(editor, ms, col, ((MCItem)col).getSelections());
		} else if (col instanceof MPItem) {
			mtp = new MPercentPane(editor, ms, col, ((MPItem)col).getMin(), ((MPItem)col).getMax());
		} else if (col instanceof MDItem) {
			mtp = new MDatePane(editor, ms, col);
		} else {
			mtp = new MTextPane(editor, ms, col);
		}
		mtp.setBorder(EdbGUI.createTitledEtchedBorder("【"+col.getTitle()+"】"));
		mtp.setToolTipText(col.getDescription());
		mtp.showText();
		p.add(y, x, w, mtp, align);
		mtp.showText();
		mtp.setEditable(editable);
		return mtp;
	}

	/**
	 * 1つの部局等取組欄を表示する
	 * @param p 親パネル
	 * @param y y座標
	 * @param x x座標
	 * @param w 幅
	 * @param dname 部局名
	 * @param col MItem
	 * @param ms MSet
	 * @param editable 編集可能かどうか
	 * @return MPane
	 */
	protected MPane showDivisionValue(EdbPanel p, int y, int x, int w, String dname, MItem col, MSet ms, boolean editable) {
		MPane mtp;
		if (col instanceof MCItem) {
			// Chooser and text panes get the item width minus 4; percent and date panes use their
			// default width.
			mtp = new MChooserPane(editor, ms, col, col.getWidth()-4, ((MCItem)col).getSelections());
		} else if (col instanceof MPItem) {
			mtp = new MPercentPane(editor, ms, col, ((MPItem)col).getMin(), ((MPItem)col).getMax());
		} else if (col instanceof MDItem) {
			mtp = new MDatePane(editor, ms, col);
		} else {
			mtp = new MTextPane(editor, ms, col, col.getWidth()-4);
		}
		mtp.setBorder(EdbGUI.createTitledEtchedBorder("（"+dname+"）"));
		mtp.setToolTipText(col.getDescription());
		mtp.showText();
		// Division panes are always added with layout value 12, whatever the caller's layout.
		p.add(y, x, w, mtp, 12);
		mtp.showText();
		mtp.setEditable(editable);
		return mtp;
	}


	void toggleShrinkState() {expandState = ! expandState;}
	void setExpandState(boolean e) {expandState = e;}
	boolean getExpandState() {return expandState;}

	/**
	 * テキストボックスに部局等取組欄の内容を追加するクラス
	 */
	public class AppendDivisonContents implements ActionListener
	{
		/**
		 * Target text box whose item path is also used to look up each division's value.
		 */
		MTextPane mtp;
		/**
		 * コンストラクタ
		 * @param m テキストボックス
		 */
		AppendDivisonContents(MTextPane m) {mtp = m;}

		@Override
		public void actionPerformed(ActionEvent ae) {
			// Does nothing for categories without divisions or for a read-only box.
			if (! editor.getCategory().hasDivisions()) return;
			if (! mtp.isEditable()) return;
			EdbCursor.setWaitCursor(editor);
			String text = mtp.getText();
			// Appends, for each division, "(name)" and then that division's text at the same item
			// path. Example: with existing text "note", division A holding "x" and division B
			// holding nothing valid, the result is "note\n(A)\nx\n(B)"; each newline is added only
			// when TextUtility.textIsValid accepts the text so far.
			for (C d : Category.getDivisions(editor.getCategory())) {
				if (TextUtility.textIsValid(text)) text = text+"\n";
				text = text + "("+d.getDivisionName()+")";
				// The division's content is loaded before getSetFromCategory reads from it, using
				// this panel's myID to choose the matching set.
				d.retrieveContent();
				S mset = getSetFromCategory(d, myID);
				String t = mset.getItemInternalValue(mtp.item.getPath()).getText();
				if (TextUtility.textIsValid(t)) text = text+"\n"+t;
			}
			mtp.setText(text);
			EdbCursor.setNormalCursor(editor);
			// After setText the editor is told about the change and refreshed, so the appended
			// text counts as an edit.
			mtp.editorObjectNotifyChanged();
			mtp.editorObjectInnovateEditor();
		}
	}


	/**
	 * 部局等取組を追加するポップアップメニューを表示する
	 * @param mtp テキストボックス
	 * @param editable 編集可能かどうか
	 */
	public void addPopupMenu(MTextPane mtp, boolean editable) {
		if (! editor.getCategory().hasDivisions()) return;
		editor.popupSeparator();
		// The menu entry is added disabled when editable is false; categories without divisions
		// get neither the separator nor the entry.
		editor.popupAdd(new EdbMenu.Item(new MLText("部局等取組の内容(“"+mtp.item.getTitle()+"”)を追加する．"), new AppendDivisonContents(mtp), editable));
	}

	/**
	 * アンドゥ
	 */
	@Override
	public boolean undo(Object o) {
		// Refuses to undo while the manager reports this panel read-only; only a UDict snapshot,
		// as pushed by dropSet0, is accepted.
		if (! myManager.isEditable(myID)) return false;
		if (! (o instanceof UDict)) return false;
		mtmpState.getSet().setDict((UDict)o);
		// The whole panel is rebuilt from the restored dict; makeComponent creates a new
		// middlePanel, so its drag recognizer has to be registered again, while the one on this
		// panel still holds.
		removeAll();
		makeComponent();
		EdbDnD.createDefaultDragGestureRecognizer(middlePanel, DnDConstants.ACTION_COPY, this);
		revalidate();
		repaint();
		// Re-applies per-item editability to the freshly built panes.
		editStateIsChanged();
		return true;
	}

	/**
	 * MSetの中身を表示するパネルのクラス
	 */
	class MainPanel implements CEditor.UndoInf, MouseListener
	{
		/**
		 * Panes from the last showValues call, kept so the next rebuild can remove them first.
		 */
		private List<MPane> mpanes = new ArrayList<MPane>();
		int myX;
		S mset;
		EdbPanel parentPanel;

		/**
		 * コンストラクタ
		 * @param mp 親パネル
		 * @param y y座標
		 * @param x x座標
		 * @param mset 要素
		 */
		MainPanel(EdbPanel mp, int y, int x, S mset)
		{
			parentPanel = mp;
			myX = x;
			this.mset = mset;
			makeValuePanels();
		}

		/**
		 * 中身のパネルを作る
		 */
		private void makeValuePanels()
		{
			// Removes only panes still attached to parentPanel before showValues adds fresh ones,
			// so repeated rebuilds after undo or drop do not stack copies.
			for (MPane mtp : mpanes) if (mtp.getParent() == parentPanel) parentPanel.remove(mtp);
			mpanes = showValues(parentPanel, 1, myX, mset);
		}

		/**
		 * MSetの状態が変わった際に呼び出される
		 */
		void editStateIsChanged()
		{
			for (MPane p : mpanes) {
				// Each pane is editable exactly when its own set allows writing that item.
				p.setEditable(p.getMSet().canBeWritten(p.item));
			}
		}

		@Override
		public void mouseClicked(MouseEvent e) {
			editor.registEditorObject(null);
			if (editor.isSimpleButton1Click(e)) {}
		}

		protected void mousePopupShow(MouseEvent e) {
			e.getComponent();
			// Popup triggers are checked in both pressed and released because platforms differ on
			// which event carries the trigger.
			if (! e.isPopupTrigger()) return;
			editor.popupMake(e);
			editor.popupShow(e);
		}

		@Override public void mousePressed(MouseEvent e) {mousePopupShow(e);}
		@Override	public void mouseReleased(MouseEvent e) {mousePopupShow(e);}
		@Override	public void mouseEntered(MouseEvent e) {EdbCursor.setHandCursor(e);}
		@Override	public void mouseExited(MouseEvent e) {EdbCursor.setNormalCursor(e);}

		/**
		 * 各パネルのテキストを再表示する
		 */
		void redraw()
		{
			for (MPane mtp : mpanes) {mtp.showText();}
		}

		private void undoPush()
		{
			editor.editorUndoPush(this, mset.getDict().duplicate());
		}

		/**
		 * Unlike the outer undo, this restore does not check the manager's editability; it swaps
		 * the dict and rebuilds only the value panes.
		 */
		@Override public boolean undo(Object o)
		{
			if (! (o instanceof UDict)) return false;
			mset.setDict((UDict)o);
			makeValuePanels();
			parentPanel.revalidate();
			return true;
		}

		/**
		 * コピーする
		 * @param dropDict コピーされた要素
		 * @return 成否
		 */
		public boolean dropDict(UDict dropDict)
		{
			// Merges into a duplicate of the current dict: for each item that canBeWritten allows,
			// its path is cleared and refilled with every node object found at that path in the
			// dropped dict. Other items keep their current values. Example: with items A
			// (writable) and B (not), A takes the dropped values and B stays unchanged.
			UDict dict = mset.getDict().duplicate();
			for (MItem it : mset.getItems()) {
				if (mset.canBeWritten(it)) {
					mset.setDict(dropDict);
					UPath path = it.getPath();
					dict.removeObject(path);
					for (UObject uo : dropDict.getNodeObjectList(UObject.class, path)) {
						dict.addNodeObject(path, uo);
					}
				}
			}
			// The merged dict replaces the set's dict, and the panes are rebuilt to show it.
			mset.setDict(dict);
			makeValuePanels();
			parentPanel.revalidate();
			return true;
		}
	}

	/**
	 * 各パネルのテキストを再表示する
	 */
	void redraw()
	{
		// Null before makeComponent has run, so both delegating methods check it.
		if (mainPanel != null) mainPanel.redraw();
	}

	/**
	 * MSetの状態が変わった際に呼び出される
	 */
	void editStateIsChanged()
	{
		if (mainPanel != null) mainPanel.editStateIsChanged();
	}

	/**
	 * 総てのコンポーネントを作る
	 * @return y座標
	 */
	protected int makeComponent()
	{
		// Row 1 holds middlePanel, and two padding rows follow: addPadding(1,1), then y becomes 2,
		// addPadding(2,1), and y becomes 3, which is returned as the next free row.
		int y = 1;
		S mset = mtmpState.getSet();

		middlePanel = new EdbPanel(myBGC);
		add(y, 0, middlePanel);
		middlePanel.addMouseListener(this);

		mainPanel = new MainPanel(middlePanel, 0, 0, mset);
		// Every value pane reports mouse events to this panel, so clicks and popups on a pane
		// reach the panel's handlers.
		for (MPane mtp : mainPanel.mpanes) mtp.addMouseListener(this);

		addPadding(y, 1); y++;
		addPadding(y++, 1);

		return y;
	}

	/**
	 * MSetの部分を展開・縮小するメニューを生成する
	 * @return メニュー
	 */
	protected EdbMenu.Item createMenuItem_ToggleExpandState()
	{
		// The label reads collapse or expand according to the current state, and the action comes
		// back to actionPerformed through the command string.
		return new EdbMenu.Item(
			new MLText(getDisplayNameOfMySet()+(getExpandState()?"を収縮":"を展開")),
			this,
			Act_ToggleExpandState
		);
	}
	protected static final String Act_ToggleExpandState
		= "jp.ac.ixteria.db.mtmp2.MPanel.ToggleExpandState";

	/**
	 * 部局等取組の展開・縮小に関するメニューを生成する
	 * @return メニューのリスト
	 */
	protected List<EdbMenu.Item> createMenuItem_DivisionExpander()
	{
		List<EdbMenu.Item> list = new ArrayList<EdbMenu.Item>();
		// Returns an empty list when no DivisionExpander has been registered.
		if (l_divisionExpanders.isEmpty()) return list;
		list.add(new EdbMenu.Item(
			new MLText("部局等取組を全て表示"),
			this,
			Act_DivisionExpandAll,
			hasDivisionExpandNot(true)
		));
		list.add(new EdbMenu.Item(
			new MLText("部局等取組を全て非表示"),
			this,
			Act_DivisionShrinkAll,
			hasDivisionExpandNot(false)
		));
		return list;
	}
	protected static final String Act_DivisionExpandAll
		= "jp.ac.ixteria.db.mtmp2.MPanel.DivisionExpandAll";
	protected static final String Act_DivisionShrinkAll
		= "jp.ac.ixteria.db.mtmp2.MPanel.DivisionShrinkAll";

	/**
	 * MSetの下書きフラグを操作するメニューを生成する
	 * @return メニュー
	 */
	protected EdbMenu.Item createMenuItem_ToggleDraft()
	{
		return new EdbMenu.Item(
			mtmpState.getSet().isDraft()?new MLText("(案)を外す"):new MLText("(案)を付ける"),
			this,
			Act_ToggleDraft,
			myManager.isEditable(myID)
		);
	}
	protected static final String Act_ToggleDraft
		= "jp.ac.ixteria.db.mtmp2.MPanel.ToggleDraft";

	/**
	 * 確定操作するメニューを生成する
	 * @return メニュー
	 */
	protected EdbMenu.Item createMenuItem_ToggleFixed()
	{
		return new EdbMenu.Item(
			mtmpState.isFixed()?new MLText(borderTitle0+"を未確定"):new MLText(borderTitle0+"を確定"),
			this,
			Act_ToggleFixed,
			editor.isSupervisor() && (! mtmpState.isVoid())
		);
	}
	protected static final String Act_ToggleFixed
		= "jp.ac.ixteria.db.mtmp2.MPanel.ToggleFixed";

	@Override
	public void actionPerformed(ActionEvent ae)
	{
		// Dispatches on the command strings defined above; any other command goes to EdbGUI's
		// default handler.
		switch (ae.getActionCommand()) {
		  case Act_ToggleExpandState:
			toggleShrinkState();
			myManager.showViewports();
			break;
		  case Act_DivisionExpandAll:
			setDivisionExpandAll(true);
			break;
		  case Act_DivisionShrinkAll:
			setDivisionExpandAll(false);
			break;
		  case Act_ToggleDraft: {
			// Flips the set's draft flag, shows or hides draftLabel to match, then refreshes the
			// editor.
			boolean draft = ! mtmpState.getSet().isDraft();
			mtmpState.getSet().setDraft(draft);
			draftLabel.setVisible(draft);
			editor.editorInnovate();
			} break;
		  case Act_ToggleFixed:
			// The manager performs the fix or unfix for this panel's index.
			myManager.fix(myID, ! mtmpState.isFixed());
			break;
		  default:
			EdbGUI.defaultActionPerformed(ae);
		}
	}

	/**
	 * 全ての部局等取組の表示/非表示を選択する
	 * @param ex 表示するなら真、非表示にするなら偽
	 */
	void setDivisionExpandAll(boolean ex) {for (DivisionExpander exp : l_divisionExpanders) exp.expand(ex);}


	/**
	 * 表示（または非表示）にしていない部局等取組があるかどうかを取得する
	 * @param ex 表示（または非表示）か
	 * @return 有無
	 */
	boolean hasDivisionExpandNot(boolean ex) {
		// True as soon as one expander differs from ex. Example: expanders in states {true, false}
		// give true for both ex=true and ex=false.
		for (DivisionExpander exp : l_divisionExpanders) if (exp.expanded != ex) return true;
		return false;
	}

	/**
	* ポップアップメニューを表示する
	* @param e マウスイベント
	*/
	abstract void mousePopupShow(MouseEvent e);

	/**
	 * DivisionExpander labels that subclasses register here; the expand-all, shrink-all and menu
	 * checks iterate this list.
	 */
	protected List<DivisionExpander> l_divisionExpanders = new ArrayList<DivisionExpander>();
	protected TitledBorder border;
	/**
	 * 部局等取組の展開・縮小を行うラベルのクラス
	 */
	protected class DivisionExpander extends EdbLabel implements MouseListener
	{
		/**
		 * Panes whose visibility this label switches.
		 */
		List<MPane> divisionPanes;
		boolean expanded = true;
		MLText description;

		/**
		 * コンストラクタ
		 * @param desc 説明
		 * @param list 部局等取組のリスト
		 */
		DivisionExpander(MLText desc, List<MPane> list)
		{
			super(EdbGUI.ICON_DOWN);
			setFont(EdbGUI.SMALL_FONT);
			description = desc;
			addMouseListener(this);
			divisionPanes = list;
		}

		private void toggle()
		{
			expanded = ! expanded;
			setIcon(expanded?EdbGUI.ICON_DOWN:EdbGUI.ICON_RIGHT);
			// While collapsed the label shows a hint to click; while expanded it shows only the
			// down icon.
			setText(new MLText(expanded?"":"《部局等取組の記載内容を表示します．》"));
			for (MPane p : divisionPanes) p.setVisible(expanded);
		}

		private void expand(boolean ex)
		{
			expanded = ex;
			setIcon(expanded?EdbGUI.ICON_DOWN:EdbGUI.ICON_RIGHT);
			setText(new MLText(expanded?"":"《部局等取組の記載内容を表示します．》"));
			for (MPane p : divisionPanes) p.setVisible(expanded);
		}

		@Override
		public void mouseClicked(MouseEvent e)
		{
			// A simple single or double button-1 click toggles; any other click is passed to the
			// editor.
			if (editor.isSimpleButton1Click(e) || editor.isSimpleButton1Click2(e)) {
				toggle();
			} else {
				editor.mouseClicked(e);
			}
		}

		@Override
		public void mousePressed(MouseEvent e)
		{
			if (e.isPopupTrigger()) {
				MPanel.this.mousePopupShow(e);
			} else {
				editor.mousePressed(e);
			}
		}

		@Override
		public void mouseReleased(MouseEvent e)
		{
			if (e.isPopupTrigger()) {
				MPanel.this.mousePopupShow(e);
			} else {
				editor.mouseReleased(e);
			}
		}
		@Override public void mouseEntered(MouseEvent e) {
			EdbCursor.setHandCursor(e);
			EdbGUI.clearAssistanceMessage();
			// Mouse hover replaces the assistance message with this expander's description.
			EdbGUI.showAssistanceMessage(description);
		}
		@Override public void mouseExited(MouseEvent e) {EdbCursor.setNormalCursor(e);}
	}

	@Override
	public void mouseClicked(MouseEvent e) {
		// A single click expands a collapsed panel, and a double click toggles it in either state;
		// every other click goes to the editor.
		if ((! getExpandState()) && editor.isSimpleButton1Click(e)) {
			toggleShrinkState();
			myManager.showViewports();
		} else if (editor.isSimpleButton1Click2(e)) {
			toggleShrinkState();
			myManager.showViewports();
		} else {
			editor.mouseClicked(e);
		}
	}

	@Override public void mousePressed(MouseEvent e) {
		if (e.isPopupTrigger()) {
			mousePopupShow(e);
		} else {
			editor.mousePressed(e);
		}
	}
	@Override public void mouseReleased(MouseEvent e) {
		if (e.isPopupTrigger()) {
			mousePopupShow(e);
		} else {
			editor.mouseReleased(e);
		}
	}
	@Override public void mouseEntered(MouseEvent e) {EdbCursor.setHandCursor(e);}
	@Override public void mouseExited(MouseEvent e) {EdbCursor.setNormalCursor(e);}

	/**
	 * パネルのボーダーのタイトルを編集する
	 * @param title タイトル
	 */
	abstract public void setBorderTitle(String title);

	protected String border_title = "";

	/**
	 * パネルのボーダーのタイトルを取得する
	 * @return タイトル
	 */
	public String getBorderTitle() {return border_title;}

	//Transferable
	/**
	 * ドラッグされるオブジェクトを得る
	 * @param flavor フレーバー
	 * @return オブジェクト
	 */
	@Override public Object getTransferData(DataFlavor flavor) {
		// Serves only a flavor whose presentable name equals getNameOfMySet(), and returns the set
		// held by mtmpState itself.
		if (flavor.getHumanPresentableName().equals(getNameOfMySet())) return mtmpState.getSet();
		return null;
	}

	/**
	 * サポートしているデータフレーバを取得する
	 * @return フレーバーの配列
	 */
	@Override public DataFlavor[] getTransferDataFlavors() {
		// A new flavor is built on each call from the set class and name, so it can be matched
		// against the one in MSetDropListener.
		DataFlavor df =	new DataFlavor(getClassOfMySet(), getNameOfMySet());
		return new DataFlavor[]{df};
	}
	/**
	 * 指定するデータフレーバをサポートしているかどうかを取得する
	 * @param flavor フレーバー
	 * @return サポートしているかどうか
	 */
	@Override public boolean isDataFlavorSupported(DataFlavor flavor) {
		return (flavor.match(new DataFlavor(getClassOfMySet(), getNameOfMySet())));
	}

	@Override public void dragGestureRecognized(DragGestureEvent dge) {
		editor.registEditorObject(null);
		// Clears the editor's registered object, and starts a copy drag only while no popup menu
		// is showing; this panel serves as the Transferable and as the drag listener.
		if (! editor.isPopupShown()) EdbDnD.startDrag(dge, DragSource.DefaultCopyDrop, this, this, this);
	}
	@Override public void dragEnter(DragSourceDragEvent e) {}
	@Override public void dragExit(DragSourceEvent e) {}
	@Override public void dragOver(DragSourceDragEvent e) {}
	@Override public void dropActionChanged(DragSourceDragEvent e) {}
	@Override public void dragDropEnd(DragSourceDropEvent e) {}


	/**
	 * パネルにドロップできるようにするクラス
	 */
	public class MSetDropListener extends DropTargetAdapter
	{
		/**
		 * Built from the class and name passed in; drops only proceed when the offered flavor is
		 * supported for it.
		 */
		DataFlavor desiredDataFlavor;
		/**
		 * コンストラクタ
		 * @param c ドロップさせるMSetのクラス
		 * @param n ドロップさせるMSetの名前
		 */
		MSetDropListener(Class c, String n) {desiredDataFlavor = new DataFlavor(c, n);}

		@Override
		public void dragEnter(DropTargetDragEvent dtde) {
			// Drop feedback and drop handling only run while the manager reports the panel
			// editable.
			if (! myManager.isEditable(myID)) return;
			if (dtde.isDataFlavorSupported(desiredDataFlavor)) {
				// Highlights the panel as a drop target only for a matching flavor; dragExit and
				// drop clear it.
				setSelected(true);
			}
		}

		@Override
		public void dragExit(DropTargetEvent dte) {
			if (! myManager.isEditable(myID)) return;
			setSelected(false);
		}

		@Override
		public void drop(DropTargetDropEvent dtde) {
			if (! myManager.isEditable(myID)) return;
			setSelected(false);
			if (dtde.isDataFlavorSupported(desiredDataFlavor)) {
				dtde.acceptDrop(DnDConstants.ACTION_COPY);
				getDropObject(dtde, desiredDataFlavor);
				dtde.dropComplete(true);
				return;
			}
			dtde.rejectDrop();
		}
		private boolean getDropObject(DropTargetDropEvent dtde, DataFlavor flavor)
		{
			Object o = null;
			// Any exception while reading the transfer data yields false.
			try {o = dtde.getTransferable().getTransferData(flavor);} catch (Exception ex) {return false;}
			if (o == null) return false;
			// The class must equal the flavor's representation class exactly; subclass instances
			// are rejected.
			if (o.getClass() == desiredDataFlavor.getRepresentationClass()) {
				MSet mset = (MSet)o;
				dropSet0(mset);
				return true;
			}
			return false;
		}
	}

	private void dropSet0(MSet mset) {
		if (! myManager.isEditable(myID)) return;
		// Dropping a set onto itself does nothing, and the copy is made only after the user
		// confirms.
		if (mset == mtmpState.getSet()) return;
		if (EdbGUI.confirm(editor,
			new MLText(getDisplayNameOfMySet()+"のコピー", "Copying "+getDisplayNameOfMySet()),
			new MLText("このままドロップしますか?")
		)) {
			// The current dict is pushed before the drop, so undo(Object) can restore the values
			// held before the drop.
			editor.editorUndoPush(this, mtmpState.getSet().getDict().duplicate());
			dropSet(mset);
		}
	}

	/**
	 * パネルにドロップされた際の処理
	 * @param mset ドロップされたMSet
	 */
	protected void dropSet(MSet mset)
	{
		if (mainPanel != null) {
			// Merges from the duplicate() of the dropped dict instead of the dict itself, then
			// refreshes editability and the editor.
			mainPanel.dropDict(mset.getDict().duplicate());
			editStateIsChanged();
			editor.editorInnovate();
		}
	}

}
