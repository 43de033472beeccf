/*
 * Shows one column's registered data as a header label over a panel of child datum panes, and
 * keeps the `children` list, the panel and the column data `tc` consistent with each other. The
 * constructor resolves `tc` through `getTC`, which creates and appends one when none exists,
 * builds the header and fills `children` with `makeChildren`. After that, `remakeChildren`
 * normalizes the pane layout and `show` places the panes into `datumPanel`. Child panes report
 * edits through `editorOwnerObjectChanged`, which re-normalizes, redisplays and notifies the
 * owner, and `collect` writes the panes' data back into `tc`. Popup-menu actions, undo snapshots
 * of `children` and drag and drop all funnel through `addDatumPane` or `remakeChildren` followed
 * by `show`.
 */
package jp.ac.ixteria.edb.gui;

import java.awt.Color;
import java.awt.Component;
import java.awt.GridBagConstraints;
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
import java.awt.dnd.DropTarget;
import java.awt.dnd.DropTargetDragEvent;
import java.awt.dnd.DropTargetDropEvent;
import java.awt.event.ActionEvent;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.util.ArrayList;
import java.util.Vector;

import javax.swing.JComponent;

import jp.ac.ixteria.db.common.MLText;
import jp.ac.ixteria.edb.EdbColumn;
import jp.ac.ixteria.edb.EdbDate;
import jp.ac.ixteria.edb.EdbDatum;
import jp.ac.ixteria.edb.EdbEID;
import jp.ac.ixteria.edb.EdbMaplookup;
import jp.ac.ixteria.edb.EdbObject;
import jp.ac.ixteria.edb.EdbTC;
import jp.ac.ixteria.edb.EdbTuple;
import jp.ac.ixteria.edb.EdbUsage;
import jp.ac.ixteria.edb.gui.dnd.EdbDnDAnyDropListener;
import jp.ac.ixteria.edb.gui.dnd.EdbDnDAnyDropTarget;

public class EdbColumnPane extends EdbEditorUnit implements EdbUndo.Undoable, DragSourceListener, DragGestureListener, EdbDnDAnyDropTarget, Transferable {

	//パラメータ
	protected EdbDatum parentDatum;//このコラムの親データ対象．親なし（トップレベルノード配下のコラム）の場合null．
	protected EdbColumn ci;//対応する項目定義
	protected EdbTC tc;//対応するコラムの登録データ

	/**
	 * Looks the column data up with `seek`; if none exists, creates one under the tuple when there
	 * is no parent datum, otherwise under the parent datum, and appends it there so later lookups
	 * find it. Any caller, including `isEditable`, `toBeShown` and `collect`, may therefore add an
	 * entry as a side effect.
	 */
	EdbTC getTC() {
		EdbTC tc = getMyTuple().seek(parentDatum, ci);
		if (tc != null) {
			return tc;
		}
		if (parentDatum == null) {
			EdbTuple tuple = getMyTuple();
			tc = new EdbTC(tuple, ci);
			tuple.append(tc);
		} else {
			tc = new EdbTC(parentDatum, ci);
			parentDatum.append(tc);
		}
		return tc;
	}

	//表示状態
	protected Vector<EdbDatumPane> children = new Vector<>();

	protected ColumnLabel columnLabel;//見出し(anchor)
	protected EdbPanel datumPanel;//このコラムに属するデータ対象のデータオブジェクトパネル

	//******************************************************* Visible Aspect *******************************************************

	JComponent getLabel() {
		return columnLabel;
	}

	EdbPanel getPanel() {
		return datumPanel;
	}

	//所属する登録データ集合タプルへのアクセス
	private EdbTuple getMyTuple() {
		// Returns the editor's object only when it is a tuple, and null otherwise.
		EdbObject o = getEditor().getTuple();
		if (o.isTuple()) {
			return (EdbTuple) o;
		}
		return null;
	}

	//**************************************************** Column Object Functions **************************************************

	//生成
	EdbColumnPane(EdbEditorOwner eo, EdbDatum pdatum, EdbColumn ci) {
		// `tc` is resolved before the panes are built because `makeChildren` reads it. `fgc` has
		// no value yet at this point; `show` later replaces it with the colour from `getFGC`.
		super(eo);
		this.parentDatum = pdatum;
		this.ci = ci;
		tc = getTC();

		columnLabel = new ColumnLabel(this, ci);
		columnLabel.setFgc(fgc);
		datumPanel = new EdbPanel();
		// Mouse events on the data panel go to the owning editor unit, not to this column.
		datumPanel.addMouseListener(editorOwner);

		//ColumnLabelをdragSource/dropTargetにする
		columnLabel.createDGR(this);
		// Drops on the header are routed through `EdbDnDAnyDropListener` to this object's
		// `edbDnD...` methods.
		new DropTarget(columnLabel, new EdbDnDAnyDropListener(this));

		makeChildren();
	}

	void postConfigure() {
		// Walks a copy, so a child that changes `children` while configuring does not disturb the
		// loop.
		for (EdbDatumPane dobj : new ArrayList<>(children)) {
			dobj.postConfigure();
		}
	}

	//編集可否
	public boolean isEditable() {
		// Editable only when the owner is editable and the column data reports itself changeable;
		// `getTC` may create that data first.
		if (!editorOwner.editorOwnerIsEditable()) {
			return false;
		}
		return getTC().isChangable();
	}

	/**
	 * Lets child panes ask this column for editability, which in turn defers to this column's own
	 * owner.
	 */
	@Override
	public boolean editorOwnerIsEditable() {
		return isEditable();
	}

	//データオブジェクトパネルの作成（私達の子ノードを作成する）
	private void makeChildren() {
		// Builds the initial panes. Zero xml elements is treated as the repeating case, which puts
		// a blank pane (null datum) before, between and after the data: data d1 and d2 give blank,
		// d1, blank, d2, blank. Other columns get one pane per datum.
		if (tc == null) {
			//このコラムへのデータ登録がない→何もしない
			return;
		}
		// An empty column, or one flagged as Nothing, gets a single pane built on a fresh datum
		// that is not added to `tc`.
		if (tc.isEmpty() || tc.getNothing()) {
			//空コラム：EMPTY_SLOT／Nothingフラグ状態表示のみ
			children.add(new EdbDatumPane(this, tc, new EdbDatum(tc)));
			for (EdbDatumPane dobj : children) {
				dobj.setNothingFlag(tc.getNothing());
			}
			return;
		}
		//非空コラム
		int xmlelements = ci.getXMLElements(ci.getParent());
		if (xmlelements == 0) {
			children.add(new EdbDatumPane(this, tc, null));//先頭に空白
		}
		//各 EdbDatumPane
		for (EdbDatum cdatum : tc) {
			children.add(new EdbDatumPane(this, tc, cdatum));
			if (xmlelements == 0) {
				children.add(new EdbDatumPane(this, tc, null));//間に空白
			}
		}
		for (EdbDatumPane dobj : children) {
			dobj.setNothingFlag(tc.getNothing());
		}
	}

	//データオブジェクトパネルの再作成：子パネル構成に変化があった場合trueを返す
	private boolean remakeChildren() {
		// Normalizes `children`. In the repeating case even indices must be blanks and odd indices
		// data. For example, [d1] becomes [b, d1] when a blank is inserted before it, then [b, d1,
		// b] to make the count odd, and then [b, d1, b, new, b] while editing if d1 is not empty.
		// The non-repeating case drops blanks and pads with fresh data panes up to the limit.
		// Returns true if anything moved.
		if (tc == null) {
			//無効→何もしない→変化なし
			return false;
		}
		boolean changed = false;
		int i = 0;
		int xmlelements = ci.getXMLElements(ci.getParent());
		if (xmlelements == 0) {
			//繰り返しコラムの場合にはデータの間に空白パネルを1つおく
			boolean lastDatumIsEmpty = true;
			int vn = 0;
			// The loop re-reads `size` on each pass, so a blank inserted at `i` pushes the data
			// pane to `i+1`, where it is checked as an odd entry.
			for (i = 0; i < children.size(); i++) {
				EdbDatumPane dobj = children.get(i);
				if (dobj.getDatum() != null) {
					lastDatumIsEmpty = dobj.getDatum().isEmpty();
					vn++;
				}
				if ((i % 2) == 0) {
					//偶数[0,2,4...]行は空白
					if (dobj.getDatum() != null) {
						children.add(i, new EdbDatumPane(this, tc, null));
						changed = true;
					}
				} else {
					//奇数[1,3,5...]行はデータ
					if (dobj.getDatum() == null) {
						children.remove(dobj);
						detachDatumPane(dobj);
						changed = true;
					}
				}
			}
			if ((children.size() % 2) == 0) {
				//スロット列数は常に奇数にする
				children.add(new EdbDatumPane(this, tc, null));
				changed = true;
			}
			// `vn == 0` guarantees at least one data slot even when not editing.
			if (vn == 0 || ((getEditor().isEditting()) && isEditable() && !lastDatumIsEmpty)) {
				//末尾に新規データと空白を追加
				children.add(new EdbDatumPane(this, tc, new EdbDatum(tc)));
				children.add(new EdbDatumPane(this, tc, null));//末尾に空白
				changed = true;
			}
		} else {
			//非繰り返しコラムの場合には空白を削除するのみ
			for (EdbDatumPane dobj : new ArrayList<>(children)) {
				if (dobj.getDatum() == null) {
					// The loop walks a copy, so removing from the Vector does not disturb the
					// iteration.
					children.remove(dobj);
					detachDatumPane(dobj);
					changed = true;
				}
			}
			// For example, with a limit of 3 and one data pane, two new panes are appended. Their
			// datums are built with `tc` but not added to it here; `collect` adds the non-empty
			// ones.
			while (children.size() < xmlelements) {
				children.add(new EdbDatumPane(this, tc, new EdbDatum(tc)));
				changed = true;
			}
		}
		// Runs after the layout is rebuilt, because the count check walks the current child panes.
		checkNumberOfDatum();
		for (EdbDatumPane dobj : children) {
			dobj.setNothingFlag(tc.getNothing());
		}
		postConfigure();//追加したpanelがあるかも知れないから
		return changed;
	}

	@Override
	public void mouseClicked(MouseEvent me) {
		Component c = me.getComponent();
		getEditor().registEditorObject(null);
		if (columnLabel.isAncestorOf(c)) {
			if (remakeChildren()) {
				show();
			}
		}
	}

	//==================================================================== EdbEditorUnit 制御 / 演算子設定
	@Override
	protected boolean mousePopupShow(MouseEvent me) {
		// Builds the popup. Expand and collapse appear only when the column definition has
		// sub-structure and panes exist. Every other item appears only while editing an editable
		// column.
		me.getComponent();
		EdbBrowser browser = getBrowser();
		browser.popupMake(me);
		if (ci.hasChildren()) {
			if ((children != null) && !children.isEmpty()) {//項目定義上サブ構造がある場合は，開閉制御メニュー項目を設定
				browser.popupAdd(new EdbMenu.Item(EdbGUI.mlt_ExpandAll, this, "jp.ac.ixteria.edb.gui.EdbGUI.ExpandAll"));
				browser.popupAdd(new EdbMenu.Item(EdbGUI.mlt_CollapseAll, this, "jp.ac.ixteria.edb.gui.EdbGUI.CollapseAll"));
			}
		}
		if (getEditor().isEditting() && isEditable()) {
			//ヒモづけ状況の場合のインポート指示メニュー選択項目付加(ヒモづけは自専有タプル・自専有コラムのみ)
			if ((tc != null) && (tc.getParent() == getMyTuple()) && tc.isMapped()) {
				browser.popupAdd(new EdbMenu.Item(new MLText("インポート", "Import"), this, Act_Import));
			}
			//マップ対応メニュー項目追加
			browser.popupAdd(EdbMenu.createMaptoSelector(tc.getColumn().maplookups(), new EdbDatum(tc)));
			//項目追加：ヒモづけ時は無効
			int elems = ci.getXMLElements(ci.getParent());
			// `children.size()` is compared with the limit. For example, a limit of 2 with 2 panes
			// omits the item. The item is disabled while `tc` is mapped.
			if ((elems == 0) || (children.size() < elems)) {
				browser.popupAdd(new EdbMenu.Item(new MLText("項目を追加", "Add New Datum"), this, Act_AddNewDatum, ((tc == null) || !tc.isMapped())));
			}
			//全て削除（未ヒモ付時選択可能）
			browser.popupSeparator();
			browser.popupAdd(new EdbMenu.Item(new MLText("全て削除", "Delete All"), this, Act_DeleteAll, ((tc != null) && !tc.isMapped())));
			//登録データ無しフラグの設定：optional(canbeNothing)でない場合メニューに出さない
			if (tc != null) {
				if (tc.getColumn().canbeNothing()) {
					browser.popupSeparator();
					browser.popupAdd(new EdbMenu.CBItem(EdbGUI.mlt_NoApplicable, tc.getNothing(), this, "jp.ac.ixteria.edb.gui.EdbGUI.NoApplicable", (tc != null)));
				}
			}
			//人名関連オプション（人名コラムの場合のみ）
			if (ci.isPersonname()) {
				browser.popupSeparator();
				browser.popupAdd(new EdbMenu.Item(
								new MLText("英: 名姓→姓名", "EN: givenname, surname→surname, givenname"), this,
								Act_EnGStoSG, ((tc != null) && !children.isEmpty())));
				browser.popupAdd(new EdbMenu.Item(
								new MLText("英: キャピタライズ", "EN: Capitalize"), this,
								Act_EnCapitalize, ((tc != null) && !children.isEmpty())));
				browser.popupAdd(new EdbMenu.Item(
								new MLText("日: 名姓→姓名", "JA: givenname, surname→surname, givenname"), this,
								Act_JaGStoSG, ((tc != null) && !children.isEmpty())));
			}
		}
		return browser.popupShow(me);
	}

	//EdbEditorUnit 制御アクション
	static final String Act_Import = "jp.ac.ixteria.edb.gui.EdbColumnPane.Import";
	static final String Act_AddNewDatum = "jp.ac.ixteria.edb.gui.EdbColumnPane.AddNewDatum";
	static final String Act_DeleteAll = "jp.ac.ixteria.edb.gui.EdbColumnPane.DeleteAll";
	static final String Act_EnGStoSG = "jp.ac.ixteria.edb.gui.EdbColumnPane.EnGStoSG";//Personname 演算
	static final String Act_EnCapitalize = "jp.ac.ixteria.edb.gui.EdbColumnPane.EnCapitalize";//Personname 演算
	static final String Act_JaGStoSG = "jp.ac.ixteria.edb.gui.EdbColumnPane.JaGStoSG";//Personname 演算

	/**
	 * Dispatches on the command string, and any command not matched here goes to the superclass.
	 * Expand and collapse apply recursively to all panes before redisplaying.
	 */
	@Override
	public void actionPerformed(ActionEvent ae) {
		switch (ae.getActionCommand()) {
			case "jp.ac.ixteria.edb.gui.EdbGUI.ExpandAll":
				expand(true, true);
				show();
				editorObjectInnovateEditor();
				break;
			case "jp.ac.ixteria.edb.gui.EdbGUI.CollapseAll":
				expand(false, true);
				show();
				editorObjectInnovateEditor();
				break;
			case Act_Import:
				if ((tc != null) && (tc.getParent() == getMyTuple()) && tc.isMapped()) {
					//自オブジェクトがこのコラムオブジェクトを専有している
					tc.importMap();
					show();
					editorObjectInnovateEditor();
				}
				break;
			case Act_AddNewDatum:
				addNewDatum();
				break;
			case Act_DeleteAll:
				removeAllDatumPanes();
				editorObjectInnovateEditor();
				break;
			case "jp.ac.ixteria.edb.gui.EdbGUI.NoApplicable":
				// Toggles the flag; `setNothingFlag` pushes its own undo entry.
				setNothingFlag(!tc.getNothing());
				editorObjectInnovateEditor();
				break;
			case Act_EnGStoSG:
				reverseEnglishPersonnames();
				break;
			case Act_EnCapitalize:
				capitalizeEnglishPersonnames();
				break;
			case Act_JaGStoSG:
				reverseJapanesePersonnames();
				break;
			default:
				super.actionPerformed(ae);
				break;
		}
	}

	//登録データの新規追加：tcが無効の場合は有効化する
	void addNewDatum() {
		// Creates and appends `tc` the same way `getTC` does if it is missing. Within the limit,
		// it adds a new datum both to `tc` and as a pane at the end, without undo. `addDatumPane`
		// then re-interleaves blanks, so appending to [b, d1, b] gives [b, d1, b, new, b].
		if (tc == null) {
			tc = new EdbTC((parentDatum == null ? getMyTuple() : parentDatum), ci);
			if (parentDatum == null) {
				getMyTuple().append(tc);
			} else {
				parentDatum.append(tc);
			}
		}
		int elems = tc.getColumn().getXMLElements(ci.getParent());
		if ((elems == 0) || (children.size() < elems)) {
			EdbDatum datum;
			tc.add((datum = new EdbDatum(tc)));
			EdbDatumPane dobj;
			addDatumPane((dobj = new EdbDatumPane(this, tc, datum)), false);
		}
	}

	//Personnames 演算：英語人名の名姓順逆転
	void reverseEnglishPersonnames() {
		// Each person-name operation walks a copy of `children` and lets every pane apply the
		// change to its own datum.
		for (EdbDatumPane dobj : new Vector<>(children)) {
			dobj.reverseEnglishPersonname();
		}
	}

	//Personnames 演算：英語人名のキャピタライズ
	void capitalizeEnglishPersonnames() {
		for (EdbDatumPane dobj : new Vector<>(children)) {
			dobj.capitalizeEnglishPersonname();
		}
	}

	//Personnames 演算：日本語人名の名姓順逆転
	void reverseJapanesePersonnames() {
		for (EdbDatumPane dobj : new Vector<>(children)) {
			dobj.reverseJapanesePersonname();
		}
	}

	@Override
	public void mouseEntered(MouseEvent me) {
		// Shows the hand cursor while the pointer is over the column pane.
		EdbCursor.setHandCursor(me);
	}

	@Override
	public void mouseExited(MouseEvent me) {
		EdbCursor.setNormalCursor(me);
	}

	//**********************************************************   コラムタイトルラベル **********************************************************
	static class ColumnLabel extends EdbPanel implements MouseListener {

		/**
		 * Back-reference to the owning column pane. The header forwards popups, clicks and alerts
		 * to it.
		 */
		EdbColumnPane cobj;
		EdbLabel label;//カラムラベル
		EdbLabel statusLabel;//このエディタユニットの状態を表すラベル
		EdbLabel usageLabel;//使用状態
		EdbUsage usage;//使用状態
		MLText statusReason;

		/**
		 * Reads the column's usage from the tuple and shows a "-(name)" usage label only when that
		 * usage is valid. The listener is registered on both the header panel and its name label,
		 * so clicks on either arrive here.
		 */
		ColumnLabel(EdbColumnPane p, EdbColumn ci) {
			super();
			EdbTuple tuple = p.getMyTuple();
			usage = tuple.getUsage(ci);

			label = new EdbLabel(ci.getMLName(), EdbGUI.MEDIUM_FONT);
			add(0, 0, label);
			if (usage.isValid()) {
				MLText us = new MLText(new MLText("-("), usage.getMLName(), new MLText(")"));
				usageLabel = new EdbLabel(us, EdbGUI.SUPPLEMENT_FONT);
				add(0, 2, usageLabel);
			}
			cobj = p;
			setToolTipText(ci.getDescription());
			label.setBorder(EdbGUI.etchedBorder);
			//イベントを登録
			addMouseListener(this);
			label.addMouseListener(this);
		}

		//表示情報のみ更新
		public void redraw(boolean all) {
			EdbTuple tuple = cobj.getMyTuple();
			EdbUsage u = tuple.getUsage(cobj.ci);
			// Nothing is redrawn when the usage has not changed. usageLabel is created here when
			// the first usage was invalid and a later one is valid.
			if (usage.compareTo(u) == 0) {
				return;
			}
			//再表示が必要
			usage = u;
			if (usage.isValid()) {
				MLText us = new MLText(new MLText("-("), usage.getMLName(), new MLText(")"));
				if (usageLabel == null) {
					usageLabel = new EdbLabel(us, EdbGUI.SUPPLEMENT_FONT);
					add(0, 2, usageLabel);
				} else {
					usageLabel.setText(us);
				}
			} else {
				usageLabel.setText("");
			}
		}

		//**** EdbUnit Functions ****
		public void setFgc(Color fgc) {
			super.setForeground(fgc);
		}

		//**** DnD Functions ****
		void createDGR(DragGestureListener lis) {
			// Registers copy-or-move drag recognizers on both the header panel and its name label,
			// each reporting to the same listener, which is the column pane.
			EdbDnD.createDefaultDragGestureRecognizer(this, DnDConstants.ACTION_COPY_OR_MOVE, lis);
			EdbDnD.createDefaultDragGestureRecognizer(label, DnDConstants.ACTION_COPY_OR_MOVE, lis);
		}

		//Mouse
		@Override
		public void mouseClicked(MouseEvent me) {
			// A single left click that is not a popup trigger on the alert label shows the stored
			// reason. Every click then re-normalizes the panes and redisplays if they changed.
			Component c = me.getComponent();
			cobj.getEditor().registEditorObject(null);
			//状態ラベルがクリックされた場合
			if ((statusLabel != null) && (c == statusLabel) && (me.getButton() == MouseEvent.BUTTON1) && !me.isPopupTrigger()) {
				if (me.getClickCount() == 1) {
					if ((statusReason != null) && statusReason.isValid()) {
						EdbGUI.showNotice(null, statusReason);
					}
				}
			}
			if (cobj.remakeChildren()) {
				cobj.show();
			}
		}

		@Override
		public void mousePressed(MouseEvent me) {
			if (me.isPopupTrigger()) {
				//メニューパネル表示 両プラットフォームでポップアップトリガに設定
				cobj.mousePopupShow(me);
			}
		}

		@Override
		public void mouseReleased(MouseEvent me) {
			if (me.isPopupTrigger()) {
				//メニューパネル表示 両プラットフォームでポップアップトリガに設定
				cobj.mousePopupShow(me);
			}
		}

		@Override
		public void mouseEntered(MouseEvent me) {
			// Clears previous assistance text, shows the alert reason if an alert is displayed,
			// then shows the edit hint. While editing, it adds a No Applicable hint when the
			// column allows Nothing and the flag is not yet set.
			EdbCursor.setHandCursor(me);
			EdbGUI.clearAssistanceMessage();
			if ((statusLabel != null) && (statusReason != null)) {
				if (statusReason.isValid()) {
					EdbGUI.showAssistanceAlert(statusReason);
				}
			}
			if ((cobj.getEditor().isEditting()) && cobj.isEditable()) {
				EdbGUI.showAssistanceMessage(EdbGUI.mlt_PopupWillBeShown);
				if ((cobj.tc != null) && cobj.tc.getColumn().canbeNothing() && !cobj.tc.getNothing()) {
					EdbGUI.showAssistanceMessage(new MLText(
									"該当する記述が無い場合にはポップアップメニューで「該当無し」を選んでください．",
									"If there is no applicable instance, please check [No Applicable] of popup-menu."));
				}
			} else {
				EdbGUI.showAssistanceMessage(EdbGUI.mlt_StartEditPulldownMenu);
			}
		}

		@Override
		public void mouseExited(MouseEvent me) {
			EdbCursor.setNormalCursor(me);
		}
		//**** Alert Functions ****

		//アラートをつける
		public void setAlert(MLText reason) {
			// The status label is created and given the mouse listener only once. Later calls just
			// replace the icon, reason and tooltip, and the tooltip is empty when the reason is
			// null.
			if (statusLabel == null) {
				statusLabel = new EdbLabel();
				add(0, 1, statusLabel);
				statusLabel.addMouseListener(this);
			}

			statusLabel.setIcon(EdbGUI.ICON_ALERT);
			statusReason = reason;
			statusLabel.setToolTipText(statusReason != null ? statusReason.get() : "");
		}

		public void resetAlert() {
			// The label is removed and dropped, so the next `setAlert` creates a new one.
			if (statusLabel != null) {
				remove(statusLabel);
				statusLabel = null;
			}
		}

	}

	/**
	 * The foreground colour for the header, recomputed from the mapped state on every `show`.
	 */
	protected Color fgc;

	private Color getFGC() {
		// Uses the mapped colour when `tc` is mapped. When `tc` is null it falls back to the
		// parent datum's mapped state, and otherwise uses black.
		if (tc != null) {
			return tc.isMapped() ? EdbGUI.MAPPED_COLOR : Color.BLACK;
		}
		if (parentDatum != null) {
			return parentDatum.isMapped() ? EdbGUI.MAPPED_COLOR : Color.BLACK;
		}
		return Color.BLACK;
	}

	//自己表示判断：下位データ存在チェックのみ
	boolean toBeShown() {
		// Shown when the column has data or when the tuple's usage for it is anything but UNUSED.
		EdbTC tc = getTC();
		if (!tc.isEmpty()) {
			return true;
		}
		return getMyTuple().getUsage(ci).compareTo(EdbUsage.UNUSED) != 0;
	}

	//tdobj==null の場合は全体，それ以外は当該パネルのみ表示
	private synchronized void show(EdbDatumPane tdobj) {
		// Null redraws everything: the panel is cleared and every pane reattached. Otherwise only
		// `tdobj` is reattached, but all panes are still walked so that its position `n` and data
		// number `no` match a full redraw. In [b, d1, b, d2, b], d1 is labelled "1. " and d2 "2.
		// ", while blanks get no number.
		fgc = getFGC();
		columnLabel.setFgc(fgc);
		//データパネルを生成
		int n = 0, no = 0;
		if (tdobj == null) {
			datumPanel.removeAll();
		}
		for (EdbDatumPane dobj : new ArrayList<>(children)) {
			if (dobj.getDatum() != null) {
				if ((tdobj == null) || (tdobj == dobj)) {
					// The index label must be made before `attachDatumPane`, which adds it. A
					// limit of exactly one shows " ◇ " instead of a number.
					dobj.makeIndexLabel((ci.getXMLElements(ci.getParent()) == 1) ? " ◇ " : (Integer.toString(no + 1) + ". "));//Index ラベルを生成
					dobj.makeExpandLabel();//Expand ラベルを生成
					attachDatumPane(n, dobj);
					dobj.show();
				}
				no++;
			} else if ((tdobj == null) || (tdobj == dobj)) {
				dobj.show();
				attachDatumPane(n, dobj);
			}
			n++;
		}
		datumPanel.revalidate();
	}

	protected void attachDatumPane(int n, EdbDatumPane dobj) {
		// Data panes add their index label, the expand label when there is sub-structure to show,
		// and the panel. Blank panes add only their panel, using a different `add` call. Every
		// call passes `n` first, so each pane keeps to its own position `n`.
		if (dobj.getDatum() != null) {
			datumPanel.add(n, 1, dobj.indexLabel, GridBagConstraints.NORTHEAST);//Index ラベル
			if (ci.hasChildren() && dobj.childrenToBeShown()) {//サブ構造がある場合はExpandラベルが有効
				datumPanel.add(n, 2, dobj.expandLabel, GridBagConstraints.NORTHEAST);
			}
			datumPanel.add(n, 3, 1.0, dobj.getPanel());
		} else {
			datumPanel.add(n, 2, 2, 1.0, dobj.getPanel());
		}
	}

	protected void detachDatumPane(EdbDatumPane dobj) {
		// Labels can be null for panes never shown. Each component is removed from whatever parent
		// it currently has, so detaching an unattached pane does nothing.
		if ((dobj.indexLabel != null) && (dobj.indexLabel.getParent() != null)) {
			dobj.indexLabel.getParent().remove(dobj.indexLabel);
		}
		if ((dobj.expandLabel != null) && (dobj.expandLabel.getParent() != null)) {
			dobj.expandLabel.getParent().remove(dobj.expandLabel);
		}
		if (dobj.panel.getParent() != null) {
			dobj.panel.getParent().remove(dobj.panel);
		}
	}

	//表示更新
	void show() {
		show(null);
	}

	//展開・閉状態更新
	boolean expand(boolean ex, boolean all) {
		// Acts only when `all` is set; otherwise it returns false without touching anything. The
		// panel is revalidated only if some pane actually changed.
		boolean changed = false;
		if (all && (children != null)) {
			for (EdbDatumPane dobj : children) {
				if (dobj.expand(ex, all)) {
					changed = true;
				}
			}
			if (changed) {
				datumPanel.revalidate();
			}
		}
		return changed;
	}

	//内部・外部イベント処理
	//******************************************************** Chilren Opearation Functions ********************************************************
	private void notifyChanged() {
		editorObjectNotifyChanged();
	}

	//コラム内部期間オーバーラップ数計算：f,t（開始/終了）値とacc（オーバーラップ数カウンタ）で検査し，オーバーラップ数を超えた場合trueを返す
	private boolean exceedOverlaps(EdbDatumPane[] dobjs, int th, int acc, int f, int t) {
		// Recursively searches for a chain of periods that all share a common range. It takes a
		// pane whose period overlaps the current window [f,t], nulls it so it cannot be reused,
		// recurses with the narrowed intersection, and restores it afterwards. For example, with
		// th=1, A=[100,200] and B=[150,250]: A brings the count to 1, and B overlapping [100,200]
		// would make 2, which exceeds 1, so the result is true. Blank, empty and reversed periods
		// are skipped.
		for (int i = 0; i < dobjs.length; i++) {
			if (dobjs[i] == null) {
				continue;
			}
			if (dobjs[i].isEmpty()) {
				continue;
			}
			EdbDatum d = dobjs[i].getDatum();
			if (d == null) {
				continue;
			}
			if (d.isEmpty()) {
				continue;
			}
			int f1 = d.getDateFrom().intValue();
			int t1 = d.getDateTo().intValue();

			//開始が終了より後の期間は対象外
			if (f1 <= t1) {
				if (EdbDate.isOverlap(f, t, f1, t1)) {
					if (acc + 1 > th) {
						return true;//オーバーラップ数超過
					}
					EdbDatumPane save = dobjs[i];
					dobjs[i] = null;
					if (exceedOverlaps(dobjs, th, acc + 1, Math.max(f, f1), Math.min(t, t1))) {
						return true;
					}
					dobjs[i] = save;
				}
			}
		}
		return false;//カウント数以内
	}

	/**
	 * The alert is cleared first, so it reflects only this check. A limit of zero means no limit.
	 * For chronological columns, more data than the limit is allowed as long as the overlaps stay
	 * within it; for example, with a limit of 1, two periods that do not overlap raise no alert.
	 */
	private void checkNumberOfDatum() {
		//データ個数チェック
		columnLabel.resetAlert();
		int elements = ci.getElements(ci.getParent());
		int xmlElements = ci.getXMLElements(ci.getParent());
		if (elements == 0) {
			return;//無制限
		}
		// num counts only the child panes that hold a non-empty datum.
		int num = 0;
		for (EdbDatumPane dobj : children) {
			if ((dobj.getDatum() != null) && !dobj.getDatum().isEmpty()) {
				num++;
			}
		}
		if (num <= elements) {
			return;//possibility OK
		}
		if (ci.isChronological()) {//時間軸項目のみ
			// Works on a copy, because `exceedOverlaps` nulls entries while searching.
			EdbDatumPane[] dobjs = new EdbDatumPane[children.size()];
			System.arraycopy(children.toArray(), 0, dobjs, 0, children.size());
			if (exceedOverlaps(dobjs, elements, 0, 0, 99999999)) {
				if (elements == 1) {
					columnLabel.setAlert(new MLText(
									"期間限定の範囲がオーバーラップしています．\n期間を重複しないように調節して下さい．",
									"Periods are overlapped.\nPlease regulate the periods which are not overlapped."));
				} else {
					columnLabel.setAlert(new MLText(
									"期間限定のオーバラップ数が既定の数を越えています．\n期間限定の範囲を調節して下さい．",
									"Too mary overlapped perod.\nPlease regulate the periods which number of overlaps is not over the default."));
				}
			}
		} else if (num > xmlElements) {
			columnLabel.setAlert(new MLText(
							"データ数が既定の数を越えています．\n余分なデータを削除して下さい．",
							"Too many data.\nPlease delete unnecessary data."));
		}
	}

	//データオブジェクトパネルからの更新要求
	@Override
	public void editorOwnerObjectChanged(Object o) {
		// Ignores anything that is not one of this column's panes. Redraws everything when the
		// layout changed, otherwise only the changed pane.
		EdbDatumPane dobj;
		if (!(o instanceof EdbDatumPane)) {
			return;
		}
		dobj = (EdbDatumPane) o;
		if (!children.contains(dobj)) {
			return;//自分宛てのイベントではない
		}
		if (remakeChildren()) {//再生成：変化したらtrue
			show(null);//全体を再表示
		} else {
			show(dobj);//当該パネルのみ再表示
		}
		if (ci.isConductor()) {//コラムの内容変化によって当該タプルの実効コラム状態が変化する可能性がある
			getMyTuple().resetUsage();
			getBrowser().browserRedraw(true);//タプルを形成する全てのコラム用パネル表示更新
		}
		notifyChanged();//変更があったことを上位に通知
	}

	//データパネル(obj)が可視化されることを要求→親(this)を可視化するよう要求する
	@Override
	public void editorOwnerObjectVisibleRequested(Object o) {
		// Asks this column's owner to make the column visible first, then expands that pane
		// without recursing and redraws it only if the expansion changed.
		editorObjectRequestVisible();
		if (o instanceof EdbDatumPane) {
			if (((EdbDatumPane) o).expand(true, false)) {//展開して
				show((EdbDatumPane) o);
			}
		}
	}

	//EdbDatumPaneからのDatum追加要求
	//idx番目にパネルを追加
	void addDatumPane(int idx, EdbDatumPane dobj, boolean undoable) {
		// The undo snapshot is a copy of `children` taken before the insert, and `undo` restores
		// it. `idx` counts blanks too; `remakeChildren` then puts the blanks back where they
		// belong.
		if (undoable) {
			editorObjectUndoPush(this, new Vector<>(children));
		}
		children.add(idx, dobj);
		remakeChildren();
		show();
	}

	void addDatumPane(EdbDatumPane dobj, boolean undoable) {
		addDatumPane(children.size(), dobj, undoable);
	}

	void addDatumPane(EdbDatum d, boolean undoable) {
		// Builds the pane from `d.duplicate(tc)` rather than from `d` itself.
		addDatumPane((new EdbDatumPane(this, tc, d.duplicate(tc))), undoable);
	}

	void addDatumPane(EdbEID e, boolean undoable) {
		// Wraps the EID in a new datum built with `tc`.
		EdbDatum d = new EdbDatum(tc, e);
		addDatumPane((new EdbDatumPane(this, tc, d)), undoable);
	}

	//UNDO：Vector:children のみ対応
	@Override
	public boolean undo(Object o) {
		// Accepts only vector snapshots and keeps only their pane elements. Panes dropped from the
		// current list vanish from view because `show()` clears `datumPanel` before reattaching.
		if (!(o instanceof Vector)) {
			return false;
		}
		children = new Vector<>();
		for (Object oo : (Vector) o) {
			if (oo instanceof EdbDatumPane) {
				children.add((EdbDatumPane) oo);
			}
		}
		remakeChildren();
		show();
		return true;
	}

	//パネルオブジェクト(o)を複写して後ろに加える
	@Override
	public void editorOwnerDuplicateObject(Object o, boolean undoable) {
		// Inserts right after the source pane. If the source is not in this column, `indexOf`
		// gives -1 and the copy goes to the front.
		if (!(o instanceof EdbDatumPane)) {
			return;//複写対象ではない
		}
		EdbDatumPane dobj = (EdbDatumPane) o;
		addDatumPane(children.indexOf(dobj) + 1, new EdbDatumPane(this, tc, dobj.getDatum().duplicate(tc)), undoable);
	}

	//パネルオブジェクト(n)を(o)の前に挿入（after=trueなら後ろに挿入）
	@Override
	public void editorOwnerInsertObject(Object o, Object n, boolean after, boolean undoable) {
		// `after` false inserts at o's index, so n lands before o; `after` true inserts at o's
		// index plus one.
		if ((o instanceof EdbDatumPane) && (n instanceof EdbDatumPane)) {
		} else {
			return;
		}
		if (undoable) {
			editorObjectUndoPush(this, new Vector<>(children));
		}

		EdbDatumPane dobj = (EdbDatumPane) o;
		EdbDatumPane nobj = (EdbDatumPane) n;
		addDatumPane(children.indexOf(dobj) + (after ? 1 : 0), nobj, undoable);
	}

	//パネルオブジェクト(o)を削除
	@Override
	public void editorOwnerRemoveObject(Object o, boolean undoable) {
		// An undo snapshot is pushed when requested. Detaching, rebuilding and notifying happen
		// only if the pane was actually in this column.
		if (!(o instanceof EdbDatumPane)) {
			return;//削除対象ではない
		}
		if (undoable) {
			editorObjectUndoPush(this, new Vector<>(children));
		}
		EdbDatumPane dobj = (EdbDatumPane) o;
		if (children.remove(dobj)) {
			detachDatumPane(dobj);
			remakeChildren();
			show();
			notifyChanged();//変更があったことを上位に通知
		}
	}

	//パネルオブジェクト(o)を新しいパネルオブジェクト(n)で置き換える
	@Override
	public void editorOwnerReplaceObject(Object o, Object n, boolean undoable) {
		// The index is captured before removal, so the replacement takes o's position.
		if ((o instanceof EdbDatumPane) && (n instanceof EdbDatumPane)) {
		} else {
			return;
		}
		if (undoable) {
			editorObjectUndoPush(this, new Vector<>(children));
		}
		EdbDatumPane dobj = (EdbDatumPane) o;
		int idx = children.indexOf(dobj);
		if (children.remove(dobj)) {
			detachDatumPane(dobj);
			addDatumPane(idx, (EdbDatumPane) n, false);
			remakeChildren();
			show();
			notifyChanged();//変更があったことを上位に通知
		}
	}

	//エディタオブジェクトとしてのメソッド
	void removeAllDatumPanes() {
		// A snapshot is pushed only when there are panes to restore. When `tc` sits directly in a
		// tuple with a valid mapto, `tc` is removed, the tuple is re-mapped, and `tc` is replaced
		// by a freshly resolved one whose panes are rebuilt. Otherwise `tc`'s data stays, and
		// `collect` later empties and refills it from the remaining panes.
		if (!children.isEmpty()) {
			editorObjectUndoPush(this, new Vector<>(children));//Undo対応
		}
		while (!children.isEmpty()) {
			EdbDatumPane dobj = children.get(0);
			children.remove(dobj);
			detachDatumPane(dobj);
		}
		if ((tc.getParent() instanceof EdbTuple) && getMyTuple().maptoIsValid()) {
			EdbTuple tuple = getMyTuple();
			tuple.remove(tc);
			tuple.mapping();
			tc = getTC();
			makeChildren();
		}
		remakeChildren();
		show();
		notifyChanged();//変更があったことを上位に通知
	}

	//================================ Nothing相当 (UnDo 対応)
	class NothingUndoContext implements EdbUndo.Undoable {

		/**
		 * Undo state for the Nothing toggle: the previous flag and a copy of `children`. It is
		 * pushed as both target and payload, so `undo` receives itself.
		 */
		boolean u_nothing;
		Vector<EdbDatumPane> u_children;

		@Override
		public boolean undo(Object o) {
			if (!(o instanceof NothingUndoContext)) {
				return false;
			}
			NothingUndoContext nuc = (NothingUndoContext) o;
			children = new Vector<>();
			for (EdbDatumPane dobj : nuc.u_children) {
				children.add(dobj);
			}
			tc.setNothing(nuc.u_nothing);
			remakeChildren();
			show();
			return true;
		}
	}

	/**
	 * Snapshots for undo, removes every pane, and re-maps as `removeAllDatumPanes` does when
	 * clearing the flag. It then sets the flag and lets `remakeChildren` rebuild. For a repeating
	 * column the empty list becomes [b] for an odd count, then [b, new, b] because there is no
	 * data.
	 */
	void setNothingFlag(boolean nothing) {
		NothingUndoContext nuc = new NothingUndoContext();
		nuc.u_nothing = tc.getNothing();
		nuc.u_children = new Vector<>(children);
		editorObjectUndoPush(nuc, nuc);//Undo対応

		while (!children.isEmpty()) {
			EdbDatumPane dobj = children.get(0);
			children.remove(dobj);
			detachDatumPane(dobj);
		}
		if ((!nothing) && (tc.getParent() instanceof EdbTuple) && getMyTuple().maptoIsValid()) {
			EdbTuple tuple = getMyTuple();
			tuple.remove(tc);
			tuple.mapping();
			tc = getTC();
			makeChildren();
		}
		tc.setNothing(nothing);
		remakeChildren();
		show();
		notifyChanged();//変更があったことを上位に通知
	}

	//================================ フォーカス移動
	@Override
	public boolean editorOwnerRotateFocus(Object o, boolean next) {
		// Forward search starts after `o`, or at the start when no pane is given, and the first
		// data pane that takes focus wins; backward search is the mirror image. Blanks are
		// skipped, and if none takes focus, the search moves on through this column's owner. A
		// pane not found gives an index of -1, so forward starts at 0 and backward does not run.
		int size = children.size();
		EdbDatumPane ddobj;
		if (next) {
			int idx = 0;
			if ((o != null) && (o instanceof EdbDatumPane)) {//自分自身から回動
				idx = children.indexOf(o) + 1;
			}
			for (int i = idx; i < size; i++) {
				ddobj = children.get(i);
				if ((ddobj.getDatum() != null) && ddobj.editorOwnerRotateFocus(null, next)) {
					return true;
				}
			}
		} else {
			int idx = size - 1;
			if ((o != null) && (o instanceof EdbDatumPane)) {//自分自身から回動
				idx = children.indexOf(o) - 1;
			}
			for (int i = idx; i >= 0; i--) {
				ddobj = children.get(i);
				if ((ddobj.getDatum() != null) && ddobj.editorOwnerRotateFocus(null, next)) {
					return true;
				}
			}
		}
		return editorObjectRotateFocus(next);
	}

	//================================ データ収集
	void collect() {
		// Empties the column data and refills it in pane order. Nothing-flagged columns stay
		// empty. Each pane collects first, its datum is isolated, and only non-empty datums are
		// added.
		EdbTC tc = getTC();
		if (tc == null) {
			return;
		}
		tc.removeAll();//データを削除してから再生成
		if (tc.getNothing()) {
			return;//該当無し
		}
		for (EdbDatumPane dobj : new Vector<>(children)) {
			if (dobj.getDatum() == null) {
				continue;
			}//EMPTY_SLOT
			dobj.collect();
			EdbDatum datum = dobj.getDatum();
			if (datum != null) {
				datum.isolate();
			}
			if ((datum != null) && !datum.isEmpty()) {
				tc.add(datum);
			}
		}
	}

	//再表示：コラム状態表示リドロー
	public void redraw(boolean all) {
		// Refreshes the header's usage display, then each pane.
		columnLabel.redraw(all);
		if (children == null) {
			return;
		}
		for (EdbDatumPane dobj : children) {
			dobj.redraw(all);
		}
	}

	//受け入れ可否チェック
	public boolean acceptableEID(EdbEID eid) {
		// Accepts when any maplookup of the column accepts the EID, and rejects when there are
		// none.
		for (EdbMaplookup map : tc.getColumn().maplookups()) {
			if (map.acceptableEID(eid)) {
				return true;
			}
		}
		return false;
	}

	public boolean acceptableDatum(EdbDatum d) {
		// Requires the same XN. A datum with a valid EID must also pass `acceptableEID`; one
		// without an EID is accepted.
		if (!d.getColumn().getXN().equals(tc.getColumn().getXN())) {
			return false;
		}
		if (d.eidIsValid()) {
			return acceptableEID(d.eid());
		}
		return true;//EIDなし：受け入れ
	}

	/**
	 * The flavor named "EdbTC" transfers this pane itself. Text flavors get the XN with each dot
	 * replaced by an underscore, since `\Q` quotes the dot, so "a.b" becomes "a_b".
	 */
	@Override
	public Object getTransferData(DataFlavor flavor) {
		if (tc == null) {
			return null;
		}
		if (flavor.getHumanPresentableName().equals("EdbTC")) {
			return this;
		}
		if (flavor.isFlavorTextType()) {
			return (ci.getXN().replaceAll("\\Q.", "_"));
		}
		return null;
	}

	//--------------------------------------------- データフレーバの種類
	static DataFlavor dataFlavor_EdbColumnPane = new DataFlavor(EdbColumnPane.class, "EdbTC");

	/**
	 * An empty column offers only plain text, a column with data also offers the pane flavor, and
	 * a missing `tc` offers nothing.
	 */
	@Override
	public DataFlavor[] getTransferDataFlavors() {
		if (tc != null) {
			return (tc.isEmpty() ? new DataFlavor[]{DataFlavor.stringFlavor} : new DataFlavor[]{dataFlavor_EdbColumnPane, DataFlavor.stringFlavor});
		} else {
			return null;
		}
	}

	@Override
	public boolean isDataFlavorSupported(DataFlavor flavor) {
		for (DataFlavor f : getTransferDataFlavors()) {
			if (f == null) {
				continue;
			}
			if (flavor.match(f)) {
				return true;
			}
		}
		return false;
	}

	//=========================================================================
	//--------------------------------------------- ドラッグ sourceとしてのメソッド
	boolean dndUndoPushed = false;

	/**
	 * Resets `dndUndoPushed` for each new drag. A drag starts only when column data exists, with
	 * this object as both the transferable and the source listener.
	 */
	@Override
	public void dragGestureRecognized(DragGestureEvent dge) {
		dndUndoPushed = false;
		if (tc != null) {
			EdbDnD.startDrag(dge, DragSource.DefaultMoveDrop, datumPanel, this, this);
		}
	}

	@Override
	public void dragEnter(DragSourceDragEvent dsde) {
	}

	@Override
	public void dragExit(DragSourceEvent dse) {
	}

	@Override
	public void dragOver(DragSourceDragEvent dsde) {
	}

	@Override
	public void dropActionChanged(DragSourceDragEvent dsde) {
	}

	/**
	 * After a successful move while editing an editable column, this pane is removed through its
	 * owner, with undo unless `dndUndoPushed` is set.
	 */
	@Override
	public void dragDropEnd(DragSourceDropEvent dsde) {//this=dragSource
		//ドロップに成功し，このタプルが編集可能，move の場合のみ実行
		if (getEditor().isEditting()) {
			if (isEditable()) {
				if (dsde.getDropSuccess() && (dsde.getDropAction() == DnDConstants.ACTION_MOVE)) {
					editorOwner.editorOwnerRemoveObject(this, !dndUndoPushed);
				}
			}
		}
	}

	//==================================================================================================
	//--------------------------------------------- ドロップ target としてのメソッド

	//編集可能かをかえす
	@Override
	public boolean edbDnDDropTargetIsReady() {
		// Drops are taken only while editing and only when the column is editable.
		return (getEditor().isEditting() && isEditable());
	}

	@Override
	public void edbDnDDropTargetSelected(boolean sel) {
		columnLabel.setSelected(sel);
	}

	@Override
	public boolean edbDnDDropAcceptable(DropTargetDragEvent dtde) {
		// Accepts every drag here; filtering happens in `getDropObject`.
		return true;
	}

	@Override
	public boolean edbDnDDrop(DropTargetDropEvent dtde) throws Exception {
		// Tries the offered flavors in order. A remote-object flavor is accepted as a copy and
		// ends the loop whatever the result, while other flavors stop at the first one that yields
		// a usable object. Both calls pass `accepted` as true, so `getDropObject` never calls
		// `acceptDrop`.
		for (DataFlavor flavor : dtde.getCurrentDataFlavors()) {
			System.out.println("Possible flavor: " + flavor.getMimeType());
			if (flavor.isFlavorRemoteObjectType()) {
				dtde.acceptDrop(DnDConstants.ACTION_COPY);
				getDropObject(dtde, flavor, true);
				return true;
			}
			if (getDropObject(dtde, flavor, true)) {
				return true;
			}
		}
		return false;
	}

	private boolean getDropObject(DropTargetDropEvent dtde, DataFlavor flavor, boolean accepted) {
		// A failed or null fetch returns false without accepting or rejecting, so the next flavor
		// can be tried. The browser stays locked while panes change and is unlocked even on
		// exceptions. Panes and EIDs are added or rejected; any other object returns false.
		Object o = null;
		try {
			Transferable tr = dtde.getTransferable();
			o = tr.getTransferData(flavor);
		} catch (Exception ex) {
			return false;
		}
		if (o == null) {
			return false;
		}
		lockBrowser();
		try {
			{//受けるオブジェクトはEdbDatumPane/EdbEID
				if (o instanceof EdbDatumPane) {
					EdbDatumPane dobj = (EdbDatumPane) o;
					EdbDatum datum = dobj.getDatum();
					if ((datum != null) && acceptableDatum(datum)) {
						addDatumPane(datum, true);
						remakeChildren();
						editorObjectInnovateEditor();
						dobj.dndUndoPushed = (dobj.editorOwner == this);//自分自身からのドロップの場合，掴まれ元のアンドゥのプッシュを抑止
						if (!accepted) {
							dtde.acceptDrop(DnDConstants.ACTION_COPY);
						}
						dtde.dropComplete(true);
						return true;
					} else {
						dtde.rejectDrop();
						return false;
					}
				} else if (o instanceof EdbEID) {
					EdbEID eid = (EdbEID) o;
					if (eid.isValid() && acceptableEID(eid)) {
						addDatumPane(eid, true);//コンバート
						remakeChildren();
						editorObjectInnovateEditor();
						if (!accepted) {
							dtde.acceptDrop(DnDConstants.ACTION_COPY);
						}
						dtde.dropComplete(true);
						return true;
					} else {
						dtde.rejectDrop();
						return false;
					}
				}
				return false;
			}
		} finally {
			unlockBrowser();
		}
	}
}
