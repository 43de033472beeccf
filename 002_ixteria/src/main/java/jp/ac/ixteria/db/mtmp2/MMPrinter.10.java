package jp.ac.ixteria.db.mtmp2;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import jp.ac.ixteria.db.utlf.content.UReference;
import jp.ac.ixteria.db.utlf.content.UString;
import jp.ac.ixteria.edb.EDB;
import jp.ac.ixteria.edb.EdbDoc;
import jp.ac.ixteria.edb.EdbDoc.Attribute;
import jp.ac.ixteria.edb.EdbDoc.CellType;
import jp.ac.ixteria.edb.EdbDoc.Container;
import jp.ac.ixteria.edb.EdbDoc.Content;
import jp.ac.ixteria.edb.EdbDoc.ListingType;
import jp.ac.ixteria.edb.EdbDoc.RowSpan;
import jp.ac.ixteria.edb.EdbDoc.Text;
import jp.ac.ixteria.edb.EdbDoc.TextAlign;
import jp.ac.ixteria.edb.EdbDoc.TextSize;
import jp.ac.ixteria.edb.EdbDoc.TextWeight;
import jp.ac.ixteria.edb.doc.HTML.Attr;
import jp.ac.ixteria.edb.doc.HTML.RawText;
import jp.ac.ixteria.edb.doc.HTML.Style;

public abstract class MMPrinter<C extends Category> {

	MTMPEditorInf<C> editor;
	EDB edb;
	EdbDoc doc;
	int mtmpVersion;
	
	/*/
	 * 進捗レベルなどの集計
	 */
	public class LevelCount {
		/**
		 * plan and division are indexed by level 0 to 4, matching LevelBGC; plans and divisions
		 * hold the totals shown in the row headers.
		 */
		int plans;
		int plan[] = new int[5];
		int divisions;
		int division[] = new int[5];
		HashMap<String,LevelCount1> mgrs = new HashMap<String,LevelCount1>();
	}
	
	public static boolean grapher_enable = false;
	protected boolean doLink;
	protected boolean makeHistory;
	
	/*=========================================================================
	 * HTML
	 */
	public static class HTML<C extends Category> extends MMPrinter<C> {
		private static final Attr Attr_class_contents = Attr.Class_contents;
		private static final Attr Attr_width_100 = Attr.Width_p100;
		private static final Attr Attr_width_20 = Attr.v_width("20%");
		private static final Style Style_padding_2px = new Style("padding","2px");
		
		static final String GradeBGC[] = {
			"#f0f0f0", "#ffe0e0", "#ffffc0", "#e0ffe0", "#c0ffff"
		};
		static final String LevelBGC[] = {
			"#f0f0f0", "#ffe0e0", "#ffffc0", "#e0ffe0", "#c0ffff"
		};
		
		
		/*######################################################################
		 * 年度（y）指定された中期計画進捗状況要旨を作成。ツリー構造を持つ
		 */
		private ArrayList<Content> createYSummary(C cat, int y, Container row, Maintainer maintainers, Config config) {
			ArrayList<Content> list = new ArrayList<Content>();
			Container td_rowspan = null;
			// Returning an empty list without touching the carried row lets the caller pass that
			// row on to the next sibling.
			if (!config.toBePrinted(cat)) {
				return list;
			}
			
			cat.retrieveContent();
			cat.getCategoryClass();
			// Full-width rows span the two leading cells plus one column per selected item.
			int fullcolsize = 2 + config.s_items.size();
			
			YSet yset = cat.getYSet(y);
			// With no YSet for this year, neither this category nor any of its children is
			// printed.
			if (yset == null) return list;
			
			/* cat のYSetがある場合 *********************************************************/
			if (!cat.yearIsVoid(y) && cat.parent != null) {

				if (cat.isCommonView()) {
					MValue mv = cat.getItemDisplayValue(cat.getItemByName("共通観点"));
					// A full-width row cannot share a row with a leading cell, so any pending row
					// is flushed first and then dropped.
					if (row != null) list.add(row);
					list.add(
						EdbDoc.createTableRow().add(
							EdbDoc.createCell(1,fullcolsize,TextWeight.Bold).fgc("purple").addText("《共通観点等》").addText(mv)
						)
					);
					row = null;
				} else if (cat.isIndex()) {
					MValue mv = cat.getItemDisplayValue(cat.getItemByName("指標"));
					if (row == null) row = EdbDoc.createTableRow();
					row.add(td_rowspan = EdbDoc.createCell(TextAlign.Top).fgc("purple").bgc("white").addText("《指標》").addText(mv));
					
				} else if (!cat.isYearly()) {
					MValue mv = cat.getItemDisplayValue(cat.getItemByName("中期目標"));
					// A numbered goal gets its own full-width heading row; an unnumbered one
					// becomes a leading cell that spans its children.
					if (mv.isNumbered()) {
						if (row != null) list.add(row);
						row = EdbDoc.createTableRow().add(EdbDoc.createCell(1,fullcolsize).addText(mv));
						list.add(row);
						row = null;
					} else {
						if (row == null) row = EdbDoc.createTableRow();
						row.add(td_rowspan = EdbDoc.createCell(TextAlign.Top).bgc("white").addText(mv));
					}
					
				} else /* isYearly */ {
					if (row == null) row = EdbDoc.createTableRow();
					
					int grade = 0;
					if (config.isSelectedItem("進捗状況") || config.isSelectedItem("役員判定")) grade = getGrade(cat,yset);
					// getGrade must return 0 to 4; GradeBGC has five entries, and any other index
					// throws ArrayIndexOutOfBoundsException.
					row.bgc(GradeBGC[grade]);
					
					if (cat.isPlan()) {
						row.add(
							EdbDoc.createCell(TextAlign.Top).add(
								createLinktoMTMP(cat.getDataDir() + "/" + cat.getCodeName() + "/state" + (config.withDivision ? "-with-division" : "") + ".html",
												cat.getItemDisplayValue(cat.getItemByName("中期計画"),y), doLink))
						);
					} else {
						if (config.isSelectedItem("年度計画")) {
							row.add(
								EdbDoc.createCell(TextAlign.Top,TextAlign.Right).bgc("white").addText("")
							);
						} else {
							Container td = EdbDoc.createCell(TextAlign.Top,TextAlign.Right).bgc("white");
							if (cat.isSpecialMention()) td.fgc("maroon");
							else 
							if (cat.isIndexMeasure()) td.fgc("purple");
							row.add(td.addText("(" + cat.getDivisionName() + ")"));
						}
					}
					if (config.isSelectedItem("計画コード")) {
						row.add(EdbDoc.createCell(Attr.v_id(cat.getCodeName()),TextAlign.Center,Attribute.NoWrap).add(createLinktoMTMP(cat.getDataDir() + "/" + cat.getCodeName() + "/state.html",cat.getCodeName(), doLink)));
					}
					if (config.isSelectedItem("年度計画")) {
						Content con = null;
						if (cat.isPlan()) {
							con = new Text(yset.getItemDisplayValue(yset.getItemByName("年度計画")));
							if (doLink) con = con.linkTo("../" + cat.getCodeName() + "/report" + (config.withDivision ? "-with-division" : "") + cat.getKeyOfYear(y) + ".html");
							con = EdbDoc.createCell(TextAlign.Top).add(con);
						} else {
							con = new Text(cat.getDivisionName());
							// The "-with-division" report is linked only for an index measure that
							// has divisions, and only when divisions are shown.
							if (doLink) con = con.linkTo("../" + cat.getCodeName() + "/report" + (cat.isIndexMeasure() && cat.hasDivisions() && config.withDivision ? "-with-division" : "") + cat.getKeyOfYear(y) + ".html");
							con = new Container(new Text("("), con, new Text(")"));
							if (cat.isSpecialMention()) con = con.fgc("maroon");
							else
							if (cat.isIndexMeasure()) con = con.fgc("purple");
							con = EdbDoc.createCell(TextAlign.Top,TextAlign.Right).add(con);
						}
						row.add(con);
					}

					/*/ 
					 * 計画コード、年度計画以外の項目
					 */
					for (MItem mi : yset.getItems()) {
						String n = mi.getName();
						if ("年度計画".equals(n)) continue;
						if (config.isSelectedItem(n)) {
							int width = mi.getWidth();
							Container con = EdbDoc.createCell();
							// Layout follows the item width: under 20 it is centred and unwrapped
							// (except 作成者), under 40 it is centred, and wider items are
							// top-aligned.
							if (width < 20 && !"作成者".equals(n)) con.add(TextAlign.Center).add(Attribute.NoWrap);
							else if (width < 40) con.add(TextAlign.Center);
							else con.add(TextAlign.Top);
							if (yset.isDraft()) {
								con.add(EdbDoc.createBlock("(責任者承認待ち)",Attribute.NoWrap,TextSize.p70).fgc("red"));
								con.addText("\n");
							}
							con.addText(yset.getItemDisplayValue(yset.getItemByName(n)));
							/*/ 
							 * 進捗状況に、進捗状況＋役員判定をつける
							 */
							if ("進捗状況".equals(n) && mtmpVersion >= 3) {
								if (!yset.isDraft()) {
									if (!config.isSelectedItem("役員判定")) {
										MValue mv2 = yset.getItemDisplayValue(yset.getItemByName("役員判定"));
										if (mv2.isValid()) {
											con.addText("（自己判定）\n").addText(mv2 + "（役員会判定）");
										}
									}
								}
							}
							/*/
							 * グラフ画像を追加
							 */
							if ("進捗状況".equals(n) && mtmpVersion >= 3 && grapher_enable && cat.isPlan()) {
								con.addText("\n")
								.add(createImageLink("../"+cat.getCodeName()+"/"+"achievement"+".png", "3cm", "3cm"),
									RawText.NewLine,
									createAchievementRatioContent(cat, y));
							}
							row.add(con);
						}
					}

					if (config.isSelectedItem("担当者")) { 
						row.add(createChargersCell(cat.dict.getObjectList(UString.class, cat.getItemByName("担当者").getPath())));
					}
					if (config.isSelectedItem("WRITER")) {
						row.add(createWritersCell(cat.getWriters(maintainers, false)).add(TextAlign.Top,TextSize.p85));
					}
					if (config.isSelectedItem("READER")) {
						List<UReference> writers = new ArrayList<UReference>();
						// Writers are fetched only when the WRITER column is shown; otherwise an
						// empty list is passed.
						if (config.isSelectedItem("WRITER")) writers = cat.getWriters(maintainers, false);
						row.add(createReadersCell(cat.getReaders(maintainers, false), maintainers, writers).add(TextAlign.Top,TextSize.p85));
					}
					if (config.isSelectedItem("更新")) {
						Container td = EdbDoc.createCell(TextAlign.Center,TextAlign.Middle,new Style("line-height","1"),Attribute.NoWrap);
						if (cat.yearIsFixed(y)) {
							td.bgc("#d0d0ff");
						}
						td.add(createLastUpdateDate(cat.getLastUpdateY(y)));
						row.add(td);
					}
					list.add(row);
					row = null;
				}
			}
			
			ArrayList<Content> clist = new ArrayList<Content>();
			/* 階層下位 ****************************************************************************/
			if (cat.isPlan()) {
				// For a plan, the pending row is flushed here, so its children never share it.
				if (row != null) list.add(row);
				row = null;
			}
				
			for (C c : Category.getChildren(cat)) {
				if (!config.toBePrinted(c)) continue;
				clist.addAll(createYSummary(c,y,row,maintainers,config));
				// A child that printed nothing leaves the carried row unused, so the next child
				// gets it; once any row has come back, the shared cell has been placed and later
				// children start fresh rows.
				if (clist.size() > 0) row = null;
			}
			
			for (C c : Category.getDivisions(cat)) {
				if (!config.toBePrinted(c)) continue;
				clist.addAll(createYSummary(c,y,row,maintainers,config));
				row = null;
			}
			
			if (cat.hasSpecialMentions() && config.toBePrinted(Category.getSpecialMentions(cat))) {
				if (row != null) clist.add(row);
				clist.add(
					EdbDoc.createTableRow().add(
						EdbDoc.createCell(1,fullcolsize,TextWeight.Bold).fgc("maroon").addText("《特記事項》(特定の中期計画に依らない特記事項)")
					)
				);
				// The special mentions share one blank leading cell: it goes into the first
				// mention's row and then spans all rows they produce.
				row = EdbDoc.createTableRow();
				Container td_rows = null;
				row.add(td_rows = EdbDoc.createCell(TextAlign.Top).bgc("white").addText(""));
				int rows = 0;
				for (C s : Category.getSpecialMentions(cat)) {
					ArrayList<Content> l = createYSummary(s,y,row,maintainers,config);
					rows += l.size();
					clist.addAll(l);
					row = null;
				}
				// Its span is the total of the rows returned by every special mention, so it
				// covers the whole block.
				if (td_rows != null) td_rows.add(new RowSpan(rows));
			}
			
			if (cat.hasCommonViews() && config.toBePrinted(Category.getCommonViews(cat))) {
				if (row != null) { 
					clist.add(row);
					row = null;
				}
				clist.add(
					EdbDoc.createTableRow().add(
						EdbDoc.createCell(1,fullcolsize,TextWeight.Bold).fgc("purple").addText("《共通の観点等》(共通の観点等に対する取組状況)")
					)
				);
				for (C s : Category.getCommonViews(cat)) {
					clist.addAll(createYSummary(s,y,null,maintainers,config));
				}
			}
			// The goal or index cell sits in the first row handed down to the children, and that
			// row is counted in clist, so the cell spans its own row plus every descendant row.
			if (td_rowspan != null) td_rowspan.add(new RowSpan(clist.size()));
			list.addAll(clist);

			return list;
		}
		
		/*/ 
		 * 画像リンク
		 */
		private Container createImageLink(String fn, String w, String minw) {
			return 
				EdbDoc.createImage(fn)
				.add(Attr.v_width(w),new Style("min-width",minw),new Style("margin","0px"))
				.linkTo(fn, Attr.Target_blank);
		}
		
		/*/
		 * 担当者セルのコンテンツ
		 */
		private Container createChargersCell(List<UString> list) {
			Container con = EdbDoc.createCell();
			// The first person is marked ○ and each later one goes on a new line marked ・; an
			// empty list gives an empty cell.
			String prefix = "○ ";
			for (UString uo : list) {
				con.addText(prefix).addText(uo.getText());
				prefix = "\n・ ";
			}
			return con;
		}
		
		/*/
		 * 作成者セルのコンテンツ
		 */
		private EdbDoc.Content createWritersCell(List<UReference> writers) {
			Container con = EdbDoc.createCell();
			Container obj = null;
			for (UReference ur : writers) {
				// The comma is added to the previous name before the break, so the last name has
				// none: "A，" then "B".
				if (obj != null) {
					obj.addText("，");
					con.add(RawText.NewLine);
				}
				con.add(obj = new Text(getCaption(ur).getMain()).add(Attribute.NoWrap));
			}
			return con;
		}
		
		/*/
		 * 権限者セルのコンテンツ
		 */
		private EdbDoc.Content createReadersCell(List<UReference> readers, Maintainer maintainers, List<UReference> writers) {
			Container con = EdbDoc.createCell().addText("(").add(new Text("DIRECTOR").linkTo("#director")).addText(")");
			con.addText(" + (全担当者)");
			return con;
		}
		
		
		
		/*######################################################################
		 * 達成状況集計表
		 */
		public Content createLevelCount(LevelCount lc, boolean withDivision, boolean printManager) {
			// The header cells and both count rows check this same flag, so the level 0 column is
			// left out everywhere and the columns stay aligned.
			boolean printUndefined = false;
			
			Container contents = new Container();
			
			Container table = EdbDoc.createTable(Attr_width_100,TextWeight.Bold);
			Container tr;
			Container tag_td = EdbDoc.createCell(Style.v_width("15%"),TextAlign.Center,Style_padding_2px);
			Container tag_span80 = EdbDoc.createBlock(TextSize.p80);
			
			tr = EdbDoc.createTableRow().add(
				EdbDoc.createCell(CellType.Header,Attr_width_20, Style_padding_2px).addText(withDivision ? "中期計画 / 部局等取組" : "")
			);
			
			ArrayList<Content> l_levels = new ArrayList<Content>();
			if (printUndefined) l_levels.add(
			tag_td.duplicate().bgc(LevelBGC[0]).addText("未定義\n").add(
				tag_span80.duplicate().addText("(責任者承認待ちを含む)")
			));
			l_levels.add(
			tag_td.duplicate().bgc(LevelBGC[1]).addText("1 …").add(
				tag_span80.duplicate().addText("不十分")
			));
			l_levels.add(
			tag_td.duplicate().bgc(LevelBGC[2]).addText("2 …").add(
				tag_span80.duplicate().addText("おおむね良好")
			));
			l_levels.add(
			tag_td.duplicate().bgc(LevelBGC[3]).addText("3 …").add(
				tag_span80.duplicate().addText("良好")
			));
			l_levels.add(
			tag_td.duplicate().bgc(LevelBGC[4]).addText("4 …").add(
				tag_span80.duplicate().addText("非常に優れている")
			));
			table.add(tr.add(l_levels));

			/* 中期計画 ************************************************************************************/
			tr = EdbDoc.createTableRow().add(
				EdbDoc.createCell(CellType.Header,Style_padding_2px).addText("中期計画の達成状況 (" + lc.plans + "計画)")
			);
			// plan[g] counts the plans at level g; index 0 is the undefined level and is shown
			// only when printUndefined is set.
			for (int g = printUndefined ? 0 : 1; g < 5; g++) {
				tr.add(tag_td.duplicate().bgc(LevelBGC[g]).addText(""+lc.plan[g]));
			}
			table.add(tr);

			/* 部局等取組 *****************************************************************/
			if (withDivision) {
				tr =
				EdbDoc.createTableRow().add(
					EdbDoc.createCell(CellType.Header,Style_padding_2px).addText("部局等取組の達成状況 (" + lc.divisions + "取組)")
				);
				for (int g = printUndefined ? 0 : 1; g < 5; g++) {
					tr.add(tag_td.duplicate().bgc(LevelBGC[g]).addText(""+lc.division[g]));
				}
				table.add(tr);
			}
			
			contents.add(table);
			return contents;
		}
		
		
		
		@Override
		public boolean printASummaryPrefix(int achievement, Config config) {
			MTMPStorage<C> storage = editor.getStorage();
			
			Container container = createContainer(-1);
			container.add(createHeader("中期計画達成状況サマリ【" + storage.getNameOfJAchievement(achievement) + "】",false,null));
			if (doLink) {
				// The link points to the other variant: with divisions shown it links to the file
				// without the suffix, labelled "−", and otherwise to "-with-division", labelled
				// "＋".
				container.add(
					createLinktoDivision()
					.add(createLinkToHierarchy(null, storage.getNameOfJAchievement(achievement), 0, achievement, config.withDivision, makeHistory),
						 new Text(" ("), 
						 createLinktoMTMP(storage.getDataDir() + "/for-directors/achievement"
										+ (config.withDivision ? "" : "-with-division") + storage.getKeyOfAchievement(achievement)+".html",
										(config.withDivision ? "−" : "＋") + "部局等取組", true),
						 new Text(")"),
						 createLinkToOtherMedia(128)));
			}
			
			/*/ 
			 * 集計表
			 */
			
			if (config.isSelectedItem("達成状況")) {
				container.add(EdbDoc.createHeading(2,"全体の達成状況"));
				// A single LevelCount collects the totals of every top category for the overall
				// table.
				LevelCount lc = new LevelCount();
				for (C cat:editor.getMaster().getTopCategories()) {
					getLevelCount(lc,cat,achievement,config.withDivision);
				}
				container.add(
					new Container(EdbDoc.CT.Division,Attr_class_contents)
					.add(createLevelCount(lc,config.withDivision,true))
				);
			}
			
			/*/ 
			 * 目次
			 */
			container.add(EdbDoc.createHeading(2,"目次"));
			
			Container con = EdbDoc.createListing(ListingType.Definition);
			for (C cat:editor.getMaster().getTopCategories()) {
				MItem item = cat.getItemByName("中期目標");
				con.add(
					EdbDoc.createListing(
						ListingType.Definition,TextWeight.Bold)
						.add(new Text(getText(cat.getItemDisplayValue(item))).linkTo("#"+cat.getItemDisplayValue(item).getNumberOfNumberedText())));
				if (config.isSelectedItem("達成状況")) {
					con.add(
					EdbDoc.createDefinitionDescription()
					.add(createLevelCount(getLevelCount(new LevelCount(),cat,achievement,config.withDivision),config.withDivision,false))
					);
				}
			}
			container.add(con.enclosedBy(EdbDoc.CT.Division,Attr_class_contents));
			
			container.add(createFooter());
			container.print(doc);
			newPage();
			return false;
		}
	}
}
