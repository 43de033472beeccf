package jp.ac.ixteria.db.mtmp2;

import java.awt.Color;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import jp.ac.ixteria.db.common.TextUtility;
import jp.ac.ixteria.db.utlf.content.UPath;
import jp.ac.ixteria.edb.EDB;
import jp.ac.ixteria.edb.EdbDoc;
import jp.ac.ixteria.edb.EdbFile;
import jp.ac.ixteria.edb.EdbPrint;

public abstract class MMPrinter<C extends Category> {
	
	/** エディタ */
	MTMPEditorInf<C> editor;
	/** EDB */
	EDB edb;
	/** 印刷ドキュメント */
	EdbDoc doc;
	/** 印刷処理 */
	EdbPrint ep;
	
	/** MTMP バージョン */
	int mtmpVersion;

	/**
	 * 年度報告の出力状態（ラベル番号と色）
	 */
	static class MextReportContext{
		int number=0;
		int snumber=0;
		int labelColor=0xFF0000;
		int textColor=0x000040;
		String currentLabel=null;
		int branchLabel=1;
		String getLabel(){
			currentLabel=null;
			// Each main label advances the counter and restarts branch numbering, so the first
			// call gives 【1】 and the following getBranchLabel calls give 【1-1】, 【1-2】.
			currentLabel = ""+(++number);
			branchLabel=1;
			return "【"+currentLabel+"】";
		}
		String getBranchLabel(){
			// This uses whatever main label was issued last; before any getLabel call the text is
			// built from a null currentLabel.
			return "【"+currentLabel+"-"+(branchLabel++)+"】";
		}
	}

	/**
	 * DOCX
	 */
	static public class DOCX<C extends Category> extends MMPrinter<C>{
		
		/**
		 * タイトルに項目番号と中期目標を付加する
		 */
		private String getMextTitle(String title,C cat,int layer,int n){
			// A newline is added only before a non-empty title, so the empty title from
			// printMextSpecialMention starts directly with the number.
			if(TextUtility.textIsValid(title)){
				title+="\n";
			}
			switch(layer){
			case 0:
				title+="（"+(n+1)+"）";
				break;
			case 1:
				// Circled digits are consecutive characters, so n=0 gives ① and n=2 gives ③; past
				// n=19 (⑳) the result is no longer a circled digit.
				title += "　"+String.valueOf((char)('①'+n));
				break;
			default:
				title += "　　"+(n+1)+"．";
				break;
			}
			title += cat.getItemDisplayValue("中期目標").getBodyOfNumberedText();
			return title;
		}
		@Override
		public boolean printMextYearReport(int y){
			
			prefetchYearlyData(127);

			MextReportContext repctxt=new MextReportContext();
			printMextNotice();

			editor.editorProgressReset(editor.getMaster().getNumberOfCategories(127));

			//　冒頭の文章
			// 大項目見出し（全体的な状況）
			ep.print(EdbDoc.createTable(new EdbDoc.TableWidth(100,20))
					.add(EdbDoc.createTableRow()
							.add(EdbDoc.createCell(new EdbDoc.Text("○ 全体的な状況").add(EdbDoc.TextWeight.Bold))))
					);

			EdbDoc.Container cell=EdbDoc.createCell();
			// １．教育研究等の質の向上の状況の出力
			cell.add(new EdbDoc.Text("１．教育研究等の質の向上の状況（附属病院，附属学校および全国共同利用の附置研究所・研究施設を設置する法人は，これらに係る状況も含む。）\n").add(EdbDoc.TextWeight.Bold));
			cell.add(createMextCommonView((C)editor.getMaster().getTopCategories().get(0),y,0));
			// ２．業務運営・財務内容等の状況の出力
			cell.add(new EdbDoc.Text("２．業務運営・財務内容等の状況\n").add(EdbDoc.TextWeight.Bold));
			int n=0;
			for(C c:editor.getMaster().getTopCategories()){
				// The first top category is skipped here because section 1 above already prints
				// its common view.
				if(n++ == 0)continue;
				cell.addText(getText(c.getItemDisplayValue("中期目標")));
				cell.add(EdbDoc.Text.NewLine,createMextCommonView(c,y,0));
			}
			//テーブル完成
			ep.print(EdbDoc.createTable(new EdbDoc.TableWidth(100,20))
					.add(EdbDoc.createTableRow()
							.add(cell)));
			newPage();

			//データ本体
			//大項目見出し（項目別の状況）
			ep.print(EdbDoc.createTable(new EdbDoc.TableWidth(100,20))
					.add(EdbDoc.createTableRow()
							.add(EdbDoc.createCell(new EdbDoc.Text("○ 項目別の状況").add(EdbDoc.TextWeight.Bold))))
					);

			// Ⅰ 業務運営・財務内容等の状況 以降（先頭のカテゴリは除く）
			n=0;
			String title="Ⅰ 業務運営・財務内容等の状況";
			for(C c:editor.getMaster().getTopCategories()){
				if(n++ == 0)continue;
				// n has already been incremented and the first category was skipped, so the second
				// top category gets n-2=0 and is shown as （1）.
				printMextYearReport(getMextTitle(title,c,0,n-2),c,repctxt,y,0);
				printMextSpecialMention(getMextTitle("",c,0,n-2),c,repctxt,y,0);
			}
			// Progress is reset again with the same total after the run.
			editor.editorProgressReset(editor.getMaster().getNumberOfCategories(127));
			return true;
		}
		public boolean printMextYearReport(String title,C cat,MextReportContext rc,int y,int layer){
			MTMPStorage<C> storage=editor.getStorage();
			cat.retrieveContent();
			// Layer 0 prints nothing itself; it only builds child titles and recurses, so tables
			// are printed only from layer 1.
			if(layer<1){
				int n=0;
				for(C c:Category.getChildren(cat)){
					printMextYearReport(getMextTitle(title,c,layer+1,n),c,rc,y,layer+1);
					n++;
				}
				return true;
			}
			ep.print(EdbDoc.createTable(new EdbDoc.TableWidth(100,50))
					.add(EdbDoc.createTableRow()
							.add(EdbDoc.createCell(new EdbDoc.Text(title).add(EdbDoc.TextWeight.Bold).fgc(rc.textColor)))));

			EdbDoc.Container row=EdbDoc.createTableRow();
			row.add(EdbDoc.createCell(new EdbDoc.Text("中\n期\n目\n標").add(EdbDoc.TextWeight.Bold)));
			EdbDoc.Container container=new EdbDoc.Container();
			String prefix="";
			// The first target gets no leading newline, and every later one is separated by one.
			for(C c:Category.getChildren(cat)){
				container.add(createMextTarget(c,rc,prefix));
				prefix="\n";
			}
			row.add(container.fgc(rc.textColor).enclosedBy(EdbDoc.CT.Cell));
			ep.print(EdbDoc.createTable(new EdbDoc.TableWidth(100,3,97))
					.add(row));

			EdbDoc.Container table;
			// The four widths match the four cells each report row adds: 中期計画, 年度計画, progress, and
			// a blank cell.
			table=EdbDoc.createTable(new EdbDoc.TableWidth(100,40,50,5,5));

			table.add(createReportHeader(rc,cat,y));
			for(C c:Category.getChildren(cat)){
				table.add(createMextYearReport(c,rc,y));
			}
			ep.print(table);
			newPage();
			return true;
		}
		public boolean printMextSpecialMention(String title,C cat,MextReportContext rc,int y,int layer){
			MTMPStorage<C> storage=editor.getStorage();
			cat.retrieveContent();
			ep.print(EdbDoc.createTable(new EdbDoc.TableWidth(100,50))
					.add(EdbDoc.createTableRow()
							.add(EdbDoc.createCell(new EdbDoc.Text(title).add(EdbDoc.TextWeight.Bold).fgc(rc.textColor)))));

			EdbDoc.Container cell=EdbDoc.createCell();

			for(C c:Category.getChildren(cat)){
				cell.add(createMextSpecialMention(c,rc,y));
			}
			ep.print(cell.enclosedBy(EdbDoc.CT.TableRow).enclosedBy(EdbDoc.CT.Table,new EdbDoc.TableWidth(100,100)));
			newPage();
			return true;
		}

		public EdbDoc.Container createMextCommonView(C cat,int y,int layer) {
			EdbDoc.Container container=new EdbDoc.Container();
			if(cat.isCommonView()){
				container.addText(cat.getKindName());
				container.addText(getText(cat.getItemDisplayValue("観点")));
				container.add(EdbDoc.Text.NewLine);
			}else if(cat.isIndex()){
				container.addText(cat.getKindName());
				container.addText(getText(cat.getItemDisplayValue("指標")));
				container.add(EdbDoc.Text.NewLine);
			}else if(cat.isIndexMeasure()){
				cat.retrieveContent();
				YSet yset=cat.getYSet(y);
				MValue mv=yset.getItemDisplayValue("取組状況");
				container.addText("("+cat.getCodeName()+"; "+cat.getDivisionName()+")");
				// Copied or invalid values are left out, and only the code and division line is
				// printed.
				if(!mv.isCopied() && mv.valueIsValid()){
					container.addText(getText(mv));
				}
				container.add(EdbDoc.Text.NewLine);
			}

			for(C c:Category.getChildren(cat)){
				container.add(createMextCommonView(c,y,layer+1));
			}
			for(C c:Category.getCommonViews(cat)){
				container.add(createMextCommonView(c,y,layer+1));
			}
			return container;
		}
		private EdbDoc.Container createMextTarget(C cat,MextReportContext rc,String prefix){
			EdbDoc.Container container=new EdbDoc.Container();
			MValue mv;
			//中期目標
			mv=cat.getItemDisplayValue("中期目標");
			if(!mv.isCopied() && mv.valueIsValid()){
				container.addText(prefix);
				if(!mv.isNumbered())container.addText("・");
				container.addText(getText(mv));
				// Descendants receive "\n" only once this category has printed text; otherwise
				// they inherit the caller's prefix.
				prefix="\n";
			}
			for(C c:Category.getChildren(cat)){
				container.add(createMextTarget(c,rc,prefix));
			}

			return container;
		}
		private EdbDoc.Container createMextYearReport(C cat,MextReportContext rc,int y){
			EdbDoc.Container rows=new EdbDoc.Container();
			rows.add(createMextYearReportYear(cat,rc,y));
			for(C c:Category.getChildren(cat)){
				rows.add(createMextYearReport(c,rc,y));
			}
			return rows;
		}

		private EdbDoc.Content createLabel(MextReportContext rc,String label){
			return new EdbDoc.RawText(label).fgc(rc.labelColor);
		}

		private EdbDoc.Container createMextYearReportYear(C cat,MextReportContext rc,int y){
			@SuppressWarnings("unused")
			MTMPStorage<C> storage=editor.getStorage();
			editor.editorProgressIncrement();
			EdbDoc.Container rows=new EdbDoc.Container();
			String label;
			EdbDoc.Container row;
			// Only plan categories with a non-void year produce a row. Others return an empty
			// container, but progress is still counted above.
			if(cat.isPlan() && !cat.yearIsVoid(y)) {
				cat.retrieveContent();

				row=EdbDoc.createTableRow();


				//中期計画
				MValue mv=cat.getItemDisplayValue("中期計画",y);
				if(!mv.isCopied() && mv.valueIsValid()){
					label=rc.getLabel();
					row.add(createMextYearReportCell(cat,rc,1,1,createLabel(rc,label),"中期計画",false,true));
				}else{
					row.add(createCell("",EdbDoc.CellAlign.TopLeft,Color.WHITE));
				}
				//年度計画
				label=rc.getBranchLabel();
				row.add(createMextYearReportCell(cat,rc,1,1,createLabel(rc,label),cat.getYSet(y),new UPath("年度計画"),false,true));
				//進捗状況（バージョン3以降は役員判定を優先）
				if(mtmpVersion >= 3){
					YSet yset=cat.getYSet(y);
					if(yset!=null && yset.getItemDisplayValue(yset.getItemByName("役員判定")).isValid()){
						row.add(createMextYearReportCCell(rc,1,1,yset,new UPath("役員判定")));
					}else{
						row.add(createMextYearReportCCell(rc,1,1,yset,new UPath("進捗状況")));
					}
				}else{
					row.add(createMextYearReportCCell(rc,1,1,cat.getYSet(y),new UPath("進捗状況")));
				}
				// This blank cell fills the fourth column of the table.
				row.add(createCell("",EdbDoc.CellAlign.MiddleCenter,Color.WHITE));
				rows.add(row);
			}

			return rows;
		}
		private EdbDoc.Container createMextSpecialMention(C cat,MextReportContext rc,int y){
			EdbDoc.Container container;

			container=new EdbDoc.Container();
			// The output order is the category's own text, then its divisions, then its children,
			// then its special mentions.
			container.add(createMextSpecialMentionYear(cat,rc,y));
			for(C d:Category.getDivisions(cat)){
				container.add(createMextSpecialMention(d,rc,y));
			}
			for(C c:Category.getChildren(cat)){
				container.add(createMextSpecialMention(c,rc,y));
			}
			for(C s:Category.getSpecialMentions(cat)){
				container.add(createMextSpecialMention(s,rc,y));
			}
			return container;
		}
		private EdbDoc.Content createMextSpecialMentionYear(C cat,MextReportContext rc,int y){
			EdbDoc.Container container=new EdbDoc.Container();
			MValue mv;
			YSet yset;
			if(cat.isYearly() && !cat.yearIsVoid(y)){
				cat.retrieveContent();
				yset=cat.getYSet(y);
				mv=yset.getItemDisplayValue("特記事項");
				if(!mv.isCopied() && mv.valueIsValid()){
					container.add(new EdbDoc.RawText("("),new EdbDoc.Text(cat.getCodeName()+"; "+cat.getDivisionName()),new EdbDoc.RawText(")\n"));
					container.add(new EdbDoc.Text(getText(mv)));
					container.add(EdbDoc.Text.NewLine,EdbDoc.Text.NewLine);
				}
			}

			return container;
		}

		/**
		 * DOCX output does not produce these reports and reports false.
		 */
		@Override	public boolean printYSummaryPrefix(int y,Config config){ return false; }
		@Override	public boolean printYSummary(int y,Config config){ return false; }
		@Override	public boolean printASummaryPrefix(int a,Config config){ return false; }
		@Override	public boolean printASummary(int a,Config config){ return false; }
		@Override	public boolean printCharger(){ return false; }
		@Override	public boolean printMaintainer(){ return false; }
		@Override	public boolean printLinkIndex(){ return false; }
		@Override	public boolean printRecentChanges(int seconds){ return false; }

		/**
		 * 年度計画の出力<br>
		 * 表紙と注意書きの後，各カテゴリの年度計画を一覧として出力する。
		 * @param y 対象年度
		 * @return 実行結果
		 */
		@Override
		public boolean printMextYearPlan(int y) {
			MTMPStorage<C> storage=editor.getStorage();
			prefetchYearlyData(2);

			editor.editorProgressReset(editor.getMaster().getNumberOfCategories(127));

			print(EdbDoc.Text.NewLine,EdbDoc.Text.NewLine,EdbDoc.Text.NewLine,EdbDoc.Text.NewLine);
			ep.print(EdbDoc.createParagraph(storage.getNameOfJYear(y),new EdbDoc.TextSize("200%"),EdbDoc.TextWeight.Bold,EdbDoc.TextAlign.Center,new jp.ac.ixteria.edb.doc.DOCX.LineHeight(28.0)));
			print(EdbDoc.Text.NewLine,EdbDoc.Text.NewLine,EdbDoc.Text.NewLine,EdbDoc.Text.NewLine);
			ep.print(EdbDoc.createParagraph("サンプル学園 年度計画",new EdbDoc.TextSize("200%"),EdbDoc.TextWeight.Bold,EdbDoc.TextAlign.Center,new jp.ac.ixteria.edb.doc.DOCX.LineHeight(28.0)));
			print(EdbDoc.Text.NewLine,EdbDoc.Text.NewLine,EdbDoc.Text.NewLine,EdbDoc.Text.NewLine);
			ep.print(EdbDoc.createParagraph(storage.getNameOfJEraOnlyYear(y)+"年3月31日",new EdbDoc.TextSize("200%"),EdbDoc.TextWeight.Bold,EdbDoc.TextAlign.Center,new jp.ac.ixteria.edb.doc.DOCX.LineHeight(28.0)));
			print(EdbDoc.Text.NewLine,EdbDoc.Text.NewLine,EdbDoc.Text.NewLine,EdbDoc.Text.NewLine);

			String[] msg={
					"年度計画が複数にわたる行は，1行にまとめた．",
					"行頭の「・」は削除した．",
					"行頭の「　」(全角空白)は削除し，その後年度計画の行頭に「　」(全角空白)を挿入した．"
			};
			ep.listingStart(1);
			for(String s:msg){
				print(EdbDoc.createListItem(s));
			}
			ep.listingEnd();

			newPage(true);

			print(EdbDoc.createParagraph(
				storage.getNameOfJYear(y)+
				" サンプル学園 年度計画"
				,EdbDoc.TextWeight.Bold,EdbDoc.TextAlign.Center)
			);
			print(EdbDoc.Text.NewLine);

			YearPlanPrinter printer=new YearPlanPrinter();
			EdbDoc.Container listing=EdbDoc.createListing(EdbDoc.ListingType.Unordered,new jp.ac.ixteria.edb.doc.DOCX.ListSymbol("　"));
			
			for(C c:editor.getMaster().getTopCategories()){
				createMextYearPlanForEachCategory(c,y,printer,listing);
			}
			printer.terminate();
			
			ep.print(listing);
			// The count includes only items built by createMextYearPlan.
			print(new EdbDoc.Text(printer.yearPlans+"個の年度計画を出力しました．\n"));
			
			editor.editorProgressReset(editor.getMaster().getNumberOfCategories(127));
			return true;
		}
		
		class YearPlanPrinter {
			int yearPlans=0;
			EdbDoc.Content createMiddlePlan(MValue mv) {
				EdbDoc.Content con = new EdbDoc.Container(
					new EdbDoc.Text(getText(mv)).add(EdbDoc.TextWeight.Bold),EdbDoc.Text.NewLine
				);
				return con;
			}
			EdbDoc.Content createMextYearPlan(MValue mv){
				String s=mv.getText();
				// Without MULTILINE, ^ matches only at the start of the whole text, so these two
				// rules touch only its first line.
				s=s.replaceAll("^・","");
				s=s.replaceAll("^[　]*","");
				// "\n・" must be removed before all newlines are dropped, or the bullet would stay
				// inside the joined line. For example, "・計画A\n・計画B" becomes "計画A計画B".
				s=s.replaceAll("\n・","");
				s=s.replaceAll("\n","");
				yearPlans++;
				// The leading full-width space matches the third notice printed on the cover page.
				return EdbDoc.createListItem().add(new EdbDoc.Container(new EdbDoc.Text("　"),new EdbDoc.Text(s)),EdbDoc.Text.NewLine);
			}
			boolean terminate() {
				return true;
			}
		}
		
		/**
		 * 各カテゴリからの年度計画出力
		 * @param cat カテゴリ
		 * @param y 対象年度
		 * @param printer プリンタ
		 * @param listing リスティングセクション
		 */
		private void createMextYearPlanForEachCategory(C cat,int y,YearPlanPrinter printer, EdbDoc.Container listing) {
			cat.retrieveContent();
			boolean status=false;
			
			editor.editorProgressIncrement();
			// Non-plan categories contribute a bold 中期計画 heading, and plan categories contribute
			// their yearly plan item.
			if(!cat.isPlan()){
				MValue mv=cat.getItemDisplayValue(new UPath("中期計画"),y);
				if(!mv.isCopied() && mv.valueIsValid()){
					listing.add(EdbDoc.createListItem().add(printer.createMiddlePlan(mv)));
					EdbDoc.Container listing2 = EdbDoc.createListing(EdbDoc.ListingType.Unordered,new jp.ac.ixteria.edb.doc.DOCX.ListSymbol("　"));
					listing.add(listing2);
					// Reassigning the local reference nests this category's descendants under its
					// 中期計画 item, while the caller keeps its own listing for siblings.
					listing = listing2;
				}
			}else if (!cat.yearIsVoid(y)){
				YSet yset=cat.getYSet(y);
				MValue mv=yset.getItemDisplayValue(new UPath("年度計画"));
				if(!mv.isCopied() && mv.valueIsValid()){
				listing.add(printer.createMextYearPlan(mv));
				}
			}
			if(cat.hasChildren()){
				for(C c:Category.getChildren(cat)){
					createMextYearPlanForEachCategory(c,y,printer,listing);
				}
			}
		}
	}
	/**
	 * XLS
	 */
	static public class XLS<C extends Category> extends MMPrinter<C>{
		public XLS(@SuppressWarnings("hiding") MTMPEditorInf<C> editor,EDB edb){
			super(editor,edb);
		}
		public XLS(@SuppressWarnings("hiding") MTMPEditorInf<C> editor,EdbPrint ep){
			super(editor,ep);
		}
		@Override	public boolean is(String type){ return "XLS".equals(type); }

		@Override	public String getExtension(){ return ".xls"; }
		@Override	protected String conversion(String text){
			// A cell holding only a period, half- or full-width, is emitted as empty.
			if(".".equals(text) || "．".equals(text)){
				return "";
			}
			return text.replaceAll("∼","〜");
		}
		private MyXLS myXLS;
		private PrintStream ps;
		/**
		 * myXLS is created here, and start() relies on it for makeCellStyles, so open must come
		 * before start.
		 */
		@Override	public void open(File file) throws IOException { ps=EdbFile.openPrintStream(file); ep=EdbPrint.getInstance(edb,"STANDARD",doc=EdbDoc.getInstance(edb,myXLS=new MyXLS(),ps)); }
		@Override	public void close() { ps.close(); }
		@Override	public void start(String title) {
			ep.printStart(title);
			ep.tableStart(0,0);
			myXLS.makeCellStyles();
		}
		@Override	public void header(String header) {
		}
		@Override	public void footer() {
		}
		@Override	public void newPage() { newPage(false); }
		/**
		 * XLS output ignores page breaks unless they are forced.
		 */
		@Override	public void newPage(boolean force) {
			if(force) ep.print(EdbDoc.createNewPage());
		}
		@Override	public void end() {
			ep.tableEnd();
			ep.printEnd();
		}
		private int sheetNo=1;

	}
}
