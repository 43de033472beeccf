package jp.ac.ixteria.edb.tuple;

import jp.ac.ixteria.edb.EDB;
import jp.ac.ixteria.edb.EdbDatum;
import jp.ac.ixteria.edb.EdbTable;
import jp.ac.ixteria.edb.EdbTupleSpi;

import org.w3c.dom.Element;

/**
 *  職名のタプルオブジェクト。(Parallelism Type)
 */
public class EdbTitle extends EdbTupleSpi {
	/**
	 * モジュール名称。
	 */
	public static final String TUPLE_SPI_XML_XN = "title";
	static {
		// Registers this class under the name "title" when the class is loaded.
		registerTupleSpiModule(TUPLE_SPI_XML_XN,EdbTitle.class);
	}

	/**
	 * Title の属性 Value Descriptor のEID値
	 */
	public static final int EID_ATTRIBUTE_Personnel = 245824; // 教職員
	public static final int EID_ATTRIBUTE_Teacher = 245825; // 教員
	public static final int EID_ATTRIBUTE_RegularTeacher = 245832; // 常勤教員
	public static final int EID_ATTRIBUTE_ExecutiveStaff = 245833; // 常勤役員
	public static final int EID_ATTRIBUTE_Student = 245827; // 学生
	public static final int EID_ATTRIBUTE_FullTime = 245839; // 常勤
	public static final int EID_ATTRIBUTE_PartTime = 245840; // 非常勤
	/**
	 * 職名EID
	 */
	public static final int EID_ProfessorEmeritus = 74016; // 名誉教授

	/**
	 * タプルオブジェクトを共通フィールドの値から生成。
	 * @param ec	このタプルが所属する実数の世界。
	 * @param root	タプルの共通フィールド。
	 */
	public EdbTitle(EDB ec,Element root) { super(ec,root);  }

	/**
	 * 指定のテーブルに新規にタプルオブジェクトを作成して登録。
	 * @param ec	このタプルが所属する実数の世界
	 * @param table	所属させるテーブルのキャッシュオブジェクト
	 */
	public EdbTitle(EDB ec,EdbTable table) { super(ec,table); }

	/**
	 * 新しく作成して世界に登録。
	 * @param ec	このタプルが所属する実数の世界。
	 * @return  タプルオブジェクト。
	 */
	public static EdbTitle createTuple(EDB ec) { return new EdbTitle(ec,ec.getTable(TUPLE_SPI_XML_XN)); }

	/**
	 * この職名が常勤教員を表すものかを返す。
	 * @return	この職名が常勤教員を表すものか。
	 */
	public boolean isRegularTeacher() { return getEDB().titleIsRegularTeacher(eid()); }

	/**
	 * この職名が教員を表すものかを返す。
	 * @return	この職名が教員を表すものか。
	 */
	public boolean isTeacher() { return getEDB().titleIsTeacher(eid()); }

	/**
	 * この職名が教職員を表すものかを返す。
	 * @return	この職名が教職員を表すものか。
	 */
	public boolean isPesonnel() { return getEDB().titleIsPersonnel(eid()); }

	/**
	 * この職名が常勤の属性を持つかを返す。
	 * @return	この職名が常勤の属性を持つか。
	 */
	public boolean isFullTime() {
		mapping();
		for( EdbDatum datum : this.iterable("@.attribute") ) {
			// True when any @.attribute value equals EID_ATTRIBUTE_FullTime, whatever its period,
			// so a title can be both full-time and part-time.
			if( datum.eid().equals(EID_ATTRIBUTE_FullTime) ) return true;
		}
		return false;
	}
	/**
	 * この職名が非常勤の属性を持つかを返す。
	 * @return	この職名が非常勤の属性を持つか。
	 */
	public boolean isPartTime() {
		mapping();
		for( EdbDatum datum : this.iterable("@.attribute") ) {
			// Same test for the part-time attribute; it is independent of isFullTime.
			if( datum.eid().equals(EID_ATTRIBUTE_PartTime) ) return true;
		}
		return false;
	}
}
