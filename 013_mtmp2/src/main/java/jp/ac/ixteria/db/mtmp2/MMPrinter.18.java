package jp.ac.ixteria.db.mtmp2;

import java.awt.Color;
import java.util.ArrayList;
import jp.ac.ixteria.db.common.TextUtility;
import jp.ac.ixteria.edb.EdbDoc;
import jp.ac.ixteria.edb.EdbPrint;

public abstract class MMPrinter<C extends Category> {
	EdbPrint ep;

	static class MMRow {

		MMCell[] cells;

		MMRow(MMCell... cs) {
			this.cells = cs;
		}

		double[] makeWidthArray() {
			double[] widths = new double[cells.length];
			for (int c = 0; c < cells.length; c++) widths[c] = cells[c].width;
			return widths;
		}
	}

	public static class DOCX<C extends Category> extends MMPrinter<C> {

		private void printCategoryHierarchy(C cat, boolean withCharger) {
			MTMPCommon.CategoryClass cc = cat.getCategoryClass();
			Color grayColor = new Color(0xf0f0f0);
			// Five width weights; the 1,2 cells below span the last two columns, so every row
			// fills all four data columns.
			EdbDoc.Container table = EdbDoc.createTable(new EdbDoc.TableWidth(100, 10, 10, 70, 10));
			ArrayList<MTMPCommon.CategoryClass> cclist = new ArrayList<>();
			// Walks from the parent up to the root; the root itself (parent == null) is skipped,
			// and inserting at index 0 puts the outermost ancestor first so rows read top-down.
			for (C cat0 = Category.getParent(cat); cat0 != null; cat0 = Category.getParent(cat0)) {
				if (cat0.parent != null) cclist.add(0, cat0.getCategoryClass());
			}
			for (MTMPCommon.CategoryClass c : cclist) {
				String itname = "項目";
				// Levels 0 to 3 get specific labels; any deeper level keeps the generic label set
				// above.
				switch (c.level) {
				case 0:
					itname = "分野";
					break;
				case 1:
					itname = "大項目";
					break;
				case 2:
					itname = "中項目";
					break;
				case 3:
					itname = "小項目";
					break;
				default:
					break;
				}
				table.add(EdbDoc.createTableRow().add(createCell(itname, EdbDoc.CellAlign.MiddleCenter, grayColor),
						createCell(c.classCode, EdbDoc.CellAlign.MiddleCenter, null),
						createCell(1, 2, c.classTitle, EdbDoc.CellAlign.MiddleBoth, null)));
			}
			MItem item;
			if (cat.isIndexMeasure()) {
				item = cat.getItemByName("共通観点");
				table.add(EdbDoc.createTableRow().add(createCell(item.getTitle(), EdbDoc.CellAlign.MiddleCenter,
						grayColor), createCell(cat.getItemDisplayValue("CVCODE"), EdbDoc.CellAlign.MiddleCenter,
						null), createCell(1, 2, cat.getItemDisplayValue(item), EdbDoc.CellAlign.MiddleBoth, null)));
				item = cat.getItemByName("指標");
				table.add(EdbDoc.createTableRow().add(createCell(item.getTitle(), EdbDoc.CellAlign.MiddleCenter,
						grayColor), createCell(cat.getItemDisplayValue("ICODE"), EdbDoc.CellAlign.MiddleCenter,
						null), createCell(1, 2, cat.getItemDisplayValue(item), EdbDoc.CellAlign.MiddleBoth, null)));
			} else {
				EdbDoc.Container row = EdbDoc.createTableRow();
				item = cat.getItemByName("中期目標");
				row.add(createCell("小項目", EdbDoc.CellAlign.MiddleCenter, grayColor));
				row.add(createCell(cc.code, EdbDoc.CellAlign.MiddleCenter, null));
				// With a charger column the objective cell no longer spans, leaving the last
				// column for the department header, which lines up with the department value in
				// the next row.
				if (withCharger) {
					row.add(createCell(cat.getItemDisplayValue(item), EdbDoc.CellAlign.MiddleBoth, null));
					row.add(createCell("担当部署", EdbDoc.CellAlign.MiddleCenter, grayColor));
				} else {
					row.add(createCell(1, 2, cat.getItemDisplayValue(item), EdbDoc.CellAlign.MiddleBoth, null));
				}
				table.add(row);
				row = EdbDoc.createTableRow();
				item = cat.getItemByName("中期計画");
				row.add(createCell(item.getTitle(), EdbDoc.CellAlign.MiddleCenter, grayColor));
				row.add(createCell(cat.getPCodeName(), EdbDoc.CellAlign.MiddleCenter, null));
				if (withCharger) {
					row.add(createCell(cat.getItemDisplayValue(item), EdbDoc.CellAlign.MiddleBoth, null));
					// take the department from the latest year that has a valid one
					MValue mv = null;
					// Scans year sets 5 down to 0 and stops at the first valid department; if none
					// is valid, mv keeps the last non-null value seen, or null when no year has
					// the item.
					for (int y = 5; y >= 0; y--) {
						YSet yset = cat.getYSet(y);
						if (yset != null) {
							item = yset.getItemByName("担当部署");
							if (item != null) {
								mv = yset.getItemDisplayValue(item);
								if (mv != null && mv.isValid()) break;
							}
						}
					}
					row.add(createCell(mv, EdbDoc.CellAlign.MiddleCenter, null));
				} else {
					row.add(createCell(1, 2, cat.getItemDisplayValue(item), EdbDoc.CellAlign.MiddleBoth, null));
				}
				table.add(row);
			}

			ep.print(table);
		}

		private EdbDoc.Content createAchievementHeaderCell(MMCell mmcell, MSet set, String name, Color bgc) {
			String text = name;
			if (set != null) {
				MItem it = set.getItemByName(name);
				if (it != null) text = it.getTitle();
			}
			return createCell(mmcell, bgc).addText(text);
		}

		private EdbDoc.Content createAchievementHeaderRow(MMRow header, MSet set, Color bgc) {
			EdbDoc.Container row = EdbDoc.createTableRow();
			// The first header cell ignores the set, so its text is always the cell's own name
			// rather than an item title.
			row.add(createAchievementHeaderCell(header.cells[0], null, header.cells[0].name, bgc));
			for (int i = 1; i < header.cells.length; i++) {
				MMCell mmcell = header.cells[i];
				row.add(createAchievementHeaderCell(mmcell, set, mmcell.name, bgc));
			}
			return row;
		}

		private EdbDoc.Content createAchievementCell(MMCell mmcell, String prefix, MSet set, String name,
				int catmode, Color bgc) {
			EdbDoc.Container cell = createCell(mmcell, bgc);
			// Only sizes above 100 get an explicit percentage; 100 or less uses the default size.
			if (mmcell.fontsize > 100f) {
				cell.add(new EdbDoc.TextSize(TextUtility.textFromReal(1, mmcell.fontsize) + "%"));
			}
			if (TextUtility.textIsValid(prefix)) cell.addText(prefix + "\n");
			if (set != null) {
				MItem it = set.getItemByName(name);
				// Items disabled for this category mode are left blank, though the prefix is still
				// written.
				if (it != null && it.isEnabled(catmode)) {
					MValue mv = set.getItemDisplayValue(it);
					cell.addText(getText(mv));
					// An empty or invalid value gets two line breaks so the cell keeps some height
					// in the document.
					if (mv == null || !mv.valueIsValid()) {
						cell.add(EdbDoc.RawText.NewLine, EdbDoc.RawText.NewLine);
					}
				}
			}
			return cell;
		}
	}
}
