package jp.ac.ixteria.db.mtmp2;
import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import jp.ac.ixteria.db.common.IOUtility;
import jp.ac.ixteria.db.common.TextUtility;
import jp.ac.ixteria.db.utlf.UTLFException;
import jp.ac.ixteria.db.utlf.content.UDict;
import jp.ac.ixteria.db.utlf.content.UPath;
import jp.ac.ixteria.db.utlf.content.UReference;
import jp.ac.ixteria.db.utlf.content.UString;
import jp.ac.ixteria.edb.EDB;
import jp.ac.ixteria.edb.EdbCaption;
import jp.ac.ixteria.edb.EdbDoc;
import jp.ac.ixteria.edb.EdbEID;
import jp.ac.ixteria.edb.EdbPrint;
import jp.ac.ixteria.edb.doc.TeX;
import jp.ac.ixteria.edb.tuple.EdbPerson;

public abstract class MMPrinter<C extends Category> {

    MTMPEditorInf<C> editor;
    EDB edb;
    EdbDoc doc;
    EdbPrint ep;

    /**
     * Excel output
     * @param <C> Category class
     */
    public static class XLS<C extends Category> extends MMPrinter<C> {

        private MyXLS myXLS;

        /**
         * Builds the table rows for one category and, recursively, its children and divisions for
         * achievement index a. The row argument is a row still being filled by the caller (e.g.
         * one holding only the goal cell); it is either completed here or flushed into the
         * returned list. The result is empty when the category is not to be printed or has no year
         * or achievement set.
         */
        private ArrayList<EdbDoc.Content> createASummary(String title, C cat, int a, EdbDoc.Container row, Maintainer maintainers, MMPrinter.Config config) {
            ArrayList<EdbDoc.Content> list = new ArrayList<>();
            if (!config.toBePrinted(cat)) {
                return list; // not print
            }
            cat.retrieveContent();
            cat.getCategoryClass();

            // column span covering the whole row
            final int fullcolsize = 2 + config.s_items.size();

            int y = a2y(a);
            YSet yset = cat.getYSet(y);
            if (yset == null) {
                return list;
            }
            ASet aset = cat.getASet(a);
            if (aset == null) {
                return list;
            }
            // Categories whose year is void add no row of their own, but their children and
            // divisions are still visited below.
            if (!cat.yearIsVoid(y)) {
                // A top category first flushes any pending row, then writes the header row and a
                // full-width title row, so every top category starts its own header block.
                if (cat.parent == null) {
                    if (row != null) {
                        list.add(row);
                        row = null;
                    }
                    row = EdbDoc.createTableRow();
                    row.add(createHead("中期目標", cat.getItemByName("中期目標").getWidth()));
                    row.add(createHead("中期計画", cat.getItemByName("中期計画").getWidth()));
                    if (config.isSelectedItem("計画コード")) {
                        row.add(createHead("計画コード", 10));
                    }
                    for (MItem mi : yset.getItems()) {
                        String n = mi.getName();
                        // The achievement status is left out of both item loops because it has a
                        // fixed column after the person in charge, in both the header and the data
                        // rows.
                        if ("達成状況".equals(n)) {
                            continue;
                        }
                        if (config.isSelectedItem(n)) {
                            row.add(createHead(mi.getTitle(), mi.getWidth()));
                        }
                    }
                    for (MItem mi : aset.getItems()) {
                        String n = mi.getName();
                        if ("達成状況".equals(n)) {
                            continue;
                        }
                        if (config.isSelectedItem(n)) {
                            row.add(createHead(mi.getTitle(), mi.getWidth()));
                        }
                    }
                    if (config.isSelectedItem("担当者")) {
                        row.add(createHead("担当者", 24));
                    }
                    if (config.isSelectedItem("達成状況")) {
                        row.add(createHead("達成状況", 10));
                    }
                    if (config.isSelectedItem("WRITER")) {
                        row.add(createHead("WRITER", 64));
                    }
                    if (config.isSelectedItem("READER")) {
                        row.add(createHead("READER", 64));
                    }
                    if (config.isSelectedItem("更新")) {
                        row.add(createHead("更新", 24));
                    }
                    list.add(row);

                    list.add(
                            EdbDoc.createTableRow()
                                    .add(createCell(fullcolsize,
                                            title
                                                    + "　：　" + getText(cat.getItemDisplayValue(cat.getItemByName("中期目標")))
                                    ))
                    );
                } else if (cat.isCommonView()) {
                    if (row != null) {
                        list.add(row);
                        row = null;
                    }
                    list.add(
                            EdbDoc.createTableRow()
                                    .add(createCell(fullcolsize, cat.getItemDisplayValue(cat.getItemByName("共通観点"))))
                    );
                } else if (cat.isIndex()) {
                    if (row != null) {
                        list.add(row);
                        row = null;
                    }
                    // An index row stays open (it is not added to the list) so that a child can
                    // append its columns to it.
                    row = EdbDoc.createTableRow();
                    MValue mv = cat.getItemDisplayValue(cat.getItemByName("指標"));
                    row.add(createCell(mv));
                } else if (!cat.isYearly()) {
                    if (row != null) {
                        list.add(row);
                        row = null;
                    }
                    row = EdbDoc.createTableRow();
                    MValue mv = cat.getItemDisplayValue(cat.getItemByName("中期目標"));
                    // A numbered goal spans the whole row; otherwise the row is left open for the
                    // child rows that follow.
                    if (mv.isNumbered()) {
                        row.add(createCell(fullcolsize, mv));
                    } else {
                        int level = 0;
                        if (config.isSelectedItem("達成状況")) {
                            level = getLevel(cat, aset);
                        }
                        row.add(createCell(mv));
                    }
                } else {
                    int level = 0;
                    if (config.isSelectedItem("達成状況")) {
                        level = getLevel(cat, aset);
                    }
                    // With no pending row from a parent, a blank cell takes the place of the goal
                    // column so the remaining cells line up under the headers.
                    if (row == null) {
                        row = EdbDoc.createTableRow();
                        row.add(EdbDoc.BlankCell);
                    }
                    if (cat.isPlan()) {
                        EdbDoc.Container cell = EdbDoc.createCell();
                        // A plan nested under another plan leaves its plan cell empty, so only the
                        // outermost plan text is shown.
                        if (!cat.parent.isPlan()) {
                            cell.add(myXLS.attribute_CellStyle("" + level)).addText(getText(cat.getItemDisplayValue(cat.getItemByName("中期計画"), y)));
                        }
                        row.add(cell);
                    } else if (cat.isSpecialMention() || cat.isIndexMeasure()) {
                        row.add(createCell(cat.getKindName()));
                    } else {
                        // When the year plan column is selected, its text already appears in the
                        // item cells, so the division name is not repeated here.
                        if (config.isSelectedItem("年度計画")) {
                            row.add(EdbDoc.BlankCell);
                        } else {
                            row.add(createCell("(" + cat.getDivisionName() + ")"));
                        }
                    }
                    if (config.isSelectedItem("計画コード")) {
                        row.add(createCell(cat.getCodeName(), level));
                    }
                    for (MItem mi : yset.getItems()) {
                        String n = mi.getName();
                        if ("達成状況".equals(n)) {
                            continue;
                        }
                        if (config.isSelectedItem(n)) {
                            row.add(createCell(yset.getItemDisplayValue(yset.getItemByName(n)), level));
                        }
                    }
                    for (MItem mi : aset.getItems()) {
                        String n = mi.getName();
                        if ("達成状況".equals(n)) {
                            continue;
                        }
                        if (config.isSelectedItem(n)) {
                            row.add(createCell(aset.getItemDisplayValue(aset.getItemByName(n)), level));
                        }
                    }
                    if (config.isSelectedItem("担当者")) {
                        MItem it = cat.getItemByName("担当者");
                        EdbDoc.Container cell = EdbDoc.createCell(myXLS.attribute_CellStyle("" + level));
                        // The first person is marked with ○ and the rest with ・, one per line.
                        int idx = 0;
                        for (UString uo : cat.dict.getObjectList(UString.class, it.getPath())) {
                            if (idx > 0) {
                                cell.add(EdbDoc.RawText.NewLine);
                            }
                            cell.addText((idx == 0 ? "○" : "・") + " " + uo.getText());
                            idx++;
                        }
                        row.add(cell);
                    }

                    if (config.isSelectedItem("達成状況")) {
                        row.add(createCell(aset.getItemDisplayValue(aset.getItemByName("達成状況")), level));
                    }

                    if (config.isSelectedItem("WRITER")) {
                        List<UReference> writers = cat.getWriters(maintainers, false);
                        EdbDoc.Container cell = EdbDoc.createCell(myXLS.attribute_CellStyle("" + level));
                        int idx = 0;
                        for (UReference ur : writers) {
                            // The full-width comma goes before every writer except the first.
                            cell.add(new EdbDoc.RawText((idx++ > 0 ? "，" : "")));
                            cell.addText(getCaption(ur).getMain());
                        }
                        row.add(cell);
                    }
                    if (config.isSelectedItem("READER")) {
                        List<UReference> writers = new ArrayList<>();
                        if (config.isSelectedItem("WRITER")) {
                            writers = cat.getWriters(maintainers, false);
                        }
                        cat.getReaders(maintainers, false);
                        EdbDoc.Container cell = EdbDoc.createCell(myXLS.attribute_CellStyle("" + level));
                        cell.addText("全担当者");
                        row.add(cell);
                    }

                    if (config.isSelectedItem("更新")) {
                        row.add(createCell(dateTime2LastUpdateDate(cat.getLastUpdateA(a)), level));
                    }
                    list.add(row);
                    // A yearly row is complete once added; clearing it keeps the next sibling from
                    // appending to it.
                    row = null;
                }
            }
            // A plan category flushes any pending row so its children start fresh rows rather than
            // extending it.
            if (cat.isPlan()) {
                if (row != null) {
                    list.add(row);
                }
                row = null;
            }
            for (C c : Category.getChildren(cat)) {
                if (!config.toBePrinted(c)) {
                    continue;
                }
                list.addAll(createASummary(title, c, a, row, maintainers, config));
                // The pending row is handed to each child, and is cleared only after a child that
                // actually wrote a row for this year; a void child leaves it for the next sibling.
                if (!c.yearIsVoid(y)) {
                    row = null;
                }
            }
            for (C c : Category.getDivisions(cat)) {
                if (!config.toBePrinted(c)) {
                    continue;
                }
                list.addAll(createASummary(title, c, a, row, maintainers, config));
                // Divisions always consume the pending row.
                row = null;
            }
            return list;
        }

        /**
         * Resolves a reference to a person caption through the numeric id captured by the EID
         * pattern. If there is no such person or the id cannot be read, the reference text itself
         * becomes the caption.
         */
        EdbCaption getCaption(UReference ur) {
            try {
                EdbPerson p = edb.getPerson(new EdbEID(TextUtility.textToInteger(ur.toUTLFId().getLocalId("EID=(\\d+)", 1))));
                if (p != null) {
                    return p.getCaption(0b1000011);
                }
            } catch (UTLFException e) {
            }
            EdbCaption cap = new EdbCaption();
            cap.concatenate(ur.getText());
            return cap;
        }

        @Override
        public boolean printCharger() {
            MTMPStorage<C> storage = editor.getStorage();
            // The charger list shows only these columns, whatever the caller's selection.
            Set<String> printItems = new HashSet<>(Arrays.asList(new String[]{"計画コード","担当者","WRITER","READER"}));
            try {
                int no = 0;
                int y = getPresentYth(editor.getMaster());
                for (C cat : editor.getMaster().getTopCategories()) {
                    // A page break goes between top categories, never before the first one.
                    if (no++ > 0) {
                        newPage(true);
                    }
                    MItem item = cat.getItemByName("中期目標");
                    setPageTitle(getText(cat.getItemDisplayValue(item)));
                    ArrayList<EdbDoc.Content> list
                            = createYSummary("中期目標・中期計画 担当者一覧", cat, y, null, new Maintainer(storage), new MMPrinter.Config(127, printItems, true, null));
                    for (EdbDoc.Content c : list) {
                        ep.print(c);
                    }
                }
                return true;
            } catch (UTLFException ex) {
                edb.trace(ex);
                return false;
            }
        }

        @Override
        public boolean printMaintainer() {
            MTMPStorage<C> storage = editor.getStorage();
            Maintainer maintainer = Maintainer.retrieveMaintainer(storage);
            setPageTitle("担当者-USER");
            ep.print(
                    EdbDoc.createTableRow().add(
                            createHead("担当者", 25), createHead("USER", 200)
                    )
            );
            UDict dict = maintainer.maintainers;
            // Keys are sorted so the listing order does not depend on how the dictionary was
            // stored.
            for (String n : dict.getSortedKeyList()) {
                EdbDoc.Container row = EdbDoc.createTableRow();
                row.add(createCell(n));
                StringBuilder sb = new StringBuilder();
                for (UReference u : dict.getNodeObjectList(UReference.class, n)) {
                    // Users of one key share a cell, separated by newlines, with no newline before
                    // the first.
                    if (TextUtility.textIsValid(sb)) {
                        sb.append("\n");
                    }
                    EdbCaption cap = edb.getCaption(MTMPCommon.reference2eid(u), 9);
                    sb.append(cap.getMainJapanese()).append(" @ ").append(cap.getSubJapanese());
                }
                row.add(createCell(sb));
                ep.print(row);
            }
            return true;
        }

        @Override
        public boolean printLinkIndex() {
            return false;
        }

        @Override
        public boolean printRecentChanges(int seconds) {
            return false;
        }

        @Override
        public boolean printMextYearPlan(int y) {
            return false; // not supported
        }

    }

    /**
     * LaTeX出力
     * @param <C> Category class
     */
    public static class LaTeX<C extends Category> extends MMPrinter<C> {

        private PrintWriter pw;

        /**
         * The EDB form relies on open to create the print target; the EdbPrint form uses the one
         * it is given.
         */
        public LaTeX(MTMPEditorInf<C> edt, EDB e) {
            super(edt, e);
        }

        public LaTeX(MTMPEditorInf<C> edt, EdbPrint p) {
            super(edt, p);
        }

        @Override
        public boolean is(String name) {
            return "LaTeX".equals(name);
        }

        @Override
        public String getExtension() {
            return ".tex";
        }

        /**
         * A text that is only a full stop, half or full width, prints as nothing. Newlines become
         * the \L macro and ∼ is replaced by 〜 so that the TeX output gets the character it
         * expects.
         */
        @Override
        protected String conversion(String text) {
            if (".".equals(text) || "．".equals(text)) {
                return "";
            }
            return text
                    .replaceAll("\\n", "\\\\L")
                    .replaceAll("∼", "〜")
                    ;
        }

        @Override
        public void open(File file) throws IOException {
            // The writer is kept so that close can release the file; open must run before close,
            // start, end or any print call.
            pw = IOUtility.openPrintWriter(file, IOUtility.CS_UTF8);
            ep = EdbPrint.getInstance(edb, "LaTeX", EdbDoc.getInstance(edb, TeX.class, pw));
            doc = ep.getDoc();
        }

        @Override
        public void close() {
            pw.close();
        }

        @Override
        public void start(String title) {
            ep.printStart(title);
        }

        @Override
        public void end() {
            ep.printEnd();
        }

        @Override
        public void header(String title) {
            // nothing to do
        }

        @Override
        public void footer() {
            // nothing to do
        }

        @Override
        public void newPage() {
            // 用途無し
        }

        @Override
        public void newPage(boolean force) {
            // 用途無し
        }

        @Override
        public void setPageTitle(String title) {
            // 用途無し
        }

        @Override
        public boolean printMaster(C cat) {
            return false;
        }

        @Override
        public boolean printYearReport(C cat, int y, Config config) {
            return false;
        }

        /**
         * Prints the goal, plan and judgement of cat and its descendants down to depth limit.
         * Depth 0 is the category itself, so a limit of 2 prints three levels.
         */
        public void printYSummaryLaTeX(C cat, int layer, int limit) {
            if (layer > limit) {
                return;
            }

            // The layer number and code name are the first two arguments of the macro; the three
            // values after it supply the rest.
            print(new EdbDoc.RawText("\\目標計画評価指標{" + layer + "}{" + cat.getCodeName() + "}"));
            print(createMValue("{", cat.getItemDisplayValue(new UPath("中期目標")), "}"));
            print(createMValue("{", cat.getItemDisplayValue(new UPath("中期計画")), "}\n"));
            print(createMValue("{", cat.getItemDisplayValue(new UPath("判定")), "}\n"));

            for (C c : Category.getChildren(cat)) {
                printYSummaryLaTeX(c, layer + 1, limit);
            }
        }

        @Override
        public boolean printAchievement(C cat, Config config) {
            return false;
        }

        /**
         * Writes the goal and plan overview of all top categories, each to three levels, inside
         * one environment.
         */
        @Override
        public boolean printOutputHeader(Config config, int years) {
            editor.getStorage();

            print(new EdbDoc.RawText("\\begin{中期目標・中期計画}\n"));

            for (C c : editor.getMaster().getTopCategories()) {
                printYSummaryLaTeX(c, 0, 2);
            }
            print(new EdbDoc.RawText("\\end{中期目標・中期計画}\n"));
            return true;
        }

        @Override
        public boolean printOutput(C cat, int years, int achievements, Config config) {
            editor.getStorage();

            // The content is loaded before any item value is read.
            cat.retrieveContent();
            print(new EdbDoc.RawText("\n\\begin{MTMP}{" + cat.getCodeName() + "}{}\n"));

            MTMPCommon.CategoryClass cc = cat.getCategoryClass();
            print(new EdbDoc.RawText("\\定義{項目CODE}{" + cc.classCode + "}%\n"));
            print(new EdbDoc.RawText("\\定義{項目}{"), new EdbDoc.Text(cc.classTitle), new EdbDoc.RawText("}%\n"));

            MValue mv = cat.getItemDisplayValue(new UPath("中期目標"));
            print(new EdbDoc.RawText("\\定義{目標CODE}{" + cc.code + "}%\n"));
            print(new EdbDoc.RawText("\\定義{目標}{"));
            // An invalid value leaves the braces empty, so the macro always gets the same number
            // of arguments.
            if (mv.valueIsValid()) {
                print(createMValue(mv));
            }
            print(new EdbDoc.RawText("}%\n"));

            mv = cat.getItemDisplayValue(new UPath("中期計画"));
            print(new EdbDoc.RawText("\\定義{計画CODE}{" + cat.getPCodeName() + "}%\n"));
            print(new EdbDoc.RawText("\\定義{計画}{"));
            if (mv.valueIsValid()) {
                print(createMValue(mv));
            }
            print(new EdbDoc.RawText("}%\n"));

            mv = cat.getItemDisplayValue(new UPath("判定"));
            print(new EdbDoc.RawText("\\定義{判定}{}{"));
            if (mv.valueIsValid()) {
                print(createMValue(mv));
            }
            print(new EdbDoc.RawText("}%\n"));

            // Six year sets, indexes 0 to 5, are written for every category.
            for (int y = 0; y < 6; y++) {
                YSet yset = cat.getYSet(y);
                yset.printOutputLaTeX(this, cat.getKeyOfYear(y), y);
            }
            // Achievement sets are written only for categories that have them, one per achievement
            // index.
            if (cat.hasAchievement()) {
                int achs = cat.getNumberOfAchievements();
                for (int a = 0; a < achs; a++) {
                    cat.getASet(a).printOutputLaTeX(this, cat.getKeyOfAchievement(a), a);
                }
            }

            print(new EdbDoc.RawText("\\end{MTMP}\n\n"));
            // This macro follows every category block, after the environment ends.
            print(new EdbDoc.RawText("\\TERMPF\n\n"));
            return true;
        }

        @Override
        public boolean printChange(C cat, int years, boolean withDivision) {
            return false;
        }

        @Override
        public boolean printMextYearReport(int y) {
            return false;
        }

        @Override
        public boolean printYSummaryPrefix(int y, Config config) {
            return false; // not supported
        }

        @Override
        public boolean printYSummary(int y, Config config) {
            return false; // not supported
        }

        @Override
        public boolean printASummaryPrefix(int a, Config config) {
            return false; // not supported
        }

        @Override
        public boolean printASummary(int a, Config config) {
            return false; // not supported
        }

        @Override
        public boolean printCharger() {
            return false; // not supported
        }

        @Override
        public boolean printMaintainer() {
            return false; // not supported
        }

        @Override
        public boolean printLinkIndex() {
            return false; // not supported
        }

        @Override
        public boolean printRecentChanges(int seconds) {
            return false; // not supported
        }

        @Override
        public boolean printMextYearPlan(int y) {
            return false; // not supported
        }
    }

}
