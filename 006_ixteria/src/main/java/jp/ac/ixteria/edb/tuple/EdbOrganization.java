package jp.ac.ixteria.edb.tuple;

import java.util.HashSet;
import java.util.Set;

import jp.ac.ixteria.edb.EDB;
import jp.ac.ixteria.edb.EdbCaption;
import jp.ac.ixteria.edb.EdbCatalogue;
import jp.ac.ixteria.edb.EdbDate;
import jp.ac.ixteria.edb.EdbDate2;
import jp.ac.ixteria.edb.EdbDatum;
import jp.ac.ixteria.edb.EdbEID;
import jp.ac.ixteria.edb.EdbEIDHolder;
import jp.ac.ixteria.edb.EdbTable;
import jp.ac.ixteria.edb.EdbTuple;
import jp.ac.ixteria.edb.EdbTupleSpi;

import org.w3c.dom.Element;

/**
 * 組織のタプルオブジェクト。
 * 構成員(@.member)には個人・擬人と下位の組織が含まれ、上位組織は @.upper で示される。
 */
public class EdbOrganization extends EdbTupleSpi {
	/**
	 * モジュール名称。
	 */
	public static final String TUPLE_SPI_XML_XN = "organization";
	static {
		// Registers this class under "organization" when the class is first initialized.
		registerTupleSpiModule(TUPLE_SPI_XML_XN,EdbOrganization.class);
	}

	/** 構成員のXN */
	private static final String MEMBER_XN = "@.member";
	/** 上位組織のXN */
	private static final String UPPER_XN = "@.upper";
	/** 後継組織のXN */
	private static final String SUCCESSOR_XN = "@.successor";
	/** 組織属性のXN */
	private static final String ATTRIBUTE_XN = "@.attribute";

	/**
	 * タプルオブジェクトを共通フィールドの値から生成。
	 * @param ec	このタプルが所属する実数の世界
	 * @param root	タプルの共通フィールド
	 */
	public EdbOrganization(EDB ec,Element root) { super(ec,root); }

	/**
	 * 指定のテーブルに新規にタプルオブジェクトを作成して登録。
	 * @param ec	このタプルが所属する実数の世界
	 * @param table	所属させるテーブルのキャッシュオブジェクト
	 */
	public EdbOrganization(EDB ec,EdbTable table) { super(ec,table); }

	/**
	 * 世界の中でこれが組織であることを確認。
	 * @return	true
	 */
	@Override public boolean isOrganization() { return true; }

	/**
	 * 構成員(個人・擬人・下位組織)の走査。期間は問わない。
	 * @return	構成員のデータの走査
	 */
	public Iterable<EdbDatum> members() {
		mapping();
		return this.iterable(MEMBER_XN);
	}

	/**
	 * 後継組織を応答。
	 * @return	最初の有効な後継組織の識別子。なければ EdbEID.NULL
	 */
	public EdbEID getSuccessor() {
		// Entries are tried in stored order, and those without a valid EID are skipped. The period
		// of an entry is not checked.
		mapping();
		for( EdbDatum datum : this.iterable(SUCCESSOR_XN) ) {
			if( datum.eidIsValid() ) return datum.eid();
		}
		return EdbEID.NULL;
	}

	/**
	 * この組織が現在、指定の組織の内部(その組織自身か、上位組織をたどって到達できる)にあるかを応答。
	 * @param top	上位の組織
	 * @return	内部にあればtrue
	 */
	public boolean isInsideOf(EdbEIDHolder top) {
		// Each query gets its own visited set, so nothing carries over between calls.
		return isInsideOf(top.eid(),null,new HashSet<EdbEID>());
	}

	/**
	 * この組織が指定の期間に、指定の組織の内部にあったかを応答。
	 * 期間と重なる上位組織の指定をたどる。
	 * @param top	上位の組織
	 * @param period	期間
	 * @return	内部にあればtrue
	 */
	public boolean isInsideOf(EdbEIDHolder top,EdbDate2 period) {
		return isInsideOf(top.eid(),period,new HashSet<EdbEID>());
	}

	private boolean isInsideOf(EdbEID top,EdbDate2 period,Set<EdbEID> visited) {
		// The match test comes before the visited check, so an organization is inside itself. A
		// cycle of upper links that never reaches top ends in false instead of recursing forever.
		if( eid().equals(top) ) return true;
		// 上位組織の循環を断つ
		if( !visited.add(eid()) ) return false;
		mapping();
		for( EdbDatum datum : this.iterable(UPPER_XN) ) {
			if( !datum.eidIsValid() ) continue;
			// Without a period only entries valid at present count. With one, any overlap is
			// enough.
			if( period==null ? !datum.atPresent() : !datum.overlapPeriod(period) ) continue;
			EdbOrganization upper = getEDB().getOrganization(datum);
			// Upper entries that getOrganization does not resolve are skipped rather than ending
			// the search.
			if( upper!=null && upper.isInsideOf(top,period,visited) ) return true;
		}
		return false;
	}

	/**
	 * この組織が研究クラスターかを応答。
	 * 組織属性(@.attribute)の名称が研究クラスターを表すときにtrue。
	 * @return	研究クラスターであればtrue
	 */
	public boolean isResearchCluster() {
		mapping();
		for( EdbDatum datum : this.iterable(ATTRIBUTE_XN) ) {
			if( !datum.eidIsValid() ) continue;
			EdbTuple attr = getEDB().getTuple(datum);
			if( attr==null ) continue;
			EdbCaption cap = attr.getCaption(EdbCaption.CAP_nobracket,null);
			String ja = cap.getMainJapanese();
			String en = cap.getMainEnglish();
			// The first valid attribute whose Japanese name contains クラスター, or whose English name
			// contains cluster in any case, gives true. A missing language is ignored.
			if( (ja!=null && ja.contains("クラスター")) || (en!=null && en.toLowerCase().contains("cluster")) ) return true;
		}
		return false;
	}

	/**
	 * 指定日にこの組織(下位組織を含む)に所属する個人・擬人を集める。
	 * @param d	日付 (nullのときは期間を問わない)
	 * @return	個人・擬人のカタログ
	 */
	public EdbCatalogue collectPersonsAt(EdbDate d) {
		EdbCatalogue ca = new EdbCatalogue(getEDB());
		collectPersons(ca,d,new HashSet<EdbEID>());
		return ca;
	}

	/**
	 * 期間を問わず、この組織(下位組織を含む)に所属したことのある個人・擬人を集める。
	 * @return	個人・擬人のカタログ
	 */
	public EdbCatalogue collectPersonsAtAnytime() {
		return collectPersonsAt(null);
	}

	private void collectPersons(EdbCatalogue ca,EdbDate d,Set<EdbEID> visited) {
		// 下位組織の循環を断つ
		if( !visited.add(eid()) ) return;
		for( EdbDatum datum : members() ) {
			if( !datum.eidIsValid() ) continue;
			// A null date accepts members of any period.
			if( d!=null && !datum.inPeriod(d) ) continue;
			EdbTuple member = getEDB().getTuple(datum);
			if( member==null ) continue;
			// Organizations are descended into and persons and personifications are collected. Any
			// other kind of tuple is ignored.
			if( member.isOrganization() ) {
				((EdbOrganization)member).collectPersons(ca,d,visited);
			}
			else if( member.isPerson() || member.isPersonification() ) {
				ca.add(member.eid());
			}
		}
	}
}
