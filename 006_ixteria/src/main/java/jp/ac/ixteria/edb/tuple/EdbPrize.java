package jp.ac.ixteria.edb.tuple;

import jp.ac.ixteria.edb.EDB;
import jp.ac.ixteria.edb.EdbDate;
import jp.ac.ixteria.edb.EdbDatum;
import jp.ac.ixteria.edb.EdbEID;
import jp.ac.ixteria.edb.EdbTC;
import jp.ac.ixteria.edb.EdbTable;
import jp.ac.ixteria.edb.EdbTupleSpi;

import org.w3c.dom.Element;

/**
 * 受賞のタプルオブジェクト。
 */
public class EdbPrize extends EdbTupleSpi {
	/**
	 * モジュール名称。
	 */
	public static final String TUPLE_SPI_XML_XN = "prize";
	static {
		// Registers this class under the name "prize" when the class is loaded.
		registerTupleSpiModule(TUPLE_SPI_XML_XN,EdbPrize.class);
	}

	/**
	 * タプルオブジェクトを共通フィールドの値から生成。
	 * @param ec	このタプルが所属する実数の世界
	 * @param root	タプルの共通フィールド
	 */
	public EdbPrize(EDB ec,Element root) { super(ec,root); }

	/**
	 * 指定のテーブルに新規にタプルオブジェクトを作成して登録。
	 * @param ec	このタプルが所属する実数の世界
	 * @param table	所属させるテーブルのキャッシュオブジェクト
	 */
	public EdbPrize(EDB ec,EdbTable table) { super(ec,table); }

	/**
	 * 指定した列の現在の値の固有識別子を応答。
	 * @param	cxn	列の名前。
	 * @return	固有識別子。
	 */
	private EdbEID getXXX(String cxn) {
		mapping();
		for( EdbDatum datum :  this.iterable(cxn) ) {
			if( datum.atPresent() ) return datum.eid();
		}
		return EdbEID.NULL;
	}
	/**
	 * 受賞年月日を応答。
	 * @return	受賞年月日。
	 */
	@Override
	public EdbDate getDate() {
		mapping();
		for( EdbDatum datum : this.iterable("@.date") ) {
			// Returns the first @.date datum's date, with no check of its period.
			return datum.getDate();
		}
		// When there is no date, EdbDate(0) is returned instead of null, so callers need not
		// handle null.
		return new EdbDate(0);
	}
	/**
	 * 指定したデータが学生の受賞者を指定しているかを応答。
	 * @param datum　受賞者。
	 * @return	学生であればtrue。
	 */
	public static boolean awardeeIsStudent(EdbDatum datum) { return Student.datumIsStudent(datum); }
	/**
	 * 最初の受賞者が学生であるかを応答。
	 * @return	学生であればtrue。
	 */
	public boolean firstAwardeeIsStudent() {
		mapping();
		EdbDatum datum = EdbTC.getFirstDatum(this.seek("@.awardee"));
		// With no awardee at all, the answer is false.
		if( datum==null ) return false;
		return awardeeIsStudent(datum);
	}
	/**
	 * 学生である受賞者の人数を応答。
	 * @return	学生である受賞者の人数。
	 */
	public int numberOfStudentAwardees() {
		mapping();
		int num = 0;
		for( EdbDatum datum : this.iterable("@.awardee") ) {
			// Every awardee is counted, with no check of its period.
			if( awardeeIsStudent(datum) ) num++;
		}
		return num;
	}
}
