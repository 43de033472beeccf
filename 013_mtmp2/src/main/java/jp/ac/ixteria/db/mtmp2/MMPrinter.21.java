package jp.ac.ixteria.db.mtmp2;

import java.awt.Color;
import jp.ac.ixteria.db.common.TextUtility;
import jp.ac.ixteria.db.utlf.content.UPath;
import jp.ac.ixteria.edb.EdbDoc;
import jp.ac.ixteria.edb.EdbDoc.CT;
import jp.ac.ixteria.edb.EdbDoc.CellAlign;
import jp.ac.ixteria.edb.EdbDoc.RawText;
import jp.ac.ixteria.edb.EdbDoc.TableWidth;
import jp.ac.ixteria.edb.EdbDoc.Text;
import jp.ac.ixteria.edb.EdbDoc.TextWeight;
import jp.ac.ixteria.edb.EdbPrint;

public abstract class MMPrinter<C extends Category> {

    /**
     * エディタインターフェイス
     */
    MTMPEditorInf<C> editor;
    
    /**
     * 印刷用ユーティリティ
     */
    EdbPrint ep;

    int mtmpVersion;

    static class MextReportContext {
        int number = 0;
        int snumber = 0;
        int labelColor = 0xff0000;
        int textColor = 0x40;

        String currentLabel = null;
        int    branchLabel = 1;
        
        /**
         * Starts a new top-level label and resets the branch counter. A plan's branch labels are
         * therefore numbered 1, 2, ... under the most recent main label, e.g. 【3】 followed by
         * 【3-1】, 【3-2】.
         */
        String getLabel() {
            currentLabel = null;
            currentLabel = ""+(++number);
            branchLabel = 1;
            return "【"+currentLabel+"】";
        }

        /**
         * If getLabel has never been called, currentLabel is null and the result reads "【null-1】".
         * A plan row whose 中期計画 is copied or invalid reuses the previous main label and takes the
         * next branch number.
         */
        String getBranchLabel() {
            return "【"+currentLabel+"-"+(branchLabel++)+"】";
        }
    }

    /**
     * 印刷クラス(DOCX)
     * @param <C> Category
     * @see MMPrinter
     */
    public static class DOCX<C extends Category> extends MMPrinter<C> {

        /**
         * The name overload reads the value from the category itself. deleteFirstDot strips a
         * leading "・" and trims the text. indent prefixes each line after a newline with a
         * full-width space, and the first line too unless the dot was removed.
         */
        private EdbDoc.Content createMextYearReportCell(C cat, MextReportContext rc, int rows, int cols, EdbDoc.Content prefix, String name, boolean indent, boolean deleteFirstDot) {
            EdbDoc.Container cell = EdbDoc.createCell(rows, cols);
            if (prefix != null)  cell.add(prefix);
            String text = getText(cat.getItemDisplayValue(name));
            if (deleteFirstDot && text != null) {
                text = text.replaceAll("^・", "").trim();
            }
            // If getText returns null, text is still null here. With indent set, calling
            // replaceAll on it would throw.
            if (indent)  text = (deleteFirstDot?"":"　")+text.replaceAll("\\n", "\n　");
            cell.add(new Text(text).fgc(rc.textColor));
            return cell;
        }
        private EdbDoc.Content createMextYearReportCell(C cat, MextReportContext rc, int rows, int cols, EdbDoc.Content prefix, YSet yset, UPath path, boolean indent, boolean deleteFirstDot) {
            EdbDoc.Container cell = EdbDoc.createCell(rows, cols);
            if (prefix != null)  cell.add(prefix);
            String text = "";
            // With no YSet for the year, the cell gets empty text instead of reading a value.
            if (yset != null) text = getText(yset.getItemDisplayValue(path));
            if (deleteFirstDot && text != null) {
                text = text.replaceAll("^・", "").trim();
            }
            if (indent)  text = (deleteFirstDot?"":"　")+text.replaceAll("\\n", "\n　");
            cell.add(new Text(text).fgc(rc.textColor));
            return cell;
        }

        /**
         * Same lookup as the YSet overload, but the result is centred and has no prefix or indent.
         * It is used for the single-value progress column.
         */
        private EdbDoc.Content createMextYearReportCCell(MextReportContext rc, int rows, int cols, YSet yset, UPath path) {
            String text = "";
            if (yset != null) text = getText(yset.getItemDisplayValue(path));
            return EdbDoc.createCell(rows, cols, new Text(text).fgc(rc.textColor), EdbDoc.TextAlign.Center);
        }

        private static final Color HeaderColor = Color.WHITE;
        private EdbDoc.Container createReportHeader(MextReportContext rc, C cat, int y) {
            return EdbDoc.createTableRow()
                    .add(createCell("中期計画", CellAlign.MiddleCenter, HeaderColor))
                    .add(createCell("年度計画", CellAlign.MiddleCenter, HeaderColor))
                    .add(createCell("進捗状況", CellAlign.MiddleCenter, HeaderColor))
                    .add(createCell("ウェイト", CellAlign.MiddleCenter, HeaderColor));
        }

        /**
         * layer 0 gives "（n+1）". layer 1 gives a circled digit starting at U+2460, so n=0 is ① and
         * n=2 is ③; this only covers a limited run of n. Deeper layers give "n+1．". A non-empty
         * title is followed by a newline before the number.
         */
        private String getMextTitle(String title, C cat, int layer, int n) {
            if (TextUtility.textIsValid(title)) title += "\n";
            switch (layer) {
                case 0 : title += "（"+(n+1)+"）";  break;
                case 1 : title += "　"+(char)(0x2460+n);  break;
                default: title += "　　"+(n+1)+"．";  break;
            }
            title += cat.getItemDisplayValue("中期目標").getBodyOfNumberedText();
            return title;
        }

        @Override
        public boolean printMextYearReport(int y) {
            // 127 is passed both here and to getNumberOfCategories below, so the prefetch and the
            // progress total cover the same category set; change them together.
            prefetchYearlyData(127);
            MextReportContext repctxt = new MextReportContext();

            printMextNotice();
            editor.editorProgressReset(editor.getMaster().getNumberOfCategories(127));
            ep.print(
                EdbDoc.createTable(new TableWidth(100.0, new double[]{20.0}
                    )).add(EdbDoc.createTableRow()
                    .add(EdbDoc.createCell(
                            new EdbDoc.Text("○ 全体的な状況").add(EdbDoc.TextWeight.Bold)
            ))));
            EdbDoc.Container cell = EdbDoc.createCell();
            cell.add(new Text("１．教育研究等の質の向上の状況（附属病院，附属学校および全国共同利用の附置研究所・研究施設を設置する法人は，これらに係る状況も含む。）\n")
                    .add(TextWeight.Bold));
            cell.add(createMextCommonView(editor.getMaster().getTopCategories().get(0), y, 0));
            cell.add(new Text("２．業務運営・財務内容等の状況\n")
                    .add(TextWeight.Bold));
            int n = 0;
            for (C c : editor.getMaster().getTopCategories()) {
                // The first top category is printed only once, in section 1 above. This loop and
                // the one under "項目別の状況" skip it, and every later top category is listed under
                // section 2.
                if (n++ == 0)  continue;
                cell.addText(getText(c.getItemDisplayValue("中期目標")));
                cell.add(Text.NewLine);
                cell.add(createMextCommonView(c, y, 0));
            }
            ep.print(
                EdbDoc.createTable(new TableWidth(100.0, new double[]{20.0}
                    )).add(EdbDoc.createTableRow()
                    .add(cell)));
            newPage();
    
            ep.print(
                EdbDoc.createTable(new TableWidth(100.0, new double[]{20.0}
                    )).add(EdbDoc.createTableRow()
                    .add(EdbDoc.createCell(
                            new Text("○ 項目別の状況").add(TextWeight.Bold)
            ))));
            n = 0;
            String title = "Ⅰ 業務運営・財務内容等の状況";
            for (C c : editor.getMaster().getTopCategories()) {
                if (n++ == 0)  continue;
                // n has already been incremented past the skipped first category, so n-2 makes the
                // second top category number 0. getMextTitle then renders it as "（1）".
                printMextYearReport(getMextTitle(title, c, 0, n-2), c, repctxt, y, 0);
                printMextSpecialMention(getMextTitle("", c, 0, n-2), c, repctxt, y, 0);
            }
            editor.editorProgressReset(editor.getMaster().getNumberOfCategories(127));
            return true;
        }
        public boolean printMextYearReport(String title, C cat, MextReportContext rc, int y, int layer) {
            editor.getStorage();

            cat.retrieveContent();
            // Layers 0 and below print nothing themselves and only recurse into their children
            // with numbered titles. Output happens only from layer 1 downward, with one table
            // block and one page per category.
            if (layer < 1) {
                int n = 0;
                for (C c : Category.getChildren(cat)) {
                    printMextYearReport(getMextTitle(title, c, layer+1, n), c, rc, y, layer+1);
                    n++;
                }
                return true;
            }
            ep.print(
                EdbDoc.createTable(new TableWidth(100.0, new double[]{50.0}
                        )).add(EdbDoc.createTableRow()
                        .add(EdbDoc.createCell(
                                new Text(title).add(TextWeight.Bold).fgc(rc.textColor)
            ))));
            EdbDoc.Container row = EdbDoc.createTableRow();
            row.add(EdbDoc.createCell(new Text("中\n期\n目\n標").add(TextWeight.Bold)));
            EdbDoc.Container rcell = new EdbDoc.Container();
            String prefix = "";
            // The first target gets an empty prefix, so the list starts with no blank line. Later
            // siblings are separated by a newline.
            for (C c : Category.getChildren(cat)) {
                rcell.add(createMextTarget(c, rc, prefix));
                prefix = "\n";
            }
            row.add(rcell.fgc(rc.textColor).enclosedBy(CT.Cell));
            ep.print(
                EdbDoc.createTable(new TableWidth(100.0, new double[]{3.0, 97.0}
                )).add(row));
            
            EdbDoc.Container table = EdbDoc.createTable(new TableWidth(100.0, new double[]{40.0, 50.0, 5.0, 5.0}));
            table.add(createReportHeader(rc, cat, y));
            // Each child expands recursively into plan rows. Only plan categories that are not
            // void for year y produce a row; see createMextYearReportYear.
            for (C c : Category.getChildren(cat)) {
                table.add(createMextYearReport(c, rc, y));
            }
            ep.print(table);
            newPage();
            return true;
        }
        public boolean printMextSpecialMention(String title, C cat, MextReportContext rc, int y, int layer) {
            editor.getStorage();

            cat.retrieveContent();

            ep.print(
                EdbDoc.createTable(new TableWidth(100.0, new double[]{50.0}
                    )).add(EdbDoc.createTableRow()
                    .add(EdbDoc.createCell(
                            new Text(title).add(TextWeight.Bold).fgc(rc.textColor)
            ))));

            EdbDoc.Container cell = EdbDoc.createCell();
            for (C c : Category.getChildren(cat)) {
                cell.add(createMextSpecialMention(c, rc, y));
            }
            ep.print(
                    cell.enclosedBy(CT.TableRow).enclosedBy(CT.Table, new TableWidth(100.0, new double[]{100.0})));
            
            newPage();
            return true;
        }

        /**
         * Walks children first, then common views, adding one line per common view, index or index
         * measure. Index measures show the y-year 取組状況 only when it is not copied and is valid.
         */
        public EdbDoc.Container createMextCommonView(C cat, int y, int layer) {
            EdbDoc.Container container = new EdbDoc.Container();
            if (cat.isCommonView()) {
                container.addText(cat.getKindName());
                container.addText(getText(cat.getItemDisplayValue("観点")));
                container.add(Text.NewLine);
            } else if (cat.isIndex()) {
                container.addText(cat.getKindName());
                container.addText(getText(cat.getItemDisplayValue("指標")));
                container.add(Text.NewLine);
            } else if (cat.isIndexMeasure()) {
                cat.retrieveContent();
                // This assumes an index measure always has a YSet for y. If getYSet returns null,
                // the next line throws.
                YSet yset = cat.getYSet(y);
                MValue mv = yset.getItemDisplayValue("取組状況");
                container.addText("("+cat.getCodeName()+"; "+cat.getDivisionName()+")");
                if (!mv.isCopied() && mv.valueIsValid()) {
                    container.addText(getText(mv));
                }
                container.add(Text.NewLine);
            }
            for (C c : Category.getChildren(cat))
                container.add(createMextCommonView(c, y, layer+1));
            for (C c : Category.getCommonViews(cat))
                container.add(createMextCommonView(c, y, layer+1));
            return container;
        }

        private EdbDoc.Container createMextTarget(C cat, MextReportContext rc, String prefix) {
            EdbDoc.Container container = new EdbDoc.Container();
            MValue mv = cat.getItemDisplayValue("中期目標");
            // Copied or invalid goals are skipped, but their children are still visited. A goal
            // only passes "\n" on to its children if it printed something itself.
            if (!mv.isCopied() && mv.valueIsValid()) {
                container.addText(prefix);
                if (!mv.isNumbered())  container.addText("・");
                container.addText(getText(mv));
                prefix = "\n";
            }
            for (C c : Category.getChildren(cat))
                container.add(createMextTarget(c, rc, prefix));
            return container;
        }
        private EdbDoc.Container createMextYearReport(C cat, MextReportContext rc, int y) {
            EdbDoc.Container rows = new EdbDoc.Container();
            rows.add(createMextYearReportYear(cat, rc, y));
            for (C c : Category.getChildren(cat))
                rows.add(createMextYearReport(c, rc, y));
            return rows;
        }

        private EdbDoc.Content createLabel(MextReportContext rc, String label) {
            return new RawText(label).fgc(rc.labelColor);
        }

        private EdbDoc.Container createMextYearReportYear(C cat, MextReportContext rc, int y) {
            editor.getStorage();

            // Progress advances once per category visited, not once per printed row. This matches
            // the total set from getNumberOfCategories.
            editor.editorProgressIncrement();
            
            EdbDoc.Container rows = new EdbDoc.Container();
            if (cat.isPlan() && !cat.yearIsVoid(y)) {
                cat.retrieveContent();

                EdbDoc.Container row = EdbDoc.createTableRow();

                // A new main label is drawn only when this year's 中期計画 has its own valid value.
                // Otherwise the cell is blank and the plan shares the previous label through the
                // branch label.
                MValue mv = cat.getItemDisplayValue("中期計画", y);
                if (!mv.isCopied() && mv.valueIsValid()) {
                    String label = rc.getLabel();
                    row.add(createMextYearReportCell(cat, rc, 1, 1, createLabel(rc, label), "中期計画", false, true));
                } else {
                    row.add(createCell("", CellAlign.TopLeft, HeaderColor));
                }
                String label = rc.getBranchLabel();
                row.add(createMextYearReportCell(cat, rc, 1, 1, createLabel(rc, label), cat.getYSet(y), new UPath("年度計画"), false, true));
                // From version 3, a valid 役員判定 overrides 進捗状況 in the progress column. Older
                // versions always show 進捗状況.
                if (mtmpVersion >= 3) {
                    YSet yset = cat.getYSet(y);
                    if (yset != null && yset.getItemDisplayValue(yset.getItemByName("役員判定")).isValid()) {
                        row.add(createMextYearReportCCell(rc, 1, 1, yset, new UPath("役員判定")));
                    } else {
                        row.add(createMextYearReportCCell(rc, 1, 1, yset, new UPath("進捗状況")));
                    }
                } else {
                    row.add(createMextYearReportCCell(rc, 1, 1, cat.getYSet(y), new UPath("進捗状況")));
                }
                // The weight column is always left blank.
                row.add(createCell("", CellAlign.MiddleCenter, HeaderColor));
                rows.add(row);
            }
            return rows;
        }

        /**
         * Order is the node itself, then divisions, children and special mentions, each recursing
         * fully.
         */
        private EdbDoc.Container createMextSpecialMention(C cat, MextReportContext rc, int y) {
            EdbDoc.Container container = new EdbDoc.Container();
            container.add(createMextSpecialMentionYear(cat, rc, y));
            for (C d : Category.getDivisions(cat))
                container.add(createMextSpecialMention(d, rc, y));
            for (C c : Category.getChildren(cat))
                container.add(createMextSpecialMention(c, rc, y));
            for (C s : Category.getSpecialMentions(cat))
                container.add(createMextSpecialMention(s, rc, y));
            return container;
        }

        private EdbDoc.Content createMextSpecialMentionYear(C cat, MextReportContext rc, int y) {
            EdbDoc.Container container = new EdbDoc.Container();
            // Only yearly categories that are not void for y are considered. An entry appears only
            // when 特記事項 is not copied and is valid.
            if (cat.isYearly() && !cat.yearIsVoid(y)) {
                cat.retrieveContent();
                YSet yset = cat.getYSet(y);
                MValue mv = yset.getItemDisplayValue("特記事項");
                if (!mv.isCopied() && mv.valueIsValid()) {
                    container.add(new RawText("("), new Text(cat.getCodeName()+"; "+cat.getDivisionName()), new RawText(")\n"));
                    container.add(new Text(getText(mv)));
                    container.add(Text.NewLine, Text.NewLine);
                }
            }
            return container;
        }
        
        /**
         * This format supports only the yearly report. Every other print request returns false.
         */
        @Override public boolean printYSummaryPrefix(int y, Config config) { return false; }
        @Override public boolean printYSummary(int y, Config config) { return false; }
        @Override public boolean printASummaryPrefix(int a, Config config) { return false; }
        @Override public boolean printASummary(int a, Config config) { return false; }
        @Override public boolean printCharger() { return false; }
        @Override public boolean printMaintainer() { return false; }
        @Override public boolean printLinkIndex() { return false; }
        @Override public boolean printRecentChanges(int seconds) { return false; }
    }

}
