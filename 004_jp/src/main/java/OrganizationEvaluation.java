import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import jp.ac.ixteria.db.common.TextUtility;
import jp.ac.ixteria.db.databook.DatabookConfiguration;
import jp.ac.ixteria.db.databook.ESValue;
import jp.ac.ixteria.db.databook.GASRValue;
import jp.ac.ixteria.db.databook.IDConversion;
import jp.ac.ixteria.db.utlf.UTLF;
import jp.ac.ixteria.db.utlf.UTLFContent;
import jp.ac.ixteria.db.utlf.UTLFException;
import jp.ac.ixteria.db.utlf.UTLFForm;
import jp.ac.ixteria.db.utlf.content.UDict;
import jp.ac.ixteria.db.utlf.content.UInteger;
import jp.ac.ixteria.db.utlf.content.UObject;
import jp.ac.ixteria.db.utlf.content.UPath;
import jp.ac.ixteria.db.utlf.content.UString;
import jp.ac.ixteria.edb.EdbCatalogue;
import jp.ac.ixteria.edb.EdbDate2;
import jp.ac.ixteria.edb.EdbDoc;
import jp.ac.ixteria.edb.EdbEID;
import jp.ac.ixteria.edb.doc.HTML;
import jp.ac.ixteria.edb.works.WorksPage;

public class OrganizationEvaluation extends Evaluation {

	private static Map<String,String> niad2id = Collections.synchronizedMap( new HashMap<>() );

	//-----------------------------------------------------------------------------

	EdbCatalogue ca_children;
	List<OrganizationEvaluation> al_children = new ArrayList<>();
	boolean evaluated = false;
	String organizationID = null;
	int organizationEID = 0;
	boolean tobeListing = false;

	boolean isGroup() { return false; }

	//-----------------------------------------------------------------------------

	static EdbCatalogue ca_all_organization_evaluation = new EdbCatalogue();
	static Map<String,OrganizationEvaluation> ht_all_organization_evaluation = Collections.synchronizedMap( new HashMap<>() );

	static List<OrganizationEvaluation> l_all_organization_evaluation = new ArrayList<>();

	private Set<EdbEID> s_expand;

	EdbCatalogue ca_rperson;
	EdbCatalogue ca_aperson;

	static String tryToIDConversion(String name) {
		return IDConversion.organizationConversion(name);
	}

	//-----------------------------------------------------------------------------

	static class TeacherValue {
		int numberOfPersons = 0;
		double personMonthes = 0;
		int numberOfDoctors = 0;

		int esCount = 0;
		ESValue esValues = new ESValue();
		GASRValue gasrValues = new GASRValue();

		/**
		 * Only the counters are reset; esValues and gasrValues keep their contents.
		 */
		void clear() {
			numberOfPersons = 0;
			personMonthes = 0;
			numberOfDoctors = 0;
			esCount = 0;
		}

		double getDoctorRatio() {
			// With zero persons this returns 0 instead of dividing by zero.
			return ( numberOfPersons > 0 ) ? (double)numberOfDoctors/(double)numberOfPersons : 0;
		}

		boolean isNobody() { return numberOfPersons==0; }
	}

	static class YearValue {
		TeacherValue rTeacher = new TeacherValue();
		TeacherValue aTeacher = new TeacherValue();
		double numberOfStudents = 0;

		//---------------------------------------------------------------------------

		void printSummary(WorksPage page,OrganizationEvaluation oe,String id,int year) {
			String yString = ""+year; 

			oe.getCategoryDict(0).putNodeObject(new UPath("教員数",yString),new UString(""+aTeacher.numberOfPersons));
			// Person-months are shown as years with one decimal, e.g. 30 months gives "2.5".
			oe.getCategoryDict(0).putNodeObject(new UPath("教員年",yString),new UString(TextUtility.textFromReal(1, aTeacher.personMonthes/12.0)));
			oe.getCategoryDict(2).putNodeObject(new UPath("教員学位取得数",yString),new UString(""+aTeacher.numberOfDoctors));
			// The ratio is shown as a percentage, e.g. 3 doctors among 4 persons gives "75.0".
			oe.getCategoryDict(2).putNodeObject(new UPath("教員学位取得率",yString),new UString(TextUtility.textFromReal(1, aTeacher.getDoctorRatio()*100.0)));

			oe.getCategoryDict(0).putNodeObject(new UPath("教員数","本務",yString),new UString(""+rTeacher.numberOfPersons));
			oe.getCategoryDict(0).putNodeObject(new UPath("教員年","本務",yString),new UString(TextUtility.textFromReal(1, rTeacher.personMonthes/12.0)));
			oe.getCategoryDict(2).putNodeObject(new UPath("教員学位取得数","本務",yString),new UString(""+rTeacher.numberOfDoctors));
			oe.getCategoryDict(2).putNodeObject(new UPath("教員学位取得率","本務",yString),new UString(TextUtility.textFromReal(1, rTeacher.getDoctorRatio()*100.0)));

			// This covers categories 1 to 6. The last argument is true only when esCount is at
			// least 2.
			for ( int c = 1;c < 7;c++ ) {
				aTeacher.esValues.printSummary(page, id,c,false, year, aTeacher.esCount >= 2 );
				rTeacher.esValues.printSummary(page, id,c,true, year, rTeacher.esCount >= 2 );
			}
		}

		void addDictionaryESValue(OrganizationEvaluation oe,String id,int year) {
			String yString = ""+year; 

			oe.getCategoryDict(0).putNodeObject(new UPath("教員業績","数",yString),new UInteger(aTeacher.esCount));
			oe.getCategoryDict(0).putNodeObject(new UPath("教員業績","数","本務",yString),new UInteger(rTeacher.esCount));

			for ( int c = 1;c < 7;c++ ) {
				aTeacher.esValues.addDictionary(oe.getCategoryDict(c), id,c,false, year, aTeacher.esCount>=2 );
				rTeacher.esValues.addDictionary(oe.getCategoryDict(c), id,c,true, year, rTeacher.esCount>=2 );
			}
		}

		void addDictionaryGASRValue(OrganizationEvaluation oe,String id,int year) {
			aTeacher.gasrValues.addDictionary(oe.getCategoryDict(2), id,false, year);
			rTeacher.gasrValues.addDictionary(oe.getCategoryDict(2), id,true, year);
		}
	}

	/**
	 * Entries start as null and must be assigned before use.
	 */
	YearValue[] yearValues = new YearValue[YEARs];

	//-------------------------------------------------------------------------------------------------------

	static EdbCatalogue ca_listing_organization;
	static Map<String,OrganizationEvaluation> ht_listing_organization = Collections.synchronizedMap( new HashMap<>() );

	//-------------------------------------------------------------------------------------------------------

	// Mode flags
	static final int M_UNIQUE = 1;
	/**
	 * Each mode is a distinct bit, so modes can be combined with | and tested with &.
	 */
	static final int M_NONE = 1<<4;
	static final int M_EXIST = 1<<5;
	static final int M_YESNO = 1<<6;
	static final int M_ISUMs = 1<<8;
	static final int M_ISUMt = 1<<9;
	static final int M_ISUM = 1<<10;
	static final int M_PERCENT = 1<<12;
	static final int M_RATIO = 1<<13;
	static final int M_MONETARY = 1<<16;
	static final int M_MONETARYt = 1<<17;
	static final int M_GRAPH = 1<<20;

	//-------------------------------------------------------------------------------------------------------

	WASection[] wa_general;
	WASection[] wa_education;
	WASection[] wa_research;
	WASection[] wa_socialContribution;
	WASection[] wa_support;
	WASection[] wa_management;
	WASection[] wa_diagnosis;

	private WASection[][] wa_categories;

	private boolean[] doEvaluate;

	static UDict getDictionary(String name) {
		// Only organizations in the listing map are found. An unknown name gives null.
		OrganizationEvaluation oe = ht_listing_organization.get(name);
		if ( oe == null ) return null;
		return oe.getDictionary();
	}

	static UDict getDictionaryByNIAD(String niad) {
		// An unknown NIAD code is logged and yields null, and so does a known code whose ID has no
		// listing entry.
		String id = niad2id.get(niad);
		if ( id == null ) {
			System.err.println("getDictionaryByNIAD: Not found NIAD_ID : "+niad);
			return null;
		}
		return getDictionary(id);
	}

	static OrganizationEvaluation getOrganizationEvaluationByEID(EdbEID eid) {
		return (OrganizationEvaluation)ca_listing_organization.lookup(eid);
	}

	static OrganizationEvaluation getOrganizationEvaluationByEID(int eid) {
		return (OrganizationEvaluation)ca_listing_organization.lookup(eid);
	}

	static OrganizationEvaluation getOrganizationEvaluationByID(String id) {
		return ht_listing_organization.get(id);
	}

	@Override
	String getID() { return listing.loID; }

	//-----------------------------------------------------------------------------

	class Listing {
		String loID;
		int layer;
		int eid;
		String name;
		String nameid;
		String id;
		String niad = "";
		boolean daynight;
		OrganizationEvaluation parent;
		List<OrganizationEvaluation> children = new ArrayList<>();
		public String getID() { return id; }
	}
	Listing listing;
	String myDirectory;

	//-----------------------------------------------------------------------------

	boolean doEvaluate(int c) { return doEvaluate[c]; }

	//-----------------------------------------------------------------------------

	private static OrganizationEvaluation createOrganizationEvaluation(boolean isGroup,int l,int e,int e2,String n,String fn,String nc,UDict dict) {
		OrganizationEvaluation oe = create(isGroup,e,fn,EdbOE.period);
		oe.listing.layer = l;
		oe.organizationEID = e;
		oe.listing.eid = e;
		oe.listing.name = n;
		oe.listing.id = fn;
		oe.listing.niad = nc;
		// Any UTLFException here discards the instance just created and returns null, so callers
		// must handle a null result. Flags whose key is absent stay false. doEvaluate must have at
		// least seven entries.
		try {
			oe.listing.nameid = dict.getText("組織ID","");
			oe.doEvaluate[0] = dict.getBoolean("総括",false);
			oe.doEvaluate[1] = dict.getBoolean("教育",false);
			oe.doEvaluate[2] = dict.getBoolean("研究",false);
			oe.doEvaluate[3] = dict.getBoolean("社会貢献",false);
			oe.doEvaluate[4] = dict.getBoolean("教育研究支援",false);
			oe.doEvaluate[5] = dict.getBoolean("業務運営",false);
			oe.doEvaluate[6] = dict.getBoolean("診療活動",false);
			oe.listing.daynight = dict.getBoolean("昼夜", false);
			String attr = dict.getText("属性","");
					// "大学" and "グループ" get 63, the union of the six single-bit values 1, 2, 4, 8,
					// 16 and 32 (1+2+4+8+16+32 = 63). "専攻科" shares bit 1 with "学部". Any other text
					// gives 0 and is logged.
					if (		"大学".equals(attr) )		oe.attribute = 63;
					else if (	"学部".equals(attr) )		oe.attribute = 1;
					else if (	"大学院".equals(attr) )	oe.attribute = 2;
					else if (	"専攻科".equals(attr) )	oe.attribute = 1;
					else if (	"研究部".equals(attr) )	oe.attribute = 4;
					else if (	"病院".equals(attr) )		oe.attribute = 8;
					else if (	"センター等".equals(attr) )oe.attribute = 16;
					else if (	"事務局".equals(attr) )	oe.attribute = 32;
					else if (	"グループ".equals(attr) )	oe.attribute = 63;
					else {
						oe.attribute = 0;
						System.err.println("createOrganizationEvaluation: Unknown attribute : "+attr);
					}
		} catch (UTLFException ex) {
					System.err.println(ex);
					return null;
		}

		if ( e2 < 0 ) { // serial-numbered directory
			// The counter is incremented before use and is shared by all instances, so the first
			// serial directory is "O1" and the names depend on creation order.
			oe.listing.loID = "O"+ (++dirSerial);
			oe.myDirectory = "organization/" + oe.listing.loID;
		} else if ( oe.listing.eid == 0 ) { // no EID: keyed by NIAD code
			// The NIAD code becomes both the lookup ID and the directory name, so NIAD codes need
			// to be distinct among organizations without an EID.
			oe.listing.loID = oe.listing.niad;
			oe.myDirectory = "group/" + oe.listing.loID;
		} else {
			oe.listing.loID = "" + oe.listing.eid;
			oe.myDirectory = "organization/" + oe.listing.loID;
		}
		return oe;
	}

	File getDirectory() { return new File(myDirectory); }

	static int dirSerial = 0;

	UDict myDictionary;

	void saveDictionary() {
		if ( myDictionary == null ) return;
		try {
			// One dot is printed per saved dictionary as progress output.
			System.err.print(".");
			// mkdir creates only the last directory level and its result is ignored. If the parent
			// folder is missing, save fails with an IOException, which is only logged.
			new File( EdbOE.PRINT_DIR+"/"+getDirectory() ).mkdir();
			UTLF u = new UTLF();
			u.setTitle("2021年度組織評価");
			u.setDateNow();
			UTLFContent content = new UTLFContent(myDictionary);
			u.setContent(content);
			u.save(new File(EdbOE.PRINT_DIR+"/"+getDirectory()+"/summary.utlf"));
		} catch (UTLFException ex) {
			System.err.println(ex);
		} catch (IOException ex) {
			System.err.println(ex);
		}
	}

	void loadDictionary() {
		try {
			File file = new File(EdbOE.PRINT_DIR+"/"+getDirectory()+"/summary.utlf");
			UTLF u = new UTLF(file);
			if ( u == null ) {
				myDictionary = new UDict();
				return;
			}
			myDictionary = u.getContentDict();
			if ( myDictionary == null ) {
				myDictionary = new UDict();
			}
		} catch (UTLFException ex) {
			System.err.println(ex);
		} catch (IOException ex) {
			System.err.println(ex);
		}
	}

	public void addChild(OrganizationEvaluation ch) {
		listing.children.add(ch);
		// Only the first parent is recorded. A child added under several parents appears in each
		// parent's list but keeps the first parent.
		if ( ch.listing.parent == null ) ch.listing.parent = this;
	}

	public boolean hasListingChildren() { return listing.children.size() > 0; }

	@Override
	public String toString() {
		String s = listing.id;
		return s;
	}

	public static void printInHTMLHeader(WorksPage page,String cap) {
		EdbDoc.Container row = EdbDoc.createTableRow( EdbDoc.TextSize.p80 );
		row.add( EdbDoc.createCell(cap,EdbDoc.CellType.Header) );
		for ( int c = 1;c < 7;c++ ) {
			row.add( EdbDoc.createCell(DatabookConfiguration.NameOfPrintCategories[c], EdbDoc.CellType.Header, HTML.Attr.v_width("5%")) );
		}
		row.add( EdbDoc.createCell( "EID", EdbDoc.CellType.Header ) );
		page.print(WorksPage.F_HTML,row);
	}

	public void printInHTML(WorksPage page,String rdir,String fn) {
		EdbDoc.Container row = EdbDoc.createTableRow( EdbDoc.TextAlign.Center, EdbDoc.TextSize.p80 );
		EdbDoc.Container cell = EdbDoc.createCell( EdbDoc.TextAlign.Left, EdbDoc.TextWeight.Bold );
		// Each layer below the first adds two non-breaking spaces, e.g. layer 3 is indented by
		// four.
		for ( int i = 1;i < listing.layer;i++ ) cell.add( HTML.RawText.NBSpace, HTML.RawText.NBSpace );
		cell.add( new EdbDoc.Text(listing.name).linkTo(rdir+getDirectory()+"/index.html",HTML.Attr.v_id(fn))  );
		row.add( cell );
		// Column 0 ("総括") is not shown; each category 1 to 6 gets a mark, and disabled ones get a
		// grey background.
		for ( int c = 1;c < 7;c++ ) {
			row.add( EdbDoc.createCell(doEvaluate[c] ? "○" : "−" ).bgc(doEvaluate[c] ? "#ffffff" : "#c0c0c0") );
		}
		row.add( EdbDoc.createCell( Misc.createLinkToEDB(new EdbEID(listing.eid),null) ) );
		page.print(WorksPage.F_HTML,row);
	}

	//---------------------------------------------------------------------------------------------------

	static class LinkDetail {
		List<String> keys;
		String anchor;
		LinkDetail(List<String> k,String anc) { keys = k; anchor = anc; }
	}

	/**
	 * Each entry maps a key path to a page anchor. A key list with two elements ("特許","特許出願数") is
	 * a nested path. Both degree keys share the anchor "teacher".
	 */
	static LinkDetail[] linkDetail = {
		new LinkDetail(new ArrayList<>(Arrays.asList("学生の学会等発表数(学部)")), "著作.学生(学部)"),
		new LinkDetail(new ArrayList<>(Arrays.asList("学生の学会等発表数(大学院)")), "著作.学生(大学院)"),
		new LinkDetail(new ArrayList<>(Arrays.asList("出版著書数")), "著作.著書"),
		new LinkDetail(new ArrayList<>(Arrays.asList("公表論文・作品等数")), "著作.論文"),
		new LinkDetail(new ArrayList<>(Arrays.asList("国際学会等発表数")), "著作.国際会議"),
		new LinkDetail(new ArrayList<>(Arrays.asList("国内学会等発表数")), "著作.国内会議"),
		new LinkDetail(new ArrayList<>(Arrays.asList("海外論文・海外著書(英文)掲載件数")), "著作.英文"),
		new LinkDetail(new ArrayList<>(Arrays.asList("国内論文・国内著書(和文)掲載件数")), "著作.和文"),
		new LinkDetail(new ArrayList<>(Arrays.asList("教科書作成")), "著作.教科書"),
		new LinkDetail(new ArrayList<>(Arrays.asList("特許","特許出願数")), "特許.特許"),
		new LinkDetail(new ArrayList<>(Arrays.asList("受賞件数")), "賞.教育"),
		new LinkDetail(new ArrayList<>(Arrays.asList("マスメディア")), "報道.0"),
		new LinkDetail(new ArrayList<>(Arrays.asList("一般市民向け講演依頼件数")), "講師派遣.0"),
		new LinkDetail(new ArrayList<>(Arrays.asList("公開講座担当数")), "オープンキャンパス.0"),
		new LinkDetail(new ArrayList<>(Arrays.asList("外部組織参画件数")), "社会活動.0"),
		new LinkDetail(new ArrayList<>(Arrays.asList("教員学位取得数")), "teacher"),
		new LinkDetail(new ArrayList<>(Arrays.asList("教員学位取得率")), "teacher")
	};

	//---------------------------------------------------------------------------------------------------

	boolean isAvailable(int c,int y) {
		// Category 7 is always available and skips the period check.
		if ( c == 7 ) return true;
		if ( !period.isOverlap(EdbDate2.createFiscalYear(EdbOE.PrintYEAR[y])) ) return false;
		return true;
	}

	// Available only when the organization has teachers (regular ones for a "本務" path) in that year
	boolean isAvailable(int c,UPath path,int y) {
		if ( c == 7 ) return true;
		if ( !period.isOverlap(EdbDate2.createFiscalYear(EdbOE.PrintYEAR[y])) ) return false;
		// Only a path whose last element is "本務" checks the regular-teacher count; every other
		// path checks the count for all teachers.
		boolean reg = "本務".equals(path.getLast());
		// This reads the teacher count that printSummary stored in category 0. A year whose count
		// was never stored, or is "0", is reported as unavailable.
		UObject uo = getCategoryDict(0).getNodeObject(reg ? new UPath("教員数","本務",""+EdbOE.PrintYEAR[y]) : new UPath("教員数",""+EdbOE.PrintYEAR[y]));
		int num = 0;
		if ( uo != null ) num = TextUtility.textToInteger(uo.getText());
		if ( num == 0 ) return false;
		return true;
	}

	//---------------------------------------------------------------------------------------------------

	static class PrintContext {
		int html_graph_remain_rows;
		UPath prev_path;
		int columns;
		int layer = 0;
		String rdir;
		String[] yearWidth = new String[Evaluation.PrintYEARs];
		String cid = null;
		List<UPath> cpath = new ArrayList<>();
		List<UTLFForm.Column> ccolumn = new ArrayList<>();
		List<UTLFForm.Column> ucolumn = new ArrayList<>();
		int cidx = 0;
		String fn_img;
		int fn_rows;

		PrintContext() {
			for ( int y = 0;y < Evaluation.PrintYEARs;y++ ) {
				// Both branches assign "8%", so every year column is equally wide.
				if ( 2019 <= EdbOE.PrintYEAR[y] && EdbOE.PrintYEAR[y] <= 2021 ) yearWidth[y] = "8%";
				else yearWidth[y] = "8%";
			}
		}
	}

}
