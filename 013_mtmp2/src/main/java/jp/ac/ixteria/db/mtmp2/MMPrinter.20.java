package jp.ac.ixteria.db.mtmp2;

import java.awt.Color;
import java.util.ArrayList;
import jp.ac.ixteria.edb.EdbDoc;
import jp.ac.ixteria.edb.EdbPrint;

/**
 * Base printer for the achievement and output sheets. The static MMTable layouts are shared by
 * every instance, so any change to them, such as a title, is visible to all later prints.
 */
public abstract class MMPrinter<C extends Category> {

    // パラメータ
    MTMPEditorInf<C> editor;

    EdbPrint ep;
    int mtmpVersion;

    /**
     * Heading for the per-year table in printOutput. It is printed as is, including the leading
     * full-width space.
     */
    static String title_YearlyStatus = " 【年度毎の状況】";

    static class MMRow {
        MMCell[] cells;

        MMRow(MMCell... cs) {
            cells = cs;
        }

        /**
         * Returns one width per cell, in cell order. The table builders pass this to
         * EdbDoc.TableWidth, so its length must equal the number of columns actually added to each
         * row.
         */
        double[] makeWidthArray() {
            double[] widths = new double[cells.length];
            for (int c = 0; c < cells.length; c++) {
                widths[c] = cells[c].width;
            }
            return widths;
        }
    }

    /**
     * A printable table layout: a title, a header row that fixes the column widths, and content
     * rows that act as cell templates rather than data.
     */
    static class MMTable {
        String title = "";
        MMRow header;
        ArrayList<MMRow> contents = new ArrayList<>();

        MMTable(String t, MMRow h, MMRow... rs) {
            title = t;
            header = h;
            for (MMRow r : rs) {
                contents.add(r);
            }
        }

        // 列幅はヘッダ行から求める
        double[] makeWidthArray() {
            // Content rows do not affect widths, so each content row must have the same number of
            // cells as the header.
            return header.makeWidthArray();
        }
    }

    /**
     * Header layout for the relation table. The second cell's name is also the item name looked up
     * in each ASet, so renaming it changes which value is printed.
     */
    static MMTable AchievementSheet_table4 = new MMTable("",
            new MMRow(new MMCell("関連", 20, 1, 1, EdbDoc.CellAlign.MiddleCenter),
                    new MMCell("関連", 80)));

    public static class DOCX<C extends Category> extends MMPrinter<C> {
        private MyDOCX myDOCX;

        @Override
        public boolean printAchievement(C cat, Config config) {
            MTMPStorage<C> storage = editor.getStorage();
            cat.retrieveContent();
            int catmode = cat.getMode();

            Color devBGColor = new Color(0xF0F0F0);

            // Only these kinds get their title here. Divisions get theirs from the parent's
            // division loop before the recursive call, so it is not printed twice.
            if (cat.isSpecialMention() || cat.isIndexMeasure()) {
                print(new EdbDoc.Text(getAchievementTitle(storage, cat)));
                myDOCX.flush();
            }

            printCategoryHierarchy(cat, true);
            ep.print(myDOCX.ThinLine);

            //////////////////////////////////////////////////////////////////////
            // 個性化の取組の有無
            //////////////////////////////////////////////////////////////////////

            MMTable mmTable;

            mmTable = AchievementSheet_table0;
            if (cat.hasAchievement()) {
                // A narrow table (total width 20) aligned left. The second cell is a mark when
                // hasIndividualityAction is true and empty otherwise.
                ep.print(EdbDoc.createTable(new EdbDoc.TableWidth(20.0, mmTable.makeWidthArray()), EdbDoc.TableAlign.Left)
                        .add(EdbDoc.createTableRow()
                                .add(createCell(mmTable.header.cells[0], mmTable.header.cells[0].name, devBGColor))
                                .add(createCell(mmTable.header.cells[1], hasIndividualityAction(cat) ? "○" : "", null))
                        ));
            }
            ep.print(myDOCX.ThinLine);

            //////////////////////////////////////////////////////////////////////
            // 年度毎の表
            //////////////////////////////////////////////////////////////////////

            mmTable = AchievementSheet_table1;
            ep.print(EdbDoc.createParagraph().add(new EdbDoc.Text(mmTable.title)));
            ep.print(myDOCX.ThinLine);
            EdbDoc.Container table = EdbDoc.createTable(new EdbDoc.TableWidth(100.0, mmTable.makeWidthArray()));
            {
                YSet yset0 = cat.getYSet(0);
                table.add(createAchievementHeaderRow(mmTable.header, yset0, devBGColor));
                MMRow mmRow = mmTable.contents.get(0);
                // The per-year table always has exactly six rows, whatever the category holds, so
                // getYSet must accept indices 0 to 5.
                for (int y = 0; y < 6; y++) {
                    EdbDoc.Container row = EdbDoc.createTableRow();
                    final YSet yset = cat.getYSet(y);
                    // A void year overrides the grade colour for the name cell with grey.
                    Color bgc = getGradeBGC(cat, yset);
                    if (cat.yearIsVoid(y)) {
                        bgc = devBGColor;
                    }
                    EdbDoc.Container cell = createCell(mmRow.cells[0], bgc);
                    cell.addText(cat.getNameOfJYear(y));
                    if (yset.isDraft()) {
                        cell.add(new EdbDoc.Text(" (案)").fgc(0xFF0000));
                    }
                    row.add(cell);
                    // In a void year every data cell is grey, except the 進捗状況 column, which keeps
                    // the grade colour computed above, or grey if the year is void.
                    Color bgc1 = cat.yearIsVoid(y) ? devBGColor : null;
                    for (int i = 1; i < mmRow.cells.length; i++) {
                        MMCell mmcell = mmRow.cells[i];
                        Color bgc2 = bgc1;
                        if (mmcell.name.equals("進捗状況")) {
                            bgc2 = bgc;
                        }
                        row.add(createAchievementCell(mmcell, "", yset, mmcell.name, catmode, bgc2));

                    }
                    table.add(row);
                }
            }
            ep.print(table);
            ep.print(myDOCX.ThinLine);

            //////////////////////////////////////////////////////////////////////
            // 全体に係る状況の表
            //////////////////////////////////////////////////////////////////////

            if (cat.hasAchievement()) {

                ASet aset0 = cat.getASet(0);

                // Version 3 layouts apply only to plan categories. All other cases, including
                // version 3 non-plans, use the v2 layout.
                mmTable = (mtmpVersion >= 3 && cat.isPlan()) ? AchievementSheet_table2_v3 : AchievementSheet_table2_v2;

                // This writes the title into a shared static table. It is rebuilt on every call
                // from the storage's term title, so it stays current across storages.
                mmTable.title = "【" + editor.getStorage().getTermTitleOfMTMP() + "全体に係る（現時点の）状況】";
                ep.print(EdbDoc.createParagraph().add(new EdbDoc.Text(mmTable.title)));
                ep.print(myDOCX.ThinLine);

                // The same count drives both the overall table and the director/evidence table, so
                // their rows line up one to one.
                int achs = cat.getNumberOfAchievements();
                {
                    EdbDoc.Container table1 = EdbDoc.createTable(new EdbDoc.TableWidth(100.0, mmTable.makeWidthArray()));
                    table1.add(createAchievementHeaderRow(mmTable.header, aset0, devBGColor));
                    MMRow mmRow = mmTable.contents.get(0);
                    for (int a = 0; a < achs; a++) {
                        EdbDoc.Container row1 = EdbDoc.createTableRow();

                        final ASet aset = cat.getASet(a);
                        Color bgc = getLevelBGC(cat, aset);
                        if (cat.achievementIsVoid(a)) {
                            bgc = devBGColor;
                        }
                        EdbDoc.Container cell = createCell(mmRow.cells[0], bgc);
                        cell.addText(cat.getNameOfJAchievement(a));
                        if (aset.isDraft()) {
                            cell.add(new EdbDoc.Text(" (案)").fgc(0xFF0000));
                        }
                        row1.add(cell);

                        bgc = cat.achievementIsVoid(a) ? devBGColor : null;
                        for (int i = 1; i < mmRow.cells.length; i++) {
                            MMCell mmcell = mmRow.cells[i];
                            Color bgc2 = bgc;
                            // The self-judgement column is always coloured by its level, even when
                            // the achievement is void.
                            if (mmcell.name.equals("自己判定")) {
                                bgc2 = getLevelBySelfBGC(cat, aset);
                            }
                            row1.add(createAchievementCell(mmcell, "", aset, mmcell.name, catmode, bgc2));
                        }
                        table1.add(row1);
                    }
                    ep.print(table1);
                }
                ep.print(myDOCX.ThinLine);

                //////////////////////////////////////////////////////////////////////
                // 理事判定と根拠資料の表
                {

                    mmTable = AchievementSheet_table3;

                    ep.print(EdbDoc.createParagraph().add(new EdbDoc.Text(mmTable.title)));
                    ep.print(myDOCX.ThinLine);

                    EdbDoc.Container table2 = EdbDoc.createTable(new EdbDoc.TableWidth(100.0, mmTable.makeWidthArray()));
                    table2.add(createAchievementHeaderRow(mmTable.header, aset0, devBGColor));
                    for (int a = 0; a < achs; a++) {
                        EdbDoc.Container row2 = EdbDoc.createTableRow();
                        // Row 0 of the layout is the judgement row and row 1 is the evidence row.
                        // Each achievement produces two table rows.
                        MMRow mmRow2 = mmTable.contents.get(0);

                        MMCell mmcell = mmRow2.cells[0];
                        final ASet aset = cat.getASet(a);
                        Color bgc = getLevelBGC(cat, aset);
                        if (cat.achievementIsVoid(a)) {
                            bgc = devBGColor;
                        }
                        EdbDoc.Container cell = createCell(mmcell, bgc);
                        cell.addText(cat.getNameOfJAchievement(a));
                        if (aset.isDraft()) {
                            cell.add(new EdbDoc.Text(" (案)").fgc(0xFF0000));
                        }
                        row2.add(cell);

                        bgc = cat.achievementIsVoid(a) ? devBGColor : null;
                        for (int i = 1; i < mmRow2.cells.length; i++) {
                            mmcell = mmRow2.cells[i];
                            Color bgc2 = bgc;
                            // The director-judgement column is always coloured by its level, like
                            // the self-judgement column above.
                            if (mmcell.name.equals("理事判定")) {
                                bgc2 = getLevelByDirectorBGC(cat, aset);
                            }
                            row2.add(createAchievementCell(mmcell, "", aset, mmcell.name, catmode, bgc2));
                        }
                        table2.add(row2);

                        // 根拠資料
                        mmRow2 = mmTable.contents.get(1);
                        row2 = EdbDoc.createTableRow();
                        for (int i = 0; i < mmRow2.cells.length; i++) {
                            mmcell = mmRow2.cells[i];
                            // A null template cell means no cell is emitted there, leaving the
                            // slot to a neighbouring cell that spans it.
                            if (mmcell == null) {
                                continue;
                            }
                            // Here bgc is only grey for a void achievement, or null. Level
                            // colouring does not apply to evidence rows.
                            row2.add(createAchievementCell(mmcell, "【根拠資料】", aset, mmcell.name, catmode, bgc));
                        }
                        table2.add(row2);
                    }
                    ep.print(table2);
                    ep.print(myDOCX.ThinLine);
                }

                // 関連の表: 最後の有効な値まで後ろから辿る
                {
                    mmTable = AchievementSheet_table4;
                    EdbDoc.Container table1 = EdbDoc.createTable(new EdbDoc.TableWidth(100.0, mmTable.makeWidthArray()));
                    {
                        EdbDoc.Container row2 = EdbDoc.createTableRow();
                        row2.add(createAchievementHeaderCell(mmTable.header.cells[0], aset0, mmTable.header.cells[0].name, devBGColor));
                        EdbDoc.Container cell = createCell("", EdbDoc.CellAlign.MiddleBoth, null);
                        // This scans from the last achievement down to the first. It skips null
                        // sets and items that are absent or disabled for this mode. The text of
                        // each remaining value is appended, and the scan stops after the first
                        // valid one. Invalid later values therefore also appear before the valid
                        // value. With no valid value, the text of all enabled values is appended.
                        for (int a = cat.getNumberOfAchievements() - 1; a >= 0; a--) {
                            final ASet aset = cat.getASet(a);
                            if (aset == null) {
                                continue;
                            }
                            MItem it = aset.getItemByName(mmTable.header.cells[1].name);
                            if (it == null || !it.isEnabled(catmode)) {
                                continue;
                            }
                            MValue mv = aset.getItemDisplayValue(it);
                            cell.addText(getText(mv));
                            if (mv != null && mv.isValid()) {
                                break;
                            }
                        }
                        row2.add(cell);
                        table1.add(row2);

                    }
                    ep.print(table1);
                    ep.print(myDOCX.ThinLine);
                }

            }

            ep.print(createAchievementDescription(cat).add(EdbDoc.TextSize.p80));
            ep.print(myDOCX.ThinLine);

            //////////////////////////////////////////////////////////////////////
            // 内訳
            //////////////////////////////////////////////////////////////////////
            for (C d : Category.getDivisions(cat)) {
                // Divisions not selected by config are skipped along with their whole subtree,
                // since recursion happens only below this check.
                if (!config.toBePrinted(d)) {
                    continue;
                }
                newPage();
                print(new EdbDoc.Text(getAchievementTitle(storage, d)));
                myDOCX.flush();
                printAchievement(d, config);
            }

            return true;
        }

        @Override
        public boolean printOutput(C cat, int years, int achievements, Config config) {
            MTMPStorage<C> storage = editor.getStorage();
            cat.retrieveContent();
            int catmode = cat.getMode();
            cat.getCategoryClass();

            Color devBGColor = new Color(0xF0F0F0);

            if (cat.isSpecialMention() || cat.isIndexMeasure()) {
                print(new EdbDoc.Text(getOutputTitle(storage, cat, years)));
                myDOCX.flush();
            }

            printCategoryHierarchy(cat, true);
            ep.print(myDOCX.ThinLine);

            {
                // Column 0 takes 10% and the rest share 90% equally. For example, years = 6 gives
                // 15.0 per column. A years value of 0 leaves only the label column; achievements
                // follows the same rule below.
                double w[] = new double[years + 1];
                w[0] = 10.0;
                for (int y = 0; y < years; y++) {
                    w[y + 1] = 90.f / years;
                }
                ep.print(EdbDoc.createParagraph().add(new EdbDoc.Text(title_YearlyStatus)));
                ep.print(myDOCX.ThinLine);
                EdbDoc.Container table = EdbDoc.createTable(new EdbDoc.TableWidth(100.0, w));
                {
                    EdbDoc.Container row = EdbDoc.createTableRow();
                    row.add(EdbDoc.BlankCell);
                    for (int y = 0; y < years; y++) {
                        final YSet yset = cat.getYSet(y);
                        final int grade = getGrade(cat, yset);
                        // getGrade must return 0 to 4 to index GradeBGC. Any other value throws
                        // ArrayIndexOutOfBoundsException.
                        Color bgc = new Color(GradeBGC[grade]);
                        EdbDoc.Container cell = createCell("", EdbDoc.CellAlign.MiddleCenter, bgc);
                        cell.addText(cat.getNameOfADJYear(y));
                        if (yset.isDraft()) {
                            cell.add(new EdbDoc.Text(" (案)").fgc(0xFF0000));
                        }
                        row.add(cell);
                    }
                    table.add(row);
                }
                ep.print(myDOCX.ThinLine);
                // The item rows follow the items of year 0. Each later year is looked up by that
                // same MItem, so all years are assumed to share one item list.
                for (MItem it : cat.getYSet(0).getItems()) {
                    if (!it.isEnabled(catmode)) {
                        continue;
                    }
                    EdbDoc.Container row = EdbDoc.createTableRow();
                    row.add(createCell(it.getTitle(), EdbDoc.CellAlign.MiddleCenter, devBGColor));
                    for (int y = 0; y < years; y++) {
                        final YSet yset = cat.getYSet(y);
                        row.add(createCell(yset.getItemDisplayValue(it), EdbDoc.CellAlign.TopBoth, null));
                    }
                    table.add(row);
                }
                ep.print(table);
                ep.print(myDOCX.ThinLine);
            }

            // The achievement table is printed only when both a positive count is requested and
            // the category has achievements.
            if (achievements > 0 && cat.hasAchievement()) {
                double w[] = new double[achievements + 1];
                w[0] = 10.0;
                for (int a = 0; a < achievements; a++) {
                    w[a + 1] = 90.f / achievements;
                }
                ep.print(EdbDoc.createParagraph().add(new EdbDoc.Text("【" + editor.getStorage().getTermTitleOfMTMP() + "全体に係る（現時点の）状況】")));
                ep.print(myDOCX.ThinLine);
                EdbDoc.Container table1 = EdbDoc.createTable(new EdbDoc.TableWidth(100.0, w));
                {
                    EdbDoc.Container row1 = EdbDoc.createTableRow();
                    row1.add(EdbDoc.BlankCell);
                    for (int a = 0; a < achievements; a++) {
                        final ASet aset = cat.getASet(a);
                        int level = getLevel(cat, aset);
                        // The level indexes the same five-colour table as grades, so it must also
                        // lie in 0 to 4.
                        Color bgc = new Color(GradeBGC[level]);
                        EdbDoc.Container cell = createCell("", EdbDoc.CellAlign.MiddleCenter, bgc);
                        cell.addText(cat.getNameOfADJAchievement(a));
                        if (aset.isDraft()) {
                            cell.add(new EdbDoc.Text(" (案)").fgc(0xFF0000));
                        }
                        row1.add(cell);
                    }
                    table1.add(row1);
                }
                // As with years, the item list of achievement 0 defines the rows for every
                // achievement.
                for (MItem it : cat.getASet(0).getItems()) {
                    if (!it.isEnabled(catmode)) {
                        continue;
                    }
                    EdbDoc.Container row2 = EdbDoc.createTableRow();
                    row2.add(createCell(it.getTitle(), EdbDoc.CellAlign.MiddleCenter, devBGColor));
                    for (int a = 0; a < achievements; a++) {
                        final ASet aset = cat.getASet(a);
                        row2.add(createCell(aset.getItemDisplayValue(it), EdbDoc.CellAlign.TopBoth, null));
                    }
                    table1.add(row2);
                }
                ep.print(table1);
                ep.print(myDOCX.ThinLine);
            }

            //////////////////////////////////////////////////////////////////////
            // 内訳
            //////////////////////////////////////////////////////////////////////
            for (C d : Category.getDivisions(cat)) {
                if (!config.toBePrinted(d)) {
                    continue;
                }
                newPage();
                print(new EdbDoc.Text(getOutputTitle(storage, d, years)));
                myDOCX.flush();
                printOutput(d, years, achievements, config);
            }

            return true;
        }

        @Override
        public boolean printChange(C cat, int years, boolean includeDiv) {
            return false;
        }

        // 判定の段階ごとの背景色
        static final int GradeBGC[] = {
            0xF0F0F0,
            0xFFE0E0,
            0xFFFFC0,
            0xE0FFE0,
            0xC0FFFF
        };

        /**
         * Prints a fixed note list about post-editing the generated document, then starts a new
         * page so the sheets that follow begin cleanly.
         */
        public void printMextNotice() {
            String[] memorize = {
                "字体が乱れたり文字化けしているのは，読み込みソフト(MSWord等)の所為．→ 全て選択して，フォント指定を行なう．使っているフォントは1種類なので，途中までは見やすいフォントを利用して，最終提出稿を作成するときに明朝体にすれば良い．)",
                "ラベルは赤字で，書き込んだテキストは青字で表示．→最終提出稿を作成するときには全て選んで文字色を黒にする．",
                "「\u301cまでの実施状況概要」「\u301c年度の実施状況」および「\u301cの実施予定」欄のテキストは，最初および途中の改行後に全て全角の「\u3000」(空白)を挿入して字下げしてある．→不要な空白は手作業で取り除く．",
                "ラベルの後ろの「・」は削除し，字下げもしない．"
            };
            print(new EdbDoc.Text("《実績報告書のプログラム出力に関するメモ》\n"));
            myDOCX.flush();
            // Items printed between listingStart and listingEnd form one list, so the two calls
            // must stay paired around the loop.
            ep.listingStart(1);
            for (int i = 0; i < memorize.length; i++) {
                print(EdbDoc.createListItem(memorize[i]));
            }
            ep.listingEnd();
            newPage();
        }
    }
}
