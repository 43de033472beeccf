/*
 * Keeps the ordered list of SectionItem objects for one section of an evaluation sheet, and keeps
 * its Swing view, totals and the sheet's modified flag in step with that list. Items come in
 * through createItem, duplicateSectionItem, imports from EDB table conditions or a supplement
 * dictionary, and drag-and-drop. Most edits call notifyModified and then refreshPane, which
 * rebuilds the item panes and runs inspect and refreshTotal; the sheet is then repainted. Outside
 * batch processing, refreshTotal appends a blank item once every item in a multi-item section is
 * filled and Normal. Several answers (single-item limit, enabling, print headers) come from the
 * first item, or from a new default item when the list is empty.
 */
package jp.ac.ixteria.edb.evalsheet;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.GridLayout;
import java.awt.LayoutManager;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.awt.dnd.DnDConstants;
import java.awt.dnd.DropTarget;
import java.awt.dnd.DropTargetAdapter;
import java.awt.dnd.DropTargetDragEvent;
import java.awt.dnd.DropTargetDropEvent;
import java.awt.dnd.DropTargetEvent;
import java.awt.dnd.InvalidDnDOperationException;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.swing.Box;
import javax.swing.ButtonGroup;
import javax.swing.JComponent;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSeparator;

import jp.ac.ixteria.db.common.MLText;
import jp.ac.ixteria.db.common.TextUtility;
import jp.ac.ixteria.db.utlf.content.UDict;
import jp.ac.ixteria.edb.EDB;
import jp.ac.ixteria.edb.EdbCatalogue;
import jp.ac.ixteria.edb.EdbDoc;
import jp.ac.ixteria.edb.EdbEID;
import jp.ac.ixteria.edb.EdbPrint;
import jp.ac.ixteria.edb.EdbTableCondition;
import jp.ac.ixteria.edb.gui.EdbCursor;
import jp.ac.ixteria.edb.gui.EdbGUI;
import jp.ac.ixteria.edb.gui.EdbRadioButton;
import jp.ac.ixteria.edb.gui.EdbScrollPane;

/**
 * 自己評価書のセクション（アイテムの集まり）
 */
public abstract class ESSection {
	/**
	 * 自分のindex
	 * 
	 * @return
	 */
	int getIndex() {
		return myIndex;
	}

	protected int myIndex;

	/**
	 * セクションの種別を表すCSID
	 * 
	 * @return
	 */
	abstract String getCSID();

	/**
	 * ID
	 * 
	 * @return
	 */
	public abstract String getID();

	/**
	 * タイトル
	 */
	abstract MLText getTitle();

	/**
	 * タイトル
	 * 
	 * @param no
	 * @return
	 */
	public MLText getTitle(int no) {
		// The number is ignored here; printHTML and printLaTeX pass their secNo, so an override
		// can vary the title by position.
		return getTitle();
	}

	/**
	 * 教育目標・点検評価委員会からのコメント
	 * 
	 * @return
	 */
	abstract String getAttentions();

	/**
	 * 教育目標・点検評価委員会からのコメント
	 * 
	 * @param atts
	 */
	abstract void setAttentions(
		String atts);
	/**
	 * Class of the item
	 */
	Class<?> itemClass;

	/**
	 * アイテムのリストを返す
	 * 
	 * @return
	 */
	List<SectionItem> getItems() {
		// Returns a copy, so callers can loop over it while methods such as duplicateItem or
		// removeItem change itemList. A null itemList gives an empty list rather than null.
		return itemList != null ? new ArrayList<SectionItem>(itemList)
			: new ArrayList<SectionItem>();
	}

	/**
	 * アイテムのリスト（コンテナ）
	 */
	protected List<SectionItem> itemList = new ArrayList<>();

	/**
	 * Cache for toBeUsed. It stays UNKNOWN until the first call resolves it to TRUE or FALSE, and
	 * it is never reset in this class.
	 */
	private ESCommon.TriBoolean to_be_used = ESCommon.TriBoolean.UNKNOWN;

	public boolean toBeUsed() {
		synchronized (to_be_used) {
			switch (to_be_used) {
				case TRUE:
					return true;
				case FALSE:
					return false;
				// First call only: outside IAMS mode the section is always used; in IAMS mode a
				// throwaway default item decides through isUsedByIAMS. Later calls return the
				// cached answer without creating an item.
				default: {
					if (ESCommon.processingMode != ESCommon.ProcessingMode.IAMS) {
						to_be_used = ESCommon.TriBoolean.TRUE;
					} else {
						to_be_used = createItem().isUsedByIAMS() ? ESCommon.TriBoolean.TRUE
							: ESCommon.TriBoolean.FALSE;
					}
					return to_be_used == ESCommon.TriBoolean.TRUE;
				}
			}
		}
	}

	public boolean sectionIsEnabled() {
		SectionItem item = null;
		// Asks the first item, or a new default item when the list is empty, so createItem is
		// expected to return non-null here.
		if (itemList.size() > 0) item = itemList.get(0);
		if (item == null) item = createItem();
		return item.sectionIsEnabled();
	}

	/**
	 * Importing of the information to item for each section.
	 * 
	 * @param master
	 *            set true to confirm and report through dialogs
	 * @return number of success importing
	 */
	int importItem(
		boolean master) {
		// A section whose default item has neither table conditions nor supplement import returns
		// 0 at once, with no dialog.
		if (!importItemCheck()) return 0;
		boolean usesa = false;
		// In master mode the user must confirm first. Declining returns 0 before the wait cursor
		// is set, so there is nothing to restore.
		if (master && !EdbGUI.confirm(getEvalSheet(), ESCommon.mlt_ImportInformation,
			new MLText(
				"現在のセクションについてEDB等の情報システムから候補となりそうな情報をインポートします．\n" +
					"ただし，情報抽出は完全ではありませんので，\n" +
					"必ずインポートされたリストの確認をお願いします．\n" +
					"(情報抽出の条件は広めに設定してありますので，\n" +
					"余計な情報が含まれている可能性があります．)"))) return 0;
		int all = 0, n = 0;
		if (master) EdbCursor.setWaitCursor(getEvalSheet());
		// A throwaway default item supplies the import settings and is never added to the list.
		SectionItem item = createItem();
		// 取り込み可能性を確認
		EdbTableCondition tcons[] = item.getTableConditions();
		// When supplement import is possible it is the default source. If table conditions also
		// exist, the user chooses between the two with radio buttons, and the supplement button is
		// preselected.
		if (item.getSupplementImportable()) {
			if (tcons == null) {
				usesa = true;
			} else {
				usesa = true;
				ButtonGroup bgroup = new ButtonGroup();
				EdbRadioButton rb_sa = new EdbRadioButton(
					new MLText("学務情報システムまたはその他の情報", "Information System for School Affairs, or other"));
				EdbRadioButton rb_edb = new EdbRadioButton(new MLText("EDB"));
				bgroup.add(rb_edb);
				bgroup.add(rb_sa);
				rb_sa.setSelected(usesa);
				int result = JOptionPane.showOptionDialog(getEvalSheet(), new Object[] {
					new MLText(
						getCategory().name + " / " + getTitle() +
							" では参照する情報システムを\n" +
							"以下のどちらかから選択することが出来ます．",
						"Choose the information system for " + getCategory().name + " / " + getTitle() +
							".").get(),
					rb_sa,
					rb_edb,
					new MLText("EDBに登録情報がない場合には，学務情報システムまたはその他の情報を選択してください",
						"Please choose the information system for school affairs, or other, if there is no information on EDB.").get() },
					new MLText(
						"参照する情報システムの選択(" + getCategory().name + " / " + getTitle() + ")",
						"Select Information System (" + getCategory().name + " / " + getTitle() + ")").get(),
					JOptionPane.OK_CANCEL_OPTION, JOptionPane.QUESTION_MESSAGE,
					null, null, null);
				// The radio choice is read before cancel is tested. Closing the dialog returns
				// CLOSED_OPTION, not CANCEL_OPTION, so the import goes on with the current choice.
				usesa = rb_sa.isSelected();
				// The cursor is reset only in master mode, because the wait cursor was only set
				// then.
				if (result == JOptionPane.CANCEL_OPTION) {
					if (master) EdbCursor.setNormalCursor(getEvalSheet());
					return 0;
				}
			}
		}
		if (usesa) {
			UDict dict = getEvalSheet().retrieveSupplementDict();
			if (dict != null) {
				// Supplement items are appended with no duplicate check, so all and n rise
				// together. A null dictionary imports nothing.
				for (SectionItem it : item.importSupplement(this, dict)) {
					all++;
					itemList.add(itemList.size(), it);
					notifyModified();
					n++;
				}
			}
		} else {
			if (tcons != null) {
				// Each condition gives a catalogue from the EDB. EIDs already held by an item
				// count toward all but are skipped. n counts the EIDs passed to addNewEIDItem, so
				// all minus n is the figure reported as already present.
				for (EdbTableCondition tcon : tcons) {
					EdbCatalogue ca = getEDB().egLook(tcon);
					for (EdbEID eid : ca.eidList()) {
						all++;
						if (checkEIDAlreadyExist(eid)) continue;
						addNewEIDItem(eid);
						n++;
					}
				}
			}
		}
		// Runs only when something was imported. Empty items, including the trailing blank one,
		// are removed before the panes are rebuilt, and refreshPane's refreshTotal can then append
		// a new blank item.
		if (n > 0) {
			sweepEmptyItem();
			refreshPane();
			getEvalSheet().repaint();
		}
		if (master) {
			EdbCursor.setNormalCursor(getEvalSheet());
			// Example: 5 EIDs found with 2 already present gives all=5 and n=3, so the third
			// notice is shown and reports 2 remaining.
			if (all == 0)
				EdbGUI.showNotice(getEvalSheet(),
					new MLText("情報が見つかりません" + "でした．",
						"No information was found."));
			else if (all == n)
				EdbGUI.showNotice(getEvalSheet(),
					new MLText(all + "個の情報を発見し，アイテムに追加"
						+ "しました．",
						all + " information were found, and added as item."));
			else
				EdbGUI.showNotice(getEvalSheet(),
					new MLText(all + "個の情報を発見し，このうち" + n + "個の情報をアイテムに追加"
						+ "しました．\n"
						+ "(残りの" + (all - n) + "個は既にリストに登録されていました．)",
						all + " information were founed, and added " + n + " information as item.\n" +
							"(remained " + (all - n) + " information are already exist)"));
		}
		// Without master, no confirmation or notice is shown, but the source-choice dialog still
		// appears when both sources exist.
		return n;
	}

	boolean importItemCheck() {
		SectionItem item = createItem();
		// A new default item is created on each call; a null item means nothing can be imported.
		return item != null && (item.getTableConditions() != null || item.getSupplementImportable());
	}

	/**
	 * 合計値のラベルなど
	 * 
	 * @return
	 */
	abstract ESCommon.TotalPanel getTotalPanel();

	/**
	 * チェック
	 */
	void inspect() {
		for (SectionItem it : getItems())
			it.inspect();
	}

	/**
	 * 選択の状態
	 * 
	 * @param sel
	 */
	void setSelected(
		boolean sel) {
		// The unselected background comes from the worst state among the non-empty items.
		Color bgc = ESCommon.ES_getBGC(getState());
		if (sel) {
			getTotalPanel().setBackground(ESCommon.ColorSSel, bgc);
			SectionItem lastItem = null;
			boolean selected = false;
			for (SectionItem item : getItems())
				if (item.isSelected()) selected = true;
			// Runs only when no item is selected yet. The first item that is empty or not Normal
			// gets the selection and all others are cleared. Example: items [filled Normal, Alert,
			// empty] select the second.
			if (!selected)
				for (SectionItem item : getItems()) {
					if (!selected && (item.isEmpty() || item.isSelected() || item.getState() != ESCommon.ES_State.Normal)) {
						item.setSelected(true);
						selected = true;
					} else {
						item.setSelected(false);
					}
					lastItem = item;
				}
			// If every item is filled and Normal, the last item is selected. An empty list selects
			// nothing.
			if (!selected && lastItem != null) lastItem.setSelected(true);
		} else {
			getTotalPanel().setBackground(bgc, bgc);
			for (SectionItem item : getItems())
				item.setSelected(false);
		}
	}

	/**
	 * アイテムの選択要求を受ける
	 * 
	 * @param item
	 */
	void requestSelect(
		SectionItem item) {
		// Compares by identity. Passing an item that is not in this section clears every
		// selection.
		for (SectionItem it : getItems()) {
			it.setSelected(it == item);
		}
	}

	/**
	 * １つのアイテムしか持てないか．例：シラバス
	 * 
	 * @return
	 */
	boolean isSingleItem() {
		SectionItem item;
		// The answer comes from the first item, or from a default item when the list is empty, so
		// it does not depend on the list's size.
		if (getItems().size() > 0) item = getItems().get(0);
		else item = createItem();
		return item.isSingleItem();
	}

	/**
	 * 要件数（何個記載したか）．結果が 0 以下のものは含まれない．
	 * 
	 * @return
	 */
	public int getCount() {
		// Empty items and items with a result of 0 or less are not counted.
		if (isEmpty()) return 0;
		int count = 0;
		for (SectionItem item : getItems())
			if (item.getResult() > 0) count++;
		return count;
	}

	/**
	 * 合計得点，あるいはクレジット数
	 * 
	 * @return
	 */
	public double getTotal() {
		// The isEmpty guard also ensures get(0) below exists, because an empty list counts as
		// empty. Results of enabled items are summed, then the whole sum goes once through the
		// first item's total_conversion when that item is enabled.
		if (isEmpty()) return 0;
		double total = 0;
		for (SectionItem item : getItems())
			if (item.sectionIsEnabled()) total += item.getResult();
		SectionItem item;
		if ((item = getItems().get(0)) != null && item.sectionIsEnabled()) total = item.total_conversion(total);
		return total;
	}

	/**
	 * 合計得点の更新
	 */
	public void refreshTotal() {
		// An empty list counts as fulfilled, so a section with no items always gets one added
		// here, even in batch or single-item mode.
		boolean fullfill = true;
		for (SectionItem item : getItems())
			if (item.isEmpty() || item.getState() != ESCommon.ES_State.Normal) fullfill = false;
		if (fullfill && (!isSingleItem() || getItems().size() == 0) &&
			(!ESCommon.batchProcessing || getItems().size() == 0)) {
			// The new item is empty, so the nested refreshPane's call back into refreshTotal does
			// not add again; the recursion stops after one level.
			addNewItem();
			refreshPane();
			getEvalSheet().repaint();
		}
		// The category total is refreshed on every call, after any item was added.
		getCategory().refreshTotal();
	}

	/**
	 * 外部の変更を再読み込み
	 */
	public void refresh() {
	}

	/**
	 * デフォルトのアイテムを生成する．
	 * 
	 * @return
	 */
	abstract SectionItem createItem();

	abstract SectionItem duplicateSectionItem(
		SectionItem original);

	boolean checkEIDAlreadyExist(
		EdbEID eid) {
		// Compares with equals on each item's eid, so every item's eid() must be non-null.
		for (SectionItem item : getItems())
			if (item.eid().equals(eid)) return true;
		return false;
	}

	int getNumberOfItems() {
		return getItems().size();
	}

	int getItemIndex(
		SectionItem it) {
		// Uses identity, not equals, and returns -1 when the item is absent.
		int idx = 0;
		for (SectionItem item : getItems()) {
			if (item == it) return idx;
			idx++;
		}
		return -1;
	}

	/**
	 * A section with no items counts as empty.
	 */
	boolean isEmpty() {
		for (SectionItem item : getItems())
			if (!item.isEmpty()) return false;
		return true;
	}

	abstract ESCategory getCategory();

	EvalSheet getEvalSheet() {
		return getCategory().getEvalSheet();
	}

	EDB getEDB() {
		return getEvalSheet().getEDB();
	}

	void notifyModified() {
		getEvalSheet().setModified(true);
	}

	int getThisYear() {
		return getEvalSheet().getThisYear();
	}

	/**
	 * アイテムのペインを区切り線と交互に縦に並べる
	 */
	Container makeItemPanes() {
		// Separators carry insertion indices 0 to n: one before each item and one after the last.
		// Dropping on separator k inserts at list position k; for example, two items give
		// separators 0, 1 and 2.
		Container box = Box.createVerticalBox();
		int i = 0;
		SectionItem lastItem = null;
		box.add(new ItemSeparator(i));
		boolean selected = false;
		for (SectionItem item : new ArrayList<SectionItem>(getItems())) {
			box.add(item.makePane(getTitle() + " (" + new MLText("アイテム", "Item ") + (i + 1) + ")"));
			lastItem = item;
			box.add(new ItemSeparator(i + 1));
			if (item.isSelected()) selected = true;
			i++;
		}
		// Makes sure one item shows as selected when none was.
		if (!selected && lastItem != null) lastItem.setSelected(true);
		return box;
	}

	/**
	 * ペインの生成
	 * 
	 * @return
	 */
	JScrollPane makePane() {
		// Creates a new panel on each call. refreshPane reuses sectionPanel, so makePane must run
		// before refreshPane.
		sectionPanel = new ASPanel(new GridLayout(1, 1));
		sectionPanel.add(makeItemPanes());
		if (!ESCommon.batchProcessing) {
			for (SectionItem item : getItems()) {
				JComponent textHolder = item.getTextHolder();
				// Each item's text holder gets its own drop target that reports to the section
				// panel, so drops on text fields follow the same rules. This is skipped in batch
				// processing, as the panel's own target is in ASPanel.
				if (textHolder != null) new DropTarget(textHolder, new ItemDropListener(sectionPanel));
			}
		}
		return tabbedComponent = new EdbScrollPane(sectionPanel);
	}

	/**
	 * パネル
	 */
	protected ASPanel sectionPanel;

	/**
	 * Set by makePane to the scroll pane it returns; null until then.
	 */
	JScrollPane tabbedComponent = null;

	/**
	 * ペインの更新
	 */
	void refreshPane() {
		// Rebuilds every item pane from scratch. inspect runs before refreshTotal, so the total
		// and the blank-item check use fresh item states.
		sectionPanel.removeAll();
		sectionPanel.add(makeItemPanes());
		inspect();
		refreshTotal();
	}

	/**
	 * 内容の変化に伴い，スライバーの値の更新
	 */
	void refreshValue() {
	}

	/**
	 * 空でないアイテムのうち最も重い状態
	 * 
	 * @return
	 */
	ESCommon.ES_State getState() {
		// Empty items are ignored, so a section with only empty items reports Normal.
		ESCommon.ES_State st = ESCommon.ES_State.Normal;
		for (SectionItem item : getItems()) {
			if (item.isEmpty()) continue;
			st = ESCommon.ES_maxState(st, item.getState());
		}
		return st;
	}

	/**
	 * 空でないアイテムのいずれか１つでも isOdd なら true
	 * 
	 * @return
	 */
	boolean isOdd() {
		for (SectionItem item : getItems()) {
			if (item.isEmpty()) continue;
			if (item.isOdd()) return true;
		}
		return false;
	}

	/**
	 * Marks an insertion point between item panes; index is the list position where a drop here
	 * inserts.
	 */
	static class ItemSeparator extends JSeparator {
		private int index;

		int getIndex() {
			return index;
		}

		ItemSeparator(
			int idx) {
			index = idx;
			setForeground(Color.WHITE);
			setBackground(Color.LIGHT_GRAY);
			setOpaque(ESCommon.batchProcessing);
		}

		void setSelected(
			boolean sel) {
			setOpaque(sel);
			// While a drag hovers over it, the separator grows to 32 pixels high and paints its
			// background. A null size restores the default preferred size.
			setPreferredSize(sel ? new Dimension(getWidth(), 32) : null);
			revalidate();
		}
	}

	/**
	 * 印刷
	 * 
	 * @param ep
	 * @param secNo
	 */
	public void printHTML(
		EdbPrint ep,
		int secNo) {
		// The total is shown in the heading only for summable categories.
		ep.print(EdbDoc.createHeading(3)
			.add(new EdbDoc.Text(getTitle(secNo).get()),
				getCategory().isSummable() ? new EdbDoc.Text(" (合計: " + TextUtility
					.textFromReal3g(1, getTotal())
					+ ")") : EdbDoc.Text.Blank));
		// An empty section prints only the heading; this guard also ensures get(0) below exists.
		if (isEmpty()) return;
		ep.puts("<div class=\"contents\" style=\"border:none;\">\n");
		int num = 1;
		ep.puts("<table border=\"1\" width=\"100%\" align=\"center\" cellspacing=\"0\">\n");
		ep.puts("<tr>");
		ep.print(EdbDoc.createCell("#", EdbDoc.CellType.Header));
		// The first item supplies the rest of the header row, after the '#' cell.
		getItems().get(0).printHTMLHead(ep);
		for (SectionItem item : getItems()) {
			if (item.isEmpty()) continue;
			ep.puts("<tr>\n");
			// Rows are numbered 1), 2) and so on, counting only non-empty items.
			ep.print(EdbDoc.createCell((num) + ")", EdbDoc.CellType.Header));
			item.printHTML(ep);
			ep.puts("</tr>\n");
			num++;
		}
		getItems().get(0).printHTMLFoot(ep);
		ep.puts("</table>\n");
		ep.puts("</div>\n");
	}

	/**
	 * output LaTeX tex file
	 * 
	 * @param ep
	 */
	public void printLaTeX(
		EdbPrint ep,
		int secNo) {
		// Opens an ESSection environment with the title and, for summable categories, the total as
		// the second argument; otherwise that argument is left empty.
		if (getCategory().isSummable()) {
			ep.print(new EdbDoc.RawText("\\begin{ESSection}{"),
				new EdbDoc.Text(getTitle(secNo).get()),
				new EdbDoc.RawText("}{" +
					TextUtility.textFromReal3g(1, getTotal()) + "}%\n"));
		} else {
			ep.print(new EdbDoc.RawText("\\begin{ESSection}{"),
				new EdbDoc.Text(getTitle(secNo).get()),
				new EdbDoc.RawText("}{}%\n"));
		}
		// An empty section still closes the environment, so the begin and end stay paired.
		if (isEmpty()) {
			ep.puts("\\end{ESSection}%\n");
			return;
		}
		getItems().get(0).printLaTeXHead(ep);
		for (SectionItem item : getItems()) {
			if (item.isEmpty()) continue;
			item.printLaTeX(ep);
		}
		getItems().get(0).printLaTeXFoot(ep);
		ep.puts("\\end{ESSection}%\n");
	}

	/**
	 * Output All information to CSV file.
	 * 
	 * @param ep
	 *            Print Interface.
	 * @param prefix
	 *            CSV head information
	 */
	public void printCSVAll(
		EdbPrint ep,
		String[] prefix) {
		// An empty section writes nothing at all, unlike HTML and LaTeX, which still print a
		// heading.
		if (isEmpty()) return;
		getItems().get(0).printCSVAllHead(ep, prefix);
		for (SectionItem item : getItems()) {
			if (item.isEmpty()) continue;
			item.printCSVAll(ep, prefix);
		}
		getItems().get(0).printCSVAllFoot(ep, prefix);
	}

	class ASPanel extends JPanel {
		ASPanel(
			LayoutManager layout) {
			super(layout);
			setOpaque(ESCommon.batchProcessing);
			// Outside batch processing, every section panel is a drop target with a listener bound
			// to itself.
			if (!ESCommon.batchProcessing) new DropTarget(this, new ItemDropListener(this));
		}
	}

	/**
	 * EIDが追加可能かチェック，単純なもの
	 * 
	 * @param eid
	 * @return
	 */
	boolean acceptableEID(
		EdbEID eid) {
		// Checked against a new default item, not against any existing item.
		return createItem().acceptableEID(eid);

	}

	public void addNewItem() {
		// Does not mark the sheet modified or refresh the view; callers such as refreshTotal and
		// sweepEmptyItem handle that. A single-item section that already holds an item is left
		// unchanged, and a null from createItem adds nothing.
		if (isSingleItem() && getItems().size() > 0) return;
		SectionItem item = createItem();
		if (item != null) itemList.add(item);
	}

	public void addNewEIDItem(
		int idx,
		EdbEID eid) {
		// Invalid EIDs, and EIDs the new item rejects, are ignored without notice. idx must lie
		// between 0 and size, as List.add requires.
		if (isSingleItem() && getItems().size() > 0) return;
		if (eid.isValid()) {
			SectionItem item = createItem();
			if (item != null && item.acceptableEID(eid)) {
				item.valueEID = eid;
				itemList.add(idx, item);
				notifyModified();
			}
		}
	}

	/**
	 * EIDを持つアイテムを末尾に追加
	 * 
	 * @param eid
	 */
	public void addNewEIDItem(
		EdbEID eid) {
		addNewEIDItem(itemList.size(), eid);
	}

	/**
	 * 指定 idx の位置に src の複製を追加
	 * 
	 * @param idx
	 * @param src
	 */
	public void addNewItem(
		int idx,
		SectionItem src) {
		if (isSingleItem() && getItems().size() > 0) return;
		// Adds a copy made by duplicateSectionItem, never src itself, so src stays in its own
		// section. The panes are not refreshed here.
		SectionItem item = duplicateSectionItem(src);
		itemList.add(idx, item);
		notifyModified();
	}

	/**
	 * 空のアイテムを削除
	 */
	void sweepEmptyItem() {
		// Builds a new list instead of removing in place, and drops null entries too.
		List<SectionItem> newItems = new ArrayList<>();
		for (SectionItem item : itemList) {
			if (item != null && !item.isEmpty()) {
				newItems.add(item);
			}
		}
		itemList = newItems;
		// The section never ends with zero items. The sheet is marked modified even when nothing
		// was removed.
		if (itemList.size() == 0) addNewItem();
		notifyModified();
	}

	/**
	 * アイテムが不完全（空欄がある）場合は削除
	 */
	void sweepUnavailableItem() {
		// Interactive use counts the non-empty items that are not Normal and asks for
		// confirmation. Batch processing removes them without asking.
		if (!ESCommon.batchProcessing) {
			int num = 0;
			for (SectionItem item : itemList)
				if (item != null && item.getState() != ESCommon.ES_State.Normal && !item.isEmpty()) num++;
			if (num == 0) {
				EdbGUI.showNotice(getEvalSheet(),
					new MLText("入力が不完全なアイテムはありませんで"
						+ "した．",
						"There are not unavailable items."));
				return;
			}
			if (!EdbGUI.confirm(getEvalSheet(),
				new MLText("アイテムの削除", "Delete Items"),
				new MLText("入力が不完全なアイテムを" + num + "件発見しました．\n"
					+ "これらのアイテムを削除しますか？"))) return;
		}
		List<SectionItem> newItems = new ArrayList<>();
		for (SectionItem item : itemList) {
			// The filter keeps only Normal items. It does not spare empty items, so an empty item
			// whose state is not Normal is removed too, though it was not counted above.
			if (item != null && item.getState() == ESCommon.ES_State.Normal) {
				newItems.add(item);
			}
		}
		itemList = newItems;
		if (itemList.size() == 0) addNewItem();
		notifyModified();
	}

	/**
	 * アイテムの消去
	 */
	void clearItem() {
		// Leaves one blank item. refreshTotal then updates the category, but the panes are not
		// rebuilt here.
		itemList = new ArrayList<>();
		addNewItem();
		refreshTotal();
	}

	/**
	 * アイテムの重複複写
	 * 
	 * @param it
	 */
	void duplicateItem(
		SectionItem it) {
		if (isSingleItem() && getItems().size() > 0) return;
		// If it is not in the list, idx is -1 and the copy goes to position 0.
		int idx = getItemIndex(it);
		itemList.add(idx + 1, duplicateSectionItem(it));
		notifyModified();
		refreshPane();
		getEvalSheet().repaint();
	}

	/**
	 * アイテムの削除
	 * 
	 * @param it
	 */
	void removeItem(
		SectionItem it) {
		// List.remove uses equals. At least one item always remains.
		itemList.remove(it);
		if (itemList.size() == 0) addNewItem();
		notifyModified();
		refreshPane();
		getEvalSheet().repaint();
	}

	/**
	 * 先頭へ移動 itは自分自身の必要が在る．別途複製する必要あり
	 * 
	 * @param it
	 */
	void moveTopItem(
		SectionItem it) {
		itemList.remove(it);
		itemList.add(0, it);
		notifyModified();
		refreshPane();
		getEvalSheet().repaint();
	}

	/**
	 * ひとつ前へ移動 itは自分自身の必要が在る．別途複製する必要あり
	 * 
	 * @param it
	 */
	void movePreviousItem(
		SectionItem it) {
		// The item sits at idx, so inserting at idx-1 after removing it is unaffected by the
		// shift. Example: [A,B,C] moving C (idx 2) gives [A,C,B].
		int idx = getItemIndex(it);
		if (idx > 0) {
			itemList.remove(it);
			itemList.add(idx - 1, it);
			notifyModified();
			refreshPane();
			getEvalSheet().repaint();
		}
	}

	/**
	 * ひとつ後ろへ移動 itは別途複製する必要あり
	 * 
	 * @param it
	 */
	void moveNextItem(
		SectionItem it) {
		// After removal, the old successor sits at idx, so inserting at idx+1 puts the item after
		// it. Example: [A,B,C] moving A gives [B,A,C]; moving B or C appends it.
		int idx = getItemIndex(it);
		itemList.remove(it);
		if (idx + 1 < itemList.size()) itemList.add(idx + 1, it);
		else itemList.add(it);
		notifyModified();
		refreshPane();
		getEvalSheet().repaint();
	}

	/**
	 * remove it,and add it to tidx.
	 * 
	 * @param it
	 * @param tidx
	 */
	void moveItem(
		SectionItem it,
		int tidx) {
		// tidx is a separator index measured before removal. If the item sat before the target,
		// removal shifts the target left by one. Example: [A,B,C] moving A to separator 2: tidx
		// becomes 1, giving [B,A,C].
		int idx = getItemIndex(it);
		itemList.remove(it);
		if (idx < tidx) tidx--;
		itemList.add(tidx, it);
		notifyModified();
		refreshPane();
		getEvalSheet().repaint();
	}

	void moveEndItem(
		SectionItem it) {
		itemList.remove(it);
		itemList.add(it);
		notifyModified();
		refreshPane();
		getEvalSheet().repaint();
	}

	/**
	 * ドラッグされたアイテムの DataFlavor 識別用の名前
	 * 
	 * @return
	 */
	abstract String getHumanPresentableName();

	/**
	 * Remembers the component highlighted under the drag so it can be unhighlighted on exit or
	 * drop. drop uses that last highlighted component as its target.
	 */
	public class ItemDropListener extends DropTargetAdapter {
		ASPanel panel = null;
		Component selectedComponent = null;

		ItemDropListener(
			ASPanel targetPanel) {
			panel = targetPanel;
		}

		private void resetComponent() {
			if (selectedComponent != null) {
				if (selectedComponent instanceof ItemSeparator) {
					((ItemSeparator) selectedComponent).setSelected(false);
				} else
					selectedComponent.setBackground(null);
			}
			selectedComponent = null;
		}

		private void setComponent(
			Component co) {
			if (selectedComponent == co) return;
			if (selectedComponent != null) resetComponent();
			selectedComponent = co;
			if (selectedComponent != null) {
				if (selectedComponent instanceof ItemSeparator) {
					((ItemSeparator) selectedComponent).setSelected(true);
				} else
					selectedComponent.setBackground(EdbGUI.SELECTION_COLOR);
			}
		}

		private Component getSelectedComponent(
			DropTargetDragEvent dtde) {
			// File lists highlight the category tabbed pane rather than anything in this section.
			if (dtde.isDataFlavorSupported(DataFlavor.javaFileListFlavor))
				return getEvalSheet().categoryTabbedPane;
			DataFlavor[] flavors = dtde.getCurrentDataFlavors();
			boolean isItem = false;
			for (int i = 0; i < flavors.length; i++) {
				if (flavors[i].isFlavorJavaFileListType())
					return getEvalSheet().categoryTabbedPane;
				// A non-serialized flavor whose presentable name matches this section's marks the
				// drag as an item drag.
				if (!flavors[i].isFlavorSerializedObjectType())
					if (flavors[i].getHumanPresentableName().equals(getHumanPresentableName()))
						isItem = true;
			}
			Component co = panel.findComponentAt(dtde.getLocation());
			for (SectionItem item : getItems()) {
				if (item.hasComponent(co)) {
					// Over an item, an item drag highlights nothing, so items can be dropped only
					// on separators. Other drags, such as EIDs or catalogues, highlight the item's
					// panel.
					return isItem ? null : item.getPanel();
				}
			}
			return co;
		}

		@Override
		public void dragEnter(
			DropTargetDragEvent dtde) {
			setComponent(getSelectedComponent(dtde));
		}

		@Override
		public void dragExit(
			DropTargetEvent dte) {
			resetComponent();
		}

		@Override
		public void dragOver(
			DropTargetDragEvent dtde) {
			setComponent(getSelectedComponent(dtde));
		}

		@Override
		public void drop(
			DropTargetDropEvent dtde) {
			// The target is read before resetComponent clears it.
			Component co = selectedComponent;
			resetComponent();
			try {
				if (!dropItem(dtde, co)) return;
			} catch (UnsupportedFlavorException | InvalidDnDOperationException | IOException ex) {
				// Transfer and drag-and-drop failures are printed and otherwise ignored.
				ex.printStackTrace();
			}
		}
	}

	/**
	 * ドロップされたファイル，EID，カタログ，アイテムを取り込む
	 * 
	 * @param dtde
	 * @param co
	 * @throws UnsupportedFlavorException
	 * @throws InvalidDnDOperationException
	 * @throws IOException
	 */
	boolean dropItem(
		DropTargetDropEvent dtde,
		Component co) throws UnsupportedFlavorException, InvalidDnDOperationException, IOException {
		SectionItem targetItem = null;
		// The default position appends; a separator replaces it with its own insertion index.
		int idx = itemList.size();
		if (co instanceof ItemSeparator) {
			idx = ((ItemSeparator) co).getIndex();
		}
		if (itemList.size() > 0) {
			// targetItem is the item owning the drop component; if several match, the last one
			// wins.
			for (SectionItem item : itemList) {
				if (item.hasComponent(co)) targetItem = item;
			}
		}
		boolean accepted = false;
		// Flavors are tried in the order the source offers them, and the first one handled
		// returns.
		for (java.awt.datatransfer.DataFlavor flavor : dtde.getCurrentDataFlavors()) {
			if (flavor.isFlavorJavaFileListType()) {
				dtde.acceptDrop(DnDConstants.ACTION_COPY);
				accepted = true;
				Transferable tr = dtde.getTransferable();
				@SuppressWarnings("unchecked")
				List<File> list = (List<File>) tr.getTransferData(flavor);
				if (list.size() > 0) {
					// Only the first file in the list goes to the sheet's dropLoad.
					getEvalSheet().dropLoad(list.get(0));
				}
				dtde.dropComplete(true);
				return true;
			} else if (flavor.isFlavorSerializedObjectType()) {
				dtde.acceptDrop(DnDConstants.ACTION_COPY);
				accepted = true;
				Transferable tr = dtde.getTransferable();
				Object o = tr.getTransferData(flavor);
				if (o instanceof EdbEID) {
					EdbEID eid = (EdbEID) o;
					if (targetItem != null) {
						if (targetItem.acceptableEID(eid)) {
							targetItem.eidListenerSetEID(eid);
						}
					} else {
						// continue moves on to the next offered flavor. If none returns, dropItem
						// returns false, because accepted is already true.
						if (!acceptableEID(eid)) continue;
						addNewEIDItem(idx, eid);
					}
					refreshPane();
					getEvalSheet().repaint();
					dtde.dropComplete(true);
				} else if (o instanceof EdbCatalogue) {
					EdbCatalogue ca = (EdbCatalogue) o;
					if (ca.size() > 0) {
						if (targetItem != null) {
							// EIDs are visited from last to first. Each accepted EID is set into
							// the target, and every EID except the first is followed by a
							// duplicate inserted just after the target. Example: e0, e1, e2 leave
							// the target holding e0, followed by the copies made while it held e1
							// and then e2.
							for (int j = ca.size() - 1; j >= 0; j--) {
								EdbEID eid = ca.eid(j);
								if (targetItem.acceptableEID(eid)) {
									targetItem.eidListenerSetEID(eid);
									if (j > 0) duplicateItem(targetItem);
								}
							}
						} else {
							// Inserting at the same idx in reverse order keeps catalogue order.
							// Example: a and b at idx 1 insert b, then a, leaving a at 1 and b at
							// 2.
							for (int j = ca.size() - 1; j >= 0; j--) {
								EdbEID eid = ca.eid(j);
								if (acceptableEID(eid)) {
									addNewEIDItem(idx, eid);
								}
							}
						}
						refreshPane();
						getEvalSheet().repaint();
					}

					dtde.dropComplete(true);
				}
				return true;
			} else if (flavor.getHumanPresentableName().equals(getHumanPresentableName())) {
				dtde.acceptDrop(DnDConstants.ACTION_MOVE);
				accepted = true;
				Transferable tr = dtde.getTransferable();
				Object o = tr.getTransferData(flavor);
				if (o instanceof SectionItem && co instanceof ItemSeparator) {
					SectionItem item = (SectionItem) o;
					if (getItemIndex(item) >= 0) {
						moveItem(item, idx);
						dtde.dropComplete(true);
					} else if (item.getSection().getCSID().equals(getCSID())) {
						addNewItem(idx, item);
						refreshPane();
						getEvalSheet().repaint();
						dtde.dropComplete(true);
					} else
						dtde.dropComplete(false);
					return true;
				}
			}
		}
		// Returns true when no flavor was accepted, and false when one was accepted but did not
		// return above.
		return !accepted;
	}

	/**
	 * 縮約データを返す
	 * 
	 * @return
	 */
	ESCommon.ESS_Summary getSummary() {
		ESCommon.ESS_Summary summary = new ESCommon.ESS_Summary();
		summary.count = getCount();
		summary.value = getTotal();
		// Any odd non-empty item forces Alert, whatever getState says.
		if (isOdd()) {
			summary.state = ESCommon.ES_State.Alert;
		} else {
			summary.state = getState();
		}
		// Works are gathered from every item, empty ones included, whenever getAWork returns
		// non-null.
		for (SectionItem item : getItems()) {
			ESCommon.AWork work = item.getAWork();
			if (work != null) summary.l_works.add(work);
		}
		return summary;
	}
}
