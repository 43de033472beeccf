/*
 * Lays out one year's set for a Category2 editor as a grid of rows. showValues first places a
 * title row with a draft marker. It then shows each item that isEnabled for the category's mode.
 * Full-width items each take their own row, and three items share one row, advancing y only after
 * the third. For division categories, the parent's "年度計画" for the same year is shown as a
 * reference row. The method returns the panes made by showValue in display order; the reference
 * row is not among them.
 */
package jp.ac.ixteria.db.mtmp2;

import java.awt.Color;
import java.awt.Font;
import java.util.ArrayList;
import java.util.List;

import jp.ac.ixteria.edb.gui.EdbGUI;
import jp.ac.ixteria.edb.gui.EdbLabel;
import jp.ac.ixteria.edb.gui.EdbPanel;

/**
 * 年度集計編集エリアパネルクラス 主な目的：年度集計表の上下タイル表示を提供する．
 */
public class YPanel2 extends YPanel<Category2, YSet> {

	YPanel2(CEditor<Category2> eo, CEditor.MScrollPane mgr, int year, String bt,
			MTMPCommon.SetState<YSet> ss, Color bgc) {
		super(eo, mgr, year, bt, ss, bgc);
	}

	@Override
	Class getClassOfMySet() {
		// These two values feed the drop listener that YPanel's constructor creates.
		return YSet2.class;
	}

	@Override
	String getNameOfMySet() {
		return "YSet2";
	}

	@Override
	String getDisplayNameOfMySet() {
		return "年度";
	}

	@Override
	protected List<MPane> showValues(EdbPanel p, int y, int x, YSet m) {
		// Reads the mode once; isEnabled(mi_mode) on each item decides both whether the item is
		// shown and whether its pane is added to the list.
		int mi_mode = editor.getCategory().getMode();

		List<MPane> list = new ArrayList<MPane>();
		int idx;

		idx = 0; // 作成年月日

		// タイトル行
		EdbPanel p2 = new EdbPanel();
		// The title panel goes at row y, column 0. y is not advanced here, so "作成年月日" shares this
		// row at column 2.
		p.add(y, 0, 2, p2, 10);
		EdbLabel l;
		p2.add(0, 0, l = new EdbLabel(editor.getYearSheetTitle(myID), new Font(
				"sansSerif", Font.PLAIN, EdbGUI.applyMagnification(16))),
				10);
		p2.add(0, 1, draftLabel = new EdbLabel(
				"<html><font color=\"red\">(案)</font></html>", new Font(
						"sansSerif", Font.PLAIN, EdbGUI.applyMagnification(16))),
				10);
		l.addMouseListener(this);
		draftLabel.addMouseListener(this);
		// The red draft marker is visible only when the set is a draft.
		draftLabel.setVisible(m.isDraft());
		MItem it;
		it = m.getItemByName("作成年月日");
		// y moves past the title row only when "作成年月日" is shown.
		if (it.isEnabled(mi_mode)) {
			list.add(showValue(p, y++, 2, 1, it, m, false));
		}
		if (editor.getCategory().isSpecialMention()) {
			// The note row appears only for special-mention categories; its table width is scaled
			// by the GUI magnification.
			p.add(
					y++,
					0,
					3,
					l = new EdbLabel(
							"<html><table width=\""
									+ EdbGUI.applyMagnification(384)
									+ "\" border=\"0\" cellpadding=\"0\" cellspacing=\"0\"><tr><td><font style=\"color:red\">特定の中期計画に依らない特記事項を記入するためのシートです．中期計画に関連する特記事項は，年度計画の特記事項欄に記入してください．</font></td></tr></table></html>"),
					10);
			l.setFont(new Font("sansSerif", Font.PLAIN, EdbGUI.applyMagnification(11)));
		}

		it = m.getItemByName("年度計画");
		if (it.isEnabled(mi_mode)) {
			list.add(showValue(p, y++, 0, 3, it, m, false));
		}

		// "責任者", "担当部署" and "作成者" share one row at columns 0, 1 and 2. Only "作成者" advances y, so
		// when it is disabled the next item lands on the same row.
		it = m.getItemByName("責任者");
		if (it.isEnabled(mi_mode)) {
			list.add(showValue(p, y, 0, 1, it, m, false));
		}
		it = m.getItemByName("担当部署");
		if (it.isEnabled(mi_mode)) {
			list.add(showValue(p, y, 1, 1, it, m, false));
		}
		it = m.getItemByName("作成者");
		if (it.isEnabled(mi_mode)) {
			list.add(showValue(p, y++, 2, 1, it, m, false));
		}

		// 親カテゴリの年度計画を参照表示する
		if (editor.getCategory().isDivision()) {
			// Loads the parent's content before reading its year set for the same myID. The
			// parent's item is shown without an isEnabled check and is not added to the returned
			// list.
			Category2 cat = Category2.getParent(editor.getCategory());
			cat.retrieveContent();
			YSet pm = cat.getYSet(myID);
			it = pm.getItemByName("年度計画");
			showReferenceValue(p, y++, 0, 3, it, pm);
		}

		it = m.getItemByName("背景");
		if (it.isEnabled(mi_mode)) {
			// The last argument is hasDivisions() for "背景", "取組内容", "取組状況", "実施事項", "判断理由", "特記事項"
			// and "改善計画"; it is false for the other items.
			list.add(showValue(p, y++, 0, 3, it, m, editor.getCategory()
					.hasDivisions()));
		}
		it = m.getItemByName("取組内容");
		if (it.isEnabled(mi_mode)) {
			list.add(showValue(p, y++, 0, 3, it, m, editor.getCategory()
					.hasDivisions()));
		}
		it = m.getItemByName("取組状況");
		if (it.isEnabled(mi_mode)) {
			list.add(showValue(p, y++, 0, 3, it, m, editor.getCategory()
					.hasDivisions()));
		}
		it = m.getItemByName("実施事項");
		if (it.isEnabled(mi_mode)) {
			list.add(showValue(p, y++, 0, 3, it, m, editor.getCategory()
					.hasDivisions()));
		}
		it = m.getItemByName("進捗状況");
		if (it.isEnabled(mi_mode)) {
			list.add(showValue(p, y++, 0, 3, it, m, false));
		}
		it = m.getItemByName("判断理由");
		if (it.isEnabled(mi_mode)) {
			list.add(showValue(p, y++, 0, 3, it, m, editor.getCategory()
					.hasDivisions()));
		}
		it = m.getItemByName("特記事項");
		if (it.isEnabled(mi_mode)) {
			list.add(showValue(p, y++, 0, 3, it, m, editor.getCategory()
					.hasDivisions()));
		}
		it = m.getItemByName("改善計画");
		if (it.isEnabled(mi_mode)) {
			list.add(showValue(p, y++, 0, 3, it, m, editor.getCategory()
					.hasDivisions()));
		}
		it = m.getItemByName("コメント");
		if (it.isEnabled(mi_mode)) {
			list.add(showValue(p, y++, 0, 3, it, m, false));
		}
		// The list holds only the panes whose items were enabled, in the order they were placed.
		return list;
	}
}
