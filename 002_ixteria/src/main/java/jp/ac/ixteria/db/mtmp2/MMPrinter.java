package jp.ac.ixteria.db.mtmp2;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import jp.ac.ixteria.db.common.TextUtility;
import jp.ac.ixteria.edb.EDB;
import jp.ac.ixteria.edb.EdbDoc;
import jp.ac.ixteria.edb.EdbPrint;

public abstract class MMPrinter<C extends Category> {
    MTMPEditorInf<C> editor;
    EDB edb;
    EdbDoc doc;
	EdbPrint ep;
    int mtmpVersion;


    /**
     * This constructor leaves edb null, so getText() on a non-null value needs the EDB
     * constructor.
     */
    MMPrinter(MTMPEditorInf<C> edt, EdbPrint p){
	editor = edt;
	ep = p;
	// The storage version is read once here, and a2y() uses this copy.
	mtmpVersion = editor.getStorage().getVersion();
    }

    /**
     * This constructor leaves ep null, so print() needs the EdbPrint constructor.
     */
    MMPrinter(MTMPEditorInf<C> edt, EDB ec){
	editor = edt;
	edb = ec;
	mtmpVersion = editor.getStorage().getVersion();
    }

    public String getExtension(){ return ".txt"; }

    /**
     * This is the identity by default; every value produced through getText and the numbered
     * getters passes through it.
     */
    protected String conversion(String text){ return text; }


	public static boolean grapher_enable = false;
	static final String AchievementGraph = "achievement";
	static final int AchievementGraphWidth = 256;
	static final String AchievementGraphMinWidth = "4cm";
	static final double AchievementGraphYMax = 150.0;
	static final String GradeCountGraph = "grade-count";
	static final int GradeCountGraphWidth = 384;
	static final String GradeCountGraphMinWidth = "6cm";
	static final double GradeCountGraphYMax = 150.0;
	static String title_YearlyStatus = " 【年度毎の状況】";
	static String title_AchievementStatus = " 【第?期中期目標期間（平成??〜??年度）全体に係る（現時点の）状況】";
	// Storage versions up to 2 store the index in half steps starting from year 4
	int a2y(int a){
		// Integer division folds each pair of indexes onto one year, so with version 2 both a=4
		// and a=5 give 6, while version 3 and later return a unchanged.
		if(mtmpVersion<=2)
			return 4+a/2;
		else
			return a;
	}

    public String getText(MValue mv){
	// A null value gives "" and skips conversion(), as do the two numbered-text getters below.
	if(mv==null) return "";
	String text = mv.getText();

	// The verbose flag is switched off only for this conversion and then put back, so the caller's
	// setting on the shared EDB is kept.
	boolean tov = edb.getTextOperationVerbose();
	edb.setTextOperationVerbose(false);
	text = MTextPane.textConversion(edb, text);
	edb.setTextOperationVerbose(tov);

	return conversion(text);
    }

    public String getNumberOfNumberedText(MValue mv){
	return (mv==null) ? "" :  conversion(mv.getNumberOfNumberedText());
    }
    public String getBodyOfNumberedText(MValue mv){
	return (mv==null) ? "" : conversion(mv.getBodyOfNumberedText());
    }


    public boolean print(EdbDoc.Content... cons){ return ep.print(cons);	}
    public EdbDoc.Content createMValue(MValue mv){
	return new EdbDoc.Text(getText(mv));
    }
    public EdbDoc.Content createMValue(CharSequence pre, MValue mv, CharSequence post){
	return new EdbDoc.Container
	    (new EdbDoc.RawText(pre),new EdbDoc.Text(getText(mv)),new EdbDoc.RawText(post));
    }

    protected boolean bigdigit, doLink, makeHistory;
    public void setBigDigit(boolean bd){ bigdigit = bd; }
    public void setLink(boolean link){ doLink = link; }
    public void makeHistory(boolean mh){ makeHistory = mh; }


    public abstract void open(File out) throws IOException;
    public abstract void close();
    public abstract void start(String cmd);
    public abstract void end();

    public abstract void header(String title);
    public abstract void footer();
    public abstract void newPage();
	public abstract void newPage(boolean visible);
    public abstract void setPageTitle(String name);

    /**
     * The base printer answers true only for "TEXT", matching its ".txt" extension.
     */
    public boolean is(String name){ return "TEXT".equals(name); }


	public static class Config{

		int mode;
		boolean withDivision;
		Set<String> s_items, s_divisionNames, s_specified;
		
		boolean onlyDivisionConcerned = false, onlyDivisionSelected = false, onlySpecifiedCategories = false;
		public boolean yearsBeArrangedInRow = false, onlyPlanning=false, includeDivisions=false, withAchievement=true;
		
		public Config(int m, Set<String> its, boolean wd, Set<String> dnames){
			mode=m; s_items=its; withDivision=wd; s_divisionNames=dnames;
		}

		/**
		 * mode is a bit set, and this is true when any bit of m is present.
		 */
		boolean modeToBePrinted(int m){ return (mode & m) != 0; }

		boolean isSelectedItem(String name){
			// A null set means no filter, so every item counts as selected; the same holds for
			// division names and specified codes.
			if(s_items==null) return true;
			return s_items.contains(name);
		}
		boolean isSelectedDivision(String dname){
			if(s_divisionNames==null) return true;
			return s_divisionNames.contains(dname);
		}
		boolean isSelected(Category div){
			return isSelectedDivision(div.getDivisionName());
		}
		/**
		 * A non-division is kept when its own division is selected or when any child, division, or
		 * (under modes 8 and 16) special mention or common view is kept, searched recursively.
		 */
		boolean hasToBePrinted(Category cat){
			if(cat.isDivision())
				return isSelected(cat);
			else{
				String dname = cat.getDivisionName();
				if(TextUtility.textIsValid(dname)&&isSelectedDivision(dname)) return true;
				for(Category c:cat.getChildren()) if(hasToBePrinted(c)) return true;
				for(Category c:cat.getDivisions()) if(hasToBePrinted(c)) return true;
				// mode 8: special mentions
				if(modeToBePrinted(8))
					for(Category c:cat.getSpecialMentions()) if(hasToBePrinted(c)) return true;
				// mode 16: common views
				if(modeToBePrinted(16))
					for(Category c:cat.getCommonViews()) if(hasToBePrinted(c)) return true;
			}
			return false;
		}

		void setSpecified(Collection<? extends Category> categories)
		{
			// Each call replaces the earlier set rather than adding to it.
			s_specified = new HashSet<String>();
			for(Category c:categories) s_specified.add(c.getCodeName());

		}
		boolean isSpecified(Category cat){
			if(s_specified==null) return true;
			// A "中期目標" category has no code of its own to match, so it counts as specified when
			// any child is.
			if("中期目標".equals(cat.getKindName()))
			{
				for(Category c:cat.getChildren()) if(isSpecified(c)) return true;
				return false;
			}
			else
				return s_specified.contains(cat.getCodeName());
		}

		boolean toBePrinted(Category cat){
			
			// The specified-category filter is applied before any division or mode rule, so it can
			// reject a category those rules would accept.
			if(onlySpecifiedCategories && !isSpecified(cat)) return false;
			
			if(cat.isDivision()){
				if(!withDivision) return false;
				if(onlyDivisionSelected)
					return isSelected(cat);
				else
					return true;
			}

			// Special mentions and common views need their mode bit even before the division
			// filters run.
			if(cat.isSpecialMention()){ if(!modeToBePrinted(8)) return false; }
			else if(cat.isCommonView()){ if(!modeToBePrinted(16)) return false; }

			// onlyDivisionConcerned has effect only when withDivision is set.
			if(withDivision&&onlyDivisionConcerned)
				return hasToBePrinted(cat);
			else if(onlyDivisionSelected){
				if(hasToBePrinted(cat)) return true;
				String dname = cat.getDivisionName();
				// The else pairs with the inner if: a valid name other than "集積" goes to the
				// division filter, and an empty name falls through to return true.
				if(TextUtility.textIsValid(dname))
					if(dname.equals("集積")) return true;
					else return isSelectedDivision(dname);
			}
			return true;
		}
		/**
		 * True if any category qualifies, so an empty list gives false.
		 */
		boolean toBePrinted(List<? extends Category> s_cat){
			for(Category c:s_cat) if(toBePrinted(c)) return true;
			return false;
		}
	}
	

    public abstract boolean printMaster(C cat);
    public boolean printYearReportHeader(Config config){ return false; }
    public abstract boolean printYearReport(C cat, int y, Config config);
    public boolean printOutputHeader(Config config, int y){ return false; }
    public abstract boolean printOutput(C cat, int y, int index, Config config);
    public boolean printAchievementHeader(Config config){ return false; }
    public abstract boolean printAchievement(C cat, Config config);
    public abstract boolean printChange(C cat, int y, boolean planning);
    public boolean printPlanChangeHeader(){ return false; }
    public boolean printPlanChange(C cat, int y){ return false; }
    public abstract boolean printMextYearReport(int y);
    public abstract boolean printYSummaryPrefix(int y, MMPrinter.Config config);
    public abstract boolean printYSummary(int y, MMPrinter.Config config);
    public abstract boolean printASummaryPrefix(int y, MMPrinter.Config config);
    public abstract boolean printASummary(int y, MMPrinter.Config config);
    public abstract boolean printCharger();
    public abstract boolean printMaintainer();
    public abstract boolean printLinkIndex();
    public abstract boolean printRecentChanges(int count);
    public abstract boolean printMextYearPlan(int y);

	
	EdbDoc.Container createDivisionsContent(C cat, int y, MItem item){
		EdbDoc.Container container = new EdbDoc.Container();
		for(C d:Category.getDivisions(cat)){
			d.retrieveContent();
			// Divisions with no content for year y add nothing, so the container may be empty.
			if(d.yearIsVoid(y)) continue;
			YSet yset2 = d.getYSet(y);
			// Each division adds a blank line, its 担当部署 value in 《》, and the item's display value,
			// which is not passed through getText().
			container.add(
				EdbDoc.Text.NewLine,EdbDoc.Text.NewLine
				,new EdbDoc.Text("《")
				,new EdbDoc.Text(getText(yset2.getItemDisplayValue(yset2.getItemByName("担当部署"))))
				,new EdbDoc.Text("》")
				,EdbDoc.Text.NewLine
				,new EdbDoc.Text(yset2.getItemDisplayValue(item))
			);
		}
		return container;
	}

	static class MMCell{
		int level;
		int rows=1;
		int cols=1;
		EdbDoc.CellAlign align=EdbDoc.CellAlign.TopBoth;
		int width=100;
		float fontsize=100.0f;
		String name="";
		MMCell(String n, int w){ name=n; width=w; }
		MMCell(String n, int w, int r, int c){ name=n; width=w; rows=r; cols=c; }
		MMCell(String n, int w, int r, int c, EdbDoc.CellAlign a){
			name=n; width=w; rows=r; cols=c; align=a;
		}
		MMCell(int l, String n, int w, int r, int c, EdbDoc.CellAlign a){
			level=l; name=n; width=w; rows=r; cols=c; align=a;
		}
		MMCell(String n, int w, int r, int c, EdbDoc.CellAlign a, float fs){
			name=n; width=w; rows=r; cols=c; align=a; fontsize=fs;
		}
	}
	
	static class MMRow{
		MMCell[] cells;
		MMRow(MMCell... cs){ cells=cs; }
		/**
		 * Only header rows reach this through MMTable, because content rows may hold null cells.
		 */
		double[] makeWidthArray()
		{
			double[] widths = new double[cells.length];
			for(int c=0;c<cells.length;c++){
				widths[c]=(double)cells[c].width;
			}
			return widths;
		}
	}

	static class MMTable{
		String title = "";
		MMRow header;
		ArrayList<MMRow> contents = new ArrayList<MMRow>();
		MMTable(String t, MMRow h, MMRow... rs){
			title=t; header=h;
			for(MMRow r:rs) contents.add(r);
		}
		/**
		 * Column widths come from the header row alone; content rows use -1 as width.
		 */
		double[] makeWidthArray(){
			return header.makeWidthArray();
		}
	}

	static MMTable AchievementSheet_table0
		= new MMTable(""
			,new MMRow(
					new MMCell("「個性の伸長に向けた取組」の有無",80,1,1,EdbDoc.CellAlign.MiddleCenter)
					,new MMCell("有無",20,1,1,EdbDoc.CellAlign.MiddleCenter)
			)
		);
	/**
	 * Header widths add up to 100 here (7+15+28+20+5+25), as in the other sheets.
	 */
	static MMTable AchievementSheet_table1
		= new MMTable(title_YearlyStatus
			,new MMRow(
				new MMCell("年度",7,1,1,EdbDoc.CellAlign.MiddleCenter)
				,new MMCell("年度計画",15,1,1,EdbDoc.CellAlign.MiddleCenter)
				,new MMCell("判断理由",28,1,1,EdbDoc.CellAlign.MiddleCenter)
				,new MMCell("実施事項",20,1,1,EdbDoc.CellAlign.MiddleCenter)
				,new MMCell("進捗状況",5,1,1,EdbDoc.CellAlign.MiddleCenter)
				,new MMCell("特記事項",25,1,1,EdbDoc.CellAlign.MiddleCenter)
			)
			,new MMRow(
				new MMCell("年度",-1,1,1,EdbDoc.CellAlign.MiddleCenter)
				,new MMCell("年度計画",-1)
				,new MMCell("判断理由",-1)
				,new MMCell("実施事項",-1)
				,new MMCell("進捗状況",-1,1,1,EdbDoc.CellAlign.MiddleCenter,200.0f)
				,new MMCell("特記事項",-1)
			)
		);
	static MMTable AchievementSheet_table2_v2
		= new MMTable(MMPrinter.title_AchievementStatus
			,new MMRow(
					new MMCell("実施時期",7,1,1,EdbDoc.CellAlign.MiddleCenter)
					,new MMCell("実施状況",28,1,1,EdbDoc.CellAlign.MiddleCenter)
					,new MMCell("自己判定",5,1,1,EdbDoc.CellAlign.MiddleCenter)
					,new MMCell("判断理由",20,1,1,EdbDoc.CellAlign.MiddleCenter)
					,new MMCell("向上取組",20,1,1,EdbDoc.CellAlign.MiddleCenter)
					,new MMCell("断念理由",20,1,1,EdbDoc.CellAlign.MiddleCenter)
			)
			,new MMRow(
					new MMCell("実施時期",-1,1,1,EdbDoc.CellAlign.MiddleCenter)
					,new MMCell("実施状況",-1)
					,new MMCell("自己判定",-1,1,1,EdbDoc.CellAlign.MiddleCenter,200.0f)
					,new MMCell("判断理由",-1)
					,new MMCell("向上取組",-1)
					,new MMCell("断念理由",-1)
			)
		);
	static MMTable AchievementSheet_table2_v3
		= new MMTable(MMPrinter.title_AchievementStatus
			,new MMRow(
					new MMCell("実施時期",7,1,1,EdbDoc.CellAlign.MiddleCenter)
					,new MMCell("達成目標",15,1,1,EdbDoc.CellAlign.MiddleCenter)
					,new MMCell("達成率計画",4,1,1,EdbDoc.CellAlign.MiddleCenter)
					,new MMCell("達成率実績",4,1,1,EdbDoc.CellAlign.MiddleCenter)
					,new MMCell("実施状況",20,1,1,EdbDoc.CellAlign.MiddleCenter)
					,new MMCell("自己判定",5,1,1,EdbDoc.CellAlign.MiddleCenter)
					,new MMCell("判断理由",15,1,1,EdbDoc.CellAlign.MiddleCenter)
					,new MMCell("向上取組",15,1,1,EdbDoc.CellAlign.MiddleCenter)
					,new MMCell("断念理由",15,1,1,EdbDoc.CellAlign.MiddleCenter)
			)
			,new MMRow(
					new MMCell("実施時期",-1,1,1,EdbDoc.CellAlign.MiddleCenter)
					,new MMCell("達成目標",-1)
					,new MMCell("達成率計画",-1,1,1,EdbDoc.CellAlign.MiddleCenter,150.0f)
					,new MMCell("達成率実績",-1,1,1,EdbDoc.CellAlign.MiddleCenter,150.0f)
					,new MMCell("実施状況",-1)
					,new MMCell("自己判定",-1,1,1,EdbDoc.CellAlign.MiddleCenter,200.0f)
					,new MMCell("判断理由",-1)
					,new MMCell("向上取組",-1)
					,new MMCell("断念理由",-1)
			)
		);
	static MMTable AchievementSheet_table3
		= new MMTable("【成果等】"
			,new MMRow(
					new MMCell("実施時期",7,1,1,EdbDoc.CellAlign.MiddleCenter)
					,new MMCell("優点",20,1,1,EdbDoc.CellAlign.MiddleCenter)
					,new MMCell("特色点",20,1,1,EdbDoc.CellAlign.MiddleCenter)
					,new MMCell("改善点",15,1,1,EdbDoc.CellAlign.MiddleCenter)
					,new MMCell("個性伸長",20,1,1,EdbDoc.CellAlign.MiddleCenter)
					,new MMCell("理事判定",5,1,1,EdbDoc.CellAlign.MiddleCenter)
					,new MMCell("コメント",13,1,1,EdbDoc.CellAlign.MiddleCenter)
			)
			,new MMRow(
					new MMCell("実施時期",-1,2,1,EdbDoc.CellAlign.MiddleCenter)
					,new MMCell("優点",-1)
					,new MMCell("特色点",-1)
					,new MMCell("改善点",-1,2,1)
					,new MMCell("個性伸長",-1)
					,new MMCell("理事判定",-1,2,1,EdbDoc.CellAlign.MiddleCenter,200.0f)
					,new MMCell("コメント",-1,2,1)
			)
			,new MMRow(
					null
					,new MMCell("優点根拠",-1)
					,new MMCell("特色点根拠",-1)
					,null
					,new MMCell("個性伸長根拠",-1)
					,null
					,null
			)
		);
	static MMTable AchievementSheet_table4
		= new MMTable(""
			,new MMRow(
					new MMCell("関連",20,1,1,EdbDoc.CellAlign.MiddleCenter)
					,new MMCell("関連",80)
			)
		);
	}
