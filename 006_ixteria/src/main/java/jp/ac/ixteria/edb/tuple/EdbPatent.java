package jp.ac.ixteria.edb.tuple;

import jp.ac.ixteria.edb.EDB;
import jp.ac.ixteria.edb.EdbDatum;
import jp.ac.ixteria.edb.EdbEID;
import jp.ac.ixteria.edb.EdbTable;
import jp.ac.ixteria.edb.EdbTupleSpi;

import org.w3c.dom.Element;

/**
 * 特許のタプルオブジェクト。
 */
public class EdbPatent extends EdbTupleSpi {
	/**
	 * モジュール名称。
	 */
	public static final String TUPLE_SPI_XML_XN = "patent";
	static {
		// Registers this class under "patent" when the class is first initialized.
		registerTupleSpiModule(TUPLE_SPI_XML_XN,EdbPatent.class);
	}

	/**
	 * タプルオブジェクトを共通フィールドの値から生成。
	 * @param ec	このタプルが所属する実数の世界
	 * @param root	タプルの共通フィールド
	 */
	public EdbPatent(EDB ec,Element root) { super(ec,root); }

	/**
	 * 指定のテーブルに新規にタプルオブジェクトを作成して登録。
	 * @param ec	このタプルが所属する実数の世界
	 * @param table	所属させるテーブルのキャッシュオブジェクト
	 */
	public EdbPatent(EDB ec,EdbTable table) { super(ec,table); }

	/**
	 * 種別(特許/実用新案/意匠)の現在の値の固有識別子を応答。
	 * @return	種別の固有識別子。なければ EdbEID.NULL
	 */
	public EdbEID getKind() {
		mapping();
		for( EdbDatum datum : this.iterable("@.kind") ) {
			// The first kind valid at present wins. Unlike getSuccessor, its EID is returned
			// without an eidIsValid check.
			if( datum.atPresent() ) return datum.eid();
		}
		return EdbEID.NULL;
	}

	/**
	 * 指定したデータが学生の発明者を指定しているかを応答。
	 * @param datum　発明者。
	 * @return	学生であればtrue。
	 */
	public static boolean inventorIsStudent(EdbDatum datum) { return Student.datumIsStudent(datum); }
}
