/*
 * Abstract panel that edits one year's set (myID) inside a category editor. The constructor
 * attaches a drop listener built from the subclass's set class and set name. getSetFromCategory
 * fetches the category's year set by id. setBorderTitle creates the titled border on its first
 * call and only retitles it after that. The right-click popup offers toggles for expand, division
 * expanders, draft and fixed, then two archive folder openers whose path comes from a category
 * item and the key for this year.
 */
package jp.ac.ixteria.db.mtmp2;

import java.awt.Color;
import java.awt.dnd.DropTarget;
import java.awt.event.MouseEvent;

import jp.ac.ixteria.db.common.MLText;
import jp.ac.ixteria.db.common.TextUtility;
import jp.ac.ixteria.edb.gui.EdbGUI;
import jp.ac.ixteria.edb.gui.EdbMenu;

/**
 * 年度集計編集エリアパネル抽象クラス 主な目的：集計表のそれぞれを上下タイル表示するためのUIを提供する．
 * 
 * @param <Y>
 *            年度集計の型
 */
public abstract class YPanel<C extends Category, Y extends YSet> extends MPanel<C, Y> {

	YPanel(CEditor<C> eo, CEditor.MScrollPane mgr, int year, String bt, MTMPCommon.SetState<Y> ss,
			Color bgc) {
		super(eo, mgr, year, bt, ss, bgc);
		// getClassOfMySet and getNameOfMySet are called here from the constructor, so subclass
		// overrides run before the subclass's own fields are initialised.
		new DropTarget(this, new MPanel.MSetDropListener(getClassOfMySet(),
				getNameOfMySet()));
	}

	@Override
	Y getSetFromCategory(C d, int id) {
		// Casts the category's year set for id to Y without a check.
		return (Y) d.getYSet(id);
	}

	@Override
	public void setBorderTitle(String s) {
		// The first call creates the border and installs it; later calls change its title and
		// repaint. In both cases border_title keeps the latest string.
		if (border == null) {
			border = EdbGUI.createTitledEtchedBorder(s);
			setBorder(border);
		} else {
			border.setTitle(s);
			repaint();
		}
		border_title = s;
	}

	@Override
	void mousePopupShow(MouseEvent e) {
		editor.popupMake(e);
		editor
				.popupAdd(createMenuItem_ToggleExpandState());
		editor.popupSeparator();
		// The division expander items, and the separator after them, appear only when
		// l_divisionExpanders is non-empty.
		if (!l_divisionExpanders.isEmpty()) {
			for (EdbMenu.Item item : createMenuItem_DivisionExpander()) {
				editor.popupAdd(item);
			}
			editor.popupSeparator();
		}
		editor
				.popupAdd(createMenuItem_ToggleDraft());
		editor.popupSeparator();
		editor.popupAdd(createMenuItem_ToggleFixed());
		// 7.3年次計画のアーカイブへのハイパーリンク
		C cat = editor.getCategory();
		// The path is the text of the category's "情報管理活用システム" item, then '/', then the key for
		// this panel's year, then a trailing '/'; for example, "A" with key "K" gives "A/K/".
		String path = cat.getItemInternalValue(
				cat.getItemByName("情報管理活用システム")).getText()
				+ '/' + cat.getKeyOfYear(myID) + '/';
		// Both opener items share the path and differ only in their boolean flag; each takes
		// TextUtility.textIsValid(path) as its last argument.
		editor.popupAdd(new EdbMenu.Item(new MLText(
				"根拠資料フォルダ(登録用)を開く..."), new MTMPCommon.Type73ArchiveOpener(
				editor.getEDB(), path, true), TextUtility.textIsValid(path)));
		editor.popupAdd(new EdbMenu.Item(new MLText(
				"根拠資料フォルダ(閲覧用)を開く..."), new MTMPCommon.Type73ArchiveOpener(
				editor.getEDB(), path, false), TextUtility.textIsValid(path)));
		editor.popupShow(e);
	}
}
