/*
 * Concrete achievement-status panel for Category3 that shows, under each item, the value of every
 * division for that same item. showValues switches to the parent category when the editor's
 * category is itself a division. It then lays out the target, the planned and actual achievement
 * ratios side by side, and the status items. showValueWithDivisions renders one item for the
 * category and nests one pane per enabled division beneath it. It also attaches an expander that
 * toggles those panes and registers it for the popup menu.
 */
package jp.ac.ixteria.db.mtmp2;

import java.awt.Color;
import java.awt.Font;
import java.util.ArrayList;
import java.util.List;

import jp.ac.ixteria.db.common.MLText;
import jp.ac.ixteria.edb.gui.EdbGUI;
import jp.ac.ixteria.edb.gui.EdbLabel;
import jp.ac.ixteria.edb.gui.EdbPanel;

public class APanel3 extends APanel<Category3, ASet> {
    APanel3(CEditor<Category3> editor, CEditor.MScrollPane scroller, int asid, String title, MTMPCommon.SetState<ASet> ss, Color background) {
        super(editor, scroller, asid, title, ss, background);
    }
    @Override
    Class getClassOfMySet() {
        return ASet3.class;
    }
    @Override
    String getNameOfMySet() {
        return "ASet3";
    }
    @Override
    String getDisplayNameOfMySet() {
        return "達成状況";
    }

    @Override
    protected List<MPane> showValues(EdbPanel panel, int row, int column, ASet set) {
        editor.getCategory().getMode();
        EdbLabel l;
        List<MPane> list = new ArrayList<>();

        EdbPanel p2 = new EdbPanel();
        panel.add(row, 0, 2, p2, 10);
        p2.add(0, 0, l = new EdbLabel(editor.getAchievementSheetTitle(myID), new Font("sansSerif", Font.PLAIN, EdbGUI.applyMagnification(16))), 10);
        p2.add(0, 1, draftLabel = new EdbLabel("<html><font color=\"red\">(案)</font></html>", new Font("sansSerif", Font.PLAIN, EdbGUI.applyMagnification(16))), 10);
        l.addMouseListener(this);
        draftLabel.addMouseListener(this);
        draftLabel.setVisible(set.isDraft());
        row++;

        Category3 cat = editor.getCategory();
        // For a division, the values come from its parent, so the division's own entries appear as
        // nested rows of the parent's panes.
        if (editor.getCategory().isDivision()) {
            cat = Category3.getParent(cat);
        }
        for (String name : new String[]{"達成目標"}) {
            list.addAll(showValueWithDivisions(panel, row++, column, 3, 18, cat, name));
        }
        // Both ratios share one row: the planned ratio at column, a padding cell at column+1 and
        // the actual ratio at column+2. row is advanced once afterwards.
        list.addAll(showValueWithDivisions(panel, row, column, 1, 18, cat, "達成率計画"));
        panel.addPadding(row, column + 1);
        list.addAll(showValueWithDivisions(panel, row, column + 2, 1, 12, cat, "達成率実績"));
        row++;

        // A sheet ID below 2 shows only the status and comment items; any other ID shows the full
        // list, in the same order as APanel2.
        for (String name : myID < 2
                ? new String[]{"実施状況", "コメント"}
                : new String[]{"実施状況", "自己判定", "判断理由", "向上取組", "断念理由", "優点", "優点根拠", "特色点", "特色点根拠", "改善点", "個性伸長", "個性伸長根拠", "理事判定", "コメント", "関連"}) {
            list.addAll(showValueWithDivisions(panel, row++, column, 3, 18, cat, name));
        }
        return list;
    }

    private List<MPane> showValueWithDivisions(EdbPanel panel, int row, int column, int colspan, int align, Category3 cat, String name) {
        List<MPane> list = new ArrayList<>();

        // Content is loaded before set myID is read; each division below is loaded the same way.
        cat.retrieveContent();
        ASet ms = cat.getASet(myID);

        MItem col = ms.getItemByName(name);
        // A missing item, or one disabled for the mode, yields an empty list, so no pane, division
        // rows or expander are created.
        if (col == null || !col.isEnabled(cat.getMode())) {
            return list;
        }
        // The division callback is passed only for items that are neither MCItem nor MPItem, and
        // only when the category has divisions.
        boolean callback = !(col instanceof MCItem) && !(col instanceof MPItem);
        MPane mtp = showValue(panel, row, column, colspan, align, col, ms, callback && cat.hasDivisions());
        list.add(mtp);

        // Division rows start at row 3 of the parent pane; row 2 column 0 holds the expander.
        int cy = 3;
        ArrayList<MPane> divisionPanes = new ArrayList<>();
        for (Category3 div : Category3.getDivisions(cat)) {
            int mode = div.getMode();
            div.retrieveContent();

            ASet pm = div.getASet(myID);
            MItem it = pm.getItemByName(col.getName());
            // Disabled divisions are skipped without using up a row, so the nested rows stay
            // contiguous from row 3.
            if (!it.isEnabled(mode)) {
                continue;
            }
            MPane m = showDivisionValue(mtp, cy++, 0, 1, div.getDivisionName(), it, pm, false);
            // Editability follows the division set's write permission for that item.
            m.setEditable(m.getMSet().canBeWritten(m.item));
            list.add(m);
            divisionPanes.add(m);
        }
        // Two enabled divisions, for example, give nested rows 3 and 4 and one expander at row 2.
        // Each expander added here grows l_divisionExpanders, which the popup menu reads.
        if (divisionPanes.size() > 0) {
            MPanel<Category3, ASet>.DivisionExpander exp = new MPanel.DivisionExpander(new MLText("部局等取組の表示／非表示を切替えます．"), divisionPanes);
            mtp.add(2, 0, exp, 18);
            l_divisionExpanders.add(exp);
        }
        return list;
    }
}
