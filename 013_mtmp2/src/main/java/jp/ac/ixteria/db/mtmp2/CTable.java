package jp.ac.ixteria.db.mtmp2;

import java.awt.Color;
import java.awt.Component;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JPopupMenu;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.SwingConstants;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.TableColumn;

import jp.ac.ixteria.db.common.MLText;
import jp.ac.ixteria.edb.gui.EdbGUI;
import jp.ac.ixteria.edb.gui.EdbMenu;

/**
 * MTMPEditorのカテゴリ一覧表．
 * 列はエディタのValueMatrixColumnで決まり，文字列の列は項目の値を，CategoryCellの列は書き込み権限，
 * 年度の記録の進捗状況，達成状況の判定を示す．行をダブルクリックするとカテゴリのエディタが開き，
 * スーパバイザは年度・達成状況の欄の右クリックで確定・無効を切り替えられる．
 * @param <C> カテゴリの型
 */
public class CTable<C extends Category> extends JTable implements MouseListener {

	/**
	 * 一覧の列の定義
	 */
	public static class ValueMatrixColumn {
		Class<?> cls;
		String title;
		int width;
		int year;
		int achievement;
		/**
		 * @param c 値の型（String.classまたはCategoryCell.class）
		 * @param t 列の表題
		 * @param w 列の幅（0は可変）
		 * @param y 年度（負は年度の列でない）
		 * @param a 達成状況（負は達成状況の列でない）
		 */
		public ValueMatrixColumn(Class<?> c, String t, int w, int y, int a) {
			cls = c; title = t; width = w; year = y; achievement = a;
		}
	}

	/**
	 * カテゴリの状態を示す欄
	 */
	public static class CategoryCell {
		static final Color[] GradeBGC = {
			new Color(0xf0f0f0), new Color(0xffe0e0), new Color(0xffffc0), new Color(0xe0ffe0), new Color(0xc0ffff)};
		static final Color VoidBGC = new Color(0xc0c0c0);
		static final String[] GradeNames = {"", "I", "II", "III", "IV"};
		String text = "";
		Color background = Color.WHITE;
		/**
		 * @param cat カテゴリ
		 * @param y 年度（負は年度の欄でない）
		 * @param a 達成状況（負は達成状況の欄でない）
		 * @param loaded コンテントを読み込んでよいか（読み込み中はfalse）
		 */
		CategoryCell(Category cat, int y, int a, boolean loaded) {
			if (y < 0 && a < 0) {
				// 書き込み権限
				text = cat.canBeWritten() ? "○" : cat.canBeRead() ? "" : "×";
			} else if (y >= 0) {
				if (!cat.isYearly()) return;
				if (!loaded && !cat.contentIsRetrieved()) { text = "…"; return; }
				if (cat.yearIsVoid(y)) { text = "無効"; background = VoidBGC; return; }
				YSet yset = cat.getYSet(y);
				int grade = yset.getGrade();
				text = (grade > 0) ? GradeNames[grade] : (yset.isEmpty() ? "" : "○");
				if (yset.isDraft()) text += "(案)";
				if (cat.yearIsFixed(y)) text = "確 " + text;
				background = GradeBGC[grade];
			} else {
				if (!cat.hasAchievement()) return;
				if (!loaded && !cat.contentIsRetrieved()) { text = "…"; return; }
				if (cat.achievementIsVoid(a)) { text = "無効"; background = VoidBGC; return; }
				ASet aset = cat.getASet(a);
				int level = aset.getLevel();
				text = (level > 0) ? "" + level : (aset.isEmpty() ? "" : "○");
				if (aset.isDraft()) text += "(案)";
				if (cat.achievementIsFixed(a)) text = "確 " + text;
				background = GradeBGC[level];
			}
		}
		@Override
		public String toString() { return text; }
	}

	private class CellRenderer extends DefaultTableCellRenderer {
		@Override
		public Component getTableCellRendererComponent(JTable t, Object v, boolean sel, boolean focus, int r, int c) {
			Component co = super.getTableCellRendererComponent(t, v, sel, focus, r, c);
			setHorizontalAlignment(SwingConstants.CENTER);
			if (!sel && v instanceof CategoryCell) co.setBackground(((CategoryCell) v).background);
			return co;
		}
	}

	private class Model extends AbstractTableModel {
		@Override public int getRowCount() { return categoriesList.size(); }
		@Override public int getColumnCount() { return columns.length; }
		@Override public String getColumnName(int c) { return columns[c].title; }
		@Override public Class<?> getColumnClass(int c) { return columns[c].cls; }
		@Override
		public Object getValueAt(int r, int c) {
			C cat = categoriesList.get(r);
			ValueMatrixColumn col = columns[c];
			if (col.cls == CategoryCell.class) return new CategoryCell(cat, col.year, col.achievement, !editor.loading);
			return getText(cat, col.title);
		}
	}

	/**
	 * 文字列の列の値
	 */
	static String getText(Category cat, String title) {
		switch (title) {
		case "CODE":
			return cat.getCodeName();
		case "中期目標":
		case "中期計画": {
			MValue mv = cat.getItemDisplayValue(cat.getItemByName(title));
			return mv.isCopied() ? "" : mv.getText();
		}
		case "コード":
			return cat.isDivisioned() ? cat.getDivisionName() : cat.getPCodeName();
		case "担当者": {
			StringBuilder sb = new StringBuilder();
			for (MValue mv : cat.getItemValues(cat.getItemByName("担当者").getPath())) {
				if (sb.length() > 0) sb.append("，");
				sb.append(mv.getText());
			}
			return sb.toString();
		}
		default:
			return "";
		}
	}

	MTMPEditor<C> editor;
	List<C> categoriesList = new ArrayList<>();
	ValueMatrixColumn[] columns;
	private Model model = new Model();

	CTable(MTMPEditor<C> ed) {
		editor = ed;
		columns = ed.getValueMatrixColumns();
		setModel(model);
		setAutoResizeMode(JTable.AUTO_RESIZE_LAST_COLUMN);
		setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
		setDefaultRenderer(CategoryCell.class, new CellRenderer());
		for (int c = 0; c < columns.length; c++) {
			TableColumn tc = getColumnModel().getColumn(c);
			if (columns[c].width > 0) {
				int w = EdbGUI.applySlightMagnification(columns[c].width);
				tc.setPreferredWidth(w);
				tc.setMaxWidth(w * 2);
			}
		}
		addMouseListener(this);
	}

	/**
	 * 一覧のカテゴリを置き換える
	 */
	void setCategories(List<C> list) {
		categoriesList = list;
		model.fireTableDataChanged();
	}

	int getSelectedCount() {
		return getSelectedRowCount();
	}

	List<C> getSelectedCategories() {
		List<C> list = new ArrayList<>();
		for (int r : getSelectedRows()) list.add(categoriesList.get(r));
		return list;
	}

	/**
	 * カテゴリのエディタを開く（年度・達成状況の欄ならそこを開く）
	 */
	void open(C cat, ValueMatrixColumn col) {
		if (!cat.canBeRead()) {
			EdbGUI.showAlert(null, new MLText("計画コード:" + cat.getCodeName() + "の閲覧権限がありません．\nエディタを開くことが出来ませんでした．"));
			return;
		}
		cat.openEditor(col.year, col.achievement);
	}

	private void popup(MouseEvent e) {
		int r = rowAtPoint(e.getPoint());
		int c = columnAtPoint(e.getPoint());
		if (r < 0 || c < 0) return;
		C cat = categoriesList.get(r);
		ValueMatrixColumn col = columns[convertColumnIndexToModel(c)];
		JPopupMenu pm = new JPopupMenu();
		pm.add(new EdbMenu.Item(new MLText("エディタを開く"), ae -> open(cat, col), true));
		boolean sv = editor.isSupervisor();
		if (col.year >= 0 && cat.isYearly()) {
			pm.addSeparator();
			boolean fixed = cat.yearIsFixed(col.year), isVoid = cat.yearIsVoid(col.year);
			pm.add(new EdbMenu.Item(new MLText(fixed ? "確定を解除" : "確定"),
					editor.createCategoryFixer(cat, col.year, -1, !fixed), sv && !isVoid));
			pm.add(new EdbMenu.Item(new MLText(isVoid ? "無効を解除" : "無効にする"),
					editor.createCategoryVoider(cat, col.year, -1, !isVoid), sv));
		} else if (col.achievement >= 0 && cat.hasAchievement()) {
			pm.addSeparator();
			boolean fixed = cat.achievementIsFixed(col.achievement), isVoid = cat.achievementIsVoid(col.achievement);
			pm.add(new EdbMenu.Item(new MLText(fixed ? "確定を解除" : "確定"),
					editor.createCategoryFixer(cat, -1, col.achievement, !fixed), sv && !isVoid));
			pm.add(new EdbMenu.Item(new MLText(isVoid ? "無効を解除" : "無効にする"),
					editor.createCategoryVoider(cat, -1, col.achievement, !isVoid), sv));
		}
		pm.show(e.getComponent(), e.getX() + 8, e.getY());
	}

	@Override
	public void mouseClicked(MouseEvent e) {
		if (e.getButton() != MouseEvent.BUTTON1 || e.getClickCount() != 2) return;
		int r = rowAtPoint(e.getPoint());
		int c = columnAtPoint(e.getPoint());
		if (r < 0 || c < 0) return;
		open(categoriesList.get(r), columns[convertColumnIndexToModel(c)]);
	}
	@Override
	public void mousePressed(MouseEvent e) {
		if (e.isPopupTrigger()) popup(e);
	}
	@Override
	public void mouseReleased(MouseEvent e) {
		if (e.isPopupTrigger()) popup(e);
	}
	@Override
	public void mouseEntered(MouseEvent e) {}
	@Override
	public void mouseExited(MouseEvent e) {}
}
