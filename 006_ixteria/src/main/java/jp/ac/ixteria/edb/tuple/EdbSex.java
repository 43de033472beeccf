package jp.ac.ixteria.edb.tuple;

import jp.ac.ixteria.edb.EDB;
import jp.ac.ixteria.edb.EdbTable;
import jp.ac.ixteria.edb.EdbTupleSpi;

import org.w3c.dom.Element;

/**
 * 性別のタプルオブジェクト。(Parallelism Type)
 */
public class EdbSex extends EdbTupleSpi {
	/**
	 * モジュール名称。
	 */
	public static final String TUPLE_SPI_XML_XN = "sex";
	static {
		// Registers this class under the name "sex"; EdbPerson compares its @.sex value against
		// the EIDs below.
		registerTupleSpiModule(TUPLE_SPI_XML_XN,EdbSex.class);
	}

	/**
	 * Value DescriptorのEID値
	 */
	public static final int EID_Male = 10042;
	/**
	 * EdbPerson.isFemale compares the person's current @.sex value with this EID; a person with no
	 * value is neither male nor female.
	 */
	public static final int EID_Female = 10043;

	/**
	 * タプルオブジェクトを共通フィールドの値から生成。
	 * @param ec	このタプルが所属する実数の世界。
	 * @param root	タプルの共通フィールド。
	 */
	public EdbSex(EDB ec,Element root) { super(ec,root); }

	/**
	 * 指定のテーブルに新規にタプルオブジェクトを作成して登録。
	 * @param ec	このタプルが所属する実数の世界
	 * @param table	所属させるテーブルのキャッシュオブジェクト
	 */
	public EdbSex(EDB ec,EdbTable table) { super(ec,table); }

	/**
	 * 新しく作成して世界に登録。
	 * @param ec	このタプルが所属する実数の世界
	 * @return  タプルオブジェクト。
	 */
	public static EdbSex createTuple(EDB ec) { return new EdbSex(ec,ec.getTable(TUPLE_SPI_XML_XN)); }
}
