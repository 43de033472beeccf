package jp.ac.ixteria.db.mtmp2;

import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.List;
import jp.ac.ixteria.db.utlf.UTLFException;
import jp.ac.ixteria.db.utlf.content.UReference;
import jp.ac.ixteria.db.utlf.content.UString;
import jp.ac.ixteria.edb.EDB;
import jp.ac.ixteria.edb.EdbDoc;
import jp.ac.ixteria.edb.EdbPrint;

/**
 * MTMPの帳票を印刷する
 * 
 * @see EdbPrint
 */
public abstract class MMPrinter<C extends Category> {

    MTMPEditorInf<C> editor;
    EDB edb;
    EdbPrint ep;

    int mtmpVersion;

    /**
     * MTMPをXLS形式の帳票で印刷
     */
    public static class XLS<C extends Category> extends MMPrinter<C> {

        private MyXLS myXLS;

        @Override
        public boolean printOutput(C cat, int years, int achievements, Config config) {
            this.editor.getStorage();

            cat.retrieveContent();

            EdbDoc.Container row = EdbDoc.createTableRow();
            // Mode 64 prints the index columns, mode 8 kind columns, and any other mode the
            // 中期目標/中期計画 columns.
            if (config.mode == 64) {
                row.add(
                    createCell(cat.getItemDisplayValue("ICODE")), 
                    createCell(cat.getItemDisplayValue("指標")), 
                    createCell(cat.getCodeName()),
                    createCell("(" + cat.getDivisionName() + ")")
                );
            } else if (config.mode == 8) {
                row.add(
                    createCell(cat.getTCodeName()), 
                    createCell(cat.getKindName()),
                    createCell(cat.getCodeName()), 
                    createCell("(" + cat.getDivisionName() + ")")
                );
            } else {
                row.add(
                    createCell(cat.getTCodeName()),
                    createCell(cat.getItemDisplayValue("中期目標")), // 文字列指定可
                    createCell(cat.getCodeName()), 
                    createCell(cat.getItemDisplayValue("中期計画"))
                );
            }

            this.ep.print(createOutputYearPlans(row, cat, years, config));

            // Divisions follow their parent with the first two cells blank, so their cells line up
            // under the parent's code and division columns.
            for (C d : Category.getDivisions(cat)) {
                if (!config.toBePrinted(d)) continue;
                this.ep.print(
                    createOutputYearPlans(
                        EdbDoc.createTableRow()
                            .add(
                                EdbDoc.BlankCell, 
                                EdbDoc.BlankCell, 
                                createCell(d.getCodeName()),
                                createCell("(" + d.getDivisionName() + ")")
                            ),
                            d, years, config
                    )
                );
            }
            return true;
        }

        private EdbDoc.Container createOutputYearPlans(
            EdbDoc.Container row, C cat, int years, Config config) {

            MTMPStorage<C> storage = (MTMPStorage<C>)this.editor.getStorage();

            YSet yset;
            ASet aset;

            cat.retrieveContent();

            // The first row is already held in the container; later rows are appended as they are
            // made.
            EdbDoc.Container rows = new EdbDoc.Container(row);

            // In row mode every year gets its own row; the first row carries the category cells
            // and each later row is padded with 4 blanks to stay aligned under them.
            if (config.yearsBeArrangedInRow) {
                for (int y = 0; y < years; ++ y) {
                    yset = cat.getYSet(y);
                    int grade = this.getGrade(cat, yset);
                    row.add(createCell(storage.getNameOfJYear(y)));
                    // A void year is printed with grade -1 so it gets its own style.
                    if (cat.yearIsVoid(y)) {
                        grade = -1;
                    }
                    row.add(createOutputYearPlans_SetValue(yset, grade, config));
                    if (cat.hasAchievement()) {
                        int achs = cat.getNumberOfAchievements();
                        // Achievements are paired with years by index; only years below the
                        // achievement count get an achievement cell.
                        if (y < achs) {
                            int a = y;
                            aset = cat.getASet(a);
                            int level = this.getLevel(cat, aset);
                            row.add(createCell(storage.getNameOfJAchievement(a)));
                            if (cat.achievementIsVoid(a)) {
                                level = -1;
                            }
                            row.add(createOutputYearPlans_SetValue(aset, level, config));
                        }
                    }
                    // No extra row is started after the last year, so no trailing blank row is
                    // printed.
                    if (y < years - 1) {
                        row = EdbDoc.createTableRow();
                        rows.add(row);
                        row.repeatAdd(4, EdbDoc.BlankCell);
                    }
                }
            }
            else {
                for (int y = 0; y < years; ++ y) {
                    yset = cat.getYSet(y);
                    int grade = this.getGrade(cat, yset);
                    if (cat.yearIsVoid(y)) {
                        grade = -1;
                    }
                    row.add(
                        createOutputYearPlans_SetValue(yset, grade, config)
                    );
                }
                if (cat.hasAchievement()) {
                    int achs = cat.getNumberOfAchievements();
                    for (int a = 0; a < achs; ++ a) {
                        aset = cat.getASet(a);
                        int level = this.getLevel(cat, aset);
                        if (cat.achievementIsVoid(a)) {
                            level = -1;
                        }
                        row.add(
                            createOutputYearPlans_SetValue(aset, level, config)
                        );
                    }
                }
            }
            return rows;
        }

        @Override
        public boolean printChange(C cat, int years, boolean withDivision) {
            return false;
        }

        /**
         * 計画変更の表題部分を印刷
         */
        public boolean printPlanChangeHeader() {
            EdbDoc.Container row = EdbDoc.createTableRow();
            row.add(
                createHead("中期目標・中期計画", 64),
                createHead("コード", 10), 
                createHead("", 14)
            );
            for (int y = 0; y < 6; ++ y) {
                row.add(createHead(this.editor.getStorage().getNameOfJYear(y), 64));
            }
            this.ep.print(row);
            return true;
        }

        public boolean printPlanChange(C cat, int years) {
            this.editor.getStorage();
            
            cat.retrieveContent(); // データ処理

            cat.getCategoryClass();

            MItem item;
            if (! cat.isPlan()) {
                MValue mv = cat.getItemDisplayValue(cat.getItemByName("中期計画"));
                // If the plan text is missing or copied from elsewhere, the goal text is printed
                // instead.
                if (mv == null || mv.isCopied()) {
                    mv = cat.getItemDisplayValue(cat.getItemByName("中期目標"));
                }
                this.ep.print(
                    EdbDoc.createTableRow()
                    .add(createCell(9, mv))
                );
            } 
            else {
                EdbDoc.Container row = EdbDoc.createTableRow();
                row.add(createCell(cat.getItemDisplayValue(cat.getItemByName("中期計画"))));
                row.add(createCell(cat.getCodeName()));

                // The last history entry is taken as the initial plan; an empty history list would
                // throw here.
                List<String> histories = cat.retrieveContentHistory();
                    C c1= Category.getPast(cat, histories.get(histories.size() - 1));
                    c1.retrieveContent();
                    row.add(createCell("当初の行動計画"));
                    // Six years are printed in the initial plan row, matching the six year columns
                    // in the header.
                    for (int y = 0; y < 6; ++ y) {
                        YSet yset = c1.getYSet(y);
                        row.add(createCell(yset.getItemDisplayValue(yset.getItemByName("年度計画"))));
                    }
                    this.ep.print(row);

                    row = EdbDoc.createTableRow();
                    row.add(EdbDoc.BlankCell);
                    row.add(EdbDoc.BlankCell);

                // The current content is reloaded after reading the past version so the second row
                // shows current plans.
                cat.retrieveContent();
                row.add(createCell("年度計画の内容"));
                for (int y = 0; y < 6; ++ y) {
                    YSet yset = cat.getYSet(y);
                    item = yset.getItemByName("年度計画");
                    // A void year gets an empty cell with style 0, years at or beyond the given
                    // count are blank.
                    if (cat.yearIsVoid(y)) {
                        row.add(createCell("", 0)); // 取扱注意
                    }
                    else if (y < years) {
                        row.add(createCell(yset.getItemDisplayValue(item)));
                    } else {
                        row.add(EdbDoc.BlankCell);
                    }
                }
                this.ep.print(row);
            }
    
            return true;
        }

        private String dateTime2LastUpdateDate(ZonedDateTime dt) {
            String date = "";
            // A missing date gives an empty string; otherwise the instant is shown in the system's
            // default time zone.
            if (dt != null) {
                date = this.getDateString(
                    dt.withZoneSameInstant(ZoneId.systemDefault())
                );
            }
            return date;
        }

        public boolean printYSummaryPrefix(int y, Config config) {
            
            return false;
        }

        public boolean printYSummary(int y, Config config) {

            MTMPStorage<C> storage = (MTMPStorage<C>)editor.getStorage();
            
            try {

            // The progress bar is sized from the category count, with 127 including divisions and
            // 123 leaving them out.
            editor.editorProgressReset(this.editor.getMaster().getNumberOfCategories(
                config.withDivision ? 127 : 123
                ));
            int no = 0;
            for (C cat : editor.getMaster().getTopCategories()) {
                editor.editorProgressIncrement(); 
                
                if (! config.toBePrinted(cat)) continue;

                // Every top category after the first starts on a new page.
                if (no ++ > 0) {
                    this.newPage(true);
                }

                MItem item = cat.getItemByName("中期目標");
                this.setPageTitle(this.getText(cat.getItemDisplayValue(item)));

                ArrayList<EdbDoc.Content> list = createYSummary(
                    "年度計画【" + storage.getNameOfJYear(y) + "】進捗状況サマリ",
                    cat, y,
                    null,
                    new Maintainer(storage), config
                );

                for (EdbDoc.Content c : list) {
                    this.ep.print(c);
                }
            }
            // The progress bar is reset again once all categories are done.
            editor.editorProgressReset(this.editor.getMaster().getNumberOfCategories(
                config.withDivision ? 127 : 123
                ));
            }
            catch (UTLFException ex) {
                this.edb.trace(ex);
                return false;
            }
            return true;
        }


        private ArrayList<EdbDoc.Content> createYSummary(String title, C cat, int y, EdbDoc.Container row, Maintainer maintainers, Config config) {

            ArrayList<EdbDoc.Content> list = new ArrayList<>();

            // A category not selected for printing returns an empty list, and its children are not
            // visited either.
            if (! config.toBePrinted(cat)) {
                return list;
            }

            cat.retrieveContent();

            cat.getCategoryClass();

            // Two fixed columns plus one per selected item; title and 共通観点 rows span this many
            // columns.
            int fullcolsize = 2 + config.s_items.size();

            YSet yset = cat.getYSet(y);
            // Without a year set for y, nothing is printed for this category or its descendants.
            if (yset == null) return list;

            MItem item;

            // A void year prints nothing for this category itself, but its children, divisions,
            // special mentions and common views are still visited below.
            if (! cat.yearIsVoid(y)) {

                // A top category emits the header row and then the title row, so each page starts
                // with its own header.
                if (cat.parent == null) {
                    if (row != null) {
                        list.add(row);
                        row = null;
                    }
                    row = EdbDoc.createTableRow();
                    row.add(createHead(
                        "中期目標",
                        cat.getItemByName("中期目標").getWidth()
                    ));
                    row.add(createHead(
                        "中期計画",
                        cat.getItemByName("中期計画").getWidth()
                    ));
                    if (config.isSelectedItem("計画コード")) {
                        row.add(createHead("計画コード", 10));
                    }
                    if (config.isSelectedItem("年度計画")) {
                        row.add(createHead(
                            yset.getItemByName("年度計画").getTitle(),
                            yset.getItemByName("年度計画").getWidth()
                        ));
                    }
                    for (MItem mi : yset.getItems()) {
                        String n = mi.getName();
                        if ("年度計画".equals(n)) continue;
                        if (config.isSelectedItem(n)) {
                            row.add(createHead(
                                mi.getTitle(), 
                                mi.getWidth()
                            ));
                        }
                    }
                    if (config.isSelectedItem("担当者")) {
                        row.add(createHead("担当者", 24));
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
                    row = null;

                    list.add(EdbDoc.createTableRow().add(
                        createCell(fullcolsize, title + "　：　" + this.getText(cat.getItemDisplayValue(cat.getItemByName("中期目標"))))
                    ));

                } // parent == null
                else if (cat.isCommonView()) {
                    if (row != null) {
                        list.add(row);
                        row = null;
                    }
                    list.add(EdbDoc.createTableRow().add(
                        createCell(fullcolsize, cat.getItemDisplayValue(cat.getItemByName("共通観点")))
                    ));
                }
                else if (cat.isIndex()) { // 法人の指標
                    if (row != null) {
                        list.add(row);
                        row = null;
                    }
                    row = EdbDoc.createTableRow();
                    item = cat.getItemByName("指標");
                    MValue mv = cat.getItemDisplayValue(item);
                    row.add(createCell(mv));

                }
                else if (! cat.isYearly()) {
                    if (row != null) {
                        list.add(row);
                        row = null;
                    }
                    row = EdbDoc.createTableRow();
                    item = cat.getItemByName("中期目標");
                    MValue mv = cat.getItemDisplayValue(item);
                    // A numbered 中期目標 takes the whole row width; otherwise only its first cell is
                    // filled and the row is left open for a child to finish.
                    if (mv.isNumbered()) {
                        row.add(createCell(fullcolsize, mv));
                    }
                    else {
                        // This grade is computed only when progress or board judgment columns are
                        // selected and is not used further here.
                        int grade = 0;
                        if (config.isSelectedItem("進捗状況") || config.isSelectedItem("役員判定")) {
                            grade = getGrade(cat, yset);
                        }
                        row.add(createCell(mv));
                    }
                }
                else {

                    int grade = 0;
                    if (config.isSelectedItem("進捗状況") || config.isSelectedItem("役員判定")) {
                        grade = getGrade(cat, yset);
                    }

                    // A yearly category with no row from its parent starts one with a blank first
                    // cell, filling the 中期目標 column of the header.
                    if (row == null) {
                        row = EdbDoc.createTableRow();
                        row.add(EdbDoc.BlankCell);
                    }

                    if (cat.isPlan()) {
                        EdbDoc.Container cell = EdbDoc.createCell();
                        // When the parent is itself a plan, the cell is added empty so the 中期計画
                        // column is not repeated under nested plans.
                        if (! cat.parent.isPlan()) {
                            // The cell style name is the grade as text, e.g. grade 3 gives style
                            // "3"; a void year never reaches here, so -1 is not used as a style in
                            // this method.
                            cell.add(myXLS.attribute_CellStyle(""+grade));
                            item = cat.getItemByName("中期計画"); 
                            MValue mv = cat.getItemDisplayValue(item, y);
                            cell.addText(this.getText(mv));
                        }
                        row.add(cell);
                    }
                    else if (cat.isSpecialMention() || cat.isIndexMeasure()) {
                        row.add(createCell(cat.getKindName()));
                    }
                    else if (config.isSelectedItem("年度計画")) {
                        row.add(EdbDoc.BlankCell);
                    } else {
                        row.add(createCell("(" + cat.getDivisionName() + ")"));
                    }

                    if (config.isSelectedItem("計画コード")) {
                        row.add(createCell(cat.getCodeName(), grade));
                    }
                    if (config.isSelectedItem("年度計画")) {
                        if (cat.isPlan()) {
                            item = yset.getItemByName("年度計画"); 
                            MValue mv = yset.getItemDisplayValue(item);
                            row.add(createCell(mv, grade));
                        }
                        else {
                            row.add(createCell("(" + cat.getDivisionName() + ")", grade));
                        }
                    }

                    for (MItem mi : yset.getItems()) {
                        String n = mi.getName();
                        if ("年度計画".equals(n)) continue;
                        if (config.isSelectedItem(n)) {
                            // From version 3 on, for non-draft years and when 役員判定 has no column
                            // of its own, the board judgment is folded into the 進捗状況 cell under
                            // the self-assessment.
                            if (n.equals("進捗状況") && !config.isSelectedItem("役員判定") && this.mtmpVersion >= 3 && ! yset.isDraft()) {
                                StringBuilder sb = new StringBuilder();
                                sb.append(yset.getItemDisplayValue(yset.getItemByName(n)).toString());
                                MValue mv = yset.getItemDisplayValue(yset.getItemByName("役員判定"));
                                if (mv.isValid()) {
                                    sb.append("（自己判定）\n").append(mv.toString()).append("（役員会判定）");
                                }
                                row.add(createCell(sb, grade));
                            }
                            else {
                                row.add(createCell(yset.getItemDisplayValue(yset.getItemByName(n)), grade));
                            }
                        }
                    }
                    if (config.isSelectedItem("担当者")) {
                        item = cat.getItemByName("担当者");
                        EdbDoc.Container cell = EdbDoc.createCell().add(myXLS.attribute_CellStyle(""+grade));
                        int idx = 0;
                        // The first person is marked with ○ and the rest with ・, one per line.
                        for (UString uo : cat.dict.getObjectList(UString.class, item.getPath())) {
                            if (idx > 0) cell.add(EdbDoc.RawText.NewLine);
                            cell.addText((idx == 0 ? "○" : "・") + " " + uo.getText());
                            ++ idx;
                        }
                        row.add(cell);
                    }
                    if (config.isSelectedItem("WRITER")) {
                        List<UReference> writers = cat.getWriters(maintainers, false);
                        EdbDoc.Container cell = EdbDoc.createCell().add(myXLS.attribute_CellStyle(""+grade));
                        int idx = 0;
                        for (UReference ur : writers) {
                            // Names are joined with a full-width comma, none before the first.
                            cell.add(
                                new EdbDoc.RawText((idx ++ > 0 ? "，" : ""))
                            );
                            cell.addText(this.getCaption(ur).getMain());
                        }
                        row.add(cell);
                    }
                    if (config.isSelectedItem("READER")) {
                        List<UReference> writers = new ArrayList<>();
                        if (config.isSelectedItem("WRITER")) writers = cat.getWriters(maintainers, false);
                        cat.getReaders(maintainers, false);
                        EdbDoc.Container cell = EdbDoc.createCell().add(myXLS.attribute_CellStyle(""+grade));
                        cell.addText("全担当者");
                        row.add(cell);
                    }
                    if (config.isSelectedItem("更新")) {
                        row.add(createCell(dateTime2LastUpdateDate(cat.getLastUpdateY(y)), grade));
                    }

                    list.add(row);
                    row = null;
                } // else 
            } // isVoid

            // A plan flushes any row it still holds before recursing, so children of a plan never
            // append cells to the plan's own row.
            if (cat.isPlan()) {
                if (row != null) {
                    list.add(row);
                }
                row = null;
            }

            // NOTE 処理順に注意
            for (C child : Category.getChildren(cat)) {
                if (! config.toBePrinted(child)) continue;
                // The same row is passed into each child, so a leading cell started by a void-year
                // parent (or a plan parent whose row was not flushed) is completed by the first
                // child that does not skip the year; a child that skips year y leaves the row
                // pending for the next sibling.
                list.addAll(createYSummary(title, child, y, row, maintainers, config));
                // Only a child that actually printed year y consumed the row, so the pending row
                // is dropped only then; otherwise it stays for the next child.
                if (! child.yearIsVoid(y)) row = null;
            }

            for (C division : Category.getDivisions(cat)) {
                if (! config.toBePrinted(division)) continue;
                list.addAll(createYSummary(title, division, y, row, maintainers, config));
                // Divisions, special mentions and common views always start their own row, so any
                // pending row is discarded after each one.
                row = null;
            }

            // Special mentions and common views are printed without the toBePrinted filter.
            for (C sp : Category.getSpecialMentions(cat)) {
                list.addAll(createYSummary(title, sp, y, row, maintainers, config));
                row = null;
            }
            
            for (C common : Category.getCommonViews(cat)) {
                list.addAll(createYSummary(title, common, y, row, maintainers, config));
                row = null;
            }

            return list;
        }

        public boolean printASummaryPrefix(int a, Config config) {
            
            return false;
        }

        public boolean printASummary(int a, Config config) {

            MTMPStorage<C> storage = (MTMPStorage<C>)editor.getStorage();
            
            try {

            editor.editorProgressReset(this.editor.getMaster().getNumberOfCategories(
                config.withDivision ? 127 : 123
                ));
            int no = 0;
            for (C cat : editor.getMaster().getTopCategories()) {
                editor.editorProgressIncrement(); 
                
                if (! config.toBePrinted(cat)) continue;

                if (no ++ > 0) {
                    this.newPage(true);
                }

                MItem item = cat.getItemByName("中期目標");
                this.setPageTitle(this.getText(cat.getItemDisplayValue(item)));

                ArrayList<EdbDoc.Content> list = createASummary(
                    "中期計画達成状況サマリ【" + cat.getNameOfJAchievement(a) + "】",
                    cat, a,
                    null,
                    new Maintainer(storage), config
                );

                for (EdbDoc.Content c : list) {
                    this.ep.print(c);
                }

            }
            editor.editorProgressReset(this.editor.getMaster().getNumberOfCategories(
                config.withDivision ? 127 : 123
                ));
            }
            catch (UTLFException ex) {
                this.edb.trace(ex);
                return false;
            }
            return true;
        }
    }

}
