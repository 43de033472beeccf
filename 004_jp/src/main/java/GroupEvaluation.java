/*
 * Evaluates a named group of organizations as one unit. Child EIDs are registered with add.
 * makeHierarchy then builds a root Hierarchy with no organization of its own, attaches a Hierarchy
 * for each known child, recurses into each and merges its persons into the root. The summary and
 * per-year HTML output refresh each year's student count before calling the inherited rendering
 * helpers.
 */
import java.io.FileNotFoundException;

import jp.ac.ixteria.edb.EDB;
import jp.ac.ixteria.edb.EdbCatalogue;
import jp.ac.ixteria.edb.EdbDate;
import jp.ac.ixteria.edb.EdbDate2;
import jp.ac.ixteria.edb.EdbDoc;
import jp.ac.ixteria.edb.EdbEID;
import jp.ac.ixteria.edb.doc.HTML;
import jp.ac.ixteria.edb.tuple.EdbOrganization;
import jp.ac.ixteria.edb.works.WorksPage;

/**
 * 複合組織の評価値
 */
public class GroupEvaluation extends OrganizationEvaluation {
	/**このグループに含まれる子組織の EID*/
	EdbCatalogue ca_children_eid = new EdbCatalogue();
	/**年度ごとの業績数などの値*/
	YearValue[] yearValues = new YearValue[YEARs];
	/**グループに付けられいてる名前*/
	String name;
	/**グループに付けられている識別子*/
	String idname;
	/**このグループは複合組織 (含まれる組織がある) だから常に true を返す*/
	@Override
	boolean isGroup() { return true; }
	/**コンストラクタ*/
	GroupEvaluation(EDB ec) {
		super(ec);
		// Every year slot is filled here, so later code can write into any index without a null
		// check.
		for(int y=0; y<YEARs; y++)
			yearValues[y] = new YearValue();
	}
	/**コンストラクタ*/
	GroupEvaluation(EDB ec, String n) {
		super(ec);
		for(int y=0; y<YEARs; y++)
			yearValues[y] = new YearValue();
		name = n;
		idname = "徳島大学|(複合組織)"+name;
		caption = "Group: " + name;
		// The period runs from April of the first evaluated year to March after the last one, so
		// it spans every index 0 to YEARs-1.
		period = new EdbDate2(
			new EdbDate(EdbOE.YEAR[0],4,0),
			new EdbDate(EdbOE.YEAR[YEARs-1]+1,3,99)
		);
	}
	/**組織をこのグループに含める
	   @param eid 組織の EID*/
	void add(int eid) { ca_children_eid.add(eid); }
	/**eid なる組織をこのグループが含むかどうかの判定
	   @param eid 組織の EID
	   @return このグループが eid なる組織を含んでいれば真*/
	boolean contains(int eid) { return ca_children_eid.contains(eid); }
	/**idname なるグループの GroupEvaluation を取得する
	   @param id このグループに付けられている識別子
	   @return idname に対応する GroupEvaluation (見つからなければ null)*/
	static GroupEvaluation getGroupEvaluation(String id) {
		// The shared table entry is cast directly, so an id that maps to a non-group evaluation
		// throws ClassCastException instead of returning null.
		return (GroupEvaluation) ht_listing_organization.get(id);
	}
	/**このグループが含むすべての組織の階層構造を作る*/
	void makeHierarchy(EdbDate2 p, int layer) {
		// The evaluated flag makes the build run once per instance. Later calls return at once,
		// even when they pass a different period.
		if(evaluated) return;
		evaluated = true;
		ca_rperson = new EdbCatalogue();
		ca_aperson = new EdbCatalogue();
		Hierarchy hier = Hierarchy.create(edb, null, p);
		hier.period = p.duplicate();
		System.err.println("makeHierarchy: "+this+" ("+caption+")("+period.getDateFrom()+"〜"+period.getDateTo()+")");
		for(EdbEID e: ca_children_eid.eidList()) {
			EdbOrganization co = edb.getOrganization(e);
			// Child EIDs that have no organization record are skipped.
			if(co == null) continue;
			hier.ca_children.add(co.eid(), Hierarchy.create(edb, co, p));
		}
		// Children are recursed only after all of them are attached. Each child is merged into the
		// root after its own subtree is built.
		for(EdbEID e: hier.ca_children.eidList()) {
			Hierarchy chier = (Hierarchy) hier.ca_children.lookup(e);
			makeHierarchy(chier, layer+1);
			hier.mergePerson(chier);
		}
		appendHierarchyToDictionary(hier, this);
	}
	/**このグループの業績数などの数値を印字する*/
	@Override
	void printSummary(WorksPage page, OrganizationEvaluation[] parents, int layer) {
		// Counts are recomputed right before printing, so yearValues holds current numbers when
		// printSummaryBody runs.
		for(int y=0; y<YEARs; y++)
			yearValues[y].numberOfStudents = getNumberOfStudents(y);
		printSummaryBody(page, parents, layer);
	}
	/**このグループに含まれる組織の詳細情報を HTML で印字する*/
	@Override
	void printDetailInHTML() throws FileNotFoundException {
		// One page per year index below PrintYEARs. If a year's page cannot be opened, that year
		// is skipped and the rest still print.
		for(int y=0; y<PrintYEARs; y++) {
			String yString = ""+EdbOE.YEAR[y];
			WorksPage page = new WorksPage(edb, getDirectory(), 2, yString);
			if(!page.open(caption+" ("+yString+"年度)", WorksPage.F_HTML))
				continue;
			page.clearEOI();
			EdbDoc.Container div = new EdbDoc.Container(
				EdbDoc.CT.Division, HTML.Attr.v_id("container")
			);
			div.add(createHTMLHeader(caption+" ("+yString+"年度)"));
			yearValues[y].numberOfStudents = getNumberOfStudents(y);
			div.add(createDetailBodyInHTML(page, y).enclosedBy(EdbDoc.CT.Division,HTML.Attr.Class_contents));
			div.add(createHTMLFooter());
			page.print(WorksPage.F_HTML, div);
			page.close();
		}
	}
}
