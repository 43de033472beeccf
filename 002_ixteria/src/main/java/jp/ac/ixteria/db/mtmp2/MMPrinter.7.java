package jp.ac.ixteria.db.mtmp2;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.List;

import jp.ac.ixteria.db.common.ChronoUtility;
import jp.ac.ixteria.edb.EDB;
import jp.ac.ixteria.edb.EdbDoc;

/**
 * Renders category reports into an EdbDoc. Subclasses choose the output format. doLink controls
 * whether relative links between generated pages are emitted. makeHistory switches the output to
 * one block per stored revision.
 */
public abstract class MMPrinter<C extends Category> {

    EDB edb;
    MTMPEditorInf<C> editor;
    EdbDoc doc;
    int mtmpVersion;

    /**
     * Heading placed above the per-year table.
     */
    static String title_YearlyStatus = " 【年度毎の状況】";

    protected boolean doLink;
    protected boolean makeHistory;

    /**
     * One table row. Each cell carries its own width.
     */
    static class MMRow {
        MMCell[] cells;

        MMRow(MMCell... cs) {
            cells = cs;
        }

        /**
         * Returns one width per cell, in cell order.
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
     * Table layout: a title, a header row, and content rows.
     */
    static class MMTable {
        String title = "";
        MMRow header;
        ArrayList<MMRow> contents = new ArrayList<>();

        /**
         * Rows are copied into the list in argument order.
         */
        MMTable(String t, MMRow h, MMRow... rs) {
            title = t;
            header = h;
            for (MMRow r : rs) {
                contents.add(r);
            }
        }

        /**
         * Column widths come from the header row only, so content rows should not define more
         * columns than the header.
         */
        double[] makeWidthArray() {
            return header.makeWidthArray();
        }
    }

    /**
     * The label cell takes the title of the item named by cell 0. Cell 1 names the item whose
     * content is searched backwards through the achievement periods.
     */
    static MMTable AchievementSheet_table4 = new MMTable(
            "",
            new MMRow(
                    new MMCell("関連", 20, 1, 1, EdbDoc.CellAlign.MiddleCenter),
                    new MMCell("関連", 80)
            )
    );

    public static class HTML<C extends Category> extends MMPrinter<C> {

        private final static jp.ac.ixteria.edb.doc.HTML.Attr Attr_class_contents = jp.ac.ixteria.edb.doc.HTML.Attr.Class_contents;
        private final static jp.ac.ixteria.edb.doc.HTML.Attr Attr_width_100 = jp.ac.ixteria.edb.doc.HTML.Attr.Width_p100;
        private final static jp.ac.ixteria.edb.doc.HTML.Style Style_width_10 = jp.ac.ixteria.edb.doc.HTML.Style.v_width("10%");

        /**
         * Builds the achievement sheet from these parts: an optional individuality flag, six year
         * rows with an archive row, and for categories with achievements, the overall-status
         * table, the judgement table with evidence rows, and the related-item row. When prev is
         * given, each cell is rendered against the matching earlier set.
         */
        private EdbDoc.Content createAchievementSheet(C cat, boolean withDivision, C prev) {
            editor.getStorage();
            cat.retrieveContent();
            int catmode = cat.getMode();

            EdbDoc.Container list = new EdbDoc.Container();

            MMTable mmTable = AchievementSheet_table0;
            if (cat.hasAchievement()) {
                list.add(
                        EdbDoc.Text.NewLine,
                        new EdbDoc.Container(EdbDoc.CT.Division, EdbDoc.TextAlign.Left)
                                .add(
                                        EdbDoc.createTable(jp.ac.ixteria.edb.doc.HTML.Attr.v_width("20%"), EdbDoc.TextSize.p90, jp.ac.ixteria.edb.doc.HTML.Style.Display_inline)
                                                .add(
                                                        EdbDoc.createTableRow()
                                                                .add(
                                                                        createCell(EdbDoc.CellType.Header, mmTable.header.cells[0], null)
                                                                                .addText(mmTable.header.cells[0].name),
                                                                        createCell(null, mmTable.header.cells[1], null)
                                                                                .addText(hasIndividualityAction(cat) ? "○" : "")
                                                                )
                                                )
                                )
                );
            }

            mmTable = AchievementSheet_table1;
            YSet yset0 = cat.getYSet(0);
            EdbDoc.Container thead = createAchievementHeaderRow(mmTable.header, yset0);
            EdbDoc.Container tbody = EdbDoc.createTableBody();
            MMRow mmRow = mmTable.contents.get(0);
            // This sheet always shows six year rows, whatever the years argument is.
            for (int y = 0; y < 6; y++) {
                EdbDoc.Container tr = EdbDoc.createTableRow();
                YSet yset = cat.getYSet(y);

                String baseBGC = getGradeBGC(cat, yset);
                // A void year overrides the grade colour with grey for the header cell.
                if (cat.yearIsVoid(y)) {
                    baseBGC = "#c0c0c0";
                }

                EdbDoc.Container th = EdbDoc.createCell(EdbDoc.CellType.Header).bgc(baseBGC);

                EdbDoc.Content con = new EdbDoc.Text(cat.getNameOfJYear(y));
                if (!cat.yearIsVoid(y) && doLink) {
                    // && binds tighter than ||. So the suffix is added when withDivision holds and
                    // the category is a plan, or an index measure with divisions. Example:
                    // "../X/report-with-division" + key + ".html".
                    con = con.linkTo("../" + cat.getCodeName() + "/report" + ((cat.isPlan() || cat.isIndexMeasure() && cat.hasDivisions()) && withDivision ? "-with-division" : "") + cat.getKeyOfYear(y) + ".html");
                }
                th.add(con);
                if (yset.isDraft()) {
                    th.addText(" ").add(new EdbDoc.Text("(案)").fgc("red"));
                }
                tr.add(th);

                String bgc = cat.yearIsVoid(y) ? "#c0c0c0" : "white";
                for (int i = 1; i < mmRow.cells.length; i++) {
                    MMCell mmcell = mmRow.cells[i];
                    String name = mmcell.name;
                    // Only the 進捗状況 column takes the grade colour of the year. Other columns are
                    // white, or grey for a void year.
                    tr.add(createAchievementCell(mmcell, "", yset, prev != null ? prev.getYSet(y) : null, mmcell.name, catmode, name.equals("進捗状況") ? baseBGC : bgc));
                }

                tbody.add(tr);
            }

            // 情報管理活用システムの行
            MItem item = cat.getItemByName("情報管理活用システム");
            EdbDoc.Container tr = EdbDoc.createTableRow().add(
                    EdbDoc.createCell(1, 2, new EdbDoc.AttributeSpi[]{EdbDoc.CellType.Header, jp.ac.ixteria.edb.doc.HTML.Attr.v_width("5%")}).addText(item.getTitle()),
                    createType73ArchiveInfo(cat, -1).add(new EdbDoc.ColSpan(mmTable.header.cells.length - 2), EdbDoc.TextAlign.Left)
            );
            tbody.add(tr);

            list.add(
                    EdbDoc.createHeading(4, mmTable.title),
                    EdbDoc.createTable(Attr_width_100, EdbDoc.TextSize.p90).add(thead, tbody)
            );
            if (cat.hasAchievement()) {
                ASet aset0 = cat.getASet(0);
                int achs = cat.getNumberOfAchievements();

                // Plans use the v3 column layout from MTMP version 3 onward. Everything else uses
                // the v2 layout.
                mmTable = mtmpVersion >= 3 && cat.isPlan() ? AchievementSheet_table2_v3 : AchievementSheet_table2_v2;
                // These tables are static and shared, so the title is reassigned on every call
                // before the heading is built.
                mmTable.title = "【" + editor.getStorage().getTermTitleOfMTMP() + "全体に係る（現時点の）状況】";

                thead = createAchievementHeaderRow(mmTable.header, aset0);
                tbody = EdbDoc.createTableBody();

                mmRow = mmTable.contents.get(0);
                for (int a = 0; a < achs; a++) {
                    tr = EdbDoc.createTableRow();
                    ASet aset = cat.getASet(a);

                    String baseBGC = getLevelBGC(cat, aset);
                    if (cat.achievementIsVoid(a)) {
                        baseBGC = "#c0c0c0";
                    }

                    EdbDoc.Container th = EdbDoc.createCell(EdbDoc.CellType.Header).bgc(baseBGC);

                    th.addText(cat.getNameOfJAchievement(a));
                    if (aset.isDraft()) {
                        th.addText(" ").add(new EdbDoc.Text("(案)").fgc("red"));
                    }
                    tr.add(th);

                    String bgc = cat.achievementIsVoid(a) ? "#c0c0c0" : "white";
                    for (int i = 1; i < mmRow.cells.length; i++) {
                        MMCell mmcell = mmRow.cells[i];
                        String name = mmcell.name;
                        // Only the 自己判定 column is coloured by the self-assessed level. Other
                        // columns are white or grey.
                        tr.add(createAchievementCell(mmcell, "", aset, prev != null ? prev.getASet(a) : null, mmcell.name, catmode, name.equals("自己判定") ? getLevelBySelfBGC(cat, aset) : bgc));
                    }

                    tbody.add(tr);
                }

                list.add(
                        EdbDoc.createHeading(4, mmTable.title),
                        EdbDoc.createTable(Attr_width_100, EdbDoc.TextSize.p90).add(thead, tbody)
                );

                mmTable = AchievementSheet_table3;
                thead = createAchievementHeaderRow(mmTable.header, aset0);
                tbody = EdbDoc.createTableBody();

                for (int a = 0; a < achs; a++) {
                    tr = EdbDoc.createTableRow();
                    ASet aset = cat.getASet(a);

                    String baseBGC = getLevelBGC(cat, aset);
                    if (cat.achievementIsVoid(a)) {
                        baseBGC = "#c0c0c0";
                    }

                    // The row label is shared by the two rows written per achievement below.
                    EdbDoc.Container th = EdbDoc.createCell(2, 1, new EdbDoc.AttributeSpi[]{EdbDoc.CellType.Header}).bgc(baseBGC);

                    th.addText(cat.getNameOfJAchievement(a));
                    if (aset.isDraft()) {
                        th.addText(" ").add(new EdbDoc.Text("(案)").fgc("red"));
                    }
                    tr.add(th);

                    String bgc = cat.achievementIsVoid(a) ? "#c0c0c0" : "white";

                    // Index 0 of each content row stands for the header column, so both row loops
                    // start at 1.
                    mmRow = mmTable.contents.get(0);
                    for (int i = 1; i < mmRow.cells.length; i++) {
                        MMCell mmcell = mmRow.cells[i];
                        String name = mmcell.name;
                        // Only the 理事判定 column is coloured by the director's level.
                        tr.add(createAchievementCell(mmcell, "", aset, prev != null ? prev.getASet(a) : null, mmcell.name, catmode, name.equals("理事判定") ? getLevelByDirectorBGC(cat, aset) : bgc));
                    }

                    tbody.add(tr);

                    mmRow = mmTable.contents.get(1);
                    tr = EdbDoc.createTableRow();
                    for (int i = 1; i < mmRow.cells.length; i++) {
                        MMCell mmcell = mmRow.cells[i];
                        // Null cells in the second row are skipped, so those positions add no cell
                        // to the row.
                        if (mmcell != null) {
                            tr.add(createAchievementCell(mmcell, "【根拠資料】", aset, prev != null ? prev.getASet(a) : null, mmcell.name, catmode, bgc));
                        }
                    }
                    tbody.add(tr);
                }

                list.add(
                        EdbDoc.createHeading(4, mmTable.title),
                        EdbDoc.createTable(Attr_width_100, EdbDoc.TextSize.p90).add(thead, tbody)
                );

                mmTable = AchievementSheet_table4;

                // A missing item leaves the label cell empty instead of failing.
                MItem it = aset0.getItemByName(mmTable.header.cells[0].name);
                EdbDoc.Container th = createCell(EdbDoc.CellType.Header, mmTable.header.cells[0], null).addText(it != null ? it.getTitle() : "");
                EdbDoc.Container td = createCell(null, mmTable.header.cells[1], "white");
                // 最後の達成期から遡り、有効な値が見つかるまで追加する
                for (int a = cat.getNumberOfAchievements() - 1; a >= 0; a--) {
                    ASet aset = cat.getASet(a);
                    if (aset != null) {
                        it = aset.getItemByName(mmTable.header.cells[1].name);
                        if (it != null && it.isEnabled(catmode)) {
                            MValue mv = aset.getItemDisplayValue(it);
                            td.add(createReportBodyContent(it, aset, prev != null ? prev.getASet(a) : null));
                            if (mv != null && mv.isValid()) {
                                break;
                            }
                        }
                    }
                }

                list.add(
                        EdbDoc.createTable(Attr_width_100, EdbDoc.TextSize.p90)
                                .add(EdbDoc.createTableRow().add(th, td))
                );
            }

            return list;
        }

        @Override
        public boolean printOutput(C cat, int years, int achievements, MMPrinter.Config config) {
            MTMPStorage<C> storage = editor.getStorage();
            cat.retrieveContent();
            cat.getCategoryClass();

            EdbDoc.Container container = createContainer(-1);

            // 見出し
            container.add(createHeader(getOutputTitle(storage, cat, years) + (makeHistory ? " (変更履歴)" : ""), false, null));

            // 関連ページへのリンク
            if (doLink) {
                // The history page still links the hierarchy, but it gets no links to other media.
                EdbDoc.Container div = createLinktoDivision().add(createLinkToHierarchy(cat, "", 48, -1, config.withDivision, makeHistory));
                if (!makeHistory) {
                    div.add(createLinkToOtherMedia(192));
                }
                container.add(div);
            }

            // 階層
            EdbDoc.Container div = new EdbDoc.Container(EdbDoc.CT.Division, Attr_class_contents);
            div.add(createCategoryHierarchyContent(cat, true, true));
            container.add(div);

            // 各年度の状況
            if (!makeHistory) {
                // 最新で出力
                div.add(createOutputYearPlans(cat, years, achievements, config.withDivision, null));
            } else {
                // 変更履歴ごとに出力
                List<String> histories = cat.retrieveContentHistory();
                int history = 0;
                // Each pass consumes the head of the list. The entry after it becomes prev, so
                // each revision is rendered against the next entry in the list. The last entry
                // gets null and is shown without a previous state.
                while (histories.size() > 0) {
                    String h = histories.remove(0);
                    C c = Category.getPast(cat, h);
                    // The peek must come after remove(0), so that get(0) is the following entry
                    // and not the current one.
                    C p = histories.size() > 0 ? Category.getPast(cat, histories.get(0)) : null;
                    // Timestamps are read as ISO 8601 in the JVM's default zone. The same host
                    // setting therefore changes the dates shown in the headings.
                    ZonedDateTime zdt = ChronoUtility.ISO8601toDateTime(h, ZoneId.systemDefault());
                    EdbDoc.Container h2 = EdbDoc.createHeading(2);
                    EdbDoc.Container div2 = new EdbDoc.Container(EdbDoc.CT.Division, Attr_class_contents);
                    // Only the first entry is labelled 最新 and left visible. Every later entry is
                    // hidden and gets a toggle button.
                    if (history == 0) {
                        h2.addText("最新 (" + getDateString(zdt) + ")");
                    } else {
                        h2.addText("変更履歴 (" + getDateString(zdt) + ")");
                        // The button and the division must share the same "history-N" id, or the
                        // toggle will not find its block.
                        h2.add(createBlockOnOffButton("history-" + history));
                        div2.add(jp.ac.ixteria.edb.doc.HTML.Attr.v_id("history-" + history), jp.ac.ixteria.edb.doc.HTML.Style.Display_none);
                    }
                    container.add(h2);
                    container.add(div2.add(createOutputYearPlans(c, years, achievements, config.withDivision, p)));
                    ++history;
                }
            }

            // 各所属
            for (C d : Category.getDivisions(cat)) {
                // Divisions rejected by the config are skipped entirely, including their heading.
                if (!config.toBePrinted(d)) {
                    continue;
                }
                EdbDoc.Content con = new EdbDoc.Text(getOutputTitle(storage, d, years));
                if (doLink) {
                    con = con.linkTo("../" + d.getCodeName() + "/state.html");
                }
                container.add(
                        con.enclosedBy(EdbDoc.CT.Heading2),
                        createOutputYearPlans(d, years, achievements, config.withDivision, null).enclosedBy(EdbDoc.CT.Division, Attr_class_contents)
                );
            }

            // フッター
            container.add(createFooter());

            // Writes everything to the shared document. This always reports success.
            container.print(doc);
            return true;
        }

        /**
         * Builds the compact per-year table, then the per-achievement table if requested. Each has
         * an item-title column of 10% width.
         */
        private EdbDoc.Content createOutputYearPlans(C cat, int years, int achievements, boolean withDivision, C prev) {
            editor.getStorage();
            cat.retrieveContent();
            int catmode = cat.getMode();

            EdbDoc.Container list = new EdbDoc.Container();

            EdbDoc.Container table = EdbDoc.createTable(Attr_width_100, EdbDoc.TextSize.p90);
            EdbDoc.Container tr = EdbDoc.createTableRow();
            tr.add(EdbDoc.createCell(new EdbDoc.AttributeSpi[]{EdbDoc.CellType.Header, jp.ac.ixteria.edb.doc.HTML.Attr.v_width("10%")}).addText(""));

            for (int y = 0; y < years; y++) {
                YSet yset = cat.getYSet(y);

                String bgc = getGradeBGC(cat, yset);
                if (cat.yearIsVoid(y)) {
                    bgc = "#c0c0c0";
                }

                EdbDoc.Content con = new EdbDoc.Text(cat.getNameOfADJYear(y));
                if (!cat.yearIsVoid(y) && doLink) {
                    // Same link rule as the achievement sheet. A change to one must be mirrored in
                    // the other.
                    con = con.linkTo("../" + cat.getCodeName() + "/report" + ((cat.isPlan() || cat.isIndexMeasure() && cat.hasDivisions()) && withDivision ? "-with-division" : "") + cat.getKeyOfYear(y) + ".html");
                }

                // Integer division shares 90% among the year columns, beside the 10% label column.
                // For example, 6 years gives "15%" and 7 gives "12%". years of 0 never reaches
                // here because the loop does not run.
                EdbDoc.Container th = EdbDoc.createCell(new EdbDoc.AttributeSpi[]{EdbDoc.CellType.Header, jp.ac.ixteria.edb.doc.HTML.Style.v_width(90 / years + "%")}).bgc(bgc).add(con);
                if (yset.isDraft()) {
                    th.add(EdbDoc.Text.Space, new EdbDoc.Text("(案)").fgc("red"));
                }
                tr.add(th);
            }
            table.add(tr);

            YSet yset = cat.getYSet(0);
            // Rows follow the items of year 0. The same item is then looked up in each year's set,
            // and a missing set gives a blank cell.
            for (MItem it : yset.getItems()) {
                if (it.isEnabled(catmode)) {
                    tr = EdbDoc.createTableRow();
                    tr.add(
                            EdbDoc.createCell(new EdbDoc.AttributeSpi[]{EdbDoc.CellType.Header, jp.ac.ixteria.edb.doc.HTML.Attr.v_width("10%"), new jp.ac.ixteria.edb.doc.HTML.Style("white-space", "normal")}).addText(it.getTitle())
                    );

                    for (int y = 0; y < years; y++) {
                        String bgc = cat.yearIsVoid(y) ? "#c0c0c0" : "white";
                        YSet set = cat.getYSet(y);
                        EdbDoc.Container td = EdbDoc.createCell(EdbDoc.TextAlign.Top).bgc(bgc)
                                .add(set == null
                                                ? EdbDoc.Text.Blank
                                                : createReportBodyContent(it, set, prev != null ? prev.getYSet(y) : null)
                                );
                        tr.add(td);
                    }
                    table.add(tr);
                }
            }

            // 情報管理活用システムの行
            MItem item = cat.getItemByName("情報管理活用システム");
            table.add(
                    EdbDoc.createTableRow().add(
                            EdbDoc.createCell(new EdbDoc.AttributeSpi[]{EdbDoc.CellType.Header, Style_width_10}).addText(item.getTitle()),
                            createType73ArchiveInfo(cat, -1).add(new EdbDoc.ColSpan(years), EdbDoc.TextAlign.Left)
                    )
            );

            list.add(
                    EdbDoc.createHeading(4, title_YearlyStatus),
                    table
            );

            // The achievement table is built only when the caller asks for at least one period and
            // the category has achievements.
            if (achievements > 0 && cat.hasAchievement()) {
                table = EdbDoc.createTable(Attr_width_100, EdbDoc.TextSize.p90);

                tr = EdbDoc.createTableRow();
                tr.add(
                        EdbDoc.createCell(new EdbDoc.AttributeSpi[]{EdbDoc.CellType.Header, Style_width_10}).addText("")
                );

                for (int a = 0; a < achievements; a++) {
                    ASet aset = cat.getASet(a);

                    String bgc = getLevelBGC(cat, aset);
                    if (cat.achievementIsVoid(a)) {
                        bgc = "#c0c0c0";
                    }

                    EdbDoc.Content con = new EdbDoc.Text(cat.getNameOfADJAchievement(a));

                    // Same 90% split as the year header. This runs only when achievements > 0, so
                    // it never divides by zero.
                    EdbDoc.Container th = EdbDoc.createCell(new EdbDoc.AttributeSpi[]{EdbDoc.CellType.Header, jp.ac.ixteria.edb.doc.HTML.Style.v_width(90 / achievements + "%")}).bgc(bgc).add(con);
                    if (aset.isDraft()) {
                        th.add(EdbDoc.Text.Space, new EdbDoc.Text("(案)").fgc("red"));
                    }
                    tr.add(th);
                }
                table.add(tr);

                ASet aset = cat.getASet(0);

                // As with years, the item list comes from period 0.
                for (MItem it : aset.getItems()) {
                    if (it.isEnabled(catmode)) {
                        tr = EdbDoc.createTableRow()
                                .add(
                                        EdbDoc.createCell(new EdbDoc.AttributeSpi[]{EdbDoc.CellType.Header, Style_width_10, new jp.ac.ixteria.edb.doc.HTML.Style("white-space", "normal")})
                                                .addText(it.getTitle())
                                );

                        for (int a = 0; a < achievements; a++) {
                            String bgc = cat.achievementIsVoid(a) ? "#c0c0c0" : "white";
                            ASet set = cat.getASet(a);

                            EdbDoc.Container td = EdbDoc.createCell(EdbDoc.TextAlign.Top).bgc(bgc)
                                    .add(set == null
                                                    ? EdbDoc.Text.Blank
                                                    : createReportBodyContent(it, set, prev != null ? prev.getASet(a) : null)
                                    );
                            tr.add(td);
                        }
                        table.add(tr);
                    }
                }

                list.add(
                        EdbDoc.createHeading(4, "【" + editor.getStorage().getTermTitleOfMTMP() + "全体に係る（現時点の）状況】"),
                        table
                );
            }

            return list;
        }
    }
}
