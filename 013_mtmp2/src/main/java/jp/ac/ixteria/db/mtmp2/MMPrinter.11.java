package jp.ac.ixteria.db.mtmp2;

import java.util.ArrayList;
import java.util.List;
import jp.ac.ixteria.db.utlf.content.UReference;
import jp.ac.ixteria.db.utlf.content.UString;
import jp.ac.ixteria.edb.EDB;
import jp.ac.ixteria.edb.EdbDoc;
import jp.ac.ixteria.edb.EdbDoc.Attribute;
import jp.ac.ixteria.edb.EdbDoc.Container;
import jp.ac.ixteria.edb.EdbDoc.Content;
import jp.ac.ixteria.edb.EdbDoc.RowSpan;
import jp.ac.ixteria.edb.EdbDoc.Text;
import jp.ac.ixteria.edb.EdbDoc.TextAlign;
import jp.ac.ixteria.edb.EdbDoc.TextSize;
import jp.ac.ixteria.edb.EdbDoc.TextWeight;

public abstract class MMPrinter<C extends Category> {
    EDB edb;
    EdbDoc doc;
    int mtmpVersion;

    public static boolean grapher_enable = false;

    protected boolean doLink;

    public static class HTML<C extends Category> extends MMPrinter<C> {
        static final String[] GradeBGC = {"#f0f0f0", "#ffe0e0", "#ffffc0", "#e0ffe0", "#c0ffff"};

        /**
         * Builds the table rows for one category and year, then recurses into its children,
         * divisions, special mentions and common views. The incoming row is an open row that this
         * call may extend with more cells. A category that contributes a leading cell stores it in
         * td_rowspan, and that cell is later spanned over all rows produced by the descendants.
         * Returns an empty list when the category is not printed or has no YSet for the year; the
         * caller's open row is then left pending.
         */
        private ArrayList<Content> createYSummary(C cat, int y, Container row, Maintainer maintainers, Config config) {
            ArrayList<Content> list = new ArrayList<>();
            Container td_rowspan = null;
            if (!config.toBePrinted(cat)) return list;
            cat.retrieveContent();

            cat.getCategoryClass();
            // The span for full-width header cells is two fixed columns plus one per selected
            // item, so three selected items give a span of 5.
            int fullcolsize = 2 + config.s_items.size();

            YSet yset = cat.getYSet(y);
            if (yset == null) return list;

            // Nothing is emitted for the category itself when the year is void or it is the root.
            // Its descendants are still walked below.
            if (!cat.yearIsVoid(y) && cat.parent != null) {
                if (cat.isCommonView()) {
                    MValue mv = cat.getItemDisplayValue(cat.getItemByName("共通観点"));

                    // A pending row is flushed first so the full-width common-view row is not
                    // merged into it.
                    if (row != null) list.add(row);
                    list.add(EdbDoc.createTableRow().add(EdbDoc.createCell(1, fullcolsize, TextWeight.Bold).fgc("purple").addText("《共通観点等》").addText(mv)));
                    row = null;
                } else if (cat.isIndex()) {
                    MValue mv = cat.getItemDisplayValue(cat.getItemByName("指標"));

                    if (row == null) row = EdbDoc.createTableRow();
                    row.add(td_rowspan = EdbDoc.createCell(TextAlign.Top).fgc("purple").bgc("white").addText("《指標》").addText(mv));
                } else if (!cat.isYearly()) {
                    MValue mv = cat.getItemDisplayValue(cat.getItemByName("中期目標"));

                    // A numbered goal becomes its own full-width row. Any other goal becomes a
                    // leading cell, and the rows of its descendants continue beside it.
                    if (mv.isNumbered()) {
                        if (row != null) list.add(row);
                        row = EdbDoc.createTableRow().add(EdbDoc.createCell(1, fullcolsize).addText(mv));
                        list.add(row);
                        row = null;
                    } else {
                        if (row == null) row = EdbDoc.createTableRow();
                        row.add(td_rowspan = EdbDoc.createCell(TextAlign.Top).bgc("white").addText(mv));
                    }
                } else {
                    if (row == null) row = EdbDoc.createTableRow();
                    int grade = 0;
                    if (config.isSelectedItem("進捗状況") || config.isSelectedItem("役員判定")) {
                        grade = getGrade(cat, yset);
                    }
                    // The grade indexes GradeBGC, so it must stay within 0..4. It stays 0 (grey)
                    // unless a progress or board-judgement column is selected.
                    row.bgc(GradeBGC[grade]);
                    if (cat.isPlan()) {
                        row.add(EdbDoc.createCell(TextAlign.Top)
                                .add(createLinktoMTMP(cat.getDataDir() + "/" + cat.getCodeName() + "/state" + (config.withDivision ? "-with-division" : "") + ".html",
                                        cat.getItemDisplayValue(cat.getItemByName("中期計画"), y), doLink)));
                    } else {
                        // When the yearly-plan column is shown, the division name is printed there
                        // instead, so this leading cell is left empty.
                        if (config.isSelectedItem("年度計画")) {
                            row.add(EdbDoc.createCell(TextAlign.Top, TextAlign.Right).bgc("white").addText(""));
                        } else {
                            Container td = EdbDoc.createCell(TextAlign.Top, TextAlign.Right).bgc("white");
                            if (cat.isSpecialMention()) {
                                td.fgc("maroon");
                            } else if (cat.isIndexMeasure()) {
                                td.fgc("purple");
                            }
                            row.add(td.addText("(" + cat.getDivisionName() + ")"));
                        }
                    }
                    if (config.isSelectedItem("計画コード")) {
                        row.add(EdbDoc.createCell(jp.ac.ixteria.edb.doc.HTML.Attr.v_id(cat.getCodeName()), TextAlign.Center, Attribute.NoWrap)
                                .add(createLinktoMTMP(cat.getDataDir() + "/" + cat.getCodeName() + "/state.html", cat.getCodeName(), doLink)));
                    }
                    if (config.isSelectedItem("年度計画")) {
                        Content con = null;
                        if (cat.isPlan()) {
                            con = new Text(yset.getItemDisplayValue(yset.getItemByName("年度計画")));
                            if (doLink) {
                                con = con.linkTo("../" + cat.getCodeName() + "/report" + (config.withDivision ? "-with-division" : "") + cat.getKeyOfYear(y) + ".html");
                            }
                            con = EdbDoc.createCell(TextAlign.Top).add(con);
                        } else {
                            con = new Text(cat.getDivisionName());
                            if (doLink) {
                                // The "-with-division" report exists only for index measures that
                                // have divisions, so other non-plan categories always link to the
                                // plain report.
                                con = con.linkTo("../" + cat.getCodeName() + "/report" + ((cat.isIndexMeasure() && cat.hasDivisions() && config.withDivision) ? "-with-division" : "") + cat.getKeyOfYear(y) + ".html");
                            }
                            con = new Container(new Text("("), con, new Text(")"));
                            if (cat.isSpecialMention()) {
                                con = con.fgc("maroon");
                            } else if (cat.isIndexMeasure()) {
                                con = con.fgc("purple");
                            }
                            con = EdbDoc.createCell(TextAlign.Top, TextAlign.Right).add(con);
                        }
                        row.add(con);
                    }
                    for (MItem mi : yset.getItems()) {
                        String n = mi.getName();
                        if ("年度計画".equals(n)) continue;
                        if (!config.isSelectedItem(n)) continue;
                        int width = mi.getWidth();
                        Container con = EdbDoc.createCell();
                        // Narrow items are centred and kept on one line, except the author item,
                        // which may wrap. Items below 40 are only centred, and wider ones are
                        // top-aligned.
                        if ((width < 20) && !"作成者".equals(n)) {
                            con.add(TextAlign.Center).add(Attribute.NoWrap);
                        } else if (width < 40) {
                            con.add(TextAlign.Center);
                        } else {
                            con.add(TextAlign.Top);
                        }
                        if (yset.isDraft()) {
                            con.add(EdbDoc.createBlock("(責任者承認待ち)", Attribute.NoWrap, TextSize.p70).fgc("red"));
                            con.addText("\n");
                        }
                        con.addText(yset.getItemDisplayValue(yset.getItemByName(n)));

                        // From version 3, when the board-judgement column is not shown, a valid
                        // board judgement is appended under the self judgement. Drafts are
                        // excluded.
                        if ("進捗状況".equals(n) && mtmpVersion >= 3 && !yset.isDraft() && !config.isSelectedItem("役員判定")) {
                            MValue mv = yset.getItemDisplayValue(yset.getItemByName("役員判定"));
                            if (mv.isValid()) {
                                con.addText("（自己判定）\n").addText(mv + "（役員会判定）");
                            }
                        }
                        if ("進捗状況".equals(n) && mtmpVersion >= 3 && grapher_enable && cat.isPlan()) {
                            con.addText("\n").add(
                                    createImageLink("../" + cat.getCodeName() + "/" + "achievement" + ".png", "3cm", "3cm"),
                                    jp.ac.ixteria.edb.doc.HTML.RawText.NewLine,
                                    createAchievementRatioContent(cat, y));
                        }
                        row.add(con);
                    }
                    if (config.isSelectedItem("担当者")) {
                        row.add(createChargersCell(cat.dict.getObjectList(UString.class, cat.getItemByName("担当者").getPath())));
                    }
                    if (config.isSelectedItem("WRITER")) {
                        Content td_writer =
                                createWritersCell(cat.getWriters(maintainers, false))
                                .add(TextAlign.Top, TextSize.p85);
                        row.add(td_writer);
                    }
                    if (config.isSelectedItem("READER")) {
                        List<UReference> writers = new ArrayList<>();
                        // The writer list is passed only when the writer column is also shown;
                        // otherwise an empty list is used.
                        if (config.isSelectedItem("WRITER")) {
                            writers = cat.getWriters(maintainers, false);
                        }
                        Content td_readers =
                                createReadersCell(cat.getReaders(maintainers, false), maintainers, writers)
                                .add(TextAlign.Top, TextSize.p85);
                        row.add(td_readers);
                    }
                    if (config.isSelectedItem("更新")) {
                        Container td = EdbDoc.createCell(TextAlign.Center, TextAlign.Middle,
                                new jp.ac.ixteria.edb.doc.HTML.Style("line-height", "1"),
                                Attribute.NoWrap);
                        if (cat.yearIsFixed(y)) {
                            td.bgc("#d0d0ff");
                        }
                        td.add(createLastUpdateDate(cat.getLastUpdateY(y)));
                        row.add(td);
                    }
                    // A yearly row is always closed here, so descendants start fresh rows.
                    list.add(row);
                    row = null;
                }
            }

            ArrayList<Content> clist = new ArrayList<>();
            // A plan's pending row is flushed so that its children never continue it.
            if (cat.isPlan()) {
                if (row != null) list.add(row);
                row = null;
            }
            for (C c : Category.getChildren(cat)) {
                if (!config.toBePrinted(c)) continue;
                clist.addAll(createYSummary(c, y, row, maintainers, config));
                // The open row is kept until a child actually produces rows. This lets a skipped
                // or empty child leave the leading cells for the next child.
                if (clist.size() > 0) row = null;
            }
            for (C c : Category.getDivisions(cat)) {
                if (!config.toBePrinted(c)) continue;
                clist.addAll(createYSummary(c, y, row, maintainers, config));
                // Unlike children, each division clears the open row, even if it produced nothing.
                row = null;
            }
            if (cat.hasSpecialMentions() && config.toBePrinted(Category.getSpecialMentions(cat))) {
                if (row != null) clist.add(row);
                clist.add(EdbDoc.createTableRow().add(EdbDoc.createCell(1, fullcolsize, TextWeight.Bold).fgc("maroon")
                        .addText("《特記事項》(特定の中期計画に依らない特記事項)")));
                // leading blank cell spanning all special-mention rows
                row = EdbDoc.createTableRow();
                Container td_rows = null;
                row.add(td_rows = EdbDoc.createCell(TextAlign.Top).bgc("white").addText(""));

                // Counts every row produced by the special mentions, which becomes the rowspan of
                // the blank cell; for example, three mentions yielding one row each give a span of
                // 3.
                int rows = 0;
                for (C s : Category.getSpecialMentions(cat)) {
                    ArrayList<Content> l = createYSummary(s, y, row, maintainers, config);
                    rows += l.size();
                    clist.addAll(l);
                    row = null;
                }
                if (td_rows != null) {
                    td_rows.add(new RowSpan(rows));
                }
            }
            if (cat.hasCommonViews() && config.toBePrinted(Category.getCommonViews(cat))) {
                // A pending row is flushed before the full-width common-view header, and each
                // common view then starts with no open row.
                if (row != null) {
                    clist.add(row);
                    row = null;
                }
                clist.add(EdbDoc.createTableRow().add(EdbDoc.createCell(1, fullcolsize, TextWeight.Bold).fgc("purple")
                        .addText("《共通の観点等》(共通の観点等に対する取組状況)")));

                for (C s : Category.getCommonViews(cat)) {
                    clist.addAll(createYSummary(s, y, null, maintainers, config));
                }
            }
            // The leading cell spans every row produced beneath this category. Its own row is not
            // counted separately because the first descendant row continues it.
            if (td_rowspan != null) {
                td_rowspan.add(new RowSpan(clist.size()));
            }
            list.addAll(clist);
            return list;
        }

        /**
         * Renders an image at the given width with a minimum width, linked to the same file in a
         * new window.
         */
        private Container createImageLink(String fn, String w, String minw) {
            return EdbDoc.createImage(fn).add(jp.ac.ixteria.edb.doc.HTML.Attr.v_width(w),
                            new jp.ac.ixteria.edb.doc.HTML.Style("min-width", minw),
                            new jp.ac.ixteria.edb.doc.HTML.Style("margin", "0px"))
                    .linkTo(fn, jp.ac.ixteria.edb.doc.HTML.Attr.Target_blank);
        }

        private Container createChargersCell(List<UString> list) {
            Container con = EdbDoc.createCell();
            // The first person is marked with "○" and every later one with "・" on a new line.
            String prefix = "○ ";
            for (UString uo : list) {
                con.addText(prefix).addText(uo.getText());
                prefix = "\n・ ";
            }
            return con;
        }

        private Content createWritersCell(List<UReference> writers) {
            Container con = EdbDoc.createCell();
            Container obj = null;
            for (UReference ur : writers) {
                // The comma is appended to the previous name before the line break, so the last
                // name never carries one.
                if (obj != null) {
                    obj.addText("，");
                    con.add(jp.ac.ixteria.edb.doc.HTML.RawText.NewLine);
                }
                obj = new Text(getCaption(ur).getMain()).add(Attribute.NoWrap);
                con.add(obj);
            }
            return con;
        }

        private Content createReadersCell(List<UReference> readers, Maintainer maintainers, List<UReference> writers) {
            // Shows a fixed director link plus all persons in charge; the lists passed in do not
            // change the output.
            Container con = EdbDoc.createCell().addText("(");
            con.add(new Text("DIRECTOR").linkTo("#director"));
            con.addText(")");
            con.addText(" + (全担当者)");
            return con;
        }
    }
}
