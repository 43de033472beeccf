package jp.ac.ixteria.db.mtmp2;
import java.util.ArrayList;
import java.util.HashMap;
import jp.ac.ixteria.db.utlf.UTLFException;
import jp.ac.ixteria.edb.EDB;
import jp.ac.ixteria.edb.EdbDoc;
import jp.ac.ixteria.edb.EdbDoc.CT;
import jp.ac.ixteria.edb.EdbDoc.CellType;
import jp.ac.ixteria.edb.EdbDoc.Container;
import jp.ac.ixteria.edb.EdbDoc.Content;
import jp.ac.ixteria.edb.EdbDoc.ListingType;
import jp.ac.ixteria.edb.EdbDoc.Text;
import jp.ac.ixteria.edb.EdbDoc.TextWeight;
import jp.ac.ixteria.edb.doc.HTML.Attr;
import jp.ac.ixteria.edb.doc.HTML.Style;

/**
 * 中期計画・年度計画のレポートの印刷
 * 
 * Printer of MTMP/YPlan
 */
public abstract class MMPrinter<C extends Category> {
	MTMPEditorInf<C> editor;
	EDB edb;
	EdbDoc doc;
	protected boolean doLink;
	protected boolean makeHistory;
	
	// PRINTING A LEVEL COUNT
	public class LevelCount {
	int plans;
	/**
	 * Counts indexed by progress level 0 to 4, with 0 as undefined; the printed rows read these by
	 * the same index.
	 */
	int[] plan=new int[5];												// 本部の指定予測の進捗度
	int divisions;
	int[] division=new int[5];											// 全部局の指定予測の進捗度
	HashMap<String,LevelCount1> mgrs=new HashMap<>();	// 進捗担当部局
	}
	
	// PRINTING IN HTML/MTMP FORMAT
	public static class HTML<C extends Category> extends MMPrinter<C> {
		private static final Attr Attr_class_contents=Attr.Class_contents;
		private static final Attr Attr_width_100=Attr.Width_p100;
		private static final Attr Attr_width_20=Attr.v_width("20%");
		private static final Style Style_padding_2px=new Style("padding","2px");

		/**
		 * One background colour per level index, 0 to 4, matching the plan and division counts in
		 * LevelCount; index 0 is the undefined level.
		 */
		static final String[] LevelBGC=new String[] {"#f0f0f0","#ffe0e0","#ffffc0","#e0ffe0","#c0ffff"};
		// Print level count
		public Content createLevelCount(LevelCount lc,boolean withDivision,boolean printManager) {
			// While this is false, the undefined column and index 0 of the counts are left out, so
			// the header and data rows both start at level 1 and stay aligned.
			boolean printUndefined=false;
			Container contents=new Container();
			Container table=EdbDoc.createTable(Attr_width_100,TextWeight.Bold);
			Container tag_td=EdbDoc.createCell(Style.v_width("15%"),EdbDoc.TextAlign.Center,Style_padding_2px);
			Container tag_span80=EdbDoc.createBlock(EdbDoc.TextSize.p80);
			Container tr=EdbDoc.createTableRow().add(EdbDoc.createCell(CellType.Header,Attr_width_20,Style_padding_2px).addText(withDivision?"中期計画 / 部局等取組":""));
			ArrayList<Content> l_levels=new ArrayList<>();
			if (printUndefined) l_levels.add(tag_td.duplicate().bgc(LevelBGC[0]).addText("未定義\n").add(tag_span80.duplicate().addText("(責任者承認待ちを含む)")));
			l_levels.add(tag_td.duplicate().bgc(LevelBGC[1]).addText("1 …").add(tag_span80.duplicate().addText("不十分")));
			l_levels.add(tag_td.duplicate().bgc(LevelBGC[2]).addText("2 …").add(tag_span80.duplicate().addText("おおむね良好")));
			l_levels.add(tag_td.duplicate().bgc(LevelBGC[3]).addText("3 …").add(tag_span80.duplicate().addText("良好")));
			l_levels.add(tag_td.duplicate().bgc(LevelBGC[4]).addText("4 …").add(tag_span80.duplicate().addText("非常に優れている")));
			table.add(tr.add(l_levels));
			tr=EdbDoc.createTableRow().add(EdbDoc.createCell(CellType.Header,Style_padding_2px).addText("中期計画の達成状況 ("+lc.plans+"計画)"));
			// Must start at the same index as the header cells above, or the counts shift one
			// column against their labels.
			for (int g=(printUndefined)?0:1;g<5;g++) tr.add(tag_td.duplicate().bgc(LevelBGC[g]).addText(""+lc.plan[g]));
			table.add(tr);
			if (withDivision) {
				tr=EdbDoc.createTableRow().add(EdbDoc.createCell(CellType.Header,Style_padding_2px).addText("部局等取組の達成状況 ("+lc.divisions+"取組)"));
				for (int g=(printUndefined)?0:1;g<5;g++) tr.add(tag_td.duplicate().bgc(LevelBGC[g]).addText(""+lc.division[g]));
				table.add(tr);
			}
			contents.add(table);
			return(contents);
		}

		/** 達成状況サマリの表紙(全体の達成状況と目次)を出力する */
		@Override public boolean printASummaryPrefix(int a,Config config) {
			MTMPStorage<C> storage=editor.getStorage();
			Container container=createContainer(-1);
			container.add(createHeader("中期計画達成状況サマリ【"+storage.getNameOfJAchievement(a)+"】",false,null));
			if (doLink) container.add(
				createLinktoDivision().add(
					createLinkToHierarchy(null,storage.getNameOfJAchievement(a),0,a,config.withDivision,makeHistory),
					new Text(" ("),createLinktoMTMP(storage.getDataDir()+"/for-directors/achievement"+((!config.withDivision)?"-with-division":"")+storage.getKeyOfAchievement(a)+".html",((config.withDivision)?"−":"＋")+"部局等取組",true),new Text(")"),
					createLinkToOtherMedia(128)
				)
			);
			if (config.isSelectedItem("達成状況")) {
				container.add(EdbDoc.createHeading(2,"全体の達成状況"));
				LevelCount lc=new LevelCount();
				// One LevelCount is shared across all top categories, so this row totals every
				// category; the table of contents below uses a fresh count per category.
				for (C cat:editor.getMaster().getTopCategories()) getLevelCount(lc,cat,a,config.withDivision);
				container.add(new Container(CT.Division,Attr_class_contents).add(createLevelCount(lc,config.withDivision,true)));
			}
			container.add(EdbDoc.createHeading(2,"目次"));
			Container con=EdbDoc.createListing(ListingType.Definition);
			for (C cat:editor.getMaster().getTopCategories()) {
				MItem item=cat.getItemByName("中期目標");
				con.add(EdbDoc.createListing(ListingType.Definition,TextWeight.Bold)
					.add(new Text(getText(cat.getItemDisplayValue(item))).linkTo("#"+cat.getItemDisplayValue(item).getNumberOfNumberedText())));
				if (config.isSelectedItem("達成状況"))
					con.add(EdbDoc.createDefinitionDescription()
						.add(createLevelCount(getLevelCount(new LevelCount(),cat,a,config.withDivision),config.withDivision,false)));
			}
			container.add(con.enclosedBy(CT.Division,Attr_class_contents));
			container.add(createFooter());
			container.print(doc);
			// The cover sheet always ends with a page break so the first category summary starts
			// on its own page.
			newPage();
			return(false);
		}
		private Container createASummaryHeaderRow(YSet yset,ASet aset,Config config) {
			// Plan columns shrink by 5% per selected item, clamped to 25 to 50. For example, 4
			// items give 80, clamped to 50, so the columns are 50*2/8=12% and 50*3/8=18%. 16 items
			// give 20, raised to 25, so they are 6% and 9%, because integer division truncates.
			int wp=(100-config.s_items.size()*5);
			if (wp<25) wp=25;
			if (wp>50) wp=50;
			Container con=EdbDoc.createTableRow();
			// The columns are added in the same order that createASummary fills its cells, so
			// header and body stay aligned.
			con.add(EdbDoc.createCell(CellType.Header,Style.v_width((wp*2/8)+"%")).addText("中期目標"));
			con.add(EdbDoc.createCell(CellType.Header,Style.v_width((wp*3/8)+"%")).addText("中期計画"));
			if (config.isSelectedItem("計画コード"))
				con.add(EdbDoc.createCell(CellType.Header,Style.v_width("1%"),EdbDoc.Attribute.NoWrap).addText("計画コード"));
			for (MItem mi:yset.getItems()) {
				String n=mi.getName();
				if (!config.isSelectedItem(n)) continue;
				con.add(EdbDoc.createCell(CellType.Header).addText(mi.getTitle()));
			}
			for (MItem mi:aset.getItems()) {
				String n=mi.getName();
				if (!config.isSelectedItem(n)) continue;
				con.add(EdbDoc.createCell(CellType.Header).addText(mi.getTitle()));
			}
			if (config.isSelectedItem("担当者"))
				con.add(EdbDoc.createCell(CellType.Header,Style.v_width("10%")).addText("担当者"));
			if (config.isSelectedItem("WRITER"))
				con.add(EdbDoc.createCell(CellType.Header,Style.v_width("15%")).addText("WRITER"));
			if (config.isSelectedItem("READER"))
				con.add(EdbDoc.createCell(CellType.Header,Style.v_width("5%")).addText("READER"));
			if (config.isSelectedItem("達成状況"))
				con.add(EdbDoc.createCell(CellType.Header,Style.v_width("5%")).addText("達成状況"));
			if (config.isSelectedItem("更新"))
				con.add(EdbDoc.createCell(CellType.Header,Style.v_width("5%")).addText("更新"));
			return(EdbDoc.createTableHead().add(con));
		}
		@Override public boolean printASummary(int a,Config config) {
			MTMPStorage<C> storage=editor.getStorage();
			try {
				editor.editorProgressReset(editor.getMaster().getNumberOfCategories((config.withDivision)?127:0x7b));
				int no=0;
				for (C cat:editor.getMaster().getTopCategories()) {
					editor.editorProgressIncrement();
					// The progress counter advances before the filter, so skipped categories still
					// count toward the total set above.
					if (!config.toBePrinted(cat)) continue;
					// Breaks the page before every printed category except the first. The counter
					// rises before the YSet and ASet checks, so a category skipped for missing
					// data still causes a break before the next one.
					if (no++>0) newPage(true);
					// Content is loaded before any item value, YSet or ASet is read from the
					// category.
					cat.retrieveContent();
					MItem item=cat.getItemByName("中期目標"); int y=a2y(a);
					YSet yset=cat.getYSet(y); if (yset==null) continue;
					ASet aset=cat.getASet(a); if (aset==null) continue;
					// Used both as the heading anchor and as the link fragment, which matches the
					// "#" links in the summary's table of contents.
					String anc=cat.getItemDisplayValue(item).getNumberOfNumberedText();
					Container container=createContainer(-1);
					container.add(createHeader("中期計画達成状況サマリ【"+storage.getNameOfJAchievement(a)+"】　："+"　"+getText(cat.getItemDisplayValue(item)),
									false,anc));
					if (doLink) container.add(
						createLinktoDivision().add(
							createLinkToHierarchy(null,cat.getNameOfJYear(y),0,y,config.withDivision,makeHistory),
							new Text(" ("),createLinktoMTMP(cat.getDataDir()+"/for-directors/achievement"+((!config.withDivision)?"-with-division":"")+cat.getKeyOfAchievement(a)+".html#"+anc,((config.withDivision)?"−":"＋")+"部局等取組",true),new Text(")"),
							createLinkToOtherMedia(128)
						)
					);
					Container div=new Container(CT.Division,Attr_class_contents);
					if (config.isSelectedItem("達成状況"))
						div.add(createLevelCount(getLevelCount(new LevelCount(),cat,y,config.withDivision),config.withDivision,false));
					// createASummary fills this collector while building rows, so the READER list
					// below must be built after the table.
					Maintainer maintainers=new Maintainer(storage);
					div.add(EdbDoc.createTable(Attr_width_100).add(
							createASummaryHeaderRow(yset,aset,config),
							EdbDoc.createTableBody().add(createASummary(cat,a,null,maintainers,config))
					));
					if (config.isSelectedItem("READER")) div.add(createDirectors(maintainers,"director"));
					container.add(div);
					container.add(createFooter());
					container.print(doc);
				}
				editor.editorProgressReset((editor.getMaster().getNumberOfCategories((config.withDivision)?127:0x7b)));
			} catch (UTLFException ex) { edb.trace(ex); }
			return(true);
		}
	}
}
