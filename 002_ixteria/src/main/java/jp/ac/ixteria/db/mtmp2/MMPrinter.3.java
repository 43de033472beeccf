package jp.ac.ixteria.db.mtmp2;
import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.temporal.ChronoField;
import java.time.temporal.Temporal;
import java.util.HashMap;

import jp.ac.ixteria.db.common.ChronoUtility;
import jp.ac.ixteria.db.common.IOUtility;
import jp.ac.ixteria.db.common.TextUtility;
import jp.ac.ixteria.edb.EDB;
import jp.ac.ixteria.edb.EdbDoc;
import jp.ac.ixteria.edb.EdbDocSpi;
import jp.ac.ixteria.edb.EdbPrint;

public abstract class MMPrinter<C extends Category> {
	
	MTMPEditorInf<C> editor;
	EDB edb;
	EdbDoc doc;
	EdbPrint ep;

	//////////////////////////////////////////////////////////////////////
	// getAchievementTitle
	//////////////////////////////////////////////////////////////////////
	
	/** 
	 * 達成状況確認シートのタイトルを作成する．
	 * 
	 * @param storage ストレージ．
	 * @param mode セクションの出力モードを示す値．
	 * @return タイトル．
	 */
	public String getAchievementTitle(MTMPStorage<C> storage, int mode){
		String title="";
		if(mode==64){
			title+="共通の観点等に対する《取組状況》";
		}else if(mode==8){
			title+="特定の中期計画に依らない《特記事項》";
		}else if(mode==4){
			title+=editor.getStorage().getNameOfMTMP()+"期間 部局等取組 達成状況確認シート";
		}else{
			title+=editor.getStorage().getNameOfMTMP()+" 達成状況確認シート";
		}
		return title;
	}
	public String getAchievementTitle(MTMPStorage<C> storage, C cat){
		String title="";
		if(cat.isIndexMeasure()){
			title+="共通の観点等に対する《取組状況》";
		}else if(cat.isSpecialMention()){
			title+="特定の中期計画に依らない《特記事項》";
		}else if(cat.isDivision()){
			title+=editor.getStorage().getNameOfMTMP()+"期間 部局等取組 達成状況確認シート";
		}else{
			title+=editor.getStorage().getNameOfMTMP()+" 達成状況確認シート";
		}
		// The plan code is always appended, for example "…（計画コード: code; division）", and the
		// division part appears only for divisioned categories.
		title+="（計画コード: "+cat.getCodeName();
		if(cat.isDivisioned()) title+= ("; "+cat.getDivisionName());
		title+="）";
		return title;
	}

	//////////////////////////////////////////////////////////////////////
	// getGrade/Count
	//////////////////////////////////////////////////////////////////////

	// prefetchContent
	// 配下のツリー構造のコンテントを事前取得しておく．
	protected void prefetchYearlyData(C cat, int mode){
		// Content is fetched only when bit 4 is set, and storage is assigned before the fetch.
		// Without bit 4 the walk still runs but fetches nothing and skips divisions.
		if((mode&4)!=0){
			cat.setStorage(editor.getStorage());
			cat.prefetchContent();
		}

		// ツリー構造で配下を辿って，コンテントを取得する．
		for(C c: Category.getChildren(cat)){
			if(((mode&4)==0) && c.isDivision()) continue; // モード4を含まないときは，部局対応を辿らない．
			prefetchYearlyData(c, mode);
		}

		// Bits 8 and 0x40 match the title modes 8 and 64 for special mentions and common views.
		if((mode&8)!=0){
			// 《特記事項》も対処する．
			for(C c: Category.getSpecialMentions(cat))
				prefetchYearlyData(c, mode);
		}

		if((mode&0x40)!=0){
			// 《共通の観点等》も対処する．
			for(C c: Category.getCommonViews(cat))
				prefetchYearlyData(c, mode);
		}
	}
	protected void prefetchYearlyData(int mode){
		// トップレベルのカテゴリを取得する．
		for(C c: editor.getMaster().getTopCategories()){
			prefetchYearlyData(c, mode);
		}
	}
	
	// getGrade
	protected int getGrade(C cat, YSet yset, String[] names){
		int grade=0;
		// A draft always scores 0, whatever the category.
		if(yset.isDraft()){
			return 0;
		} else if(cat.isIndexMeasure()){
			MValue mv=yset.getItemDisplayValue(yset.getItemByName("取組状況"));
			// Index measures and special mentions score only 3 or 0, depending on whether their
			// single text item holds a valid value.
			return mv.valueIsValid() ? 3 : 0;
		} else if(cat.isSpecialMention()){
			MValue mv=yset.getItemDisplayValue(yset.getItemByName("特記事項"));
			return mv.valueIsValid() ? 3 : 0;
		}else{
			return yset.getGrade(names);
		}
	}
	protected int getGrade(C cat, YSet yset){
		return getGrade(cat, yset, new String[]{ "役員判定", "進捗状況" }); 
	}
	protected int getGradeBySelf(C cat, YSet yset){
		return getGrade(cat, yset, new String[]{ "進捗状況" }); 
	}
	protected int getGradeByDirector(C cat, YSet yset){
		return getGrade(cat, yset, new String[]{ "役員判定" }); 
	}
	
	// getLevel
	protected int getLevel(C cat, ASet aset){
		return aset==null ? 0 :
			aset.getLevel(new String[] { "理事判定", "自己判定" });
	}
	protected int getLevelBySelf(C cat, ASet aset){
		return aset==null ? 0 : aset.getLevel(new String[] { "自己判定" });
	}
	protected int getLevelByDirector(C cat, ASet aset){
		return aset==null ? 0 : aset.getLevel(new String[] { "理事判定" });
	}
	
	// getPresentDate/YTH
	protected ZonedDateTime getPresent(){
		return ChronoUtility.nowAsUTCDateTime();
	}
	protected String getPresentDate(){
		return getDateString(ZonedDateTime.now(ZoneId.systemDefault()));
	}
	protected String getDateString(Temporal temp){
		return ChronoUtility.toDateTimeText(temp).toString();
	}
	/**
	 * Returns a zero-based year index within the master's period. January to March belong to the
	 * previous index. For example, with a start year of 2022, February 2024 gives 2024-2022-1=1.
	 * The result is clamped to 0 through getNumberOfYears()-1.
	 */
	protected int getPresentYth(MTMPMaster<C> master){
		// This uses UTC, while getPresentDate uses the system zone, so near midnight the two can
		// fall on different days.
		ZonedDateTime dt=getPresent();
		int y=dt.get(ChronoField.YEAR)-master.getStartYear();
		if(dt.get(ChronoField.MONTH_OF_YEAR)<=3) y--;
		if(y<0) y=0;
		int years=master.getNumberOfYears();
		if(y>=years) y=years-1;
		return y;
	}

	//////////////////////////////////////////////////////////////////////
	// GradeCount
	//////////////////////////////////////////////////////////////////////

	public static class GradeCount1 {
		int num;
		int[] count=new int[5];
	}
	public static class GradeCount {
		public int plans;
		public int[] plan=new int[5];
		public int divisions;
		public int[] division=new int [5];
		public HashMap<String, GradeCount1> mgrs=new HashMap<String, GradeCount1>();
	}

	/**
	 * Counts accumulate into gc across the recursion, so one instance serves a whole tree. Each
	 * grade is used as an index into arrays of length 5, so getGrade must return 0 to 4.
	 */
	public GradeCount getGradeCount(GradeCount gc, C cat, int y, boolean withDivision){
		
		cat.retrieveContent();
		
		YSet yset=cat.getYSet(y);
		// A category without a YSet for year y ends the walk here, so its children and divisions
		// are not counted either.
		if(yset==null) return gc;
		
		// A void year skips counting this category but still walks its children.
		if(!cat.yearIsVoid(y)){
			String mgr=getText(yset.getItemDisplayValue(yset.getItemByName("責任者")));
			GradeCount1 mgc=gc.mgrs.get(mgr);
			// Managers are keyed by the display text of 責任者, so categories with the same text
			// share one tally. An entry is created even when the category is neither a plan nor a
			// division, leaving num at 0.
			if(mgc==null) gc.mgrs.put(mgr, mgc=new GradeCount1());
			
			if(cat.isPlan()){
				int grade=getGrade(cat, yset);
				gc.plan[grade]++;
				gc.plans++;
				mgc.num++;
				mgc.count[grade]++;
			}else if(cat.isDivision()){
				int grade=getGrade(cat, yset);
				gc.division[grade]++;
				gc.divisions++;
				mgc.num++;
				mgc.count[grade]++;
			}
		}
		
		for(C c: Category.getChildren(cat)){
			getGradeCount(gc, c, y, withDivision);
		}
		
		if(withDivision){
			for(C c: Category.getDivisions(cat)){
				getGradeCount(gc, c, y, withDivision);
			}
		}
		
		return gc;
	}

	//////////////////////////////////////////////////////////////////////
	// LevelCount
	//////////////////////////////////////////////////////////////////////

	public class LevelCount1 {
		int num;
		int[] count=new int[5];
	}
	public class LevelCount {
		int plans;
		int[] plan=new int[5];
		int divisions;
		int[] division=new int [5];
		HashMap<String, MMPrinter<C>.LevelCount1> mgrs=new HashMap<String, MMPrinter<C>.LevelCount1>();
	}

	public LevelCount getLevelCount(LevelCount lc, C cat, int achievement, boolean withDivision){
		
		cat.retrieveContent();
		
		if(!cat.hasAchievement()){
			// 実績を持たないカテゴリは集計せず，配下のみ辿る．
		}else{
			int y=a2y(achievement);
			YSet yset=cat.getYSet(y);
			ASet aset=cat.getASet(achievement);
			// A missing YSet or ASet stops the walk before the children, unlike a category without
			// achievements, which still walks them.
			if(yset==null || aset==null) return lc;
			
			if(!cat.yearIsVoid(y) && !cat.achievementIsVoid(achievement)){
				String mgr=getText(yset.getItemDisplayValue(yset.getItemByName("責任者")));
				MMPrinter<C>.LevelCount1 mlc=lc.mgrs.get(mgr);
				if(mlc==null) lc.mgrs.put(mgr, mlc=new LevelCount1());
				
				if(cat.isPlan()){
					int level=getLevel(cat, aset);
					lc.plan[level]++;
					lc.plans++;
					mlc.num++;
					mlc.count[level]++;
				}else if(cat.isDivision()){
					int level=getLevel(cat, aset);
					lc.division[level]++;
					lc.divisions++;
					mlc.num++;
					mlc.count[level]++;
				}
			}
		}
		
		for(C c: Category.getChildren(cat)){
			getLevelCount(lc, c, achievement, withDivision);
		}
		
		if(withDivision){
			for(C c: Category.getDivisions(cat)){
				getLevelCount(lc, c, achievement, withDivision);
			}
		}
		
		return lc;
	}

	//////////////////////////////////////////////////////////////////////
	// MextReportContext
	//////////////////////////////////////////////////////////////////////
	
	static class MextReportContext {
		
		int number=0;
		int snumber=0;
		
		int labelColor=0xff0000;
		int textColor=0x40;
		
		String currentLabel=null;
		int branchLabel=1;
		
		/**
		 * Each call numbers a new label, for example 【1】, and resets branches. getBranchLabel then
		 * gives 【1-1】, 【1-2】 and so on. Call getLabel first; otherwise currentLabel is null and
		 * the branch text reads "null".
		 */
		String getLabel(){
			currentLabel=null;
			currentLabel=""+(++number);
			branchLabel=1;
			return("【"+currentLabel+"】");
		}
		String getBranchLabel(){
			return("【"+currentLabel+"-"+(branchLabel++)+"】");
		}
	}

	//////////////////////////////////////////////////////////////////////
	// HTML
	//////////////////////////////////////////////////////////////////////
	
	static public class HTML<C extends Category> extends MMPrinter<C> {
		public HTML(MTMPEditorInf<C> editor, EDB edb) { super(editor, edb); }
		public HTML(MTMPEditorInf<C> editor, EdbPrint printer) { super(editor, printer); }

		@Override public boolean is(String name) { return "HTML".equals(name); }
		
		@Override protected String conversion(String text) {
			// A lone ASCII or full-width period prints as empty text.
			if(".".equals(text) || "．".equals(text)) return "";
			else return text; 
		}

		@Override public String getExtension() { return ".html"; }

		/**
		 * A value of -1 means the depth is unknown, so links are built by a script on the page.
		 */
		private int directoryDepth=-1; 
		private File filename;
		protected PrintWriter pw;
		private boolean isSSL;
		public void setSSL(boolean isSSL){ this.isSSL=isSSL; }
		public void setDirectoryDepth(int directoryDepth){ this.directoryDepth=directoryDepth; }
		/**
		 * The SSL flag and directory depth are copied into the engine here, so setSSL and
		 * setDirectoryDepth must be called before open.
		 */
		@Override public void open(File file) throws IOException {
			filename=file;
			pw=IOUtility.openPrintWriter(
					file,
					IOUtility.CS_UTF8);
			ep=EdbPrint.getInstance(edb, "STANDARD", doc=EdbDoc.getInstance(edb, MyHTML.class, pw));
			EdbDocSpi spi=ep.getDoc().getEngine();
			if(spi instanceof MyHTML){ ((MyHTML)spi).setSSL(isSSL); ((MyHTML)spi).setDepth(directoryDepth); }
		}
		@Override public void close(){ pw.close(); }

		@Override public void start(String title){ ep.printStart(title); }
		@Override public void end(){ ep.printEnd(); }

		private static final jp.ac.ixteria.edb.doc.HTML.Attr Attr_class_contents=jp.ac.ixteria.edb.doc.HTML.Attr.Class_contents;

		private static final jp.ac.ixteria.edb.doc.HTML.Attr Attr_width_100=jp.ac.ixteria.edb.doc.HTML.Attr.Width_p100;
		private static final jp.ac.ixteria.edb.doc.HTML.Attr Attr_width_20=jp.ac.ixteria.edb.doc.HTML.Attr.v_width("20%");
		private static final jp.ac.ixteria.edb.doc.HTML.Style Style_width_10=jp.ac.ixteria.edb.doc.HTML.Style.v_width("10%");
		private static final jp.ac.ixteria.edb.doc.HTML.Style Style_width_80=jp.ac.ixteria.edb.doc.HTML.Style.v_width("80%");
		
		private static final jp.ac.ixteria.edb.doc.HTML.Style Style_padding_2px=new jp.ac.ixteria.edb.doc.HTML.Style("padding", "2px");
		private static final jp.ac.ixteria.edb.doc.HTML.Style Style_border_none=jp.ac.ixteria.edb.doc.HTML.Style.Border_none;

		@Override
		public void header(String title){ header(title, -1, false, null); }
		/**
		 * This opens a div that only footer closes, so every header needs a matching footer. A
		 * grade below 0 gives the plain id "container".
		 */
		private void header(String title, int grade, boolean draft, String anc){ 
			new jp.ac.ixteria.edb.doc.HTML.Tag("div",
					jp.ac.ixteria.edb.doc.HTML.Attr.v_id("container"+(grade>=0 ? grade : ""))).begin(doc);
			createHeader(title, draft, anc).print(doc);
		}
				
		@Override
		public void footer(){
			createFooter().print(doc);
			(new jp.ac.ixteria.edb.doc.HTML.Tag("div")).end(doc);
		}
		
		private EdbDoc.Container createContainer(int grade){
			return new EdbDoc.Container(
					EdbDoc.CT.Division,
					jp.ac.ixteria.edb.doc.HTML.Attr.v_id("container"+(grade>=0 ? grade : "")));
		}
		
		private EdbDoc.Content createHeader(String title, boolean draft, String anc){
			EdbDoc.Content con=new EdbDoc.Text(title);
			if(draft) con=(new EdbDoc.Container(con, EdbDoc.Text.Space, new EdbDoc.Text("(案)").fgc("red")));
			if(TextUtility.textIsValid(anc)) con=con.add(jp.ac.ixteria.edb.doc.HTML.Attr.v_id(anc));
			return (new EdbDoc.Container(EdbDoc.CT.Division, jp.ac.ixteria.edb.doc.HTML.Attr.v_id("header"))
					.add(con.enclosedBy(EdbDoc.CT.Heading1, EdbDoc.TextAlign.Center)));
		}
		private EdbDoc.Content createFooter(){
			return(EdbDoc.createParagraph("サンプル学院 IR室 / Institutional Research Office, Example Institute @ ")
					.addText(getPresentDate())
					.enclosedBy(EdbDoc.CT.Division, jp.ac.ixteria.edb.doc.HTML.Attr.v_id("footer")));
		}

		@Override
		public void newPage(){ newPage(false); }
		@Override
		public void newPage(boolean force){
			(new EdbDoc.Container(jp.ac.ixteria.edb.doc.HTML.RawText.NewLine,
					EdbDoc.createParagraph(new jp.ac.ixteria.edb.doc.HTML.Style("page-break-before", "always")),
					jp.ac.ixteria.edb.doc.HTML.RawText.NewLine,
					jp.ac.ixteria.edb.doc.HTML.RawText.NewLine,
					jp.ac.ixteria.edb.doc.HTML.RawText.NewLine)).print(doc);
		}
		
		private EdbDoc.Content createLinkToHierarchy(
				C cat, String cname, int type,
				int year,
				boolean withDivision,
				boolean withHistory){
			return createLinkToHierarchy(cat, cname, null, type, year, withDivision, withHistory);
		}
		private EdbDoc.Content createLinktoMTMP(String page, MValue mv, boolean active){
			return createLinktoMTMP(page, mv.getText(), active);
		}
		private EdbDoc.Content createLinktoMTMP(String page, String title, boolean active){
			if(!active){
				return EdbDoc.createBlock(title);
			}else if(directoryDepth>=0){
				// With a depth of 2, the link becomes "../../" followed by page. A depth of 0
				// leaves page unchanged.
				StringBuilder topDir=new StringBuilder();
				for(int i=0; i<directoryDepth; i++)
					topDir.append("../");
				return (new EdbDoc.Text(title)).linkTo(topDir+page);
			}else{
				// 階層の深さが不明なときは，ページ側のスクリプトでリンクを生成する．
				return new jp.ac.ixteria.edb.doc.HTML.Tag("script",
						jp.ac.ixteria.edb.doc.HTML.Attr.v_language("JavaScript"),
						jp.ac.ixteria.edb.doc.HTML.Attr.v_type("text/javascript"))
						.add(new jp.ac.ixteria.edb.doc.HTML.RawText("<!--\n"+"linktoMTMP('"+page+"', '"),
							new EdbDoc.Text(title),
							new jp.ac.ixteria.edb.doc.HTML.RawText("', "+(active ? "true" : "false")+");\t// -->"));
			}
		}
		/**
		 * The id is placed inside single quotes in the onclick script, so it must not contain a
		 * quote.
		 */
		private jp.ac.ixteria.edb.doc.HTML.Tag createBlockOnOffButton(String id){
			return new jp.ac.ixteria.edb.doc.HTML.Tag("input",
					jp.ac.ixteria.edb.doc.HTML.Attr.v_onclick("blockOnOff(this, '"+id+"');"),
					jp.ac.ixteria.edb.doc.HTML.Attr.v_type("button"),
					jp.ac.ixteria.edb.doc.HTML.Attr.v_value("▶"),
					EdbDoc.TextSize.p80);
		}

		@Override
		public void setPageTitle(String title){}

		private final int LINK_STATE=0x4;
		private final int LINK_ACHIEVEMENT=0x10;
		private final int LINK_EDIT=0x20;
		private final int LINK_WP=0x40;
		private final int LINK_SS=0x80;
		
		private EdbDoc.Container createLinktoDivision(){
			return new EdbDoc.Container(
					EdbDoc.CT.Division,
					Attr_class_contents,
					EdbDoc.TextSize.p80,
					EdbDoc.TextWeight.Bold,
					new jp.ac.ixteria.edb.doc.HTML.Style("padding-top", "2px"),
					new jp.ac.ixteria.edb.doc.HTML.Style("padding-bottom", "2px"));
		}
	}
}
