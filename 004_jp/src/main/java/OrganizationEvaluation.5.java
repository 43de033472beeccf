import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import jp.ac.ixteria.db.common.TextUtility;
import jp.ac.ixteria.db.databook.DatabookConfiguration;
import jp.ac.ixteria.db.utlf.UTLFForm;
import jp.ac.ixteria.db.utlf.content.UBoolean;
import jp.ac.ixteria.db.utlf.content.UDict;
import jp.ac.ixteria.db.utlf.content.UInteger;
import jp.ac.ixteria.db.utlf.content.UObject;
import jp.ac.ixteria.db.utlf.content.UPath;
import jp.ac.ixteria.db.utlf.content.UString;
import jp.ac.ixteria.edb.EdbDate2;
import jp.ac.ixteria.edb.EdbDoc;
import jp.ac.ixteria.edb.EdbEID;
import jp.ac.ixteria.edb.doc.HTML;
import jp.ac.ixteria.edb.works.WorksPage;

/**
 * One organization's evaluation: it renders its index page and fills its dictionary entries,
 * including summaries from its WASection tables.
 */
public class OrganizationEvaluation extends Evaluation {

	Listing listing;
	private Set<EdbEID> s_expand;
	WASection[] wa_education;
	private WASection[][] wa_categories;

	String myDirectory;

	private boolean[] doEvaluate;

	static class PrintContext {
		int html_graph_remain_rows;
		UPath prev_path;
		int columns;
		int layer=0;
		String rdir;
		String[] yearWidth=new String[Evaluation.PrintYEARs];
		String cid=null;
		List<UPath> cpath=new ArrayList<>();
		List<UTLFForm.Column> ccolumn=new ArrayList<>();
		List<UTLFForm.Column> ucolumn=new ArrayList<>();
		int cidx=0;
		String fn_img;
		int fn_rows;

		PrintContext() {
			for(int y=0;y<Evaluation.PrintYEARs;y++) {
				if (2019<=EdbOE.PrintYEAR[y] && EdbOE.PrintYEAR[y]<=2021) {
					yearWidth[y]="8%";
				} else {
					yearWidth[y]="8%";
				}
			}
		}
	}

	File docdir;

	public boolean printContentInXXXX(WorksPage page,List<UTLFForm.Column> columns,PrintContext pctxt) {

		// A missing From or To falls back to 0 or 99999999, so the period then overlaps every
		// fiscal year and no year is hidden.
		period=new EdbDate2(UTLFUtil.getHierarchyInteger(getDictionary(),new UPath("From"),0),UTLFUtil.getHierarchyInteger(getDictionary(),new UPath("To"),99999999));

		page.htmlPuts("<table width=\"100%\">\n");
		printInHTMLHeader(page,"組織");

		printInHTML(page,"../../",listing.loID);
		for(OrganizationEvaluation oe:listing.children) {
			oe.printInHTML(page,"../../",oe.listing.loID);
		}
		page.htmlPuts("</table>\n");
		page.print(WorksPage.F_HTML, HTML.HorizontalRule);

		{
			EdbDoc.Container table=EdbDoc.createTable(HTML.Attr.Width_p100);
			{
				EdbDoc.Container cell=EdbDoc.createCell(1,6);
				UObject uo=getDictionary().getNodeObject(new UPath(DatabookConfiguration.NameOfCategories[0],"基本的な目標","2021"));
				// Leading and trailing newlines each become a single space, and inner newlines
				// become a literal \L in the cell text.
				if (uo!=null) cell.add(new EdbDoc.Text(uo.getText().replaceAll("^\n*", " ").replaceAll("\n*$", " ").replaceAll("\n", "\\\\L")));
				table.add(EdbDoc.createTableRow().add(EdbDoc.createCell("基本的な目標"),cell));
			}
			{
				EdbDoc.Container row=EdbDoc.createTableRow();
				row.add(EdbDoc.createCell(2, 1, "評価分野に関するコメント\n(ウェイト)[組織提出]"));
				// Index 0 is the organization's own category (targets, weights, staff counts), so
				// the weight headers start at 1 and cover six fields.
				for(int c=1;c<6+1;c++) {
					row.add(EdbDoc.createCell(DatabookConfiguration.NameOfPrintCategories[c],EdbDoc.CellType.Header));
				}
				table.add(row);
			}
			{
				EdbDoc.Container row=EdbDoc.createTableRow();
				for(int c=1;c<6+1;c++) {
					// A field is shown in bold when doEvaluate(c) reports that it is evaluated.
					EdbDoc.Container cell=EdbDoc.createCell(EdbDoc.TextAlign.Center,HTML.Attr.v_width("14%"),doEvaluate(c)?EdbDoc.TextWeight.Bold:null);
					UObject uo=getDictionary().getNodeObject(new UPath(DatabookConfiguration.NameOfCategories[0],"評価分野のウエイト",DatabookConfiguration.NameOfPrintCategories[c],"2021"));
					if (uo!=null) {
						cell.add(new EdbDoc.Text(uo.getText().replaceAll("^\n*","").replaceAll("\n","\\\\L")));
					} else {
						cell.add(new EdbDoc.Text("---"));
					}
					row.add(cell);
				};
				table.add(row);
			}
			page.print(WorksPage.F_HTML, table);
		}
		{
			EdbDoc.Container table=EdbDoc.createTable(HTML.Attr.Width_p100);
			{
				EdbDoc.Container row=EdbDoc.createTableRow();
				row.add(EdbDoc.createCell("年度",EdbDoc.CellType.Header));
				for(int y=0;y<PrintYEARs;y++) {
					String yString="" + EdbOE.PrintYEAR[y];
					EdbDoc.Container cell=EdbDoc.createCell(EdbDoc.CellType.Header,EdbDoc.TextSize.p80).bgc(EdbOE.PrintYEAR[y]==2021?"#ffffc0":null);
					// A year outside the period is shown as plain text with no link to its
					// per-year page.
					if (period.isOverlap(EdbDate2.createFiscalYear(EdbOE.PrintYEAR[y]))==false) {
						cell.add(new EdbDoc.Text(yString));
					} else {
						cell.add(new EdbDoc.Text(yString).linkTo(yString+".html",HTML.Attr.Target_blank));
					}
					row.add(cell);
				}
				table.add(row);
			}
			{
				EdbDoc.Container row=EdbDoc.createTableRow();
				row.add(EdbDoc.createCell("教員数"));
				for(int y=0;y<PrintYEARs;y++) {
					String yString="" + EdbOE.PrintYEAR[y];
					EdbDoc.Container cell=EdbDoc.createCell(EdbDoc.TextAlign.Right).bgc(EdbOE.PrintYEAR[y]==2021?"#ffffc0":null);
					UObject uo=getDictionary().getNodeObject(new UPath(DatabookConfiguration.NameOfCategories[0],"教員数",yString));
					// A stored value is dropped for years outside the period, so the cell shows
					// "---" even when data exists.
					if (period.isOverlap(EdbDate2.createFiscalYear(EdbOE.PrintYEAR[y]))==false) uo=null;
					if (uo!=null) {
						cell.add(new EdbDoc.Text(uo.getText()).linkTo(yString+".html#aTeacher",HTML.Attr.Target_blank,EdbDoc.TextWeight.Bold));
					} else {
						cell.add(new EdbDoc.RawText("---"));
					}
					cell.addText(" (人)");
					row.add(cell);
				}
				table.add(row);
			}
			{
				EdbDoc.Container row=EdbDoc.createTableRow();
				row.add(EdbDoc.createCell("教員年"));
				for(int y=0;y<PrintYEARs;y++) {
					String yString="" + EdbOE.PrintYEAR[y];
					EdbDoc.Container cell=EdbDoc.createCell(EdbDoc.TextAlign.Right).bgc(EdbOE.PrintYEAR[y]==2021?"#ffffc0":null);
					UObject uo=getDictionary().getNodeObject(new UPath(DatabookConfiguration.NameOfCategories[0],"教員年",yString));
					if (period.isOverlap(EdbDate2.createFiscalYear(EdbOE.PrintYEAR[y]))==false) uo=null;
					if (uo!=null) {
						cell.add(new EdbDoc.Text(uo.getText()).linkTo(yString+".html#aTeacher",HTML.Attr.Target_blank,EdbDoc.TextWeight.Bold));
					} else {
						cell.add(new EdbDoc.RawText("---"));
					}
					cell.addText(" (人年)");
					row.add(cell);
				}
				table.add(row);
			}
			{
				EdbDoc.Container row=EdbDoc.createTableRow().bgc("#ffc0c0");
				row.add(EdbDoc.createCell("教員数(本務)"));
				for(int y=0;y<PrintYEARs;y++) {
					String yString="" + EdbOE.PrintYEAR[y];
					EdbDoc.Container cell=EdbDoc.createCell(EdbDoc.TextAlign.Right).bgc(EdbOE.PrintYEAR[y]==2021?"#ffffc0":null);
					UObject uo=getDictionary().getNodeObject(new UPath(DatabookConfiguration.NameOfCategories[0],"教員数","本務",yString));
					if (period.isOverlap(EdbDate2.createFiscalYear(EdbOE.PrintYEAR[y]))==false) uo=null;
					if (uo!=null) {
						cell.add(new EdbDoc.Text(uo.getText()).linkTo(yString+".html#rTeacher",HTML.Attr.Target_blank,EdbDoc.TextWeight.Bold));
					} else {
						cell.add(new EdbDoc.RawText("---"));
					}
					cell.addText(" (人)");
					row.add(cell);
				}
				table.add(row);
			}
			{
				EdbDoc.Container row=EdbDoc.createTableRow().bgc("#ffc0c0");
				row.add(EdbDoc.createCell("教員年(本務)"));
				for(int y=0;y<PrintYEARs;y++) {
					String yString="" + EdbOE.PrintYEAR[y];
					EdbDoc.Container cell=EdbDoc.createCell(EdbDoc.TextAlign.Right).bgc(EdbOE.PrintYEAR[y]==2021?"#ffffc0":null);
					UObject uo=getDictionary().getNodeObject(new UPath(DatabookConfiguration.NameOfCategories[0],"教員年","本務",yString));
					if (period.isOverlap(EdbDate2.createFiscalYear(EdbOE.PrintYEAR[y]))==false) uo=null;
					if (uo!=null) {
						cell.add(new EdbDoc.Text(uo.getText()).linkTo(yString+".html#rTeacher",HTML.Attr.Target_blank,EdbDoc.TextWeight.Bold));
					} else {
						cell.add(new EdbDoc.RawText("---"));
					}
					cell.addText(" (人年)");
					row.add(cell);
				}
				table.add(row);
			}
			page.print(WorksPage.F_HTML, table);
			page.print(WorksPage.F_HTML, HTML.HorizontalRule);
		}

		// Both the previous (2020) and current (2021) comments are shown. Only 2021 gets full-size
		// text and the highlight colour.
		for(int year=2020;year<=2021;year++) {

			EdbDoc.Container table=EdbDoc.createTable(HTML.Attr.Width_p100,year==2021?null:EdbDoc.TextSize.p80).bgc(year==2021?"#ffffc0":null);
			{
				table.add(EdbDoc.createTableRow()
					.add(EdbDoc.createCell(1,2,"評価コメント (" + year + "年度"+(year==2020?"[前回]":"")+") "
					,EdbDoc.CellType.Header)
					.add(new EdbDoc.Text("(→"),new EdbDoc.Text("説明").linkTo("../../explanation.html#comment",HTML.Attr.v_target("explanation")),new EdbDoc.Text(")"))));

				UObject uo=getDictionary().getNodeObject(new UPath(DatabookConfiguration.NameOfCategories[0],"評価コメント",""+year));
				if (uo!=null) {
					String s=uo.getText();
					s=s.replaceAll("^\n*", "").replaceAll("\n*$", "");

					// The text is split into sections of the form 【heading】body. For example,
					// "【A】x【B】y" splits to "", "A】x", "B】y" and gives rows (A, x) and (B, y). The
					// empty piece before the first 【 is skipped.
					String ss[]=s.split("【");
					for(int i=0;i<ss.length;i++) {
						if (ss[i].length()==0) continue;
						String fn="";
						String txt=ss[i];
						int idx=ss[i].indexOf("】");
						// A piece with no 】, or with 】 as its first character, gets an empty
						// heading, and the whole piece is used as the body.
						if (idx>0) {
							fn=ss[i].substring(0, idx);
							txt=ss[i].substring(idx+1);
						}

						table.add(EdbDoc.createTableRow()
							.add(
								EdbDoc.createCell(fn,EdbDoc.CellType.Header,HTML.Attr.v_width("20%")),
								EdbDoc.createCell(txt.replaceAll("^\n*", "").replaceAll("\\s*$",""))
								));
					}
				}
			}
			if (year>2006) {
				table.add(EdbDoc.createTableRow()
					.add(EdbDoc.createCell(1,2,"改善に関する活動計画 (上記コメントに対する" + (year+1) + "年度以降の活動"+(year==2020?"[前回]":"")+") "
					,EdbDoc.CellType.Header)
					.add(new EdbDoc.Text("(→"),new EdbDoc.Text("説明").linkTo("../../explanation.html#plan",HTML.Attr.v_target("explanation")),new EdbDoc.Text(")"))));
				{
					UObject uo=getDictionary().getNodeObject(new UPath(DatabookConfiguration.NameOfCategories[0],"改善計画",""+year));
					if (uo!=null) {
						String s=uo.getText();
						s=s.replaceAll("^\n*", "").replaceAll("\n*$", "");
	
						// Same 【heading】body splitting as the evaluation comments above.
						String ss[]=s.split("【");
						for(int i=0;i<ss.length;i++) {
							if (ss[i].length()==0) continue;
							String fn="";
							String txt=ss[i];
							int idx=ss[i].indexOf("】");
							if (idx>0) {
								fn=ss[i].substring(0, idx);
								txt=ss[i].substring(idx+1);
							}
	
							table.add(EdbDoc.createTableRow()
								.add(
									EdbDoc.createCell(fn,EdbDoc.CellType.Header,HTML.Attr.v_width("20%")),
									EdbDoc.createCell(txt.replaceAll("^\n*", "").replaceAll("\n*$",""))
									));
						}
					}
				}
			}
			page.print(WorksPage.F_HTML,table,HTML.HorizontalRule);
		}

		page.print(WorksPage.F_HTML,EdbDoc.createHeading(2,"評価対象基礎データ (徳島大学データブック)"));

		EdbDoc.Container row=EdbDoc.createTableRow();
		// Categories 0 to 6 each get a link to their databook page. The native-evaluation link is
		// inserted right after category 0.
		for(int c=0;c<7;c++) {
			EdbDoc.Container cell=EdbDoc.createCell(EdbDoc.CellType.Header,HTML.Attr.v_width("12%"));
			cell.add(new EdbDoc.Text("⇒"),new EdbDoc.Text(DatabookConfiguration.NameOfPrintCategories[c]).linkTo(EdbOE.DATABOOK_URL+myDirectory+"/"+DatabookConfiguration.NameOfTeX[c]+".html",HTML.Attr.Target_blank));
			row.add(cell);
			{
				if (c==0) {
					// The return value is ignored. The call only makes sure a 固有評価 dictionary
					// exists in this organization's dictionary.
					getCategoryDict(7);
					cell=EdbDoc.createCell(EdbDoc.CellType.Header,HTML.Attr.v_width("12%"));
					cell.add(new EdbDoc.Text("⇒"),new EdbDoc.Text("固有評価").linkTo(EdbOE.DATABOOK_URL+myDirectory+"/"+"Native"+".html",HTML.Attr.v_target("category")));
					row.add(cell);
				}
			}
		}
		page.print(WorksPage.F_HTML,row.enclosedBy(EdbDoc.CT.Table,HTML.Attr.Width_p100,EdbDoc.TextSize.p90).enclosedBy(EdbDoc.CT.Division,HTML.Attr.Class_contents));

		return true;
	}

	public boolean makeContent(WorksPage ppage,List<UTLFForm.Column> columns) throws Exception {

		WorksPage page=new WorksPage(ppage.getEDB(),getDirectory(),2,"index");
		page.omitHeader(true); page.omitFooter(true);
		// Nothing is written and false is returned if the page cannot be opened.
		if (!page.open(listing.name,WorksPage.F_HTML)) return false;
		page.clearEOI();

		page.htmlPuts("	<div id=\"container\">\n");

		page.print(WorksPage.F_HTML,createHTMLHeader(listing.name));

		page.htmlPuts("		<div class=\"contents\">\n");

		// docdir must be set before the content is printed.
		docdir=new File(EdbOE.PRINT_DIR+"/"+getDirectory());

		page.htmlPuts("[ ");
		page.print(WorksPage.F_HTML, new EdbDoc.Text("index").linkTo("../../index.html#"+listing.loID));
		if (listing.parent!=null) page.print(WorksPage.F_HTML,new EdbDoc.Text(" | "),new EdbDoc.Text("Parent").linkTo("../../"+listing.parent.getDirectory()+"/index.html#"+listing.loID));
		page.htmlPuts(" ]\n");

		// Each page gets a fresh PrintContext, so no layout state carries over between
		// organizations.
		printContentInXXXX(page,columns,new PrintContext());

		page.htmlPuts("		</div>\n");

		page.print(WorksPage.F_HTML,createHTMLFooter());

		page.htmlPuts("	</div>\n");

		page.close();
		return true;
	}

	/**
	 * Shared by all instances and keyed by getID(). An entry that is missing or not a dictionary
	 * is replaced by an empty one.
	 */
	private static UDict organizationEvaluationDict=new UDict();
	public UDict getMyDict() {
		UObject uo=organizationEvaluationDict.getObject(getID());
		if	(uo==null || !uo.isDict()) {
			uo=new UDict();
			organizationEvaluationDict.putObject(getID(),uo);
		}
		return uo.asDict();
	}

	UDict myDictionary;
	public UDict getDictionary() {
		if (myDictionary==null) loadDictionary();
		// If loading leaves no dictionary, an empty one is kept, so later calls do not try to load
		// again.
		if (myDictionary==null) myDictionary=new UDict();
		return myDictionary;
	}

	public UDict getCategoryDict(int c) {
		UDict dict=getDictionary();

		// Index 7 stands for the native evaluation. Other indexes are looked up in
		// NameOfCategories, and a missing or non-dictionary entry is replaced by an empty one.
		String catname=(c==7)?"固有評価":DatabookConfiguration.NameOfCategories[c];
		UObject uo=dict.getObject(catname);
		if (uo==null || !uo.isDict()) {
			uo=new UDict();
			dict.putObject(catname,uo);
		}
		return uo.asDict();
	}

	public void addToDict(UDict dict) {
		dict.putObject("Layer",new UInteger(listing.layer));

		dict.putObject("EID",new UInteger(listing.eid));
		dict.putObject("Name",new UString(listing.name));
		dict.putObject("組織ID",new UString(listing.nameid));
		dict.putObject("NIAD",new UString(listing.niad));
		if (period!=null) {
			dict.putObject("From",new UInteger(period.getDateFrom().intValue()));
			dict.putObject("To",new UInteger(period.getDateTo().intValue()));
		}
		if (s_expand!=null) {
			// Map is cleared before it is rebuilt, so repeated calls do not pile up entries. The
			// organization's own EID is left out.
			dict.removeObject("Map");
			for(EdbEID e:s_expand) {
				int id=e.get();
				if (id==listing.eid) continue;
				dict.addNodeObject("Map",new UInteger(id));
			}
		}
		{
			// Fields is rebuilt from scratch and lists only the categories flagged in doEvaluate.
			dict.removeObject("Fields");
			for(int c=0;c<7;c++) {
				if (doEvaluate[c]) {
					dict.addObject("Fields",new UString(DatabookConfiguration.NameOfCategories[c]));
				}
			}
		}

		dict.putObject("昼夜",UBoolean.create(listing.daynight));
	}

	public void	setupMode(WorksPage page,OrganizationEvaluation oo) {
	}

	public void addWASummaryToDict(OrganizationEvaluation o) {
		// doEvaluate is indexed by the same c, so it must be at least as long as wa_categories.
		for(int c=0;c<wa_categories.length;c++) {
			if (doEvaluate[c]) {
				UDict cdict=getCategoryDict(c);
				for(int i=0;i<wa_categories[c].length;i++) {
					String sn=wa_categories[c][i].getSectionName();
					UObject uo=cdict.getObject(sn);
					if (uo==null || !uo.isDict()) {
						uo=new UDict();
						cdict.putObject(sn,uo);
					}
					UDict sdict=uo.asDict();

					wa_categories[c][i].addSummaryToDict(sdict,o);
				}
			}
		}

		// 特殊処理: 就職率・進学率
		UDict myDict=getDictionary();
		for(int y=0;y<YEARs;y++) {
			String yString="" + EdbOE.YEAR[y];

			// The total is the sum of items 1, 2 and 3. Years with a total of zero are skipped,
			// which avoids dividing by zero and leaves no entry for that year.
			int num=(int)wa_education[7].pickupNum(y,new int[]{1,2,3});
			if (num==0) continue;
			{ int n=(int)wa_education[7].pickupNum(y,1);
				// The rates are percentages with one decimal place, stored under category 1. For
				// example, n=30 and num=40 give "75.0".
				myDict.putNodeObject(new UPath(DatabookConfiguration.NameOfCategories[1],"就職率",yString),new UString(TextUtility.textFromReal(1,100.0*n/num)));
			} { int n=(int)wa_education[7].pickupNum(y,2);
				myDict.putNodeObject(new UPath(DatabookConfiguration.NameOfCategories[1],"進学率",yString),new UString(TextUtility.textFromReal(1,100.0*n/num)));
			} 
		} 

	}
}
