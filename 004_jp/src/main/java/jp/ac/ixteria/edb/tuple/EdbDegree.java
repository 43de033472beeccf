package jp.ac.ixteria.edb.tuple;

import jp.ac.ixteria.edb.EDB;
import jp.ac.ixteria.edb.EdbTable;
import jp.ac.ixteria.edb.EdbTupleSpi;

import org.w3c.dom.Element;

/**
 * 学歴の組情報を保持するクラス．
 * 
 */
public class EdbDegree extends EdbTupleSpi {
	/** このクラスのXN */
	public static final String TUPLE_SPI_XML_XN = "degree";

	/** 準学士 */
	public static final int EID_Diploma = 443398; // 準学士
	/** 準学士（専門職大学） */
	public static final int EID_AdvancedDiploma = 443399; // 準学士（専門職大学）

	/** 短期大学士 */
	public static final int EID_Associate1 = 415423; // 短期大学士
	/** 高等学校専攻科修了 */
	public static final int EID_Associate2 = 442950; // 高等学校専攻科修了

	/** 学士 */
	public static final int EID_Bachelor = 10347; // 学士
	/** 修士 */
	public static final int EID_Master = 10348; // 修士
	/** 博士 */
	public static final int EID_Doctor = 10349; // 博士

	/** このクラスをXMLのTupleSpiクラストークンから利用できるように
	 * このクラスのXMLでのXNとクラスの関係登録する。 */
	static {
		// Runs once when the class is loaded; until then the "degree" XN is not bound to this
		// class.
		registerTupleSpiModule(TUPLE_SPI_XML_XN, EdbDegree.class);
	}

	/////////////////////////////////////////////////
	// コンストラクタ
	/////////////////////////////////////////////////
	
	/** XMLの要素からの構築を行うコンストラクタ．<br>
	 * 　コンストラクタはEDBを構築する場合，テーブルからTuple要素がXMLに入力されて構築される時などに
	 * 用いられる．
	 */
	public EdbDegree(EDB ec, Element root) {
		super(ec, root);
	}

	/** テーブルからの構築を行うコンストラクタ．<br>
	 * 　コンストラクタはEDBを構築する場合，テーブルからTuple要素がXMLに入力されて構築される時などに
	 * 用いられる．
	 */
	public EdbDegree(EDB ec, EdbTable table) {
		super(ec, table);
	}

	/** 新たに一人分の学歴を作るメソッド．<br>
	 * プログラム中で，新たに一人分の学歴の情報をするとき用いる。<br>
	 * @param ec EDB
	 * @return 作られた組
	 */
	public static EdbDegree createTuple(EDB ec) {
		// Takes the table by the same XN used for registration, so both must name the same table.
		return new EdbDegree(ec, ec.getTable(TUPLE_SPI_XML_XN));
	}
}
