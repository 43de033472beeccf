package jp.ac.ixteria.db.mtmp2;

import java.awt.Color;
import java.util.ArrayList;
import jp.ac.ixteria.db.common.TextUtility;
import jp.ac.ixteria.edb.EDB;
import jp.ac.ixteria.edb.EdbDoc;

/**
 * Base for printers that lay out achievement sheets for one category type.
 */
abstract public class MMPrinter<C extends Category> {
    EDB edb;
    EdbDoc doc;
    int mtmpVersion;

    static class MMRow {
        MMCell[] cells;

        MMRow(MMCell... cs) {
            cells = cs;
        }

        double[] makeWidthArray() {
            double[] w = new double[cells.length];
            for (int c = 0; c < cells.length; c++) {
                w[c] = cells[c].width;
            }
            return w;
        }
    }

    static class MMTable {
        String title = "";
        MMRow header;
        ArrayList<MMRow> contents = new ArrayList<>();

        /**
         * The title replaces the empty default even when t is null.
         */
        MMTable(String t, MMRow h, MMRow... rs) {
            title = t;
            header = h;
            for (MMRow r : rs) {
                contents.add(r);
            }
        }

        /**
         * Widths come from the header alone, so content rows must have the same number of columns.
         */
        double[] makeWidthArray() {
            return header.makeWidthArray();
        }
    }

    public static class DOCX<C extends Category> extends MMPrinter<C> {

        /**
         * There are five colours, one for each grade level from 0 to 4.
         */
        static final int[] GradeBGC = {0xf0f0f0, 0xffe0e0, 0xffffc0, 0xe0ffe0, 0xc0ffff};
        /**
         * There are five colours, one for each level from 0 to 4.
         */
        static final int[] LevelBGC = {0xf0f0f0, 0xffe0e0, 0xffffc0, 0xe0ffe0, 0xc0ffff};

        private EdbDoc.Content createAchievementHeaderRow(MMRow header, MSet set, Color bgc) {
            EdbDoc.Container row = EdbDoc.createTableRow();
            // The first header cell is a label, so it gets no set and never looks up a value.
            row.add(createAchievementHeaderCell(header.cells[0], null, header.cells[0].name, bgc));
            for (int i = 1; i < header.cells.length; i++) {
                MMCell mmcell = header.cells[i];
                row.add(createAchievementHeaderCell(mmcell, set, mmcell.name, bgc));
            }
            return row;
        }

        private EdbDoc.Content createAchievementCell(MMCell mmcell, String prefix, MSet set, String name, int catmode, Color bgc) {
            EdbDoc.Container cell = createCell(mmcell, bgc);
            // Fonts are only enlarged. A size of 100 or less keeps the default, and the value is
            // written as a percentage.
            if (mmcell.fontsize > 100) {
                cell.add(new EdbDoc.TextSize(TextUtility.textFromReal(1, mmcell.fontsize) + "%"));
            }
            if (TextUtility.textIsValid(prefix)) {
                cell.addText(prefix + "\n");
            }
            // Without a set, or when the item is missing or disabled for catmode, only the prefix
            // is shown.
            if (set != null) {
                MItem it = set.getItemByName(name);
                if (it != null && it.isEnabled(catmode)) {
                    MValue mv = set.getItemDisplayValue(it);
                    cell.addText(getText(mv));
                    // A missing or invalid value still leaves two empty lines, so the cell keeps
                    // room to be filled in by hand.
                    if (mv == null || !mv.valueIsValid()) {
                        cell.add(EdbDoc.RawText.NewLine, EdbDoc.RawText.NewLine);
                    }
                }
            }
            return cell;
        }

        private EdbDoc.Container createAchievementDescription(C cat) {
            Color grayColor = new Color(0xf0f0f0);

            MMTable mmTable;

            mmTable = AchievementSheet2_description1;
            // Versions below 3 keep the sheet 2 table. From 3 on, the category chooses between the
            // NIAD and management tables.
            if (mtmpVersion >= 3) {
                mmTable = cat.isForNIAD() ? AchievementSheet3_ERSI_description1 : AchievementSheet3_Management_description1;
            }
            // The column weights 5+15+30+50 add up to 100 and are spread over a table 74 wide. The
            // second table below uses 40+60 over a width of 25.
            EdbDoc.Container t1 = EdbDoc.createTable(
                    new EdbDoc.TableWidth(74.0, new double[]{5.0, 15.0, 30.0, 50.0}),
                    EdbDoc.TableAlign.Left
            );
            EdbDoc.Container row = EdbDoc.createTableRow();
            for (MMCell mmcell : mmTable.header.cells) {
                row.add(createCell(mmcell.rows, mmcell.cols, mmcell.name, EdbDoc.CellAlign.MiddleCenter, grayColor));
            }
            t1.add(row);
            for (MMRow mmRow : mmTable.contents) {
                EdbDoc.Container row1 = EdbDoc.createTableRow();
                // The level of a row's first cell indexes LevelBGC, so it must be 0 to 4.
                row1.add(createCell(mmRow.cells[0].rows, mmRow.cells[0].cols, mmRow.cells[0].name, EdbDoc.CellAlign.MiddleCenter, new Color(LevelBGC[mmRow.cells[0].level])));
                for (int i = 1; i < mmRow.cells.length; i++) {
                    MMCell mmcell = mmRow.cells[i];
                    row1.add(createCell(mmcell.rows, mmcell.cols, mmcell.name, EdbDoc.CellAlign.TopLeft, null));
                }
                t1.add(row1);
            }

            mmTable = AchievementSheet_description2;
            EdbDoc.Container t2 = EdbDoc.createTable(
                    new EdbDoc.TableWidth(25.0, new double[]{40.0, 60.0}),
                    EdbDoc.TableAlign.Left
            );
            EdbDoc.Container row1 = EdbDoc.createTableRow();
            for (MMCell mmcell : mmTable.header.cells) {
                row1.add(createCell(mmcell.rows, mmcell.cols, mmcell.name, EdbDoc.CellAlign.MiddleCenter, grayColor));
            }
            t2.add(row1);
            for (MMRow mmRow : mmTable.contents) {
                EdbDoc.Container row2 = EdbDoc.createTableRow();
                // The level of a row's first cell indexes GradeBGC, so it must be 0 to 4.
                row2.add(createCell(mmRow.cells[0].rows, mmRow.cells[0].cols, mmRow.cells[0].name, EdbDoc.CellAlign.MiddleCenter, new Color(GradeBGC[mmRow.cells[0].level])));
                for (int i = 1; i < mmRow.cells.length; i++) {
                    MMCell mmcell = mmRow.cells[i];
                    row2.add(createCell(mmcell.rows, mmcell.cols, mmcell.name, EdbDoc.CellAlign.TopLeft, null));
                }
                t2.add(row2);
            }

            // A zero-width white border makes this outer table frame-less, so only its cells' own
            // borders show.
            EdbDoc.Container table = EdbDoc.createTable(
                    new EdbDoc.TableWidth(100.0, new double[]{100.0}),
                    new jp.ac.ixteria.edb.doc.DOCX.CellBorder(0.0, Color.WHITE)
            );
            EdbDoc.Container row2 = EdbDoc.createTableRow();

            // Only version 2 gets the second-period text in a bordered cell. Every other version,
            // including ones below 2, gets the third-period text without a border.
            if (mtmpVersion == 2) {
                row2.add(createCell(1, 1,
                        "項目の説明\n" +
                                "【年度ごとの状況】\n" +
                                "　・「実施した事項」以外の項目は進捗状況管理システムから転記（平成25年度実績まで）しています。\n" +
                                "　・「実施した事項」には，主な取組を箇条書きで簡潔に記載してください。\n" +
                                "　・「実施状況のまとめ」には，６年間の実施状況を記載してください。\n" +
                                "\n" +
                                "【第２期中期目標期間（平成22〜27年度）全体に係る（現時点の）状況）\n" +
                                "　・「自己判定」は左記の基準を参考に４段階で判定してください。年度計画の進捗状況とは観点が異なることに注意してください。（達成状況報告書では，３段階判定ですが，評価では４段階で判定されます）\n" +
                                "　・自己判定が１〜３の場合は，「判定を「４：非常に優れている」にするために取り組むべきこと」を具体的に入力してください。\n" +
                                "　・自己判定を４にできない場合は，できない理由を「自己判定以上の評価が望めない理由」に具体的に入力してください。\n" +
                                "　・「優れた点」「特色ある点」「改善を要する点」「個性の伸長に向けた取組」については，平成22年度〜27年度６年間で実施した取組を入力してください。実施年度がわかるよう配慮してください。\n" +
                                "　・「根拠資料」には，資料名またはURLを入力してください。\n" +
                                "　・「現況調査／研究業績との関連」には，関連する学部・研究科・センター等と，現況調査の関係する観点名または研究業績の番号及び研究テーマを記載してください。\n" +
                                "\n" +
                                "「評価担当理事による判定」「コメント」は，調査票への回答を受けて判定いたします。"
                        , EdbDoc.CellAlign.TopLeft, null));
            } else {
                row2.add(createCellNoBorder(1, 1,
                        "項目の説明\n" +
                                "【年度ごとの状況】\n" +
                                "　・「実施した事項」以外の項目は進捗状況管理システムから転記（令和元年度実績まで）しています。\n" +
                                "　・「実施した事項」には，主な取組を箇条書きで簡潔に記載してください。\n" +
                                "　・「実施状況のまとめ」には，６年間の実施状況を記載してください。\n" +
                                "\n" +
                                "【第３期中期目標期間（平成28〜令和3年度）全体に係る（現時点の）状況）\n" +
                                "　・「自己判定」は左記の基準を参考に３段階で判定してください。年度計画の進捗状況とは観点が異なることに注意してください。\n" +
                                "　・自己判定が１〜２の場合は，「判定を「３：中期計画を実施し，優れた実績を上げている」にするために取り組むべきこと」を具体的に入力してください。\n" +
                                "　・自己判定を３にできない場合は，できない理由を「自己判定以上の評価が望めない理由」に具体的に入力してください。\n" +
                                "　・「優れた点」「特色ある点」「改善を要する点」「個性の伸長に向けた取組」については，平成28年度〜令和3年度６年間で実施した取組を入力してください。実施年度がわかるよう配慮してください。\n" +
                                "　・「根拠資料」には，資料名またはURLを入力してください。\n" +
                                "　・「現況調査／研究業績との関連」には，関連する学部・研究科・センター等と，現況調査の関係する観点名または研究業績の番号及び研究テーマを記載してください。\n" +
                                "\n" +
                                "「役員会による判定」「役員会コメント」は，調査票への回答を受けて判定いたします。"
                        , EdbDoc.CellAlign.TopLeft, null));
            }
            table.add(row2);

            table.add(EdbDoc.createTableRow().add(createCellNoBorder(1, 1,
                    "【成果等】を記入する際の留意点\n" +
                            "　・「・・・した結果，〜に繋がった」「○が増加した」など具体的な成果（何が，どうなったか）を入れてください。\n" +
                            "　・成果が客観的に確認できる経年変化等の根拠資料が必要となります。（資料までは，現時点では求めません）\n" +
                            "　・「特色ある点」には，ユニークな取組のほかに，結果的に十分な成果が出ていなくても，先進的な取組や戦略性が高い目標・計画に係る取組も含みます。",
                    EdbDoc.CellAlign.TopLeft, null)));

            // The order sets the page layout: level table, rule, grade table, rule, then the
            // notes.
            return new EdbDoc.Container(t1, MyDOCX.ThinLine, t2, MyDOCX.ThinLine, table);
        }
    }

}
