/*
 * Wraps one tuple of the personification table, which refers to a base person through its @.person
 * column. Membership is decided much as for a person tuple: a synchronized, once-only query
 * collects available organizations that are the top organization or have it as @.upper and that
 * list this EID as a member. check_position then looks for a present member entry for this EID,
 * and isMember caches the result through position_checked. Titles play no part here.
 */
package jp.ac.ixteria.edb.tuple;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import jp.ac.ixteria.edb.EDB;
import jp.ac.ixteria.edb.EdbDatum;
import jp.ac.ixteria.edb.EdbEID;
import jp.ac.ixteria.edb.EdbTable;
import jp.ac.ixteria.edb.EdbTupleSpi;

import org.w3c.dom.Element;

/**
 * 擬人を示すテーブルのタプルオブジェクト。
 */
public class EdbPersonification extends EdbTupleSpi {
	/**
	 * モジュール名称。
	 */
	public static final String TUPLE_SPI_XML_XN = "personification";
	static {
		// Registers this class under the module name "personification" when the class is
		// initialized.
		registerTupleSpiModule(TUPLE_SPI_XML_XN,EdbPersonification.class);
	}
	/**
	 * タプルオブジェクトを共通フィールドの値から生成。
	 * @param ec	このタプルが所属する実数の世界
	 * @param root	タプルの共通フィールド
	 */
	public EdbPersonification(EDB ec,Element root) { super(ec,root);  }
	/**
	 * 指定のテーブルに新規にタプルオブジェクトを作成して登録。
	 * @param ec	このタプルが所属する実数の世界
	 * @param table	所属させるテーブルのキャッシュオブジェクト
	 */
	public EdbPersonification(EDB ec,EdbTable table) { super(ec,table); }
	/**
	 * 世界の中でこれの擬人であることを確認。
	 * @return	このタプルオブジェクトが所属する世界の中でこれの擬人を表すか。
	 */
	@Override public boolean isPersonification() { return true; }
	/**
	 * このタプルが表すデータの位置情報(URL)を応答。cmstupleと連携。
	 * @return  位置情報。
	 */
	@Override
	public String getCMSLocation() { return "http://cms.example/DAV/"+getXN()+"/S"+eid(); }

	/**
	 * この擬人が基底としている個人を応答。
	 * @return	基底としている個人の識別子。
	 */
	public EdbEID getPerson() {
		mapping();
		// Returns the first person reference that is both current and a valid EID, or EdbEID.NULL
		// when none qualifies.
		for( EdbDatum datum : this.iterable("@.person") ) {
			if( !datum.atPresent() ) continue;
			if( !datum.eidIsValid() ) continue;
			return datum.eid();
		}
		return EdbEID.NULL;
	}
	/**
	 * この擬人が現在所属する部局を検索してキャッシュに覚える。
	 */
	@SuppressWarnings("unchecked")
	private Set<EdbEID> s_affiliated_university_organizations;
	@SuppressWarnings("unchecked")
	private synchronized void retrieve_affiliated_organizations() {
		// Once-only lookup; the field is assigned after the loop, so callers never see a
		// half-filled set.
		if( s_affiliated_university_organizations!=null ) return;
		List<EdbEID> list = getEDB().egLook("organization.{OR{@.upper=\\E{"+EDB.EID_MyOrganizationTop+"} EID=\\E{"+EDB.EID_MyOrganizationTop+"}} @.member=\\E{"+eid()+"}}").eidList();
		HashSet<EdbEID> set = new HashSet<EdbEID>();
		for( EdbEID eid : list ) {
			if( !eid.isValid() ) continue;
			EdbOrganization org = getEDB().getOrganization(eid);
			if( org==null || !org.getAvailable() ) continue;
			set.add(eid);
		}
		s_affiliated_university_organizations = set;
	}
	private static final String ORGAN_MEMBER_XN = "organization.member";
	/**
	 * 所属の情報が取得済みか。
	 */
	private boolean position_checked;
	/**
	 * Set only to true by check_position, and meaningful only once position_checked is true.
	 */
	private boolean is_member;
	/**
	 * この擬人が現在の所属部局のメンバーに含まれるかを検索。
	 */
	private void check_position() {
		mapping();
		retrieve_affiliated_organizations();
		for( EdbEID oeid : s_affiliated_university_organizations ) {
			if( !oeid.isValid() ) continue;
			EdbOrganization org = getEDB().getOrganization(oeid);
			if( org==null || !org.getAvailable() ) continue;
			org.mapping();
			if( !org.isInsideOf(EDB.EID_MyOrganizationTop) ) continue;
			for( EdbDatum datum : org.iterable(ORGAN_MEMBER_XN) ) {
				if( !datum.atPresent() ) continue;
				// Any present member entry equal to this EID makes the tuple a member, and both
				// loops then stop at once.
				if( datum.eid().equals(eid()) ) is_member = true;
				if( is_member ) break;
			}
			if( is_member ) return;
		}
	}
	/**
	 * この擬人が現在の部局のメンバーかを応答。
	 * @return	メンバーか。
	 */
	public boolean isMember() {
		if( !getAvailable() ) return false;
		// The flag is set after the check, so repeated calls reuse the result; an unavailable
		// tuple returns false without checking.
		if( !position_checked ) { check_position(); position_checked = true; }
		return is_member;
	}
	/**
	 * このタプルが表す擬人の認証の為の識別子(ユーザID)を応答。
	 * @return  ユーザID文字列。
	 */
	public String getUID() { return "S"+eid(); }
	/**
	 * この擬人がパスワードを保持しているかを応答。
	 * @return  保持していればtrue。
	 */
	public boolean hasPassword() {
		mapping();
		// True whenever seek finds a @.password column, whatever that column holds.
		return seek("@.password")!=null;
	}
}
