package jp.ac.ixteria.db.mtmp2;
import java.util.List;
import jp.ac.ixteria.edb.EDB;
import jp.ac.ixteria.edb.EdbDoc;
import jp.ac.ixteria.edb.EdbDoc.*;
import jp.ac.ixteria.edb.doc.HTML.Attr;
import jp.ac.ixteria.edb.doc.HTML.Style;
import static jp.ac.ixteria.edb.EdbDoc.*;

public abstract class MMPrinter<C extends Category> {
    MTMPEditorInf<C> editor;
    EDB edb;
    EdbDoc doc;
    static String title_YearlyStatus = " 【年度毎の状況】";
    protected boolean doLink;
    protected boolean makeHistory;

    public static class HTML<C extends Category> extends MMPrinter<C> {

        private static final Attr Attr_class_contents = Attr.Class_contents;
        private static final Attr Attr_width_100 = Attr.Width_p100;
        private static final Style Style_width_10 = Style.v_width("10%"), Style_width_80 = Style.v_width("80%");

        private EdbDoc.Content createOutputYearPlans(C cat, int years, int achievements, boolean collaboration, C prev) {
            MTMPStorage<C> storage = editor.getStorage();
            cat.retrieveContent();
            int catmode = cat.getMode();
            Container list = new Container();
            Container table, tr;
            table = createTable(Attr_width_100, EdbDoc.TextSize.p90);
            tr = createTableRow();
            tr.add(createCell(CellType.Header, Attr.v_width("10%")).addText(""));
            for (int y = 0; y < years; ++y) {
                YSet yset = cat.getYSet(y);
                String bgc = getGradeBGC(cat, yset);
                if (cat.yearIsVoid(y)) {
                    bgc = "#c0c0c0";
                }
                Content con = new Text(cat.getNameOfADJYear(y));
                if (!cat.yearIsVoid(y) && doLink) {
                    // The link target gets the "-with-division" suffix only when collaboration is
                    // on and the category is a plan, or an index measure with divisions.
                    con = con.linkTo("../" + cat.getCodeName() + "/report" + (!cat.isPlan() && (!cat.isIndexMeasure() || !cat.hasDivisions()) || !collaboration ? "" : "-with-division") + cat.getKeyOfYear(y) + ".html");
                }
                // Each year column gets 90/years percent, using integer division. For example, 7
                // years gives 12% each (84% in all), so the columns may not fill the remaining
                // 90%.
                Container th = createCell(CellType.Header, Style.v_width((90 / years) + "%")).bgc(bgc).add(con);
                if (yset.isDraft()) {
                    th.add(Text.Space).add(new Text("(案)").fgc("red"));
                }
                tr.add(th);
            }
            table.add(tr);
            {
                // Row titles come from year 0 only, so all years are assumed to share year 0's
                // item list; items enabled in other years but not in year 0 get no row.
                YSet yset = cat.getYSet(0);
                for (MItem it : yset.getItems()) {
                    if (it.isEnabled(catmode)) {
                        tr = createTableRow().add(createCell(CellType.Header, Attr.v_width("10%"), new Style("white-space", "normal")).addText(it.getTitle()));
                        for (int y = 0; y < years; ++y) {
                            String bgc = cat.yearIsVoid(y) ? "#c0c0c0" : "white";
                            YSet set = cat.getYSet(y);
                            // A null YSet gives a blank cell. prev supplies the matching year of
                            // another category for comparison, or null when there is none.
                            Container td = createCell(TextAlign.Top).bgc(bgc).add(set == null ? Text.Blank : createReportBodyContent(it, set, prev != null ? prev.getYSet(y) : null));
                            tr.add(td);
                        }
                        table.add(tr);
                    }
                }
            }
            {
                // getItemByName must find this item; a null result would throw at getTitle.
                MItem item = cat.getItemByName("情報管理活用システム");
                table.add(
                        createTableRow().add(
                                createCell(CellType.Header, Style_width_10).addText(item.getTitle()),
                                createType73ArchiveInfo(cat, -1).add(new ColSpan(years), TextAlign.Left)
                        )
                );
            }
            list.add(
                    createHeading(4, title_YearlyStatus),
                    table
            );
            // The achievement table is built only when at least one achievement period is
            // requested and the category has achievements.
            if (achievements > 0 && cat.hasAchievement()) {
                table = createTable(Attr_width_100, EdbDoc.TextSize.p90);
                tr = createTableRow().add(createCell(CellType.Header, Style_width_10).addText(""));
                for (int a = 0; a < achievements; ++a) {
                    ASet aset = cat.getASet(a);
                    String bgc = getLevelBGC(cat, aset);
                    if (cat.achievementIsVoid(a)) {
                        bgc = "#c0c0c0";
                    }
                    Content con = new Text(cat.getNameOfADJAchievement(a));
                    // Same integer split as the year columns, over the achievement count.
                    Container th = createCell(CellType.Header, Style.v_width((90 / achievements) + "%")).bgc(bgc).add(con);
                    if (aset.isDraft()) {
                        th.add(Text.Space).add(new Text("(案)").fgc("red"));
                    }
                    tr.add(th);
                }
                table.add(tr);
                {
                    // As with years, achievement row titles come from the first ASet.
                    ASet aset = cat.getASet(0);
                    for (MItem it : aset.getItems()) {
                        if (it.isEnabled(catmode)) {
                            tr = createTableRow().add(createCell(CellType.Header, Style_width_10, new Style("white-space", "normal")).addText(it.getTitle()));
                            for (int a = 0; a < achievements; ++a) {
                                String bgc = cat.achievementIsVoid(a) ? "#c0c0c0" : "white";
                                ASet set = cat.getASet(a);
                                Container td = createCell(TextAlign.Top).bgc(bgc).add(set == null ? Text.Blank : createReportBodyContent(it, set, prev != null ? prev.getASet(a) : null));
                                tr.add(td);
                            }
                            table.add(tr);
                        }
                    }
                }
                list.add(
                        createHeading(4, "【" + storage.getTermTitleOfMTMP() + "全体に係る（現時点の）状況】"),
                        table
                );
            }
            return list;
        }

        @Override public boolean printChange(C cat, int year, boolean collaboration) {
            MTMPStorage<C> storage = editor.getStorage();
            cat.retrieveContent();
            MTMPCommon.CategoryClass cc = cat.getCategoryClass();
            Container container = createContainer(-1);
            // Divisions add their division name to the heading so that it can be told apart from
            // the parent plan.
            if (cat.isDivision()) {
                container.add(createHeader("取組内容等の変化状況【" + storage.getNameOfADJYear(year) + "】" + "(計画コード: " + cat.getCodeName() + "; " + cat.getDivisionName() + ")", false, null));
            } else {
                container.add(createHeader("取組内容等の変化状況【" + storage.getNameOfADJYear(year) + "】" + "(計画コード: " + cat.getCodeName() + ")", false, null));
            }
            if (doLink) {
                // The number 52 is passed through as given.
                container.add(createLinktoDivision().add(createLinkToHierarchy(cat, "", 52, year, collaboration, makeHistory)));
            }
            Container div = new Container(CT.Division, Attr_class_contents);
            Container table;
            table = createTable(Attr_width_100);
            table.add(
                    createTableRow().add(
                            createCell(CellType.Header, Style_width_10).addText("項目"),
                            createCell(Style_width_10, TextAlign.Center).addText(cc.classCode),
                            createCell(Style_width_80).addText(cc.classTitle)
                    )
            );
            {
                MItem item = cat.getItemByName("中期目標");
                table.add(
                        createTableRow().add(
                                createCell(CellType.Header, Style_width_10).addText(item.getTitle()),
                                createCell(Style_width_10, TextAlign.Center).addText(cc.code),
                                createCell(Style_width_80).addText(cat.getItemDisplayValue(item))
                        )
                );
            }
            {
                MItem item = cat.getItemByName("中期計画");
                table.add(
                        createTableRow().add(
                                createCell(CellType.Header, Style_width_10).addText(item.getTitle()),
                                createCell(Style_width_10, TextAlign.Center).addText(cat.getPCodeName()),
                                createCell(Style_width_80).addText(cat.getItemDisplayValue(item, year))
                        )
                );
            }
            div.add(table);
            table = createTable(Attr_width_100);
            table.add(
                    createTableHead().add(
                            createTableRow().add(
                                    createCell(CellType.Header, Style_width_10).addText("計画コード"),
                                    createCell(CellType.Header, Style.v_width("20%")).addText("年度計画"),
                                    createCell(CellType.Header, Style.v_width("35%")).addText("年度当初の取組内容"),
                                    createCell(CellType.Header, Style.v_width("35%")).addText("現在の取組内容")
                            )
                    )
            );
            Container tbody = createTableBody();
            // Prefix of an ISO-like timestamp. For a year key "2020" it gives "2020-04-01T", which
            // compares as a string against snapshot stamps, so the stamps must share this format.
            String year0401 = storage.getKeyOfYear(year) + "-04-01T";
            {
                List<String> hists = cat.retrieveContentHistory();
                // Throws on an empty history; every category shown here must have at least one
                // recorded content snapshot.
                String ts = hists.get(0);
                // The loop tests ts, not h, so ts becomes the first entry after the one that first
                // fails the test; once ts is before year0401, it stops changing. For entries in
                // ascending order, this picks the first snapshot stamped before April 1 of the
                // year, or the last entry when none is.
                for (String h : hists) {
                    if (year0401.compareTo(ts) <= 0) {
                        ts = h;
                    }
                }
                C cat0 = Category.getPast(cat, ts);
                tbody.add(createChangeYearPlans(cat0, cat, year));
            }
            // With collaboration, each division gets its own row, compared against its own
            // history.
            if (collaboration) {
                for (C d : Category.getDivisions(cat)) {
                    List<String> hists = d.retrieveContentHistory();
                    String ts = hists.get(0);
                    for (String h : hists) {
                        // Same selection rule as for the plan itself, applied to each division's
                        // own history.
                        if (year0401.compareTo(ts) <= 0) {
                            ts = h;
                        }
                    }
                    C dc0 = Category.getPast(d, ts);
                    tbody.add(createChangeYearPlans(dc0, d, year));
                }
            }
            table.add(tbody);
            div.add(table);
            div.add(createParagraph("背景色=赤は変化していることを示す．(プログラム抽出なので，1文字でも異なれば変化とみなされる)", TextSize.p80));

            container.add(div);
            container.add(createFooter());
            container.print(doc);
            return true;
        }

        // Compares the converted texts of both values, ignoring all whitespace.
        private boolean printChange_check_change(MValue mv1, MValue mv2) {
            String s1 = getText(mv1);
            String s2 = getText(mv2);
            // Conversion runs with verbose text operations switched off, and the previous setting
            // is restored afterwards. An exception in textConversion would leave it switched off.
            boolean tov = edb.getTextOperationVerbose();
            edb.setTextOperationVerbose(false);
            // The ideographic space is removed first because "\\s" only matches ASCII whitespace;
            // without it, a change in full-width spacing alone would count as a change.
            s1 = MTextPane.textConversion(edb, s1).replaceAll("　", "").replaceAll("\\s", "");
            s2 = MTextPane.textConversion(edb, s2).replaceAll("　", "").replaceAll("\\s", "");
            edb.setTextOperationVerbose(tov);
            return !s1.equals(s2);
        }

        private Container createChangeYearPlans(C cat0, C cat, int year) {
            editor.getStorage();
            cat.retrieveContent();
            // Both lookups use the same year index, so the past snapshot must have a YSet for that
            // year, or the getItemDisplayValue calls fail.
            YSet yset = cat.getYSet(year), yset0 = cat0.getYSet(year);
            String bgc = cat.yearIsVoid(year) ? "#c0c0c0" : "white";
            Container tr = createTableRow();
            {
                tr.add(createCell(CellType.Header).addText(cat.getCodeName()));
                if (cat.isPlan()) {
                    MItem it = yset.getItemByName("年度計画");
                    // The 年度計画 cell is marked red only when the text differs from the snapshot at
                    // the start of the year.
                    boolean change = printChange_check_change(yset0.getItemDisplayValue(it), yset.getItemDisplayValue(it));
                    tr.add(createCell(TextAlign.Top).bgc(change ? "#ffe0e0" : bgc).addText(yset.getItemDisplayValue(it)));
                } else {
                    tr.add(
                            createCell(TextAlign.Right, TextAlign.Top)
                                    .addText("(").addText(cat.getDivisionName()).addText(")")
                    );
                }
            }
            {
                MItem it = yset.getItemByName("取組内容");
                boolean change = printChange_check_change(yset0.getItemDisplayValue(it), yset.getItemDisplayValue(it));
                // The left cell always shows the start-of-year text in the normal colour. Only the
                // current text on the right is marked when it differs.
                tr.add(createCell(TextAlign.Top).bgc(bgc).addText(yset0.getItemDisplayValue(it)));
                tr.add(createCell(TextAlign.Top).bgc(change ? "#ffe0e0" : bgc).addText(yset.getItemDisplayValue(it)));
            }
            return tr;
        }

    }
}
