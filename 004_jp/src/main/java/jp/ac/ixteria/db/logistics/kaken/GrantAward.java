/*
 * Turns grant-award XML into GrantAward objects and keeps two database tables of that XML up to
 * date. The constructor walks one grantAward element and hands each attribute or child to a
 * retriever picked by its name. Retriever objects nest the way the elements do, and each one fills
 * its own fields. A shared Ctxt carries the current language, so multilingual text lands in its
 * Japanese or English slot. parse reads every grantAward from a UTLF payload. The extrdb methods
 * store the raw payload per erad code, plus one row per award wrapped as a single-item document;
 * tables must be created before update, delete, flush or sweep run.
 */
package jp.ac.ixteria.db.logistics.kaken;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.Serializable;
import java.io.StringReader;
import java.io.StringWriter;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.TreeMap;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import jp.ac.ixteria.db.common.IOUtility;
import jp.ac.ixteria.db.common.MLText;
import jp.ac.ixteria.db.common.PgRDB;
import jp.ac.ixteria.db.common.TextUtility;
import jp.ac.ixteria.db.common.XMLUtility;
import jp.ac.ixteria.db.logistics.ERAD;
import jp.ac.ixteria.db.logistics.ExtRDB;
import jp.ac.ixteria.db.logistics.ExtRDBCluster;
import jp.ac.ixteria.db.logistics.KAKEN;
import jp.ac.ixteria.db.logistics.Logistics;
import jp.ac.ixteria.db.utlf.UTLF;
import jp.ac.ixteria.db.utlf.UTLFException;
import jp.ac.ixteria.db.utlf.UTLFFactory;
import jp.ac.ixteria.db.utlf.UTLFId;
import jp.ac.ixteria.db.utlf.content.UData;
import jp.ac.ixteria.db.utlf.content.UDate;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/*
 * 科学研究費助成事業　研究課題情報一式/GrantAward 構造を表す
 */
@SuppressWarnings("serial")
public class GrantAward implements Comparable<GrantAward>,Serializable {

	 /**
	  * Language slot for multilingual text. The root context starts as EN, so text with no
	  * xml:lang anywhere above it is stored as English; UNKNOWN text is warned about and dropped
	  * by MLTextRetriever.
	  */
	 enum LANG {JA,EN,UNKNOWN};

	private static final String AN_LANG = "xml:lang";
	private static final String AN_YOMI = "yomi";

	//lang属性付きのコンテキスト
	private static class Ctxt extends XMLUtility.XMLRetrCtxt {
		/**
		 * Read by MLTextRetriever to pick the slot for a node's text; set from xml:lang attributes
		 * as the walk goes down.
		 */
		LANG lang;
		public Ctxt(XMLUtility.XMLNode node, LANG l, PrintWriter log) {
			super(node, log);
			lang = l;
		}
		/**
		 * The three overrides only narrow the return type so callers can set lang on the result
		 * without casting; the casts rely on the superclass returning a Ctxt instance.
		 */
		@Override
		public Ctxt duplicate() {
			return (Ctxt) super.duplicate();
		}
		@Override
		public Ctxt push(String name) {
			return (Ctxt) super.push(name);		
		}
		@Override
		public Ctxt push(XMLUtility.XMLNode node) {
			return (Ctxt) super.push(node);		
		}
		/**
		 * Warns only when an earlier value passes textIsValid and differs from the new one; for
		 * example "A" then "A" is silent, "A" then "B" warns, and a first value (null) never
		 * warns.
		 */
		void checkDuplicate(XMLUtility.XMLNode node,String oldtext,String newtext) {
			if(TextUtility.textIsValid(oldtext) && !(oldtext.equals(newtext))) {
				printWarning(node.name()+"["+lang+"] is duplicated (\""+oldtext+"\" -> \""+newtext+"\")");
			}
		}
	}
	
	//ルート要素GrantAward
		//属性id
	private GA_Text id = new GA_Text();
	/**
	 * Value of the root's id attribute; it also feeds createURL and the secondary ordering in
	 * compareTo.
	 */
	public String getId() {
		return id.getText();
	}
		//属性recordSet
	private GA_Text recordSet = new GA_Text();
	public String getRecordSet() {
		return recordSet.getText();
	}
		//属性projectType
	private GA_Text projectType = new GA_Text();
	public String getProjectType() {
		return projectType.getText();
	}
		//属性awardNumber
	private GA_Text awardNumber = new GA_Text();
	public String getAwardNumber() {
		return awardNumber.getText();
	}

	//URL化
	public URL createURL() {
		// The id goes in as a path segment; if the URL is malformed, the stack trace goes to
		// stderr and null is returned, so callers must handle null.
		try {
			return new URL("https://kaken.nii.ac.jp/grant/"+getId()+"/");
		} catch (MalformedURLException e) {
			e.printStackTrace(System.err);
			return null;
		}
	}

	//要素identifier
	private GA_Identifier identifier = new GA_Identifier();
	//要素created
	private GA_Date created = new GA_Date();
	//要素modified
	private GA_Date modified = new GA_Date();
	//要素summary
	private GA_Summary summary = new GA_Summary();
	/**
	 * Title comes from the summary element's title child, with both language slots combined into
	 * one MLText.
	 */
	public MLText getTitle() {
		return summary.title.getMLText();
	}
	public GA_Category getCategory() {
		return summary.category;
	}
	public List<GA_ReviewSection> getReviewSections() {
		// Copying into a TreeMap returns entries in ascending sequence order; for example,
		// sequences 3, 1, 2 come back as 1, 2, 3. Each call builds a new list.
		return new ArrayList<GA_ReviewSection>(new TreeMap<Integer,GA_ReviewSection>(summary.m_reviewSections).values());
	}
	public List<GA_Field> getFields() {
		// Field keys are strings such as "2:path", so the order is lexicographic: "10:x" sorts
		// before "2:y".
		return new ArrayList<GA_Field>(new TreeMap<String,GA_Field>(summary.m_fields).values());
	}
	public List<GA_Institution> getInstitutions() {
		return new ArrayList<GA_Institution>(new TreeMap<Integer,GA_Institution>(summary.m_institutions).values());
	}
	public GA_PeriodOfAward getPeriodOfAward() {
		return summary.periodOfAward;
	}
	public GA_ProjectStatus getProjectStatus() {
		return summary.projectStatus;
	}
	public GA_Member getPrincipalInvestigator() {
		return summary.getPrincipalInvestigator();
	}
	public GA_Member getMember(String eradCode) {
		return summary.getMember(eradCode);
	}
	public List<GA_Member> getMembers() {
		return new ArrayList<GA_Member>(new TreeMap<Integer,GA_Member>(summary.m_members).values());
	}
	/**
	 * Uses the root-level awardAmountList, not the summary's overall amount.
	 */
	public int getFirstAwardYear() {
		return awardAmountList.getFirstAwardYear();
	}
	public GA_AwardAmount getAwardAmount() {
		return summary.awardAmount;
	}
	public GA_AwardAmountList getAwardAmountList() {
		return awardAmountList;
	}
	/**
	 * Counts fiscal years inclusively from the summary's award period; for example, 2019 to 2021
	 * gives 3.
	 */
	public int getYears() {
		return summary.periodOfAward.getYears();
	}
	/**
	 * Falls back to the overall amount only for a one-year project whose start year is asked for.
	 * For example, with period 2020–2020 and no list entry, year 2020 returns summary.awardAmount
	 * and year 2021 returns null.
	 */
	public GA_AwardAmount getAwardAmount(int year) {
		GA_AwardAmount aa = awardAmountList.getAwardAmount(year);
		if(aa==null && getYears()==1 && summary.periodOfAward.getStartFiscalYear()==year) {
			return summary.awardAmount;
		}
		return aa;
	}

	@Override
	public int compareTo(GrantAward other) {
		// Orders by award start first, then by id text, with a null id sorting before a non-null
		// one.
		int v = summary.periodOfAward.compareTo(other.summary.periodOfAward);
		if(v!=0) return v;
		return id.compareTo(other.id);
	}
	
	//要素grantAwardInfo
	private GA_GrantAwardInfo grantAwardInfo = new GA_GrantAwardInfo();
	//要素parentAward
	private GA_ParentAward parentAward = new GA_ParentAward();

	//要素awardAmountList
	private GA_AwardAmountList awardAmountList = new GA_AwardAmountList();
	//要素urlList
		//要素url
	private XMLUtility.XMLListRetriever<XMLUtility.XMLTextRetriever<Ctxt>,Ctxt> l_urlList = new  XMLUtility.XMLListRetriever<XMLUtility.XMLTextRetriever<Ctxt>,Ctxt>(XMLUtility.XMLTextRetriever::new);

	//コンストラクタ
	public GrantAward(XMLUtility.XMLElement node,PrintWriter logger) {
		// A null logger is replaced by a stderr writer; the finally block flushes it so warnings
		// come out even if parsing throws.
		if(logger==null) logger = new PrintWriter(System.err);
		try {
			// Root context: English by default, shared by all attribute and child retrievers
			// below.
			Ctxt ctx = new Ctxt(node,LANG.EN,logger);
			// Only the four known attributes are stored; any other one is reported through
			// warningNoProcess.
			for(XMLUtility.XMLAttribute attr : node.attributes()) {
				switch(attr.name()) {
				case "id":
					id.retrieve(attr,ctx);
					break;
				case "recordSet":
					recordSet.retrieve(attr,ctx);
					break;
				case "projectType":
					projectType.retrieve(attr,ctx);
					break;
				case "awardNumber":
					awardNumber.retrieve(attr,ctx);
					break;
				default:
					ctx.warningNoProcess(attr);
				}
			}
			// Children are dispatched by name. The listed list elements are skipped without
			// warning; unknown names are warned about.
			for(XMLUtility.XMLElement n : node) {
				switch(n.name()) {
				case "identifier":
					identifier.retrieve(n,ctx);
					break;
				case "created":
					created.retrieve(n,ctx);
					break;
				case "modified":
					modified.retrieve(n,ctx);
					break;
				case "summary":
					summary.retrieve(n,ctx);
					break;
				case "grantAwardInfo":
					grantAwardInfo.retrieve(n,ctx);
					break;
				case "urlList":
					// A fresh dispatcher is built per urlList element, and it routes every url
					// child into the shared l_urlList.
					new XMLUtility.XMLUniversalRetriever<Ctxt>().addNodeRetriever("url", l_urlList).retrieve(n,ctx);
					break;
				case "awardAmountList":
					awardAmountList.retrieve(n,ctx);
					break;
				case "parentAward":
					parentAward.retrieve(n,ctx);
					break;
				case "grantList":
				case "reportList":
				case "productList":
				case "productListEnriched":
				case "memberList":
				case "keywordList":
				case "awardNumberList":
				case "paragraphList":
				case "fileList":
				case "classificationList":
					break;
				default:
					ctx.warningNoProcess(n);
				}
			}
		}finally {
			logger.flush();
		}
	}

	/**
	 * Exact, case-sensitive match: "en" and "ja" only. "EN", "en-US" and null all give UNKNOWN.
	 */
	private static LANG parse_language(String lang) {
		if("en".equals(lang)) return LANG.EN;
		if("ja".equals(lang)) return LANG.JA;
		return LANG.UNKNOWN;
	}

	//GrantAwardのサマリ要素
	public static class GA_Summary implements GA_Retriever,Serializable {
		/**
		 * Summary fields; repeatable children go into map retrievers keyed by their sequence
		 * number (field uses a string key). A field added here must also be added to clearCreator
		 * and to the switch in retrieve.
		 */
		GA_UniversalRetriever title = createNodeMLTextRetriever();
		GA_UniversalRetriever titleAbbreviated = createNodeMLTextRetriever();
		GA_Category category = new GA_Category();
		GA_Category categoryFc = new GA_Category();
		XMLUtility.XMLMapRetriever<Integer,GA_ReviewSection,Ctxt> m_reviewSections = new  XMLUtility.XMLMapRetriever<Integer,GA_ReviewSection,Ctxt>(GA_ReviewSection::new);
		XMLUtility.XMLMapRetriever<String,GA_Field,Ctxt> m_fields = new XMLUtility.XMLMapRetriever<String,GA_Field,Ctxt>(GA_Field::new);
		XMLUtility.XMLMapRetriever<Integer,GA_Institution,Ctxt> m_institutions = new  XMLUtility.XMLMapRetriever<Integer,GA_Institution,Ctxt>(GA_Institution::new);
		XMLUtility.XMLMapRetriever<Integer,GA_Member,Ctxt> m_members = new  XMLUtility.XMLMapRetriever<Integer,GA_Member,Ctxt>(GA_Member::new);
		GA_NiiCoded_Text agency = new GA_NiiCoded_Text();
		XMLUtility.XMLMapRetriever<Integer,GA_NiiCoded_Text,Ctxt> m_allocation = new  XMLUtility.XMLMapRetriever<Integer,GA_NiiCoded_Text,Ctxt>(GA_NiiCoded_Text::new);
		XMLUtility.XMLMapRetriever<Integer,GA_Classification,Ctxt> m_classifications = new XMLUtility.XMLMapRetriever<Integer,GA_Classification,Ctxt>(GA_Classification::new);
		GA_NiiCoded_Text section = new GA_NiiCoded_Text();
		GA_AwardAmount awardAmount = new GA_AwardAmount();
		GA_PeriodOfAward periodOfAward = new GA_PeriodOfAward();
		GA_ProjectStatus projectStatus = new GA_ProjectStatus();
		GA_KeywordList keywordList = new GA_KeywordList();
		XMLUtility.XMLMapRetriever<Integer,GA_ParagraphList,Ctxt> m_paragraphList = new XMLUtility.XMLMapRetriever<Integer,GA_ParagraphList,Ctxt>(GA_ParagraphList::new);
		XMLUtility.XMLMapRetriever<Integer,GA_AwardNumber,Ctxt> m_awardNumber = new  XMLUtility.XMLMapRetriever<Integer,GA_AwardNumber,Ctxt>(GA_AwardNumber::new);

		/**
		 * Forwards clearCreator to every child retriever.
		 */
		@Override
		public void clearCreator(Ctxt ctx) {
			title.clearCreator(ctx);
			titleAbbreviated.clearCreator(ctx);
			category.clearCreator(ctx);
			categoryFc.clearCreator(ctx);
			m_reviewSections.clearCreator(ctx);
			m_fields.clearCreator(ctx);
			m_institutions.clearCreator(ctx);
			m_members.clearCreator(ctx);
			agency.clearCreator(ctx);
			m_allocation.clearCreator(ctx);
			m_classifications.clearCreator(ctx);
			section.clearCreator(ctx);
			awardAmount.clearCreator(ctx);
			periodOfAward.clearCreator(ctx);
			projectStatus.clearCreator(ctx);
			keywordList.clearCreator(ctx);
			m_paragraphList.clearCreator(ctx);
			m_awardNumber.clearCreator(ctx);
		}
		
		@Override
		public boolean retrieve(XMLUtility.XMLNode node,Ctxt ctx) {
			// The pushed context gets the summary's xml:lang, so children parsed after it inherit
			// that language unless they set their own.
			ctx = ctx.push(node);
			for(XMLUtility.XMLAttribute attr : node.attributes()) {
				String value = attr.value();
				switch(attr.name()) {
				case AN_LANG:
					ctx.lang = parse_language(value);
					break;
				default:
					ctx.warningNoProcess(attr);
				}
			}
			// Unlike GA_UniversalRetriever subclasses, children here are routed by an explicit
			// switch, not by registered retrievers; note that overallAwardAmount fills
			// awardAmount.
			for(XMLUtility.XMLElement n : node) {
				switch(n.name()) {
				case "title":
					title.retrieve(n, ctx);
					break;
				case "titleAbbreviated":
					titleAbbreviated.retrieve(n,ctx);
					break;
				case "awardNumber":
					m_awardNumber.retrieve(n,ctx);
					break;
				case "category":
					category.retrieve(n, ctx);
					break;
				case "categoryFc":
					categoryFc.retrieve(n,ctx);
					break;
				case "review_section":
					m_reviewSections.retrieve(n,ctx);
					break;
				case "field":
					m_fields.retrieve(n,ctx);
					break;
				case "section":
					section.retrieve(n,ctx);
					break;
				case "classification":
					m_classifications.retrieve(n,ctx);
					break;
				case "institution":
					m_institutions.retrieve(n, ctx);
					break;
				case "agency":
					agency.retrieve(n,ctx);
					break;
				case "allocation":
					m_allocation.retrieve(n,ctx);
					break;
				case "member":
					m_members.retrieve(n,ctx);
					break;
				case "keywordList":
					keywordList.retrieve(n,ctx);
					break;
				case "paragraphList":
					m_paragraphList.retrieve(n,ctx);
					break;
				case "periodOfAward":
					periodOfAward.retrieve(n, ctx);
					break;
				case "overallAwardAmount":
					awardAmount.retrieve(n,ctx);
					break;
				case "projectStatus":
					projectStatus.retrieve(n, ctx);
					break;
				default:
					ctx.warningNoProcess(n);
				}
			}
			return true;
		}
		
		/**
		 * The summary has no own text: the hooks do nothing, text getters return the default
		 * passed in or null/false, and getMLText returns an empty MLText.
		 */
		@Override
		public void preProcess(Ctxt ctx) {}
		@Override
		public void postProcess(Ctxt ctx) {}

		@Override
		public String getText() {
			return null;
		}

		@Override
		public boolean hasValidText() {
			return false;
		}

		@Override
		public String getAsText(String dv) {
			return dv;
		}

		@Override
		public double getAsReal(double dv) {
			return dv;
		}

		@Override
		public long getAsLong(long dv) {
			return dv;
		}
		
		@Override
		public int getAsInteger(int dv) {
			return dv;
		}
		
		@Override
		public MLText getMLText() {
			return new MLText();
		}
		
		/**
		 * Linear search in sequence order; the first member whose eradCode text equals the
		 * argument wins, and null means no match. The argument must be non-null because equals is
		 * called on it.
		 */
		public GA_Member getMember(String eradCode) {
			for(GA_Member m : new TreeMap<Integer,GA_Member>(m_members).values()) {
				if(eradCode.equals(m.eradCode.getText())) {
					return m;
				}
			}
			return null;
		}

		/**
		 * Precedence: a principal_investigator always replaces earlier choices (the last one
		 * wins); area_organizer is taken only when nothing is chosen yet;
		 * principal_investigator_support is used only if neither was found. For example, seq 1
		 * area_organizer and seq 2 principal_investigator gives seq 2. Unlisted roles are printed
		 * to stderr and ignored.
		 */
		public GA_Member getPrincipalInvestigator() {
			GA_Member pm = null;
			GA_Member pm2 = null;
			for(GA_Member m : new TreeMap<Integer,GA_Member>(m_members).values()) {
				String role = m.role.getText();
				switch(role) {
				case "principal_investigator":
					pm = m;
					break;
				case "area_organizer":
					if(pm==null) pm = m; 
					break;
				case "principal_investigator_support":
					pm2 = m;
					break;
				case "co_investigator_buntan":
				case "co_investigator_buntan_support":
				case "co_investigator_renkei":
				case "research_collaborator":
				case "research_collaborator_support":
				case "research_fellow":
				case "foreign_research_fellow":
				case "host_researcher":
					break;
				default:
					System.err.println("Unknown role: "+role);
				}
			}
			if(pm==null) pm = pm2;
			return pm;
		}
	}

	//GrantAwardInfoは多言語
	public static class GA_GrantAwardInfo  extends GA_UniversalRetriever implements Serializable {
		/**
		 * Retrievers are registered by attribute or element name, so the inherited
		 * GA_UniversalRetriever.retrieve fills them without a switch.
		 */
		GA_Text parentId = new GA_Text();
		GA_ParentAward parentAward = new GA_ParentAward();
		GA_Identifier identifier = new GA_Identifier();
		GA_Date created = new GA_Date();
		GA_Date modified = new GA_Date();
		GA_Category category = new GA_Category();
		GA_NiiCoded_Text section = new GA_NiiCoded_Text();
		GA_NiiCoded_Text agency = new GA_NiiCoded_Text();
		GA_PeriodOfAward periodOfAward = new GA_PeriodOfAward();
		XMLUtility.XMLMapRetriever<Integer,GA_Institution,Ctxt> m_institutions = new XMLUtility.XMLMapRetriever<Integer,GA_Institution,Ctxt>(GA_Institution::new);
		GA_UniversalRetriever title = createNodeMLTextRetriever();
		XMLUtility.XMLMapRetriever<Integer,GA_ReviewSection,Ctxt> m_reviewSections = new XMLUtility.XMLMapRetriever<Integer,GA_ReviewSection,Ctxt>(GA_ReviewSection::new);
		XMLUtility.XMLMapRetriever<Integer,GA_NiiCoded_Text,Ctxt> m_allocation = new XMLUtility.XMLMapRetriever<Integer,GA_NiiCoded_Text,Ctxt>(GA_NiiCoded_Text::new);
		XMLUtility.XMLMapRetriever<String,GA_Field,Ctxt> m_fields = new XMLUtility.XMLMapRetriever<String,GA_Field,Ctxt>(GA_Field::new);
		GA_GrantAwardInfo() {
			addAttributeRetriever("parentId", parentId);
			// xml:lang is caught by retrieveAttribute before this registration is consulted, so it
			// never reaches this entry.
			addAttributeRetriever(AN_LANG, null);
			addNodeRetriever("parentAward", parentAward);
			addNodeRetriever("identifier", identifier);
			addNodeRetriever("created", created);
			addNodeRetriever("modified", modified);
			addNodeRetriever("category", category);
			addNodeRetriever("section", section);
			addNodeRetriever("review_section", m_reviewSections);
			addNodeRetriever("institution", m_institutions);
			addNodeRetriever("agency", agency);
			addNodeRetriever("allocation", m_allocation);
			addNodeRetriever("field", m_fields);
			addNodeRetriever("title", title);
			addNodeRetriever("periodOfAward", periodOfAward);
		}
	}

	/**
	 * Adds multilingual access to the retriever contract, so summary and element retrievers can be
	 * read the same way.
	 */
	interface GA_Retriever extends XMLUtility.XMLRetriever<Ctxt> {
		MLText getMLText();
	}
	
	/**
	 * Plain text holder: each retrieve overwrites the last value, warning when a differing
	 * non-empty value was already stored.
	 */
	public static class TextRetriever extends XMLUtility.XMLTextRetriever<Ctxt> implements GA_Retriever,Serializable {
		String text;
		@Override
		public boolean retrieve(XMLUtility.XMLNode node, Ctxt ctx) {
			String value = node.value();
			ctx.checkDuplicate(node, text, value);
			text = value;
			return true;
		}
		@Override
		public String getText() {
			return text;
		}
		@Override
		public MLText getMLText() {
			return new MLText(getText());
		}
	}

	//xml.lang属性によって語種を振り分けるMLテキスト型
	public static class MLTextRetriever extends TextRetriever implements GA_Retriever,Serializable {
		/**
		 * text (inherited) holds English, text_ja holds Japanese, and text_pr holds the yomi
		 * reading of the Japanese node; text_pr is not part of getMLText.
		 */
		String text_ja;
		String text_pr;
		@Override
		public boolean retrieve(XMLUtility.XMLNode node, Ctxt ctx) {
			String value = node.value();
			// The slot is chosen by the context language at the moment of reading. For example,
			// <title xml:lang="ja" yomi="R">X</title> stores X in text_ja and R in text_pr;
			// UNKNOWN text is only warned about and not kept.
			switch(ctx.lang) {
			case EN:
				ctx.checkDuplicate(node, text, value);
				text = value;
				break;
			case JA:
				ctx.checkDuplicate(node, text_ja, value);
				text_ja = value;
				for(XMLUtility.XMLAttribute attr : node.attributes()) {
					if(AN_YOMI.equals(attr.name())) {
						text_pr = attr.value();
					}
				}
				break;
			default:
				ctx.printWarning(node.name() + " : unknown language : " + node.value());
			}
			return true;
		}
		@Override
		public String getText() {
			// Returns whichever single string MLText.get selects from the two slots.
			return getMLText().get();
		}
		@Override
		public MLText getMLText() {
			// Argument order is Japanese first, then English.
			return new MLText(text_ja,text);
		}
	}
	
	//真偽値化
	public static class BooleanRetriever extends TextRetriever implements Serializable {
		/**
		 * Keeps the constructor default until a node gives exactly "true" or "false"; empty text
		 * leaves it unchanged, and other text such as "True" is warned about and also leaves it
		 * unchanged.
		 */
		boolean v_bool;
		BooleanRetriever(boolean v) {
			v_bool = v;
		}
		@Override
		public boolean retrieve(XMLUtility.XMLNode node, Ctxt ctx) {
			// super.retrieve stores the raw text first, so getText and duplicate checks still see
			// the original string.
			super.retrieve(node, ctx);
			String text = getText();
			if(!TextUtility.textIsValid(text)) return true;
			switch(text) {
			case "true":
				v_bool = true;
				break;
			case "false":
				v_bool = false;
				break;
			default:
				ctx.printWarning(node.name() + " : " + text + " is not bool.");
			}
			return true;
		}
		public boolean getBoolean() {
			return v_bool;
		}
	}
	
	//要素用の汎用リトリーバ
	public static class GA_UniversalRetriever extends XMLUtility.XMLUniversalRetriever<Ctxt> implements GA_Retriever,Serializable {
		//テキスト処理（指定しなければ通常。指定した場合MLテキスト）
		TextRetriever text0;
		/**
		 * Keeps a typed reference so getMLText and retrieve can reach the TextRetriever (possibly
		 * MLTextRetriever) API. It also registers the retriever with the superclass so inherited
		 * getText works; it returns this so it can be chained in factory calls.
		 */
		GA_UniversalRetriever setTextRetriever(TextRetriever retr) {
			text0 = retr;
			super.setTextRetriever(retr);
			return this;
		}
		//属性
		@Override
		protected boolean retrieveAttribute(XMLUtility.XMLAttribute attr,Ctxt ctx) {
			//xml.lang属性を処理
			if(AN_LANG.equals(attr.name())) {
				// xml:lang sets the language on the given context and counts as handled, so no
				// not-processed warning is issued. yomi is skipped here because MLTextRetriever
				// reads it straight from the node.
				ctx.lang = parse_language(attr.value());
				return true;
			}
			//yomi属性は読み飛ばす
			if(AN_YOMI.equals(attr.name()))
				return true;
			return super.retrieveAttribute(attr, ctx);
		}
		@Override
		public boolean retrieve(XMLUtility.XMLNode node,Ctxt ctx) {
			// Two contexts: ctx2 (pushed) serves attributes and children, and ctx serves the
			// node's own text. When xml:lang is present, ctx is duplicated before its language
			// changes, so the caller's object keeps its language. Attributes are handled before
			// text so the language is known when the text is read.
			Ctxt ctx2 = ctx.push(node);
			//attributeについて処理
			for(XMLUtility.XMLAttribute attr : node.attributes()) {
				if(AN_LANG.equals(attr.name())) {
					ctx = ctx.duplicate();
					ctx.lang = parse_language(attr.value());
				}
				if(!retrieveAttribute(attr,ctx2))
					ctx2.warningNoProcess(attr);
			}
			
			//childについて処理
			for(XMLUtility.XMLElement n : node) {
				if(!retrieveChild(n,ctx2))
					ctx2.warningNoProcess(n);
			}
			
			//テキストについて処理
			if(text0!=null) {
				// text0 is preferred, then the superclass's textRetriever; with neither, the
				// context's checkText handles the node's text.
				text0.retrieve(node,ctx);
			}else if(textRetriever!=null) {
				textRetriever.retrieve(node,ctx);
			}else {
				ctx.checkText(node);
			}

			return true;
		}
		@Override
		public MLText getMLText() {
			// Returns null when no text retriever was set, so callers such as getFullName must
			// test for null.
			if(text0!=null) {
				return text0.getMLText();
			}else if(textRetriever!=null) {
				return new MLText(getText());
			}
			return null;
		}
	}
	
	//文字列型要素
	public static class GA_Text extends GA_UniversalRetriever implements Comparable<GA_Text>,Serializable {
		GA_Text() {
			setTextRetriever(new TextRetriever());
		}
		@Override
		public int compareTo(GA_Text other) {
			// Null-aware ordering: the same reference (including both null) is 0, null sorts
			// first, and otherwise String order applies. For example, null vs "A" gives -1.
			String mt = this.getText();
			String ot = other.getText();
			if(mt==ot) return 0;
			if(ot==null) return 1;
			if(mt==null) return -1;
			return mt.compareTo(ot);
		}
	}
	
	//MLTextRetriever を持つ要素のリトリーバ
	public static GA_UniversalRetriever createNodeMLTextRetriever() {
		// Builds an element retriever whose text is split by language through MLTextRetriever.
		return new GA_UniversalRetriever().setTextRetriever(new MLTextRetriever());
	}

	// 要素要素(type属性、文字列)
	public static class GA_Identifier extends GA_UniversalRetriever implements Serializable {
		/**
		 * type is an attribute and normalizedValue a child element; the identifier's own text goes
		 * through the superclass's default handling.
		 */
		XMLUtility.XMLTextRetriever<Ctxt> type = new  XMLUtility.XMLTextRetriever<Ctxt>();
		GA_Text normalizedValue = new GA_Text();
		GA_Identifier() {
			addAttributeRetriever("type", type);
			addNodeRetriever("normalizedValue",normalizedValue);
		}
		
	}
	
	//要素awardNumber(sequence番号,key)
	public static class GA_AwardNumber extends GA_UniversalRetriever implements XMLUtility.XMLKeyValueRetriever<Integer,Ctxt>,Serializable {
		/**
		 * A missing sequence attribute defaults to 1, so several awardNumber elements without
		 * sequence all get key 1. getKey narrows the long to int.
		 */
		XMLUtility.XMLLongRetriever<Ctxt> sequence = new  XMLUtility.XMLLongRetriever<Ctxt>(1);
		XMLUtility.XMLTextRetriever<Ctxt> awardNumber = new  XMLUtility.XMLTextRetriever<Ctxt>();
		XMLUtility.XMLTextRetriever<Ctxt> participate = new  XMLUtility.XMLTextRetriever<Ctxt>();
		public GA_AwardNumber() {
			addAttributeRetriever("sequence", sequence);
			addAttributeRetriever("awardNumber", awardNumber);
			addAttributeRetriever("participate", participate);
		}
		@Override
		public Integer getKey(Ctxt ctx) {
			return new Integer((int) sequence.getLong());
		}
	}
	
	//助成状況
	public static class GA_AwardAmount  extends GA_UniversalRetriever implements XMLUtility.XMLKeyValueRetriever<Integer,Ctxt>,Serializable {
		/**
		 * Costs default to 0 when absent. Each cost element is wrapped in a plain universal
		 * retriever whose text is parsed as a long. fiscalYear and caption are attributes here,
		 * yet they are read by element-style retrievers.
		 */
		XMLUtility.XMLLongRetriever<Ctxt> sequence = new  XMLUtility.XMLLongRetriever<Ctxt>(1);
		BooleanRetriever planned = new BooleanRetriever(false);
		XMLUtility.XMLTextRetriever<Ctxt> parentId = new  XMLUtility.XMLTextRetriever<Ctxt>(); 
		GA_Year fiscalYear = new GA_Year();
		GA_UniversalRetriever caption = createNodeMLTextRetriever();
		XMLUtility.XMLLongRetriever<Ctxt> directCost = new XMLUtility.XMLLongRetriever<Ctxt>(0);
		XMLUtility.XMLLongRetriever<Ctxt> indirectCost = new XMLUtility.XMLLongRetriever<Ctxt>(0);
		XMLUtility.XMLLongRetriever<Ctxt> totalCost = new XMLUtility.XMLLongRetriever<Ctxt>(0);

		/**
		 * The key is the sequence number, so m_awardAmounts iterates in sequence order once copied
		 * into a TreeMap.
		 */
		public GA_AwardAmount() {
			addAttributeRetriever("sequence", sequence);
			addAttributeRetriever("planned", planned);
			addAttributeRetriever("parentId", parentId);
			addAttributeRetriever("fiscalYear", fiscalYear);
			addAttributeRetriever("caption", caption);
			addNodeRetriever("directCost", new XMLUtility.XMLUniversalRetriever<Ctxt>().setTextRetriever(directCost));
			addNodeRetriever("indirectCost", new XMLUtility.XMLUniversalRetriever<Ctxt>().setTextRetriever(indirectCost));
			addNodeRetriever("totalCost", new XMLUtility.XMLUniversalRetriever<Ctxt>().setTextRetriever(totalCost));
		}
		public long getDirectCost() {
			return directCost.getLong();
		}
		public long getIndirectCost() {
			return indirectCost.getLong();
		}
		public long getTotalCost() {
			return totalCost.getLong();
		}
		@Override
		public Integer getKey(Ctxt ctx) {
			return new Integer((int) sequence.getLong());
		}
	}
	
	//研究期間
	public static class GA_PeriodOfAward extends GA_UniversalRetriever implements Comparable<GA_PeriodOfAward>,Serializable {
		/**
		 * Search years default to 0; startDate/endDate and startFiscalYear/endFiscalYear are
		 * alternatives that the getters below fall back between.
		 */
		XMLUtility.XMLIntegerRetriever<Ctxt> searchStartFiscalYear = new XMLUtility.XMLIntegerRetriever<Ctxt>(0);
		XMLUtility.XMLIntegerRetriever<Ctxt> searchEndFiscalYear = new XMLUtility.XMLIntegerRetriever<Ctxt>(0);
		BooleanRetriever nondisclosure = new BooleanRetriever(false);
		BooleanRetriever estimated = new BooleanRetriever(false);
		GA_Year startFiscalYear = new GA_Year();
		GA_Year endFiscalYear = new GA_Year();
		GA_Date startDate = new GA_Date();
		GA_Date endDate = new GA_Date();
		GA_PeriodOfAward() {
			addAttributeRetriever("searchStartFiscalYear", searchStartFiscalYear);
			addAttributeRetriever("searchEndFiscalYear", searchEndFiscalYear);
			addAttributeRetriever("estimated", estimated);
			addAttributeRetriever("nondisclosure", nondisclosure);
			addNodeRetriever("startFiscalYear", startFiscalYear);
			addNodeRetriever("endFiscalYear", endFiscalYear);
			addNodeRetriever("startDate", startDate);
			addNodeRetriever("endDate", endDate);
		}
		@Override
		public int compareTo(GA_PeriodOfAward other) {
			// Each side is normalized to a yyyy-mm-dd-like string: startDate, else the fiscal year
			// plus "-04-01", else "0000-00-00". The strings are then compared lexicographically.
			// For example, a startFiscalYear of 2019 becomes "2019-04-01", which sorts before a
			// startDate of "2019-06-01".
			String start = startDate.getText();
			if(!TextUtility.textIsValid(start)) {
				start = startFiscalYear.getText();
				if(TextUtility.textIsValid(start)) {
					start += "-04-01";
				}else {
					start = "0000-00-00";
				}
			}
			String o_start = other.startDate.getText();
			if(!TextUtility.textIsValid(o_start)) {
				o_start = other.startFiscalYear.getText();
				if(TextUtility.textIsValid(o_start)) {
					o_start += "-04-01";
				}else {
					o_start = "0000-00-00";
				}
			}
			return start.compareTo(o_start);
		}
		//開始日付（期）を返す。不明の場合、年度のみ返す
		public String getStart() {
			// Prefers the exact date and otherwise returns the bare fiscal year text, so callers
			// may get either "2019-06-01" or "2019".
			String t = startDate.getText();
			if(TextUtility.textIsValid(t)) return t;
			return startFiscalYear.getText();
		}
		//終了日付（期）を返す。不明の場合、年度のみ返す
		public String getEnd() {
			String t = endDate.getText();
			if(TextUtility.textIsValid(t)) return t;
			return endFiscalYear.getText();
		}
		//開始年度を返す
		public int getStartFiscalYear() {
			// 0 means the year is absent, in which case the year is derived from startDate; it
			// stays 0 if both are missing.
			int y = startFiscalYear.getYear();
			if(y==0) y = startDate.getFiscalYear();
			return y;
		}
		//終了年度を返す
		public int getEndFiscalYear() {
			int y = endFiscalYear.getYear();
			if(y==0) y = endDate.getFiscalYear();
			return y;
		}
		//年度数を返す
		public int getYears() {
			// Inclusive count; for example, 2019..2021 gives 3. With both years unknown it gives
			// 0-0+1 = 1.
			return getEndFiscalYear()-getStartFiscalYear()+1;
		}
		
	}
	
	//プロジェクトステータス
	public static class GA_ProjectStatus  extends GA_UniversalRetriever implements Serializable {
		/**
		 * statusCode, fiscalYear and date are all read from attributes of projectStatus; only
		 * getStatusCode is exposed.
		 */
		XMLUtility.XMLIntegerRetriever<Ctxt> fiscalYear = new XMLUtility.XMLIntegerRetriever<Ctxt>(0);
		XMLUtility.XMLTextRetriever<Ctxt> statusCode = new XMLUtility.XMLTextRetriever<Ctxt>();
		GA_Date date = new GA_Date();
		GA_ProjectStatus() {
			addAttributeRetriever("fiscalYear", fiscalYear);
			addAttributeRetriever("statusCode", statusCode);
			addAttributeRetriever("date", date);
		}
		public String getStatusCode() {
			return statusCode.getText();
		}
		
	}
	
	//年度
	public static class GA_Year  extends GA_UniversalRetriever implements Serializable {
		BooleanRetriever nondisclosure = new BooleanRetriever(false);
		BooleanRetriever estimated = new BooleanRetriever(false);
		/**
		 * The element text is parsed as an integer, with 0 as the default, so 0 stands for "no
		 * year" throughout.
		 */
		XMLUtility.XMLIntegerRetriever<Ctxt> year;
		GA_Year() {
			addAttributeRetriever("estimated", estimated);
			addAttributeRetriever("nondisclosure", nondisclosure);
			setTextRetriever(year = new  XMLUtility.XMLIntegerRetriever<Ctxt>(0));
		}
		public int getYear() {
			if(year!=null) return year.getInteger();
			return 0;
		}
	}

	//年月日
	public static class GA_Date  extends GA_UniversalRetriever implements Serializable {
		BooleanRetriever nondisclosure = new BooleanRetriever(false);
		BooleanRetriever estimated = new BooleanRetriever(false);
		GA_Date() {
			addAttributeRetriever("estimated", estimated);
			addAttributeRetriever("nondisclosure", nondisclosure);
			setTextRetriever(new TextRetriever());
		}
		/**
		 * Fiscal years start in April: January–March belong to the previous year. For example,
		 * "2020-03-31" gives 2019 and "2020-04-01" gives 2020. Empty text gives 0. The date string
		 * format is whatever UDate accepts.
		 */
		public int getFiscalYear() {
			String t = textRetriever.getText();
			if(!TextUtility.textIsValid(t)) return 0;
			UDate date = new UDate(t);
			int year = date.year();
			if(date.month()<=3) --year;
			return year;
		}
	}

	//カテゴリ
	public static class GA_Category  extends GA_UniversalRetriever implements Serializable {
		/**
		 * path and niiCode are attributes; the element text is multilingual and goes into the
		 * language slot chosen by xml:lang.
		 */
		XMLUtility.XMLTextRetriever<Ctxt> path = new  XMLUtility.XMLTextRetriever<Ctxt>();
		XMLUtility.XMLTextRetriever<Ctxt> niiCode = new  XMLUtility.XMLTextRetriever<Ctxt>();
		GA_Category() {
			addAttributeRetriever("path", path);
			addAttributeRetriever("niiCode", niiCode);
			setTextRetriever(new MLTextRetriever());
		}
	}

	//要素:区分など(テキスト+sequence番号,key)
	public static class GA_ReviewSection extends GA_UniversalRetriever implements XMLUtility.XMLKeyValueRetriever<Integer,Ctxt>,Serializable {
		/**
		 * Map key is the sequence number (default 1); niiCode and tableType are attributes, and
		 * the label text is multilingual.
		 */
		XMLUtility.XMLLongRetriever<Ctxt> sequence = new  XMLUtility.XMLLongRetriever<Ctxt>(1);
		XMLUtility.XMLTextRetriever<Ctxt> niiCode = new  XMLUtility.XMLTextRetriever<Ctxt>();
		XMLUtility.XMLTextRetriever<Ctxt> tableType = new  XMLUtility.XMLTextRetriever<Ctxt>();

		public GA_ReviewSection() {
			addAttributeRetriever("sequence", sequence);
			addAttributeRetriever("niiCode", niiCode);
			addAttributeRetriever("tableType", tableType);
			setTextRetriever(new MLTextRetriever());
		}

		@Override
		public Integer getKey(Ctxt ctx) {
			return new Integer((int) sequence.getLong());
		}
	}
	
	//要素:分野など(テキスト+sequence番号,key)
	public static class GA_Field extends GA_UniversalRetriever implements XMLUtility.XMLKeyValueRetriever<String,Ctxt>,Serializable {
		/**
		 * Unlike the other keyed elements, the key is a string that joins sequence and path.
		 */
		XMLUtility.XMLLongRetriever<Ctxt> sequence = new  XMLUtility.XMLLongRetriever<Ctxt>(1);
		XMLUtility.XMLTextRetriever<Ctxt> path = new  XMLUtility.XMLTextRetriever<Ctxt>();
		XMLUtility.XMLTextRetriever<Ctxt> niiCode = new  XMLUtility.XMLTextRetriever<Ctxt>();
		XMLUtility.XMLTextRetriever<Ctxt> fieldTable = new  XMLUtility.XMLTextRetriever<Ctxt>();

		public GA_Field() {
			addAttributeRetriever("sequence", sequence);
			addAttributeRetriever("path", path);
			addAttributeRetriever("niiCode", niiCode);
			addAttributeRetriever("fieldTable", fieldTable);
			setTextRetriever(new MLTextRetriever());
		}

		@Override
		public String getKey(Ctxt ctx) {
			// For example, sequence 2 and path "A/B" give key "2:A/B". The niiCode fallback is
			// used only when that joined string fails textIsValid.
			String key = sequence.getText()+":"+path.getText();
			if(TextUtility.textIsValid(key)) return key;
			return niiCode.getText();
		}
	}

	//要素:所属機関など(機関名+sequence番号+participate,key)
	public static class GA_Institution extends GA_UniversalRetriever implements XMLUtility.XMLKeyValueRetriever<Integer,Ctxt>,Serializable {
		/**
		 * Keyed by sequence; the institution's name is the multilingual element text.
		 */
		XMLUtility.XMLLongRetriever<Ctxt> sequence = new  XMLUtility.XMLLongRetriever<Ctxt>(1);
		XMLUtility.XMLTextRetriever<Ctxt> niiCode = new  XMLUtility.XMLTextRetriever<Ctxt>();
		XMLUtility.XMLTextRetriever<Ctxt> participate = new  XMLUtility.XMLTextRetriever<Ctxt>();

		public GA_Institution() {
			addAttributeRetriever("sequence", sequence);
			addAttributeRetriever("niiCode", niiCode);
			addAttributeRetriever("participate", participate);
			setTextRetriever(new MLTextRetriever());
		}

		@Override
		public Integer getKey(Ctxt ctx) {
			return new Integer((int) sequence.getLong());
		}
	}
	

	//要素:その他の機関など(テキスト+sequence番号+participate＋niiCode,key)
	public static class GA_NiiCoded_Text extends GA_UniversalRetriever implements XMLUtility.XMLKeyValueRetriever<Integer,Ctxt>,Serializable {
		/**
		 * Shared shape for agency, section and allocation: a sequence key, niiCode and participate
		 * attributes, and a multilingual text.
		 */
		XMLUtility.XMLLongRetriever<Ctxt> sequence = new  XMLUtility.XMLLongRetriever<Ctxt>(1);
		XMLUtility.XMLTextRetriever<Ctxt> niiCode = new  XMLUtility.XMLTextRetriever<Ctxt>();
		XMLUtility.XMLTextRetriever<Ctxt> participate = new  XMLUtility.XMLTextRetriever<Ctxt>();
		
		public GA_NiiCoded_Text() {
			addAttributeRetriever("sequence", sequence);
			addAttributeRetriever("niiCode", niiCode);
			addAttributeRetriever("participate", participate);
			setTextRetriever(new MLTextRetriever());
		}

		@Override
		public Integer getKey(Ctxt ctx) {
			return new Integer((int) sequence.getLong());
		}
	}
	
	//要素:所属
	public static class GA_Affiliation extends GA_UniversalRetriever implements XMLUtility.XMLKeyValueRetriever<Integer,Ctxt>,Serializable {
		/**
		 * Sequence-keyed wrapper holding an institution, department and jobTitle, each parsed as a
		 * nested element.
		 */
		XMLUtility.XMLLongRetriever<Ctxt> sequence = new  XMLUtility.XMLLongRetriever<Ctxt>(1);
		GA_Institution institution = new GA_Institution();
		GA_UniversalRetriever department = createNodeMLTextRetriever();
		GA_UniversalRetriever jobtitle = createNodeMLTextRetriever();
		
		public GA_Affiliation() {
			addAttributeRetriever("sequence", sequence);
			addNodeRetriever("institution", institution);
			addNodeRetriever("department", department);
			addNodeRetriever("jobTitle", jobtitle);
		}

		@Override
		public Integer getKey(Ctxt ctx) {
			return new Integer((int) sequence.getLong());
		}
	}
	
	//要素:メンバー
	public static class GA_Member extends GA_UniversalRetriever implements XMLUtility.XMLKeyValueRetriever<Integer,Ctxt>,Serializable {
		/**
		 * A member's institution can come either from direct children (institution, department,
		 * jobTitle) or through an affiliation element; both are kept separately, and
		 * getInstitution reads only the direct one.
		 */
		XMLUtility.XMLLongRetriever<Ctxt> sequence = new  XMLUtility.XMLLongRetriever<Ctxt>(1);
		XMLUtility.XMLTextRetriever<Ctxt> eradCode = new  XMLUtility.XMLTextRetriever<Ctxt>();
		XMLUtility.XMLTextRetriever<Ctxt> role = new  XMLUtility.XMLTextRetriever<Ctxt>();
		XMLUtility.XMLTextRetriever<Ctxt> participate = new  XMLUtility.XMLTextRetriever<Ctxt>();
		GA_Affiliation affiliation = new GA_Affiliation();

		GA_Institution institution = new GA_Institution();
		GA_UniversalRetriever department = createNodeMLTextRetriever();
		GA_UniversalRetriever jobtitle = createNodeMLTextRetriever();
		XMLUtility.XMLTextRetriever<Ctxt> statusCode = new  XMLUtility.XMLTextRetriever<Ctxt>();

		XMLUtility.XMLMapRetriever<Integer,PersonalName,Ctxt> m_personalNames = new  XMLUtility.XMLMapRetriever<Integer,PersonalName,Ctxt>(PersonalName::new);
		
		public GA_Member() {
			addAttributeRetriever("sequence", sequence);
			addAttributeRetriever("eradCode", eradCode);
			addAttributeRetriever("participate", participate);
			addAttributeRetriever("role", role);
			addNodeRetriever("institution", institution);
			addNodeRetriever("department", department);
			addNodeRetriever("jobTitle", jobtitle);
			// memberStatus is parsed by an ad-hoc retriever that writes its statusCode attribute
			// into this member's statusCode, which isDeclined reads.
			addNodeRetriever("memberStatus", new GA_UniversalRetriever().addAttributeRetriever("statusCode",statusCode) );

			addNodeRetriever("affiliation", affiliation);
			addNodeRetriever("enriched", null);
		}

		@Override
		public boolean retrieve(XMLUtility.XMLNode node,Ctxt ctx) {
			// Same flow as the base retrieve, except that personalName children are collected into
			// m_personalNames using the outer context rather than the pushed one.
			Ctxt ctx2 = ctx.push(node);
			//attributeについて処理
			for(XMLUtility.XMLAttribute attr : node.attributes()) {
				if(!retrieveAttribute(attr,ctx2))
					ctx2.warningNoProcess(attr);
			}
			
			//childについて処理
			for(XMLUtility.XMLElement n : node) {
				switch(n.name()) {
				case "personalName":
					m_personalNames.retrieve(n,ctx);
					break;
				default:
					if(!retrieveChild(n,ctx2))
						ctx2.warningNoProcess(n);
				}
			}
			
			//テキストについて処理
			if(textRetriever!=null) {
				textRetriever.retrieve(node,ctx);
			}else {
				ctx.checkText(node);
			}

			return true;
		}

		@Override
		public Integer getKey(Ctxt ctx) {
			return new Integer((int) sequence.getLong());
		}
		
		//人名要素
		public static class PersonalName extends GA_UniversalRetriever implements XMLUtility.XMLKeyValueRetriever<Integer,Ctxt>,Serializable  {
			/**
			 * Sequence-keyed name; fullName, familyName and givenName are each multilingual child
			 * elements.
			 */
			XMLUtility.XMLLongRetriever<Ctxt> sequence=  new  XMLUtility.XMLLongRetriever<Ctxt>(1);
			GA_UniversalRetriever fullname = createNodeMLTextRetriever();
			GA_UniversalRetriever surname = createNodeMLTextRetriever();
			GA_UniversalRetriever givenname = createNodeMLTextRetriever();
			public PersonalName() {
				addAttributeRetriever("sequence", sequence);
				addNodeRetriever("fullName", fullname);
				addNodeRetriever("familyName", surname);
				addNodeRetriever("givenName", givenname);
			}
			@Override
			public Integer getKey(Ctxt ctx) {
				return new Integer((int) sequence.getLong());
			}
		}
		
		//氏名取得
		public MLText getFullName() {
			// Only the lowest-sequence name is used. fullName wins when it yields valid text;
			// otherwise family and given names are joined with a space. An empty MLText is
			// returned when the member has no personalName.
			for(PersonalName pn : new TreeMap<Integer,PersonalName>(m_personalNames).values()) {
				MLText mlt = pn.fullname.getMLText();
				if(mlt==null || !TextUtility.textIsValid(mlt.get())) mlt = new MLText(pn.surname.getMLText(),new MLText(" "),pn.givenname.getMLText());
				return mlt;
			}
			return new MLText();
		}
		
		//所属機関取得
		public MLText getInstitution() {
			return institution.getMLText();
		}
		
		//役割取得
		public String getRole() {
			return role.getText();
		}

		//ID取得
		public String getId() {
			return eradCode.getText();
		}

		//辞退フラグ
		public boolean isDeclined() {
			// Absent status means not declined; "declined" is the only code that gives true, and
			// any other code is printed to stderr and treated as not declined.
			String t = statusCode.getText();
			if(!TextUtility.textIsValid(t)) return false;
			switch(t) {
			case "declined":
				return true;
			default:
				System.err.println("GA_Member.isDeclined(): unknown status code : "+t);
				return false;
			}
		}
	}
	
	//要素:シーケンス付きMLテキスト
	public static class GA_SeqMLText extends GA_UniversalRetriever implements XMLUtility.XMLKeyValueRetriever<Integer,Ctxt>,Serializable {
		/**
		 * Generic sequence-keyed multilingual text, used for keywords and paragraphs.
		 */
		XMLUtility.XMLLongRetriever<Ctxt> sequence=  new  XMLUtility.XMLLongRetriever<Ctxt>(1);

		public GA_SeqMLText() {
			addAttributeRetriever("sequence", sequence);
			setTextRetriever(new MLTextRetriever());
		}

		@Override
		public Integer getKey(Ctxt ctx) {
			return new Integer((int) sequence.getLong());
		}

	}
	
	//要素:分類
	public static class GA_Classification extends GA_UniversalRetriever implements XMLUtility.XMLKeyValueRetriever<Integer,Ctxt>,Serializable {
		/**
		 * All data sits in attributes; the map key is the sequence number (default 1).
		 */
		XMLUtility.XMLLongRetriever<Ctxt> sequence = new  XMLUtility.XMLLongRetriever<Ctxt>(1); 
		XMLUtility.XMLTextRetriever<Ctxt> parentId = new  XMLUtility.XMLTextRetriever<Ctxt>();
		XMLUtility.XMLTextRetriever<Ctxt> id = new  XMLUtility.XMLTextRetriever<Ctxt>();
		XMLUtility.XMLTextRetriever<Ctxt> type = new  XMLUtility.XMLTextRetriever<Ctxt>();
		XMLUtility.XMLTextRetriever<Ctxt> statusCode = new  XMLUtility.XMLTextRetriever<Ctxt>();
		XMLUtility.XMLTextRetriever<Ctxt> criteriaCode = new  XMLUtility.XMLTextRetriever<Ctxt>();

		public GA_Classification() {
			addAttributeRetriever("sequence", sequence);
			addAttributeRetriever("parentId", parentId);
			addAttributeRetriever("id", id);
			addAttributeRetriever("type", type);
			addAttributeRetriever("statusCode", statusCode);
			addAttributeRetriever("criteriaCode", criteriaCode);
		}

		@Override
		public Integer getKey(Ctxt ctx) {
			return new Integer((int) sequence.getLong());
		}
	}
	
	//要素:parentAward
	public static class GA_ParentAward extends GA_UniversalRetriever implements Serializable {
		/**
		 * The parent award's id attribute and its multilingual title.
		 */
		XMLUtility.XMLTextRetriever<Ctxt> id = new XMLUtility.XMLTextRetriever<Ctxt>();
		GA_UniversalRetriever title = createNodeMLTextRetriever();
		GA_ParentAward() {
			addAttributeRetriever("id", id);
			addNodeRetriever("title", title);
		}
	}
	
	//要素:シーケンス付き要素（シーケンス番号をキーとして扱う要素）一般クラス
	static abstract class GA_SequencedList extends GA_UniversalRetriever implements XMLUtility.XMLKeyValueRetriever<Integer,Ctxt>,Serializable {
		/**
		 * Base for list elements that carry a sequence attribute; it registers that attribute and
		 * keys by it, narrowed to int.
		 */
		XMLUtility.XMLLongRetriever<Ctxt> sequence=  new  XMLUtility.XMLLongRetriever<Ctxt>(1);
		public GA_SequencedList() {
			addAttributeRetriever("sequence", sequence);
		}
		@Override
		public Integer getKey(Ctxt ctx) {
			return new Integer((int) sequence.getLong());
		}
	}

	//要素:パラグラフリスト
	public static class GA_ParagraphList extends GA_SequencedList implements GA_Retriever,Serializable {
		/**
		 * parentId and type are attributes, and each paragraph child is stored by its own sequence
		 * number.
		 */
		XMLUtility.XMLTextRetriever<Ctxt> parentId = new XMLUtility.XMLTextRetriever<Ctxt>();
		XMLUtility.XMLTextRetriever<Ctxt> type = new XMLUtility.XMLTextRetriever<Ctxt>();
		XMLUtility.XMLMapRetriever<Integer,GA_SeqMLText,Ctxt> m_paragraphs = new XMLUtility.XMLMapRetriever<Integer,GA_SeqMLText,Ctxt>(GA_SeqMLText::new);
		public GA_ParagraphList() {
			addAttributeRetriever("parentId", parentId);
			addAttributeRetriever("type", type);
			addNodeRetriever("paragraph", m_paragraphs);
		}
	}
	
	//要素keywordList
	public static class GA_KeywordList extends GA_SequencedList implements GA_Retriever,Serializable {
		/**
		 * Keyword children are stored by their own sequence numbers; the list's own sequence comes
		 * from the base class.
		 */
		XMLUtility.XMLMapRetriever<Integer,GA_SeqMLText,Ctxt> m_keywords = new XMLUtility.XMLMapRetriever<Integer,GA_SeqMLText,Ctxt>(GA_SeqMLText::new);
		public GA_KeywordList() {
			addNodeRetriever("keyword", m_keywords);
		}
	}
	
	//要素awardAmountList
	public static class GA_AwardAmountList extends GA_SequencedList implements GA_Retriever,Serializable {
		/**
		 * Per-year amounts keyed by sequence; caption is a multilingual child element.
		 */
		XMLUtility.XMLTextRetriever<Ctxt> parentId = new  XMLUtility.XMLTextRetriever<Ctxt>(); 
		GA_UniversalRetriever caption = createNodeMLTextRetriever();
		XMLUtility.XMLMapRetriever<Integer,GA_AwardAmount,Ctxt> m_awardAmounts = new  XMLUtility.XMLMapRetriever<Integer,GA_AwardAmount,Ctxt>(GA_AwardAmount::new);
		
		public GA_AwardAmountList() {
			addAttributeRetriever("parentId", parentId);
			addNodeRetriever("awardAmount", m_awardAmounts);
			addNodeRetriever("caption", caption);
		}
		public int size() {
			return m_awardAmounts.size();
		}
		/**
		 * Searches in sequence order and returns the first amount whose fiscal year equals year,
		 * or null if none matches.
		 */
		public GA_AwardAmount getAwardAmount(int year) {
			for(GA_AwardAmount aa : new TreeMap<Integer,GA_AwardAmount>(m_awardAmounts).values()) {
				if(aa.fiscalYear.getYear()==year)
					return aa;
			}
			return null;
		}
		public int getFirstAwardYear() {
			// Tracks the smallest year seen, with 0 as "none yet"; for example, years 2021, 2019,
			// 2020 give 2019, and an empty list gives 0.
			int fy = 0;
			for(GA_AwardAmount aa : new TreeMap<Integer,GA_AwardAmount>(m_awardAmounts).values()) {
				int y = aa.fiscalYear.getYear();
				if(fy==0 || y<fy) fy = y;
			}
			return fy;
		}
	}
	
	//エントリポイント
	public static List<GrantAward> parse(UTLF utlf,PrintWriter logger) throws UTLFException {
		// Requires a UTLF carrying a UData object. The payload is decoded as UTF-8, and only
		// content beginning with the exact "<?xml " prefix is parsed.
		if(utlf==null) throw new UTLFException("Illegal UTLF");
		ArrayList<GrantAward> list = new ArrayList<GrantAward>();
		UData data = UTLFFactory.getSingleObject(UData.class, utlf, null);
		if(data==null) throw new UTLFException("Data is not found.");
		String content = new String(data.getData(),IOUtility.CS_UTF8);
		// Empty content falls through and returns an empty list, not an error.
		if(!TextUtility.textIsValid(content)){
		}else if(content.startsWith("<?xml ")) {
			StringReader sr = new StringReader(content);
			XMLUtility.XMLElement root = XMLUtility.xmlParse((XMLUtility.xmlCreateBuilder(true,true,false,Logistics.dtdCache)),sr);
			// A failed parse or a root other than grantAwards gives an empty list; non-grantAward
			// children such as paging fields are ignored.
			if(root==null) return list;
			if(!"grantAwards".equals(root.name())) return list;
			for(XMLUtility.XMLElement node : root) {
				if("grantAward".equals(node.name())) {
					list.add(new GrantAward(node,logger));
				}
			}
		}
		
		return list;
	}


	//extrdb
	
	//Identifierハンドラ
	static Logistics.DefaultIdHandler idHdr_GrantAwards_XML = KAKEN.idHandler_API_GrantAwards_XML;
	
	/**
	 * Shared key column: the erad part of the identifier, which ties rows in both tables to one
	 * fetched payload.
	 */
	public static ExtRDB.ExtRDBColumn c_erad = new ExtRDB.ExtRDBColumn("erad",ERAD.eradHandler);
	
	public static PgRDB.Column c_content = new PgRDB.Column("content");
	/**
	 * One row per erad holding the whole raw payload.
	 */
	public static ExtRDB.ExtRDBTable extrdb_t_xml = new ExtRDB.ExtRDBTable("kaken_xml",
			c_erad.notNull(),c_content);

	public static ExtRDB.ExtRDBColumn c_id = new ExtRDB.ExtRDBColumn("id",KAKEN.idHandler_API_GrantAwards_XML);
	public static PgRDB.Column c_begin = new PgRDB.Column("p_begin");
	public static PgRDB.Column c_end = new PgRDB.Column("p_end");
	public static PgRDB.Column c_grantaward = new PgRDB.Column("grantaward");
	/**
	 * One row per grant award: erad, award id, start, end, and the award wrapped as its own
	 * document.
	 */
	public static ExtRDB.ExtRDBTable extrdb_t_xml1 = new ExtRDB.ExtRDBTable("kaken_xml1",
			c_erad.notNull(),c_id,c_begin,c_end,c_grantaward);

	/**
	 * Indexes and replica identity are set up only when create reports that it made the table, so
	 * a repeat call without renew does not rebuild them.
	 */
	public static void extrdbCreateTable(ExtRDBCluster<ExtRDB> cluster, boolean renew) {
		if (extrdb_t_xml.create(cluster, renew)) {
			extrdb_t_xml.setReplicaIdentity(extrdb_t_xml.createIndex(c_erad, true));
		}
		if (extrdb_t_xml1.create(cluster, renew)) {
			extrdb_t_xml1.createIndex(c_erad,false);
			extrdb_t_xml1.createIndex(c_id,false);
			extrdb_t_xml1.setReplicaIdentity(extrdb_t_xml1.createIndex(true, c_erad, ExtRDB.c_age));
		}
	}

	public static void extrdbUpdate(UTLFId utlfid,long lastModified) {
		// An invalid identifier or an unresolvable handler makes this a no-op.
		Logistics.Id<Logistics.DefaultUTLFHandler>	id = idHdr_GrantAwards_XML.createId(utlfid);
		if(!Logistics.isValid(id))
			return;
		Logistics.UTLFHandler uh = idHdr_GrantAwards_XML.resolveAndCreateUTLFHandler(id,null);
		if (uh==null)
			return;
		// A lastModified of 0 means "unknown", so the timestamp is taken from the handler.
		if(lastModified==0)
			lastModified = uh.getUTLFTimestamp();
		// The second local-id part is the erad code used as the row key in both tables.
		String erad = id.getLocalId(1);
		UTLF u = uh.getUTLF();
		if(u==null) {
			return;
		}
		String content = uh.getUTLFDataAsString(IOUtility.CS_UTF8);
		{
			// Replaces the raw-content row for this erad; the content column is left out when the
			// payload is empty.
			ArrayList<PgRDB.Value> cvs = new ArrayList<>();
			cvs.add(c_erad.createValue(erad));
			if(TextUtility.textIsValid(content)) {
				cvs.add(c_content.createValue(content));
			}
			extrdb_t_xml.deleteAndInsert(lastModified, new PgRDB.Where(c_erad.eq(erad)), cvs);
		}
		ArrayList<ArrayList<PgRDB.Value>> cvss = new ArrayList<>();
		if(TextUtility.textIsValid(content) && content.startsWith("<?xml ")) {
			StringReader sr = new StringReader(content);
			XMLUtility.XMLElement root = XMLUtility.xmlParse((XMLUtility.xmlCreateBuilder(true,true,false,Logistics.dtdCache)),sr);
			if(root != null && "grantAwards".equals(root.name())) {
				ArrayList<XMLUtility.XMLElement> list = new ArrayList<>();
				// Paging fields are read alongside the awards, and startIndex defaults to 1 when
				// absent.
				int startIndex = 1;
				int totalResults = 0;
				for(XMLUtility.XMLElement node : root) {
					switch(node.name()) {
					case "startIndex":
						startIndex = TextUtility.textToInteger(node.value());
						break;
					case "totalResults":
						totalResults = TextUtility.textToInteger(node.value());
						break;
					case "grantAward":
						list.add(node);
						break;
					}
				}
				// A count mismatch is only reported to stderr; rows are still written for the
				// awards actually present.
				if(list.size()!=totalResults) System.err.println(totalResults + " != " + list.size());
				ArrayList<PgRDB.Value> cvs0 = new ArrayList<>();
				cvs0.add(c_erad.createValue(erad));
				for(XMLUtility.XMLElement elem : list) {
					// Each award row starts from its own copy of the erad value list so that rows
					// do not share columns.
					ArrayList<PgRDB.Value> cvs1 = new ArrayList<>(cvs0);
					// Passing null makes the constructor log warnings to stderr.
					GrantAward ga = new GrantAward(elem,null);
					String gaId = ga.getId();
					if(TextUtility.textIsValid(gaId))
						cvs1.add(c_id.createValue(gaId));
					String s = ga.getPeriodOfAward().getStart();
					if(TextUtility.textIsValid(s))
						cvs1.add(c_begin.createValue(s));
					String e = ga.getPeriodOfAward().getEnd();
					if(TextUtility.textIsValid(e))
						cvs1.add(c_end.createValue(e));
					// Each award is numbered from the page's startIndex upward, and the total is
					// the number of awards in this payload. For example, startIndex 1 with three
					// awards gives 1, 2 and 3, each with total 3.
					cvs1.add(c_grantaward.createValue(encapsulateGrantAwards(elem,list.size(),startIndex++).toString()));
					cvss.add(cvs1);
				}
			}
		}
		// Runs even when no award was parsed, with an empty row list; the delete condition is the
		// erad key.
		extrdb_t_xml1.deleteAndMultipleInsert(lastModified, new PgRDB.Where(c_erad.eq(erad)), cvss);
	}

	public static void extrdbDelete(UTLFId utlfid,long lastModified) {
		// Removes both tables' rows for the erad regardless of lastModified.
		Logistics.Id<Logistics.DefaultUTLFHandler>	id = idHdr_GrantAwards_XML.createId(utlfid);
		if(!Logistics.isValid(id))
			return;
		String erad = id.getLocalId(1);
		extrdb_t_xml.delete(new PgRDB.Where(c_erad.eq(erad)));
		extrdb_t_xml1.delete(new PgRDB.Where(c_erad.eq(erad)));
	}
	
	/**
	 * Flushes both tables, kaken_xml first.
	 */
	public static void extrdbFlush() {
		extrdb_t_xml.flush();
		extrdb_t_xml1.flush();
	}
	
	/**
	 * Passes the same cutoff to both tables.
	 */
	public static void extrdbSweep(long before) {
		extrdb_t_xml.sweep(before);
		extrdb_t_xml1.sweep(before);
	}

	//grantAward要素1件を1件分のGrantAwards文書として包む
	private static CharSequence encapsulateGrantAwards(XMLUtility.XMLElement elem,int totalResults,int startIndex) {
		// Builds a new DOM document: a GrantAwards root, paging fields, then a copy of the award
		// element.
		StringWriter wr = new StringWriter();
		try {
			Document document = null;
			// Only factory and builder creation run under the XMLUtility lock, which the finally
			// block releases even if creation fails.
			XMLUtility.xml_module_lock();
			try {
				DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
				DocumentBuilder builder = factory.newDocumentBuilder();
				document = builder.newDocument();
			}finally {
				XMLUtility.xml_module_unlock();
			}
			Element root = document.createElement("GrantAwards");
			document.appendChild(root);
			Element item = document.createElement("totalResults");
			item.appendChild(document.createTextNode(""+totalResults));
			root.appendChild(item);
			item = document.createElement("startIndex");
			item.appendChild(document.createTextNode(""+startIndex));
			root.appendChild(item);
			item = document.createElement("itemsPerPage");
			// Each wrapped document holds exactly one award, so the page size is fixed at 1.
			item.appendChild(document.createTextNode("1"));
			root.appendChild(item);
			// importNode with deep=true copies the element and its subtree into the new document,
			// because DOM does not allow appending a node owned by another document.
			root.appendChild(document.importNode(elem.node(), true));
			document.setXmlStandalone(true);
			XMLUtility.xml_write(document, wr, true, true);
			wr.close();
		}catch(ParserConfigurationException | IOException e) {
			System.err.println(e);
		}
		// Returns the writer's buffer; the caller turns it into a String.
		return wr.getBuffer();
	}

}
