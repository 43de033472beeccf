/*
 * Concrete achievement-status panel for Category2 that tags its sets as ASet2 for drag-and-drop.
 * It lays out a heading row followed by one row for each enabled item of the set, in a fixed
 * order.
 */
package jp.ac.ixteria.db.mtmp2;

import java.awt.Color;
import java.awt.Font;
import java.util.ArrayList;
import java.util.List;

import jp.ac.ixteria.edb.gui.EdbGUI;
import jp.ac.ixteria.edb.gui.EdbLabel;
import jp.ac.ixteria.edb.gui.EdbPanel;

public class APanel2 extends APanel<Category2, ASet> {
    APanel2(CEditor<Category2> editor, CEditor.MScrollPane scroller, int asid, String title, MTMPCommon.SetState<ASet> ss, Color background) {
        super(editor, scroller, asid, title, ss, background);
    }
    @Override
    Class getClassOfMySet() {
        return ASet2.class;
    }
    @Override
    String getNameOfMySet() {
        return "ASet2";
    }
    @Override
    String getDisplayNameOfMySet() {
        return "達成状況";
    }

    @Override
    protected List<MPane> showValues(EdbPanel panel, int row, int column, ASet s) {
        int mi_mode = editor.getCategory().getMode();
        EdbLabel l;
        List<MPane> list = new ArrayList<>();

        EdbPanel p2 = new EdbPanel();
        panel.add(row, 0, 2, p2, 10);
        // The sheet title and the red draft marker share one sub-panel on the first row. Both
        // forward mouse events to this panel, so the popup menu also opens on them.
        p2.add(0, 0, l = new EdbLabel(editor.getAchievementSheetTitle(myID), new Font("sansSerif", Font.PLAIN, EdbGUI.applyMagnification(16))), 10);
        p2.add(0, 1, draftLabel = new EdbLabel("<html><font color=\"red\">(案)</font></html>", new Font("sansSerif", Font.PLAIN, EdbGUI.applyMagnification(16))), 10);
        l.addMouseListener(this);
        draftLabel.addMouseListener(this);
        // The marker is shown only while the set is a draft.
        draftLabel.setVisible(s.isDraft());
        // Item rows start one below the heading. row advances only for items that are shown, so
        // disabled items leave no gap.
        row++;

        for (String name : new String[]{"実施状況", "自己判定", "判断理由", "向上取組", "断念理由", "優点", "優点根拠", "特色点", "特色点根拠", "改善点", "個性伸長", "個性伸長根拠", "理事判定", "コメント", "関連"}) {
            MItem it = s.getItemByName(name);
            // Items disabled for the category's current mode are skipped.
            if (it.isEnabled(mi_mode)) {
                // Choice items never get the division callback; other items get it only when the
                // category has divisions.
                if (it instanceof MCItem) {
                    list.add(showValue(panel, row++, 0, 3, it, s, false));
                } else {
                    list.add(showValue(panel, row++, 0, 3, it, s, editor.getCategory().hasDivisions()));
                }
            }
        }
        return list;
    }
}
