package jp.ac.ixteria.db.mtmp2;

import java.awt.Color;
import java.util.ArrayList;
import jp.ac.ixteria.db.utlf.content.UPath;
import jp.ac.ixteria.edb.EdbDoc;
import jp.ac.ixteria.edb.EdbPrint;

/**
 * Base printer for the planning sheets of one category type. Column layouts are kept as static
 * MMTable definitions, and subclasses render them to a concrete document format.
 */
public abstract class MMPrinter<C extends Category> {

MTMPEditorInf<C> editor;

EdbPrint ep;
int mtmpVersion;

static String title_YearlyStatus = " 【年度毎の状況】";

static class MMRow {
    MMCell[] cells;

    MMRow(MMCell... cs) {
        this.cells = cs;
    }

    double[] makeWidthArray() {
        double[] widths = new double[cells.length];
        for (int c = 0; c < cells.length; ++c) {
            widths[c] = cells[c].width;
        }
        return widths;
    }
}

/**
 * A table layout. The header row fixes the column widths; content rows are cell templates that are
 * filled once for each year or achievement.
 */
static class MMTable {
    String title = "";
    MMRow header;
    ArrayList<MMRow> contents = new ArrayList<>();

    MMTable(String t, MMRow h, MMRow... rs) {
        this.title = t;
        this.header = h;
        for (MMRow r : rs) {
            contents.add(r);
        }
    }

    /**
     * Widths come from the header row only, so every content row must have the same number of
     * columns as the header.
     */
    double[] makeWidthArray() {
        return header.makeWidthArray();
    }
}

// 〔4〕関連項目
static MMTable AchievementSheet_table4 = new MMTable("",
        new MMRow(
                new MMCell("関連", 20, 1, 1, EdbDoc.CellAlign.MiddleCenter),
                new MMCell("関連", 80)
        )
);

static class MextReportContext {
    int number = 0;
    int snumber = 0;
    /**
     * Labels print in red and entered text in 0x000040, a dark blue, as the notice in
     * printMextNotice describes.
     */
    int labelColor = 0xff0000;
    int textColor = 0x40;
    String currentLabel = null;
    int branchLabel = 1;

    /**
     * Starts a new numbered label and restarts branch numbering. The first call gives "【1】", after
     * which getBranchLabel gives "【1-1】", then "【1-2】".
     */
    String getLabel() {
        currentLabel = null;
        currentLabel = "" + (++number);
        branchLabel = 1;
        return "【" + currentLabel + "】";
    }

    /**
     * getLabel must be called first. Until then currentLabel is null and the label reads
     * "【null-1】".
     */
    String getBranchLabel() {
        return "【" + currentLabel + "-" + (branchLabel++) + "】";
    }
}

public static class DOCX<C extends Category> extends MMPrinter<C> {

    private MyDOCX myDOCX;

    /**
     * Background colours indexed by grade or level. getGrade and getLevel must return 0..4, or the
     * lookup throws ArrayIndexOutOfBoundsException.
     */
    static final int[] GradeBGC = {0xf0f0f0, 0xffe0e0, 0xffffc0, 0xe0ffe0, 0xc0ffff};

    @Override
    public boolean printAchievement(C cat, Config config) {
        MTMPStorage<C> storage = editor.getStorage();
        cat.retrieveContent();
        int catmode = cat.getMode();
        Color grayColor = new Color(0xf0f0f0);

        if (cat.isSpecialMention() || cat.isIndexMeasure()) {
            // 項目
            print(new EdbDoc.Text(getAchievementTitle(storage, cat)));
            // The title is flushed before the hierarchy and tables are written through ep, so it
            // comes ahead of them.
            myDOCX.flush();
        }
        // set titles
        printCategoryHierarchy(cat, true);
        ep.print(myDOCX.ThinLine);

        // 〔0〕hasIndividualityAction の有無
        {
            MMTable mmTable = AchievementSheet_table0;
            if (cat.hasAchievement()) {
                ep.print(EdbDoc.createTable(new EdbDoc.TableWidth(20.0, mmTable.makeWidthArray()), EdbDoc.TableAlign.Left)
                        .add(EdbDoc.createTableRow()
                                .add(createCell(mmTable.header.cells[0], mmTable.header.cells[0].name, grayColor),
                                        createCell(mmTable.header.cells[1], (this.hasIndividualityAction(cat) ? "○" : ""), null)
                                )));
            }
        }
        ep.print(myDOCX.ThinLine);

        // 〔1〕年度毎の状況
        {
            MMTable mmTable = AchievementSheet_table1;
            ep.print(EdbDoc.createParagraph().add(new EdbDoc.Text(mmTable.title)));
            ep.print(myDOCX.ThinLine);

            // header
            EdbDoc.Container table = EdbDoc.createTable(new EdbDoc.TableWidth(100.0, mmTable.makeWidthArray()));
            // The header row is built from year 0's set. All years are assumed to share that set's
            // item layout.
            YSet yset0 = cat.getYSet(0);
            table.add(createAchievementHeaderRow(mmTable.header, yset0, grayColor));

            MMRow mmRow = mmTable.contents.get(0);
            // The achievement sheet always lists exactly six years, whatever the number of
            // achievements or the years parameter.
            for (int y = 0; y < 6; ++y) {
                EdbDoc.Container row = EdbDoc.createTableRow();
                YSet yset = cat.getYSet(y);
                Color bgcColor = getGradeBGC(cat, yset);
                if (cat.yearIsVoid(y)) {
                    bgcColor = grayColor;
                }

                // 年度ラベル
                EdbDoc.Container cell = createCell(mmRow.cells[0], bgcColor);
                cell.addText(cat.getNameOfJYear(y));
                if (yset.isDraft()) {
                    cell.add(new EdbDoc.Text(" (案)").fgc(0xff0000));
                }
                row.add(cell);

                Color bgc1 = (cat.yearIsVoid(y) ? grayColor : null);
                for (int i = 1; i < mmRow.cells.length; ++i) {
                    MMCell mmcell = mmRow.cells[i];
                    Color bgc = bgc1;
                    // Only the progress column takes the grade colour. Other columns are gray for
                    // a void year and uncoloured otherwise.
                    if (mmcell.name.equals("進捗状況")) {
                        bgc = bgcColor;
                    }
                    row.add(createAchievementCell(mmcell, "", yset, mmcell.name, catmode, bgc));
                }
                table.add(row);
            }
            ep.print(table);
        }
        ep.print(myDOCX.ThinLine);

        if (cat.hasAchievement()) {
            // 〔2〕全体に係る（現時点の）状況
            ASet aset0 = cat.getASet(0);
            // The v3 layout is used only for plans when mtmpVersion is at least 3; every other
            // case uses the v2 layout.
            MMTable mmTable = (mtmpVersion >= 3 && cat.isPlan() ? AchievementSheet_table2_v3 : AchievementSheet_table2_v2);
            // This writes the title into a static table shared by all calls, so the storage's
            // current term title replaces the previous one.
            mmTable.title = "【" + editor.getStorage().getTermTitleOfMTMP() + "全体に係る（現時点の）状況】";
            ep.print(EdbDoc.createParagraph().add(new EdbDoc.Text(mmTable.title)));
            ep.print(myDOCX.ThinLine);

            // header
            int achs = cat.getNumberOfAchievements();
            {
                EdbDoc.Container table = EdbDoc.createTable(new EdbDoc.TableWidth(100.0, mmTable.makeWidthArray()));
                table.add(createAchievementHeaderRow(mmTable.header, aset0, grayColor));

                MMRow mmRow = mmTable.contents.get(0);
                for (int a = 0; a < achs; ++a) {
                    EdbDoc.Container row = EdbDoc.createTableRow();
                    ASet aset = cat.getASet(a);
                    Color bgcColor = getLevelBGC(cat, aset);
                    if (cat.achievementIsVoid(a)) {
                        bgcColor = grayColor;
                    }

                    // 目標ラベル
                    EdbDoc.Container cell = createCell(mmRow.cells[0], bgcColor);
                    cell.addText(cat.getNameOfJAchievement(a));
                    if (aset.isDraft()) {
                        cell.add(new EdbDoc.Text(" (案)").fgc(0xff0000));
                    }
                    row.add(cell);

                    Color bgc = (cat.achievementIsVoid(a) ? grayColor : null);
                    for (int i = 1; i < mmRow.cells.length; ++i) {
                        MMCell mmcell = mmRow.cells[i];
                        Color bgc1 = bgc;
                        // Only the self-judgement column takes the self-assessed level colour. The
                        // rest follow the void or no-colour rule.
                        if (mmcell.name.equals("自己判定")) {
                            bgc1 = getLevelBySelfBGC(cat, aset);
                        }
                        row.add(createAchievementCell(mmcell, "", aset, mmcell.name, catmode, bgc1));
                    }
                    table.add(row);
                }
                ep.print(table);
            }
            ep.print(myDOCX.ThinLine);

            // 〔3〕理事判定と根拠資料
            mmTable = AchievementSheet_table3;
            ep.print(EdbDoc.createParagraph().add(new EdbDoc.Text(mmTable.title)));
            ep.print(myDOCX.ThinLine);

            // header
            {
                EdbDoc.Container table = EdbDoc.createTable(new EdbDoc.TableWidth(100.0, mmTable.makeWidthArray()));
                table.add(createAchievementHeaderRow(mmTable.header, aset0, grayColor));

                for (int a = 0; a < achs; ++a) {
                    EdbDoc.Container row = EdbDoc.createTableRow();
                    MMRow mmRow = mmTable.contents.get(0);
                    MMCell mmcell = mmRow.cells[0];
                    ASet aset = cat.getASet(a);
                    Color bgcColor = getLevelBGC(cat, aset);
                    if (cat.achievementIsVoid(a)) {
                        bgcColor = grayColor;
                    }

                    // 目標ラベル
                    EdbDoc.Container cell = createCell(mmcell, bgcColor);
                    cell.addText(cat.getNameOfJAchievement(a));
                    if (aset.isDraft()) {
                        cell.add(new EdbDoc.Text(" (案)").fgc(0xff0000));
                    }
                    row.add(cell);

                    Color bgc = (cat.achievementIsVoid(a) ? grayColor : null);
                    for (int i = 1; i < mmRow.cells.length; ++i) {
                        mmcell = mmRow.cells[i];
                        Color bgc1 = bgc;
                        // Only the director-judgement column takes the director's level colour.
                        if (mmcell.name.equals("理事判定")) {
                            bgc1 = getLevelByDirectorBGC(cat, aset);
                        }
                        row.add(createAchievementCell(mmcell, "", aset, mmcell.name, catmode, bgc1));
                    }
                    table.add(row);

                    // Each achievement takes two rows: the judgement row above and an evidence row
                    // prefixed "【根拠資料】". Null cells in the evidence template are skipped, not
                    // printed as blanks.
                    mmRow = mmTable.contents.get(1);
                    row = EdbDoc.createTableRow();
                    for (int i = 0; i < mmRow.cells.length; ++i) {
                        mmcell = mmRow.cells[i];
                        if (mmcell != null) {
                            row.add(createAchievementCell(mmcell, "【根拠資料】", aset, mmcell.name, catmode, bgc));
                        }
                    }
                    table.add(row);
                }
                ep.print(table);
            }
            ep.print(myDOCX.ThinLine);

            // 〔4〕関連項目
            mmTable = AchievementSheet_table4;
            {
                EdbDoc.Container table = EdbDoc.createTable(new EdbDoc.TableWidth(100.0, mmTable.makeWidthArray()));

                EdbDoc.Container row = EdbDoc.createTableRow();

                // ヘッダ行
                row.add(createAchievementHeaderCell(mmTable.header.cells[0], aset0, mmTable.header.cells[0].name, grayColor));

                // 最後の達成状況から遡り，有効な関連項目情報が見つかるまで表示
                EdbDoc.Container cell = createCell("", EdbDoc.CellAlign.MiddleBoth, null);
                // Walks back from the last achievement. Each enabled item's text is appended, even
                // an invalid one, until an item with a valid value is found. So several entries
                // can appear in the cell, the latest first.
                for (int a = cat.getNumberOfAchievements() - 1; a >= 0; --a) {
                    ASet aset = cat.getASet(a);
                    if (aset != null) {
                        MItem it = aset.getItemByName(mmTable.header.cells[1].name);
                        if (it != null && it.isEnabled(catmode)) {
                            MValue mv = aset.getItemDisplayValue(it);
                            cell.addText(getText(mv));
                            if (mv != null && mv.isValid()) {
                                break;
                            }
                        }
                    }
                }
                row.add(cell);
                table.add(row);
                ep.print(table);
            }
            ep.print(myDOCX.ThinLine);
        }

        // 項目説明
        ep.print(createAchievementDescription(cat).add(EdbDoc.TextSize.p80));
        ep.print(myDOCX.ThinLine);

        // 下位カテゴリの出力
        for (C d : Category.getDivisions(cat)) {
            if (!config.toBePrinted(d)) {
                continue;
            }
            // Each printed division starts on a fresh page under its own title, then recurses with
            // the same config.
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
        Color grayColor = new Color(0xf0f0f0);
        if (cat.isSpecialMention() || cat.isIndexMeasure()) {
            // 項目
            print(new EdbDoc.Text(getOutputTitle(storage, cat, years)));
            myDOCX.flush();
        }
        // set titles
        printCategoryHierarchy(cat, true);
        ep.print(myDOCX.ThinLine);

        // 年度毎の状況
        {
            // The label column takes 10 and the rest share 90 equally. For example, years = 6
            // gives 15 for each year column.
            double[] widths = new double[1 + years];
            widths[0] = 10.0f;
            for (int y = 0; y < years; ++y) {
                widths[y + 1] = 90.f / years;
            }
            ep.print(EdbDoc.createParagraph().add(new EdbDoc.Text(title_YearlyStatus)));
            ep.print(myDOCX.ThinLine);

            EdbDoc.Container table = EdbDoc.createTable(new EdbDoc.TableWidth(100.0, widths));
            EdbDoc.Container row = EdbDoc.createTableRow();
            row.add(EdbDoc.BlankCell);
            for (int y = 0; y < years; ++y) {
                YSet yset = cat.getYSet(y);
                int grade = getGrade(cat, yset);
                // Years beyond what getGrade supports would index past GradeBGC. See the range
                // rule on GradeBGC.
                Color bgcColor = new Color(GradeBGC[grade]);

                EdbDoc.Container cell = createCell("", EdbDoc.CellAlign.MiddleCenter, bgcColor);
                cell.addText(cat.getNameOfADJYear(y));
                if (yset.isDraft()) {
                    cell.add(new EdbDoc.Text(" (案)").fgc(0xff0000));
                }
                row.add(cell);
            }
            table.add(row);

            ep.print(myDOCX.ThinLine);

            // Row titles and item order come from year 0's items. The same MItem is then looked up
            // in every year's set.
            for (MItem it : cat.getYSet(0).getItems()) {
                if (it.isEnabled(catmode)) {
                    row = EdbDoc.createTableRow();
                    row.add(createCell(it.getTitle(), EdbDoc.CellAlign.MiddleCenter, grayColor));
                    for (int y = 0; y < years; ++y) {
                        YSet yset = cat.getYSet(y);
                        row.add(createCell(yset.getItemDisplayValue(it), EdbDoc.CellAlign.TopBoth, null));
                    }
                    table.add(row);
                }
            }
            ep.print(table);
        }
        ep.print(myDOCX.ThinLine);

        // 全体に係る（現時点の）状況
        if (achievements > 0 && cat.hasAchievement()) {
            // Same split as the yearly table. For example, achievements = 3 gives 30 per column.
            double[] widths = new double[1 + achievements];
            widths[0] = 10.0f;
            for (int a = 0; a < achievements; ++a) {
                widths[a + 1] = 90.f / achievements;
            }
            ep.print(EdbDoc.createParagraph().add(new EdbDoc.Text("【" + editor.getStorage().getTermTitleOfMTMP() + "全体に係る（現時点の）状況】")));
            ep.print(myDOCX.ThinLine);

            EdbDoc.Container table = EdbDoc.createTable(new EdbDoc.TableWidth(100.0, widths));
            EdbDoc.Container row = EdbDoc.createTableRow();
            row.add(EdbDoc.BlankCell);
            for (int a = 0; a < achievements; ++a) {
                ASet aset = cat.getASet(a);
                int level = getLevel(cat, aset);
                // The level indexes GradeBGC, so it must also stay within 0..4.
                Color bgcColor = new Color(GradeBGC[level]);

                EdbDoc.Container cell = createCell("", EdbDoc.CellAlign.MiddleCenter, bgcColor);
                cell.addText(cat.getNameOfADJAchievement(a));
                if (aset.isDraft()) {
                    cell.add(new EdbDoc.Text(" (案)").fgc(0xff0000));
                }
                row.add(cell);
            }
            table.add(row);

            for (MItem it : cat.getASet(0).getItems()) {
                if (it.isEnabled(catmode)) {
                    row = EdbDoc.createTableRow();
                    row.add(createCell(it.getTitle(), EdbDoc.CellAlign.MiddleCenter, grayColor));
                    for (int a = 0; a < achievements; ++a) {
                        ASet aset = cat.getASet(a);
                        row.add(createCell(aset.getItemDisplayValue(it), EdbDoc.CellAlign.TopBoth, null));
                    }
                    table.add(row);
                }
            }
            ep.print(table);
            ep.print(myDOCX.ThinLine);
        }

        // 下位カテゴリの出力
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
    public boolean printChange(C cat, int years, boolean withDivision) {
        return false;
    }

    public void printMextNotice() {
        String[] memorize = {
            "字体が乱れたり文字化けしているのは，読み込みソフト(MSWord等)の所為．→ 全て選択して，フォント指定を行なう．使っているフォントは1種類なので，途中までは見やすいフォントを利用して，最終提出稿を作成するときに明朝体にすれば良い．)",
            "ラベルは赤字で，書き込んだテキストは青字で表示．→最終提出稿を作成するときには全て選んで文字色を黒にする．",
            "「〜までの実施状況概要」「〜年度の実施状況」および「〜の実施予定」欄のテキストは，最初および途中の改行後に全て全角の「　」(空白)を挿入して字下げしてある．→不要な空白は手作業で取り除く．",
            "ラベルの後ろの「・」は削除し，字下げもしない．"
        };

        print(new EdbDoc.Text("《実績報告書のプログラム出力に関するメモ》\n"));
        myDOCX.flush();

        // The list items must sit between listingStart and listingEnd to print as one list.
        ep.listingStart(1);
        for (int i = 0; i < memorize.length; ++i) {
            print(EdbDoc.createListItem(memorize[i]));
        }
        ep.listingEnd();

        // The notice page is closed so the report itself starts on a new page.
        newPage();
    }

    private EdbDoc.Content createMextYearReportCell(C cat, MextReportContext rc, int rows, int cols, EdbDoc.Content prefix,
            String name, boolean indent, boolean deleteFirstDot) {
        EdbDoc.Container cell = EdbDoc.createCell(rows, cols);
        if (prefix != null) {
            cell.add(prefix);
        }

        // 名前に対する表示値を取り出す
        String text = this.getText(cat.getItemDisplayValue(name));

        // 先頭文字が「・」のときは削除
        if (deleteFirstDot && text != null) {
            // Removes at most one leading "・", then trims surrounding whitespace.
            text = text.replaceAll("^・", "").trim();
        }
        // 改行後にも字下げ
        if (indent) {
            text = (deleteFirstDot ? "" : "　") + text.replaceAll("\\n", "\n　");
        }
        cell.add(
                new EdbDoc.Text(text).fgc(rc.textColor)
        );
        return cell;
    }

    /**
     * Same as the name-based overload, but reads the value from a year set by path. A null yset
     * yields an empty cell body after the prefix.
     */
    private EdbDoc.Content createMextYearReportCell(C cat, MextReportContext rc, int rows, int cols, EdbDoc.Content prefix,
            YSet yset, UPath path, boolean indent, boolean deleteFirstDot) {
        EdbDoc.Container cell = EdbDoc.createCell(rows, cols);
        if (prefix != null) {
            cell.add(prefix);
        }
        String text = "";
        if (yset != null) {
            // YSetから指定パスの記述を探す
            text = this.getText(yset.getItemDisplayValue(path));
        }

        // 先頭文字が「・」のときは削除
        if (deleteFirstDot && text != null) {
            text = text.replaceAll("^・", "").trim();
        }

        // 2行目以降の先頭にも字下げ
        if (indent) {
            text = (deleteFirstDot ? "" : "　") + text.replaceAll("\\n", "\n　");
        }

        cell.add(
                new EdbDoc.Text(text).fgc(rc.textColor)
        );
        return cell;
    }

    /**
     * Centered cell with no prefix, no dot removal and no indenting. A null yset gives empty text.
     */
    private EdbDoc.Content createMextYearReportCCell(MextReportContext rc, int rows, int cols, YSet yset, UPath path) {
        String text = "";
        if (yset != null) {
            // YSetから指定パスの記述を探す
            text = this.getText(yset.getItemDisplayValue(path));
        }
        return EdbDoc.createCell(rows, cols,
                new EdbDoc.Text(text).fgc(rc.textColor),
                EdbDoc.TextAlign.Center
        );
    }

    /**
     * Fixed four-column header with white backgrounds, the same for every category and year.
     */
    private EdbDoc.Container createReportHeader(MextReportContext rc, C cat, int y) {
        return EdbDoc.createTableRow()
                .add(
                        createCell("中期計画", EdbDoc.CellAlign.MiddleCenter, Color.WHITE),
                        createCell("年度計画", EdbDoc.CellAlign.MiddleCenter, Color.WHITE),
                        createCell("進捗状況", EdbDoc.CellAlign.MiddleCenter, Color.WHITE),
                        createCell("ウェイト", EdbDoc.CellAlign.MiddleCenter, Color.WHITE)
                );
    }

}
}
