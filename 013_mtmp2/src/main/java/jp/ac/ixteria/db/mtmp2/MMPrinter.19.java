package jp.ac.ixteria.db.mtmp2;

import java.awt.Color;
import java.util.ArrayList;
import jp.ac.ixteria.edb.EDB;
import jp.ac.ixteria.edb.EdbDoc;

public abstract class MMPrinter<C extends Category> {

	EDB edb;
	EdbDoc doc;
	int mtmpVersion;

	static class MMRow {

		MMCell[] cells;

		MMRow(MMCell... cs) {
			this.cells = cs;
		}

		/**
		 * One entry per cell in order; an empty row yields an empty array.
		 */
		double[] makeWidthArray() {
			double[] was = new double[this.cells.length];
			for (int c = 0; c < this.cells.length; c++) {
				was[c] = this.cells[c].width;
			}
			return was;
		}

	}

	static class MMTable {

		String title = "";
		MMRow header;
		ArrayList<MMRow> contents = new ArrayList<>();

		/**
		 * Rows are added in the given order, which becomes the printed order; with no rows the
		 * table has only its header.
		 */
		MMTable(String t, MMRow h, MMRow... rs) {
			this.title = t;
			this.header = h;
			for (var r : rs) {
				this.contents.add(r);
			}
		}

		/**
		 * Widths come from the header only, so body rows with other cell counts are not reflected.
		 */
		double[] makeWidthArray() {
			return this.header.makeWidthArray();
		}

	}

	public static class DOCX<C extends Category> extends MMPrinter<C> {

		static final int[] GradeBGC = new int[]{0xF0F0F0, 0xFFE0E0, 0xFFFFC0, 0xE0FFE0, 0xC0FFFF};

		static final int[] LevelBGC = new int[]{0xF0F0F0, 0xFFE0E0, 0xFFFFC0, 0xE0FFE0, 0xC0FFFF};

		/**
		 * Builds three stacked tables for the achievement sheet: the level criteria, the grade
		 * legend and the field guidance, separated by thin lines.
		 */
		private EdbDoc.Container createAchievementDescription(C cat) {
			Color grayColor = new Color(0xF0F0F0);
			var table = AchievementSheet2_description1;
			// Version 3 and above choose the sheet by whether the category is for NIAD; older
			// versions keep the version 2 sheet.
			if (this.mtmpVersion >= 3) {
				table = cat.isForNIAD() ? AchievementSheet3_ERSI_description1 : AchievementSheet3_Management_description1;
			}
			// Column widths 5, 15, 30 and 50 add up to 100, split across 74 percent of the page,
			// so row cells are expected to match these four columns.
			var t1 = EdbDoc.createTable(new EdbDoc.AttributeSpi[] {new EdbDoc.TableWidth(74.0, new double[] {5.0, 15.0, 30.0, 50.0}), EdbDoc.TableAlign.Left});
			var row = EdbDoc.createTableRow(new EdbDoc.AttributeSpi[0]);
			for (var cell : table.header.cells) {
				row.add(new EdbDoc.Content[] {createCell(cell.rows, cell.cols, cell.name, EdbDoc.CellAlign.MiddleCenter, grayColor)});
			}
			t1.add(new EdbDoc.Content[] {row});
			for (var r : table.contents) {
				row = EdbDoc.createTableRow(new EdbDoc.AttributeSpi[0]);
				// First cell's level picks its background from LevelBGC, so level must be 0..4 or
				// the lookup throws ArrayIndexOutOfBoundsException; later cells get no fill.
				row.add(new EdbDoc.Content[] {createCell(r.cells[0].rows, r.cells[0].cols, r.cells[0].name, EdbDoc.CellAlign.MiddleCenter, new Color(LevelBGC[r.cells[0].level]))});
				for (var i = 1; i < r.cells.length; i++) {
					var cell = r.cells[i];
					row.add(new EdbDoc.Content[] {createCell(cell.rows, cell.cols, cell.name, EdbDoc.CellAlign.TopLeft, null)});
				}
				t1.add(new EdbDoc.Content[] {row});
			}
			// 度数の対応（Grade)のテーブル
			table = AchievementSheet_description2;
			var t2 = EdbDoc.createTable(new EdbDoc.AttributeSpi[] {new EdbDoc.TableWidth(25.0, new double[] {40.0, 60.0}), EdbDoc.TableAlign.Left});
			row = EdbDoc.createTableRow(new EdbDoc.AttributeSpi[0]);
			for (var cell : table.header.cells) {
				row.add(new EdbDoc.Content[] {createCell(cell.rows, cell.cols, cell.name, EdbDoc.CellAlign.MiddleCenter, grayColor)});
			}
			t2.add(new EdbDoc.Content[] {row});
			for (var r : table.contents) {
				row = EdbDoc.createTableRow(new EdbDoc.AttributeSpi[0]);
				// Grade rows index GradeBGC by the first cell's level, so levels above 4 or below
				// 0 throw here as well.
				row.add(new EdbDoc.Content[] {createCell(r.cells[0].rows, r.cells[0].cols, r.cells[0].name, EdbDoc.CellAlign.MiddleCenter, new Color(GradeBGC[r.cells[0].level]))});
				for (var i = 1; i < r.cells.length; i++) {
					var cell = r.cells[i];
					row.add(new EdbDoc.Content[] {createCell(cell.rows, cell.cols, cell.name, EdbDoc.CellAlign.TopLeft, null)});
				}
				t2.add(new EdbDoc.Content[] {row});
			}
			// 説明用のテーブル
			var table2 = EdbDoc.createTable(new EdbDoc.AttributeSpi[] {new EdbDoc.TableWidth(100.0, new double[] {100.0}), new jp.ac.ixteria.edb.doc.DOCX.CellBorder(0.0, Color.WHITE)});
			var row2 = EdbDoc.createTableRow(new EdbDoc.AttributeSpi[0]);
			// Only version exactly 2 gets the second-period wording with a bordered cell; every
			// other version, including 1, gets the third-period text without borders.
			if (this.mtmpVersion == 2) {
				row2.add(new EdbDoc.Content[] {createCell(1, 1, "項目の説明\n【年度ごとの状況】\n　・「実施した事項」以外の項目は進捗状況管理システムから転記（平成25年度実績まで）しています。\n　・「実施した事項」には，主な取組を箇条書きで簡潔に記載してください。\n　・「実施状況のまとめ」には，６年間の実施状況を記載してください。\n\n【第２期中期目標期間（平成22〜27年度）全体に係る（現時点の）状況）\n　・「自己判定」は左記の基準を参考に４段階で判定してください。年度計画の進捗状況とは観点が異なることに注意してください。（達成状況報告書では，３段階判定ですが，評価では４段階で判定されます）\n　・自己判定が１〜３の場合は，「判定を「４：非常に優れている」にするために取り組むべきこと」を具体的に入力してください。\n　・自己判定を４にできない場合は，できない理由を「自己判定以上の評価が望めない理由」に具体的に入力してください。\n　・「優れた点」「特色ある点」「改善を要する点」「個性の伸長に向けた取組」については，平成22年度〜27年度６年間で実施した取組を入力してください。実施年度がわかるよう配慮してください。\n　・「根拠資料」には，資料名またはURLを入力してください。\n　・「現況調査／研究業績との関連」には，関連する学部・研究科・センター等と，現況調査の関係する観点名または研究業績の番号及び研究テーマを記載してください。\n\n「評価担当理事による判定」「コメント」は，調査票への回答を受けて判定いたします。", EdbDoc.CellAlign.TopLeft, null)});
			} else {
				row2.add(new EdbDoc.Content[] {createCellNoBorder(1, 1,
					"項目の説明\n"
						+ "【年度ごとの状況】\n"
						+ "　・「実施した事項」以外の項目は進捗状況管理システムから転記（令和元年度実績まで）しています。\n"
						+ "　・「実施した事項」には，主な取組を箇条書きで簡潔に記載してください。\n"
						+ "　・「実施状況のまとめ」には，６年間の実施状況を記載してください。\n\n"
						+ "【第３期中期目標期間（平成28〜令和3年度）全体に係る（現時点の）状況）\n"
						+ "　・「自己判定」は左記の基準を参考に３段階で判定してください。年度計画の進捗状況とは観点が異なることに注意してください。\n"
						+ "　・自己判定が１〜２の場合は，「判定を「３：中期計画を実施し，優れた実績を上げている」にするために取り組むべきこと」を具体的に入力してください。\n"
						+ "　・自己判定を３にできない場合は，できない理由を「自己判定以上の評価が望めない理由」に具体的に入力してください。\n"
						+ "　・「優れた点」「特色ある点」「改善を要する点」「個性の伸長に向けた取組」については，平成28年度〜令和3年度６年間で実施した取組を入力してください。実施年度がわかるよう配慮してください。\n"
						+ "　・「根拠資料」には，資料名またはURLを入力してください。\n"
						+ "　・「現況調査／研究業績との関連」には，関連する学部・研究科・センター等と，現況調査の関係する観点名または研究業績の番号及び研究テーマを記載してください。\n\n"
						+ "「役員会による判定」「役員会コメント」は，調査票への回答を受けて判定いたします。",
					EdbDoc.CellAlign.TopLeft, null)});
			}
			table2.add(new EdbDoc.Content[] {row2});
			table2.add(new EdbDoc.Content[] {EdbDoc.createTableRow(new EdbDoc.AttributeSpi[0]).add(new EdbDoc.Content[] {createCellNoBorder(1, 1, "【成果等】を記入する際の留意点\n"
							+ "　・「・・・した結果，〜に繋がった」「○が増加した」など具体的な成果（何が，どうなったか）を入れてください。\n"
							+ "　・成果が客観的に確認できる経年変化等の根拠資料が必要となります。（資料までは，現時点では求めません）\n"
							+ "　・「特色ある点」には，ユニークな取組のほかに，結果的に十分な成果が出ていなくても，先進的な取組や戦略性が高い目標・計画に係る取組も含みます。",
						EdbDoc.CellAlign.TopLeft, null)})});
			return new EdbDoc.Container(
				new EdbDoc.Content[] {t1,
					MyDOCX.ThinLine,
					t2,
					MyDOCX.ThinLine,
					table2
				}
			);
		}

	}

}
