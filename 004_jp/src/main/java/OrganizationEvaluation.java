/*
 * Keeps one evaluation per organization and renders its pages from a per-organization dictionary
 * keyed by category, item and year. initialize reads the organization list and the base
 * dictionary, makes the objects through create, registers them in catalogues and maps, and links
 * each non-group entry to the latest entry one layer up. Importers such as appendOrganizationData
 * and appendRequestTo write yearly values; makeHierarchy, evaluate and printSummary add teacher
 * figures from the EDB; and process fills missing totals from the child organizations. printList
 * and makeContent then write the index, category and 固有評価 pages, and terminate saves each
 * summary.utlf and the base file.
 */
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.PrintWriter;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import jp.ac.ixteria.db.common.IOUtility;
import jp.ac.ixteria.db.common.TextUtility;
import jp.ac.ixteria.db.databook.DatabookConfiguration;
import jp.ac.ixteria.db.databook.ESValue;
import jp.ac.ixteria.db.databook.GASRValue;
import jp.ac.ixteria.db.databook.IDConversion;
import jp.ac.ixteria.db.media.USS;
import jp.ac.ixteria.db.media.UWorkbook;
import jp.ac.ixteria.db.utlf.UTLF;
import jp.ac.ixteria.db.utlf.UTLFContent;
import jp.ac.ixteria.db.utlf.UTLFException;
import jp.ac.ixteria.db.utlf.UTLFForm;
import jp.ac.ixteria.db.utlf.content.UArray;
import jp.ac.ixteria.db.utlf.content.UBoolean;
import jp.ac.ixteria.db.utlf.content.UDict;
import jp.ac.ixteria.db.utlf.content.UInteger;
import jp.ac.ixteria.db.utlf.content.UObject;
import jp.ac.ixteria.db.utlf.content.UPath;
import jp.ac.ixteria.db.utlf.content.UReal;
import jp.ac.ixteria.db.utlf.content.UString;
import jp.ac.ixteria.edb.EDB;
import jp.ac.ixteria.edb.EdbCatalogue;
import jp.ac.ixteria.edb.EdbDate2;
import jp.ac.ixteria.edb.EdbDate;
import jp.ac.ixteria.edb.EdbDatum;
import jp.ac.ixteria.edb.EdbDoc;
import jp.ac.ixteria.edb.EdbEID;
import jp.ac.ixteria.edb.EdbPrint;
import jp.ac.ixteria.edb.EdbTC;
import jp.ac.ixteria.edb.EdbTuple;
import jp.ac.ixteria.edb.doc.HTML;
import jp.ac.ixteria.edb.doc.XLS;
import jp.ac.ixteria.edb.tuple.EdbOrganization;
import jp.ac.ixteria.edb.tuple.EdbPerson;
import jp.ac.ixteria.edb.works.WorksGraph;
import jp.ac.ixteria.edb.works.WorksPage;

/**
 * One organization's evaluation. It holds a value per year, seven categories of sections, an
 * evaluate flag per category, and a Listing record; it renders its index page and fills its
 * dictionary entries, including summaries from its WASection tables.
 */
public class OrganizationEvaluation extends Evaluation {

	/**
	 * Maps a NIAD code to the hierarchical id that initialize builds from the layer names. Only
	 * the first list entry carrying a given code is stored, because initialize checks containsKey
	 * before putting, so getDictionaryByNIAD reaches that first entry's dictionary.
	 */
	private static Map<String,String> niad2id = Collections.synchronizedMap( new HashMap<>() );

	//-----------------------------------------------------------------------------

	EdbCatalogue ca_children;
	/**
	 * Evaluations of the child organizations, rebuilt by getHierarchyFromDictionary from the
	 * dictionary's Child entries. evaluate walks this list depth first and merges each child's
	 * works into this organization before its own teachers are handled.
	 */
	List<OrganizationEvaluation> al_children = new ArrayList<>();
	/**
	 * Set on the first call of evaluate, so an organization reached through several parents is
	 * imported, merged and post-evaluated only once per run.
	 */
	boolean evaluated = false;
	String organizationID = null;
	/**
	 * EID passed to create; 0 when the list entry had none. Hierarchy.makeOrganizationDict writes
	 * it out as the EID key.
	 */
	int organizationEID = 0;
	boolean tobeListing = false;

	/**
	 * Plain organizations answer false. initialize uses the answer to keep group entries out of
	 * the layered child lists, evaluate skips the teacher works of groups, and printList lists
	 * only non-group entries under 組織.
	 */
	boolean isGroup() { return false; }

	//-----------------------------------------------------------------------------

	static EdbCatalogue ca_all_organization_evaluation = new EdbCatalogue();
	/**
	 * Every evaluation made by create, keyed by its hierarchical id. create looks here first, so a
	 * repeated id returns the same object; appendOrganizationData1, clearDictionaries and
	 * terminate read from it.
	 */
	static Map<String,OrganizationEvaluation> ht_all_organization_evaluation = Collections.synchronizedMap( new HashMap<>() );

	/**
	 * All evaluations in creation order. printList, process, exportComment and terminate walk this
	 * list, so its order is the order of rows and output.
	 */
	static List<OrganizationEvaluation> l_all_organization_evaluation = new ArrayList<>();

	/**
	 * EIDs read from the dictionary's Map entries by getHierarchyFromDictionary. addToDict writes
	 * them back without the organization's own EID, which appendHierarchyToDictionary also leaves
	 * out.
	 */
	private Set<EdbEID> s_expand;

	/**
	 * Regular (本務) teachers and all teachers of the organization, keyed by person EID. Both are
	 * rebuilt from the RPerson and APerson entries of the dictionary and feed postEvaluate and the
	 * per-year detail pages.
	 */
	EdbCatalogue ca_rperson;
	EdbCatalogue ca_aperson;

	/**
	 * Callers treat a null answer as an unknown name and skip the record.
	 */
	static String tryToIDConversion(String name) {
		return IDConversion.organizationConversion(name);
	}

	//-----------------------------------------------------------------------------

	static class TeacherValue {
		/**
		 * Counters for one teacher group in one year, filled by postEvaluate from the persons who
		 * have working months in that year and written into the dictionaries by YearValue.
		 */
		int numberOfPersons = 0;
		/**
		 * Sum of the months each counted person worked in the year; printSummary divides by 12 to
		 * give person-years, so 30 months become 2.5.
		 */
		double personMonthes = 0;
		int numberOfDoctors = 0;

		/**
		 * Number of persons whose ES value exists for the year. The last argument passed to
		 * ESValue.printSummary and addDictionary is true only when this count is 2 or more.
		 */
		int esCount = 0;
		ESValue esValues = new ESValue();
		GASRValue gasrValues = new GASRValue();

		/**
		 * Resets the four counters before postEvaluate recounts a year; the ESValue and GASRValue
		 * objects are not touched here.
		 */
		void clear() {
			numberOfPersons = 0;
			personMonthes = 0;
			numberOfDoctors = 0;
			esCount = 0;
		}

		/**
		 * Share of counted persons holding a doctoral degree, 0 for an empty group instead of a
		 * division by zero. 3 doctors among 4 persons give 0.75, which printSummary writes as
		 * 75.0.
		 */
		double getDoctorRatio() {
			return ( numberOfPersons > 0 ) ? (double)numberOfDoctors/(double)numberOfPersons : 0;
		}

		boolean isNobody() { return numberOfPersons==0; }
	}

	static class YearValue {
		/**
		 * Regular (本務) teachers are counted in rTeacher and all teachers in aTeacher; one
		 * YearValue exists for every index of yearValues.
		 */
		TeacherValue rTeacher = new TeacherValue();
		TeacherValue aTeacher = new TeacherValue();
		double numberOfStudents = 0;

		//---------------------------------------------------------------------------

		void printSummary(WorksPage page,OrganizationEvaluation oe,String id,int year) {
			// Fills category 0 (counts and person-years) and category 2 (degree counts and rates)
			// for one year. All-teacher figures go to item/year and regular-teacher figures to
			// item/本務/year, e.g. 教員数/本務/2021; gpaths and isAvailable read these same paths back.
			String yString = ""+year; 

			oe.getCategoryDict(0).putNodeObject(new UPath("教員数",yString),new UString(""+aTeacher.numberOfPersons));
			oe.getCategoryDict(0).putNodeObject(new UPath("教員年",yString),new UString(TextUtility.textFromReal(1, aTeacher.personMonthes/12.0)));
			oe.getCategoryDict(2).putNodeObject(new UPath("教員学位取得数",yString),new UString(""+aTeacher.numberOfDoctors));
			oe.getCategoryDict(2).putNodeObject(new UPath("教員学位取得率",yString),new UString(TextUtility.textFromReal(1, aTeacher.getDoctorRatio()*100.0)));

			oe.getCategoryDict(0).putNodeObject(new UPath("教員数","本務",yString),new UString(""+rTeacher.numberOfPersons));
			oe.getCategoryDict(0).putNodeObject(new UPath("教員年","本務",yString),new UString(TextUtility.textFromReal(1, rTeacher.personMonthes/12.0)));
			oe.getCategoryDict(2).putNodeObject(new UPath("教員学位取得数","本務",yString),new UString(""+rTeacher.numberOfDoctors));
			oe.getCategoryDict(2).putNodeObject(new UPath("教員学位取得率","本務",yString),new UString(TextUtility.textFromReal(1, rTeacher.getDoctorRatio()*100.0)));

			// Categories 1 to 6 receive the teachers' ES summaries, once for all teachers and once
			// with the regular flag set.
			for ( int c = 1;c < 7;c++ ) {
				aTeacher.esValues.printSummary(page, id,c,false, year, aTeacher.esCount >= 2 );
				rTeacher.esValues.printSummary(page, id,c,true, year, rTeacher.esCount >= 2 );
			}
		}

		void addDictionaryESValue(OrganizationEvaluation oe,String id,int year) {
			// Stores the ES person counts as integers under 教員業績/数 in category 0; the category
			// page skips the 教員業績 key when it walks keys the form does not name.
			String yString = ""+year; 

			oe.getCategoryDict(0).putNodeObject(new UPath("教員業績","数",yString),new UInteger(aTeacher.esCount));
			oe.getCategoryDict(0).putNodeObject(new UPath("教員業績","数","本務",yString),new UInteger(rTeacher.esCount));

			for ( int c = 1;c < 7;c++ ) {
				aTeacher.esValues.addDictionary(oe.getCategoryDict(c), id,c,false, year, aTeacher.esCount>=2 );
				rTeacher.esValues.addDictionary(oe.getCategoryDict(c), id,c,true, year, rTeacher.esCount>=2 );
			}
		}

		void addDictionaryGASRValue(OrganizationEvaluation oe,String id,int year) {
			// GASRValue entries go to category 2 only, once for all teachers and once with the
			// regular flag set.
			aTeacher.gasrValues.addDictionary(oe.getCategoryDict(2), id,false, year);
			rTeacher.gasrValues.addDictionary(oe.getCategoryDict(2), id,true, year);
		}
	}

	/**
	 * One entry per index below YEARs, each built by the constructor. postEvaluate fills all of
	 * them, while printSummaryBody pairs index y with PrintYEAR[y] for y below PrintYEARs.
	 */
	YearValue[] yearValues = new YearValue[YEARs];

	//-------------------------------------------------------------------------------------------------------

	static EdbCatalogue ca_listing_organization;
	/**
	 * Listing entries keyed by the 組織ID text of the list file. getDictionary(name),
	 * getOrganizationEvaluationByID, the request importers, importUTLF and importComment resolve
	 * names here, so an organization absent from the list file receives none of their data.
	 */
	static Map<String,OrganizationEvaluation> ht_listing_organization = Collections.synchronizedMap( new HashMap<>() );

	//-------------------------------------------------------------------------------------------------------

	// Mode flags
	static final int M_UNIQUE = 1;
	/**
	 * Bit flags, each a distinct power of two, so several can be combined with |.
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
	/**
	 * Index 7 of this array is the 進路 section and index 10 the 学生数 section; addWASummaryToDict and
	 * getNumberOfStudents read those positions, so inserting or removing an entry ahead of them in
	 * the constructor changes what they read.
	 */
	WASection[] wa_education;         //IMPORTANT for #. of student
	WASection[] wa_research;
	WASection[] wa_socialContribution;
	WASection[] wa_support;
	WASection[] wa_management;
	WASection[] wa_diagnosis;
	/**
	 * The seven section arrays in category order 0 to 6, the same indexes doEvaluate and
	 * getCategoryDict use.
	 */
	private WASection[][] wa_categories;

	/**
	 * Per-category switch read from the list file; sized to wa_categories, so seven entries, each
	 * false unless the list sets it.
	 */
	private boolean[] doEvaluate;

	static UDict getDictionary(String name) {
		// Returns null for a name that initialize did not register; each caller reports or skips
		// such names.
		OrganizationEvaluation oe = ht_listing_organization.get(name);
		if ( oe == null ) return null;
		return oe.getDictionary();
	}

	static UDict getDictionaryByNIAD(String niad) {
		// Two-step lookup: NIAD code to hierarchical id, then id to dictionary through the listing
		// map, which is keyed by 組織ID.
		String id = niad2id.get(niad);
		if ( id == null ) {
			System.err.println("getDictionaryByNIAD: Not found NIAD_ID : "+niad);
			return null;
		}
		return getDictionary(id);
	}

	static OrganizationEvaluation getOrganizationEvaluationByEID(EdbEID eid) {
		// Only organizations added by initialize are found here, not every object that create has
		// made.
		return (OrganizationEvaluation)ca_listing_organization.lookup(eid);
	}

	static OrganizationEvaluation getOrganizationEvaluationByEID(int eid) {
		return (OrganizationEvaluation)ca_listing_organization.lookup(eid);
	}

	static OrganizationEvaluation getOrganizationEvaluationByID(String id) {
		return ht_listing_organization.get(id);
	}

	/**
	 * Answers the directory key loID rather than listing.id; getMyDict keys the base dictionary by
	 * it and printSummaryBody passes it to the summaries.
	 */
	@Override
	String getID() { return listing.loID; }

	//-----------------------------------------------------------------------------

	class Listing {
		/**
		 * Directory and anchor key chosen by createOrganizationEvaluation: a serial O-number, the
		 * NIAD code, or the EID as text.
		 */
		String loID;
		/**
		 * Depth in the list file, 1 for the top. printInHTML indents by it, and printList and
		 * exportComment select the entries at layer 2.
		 */
		int layer;
		int eid;
		String name;
		/**
		 * The 組織ID text of the list entry; appendHierarchyToDictionary writes it into Child and
		 * getHierarchyFromDictionary looks it up again in the listing map.
		 */
		String nameid;
		/**
		 * Hierarchical id built from the layer names, e.g. A|B|C; toString returns it and
		 * processCollectChildInteger reads children's dictionaries by it.
		 */
		String id;
		String niad = "";
		/**
		 * Copied to the 昼夜 key by addToDict.
		 */
		boolean daynight;
		/**
		 * The first organization that adds this one as a child; later addChild calls, such as
		 * those from groups, leave it unchanged.
		 */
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
		// create returns the existing object when the id or the EID is already known, so the
		// assignments below overwrite that object's listing.
		OrganizationEvaluation oe = create(isGroup,e,fn,EdbOE.period);
		oe.listing.layer = l;
		oe.organizationEID = e;
		oe.listing.eid = e;
		oe.listing.name = n;
		oe.listing.id = fn;
		oe.listing.niad = nc;
		try {
			// Each category flag defaults to false when its key is missing, which keeps that
			// category off the pages and out of evaluateWA.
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
					// The attribute is a bit mask: 学部 and 専攻科 1, 大学院 2, 研究部 4, 病院 8, センター等 16, 事務局
					// 32, and 大学 and グループ 63, all six bits. OmitItem masks are and-ed with it, so
					// an unknown attribute, stored as 0, never omits anything.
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

		// e2 is the EID read with default -1, so it is negative when the entry has no EID key;
		// serial numbers then follow list order. Otherwise an EID of 1234 gives loID 1234 and
		// directory organization/1234.
		if ( e2 < 0 ) { // serial-numbered directory
			oe.listing.loID = "O"+ (++dirSerial);
			oe.myDirectory = "organization/" + oe.listing.loID;
		} else if ( oe.listing.eid == 0 ) { // no EID: keyed by NIAD code
			oe.listing.loID = oe.listing.niad;
			oe.myDirectory = "group/" + oe.listing.loID;
		} else {
			oe.listing.loID = "" + oe.listing.eid;
			oe.myDirectory = "organization/" + oe.listing.loID;
		}
		return oe;
	}

	/**
	 * Path relative to EdbOE.PRINT_DIR; the same string also forms the relative links between
	 * pages.
	 */
	File getDirectory() { return new File(myDirectory); }

	/**
	 * Shared by all organizations and never reset, so serial numbers depend on the order of the
	 * list file.
	 */
	static int dirSerial = 0;

	/**
	 * Loaded lazily by getDictionary from summary.utlf; it stays null until then, and terminate
	 * saves only dictionaries that were loaded or set.
	 */
	UDict myDictionary;

	void saveDictionary() {
		if ( myDictionary == null ) return;
		try {
			// One dot per saved file as progress on stderr; terminate ends the line afterwards.
			System.err.print(".");
			// The organization's folder is made with its parents, so a base that no page was written
			// for yet is saved too.
			new File( EdbOE.PRINT_DIR+"/"+getDirectory() ).mkdirs();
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
		// On a read error myDictionary stays as it was, and getDictionary replaces a null one with
		// an empty dictionary.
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
		// Children keep call order, which is the row order of the index tables and of the
		// expansion blocks.
		listing.children.add(ch);
		if ( ch.listing.parent == null ) ch.listing.parent = this;
	}

	public boolean hasListingChildren() { return listing.children.size() > 0; }

	@Override
	public String toString() {
		String s = listing.id;
		return s;
	}

	public static void printInHTMLHeader(WorksPage page,String cap) {
		// Header matching printInHTML: the caption, categories 1 to 6 (category 0 has no column),
		// then EID.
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
		// Two non-breaking spaces per layer beyond the first, so a layer 3 row is indented by
		// four.
		for ( int i = 1;i < listing.layer;i++ ) cell.add( HTML.RawText.NBSpace, HTML.RawText.NBSpace );
		// The anchor id fn is where the back links of makeContent, ../../index.html#loID, land.
		cell.add( new EdbDoc.Text(listing.name).linkTo(rdir+getDirectory()+"/index.html",HTML.Attr.v_id(fn))  );
		row.add( cell );
		for ( int c = 1;c < 7;c++ ) {
			// ○ on white for evaluated categories, − on grey for the rest.
			row.add( EdbDoc.createCell(doEvaluate[c] ? "○" : "−" ).bgc(doEvaluate[c] ? "#ffffff" : "#c0c0c0") );
		}
		row.add( EdbDoc.createCell( Misc.createLinkToEDB(new EdbEID(listing.eid),null) ) );
		page.print(WorksPage.F_HTML,row);
	}

	//---------------------------------------------------------------------------------------------------

	static class LinkDetail {
		/**
		 * Every key must occur somewhere in the item path; the anchor names a section of the
		 * yearly detail page.
		 */
		List<String> keys;
		String anchor;
		LinkDetail(List<String> k,String anc) { keys = k; anchor = anc; }
	}

	/**
	 * Entries are checked in order and the first one whose keys all appear in the path wins, so
	 * the 特許 entry needs both of its names in the path.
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
		// Category 7 (固有評価) is shown for every year; other categories only for fiscal years that
		// overlap the organization's period.
		if ( c == 7 ) return true;
		if ( !period.isOverlap(EdbDate2.createFiscalYear(EdbOE.PrintYEAR[y])) ) return false;
		return true;
	}

	// Available only when the organization has teachers (regular ones for a "本務" path) in that year
	boolean isAvailable(int c,UPath path,int y) {
		if ( c == 7 ) return true;
		if ( !period.isOverlap(EdbDate2.createFiscalYear(EdbOE.PrintYEAR[y])) ) return false;
		// A path ending in 本務 checks the regular-teacher count, any other path the all-teacher
		// count, in category 0 for that year; if 教員数/本務/2021 is missing or 0, the year counts as
		// unavailable for 本務 rows.
		boolean reg = "本務".equals(path.getLast());
		UObject uo = getCategoryDict(0).getNodeObject(reg ? new UPath("教員数","本務",""+EdbOE.PrintYEAR[y]) : new UPath("教員数",""+EdbOE.PrintYEAR[y]));
		int num = 0;
		if ( uo != null ) num = TextUtility.textToInteger(uo.getText());
		if ( num == 0 ) return false;
		return true;
	}

	//---------------------------------------------------------------------------------------------------

	static class PrintContext {
		/**
		 * Rows still covered by the graph cell that printChanges opened with a rowspan; while it
		 * is above 0 no new graph, header or blank graph cell starts.
		 */
		int html_graph_remain_rows;
		/**
		 * Path of the previous row, used to bold only the path parts that changed.
		 */
		UPath prev_path;
		/**
		 * Width of the page table in cells, used as the colspan of the expansion row; makeContent
		 * sets PrintYEARs + 6.
		 */
		int columns;
		int layer = 0;
		/**
		 * Prefix from a page's folder back to the output root, e.g. ../../.
		 */
		String rdir;
		String[] yearWidth = new String[Evaluation.PrintYEARs];
		/**
		 * Anchor of the item whose expansion block is being collected; null while no block is
		 * open.
		 */
		String cid = null;
		/**
		 * Paths and form columns of the layer-0 rows collected for the open expansion block; the
		 * child organizations' rows are printed for exactly these items.
		 */
		List<UPath> cpath = new ArrayList<>();
		List<UTLFForm.Column> ccolumn = new ArrayList<>();
		/**
		 * Ancestor columns pushed by printContentFromDictInXXXX for nested items; they become the
		 * outer levels of the item description list.
		 */
		List<UTLFForm.Column> ucolumn = new ArrayList<>();
		/**
		 * Index of the current row within one child organization's rows; 0 means the row continues
		 * the <tr> opened for the organization name.
		 */
		int cidx = 0;
		/**
		 * Graph of the layer-0 row, reused for the first row of each child organization inside the
		 * expansion block.
		 */
		String fn_img;
		int fn_rows;

		PrintContext() {
			for ( int y = 0;y < Evaluation.PrintYEARs;y++ ) {
				if ( 2019 <= EdbOE.PrintYEAR[y] && EdbOE.PrintYEAR[y] <= 2021 ) yearWidth[y] = "8%";
				else yearWidth[y] = "8%";
			}
		}
	}


	/**
	 * Prints the cells after the year cells: the graph cell (or a blank cell when no graph above
	 * still spans the row), an arrow, the change in percent or the plain value, and the mean of
	 * the earlier years.
	 */
	private void printChanges(WorksPage pdf, String fn_img, int img_rows, double[] values, boolean[] chk, PrintContext pctxt, int layer, String id){
		//2021年度の値をそれ以前の年度の平均と比較し、変化の方向と大きさを矢印と色で表示する。
		int n = 0;
		// pchk turns true when at least one earlier year had a value; prev then becomes their
		// mean.
		boolean pchk = false;
		double prev = 0;
		// Years before 2021 are the indexes below 2021 - PrintYEAR[0]; with PrintYEAR[0] = 2017
		// that is indexes 0 to 3, and 2021 sits at index 4. Only years flagged in chk count, so
		// 10, 12, missing and 14 give a mean of 12.
		for (int y = 0; y < 2021-EdbOE.PrintYEAR[0]; ++y){
			if(chk[y]) { prev += values[y]; n++; }
		}
		if (n > 0) {prev /= n; pchk = true;}
		double curr = values[2021-EdbOE.PrintYEAR[0]];
		boolean cchk = chk[2021-EdbOE.PrintYEAR[0]];
		// The first row of a graph block opens a cell spanning img_rows rows, 32 pixels high per
		// row up to 128, and records how many rows it covers.
		if (img_rows > 0) {
			EdbDoc.Container cell = EdbDoc.createCell(img_rows, 1);
			pctxt.html_graph_remain_rows = img_rows;
			if (fn_img != null) {
				int height=img_rows*32;
				if (height>128) height=128;
				int width=144;
				cell.add(EdbDoc.createImage(pctxt.rdir + getDirectory() + "/" + fn_img + ".png",HTML.Attr.v_width(""+width),HTML.Attr.v_height(""+height)).linkTo(pctxt.rdir + getDirectory() + "/" + fn_img + ".png",HTML.Attr.Target_blank));
			}
			pdf.print(WorksPage.F_HTML, cell);
		} else {
			// Rows under a running graph get no cell at all, as the rowspan fills their place.
			if (pctxt.html_graph_remain_rows == 0) pdf.print(WorksPage.F_HTML, EdbDoc.BlankCell);
		}
		// Counts this row against the span, including the row that opened it.
		if (pctxt.html_graph_remain_rows > 0) pctxt.html_graph_remain_rows --;
		//平均に対する増減率で矢印と背景色を決める。
		String html_bgc = "white";
		String html_astr = "";
		String html_vstr = "";
		EdbDoc.TextAlign html_vali = null;
		// Ratio bands: below 0.90 two down arrows, below 0.95 one, above 1.10 two up, above 1.05
		// one, otherwise a dash. With curr 11 and prev 10 the ratio 1.1 is not above 1.10, so the
		// cell shows one up arrow and +10.0%.
		if (curr != 0 && prev != 0) {
			html_vali = EdbDoc.TextAlign.Right;
			if (curr/prev < 0.90) { html_bgc = "#ff8080"; html_astr = "\u2193\u2193"; html_vstr = TextUtility.textFromReal(1, (curr/prev-1)*100)+"%"; }
			else if (curr/prev < 0.95) { html_bgc = "#ffc0c0"; html_astr = "\u2193"; html_vstr = TextUtility.textFromReal(1, (curr/prev-1)*100)+"%"; }
			else if (curr/prev > 1.10) { html_bgc = "#ffc080"; html_astr = "\u2191\u2191"; html_vstr = "+"+TextUtility.textFromReal(1, (curr/prev-1)*100)+"%"; }
			else if (curr/prev > 1.05) { html_bgc = "#ffe0c0"; html_astr = "\u2191"; html_vstr = "+"+TextUtility.textFromReal(1, (curr/prev-1)*100)+"%"; }
			else { html_astr="-"; }
		} else if(curr == 0 && prev != 0 && pchk && cchk){
			// A zero current value against a non-zero mean shows the mean itself instead of a
			// percentage; a negative mean is treated as a rise.
			html_vali = EdbDoc.TextAlign.Left;
			if (prev < 0) { html_bgc = "#ffc080"; html_astr = "\u2191\u2191"; html_vstr = TextUtility.textFromReal(1, prev); }
			else { html_bgc = "#ff8080"; html_astr = "\u2193\u2193"; html_vstr = "-"+TextUtility.textFromReal(1, prev); }
		} else if(curr != 0 && prev == 0 && pchk && cchk){
			// A non-zero current value against a zero mean shows the current value; a negative one
			// counts as a fall.
			html_vali = EdbDoc.TextAlign.Left;
			if (curr < 0) { html_bgc = "#ff8080"; html_astr = "\u2193\u2193"; html_vstr = TextUtility.textFromReal(1, curr); }
			else { html_bgc = "#ffc080"; html_astr = "\u2191\u2191"; html_vstr = "+"+TextUtility.textFromReal(1, curr); }
		} 
		// The arrow and value cells share the chosen background; both stay blank on white when
		// none of the cases above applies.
		pdf.print(WorksPage.F_HTML, EdbDoc.createCell(html_astr, new EdbDoc.AttributeSpi[]{EdbDoc.TextAlign.Center}).bgc(html_bgc));
		pdf.print(WorksPage.F_HTML, EdbDoc.createCell(html_vstr, new EdbDoc.AttributeSpi[]{html_vali}).bgc(html_bgc));		
		//平均値も載せる
		EdbDoc.Container cell = EdbDoc.createCell(EdbDoc.TextAlign.Right);
		// The mean cell stays empty when no earlier year had a value.
		if (pchk) cell.add(new EdbDoc.Text(TextUtility.textFromReal3g(0, prev)));
		pdf.print(WorksPage.F_HTML, cell);
	}
	
	/**
	 * One series of a graph: its legend name and the item path without the year part.
	 */
	static class GraphPathSingle {
		String name;
		UPath path;
		GraphPathSingle(String n, String[] p) {
			name = n;
			path = new UPath(p);
		}
		GraphPathSingle(String n, UPath p) {
			name = n;
			path = new UPath(p);
		}
	}

	/**
	 * Graph description: leftside series drawn against ylabel, an optional leftref series,
	 * rightside series on a second graph with ylabel2, and leftmode subtractions between left
	 * series. rows is how many table rows the image spans.
	 */
	static class GraphPath {
		int category;
		String fname;
		String title;
		String ylabel;
		String ylabel2;
		int rows;
		UPath path;
		UPath path1;
		GraphPathSingle leftref;
		GraphPathSingle[] leftside;
		String leftmode;
		GraphPathSingle[] rightside;
		/**
		 * Set before makeGraph so each year is checked with isAvailable; left null, every stored
		 * year is taken.
		 */
		OrganizationEvaluation oe;
		GraphPath(int cat, String[] p, String ti, int r, String yl, GraphPathSingle gpr, GraphPathSingle[] gp1, String m, String yl2, GraphPathSingle[] gp2) {
			category = cat;
			title = ti;
			ylabel = yl;
			ylabel2 = yl2;
			rows = r;
			path = new UPath(p);
			leftref = gpr;
			leftside = gp1;
			leftmode = m;
			rightside = gp2;
		}
		GraphPath(int cat, UPath p, String ti, int r, String yl, GraphPathSingle gpr, GraphPathSingle[] gp1, String m, String yl2, GraphPathSingle[] gp2) {
			category = cat;
			title = ti;
			ylabel = yl;
			ylabel2 = yl2;
			rows = r;
			path = new UPath(p);
			leftref = gpr;
			leftside = gp1;
			leftmode = m;
			rightside = gp2;
		}
		/**
		 * Two series from one item name: 本務 at item/本務 and 併任 at the item itself, with mode 1-0
		 * turning the total into the non-regular part, so a total of 30 with 20 本務 draws 20 and
		 * 10.
		 */
		GraphPath(int cat, String path, String unit) {
			this(cat, new String[]{path}, path, 2, unit, null, new GraphPathSingle[]{new GraphPathSingle("本務", new String[]{path, "本務"}), new GraphPathSingle("併任", new String[]{path})}, "1-0", null, null);
		}
		GraphPath(int cat, UPath path, String unit) {
			this(cat, path, path.getLast(), 2, unit, null, new GraphPathSingle[]{new GraphPathSingle("本務", new UPath(path, "本務")), new GraphPathSingle("併任", new UPath(path))}, "1-0", null, null);
		}
		/**
		 * One series named after the last path part, spanning one row, titled with the joined
		 * path.
		 */
		static GraphPath makeSingleGraphPath(int cat, UPath path, String unit) {
			return new GraphPath(cat, path, concatenate(path), 1, unit, null, new GraphPathSingle[]{new GraphPathSingle(path.getLast(), path)}, null, "パーセント", null);
		}
		void makeGraph(String fn, UDict dict, boolean png) {
			// Series names become the legend keys; each series then reads path/year for every
			// printed year.
			String[] yk = new String[leftside.length];
			for (int i = 0; i < leftside.length; ++i) yk[i] = leftside[i].name;
			final WorksGraph gp = new WorksGraph(manager.getGrapher(), title, "年度", EdbOE.PrintYEAR, ylabel, yk);
			if (leftref != null) {
				gp.rdata = new WorksGraph.Data(leftref.name, PrintYEARs);
				for (int y = 0; y < PrintYEARs; ++y) {
					UPath npath = new UPath(leftref.path, ""+EdbOE.PrintYEAR[y]);
					UObject uo = dict.getNodeObject(npath);
					// A year is filled only when a value exists and, with an owner set, the year
					// passes isAvailable; other years keep the state WorksGraph gave them.
					if ((oe==null||oe.isAvailable(category, npath,y)) && uo != null) {
						gp.rdata.str[y] = uo.getText();
						gp.rdata.values[y] = Misc.atof(gp.rdata.str[y]);
						gp.rdata.chk[y] = true;
					}
				}
			}
			for (int i = 0; i < leftside.length; ++i) {
				for (int y = 0; y < PrintYEARs; ++y) {
					UPath npath = new UPath(leftside[i].path, ""+EdbOE.PrintYEAR[y]);
					UObject uo = dict.getNodeObject(npath);
					if ((oe==null||oe.isAvailable(category, npath,y)) && uo != null) {
						gp.data[i].str[y] = uo.getText();
						gp.data[i].values[y] = Misc.atof(gp.data[i].str[y]);
						gp.data[i].chk[y] = true;
					}
				}
			}
			// Modes are separated by colons and each subtracts one series from the next in every
			// year, e.g. 1-0 takes series 0 from series 1; an unknown mode is reported on stderr
			// and ignored.
			if (leftmode != null) {
				String[] modes = leftmode.split(":");
				for(int i=0;i<modes.length;i++) {
					if ("1-0".equals(modes[i])) {
						for (int y = 0; y < PrintYEARs; ++y) gp.data[1].values[y] -= gp.data[0].values[y];
					} else if ("2-1".equals(modes[i])) {
						for (int y = 0; y < PrintYEARs; ++y) gp.data[2].values[y] -= gp.data[1].values[y];
					} else if ("3-2".equals(modes[i])) {
						for (int y = 0; y < PrintYEARs; ++y) gp.data[3].values[y] -= gp.data[2].values[y];
					} else if ("5-4".equals(modes[i])) {
						for (int y = 0; y < PrintYEARs; ++y) gp.data[5].values[y] -= gp.data[4].values[y];
					} else if ("7-6".equals(modes[i])) {
						for (int y = 0; y < PrintYEARs; ++y) gp.data[7].values[y] -= gp.data[6].values[y];
					} else System.err.println("mode: "+modes[i]+" is not defined");
				}
			}
			// The right side is a second WorksGraph with the same title and years, attached to the
			// first one.
			if (rightside != null) {
				String[] yk2 = new String[rightside.length];
				for (int i = 0; i < rightside.length; ++i) yk2[i] = rightside[i].name;
				gp.rightside = new WorksGraph(manager.getGrapher(), title, "年度", EdbOE.PrintYEAR, ylabel2, yk2);
				for (int i = 0; i < rightside.length; ++i) {
					for (int y = 0; y < PrintYEARs; ++y) {
						UPath npath = new UPath(rightside[i].path, ""+EdbOE.PrintYEAR[y]);
						UObject uo = dict.getNodeObject(npath);
						if ((oe==null||oe.isAvailable(category, npath,y)) && uo != null) {
							gp.rightside.data[i].str[y] = uo.getText();
							gp.rightside.data[i].values[y] = Misc.atof(gp.rightside.data[i].str[y]);
							gp.rightside.data[i].chk[y] = true;
						}
					}
				}
			}
			// Callers draw each graph twice from the same base name, once as PNG and once as EPS.
			if (png) gp.makeHistogramOnPNG(new File(fn)); 
			else gp.makeHistogramOnEPS(new File(fn)); 
		}
	}

	/**
	 * Items drawn with a prepared graph: the teacher figures that YearValue.printSummary stores
	 * with a 本務 part (numbers stacked as 本務 and 併任) and the degree rate as one series. The
	 * image of an entry is named by its category and its place among that category's entries.
	 */
	static GraphPath[] gpaths = {
		new GraphPath(0, "教員数", "人"),
		new GraphPath(0, "教員年", "人年"),
		new GraphPath(2, "教員学位取得数", "人"),
		GraphPath.makeSingleGraphPath(2, new UPath("教員学位取得率"), "パーセント"),
	};

	/**
	 * Output folder of the organization's pages, set by makeContent before rendering; graph images
	 * are written here and linked through rdir plus getDirectory.
	 */
	File docdir;
	/**
	 * Per-category counters for graph names such as 1-misc-3, indexes 0 to 7; they are never
	 * reset, so names stay unique across all pages of the organization.
	 */
	int[] graph_number;

	// 属性マスクに該当する場合に出力しない項目
	static class OmitItem {
		int attrMask; int category; UPath path;
		OmitItem(int mask, int cat, UPath p) {attrMask=mask; category=cat; path=p;}
	}
	/**
	 * An item is dropped when category and path match and attribute & attrMask is non-zero. 63
	 * drops it for any non-zero attribute. -4 clears the two low bits, keeping the item for 学部 (1)
	 * and 大学院 (2) and dropping it otherwise, e.g. 63 & -4 = 60. -2 keeps it only for 1, -3 only
	 * for 2; attribute 0 keeps everything.
	 */
	static OmitItem[] omitItems = {
		new OmitItem(63, 0, new UPath("評価コメント")),
		new OmitItem(63, 0, new UPath("改善計画")),
		new OmitItem(63, 0, new UPath("評価分野に関するコメント", "教育")),
		new OmitItem(63, 0, new UPath("評価分野に関するコメント", "研究")),
		new OmitItem(63, 0, new UPath("評価分野に関するコメント", "社会貢献")),
		new OmitItem(63, 0, new UPath("評価分野に関するコメント", "教育研究支援")),
		new OmitItem(63, 0, new UPath("評価分野に関するコメント", "業務・運営・外部資金")),
		new OmitItem(63, 0, new UPath("評価分野に関するコメント", "診療活動")),
		new OmitItem(-4, 1, new UPath("進路")),
		new OmitItem(-4, 1, new UPath("進学率")),
		new OmitItem(-4, 1, new UPath("就職率")),
		new OmitItem(-4, 1, new UPath("入試の種類")),
		new OmitItem(-4, 1, new UPath("学生の学会等発表数")),
		new OmitItem(-2, 1, new UPath("入試(学部)")),
		new OmitItem(-2, 1, new UPath("学生の学会等発表数(学部)")),
		new OmitItem(-3, 1, new UPath("入試(大学院)")),
		new OmitItem(-3, 1, new UPath("学生の学会等発表数(大学院)")),
	};
	static final int SCOPE_begin = 2005;
	static final int SCOPE_end = 2013;
	/**
	 * The same colours getBGC uses for 本務 and 女性 rows.
	 */
	static final String REGULAR_BGC = "#ffc0c0";
	static final String FEMALE_BGC = "#ffe0e0";

	/**
	 * Renders one item row: the path cell, an expander cell for graph blocks, one cell per printed
	 * year and the cells from printChanges. With page null it only works out whether the row has
	 * content, which printContentFromDictInXXXX uses to decide whether to print it. Layer 0 is a
	 * row of this organization; layer 1 and above are child organization rows inside an expansion
	 * block.
	 */
	private boolean printContent1FromDictInXXXX(WorksPage page, int cat, UTLFForm.Column column, UPath path, UDict dict, PrintContext pctxt, boolean active, int layer) {
		// Omitted items return false and print nothing, so they never count as having content.
		for (OmitItem oi : omitItems) {
			if (oi.category == cat && path.compareTo(oi.path) == 0 && (attribute&oi.attrMask) != 0) return false;
		}
		
		// Native (固有評価) items have no form column: whether they are numbers is read from the data,
		// and their unit per year from the Unit entry further below.
		boolean isNative = cat == 7;
		String type = "";
		boolean isNumeral = false;
		String prefix = "";
		String postfix = "";
		if (column != null) {
			type = column.getType();
			isNumeral = "real".equals(type) || "integer".equals(type);
			prefix = column.getPrefix();
			postfix = column.getPostfix();
		} else if (isNative) {
			isNumeral = isYearDataIsNumeral(dict);
		}
		
		// グラフ用の値
		double[] values = new double[PrintYEARs];
		boolean[] chk = new boolean[PrintYEARs];
		for (int y=0; y<PrintYEARs; ++y) values[y] = 0.0f;
		for (int y=0; y<PrintYEARs; ++y) chk[y] = false;
		String fn_img = null; int fn_rows = 0;
		// Graphs are made only for this organization's own rows on a real pass. A prepared gpaths
		// entry wins; 教員学位取得率 is the second category-2 entry, so its images are named 2-2.
		if (layer == 0 && page!=null && dict!=null) {
			boolean made = false; int gidx = 0;
			for (int i=0; i<gpaths.length; ++i) {
				if (cat == gpaths[i].category) {
					++gidx;
					if (path.compareTo(gpaths[i].path) == 0) {
						GraphPath gpath = gpaths[i];
						fn_img = gpath.category + "-" + gidx;
						fn_rows = gpath.rows;
						gpath.oe = this;
						gpath.makeGraph(docdir + "/" + fn_img, getCategoryDict(gpath.category), true);
						gpath.makeGraph(docdir + "/" + fn_img, getCategoryDict(gpath.category), false);
						made = true;
						break;
					}
				}
			}
			// Otherwise a numeric item gets its own graph when no earlier graph still spans rows:
			// stacked 本務/併任 when the item has a 本務 sub-entry, else one series, named 1-misc-1,
			// 1-misc-2 and so on within the category.
			if (!made && (pctxt.html_graph_remain_rows == 0) && isNumeral) {
				GraphPath gp;
				if (dict.getObject("本務") != null) {
					gp = new GraphPath(cat, 
							path,
							concatenate(path), 
							2,
							postfix, null,
							new GraphPathSingle[] { new GraphPathSingle("本務", new UPath(path, "本務")), new GraphPathSingle("併任", path) },
							"1-0", "パーセント", null);
				} else {
					gp = new GraphPath(cat, 
							path,
							concatenate(path), 
							1,
							postfix, null,
							new GraphPathSingle[] { new GraphPathSingle("?", path) },
							null, "パーセント", null);
				}
				fn_img = gp.category + "-misc-" + (++graph_number[gp.category]);
				// Non-native items report each such graph on stderr.
				if (!isNative) System.err.println("MiscGraph :" + this.listing.name + ":" + concatenate(path));
				fn_rows = gp.rows;
				gp.oe = this;
				gp.makeGraph(docdir + "/" + fn_img, getCategoryDict(gp.category), true);
				gp.makeGraph(docdir + "/" + fn_img, getCategoryDict(gp.category), false);
				made = true;
			}
		}
		
		// 描画
		boolean ex = false;
		// Long non-numeric text, 64 characters or more in some year, is laid out as a nested table
		// with one row per year instead of one column per year.
		boolean printVertical = dict != null && isYearDataIsLongText(dict);
		if (page!=null) {
			// A header row precedes each row that starts a graph block, and every row while no
			// graph spans rows.
			if (layer == 0 && (fn_rows>0 || pctxt.html_graph_remain_rows == 0)) 
				page.print(WorksPage.F_HTML, createContentItemHeader(page, pctxt, false, printVertical));

			// A child row after the first of its organization opens its own <tr>; the first one
			// continues the row that holds the organization name cell.
			if (layer==0 || pctxt.cidx!=0)
				page.htmlPuts(new StringBuilder()
					.append("<tr style=\"")
					.append(active ? "font-size:100%" : "font-size:70%")
					.append("; background-color:")
					.append(getBGC(path, active))
					.append("\">")
					.toString()
					);

			page.htmlPuts("<td>");
		}
		if (page!=null) {
			// The anchor name is the joined path, which child rows link to as #cid on the child
			// organization's category page.
			if (layer==0)
				page.print(WorksPage.F_HTML, new EdbDoc.RawText("<a name=\""), new EdbDoc.Text(concatenate(path)),	new EdbDoc.RawText("\">"));
			// Path parts equal to the previous row's part at the same depth print plain, new ones
			// bold: after 入学:志願者, the row 入学:合格者 bolds only 合格者.
			int depth = path.depth();
			for (int i=0; i<depth; ++i) {
				final String p = path.get(i);
				boolean em = true;
				if (pctxt.prev_path != null) {
					if (pctxt.prev_path.depth() > i && p.equals(pctxt.prev_path.get(i))) em = false;
				}
				EdbDoc.Content con = new EdbDoc.Text(p);
				page.print(WorksPage.F_HTML, em ? EdbDoc.createBlock(con, EdbDoc.TextWeight.Bold) : con);
				page.print(WorksPage.F_HTML, new EdbDoc.Text(":"));
			}
			pctxt.prev_path = path;
			if (layer==0) page.htmlPuts("</a>");
			page.htmlPuts("</td>");
			// The expander cell spans the graph's rows; an active row also opens a new expansion
			// block keyed by its joined path and clears the collected paths and columns.
			if (layer==0 && (fn_rows>0 || pctxt.html_graph_remain_rows == 0)) {
				EdbDoc.Container cell = EdbDoc.createCell(fn_rows, 1,
						new EdbDoc.AttributeSpi[] {HTML.Attr.v_width("1"), new HTML.Style("padding", "0px")});
				if (active) {
					cell.add(Misc.makeExpander(concatenate(path), "table-cell", false));
					pctxt.cid= concatenate(path);
					pctxt.cpath = new ArrayList<>();
					pctxt.ccolumn = new ArrayList<>();
				}
				page.print(WorksPage.F_HTML, cell);
			}
			// Layer-0 rows with a form column join the open block, and the row's graph is kept for
			// the child rows.
			if (layer==0) {
				if (column!=null) {
					pctxt.cpath.add(path); pctxt.ccolumn.add(column);
				}
				if (fn_img != null) {
					pctxt.fn_img = fn_img;
					pctxt.fn_rows = fn_rows;
				}
			}
		}
		if (page != null && printVertical) {
			page.htmlPuts("<td colspan=\""+PrintYEARs+"\" style=\"padding:0px;\">");
			page.htmlPuts("<table width=\"100%\" style=\"margin:0px;\">\n");
		}

		// One cell per printed year, or one nested row per year in the vertical layout.
		for (int y = 0; y < PrintYEARs; ++y) {
			String yString = "" + EdbOE.PrintYEAR[y];
			UObject uo = null;
			UObject uo_basis = null;
			if (page!=null && printVertical) {
				page.htmlPuts("<tr>");
				page.print(WorksPage.F_HTML, EdbDoc.createCell("" + EdbOE.PrintYEAR[y], new EdbDoc.AttributeSpi[] {EdbDoc.CellType.Header, HTML.Style.v_width("10%")}));
			}
			
			// For native items the unit of each year replaces the postfix, so units may differ
			// from year to year.
			if (dict != null) {
				uo = dict.getNodeObject(yString);
				if (isNative) {
					UObject uoo = dict.getNodeObject(new UPath(yString, "Unit"));
					postfix = uoo != null ? uoo.getText() : "";
				}
			}
			if (uo != null) {
				uo_basis = dict.getNodeObject(new UPath(yString, "Basis"));
			}
			EdbDoc.Container cell = EdbDoc.createCell();
			// Grey --- when the year lies outside the period, or when the value is missing and
			// isAvailable finds no teachers for the path that year.
			if ((uo == null && !isAvailable(cat, path, y)) || !isAvailable(cat, y)) {
				// 情報がない場合
				cell = EdbDoc.createCell("---", new EdbDoc.AttributeSpi[] {EdbDoc.TextAlign.Center}).bgc("#e0e0e0");
				
			} else if (uo != null) {

				final String text = uo.getText();
				final boolean is_num = isYearDataIsNumeral(dict, y);
				
				
				// リンク
				String anc = null;
				// The first LinkDetail whose keys all occur in the path supplies the anchor on the
				// year's detail page.
				for (int i=0; i<linkDetail.length; ++i) {
					if (path.containsAll(linkDetail[i].keys)) {
						anc = linkDetail[i].anchor;
						break;
					}
				}
				
				// The year's Basis entry shows as a tooltip on the cell.
				if (uo_basis!=null) cell.add(HTML.Attr.v_title("(根拠資料) " + uo_basis.getText()));
				if (is_num) cell.add(EdbDoc.TextAlign.Right);
				// The 2021 cell of an active row is highlighted.
				if (active && EdbOE.PrintYEAR[y] == 2021) cell = cell.bgc("#ffffc0");
				if (!is_num) cell.add(new EdbDoc.Text(prefix));
				cell.add(HTML.RawText.NBSpace);
				
				EdbDoc.Container con = new EdbDoc.Container();
				// A real with unit 千円 prints with no decimals; an integer prints as an integer;
				// any other text is trimmed of leading and trailing newlines, and inner newlines
				// become \L.
				if (Misc.isReal(text) && "千円".equals(postfix)) {
					con.add(new EdbDoc.RealText(0, Misc.atof(text)));
					
				} else if (Misc.isInteger(text)) {
					con.add(new EdbDoc.IntegerText(Misc.atoi(text)));
					
				} else {
					con.add(new EdbDoc.Text(text.replaceAll("^\n*", "").replaceAll("\n*$", "").replaceAll("\n", "\\\\L")));
				}
				
				// Only numeric years feed the change cells.
				if (is_num) {
					values[y] = Misc.atof(text);
					chk[y] = true;
				}
				
				// The link points at the year page written by printDetailInHTML, e.g.
				// 2021.html#著作.論文.
				if (anc != null) {
					con = con.linkTo(pctxt.rdir + getDirectory() + "/" + yString + ".html#" + anc, HTML.Attr.Target_blank);
				}
				con = con.add(EdbDoc.TextWeight.Bold); 
				
				cell.add(con);
				
				// Numeric cells show their unit in brackets on a new line.
				if (is_num && TextUtility.textIsValid(postfix))
					cell.add(EdbDoc.Text.NewLine, 
							new EdbDoc.Text("[" + postfix + "]").add(EdbDoc.Attribute.NoWrap, EdbDoc.TextSize.p70));
				
				// Non-blank text marks the row as having content even when the row is not active.
				if (active || TextUtility.textIsValid(text)) ex = true;
				
			} else {
				// 情報がない場合
				cell = EdbDoc.createCell("---", new EdbDoc.AttributeSpi[] {EdbDoc.TextAlign.Center}).bgc(
								(active && EdbOE.PrintYEAR[y] == 2021) ? 
									" style=\"background-color:#ffffc0\" " : "");
			}
			if (page!=null) {
				page.print(WorksPage.F_HTML, cell);
			}
			
			if (page != null && printVertical) {
				page.htmlPuts("</tr>\n");
			}
		}

		if (page != null && printVertical) {
			page.htmlPuts("</table>\n");
		}

		// グラフ描画
		if (page!=null) {
			// Child rows reuse the graph kept from the layer-0 row; it is drawn on the first child
			// row and then cleared, so later rows of the same child fall under its span.
			if (layer==0) {
				printChanges(page, fn_img, fn_rows, values, chk, pctxt, layer, postfix);
				page.htmlPuts("</tr>\n");
			} else {
				printChanges(page, pctxt.fn_img, pctxt.fn_rows, values, chk, pctxt, layer, postfix);
				pctxt.fn_img = null; pctxt.fn_rows = 0;
			}
		}
		
		// 子要素の表示
		if (layer == 0 && page!=null && pctxt.html_graph_remain_rows == 0 && pctxt.cid != null) {
			// Once the last spanned row has printed, the collected block goes into a hidden
			// full-width row whose id is the expander's key.
			page.htmlPuts(new StringBuilder()
				.append("<tr><td colspan=\"")
				.append(pctxt.columns)
				.append("\" id=\"")
				.append(pctxt.cid)
				.append("\" style=\"display:none; background-color:#c0c0ff\">")
				.toString()
				);
			
			// 組織
			if (hasListingChildren() && pctxt.cpath.size()>0) {
				page.htmlPuts("<table width=\"100%\" style=\"background-color:white\">\n");
				page.print(WorksPage.F_HTML, createContentItemHeader(page, pctxt, true, false));
				String fn = pctxt.fn_img; int rows = pctxt.fn_rows;
				// Each child organization gets one row per collected item it holds as a
				// dictionary; at layer 1, children that do not evaluate this category are skipped.
				for (OrganizationEvaluation oe : listing.children) {
					if (listing.layer==1 && !oe.doEvaluate(cat)) continue;
					pctxt.fn_img = fn; pctxt.fn_rows = rows;
					int idx = 0;
					int crows  = 0; 
					// crows becomes the rowspan of the name cell; a child with none of the items
					// gets one grey filler row instead.
					for (UPath p : pctxt.cpath) {
						UObject o = oe.getCategoryDict(cat).getObject(p);
						if (o != null && o.isDict()) crows++;
					}
					page.htmlPuts("<tr style=\"font-size:100%\">");
					page.print(EdbDoc.createCell(crows<1 ? 1 : crows, 1,
							new EdbDoc.Text(oe.listing.name).linkTo(pctxt.rdir + oe.getDirectory() + "/" + DatabookConfiguration.NameOfTeX[cat] + ".html#" + pctxt.cid, HTML.Attr.Target_blank), EdbDoc.TextWeight.Bold));
					if (crows==0) {
						page.print(WorksPage.F_HTML, EdbDoc.createCell(1, pctxt.columns, new EdbDoc.AttributeSpi[] {EdbDoc.TextSize.p70}).bgc("#e0e0e0"));
						page.htmlPuts("</tr>\n");
						continue;
					}
					
					// Rows are printed one layer deeper; cidx tells each of them whether to open
					// its own <tr>.
					pctxt.cidx = 0;
					for (UPath p : pctxt.cpath) {
						UTLFForm.Column ccolumn = pctxt.ccolumn.get(idx++);
						UDict d = new UDict();
						UObject o = oe.getCategoryDict(cat).getObject(p);
						if (o!=null && o.isDict()) {
							if (o!=null && o.isDict()) d = o.asDict();
							oe.printContent1FromDictInXXXX(page, cat, ccolumn, p, d, pctxt, active, layer+1);
							page.htmlPuts("</tr>\n");
							++pctxt.cidx;
						}
					}
				}
				page.htmlPuts("</table>\n");
			} 
			
			// 項目説明
			if (pctxt.ccolumn.size() > 0) {
				// Descriptions nest: each ancestor column in ucolumn becomes a list placed inside
				// the previous one's item, and the collected columns form the innermost list,
				// leaving out the last ancestor.
				UTLFForm.Column lastColumn = null;
				EdbDoc.Container list_top = null;
				EdbDoc.Container last = null;
				for (UTLFForm.Column c : pctxt.ucolumn) {
					EdbDoc.Container list = EdbDoc.createListing(EdbDoc.ListingType.Unordered, EdbDoc.TextSize.p90);
					if (list_top == null) list_top = list;
					else if (last != null) last.add(list);
					
					last = EdbDoc.createListItem().add(
							new EdbDoc.Text(c.getName()).add(EdbDoc.TextWeight.Bold), 
							new EdbDoc.Text(" … "), 
							new EdbDoc.Text(c.getDescription().replaceAll("^\n*", "").replaceAll("\n*$", "")));
					list.add(last);
					lastColumn = c;
				}
				EdbDoc.Container list = EdbDoc.createListing(EdbDoc.ListingType.Unordered, EdbDoc.TextSize.p90);
				if (list_top == null) list_top = list;
				else if (last != null) last.add(list);
				for (UTLFForm.Column c : pctxt.ccolumn) {
					if (c == lastColumn) continue;
					list.add(EdbDoc.createListItem().add(
							new EdbDoc.Text(c.getName()).add(EdbDoc.TextWeight.Bold), 
							new EdbDoc.Text(" … "), 
							new EdbDoc.Text(c.getDescription().replaceAll("^\n*", "").replaceAll("\n*$", ""))));
				}
				page.print(WorksPage.F_HTML, list_top);
			}
			
			page.htmlPuts("</td></tr>\n");
			// Closes the block so the next graph row can open a new one.
			pctxt.cid = null; pctxt.cpath = new ArrayList<>(); pctxt.ccolumn = new ArrayList<>();
		}
		return ex;
	}

	// 全年度の値が数値として読めるか
	private boolean isYearDataIsNumeral(UDict dict) {
		// Commas and percent signs are ignored, so 1,234 and 12.5% count as numbers, while -, --
		// and --- make the item non-numeric. An item with no yearly values counts as numeric.
		for (int y=0; y<PrintYEARs; ++y) {
			UObject uo = dict.getNodeObject(new UPath("" + EdbOE.PrintYEAR[y]));
			if (uo != null) {
				String s = uo.getText();
				s = s.replaceAll(",", "");
				s = s.replaceAll("%", "");
				if ("-".equals(s)) return false;
				if ("--".equals(s)) return false;
				if ("---".equals(s)) return false;
				if (!TextUtility.textIsReal(s)) return false;
			}
		}
		return true;
	}

	// 数値でなく 64 文字以上の値を含むか
	private boolean isYearDataIsLongText(UDict dict) {
		// Any numeric year makes the answer false; otherwise the longest text decides, and 64
		// characters or more means true.
		int len = 0;
		for (int y=0; y<PrintYEARs; ++y) {
			UObject uo = dict.getNodeObject(new UPath("" + EdbOE.PrintYEAR[y]));
			if (uo != null) {
				String s = uo.getText();
				s = s.replaceAll(",", "");
				s = s.replaceAll("%", "");
				if (TextUtility.textIsReal(s)) return false;
				if (len < s.length()) len = s.length();
			}
		}
		if (len < 64) return false;
		return true;
	}

	/**
	 * The same test for one year; a missing year counts as numeric.
	 */
	private boolean isYearDataIsNumeral(UDict dict, int y) {
		UObject uo = dict.getNodeObject(new UPath("" + EdbOE.PrintYEAR[y]));
		if (uo != null) {
			String s = uo.getText();
			s = s.replaceAll(",", "");
			s = s.replaceAll("%", "");
			if (!TextUtility.textIsReal(s)) return false;
		}
		return true;
	}

	/**
	 * True when any printed year has a direct entry in dict.
	 */
	private boolean hasYearData(UDict dict) {
		for (int y=0; y<PrintYEARs; ++y) {
			if (dict.getObject("" + EdbOE.PrintYEAR[y]) != null) return true;
		}
		return false;
	}

	/**
	 * The same test on the sub-dictionary at p; false when there is none.
	 */
	private boolean hasYearData(UDict d, UPath p) {
		UDict dict = d.getDict(p);
		if (dict == null) return false;
		for (int y=0; y<PrintYEARs; ++y) {
			if (dict.getObject("" + EdbOE.PrintYEAR[y]) != null) return true;
		}
		return false;
	}

	/**
	 * Year keys are skipped when the remaining keys are walked as sub-items.
	 */
	private boolean isYearNode(String kn) {
		for (int y=0; y<PrintYEARs; ++y) {
			if (kn.equals("" + EdbOE.PrintYEAR[y])) return true;
		}
		return false;
	}

    /**
     * Walks a form column and its dictionary together and prints rows through
     * printContent1FromDictInXXXX. A typed column is tried with no page first and printed only
     * when force is set or it has content. Sub-columns recurse, and keys in the dictionary but not
     * in the form recurse without a column. Without a column, everything prints only under force:
     * the item's own years, then sub-dictionaries in sorted order, and arrays or scalars as orange
     * rows.
     */
    private void printContentFromDictInXXXX(
            WorksPage page, int cat, UTLFForm.Column column, UPath path, UDict dict,
            PrintContext pctxt, boolean force) {
        // Omitted items return before pctxt.layer is raised, so the raise and the drop at the end
        // stay paired.
        for (OmitItem oi : omitItems) {
            if ((oi.category == cat) && (path.compareTo(oi.path) == 0) && ((attribute & oi.attrMask) != 0)) {
                return;
            }
        }
        pctxt.layer++;
        boolean isNative = (cat == 7);
        if (column != null) {
            if (TextUtility.textIsValid(column.getType())) {
                // Dry run with page null first; the real row is printed only when forced or it has
                // content, and then as an active row.
                boolean active = printContent1FromDictInXXXX(null, cat, column, path, dict, pctxt, force, 0);
                if (force || active) {
                    printContent1FromDictInXXXX(page, cat, column, path, dict, pctxt, force || active, 0);
                }
            }
            // A nested form group pushes its column for the description list while its children
            // print, and removes it afterwards.
            if (column.hasSubColumn()) {
                if (pctxt.layer > 1) {
                    pctxt.ucolumn.add(column);
                }
                Set<String> printed = new HashSet<>();
                UObject nullo;
                // An entry under the empty key is printed first, as the path plus an empty part.
                if ((dict != null) && ((nullo = dict.getObject("")) != null) && nullo.isDict()) {
                    UPath npath = new UPath(path);
                    npath = new UPath(npath, "");
                    boolean active = printContent1FromDictInXXXX(null, cat, column, npath, nullo.asDict(), pctxt, force, 0);
                    if (force || active) {
                        printContent1FromDictInXXXX(page, cat, column, npath, nullo.asDict(), pctxt, force || active, 0);
                    }
                    printed.add("");
                }
                // Form sub-columns print in form order; one with no data prints only under force,
                // as an inactive row.
                for (UTLFForm.Column cc : column.getSubColumns()) {
                    String na = cc.getName();
                    printed.add(na);

                    UDict ud = null;
                    if (dict != null) {
                        UObject uo = dict.getObject(na);
                        if ((uo != null) && uo.isDict()) {
                            ud = uo.asDict();
                        }
                    }
                    UPath npath = new UPath(path, na);

                    if (ud == null) {
                        if (force) {
                            printContent1FromDictInXXXX(page, cat, cc, npath, null, pctxt, false, 0);
                        }
                    } else {
                        printContentFromDictInXXXX(page, cat, cc, npath, ud, pctxt, force);
                    }
                }

                // Keys the form does not name, except 教員業績, still go through recursion with no
                // column, which prints them only under force.
                if (dict != null) {
                    for (String kn : dict.getKeySet()) {
                        if (printed.contains(kn) || "教員業績".equals(kn)) {
                            continue;
                        }
                        UPath npath = new UPath(path, kn);
                        UObject uo = dict.getObject(kn);
                        if ((uo != null) && uo.isDict()) {
                            printContentFromDictInXXXX(page, cat, null, npath, uo.asDict(), pctxt, force);
                        }
                    }
                }
                if (pctxt.layer > 1) {
                    pctxt.ucolumn.remove(column);
                }
            }
        } else if (dict != null) {
            // Without a form column, data shows only when forced, as on the 固有評価 page.
            if (force) {
                if (hasYearData(dict)) {
                    printContent1FromDictInXXXX(page, cat, null, path, dict, pctxt, force, 0);
                }
                // Sub-keys print in sorted order, skipping year keys already shown in the item's
                // own row.
                for (String kn : dict.getSortedKeyList()) {
                    UObject uo = dict.getObject(kn);
                    if (isYearNode(kn) || (uo == null)) {
                        continue;
                    }
                    if (uo.isDict()) {
                        UPath npath = new UPath(path);
                        npath = new UPath(npath, kn);
                        printContentFromDictInXXXX(page, cat, null, npath, uo.asDict(), pctxt, force);
                    } else if (uo.isArray()) {
                        for (UObject o : uo.asArray()) {
                            page.print(WorksPage.F_HTML, EdbDoc.createTableRow(EdbDoc.TextSize.p80).bgc("orange").add(
                                    EdbDoc.createCell().add(new EdbDoc.Text(concatenate(path)), new EdbDoc.Text(kn)),
                                    EdbDoc.BlankCell,
                                    EdbDoc.createCell(o.getText())
                            ));
                        }
                    } else {
                        page.print(WorksPage.F_HTML, EdbDoc.createTableRow(EdbDoc.TextSize.p80).bgc("orange").add(
                                EdbDoc.createCell().add(new EdbDoc.Text(concatenate(path)), new EdbDoc.Text(kn)),
                                EdbDoc.BlankCell,
                                EdbDoc.createCell(uo.getText())
                        ));
                    }
                }
            }
        }
        pctxt.layer--;
    }

    /**
     * Inactive rows are grey; active rows are white, pink for a path ending in 本務 and paler pink
     * for one ending in 女性.
     */
    static String getBGC(UPath path, boolean active) {
        if (!active) {
            return "#f0f0f0";
        }
        String bgc = "#ffffff";
        if ("本務".equals(path.getLast())) {
            bgc = "#ffc0c0";
        }
        if ("女性".equals(path.getLast())) {
            bgc = "#ffe0e0";
        }
        return bgc;
    }

    /**
     * Joins the parts, each followed by a colon: [入学, 志願者] gives 入学:志願者:. The result serves as
     * anchor, expander id and graph title, so rows, links and graphs share one spelling.
     */
    static String concatenate(UPath path) {
        String n = "";
        for (String s : path) {
            n += s + ":";
        }
        return n;
    }

    static String CSS_CATEGORY
            = "font-size:120%;";

    private static final int MaxLayers = 100;

    /**
     * Header for item tables. The plain header spans 項目 over the path and expander cells; the sub
     * variant adds a 下位組織 column. 変化 spans the graph, arrow and value cells and 平年値 the mean cell,
     * so a plain row has 2 + PrintYEARs + 3 + 1 = PrintYEARs + 6 cells, the width makeContent
     * sets.
     */
    public EdbDoc.Container createContentItemHeader(WorksPage page, PrintContext pctxt, boolean sub, boolean horizontal) {
        EdbDoc.Container row = EdbDoc.createTableRow(EdbDoc.TextSize.p80).bgc("#e0e0e0");
        if (sub) {
            row.add(EdbDoc.createCell("下位組織", new EdbDoc.AttributeSpi[]{EdbDoc.CellType.Header, new HTML.Style("padding", "2px")}));
            row.add(EdbDoc.createCell("項目", new EdbDoc.AttributeSpi[]{EdbDoc.CellType.Header, HTML.Style.v_width("20%"), new HTML.Style("padding", "2px")}));
        } else {
            row.add(EdbDoc.createCell(1, 2, "項目", EdbDoc.CellType.Header, HTML.Style.v_width("20%"), new HTML.Style("padding", "2px")));
        }
        // In the vertical layout the years share one blank header cell spanning PrintYEARs
        // columns.
        if (horizontal) {
            row.add(EdbDoc.createCell(1, PrintYEARs, EdbDoc.Text.Blank, EdbDoc.CellType.Header));
        } else {
            for (int y = 0; y < PrintYEARs; y++) {
                row.add(EdbDoc.createCell("" + EdbOE.PrintYEAR[y], new EdbDoc.AttributeSpi[]{EdbDoc.CellType.Header, HTML.Style.v_width(pctxt.yearWidth[y]), new HTML.Style("padding", "2px")}));
            }
        }
        row.add(EdbDoc.createCell(1, 3, "変化", EdbDoc.CellType.Header, HTML.Style.v_width("10%"), new HTML.Style("padding", "2px")));
        row.add(EdbDoc.createCell("平年値", new EdbDoc.AttributeSpi[]{EdbDoc.CellType.Header, HTML.Style.v_width("7%"), new HTML.Style("padding", "2px")}));
        return row;
    }

	/**
	 * Body of the organization's index page: a table of this organization and its children, the
	 * goal and the category weights, teacher counts per year, the comments and improvement plans
	 * of 2020 and 2021, and links to the category pages.
	 */
	public boolean printContentInXXXX(WorksPage page,List<UTLFForm.Column> columns,PrintContext pctxt) {

		// The period is re-read from From and To on each call, defaulting to 0 and 99999999, and
		// decides which years link to pages and show teacher counts.
		period=new EdbDate2(UTLFUtil.getHierarchyInteger(getDictionary(),new UPath("From"),0),UTLFUtil.getHierarchyInteger(getDictionary(),new UPath("To"),99999999));

		page.htmlPuts("<table width=\"100%\">\n");
		printInHTMLHeader(page,"組織");

		// Links start with ../../ because the index page sits two folders below the output root.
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
				// Only the 2021 goal is shown, with leading and trailing newlines turned into
				// spaces and inner ones into \L.
				UObject uo=getDictionary().getNodeObject(new UPath(DatabookConfiguration.NameOfCategories[0],"基本的な目標","2021"));
				if (uo!=null) cell.add(new EdbDoc.Text(uo.getText().replaceAll("^\n*", " ").replaceAll("\n*$", " ").replaceAll("\n", "\\\\L")));
				table.add(EdbDoc.createTableRow().add(EdbDoc.createCell("基本的な目標"),cell));
			}
			{
				EdbDoc.Container row=EdbDoc.createTableRow();
				row.add(EdbDoc.createCell(2, 1, "評価分野に関するコメント\n(ウェイト)[組織提出]"));
				for(int c=1;c<6+1;c++) {
					row.add(EdbDoc.createCell(DatabookConfiguration.NameOfPrintCategories[c],EdbDoc.CellType.Header));
				}
				table.add(row);
			}
			{
				EdbDoc.Container row=EdbDoc.createTableRow();
				for(int c=1;c<6+1;c++) {
					// Weights of evaluated categories print bold; a missing weight prints ---.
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
					// Years outside the period show as plain text; the others link to that year's
					// detail page.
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
					// Values of years outside the period are dropped and print as ---.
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

		// The previous year's comments print smaller and are marked [前回]; the 2021 table is
		// highlighted.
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

					// Text is split at 【 and the part up to 】 becomes the heading cell: 【教育】A【研究】B
					// gives rows (教育, A) and (研究, B). Text before the first 【 gets an empty
					// heading, and a part with no 】 after its first character keeps its whole
					// text.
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
		// Link row to the databook pages of categories 0 to 6, with the 固有評価 link placed right
		// after category 0; getCategoryDict(7) makes sure that category exists in the dictionary.
		for(int c=0;c<7;c++) {
			EdbDoc.Container cell=EdbDoc.createCell(EdbDoc.CellType.Header,HTML.Attr.v_width("12%"));
			cell.add(new EdbDoc.Text("⇒"),new EdbDoc.Text(DatabookConfiguration.NameOfPrintCategories[c]).linkTo(EdbOE.DATABOOK_URL+myDirectory+"/"+DatabookConfiguration.NameOfTeX[c]+".html",HTML.Attr.Target_blank));
			row.add(cell);
			{
				if (c==0) {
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

	/**
	 * Writes index.html for the organization, then one page per evaluated category whose form
	 * column carries the category's name, then the 固有評価 page. Returns false as soon as any page
	 * cannot be opened, leaving the later pages unwritten.
	 */
	public boolean makeContent(WorksPage ppage,List<UTLFForm.Column> columns) throws Exception {

		WorksPage page=new WorksPage(ppage.getEDB(),getDirectory(),2,"index");
		page.omitHeader(true); page.omitFooter(true);
		if (!page.open(listing.name,WorksPage.F_HTML)) return false;
		page.clearEOI();

		page.htmlPuts("	<div id=\"container\">\n");

		page.print(WorksPage.F_HTML,createHTMLHeader(listing.name));

		page.htmlPuts("		<div class=\"contents\">\n");

		// docdir must be set before any row prints, since graphs are written there during
		// rendering.
		docdir=new File(EdbOE.PRINT_DIR+"/"+getDirectory());

		page.htmlPuts("[ ");
		// Back links reach this organization's row on the top index, and on the parent's index
		// page when it has a parent.
		page.print(WorksPage.F_HTML, new EdbDoc.Text("index").linkTo("../../index.html#"+listing.loID));
		if (listing.parent!=null) page.print(WorksPage.F_HTML,new EdbDoc.Text(" | "),new EdbDoc.Text("Parent").linkTo("../../"+listing.parent.getDirectory()+"/index.html#"+listing.loID));
		page.htmlPuts(" ]\n");

		printContentInXXXX(page,columns,new PrintContext());

		page.htmlPuts("		</div>\n");

		page.print(WorksPage.F_HTML,createHTMLFooter());

		page.htmlPuts("	</div>\n");

		page.close();

		// Each evaluated category gets the page that the links of the index pages point at, with
		// the tables and graphs of the form column of the same name.
		for(int c=0;c<DatabookConfiguration.NumberOfCategories;c++) {
			for(UTLFForm.Column column:columns) {
				if (!doEvaluate(c) || !DatabookConfiguration.NameOfCategories[c].equals(column.getName())) continue;
				WorksPage cpage=new WorksPage(ppage.getEDB(),getDirectory(),2,DatabookConfiguration.NameOfTeX[c]);
				if (!cpage.open(listing.name+" ("+DatabookConfiguration.NameOfPrintCategories[c]+")",WorksPage.F_HTML)) return false;
				PrintContext pctxt=new PrintContext();
				pctxt.rdir="../../";
				// Width used for expansion rows, matching the cell count of
				// createContentItemHeader.
				pctxt.columns=PrintYEARs+6;
				cpage.htmlPuts("<table width=\"100%\">\n");
				printContentFromDictInXXXX(cpage,c,column,new UPath(),getCategoryDict(c),pctxt,false);
				cpage.htmlPuts("</table>\n");
				cpage.close();
			}
		}
		// The 固有評価 page the index page links to has no form column, so its items print forced.
		WorksPage npage=new WorksPage(ppage.getEDB(),getDirectory(),2,"Native");
		if (!npage.open(listing.name+" (固有評価)",WorksPage.F_HTML)) return false;
		PrintContext pctxt=new PrintContext();
		pctxt.rdir="../../";
		pctxt.columns=PrintYEARs+6;
		npage.htmlPuts("<table width=\"100%\">\n");
		printContentFromDictInXXXX(npage,DatabookConfiguration.CAT_Native,null,new UPath(),getCategoryDict(DatabookConfiguration.CAT_Native),pctxt,true);
		npage.htmlPuts("</table>\n");
		npage.close();
		return true;
	}

	/**
	 * Base dictionary with one entry per getID; initialize replaces it with the base file's
	 * content and terminate writes it back.
	 */
	private static UDict organizationEvaluationDict=new UDict();
	/**
	 * Creates the entry on first use, so callers get a dictionary even for an organization the
	 * base file did not hold.
	 */
	public UDict getMyDict() {
		UObject uo=organizationEvaluationDict.getObject(getID());
		if	(uo==null || !uo.isDict()) {
			uo=new UDict();
			organizationEvaluationDict.putObject(getID(),uo);
		}
		return uo.asDict();
	}

	/**
	 * A failed load leaves myDictionary null, which is replaced by an empty one; later saves then
	 * write only what was added afterwards.
	 */
	public UDict getDictionary() {
		if (myDictionary==null) loadDictionary();
		if (myDictionary==null) myDictionary=new UDict();
		return myDictionary;
	}

	/**
	 * Category 7 is stored under 固有評価 and the others under their category names. A missing or
	 * non-dictionary entry is replaced by an empty dictionary inside myDictionary, so writes
	 * through the result land in what saveDictionary persists.
	 */
	public UDict getCategoryDict(int c) {
		UDict dict=getDictionary();

		String catname=(c==7)?"固有評価":DatabookConfiguration.NameOfCategories[c];
		UObject uo=dict.getObject(catname);
		if (uo==null || !uo.isDict()) {
			uo=new UDict();
			dict.putObject(catname,uo);
		}
		return uo.asDict();
	}

	/**
	 * Writes the identity keys onto dict. Map and Fields are removed and rebuilt, so repeated
	 * calls do not pile up entries, and Map leaves out the organization's own EID.
	 */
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
			dict.removeObject("Map");
			for(EdbEID e:s_expand) {
				int id=e.get();
				if (id==listing.eid) continue;
				dict.addNodeObject("Map",new UInteger(id));
			}
		}
		{
			dict.removeObject("Fields");
			for(int c=0;c<7;c++) {
				if (doEvaluate[c]) {
					dict.addObject("Fields",new UString(DatabookConfiguration.NameOfCategories[c]));
				}
			}
		}

		dict.putObject("昼夜",UBoolean.create(listing.daynight));
	}

	/**
	 * No-op; printSummaryBody calls it first.
	 */
	public void	setupMode(WorksPage page,OrganizationEvaluation oo) {
	}

	/**
	 * For each evaluated category, every section adds its summary under its section name in that
	 * category's dictionary, creating the sub-dictionary when it is missing.
	 */
	public void addWASummaryToDict(OrganizationEvaluation o) {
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

			// Rates come from the 進路 section, wa_education[7]: the total of modes 1, 2 and 3 (就職,
			// 進学, その他) per year, with the year skipped when the total is 0. 30 employed, 10
			// advanced and 0 other give 就職率 75.0 and 進学率 25.0.
			int num=(int)wa_education[7].pickupNum(y,new int[]{1,2,3});
			if (num==0) continue;
			{ int n=(int)wa_education[7].pickupNum(y,1);
				myDict.putNodeObject(new UPath(DatabookConfiguration.NameOfCategories[1],"就職率",yString),new UString(TextUtility.textFromReal(1,100.0*n/num)));
			} { int n=(int)wa_education[7].pickupNum(y,2);
				myDict.putNodeObject(new UPath(DatabookConfiguration.NameOfCategories[1],"進学率",yString),new UString(TextUtility.textFromReal(1,100.0*n/num)));
			} 
		} 

	}

    private void printWASummaryFromDict(WorksPage page, UPath path, UDict dict) {
        for (String kn : dict.getKeySet()) {
            UObject uo = dict.getObject(kn);
            if (uo == null || !uo.isDict()) {
                continue;
            }
            UPath npath = new UPath(path);
            npath = new UPath(npath, kn);
            printWASummaryFromDict(page, npath, uo.asDict());
        }
    }
    public void printWASummary(WorksPage page, OrganizationEvaluation o) {
        printWASummaryFromDict(page, new UPath(), getDictionary());      
    }

    /**
     * Prints section details only for evaluated categories.
     */
    public void printWADetail(EdbPrint ep, OrganizationEvaluation o) {

        for (int c = 0; c < wa_categories.length; c++) {
            if (doEvaluate[c]) {
                for (int i = 0; i < wa_categories[c].length; i++) {
                    wa_categories[c][i].printDetail(ep, o);
                }
            }
        }
    }

    /**
     * Mode 21 of the 学生数 section, wa_education[10], is its total row, the one with the empty name.
     */
    public int getNumberOfStudents(int y) {
        return (int) wa_education[10].pickupNum(y, 21);
    }

    /**
     * Runs each section's evaluation for the evaluated categories only; postEvaluate calls this
     * last.
     */
    public void evaluateWA() {
        for (int c = 0; c < wa_categories.length; c++) {
            if (doEvaluate[c]) {
                for (int i = 0; i < wa_categories[c].length; i++) {
                    wa_categories[c][i].evaluate(this);
                }
            }
        }

    }

    /**
     * initialize static members
     */
    public static boolean initialize(EDB edb, File basefile, File listfile) {
        // The base file is optional; when it cannot be read, the base dictionary stays as it was
        // and the periods below take their defaults.
        try {
            if (basefile != null) {
                UTLF utlf = new UTLF(basefile);
                if (utlf != null) {
                    organizationEvaluationDict = utlf.getContentDict();
                }
            }
        } catch (UTLFException | IOException ex) {
            System.err.println(ex);
        }
        try {
            // Entries are read in file order, which must be depth first, because each entry
            // attaches to the latest entry one layer up.
            UTLF orgs = new UTLF(listfile);
            ca_listing_organization = new EdbCatalogue(edb);

            // Names per layer: an entry at layer n replaces slot n-1, and its id joins slots 0 to
            // n-1 with |, so C at layer 3 under A and B gives A|B|C. At most 100 layers fit.
            String lnames[] = new String[100];
            OrganizationEvaluation layer_oe[] = new OrganizationEvaluation[100];
            for (UDict dict : orgs.getObjectList(UDict.class)) {
                int layer = (int) dict.getInteger("Layer", 0L);
                String name = dict.getText("Name", "");
                if (layer > 0) {
                    lnames[layer - 1] = name;
                }
                String idname = lnames[0];
                for (int i = 1; i < layer; i++) {
                    idname += "|" + lnames[i];
                }
                // The list's own 組織ID is compared with the built id only to warn; the listing map
                // is keyed by the list's value, while listing.id holds the built one.
                String idname2 = dict.getText("組織ID", "");
                if (!idname2.equals(idname)) {
                    System.err.println("idname is not hierarchical : " + idname);
                }
                String niad = dict.getText("NIAD", "");
                // The first entry with a NIAD code keeps it.
                if (!niad2id.containsKey(niad)) {
                    niad2id.put(niad, idname);
                }

                int eid;
                // NIAD codes starting with G make group entries. The EID is read twice: with
                // default 0 as the catalogue key, and with default -1 so that
                // createOrganizationEvaluation can tell a missing key.
                OrganizationEvaluation oe
                        = createOrganizationEvaluation(
                                niad.startsWith("G"), layer,
                                eid = (int) dict.getInteger("EID", 0L), (int) dict.getInteger("EID", -1L),
                                name, idname,
                                niad,
                                dict
                        );
                ca_listing_organization.add(eid, oe);
                ht_listing_organization.put(dict.getText("組織ID", ""), oe);

                // Layer 0 entries are recorded but never attached to a parent; group entries are
                // not attached here but receive their members below.
                layer_oe[layer] = oe;
                if (layer > 0 && layer_oe[layer - 1] != null && !oe.isGroup()) {
                    layer_oe[layer - 1].addChild(oe);
                }
                // set period
                if ((dict = oe.getMyDict()) != null) {
                    // Period from the base dictionary's entry, 0 to 99999999 when From or To is
                    // missing.
                    oe.period = new EdbDate2(new EdbDate((int) dict.getInteger("From", 0L)),
                            new EdbDate((int) dict.getInteger("To", 99999999L)));
                }
            }
            // set children from EdbOE.groups
            List<GroupEvaluation> new_groups = new ArrayList<GroupEvaluation>();
            // Groups from EdbOE.groups are replaced by the listing objects with the same id, which
            // take over their child EIDs and gain the listed organizations as children; groups
            // missing from the list are reported and dropped.
            for (GroupEvaluation g : EdbOE.groups) {
                String id = g.idname;
                OrganizationEvaluation oe = ht_listing_organization.get(id);
                if (oe != null && oe instanceof GroupEvaluation) {
                    GroupEvaluation goe = (GroupEvaluation) oe;
                    goe.ca_children_eid = g.ca_children_eid;
                    int size = g.ca_children_eid.size();
                    for (int i = 0; i < size; i++) {
                        int eid = g.ca_children_eid.getID(i);
                        OrganizationEvaluation coe = (OrganizationEvaluation) ca_listing_organization.lookup(eid);
                        if (coe != null) {
                            goe.addChild(coe);
                        }
                    }
                    new_groups.add(goe);
                } else {
                    System.err.println(id + " is not found");
                }
            }
            EdbOE.groups = new_groups;
            return true;
        } catch (UTLFException | IOException ex) {
            System.err.println(ex);
            return false;
        }
    }

    /**
     * Resets every dictionary to its 組織ID and identity keys, discarding loaded and imported data.
     */
    public static void clearDictionaries() {
        for (OrganizationEvaluation oe : ht_all_organization_evaluation.values()) {
            oe.myDictionary = new UDict();
            oe.myDictionary.putObject("組織ID", new UString(oe.listing.getID()));
            oe.addToDict(oe.getDictionary());
        }
    }

    /**
     * Each nesting level is indented by 2em more than its parent.
     */
    private static EdbDoc.Content createFieldDescription(WorksPage page, UTLFForm.Column column, int layer) {
        EdbDoc.Container container = new EdbDoc.Container();
        container.add(new EdbDoc.Container(EdbDoc.CT.Division, new HTML.Style("margin-left", (2 * layer) + "em")).add(
                new EdbDoc.Text(column.getName()).add(EdbDoc.TextWeight.Bold),
                new EdbDoc.Text(" … "),
                new EdbDoc.Text(column.getDescription().replaceAll("^\n*", "").replaceAll("\n*$", ""))));
        if (column.hasSubColumn()) {
            for (UTLFForm.Column cc : column.getSubColumns()) {
                container.add(createFieldDescription(page, cc, layer + 1));
            }
        }
        return container;
    }

    /**
     * Descriptions follow category order 0 to 6, whatever the order of the form columns.
     */
    private static EdbDoc.Content createDescription(WorksPage page, List<UTLFForm.Column> columns) {
        EdbDoc.Container container = new EdbDoc.Container();
        for (int c = 0; c < 7; c++) {
            for (UTLFForm.Column cc : columns) {
                if (DatabookConfiguration.NameOfCategories[c].equals(cc.getName())) {
                    container.add(createFieldDescription(page, cc, 0));
                }
            }
        }
        return container;
    }

    /**
     * Reads the form, writes description.html, then index.html, making the pages of each layer-2
     * organization and of every group as their rows are listed.
     */
    public static boolean printList(EDB edb, URL url) throws Exception {
        UTLFForm form = UTLFForm.create(new UTLF(url));

        WorksPage dpage = new WorksPage(edb, "description");
        if (!dpage.open(EdbOE.title + " 説明" + EdbOE.title_suffix, WorksPage.F_HTML)) {
            return false;
        }
        dpage.print(WorksPage.F_HTML,
                new EdbDoc.Container(EdbDoc.CT.Division, HTML.Attr.v_id("container")).add(
                        createHTMLHeader(EdbOE.title),
                        createDescription(dpage, form.getColumns()).enclosedBy(EdbDoc.CT.Division, HTML.Attr.Class_contents),
                        createHTMLFooter()
                )
        );

        dpage.close();

        WorksPage page = new WorksPage(edb, "index");
        page.omitHeader(true);
        page.omitFooter(true);
        if (!page.open(EdbOE.title + EdbOE.title_suffix, WorksPage.F_HTML)) {
            return false;
        }
        page.clearEOI();
        page.htmlPuts("\t<div id=\"container\">\n");

        page.print(WorksPage.F_HTML, createHTMLHeader(EdbOE.title));

        page.print(WorksPage.F_HTML,
                EdbDoc.createHeading(2, "はじめに")
                        .add(EdbDoc.Text.Space, EdbDoc.createBlock(EdbDoc.TextSize.p80).add(
                                new EdbDoc.Text("→"),
                                new EdbDoc.Text("別窓").linkTo("introduction.html", HTML.Attr.Target_blank)
                        )),
                new HTML.Tag("iframe",
                        HTML.Attr.v_name("introduction"),
                        HTML.Attr.v_src("introduction.html"),
                        HTML.Attr.Width_p100, HTML.Attr.v_height("256px"),
                        new HTML.Attr("frameborder", "1")
                ).add(
                        new EdbDoc.Text("はじめに")
                                .linkTo("introduction.html", EdbDoc.TextWeight.Bold)
                                .enclosedBy(EdbDoc.CT.Division, EdbDoc.TextAlign.Center)
                ).enclosedBy(EdbDoc.CT.Division, HTML.Attr.Class_contents)
        );

        page.print(WorksPage.F_HTML, EdbDoc.createHeading(2, "組織評価"));
        page.htmlPuts("<div class=\"contents\">\n");
        page.htmlPuts("<table width=\"100%\">\n");
        printInHTMLHeader(page, "組織");

        for (OrganizationEvaluation oe : l_all_organization_evaluation) {
            if (!oe.isGroup()) {
                if (oe.listing.layer == 2) {
                    oe.printInHTML(page, "", oe.listing.loID);
                }
                if (oe.listing.layer == 2) {
                    oe.makeContent(page, form.getColumns());
                }
            }
        }
        // Group rows are listed only up to layer 2, but the pages of every group are made.
        printInHTMLHeader(page, "複合組織");
        for (GroupEvaluation g : EdbOE.groups) {
            if (g.listing.layer <= 2) {
                g.printInHTML(page, "", g.listing.loID);
            }
            g.makeContent(page, form.getColumns());
        }

        page.htmlPuts("</table>\n");
        page.htmlPuts("</div>\n");

        page.print(WorksPage.F_HTML,
                EdbDoc.createHeading(2, "まとめ")
                        .add(EdbDoc.Text.Space, EdbDoc.createBlock(EdbDoc.TextSize.p80).add(
                                new EdbDoc.Text("→"),
                                new EdbDoc.Text("別窓").linkTo("conclusion.html", HTML.Attr.Target_blank)
                        )),
                new HTML.Tag("iframe",
                        HTML.Attr.v_name("conclusion"),
                        HTML.Attr.v_src("conclusion.html"),
                        HTML.Attr.Width_p100, HTML.Attr.v_height("256px"),
                        new HTML.Attr("frameborder", "1")
                ).add(
                        new EdbDoc.Text("まとめ")
                                .linkTo("conclusion.html", EdbDoc.TextWeight.Bold)
                                .enclosedBy(EdbDoc.CT.Division, EdbDoc.TextAlign.Center)
                ).enclosedBy(EdbDoc.CT.Division, HTML.Attr.Class_contents)
        );

        page.htmlPuts("\t</div>\n\n");
        page.print(WorksPage.F_HTML, createHTMLFooter());

        page.htmlPuts("\t</div>\n");

        page.close();

        return true;
    }

    public static boolean appendOrganizationData(EDB edb, File file) {
        try {
            // Reads the sheet named 分野; each record's value under the empty key is the
            // organization id, and its Rows are the item lines.
            USS uss = UWorkbook.loadAsUSS(file, 0, 0, "分野", 0);
            if (uss == null) {
                return false;
            }
            UTLF utlf = uss.createUTLF();
            for (UDict dict : utlf.getObjectList(UDict.class)) {
                String id = dict.getNodeObject("").getText();
                System.err.println("\t" + id);
                appendOrganizationData1(id, dict.getObjectList(UDict.class, "Rows"));
            }
            return true;
        } catch (UTLFException | IOException ex) {
            System.err.println(ex);
            return false;
        }
    }

    /**
     * Finds the organization by id, then by converted id, among all evaluations. Each row names a
     * category in 分野 and an item path in 項目, split at colons, and each printed year's value comes
     * from the column YEAR年度. A missing column removes that year's value, so the sheet replaces
     * the printed years of each listed item; 項目 入学:志願者 with 2021年度 = 120 stores 120 at
     * 入学/志願者/2021.
     */
    public static boolean appendOrganizationData1(String id, List<UDict> array) throws UTLFException {
        OrganizationEvaluation oevaluation = ht_all_organization_evaluation.get(id);
        if (oevaluation == null) {
            oevaluation = ht_all_organization_evaluation.get(tryToIDConversion(id));
        }
        if (oevaluation == null) {
            System.err.println("ERROR: cannot found : " + id);
            return false;
        }
        for (UDict dict : array) {
            String fn = dict.getText("分野", null);
            if (fn == null) {
                continue;
            }
            // 固有評価 maps to category 7; other names to their position in NameOfPrintCategories, the
            // last matching one if a name repeats.
            int cat = -1;
            if (fn.equals("固有評価")) {
                cat = 7;
            } else {
                for (int i = 0; i < DatabookConfiguration.NameOfPrintCategories.length; i++) {
                    if (fn.equals(DatabookConfiguration.NameOfPrintCategories[i])) {
                        cat = i;
                    }
                }
            }
            if (cat < 0) {
                System.err.println("ERROR : Invalid field name : " + fn);
                continue;
            }
            UDict catDict = oevaluation.getCategoryDict(cat);
            if (catDict == null) {
                System.err.println("ERROR : cannot found category : " + cat);
                continue;
            }
            String item = dict.getText("項目", null);
            if (item == null) {
                continue;
            }
            UPath path = new UPath(item.split(":"));
            for (int year : EdbOE.PrintYEAR) {
                String value = dict.getText(year + "年度", null);
                UPath ypath = new UPath(path, "" + year);
                if (value == null) {
                    catDict.removeNodeObject(ypath);
                } else {
                    catDict.putNodeObject(ypath, new UString(value));
                }
            }
        }
        return true;
    }

    /**
     * With a base file, every loaded dictionary gets its identity keys and is saved, then every
     * evaluation's identity is put into the base dictionary, which is written to the base file.
     * Without a base file nothing is saved.
     */
    public static void terminate(File basefile) {
        if (basefile != null) {
            for (OrganizationEvaluation oe : ht_all_organization_evaluation.values()) {
                if (oe.myDictionary != null) {
                    oe.addToDict(oe.getDictionary());
                    oe.saveDictionary();
                }
            }
            System.err.println();
            try {
                for (OrganizationEvaluation oe : l_all_organization_evaluation) {
                    oe.addToDict(oe.getMyDict());
                }
                UTLF utlf = new UTLF();
                utlf.setTitle("2021年度組織評価");
                utlf.setDateNow();
                utlf.setContent(new UTLFContent(organizationEvaluationDict));
                utlf.write(IOUtility.openWriter(basefile));
            } catch (UTLFException ex) {
                System.err.println(ex);
            } catch (IOException ex) {
                System.err.println(ex);
            }
        }
    }

    /**
     * Flattens src into dst: nested keys extend the path and each non-blank text value lands at
     * path/key/year, so A → B = x for 2021 becomes A/B/2021 = x.
     */
    private static void appendRequestDict(UDict dst, int year, UPath path, UDict src) {
        for (String kn : src.getKeySet()) {
            UObject uo = src.getObject(kn);
            if (uo == null) {
                continue;
            }
            if (uo.isDict()) {
                UPath npath = new UPath(path);
                npath = new UPath(npath, kn);
                appendRequestDict(dst, year, npath, uo.asDict());
                continue;
            }
            String s = uo.getText();
            if (TextUtility.textIsValid(s)) {
                UPath npath = new UPath(path);
                npath = new UPath(npath, kn);
                npath = new UPath(npath, "" + year);

                dst.putNodeObject(npath, new UString(s));
            }
        }
    }

    /**
     * Pairs the category dictionaries one to one, creating missing ones on both sides.
     */
    private static void appendRequestOrg(UDict dst, int year, UDict src) {
        for (int c = 0; c < 7; c++) {
            appendRequestDict(
                    UTLFUtil.makeDict(dst, DatabookConfiguration.NameOfCategories[c]),
                    year,
                    new UPath(),
                    UTLFUtil.makeDict(src, DatabookConfiguration.NameOfCategories[c])
            );
        }
    }

    /**
     * The file holds an array under the empty key; each element names its organization in 組織名,
     * which is converted before lookup.
     */
    public static void appendRequest(int year, File file) {
        try {
            UTLF u = new UTLF(file);
            UDict dict = u.getContentDict();
            if (dict == null) {
                return;
            }
            UObject uo = dict.getObject("");
            if (uo == null || !uo.isArray()) {
                return;
            }
            for (UObject o : uo.asArray()) {
                if (o != null && o.isDict()) {
                    UDict d = o.asDict();
                    String name = d.getObject("組織名").getText();
                    name = tryToIDConversion(name);
                    if (name == null) {
                        continue;
                    }
                    UDict odict = getDictionary(name);
                    if (odict == null) {
                        System.err.println("appendRequest: cannot find " + name);
                        continue;
                    }
                    appendRequestOrg(odict, year, d);
                }
            }
        } catch (UTLFException ex) {
            System.err.println(ex);
        } catch (IOException ex) {
            System.err.println(ex);
        }
    }

    /**
     * Request item numbers of the 2007 form and the item path each answer is stored under.
     */
    static AppendRequestOrgItem appendRequestOrg2007Items[] = {
        new AppendRequestOrgItem("2.29", new UPath(DatabookConfiguration.NameOfCategories[1], "学生の学会等発表数")),
        new AppendRequestOrgItem("2.3", new UPath(DatabookConfiguration.NameOfCategories[1], "学生の獲得した賞数")),
        new AppendRequestOrgItem("2.30.2", new UPath(DatabookConfiguration.NameOfCategories[1], "学生の表彰制度")),
        new AppendRequestOrgItem("2.32", new UPath(DatabookConfiguration.NameOfCategories[1], "安全教育実施状況")),
        new AppendRequestOrgItem("2.34", new UPath(DatabookConfiguration.NameOfCategories[1], "卒業(修了)生からの意見聴取状況")),
        new AppendRequestOrgItem("4.9", new UPath(DatabookConfiguration.NameOfCategories[3], "ボランティア活動件数")),
        new AppendRequestOrgItem("4.14", new UPath(DatabookConfiguration.NameOfCategories[3], "社会貢献推進のための方策")),
        new AppendRequestOrgItem("5.1", new UPath(DatabookConfiguration.NameOfCategories[4], "FDの取り組み状況")),
        new AppendRequestOrgItem("5.7", new UPath(DatabookConfiguration.NameOfCategories[4], "教員の表彰制度")),
        new AppendRequestOrgItem("6.1", new UPath(DatabookConfiguration.NameOfCategories[5], "外部評価の実施状況")),
        new AppendRequestOrgItem("6.11", new UPath(DatabookConfiguration.NameOfCategories[5], "自己点検・評価の実施状況")),
        new AppendRequestOrgItem("6.12", new UPath(DatabookConfiguration.NameOfCategories[5], "危機管理マニュアルの整備状況")),
        new AppendRequestOrgItem("6.13", new UPath(DatabookConfiguration.NameOfCategories[5], "安全管理")),
        new AppendRequestOrgItem("6.23", new UPath(DatabookConfiguration.NameOfCategories[5], "資金運用(インセンティブ)への取り組み")),
        new AppendRequestOrgItem("6.26", new UPath(DatabookConfiguration.NameOfCategories[5], "資産運用(共同利用設備)")),
        new AppendRequestOrgItem("6.28", new UPath(DatabookConfiguration.NameOfCategories[5], "環境問題への取り組み")),
        new AppendRequestOrgItem("6.29", new UPath(DatabookConfiguration.NameOfCategories[5], "SD(Staff Development)研修会")),
        new AppendRequestOrgItem("6.31", new UPath(DatabookConfiguration.NameOfCategories[5], "SD(Staff Development)研修参加"))
    };

	static class AppendRequestOrgItem {
		String no;
		UPath path;
		AppendRequestOrgItem(String no,UPath path){
			this.no = no;
			this.path = path;
		}
	}
	/**
	 * Numbers of the 2008 and 2009 forms; 2.29 has a null path, so its records are accepted
	 * without being stored.
	 */
	static AppendRequestOrgItem [] appendRequestOrg2008Items = new AppendRequestOrgItem[] {
		//項目で識別
		new AppendRequestOrgItem("2.29",null),
		new AppendRequestOrgItem("2.3",new UPath(DatabookConfiguration.NameOfCategories[1],"学生の獲得した賞数")),
		new AppendRequestOrgItem("2.30.2",new UPath(DatabookConfiguration.NameOfCategories[1],"学生の表彰制度")),
		new AppendRequestOrgItem("2.32",new UPath(DatabookConfiguration.NameOfCategories[1],"安全教育実施状況")),
		new AppendRequestOrgItem("2.34",new UPath(DatabookConfiguration.NameOfCategories[1],"卒業(修了)生からの意見聴取状況")),
		new AppendRequestOrgItem("4.9",new UPath(DatabookConfiguration.NameOfCategories[3],"ボランティア活動件数")),
		new AppendRequestOrgItem("4.14",new UPath(DatabookConfiguration.NameOfCategories[3],"社会貢献推進のための方策")),
		new AppendRequestOrgItem("5.1",new UPath(DatabookConfiguration.NameOfCategories[4],"FDの取り組み状況")),
		new AppendRequestOrgItem("5.7",new UPath(DatabookConfiguration.NameOfCategories[4],"教員の表彰制度")),
		new AppendRequestOrgItem("6.1",new UPath(DatabookConfiguration.NameOfCategories[5],"外部評価の実施状況")),
		new AppendRequestOrgItem("6.11",new UPath(DatabookConfiguration.NameOfCategories[5],"自己点検・評価の実施状況")),
		new AppendRequestOrgItem("6.12",new UPath(DatabookConfiguration.NameOfCategories[5],"危機管理マニュアルの整備状況")),
		new AppendRequestOrgItem("6.13",new UPath(DatabookConfiguration.NameOfCategories[5],"安全管理")),
		new AppendRequestOrgItem("6.23",new UPath(DatabookConfiguration.NameOfCategories[5],"資金運用(インセンティブ)への取り組み")),
		new AppendRequestOrgItem("6.26",new UPath(DatabookConfiguration.NameOfCategories[5],"資産運用(共同利用設備)")),
		new AppendRequestOrgItem("6.28",new UPath(DatabookConfiguration.NameOfCategories[5],"環境問題への取り組み")),
		new AppendRequestOrgItem("6.29",new UPath(DatabookConfiguration.NameOfCategories[5],"SD(Staff Development)研修会")),
		new AppendRequestOrgItem("6.31",new UPath(DatabookConfiguration.NameOfCategories[5],"SD(Staff Development)研修参加")),
	};
	//2009 identical to 2008
	static AppendRequestOrgItem [] appendRequestOrg2010Items = new AppendRequestOrgItem[] {
		//項目で識別
		new AppendRequestOrgItem("2.2",new UPath(DatabookConfiguration.NameOfCategories[1],"教育課程の編成・実施方針")),
		new AppendRequestOrgItem("2.5.1",new UPath(DatabookConfiguration.NameOfCategories[1],"学位授与方針")),
		new AppendRequestOrgItem("2.6.2",new UPath(DatabookConfiguration.NameOfCategories[1],"学生の獲得した賞数")),
		new AppendRequestOrgItem("2.6.4",new UPath(DatabookConfiguration.NameOfCategories[1],"卒業(修了)生からの意見聴取状況")),
		new AppendRequestOrgItem("2.29",null),
		new AppendRequestOrgItem("2.6.2",new UPath(DatabookConfiguration.NameOfCategories[1],"学生の獲得した賞数")),
		new AppendRequestOrgItem("2.6.4",new UPath(DatabookConfiguration.NameOfCategories[1],"卒業(修了)生からの意見聴取状況")),

		new AppendRequestOrgItem("4.6",new UPath(DatabookConfiguration.NameOfCategories[3],"ボランティア活動件数")),
		new AppendRequestOrgItem("4.7",new UPath(DatabookConfiguration.NameOfCategories[3],"社会貢献推進のための方策")),

		//属性(UPath)指定
		new AppendRequestOrgItem("5.1.1",new UPath(DatabookConfiguration.NameOfCategories[4],"自己点検・評価の状況")),
		new AppendRequestOrgItem("5.1.2",new UPath(DatabookConfiguration.NameOfCategories[4],"学生及び教職員からの意見聴取と改善内容")),
		new AppendRequestOrgItem("5.1.3",new UPath(DatabookConfiguration.NameOfCategories[4],"学外関係者からの意見聴取と改善内容")),
		new AppendRequestOrgItem("5.2",new UPath(DatabookConfiguration.NameOfCategories[4],"FDの取り組み状況")),

		new AppendRequestOrgItem("6.1.1",new UPath(DatabookConfiguration.NameOfCategories[5],"外部評価の実施状況")),
		new AppendRequestOrgItem("6.1.2",new UPath(DatabookConfiguration.NameOfCategories[5],"自己点検・評価の実施状況")),
		new AppendRequestOrgItem("6.2.1",new UPath(DatabookConfiguration.NameOfCategories[5],"危機管理マニュアルの整備状況")),
		new AppendRequestOrgItem("6.2.2",new UPath(DatabookConfiguration.NameOfCategories[5],"安全管理")),
		new AppendRequestOrgItem("6.3.1",new UPath(DatabookConfiguration.NameOfCategories[5],"資金運用(インセンティブ)への取り組み")),
		new AppendRequestOrgItem("6.3.2",new UPath(DatabookConfiguration.NameOfCategories[5],"資産運用(共同利用設備)")),
		new AppendRequestOrgItem("6.4.1",new UPath(DatabookConfiguration.NameOfCategories[5],"SD(Staff Development)研修会")),
		new AppendRequestOrgItem("6.4.2",new UPath(DatabookConfiguration.NameOfCategories[5],"SD(Staff Development)研修参加")),
	};
	/**
	 * Sorts one request record into the organization's dictionary by its 番号. 1.1 stores the goal,
	 * with the basis appended in parentheses when given. Other 1.x records about weights or
	 * comments store the answer under the category named in 該当. Any other number goes through
	 * items: 有 with an answer stores the answer, 無 or a missing 該当 stores 無, and other 該当 values
	 * are accepted without storing. Numbers found nowhere are reported.
	 */
	private static void appendRequestToOrg(String oname,AppendRequestOrgItem[] items,UDict dst,int year,UDict src){
		String yString = ""+year;
		UObject uo;
		String no   = ((uo=src.getNodeObject("番号")) != null) ? uo.getText() : null;
		String sub  = ((uo=src.getNodeObject("事項")) != null) ? uo.getText() : null;
		String item = ((uo=src.getNodeObject("項目")) != null) ? uo.getText() : null;
		String yesno= ((uo=src.getNodeObject("該当")) != null) ? uo.getText() : null;
		String ans  = ((uo=src.getNodeObject("回答")) != null) ? uo.getText() : null;
		String basis= ((uo=src.getNodeObject("根拠")) != null) ? uo.getText() : null;
		boolean err = false;
		
		if ("1.1".equals(no)){
			//組織の基本的な目標をコピーする
			if (ans != null){
				String v = ans;
				if (TextUtility.textIsValid(basis)){
					v += "(根拠資料: "+basis+")";
				}
				dst.putNodeObject(new UPath(DatabookConfiguration.NameOfCategories[0],"基本的な目標",yString),new UString(v));
			}
		} else if (no != null && no.startsWith("1.") && ("評価分野のウェイト".equals(sub) || "評価分野に関するコメント".equals(sub))){
			if (yesno != null && ans != null){
				//該当に評価分野名が直接入っている
				boolean put = false;
				for (int i = 0; i < DatabookConfiguration.NameOfCategories.length; ++i){
					if (DatabookConfiguration.NameOfCategories[i].equals(yesno)){
						dst.putNodeObject(new UPath(DatabookConfiguration.NameOfCategories[0],"評価分野に関するコメント",yesno,yString),new UString(ans));
						put = true;
					}
				}
				if (put == false && "固有評価".equals(yesno)){ //固有評価を追加
					dst.putNodeObject(new UPath(DatabookConfiguration.NameOfCategories[0],"評価分野に関するコメント",yesno,yString),new UString(ans));
					put = true;
				}
				if (put == false) err = true;
			}
		} else {
			err = true;
			// The first item with a matching number is used; the 2010 table lists some numbers
			// twice, and only their first entry is reached.
			for (AppendRequestOrgItem it : items){
				if (it.no.equals(no)){ //項目で識別
					UObject o;
					if (yesno == null) yesno = "無";
					if ("有".equals(yesno) && ans != null){
						o = new UString(ans);
					} else if ("無".equals(yesno)){
						o = new UString("無");
					} else {
						err = false;
						break;
					}
					// Basis is stored beside the year value, where the page shows it as a tooltip.
					if (it.path != null){
						UPath path = new UPath(it.path,yString);
						dst.putNodeObject(path,o);
						if (TextUtility.textIsValid(basis)){
							path = new UPath(path,"Basis");
							dst.putNodeObject(path, new UString(basis));
						}
					}
					err = false;
					break;
				}
			}
		}
		if (err){
			System.err.println("Cannot put: "+oname+":"+year+":"+no+":"+sub+":"+item+":"+yesno+":"+ans);
		}
	}
	/**
	 * Organization names get the fixed top-level prefix before conversion. The year picks the item
	 * table: 2007 and 2008/2009 have their own, while 2010, 2011 and any other year use the 2010
	 * table.
	 */
	public static void appendRequestTo(int year,File file){
		try {
			int line = 0;
			UTLF u = new UTLF(file);
			UDict dict = u.getContentDict();
			if (dict == null) return;
			UObject uo = dict.getObject("");
			if (uo == null || uo.isArray() == false) return;
			for (UObject o : uo.asArray()){
				if (o != null && o.isDict()){
					UDict d = o.asDict();
					String name = d.getObject("組織").getText();
					name = tryToIDConversion("徳島大学|"+ name);
					if (name == null) continue;
					UDict odict = getDictionary(name);
					if (odict == null){
						System.err.println("appendRequestTo ("+year+"): cannot find ("+name+")");
					} else {
						AppendRequestOrgItem[] items;
						switch (year){
						default:
						case 2010: items = appendRequestOrg2010Items; break;
						case 2007: items = appendRequestOrg2007Items; break;
						case 2008:
						case 2009: items = appendRequestOrg2008Items; break;
						case 2011: items = appendRequestOrg2010Items; break;
						}
						appendRequestToOrg(name,items,odict,year,d);
					}
				}
			}
		} catch (UTLFException ex){
			System.err.println(ex);
		} catch (IOException ex){
			System.err.println(ex);
		}
	}
	/**
	 * Stores one native record at 固有評価/項目 parts/ID parts/year, so 項目 A:B, ID 1 and year 2021 give
	 * 固有評価/A/B/1/2021. A blank 回答 falls back to 内容, and 形態, 根拠 and 単位 go beside the value as Type,
	 * Basis and Unit, which the native page reads.
	 */
	private static void appendRequestOrgNative(UDict dst,int year,UDict src){
		String yString = ""+year;
		UObject uo;
		String no  = ((uo=src.getNodeObject("番号")) != null) ? uo.getText() : null;
		String item= ((uo=src.getNodeObject("項目")) != null) ? uo.getText() : null;
		String ID   = ((uo=src.getNodeObject("ID")) != null) ? uo.getText() : null;
		String type = ((uo=src.getNodeObject("形態")) != null) ? uo.getText() : null;
		String ans = ((uo=src.getNodeObject("回答")) != null) ? uo.getText() : null;
		String ans2= ((uo=src.getNodeObject("内容")) != null) ? uo.getText() : null;
		String unit = ((uo=src.getNodeObject("単位")) != null) ? uo.getText() : null;
		String basis= ((uo=src.getNodeObject("根拠")) != null) ? uo.getText() : null;
		boolean err = false;

		UPath path = new UPath("固有評価");
		path = new UPath(path,item.split(":")); //項目:項目:項目
		path = new UPath(path,ID.split(":")); //ID:ID:ID
		path = new UPath(path,yString);
		if (!TextUtility.textIsValid(ans)){
			ans = ans2; //回答が無効なら内容を使う
		}
		dst.putNodeObject(path, new UString(ans));
		if (TextUtility.textIsValid(type)){
			dst.putNodeObject(new UPath(path,"Type"), new UString(type));
		}
		if (TextUtility.textIsValid(basis)){
			dst.putNodeObject(new UPath(path,"Basis"), new UString(basis));
		}
		if (TextUtility.textIsValid(unit)){
			dst.putNodeObject(new UPath(path,"Unit"), new UString(unit));
		}
		
		if (err){
			System.err.println(year+":"+no);
			System.err.println(year+":"+item);
			System.err.println(year+":"+ID);
			System.err.println(year+":"+ans);
			System.err.println(year+":"+ans2);
		}
	}
	/**
	 * The same record loop as appendRequestTo, storing through appendRequestOrgNative.
	 */
	public static void appendRequestNative(int year,File file){
		try {
			UTLF u = new UTLF(file);
			UDict dict = u.getContentDict();
			if (dict == null) return;
			UObject uo = dict.getObject("");
			if (uo == null || uo.isArray() == false) return;
			for (UObject o : uo.asArray()){
				if (o != null && o.isDict()){
					UDict d = o.asDict();
					String name = d.getObject("組織").getText();

					name = tryToIDConversion("徳島大学|"+ name);
					if (name == null) continue;
					UDict odict = getDictionary(name);
					if (odict == null){
						System.err.println("appendRequestNative: cannot find ("+name+")");
					} else {
						appendRequestOrgNative(odict,year,d);
					}
				}
			}
		} catch (UTLFException ex){
			System.err.println(ex);
		} catch (IOException ex){
			System.err.println(ex);
		}
	}
	public static void removeRequestNative(int year,File file){
		try {
			UTLF u = new UTLF(file);
			UDict dict = u.getContentDict();
			if (dict == null) return;
			UObject uo = dict.getObject("");
			if (uo == null || uo.isArray() == false) return;
			for (UObject o : uo.asArray()){
				if (o != null && o.isDict()){
					UDict d = o.asDict();
					String name = d.getObject("組織").getText();
					
					name = tryToIDConversion("徳島大学|"+ name);
					if (name == null) continue;
					UDict odict = getDictionary(name);
					if (odict == null){
						System.err.println("removeRequestNative: cannot find ("+name+")");
					} else {
						// Drops the whole 固有評価 subtree, every year at once.
						odict.removeObject("固有評価");
					}
				}
			}
		} catch (UTLFException ex){
			System.err.println(ex);
		} catch (IOException ex){
			System.err.println(ex);
		}
	}
	static class ImportCondition {
		String key;
		String []values;
		ImportCondition(String keyName,String value){
			key = keyName;
			values = new String[] { value };
		}
		ImportCondition(String keyName,String []valueList){
			key = keyName;
			values = valueList;
		}
		/**
		 * Holds when the key's text equals one of the values; a missing key fails.
		 */
		boolean checkCondition(UDict dict){
			UObject valueObject = dict.getObject(key);
			if (valueObject == null) return false;
			String v = valueObject.getText();
			for (int i = 0; i < values.length; ++i){
				if (values[i].equals(v)){
					return true;
				}
			}
			return false;
		}
	}

	static String NIAD_SOSHIKI_CD = "";

	//srcpath の内容を組織ごとの辞書の dstpath へ写す
	public static void importUTLF(File file,UDict configDict){
		try {
			UTLF utlf = new UTLF(file);

			// The organization key defaults to 組織; srcpath and dstpath are built from the listed
			// parts in order.
			String orgid = configDict.getText("ID","組織");
			List<UString> paths = configDict.getObjectList(UString.class,"srcpath");
			UPath srcpath = new UPath();
			for (UString part : paths) srcpath = new UPath(srcpath,part.getText());
			paths = configDict.getObjectList(UString.class,"dstpath");
			UPath dstpath = new UPath();
			for (UString part : paths) dstpath = new UPath(dstpath,part.getText());

			for (UDict dict : utlf.getObjectList(UDict.class)){
				// Each record's id is converted before lookup, and records without a converted id
				// are skipped.
				String id = dict.getNodeObject(orgid).getText();
				if (id != null)
					id = tryToIDConversion(id);
				if (id == null) continue;
				UDict odict = getDictionary(id);
				UObject oo = dict.getObject(srcpath);
				if (odict == null && oo != null) {
					System.err.println("importUTLF: cannot find :"+id);
				} else {
                    if (oo != null){
						odict.putObject(dstpath,oo);
                    }
				}
			}
		} catch (UTLFException ex){
			System.err.println(ex);
		} catch (IOException ex){
			System.err.println(ex);
		}
	}

    /**
     * For every evaluation and every year, fills missing item totals from the child organizations,
     * then derives the fill rate, the advancement and employment rates and the sums of the billing
     * breakdowns.
     */
    public static void process() {
        for (OrganizationEvaluation oe: l_all_organization_evaluation) {
            UDict odict = oe.getDictionary();
            if (odict == null)
                continue;
            for (int y = 0; y < YEARs; ++y) {
                String yString = "" + EdbOE.YEAR[y];
                // Each call only fills a value that is missing, so imported figures are kept.
                processCollectChildInteger(odict, new UPath("教育", "入学", "入学定員", yString));        // 定員
                processCollectChildInteger(odict, new UPath("教育", "入学", "志願者", yString));          // 志願者数
                processCollectChildInteger(odict, new UPath("教育", "入学", "合格者", yString));          // 合格者数
                processCollectChildInteger(odict, new UPath("教育", "入学", "入学者", yString));          // 入学者数
                processCollectChildInteger(odict, new UPath("教育", "学生数", "", yString));            // 学生数
                processCollectChildInteger(odict, new UPath("教育", "学生数", "1年次", yString));         // １年次
                processCollectChildInteger(odict, new UPath("教育", "学生数", "2年次", yString));         // ２年次
                processCollectChildInteger(odict, new UPath("教育", "学生数", "3年次", yString));         // ３年次
                processCollectChildInteger(odict, new UPath("教育", "学生数", "4年次", yString));         // ４年次
                processCollectChildInteger(odict, new UPath("教育", "学生数", "5年次", yString));         // ５年次
                processCollectChildInteger(odict, new UPath("教育", "学生数", "6年次", yString));         // ６年次
                processCollectChildInteger(odict, new UPath("教育", "進路", "進学", yString));       // 進学者数
                processCollectChildInteger(odict, new UPath("教育", "進路", "就職", yString)); // 就職者数
                processCollectChildInteger(odict, new UPath("教育", "進路", "その他", yString)); // その他
                processCollectChildInteger(odict, new UPath("教育", "外国人留学生在籍数", yString));
                processCollectChildInteger(odict, new UPath("教育", "インターンシップ支援学生数", yString));
                processCollectChildInteger(odict, new UPath("診療活動", "入院", "入院患者数", yString));
                processCollectChildInteger(odict, new UPath("診療活動", "入院", "新入院患者数(内数)", yString));
                processCollectChildInteger(odict, new UPath("診療活動", "入院", "退院患者数", yString));
                processCollectChildInteger(odict, new UPath("診療活動", "外来", "外来患者数", yString));
                processCollectChildInteger(odict, new UPath("診療活動", "外来", "新来患者数(内数)", yString));
                processCollectChildInteger(odict, new UPath("診療活動", "外来", "再来患者数(内数)", yString));
                processCollectChildInteger(odict, new UPath("診療活動", "救急", "救急患者数", yString));
                processCollectChildInteger(odict, new UPath("診療活動", "紹介患者", "初診患者数", yString));
                processCollectChildInteger(odict, new UPath("診療活動", "紹介患者", "初診患者数(逆)", yString));
                processCollectChildDouble(odict, new UPath("診療活動", "診療費用請求額", "外来", yString));
                processCollectChildDouble(odict, new UPath("診療活動", "診療費用請求額", "入院", yString));
                processCollectChildDouble(odict, new UPath("診療活動", "診療費用稼働額", "外来診療単価", yString));
                processCollectChildDouble(odict, new UPath("診療活動", "診療費用稼働額", "入院診療単価", yString));
                processCollectChildInteger(odict, new UPath("診療活動", "診療費用稼働額", "外来患者数〔稼働〕", yString));
                processCollectChildInteger(odict, new UPath("診療活動", "診療費用稼働額", "入院患者数〔稼働〕", yString));
                processCollectChildDouble(odict, new UPath("診療活動", "診療費用稼働額", "外来診療費用稼働額", yString));
                processCollectChildDouble(odict, new UPath("診療活動", "診療費用稼働額", "入院診療費用稼働額", yString));

                // The outpatient breakdown collects the first seven names, the inpatient one all
                // eight.
                String[] names = {"基本診療料", "投薬料", "注射料", "処置手術料", "検査料", "画像診断料", "諸収入", "DPC差額"};
                processCollectChildDouble(odict, new UPath("診療活動", "診療費用稼働額", "外来・出来高換算内訳〔7区分毎内訳〕", yString));
                for (int i = 0; i < 7; ++i)
                    processCollectChildDouble(odict, new UPath("診療活動", "診療費用稼働額", "外来・出来高換算内訳〔7区分毎内訳〕", names[i], yString));

                processCollectChildDouble(odict, new UPath("診療活動", "診療費用稼働額", "入院・出来高換算内訳〔7区分毎内訳+DPC差額〕", yString));
                for (int i = 0; i < 8; ++i)
                    processCollectChildDouble(odict, new UPath("診療活動", "診療費用稼働額", "入院・出来高換算内訳〔7区分毎内訳+DPC差額〕", names[i], yString));

                processCollectChildInteger(odict, new UPath("診療活動", "薬剤管理指導", "薬剤管理指導件数", yString));
                processCollectChildDouble(odict, new UPath("診療活動", "薬剤管理指導", "薬剤管理指導料", yString));
                processCollectChildInteger(odict, new UPath("診療活動", "手術", "手術件数", yString));
                processCollectChildInteger(odict, new UPath("診療活動", "院外処方箋", "院外処方箋発行数", yString));
                processCollectChildDouble(odict, new UPath("診療活動", "財務", "材料費(医薬品)", yString));
                processCollectChildDouble(odict, new UPath("診療活動", "財務", "材料費(診療材料)", yString));
                processCollectChildDouble(odict, new UPath("診療活動", "財務", "材料費(固定費)", yString));
                processCollectChildDouble(odict, new UPath("診療活動", "財務", "材料費(変動費)", yString));
                processCollectChildDouble(odict, new UPath("診療活動", "財務", "期首在庫額", yString));
                processCollectChildDouble(odict, new UPath("診療活動", "財務", "期末在庫額", yString));
                processCollectChildDouble(odict, new UPath("診療活動", "財務", "病院収入額", yString));
                processCollectChildDouble(odict, new UPath("診療活動", "財務", "運営交付金", yString));
                processCollectChildDouble(odict, new UPath("診療活動", "財務", "借入金償還経費", yString));
                processCollectChildDouble(odict, new UPath("診療活動", "財務", "決算剰余金・取り崩し額", yString));
                processCollectChildInteger(odict, new UPath("診療活動", "高度先進医療", "申請件数", yString));
                processCollectChildInteger(odict, new UPath("診療活動", "高度先進医療", "承認件数", yString));
                processCollectChildInteger(odict, new UPath("診療活動", "高度先進医療", "実施件数", yString));
                
                // The 学生数 total, when non-zero, is copied into 収容数, replacing any earlier value.
                int value = UTLFUtil.getHierarchyInteger(odict, new UPath("教育", "学生数", "", yString), 0);
                if (value != 0)
                    odict.putNodeObject(new UPath("教育", "学生定員充足率", "収容数", yString), new UString("" + value));
                // Fill rate = 収容数 / 収容定員 × 100, so 95 of 100 gives 95.0; it is written only when
                // both are non-zero.
                int value1 = UTLFUtil.getHierarchyInteger(odict, new UPath("教育", "学生定員充足率", "収容定員", yString), 0);
                int value2 = UTLFUtil.getHierarchyInteger(odict, new UPath("教育", "学生定員充足率", "収容数", yString), 0);
                if (value1 != 0 && value2 != 0) {
                    odict.putNodeObject(new UPath("教育", "学生定員充足率", "充足率", yString), new UString(TextUtility.textFromReal(1, (100.0 * value2) / value1)));
                }
                // Rates are shares of 進学 + 就職 + その他: 10, 30 and 0 give 進学率 25.0 and 就職率 75.0.
                value1 = UTLFUtil.getHierarchyInteger(odict, new UPath("教育", "進路", "進学", yString), 0);
                value2 = UTLFUtil.getHierarchyInteger(odict, new UPath("教育", "進路", "就職", yString), 0);
                int value3 = UTLFUtil.getHierarchyInteger(odict, new UPath("教育", "進路", "その他", yString), 0);
                value = value1 + value2 + value3;
                if (value != 0) {
                    odict.putNodeObject(new UPath("教育", "進学率", yString), new UString(TextUtility.textFromReal(1, (100.0 * value1) / value)));
                    odict.putNodeObject(new UPath("教育", "就職率", yString), new UString(TextUtility.textFromReal(1, (100.0 * value2) / value)));
                }
                
                // Sums the first seven inpatient breakdown values that parse as reals and, when
                // the sum is non-zero, stores it with three decimals at the breakdown's own path,
                // replacing the value filled above.
                double sum = 0;
                for (int i = 0; i < 7; ++i) {
                    UObject uo = odict.getNodeObject(new UPath("診療活動", "診療費用稼働額", "入院・出来高換算内訳〔7区分毎内訳+DPC差額〕", names[i], yString));
                    if (uo != null) {
                        String s = uo.getText();
                        if (Misc.isReal(s))
                            sum += Misc.atof(s);
                    }
                }
                if (sum != 0) {
                    odict.putNodeObject(new UPath("診療活動", "診療費用稼働額", "入院・出来高換算内訳〔7区分毎内訳+DPC差額〕", yString), new UString(TextUtility.textFromReal(3, sum)));
                }
                
                // The same sum for the seven outpatient breakdown values.
                sum = 0;
                for (int i = 0; i < 7; ++i) {
                    UObject uo = odict.getNodeObject(new UPath("診療活動", "診療費用稼働額", "外来・出来高換算内訳〔7区分毎内訳〕", names[i], yString));
                    if (uo != null) {
                        String s = uo.getText();
                        if (Misc.isReal(s))
                            sum += Misc.atof(s);
                    }
                }
                if (sum != 0) {
                    odict.putNodeObject(new UPath("診療活動", "診療費用稼働額", "外来・出来高換算内訳〔7区分毎内訳〕", yString), new UString(TextUtility.textFromReal(3, sum)));
                }
            }
        }
    }
    // When the value at path is missing, sums it over the child organizations and stores the total.
    public static UObject processCollectChildInteger(UDict odict, UPath path) {
        // A stored value is returned as is, which also ends the recursion.
        UPath ypath = new UPath(path);
        UObject uo = odict.getNodeObject(ypath);
        if (uo != null)
            return uo;
        // The organization comes from the dictionary's EID entry, looked up among all evaluations;
        // a missing or 0 EID, or no children, gives null.
        uo = odict.getObject("EID");
        if (uo == null)
            return null;
        int eid = TextUtility.textToInteger(uo.getText());
        if (eid == 0)
            return null;
        OrganizationEvaluation oe = (OrganizationEvaluation)ca_all_organization_evaluation.lookup(eid);
        if (oe == null || oe.listing.children.size() == 0)
            return null;
        List<UObject> olist = new ArrayList<UObject>();
        // Children are read through getDictionary with their built listing.id and recurse, so a
        // grandchild total can fill a child first; children without a value are left out. Children
        // with 40 and 60 give 100, stored here and returned to the caller.
        for (OrganizationEvaluation coe : oe.listing.children) {
            UDict cdict = getDictionary(coe.listing.id);
            if (cdict == null)
                continue;
            ypath = new UPath(path);
            uo = processCollectChildInteger(cdict, path);
            if (uo != null)
                olist.add(uo);
        }
        if (olist.size() > 0) {
            int num = 0;
            for (UObject o : olist) {
                num += Misc.atoi(o.getText());
            }
            uo = new UInteger(num);
            odict.putNodeObject(ypath, uo);
            return uo;
        } else
            return null;
    }
    /**
     * The same as processCollectChildInteger, summing with atof and storing a UReal.
     */
    public static UObject processCollectChildDouble(UDict odict, UPath path) {
        UPath ypath = new UPath(path);
        UObject uo = odict.getNodeObject(ypath);
        if (uo != null)
            return uo;
        uo = odict.getObject("EID");
        if (uo == null)
            return null;
        int eid = TextUtility.textToInteger(uo.getText());
        if (eid == 0)
            return null;
        OrganizationEvaluation oe = (OrganizationEvaluation)ca_all_organization_evaluation.lookup(eid);
        if (oe == null || oe.listing.children.size() == 0)
            return null;
        List<UObject> olist = new ArrayList<UObject>();
        for (OrganizationEvaluation coe : oe.listing.children) {
            UDict cdict = getDictionary(coe.listing.id);
            if (cdict == null)
                continue;
            ypath = new UPath(path);
            uo = processCollectChildDouble(cdict, path);
            if (uo != null)
                olist.add(uo);
        }
        if (olist.size() > 0) {
            double value = 0;
            for (UObject o : olist) {
                value += Misc.atof(o.getText());
            }
            uo = new UReal(value);
            odict.putNodeObject(ypath, uo);
            return uo;
        } else
            return null;
    }

	/**
	 * Builds the fixed section tables per category; each WASection takes the category number, the
	 * section number, the category and section names, and its modes.
	 */
	protected OrganizationEvaluation(EDB ec) {
		super(ec, null);

		for (int y = 0; y < YEARs; y++)
			yearValues[y] = new YearValue();

		wa_general = new WASection[] {
				new WASection(1, 1, "総括", "基本的な目標", new WASection.WAMode(17, (int[]) null, null)),
				new WASection(1, 2, "総括", "社会的ニーズ", new WASection.WAMode(17, (int[]) null, null)),
				new WASection(1, 3, "総括", "教員", new WASection.WAMode(17, (int[]) null, null)),
				new WASection(1, 4, "総括", "その他", new WASection.WAMode(17, (int[]) null, null)),
				new WASection(1, 5, "総括", "基本的目標等に関するコメント",
						new WASection.WAMode(33, (int[]) null, null)),
		};

		wa_education = new WASection[] {
				new WASection(2, 1, "教育", "総括コメント", new WASection.WAMode(33, (int[]) null, null)),
				new WASection(2, 2, "教育", "アドミッションポリシー",
						new WASection.WAMode(65, (int[]) null, null)),
				new WASection(2, 3, "教育", "入試の種類",
						new WASection.WAMode(1024, new int[] { 1 }, null)),
				new WASection(2, 4, "教育", "新入生ガイダンス実施状況", (WASection.WAMode) null),
				new WASection(2, 5, "教育", "入学",
						new WASection.WAMode[] { new WASection.WAMode(1024, 2, "入学定員"),
								new WASection.WAMode(1024, 3, "志願者"), new WASection.WAMode(1024, 4, "合格者"),
								new WASection.WAMode(1024, 5, "入学者"), }),
				new WASection(2, 6, "教育", "担当授業科目名とその内容",
						new WASection.WAMode(17, (int[]) null, null)),
				new WASection(2, 7, "教育", "就職先及び職種", new WASection.WAMode(17, (int[]) null, null)),
				new WASection(2, 8, "教育", "進路",
						new WASection.WAMode[] { new WASection.WAMode(1024, 1, "就職"), new WASection.WAMode(1024, 2, "進学"),
								new WASection.WAMode(1024, 3, "その他"), }),
				new WASection(2, 9, "教育", "作成教科書名・数",
						new WASection.WAMode(17, (int[]) null, null)),
				new WASection(2, 10, "教育", "教育関係受賞名称，受賞件数",
						new WASection.WAMode(17, (int[]) null, null)),
				new WASection(2, 11, "教育", "学生数",
						new WASection.WAMode[] { new WASection.WAMode(1024, 21, ""), new WASection.WAMode(1024, 22, "1年次"),
								new WASection.WAMode(1024, 23, "2年次"), new WASection.WAMode(1024, 24, "3年次"),
								new WASection.WAMode(1024, 25, "4年次"), new WASection.WAMode(1024, 26, "5年次"),
								new WASection.WAMode(1024, 27, "6年次"), }),
				new WASection(2, 12, "教育", "学生定員充足率",
						new WASection.WAMode[] { new WASection.WAMode(1024, 2, "収容定員"), new WASection.WAMode(1024, 3, "収容数"),
								new WASection.WAMode(1052672, 3, 2, "充足率"), }),
				new WASection(2, 13, "教育", "研究指導学生数", new WASection.WAMode(17, (int[]) null, null)),
				new WASection(2, 14, "教育", "教員担当学生率", (WASection.WAMode) null),
				new WASection(2, 15, "教育", "授業担当コマ数", new WASection.WAMode(17, (int[]) null, null)),
				new WASection(2, 16, "教育", "外国人留学生在籍数", new WASection.WAMode(1024, new int[] { 1 }, null)),
				new WASection(2, 17, "教育", "インターンシップ支援学生数", new WASection.WAMode(1024, 0, null)),
				new WASection(2, 18, "教育", "進級率", (WASection.WAMode) null),
				new WASection(2, 19, "教育", "進学率", new WASection.WAMode(17, (int[]) null, null)),
				new WASection(2, 20, "教育", "就職率", new WASection.WAMode(17, (int[]) null, null)),
				new WASection(2, 24, "教育", "留年者数",
						new WASection.WAMode(1049600, new int[] { 11, 12, 13, 14, 15, 16 },
								null)),
				new WASection(2, 25, "教育", "転学部(学科)，転研究科(専攻)",
						new WASection.WAMode(1024, 0, null)),
				new WASection(2, 26, "教育", "学生の海外派遣", new WASection.WAMode(1024, 0, null)),
				new WASection(2, 28, "教育", "学生学位取得数", new WASection.WAMode(1024, 0, null)),
				new WASection(2, 29, "教育", "学生の学会等発表数",
						new WASection.WAMode(17, (int[]) null, "")),
				new WASection(2, 30, "教育", "学生の獲得した賞数",
						new WASection.WAMode(17, (int[]) null, "")),
				new WASection(2, 31, "教育", "国家試験等合格率(取得)率",
						new WASection.WAMode(1052672,
								new int[] { 12, 22, 32, 42, 52, 62, 72, 82, 92 },
								new int[] { 11, 21, 31, 41, 51, 61, 71, 81, 91 }, null)),
				new WASection(2, 32, "教育", "安全教育実施状況", new WASection.WAMode(65, (int[]) null, "")),
				new WASection(2, 33, "教育", "人権問題に対する対応状況", (WASection.WAMode) null),
				new WASection(2, 34, "教育", "卒業(修了)生からの意見聴取状況", new WASection.WAMode(65, (int[]) null, "")),
				new WASection(2, 35, "教育", "セクハラ防止対策", (WASection.WAMode) null),
				new WASection(2, 36, "教育", "その他", new WASection.WAMode(17, (int[]) null, null)),
		};

		wa_research = new WASection[] {
				new WASection(3, 1, "研究", "研究に関する総括コメント", new WASection.WAMode(17, (int[]) null, null)),
				new WASection(3, 2, "研究", "研究（研究分野名とその内容）", new WASection.WAMode(17, (int[]) null, null)),
				new WASection(3, 3, "研究", "受賞（受賞者名，件名，年月）", new WASection.WAMode(17, (int[]) null, null)),
				new WASection(3, 4, "研究", "論文・作品", new WASection.WAMode(17, (int[]) null, null)),
				new WASection(3, 5, "研究", "学会発表等", new WASection.WAMode(17, (int[]) null, null)),
				new WASection(3, 6, "研究", "著書等", new WASection.WAMode(17, (int[]) null, null)),
				new WASection(3, 7, "研究", "特許・職務発明（出願件名，登録件名）",
						new WASection.WAMode(17, (int[]) null, null)),
				new WASection(3, 8, "研究", "教員取得学位名", new WASection.WAMode(17, (int[]) null, null)),
				new WASection(3, 9, "研究", "学会での中心的な地位の名称", new WASection.WAMode(17, (int[]) null, null)),
				new WASection(3, 10, "研究", "研究関係受賞名称，件数", new WASection.WAMode(17, (int[]) null, null)),
				new WASection(3, 11, "研究", "外国人来訪者受入数", new WASection.WAMode(17, (int[]) null, null)),
				new WASection(3, 12, "研究", "外国人研究員等受入状況", new WASection.WAMode(17, (int[]) null, null)),
				new WASection(3, 13, "研究", "出版著書数", new WASection.WAMode(17, (int[]) null, null)),
				new WASection(3, 14, "研究", "公表論文数", new WASection.WAMode(17, (int[]) null, null)),
				new WASection(3, 15, "研究", "国際学会等発表数", new WASection.WAMode(17, (int[]) null, null)),
				new WASection(3, 16, "研究", "国内学会等発表数", new WASection.WAMode(17, (int[]) null, null)),
				new WASection(3, 18, "研究", "教員学位取得数，取得率", new WASection.WAMode(17, (int[]) null, null)),
				new WASection(3, 19, "研究", "学会での中心的な地位", new WASection.WAMode(17, (int[]) null, null)),
				new WASection(3, 20, "研究", "海外論文・海外著書掲載件数", new WASection.WAMode(17, (int[]) null, null)),
				new WASection(3, 21, "研究", "国内論文・国内著書掲載件数", new WASection.WAMode(17, (int[]) null, null)),
				new WASection(3, 22, "研究", "科学研究費補助金", new WASection.WAMode[] {
						new WASection.WAMode(1024, 1, "件数"),
						new WASection.WAMode(1114112, 2, "金額"),
				}),
				new WASection(3, 25, "研究", "奨学寄付金", new WASection.WAMode[] {
						new WASection.WAMode(1024, 1, "件数"),
						new WASection.WAMode(1114112, 2, "金額"),
				}),
				new WASection(3, 26, "研究", "その他の外部資金", new WASection.WAMode[] {
						new WASection.WAMode(1024, 3, "採択件数"),
						new WASection.WAMode(1114112, 4, "採択金額"),
				}),
				new WASection(3, 28, "研究", "その他", new WASection.WAMode(17, (int[]) null, null)),
		};

		wa_socialContribution = new WASection[] {
				new WASection(4, 1, "社会貢献", "受賞（受賞者名，件名，年月）", new WASection.WAMode(17, (int[]) null, null)),
				new WASection(4, 2, "社会貢献", "学会活動等（学会名，役職）", new WASection.WAMode(17, (int[]) null, null)),
				new WASection(4, 3, "社会貢献", "国，自治体，公益法人審議会，委員会等（委員会名，役職）",
						new WASection.WAMode(1024, 1, "件数")),
				new WASection(4, 4, "社会貢献", "マスメディア", new WASection.WAMode(17, (int[]) null, null)),
				new WASection(4, 6, "社会貢献", "一般市民向け講演依頼件数", new WASection.WAMode(65, (int[]) null, null)),
				new WASection(4, 7, "社会貢献", "技術支援・産業支援，地域支援",
						new WASection.WAMode(17, (int[]) null, null)),
				new WASection(4, 8, "社会貢献", "企業等役員兼業役職名",
						new WASection.WAMode(17, (int[]) null, null)),
				new WASection(4, 9, "社会貢献", "ボランティア名称等", new WASection.WAMode(17, (int[]) null, null)),
				new WASection(4, 10, "社会貢献", "マスメディア", new WASection.WAMode(17, (int[]) null, null)),
				new WASection(4, 11, "社会貢献", "その他", new WASection.WAMode(17, (int[]) null, null)),
				new WASection(4, 12, "社会貢献", "国，自治体，公益法人審議会・委員会等参画件数",
						new WASection.WAMode(17, (int[]) null, null)),
				new WASection(4, 13, "社会貢献", "出張授業（小・中・高校等）回数",
						new WASection.WAMode[] { new WASection.WAMode(1024, 3, "校数"),
								new WASection.WAMode(1024, 4, "講義数") }),
				new WASection(4, 14, "社会貢献", "受賞件数", new WASection.WAMode(17, (int[]) null, null)),
				new WASection(4, 15, "社会貢献", "その他", new WASection.WAMode(17, (int[]) null, null)),
		};

		wa_support = new WASection[] {
				new WASection(5, 1, "教育研究支援", "FDの取り組み状況", new WASection.WAMode(65, (int[]) null, null)),
				new WASection(5, 2, "教育研究支援", "課外活動指導\t",
						new WASection.WAMode(17, (int[]) null, null)),
				new WASection(5, 3, "教育研究支援", "その他", new WASection.WAMode(17, (int[]) null, null)),
				new WASection(5, 4, "教育研究支援", "オフィスアワー実施率，相談件数，学部・学科での比率",
						new WASection.WAMode(17, (int[]) null, null)),
				new WASection(5, 5, "教育研究支援", "ティーチングアシスタント",
						new WASection.WAMode[] { new WASection.WAMode(1024, 2, "延人数"),
								new WASection.WAMode(1024, 3, "延時間") }),
				new WASection(5, 6, "教育研究支援", "リサーチアシスタント",
						new WASection.WAMode[] { new WASection.WAMode(1024, 2, "延人数"),
								new WASection.WAMode(1024, 3, "延時間") }),
				new WASection(5, 7, "教育研究支援", "その他", new WASection.WAMode(17, (int[]) null, null)),
		};

		wa_management = new WASection[] {
				new WASection(6, 1, "業務・運営・外部資金", "総括コメント", new WASection.WAMode(17, (int[]) null, null)),
				new WASection(6, 2, "業務・運営・外部資金", "部局長（氏名，役職名）", new WASection.WAMode(17, (int[]) null, null)),
				new WASection(6, 3, "業務・運営・外部資金", "室長（氏名，役職名）", new WASection.WAMode(17, (int[]) null, null)),
				new WASection(6, 4, "業務・運営・外部資金", "委員長（氏名，役職名）", new WASection.WAMode(17, (int[]) null, null)),
				new WASection(6, 5, "業務・運営・外部資金", "委員（氏名，委員会名）", new WASection.WAMode(17, (int[]) null, null)),
				new WASection(6, 6, "業務・運営・外部資金", "資格認定準備委員会等（氏名，件名）", new WASection.WAMode(17, (int[]) null, null)),
				new WASection(6, 10, "業務・運営・外部資金", "外部評価の実施状況", new WASection.WAMode(65, (int[]) null, null)),
				new WASection(6, 11, "業務・運営・外部資金", "自己点検・評価の実施状況", new WASection.WAMode(65, (int[]) null, null)),
				new WASection(6, 12, "業務・運営・外部資金", "危機管理マニュアルの整備状況", new WASection.WAMode(65, (int[]) null, null)),
				new WASection(6, 13, "業務・運営・外部資金", "安全管理", new WASection.WAMode(65, (int[]) null, null)),
				new WASection(6, 14, "業務・運営・外部資金", "その他", new WASection.WAMode(17, (int[]) null, null)),
		};

		wa_diagnosis = new WASection[] {
				new WASection(7, 2, "診療活動", "診療支援業務（件名）", new WASection.WAMode(17, (int[]) null, null)),
				new WASection(7, 3, "診療活動", "卒後臨床研修指導", new WASection.WAMode(17, (int[]) null, null)),
				new WASection(7, 4, "診療活動", "その他", new WASection.WAMode(17, (int[]) null, null)),
				new WASection(7, 6, "診療活動", "診療支援業務（時間，収益）", new WASection.WAMode(17, (int[]) null, null)),
				new WASection(7, 7, "診療活動", "卒後臨床研修指導", new WASection.WAMode(17, (int[]) null, null)),
				new WASection(7, 8, "診療活動", "その他", new WASection.WAMode(17, (int[]) null, null)),
		};

		// The order here fixes the indexes used by doEvaluate, getCategoryDict and the pages.
		wa_categories = new WASection[][] { wa_general, wa_education, wa_research,
				wa_socialContribution, wa_support, wa_management, wa_diagnosis };
		doEvaluate = new boolean[wa_categories.length];

		listing = new Listing();

		myDirectory = "";

		myDictionary = null;

		graph_number = new int[8];
	}

    /** create
     * @param      eid        組織のEID
     *
     */
    static OrganizationEvaluation create(boolean isGroup, int eid, String id, EdbDate2 peri) {
        // Looks up by id first, then by EID; only when both miss is a new object made, a
        // GroupEvaluation for groups, and registered in all three all-collections with its
        // expanded period.
        OrganizationEvaluation oe = null;
        if (id != null) {
            oe = ht_all_organization_evaluation.get(id);
        }
        if ((oe == null) && (eid != 0)) {
            oe = (OrganizationEvaluation)ca_all_organization_evaluation.getObject(eid);
        }
        if (oe == null) {
            oe = (isGroup) ? new GroupEvaluation(null) : new OrganizationEvaluation(null);
            ca_all_organization_evaluation.add(eid, oe);
            if (id != null) {
                ht_all_organization_evaluation.put(id, oe);
            }
            l_all_organization_evaluation.add(oe);
            oe.organizationEID = eid;
            oe.organizationID = id;
            oe.period = manager.periodExpand(peri);
        }
        return oe;
    }

    /**
     * Identity record with this object's EID, oe's id and the period bounds as integers.
     */
    UDict makeOrganizationDict(OrganizationEvaluation oe) {
        UDict dict = new UDict();
        int eid = this.organizationEID;
        dict.putNodeObject("EID", new UInteger(eid));
        dict.putNodeObject("組織ID", new UString(oe.listing.getID()));
        dict.putNodeObject("From", new UInteger(period.getDateFrom().intValue()));
        dict.putNodeObject("To", new UInteger(period.getDateTo().intValue()));
        return dict;
    }

    /**
     * Organization tree as found in the EDB, with the teachers collected for it. Instances are
     * cached per EID, so an organization reached from several parents is built and collected once.
     */
    static class Hierarchy {
        EDB edb;
        int eid;
        EdbOrganization organization;
        /**
         * EIDs this organization expands to, taken from the EDB record; collectPerson reads the
         * members of each.
         */
        Set<EdbEID> s_expand = new HashSet<EdbEID>();
        EdbDate2 period;
        EdbCatalogue ca_children = new EdbCatalogue();

        EdbCatalogue ca_rperson = new EdbCatalogue();
        EdbCatalogue ca_aperson = new EdbCatalogue();

        /**
         * Set by makeHierarchy when done, so later visits return at once.
         */
        boolean collected = false;

        private Hierarchy(EDB ec, EdbOrganization o, EdbDate2 p) {
            edb = ec;
            organization = o;
            eid = (organization != null) ? organization.eid().get() : 0;
            period = manager.periodExpand(p);
        }

        static Map<Integer,Hierarchy> ht_hierarchies = java.util.Collections.synchronizedMap(new HashMap<Integer,Hierarchy>());

        /**
         * A null organization gets a fresh instance with EID 0 that is not cached.
         */
        static Hierarchy create(EDB ec, EdbOrganization o, EdbDate2 p) {
            if (o == null) {
                return new Hierarchy(ec, o, p);
            }

            Hierarchy hier = ht_hierarchies.get(o.eid().get());
            if (hier == null) {
                ht_hierarchies.put(o.eid().get(), hier = new Hierarchy(ec, o, p));
            }
            return hier;
        }

        /**
         * Widens the period by the periods of every expanded organization, then builds the
         * children from members that are organizations overlapping the period, each limited to the
         * overlap.
         */
        void init() {
            EdbOrganization o = organization;

            s_expand = o.getExpand();
            for (EdbEID eid: s_expand) {
                EdbOrganization co = edb.getOrganization(eid);
                if (co == null) continue;
                period = period.union(manager.periodExpand(co.getAvailablePeriod()));
            }

            ca_children = new EdbCatalogue();
            for (EdbDatum datum: o.members()) {
                if (!datum.eidIsValid()) continue;
                EdbDate2 datum_p = datum.getAvailablePeriod();
                if (!period.isOverlap(datum_p)) continue;

                EdbOrganization co = edb.getOrganization(datum);
                if (co == null) continue;

                datum_p = manager.periodExpand(datum_p).intersection(period);
                ca_children.add(co.eid(), OrganizationEvaluation.Hierarchy.create(edb, co, datum_p));
            }
        }

        /**
         * An existing entry for the person widens the new period by its own; the entry is then
         * replaced by the result of PersonEvaluation.create, or kept when that gives null.
         */
        void addPerson(EdbCatalogue ca, EdbEID eid, EdbDate2 period) {
            PersonEvaluation p = (PersonEvaluation)ca.lookup(eid);
            if (p != null) {
                period = period.union(p.period);
            }
            p = PersonEvaluation.create(edb, eid, period);
            if (p != null) {
                ca.add(eid, p);
            }
        }

        /**
         * Copies the child's regular and all teachers into this hierarchy, widening the periods of
         * persons already present.
         */
        void mergePerson(Hierarchy ch) {
            EdbCatalogue ca;
            PersonEvaluation p;
            ca = ch.ca_rperson;
            for (EdbEID e: ca.eidList()) {
                p = (PersonEvaluation)ca.lookup(e);
                if (p == null) continue;
                addPerson(ca_rperson, new EdbEID(p.eid), p.period);
            }

            ca = ch.ca_aperson;
            for (EdbEID e: ca.eidList()) {
                p = (PersonEvaluation)ca.lookup(e);
                if (p == null) continue;
                addPerson(ca_aperson, new EdbEID(p.eid), p.period);
            }
        }

        /**
         * For members of every expanded organization within peri, titles that are regular teacher
         * posts add the person to ca_rperson and any teacher title adds them to ca_aperson, each
         * over the overlap of member, title and peri periods.
         */
        void collectPerson(EdbDate2 peri) {
            for (EdbEID ee: s_expand) {
                EdbTuple o = edb.getTuple(ee);
                if (o == null) continue;

                for (EdbDatum datum: o.iterable("@.member")) {
                    if (!datum.eidIsValid()) continue;
                    if (!peri.isOverlap(datum.getAvailablePeriod())) continue;

                    EdbDate2 datum_p = manager.periodExpand(datum.getAvailablePeriod()).intersection(peri);

                    EdbPerson p = edb.getPerson(datum);
                    if (p == null) continue;

                    for (EdbDatum td: datum.iterable("@.title")) {
                        if (!td.eidIsValid()) continue;
                        if (!edb.titleIsRegularTeacher(td)) continue;
                        if (!td.overlapPeriod(datum_p)) continue;

                        EdbDate2 p2 = manager.periodExpand(td.getAvailablePeriod()).intersection(datum_p);
                        addPerson(ca_rperson, p.eid(), p2);
                    }

                    for (EdbDatum td: datum.iterable("@.title")) {
                        if (!td.eidIsValid()) continue;
                        if (!edb.titleIsTeacher(td)) continue;
                        if (!td.overlapPeriod(datum_p)) continue;

                        EdbDate2 p2 = manager.periodExpand(td.getAvailablePeriod()).intersection(datum_p);
                        addPerson(ca_aperson, p.eid(), p2);
                    }
                }
            }
        }

        UDict makeOrganizationDict(OrganizationEvaluation oe) {
            UDict dict = new UDict();
            dict.putNodeObject("EID", new UInteger(oe.organizationEID));
            dict.putNodeObject("組織ID", new UString(oe.listing.getID()));
            dict.putNodeObject("From", new UInteger(period.getDateFrom().intValue()));
            dict.putNodeObject("To", new UInteger(period.getDateTo().intValue()));
            return dict;
        }
    }


    /**
     * Depth first: children are built and merged first, then this organization's own members are
     * collected, and the result is written to the dictionary when the organization is listed.
     */
    static void makeHierarchy(Hierarchy hier, int layer) {
        if (hier.collected) return;
        String caption = "";

        EdbOrganization o = hier.organization;
        if (o != null) {
            caption = o.makeCaption(2);
            EdbTC tc = o.seek("@.course");
            if (tc != null) {
                EdbEID eid = tc.getFirstValidEID();
                if (eid.isValid()) {
                    caption += " (" + hier.edb.makeCaption(eid) + ")";
                }
            }
        }

        OrganizationEvaluation oe = OrganizationEvaluation.getOrganizationEvaluationByEID(o.eid().get());
        hier.init();

        if (oe != null) {
            System.err.print("makeHierarchy: " + oe + " (" + caption + ")");
        } else {
            System.err.print("\t(" + caption + ")");
        }
        Misc.printPeriod(System.err, hier.period);
        System.err.println();

        for (EdbEID e: hier.ca_children.eidList()) {
            OrganizationEvaluation.Hierarchy chier = (OrganizationEvaluation.Hierarchy)hier.ca_children.lookup(e);
            makeHierarchy(chier, layer+1);
            hier.mergePerson(chier);
        }
        hier.collectPerson(hier.period);

        if (oe != null) {
            appendHierarchyToDictionary(hier, oe);
        }
        hier.collected = true;
    }

    /** evaluate 評価
     * @param    ec   データベース
     * @param    p    評価期間
     *
     */
    void evaluate(EDB ec, EdbDate2 p, int layer) {
        edb = ec;
        // The guard comes after edb is set, so a repeated call only refreshes edb.
        if (evaluated) return;
        evaluated = true;

        resetWorks();
        if (EDB.EIDisValid(organizationEID)) {
            subject = edb.getOrganization(new EdbEID(organizationEID));
        }

        // Children, expansion and teachers come from what appendHierarchyToDictionary stored, so
        // makeHierarchy must have filled the dictionary beforehand.
        getHierarchyFromDictionary();

        System.err.print("Importing from EDB: " + this + " (" + caption + ")");
        Misc.printPeriod(System.err, period);
        System.err.println();

        // Children are evaluated first and their works merged into this one.
        for (OrganizationEvaluation oe: al_children) {
            oe.evaluate(edb, p, layer+1);
            mergeWorks(oe);
        }

        // Groups skip their own teachers' works and hold only what their children bring.
        if (!isGroup()) {
            requestPersonWorks();
            requestWorks(period);
            mergePersonWorks();
        }
        classifyWorks();

        postEvaluate();
    }

    void getHierarchyFromDictionary() {
        UDict oeDict = getDictionary();
        UString uo;
        // The caption is the first Name entry.
        for (Iterator iterator = oeDict.getObjectList(UString.class, "Name").iterator(); iterator.hasNext();) {
            uo = (UString) iterator.next();

            caption = uo.getText();
            break;
        }

        s_expand = new HashSet<EdbEID>();
        for (UInteger uo2: oeDict.getObjectList(UInteger.class, "Map")) {
            try {
                s_expand.add(new EdbEID((int)uo2.asInteger().getInteger()));
            } catch(UTLFException ex) {
                System.err.println(ex);
                continue;
            }
        }

        ca_children = new EdbCatalogue();
        al_children = new ArrayList<OrganizationEvaluation>();
        // Child entries hold 組織ID values, looked up in the listing map.
        for (UString uo2: oeDict.getObjectList(UString.class, "Child")) {
            OrganizationEvaluation oe = getOrganizationEvaluationByID(uo2.getText());
            ca_children.add(oe.organizationEID, oe);
            al_children.add(oe);
        }

        ca_rperson = new EdbCatalogue();
        PersonEvaluation pe;
        for (UDict uo2: oeDict.getObjectList(UDict.class, "RPerson")) {
            pe = PersonEvaluation.create(edb, uo2);
            ca_rperson.add(pe.eid, pe);
        }

        ca_aperson = new EdbCatalogue();
        PersonEvaluation pe2;
        for (UDict uo2: oeDict.getObjectList(UDict.class, "APerson")) {
            pe2 = PersonEvaluation.create(edb, uo2);
            ca_aperson.add(pe2.eid, pe2);
        }
    }

    static void appendHierarchyToDictionary(Hierarchy hier, OrganizationEvaluation oe) {
        // Takes over the hierarchy's period, then replaces Child, Map, RPerson and APerson
        // wholesale.
        oe.period = hier.period.duplicate();
        UDict oeDict = oe.getDictionary();
        UArray array;

        array = new UArray();
        for (EdbEID eid: hier.ca_children.eidList()) {
            OrganizationEvaluation clo;
            clo = OrganizationEvaluation.getOrganizationEvaluationByEID(eid.get());
            if (clo == null) continue;
            // Children not in the listing are left out of Child.
            array.addObject(new UString(clo.listing.nameid));
        }
        oeDict.putObject("Child", array);

        array = new UArray();
        for (EdbEID e: hier.s_expand) {
            if (hier.eid == e.get()) continue;
            array.addObject(new UInteger(e.get()));
        }
        oeDict.putObject("Map", array);


        array = new UArray();
        for (EdbEID eid: hier.ca_rperson.eidList()) {
            PersonEvaluation pe;
            pe = (PersonEvaluation)hier.ca_rperson.lookup(eid);
            if (pe == null) continue;
            array.addObject(pe.makePersonDict());
        }
        oeDict.putObject("RPerson", array);

        array = new UArray();
        for (EdbEID eid: hier.ca_aperson.eidList()) {
            PersonEvaluation pe;
            pe = (PersonEvaluation)hier.ca_aperson.lookup(eid);
            if (pe == null) continue;
            array.addObject(pe.makePersonDict());
        }
        oeDict.putObject("APerson", array);
    }

    void requestPersonWorks() {
        PersonEvaluation p;
        int size = ca_rperson.size();
        for (int i = 0; i < size; i ++) {
            p = (PersonEvaluation)ca_rperson.getObject(i);
            if (p != null) p.requestWorks();
        }

        size = ca_aperson.size();
        for (int i = 0; i < size; i ++) {
            p = (PersonEvaluation)ca_aperson.getObject(i);
            if (p != null) p.requestWorks();
        }
    }

    /**
     * Each person is classified before its works are merged into the regular or all-teacher
     * totals.
     */
    void mergePersonWorks() {
        PersonEvaluation p;
        int size = ca_rperson.size();
        for (int i = 0; i < size; i ++) {
            p = (PersonEvaluation)ca_rperson.getObject(i);
            if (p != null) {
                p.classifyWorks();
                mergeRWorks(p);
            }
        }

        size = ca_aperson.size();
        for (int i = 0; i < size; i ++) {
            p = (PersonEvaluation)ca_aperson.getObject(i);
            if (p != null) {
                p.classifyWorks();
                mergeAWorks(p);
            }
        }
    }


    void postEvaluate() {
        int y;
        PersonEvaluation person;
        // For each year, persons with no months in it are skipped; each remaining one adds its
        // months, a doctor count when degreed, and its ES values with weight 1.
        for (y = 0; y < YEARs; y ++) {
            int size = ca_rperson.size();
            yearValues[y].rTeacher.clear();
            for (int i = 0; i < size; i ++) {
                person = (PersonEvaluation)ca_rperson.getObject(i);
                if (person == null) continue;
                person.getESValue();
                double monthes = person.getMonthes(y);
                if (monthes <= 0.0) continue;
                yearValues[y].rTeacher.numberOfPersons ++;
                yearValues[y].rTeacher.personMonthes += monthes;
                if (person.hasDoctoralDegree(y)) {
                    yearValues[y].rTeacher.numberOfDoctors ++;
                }
                if (person.hasESValue(y)) {
                    yearValues[y].rTeacher.esCount ++;
                }
                yearValues[y].rTeacher.esValues.addValues(person.getESValue(y),1.0);
            }

            size = ca_aperson.size();
            yearValues[y].aTeacher.clear();
            for (int i = 0; i < size; i ++) {
                person = (PersonEvaluation)ca_aperson.getObject(i);
                if (person == null) continue;
                person.getESValue();
                double monthes = person.getMonthes(y);
                if (monthes <= 0.0) continue;
                yearValues[y].aTeacher.numberOfPersons ++;
                yearValues[y].aTeacher.personMonthes += monthes;
                if (person.hasDoctoralDegree(y)) {
                    yearValues[y].aTeacher.numberOfDoctors ++;
                }
                if (person.hasESValue(y)) {
                    yearValues[y].aTeacher.esCount ++;
                }
                yearValues[y].aTeacher.esValues.addValues(person.getESValue(y),1.0);
            }
        }
        for (y = 0; y < YEARs; y ++) {
            yearValues[y].numberOfStudents = getNumberOfStudents(y);
        }

        evaluateWA();
    }


    private OrganizationEvaluation[] getChildren() {
        int size = ca_children.size();
        OrganizationEvaluation[] oe = new OrganizationEvaluation[size];
        int n = 0;
        for (int i = 0; i < size; i ++) {
            OrganizationEvaluation o = (OrganizationEvaluation)ca_children.getObject(i);
            oe[n ++] = o;
        }
        if (n == size) {
            return oe;
        }

        OrganizationEvaluation[] noe = new OrganizationEvaluation[n];
        System.arraycopy(oe, 0, noe, 0, n);
        return noe;
    }

    /** printSummaryBody サマリーを印字する．
     */
    protected void printSummaryBody(WorksPage page, OrganizationEvaluation[] parents, int layer) {
        // Each printed year's teacher figures go into the category dictionaries first, then the
        // works summaries and section summaries are added.
        setupMode(page, this);

        for (int y = 0; y < PrintYEARs; y ++) {
            yearValues[y].printSummary(page, this, getID(), EdbOE.PrintYEAR[y]);
        }

        addSummaryWorks(getDictionary());
        addWASummaryToDict(this);

        printWASummary(page, this);
    }

    /** printSummary サマリーを下位組織も含めて印字する．
     */
    void printSummary(WorksPage page, OrganizationEvaluation[] parents, int layer) {
        int y;
        for (y = 0; y < PrintYEARs; y ++) {
            yearValues[y].numberOfStudents = getNumberOfStudents(y);
        }
        printSummaryBody(page, parents, layer);

        OrganizationEvaluation oe;
        // The parents array grows by this organization for the next layer down.
        OrganizationEvaluation[] p = new OrganizationEvaluation[parents.length+1];
        System.arraycopy(parents, 0, p, 0, parents.length);
        p[parents.length] = this;

        int size = ca_children.size();
        for (int i = 0; i < size; i ++) {
            oe = (OrganizationEvaluation)ca_children.getObject(i);
            if (oe != null) oe.printSummary(page, p, layer + 1);
        }
    }

    /** createDetailBodyInHTML
     * @param    y   年度
     */
    protected EdbDoc.Content createDetailBodyInHTML(WorksPage page, int y) {
        // Two teacher tables with ids aTeacher and rTeacher, the anchors the index page links to,
        // listed in the order of Works.tbl_person.l_all, then the detail works of year y.
        EdbDoc.Container table, div;
        EdbDoc.Container container = new EdbDoc.Container();

        container.add(EdbDoc.createHeading(2, "教員構成", HTML.Attr.v_id("aTeacher")));
        div = new EdbDoc.Container(EdbDoc.CT.Division, HTML.Attr.Class_contents);
        if (ca_aperson.size() > 0) {
            table = EdbDoc.createTable(HTML.Attr.Width_p100);
            table.add(EdbDoc.createTableRow()
                .add(EdbDoc.createCell("EID")
                    ,EdbDoc.createCell("Name")
                    ,EdbDoc.createCell("Title")
                    ,EdbDoc.createCell("Degree")
                    ,EdbDoc.createCell("From")
                    ,EdbDoc.createCell("To")
                    ,EdbDoc.createCell("Monthes")
                ).enclosedBy(EdbDoc.CT.TableHead)
            );
            PersonEvaluation person;
            for (EdbEID peid: Works.tbl_person.l_all) {
                person = (PersonEvaluation)ca_aperson.lookup(peid);
                if (person == null) continue;
                table.add(person.createDetailInHTML(page, this, y));
            }
            div.add(table);
        }
        container.add(div);

        container.add(EdbDoc.createHeading(2, "教員構成(本務)", HTML.Attr.v_id("rTeacher")));
        div = new EdbDoc.Container(EdbDoc.CT.Division, HTML.Attr.Class_contents);
        if (ca_rperson.size() > 0) {
            table = EdbDoc.createTable(HTML.Attr.Width_p100);
            table.add(EdbDoc.createTableRow()
                .add(EdbDoc.createCell("EID")
                    ,EdbDoc.createCell("Name")
                    ,EdbDoc.createCell("Title")
                    ,EdbDoc.createCell("Degree")
                    ,EdbDoc.createCell("From")
                    ,EdbDoc.createCell("To")
                    ,EdbDoc.createCell("Monthes")
                ).enclosedBy(EdbDoc.CT.TableHead)
            );
            PersonEvaluation person;
            for (EdbEID peid: Works.tbl_person.l_all) {
                person = (PersonEvaluation)ca_rperson.lookup(peid);
                if (person == null) continue;
                table.add(person.createDetailInHTML(page, this, y));
            }
            div.add(table);
        }
        container.add(div);

        // Persons with months in year y are registered for the detail works and cleared again
        // afterwards.
        page.clearEOI();
        int psize = ca_aperson.size();
        for (int i = 0; i < psize; i ++) {
            PersonEvaluation person = (PersonEvaluation)ca_aperson.getObject(i);
            if (person.getMonthes(y) > 0) {
                page.addEOI(new EdbEID(person.eid));
            }
        }

        container.add(EdbDoc.createHeading(2, "詳細データ"),
                      createDetailWorksInHTML(page, y)
                          .enclosedBy(EdbDoc.CT.Division, HTML.Attr.Class_contents));
        page.clearEOI();

        container.add(EdbDoc.RawText.NewLine);
        return container;
    }

    void printDetailInHTML() throws FileNotFoundException {

        // One page per printed year, named by the year, e.g. 2021.html; the index year links and
        // LinkDetail anchors point at these. Children follow recursively.
        for (int y = 0; y < PrintYEARs; y ++) {
            String yString = "" + EdbOE.PrintYEAR[y];
            WorksPage page = new WorksPage(edb, getDirectory(), 2, yString);
            page.omitHeader(true);
            page.omitFooter(true);

            if (page.open(caption + " (" + yString + "年度)", WorksPage.F_HTML)) {
                page.clearEOI();

                EdbDoc.Container div = new EdbDoc.Container(EdbDoc.CT.Division, HTML.Attr.v_id("container"));
                div.add(createHTMLHeader(caption + " (" + yString + "年度)"));

                yearValues[y].numberOfStudents = getNumberOfStudents(y);
                div.add(createDetailBodyInHTML(page, y)
                            .enclosedBy(EdbDoc.CT.Division, HTML.Attr.Class_contents));

                div.add(createHTMLFooter());
                page.print(WorksPage.F_HTML, div);
                page.close();
            }
        }

        OrganizationEvaluation oe;
        int size = ca_children.size();
        for (int i = 0; i < size; i ++) {
            oe = (OrganizationEvaluation)ca_children.getObject(i);
            if (oe != null) oe.printDetailInHTML();
        }
    }

	public static void importComment(EDB edb, File file) {
		try {
			// Candidates are the files in the same folder whose names start with the given file's
			// name.
			File dir = file.getParentFile();
			String files[] = dir.list();
			if(files == null)return;
			String fname = file.getName();
			// pick the most recently modified file whose name starts with the given name
			long last=0;
			File last_file = null;
			for(String fn:files) {
				if(!fn.startsWith(fname))continue;
				File f = new File(dir,fn);
				long lm = f.lastModified();
				// A file with an equal time replaces the earlier pick, so the last one listed wins
				// a tie.
				if(lm<last)continue;
				last = lm;
				last_file = f;
			}
			if(last_file == null)return;
			System.err.println(last_file);
			USS uss = UWorkbook.loadAsUSS(last_file, 0, 0, null, 0);
			if(uss == null)return;
			for(USS.USheet sheet:uss.getSheetList()) {
				String name = sheet.getName();
				System.err.println("\t"+name);
				// Each sheet is transposed before its rows are read by column name.
				sheet = sheet.transpose();

				for(USS.URow urow:sheet.getRows()) {
					UObject uo = urow.getValue(sheet, "組織");
					if(uo == null)continue;
					String orgid = uo.getText();
					// Rows are matched by id, then by converted id; unknown organizations are
					// reported and skipped.
					OrganizationEvaluation evaluation = OrganizationEvaluation.getOrganizationEvaluationByID(orgid);
					if(evaluation==null) {
						orgid = tryToIDConversion(orgid);
						evaluation = OrganizationEvaluation.getOrganizationEvaluationByID(orgid);
					}
					if(evaluation==null) {
						System.err.println("ERROR: "+orgid+" is not found!");
						continue;
					}
					UDict dict = evaluation.getCategoryDict(0);
					// Columns コメント(YYYY) and 計画(YYYY) for 2011 to 2021 overwrite 評価コメント and 改善計画
					// of that year in category 0; absent columns leave them unchanged.
					for(int year=2011;year<=2021;++year) {
						uo = urow.getValue(sheet, "コメント("+year+")");
						if(uo!=null)dict.putNodeObject(new UPath("評価コメント",""+year), new UString(uo.getText()));
						uo = urow.getValue(sheet, "計画("+year+")");
						if(uo!=null)dict.putNodeObject(new UPath("改善計画",""+year), new UString(uo.getText()));
					}
				}
			}
		} catch(IOException ex) {
			System.err.println(ex);
		}
	}

	/**
	 * Writes a spreadsheet of plans and comments for the layer-2 organizations, two columns per
	 * year index running from the last index down to the first, plan before comment.
	 */
	public static void exportComment(EDB edb, File file) {
		try {
			System.err.println(file);
			String code_charset = "ISO-8859-1";
			PrintWriter pw = IOUtility.openPrintWriter(file,code_charset);
			EdbPrint ep = EdbPrint.getInstance(edb,"SPREADSHEET",EdbDoc.getInstance(edb, XLS.class, pw));
			ep.printStart();
			ep.tableStart(0, 0);
			ep.print(EdbDoc.createTableTitle("コメント＆計画"));
			EdbDoc.Container row;
			row = EdbDoc.createTableRow();
			row.add(EdbDoc.createCell("組織"));
			for(int y=PrintYEARs-1;y>=0;--y) {
				row.add(EdbDoc.createCell("計画("+EdbOE.YEAR[y]+")"));
				row.add(EdbDoc.createCell("コメント("+EdbOE.YEAR[y]+")"));
			}
			ep.print(row);
			for(OrganizationEvaluation oe:l_all_organization_evaluation) {
				if(oe.listing.layer!=2)continue;
				row = EdbDoc.createTableRow();
				row.add(EdbDoc.createCell(oe.listing.nameid));
				UDict dict = oe.getCategoryDict(0);
				for(int y=PrintYEARs-1;y>=0;--y) {
					row.add(EdbDoc.createCell(dict.getText(new UPath("改善計画",""+EdbOE.YEAR[y]),"")));
					row.add(EdbDoc.createCell(dict.getText(new UPath("評価コメント",""+EdbOE.YEAR[y]),"")));
				}
				ep.print(row);
			}
			ep.tableEnd();
			ep.printEnd();
			pw.close();
		} catch (IOException ex) {
			System.err.println(ex);
		}

	}
}
