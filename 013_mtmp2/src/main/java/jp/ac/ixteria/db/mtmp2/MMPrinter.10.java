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
    
    public static class GradeCount {
        public int plans;
        public int[] plan = new int[5];
        public int divisions;
        public int[] division = new int[5];
        public HashMap<String,GradeCount1> mgrs = new HashMap<String, GradeCount1>();
        
    }

    
    public static class HTML<C extends Category> extends MMPrinter<C> {
        
        private final static jp.ac.ixteria.edb.doc.HTML.Attr Attr_class_contents = jp.ac.ixteria.edb.doc.HTML.Attr.Class_contents;

        @Override
        public boolean printYSummary(int y,MMPrinter.Config config) {
            MTMPStorage<C> storage = editor.getStorage();
            try {
                // The progress bar is sized from the category count for one of two selectors,
                // chosen by withDivision; it is reset again after the loop so a finished run
                // leaves no partial progress.
                editor.editorProgressReset(editor.getMaster().getNumberOfCategories(config.withDivision?127:123));
                int no = 0;
                for (C cat : editor.getMaster().getTopCategories()) {
                    editor.editorProgressIncrement();
                    if (!config.toBePrinted(cat))continue;
                    // A page break goes before every printed category except the first, so skipped
                    // categories never leave blank pages.
                    if (no++ > 0) newPage(true);
                    cat.retrieveContent();
                    YSet yset = cat.getYSet(y);
                    // Categories without data for year y are skipped after the page break has
                    // already been issued.
                    if (yset == null) continue;
                    MItem item = cat.getItemByName("中期目標");
                    // The numbered text of the mid-term objective serves as the anchor for the
                    // header and as the fragment of the division-view link.
                    String anc = cat.getItemDisplayValue(item).getNumberOfNumberedText();
                    
                    EdbDoc.Container container = createContainer(-1);
                    container.add(createHeader("年度計画【"+cat.getNameOfJYear(y)+"】進捗状況サマリ　：　"+getText(cat.getItemDisplayValue(item)), false, anc));
                    if (doLink) {
                        container.add(createLinktoDivision().add(
                                createLinkToHierarchy(null,cat.getNameOfJYear(y),0,y,config.withDivision,makeHistory),
                                new EdbDoc.Text(" ("),                                
                                createLinktoMTMP(cat.getDataDir()+"/for-directors/progress"+(config.withDivision?"":"-with-division")+cat.getKeyOfYear(y)+".html#"+anc,(config.withDivision?"−":"＋")+"部局等取組",true),
                                new EdbDoc.Text(")"),
                                createLinkToOtherMedia(128)
                        ));
                    }
                    EdbDoc.Container div = new EdbDoc.Container(EdbDoc.CT.Division, Attr_class_contents);
                    // Grade counts are shown only when progress or executive judgement is among
                    // the selected items.
                    if (config.isSelectedItem("進捗状況") || config.isSelectedItem("役員判定")) div.add(createGradeCount(getGradeCount(new MMPrinter.GradeCount(),cat,y,config.withDivision),config.withDivision,false));
                    
                    // The maintainer set is filled while the summary rows are built, so the
                    // directors list must be added after the table.
                    Maintainer maintainers = new Maintainer(storage);
                    div.add(
                            EdbDoc.createTable(Attr_width_100).add(
                                    createYSummaryHeaderRow(yset,config),
                                    EdbDoc.createTableBody()
                                        .add(createYSummary(cat,y,null,maintainers,config))
                            )
                    );
                    if (config.isSelectedItem("READER")) {
                        div.add(createDirectors(maintainers,"director"));
                    }
                    container.add(div);
                    container.add(createFooter());
                    
                    container.print(doc);

                }
                editor.editorProgressReset(editor.getMaster().getNumberOfCategories(config.withDivision?127:123));
            } catch (UTLFException ex) {
                edb.trace(ex);
            }
            return true;
        }
        
        private final static jp.ac.ixteria.edb.doc.HTML.Attr Attr_width_100 = jp.ac.ixteria.edb.doc.HTML.Attr.Width_p100;

        /**
         * Builds the header row; column order must match the cells produced by createYSummary,
         * since both follow the same selection checks. Example: 6 selected items give wp = 100-30
         * = 70, clamped to 50.
         */
        private EdbDoc.Container createYSummaryHeaderRow(YSet yset,MMPrinter.Config config) {
            // share of the width left for the plan columns, kept between 25% and 50%
            int wp = 100 - config.s_items.size()*5;
            if (wp < 25) wp = 25;
            if (wp > 50) wp = 50;
            EdbDoc.Container con = EdbDoc.createTableRow();
            // The objective column gets 2/8 of wp and the plan columns 3/8 each, so with wp = 50
            // these are 12%, 18% and 18%; integer division drops fractions.
            con.add(EdbDoc.createCell(EdbDoc.CellType.Header, jp.ac.ixteria.edb.doc.HTML.Style.v_width(wp*2/8+"%")).addText("中期目標"));
            con.add(EdbDoc.createCell(EdbDoc.CellType.Header, jp.ac.ixteria.edb.doc.HTML.Style.v_width(wp*3/8+"%")).addText("中期計画"));
            if (config.isSelectedItem("計画コード")) {
                con.add(EdbDoc.createCell(EdbDoc.CellType.Header, jp.ac.ixteria.edb.doc.HTML.Style.v_width("1%"),EdbDoc.Attribute.NoWrap).addText("計画コード"));                    
            }
            if (config.isSelectedItem("年度計画")) {
                con.add(EdbDoc.createCell(EdbDoc.CellType.Header, jp.ac.ixteria.edb.doc.HTML.Style.v_width(wp*3/8+"%")).addText(yset.getItemByName("年度計画").getTitle()));
            }
            // The year plan column is already placed after the plan code, so it is skipped here to
            // avoid a duplicate header.
            for (MItem mi : yset.getItems()) {
                String n = mi.getName();
                if ("年度計画".equals(n)) continue;
                if (config.isSelectedItem(n)) {
                    con.add(EdbDoc.createCell(EdbDoc.CellType.Header).addText(mi.getTitle()));
                }
            }
            if (config.isSelectedItem("担当者")) {
                con.add(EdbDoc.createCell(EdbDoc.CellType.Header,Style_width_10).addText("担当者"));
            }
            if (config.isSelectedItem("WRITER")) {
                con.add(EdbDoc.createCell(EdbDoc.CellType.Header,jp.ac.ixteria.edb.doc.HTML.Style.v_width("15%")).addText("WRITER"));
            }
            if (config.isSelectedItem("READER")) {
                con.add(EdbDoc.createCell(EdbDoc.CellType.Header,jp.ac.ixteria.edb.doc.HTML.Style.v_width("5%")).addText("READER"));
            }
            if (config.isSelectedItem("更新")) {
                con.add(EdbDoc.createCell(EdbDoc.CellType.Header,jp.ac.ixteria.edb.doc.HTML.Style.v_width("5%")).addText("更新"));
            }
            return EdbDoc.createTableHead().add(con);
        }
        
        private final static jp.ac.ixteria.edb.doc.HTML.Style Style_width_10 = jp.ac.ixteria.edb.doc.HTML.Style.v_width("10%");

    }
}
