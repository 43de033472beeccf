package jp.ac.ixteria.db.mtmp2;
import java.util.HashMap;
import jp.ac.ixteria.db.utlf.UTLFException;
import jp.ac.ixteria.edb.EDB;
import jp.ac.ixteria.edb.EdbDoc;

public abstract class MMPrinter<C extends Category> {
    MTMPEditorInf<C> editor;
    EDB edb;
    EdbDoc doc;
    protected boolean doLink;
    protected boolean makeHistory;

    /**
     * Counts for one grade tally: plan and division each hold five per-grade slots, and mgrs is
     * keyed by string.
     */
    public static class GradeCount {
        public int plans;
        public int[] plan = new int[5];
        public int divisions;
        public int[] division = new int[5];
        public HashMap<String, GradeCount1> mgrs = new HashMap<> ();
    }

    public static class HTML<C extends Category> extends MMPrinter<C> {
        private static final jp.ac.ixteria.edb.doc.HTML.Attr Attr_class_contents = jp.ac.ixteria.edb.doc.HTML.Attr.Class_contents;
        private static final jp.ac.ixteria.edb.doc.HTML.Attr Attr_width_100 = jp.ac.ixteria.edb.doc.HTML.Attr.Width_p100;
        private static final jp.ac.ixteria.edb.doc.HTML.Style Style_width_10 = jp.ac.ixteria.edb.doc.HTML.Style.v_width("10%");
        private static final jp.ac.ixteria.edb.doc.HTML.Style Style_border_none = jp.ac.ixteria.edb.doc.HTML.Style.Border_none;

        @Override
        public boolean printYSummaryPrefix(int y, Config config) {
            MTMPStorage<C> storage = editor.getStorage();
            EdbDoc.Container container = createContainer(-1);
            container.add(createHeader("年度計画【" + storage.getNameOfJYear(y) + "】進捗状況サマリ", false, null));
            if (doLink) {
                container.add(createLinktoDivision()
                        .add(createLinkToHierarchy(null, storage.getNameOfJYear(y), 0, y, config.withDivision, makeHistory),
                                new EdbDoc.Text(" ("),
                                createLinktoMTMP(storage.getDataDir() + "/for-directors/progress"
                                        + (!config.withDivision ? "-with-division" : "")
                                        + storage.getKeyOfYear(y) + ".html",
                                        (config.withDivision ? "−" : "＋") + "部局等取組", true),
                                new EdbDoc.Text(")"),
                                createLinkToOtherMedia(128)
                        ));
            }
            if (config.isSelectedItem("進捗状況") || config.isSelectedItem("役員判定")) {
                container.add(EdbDoc.createHeading(2, "全体の進捗状況"));
                // One GradeCount accumulates over every top category to give the overall totals.
                GradeCount gc = new GradeCount();
                for (C cat : editor.getMaster().getTopCategories()) {
                    getGradeCount(gc, cat, y, config.withDivision);
                }
                container.add(new EdbDoc.Container(EdbDoc.CT.Division, Attr_class_contents)
                        .add(createGradeCount(gc, config.withDivision, true)));
            }
            container.add(EdbDoc.createHeading(2, "目次"));
            // This stays null unless grade items are selected, so the graph is built only then.
            // Five slots match the five gc_fields labels, so a sixth top category would overflow
            // gcs at ngc++.
            GradeCount[] gcs = null;
            if (config.isSelectedItem("進捗状況") || config.isSelectedItem("役員判定")) {
                gcs = new GradeCount[5];
            }
            EdbDoc.Container con = EdbDoc.createListing(EdbDoc.ListingType.Definition);
            {
                int ngc = 0;
                for (C cat : editor.getMaster().getTopCategories()) {
                    MItem item = cat.getItemByName("中期目標");
                    // The "#" target is the objective's number, which printYSummary passes to
                    // createHeader as the anchor for the same category.
                    con.add(EdbDoc.createDefinitionTerm(EdbDoc.TextWeight.Bold)
                            .add(new EdbDoc.Text(getText(cat.getItemDisplayValue(item)))
                                    .linkTo("#" + cat.getItemDisplayValue(item).getNumberOfNumberedText())));
                    if (config.isSelectedItem("進捗状況") || config.isSelectedItem("役員判定")) {
                        GradeCount gc = new GradeCount();
                        if (gcs != null) {
                            gcs[ngc++] = gc;
                        }
                        getGradeCount(gc, cat, y, config.withDivision);
                        con.add(EdbDoc.createDefinitionDescription()
                                .add(createGradeCount(gc, config.withDivision, false)));
                    }
                }
            }
            if (gcs != null) {
                String year = storage.getKeyOfYear(y);
                String graphname = "grade-count" + (config.withDivision ? "-with-division" : "") + year;
                // Labels are positional and pair with gcs in top-category order.
                String[] gc_fields = {"I.教育研究等", "II.業務運営", "III.財務内容", "IV.点検・評価", "V.その他"};
                String graphtitle = "";
                if (!config.withDivision) {
                    graphtitle = "中期計画の進捗状況(" + storage.getNameOfJYear(y) + ")";
                } else {
                    graphtitle = "部局等取組の進捗状況(" + storage.getNameOfJYear(y) + ")";
                }
                // The name adds "-with-division" only for the division variant. The plain
                // "grade-count" + year image used below is therefore produced by a run without
                // divisions.
                storage.makeGradeCountGraph("for-directors/" + graphname, graphtitle, gc_fields, gcs, config.withDivision);
                // con is rewrapped into a bordered cell and then a full-width table next to the
                // graph cell. Line 102 encloses whichever form con ended up as.
                con = EdbDoc.createCell(Style_border_none).add(con);
                EdbDoc.Container obj = EdbDoc.createCell(Style_border_none);
                if (config.withDivision) {
                    // With divisions, the plain graph is shown above the division graph
                    obj.add(createImageLink("../for-directors/grade-count" + year + ".png", "384", "6cm"))
                            .add(EdbDoc.Text.NewLine);
                }
                obj.add(createImageLink("../for-directors/" + graphname + ".png", "384", "6cm"));
                con = EdbDoc.createTable(Attr_width_100, EdbDoc.TextSize.p100, Style_border_none)
                        .add(EdbDoc.createTableRow()
                                .add(con, obj));
            }
            container.add(con.enclosedBy(EdbDoc.CT.Division, Attr_class_contents));

            container.add(createFooter());
            container.print(doc);

            newPage();
            return false;
        }

        private EdbDoc.Container createYSummaryHeaderRow(YSet yset, Config config) {
            // The width budget shrinks by 5% per selected item and is clamped to 25..50. For
            // example, 6 items give 70, clamped to 50, so the columns get 50*2/8=12%, 50*3/8=18%
            // and 18% after integer division.
            int wp = 100 - config.s_items.size() * 5;
            if (wp < 25) {
                wp = 25;
            }
            if (wp > 50) {
                wp = 50;
            }
            EdbDoc.Container con = EdbDoc.createTableRow();
            con.add(EdbDoc.createCell(new EdbDoc.AttributeSpi[]{EdbDoc.CellType.Header, jp.ac.ixteria.edb.doc.HTML.Style.v_width(wp * 2 / 8 + "%")}).addText("中期目標"));
            con.add(EdbDoc.createCell(new EdbDoc.AttributeSpi[]{EdbDoc.CellType.Header, jp.ac.ixteria.edb.doc.HTML.Style.v_width(wp * 3 / 8 + "%")}).addText("中期計画"));
            if (config.isSelectedItem("計画コード")) {
                con.add(EdbDoc.createCell(new EdbDoc.AttributeSpi[]{EdbDoc.CellType.Header, jp.ac.ixteria.edb.doc.HTML.Style.v_width("1%"), EdbDoc.Attribute.NoWrap}).addText("計画コード"));
            }
            if (config.isSelectedItem("年度計画")) {
                con.add(EdbDoc.createCell(new EdbDoc.AttributeSpi[]{EdbDoc.CellType.Header, jp.ac.ixteria.edb.doc.HTML.Style.v_width(wp * 3 / 8 + "%")})
                        .addText(yset.getItemByName("年度計画").getTitle()));
            }
            // The year-plan column is already added above with its own width, so it is skipped
            // here.
            for (MItem mi : yset.getItems()) {
                String n = mi.getName();
                if ("年度計画".equals(n)) {
                    continue;
                }
                if (config.isSelectedItem(n)) {
                    con.add(EdbDoc.createCell(EdbDoc.CellType.Header).addText(mi.getTitle()));
                }
            }
            if (config.isSelectedItem("担当者")) {
                con.add(EdbDoc.createCell(new EdbDoc.AttributeSpi[]{EdbDoc.CellType.Header, Style_width_10}).addText("担当者"));
            }
            if (config.isSelectedItem("WRITER")) {
                con.add(EdbDoc.createCell(new EdbDoc.AttributeSpi[]{EdbDoc.CellType.Header, jp.ac.ixteria.edb.doc.HTML.Style.v_width("15%")}).addText("WRITER"));
            }
            if (config.isSelectedItem("READER")) {
                con.add(EdbDoc.createCell(new EdbDoc.AttributeSpi[]{EdbDoc.CellType.Header, jp.ac.ixteria.edb.doc.HTML.Style.v_width("5%")}).addText("READER"));
            }
            if (config.isSelectedItem("更新")) {
                con.add(EdbDoc.createCell(new EdbDoc.AttributeSpi[]{EdbDoc.CellType.Header, jp.ac.ixteria.edb.doc.HTML.Style.v_width("5%")}).addText("更新"));
            }
            return EdbDoc.createTableHead().add(con);
        }

        @Override
        public boolean printYSummary(int y, Config config) {
            MTMPStorage<C> storage = editor.getStorage();
            try {
                // The same count is reset before and after the loop. It is incremented once per
                // top category, including ones that are filtered out.
                editor.editorProgressReset(editor.getMaster().getNumberOfCategories(config.withDivision ? 127 : 123));
                int no = 0;
                for (C cat : editor.getMaster().getTopCategories()) {
                    editor.editorProgressIncrement();
                    if (!config.toBePrinted(cat)) {
                        continue;
                    }
                    // A page break goes before every printed category except the first. The
                    // counter rises before the year-set check, so a category without a year set
                    // still counts.
                    if (no++ > 0) {
                        newPage(true);
                    }
                    // Content is loaded before the year set and item values are read from the
                    // category.
                    cat.retrieveContent();
                    YSet yset = cat.getYSet(y);
                    if (yset == null) {
                        continue;
                    }
                    MItem item = cat.getItemByName("中期目標");
                    // anc is both the header anchor and the fragment of the link to the other
                    // variant, so both pages share anchors.
                    String anc = cat.getItemDisplayValue(item).getNumberOfNumberedText();
                    EdbDoc.Container container = createContainer(-1);
                    container.add(createHeader("年度計画【" + cat.getNameOfJYear(y) + "】進捗状況サマリ　：　"
                            + getText(cat.getItemDisplayValue(item)), false, anc));
                    if (doLink) {
                        container.add(createLinktoDivision()
                                .add(createLinkToHierarchy(null, cat.getNameOfJYear(y), 0, y, config.withDivision, makeHistory),
                                        new EdbDoc.Text(" ("),
                                        createLinktoMTMP(cat.getDataDir() + "/for-directors/"
                                                + "progress" + (!config.withDivision ? "-with-division" : "")
                                                + cat.getKeyOfYear(y) + ".html#" + anc,
                                                (config.withDivision ? "−" : "＋") + "部局等取組", true),
                                        new EdbDoc.Text(")"),
                                        createLinkToOtherMedia(128)
                                ));
                    }
                    EdbDoc.Container div = new EdbDoc.Container(EdbDoc.CT.Division, Attr_class_contents);
                    if (config.isSelectedItem("進捗状況") || config.isSelectedItem("役員判定")) {
                        div.add(createGradeCount(getGradeCount(new GradeCount(), cat, y, config.withDivision),
                                config.withDivision, false));
                    }
                    // A fresh Maintainer per category keeps READER listings from accumulating
                    // across categories. createYSummary fills it, so it must run before
                    // createDirectors.
                    Maintainer maintainers = new Maintainer(storage);
                    div.add(EdbDoc.createTable(Attr_width_100)
                            .add(createYSummaryHeaderRow(yset, config),
                                    EdbDoc.createTableBody().add(createYSummary(cat, y, null, maintainers, config))));
                    if (config.isSelectedItem("READER")) {
                        div.add(createDirectors(maintainers, "director"));
                    }
                    container.add(div);
                    container.add(createFooter());
                    container.print(doc);
                }
                editor.editorProgressReset(editor.getMaster().getNumberOfCategories(config.withDivision ? 127 : 123));
            } catch (UTLFException ex) {
                edb.trace(ex);
            }
            return true;
        }

    }

}
