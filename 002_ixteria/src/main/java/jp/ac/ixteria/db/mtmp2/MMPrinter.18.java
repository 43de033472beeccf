package jp.ac.ixteria.db.mtmp2;

import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.List;
import jp.ac.ixteria.db.common.TextUtility;
import jp.ac.ixteria.db.utlf.UTLFException;
import jp.ac.ixteria.edb.EDB;
import jp.ac.ixteria.edb.EdbDoc;
import jp.ac.ixteria.edb.EdbPrint;

public abstract class MMPrinter<C extends Category> {

	MTMPEditorInf<C> editor;
	EDB edb;
	EdbPrint ep;
	int mtmpVersion;
	
	/**
	 * Spreadsheet printer. Each print method emits table rows through ep, with column widths,
	 * spans and styles passed as MyXLS attributes.
	 */
	public static class XLS<C extends Category> extends MMPrinter<C> {

		private MyXLS myXLS;
		
		@Override
		public void setPageTitle(String title) {
			// The counter advances on every call, even when a title is given. So an untitled third
			// sheet becomes "sheet-3".
			if (!TextUtility.textIsValid(title)) {
				title = "sheet-" + sheetNo;
			}
			sheetNo += 1;
			myXLS.setSheetTitle(title);
		}
		private int sheetNo = 1;
		
		@Override
		public boolean printMaster(C cat) {
			return false;
		}

		@Override
		public boolean printMextYearReport(int y) {
			return false;
		}

		private EdbDoc.Content createHead(String text, int width) {
			// Wide columns are halved, so 64 becomes 32, while 10 and 48 are kept. The width only
			// sets the spreadsheet column through MyXLS.
			if (width > 48) width /= 2;
			return EdbDoc.createCell(text, EdbDoc.CellType.Header, myXLS.attribute_CellColumnWidth(width));
		}
		private EdbDoc.Content createCell(CharSequence text) {
			return EdbDoc.createCell(text);
		}
		private EdbDoc.Content createCell(CharSequence text, int grade) {
			return EdbDoc.createCell(text, myXLS.attribute_CellStyle(""+grade));
		}
		private EdbDoc.Content createCell(MValue mv) {
			return EdbDoc.createCell(getText(mv));
		}
		private EdbDoc.Content createCell(MValue mv, int grade) {
			return EdbDoc.createCell(getText(mv),myXLS.attribute_CellStyle(""+grade));
		}
		private EdbDoc.Content createVoidCell(MValue mv) {
			return EdbDoc.createCell(getText(mv),myXLS.attribute_CellStyle("VOID"));
		}
		private EdbDoc.Content createCell(int cols, CharSequence text) {
			return EdbDoc.createCell(text, myXLS.attribute_CellColumns(cols));
		}
		private EdbDoc.Content createCell(int cols, MValue mv) {
			return EdbDoc.createCell(getText(mv), myXLS.attribute_CellColumns(cols));
		}
		private EdbDoc.Content createCell(int cols, MValue mv, int grade) {
			return EdbDoc.createCell(getText(mv), myXLS.attribute_CellStyle(""+grade), myXLS.attribute_CellColumns(cols));
		}

		// 年度報告
		@Override
		public boolean printYearReportHeader(Config config) {
			editor.getStorage();
			EdbDoc.Container row = EdbDoc.createTableRow();
			
			YSet yset = editor.createEmptyYSet();
			// These four header cells must stay in step with the four leading cells written per
			// mode in printYearReport and printOutput.
			if (config.mode == 64) {
				row.add(createHead("コード", 10), createHead("指標", 64), createHead("コード", 10), createHead("部局名等", 64));
			} else if (config.mode == 8) {
				row.add(createHead("コード", 10), createHead("種別", 64), createHead("コード", 10), createHead("部局名等", 64));
			} else {
				row.add(createHead("コード", 10), createHead("中期目標", 64), createHead("計画コード", 10), createHead("中期計画", 64));
			}
			for (MItem item : yset.getItems()) {
				if (item.isEnabled(config.mode)) row.add(createHead(item.getTitle(),item.getWidth()));
			}
			ASet aset = editor.createEmptyASet();
			for (MItem item : aset.getItems()) {
				if (item.isEnabled(config.mode)) row.add(createHead(item.getTitle(),item.getWidth()));
			}
			
			ep.print(row);
			return true;
		}
		
		@Override
		public boolean printYearReport(C cat, int y, Config config) {
			editor.getStorage();
			cat.retrieveContent();
			
			// 全体分
			YSet yset = cat.getYSet(y);
			// The grade is passed to MyXLS as a style name string, for example "2".
			int grade = getGrade(cat,yset);

			EdbDoc.Container row = EdbDoc.createTableRow();
			if (config.mode == 64) {
				row.add(
						createCell(cat.getItemDisplayValue("ICODE"),grade),
						createCell(cat.getItemDisplayValue("指標"),grade),
						createCell(cat.getCodeName(),grade),
						createCell("("+cat.getDivisionName()+")", grade)
						);
			} else if (config.mode == 8) {
				row.add(
						createCell(cat.getTCodeName(),grade),
						createCell(cat.getKindName(),grade),
						createCell(cat.getCodeName(),grade),
						createCell("("+cat.getDivisionName()+")", grade)
						);
			} else {
				row.add(
						createCell(cat.getTCodeName(),grade),
						createCell(cat.getItemDisplayValue("中期目標"),grade),
						createCell(cat.getCodeName(),grade),
						createCell(cat.getItemDisplayValue("中期計画",y), grade)
						);
			}
			for (MItem item : yset.getItems()) {
				if (item.isEnabled(config.mode)) {
					row.add(createCell(yset.getItemDisplayValue(item), grade));
				}
			}
			// Achievement columns appear from version 3 on for every year, and in older versions
			// only from year 4.
			if (cat.hasAchievement() && (mtmpVersion >= 3 || y >= 4)) {
				int a = y; ASet aset = null;
				if (mtmpVersion >= 3) {
					aset = cat.getASet(a);
				} else {
					// Before version 3 achievements start at year 4 and each year has two sets.
					// For y = 4 it tries set 1, then set 0; for y = 5 it tries set 3, then set 2.
					a = (y - 4) * 2;
					// The later set wins only when it exists and is not empty. Otherwise the
					// earlier one is used.
					aset = cat.getASet(a+1);
					if (aset != null && !aset.isEmpty()) {
						a = a + 1;
					} else {
						aset = cat.getASet(a);
					}
				}
				int level = getLevel(cat, aset);
				for (MItem item : aset.getItems()) {
					if (item.isEnabled(config.mode)) row.add(createCell(aset.getItemDisplayValue(item), level));
				}
			}
			ep.print(row);
			// 部分
			for (C d : Category.getDivisions(cat)) {
				// Divisions with a void year, or ones the config excludes, produce no row.
				if (d.yearIsVoid(y) || !config.toBePrinted(d)) continue;
				d.retrieveContent();
				yset = d.getYSet(y);
				grade = getGrade(d, yset);

				EdbDoc.Container row1 = EdbDoc.createTableRow();
				// Two blanks leave the code and goal columns empty under the parent row.
				row1.add(EdbDoc.BlankCell,EdbDoc.BlankCell,createCell(d.getCodeName(),grade),createCell("("+d.getDivisionName()+")", grade));
				for (MItem item : yset.getItems()) {
					if (item.isEnabled(config.mode)) row1.add(createCell(yset.getItemDisplayValue(item), grade));
				}
				// The division row uses the same year-to-set mapping as the top category row
				// above.
				if (d.hasAchievement() && (mtmpVersion >= 3 || y >= 4)) {
					int a = y; ASet aset = null;
					if (mtmpVersion >= 3) {
						aset = d.getASet(a);
					} else {
						a = (y - 4) * 2;
						aset = d.getASet(a+1);
						if (aset != null && !aset.isEmpty()) {
							a = a + 1;
						} else {
							aset = d.getASet(a);
						}
					}
					int level = getLevel(d, aset);
					for (MItem item : aset.getItems()) {
						if (item.isEnabled(config.mode)) row1.add(createCell(aset.getItemDisplayValue(item), level));
					}
				}
				ep.print(row1);
			}
			return true;
		}

		@Override
		public boolean printAchievement(C cat, Config config) {
			return false;
		}

		// 様式
		@Override
		public boolean printOutputHeader(Config config, int years) {
			MTMPStorage<C> storage = editor.getStorage();
			YSet yset = editor.createEmptyYSet();
			ASet aset = editor.createEmptyASet();
			if (!config.yearsBeArrangedInRow) {
				EdbDoc.Container row = EdbDoc.createTableRow();
				// Four blanks skip the code and name columns. Each group label then spans as many
				// columns as there are enabled items.
				row.repeatAdd(4,EdbDoc.BlankCell);
				int size = 0;
				for (MItem item : yset.getItems()) {
					if (item.isEnabled(config.mode)) size += 1;
				}
				// With no enabled items, group labels are left out rather than spanning zero
				// columns.
				if (size > 0) {
					for (int y = 0; y < years; ++y) {
						row.add(createCell(size, storage.getNameOfJYear(y)));
					}
				}
				size = 0;
				for (MItem item : aset.getItems()) {
					if (item.isEnabled(config.mode)) size += 1;
				}
				if (size > 0) {
					int achs = storage.getNumberOfAchievements();
					for (int a = 0; a < achs; ++a) {
						row.add(createCell(size, storage.getNameOfJAchievement(a)));
					}
				}
				ep.print(row);
			}
			EdbDoc.Container row = EdbDoc.createTableRow();
			if (config.mode == 64) {
				row.add(createHead("コード", 10), createHead("指標", 64), createHead("コード", 10), createHead("部局名等", 64));
			} else if (config.mode == 8) {
				row.add(createHead("コード", 10), createHead("種別", 64), createHead("コード", 10), createHead("部局名等", 64));
			} else {
				row.add(createHead("コード", 10), createHead("中期目標", 64), createHead("計画コード", 10), createHead("中期計画", 64));
			}

			if (config.yearsBeArrangedInRow) {
				// Row layout has one year column and one item set for plans, then the same for
				// achievements. This matches the cells built in createOutputYearPlans.
				row.add(
						createHead("年度", 10), createOutputYearPlans_SetTitle(yset, config),
						createHead("年度", 10), createOutputYearPlans_SetTitle(aset, config)
						);
			} else {
				for (int y = 0; y < years; ++y) {
					row.add(createOutputYearPlans_SetTitle(yset, config));
				}
				int achs = storage.getNumberOfAchievements();
				for (int a = 0; a < achs; ++a) {
					row.add(createOutputYearPlans_SetTitle(aset, config));
				}
			}
			ep.print(row);
			return true;
		}
		
		private EdbDoc.Container createOutputYearPlans_SetTitle(MSet set, Config config) {
			EdbDoc.Container container = new EdbDoc.Container();
			for (MItem item : set.getItems()) {
				if (item.isEnabled(config.mode)) {
					container.add(createHead(item.getTitle(), item.getWidth()));
				}
			}
			return container;
		}
		
		private EdbDoc.Container createOutputYearPlans_SetValue(MSet set, int grade, Config config) {
			EdbDoc.Container container = new EdbDoc.Container();
			for (MItem item : set.getItems()) {
				if (item.isEnabled(config.mode)) {
					// A negative grade marks a void year or achievement and selects the "VOID"
					// style instead of a grade style.
					if (grade < 0) {
						container.add(createVoidCell(set.getItemDisplayValue(item)));
					} else {
						container.add(createCell(set.getItemDisplayValue(item), grade));
					}
				}
			}
			return container;
		}
		
		@Override
		public boolean printOutput(C cat, int years, int achievements, Config config) {
			editor.getStorage();
			cat.retrieveContent();
			
			EdbDoc.Container row = EdbDoc.createTableRow();
			if (config.mode == 64) {
				row.add(
						createCell(cat.getItemDisplayValue("ICODE")),
						createCell(cat.getItemDisplayValue("指標")),
						createCell(cat.getCodeName()),
						createCell("("+cat.getDivisionName()+")")
						);
			} else if (config.mode == 8) {
				row.add(
						createCell(cat.getTCodeName()),
						createCell(cat.getKindName()),
						createCell(cat.getCodeName()),
						createCell("("+cat.getDivisionName()+")")
						);
			} else {
				row.add(
						createCell(cat.getTCodeName()),
						createCell(cat.getItemDisplayValue("中期目標")),
						createCell(cat.getCodeName()),
						createCell(cat.getItemDisplayValue("中期計画"))
						);
			}
			ep.print(createOutputYearPlans(row,cat,years,config));
			
			// div
			for (C d : Category.getDivisions(cat)) {
				if (!config.toBePrinted(d)) continue;
				ep.print(
						createOutputYearPlans(
								EdbDoc.createTableRow().add(EdbDoc.BlankCell, EdbDoc.BlankCell, createCell(d.getCodeName()), createCell("("+d.getDivisionName()+")")),
								d,
								years,config
								)
						);
			}
			
			return true;
		}

		private EdbDoc.Container createOutputYearPlans(EdbDoc.Container row, C cat, int years, Config config) {
			MTMPStorage<C> storage = editor.getStorage();
			cat.retrieveContent();
			
			// The container wraps the caller's first row, so year 0 fills that row and later rows
			// are appended.
			EdbDoc.Container container = new EdbDoc.Container(row);

			if (config.yearsBeArrangedInRow) {
				for (int y = 0; y < years; ++y) {
					YSet yset = cat.getYSet(y);
					int grade = getGrade(cat,yset);
					row.add(createCell(storage.getNameOfJYear(y)));
					if (cat.yearIsVoid(y)) {
						grade = -1;
					}
					row.add(createOutputYearPlans_SetValue(yset, grade, config));
					if (cat.hasAchievement()) {
						int achs = cat.getNumberOfAchievements();
						// Only years with a matching achievement index get achievement cells, so
						// rows past the achievement count stop after the year set.
						if (y < achs) {
							int a = y;
							ASet aset = cat.getASet(a);
							int level = getLevel(cat,aset);
							row.add(createCell(storage.getNameOfJAchievement(a)));
							if (cat.achievementIsVoid(a)) {
								level = -1;
							}
							row.add(createOutputYearPlans_SetValue(aset, level, config));
						}
					}
					// Every year after the first opens a new row that starts with four blank
					// cells, so it lines up under the leading code and name columns. No empty row
					// is opened after the last year.
					if (y < years - 1) {
						row = EdbDoc.createTableRow();
						container.add(row);
						row.repeatAdd(4, EdbDoc.BlankCell);
					}
				}
			} else {
				// ここには空セルを追加しない。
				for (int y = 0; y < years; ++y) {
					YSet yset = cat.getYSet(y);
					int grade = getGrade(cat,yset);
					if (cat.yearIsVoid(y)) grade = -1;
					row.add(createOutputYearPlans_SetValue(yset, grade, config));
				}
				if (cat.hasAchievement()) {
					int achs = cat.getNumberOfAchievements();
					for (int a = 0; a < achs; ++a) {
						ASet aset = cat.getASet(a);
						int level = getLevel(cat,aset);
						if (cat.achievementIsVoid(a)) level = -1;
						row.add(createOutputYearPlans_SetValue(aset, level, config));
					}
				}
			}
			return container;
		}

		// 変更状況
		@Override
		public boolean printChange(C cat, int years, boolean withDivision) {
			return false;
		}

		@Override
		public boolean printPlanChangeHeader() {
			EdbDoc.Container row = EdbDoc.createTableRow();
			row.add(createHead("中期目標・中期計画", 64));
			row.add(createHead("コード", 10),createHead("", 14));
			// Fixed at six years, the same count the plan rows print.
			for (int y = 0; y < 6; ++y) {
				row.add(createHead(editor.getStorage().getNameOfJYear(y), 64));
			}
			ep.print(row);
			return true;
		}

		@Override
		public boolean printPlanChange(C cat, int years) {
			editor.getStorage();
			cat.retrieveContent();
			cat.getCategoryClass();
			if (!cat.isPlan()) {
				// 中期目標
				MValue mv = cat.getItemDisplayValue(cat.getItemByName("中期計画"));
				// Falls back to the goal text when there is no plan value or it is only a copy.
				if (mv == null|| mv.isCopied()) {
					mv = cat.getItemDisplayValue(cat.getItemByName("中期目標"));
				}
				// Spans 9 columns to match printPlanChangeHeader: one title, code plus one spare
				// cell, and six years.
				ep.print(EdbDoc.createTableRow().add(createCell(9, mv)));
			} else {
				// 中期計画
				EdbDoc.Container row = EdbDoc.createTableRow();
				row.add(createCell(cat.getItemDisplayValue(cat.getItemByName("中期計画"))));
				row.add(createCell(cat.getCodeName()));
				// 原初
				List<String> histories = cat.retrieveContentHistory();
				// Treats the last history entry as the original content. An empty history list
				// makes get(-1) throw.
				C cat0 = Category.getPast(cat, histories.get(histories.size()-1));		// 終端historyは原初(0)のはず。
				cat0.retrieveContent();
				row.add(createCell("当初の行動計画"));
				for (int y = 0; y < 6; ++y) {
					YSet yset = cat0.getYSet(y);
					row.add(createCell(yset.getItemDisplayValue(yset.getItemByName("年度計画"))));
				}
				ep.print(row);
				EdbDoc.Container row1 = EdbDoc.createTableRow();
				row1.add(EdbDoc.BlankCell);
				row1.add(EdbDoc.BlankCell);
				cat.retrieveContent();
				row1.add(createCell("年度計画の内容"));
				for (int y = 0; y < 6; ++y) {
					YSet yset = cat.getYSet(y);
					MItem it = yset.getItemByName("年度計画");
					// A void year gets an empty cell with style "0". Years at or beyond 'years'
					// stay blank, so all six columns are always filled.
					if (cat.yearIsVoid(y)) {
						row1.add(createCell("",0));
					} else if (y < years) {
						row1.add(createCell(yset.getItemDisplayValue(it)));
					} else {
						row1.add(EdbDoc.BlankCell);
					}
				}
				ep.print(row1);
			}
			
			return true;
		}

		private String dateTime2LastUpdateDate(ZonedDateTime dt) {
			String date = "";
			if (dt != null) {
				// The time is shown in the system default zone. A null time gives an empty string.
				date = getDateString(dt.withZoneSameInstant(ZoneId.systemDefault()));
			}
			return date;
		}

		@Override
		public boolean printYSummaryPrefix(int y, Config config) {
			return false;
		}
		@Override
		public boolean printYSummary(int y, Config config) {
			MTMPStorage<C> storage = editor.getStorage();
			   
			try {
				// The progress total counts categories including skipped ones, because the
				// increment runs before the config check.
				editor.editorProgressReset(editor.getMaster().getNumberOfCategories(config.withDivision ? 127 : 123));
				int no = 0;
				for (C cat : editor.getMaster().getTopCategories()) {
					editor.editorProgressIncrement();
					if (!config.toBePrinted(cat)) continue;
					// A page break comes before every printed category except the first. Skipped
					// categories do not count.
					if (no++ > 0) newPage(true);
					MItem item = cat.getItemByName("中期目標");
					setPageTitle(getText(cat.getItemDisplayValue(item)));
					ArrayList<EdbDoc.Content> list = createYSummary("年度計画【"+storage.getNameOfJYear(y)+"】進捗状況サマリ",cat,y,null,new Maintainer(storage),config);
					for (EdbDoc.Content c : list) {
						ep.print(c);
					}
				}
				editor.editorProgressReset(editor.getMaster().getNumberOfCategories(config.withDivision ? 127 : 123));
				return true;
			} catch (UTLFException ex) {
				edb.trace(ex);
				return false;
			}
		}
	}

}
