package jp.ac.ixteria.db.mtmp2;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import jp.ac.ixteria.edb.EDB;
import jp.ac.ixteria.edb.EdbDoc;
import jp.ac.ixteria.edb.EdbDoc.CT;
import jp.ac.ixteria.edb.EdbDoc.CellType;
import jp.ac.ixteria.edb.EdbDoc.Container;
import jp.ac.ixteria.edb.EdbDoc.Content;
import jp.ac.ixteria.edb.EdbDoc.ListingType;
import jp.ac.ixteria.edb.EdbDoc.Text;
import jp.ac.ixteria.edb.EdbDoc.TextAlign;
import jp.ac.ixteria.edb.EdbDoc.TextSize;
import jp.ac.ixteria.edb.EdbDoc.TextWeight;
import jp.ac.ixteria.edb.doc.HTML.Attr;
import jp.ac.ixteria.edb.doc.HTML.Style;

public abstract class MMPrinter<C extends Category> {
    MTMPEditorInf<C> editor;
    EDB edb;
    EdbDoc doc;
    /**
     * Counts per grade, indexed 0 (undefined) to 4 (grade IV), for plans and for division efforts;
     * plans and divisions hold the totals shown in the row headings.
     */
    public static class GradeCount {
        public int plans;
        public int[] plan = new int[5];
        public int divisions;
        public int[] division = new int[5];
        public HashMap<String, GradeCount1> mgrs = new HashMap<>();
    }

    protected boolean doLink;
    protected boolean makeHistory;

    public static class HTML<C extends Category> extends MMPrinter<C> {

        private static final Attr Attr_class_contents = Attr.Class_contents;
        private static final Attr Attr_width_100 = Attr.Width_p100;
        private static final Attr Attr_width_20 = Attr.v_width("20%");
        private static final Style Style_width_10 = Style.v_width("10%");
        private static final Style Style_width_80 = Style.v_width("80%");
        private static final Style Style_padding_2px = new Style("padding", "2px");
        private static final Style Style_border_none = Style.Border_none;

        @Override
        public boolean printPlanChange(C cat, int years) {
            editor.getStorage();
            cat.retrieveContent();

            MTMPCommon.CategoryClass cc = cat.getCategoryClass();
            // Only plan categories have a year plan history; anything else returns false and
            // prints nothing.
            if (cat.isPlan() == false) {
                return false;
            }
            EdbDoc.Container container = createContainer(-1);
            container.add(
                createHeader("行動計画・年度計画の変化状況 (計画コード: " + cat.getCodeName() + ")", false, null)
            );

            if (doLink) {
                container.add(
                    createLinktoDivision().add(
                        createLinkToHierarchy(cat, "", 0x34, -1, false, makeHistory),
                        createLinkToOtherMedia(0x80)
                    )
                );
            }
            Container div = new Container(CT.Division, Attr_class_contents);
            {
                Container table = EdbDoc.createTable(Attr_width_100);
                table.add(
                    EdbDoc.createTableRow().add(
                        EdbDoc.createCell(CellType.Header, Style_width_10).addText("項目"),
                        EdbDoc.createCell(Style_width_10, TextAlign.Center).addText(cc.classCode),
                        EdbDoc.createCell(Style_width_80).addText(cc.classTitle)
                    )
                );
                MItem item = cat.getItemByName("中期目標");
                table.add(
                    EdbDoc.createTableRow().add(
                        EdbDoc.createCell(CellType.Header, Style_width_10).addText(item.getTitle()),
                        EdbDoc.createCell(Style_width_10, TextAlign.Center).addText(cc.code),
                        EdbDoc.createCell(Style_width_80).addText(cat.getItemDisplayValue(item))
                    )
                );
                item = cat.getItemByName("中期計画");
                table.add(
                    EdbDoc.createTableRow().add(
                        EdbDoc.createCell(CellType.Header, Style_width_10).addText(item.getTitle()),
                        EdbDoc.createCell(Style_width_10, TextAlign.Center).addText(cat.getPCodeName()),
                        EdbDoc.createCell(Style_width_80).addText(cat.getItemDisplayValue(item))
                    )
                );
                div.add(table);
            }
            {
                Container table = EdbDoc.createTable(Attr_width_100);
                table.add(
                    EdbDoc.createTableHead().add(
                        EdbDoc.createTableRow().add(
                            EdbDoc.createCell(CellType.Header, Style_width_10).addText("年度"),
                            EdbDoc.createCell(CellType.Header, Style.v_width("45%")).addText("当初の行動計画"),
                            EdbDoc.createCell(CellType.Header, Style.v_width("45%")).addText("年度計画の内容")
                        )
                    )
                );
                Container tbody = EdbDoc.createTableBody();
                List<String> histories = cat.retrieveContentHistory();
                // The last entry of the content history is taken as the baseline, the "original"
                // plan compared against; this assumes the history list is not empty.
                C cat0 = Category.getPast(cat, histories.get(histories.size() - 1));
                tbody.add(createPlanChangeYearPlans(cat0, cat, years));
                table.add(tbody);
                div.add(table
                );
            }
            div.add(
                EdbDoc.createParagraph("背景色=赤は変化していることを示す．(プログラム抽出なので，1文字でも異なれば変化とみなされる)", TextSize.p80)
            );
            container.add(div);
            container.add(createFooter());
            container.print(doc);
            return true;
        }
        private boolean printPlanChange_check_change(MValue mv1, MValue mv2) {
            String s1 = getText(mv1);
            String s2 = getText(mv2);
            // Verbose text operations are switched off only for the two conversions and the
            // previous setting is restored afterwards; an exception in textConversion would leave
            // it off.
            boolean tov = edb.getTextOperationVerbose();
            edb.setTextOperationVerbose(false);
            // Both sides pass the same conversion, then lose full-width spaces and all whitespace,
            // so a difference in spacing or line breaks alone never counts as a change.
            s1 = MTextPane.textConversion(edb, s1).replaceAll("　", "").replaceAll("\\s", "");
            s2 = MTextPane.textConversion(edb, s2).replaceAll("　", "").replaceAll("\\s", "");
            edb.setTextOperationVerbose(tov);
            // True means the two plan texts differ after normalisation.
            return s1.equals(s2) == false;
        }
        private Content createPlanChangeYearPlans(C cat0, C cat, int years) {
            editor.getStorage();
            cat.retrieveContent();
            Container list = new Container();
            // Six fiscal years are always listed; year indexes 0 to 5 must be valid for both the
            // current category and the baseline.
            for (int y = 0; y < 6; ++y) {
                YSet yset = cat.getYSet(y);
                YSet yset0 = cat0.getYSet(y);
                // Void years are greyed out in every cell of the row; the change highlight below
                // only overrides the colour of the current-plan cell.
                String bgc = cat.yearIsVoid(y) ? "#c0c0c0" : "white";

                Container tr = EdbDoc.createTableRow().add(
                    EdbDoc.createCell(CellType.Header).addText(cat.getNameOfJYear(y))
                );
                MItem it = yset.getItemByName("年度計画");
                // The change flag is computed for every year, but only years before the years
                // argument display it.
                boolean change = printPlanChange_check_change(yset0.getItemDisplayValue(it), yset.getItemDisplayValue(it));
                tr.add(
                    EdbDoc.createCell(TextAlign.Top).bgc(bgc).addText(yset0.getItemDisplayValue(it))
                );
                // Years at or after the years argument get an empty current-plan cell, so years
                // not yet reached show only the original plan.
                tr.add(
                    y < years
                    ? EdbDoc.createCell(TextAlign.Top).bgc(change ? "#ffe0e0" : bgc).addText(yset.getItemDisplayValue(it))
                    : EdbDoc.createCell(TextAlign.Top).bgc(bgc).addText("")
                );
                list.add(tr);
            }
            return list;
        }
        @Override
        public boolean printMextYearReport(int y) {
            // This printer produces no yearly report and always returns false.
            return false;
        }

        private EdbDoc.Content createLastUpdateDate(ZonedDateTime zdt) {
            if (zdt != null) {
                // Fractional days are truncated by ChronoUnit, so d is a whole number of days
                // between the update and the present, negative if the timestamp is later than the
                // present.
                double d = zdt.until(getPresent(), ChronoUnit.DAYS);
                // Font size shrinks 3 points per day after the first week: 7 days or less gives
                // 100% or more, 10 days gives 91%, and 24 days or more reaches the 50% floor set
                // below.
                int size = (int)(100 - (d - 7) * 3);
                if (size >= 100) {
                    size = 100;
                }
                if (size < 50) {
                    size = 50;
                }
                String date = getDateString(zdt.withZoneSameInstant(ZoneId.systemDefault()));
                // Updates older than one day show only the date part before the first space;
                // recent ones keep the full string, with the space turned into a line break, in
                // bold dark red.
                if (d > 1) {
                    int n = date.indexOf(" ");
                    if (n > 0) {
                        date = date.substring(0, n);
                    }
                    return new Text(date)
                        .add(new TextSize(size + "%"))
                    ;
                } else {
                    date = getDateString(zdt.withZoneSameInstant(ZoneId.systemDefault())).replaceAll(" ", "\n");
                    return new Text(date).add(TextWeight.Bold, new TextSize(size + "%")).fgc("#800000");
                }
            } else {
                // A missing timestamp yields an empty text so the caller can still place a cell.
                return new Text("");
            }
        }

        static final String GradeBGC[] = {"#f0f0f0", "#ffe0e0", "#ffffc0", "#e0ffe0", "#c0ffff"};

        public Content createGradeCount(GradeCount gc, boolean withDivision, boolean printManager) {
            // With this false, the undefined column is never added and the count loops below start
            // at grade 1, keeping header and count columns aligned.
            boolean printUndefined = false;

            Container contents = new Container();

            Container table = EdbDoc.createTable(Attr_width_100, TextWeight.Bold);
            Container tag_td = EdbDoc.createCell(Style.v_width("15%"), TextAlign.Center, Style_padding_2px);
            Container tag_span80 = EdbDoc.createBlock(TextSize.p80);

            Container tr = EdbDoc.createTableRow().add(
                EdbDoc.createCell(CellType.Header, Attr_width_20, Style_padding_2px).addText(withDivision ? "中期計画 / 部局等取組" : "")
            );
            {
                ArrayList<Content> l_grades = new ArrayList<>();
                if (printUndefined) {
                    // The undefined header goes straight into the row ahead of the grade list, so
                    // it stays the first column when the list is appended.
                    tr.add(
                        tag_td.duplicate().bgc(GradeBGC[0]).addText("未定義\n").add(tag_span80.duplicate().addText("(責任者承認待ちを含む)"))
                    );
                }
                l_grades.add(
                    tag_td.duplicate().bgc(GradeBGC[1]).addText("I …").add(tag_span80.duplicate().addText("年度計画を\n実施していない"))
                );
                l_grades.add(
                    tag_td.duplicate().bgc(GradeBGC[2]).addText("II …").add(tag_span80.duplicate().addText("年度計画を\n十分には実施していない"))
                );
                l_grades.add(
                    tag_td.duplicate().bgc(GradeBGC[3]).addText("III …").add(tag_span80.duplicate().addText("年度計画を\n十分に実施している"))
                );
                l_grades.add(
                    tag_td.duplicate().bgc(GradeBGC[4]).addText("IV …").add(tag_span80.duplicate().addText("年度計画を\n上回って実施している"))
                );
                table.add(tr.add(l_grades));
            }
            {
                tr = EdbDoc.createTableRow().add(
                    EdbDoc.createCell(CellType.Header, Style_padding_2px).addText("中期計画の進捗状況 (" + gc.plans + "計画)")
                );
                for (int g = printUndefined ? 0 : 1; g < 5; ++g) {
                    tr.add(tag_td.duplicate().bgc(GradeBGC[g]).addText("" + gc.plan[g]));
                }
                table.add(tr);
            }
            if (withDivision) {
                tr = EdbDoc.createTableRow().add(
                    EdbDoc.createCell(CellType.Header, Style_padding_2px).addText("部局等取組の進捗状況 (" + gc.divisions + "取組)")
                );
                for (int g = printUndefined ? 0 : 1; g < 5; ++g) {
                    tr.add(tag_td.duplicate().bgc(GradeBGC[g]).addText("" + gc.division[g]));
                }
                table.add(tr);
            }
            contents.add(table);

            return contents;
        }
        @Override
        public boolean printYSummaryPrefix(int y, Config config) {
            MTMPStorage<C> sto = editor.getStorage();
            Container container = createContainer(-1);
            container.add(
                createHeader("年度計画【" + sto.getNameOfJYear(y) + "】進捗状況サマリ", false, null)
            );

            {
                if (doLink) {
                    container.add(
                        createLinktoDivision().add(
                            createLinkToHierarchy(null, sto.getNameOfJYear(y), 0x00, y, config.withDivision, makeHistory),
                            new Text(" ("),
                            createLinktoMTMP(sto.getDataDir() + "/for-directors/progress" + (!config.withDivision ? "-with-division" : "") + sto.getKeyOfYear(y) + ".html", (config.withDivision ? "−" : "＋") + "部局等取組", true),
                            new Text(")"),
                            createLinkToOtherMedia(0x80)
                        )
                    );
                }

                if (config.isSelectedItem("進捗状況") || config.isSelectedItem("役員判定")) {
                    container.add(
                        EdbDoc.createHeading(2, "全体の進捗状況")
                    );
                    Container div = new Container(CT.Division, Attr_class_contents);
                    GradeCount gc = new GradeCount();
                    for (C cat : editor.getMaster().getTopCategories()) {
                        getGradeCount(gc, cat, y, config.withDivision);
                    }
                    div.add(
                        createGradeCount(gc, config.withDivision, true)
                    );
                    container.add(div);
                }

                container.add(
                    EdbDoc.createHeading(2, "目次")
                );
                {
                    GradeCount[] gcs = null;
                    if (config.isSelectedItem("進捗状況") || config.isSelectedItem("役員判定")) {
                        // Five slots match the five graph field names below; more than five top
                        // categories would overflow this array.
                        gcs = new GradeCount[5];
                    }
                    Container con = EdbDoc.createListing(ListingType.Definition);
                    int ngc = 0;
                    for (C cat : editor.getMaster().getTopCategories()) {
                        MItem item = cat.getItemByName("中期目標");
                        con.add(
                            EdbDoc.createDefinitionTerm(TextWeight.Bold)
                                .add(
                                     new Text(getText(cat.getItemDisplayValue(item))).linkTo("#" + cat.getItemDisplayValue(item).getNumberOfNumberedText())));
                        if (config.isSelectedItem("進捗状況") || config.isSelectedItem("役員判定")) {
                            GradeCount gc = new GradeCount();
                            // gcs is non-null exactly when the same selection test holds, so every
                            // counted category also fills a graph slot in order.
                            if (gcs != null) {
                                gcs[ngc++] = gc;
                            }
                            getGradeCount(gc, cat, y, config.withDivision);
                            con.add(
                                EdbDoc.createDefinitionDescription().add(createGradeCount(gc, config.withDivision, false))
                            );
                        }
                    }
                    // graph of the grade counts of the top categories, placed beside the listing
                    if (gcs != null) {
                        String year = sto.getKeyOfYear(y);
                        String graphname = "grade-count" + (config.withDivision ? "-with-division" : "") + year;
                        String[] gc_fields = new String[]{"I.教育研究等", "II.業務運営", "III.財務内容", "IV.点検・評価", "V.その他"};
                        String graphtitle = "";
                        if (config.withDivision == false) {
                            graphtitle = "中期計画の進捗状況(" + sto.getNameOfJYear(y) + ")";
                        } else {
                            graphtitle = "部局等取組の進捗状況(" + sto.getNameOfJYear(y) + ")";
                        }
                        sto.makeGradeCountGraph("for-directors/" + graphname, graphtitle, gc_fields, gcs, config.withDivision);
                        // When a graph is made, the listing is wrapped in a borderless table cell,
                        // with the images in a second cell beside it.
                        con = EdbDoc.createCell(Style_border_none).add(con);
                        Container obj = EdbDoc.createCell(Style_border_none);
                        if (config.withDivision) {
                            // The division view also shows the plan-only graph above its own; that
                            // image is the file written under the same year key when the view is
                            // without division efforts.
                            obj.add(createImageLink("../for-directors/grade-count" + year + ".png", "384", "6cm")).add(Text.NewLine);
                        }
                        obj.add(createImageLink("../for-directors/" + graphname + ".png", "384", "6cm"));
                        con = EdbDoc.createTable(Attr_width_100, TextSize.p100, Style_border_none).add(EdbDoc.createTableRow().add(con, obj));
                    }
                    container.add(con.enclosedBy(CT.Division, Attr_class_contents));
                }
            }
            container.add(createFooter());
            container.print(doc);
            newPage();
            // The summary prefix always reports false, even after printing.
            return false;
        }

    }
}
