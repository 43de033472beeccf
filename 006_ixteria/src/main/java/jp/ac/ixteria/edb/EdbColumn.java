/*
 * Models one column of an EDB table schema as a node in a tree of columns. The constructor reads a
 * column element from XML, including its nested child columns and maplookup entries. makeXML
 * writes the same fields back in the same order, so a parsed column can be written out again. The
 * remaining methods read what was parsed: flags, texts in two languages, permissions, and repeat
 * counts multiplied along the chain of parent columns. getExtDBHandler picks an external-database
 * provider for EXTID columns from the column's XML name and keeps it for later calls.
 */
package jp.ac.ixteria.edb;

import java.util.Iterator;
import java.util.List;

import jp.ac.ixteria.db.common.MLText;
import jp.ac.ixteria.db.common.TextUtility;
import jp.ac.ixteria.db.logistics.Logistics;
import jp.ac.ixteria.edb.extdb.EdbExtDB_CiNii;
import jp.ac.ixteria.edb.extdb.EdbExtDB_DOI;
import jp.ac.ixteria.edb.extdb.EdbExtDB_ERAD;
import jp.ac.ixteria.edb.extdb.EdbExtDB_ISSN;
import jp.ac.ixteria.edb.extdb.EdbExtDB_ORCID;
import jp.ac.ixteria.edb.extdb.EdbExtDB_PubMed;
import jp.ac.ixteria.edb.extdb.EdbExtDB_Researchmap;
import jp.ac.ixteria.edb.extdb.EdbExtDB_Scopus;
import jp.ac.ixteria.edb.extdb.EdbExtDB_StudentCode;
import jp.ac.ixteria.edb.extdb.EdbExtDB_TUIR;
import jp.ac.ixteria.edb.extdb.EdbExtDB_UTLFID;
import jp.ac.ixteria.edb.extdb.EdbExtDB_WebOfScience;

import org.w3c.dom.Element;

/**
 * <div lang="ja">
 * EDBのテーブル列
 * </div>
 * <div lang="en">
 * EDB Table Column
 * </div>
 *
 */
public class EdbColumn extends EdbList<EdbColumn> implements Iterable<EdbColumn>,EdbXMLSpi {

    	//----------------------------------------------------
        // [XML]列要素:<column>の定義///////////////////////////
    	//----------------------------------------------------
	//<column>
    static final String XML_EN_COLUMN = "column";
	/**
	 * Child element names used both when parsing in the constructor and when writing in makeXML; a
	 * rename must be made in both places or a written column will no longer parse back the same.
	 */
	private static final String EN_XN = "xmlname";
	private static final String EN_SN = "sqlname";
	private static final String EN_TYPE = "type";
	private static final String EN_NAME = "name";
	private static final String EN_DESC = "description";
	private static final String EN_EXPLAIN = "explain";
	private static final String EN_ELEMENTS = "elements";
	private static final String EN_ELASTICITY = "elasticity";
	private static final String EN_PTUPLE = "permtuple";
	private static final String EN_ATTRIBUTE = "attribute";
	private static final String EN_CONDUCTOR = "conductor";
	private static final String EN_MAPLOOKUP = "maplookup";
	private static final String EN_CAPTION = "caption";
	private static final String EN_PREFIX = "prefix";
	private static final String EN_SUFFIX = "suffix";
	private static final String EN_ORDER = "order";
	private static final String EN_SIZE = "size";
	private static final String EN_COLUMN = "column";
	private static final String EN_MINIMUM = "minimum";
	private static final String EN_MAXIMUM = "maximum";
	private static final String EN_DEFAULT = "default";
	private static final String EN_CRYPTOGRAPHY = "cryptography";
	/**
	 * 属性 ： studentcode
	 * In column sets
	 */
	private static final String CXN_STUDENT_CODE = "@.studentcode";

        //----------------------------------------------------
        // [EDB] 列要素の定義 //////////////////////////////////
        //----------------------------------------------------
	// EDBテーブルと親の列
	EdbTable ti; // parent table
	/**
	 * Parent column, null for a top-level column; equalsXN, isStudentCode and the element-count
	 * walks all follow this link upward.
	 */
	EdbColumn sci; // parent
	/**
	 * Head of the linked list of child columns; iterator, getChildren and hasChildren all start
	 * from it.
	 */
	private EdbColumn firstChild; // first child
	// XML名
	String xmlname;
	// SQL物理名
	String sqlname;
	// 型
	EdbType type;
	// 権威
	boolean authorize;
	/**
	 * Values of classify: the constructor sets 1 for the attribute text "CLASSIFY" and 2 for
	 * "classify", telling them apart only by letter case, and makeXML maps them back the same way.
	 */
	public static final int CLASSIFY_NONE = 0;
	public static final int CLASSIFY_PRIMARY = 1;
	public static final int CLASSIFY_SECONDARY = 2;
	// 区分指定の有無
	int classify;
	// 別名
	boolean alias;
	// 時系列であることの指定
	boolean chronological;
	// 代表的な権限などの指定
	boolean conductor;
	// 使用区分
	EdbUsage usage = EdbUsage.UNKNOWN;
	/**
	 * Stays UNKNOWN unless a required, preferred, optional or unused attribute is present; if
	 * several appear, the last one in the XML wins.
	 */
	public EdbUsage getUsage() {
		return usage;
	}
	// conductor要素の使用区分
	EdbUsage conductor_usage = EdbUsage.UNKNOWN;
	// 継続使用されない、不要となった属性
	boolean obsoleted;


        //----------------------------------------------------
        // [EDB] EDB Column Attributes ///////////////////////
        //----------------------------------------------------        
	// 排他性
	boolean exclusive;
	// 階層の親となる属性であることの指定 (階層的なテーブルでのみ有効)
	boolean hierarchyparent;
	// 表のキャプションに多言語指定があること
	boolean multilingualcaption;
	// 個人の名前
	boolean personname;
	/**
	 * 学生あり、を意味する属性です.
	 */
	boolean sometimesStudent;
	/**
	 * ページ数や開始ページが頁数を持つ属性であることを明示します.
	 */
	boolean pagenumber;
	/**
	 * 特許の番号などの属性であり、特許番号，出願番号など、まとめて特許番号系の属性であることを表す属性です.
	 */
	boolean patentnumber;
	/**
	 * 不在が許されることを表します.
	 */
	boolean canbeNothing;
	/**
	 * データ行数: 0 = 任意
	 */
	int elements;
	/**
	 * makeXML writes this back only when elements is 0, so a value parsed alongside a fixed
	 * element count is dropped on output.
	 */
	String elasticity;
	/**
	 * データ列数Base
	 */
	int elements_base;
	/**
	 * データ列数Delta
	 */
	int elements_delta;
	/**
	 * マッピングテーブル指定があるときに最初の要素を保持します.
	 */
	protected EdbMaplookup firstMaplookup;
	/**
	 * 列権限のタプル
	 */
	EdbPermission perm_tuple;
	// 名前
	EdbMText name;
	// 解説説明
	EdbBText desc;
	// 入力者向けの付加説明
	EdbBText explain;
	// キャプションの前後の補足
	EdbBText prefix, suffix;
	// キャプション
	public static final int EDB_CAPTION_NONE = 0;
	/**
	 * Caption layout codes; the constructor stores whatever integer the caption element holds
	 * without checking it against these.
	 */
	public static final int EDB_CAPTION_SHORT = 1;
	public static final int EDB_CAPTION_LONG = 2;
	int caption;
	// 表上での出現順序
	int order;
	// 表上での占有列数
	int size;
	
	//#####################################################
	// アクセサ ###########################################
	// 変更可能かどうかの検査 (テーブルに委譲)
	@Override
	public final void checkChangable() {
		// With no owning table nothing is checked, and the method returns normally.
		if( ti!=null ) ti.checkChangable();
	}

	// 親要素の取得
	public EdbColumn getParent() { return sci; }	

	// 子要素の走査
	@Override
	public Iterator<EdbColumn> iterator() {
		// Each call starts a new walk from firstChild; a null head is also what beValidIterable
		// uses for its empty iteration.
		return new EdbList.EdbListIterator<>(firstChild);
	}

	// nullのときは空の走査を返す
	static final Iterable<EdbColumn> beValidIterable(EdbColumn c) {
		// Lets a caller loop over the children of a column that may be null without testing it
		// first: a null column gives an iterable with a null head.
		return c!=null ? c : new EdbList.EdbListIterable<>(null);
	}

	// マッピング指定の走査
	public Iterable<EdbMaplookup> maplookups() {
		// A fresh iterable over the maplookup list on each call, in the order the constructor left
		// it.
		return new EdbList.EdbListIterable<>(firstMaplookup);
	}

	// 最初の子要素の取得
	public EdbColumn getFirstChild() { return firstChild; }

	// 子要素の一覧の取得
	public List<EdbColumn> getChildren() { return edbListToArrayList(firstChild); }

	// 子要素があるか否か
	public boolean hasChildren() { return firstChild!=null; }

	/**
	 * Returns the stored name as parsed, without the normalization that equalsXN applies to its
	 * argument.
	 */
	@Override
	public String getXN() { return xmlname; }

	// 親要素(なければテーブル)を基準に正規化したXML名と比較する
	@Override
	public boolean equalsXN(String xn) {
		// The given name is normalized against the parent column when there is one, else against
		// the table, so the same short name can match differently for nested and top-level
		// columns.
		if( sci!=null ) return xmlname.equals(EDB.normalizeXN(sci,xn));
		return xmlname.equals(EDB.normalizeXN(ti,xn));
	}

	public EdbType getType() { return type; }

	public String getTypeName() { return type.getName(); }

	public boolean isAuthorize() { return authorize; }

	public int getClassify() { return classify; }

	public boolean isAlias() { return alias; }

	public boolean isChronological() { return chronological; }

	public boolean isConductor() { return conductor; }
	
	// conductor要素の使用区分の取得
	public EdbUsage getConductorUsage() {
		return conductor_usage;
	}
	
	public boolean isObsoleted() {
		return obsoleted;
	}
	
	/**
	 * 階層の親となる属性か否か
	 */
	public boolean isHierarchyparent() {
		return hierarchyparent;
	}		
	
	// 個人の名前か否か?
	public boolean isPersonname() { return personname; }
	
	/**
	 * 学生あり、を意味する属性です.
	 */
	public boolean isSometimesStudent() { return sometimesStudent; }
	
	/**
	 * 頁数属性の指定あり
	 */
	public boolean isPagenumber() {
		return pagenumber;
	}
	
	/**
	 * 特許の番号などの属性であり、特許番号，出願番号など、まとめて特許番号系の属性であることを表す属性
	 */
	public boolean isPatentnumber() {
		return patentnumber;
	}
	
	/**
	 * 不在が許されることを表す属性です.
	 */
	public boolean canbeNothing() { return canbeNothing; }
	
	/**
	 * 指定XML名のマッピングテーブル指定があるか否か
	 */
	public boolean hasMaplookup(String xn) {
		for(EdbMaplookup map:maplookups()) {
			EdbTable ti = map.getMappingTable();
			// Compares the mapping table's XML name exactly, with letter case; entries whose
			// mapping table is null are skipped. The local ti here hides the parent-table field.
			if( ti!=null && ti.getXN().equals(xn) ) return true;
		}
		return false;
	}
	
	/**
	 * マッピングテーブル指定があるか否か
	 */
	public boolean hasMaplookup() { return firstMaplookup!=null; }
	
	/**
	 * firstMaplookupのマッピングリストの入口
	 */
	public EdbMaplookup getFirstMaplookup() { return firstMaplookup; }
	
	//-----------------------------------------------------
	// 順序の取得
	public int getOrder() { return order; }
	
	// 列のサイズの取得
	public int getSize() { return size; }

	//#####################################################
	// 親表からの解析コンストラクタ
	// CONSTRUCTOR
	//#####################################################
	EdbColumn(EdbTable table,EdbColumn parent,Element root) {
		ti = table;
		sci = parent;
		xmlname = EdbXML.getNodeText(EdbXML.getElementNode(root,EN_XN));
		sqlname = EdbXML.getNodeText(EdbXML.getElementNode(root,EN_SN));
		name = EdbXML.getNodeMText(EdbXML.getElementNode(root,EN_NAME));
		desc = EdbXML.getNodeBText(EdbXML.getElementNode(root,EN_DESC));
		explain = EdbXML.getNodeBText(EdbXML.getElementNode(root,EN_EXPLAIN));
		String typename = EdbXML.getNodeText(EdbXML.getElementNode(root,EN_TYPE));
		// The type is looked up through the table's EDB, and the limits, default and cryptography
		// read from XML are then set on the returned instance.
		type = EdbType.getInstance(table.getEDB(),typename);
		type.setMinimum(EdbXML.getNodeText(EdbXML.getElementNode(root,EN_MINIMUM)));
		type.setMaximum(EdbXML.getNodeText(EdbXML.getElementNode(root,EN_MAXIMUM)));
		type.setDefault(EdbXML.getNodeText(EdbXML.getElementNode(root,EN_DEFAULT)));
		type.setCryptography(EdbXML.getNodeText(EdbXML.getElementNode(root,EN_CRYPTOGRAPHY)));
		String s = EdbXML.getNodeText(EdbXML.getElementNode(root,EN_ELEMENTS));
		// "*" means any number of elements and is stored as 0; any other text must be a decimal
		// integer, for example "3" gives 3, or parseInt throws and construction fails.
		if( s.equals("*") ) { elements = 0; } else { elements = Integer.parseInt(s); }
		elasticity = EdbXML.getNodeText(EdbXML.getElementNode(root,EN_ELASTICITY));
		perm_tuple = EdbXML.getNodePermission(EdbXML.getElementNode(root,EN_PTUPLE));
		for(Element node:EdbXML.getElementNodeList(root,EN_ATTRIBUTE)) {
			String n = EdbXML.getNodeText(node);
			// The first nine attribute names match ignoring case, the rest match only with exact
			// case; an unknown name is reported on standard error and skipped rather than failing
			// the parse.
			if( n.equalsIgnoreCase("authorize") ) { authorize=true; }
			else if( n.equalsIgnoreCase("exclusive") ) { exclusive=true; }
			// 階層的なテーブルのときのみ有効
			else if( n.equalsIgnoreCase("hierarchyparent") ) {
				// Honoured only in a hierarchical table; elsewhere it is dropped without a
				// message, so makeXML will not write it back.
				if( ti.hierarchical ) hierarchyparent=true;
			}
			else if( n.equalsIgnoreCase("multilingualcaption") ) { multilingualcaption=true; }
			else if( n.equalsIgnoreCase("personname") ) { personname=true; }
			else if( n.equalsIgnoreCase("student") ) { sometimesStudent=true; }
			else if( n.equalsIgnoreCase("pagenumber") ) { pagenumber=true; }
			else if( n.equalsIgnoreCase("patentnumber") ) { patentnumber=true; }
			else if( n.equalsIgnoreCase("nothing") ) { canbeNothing=true; }
			else if( n.equals("CLASSIFY") ) { classify = 1; }
			else if( n.equals("classify") ) { classify = 2; }
			else if( n.equals("alias") ) { alias = true; }
			else if( n.equals("chronological") ) { chronological = true; }
			else if( n.equals("conductor") ) { conductor = true; ti.addConductor(this); }
			else if( n.equals("required") ) { usage = EdbUsage.REQUIRED; }
			else if( n.equals("preferred") ) { usage = EdbUsage.PREFERRED; }
			else if( n.equals("optional") ) { usage = EdbUsage.OPTIONAL; }
			else if( n.equals("unused") ) { usage = EdbUsage.UNUSED; }
			else if( n.equals("obsoleted") ) { obsoleted = true; }
			else System.err.println("edb_table_column_body_parse_xml: unknown attribute ("+n+")");
		}
		//----------------------------------------------------
		for(Element node:EdbXML.getElementNodeList(root,EN_CONDUCTOR)) {
			// If several conductor elements appear, each overwrites the previous one, so only the
			// last is kept.
			String n = EdbXML.getNodeText(node);
			conductor_usage = EdbUsage.parse(n);
		}
		//----------------------------------------------------
		for(Element node:EdbXML.getElementNodeList(root,EN_MAPLOOKUP)) {
			// Each new maplookup is passed to edbListConcatenate ahead of the current head, and
			// the chain is reversed once after the loop.
			firstMaplookup = edbListConcatenate(new EdbMaplookup(table.getEDB(),this,EdbXML.getNodeText(node)),firstMaplookup);
		}
		firstMaplookup = edbListReverse(firstMaplookup);
		// caption, order and size must hold integer text; a missing or non-numeric value makes
		// parseInt throw out of the constructor.
		caption = Integer.parseInt(EdbXML.getNodeText(EdbXML.getElementNode(root,EN_CAPTION)));
		prefix = EdbXML.getNodeBText(EdbXML.getElementNode(root,EN_PREFIX));
		// An empty prefix or suffix is turned into null, so the getters return "" and makeXML
		// leaves out the element.
		if( prefix.isEmpty() ) prefix = null;
		suffix = EdbXML.getNodeBText(EdbXML.getElementNode(root,EN_SUFFIX));
		if( suffix.isEmpty() ) suffix = null;
		order = Integer.parseInt(EdbXML.getNodeText(EdbXML.getElementNode(root,EN_ORDER)));
		size = Integer.parseInt(EdbXML.getNodeText(EdbXML.getElementNode(root,EN_SIZE)));
		//----------------------------------------------------
		for(Element node:EdbXML.getElementNodeList(root,EN_COLUMN)) {
			// Child columns are built recursively with the same table and this column as parent,
			// so the tree depth follows the nesting of column elements; the list is reversed after
			// the loop as with the maplookups.
			firstChild = edbListConcatenate(new EdbColumn(ti,this,node),firstChild);
		}
		firstChild = edbListReverse(firstChild);
	}
	@Override
	public StringBuilder makeXML(int mode) {
		// Elements are written in the same order as the constructor reads them, and the same mode
		// is passed to every maplookup and child column.
		StringBuilder xml = new StringBuilder();
		xml.append(EdbXML.makeStringElement(EN_XN,mode,xmlname));
		xml.append(EdbXML.makeStringElement(EN_SN,mode,sqlname));
		xml.append(name.getXMLString(EN_NAME,mode));
		xml.append(desc.getXMLString(EN_DESC,mode));		
		xml.append(explain.getXMLString(EN_EXPLAIN,mode));
		xml.append(EdbXML.makeStringElement(EN_TYPE,mode,type.getName()));
		xml.append(EdbXML.makeStringElement(EN_MINIMUM,mode,type.getMinimum()));
		xml.append(EdbXML.makeStringElement(EN_MAXIMUM,mode,type.getMaximum()));
		xml.append(EdbXML.makeStringElement(EN_DEFAULT,mode,type.getDefault()));
		xml.append(EdbXML.makeStringElement(EN_CRYPTOGRAPHY,mode,type.getCryptography()));
		// 0 is written as "*", the same form the constructor turns into 0, so the count survives a
		// round trip.
		if( elements==0 ) xml.append(EdbXML.makeStringElement(EN_ELEMENTS,mode,"*"));
		else xml.append(EdbXML.makeStringElement(EN_ELEMENTS,mode,String.valueOf(elements)));
		if( elements==0 ) {
			// Written only for a variable element count and only when the text is neither null nor
			// empty.
			if( elasticity!=null && !elasticity.equals("") ) xml.append(EdbXML.makeStringElement(EN_ELASTICITY,mode,elasticity));
		}
		xml.append(perm_tuple.getXMLString(EN_PTUPLE,mode,false));
		if( authorize ) xml.append(EdbXML.makeStringElement(EN_ATTRIBUTE,mode,"authorize"));
		if( exclusive ) xml.append(EdbXML.makeStringElement(EN_ATTRIBUTE,mode,"exclusive"));
		if( hierarchyparent ) xml.append(EdbXML.makeStringElement(EN_ATTRIBUTE,mode,"hierarchyparent"));
		if( multilingualcaption ) xml.append(EdbXML.makeStringElement(EN_ATTRIBUTE,mode,"multilingualcaption"));
		if( personname ) xml.append(EdbXML.makeStringElement(EN_ATTRIBUTE,mode,"personname"));
		if( sometimesStudent ) xml.append(EdbXML.makeStringElement(EN_ATTRIBUTE,mode,"student"));
		if( pagenumber ) xml.append(EdbXML.makeStringElement(EN_ATTRIBUTE,mode,"pagenumber"));
		if( patentnumber ) xml.append(EdbXML.makeStringElement(EN_ATTRIBUTE,mode,"patentnumber"));
		if( canbeNothing ) xml.append(EdbXML.makeStringElement(EN_ATTRIBUTE,mode,"nothing"));

		// Turns the classify code back into the case-sensitive attribute text the constructor
		// accepted.
		if( classify == 1 ) xml.append(EdbXML.makeStringElement(EN_ATTRIBUTE,mode,"CLASSIFY"));
		else if( classify == 2 ) xml.append(EdbXML.makeStringElement(EN_ATTRIBUTE,mode,"classify"));
		if( alias ) xml.append(EdbXML.makeStringElement(EN_ATTRIBUTE,mode,"alias"));
		if( chronological ) xml.append(EdbXML.makeStringElement(EN_ATTRIBUTE,mode,"chronological"));
		if( conductor ) xml.append(EdbXML.makeStringElement(EN_ATTRIBUTE,mode,"conductor"));
		// The usage attribute is written only when usage.isValid() is true.
		if( usage.isValid() ) xml.append(EdbXML.makeStringElement(EN_ATTRIBUTE,mode,usage.getXMLString()));
		if( obsoleted ) xml.append(EdbXML.makeStringElement(EN_ATTRIBUTE,mode,"obsoleted"));

		if( conductor_usage.isValid() ) xml.append(EdbXML.makeStringElement(EN_CONDUCTOR,mode,conductor_usage.getXMLString()));
		for(EdbMaplookup map:maplookups()) {
			xml.append(map.makeXML(mode));
		}
		xml.append(EdbXML.makeStringElement(EN_CAPTION,mode,String.valueOf(caption)));
		if( prefix!=null ) xml.append(prefix.getXMLString(EN_PREFIX, mode));
		if( suffix!=null ) xml.append(suffix.getXMLString(EN_SUFFIX, mode));
		xml.append(EdbXML.makeStringElement(EN_ORDER,mode,String.valueOf(order)));
		xml.append(EdbXML.makeStringElement(EN_SIZE,mode,String.valueOf(size)));
		// Children are written after all of this column's own fields, each as its own nested
		// column element.
		for(EdbColumn ci:this) {
			xml.append(ci.makeXML(mode));
		}
		// The collected content is wrapped in a column element; EN_COLUMN holds the same text as
		// XML_EN_COLUMN.
		return EdbXML.makeEncloseNode(EN_COLUMN,mode,xml);
	}
	@Override
	public StringBuilder makeCompletedXML() { return makeXML(2); }
	@Override
	public StringBuilder makeXML() { return makeXML(0); }

	//#####################################################
	// 走査機能・情報取得機能 ///////////////////////////////
	//#####################################################

	// EDBの取得
	public EDB getEDB() {
		// Delegates to the owning table, so the column must have been built with a table.
		return ti.getEDB();
	}
	
	// このカラムを独立で使うときに表示するキャプションの大きさとレイアウトの指定.
	public int captionMode() { return caption; }
	
	public String makeCaption() {
		// Returns only the Japanese name, whatever the EDB language setting.
		return name.japanese;
	}

	// 列名を得る
	public String getName() {
		return name.japanese;
	}
	public MLText getMLName() {
		// Builds a new two-language text from the name's Japanese and English parts on each call.
		return new MLText(name.japanese,name.english);
	}

	// 列の説明文を取得する.
	public String getDescription() {
		// Returns "" when there is no description or its Japanese text does not pass
		// TextUtility.textIsValid.
		if( desc == null || !TextUtility.textIsValid(desc.japanese) ) return "";
		return desc.japanese;
	}

	public MLText getMLDescription() {
		if( desc != null ) {
			return new MLText(desc.japanese,desc.english);
		}
		return new MLText();
	}

	// 入力者向けの解説を取得する
	public String getExplain(boolean ja) {
		// There is no fallback to the other language: asking for English when only Japanese text
		// is valid gives "".
		if( explain != null ) {
			if( ja ) {
				if( TextUtility.textIsValid(explain.japanese) ) return explain.japanese;
			}
			else {
				if( TextUtility.textIsValid(explain.english) ) return explain.english;
			}
		}
		return "";
	}
	public String getExplain() {
		// The language comes from the owning EDB's setting.
		return getExplain(getEDB().isJapanese());
	}


	//-----------------------------------------------------
	// 接頭語の取得
	public String getEnglishPrefix() {
		// Each prefix and suffix getter returns "" when the text is absent or not valid for that
		// language, never null.
		if( prefix==null || !TextUtility.textIsValid(prefix.english)) return "";
		return prefix.english;
	}
	public String getJapanesePrefix() {
		if( prefix==null || !TextUtility.textIsValid(prefix.japanese)) return "";
		return prefix.japanese;
	}

	//-----------------------------------------------------
	// 接尾語の取得
	public String getEnglishSuffix() {
		if( suffix==null || !TextUtility.textIsValid(suffix.english)) return "";
		return suffix.english;
	}
	public String getJapaneseSuffix() {
		if( suffix==null || !TextUtility.textIsValid(suffix.japanese)) return "";
		return suffix.japanese;
	}

	/**
	 * XMLファイルでの要素数を取得します.<br/>
	 * 指定親要素の直下要素までの構造での数を測定します.（直下要素の繰り返しが0の場合は算出されません）
	 * @param super_ci 対象の要素以下の要素のスキーマ検索範囲を決める親要素 or null(= 最上位親要素)
	 * @return 要素数, または0(繰り返しが0の要素を含む)
	 */
	public int getXMLElements(EdbColumn super_ci) {
		// Multiplies the repeat counts from this column up to, but not including, super_ci. For
		// example, a count of 2 under a parent with 3 and super_ci null gives 2 × 3 = 6.
		int elements = 1;
		// With super_ci null the walk climbs to the top-level column; if super_ci is not an
		// ancestor, it also climbs to the top.
		for(EdbColumn ssci=this; elements!=0 && ssci!=null && ssci!=super_ci; ssci=ssci.sci) {
			elements *= ssci.elements; // 0可能性
			// chronological要素は0要素として数える.
			if( ssci.chronological ) elements = 0;
			if( elements==0 ) return 0; // 一つの要素が0を持つとき0
		}
		return elements;
	}
	
	/**
	 * XMLファイルでの入力要素数を取得します.<br/>
	 * 指定親要素の直下要素までの構造での数を測定して行数で表します.
	 * @param super_ci 対象の要素以下の要素のスキーマ検索範囲を決める親要素 or null(= 最上位親要素)
	 * @return 要素数, または0(可変長の列を含む, 繰り返しが0の要素を含む)
	 */
	public int getElements(EdbColumn super_ci) {
		int elements = 1;
		// Same walk as getXMLElements but without the chronological rule: a count of 2 under a
		// chronological parent with 3 gives 6 here and 0 there.
		for(EdbColumn ssci=this; elements!=0 && ssci!=null && ssci!=super_ci; ssci=ssci.sci) {
			elements *= ssci.elements; // 0可能性
			if( elements==0 ) return 0; // 一つの要素が0を持つとき0
		}
		return elements;
	}
	
	// 読込権限
	public int getReadPermission() { return perm_tuple.read; }
	// 登録権限
	public int getCreatePermission() { return perm_tuple.create; }
	// 書込権限
	public int getWritePermission() { return perm_tuple.write; }
	// 削除権限
	public int getDeletePermission() { return perm_tuple.delete; }

	public boolean isStudentCode() {
		// All four conditions must hold: the column has type EXTID, has a parent, the parent
		// carries the "student" attribute, and its name matches "@.studentcode" once normalized
		// against that parent.
		return type.getName().equals("EXTID")
				&& sci!=null
				&& sci.sometimesStudent
				&& equalsXN(CXN_STUDENT_CODE);
	}

	/**
	 * EDB拡張データ型を指定する列およびそれを参照する列に対する外部DB参照ハンドラです.
	 */
	private EdbExtDBSpi extdbHandler = null;
	/**
	 * EXTID型（外部システム参照型）のカラムから、外部システムを参照する EdbExtDBSpi サービス・プロバイダーを得ます.
	 */
	public synchronized EdbExtDBSpi getExtDBHandler() {
		// A found handler is kept and returned on later calls; synchronized so concurrent first
		// calls do not create two. A null result is not kept, so a column without a handler
		// repeats the lookup each time.
		if( extdbHandler!=null ) return extdbHandler;
		// Columns of any type other than EXTID get no handler.
		if( "EXTID".equals(type.getName())){
			EDB edb = getEDB();
			// The student-code case is checked before the name switch and takes precedence over
			// it.
			if( isStudentCode() ){
				extdbHandler = new EdbExtDB_StudentCode(edb);
			}
			else {
				// Chooses the provider by exact XML name; any name not listed leaves the handler
				// null.
				switch(xmlname){
				case "magazine.issn":
				case "magazine.eissn":
				case "article.magazine.issn":
					extdbHandler = new EdbExtDB_ISSN(edb);
					break;
				case "article.doi":
					extdbHandler = new EdbExtDB_DOI(edb);
					break;
				case "article.pmid":
					extdbHandler = new EdbExtDB_PubMed(edb);
					break;
				case "article.crid":
					// The same CiNii provider serves both names; the boolean is true for
					// article.crid and false for article.naid.
					extdbHandler = new EdbExtDB_CiNii(edb,true);
					break;
				case "article.naid":
					extdbHandler = new EdbExtDB_CiNii(edb,false);
					break;
				case "article.wos":
					extdbHandler = new EdbExtDB_WebOfScience(edb);
					break;
				case "article.scopus":
					extdbHandler = new EdbExtDB_Scopus(edb);
					break;
				case "article.tuir":
					extdbHandler = new EdbExtDB_TUIR(edb);
					break;
				case "article.researchmap":
					extdbHandler = new EdbExtDB_Researchmap.Location(edb);
					break;
				case "person.gasr":
					extdbHandler = new EdbExtDB_ERAD(edb);
					break;
				case "person.personnelnumber":
					extdbHandler = new EdbExtDB_UTLFID.PAPersonnel(edb);
					break;
				case "person.sastaffid":
					extdbHandler = new EdbExtDB_UTLFID.SAStaff(edb);
					break;
				case "person.wos":
					extdbHandler = new EdbExtDB_WebOfScience.Researcher(edb);
					break;
				case "person.scopus":
					extdbHandler = new EdbExtDB_Scopus.Author(edb);
					break;
				case "person.researchmap":
					extdbHandler = new EdbExtDB_Researchmap(edb);
					break;
				case "person.orcid":
					extdbHandler = new EdbExtDB_ORCID(edb);
					break;
				case "person.aituid":
				case "personification.aituid":
					extdbHandler = new EdbExtDB_UTLFID.AITUID(edb);
					break;
				default:
					break;
				}
			}
		}
		return extdbHandler;
	}
	/**
	 * 外部DB参照ハンドラのIDハンドラを返します. ハンドラがないときはnullです.
	 */
	public Logistics.IdHandler getExtIdHandler() {
		// Returns null when the column has no external handler; otherwise it returns the handler's
		// own IdHandler.
		EdbExtDBSpi spi = getExtDBHandler();
		return spi!=null ? spi.getIdHandler() : null;
	}
}
