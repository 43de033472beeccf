package jp.ac.ixteria.db.mtmp2;

import java.awt.Color;
import jp.ac.ixteria.edb.EDB;
import jp.ac.ixteria.edb.EdbDoc;
import jp.ac.ixteria.edb.EdbPrint;

public abstract class MMPrinter<C extends Category> {
	MTMPEditorInf<C> editor;
	EDB edb;
	EdbDoc doc;
	EdbPrint ep;

	int mtmpVersion;
	
	public static class DOCX<C extends Category> extends MMPrinter<C> {
		private MyDOCX myDOCX;

		// background colors of the title cells, indexed by grade
		static final int[] GradeBGC = new int[] {
				0xf0f0f0,0xffe0e0,0xffffc0,0xe0ffe0,0xc0ffff
		};
		
		@Override
		public boolean printYearReport(C cat, int y, Config config) {
			MTMPStorage<C> storage =editor.getStorage();
			final int catmode = cat.getMode();
			cat.retrieveContent();
			boolean printed = false;
			if(!cat.yearIsVoid(y)){
				MTMPCommon.CategoryClass cc = cat.getCategoryClass();
				Color grayColor = new Color(0xf0f0f0);
				YSet yset = cat.getYSet(y);
				// The grade indexes GradeBGC, so it must stay within 0 to 4; the gray initialised
				// above is always replaced here.
				int grade = getGrade(cat,yset);
				grayColor = new Color(GradeBGC[grade]);
				EdbDoc.Container table = EdbDoc.createTable(new EdbDoc.TableWidth(100.0,new double[]{70.0,15.0,15.0}),new jp.ac.ixteria.edb.doc.DOCX.CellBorder(0.0,null));
				{
					EdbDoc.Container cell = EdbDoc.createCell(EdbDoc.TextSize.p150,new jp.ac.ixteria.edb.doc.DOCX.CellBorder(0.0,null));
					cell.add(EdbDoc.createBlock(getYearReportTitle(storage,cat,y,false)));
					// Draft sets get a red suffix after the title.
					if(yset.isDraft()) cell.add(new EdbDoc.Text(" (案)").fgc(0xff0000));
					cell.add(new jp.ac.ixteria.edb.doc.DOCX.CellBorder(0.0,Color.WHITE));
					cell.add(EdbDoc.CellAlign.MiddleCenter);
					table.add(EdbDoc.createTableRow().add(
						cell,
						createYearReport_item(yset,"作成年月日",EdbDoc.CellAlign.MiddleCenter,grayColor,EdbDoc.CellAlign.MiddleCenter,null,new jp.ac.ixteria.edb.doc.DOCX.CellBorder(1.0,Color.BLACK))
					));
				}				
				ep.print(table);
				ep.print(myDOCX.ThinLine);
				table = EdbDoc.createTable(new EdbDoc.TableWidth(100.0,new double[]{10.0,10.0,80.0}),EdbDoc.TableAlign.Center);
				{
					table.add(EdbDoc.createTableRow().add(
						createCell("項目",EdbDoc.CellAlign.MiddleCenter,grayColor),
						createCell(cc.classCode,EdbDoc.CellAlign.MiddleCenter,null),
						createCell(cc.classTitle,EdbDoc.CellAlign.MiddleBoth,null)
					));
					// Index-measure categories show the common viewpoint and index rows; other
					// categories show the goal, plan and yearly plan rows.
					if(cat.isIndexMeasure()) {
						MItem item1 = cat.getItemByName("共通観点");
						table.add(EdbDoc.createTableRow().add(
							createCell(item1.getTitle(),EdbDoc.CellAlign.MiddleCenter,grayColor),
							createCell(cat.getItemDisplayValue("CVCODE"),EdbDoc.CellAlign.MiddleCenter,null),
							createCell(cat.getItemDisplayValue(item1),EdbDoc.CellAlign.MiddleBoth,null)
						));
						item1 = cat.getItemByName("指標");
						table.add(EdbDoc.createTableRow().add(
							createCell(item1.getTitle(),EdbDoc.CellAlign.MiddleCenter,grayColor),
							createCell(cat.getItemDisplayValue("ICODE"),EdbDoc.CellAlign.MiddleCenter,null),
							createCell(cat.getItemDisplayValue(item1,y),EdbDoc.CellAlign.MiddleBoth,null)
						));
					} else {
						MItem item1 = cat.getItemByName("中期目標");
						table.add(EdbDoc.createTableRow().add(
							createCell(item1.getTitle(),EdbDoc.CellAlign.MiddleCenter,grayColor),
							createCell(cc.code,EdbDoc.CellAlign.MiddleCenter,null),
							createCell(cat.getItemDisplayValue(item1),EdbDoc.CellAlign.MiddleBoth,null)
						));
						item1 = cat.getItemByName("中期計画");
						table.add(EdbDoc.createTableRow().add(
							createCell(item1.getTitle(),EdbDoc.CellAlign.MiddleCenter,grayColor),
							createCell(cat.getPCodeName(),EdbDoc.CellAlign.MiddleCenter,null),
							createCell(cat.getItemDisplayValue(item1,y),EdbDoc.CellAlign.MiddleBoth,null)
						));
						item1 = yset.getItemByName("年度計画");
						// The yearly plan row is omitted when the item is disabled for this
						// category mode.
						if(item1.isEnabled(catmode))
							table.add(EdbDoc.createTableRow().add(
								createCell(item1.getTitle(),EdbDoc.CellAlign.MiddleCenter,grayColor),
								createCell(cat.getYPCodeName(),EdbDoc.CellAlign.MiddleCenter,null),
								createCell(yset.getItemDisplayValue(item1),EdbDoc.CellAlign.MiddleBoth,null)
							));
					}
				}				
				ep.print(table);
				ep.print(myDOCX.ThinLine);
				table = EdbDoc.createTable(new EdbDoc.TableWidth(100.0,new double[]{10.0,20.0,10.0,30.0,10.0,20.0}));
				table.add(EdbDoc.createTableRow().add(
					createYearReport_item(yset,"責任者",EdbDoc.CellAlign.MiddleCenter,grayColor,EdbDoc.CellAlign.MiddleCenter,null),
					createYearReport_item(yset,"担当部署",EdbDoc.CellAlign.MiddleCenter,grayColor,EdbDoc.CellAlign.MiddleLeft,null),
					createYearReport_item(yset,"作成者",EdbDoc.CellAlign.MiddleCenter,grayColor,EdbDoc.CellAlign.MiddleCenter,null)
				));
				ep.print(table);
				ep.print(myDOCX.ThinLine);
				MItem item = yset.getItemByName("背景");
				if(item.isEnabled(catmode)) {
					ep.print(
						EdbDoc.createTable(new EdbDoc.TableWidth(100.0,new double[]{100.0})).add(
							createYearReport_item2(yset,"背景",EdbDoc.CellAlign.TopLeft,grayColor,EdbDoc.CellAlign.TopBoth,null)
					));
					ep.print(myDOCX.ThinLine);
				}

				item = yset.getItemByName("取組内容");
				if(item.isEnabled(catmode)) {
					EdbDoc.Container table2 = EdbDoc.createTable(new EdbDoc.TableWidth(100.0,new double[]{100.0}));
					// For plans with divisions included, the division contents are appended below
					// the category's own text inside the same cell.
					if(cat.isPlan()&&config.includeDivisions) {
						EdbDoc.Container con = new EdbDoc.Container(
							new EdbDoc.Text(yset.getItemDisplayValue(item).getText()),
							createDivisionsContent(cat,y,item),
							EdbDoc.Text.NewLine
							);
						table2.add(createYearReport_item2(yset,"取組内容",con,EdbDoc.CellAlign.TopLeft,grayColor,EdbDoc.CellAlign.TopBoth,null));
					} else {
						table2.add(createYearReport_item2(yset,"取組内容",EdbDoc.CellAlign.TopLeft,grayColor,EdbDoc.CellAlign.TopBoth,null));
					}
					ep.print(table2);
					ep.print(myDOCX.ThinLine);
				}
				// When only planning is requested, all progress and evaluation sections and the
				// archive row are left out; achievements may still print below.
				if(!config.onlyPlanning) {
					item = yset.getItemByName("取組状況");
					if(item.isEnabled(catmode)) {
						ep.print(
							EdbDoc.createTable(new EdbDoc.TableWidth(100.0,new double[]{100.0})).add(
								createYearReport_item2(yset,"取組状況",EdbDoc.CellAlign.TopLeft,grayColor,EdbDoc.CellAlign.TopBoth,null)
						));
						ep.print(myDOCX.ThinLine);
					}
					item = yset.getItemByName("実施事項");
					if(item.isEnabled(catmode)) {
						ep.print(
							EdbDoc.createTable(new EdbDoc.TableWidth(100.0,new double[]{100.0})).add(
								createYearReport_item2(yset,"実施事項",EdbDoc.CellAlign.TopLeft,grayColor,EdbDoc.CellAlign.TopBoth,null)
						));
						ep.print(myDOCX.ThinLine);
					}
					item = yset.getItemByName("進捗状況");
					if(item.isEnabled(catmode)) {
						ep.print(
							EdbDoc.createTable(new EdbDoc.TableWidth(20.0,new double[]{50.0,50.0})).add(
								EdbDoc.createTableRow().add(
									createYearReport_item(yset,"進捗状況",EdbDoc.CellAlign.MiddleCenter,grayColor,EdbDoc.CellAlign.MiddleCenter,null)
						)));
						ep.print(myDOCX.ThinLine);
					}
					item = yset.getItemByName("判断理由");
					if(item.isEnabled(catmode)) {
						ep.print(
							EdbDoc.createTable(new EdbDoc.TableWidth(100.0,new double[]{100.0})).add(
								createYearReport_item2(yset,"判断理由",EdbDoc.CellAlign.TopLeft,grayColor,EdbDoc.CellAlign.TopBoth,null)
						));
						ep.print(myDOCX.ThinLine);
					}
					item = yset.getItemByName("特記事項");
					if(item.isEnabled(catmode)) {
						ep.print(
							EdbDoc.createTable(new EdbDoc.TableWidth(100.0,new double[]{100.0})).add(
								createYearReport_item2(yset,"特記事項",EdbDoc.CellAlign.TopLeft,grayColor,EdbDoc.CellAlign.TopBoth,null)
						));
						ep.print(myDOCX.ThinLine);
					}
					item = yset.getItemByName("改善計画");
					if(item.isEnabled(catmode)) {
						ep.print(
							EdbDoc.createTable(new EdbDoc.TableWidth(100.0,new double[]{100.0})).add(
								createYearReport_item2(yset,"改善計画",EdbDoc.CellAlign.TopLeft,grayColor,EdbDoc.CellAlign.TopBoth,null)
						));
						ep.print(myDOCX.ThinLine);
					}
					// The officer judgement item is printed only from version 3 on.
					if(mtmpVersion>=3) {
						item = yset.getItemByName("役員判定");
						if(item.isEnabled(catmode)) {
							ep.print(
									EdbDoc.createTable(new EdbDoc.TableWidth(30.0,new double[]{70.0,30.0})).add(
											EdbDoc.createTableRow().add(
											createYearReport_item(yset,"役員判定",EdbDoc.CellAlign.MiddleCenter,grayColor,EdbDoc.CellAlign.MiddleCenter,null)
									)));
							ep.print(myDOCX.ThinLine);
						}						
					}
					item = yset.getItemByName("コメント");
					if(item.isEnabled(catmode)) {
						ep.print(
							EdbDoc.createTable(new EdbDoc.TableWidth(100.0,new double[]{100.0})).add(
								createYearReport_item2(yset,"コメント",EdbDoc.CellAlign.TopLeft,grayColor,EdbDoc.CellAlign.TopBoth,null)
						));
						ep.print(myDOCX.ThinLine);
					}
					ep.print(
						EdbDoc.createTable(new EdbDoc.TableWidth(100.0,new double[]{10.0,90.0})).add(
							EdbDoc.createTableRow().add(
								createYearReport_type73archive(cat,"情報管理活用システム",EdbDoc.CellAlign.TopLeft,grayColor,EdbDoc.CellAlign.TopBoth,null,y)
					)));
					ep.print(myDOCX.ThinLine);
				}
				// Printed is set even when only the planning sections appeared, so divisions that
				// follow start on a new page.
				printed = true;
				// Before version 3 there are no achievement sets for years below 4, so the slot
				// formula would go negative; version 3 and later index achievement sets by year
				// directly.
				if(config.withAchievement && cat.hasAchievement() && (mtmpVersion >= 3 || y>=4)) {
					int achIndex = y; ASet aset;
					if(mtmpVersion >= 3) {
						aset = cat.getASet(achIndex);
					} else {
						// two achievement sets per year from year 4 on; prefer the later one if present
						achIndex = (y-4)*2;
						aset = cat.getASet(achIndex+1);
						// Falls back to the earlier slot when the later one is missing or empty;
						// achIndex is advanced only when the later slot is kept, so the void check
						// and the heading name the set actually printed.
						if(aset==null||aset.isEmpty()) {
							aset = cat.getASet(achIndex);
						} else {
							achIndex = achIndex+1;
						}
					}
					// A void achievement index prints nothing, not even the heading, so the
					// section disappears rather than showing empty items.
					if(!cat.achievementIsVoid(achIndex)) {
						print(EdbDoc.createParagraph().add(new EdbDoc.Text("【"+editor.getStorage().getTermTitleOfMTMP()+"全体に係る（現時点の）状況】（"+cat.getNameOfJAchievement(achIndex)+"）")));
						String[] printItems;
						if(mtmpVersion<=2) {
							printItems = new String[]{
									"実施状況",
									"自己判定",
									"判断理由",
									"向上取組",
									"断念理由",
									"優点",
									"優点根拠",
									"特色点",
									"特色点根拠",
									"改善点",
									"個性伸長",
									"個性伸長根拠",
									"理事判定",
									"コメント",
									"関連"
							};
						} else {
							printItems = new String[]{
									"達成目標",
									"達成率計画",
									"達成率実績",
									"実施状況",
									"自己判定",
									"判断理由",
									"向上取組",
									"断念理由",
									"優点",
									"優点根拠",
									"特色点",
									"特色点根拠",
									"改善点",
									"個性伸長",
									"個性伸長根拠",
									"理事判定",
									"コメント",
									"関連"
							};
						}
						for(String name: printItems) {
							item = aset.getItemByName(name);
							// Items are looked up by fixed name and must exist in the set; a
							// disabled item for this category mode is skipped along with its
							// separator line.
							if(item.isEnabled(catmode)) {
								// Choice items get a narrow two-column row of 35% width, while
								// every other item spans the full width as a title-over-body
								// block.
								if(item instanceof MCItem) {
									ep.print(
										EdbDoc.createTable(new EdbDoc.TableWidth(35.0,new double[]{50.0,50.0})).add(
											EdbDoc.createTableRow().add(
												createYearReport_item(aset,name,EdbDoc.CellAlign.MiddleCenter,grayColor,EdbDoc.CellAlign.MiddleCenter,null)
										)));
								} else {
									ep.print(
										EdbDoc.createTable(new EdbDoc.TableWidth(100.0,new double[]{100.0})).add(
											createYearReport_item2(aset,name,EdbDoc.CellAlign.TopLeft,grayColor,EdbDoc.CellAlign.TopBoth,null)
									));
								}
								ep.print(myDOCX.ThinLine);
							}
						}
					}
				}
			}
			// Divisions are printed after the parent, each recursively with its own divisions, and
			// each starts on a new page only if something was already printed.
			for(C d: Category.getDivisions(cat)) {
				// Divisions with a void year or excluded by the config are skipped and do not set
				// printed.
				if(d.yearIsVoid(y) || !config.toBePrinted(d)) continue;
				if(printed) newPage();
				print(new EdbDoc.Text(getYearReportTitle(storage,d,y,true)));
				// Flushes the buffered title before recursing so it lands ahead of the division's
				// own tables.
				myDOCX.flush();
				printYearReport(d, y, config);
				printed = true;
			}
			// True if this category or any division produced output; a void year with no printable
			// divisions returns false.
			return printed;
		}

	}

}
