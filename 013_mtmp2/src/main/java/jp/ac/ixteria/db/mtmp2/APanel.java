/*
 * Abstract base for achievement-status panels. It builds on MPanel, registers itself as a drop
 * target for sets of the subclass's own class and name, reads its set from a category by ID, and
 * supplies the titled border and the right-click menu. The constructor hands everything to MPanel
 * before it creates the DropTarget. At that point getClassOfMySet and getNameOfMySet are called on
 * a subclass whose own constructor body has not yet run; the subclasses shown return constants
 * from them.
 */
package jp.ac.ixteria.db.mtmp2;

import java.awt.Color;
import java.awt.dnd.DropTarget;
import java.awt.event.MouseEvent;

import jp.ac.ixteria.db.common.MLText;
import jp.ac.ixteria.db.common.TextUtility;
import jp.ac.ixteria.edb.gui.EdbGUI;
import jp.ac.ixteria.edb.gui.EdbMenu;

/** 達成状況表示・編集パネル．
 */
public abstract class APanel<C extends Category, A extends ASet> extends MPanel<C, A> {

    /** 達成状況表示・編集パネルを初期化する．
     *
     * @param editor CEditorへの参照．
     * @param scroller 親スクロールウィンドウ．
     * @param asid 達成状況ID
     * @param title 罫線の表題．
     * @param ss 閲覧・編集モード．
     * @param background 背景の色．
     */
    APanel(CEditor<C> editor, CEditor.MScrollPane scroller, int asid, String title, MTMPCommon.SetState<A> ss, Color background) {
        super(editor, scroller, asid, title, ss, background);
        new DropTarget(this, new MSetDropListener(getClassOfMySet(), getNameOfMySet()));
    }

    /** カテゴリから達成状況セットを得る．
     *
     * @param cat カテゴリ．
     * @param id 達成状況ID．
     */
    @Override
    A getSetFromCategory(C cat, int id) {
        // The cast is unchecked under erasure, so no type test happens here; the set is used as
        // type A only by the callers.
        return (A) cat.getASet(id);
    }

    /** パネルの表題を設定する．
     *
     * @param title 表題．
     */
    @Override
    public void setBorderTitle(String title) {
        // The border is created on the first call and reused afterwards; later calls only change
        // its title and repaint. border_title always records the latest title.
        if (border == null) {
            border = EdbGUI.createTitledCompoundBevelRaisedLoweredBorder(title);
            this.setBorder(border);
        } else {
            border.setTitle(title);
            repaint();
        }
        border_title = title;
    }

    /** 右クリックメニューを表示する．
     * 
     * @param e マウスイベント．
     */
    @Override
    void mousePopupShow(MouseEvent e) {
        editor.popupMake(e);
        editor.popupAdd(createMenuItem_ToggleExpandState());
        editor.popupSeparator();
        // The division expander entries and their separator appear only when showing values
        // registered at least one expander.
        if (!l_divisionExpanders.isEmpty()) {
            for (EdbMenu.Item item : createMenuItem_DivisionExpander()) {
                editor.popupAdd(item);
            }
            editor.popupSeparator();
        }
        editor.popupAdd(createMenuItem_ToggleDraft());
        editor.popupSeparator();
        editor.popupAdd(createMenuItem_ToggleFixed());
        C cat = editor.getCategory();
        // The folder path is the text of the category item named 情報管理活用システム plus a trailing slash.
        // Both folder entries below are enabled only when TextUtility.textIsValid accepts that
        // path.
        String path = cat.getItemInternalValue(cat.getItemByName("情報管理活用システム")).getText() + "/";
        // The entry labelled for registration passes true to the opener, and the viewing entry
        // below passes false; otherwise the two are built identically.
        editor.popupAdd(new EdbMenu.Item(new MLText("根拠資料フォルダ(登録用)を開く..."),
                                         new MTMPCommon.Type73ArchiveOpener(editor.getEDB(),path,true),
                                         TextUtility.textIsValid(path)));
        editor.popupAdd(new EdbMenu.Item(new MLText("根拠資料フォルダ(閲覧用)を開く..."),
                                         new MTMPCommon.Type73ArchiveOpener(editor.getEDB(),path,false),
                                         TextUtility.textIsValid(path)));
        editor.popupShow(e);
    }
}
