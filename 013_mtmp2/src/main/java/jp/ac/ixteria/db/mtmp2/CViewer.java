package jp.ac.ixteria.db.mtmp2;

import java.awt.BorderLayout;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JScrollPane;

/**
 * MTMPEditorのカテゴリ表示部．カテゴリ一覧表(CTable)と進捗表示からなる．
 * 一覧には，表示メニューの選択に合うカテゴリが並ぶ．
 * @param <C> カテゴリの型
 */
public class CViewer<C extends Category> extends JPanel {

	MTMPEditor<C> editor;
	MTMPMaster<C> master;
	CTable<C> catalogue;
	JProgressBar jpb = new JProgressBar();

	/**
	 * @param ed エディタ
	 * @param mas マスター（nullなら一覧は空）
	 */
	CViewer(MTMPEditor<C> ed, MTMPMaster<C> mas) {
		super(new BorderLayout());
		editor = ed;
		master = mas;
		catalogue = new CTable<>(ed);
		add(new JScrollPane(catalogue), BorderLayout.CENTER);
		add(jpb, BorderLayout.SOUTH);
		if (master != null) {
			// Every category in the master, listed or not, gets the editor first, because
			// toBeListed asks canBeRead and canBeWritten, which look up the maintainer list
			// through it.
			for (C c : master.getAllCategories(MTMPCommon.MTMP_ALL)) c.setMTMPEditor(ed);
			// This must run after the editors are set, or the read and write filters would see no
			// editor and let every category through.
			valueChanged();
		}
	}

	/**
	 * 表示の選択に従って一覧を作り直す
	 */
	void valueChanged() {
		List<C> list = new ArrayList<>();
		if (master != null) {
			for (C c : master.getAllCategories(MTMPCommon.MTMP_ALL))
				if (toBeListed(c)) list.add(c);
		}
		catalogue.setCategories(list);
		// With no master the table is only emptied, and the editor is not notified.
		if (master != null) editor.notifyChanged();
	}

	/**
	 * Modes not named below, such as MTMP_PLAN, skip the display switches, so only the readable
	 * and writable filters can hide them.
	 */
	private boolean toBeListed(C c) {
		switch (c.getMode()) {
		case MTMPCommon.MTMP_TARGET:
		case MTMPCommon.MTMP_COMMONVIEW:
		case MTMPCommon.MTMP_INDEX:
			if (!editor.displayWithTarget()) return false;
			break;
		case MTMPCommon.MTMP_DIVISION:
			if (!editor.displayWithDivision()) return false;
			break;
		case MTMPCommon.MTMP_SPECIALMENTION:
			if (!editor.displayWithSpecialMention()) return false;
			break;
		case MTMPCommon.MTMP_INDEXMEASURE:
			if (!editor.displayWithIndexMeasure()) return false;
			break;
		default:
			break;
		}
		if (editor.displayOnlyReadable() && !c.canBeRead()) return false;
		if (editor.displayOnlyWritable() && !c.canBeWritten()) return false;
		return true;
	}

	/**
	 * @return 開いているカテゴリのエディタがあるか
	 */
	boolean hasCEditor() {
		if (master == null) return false;
		for (C c : master.getAllCategories(MTMPCommon.MTMP_ALL))
			if (c.editor != null) return true;
		return false;
	}

	/**
	 * 開いているカテゴリのエディタを閉じる
	 * @param force 修正があっても閉じるか（falseなら修正のないものだけ閉じる）
	 */
	void closeCEditor(boolean force) {
		if (master == null) return;
		for (C c : master.getAllCategories(MTMPCommon.MTMP_ALL)) {
			CEditor<?> ed = c.editor;
			if (ed == null) continue;
			if (!force && ed.utlfEditorIsModified()) continue;
			ed.utlfEditorClose();
			ed.dispose();
		}
	}

	/**
	 * 年度の確定・未確定を設定する
	 * @param year 年度
	 * @param check 確定するか
	 * @param all 一覧の全てか（falseなら選択したもの）
	 */
	void fixYear(int year, boolean check, boolean all) {
		List<C> list = all ? catalogue.categoriesList : catalogue.getSelectedCategories();
		for (C c : list) {
			// Non-yearly categories in the list are skipped quietly, so selecting a mix is
			// allowed.
			if (c.isYearly()) c.fixYear(year, check);
		}
		editor.editorInnovate();
	}
}
