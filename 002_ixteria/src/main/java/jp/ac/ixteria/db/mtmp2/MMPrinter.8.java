package jp.ac.ixteria.db.mtmp2;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import jp.ac.ixteria.edb.EDB;
import jp.ac.ixteria.edb.EdbDoc;

public abstract class MMPrinter<C extends Category> {

    MTMPEditorInf<C> editor;

    EDB edb;

    EdbDoc doc;

    protected boolean doLink;
    protected boolean makeHistory;

    /**
     * The plan and division arrays are indexed by grade. Index 0 is undefined or waiting, and 1..4
     * are grades I..IV, matching GradeBGC.
     */
    public static class GradeCount {

        public int plans;
        public int[] plan;
        public int divisions;
        public int[] division;

        public HashMap<String, GradeCount1> mgrs;

        public GradeCount() {
            plan = new int[5];
            division = new int[5];
            mgrs = new HashMap<String, GradeCount1>();
        }

    }

    public static class HTML<C extends Category> extends MMPrinter<C> {

        private static final jp.ac.ixteria.edb.doc.HTML.Attr Attr_class_contents = jp.ac.ixteria.edb.doc.HTML.Attr.Class_contents;
        private static final jp.ac.ixteria.edb.doc.HTML.Attr Attr_width_100 = jp.ac.ixteria.edb.doc.HTML.Attr.Width_p100;
        private static final jp.ac.ixteria.edb.doc.HTML.Attr Attr_width_20 = jp.ac.ixteria.edb.doc.HTML.Attr.v_width("20%");

        private static final jp.ac.ixteria.edb.doc.HTML.Style Style_width_10 = jp.ac.ixteria.edb.doc.HTML.Style.v_width("10%");
        private static final jp.ac.ixteria.edb.doc.HTML.Style Style_width_80 = jp.ac.ixteria.edb.doc.HTML.Style.v_width("80%");
        private static final jp.ac.ixteria.edb.doc.HTML.Style Style_padding_2px = new jp.ac.ixteria.edb.doc.HTML.Style("padding", "2px");

        /**
         * The order must match grade indexes 0..4 used in GradeCount and createGradeCount.
         */
        static final String[] GradeBGC = {
            "#f0f0f0", // undefined or waiting
            "#ffe0e0", // I
            "#ffffc0", // II
            "#e0ffe0", // III
            "#c0ffff" // IV
        };

        @Override
        public boolean printChange(C cat, int year, boolean withDivision) {
            MTMPStorage<C> storage = editor.getStorage();
            cat.retrieveContent();
            MTMPCommon.CategoryClass cc = cat.getCategoryClass();
            EdbDoc.Container container = createContainer(-1);
            // Division categories also carry their division name in the title.
            if (cat.isDivision()) {
                container.add(createHeader("取組内容等の変化状況【" + storage.getNameOfADJYear(year) + "】(計画コード: " + cat.getCodeName() + "; " + cat.getDivisionName() + ")", false, null));
            } else {
                container.add(createHeader("取組内容等の変化状況【" + storage.getNameOfADJYear(year) + "】(計画コード: " + cat.getCodeName() + ")", false, null));
            }
            // Navigation links are emitted only when linking is enabled. The content table is
            // printed either way.
            if (doLink) {
                container.add(
                        createLinktoDivision()
                                .add(
                                        createLinkToHierarchy(cat, "", 52, year, withDivision, makeHistory)
                                )
                );
            }
            EdbDoc.Container div = new EdbDoc.Container(EdbDoc.CT.Division, Attr_class_contents);
            EdbDoc.Container table = EdbDoc.createTable(Attr_width_100);
            table.add(
                    EdbDoc.createTableRow()
                            .add(
                                    EdbDoc.createCell(EdbDoc.CellType.Header, Style_width_10).addText("項目"),
                                    EdbDoc.createCell(Style_width_10, EdbDoc.TextAlign.Center).addText(cc.classCode),
                                    EdbDoc.createCell(Style_width_80).addText(cc.classTitle)
                            )
            );
            MItem item = cat.getItemByName("中期目標");
            table.add(
                    EdbDoc.createTableRow()
                            .add(
                                    EdbDoc.createCell(EdbDoc.CellType.Header, Style_width_10).addText(item.getTitle()),
                                    EdbDoc.createCell(Style_width_10, EdbDoc.TextAlign.Center).addText(cc.code),
                                    EdbDoc.createCell(Style_width_80).addText(cat.getItemDisplayValue(item))
                            )
            );
            item = cat.getItemByName("中期計画");
            table.add(
                    EdbDoc.createTableRow()
                            .add(
                                    EdbDoc.createCell(EdbDoc.CellType.Header, Style_width_10).addText(item.getTitle()),
                                    EdbDoc.createCell(Style_width_10, EdbDoc.TextAlign.Center).addText(cat.getPCodeName()),
                                    EdbDoc.createCell(Style_width_80).addText(cat.getItemDisplayValue(item, year))
                            )
            );
            div.add(table);
            // Check changes
            table = EdbDoc.createTable(Attr_width_100);
            table.add(EdbDoc.createTableHead().add(
                    EdbDoc.createTableRow().add(
                            EdbDoc.createCell(EdbDoc.CellType.Header, Style_width_10).addText("計画コード"),
                            EdbDoc.createCell(EdbDoc.CellType.Header, jp.ac.ixteria.edb.doc.HTML.Style.v_width("20%")).addText("年度計画"),
                            EdbDoc.createCell(EdbDoc.CellType.Header, jp.ac.ixteria.edb.doc.HTML.Style.v_width("35%")).addText("年度当初の取組内容"),
                            EdbDoc.createCell(EdbDoc.CellType.Header, jp.ac.ixteria.edb.doc.HTML.Style.v_width("35%")).addText("現在の取組内容")
                    )
            ));
            EdbDoc.Container tbody = EdbDoc.createTableBody();
            // Timestamps are compared as strings, so this only orders correctly when history keys
            // use this "YYYY-04-01T..." shape. For example, "2020-04-01T" sorts before
            // "2020-04-01T09:00" because it is a prefix of it.
            String year0401 = storage.getKeyOfYear(year) + "-04-01T";
            List<String> histories = cat.retrieveContentHistory();
            // The history list must be non-empty, or get(0) throws.
            String ts = histories.get(0);
            for (String h: histories) {
                if (year0401.compareTo(ts) <= 0) {
                    ts = h;
                }
            }
            C cat0 = Category.getPast(cat, ts);
            tbody.add(createChangeYearPlans(cat0, cat, year));
            // Each division gets its own row, compared against its own history rather than the
            // parent's.
            if (withDivision) {
                for (C d: Category.getDivisions(cat)) {
                    histories = d.retrieveContentHistory();
                    ts = histories.get(0);
                    for (String h: histories) {
                        if (year0401.compareTo(ts) <= 0) {
                            ts = h;
                        }
                    }
                    C d0 = Category.getPast(d, ts);
                    tbody.add(createChangeYearPlans(d0, d, year));
                }
            }
            table.add(tbody);
            div.add(table);
            div.add(
                    EdbDoc.createParagraph("背景色=赤は変化していることを示す．(プログラム抽出なので，1文字でも異なれば変化とみなされる)",
                            EdbDoc.TextSize.p80));
            container.add(div);
            container.add(createFooter());
            // The whole page is built in memory first and written to doc in one step at the end.
            container.print(doc);
            return true;
        }

        private boolean printChange_check_change(MValue mv1, MValue mv2) {
            String s1 = getText(mv1);
            String s2 = getText(mv2);
            boolean tov = edb.getTextOperationVerbose();
            // Verbose text output is turned off only for the two conversions. The previous setting
            // is put back before returning.
            edb.setTextOperationVerbose(false);
            // Both sides are normalised the same way before comparing. The U+3000 removal is
            // separate because "\\s" without UNICODE_CHARACTER_CLASS matches only ASCII
            // whitespace. Edits that only add or remove spacing therefore never count as changes.
            s1 = MTextPane.textConversion(edb, s1).replaceAll("\u3000", "").replaceAll("\\s", "");
            s2 = MTextPane.textConversion(edb, s2).replaceAll("\u3000", "").replaceAll("\\s", "");
            edb.setTextOperationVerbose(tov);
            return !s1.equals(s2);
        }

        private EdbDoc.Container createChangeYearPlans(C cat0, C cat, int year) {
            editor.getStorage();
            cat.retrieveContent();
            YSet yset = cat.getYSet(year);
            YSet yset0 = cat0.getYSet(year);
            // A void year greys both text cells. Only the current cell can turn red, never the
            // baseline cell.
            String bgc = cat.yearIsVoid(year) ? "#c0c0c0" : "white";
            EdbDoc.Container tr = EdbDoc.createTableRow();
            tr.add(EdbDoc.createCell(EdbDoc.CellType.Header).addText(cat.getCodeName()));
            // Plan rows show the year plan with its own change check. Division rows put the
            // division name in parentheses in that column instead.
            if (cat.isPlan()) {
                MItem it = yset.getItemByName("年度計画");
                boolean change = printChange_check_change(yset0.getItemDisplayValue(it), yset.getItemDisplayValue(it));
                tr.add(EdbDoc.createCell(EdbDoc.TextAlign.Top).bgc(change ? "#ffe0e0" : bgc).addText(yset.getItemDisplayValue(it)));
            } else {
                tr.add(EdbDoc.createCell(EdbDoc.TextAlign.Right, EdbDoc.TextAlign.Top).addText("(").addText(cat.getDivisionName()).addText(")"));
            }
            MItem it = yset.getItemByName("取組内容");
            boolean change = printChange_check_change(yset0.getItemDisplayValue(it), yset.getItemDisplayValue(it));
            tr.add(EdbDoc.createCell(EdbDoc.TextAlign.Top).bgc(bgc).addText(yset0.getItemDisplayValue(it)));
            tr.add(EdbDoc.createCell(EdbDoc.TextAlign.Top).bgc(change ? "#ffe0e0" : bgc).addText(yset.getItemDisplayValue(it)));
            return tr;
        }

        @Override
        public boolean printPlanChange(C cat, int years) {
            editor.getStorage();
            cat.retrieveContent();
            MTMPCommon.CategoryClass cc = cat.getCategoryClass();
            // Only plan categories have this report. For any other category nothing is printed and
            // false is returned.
            if (!cat.isPlan()) {
                return false;
            }
            EdbDoc.Container container = createContainer(-1);
            container.add(createHeader("行動計画・年度計画の変化状況 (計画コード: " + cat.getCodeName() + ")", false, null));
            if (doLink) {
                container.add(
                        createLinktoDivision()
                                .add(
                                        createLinkToHierarchy(cat, "", 52, -1, false, makeHistory),
                                        createLinkToOtherMedia(128)
                                )
                );
            }
            EdbDoc.Container div = new EdbDoc.Container(EdbDoc.CT.Division, Attr_class_contents);
            EdbDoc.Container table = EdbDoc.createTable(Attr_width_100);
            table.add(
                    EdbDoc.createTableRow()
                            .add(
                                    EdbDoc.createCell(EdbDoc.CellType.Header, Style_width_10).addText("項目"),
                                    EdbDoc.createCell(Style_width_10, EdbDoc.TextAlign.Center).addText(cc.classCode),
                                    EdbDoc.createCell(Style_width_80).addText(cc.classTitle)
                            )
            );
            MItem item = cat.getItemByName("中期目標");
            table.add(
                    EdbDoc.createTableRow()
                            .add(
                                    EdbDoc.createCell(EdbDoc.CellType.Header, Style_width_10).addText(item.getTitle()),
                                    EdbDoc.createCell(Style_width_10, EdbDoc.TextAlign.Center).addText(cc.code),
                                    EdbDoc.createCell(Style_width_80).addText(cat.getItemDisplayValue(item))
                            )
            );
            item = cat.getItemByName("中期計画");
            table.add(
                    EdbDoc.createTableRow()
                            .add(
                                    EdbDoc.createCell(EdbDoc.CellType.Header, Style_width_10).addText(item.getTitle()),
                                    EdbDoc.createCell(Style_width_10, EdbDoc.TextAlign.Center).addText(cat.getPCodeName()),
                                    EdbDoc.createCell(Style_width_80).addText(cat.getItemDisplayValue(item))
                            )
            );
            div.add(table);
            // Check changes
            table = EdbDoc.createTable(Attr_width_100);
            table.add(EdbDoc.createTableHead().add(
                    EdbDoc.createTableRow().add(
                            EdbDoc.createCell(EdbDoc.CellType.Header, Style_width_10).addText("年度"),
                            EdbDoc.createCell(EdbDoc.CellType.Header, jp.ac.ixteria.edb.doc.HTML.Style.v_width("45%")).addText("当初の行動計画"),
                            EdbDoc.createCell(EdbDoc.CellType.Header, jp.ac.ixteria.edb.doc.HTML.Style.v_width("45%")).addText("年度計画の内容")
                    )
            ));
            EdbDoc.Container tbody = EdbDoc.createTableBody();
            List<String> histories = cat.retrieveContentHistory();
            // The baseline "当初" column comes from the last timestamp in the history list. An empty
            // history makes this index -1 and throws.
            C cat0 = Category.getPast(cat, histories.get(histories.size() - 1));
            tbody.add(createPlanChangeYearPlans(cat0, cat, years));
            div.add(table.add(tbody));
            div.add(
                    EdbDoc.createParagraph("背景色=赤は変化していることを示す．(プログラム抽出なので，1文字でも異なれば変化とみなされる)",
                            EdbDoc.TextSize.p80));
            container.add(div);
            container.add(createFooter());
            container.print(doc);
            return true;
        }

        private boolean printPlanChange_check_change(MValue mv1, MValue mv2) {
            String s1 = getText(mv1);
            String s2 = getText(mv2);
            boolean tov = edb.getTextOperationVerbose();
            edb.setTextOperationVerbose(false);
            // This uses the same normalisation as printChange_check_change, so both reports flag
            // the same edits as changes.
            s1 = MTextPane.textConversion(edb, s1).replaceAll("\u3000", "").replaceAll("\\s", "");
            s2 = MTextPane.textConversion(edb, s2).replaceAll("\u3000", "").replaceAll("\\s", "");
            edb.setTextOperationVerbose(tov);
            return !s1.equals(s2);
        }

        private EdbDoc.Content createPlanChangeYearPlans(C cat0, C cat, int years) {
            editor.getStorage();
            cat.retrieveContent();
            EdbDoc.Container list = new EdbDoc.Container();
            // Exactly six year slots, 0..5, are always listed, whatever the value of years.
            for (int y = 0; y < 6; ++y) {
                YSet yset = cat.getYSet(y);
                YSet yset0 = cat0.getYSet(y);
                // A void year turns both cells grey. A red change highlight takes precedence over
                // the grey on the current cell only.
                String bgc = cat.yearIsVoid(y) ? "#c0c0c0" : "white";
                EdbDoc.Container tr
                        = EdbDoc.createTableRow()
                                .add(EdbDoc.createCell(EdbDoc.CellType.Header).addText(cat.getNameOfJYear(y))
                                );
                MItem it = yset.getItemByName("年度計画");
                boolean change = printPlanChange_check_change(yset0.getItemDisplayValue(it), yset.getItemDisplayValue(it));
                tr.add(EdbDoc.createCell(EdbDoc.TextAlign.Top).bgc(bgc).addText(yset0.getItemDisplayValue(it)));
                // Years at or beyond years get an empty current-plan cell. The original plan is
                // still shown for them.
                if (y < years) {
                    tr.add(EdbDoc.createCell(EdbDoc.TextAlign.Top).bgc(change ? "#ffe0e0" : bgc).addText(yset.getItemDisplayValue(it)));
                } else {
                    tr.add(EdbDoc.createCell(EdbDoc.TextAlign.Top).bgc(bgc).addText(""));
                }
                list.add(tr);
            }
            return list;
        }

        @Override
        public boolean printMextYearReport(int adjYear) {
            return false;
        }

        private EdbDoc.Content createLastUpdateDate(ZonedDateTime zdt) {
            if (zdt != null) {
                // Elapsed time is counted in whole days, truncated toward zero, so anything under
                // 48 hours gives 0 or 1. A timestamp in the future gives a negative count.
                double days = zdt.until(getPresent(), ChronoUnit.DAYS);
                // The font shrinks 3% per day after the first week. At 7 days the size is 100; at
                // 10 days it is 100 - 3*3 = 91; at 24 days it is 100 - 17*3 = 49, which is raised
                // to 50 below. The size always stays within 50..100.
                int size = (int) (100.0 - (days - 7) * 3);
                if (size >= 100) {
                    size = 100;
                }
                if (size < 50) {
                    size = 50;
                }
                String date = getDateString(zdt.withZoneSameInstant(ZoneId.systemDefault()));
                // Older entries show only the date part, cut at the first space. Entries from the
                // last day or two, and future ones, show date and time on two lines in bold dark
                // red.
                if (days > 1) {
                    int n = date.indexOf(" ");
                    if (n > 0) {
                        date = date.substring(0, n);
                    }
                    return new EdbDoc.Text(date).add(new EdbDoc.TextSize(size + "%"));
                } else {
                    date = getDateString(zdt.withZoneSameInstant(ZoneId.systemDefault())).replaceAll(" ", "\n");
                    return new EdbDoc.Text(date).add(EdbDoc.TextWeight.Bold, new EdbDoc.TextSize(size + "%")).fgc("#800000");
                }
            } else {
                // A null time yields empty text, so the table cell is still produced.
                return new EdbDoc.Text("");
            }
        }

        public EdbDoc.Content createGradeCount(GradeCount gc, boolean withDivision, boolean printManager) {
            // With this false, column 0 is left out of both the header and the count rows. Both
            // loops start at 1, so the columns stay aligned.
            boolean printUndefined = false;
            EdbDoc.Container contents = new EdbDoc.Container();
            EdbDoc.Container table = EdbDoc.createTable(Attr_width_100, EdbDoc.TextWeight.Bold);
            EdbDoc.Container tag_td = EdbDoc.createCell(jp.ac.ixteria.edb.doc.HTML.Style.v_width("15%"), EdbDoc.TextAlign.Center, Style_padding_2px);
            EdbDoc.Container tag_span80 = EdbDoc.createBlock(EdbDoc.TextSize.p80);
            EdbDoc.Container tr
                    = EdbDoc.createTableRow()
                            .add(EdbDoc.createCell(EdbDoc.CellType.Header, Attr_width_20, Style_padding_2px).addText(withDivision ? "中期計画 / 部局等取組" : ""));
            ArrayList<EdbDoc.Content> l_grades = new ArrayList<>();
            if (printUndefined) {
                tr.add(tag_td.duplicate().bgc(GradeBGC[0]).addText("未定義\n").add(tag_span80.duplicate().addText("(責任者承認待ちを含む)")));
            }
            // The four grade header cells must stay in the same order as the count loops below,
            // which walk indexes 1..4.
            l_grades.add(tag_td.duplicate().bgc(GradeBGC[1]).addText("I …").add(tag_span80.duplicate().addText("年度計画を\n実施していない")));
            l_grades.add(tag_td.duplicate().bgc(GradeBGC[2]).addText("II …").add(tag_span80.duplicate().addText("年度計画を\n十分には実施していない")));
            l_grades.add(tag_td.duplicate().bgc(GradeBGC[3]).addText("III …").add(tag_span80.duplicate().addText("年度計画を\n十分に実施している")));
            l_grades.add(tag_td.duplicate().bgc(GradeBGC[4]).addText("IV …").add(tag_span80.duplicate().addText("年度計画を\n上回って実施している")));
            table.add(tr.add(l_grades));
            tr = EdbDoc.createTableRow()
                    .add(EdbDoc.createCell(EdbDoc.CellType.Header, Style_padding_2px).addText("中期計画の進捗状況 (" + gc.plans + "計画)"));
            for (int g = printUndefined ? 0 : 1; g < 5; ++g) {
                tr.add(tag_td.duplicate().bgc(GradeBGC[g]).addText("" + gc.plan[g]));
            }
            table.add(tr);
            // The division count row is added only when divisions are included, matching the
            // header label choice above.
            if (withDivision) {
                tr = EdbDoc.createTableRow()
                        .add(EdbDoc.createCell(EdbDoc.CellType.Header, Style_padding_2px).addText("部局等取組の進捗状況 (" + gc.divisions + "取組)"));
                for (int g = printUndefined ? 0 : 1; g < 5; ++g) {
                    tr.add(tag_td.duplicate().bgc(GradeBGC[g]).addText("" + gc.division[g]));
                }
                table.add(tr);
            }
            contents.add(table);
            return contents;

        }

    }

}
