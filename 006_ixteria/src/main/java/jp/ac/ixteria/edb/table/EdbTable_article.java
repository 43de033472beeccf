/*
 * Defines the "article" table module, which adds four extra columns to the table described by root
 * by parsing an XML table definition embedded in the class. The constructor first lets the
 * superclass build the table from root. It then parses the embedded string, creates one column per
 * edb:column element, and keeps the columns in a linked list headed by firstExtraColumn, in the
 * order the elements appear. The two getters expose that list, either as its head or converted
 * into a List. The XCN constants hold the column xmlnames and are spliced into the definition
 * string, so the names used in code match the parsed columns.
 */
package jp.ac.ixteria.edb.table;

import java.util.List;

import jp.ac.ixteria.edb.EDB;
import jp.ac.ixteria.edb.EdbColumn;
import jp.ac.ixteria.edb.EdbList;
import jp.ac.ixteria.edb.EdbTableSpi;

import org.w3c.dom.Element;

public class EdbTable_article extends EdbTableSpi {

    /**
     * Name under which the module is registered; it equals the edb:xmlname given in the embedded
     * definition.
     */
    public static final String TABLE_SPI_XML_XN = "article";

	static {
		// Runs when the class is loaded and maps the name "article" to this class.
		registerTableSpiModule(TABLE_SPI_XML_XN, EdbTable_article.class);
	}

	/**
	 * Head of the linked list of extra columns built by the constructor. It stays null if parseXML
	 * returns null.
	 */
	protected EdbColumn firstExtraColumn = null;

	/**
	 * Returns the field itself, so callers receive the head of the constructor's list.
	 */
	@Override
	public EdbColumn getFirstExtraColumn() {
		return firstExtraColumn;
	}

	/**
	 * Converts the list starting at the head into a List on each call, so the elements come in the
	 * order the constructor left them.
	 */
	@Override
	public List<EdbColumn> getExtraColumnList(){
		return EdbList.edbListToArrayList(firstExtraColumn);
	}

	/**
	 * Definitions of ExtraColumns of this table
	 */
	//Times Cited on Web of Science
	public static final String XCN_TimesCited_WOS = "article._tc_wos";
    //Times Cited on Scopus
	public static final String XCN_TimesCited_Scopus = "article._tc_scopus";
    //FWCI on Scopus
	public static final String XCN_FWCI_Scopus = "article._fwci_scopus";
    //Citation Benchmark on Scopus
	public static final String XCN_CitationBenchmark_Scopus = "article._citationbenchmark_scopus";

	//自己解析型拡張カラム定義文字列
	private static final String extra_column_definition = "<?xml version=\"1.0\" encoding=\"utf-8\"?><!DOCTYPE edb:table SYSTEM \"http://schema.example/dtds/table.dtd\"><edb:table xmlns:edb=\"http://schema.example/dtds/\">" +
			"        <edb:base eid=\"10001\" eoid=\"0\" mapto=\"0\" mtime=\"0\" operator=\"443\" avail=\"true\" censor=\"0\" owner=\"443\" read=\"public\" write=\"owner\" delete=\"owner\"/>" +
			"        <edb:xmlname>article</edb:xmlname>" +
			"        <edb:sqlname>t_10001</edb:sqlname>" +
			"        <edb:name>" +
			"                <edb:english>Article</edb:english>" +
			"                <edb:japanese>著作</edb:japanese>" +
			"                <edb:pronounce>ちょさく</edb:pronounce>" +
			"        </edb:name>" +
			"        <edb:description>" +
			"                <edb:english>articles</edb:english>" +
			"                <edb:japanese>著作</edb:japanese>" +
			"        </edb:description>" +
			"        <edb:explain>" +
			"                <edb:japanese>著作</edb:japanese>" +
			"        </edb:explain>" +
			"        <edb:permtuple>" +
			"                <edb:permread>public</edb:permread>" +
			"                <edb:permcreate>user</edb:permcreate>" +
			"                <edb:permwrite>limited</edb:permwrite>" +
			"                <edb:permdelete>limited</edb:permdelete>" +
			"        </edb:permtuple>" +
			"        <edb:permcolumn>" +
			"                <edb:permread>public</edb:permread>" +
			"                <edb:permcreate>limited</edb:permcreate>" +
			"                <edb:permwrite>limited</edb:permwrite>" +
			"                <edb:permdelete>limited</edb:permdelete>" +
			"        </edb:permcolumn>" +
			"        <edb:column>" +
			"                <edb:xmlname>"+XCN_TimesCited_WOS+"</edb:xmlname>" +
			"                <edb:sqlname>c__tc_wos</edb:sqlname>" +
			"                <edb:name>" +
			"                        <edb:english>#wos</edb:english>" +
			"                        <edb:japanese>#wos</edb:japanese>" +
			"                        <edb:pronounce/>" +
			"                </edb:name>" +
			"                <edb:description>" +
			"                        <edb:english>Times Cited on Web of Science</edb:english>" +
			"                        <edb:japanese>Web of Scienceでの被引用数</edb:japanese>" +
			"                </edb:description>" +
			"                <edb:explain>" +
			"                        <edb:english>Times Cited on Web of Science.</edb:english>" +
			"                        <edb:japanese>Thomson Reuters社のWeb of Science®で調べた被引用数．</edb:japanese>" +
			"                </edb:explain>" +
			"                <edb:type>INTEGER</edb:type>" +
			"                <edb:elements>1</edb:elements>" +
			"                <edb:permtuple>" +
			"                        <edb:permread>staff</edb:permread>" +
			"                        <edb:permcreate>staff</edb:permcreate>" +
			"                        <edb:permwrite>staff</edb:permwrite>" +
			"                        <edb:permdelete>staff</edb:permdelete>" +
			"                </edb:permtuple>" +
			"                <edb:attribute>preferred</edb:attribute>" +
			"                <edb:caption>0</edb:caption>" +
			"                <edb:suffix>" +
			"                        <edb:english>@Web of Science®</edb:english>" +
			"                        <edb:japanese>@Web of Science®</edb:japanese>" +
			"                </edb:suffix>" +
			"                <edb:order>0</edb:order>" +
			"                <edb:size>5</edb:size>" +
			"        </edb:column>" +
			"        <edb:column>" +
			"                <edb:xmlname>"+XCN_TimesCited_Scopus+"</edb:xmlname>" +
			"                <edb:sqlname>c__tc_scopus</edb:sqlname>" +
			"                <edb:name>" +
			"                        <edb:english>#scopus</edb:english>" +
			"                        <edb:japanese>#scopus</edb:japanese>" +
			"                        <edb:pronounce/>" +
			"                </edb:name>" +
			"                <edb:description>" +
			"                        <edb:english>Times Cited on Scopus</edb:english>" +
			"                        <edb:japanese>Scopusでの被引用数</edb:japanese>" +
			"                </edb:description>" +
			"                <edb:explain>" +
			"                        <edb:english>Times Cited on Scopus.</edb:english>" +
			"                        <edb:japanese>Elsevier社のScopus®で調べた被引用数．</edb:japanese>" +
			"                </edb:explain>" +
			"                <edb:type>INTEGER</edb:type>" +
			"                <edb:elements>1</edb:elements>" +
			"                <edb:permtuple>" +
			"                        <edb:permread>staff</edb:permread>" +
			"                        <edb:permcreate>staff</edb:permcreate>" +
			"                        <edb:permwrite>staff</edb:permwrite>" +
			"                        <edb:permdelete>staff</edb:permdelete>" +
			"                </edb:permtuple>" +
			"                <edb:attribute>preferred</edb:attribute>" +
			"                <edb:caption>0</edb:caption>" +
			"                <edb:suffix>" +
			"                        <edb:english>@Scopus®</edb:english>" +
			"                        <edb:japanese>@Scopus®</edb:japanese>" +
			"                </edb:suffix>" +
			"                <edb:order>0</edb:order>" +
			"                <edb:size>5</edb:size>" +
			"        </edb:column>" +
			"        <edb:column>" +
			"                <edb:xmlname>"+XCN_FWCI_Scopus+"</edb:xmlname>" +
			"                <edb:sqlname>c__fwci_scopus</edb:sqlname>" +
			"                <edb:name>" +
			"                        <edb:english>FWCI</edb:english>" +
			"                        <edb:japanese>FWCI</edb:japanese>" +
			"                        <edb:pronounce/>" +
			"                </edb:name>" +
			"                <edb:description>" +
			"                        <edb:english>FWCI on Scopus</edb:english>" +
			"                        <edb:japanese>ScopusのFWCI</edb:japanese>" +
			"                </edb:description>" +
			"                <edb:explain>" +
			"                        <edb:english>FWCI on Scopus.</edb:english>" +
			"                        <edb:japanese>Elsevier社の論文Field Weighted Citation Impact(FWCI)．</edb:japanese>" +
			"                </edb:explain>" +
			"                <edb:type>REAL</edb:type>" +
			"                <edb:elements>1</edb:elements>" +
			"                <edb:permtuple>" +
			"                        <edb:permread>staff</edb:permread>" +
			"                        <edb:permcreate>staff</edb:permcreate>" +
			"                        <edb:permwrite>staff</edb:permwrite>" +
			"                        <edb:permdelete>staff</edb:permdelete>" +
			"                </edb:permtuple>" +
			"                <edb:attribute>preferred</edb:attribute>" +
			"                <edb:caption>0</edb:caption>" +
			"                <edb:suffix>" +
			"                        <edb:english>@Scopus®</edb:english>" +
			"                        <edb:japanese>@Scopus®</edb:japanese>" +
			"                </edb:suffix>" +
			"                <edb:order>0</edb:order>" +
			"                <edb:size>5</edb:size>" +
			"        </edb:column>" +
			"        <edb:column>" +
			"                <edb:xmlname>"+XCN_CitationBenchmark_Scopus+"</edb:xmlname>" +
			"                <edb:sqlname>c__citationbenchmark_scopus</edb:sqlname>" +
			"                <edb:name>" +
			"                        <edb:english>%-CB</edb:english>" +
			"                        <edb:japanese>%-CB</edb:japanese>" +
			"                        <edb:pronounce/>" +
			"                </edb:name>" +
			"                <edb:description>" +
			"                        <edb:english>Citation Benchmark on Scopus</edb:english>" +
			"                        <edb:japanese>ScopusのCitation Benchmark</edb:japanese>" +
			"                </edb:description>" +
			"                <edb:explain>" +
			"                        <edb:english>Citation Benchmark on Scopus.</edb:english>" +
			"                        <edb:japanese>Elsevier社の論文Citation Benchmark．</edb:japanese>" +
			"                </edb:explain>" +
			"                <edb:type>INTEGER</edb:type>" +
			"                <edb:elements>1</edb:elements>" +
			"                <edb:permtuple>" +
			"                        <edb:permread>staff</edb:permread>" +
			"                        <edb:permcreate>staff</edb:permcreate>" +
			"                        <edb:permwrite>staff</edb:permwrite>" +
			"                        <edb:permdelete>staff</edb:permdelete>" +
			"                </edb:permtuple>" +
			"                <edb:attribute>preferred</edb:attribute>" +
			"                <edb:caption>0</edb:caption>" +
			"                <edb:suffix>" +
			"                        <edb:english>@Scopus®</edb:english>" +
			"                        <edb:japanese>@Scopus®</edb:japanese>" +
			"                </edb:suffix>" +
			"                <edb:order>0</edb:order>" +
			"                <edb:size>5</edb:size>" +
			"        </edb:column>" +
			"</edb:table>";

	/**
	 * constructor
	 * @param ec EDB core
	 * @param root EDB/table root element
	 */
	public EdbTable_article(EDB ec, Element root) {
		// The superclass is built first. The field initializer that sets firstExtraColumn to null
		// runs only after super returns, so anything stored in that field during the super
		// constructor would be overwritten. A getFirstExtraColumn call made from the super
		// constructor would return null.
		super(ec,root);
        // The embedded definition has four edb:column elements, named by the XCN constants. Their
        // types are INTEGER, INTEGER, REAL and INTEGER. Each has one element, size 5, order 0,
        // caption 0, the attribute "preferred", and staff permissions for read, create, write and
        // delete.
        Element eroot = parseXML(extra_column_definition);
		// When parseXML returns null, the loop and the reversal are both skipped and the table
		// ends up with no extra columns, with no exception raised here.
		if(eroot != null){
			//拡張カラムXML定義部の解析(#column)
			for (Element node : getElementNodeList(eroot, "column")) {
				// Each new column, created with null as createColumn's first argument, goes in
				// front of the current head. The list is therefore built backwards: after elements
				// A, B and C it reads C, B, A.
				firstExtraColumn = EdbList.edbListConcatenate(createColumn(null, node), firstExtraColumn);
			}
			// Reversing restores the order of the elements, so the first extra column is the one
			// named XCN_TimesCited_WOS and the last is XCN_CitationBenchmark_Scopus. Reordering
			// the edb:column elements in the string changes the order both getters report.
			firstExtraColumn = EdbList.edbListReverse(firstExtraColumn);
		}
	}

}
