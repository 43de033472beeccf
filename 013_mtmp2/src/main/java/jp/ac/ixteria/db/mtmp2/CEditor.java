/*
 * Builds a Swing window that edits one category. The common items sit in a top panel. Below them,
 * when the category has them, are per-year panels and achievement panels, each wrapped in an
 * MViewport that shrinks to a narrow strip when collapsed and sits in its own scroll pane. For
 * every category edited in the window, an OriginalData snapshot is kept in `originals`; comparing
 * the live dictionaries against it decides the modified flag, what is saved to the server and what
 * is rewound on close. Edits pass through registEditorObject, whose end-of-edit step calls
 * editorInnovate to notify the manager, recompute the title and redraw, while an undo stack stores
 * each pane's previous value. The constructor must run in order: snapshot, additional categories,
 * then makeComponent, which builds viewports before makeMenuBar because the menus iterate over
 * them.
 */
package jp.ac.ixteria.db.mtmp2;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Stack;

import javax.swing.JComponent;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPopupMenu;
import javax.swing.JScrollBar;
import javax.swing.JScrollPane;
import javax.swing.JSeparator;
import javax.swing.JSplitPane;
import javax.swing.JViewport;
import javax.swing.event.MenuEvent;
import javax.swing.event.PopupMenuEvent;
import javax.swing.event.PopupMenuListener;

import jp.ac.ixteria.db.common.MLText;
import jp.ac.ixteria.db.common.TextUtility;
import jp.ac.ixteria.db.utlf.UTLF;
import jp.ac.ixteria.db.utlf.UTLFException;
import jp.ac.ixteria.db.utlf.content.UDict;
import jp.ac.ixteria.edb.EDB;
import jp.ac.ixteria.edb.EdbFile;
import jp.ac.ixteria.edb.EdbPreferences;
import jp.ac.ixteria.edb.gui.EdbCursor;
import jp.ac.ixteria.edb.gui.EdbGUI;
import jp.ac.ixteria.edb.gui.EdbLabel;
import jp.ac.ixteria.edb.gui.EdbMenu;
import jp.ac.ixteria.edb.gui.EdbPanel;
import jp.ac.ixteria.edb.gui.EdbScrollPane;

/**
 * CEditor
 * 1つの計画の内容を編集するウィンドウ
 */
public abstract class CEditor<C extends Category> extends JFrame implements ActionListener, MouseListener,
		PopupMenuListener, EdbMenu.EdbMenuListener, FindPanel.Client<C> {

	/*********************************************************
	 * 定数・構築
	 */

	/**
	 * 背景色
	 */
	public static Color[] YearBGC = {
			new Color(+0.9f, +1.0f, +1.0f),
			new Color(+1.0f, +0.9f, +1.0f),
			new Color(+1.0f, +1.0f, +0.9f),
			new Color(+0.9f, +0.9f, +1.0f),
			new Color(+1.0f, +0.9f, +0.9f),
			new Color(+0.9f, +1.0f, +0.9f) };
	/**
	 * 背景色
	 */
	public static Color[] AchievementBGC = {
			new Color(+1.0f, +0.9f, +0.8f),
			new Color(+1.0f, +0.8f, +0.9f),
			new Color(+0.9f, +1.0f, +0.8f),
			new Color(+0.8f, +1.0f, +0.9f) };

	/**
	 * Window width (pixel)
	 */
	private static final int WIDTH = 1024;
	/**
	 * Window height (pixel)
	 */
	private static final int HEIGHT = 736;
	/**
	 * divider size for resizable window
	 */
	private static final int DIVIDER_SIZE = 8;

	/**
	 * Taken from the manager in the constructor and passed on to the printers, the archive folder
	 * openers and the help pages.
	 */
	private EDB edb;
	/**
	 * @return EDB
	 */
	public EDB getEDB() {
		return edb;
	}

	/**
	 * @return 監督者か
	 */
	boolean isSupervisor() {
		// False while no manager is set; the constructor assigns the manager before any component
		// or menu is built, so later checks see the real answer.
		return manager != null && manager.isSupervisor();
	}

	/*
	 * S category / event object
	 *********************************************************/

	/**
	 * 編集対象の Category
	 */
	C category = null;

	/**
	 * @return Category
	 */
	C getCategory() {
		return category;
	}

	/**
	 * 最上位の計画 (計画または指標測定)
	 */
	protected C editorTopCategory = null;

	/**
	 * 対象年度 (負: すべて開く、それ以外: その年度以降を開く)
	 */
	int targetYear = -1;

	/**
	 * 対象達成状況 (負: すべて開く、それ以外: その達成状況以降を開く)
	 */
	int targetAchievement = -1;

	/*
	 * I menu
	 *********************************************************/

	/**
	 * menu bar
	 */
	private JMenuBar mainMenuBar;

	/**
	 * 「ファイル」メニュー
	 */
	protected EdbMenu fileMenu;

	/**
	 * 「編集」メニュー
	 */
	protected EdbMenu editMenu;

	/**
	 * 「案確定」メニュー
	 */
	protected EdbMenu fixMenu;

	/**
	 * 「情報管理活用システム」メニュー
	 */
	protected EdbMenu type73ArchiveMenu;

	/**
	 * 「やりなおし (元に戻す)」メニュー項目
	 */
	protected EdbMenu.Item undoMenuItem;
	
	/**
	 * ヘルプメニュー
	 */
	protected EdbMenu helpMenu;

	/*
	 * I category item
	 ********************************************************/

	/**
	 * 共通項目を作る
	 * @param mset 表示対象MSet
	 * @param item 項目
	 * @return MPane
	 */
	protected MTextPane makeCategoryItem(MSet mset, MItem item) {
		// Builds a text pane bound to `mset` and `item`, titles its border with the item title and
		// fills it through showText. Registering this editor as mouse listener lets clicks reach
		// mouseClicked, which ends any other pane's edit. Editability here depends only on write
		// permission; stateIsChanged and makeComponent0 later also require the item to be enabled
		// for the category mode.
		MTextPane mtp = new MTextPane(this, mset, item);
		mtp.setBorder(EdbGUI.createTitledEtchedBorder(item.getTitle()));
		mtp.setToolTipText(item.getDescription());
		mtp.showText();
		mtp.addMouseListener(this);
		mtp.setEditable(mset.canBeWritten(item));
		return mtp;
	}

	/**
	 * 共通項目を作る
	 * @param mset 表示対象MSet
	 * @param item 項目：配列
	 * @return MPane
	 */
	protected MTextArrayPane makeCategoryAItem(MSet mset, MItem item) {
		// Same setup for an array item; isUndoForCategory also searches the child panes of these
		// array panes when classifying an undo target.
		MTextArrayPane mtp = new MTextArrayPane(this, mset, item);
		mtp.setBorder(EdbGUI.createTitledEtchedBorder(item.getTitle()));
		mtp.setToolTipText(item.getDescription());
		mtp.showText();
		mtp.addMouseListener(this);
		mtp.setEditable(mset.canBeWritten(item));
		return mtp;
	}

	/**
	 * 共通項目を作る
	 * @param mset 表示対象MSet
	 * @param item 項目：選択肢
	 * @return MPane
	 */
	protected MChooserPane makeCategoryCItem(MSet mset, MCItem item) {
		// Same setup for a choice item, with the choices taken from the item's own selection list.
		MChooserPane mtp = new MChooserPane(this, mset, item, item.getSelections());
		mtp.setBorder(EdbGUI.createTitledEtchedBorder(item.getTitle()));
		mtp.setToolTipText(item.getDescription());
		mtp.showText();
		mtp.addMouseListener(this);
		mtp.setEditable(mset.canBeWritten(item));
		return mtp;
	}

	/**
	 * 共通項目のパネル
	 */
	protected List<MPane> categoryItems = new ArrayList<>();

	/**
	 * 画面更新
	 */
	private void redraw() {
		// Refreshes every common-item pane first, then both scroll panes; each scroll pane returns
		// at once when it holds no viewports.
		for (MPane p : categoryItems) {
			p.showText();
		}
		spY.redraw();
		spA.redraw();
	}

	/*
	 * I viewport
	 *********************************************************/

	/**
	 * @param <S> MSet
	 * ViewportView
	 */
	abstract class MScrollPane<S extends MSet> extends JScrollPane implements ActionListener {

		/**
		 * Captured in the constructor; hbar1 is what MViewport.actionPerformed moves to bring a
		 * panel into view.
		 */
		JScrollBar vbar1;
		JScrollBar hbar1;

		/**
		 * Stays null until makeComponentY or makeComponentA runs for a category that is yearly or
		 * has achievements; most methods below return early while it is null. Viewports are
		 * appended in id order from 0, so the list index equals the id that getViewport looks up.
		 */
		ArrayList<MViewport<S>> viewports;

		MViewport<S> getViewport(int id) {
			// An id outside the list gives null rather than an exception; for example id 6 with
			// six year viewports returns null, and callers treat that as "no such panel".
			if (viewports == null || !(0 <= id && id < viewports.size())) {
				return null;
			}
			return viewports.get(id);
		}

		/**
		 * 画面書き換え
		 */
		void redraw() {
			// Skips null entries and asks each panel to repaint its content from its current
			// state.
			if (viewports == null) {
				return;
			}
			for (MViewport<S> vp : viewports) {
				if (vp == null) {
					continue;
				}
				vp.redraw();
			}
		}

		/**
		 * 開閉状態を反映した画面更新
		 */
		void showViewports() {
			if (viewports == null) {
				return;
			}
			for (MViewport<S> vp : viewports) {
				// An expanded viewport gets width -1, meaning "follow the panel's own width"; a
				// collapsed one is pinned to 32 pixels scaled by the GUI magnification. setWidth
				// then resizes the viewport through adjustSize.
				vp.setWidth(vp.getExpandState() ? -1 : EdbGUI.applyMagnification(32));
			}
		}

		/**
		 * 特定の年以降を開く
		 * @param tid
		 */
		void setView(int tid) {
			if (viewports == null) {
				return;
			}
			// `id` counts only non-null viewports. With tid 3 the first three are collapsed and
			// the rest expanded; a negative tid expands them all. showViewports then applies the
			// widths.
			int id = 0;
			for (MViewport<S> vp : viewports) {
				if (vp == null) {
					continue;
				}
				vp.setExpandState(id >= tid);
				id++;
			}
			showViewports();
		}

		/*
		 * 開閉状態の制御
		 */

		/**
		 * すべての年を開く
		 */
		void expandAll() {
			// Marks every viewport expanded and then re-applies widths; a state change alone does
			// not resize anything.
			if (viewports == null) {
				return;
			}
			for (MViewport<S> vp : viewports) {
				if (vp == null) {
					continue;
				}
				vp.setExpandState(true);
			}
			showViewports();
		}

		/**
		 * すべての年を閉じる
		 */
		void shrinkAll() {
			// Mirror of expandAll: every viewport is collapsed to the narrow strip.
			if (viewports == null) {
				return;
			}
			for (MViewport<S> vp : viewports) {
				if (vp == null) {
					continue;
				}
				vp.setExpandState(false);
			}
			showViewports();
		}

		/**
		 * @return 開閉状態に不一致が存在するか
		 * @param e
		 */
		boolean hasExpandStateNot(boolean e) {
			// Returns true as soon as one viewport's open state differs from `e`. With e = true it
			// reports whether any panel is collapsed; with no viewports it returns false.
			if (viewports == null) {
				return false;
			}
			for (MViewport<S> vp : viewports) {
				if (vp == null) {
					continue;
				}
				if (vp.getExpandState() != e) {
					return true;
				}
			}
			return false;
		}

		/**
		 * Passes the division open state to each panel. Unlike expandAll it does not call
		 * showViewports, because viewport widths depend only on the panel's own open state.
		 */
		void divisionExpandAll() {
			if (viewports == null) {
				return;
			}
			for (MViewport<S> vp : viewports) {
				if (vp == null) {
					continue;
				}
				vp.setDivisionExpandState(true);
			}
		}

		void divisionShrinkAll() {
			if (viewports == null) {
				return;
			}
			for (MViewport<S> vp : viewports) {
				if (vp == null) {
					continue;
				}
				vp.setDivisionExpandState(false);
			}
		}

		/**
		 * True if any panel reports a division whose open state differs from `e`; the test itself
		 * is delegated to the panels.
		 */
		boolean hasDivisionExpandNot(boolean e) {
			if (viewports == null) {
				return false;
			}
			for (MViewport<S> vp : viewports) {
				if (vp == null) {
					continue;
				}
				if (vp.hasDivisionExpandNot(e)) {
					return true;
				}
			}
			return false;
		}

		/*
		 * 書き込み制御 (特定年)
		 */

		/**
		 * 特定の計画の書き込み制御を変更する
		 * @param id
		 * @param fix
		 */
		void setFixed(int id, boolean fix) {
			// Re-reads the panel's edit state and refreshes its border title from the state the
			// panel already holds; an unknown id does nothing.
			MViewport<S> vp = getViewport(id);
			if (vp == null) {
				return;
			}
			vp.mPanel.editStateIsChanged();
			vp.updateBorderTitle();
		}

		/**
		 * メニューの選択に従って「(案)」を設定する
		 */
		void adjust_drafts() {
			// For each editable viewport, copies its "(案)" menu checkbox into the set's draft
			// flag. The draft label then follows the set's flag whether or not the viewport was
			// editable, so a read-only panel keeps showing its stored flag. editorInnovate runs
			// once per viewport, each time re-marking and retitling the editor.
			for (MViewport<S> vp : viewports) {
				if (vp == null) {
					continue;
				}
				if (vp.isEditable()) {
					vp.mPanel.mtmpState.mset.setDraft(vp.cb_draft.getState());
				}
				vp.mPanel.draftLabel.setVisible(vp.mPanel.mtmpState.mset.isDraft());
				editorInnovate();
			}
		}

		/**
		 * @return 書き込み可能か
		 * @param id ID
		 */
		boolean isEditable(int id) {
			// Falls back to the category-wide writable flag when no viewport has this id, such as
			// a category with no yearly part.
			MViewport<S> vp = getViewport(id);
			if (vp == null) {
				return categoryIsWritable;
			}
			return vp.isEditable();
		}

		/*
		 * 計画の確定・未確定の制御
		 */

		/**
		 * 年度計画の確定・未確定の制御
		 * @param i
		 * @param c
		 */
		abstract void fix(int i, boolean c);

		/**
		 * 年度計画の確定・未確定の制御処理 (監督者向け)
		 */
		abstract void adjust_fix();

		/*
		 * 年度の制御
		 */

		@Override
		public void actionPerformed(ActionEvent ae) {
			// Receives the menu checkboxes built in makeMenuBar, which name spY or spA as their
			// listener, plus the expand and shrink commands. Anything unrecognised goes to the
			// shared EdbGUI handler.
			switch (ae.getActionCommand()) {
			case Act_ExpandAll:
				expandAll();
				break;
			case Act_ShrinkAll:
				shrinkAll();
				break;
			case Act_DivisionExpandAll:
				divisionExpandAll();
				break;
			case Act_DivisionShrinkAll:
				divisionShrinkAll();
				break;
			case Act_AdjustFix:
				adjust_fix();
				break;
			case Act_AdjustDrafts:
				adjust_drafts();
				break;
			default:
				EdbGUI.defaultActionPerformed(ae);
				break;
			}
		}

		/**
		 * コンストラクタ
		 */
		MScrollPane() {
			// Keeps the vertical bar always visible and caches both bars so viewports can scroll
			// the pane horizontally.
			super();
			setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_ALWAYS);
			hbar1 = getHorizontalScrollBar();
			vbar1 = getVerticalScrollBar();
		}

		/**
		 * Action command strings compared in actionPerformed; they carry the full class path so
		 * they do not collide with other commands sent to the same listener.
		 */
		final static String Act_ExpandAll = "jp.ac.ixteria.db.mtmp2.CEditor.MScrollPane.ExpandAll";
		final static String Act_ShrinkAll = "jp.ac.ixteria.db.mtmp2.CEditor.MScrollPane.ShrinkAll";

		final static String Act_DivisionExpandAll = "jp.ac.ixteria.db.mtmp2.CEditor.MScrollPane.DivisionExpandAll";
		final static String Act_DivisionShrinkAll = "jp.ac.ixteria.db.mtmp2.CEditor.MScrollPane.DivisionShrinkAll";

		final static String Act_AdjustFix = "jp.ac.ixteria.db.mtmp2.CEditor.MScrollPane.AdjustFix";
		final static String Act_AdjustDrafts = "jp.ac.ixteria.db.mtmp2.CEditor.MScrollPane.AdjustDrafts";
	}

	/**
	 * 年度計画のスクロールパネル
	 */
	class MScrollPaneY extends MScrollPane<YSet> {

		@Override
		void fix(int y, boolean c) {
			// Sets this year's fix checkbox, then lets adjust_fix push every checkbox into the
			// category, not only this one, and finally refreshes this viewport's title.
			MViewport<YSet> vp = getViewport(y);
			if (vp == null) {
				return;
			}
			vp.cb_fix.setState(c);
			adjust_fix();
			vp.updateBorderTitle();
		}

		@Override
		void adjust_fix() {
			// Only a supervisor writes the checkbox into the category, through fixYear with the
			// viewport id as the year. For anyone else only the border titles are refreshed, and
			// since updateBorderTitle reads the panel's stored state, the title keeps showing the
			// stored fix state.
			for (MViewport<YSet> vp : viewports) {
				if (vp == null) {
					continue;
				}
				if (isSupervisor()) {
					category.fixYear(vp.getID(), vp.cb_fix.getState());
				}
				vp.updateBorderTitle();
			}
		}
	}

	/**
	 * 達成状況のスクロールパネル
	 */
	class MScrollPaneA extends MScrollPane<ASet> {

		@Override
		void fix(int a, boolean c) {
			// Achievement counterpart of the year fix: sets the checkbox for achievement `a`,
			// applies all checkboxes, then retitles.
			MViewport<ASet> vp = getViewport(a);
			if (vp == null) {
				return;
			}
			vp.cb_fix.setState(c);
			adjust_fix();
			vp.updateBorderTitle();
		}

		@Override
		void adjust_fix() {
			// Same rule as for years: supervisors write through fixAchievement; other users only
			// get the titles refreshed.
			for (MViewport<ASet> vp : viewports) {
				if (vp == null) {
					continue;
				}
				if (isSupervisor()) {
					category.fixAchievement(vp.getID(), vp.cb_fix.getState());
				}
				vp.updateBorderTitle();
			}
		}

	}

	/*
	 * I JSplitPane
	 *********************************************************/

	/**
	 * 年度計画の内容を表示 (グラフィックス)
	 */
	private EdbPanel mainPanelY = new EdbPanel();

	/**
	 * 達成状況の内容を表示 (グラフィックス)
	 */
	private EdbPanel mainPanelA = new EdbPanel();

	/*
	 * I variables to check category state
	 */

	/**
	 * 読み込み用状態
	 */
	private boolean categoryIsReadable;

	/**
	 * 書き込み用状態
	 */
	private boolean categoryIsWritable;

	/*
	 * I イベントの処理
	 *********************************************************/

	class MViewport<S extends MSet> extends JViewport implements ComponentListener, ActionListener {

		/**
		 * Created by makeMenuBar, so both stay null until the menu bar has been built for this
		 * viewport's scroll pane.
		 */
		EdbMenu.CBItem cb_fix;
		EdbMenu.CBItem cb_draft;

		/**
		 * `mPanel` is the view and the source of this viewport's id, state and title;
		 * `myScrollPane` is the owning pane, used for re-applying widths and for scrolling.
		 */
		MPanel<C, S> mPanel;
		MScrollPane<S> myScrollPane;

		/**
		 * @return id
		 */
		int getID() {
			// The id is held by the panel, which createYPanel or createAPanel built with the year
			// or achievement index.
			return mPanel.myID;
		}

		/**
		 * -1 means "follow the panel" in that dimension; a value of 0 or more pins it. adjustSize
		 * and the three size getters all read these two fields.
		 */
		int width = -1;
		int height = -1;

		/**
		 * コンストラクタ
		 * @param mp
		 * @param sp
		 */
		MViewport(MPanel<C, S> mp, MScrollPane<S> sp) {
			// Makes the panel this viewport's view and listens for its resizes, so the viewport
			// size tracks the panel's size unless a dimension is pinned.
			super();
			mPanel = mp;
			myScrollPane = sp;
			setView(mPanel);
			mPanel.addComponentListener(this);
		}

		/*
		 * for ComponentListener
		 */

		@Override
		public void componentHidden(ComponentEvent ce) {
		}

		@Override
		public void componentMoved(ComponentEvent ce) {
		}

		@Override
		public void componentResized(ComponentEvent ce) {
			// Any panel resize re-runs the pinned/unpinned size rule.
			adjustSize();
		}

		@Override
		public void componentShown(ComponentEvent ce) {
		}

		/*
		 * 開閉状態
		 */

		/**
		 * @return 開閉状態
		 */
		boolean getExpandState() {
			// The open state lives in the panel; the viewport only forwards it.
			return mPanel.getExpandState();
		}

		/**
		 * @param e 開閉状態
		 */
		void setExpandState(boolean e) {
			mPanel.setExpandState(e);
		}

		/**
		 * @param e 開閉状態
		 */
		void setDivisionExpandState(boolean e) {
			// Forwards the division open state to the panel for all its divisions at once.
			mPanel.setDivisionExpandAll(e);
		}

		boolean hasDivisionExpandNot(boolean e) {
			return mPanel.hasDivisionExpandNot(e);
		}

		/**
		 * @return 年度を示す文字列
		 */
		String getTitle() {
			// The base year or achievement label without the state suffix; the draft and fix menu
			// labels are built from it.
			return mPanel.borderTitle0;
		}

		/**
		 * @return 無効か
		 */
		boolean isVoid() {
			// Void and fixed states come from the panel's state object, not from the category
			// directly.
			return mPanel.mtmpState.isVoid();
		}

		/**
		 * @return 確定済か
		 */
		boolean isFixed() {
			return mPanel.mtmpState.isFixed();
		}

		/*
		 * borderTitle
		 */

		/**
		 * @return 編集可能か
		 */
		boolean isEditable() {
			// Void or fixed panels are never editable; otherwise the answer is the category-wide
			// flag, which stateIsChanged refreshes.
			if (isFixed()) {
				return false;
			}
			if (isVoid()) {
				return false;
			}
			return categoryIsWritable;
		}

		/**
		 * 年度を示す文字列の表示更新
		 */
		void updateBorderTitle() {
			// Appends "(無効)", "(確定済)" or "(未確定)", checked in that order, so a void panel shows as
			// void even when it is also fixed. For example "2020" that is fixed but not void
			// becomes "2020 (確定済)".
			String s = mPanel.borderTitle0 + " "
					+ (mPanel.mtmpState.isVoid() ? "(無効)" : mPanel.mtmpState.isFixed() ? "(確定済)" : "(未確定)");
			String p = mPanel.getBorderTitle();
			// When the panel already shows exactly this text, the border is left untouched.
			if (p != null && s.equals(p)) {
				return;
			}
			mPanel.setBorderTitle(s);
		}

		/*
		 * サイズ調整
		 */

		private void adjustSize() {
			// Pinned dimensions override the panel's size and the others follow it. Example: width
			// 32, height -1 and a 400x600 panel give a 32x600 viewport. revalidate then lets the
			// layout pick up the new size.
			Dimension d = mPanel.getSize();
			if (width < 0 && height < 0) {
				setSize(d);
			} else if (height < 0) {
				setSize(new Dimension(width, (int) d.getHeight()));
			} else if (width < 0) {
				setSize(new Dimension((int) d.getWidth(), height));
			} else {
				setSize(new Dimension(width, height));
			}
			revalidate();
		}

		/**
		 * 幅の設定
		 * @param w
		 */
		public void setWidth(int w) {
			// Pass -1 to follow the panel; showViewports uses this for expand and collapse.
			width = w;
			adjustSize();
		}

		/**
		 * 高さの設定
		 * @param h
		 */
		public void setHeight(int h) {
			height = h;
			adjustSize();
		}

		/**
		 * 最小サイズ
		 */
		@Override
		public Dimension getMinimumSize() {
			// Returns null when nothing is pinned; otherwise a pinned dimension replaces the
			// inherited minimum, e.g. width 32 with an inherited 10x50 gives 32x50.
			if (width < 0 && height < 0) {
				return null;
			}
			Dimension d = super.getMinimumSize();
			if (height < 0) {
				return new Dimension(width, (int) d.getHeight());
			} else if (width < 0) {
				return new Dimension((int) d.getWidth(), height);
			}
			return new Dimension(width, height);
		}

		@Override
		public Dimension getMaximumSize() {
			// Same rule as getMinimumSize, applied to the inherited maximum size.
			if (width < 0 && height < 0) {
				return null;
			}
			Dimension d = super.getMaximumSize();
			if (height < 0) {
				return new Dimension(width, (int) d.getHeight());
			} else if (width < 0) {
				return new Dimension((int) d.getWidth(), height);
			}
			return new Dimension(width, height);
		}

		@Override
		public Dimension getPreferredSize() {
			// The two comparisons per axis together replace the preferred size with any pinned
			// value, whether larger or smaller. Example: preferred 400x600 with width 32 and
			// height -1 gives 32x600.
			Dimension d = super.getPreferredSize();
			int w = (int) d.getWidth();
			if (0 <= width && w < width) {
				w = width;
			}
			if (0 <= width && width < w) {
				w = width;
			}
			int h = (int) d.getHeight();
			if (0 <= height && h < height) {
				h = height;
			}
			if (0 <= height && height < h) {
				h = height;
			}
			return new Dimension(w, h);
		}

		/**
		 * 画面書き換え
		 */
		public void redraw() {
			// Delegates to the panel, which re-renders its items from its set.
			mPanel.redraw();
		}

		/*
		 * イベントの処理
		 */

		@Override
		public void actionPerformed(ActionEvent ae) {
			// 開閉
			boolean e = getExpandState();
			// A collapsed viewport is expanded and all widths are re-applied before scrolling, so
			// the location read next reflects the expanded layout.
			if (!e) {
				setExpandState(true);
				myScrollPane.showViewports();
			}
			// スクロール
			Point p = getLocation();
			// Moves the shared horizontal bar to this viewport's x position inside the scrolled
			// panel.
			myScrollPane.hbar1.setValue(p.x);
		}
	}

	/*
	 * initialization
	 *********************************************************/

	/**
	 * make JViewport for Year
	 * @param sp
	 */
	private void makeComponentY(MScrollPane<YSet> sp) {
		// Only yearly categories get year viewports, always six, for years 0 to 5. Each viewport
		// is appended in year order, which keeps list index equal to year for getViewport, and is
		// placed in mainPanelY at grid row y. Its title and edit state are set right away.
		if (category.isYearly()) {
			sp.viewports = new ArrayList<>();
			for (int y = 0; y < 6; y++) {
				category.getYSet(y);
				YPanel<C, YSet> p0 = createYPanel(sp, y, category);
				MViewport<YSet> vp = new MViewport<>(p0, sp);
				sp.viewports.add(vp);
				mainPanelY.addFill(0, y, 1, 1, vp, GridBagConstraints.NORTHWEST);
				vp.updateBorderTitle();
				p0.editStateIsChanged();
			}
			sp.viewports.trimToSize();
		}
		// Runs even for non-yearly categories, so the scroll pane always has mainPanelY as its
		// view, empty when there are no years.
		sp.setViewportView(mainPanelY);
	}

	/**
	 * make JViewport for Achievement
	 * @param sp
	 */
	private void makeComponentA(MScrollPane<ASet> sp) {
		// Achievement viewports are created for as many achievements as the category reports, in
		// index order, with the same per-viewport setup as the year viewports.
		if (category.hasAchievement()) {
			sp.viewports = new ArrayList<>();
			final int achs = category.getNumberOfAchievements();
			for (int a = 0; a < achs; a++) {
				category.getASet(a);
				APanel<C, ASet> p0 = createAPanel(sp, a, category);
				MViewport<ASet> vp = new MViewport<>(p0, sp);
				sp.viewports.add(vp);
				mainPanelA.addFill(0, a, 1, 1, vp, GridBagConstraints.NORTHWEST);
				vp.updateBorderTitle();
				p0.editStateIsChanged();
			}
			sp.viewports.trimToSize();
		}
		sp.setViewportView(mainPanelA);
	}

	/**
	 * 年度計画のパネルを作る
	 */
	abstract YPanel<C, YSet> createYPanel(MScrollPane<YSet> sp, int y, C cat);

	/**
	 * 達成状況のパネルを作る
	 */
	abstract APanel<C, ASet> createAPanel(MScrollPane<ASet> sp, int a, C cat);

	/**
	 * 同時に編集する Category の準備
	 * @param cat 計画または研究計画
	 */
	abstract void initializeAdditionalCategories(C cat);

	/**
	 * GUIを作る
	 * @param cat
	 * @param pcat
	 * @return EdbPanel 共通項目
	 */
	abstract EdbPanel makeComponent0(C cat, C pcat);

	/**
	 * 状態変数の更新
	 * 状態変数を参照して再描画
	 */
	void stateIsChanged() {
		/*
		 * 共通項目
		 */
		for (MPane cm : categoryItems) {
			// Common items need both write permission on their set and the item being enabled in
			// the category's current mode.
			cm.setEditable(cm.getMSet().canBeWritten(cm.item) && cm.item.isEnabled(category.getMode()));
		}
		/*
		 * 計画の読み込み用状態
		 */
		categoryIsReadable = category.canBeRead();
		/*
		 * 年度計画の書き込み用状態
		 */
		categoryIsWritable = category.canBeWritten();
		/*
		 * 年度計画
		 */
		for (int year = 0; year < 6; year++) {
			// Always walks six year ids; getViewport returns null for ids that have no viewport,
			// so non-yearly categories are skipped here.
			MViewport<YSet> vp = spY.getViewport(year);
			if (vp != null) {
				vp.mPanel.editStateIsChanged();
				vp.mPanel.redraw();
			}
		}
		/*
		 * 達成状況
		 */
		final int achs = category.getNumberOfAchievements();
		for (int a = 0; a < achs; a++) {
			MViewport<ASet> vp = spA.getViewport(a);
			if (vp != null) {
				vp.mPanel.editStateIsChanged();
				vp.mPanel.redraw();
			}
		}
		// Repaints the common panes and both scroll panes once all edit states have been updated.
		redraw();
	}

	/**
	 * @return 年度計画画面の説明に用いる文字列
	 */
	private String getYearSheetTitle() {
		// Plan categories use a fixed report label; any other kind uses its edit kind name.
		if (category.isPlan()) {
			return "年度計画実績報告";
		}
		return category.getKindNameForEdit();
	}

	/**
	 * @return 年度計画画面の説明に用いる文字列
	 * @param year 年度
	 */
	String getYearSheetTitle(int year) {
		// Same choice as the parameterless version, with the named year in 【】. For a plan this
		// gives "年度計画【<year name>】実績報告".
		if (category.isPlan()) {
			return "年度計画【" + category.getNameOfJYear(year) + "】実績報告";
		}
		return category.getKindNameForEdit() + "【" + category.getNameOfJYear(year) + "】";
	}

	/**
	 * @return 達成状況の説明に用いる文字列
	 * @param achi 達成状況
	 */
	String getAchievementSheetTitle(int achi) {
		// Built from the kind name and the achievement's name, prefixed with "〜".
		return category.getKindName() + "達成状況【〜" + category.getNameOfJAchievement(achi) + "】";
	}

	/**
	 * setTitle()
	 */
	private void setEditorTitle() {
		// The title takes the form "<sheet title>エディタ (コード: <code>[; <division>])" with "
		// (Modified)" added when edits exist. utlfEditorIsModified may run a full comparison here
		// and clears the `innovated` flag.
		String title = getYearSheetTitle();
		title += "エディタ (コード: " + category.getCodeName();
		if (category.isDivisioned()) {
			title += "; " + category.getDivisionName();
		}
		title += ")";
		if (utlfEditorIsModified()) {
			title += " (Modified)";
		}
		setTitle(title);
	}

	/**
	 * 年度計画のスクロールパネル
	 */
	MScrollPaneY spY = new MScrollPaneY();

	/**
	 * 達成状況のスクロールパネル
	 */
	MScrollPaneA spA = new MScrollPaneA();

	/*
	 * S interface to editor manager
	 */

	/**
	 * エディタのマネージャ
	 */
	private MTMPEditor<C> manager;

	/**
	 * Snapshot of one category taken at load or after a successful server save. `content` is what
	 * rewind restores; the per-part dictionaries are what isModified compares against.
	 */
	private static class OriginalData<C extends Category> {
		/**
		 * UTLFデータ
		 */
		UTLF mtmp;
		/**
		 * The whole content dictionary, stored by update and handed back to the category by
		 * rewind.
		 */
		private UDict content;
		private UDict pDict;
		private UDict[] yDict;
		private UDict[] aDict;
		/**
		 * Original content に修正があるか
		 */
		boolean is_modified = false;

		/**
		 * コンストラクタ
		 * @param cat
		 */
		OriginalData(C cat) {
			// Sized to six years and to the achievement count at construction; update and
			// isModified index aDict by the category's current count, so that count is expected to
			// stay the same for the editor's lifetime.
			yDict = new UDict[6];
			aDict = new UDict[cat.getNumberOfAchievements()];
		}

		/**
		 * 現在の内容を保存
		 * @param cat
		 */
		void update(C cat) {
			// Parts the category lacks are stored as null: pDict for non-plans, every yDict entry
			// for non-yearly categories, and every aDict entry when there are no achievements.
			// is_modified is reset because the snapshot now matches the content.
			content = cat.makeContentDict();
			if (cat.isPlan()) {
				pDict = cat.getPSet().makeDict(false).duplicate();
			} else {
				pDict = null;
			}
			if (cat.isYearly()) {
				for (int y = 0; y < 6; y++) {
					yDict[y] = cat.getYSet(y).makeDict(false).duplicate();
				}
			} else {
				for (int y = 0; y < 6; y++) {
					yDict[y] = null;
				}
			}
			final int achs = cat.getNumberOfAchievements();
			if (cat.hasAchievement()) {
				for (int a = 0; a < achs; a++) {
					aDict[a] = cat.getASet(a).makeDict(false).duplicate();
				}
			} else {
				for (int a = 0; a < achs; a++) {
					aDict[a] = null;
				}
			}
			is_modified = false;
		}

		/**
		 * 保存した内容に戻す
		 * @param cat
		 */
		void rewind(C cat) {
			/*
			 * 内容を置き換え
			 */
			cat.resetContent(content);
		}

		/**
		 * 行った修正の有無を確認
		 * @param cat
		 * @return 修正があるか
		 */
		boolean isModified(C cat) {
			// Checks the plan part, then each year, then each achievement. A null snapshot counts
			// as changed when the live part now yields a dictionary. The year and achievement
			// loops each stop after the first comparison that finds the flag set. Example: plan
			// unchanged, year 2 differs, so the year loop breaks at y = 2 and the achievement loop
			// stops after a = 0. The result is also cached in is_modified for callers that read it
			// right after.
			is_modified = false;
			if (cat.isPlan()) {
				if (pDict == null) {
					if (cat.getPSet().makeDict(false) != null) {
						is_modified = true;
					}
				} else if (!pDict.equivalentTo(cat.getPSet().makeDict(false))) {
					is_modified = true;
				}
			}
			// Runs for non-yearly categories too; their year snapshots are all null, so such a
			// category counts as modified only if a year set starts producing a dictionary.
			for (int y = 0; y < 6; y++) {
				if (yDict[y] == null) {
					if (cat.getYSet(y).makeDict(false) != null) {
						is_modified = true;
					}
				} else if (!yDict[y].equivalentTo(cat.getYSet(y).makeDict(false))) {
					is_modified = true;
				}
				if (is_modified) {
					break;
				}
			}
			if (cat.hasAchievement()) {
				final int achs = cat.getNumberOfAchievements();
				for (int a = 0; a < achs; a++) {
					if (aDict[a] == null) {
						if (cat.getASet(a).makeDict(false) != null) {
							is_modified = true;
						}
					} else if (!aDict[a].equivalentTo(cat.getASet(a).makeDict(false))) {
						is_modified = true;
					}
					if (is_modified) {
						break;
					}
				}
			}
			return is_modified;
		}
	}

	/**
	 * Categoryに対応するオリジナルデータ
	 */
	protected Map<C, OriginalData<C>> originals = new HashMap<>();

	/**
	 * 共通項目を表示するパネル
	 */
	EdbPanel categoryPanel;

	/**
	 * ポップアップメニュー
	 * **/
	private JPopupMenu popupMenu;

	/**
	 * 内容を元にオリジナルを更新する
	 * @param cat
	 */
	private void updateOriginal(C cat) {
		// Requires `cat` to be a key of `originals`; the constructor and
		// initializeAdditionalCategories add the entry before this is called.
		originals.get(cat).update(cat);
	}

	/**
	 * Constructor
	 * 年度の指定を受け付ける
	 * @param mgr マネージャ
	 * @param cat 対象カテゴリ
	 * @param ty 対象年度 (負: すべて開く)
	 * @param ta 対象達成状況 (負: すべて開く)
	 */
	CEditor(MTMPEditor<C> mgr, C cat, int ty, int ta) {
		// The order matters. The snapshot entry must exist before updateOriginal, additional
		// categories must be loaded before components are built, and the permission flags must be
		// set before makeComponent because viewport editability and menu enablement read them.
		edb = mgr.getEDB();
		/*
		 * Member variables
		 */
		originals.put(cat, new OriginalData<C>(cat));
		/*
		 * Make GUI
		 */
		setBounds(EdbGUI.getPreferredBounds(EdbGUI.applySlightMagnification(WIDTH),
				EdbGUI.applySlightMagnification(HEIGHT)));
		// Closing goes through processWindowEvent, which can veto the close before this default
		// applies.
		setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
		manager = mgr;
		category = cat;
		// Only plans and index measures are their own top category; for others it stays null
		// unless initializeAdditionalCategories sets a parent.
		if (category.isPlan()) {
			editorTopCategory = category;
		} else if (category.isIndexMeasure()) {
			editorTopCategory = category;
		}
		/*
		 * Initialize contents
		 */
		updateOriginal(category);
		/*
		 * Initialize additional categories
		 */
		initializeAdditionalCategories(category);
		/*
		 * Initialize Year / Achievement
		 */
		targetYear = ty;
		// Negative target values mean every year or achievement starts expanded; makeMenuBar
		// applies them.
		targetAchievement = ta;
		categoryIsReadable = category.canBeRead();
		categoryIsWritable = category.canBeWritten();
		/*
		 * Make components
		 */
		getContentPane().add(makeComponent());
		// Lays out the frame once the content is added, then shows it; the window is visible as
		// soon as the constructor returns.
		doLayout();
		addMouseListener(this);
		setVisible(true);
	}

	/*************************************************
	 * 計画の編集UI
	 *************************************************/

	/**
	 * MTMPの計画表示パネルを構成
	 * @return 計画編集パネル
	 */
	private JComponent makeComponent() {
		// Always builds the common panel; the year pane is added only for yearly categories and
		// the achievement pane only when achievements exist. With neither, the common panel alone
		// becomes the content and no split pane is made.
		EdbPanel yPane = null;
		EdbPanel aPane = null;
		/*
		 * 共通項目
		 */
		categoryPanel = makeComponent0(category, editorTopCategory);
		/*
		 * 年度ごとの内容
		 */
		if (category.isYearly()) {
			yPane = new EdbPanel();
			yPane.add(0, 0, 1, 1, new EdbLabel(getYearSheetTitle()), GridBagConstraints.NORTH);
			makeComponentY(spY);
			yPane.addFill(1, 0, 1, 1, spY, GridBagConstraints.CENTER);
		}
		/*
		 * 達成状況
		 */
		if (category.hasAchievement()) {
			aPane = new EdbPanel();
			aPane.add(0, 0, 1, 1, new EdbLabel(category.getKindName() + "達成状況"), GridBagConstraints.NORTH);
			makeComponentA(spA);
			aPane.addFill(1, 0, 1, 1, spA, GridBagConstraints.CENTER);
		}
		/*
		 * どれもなければ
		 */
		if (yPane == null && aPane == null) {
			// The menu bar is built once; makeMenuBar must run after the viewports exist because
			// it iterates over spY.viewports and spA.viewports.
			if (mainMenuBar == null) {
				makeMenuBar();
			}
			setEditorTitle();
			return categoryPanel;
		}
		// Common items go on top in their own scroll pane, and the year and achievement panes go
		// below.
		JSplitPane mainSplitPane = new JSplitPane(JSplitPane.VERTICAL_SPLIT);
		mainSplitPane.setTopComponent(new EdbScrollPane(categoryPanel));
		if (yPane != null && aPane != null) {
			JSplitPane yaSplitPane = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT);
			yaSplitPane.setLeftComponent(yPane);
			yaSplitPane.setRightComponent(aPane);
			mainSplitPane.setBottomComponent(yaSplitPane);
			// With both panes present they share the lower area, and a weight of 0.5 splits extra
			// width between them equally.
			yaSplitPane.setResizeWeight(0.5);
			yaSplitPane.setDividerSize(DIVIDER_SIZE);
		} else if (yPane != null) {
			mainSplitPane.setBottomComponent(yPane);
		} else {
			mainSplitPane.setBottomComponent(aPane);
		}
		// Index measures get a taller top area, 192 pixels instead of 128.
		mainSplitPane.setDividerLocation(category.isIndexMeasure() ? 192 : 128);
		mainSplitPane.setDividerSize(DIVIDER_SIZE);
		if (mainMenuBar == null) {
			makeMenuBar();
		}
		// Runs after makeMenuBar, which is where each viewport's initial open state is set from
		// targetYear and targetAchievement, so the widths reflect those targets.
		spY.showViewports();
		spA.showViewports();
		setEditorTitle();
		return mainSplitPane;
	}

	/**
	 * MenuBar
	 */
	public void makeMenuBar() {
		/*
		 * MenuBar
		 */
		mainMenuBar = new JMenuBar();
		// Builds every menu once; the file, archive and help menus are rebuilt on each opening by
		// edbMenuSelected.
		mainMenuBar.setFont(EdbGUI.MENU_FONT);
		/*
		 * Menu
		 */
		// エディタ
		fileMenu = new EdbMenu(new MLText("エディタ", "Editor"), EdbGUI.MENUBAR_FONT);
		// The first file menu holds only close and save; edbMenuSelected rebuilds it through
		// makeFileMenu every time it opens.
		fileMenu.add(new EdbMenu.Item(EdbGUI.mlt_Close, EdbMenu.getShortcutKeyStroke(KeyEvent.VK_W), this,
				"jp.ac.ixteria.edb.gui.EdbGUI.Close", true));
		// Save is enabled from the category write flag as it stood at build time; the rebuild on
		// opening picks up the current value.
		fileMenu.add(new EdbMenu.Item(new MLText("サーバに保存", "Save on Server"),
				EdbMenu.getShortcutKeyStroke(KeyEvent.VK_S), this, "jp.ac.ixteria.db.mtmp2.MTMPCommon.SaveToServer",
				categoryIsWritable));
		fileMenu.addEdbMenuListener(this);
		mainMenuBar.add(fileMenu);
		// 編集
		editMenu = new EdbMenu(EdbGUI.mlt_Edit, EdbGUI.MENUBAR_FONT);
		// Undo starts disabled; editorUndoPush enables it and editorUndo disables it once the
		// stack is empty.
		editMenu.add(undoMenuItem = new EdbMenu.Item(EdbGUI.mlt_Undo, EdbMenu.getShortcutKeyStroke(KeyEvent.VK_Z), this,
				"jp.ac.ixteria.edb.gui.EdbGUI.Undo", false));
		editMenu.addSeparator();
		editMenu.add(new EdbMenu.Item(new MLText("文字列の検索", "Find Text"), EdbMenu.getShortcutKeyStroke(KeyEvent.VK_F),
				this, "jp.ac.ixteria.db.mtmp2.MTMPCommon.OpenFindPanel"));
		mainMenuBar.add(editMenu);
		// 年度表示
		if (category.isYearly()) {
			EdbMenu yearViewMenu = new EdbMenu(new MLText("年度表示"), EdbGUI.MENUBAR_FONT);
			for (MViewport<YSet> vp : spY.viewports) {
				if (vp == null) {
					continue;
				}
				// A year starts open when no target is given or its id is at or after the target,
				// and void years start closed. Example: targetYear 2 leaves years 0 and 1
				// collapsed and opens 2 to 5 unless void.
				vp.setExpandState((targetYear < 0 || vp.getID() >= targetYear) && !vp.isVoid());
			}
			yearViewMenu.addMenuListener(new CEditorClosure(this));
			mainMenuBar.add(yearViewMenu);
		}
		// 達成状況表示
		if (category.hasAchievement()) {
			EdbMenu achievementViewMenu = new EdbMenu(new MLText("達成状況表示"), EdbGUI.MENUBAR_FONT);
			for (MViewport<ASet> vp : spA.viewports) {
				if (vp == null) {
					continue;
				}
				// The same opening rule, applied to achievements with targetAchievement.
				vp.setExpandState((targetAchievement < 0 || vp.getID() >= targetAchievement) && !vp.isVoid());
			}
			achievementViewMenu.addMenuListener(new CEditorClosure2(this));
			mainMenuBar.add(achievementViewMenu);
		}
		/*
		 * 案確定
		 */
		fixMenu = new EdbMenu(new MLText("案 / 確定"), EdbGUI.MENUBAR_FONT);
		// 案
		if (category.isYearly()) {
			// One "(案)" checkbox per year. Its initial state comes from the year set's draft flag,
			// and it is enabled only while the viewport is editable. It sends AdjustDrafts to spY.
			for (MViewport<YSet> vp : spY.viewports) {
				MLText text = new MLText(vp.getTitle() + "に(案)を付ける");
				boolean draft = category.getYSet(vp.getID()).isDraft();
				vp.cb_draft = new EdbMenu.CBItem(text, draft, spY, MScrollPane.Act_AdjustDrafts, vp.isEditable());
				fixMenu.add(vp.cb_draft);
			}
		}
		if (category.hasAchievement()) {
			// Achievement counterpart of the draft checkboxes; these send AdjustDrafts to spA.
			for (MViewport<ASet> vp : spA.viewports) {
				MLText text = new MLText("達成状況" + vp.getTitle() + "に(案)を付ける");
				boolean draft = category.getASet(vp.getID()).isDraft();
				vp.cb_draft = new EdbMenu.CBItem(text, draft, spA, MScrollPane.Act_AdjustDrafts, vp.isEditable());
				fixMenu.add(vp.cb_draft);
			}
		}
		// Registering this editor lets edbMenuSelected re-evaluate the checkbox enablement each
		// time the menu opens.
		fixMenu.addEdbMenuListener(this);
		fixMenu.addSeparator();
		// 確定
		if (category.isYearly()) {
			for (MViewport<YSet> vp : spY.viewports) {
				MLText text = new MLText(vp.getTitle() + "を確定");
				boolean fixed = vp.isFixed();
				// Fix checkboxes can be changed only by a supervisor and only for years that are
				// not void; the initial state mirrors the panel's fixed state.
				vp.cb_fix = new EdbMenu.CBItem(text, fixed, spY, MScrollPane.Act_AdjustFix, isSupervisor() && !vp.isVoid());
				fixMenu.add(vp.cb_fix);
			}
		}
		if (category.hasAchievement()) {
			for (MViewport<ASet> vp : spA.viewports) {
				MLText text = new MLText("達成状況" + vp.getTitle() + "を確定");
				boolean fixed = vp.isFixed();
				// Same fix checkbox rule, applied to achievements.
				vp.cb_fix = new EdbMenu.CBItem(text, fixed, spA, MScrollPane.Act_AdjustFix, isSupervisor() && !vp.isVoid());
				fixMenu.add(vp.cb_fix);
			}
		}
		mainMenuBar.add(fixMenu);
		/*
		 * 部局等取組
		 */
		if (category.hasDivisions()) {
			EdbMenu divisionMenu = new EdbMenu(new MLText("部局等取組"), EdbGUI.MENUBAR_FONT);
			// One item per division, each asking the manager to open an editor for that division's
			// code.
			for (Category d : Category.getDivisions(category)) {
				divisionMenu.add(new EdbMenu.Item(new MLText(
						d.getCodeName() + " (" + d.getDivisionName() + ") を開く..."), new OpenCEditor(d.getCodeName()),
						true));
			}
			mainMenuBar.add(divisionMenu);
		}
		// 資料リンク
		type73ArchiveMenu = new EdbMenu(new MLText("情報管理活用システム"), EdbGUI.MENUBAR_FONT);
		type73ArchiveMenu.addEdbMenuListener(this);
		mainMenuBar.add(type73ArchiveMenu);
		/*
		 * ヘルプ
		 */
		helpMenu = new EdbMenu(EdbGUI.mlt_Help, EdbGUI.MENUBAR_FONT);
		helpMenu.addEdbMenuListener(this); // forwards edbMenuSelected()
		mainMenuBar.add(helpMenu);
		setJMenuBar(mainMenuBar);
	}

	/*********************************************************
	 * 基本動作
	 *********************************************************/

	public void edbMenuSelected(EdbMenu menu, MenuEvent e) {
		// The file, archive and help menus are cleared and rebuilt on every opening. The fix menu
		// is only re-enabled, because editability and supervisor status can change after the menu
		// bar was built.
		if (menu == fileMenu) {
			menu.removeAll();
			makeFileMenu(menu);
		} else if (menu == fixMenu) {
			if (category.isYearly()) {
				for (CEditor<C>.MViewport<YSet> vp : spY.viewports) {
					vp.cb_draft.setEnabled(vp.isEditable());
				}
			}
			if (category.hasAchievement()) {
				for (CEditor<C>.MViewport<ASet> vp : spA.viewports) {
					vp.cb_draft.setEnabled(vp.isEditable());
				}
			}
			if (category.isYearly()) {
				for (CEditor<C>.MViewport<YSet> vp : spY.viewports) {
					vp.cb_fix.setEnabled(isSupervisor() && category.isYearly() && !vp.isVoid());
				}
			}
			if (category.hasAchievement()) {
				for (CEditor<C>.MViewport<ASet> vp : spA.viewports) {
					vp.cb_fix.setEnabled(isSupervisor() && category.hasAchievement() && !vp.isVoid());
				}
			}
		} else if (menu == type73ArchiveMenu) {
			menu.removeAll();
			// The folder path is the text of the "情報管理活用システム" item with "/" appended. The flag
			// passed to the opener is true for the registration folder item and false for the
			// browsing one, following their labels.
			String path = category.getItemInternalValue(category.getItemByName("情報管理活用システム")).getText() + "/";
			menu.add(new EdbMenu.Item(new MLText("この" + category.getKindName() + "の根拠資料フォルダ(登録用)を開く..."),
					new MTMPCommon.Type73ArchiveOpener(edb, path, true), TextUtility.textIsValid(path)));
			menu.add(new EdbMenu.Item(new MLText("この" + category.getKindName() + "の根拠資料フォルダ(閲覧用)を開く..."),
					new MTMPCommon.Type73ArchiveOpener(edb, path, false), TextUtility.textIsValid(path)));
		} else if (menu == helpMenu) {
			menu.removeAll();
			// The first help label uses the storage's name for the plan; the zoom and
			// scrolling-speed submenus are shared EDB menus.
			menu.add(new EdbMenu.Item(new MLText(manager.getStorage().getNameOfMTMP() + "エディタ"), this,
					"jp.ac.ixteria.db.mtmp2.MTMPCommon.HelpMTMPEditor"));
			menu.add(new EdbMenu.Item(new MLText("年度計画実績報告エディタ"), this,
					"jp.ac.ixteria.db.mtmp2.MTMPCommon.HelpCEditor"));
			menu.addSeparator();
			menu.add(new EdbMenu.ZoomMenu());
			menu.add(new EdbMenu.ScrollingSpeedMenu());
		}
	}

	/**
	 * ActionListener
	 */
	@Override
	public void actionPerformed(ActionEvent ae) {
		// Close asks about unsaved edits first; a false answer from askSave means cancel, so
		// nothing is closed or disposed.
		switch (ae.getActionCommand()) {
		case "jp.ac.ixteria.edb.gui.EdbGUI.Close":
			if (!askSave()) {
				return; // キャンセル
			}
			utlfEditorClose();
			dispose();
			break;
		/*
		 * Save
		 */
		case "jp.ac.ixteria.db.mtmp2.MTMPCommon.SaveToServer":
			// Saving from the menu asks for confirmation, listing the modified categories.
			storeToServer(true);
			break;
		/*
		 * Print
		 */
		case "jp.ac.ixteria.edb.gui.EdbGUI.Output":
			printYearReport();
			break;
		case "jp.ac.ixteria.edb.gui.EdbGUI.Print":
			printOutput();
			break;
		case "jp.ac.ixteria.db.mtmp2.MTMPCommon.PrintAchievement":
			printAchievement();
			break;
		/*
		 * Undo
		 */
		case "jp.ac.ixteria.edb.gui.EdbGUI.Undo":
			// Undo, find and the print commands below all end the current pane edit before doing
			// their work.
			editorUndo();
			break;
		/*
		 * Find
		 */
		case "jp.ac.ixteria.db.mtmp2.MTMPCommon.OpenFindPanel":
			openFindPanel();
			break;
		/*
		 * Help
		 */
		case "jp.ac.ixteria.db.mtmp2.MTMPCommon.HelpMTMPEditor":
			// Both help commands open a documentation page through EdbFile.
			EdbFile.openURL(edb, "http://docs.example/dist/EDB/Java/lib/mtmp2/doc/mtmp2editor.html");
			break;
		case "jp.ac.ixteria.db.mtmp2.MTMPCommon.HelpCEditor":
			EdbFile.openURL(edb, "http://docs.example/dist/EDB/Java/lib/mtmp2/doc/ceditor.html");
			break;
		default:
			EdbGUI.defaultActionPerformed(ae);
			break;
		}
	}

	/**
	 * 「ファイル」メニューを作る
	 * @param menu
	 */
	void makeFileMenu(EdbMenu menu) {
		/*
		 * 閉じる・保存
		 */
		menu.add(new EdbMenu.Item(EdbGUI.mlt_Close, EdbMenu.getShortcutKeyStroke(KeyEvent.VK_W), this,
				"jp.ac.ixteria.edb.gui.EdbGUI.Close", true));
		// Items are added both to `menu` and to `fileMenu`; edbMenuSelected passes fileMenu
		// itself, so all of them land in the same menu.
		menu.add(new EdbMenu.Item(new MLText("サーバに保存", "Save on Server"),
				EdbMenu.getShortcutKeyStroke(KeyEvent.VK_S), this, "jp.ac.ixteria.db.mtmp2.MTMPCommon.SaveToServer",
				categoryIsWritable));
		menu.addSeparator();
		/*
		 * 出力
		 */
		fileMenu.add(new EdbMenu.Item(new MLText("出力: " + getYearSheetTitle() + "..."), this,
				"jp.ac.ixteria.edb.gui.EdbGUI.Output", true));
		fileMenu.add(new EdbMenu.Item(new MLText("印刷..."), this, "jp.ac.ixteria.edb.gui.EdbGUI.Print", true));
		fileMenu.add(new EdbMenu.Item(new MLText("達成状況確認シート..."), this,
				"jp.ac.ixteria.db.mtmp2.MTMPCommon.PrintAchievement", true));
	}

	/*********************************************************
	 * R registry for pop-up
	 *********************************************************/

	class OpenCEditor implements ActionListener {

		/**
		 * Code of the category to open; the click is handed to the manager, which opens the editor
		 * for that code.
		 */
		String code;

		OpenCEditor(String c) {
			code = c;
		}

		@Override
		public void actionPerformed(ActionEvent ae) {
			manager.openCEditor(code);
		}
	}

	/*
	 * I pop-up menu
	 */

	/**
	 * ポップアップメニューを作る準備をする
	 * @param e
	 */
	void popupMake(MouseEvent e) {
		// Ends any pane edit before a new popup is started. Registering as listener lets a closed
		// or cancelled popup reset popupMenu to null, which isPopupShown reads.
		registEditorObject(null);
		popupMenu = new JPopupMenu();
		popupMenu.addPopupMenuListener(this);
	}

	@Override
	public void popupMenuCanceled(PopupMenuEvent e) {
		// Clearing the field marks that no popup is pending, so single- and double-click tests
		// work again.
		popupMenu = null;
	}

	@Override
	public void popupMenuWillBecomeVisible(PopupMenuEvent e) {
	}

	@Override
	public void popupMenuWillBecomeInvisible(PopupMenuEvent e) {
		popupMenu = null;
	}

	/**
	 * メニューを追加する
	 * @param m
	 */
	void popupAdd(JMenuItem m) {
		// popupMake must be called first; otherwise popupMenu is null here.
		popupMenu.add(m);
	}

	/**
	 * メニューの区切りを加える
	 */
	void popupSeparator() {
		// An empty popup gets no separator, so a menu never begins with one.
		if (popupMenu.getComponentCount() <= 0) return;
		popupMenu.add(new JSeparator());
	}

	/**
	 * メニューを開く
	 * @param e 発生したマウスイベント
	 * @return イベントを処理したか
	 */
	boolean popupShow(MouseEvent e) {
		// Shows the popup 8 pixels to the right of the click. An empty popup is discarded and
		// false is returned, so the caller can treat the click some other way.
		if (popupMenu.getComponentCount() > 0) {
			popupMenu.show(e.getComponent(), e.getX() + 8, e.getY());
			return true;
		}
		popupMenu = null;
		return false;
	}

	/**
	 * ポップアップメニューの用意ができているか
	 * @return ポップアップメニューの用意ができているか
	 */
	boolean isPopupShown() {
		return popupMenu != null;
	}

	/**
	 * マウスイベントがシングルクリックか
	 * @param e 発生したマウスイベント
	 * @return マウスイベントがシングルクリックか
	 */
	boolean isSimpleButton1Click(MouseEvent e) {
		// A plain single left click: button 1, no popup pending, not the platform popup trigger,
		// click count 1.
		return e.getButton() == 1 && !isPopupShown() && !e.isPopupTrigger() && e.getClickCount() == 1;
	}

	/**
	 * マウスイベントがダブルクリックか
	 * @param e 発生したマウスイベント
	 * @return マウスイベントがダブルクリックか
	 */
	boolean isSimpleButton1Click2(MouseEvent e) {
		// Same test as isSimpleButton1Click but for a click count of 2.
		return e.getButton() == 1 && !isPopupShown() && !e.isPopupTrigger() && e.getClickCount() == 2;
	}

	/*********************************************************
	 * Window
	 *********************************************************/

	/**
	 * @return ウィンドウタイトル
	 */
	public String edbWindowGetTitle() {
		return getTitle();
	}

	/**
	 * @param v
	 */
	public void edbWindowSetVisible(boolean v) {
		setVisible(v);
	}

	/**
	 * @param all
	 */
	void browserRedraw(boolean all) {
	}

	/*********************************************************
	 * E edit
	 *********************************************************/

	@Override
	public void mouseClicked(MouseEvent e) {
		// Any click that reaches the frame or a registered pane ends the current pane's edit.
		registEditorObject(null);
	}

	@Override
	public void mousePressed(MouseEvent e) {
	}

	@Override
	public void mouseReleased(MouseEvent e) {
	}

	@Override
	public void mouseEntered(MouseEvent e) {
	}

	@Override
	public void mouseExited(MouseEvent e) {
	}

	/**
	 * 編集が行われたか (修正の有無を再確認する必要があるか)
	 */
	private boolean innovated = true;

	/**
	 * Setting `innovated` forces the next utlfEditorIsModified to recompare; setEditorTitle calls
	 * it at once, so the title reflects the edit and the flag is cleared again.
	 */
	void editorInnovate() {
		innovated = true;
		manager.editorInnovate();
		setEditorTitle();
		redraw();
	}

	/**
	 * エディタを閉じる処理
	 */
	public void utlfEditorClose() {
		/*
		 * Find panel を閉じる
		 */
		if (findPanel != null) {
			// The find panel is closed, and every category in `originals`, including those loaded
			// alongside the main one, is told its editor has closed.
			findPanel.dispose();
			findPanel = null;
		}
		for (C cat : originals.keySet()) {
			cat.editorClosed();
		}
	}

	/*
	 * manage editor object
	 */

	/**
	 * 編集中のcomponent
	 * Swingの編集中と無関係
	 */
	private MPane editorObject = null;

	/**
	 * editor object の登録、編集開始、編集終了
	 * @param eo Edit対象パネル、または、nullで終了のみ
	 **/
	public void registEditorObject(MPane eo) {
		// Passing the pane already registered does nothing, so null twice in a row is harmless. An
		// edit that ends with a change triggers editorInnovate. When no new edit starts, including
		// for null, focus goes back to the window.
		if (editorObject == eo) {
			return; // 変更なし - null は重複終了
		}
		if (editorObject != null) { // 編集中のパネルがある
			// 編集中のパネルの終了
			if (editorObject.endEdit()) {
				editorInnovate();
			}
			editorObject = null;
		}
		if (eo != null && eo.startEdit()) {
			// 始まった
			editorObject = eo;
		} else {
			requestFocusInWindow();
		}
	}

	/**
	 * @return 編集中のデータに修正があるか
	 */
	public boolean utlfEditorIsModified() {
		// Categories without content are skipped. Unless something has marked the editor changed,
		// the cached per-category result is reused instead of comparing again. Example: right
		// after an edit `innovated` is true, so every category is compared; a second call then
		// just reads the cached flags.
		boolean is_modified = false;
		for (C cat : originals.keySet()) {
			if (!cat.hasContent()) {
				continue;
			}
			if (!innovated) {
				if (originals.get(cat).is_modified) {
					is_modified = true;
				}
				continue;
			}
			if (originals.get(cat).isModified(cat)) {
				is_modified = true;
			}
		}
		innovated = false;
		return is_modified;
	}

	/*********************************************************
	 * U undo
	 *********************************************************/

	/**
	 * やり直し (元に戻す) 対象とオリジナルデータ
	 */
	private class UndoContext {
		/**
		 * The undo target and the value it held before the change, handed back to its undo method.
		 */
		UndoInf mtp;
		Object value;

		UndoContext(UndoInf mtp, Object value) {
			this.mtp = mtp;
			this.value = value;
		}
	};

	/**
	 * Undo stack
	 */
	private Stack<UndoContext> undoStack = new Stack<>();

	/**
	 * @param mtp 元に戻す対象
	 * @return 共通項目の対象か
	 */
	private boolean isUndoForCategory(UndoInf mtp) {
		// Matches by identity against the common-item panes and the child panes of array panes;
		// year and achievement panes are not in categoryItems, so they return false.
		for (MPane cm : categoryItems) {
			if (cm == mtp) {
				return true;
			}
			if (cm instanceof MTextArrayPane) {
				for (MTextPane p : ((MTextArrayPane) cm).getChildren()) {
					if (p == mtp) {
						return true;
					}
				}
			}
		}
		return false;
	}

	/**
	 * 元に戻す情報を登録する
	 * @param mtp 対象
	 * @param value 変更前の値
	 */
	void editorUndoPush(UndoInf mtp, Object value) {
		// For a common item only the manager is notified; for year or achievement items the full
		// editorInnovate runs. Either way the undo menu item is enabled and the title is
		// refreshed.
		undoStack.push(new UndoContext(mtp, value));
		undoMenuItem.setEnabled(!undoStack.empty());
		if (isUndoForCategory(mtp)) {
			manager.editorInnovate();
		} else {
			editorInnovate();
		}
		setEditorTitle();
	}

	/**
	 * 元に戻す
	 */
	void editorUndo() {
		// Ends any edit in progress before popping, so the pane being undone is not in edit mode.
		// Each call undoes one entry, most recent first.
		registEditorObject(null);
		if (!undoStack.empty()) {
			UndoContext uc = undoStack.pop();
			if (uc != null) {
				uc.mtp.undo(uc.value);
				if (isUndoForCategory(uc.mtp)) {
					manager.editorInnovate();
				} else {
					editorInnovate();
				}
			}
		}
		setEditorTitle();
		undoMenuItem.setEnabled(!undoStack.empty());
	}

	/*********************************************************
	 * (interface UndoInf)
	 *********************************************************/

	/**
	 * 元に戻す (Undo) 対象
	 */
	interface UndoInf {

		/**
		 * 値を戻す
		 * @param value 設定値
		 * @return 変更の有無
		 */
		boolean undo(Object value);

	}

	/*********************************************************
	 * F Find
	 *********************************************************/

	/**
	 * Find panel
	 */
	private FindPanel<C> findPanel;

	/*********************************************************
	 * FindPanel.Client
	 */

	@Override
	public List<C> getActiveCategories() {
		// A new list of every category edited here, the main one and any added by
		// initializeAdditionalCategories; its order follows the HashMap and is not fixed.
		List<C> list = new ArrayList<>();
		list.addAll(originals.keySet());
		return list;
	}

	@Override
	public void findPanelClosed() {
		// Lets the next openFindPanel create a fresh panel instead of reusing a closed one.
		findPanel = null;
	}

	/**
	 * 検索パネルを開く
	 */
	public void openFindPanel() {
		// Creates the find panel on first use; later calls show the existing panel again and bring
		// it to the front.
		if (findPanel == null) {
			findPanel = new FindPanel<>(this);
		} else {
			findPanel.setVisible(true);
			findPanel.toFront();
		}
	}

	/*********************************************************
	 * S save
	 *********************************************************/

	/**
	 * 保存先のUTLFファイル
	 */
	private File mtmpFile;

	/**
	 * EDB サーバに保存
	 * @param ask 確認するか
	 * @return 保存成功したか
	 */
	public boolean storeToServer(boolean ask) {
		// Phase one refreshes each category's modified flag and lists the changed ones as
		// "<kind>（<code>）", one per line. Phase two asks for confirmation when `ask` is set. Phase
		// three stores every changed category. When nothing is modified, the prompt still appears,
		// with an empty list.
		registEditorObject(null);
		/*
		 * 修正のある計画
		 */
		StringBuilder sb = new StringBuilder();
		for (C cat : originals.keySet()) {
			if (!cat.hasContent()) {
				continue;
			}
			OriginalData<C> org = originals.get(cat);
			org.isModified(cat);
			if (!org.is_modified) {
				continue;
			}
			// A newline is added only between entries, so one changed category produces a single
			// line.
			if (TextUtility.textIsValid(sb)) {
				sb.append("\n");
			}
			sb.append(cat.getKindName()).append("（").append(cat.getCodeName()).append("）");
		}
		if (ask && !EdbGUI
				.confirm(this, new MLText("サーバに保存", "Save on Server"), new MLText(sb + "\nをサーバに保存しますか?"))) {
			return false;
		}
		/*
		 * Store
		 */
		boolean status = true;
		// A category without content marks the whole save as failed without stopping the loop. A
		// false answer from storeContent stops the loop, while a UTLFException is reported and the
		// loop goes on.
		for (C cat : originals.keySet()) {
			try {
				if (!cat.hasContent()) {
					status = false;
					continue;
				}
				OriginalData<C> org = originals.get(cat);
				// Uses the flags refreshed in phase one, so categories unchanged at that point are
				// not sent.
				if (!org.is_modified) {
					continue;
				}
				/*
				 * set UTLF
				 */
				String cname = cat.getCodeName();
				UTLF mtmp = new UTLF();
				// Each category is stored as a new UTLF carrying the storage's term, the plan
				// format, the current date and its content dictionary.
				mtmp.setTitle(manager.getStorage().getTermOfMTMP() + "中期計画(計画コード: " + cname + ")");
				mtmp.setFormat(manager.getStorage().getFormatOfPlan());
				mtmp.setDateNow();
				mtmp.setContentDict(cat.makeContentDict());
				/*
				 * storeContent
				 */
				if (!manager.getStorage().storeContent(cat.getCodeName(), mtmp)) {
					status = false;
					break;
				}
				// Only categories stored successfully get a new snapshot, so after a partial
				// failure the unsaved ones still count as modified.
				updateOriginal(cat);
			} catch (UTLFException ex) {
				EdbGUI.showAlert(null, new MLText("保存に失敗しました．\n" + ex, "Failed to save.\n" + ex));
				status = false;
			}
		}
		if (status) {
			EdbGUI.showNotice(null, new MLText("サーバに保存しました．", "Saved on server."));
			// After a full success the undo history is dropped and the title and display are
			// refreshed.
			undoStack.clear();
			editorInnovate();
		} else {
			EdbGUI.showAlert(null, new MLText("保存に失敗しました．", "Failed to save."));
		}
		return status;
	}

	/**
	 * 保存せずにSetDictを戻す
	 */
	private void rewindToOriginal() {
		// Refreshes each category's modified flag and resets only the changed ones to their
		// snapshot content; afterwards only the manager is notified.
		registEditorObject(null);
		/*
		 * 修正のある計画
		 */
		for (C cat : originals.keySet()) {
			if (!cat.hasContent()) {
				continue;
			}
			OriginalData<C> org = originals.get(cat);
			org.isModified(cat);
			if (!org.is_modified) {
				continue;
			}
			org.rewind(cat);
		}
		manager.editorInnovate();
	}

	/**
	 * Save as file
	 * UTLF ファイルに保存する
	 * @param file 保存先
	 * @return 保存に成功したか
	 */
	public boolean save(File file) {
		// Writes the main category's content into the UTLF object kept on its OriginalData,
		// created on first use and reused by later file saves. The snapshot is not updated here;
		// only the undo stack is cleared.
		try {
			OriginalData<C> org = originals.get(category);
			if (org.mtmp == null) {
				org.mtmp = new UTLF();
			}
			org.mtmp.setContentDict(category.makeContentDict());
			org.mtmp.setFormat(manager.getStorage().getFormatOfPlan());
			org.mtmp.setDateNow();
			org.mtmp.save(file);
			undoStack.clear();
			setEditorTitle();
			return true;
		} catch (UTLFException | IOException ex) {
			EdbGUI.showAlert(null, new MLText("保存に失敗しました．\n" + ex, "Failed to save.\n" + ex));
			return false;
		}
	}

	/**
	 * UTLF ファイルに保存する
	 * @param as 保存先を選び直すか
	 * @return 保存に成功したか
	 */
	private boolean saveProcedure(boolean as) {
		// Without `as` and with a remembered file, it saves straight there under a wait cursor.
		// Otherwise a chooser proposes the remembered file, or "<code>.utlf" when none exists.
		registEditorObject(null);
		if (!as && mtmpFile != null) {
			EdbCursor.setWaitCursor(this);
			boolean st = save(mtmpFile);
			EdbCursor.setNormalCursor(this);
			return st;
		}
		JFileChooser chooser = new JFileChooser(EdbPreferences.getWarehouseDirectory());
		File file = mtmpFile;
		if (file == null) {
			file = new File(category.getCodeName() + ".utlf");
		}
		chooser.setSelectedFile(file);
		// The chooser starts in the remembered file's folder only when `as` is set and that file
		// has a parent.
		if (as && file.getParent() != null) {
			chooser.setCurrentDirectory(new File(file.getParent()));
		}
		int result = chooser.showSaveDialog(this);
		// Only CANCEL_OPTION aborts; other results go on with the selected file.
		if (result == JFileChooser.CANCEL_OPTION) {
			return false;
		}
		file = chooser.getSelectedFile();
		// A name without a dot gets ".utlf" appended: "plan" becomes "plan.utlf", while "plan.txt"
		// is kept as given.
		int i = file.getName().lastIndexOf('.');
		if (i < 0) {
			file = new File(file.getPath() + ".utlf");
		}
		EdbCursor.setWaitCursor(this);
		boolean st = save(file);
		if (st) {
			// The file is remembered only after a successful save, so a failed "save as" keeps the
			// previous target.
			mtmpFile = file;
		}
		EdbCursor.setNormalCursor(this);
		return st;
	}

	/**
	 * 再描画
	 */
	public void innovate() {
		// Only repaints the frame; the content is not re-read.
		repaint();
	}

	public void editorManagerProgressIncrement() {
	}

	public void editorManagerProgressReset(int num) {
	}

	public void editorManagerProgressSetDeterminate(boolean d) {
	}

	/**
	 * Returns true when closing may go on. Yes saves without a second prompt, and closing proceeds
	 * only if the save succeeded. No rewinds the changes and proceeds. Cancel or dismissing the
	 * dialog returns false.
	 */
	private boolean askSave() {
		if (utlfEditorIsModified()) {
			int result = JOptionPane.showConfirmDialog(this, "編集中のデータは修正されています．\n修正内容をサーバに保存しますか?",
					"編集終了", JOptionPane.YES_NO_CANCEL_OPTION, JOptionPane.QUESTION_MESSAGE);
			switch (result) {
			case JOptionPane.YES_OPTION:
				return storeToServer(false);
			case JOptionPane.NO_OPTION:
				rewindToOriginal();
				break;
			case JOptionPane.CANCEL_OPTION:
				return false;
			default:
				return false;
			}
		}
		return true;
	}

	@Override
	public void processWindowEvent(WindowEvent ev) {
		// Returning before super.processWindowEvent on a cancelled close stops the event, so
		// DISPOSE_ON_CLOSE does not run. WINDOW_CLOSED runs the close cleanup.
		switch (ev.getID()) {
		case WindowEvent.WINDOW_CLOSING:
			if (!askSave()) {
				return; // キャンセル
			}
			break;
		case WindowEvent.WINDOW_CLOSED:
			utlfEditorClose();
			break;
		}
		super.processWindowEvent(ev);
	}

	/*********************************************************
	 * Print
	 *********************************************************/

	/**
	 * printYearReport
	 * 年度計画の実績を出力する
	 */
	private void printYearReport() {
		// The chooser returns 0 on OK; any other result cancels. Each media string maps to one
		// printer, and the two DOCX choices differ only in setBigDigit, which the label describes
		// as converting single digits to full width.
		registEditorObject(null);
		/*
		 * 出力形式の選択
		 */
		List<MMChooser.RB> mediaList = new ArrayList<>();
		mediaList.add(new MMChooser.RB("HTML", new MLText("Web Browser用", "for Web Browser")));
		mediaList.add(new MMChooser.RB("DOCX", new MLText("Microsoft Word用", "for Microsoft Word")));
		mediaList.add(new MMChooser.RB("DOCX ('1'→'１')", new MLText("Microsoft Word用 (1桁数字を全角変換)", "for Microsoft Word (convert 1 digit to full width)")));
		mediaList.add(new MMChooser.RB("XLS", new MLText("Microsoft Excel用", "for Microsoft Excel")));
		MMChooser mmChooser = new MMChooser(manager.getStorage(), MMChooser.Kind.YEAR, true, null, null, mediaList,
				manager.getMaster().collectDivisionNames(category));
		// The division question is offered only when the category is not itself a division.
		mmChooser.askWithDivision = !category.isDivision();
		int result = mmChooser.show(this);
		if (result != 0) {
			return;
		}
		String media = mmChooser.getSelectedMedia();
		int year = mmChooser.getSelectedYear();
		MMPrinter<C> mmp;
		if ("HTML".equals(media)) {
			mmp = new MMPrinter.HTML<>(manager, edb);
		} else if ("DOCX".equals(media)) {
			mmp = new MMPrinter.DOCX<>(manager, edb, false, false);
			mmp.setBigDigit(false);
		} else if ("DOCX ('1'→'１')".equals(media)) {
			mmp = new MMPrinter.DOCX<>(manager, edb, false, false);
			mmp.setBigDigit(true);
		} else if ("XLS".equals(media)) {
			mmp = new MMPrinter.XLS<>(manager, edb);
		} else {
			return;
		}
		MMPrinter.Config mmpConfig = mmChooser.createConfig(category.getMode());
		/*
		 * 出力
		 */
		try {
			EdbCursor.setWaitCursor(this);
			// The temp file is named after the selected year. The printer runs open, start,
			// header, body, end and close in that order before the file is opened, and
			// deleteOnExit removes it when the JVM exits.
			File file = File.createTempFile("mtmp-" + year + "-", mmp.getExtension());
			mmp.open(file);
			mmp.start(mmp.getYearReportTitle(manager.getStorage(), category, year, true));
			mmp.printYearReportHeader(mmpConfig);
			mmp.printYearReport(category, year, mmpConfig);
			// The file is opened after end() and close() are called.
			mmp.end();
			mmp.close();
			EdbFile.open(file);
			file.deleteOnExit();
		} catch (IOException ex) {
			EdbGUI.showAlert(null, new MLText("一時ファイルの作成に失敗しました．\n" + ex, "Failed to create temporary file.\n" + ex));
		} finally {
			// The wait cursor is restored in `finally`, so an IOException does not leave it stuck.
			EdbCursor.setNormalCursor(this);
		}
	}

	/**
	 * printOutput
	 * 年度計画と達成状況を出力する
	 */
	private void printOutput() {
		// The chooser's selected year is turned into a count of years: index 3 means 4 years. The
		// two XLS choices differ only in the yearsBeArrangedInRow config flag.
		registEditorObject(null);
		/*
		 * 出力形式の選択
		 */
		List<MMChooser.RB> madiaList = new ArrayList<>();
		madiaList.add(new MMChooser.RB("HTML", new MLText("Web Browser用", "for Web Browser")));
		madiaList.add(new MMChooser.RB("DOCX", new MLText("Microsoft Word用", "for Microsoft Word")));
		madiaList.add(new MMChooser.RB("DOCX ('1'→'１')", new MLText("Microsoft Word用 (1桁数字を全角変換)", "for Microsoft Word (conver 1 digit to full width)")));
		madiaList.add(new MMChooser.RB("XLS (年度:列)",
				new MLText("Microsoft Excel用（年度データを列方向に配列）", "for Microsoft Excel（年度データを列方向に配列）")));
		madiaList.add(new MMChooser.RB("XLS (年度:行)",
				new MLText("Microsoft Excel用（年度データを行方向に配列）", "for Microsoft Excel（年度データを行方向に配列）")));
		MMChooser mmChooser = new MMChooser(manager.getStorage(), MMChooser.Kind.YEAR, false, null, null, madiaList,
				manager.getMaster().collectDivisionNames(category));
		mmChooser.askWithDivision = !category.isDivision();
		int result = mmChooser.show(this);
		if (result != 0) {
			return;
		}
		MMPrinter.Config mmpConfig = mmChooser.createConfig(category.getMode());
		String media = mmChooser.getSelectedMedia();
		int years = mmChooser.getSelectedYear() + 1;
		MMPrinter<C> mmp;
		if ("HTML".equals(media)) {
			mmp = new MMPrinter.HTML<>(manager, edb);
		} else if ("DOCX".equals(media)) {
			mmp = new MMPrinter.DOCX<>(manager, edb, true, true);
			mmp.setBigDigit(false);
		} else if ("DOCX ('1'→'１')".equals(media)) {
			mmp = new MMPrinter.DOCX<>(manager, edb, true, true);
			mmp.setBigDigit(true);
		} else if ("XLS (年度:列)".equals(media)) {
			mmp = new MMPrinter.XLS<>(manager, edb);
			mmpConfig.yearsBeArrangedInRow = false;
		} else if ("XLS (年度:行)".equals(media)) {
			mmp = new MMPrinter.XLS<>(manager, edb);
			mmpConfig.yearsBeArrangedInRow = true;
		} else {
			return;
		}
		/*
		 * output
		 */
		try {
			EdbCursor.setWaitCursor(this);
			File file = File.createTempFile("mtmp-" + years + "-", mmp.getExtension());
			mmp.open(file);
			mmp.start(mmp.getOutputTitle(manager.getStorage(), category, years));
			mmp.printOutputHeader(mmpConfig, years);
			// For storage version 2 the achievement count is derived from the year count: 6 years
			// give (6 - 4) * 2 = 4, and 4 or fewer years give 0. For other versions it equals the
			// year count.
			int achs = years;
			if (manager.getStorage().getVersion() == 2) {
				achs = years >= 4 ? (years - 4) * 2 : 0;
			}
			mmp.printOutput(category, years, achs, mmpConfig);
			mmp.end();
			mmp.close();
			EdbFile.open(file);
			file.deleteOnExit();
		} catch (IOException ex) {
			EdbGUI.showAlert(null, new MLText("一時ファイルの作成に失敗しました．\n" + ex, "Failed to create temporary file.\n" + ex));
		} finally {
			EdbCursor.setNormalCursor(this);
		}
	}

	/**
	 * printAchievement
	 * 達成状況確認シートを出力する
	 */
	private void printAchievement() {
		// Uses Kind.NONE in the chooser; only HTML or DOCX output is offered, and DOCX uses a
		// 7.0-point character size.
		registEditorObject(null);
		/*
		 * 出力形式の選択
		 */
		List<MMChooser.RB> mediaList = new ArrayList<>();
		mediaList.add(new MMChooser.RB("HTML", new MLText("Web Browser用", "for Web Browser")));
		mediaList.add(new MMChooser.RB("DOCX", new MLText("Microsoft Word用", "for Microsoft Word")));
		MMChooser mmChooser = new MMChooser(manager.getStorage(), MMChooser.Kind.NONE, false, null, null,
				mediaList, manager.getMaster().collectDivisionNames(category));
		mmChooser.askWithDivision = !category.isDivision();
		int result = mmChooser.show(this);
		if (result != 0) {
			return;
		}
		String media = mmChooser.getSelectedMedia();
		// Printer
		MMPrinter<C> mmp;
		if ("HTML".equals(media)) {
			mmp = new MMPrinter.HTML<>(manager, edb);
		} else if ("DOCX".equals(media)) {
			MMPrinter.DOCX<C> docx = new MMPrinter.DOCX<>(manager, edb, true, false);
			docx.setCharPoint(7.0f);
			mmp = docx;
			mmp.setBigDigit(false);
		} else {
			return;
		}
		MMPrinter.Config mmpConfig = mmChooser.createConfig(category.getMode());
		/*
		 * 出力
		 */
		try {
			EdbCursor.setWaitCursor(this);
			// Same open, start, header, body, end and close sequence as the other reports, into a
			// temp file that is deleted when the JVM exits.
			File file = File.createTempFile("achievement-", mmp.getExtension());
			mmp.open(file);
			mmp.start(mmp.getAchievementTitle(manager.getStorage(), category));
			mmp.printAchievementHeader(mmpConfig);
			mmp.printAchievement(category, mmpConfig);
			mmp.end();
			mmp.close();
			EdbFile.open(file);
			file.deleteOnExit();
		} catch (IOException ex) {
			EdbGUI.showAlert(null, new MLText("一時ファイルの作成に失敗しました．\n" + ex, "Failed to create temporary file.\n" + ex));
		} finally {
			EdbCursor.setNormalCursor(this);
		}
	}

	/*********************************************************
	 * Category2 / Category3 用エディタ
	 *********************************************************/

	/**
	 * Category2 用のエディタ
	 */
	public static class CEditor2 extends CEditor<Category2> {
		/**
		 * Passes straight to the shared constructor, which calls the three hooks below in order.
		 */
		CEditor2(MTMPEditor<Category2> mgr, Category2 cat, int ty, int ta) {
			super(mgr, cat, ty, ta);
		}

		/**
		 * Category2 editors edit only their own category, so `originals` holds just the main one.
		 */
		@Override
		void initializeAdditionalCategories(Category2 cat) {
		}

		@Override
		YPanel<Category2, YSet> createYPanel(CEditor<Category2>.MScrollPane<YSet> sp, int y, Category2 cat) {
			// Year y takes background color y mod 6; with six colors and six years, each year gets
			// its own color.
			return new YPanel2(this, sp, y, cat.getNameOfADJYear(y), cat.getYState(y), YearBGC[y % YearBGC.length]);
		}

		@Override
		APanel<Category2, ASet> createAPanel(CEditor<Category2>.MScrollPane<ASet> sp, int a, Category2 cat) {
			// Achievements cycle through the four achievement colors, so achievement 5 reuses
			// color 1.
			return new APanel2(this, sp, a, cat.getNameOfADJAchievement(a), cat.getAState(a),
					AchievementBGC[a % AchievementBGC.length]);
		}

		@Override
		EdbPanel makeComponent0(Category2 cat, Category2 pcat) {
			// Three layouts: a common-view category shows the shared viewpoint and note, an
			// ordinary plan shows goal and plan, and an index or index measure shows viewpoint,
			// note and index. Each pane is also added to categoryItems so stateIsChanged, redraw
			// and undo can find it.
			EdbPanel panel = new EdbPanel();
			MPane p;
			if (cat.isCommonView()) {
				panel.add(0, 0, p = makeCategoryItem(cat, cat.getItemByName("共通観点")));
				categoryItems.add(p);
				panel.add(1, 0, p = makeCategoryItem(cat, cat.getItemByName("注釈")));
				categoryItems.add(p);
			} else if (!cat.isIndex() && !cat.isIndexMeasure()) {
				panel.add(0, 0, p = makeCategoryItem(cat, cat.getItemByName("中期目標")));
				categoryItems.add(p);
				panel.add(1, 0, p = makeCategoryItem(cat, cat.getItemByName("中期計画")));
				categoryItems.add(p);
			} else {
				panel.add(0, 0, p = makeCategoryItem(cat, cat.getItemByName("共通観点")));
				categoryItems.add(p);
				panel.add(1, 0, p = makeCategoryItem(cat, cat.getItemByName("注釈")));
				categoryItems.add(p);
				panel.add(2, 0, p = makeCategoryItem(cat, cat.getItemByName("指標")));
				categoryItems.add(p);
			}
			// The archive item is shown for every kind; its text is also the folder path read by
			// the archive menu.
			panel.add(0, 1, 2, p = makeCategoryItem(cat, cat.getItemByName("情報管理活用システム")));
			categoryItems.add(p);
			if (cat.isYearly()) {
				panel.add(1, 1, 1, 2, p = makeCategoryAItem(cat, cat.getItemByName("担当者")),
						GridBagConstraints.NORTHEAST);
				categoryItems.add(p);
			}
			if (!cat.isCommonView() && !cat.isIndex() && !cat.isIndexMeasure()) {
				// The judgment choice is shown only for ordinary plans; getItemByName is cast to
				// MCItem for it.
				panel.add(1, 2, 1, 2, p = makeCategoryCItem(cat, (MCItem) cat.getItemByName("判定")),
						GridBagConstraints.NORTHEAST);
				categoryItems.add(p);
			}
			// Editability is recomputed with the mode check, which the makeCategory* helpers leave
			// out.
			for (MPane cm : categoryItems) {
				cm.setEditable(cm.getMSet().canBeWritten(cm.item) && cm.item.isEnabled(cat.getMode()));
			}
			panel.addPadding(4, 0, cat.getItems().length);
			// Clicks on the panel background reach mouseClicked and end any pane edit.
			panel.addMouseListener(this);
			panel.setBackground(new Color(0.95f, 0.95f, 0.95f));
			return panel;
		}
	}

	/**
	 * Category3 用のエディタ
	 */
	public static class CEditor3 extends CEditor<Category3> {
		/**
		 * Passes straight to the shared constructor, which calls the three hooks below in order.
		 */
		CEditor3(MTMPEditor<Category3> mgr, Category3 cat, int ty, int ta) {
			super(mgr, cat, ty, ta);
		}

		@Override
		void initializeAdditionalCategories(Category3 cat) {
			// Runs after the main snapshot and before any component is built. A category with
			// divisions loads every division for joint editing. A division, or an index measure
			// under an index measure, loads its parent and every sibling. Each loaded category
			// gets content, its own OriginalData entry, a snapshot and this editor.
			if (cat.hasDivisions()) {
				/*
				 * 部局等取組を同時に編集する
				 */
				for (Category3 div : cat.getDivisions()) {
					div.retrieveContent();
					// The OriginalData is built after retrieveContent, so its arrays are sized
					// from the category as it stands once loaded.
					OriginalData<Category3> org = new OriginalData<>(div);
					originals.put(div, org);
					org.update(div);
					div.editor = this;
				}
			} else if (cat.isDivision() || (cat.isIndexMeasure() && cat.parentIsIndexMeasure())) {
				/*
				 * 親と兄弟を同時に編集する
				 */
				Category3 pcat = Category3.getParent(cat);
				if (pcat.isPlan() || pcat.isIndexMeasure()) {
					// The parent replaces the top category only when it is a plan or index
					// measure; makeComponent0 receives it next as `pcat`.
					editorTopCategory = pcat;
				}
				pcat.retrieveContent();
				OriginalData<Category3> org = new OriginalData<>(pcat);
				originals.put(pcat, org);
				org.update(pcat);
				pcat.editor = this;
				for (Category3 div : pcat.getDivisions()) {
					// The category itself is skipped because the constructor has already added it
					// to `originals`.
					if (div == cat) {
						continue;
					}
					div.retrieveContent();
					org = new OriginalData<>(div);
					originals.put(div, org);
					org.update(div);
					div.editor = this;
				}
			}
		}

		@Override
		YPanel<Category3, YSet> createYPanel(CEditor<Category3>.MScrollPane<YSet> sp, int y, Category3 cat) {
			// Same year panel setup as Category2, built with YPanel3.
			return new YPanel3(this, sp, y, cat.getNameOfADJYear(y), cat.getYState(y), YearBGC[y % YearBGC.length]);
		}

		@Override
		APanel<Category3, ASet> createAPanel(CEditor<Category3>.MScrollPane<ASet> sp, int a, Category3 cat) {
			// Achievement panels here are labelled with getNameOfADJYear and colored from YearBGC
			// by index.
			return new APanel3(this, sp, a, cat.getNameOfADJYear(a), cat.getAState(a), YearBGC[a % YearBGC.length]);
		}

		@Override
		EdbPanel makeComponent0(Category3 cat, Category3 pcat) {
			// Laid out as a single column of main items, with the archive, assignee and judgment
			// items in a second column.
			EdbPanel panel = new EdbPanel();
			MPane p;
			if (cat.isCommonView()) {
				panel.add(0, 0, p = makeCategoryItem(cat, cat.getItemByName("共通観点")));
				categoryItems.add(p);
				panel.add(0, 1, p = makeCategoryItem(cat, cat.getItemByName("注釈")));
				categoryItems.add(p);
			} else if (!cat.isIndex() && !cat.isIndexMeasure()) {
				panel.add(0, 0, p = makeCategoryItem(cat, cat.getItemByName("中期目標")));
				categoryItems.add(p);
				panel.add(0, 1, p = makeCategoryItem(cat, cat.getItemByName("中期計画")));
				categoryItems.add(p);
				// For ordinary plans, the "達成目標" pane is bound to the top category's plan set
				// rather than to `cat`; that needs a non-null `pcat` with a plan set. Edits there
				// go to that set, and undo treats the pane as a common item.
				panel.add(0, 2, p = makeCategoryItem(pcat.getPSet(), pcat.getPSet().getItemByName("達成目標")));
				categoryItems.add(p);
			} else {
				panel.add(0, 0, p = makeCategoryItem(cat, cat.getItemByName("共通観点")));
				categoryItems.add(p);
				panel.add(0, 1, p = makeCategoryItem(cat, cat.getItemByName("注釈")));
				categoryItems.add(p);
				panel.add(0, 2, p = makeCategoryItem(cat, cat.getItemByName("指標")));
				categoryItems.add(p);
			}
			// Same rules as Category2 for which items appear, with the archive item at the top of
			// the second column.
			panel.add(1, 0, p = makeCategoryItem(cat, cat.getItemByName("情報管理活用システム")));
			categoryItems.add(p);
			if (cat.isYearly()) {
				panel.add(1, 1, p = makeCategoryAItem(cat, cat.getItemByName("担当者")));
				categoryItems.add(p);
			}
			if (!cat.isCommonView() && !cat.isIndex() && !cat.isIndexMeasure()) {
				panel.add(1, 2, p = makeCategoryCItem(cat, (MCItem) cat.getItemByName("判定")));
				categoryItems.add(p);
			}
			// As in Category2, editability is recomputed with the mode check after all panes
			// exist.
			for (MPane cm : categoryItems) {
				cm.setEditable(cm.getMSet().canBeWritten(cm.item) && cm.item.isEnabled(cat.getMode()));
			}
			panel.addPadding(4, 0, cat.getItems().length);
			panel.addMouseListener(this);
			panel.setBackground(new Color(0.95f, 0.95f, 0.95f));
			return panel;
		}
	}

}
