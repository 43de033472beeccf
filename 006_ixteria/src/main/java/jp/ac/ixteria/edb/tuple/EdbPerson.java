/*
 * Wraps one tuple of the person table and answers questions about it by scanning its columns. Name
 * getters read the caption. Title, degree and sex are read by taking the first datum that is
 * current, that covers a given date, or that overlaps a period. Staff and teacher status come from
 * organizations that are the top organization or have it as @.upper and that list this EID as a
 * member, followed by a check of the titles on this person's member entry; the organization set
 * and both flags are computed once per object and then kept. User, staff and owner checks are
 * cached the same way, and the identifier getters collect current column values into sets.
 */
package jp.ac.ixteria.edb.tuple;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import jp.ac.ixteria.db.common.TextUtility;
import jp.ac.ixteria.db.logistics.Logistics;
import jp.ac.ixteria.db.logistics.Scopus;
import jp.ac.ixteria.db.logistics.orcid.ID;
import jp.ac.ixteria.db.logistics.scopus.Author;
import jp.ac.ixteria.edb.EDB;
import jp.ac.ixteria.edb.EdbAuthentication;
import jp.ac.ixteria.edb.EdbColumn;
import jp.ac.ixteria.edb.EdbDate;
import jp.ac.ixteria.edb.EdbDate2;
import jp.ac.ixteria.edb.EdbDatum;
import jp.ac.ixteria.edb.EdbEID;
import jp.ac.ixteria.edb.EdbTC;
import jp.ac.ixteria.edb.EdbTable;
import jp.ac.ixteria.edb.EdbTupleSpi;

import org.w3c.dom.Element;

/**
 * 個人を表すテーブルのタプルオブジェクト。
 */
public class EdbPerson extends EdbTupleSpi {
	/**
	 * モジュール名称。
	 */
	public static final String TUPLE_SPI_XML_XN = "person";
	static {
		// Registers this class with the superclass under the module name "person"; this runs once,
		// when the class is initialized.
		registerTupleSpiModule(TUPLE_SPI_XML_XN,EdbPerson.class);
	}
	/**
	 * タプルオブジェクトを共通フィールドの値から生成。
	 * @param ec	このタプルが所属する実数の世界
	 * @param root	タプルの共通フィールド
	 */
	public EdbPerson(EDB ec,Element root) { super(ec,root);  }
	/**
	 * 指定のテーブルに新規にタプルオブジェクトを作成して登録。
	 * @param ec	このタプルが所属する実数の世界
	 * @param table	所属させるテーブルのキャッシュオブジェクト
	 */
	public EdbPerson(EDB ec,EdbTable table) { super(ec,table); }
	/**
	 * 世界の中でこれの個人であることを確認。
	 * @return	このタプルオブジェクトが個人を表すか。
	 */
	@Override
	public boolean isPerson() { return true; }

	/**
	 * 表示名(見出し)を応答。
	 * @return  表示名の文字列。
	 */
	public String getName() { return makeCaption(); }
	/**
	 * 表示名(英語)を応答。
	 * @return  戸籍表示名(英語)。
	 */
	public String getNameEnglish() { return getCaption().getMainEnglish(); }
	/**
	 * 本名(日本語)を応答。
	 * @return  戸籍名(日本語)。
	 */
	public String getNameJapanese() { return getCaption().getMainJapanese(); }
	/**
	 * 名前のふりがなを応答。
	 * @return	戸籍名のふりがな(日本語)。
	 */
	public String getNamePronounce() { return getCaption().getMainPronounce(); }
	/**
	 * この個人の電子メールアドレスを応答。
	 * @return	電子メールアドレス。
	 */
	public String getEMail() {
		mapping();
		// Picks columns by type name rather than column name, so any column typed EMAIL qualifies.
		// The first datum with valid English text wins, and null means none was found.
		for( EdbTC tc : this ) {
			if( !tc.getTypeName().equals("EMAIL") || tc.isEmpty() ) continue;
			for( EdbDatum datum : tc ) {
				if( datum.EnglishIsValid() ) return datum.getEnglish();
			}
		}
		return null;
	}
	/**
	 * 現在の個人を表す職名を表す文字列を応答。
	 * @return	職名を表す文字列。
	 */
	public String getTitleString() {
		mapping();
		// The first title datum valid today wins, so if several are current the iteration order
		// decides. With none current the result is an empty string, not null.
		for( EdbDatum datum : this.iterable("@.title") ) {
			if( datum.atPresent() ) return datum.makeCaption();
		}
		return "";
	}
	/**
	 * 現在の個人を表す職名を表す固有识别子を応答。
	 * @return	職名を表す固有识别子。
	 */
	public EdbEID getTitle() {
		mapping();
		for( EdbDatum datum : this.iterable("@.title") ) {
			if( datum.atPresent() ) return datum.eid();
		}
		return EdbEID.NULL;
	}
	/**
	 * 指定した期間に対応する個人の職名の固有识别子を応答。
	 * @param f	開始日。
	 * @param t	終了日。
	 * @return	職名を表す固有识别子。
	 */
	public EdbEID getTitle(EdbDate f, EdbDate t) {
		mapping();
		for( EdbDatum datum : this.iterable("@.title") ) {
			// Dates are compared as ints from intValue(). Any title whose period overlaps f..t
			// matches, so a span that covers two titles returns whichever comes first.
			if( datum.overlapPeriod(f.intValue(),t.intValue()) ) return datum.eid();
		}
		return EdbEID.NULL;
	}
	/**
	 * 指定の属性の値を応答。
	 * @param	cxn	列名称。
	 * @param	d	対象年月日。
	 * @return	属性値を表す固有识别子。
	 */
	public EdbEID getXXX(String cxn, EdbDate d) {
		mapping();
		for( EdbDatum datum : this.iterable(cxn) ) {
			// Uses inPeriod for a single day d rather than atPresent, so getTitle(d) and
			// getDegree(d) can answer for past dates.
			if( datum.inPeriod(d) ) return datum.eid();
		}
		return EdbEID.NULL;
	}
	/**
	 * 日付に対応する個人の職名の識別子を応答。
	 * @param d	対象年月日。
	 * @return	固有识别子。
	 */
	public EdbEID getTitle(EdbDate d) { return getXXX("@.title",d); }
	/**
	 * 日付に対応する学位の固有识别子を応答。
	 * @param d	対象年月日。
	 * @return	固有识别子。
	 */
	public EdbEID getDegree(EdbDate d) { return getXXX("@.degree",d); }
	/**
	 * 現在保持している学位を示す文字列を応答。
	 * @return	学位を示す文字列。
	 */
	public String getDegreeString() {
		mapping();
		for( EdbDatum datum : this.iterable("@.degree") ) {
			if( datum.atPresent() ) return datum.makeCaption(8);
		}
		return "";
	}
	/**
	 * 現在保持している学位の正式名称を示す文字列を応答。
	 * @return	学位の正式名称を示す文字列。
	 */
	public String getOfficialNameOfDegreeString() {
		mapping();
		for( EdbDatum datum : this.iterable("@.officialnameofdegree") ) {
			if( datum.atPresent() ) return datum.makeCaption(8);
		}
		return "";
	}
	/**
	 * 指定した属性/列のEID値を応答。
	 * @param	cxn	属性列の名前。
	 * @return	値。
	 */
	private EdbEID getXXX(String cxn) {
		// Shared by getDegree, getSex, isMale and isFemale: it returns the first current datum of
		// column cxn, or EdbEID.NULL when there is none.
		mapping();
		for( EdbDatum datum :  this.iterable(cxn) ) {
			if( datum.atPresent() ) return datum.eid();
		}
		return EdbEID.NULL;
	}
	/**
	 * 現在の学位の識別子を応答。
	 * @return	学位の固有识别子。
	 */
	public EdbEID getDegree() { return getXXX("@.degree"); }
	/**
	 *  現在での性別を表す属性値の固有识别子を応答。
	 *  @return	性別の固有识别子。
	 */
	public EdbEID getSex() { return getXXX("@.sex"); }
	/**
	 * 現在での性別が"男性"であるかを返す。
	 * @return	"男性"であるか。
	 */
	public boolean isMale() { return getXXX("@.sex").equals(EdbSex.EID_Male); }
	/**
	 * 現在での性別が"女性"であるかを返す。
	 * @return	"女性"であるか。
	 */
	public boolean isFemale() { return getXXX("@.sex").equals(EdbSex.EID_Female); }
	/**
	 * 生年月日を応答。
	 * @return  生年月日。
	 */
	public EdbDate getBirthday() {
		mapping();
		// Returns the date of the first birthday datum with no period check, or null when the
		// column has no datum.
		for( EdbDatum datum : this.iterable("@.birthday") ) return datum.getDate();
		return null;
	}
	/**
	 * パスワード文字列を応答。
	 * @return  パスワード文字列。
	 */
	public String getPassword() {
		mapping();
		// Same scan as getEMail, but for columns typed PASSPHRASE.
		for( EdbTC tc : this ) {
			if( !tc.getTypeName().equals("PASSPHRASE") || tc.isEmpty() ) continue;
			for( EdbDatum datum : tc ) {
				if( datum.EnglishIsValid() ) return datum.getEnglish();
			}
		}
		return null;
	}
	/**
	 * ユーザキャッシュ。
	 */
	private int is_user = 0;
	/**
	 * スタッフキャッシュ。
	 */
	private int is_staff = 0;
	/**
	 * 特別ユーザキャッシュ。
	 */
	private int is_odin = 0;

	/**
	 * 所属の教職員所属の情報が取得済みか。
	 */
	private boolean position_checked;
	/**
	 * 所属の教職員に該当デシタか。(所属が取得済みの時のみ有効。)
	 */
	private boolean is_personnel;
	/**
	 * 所属の教員に該当デシタか。(所属が取得済みの時のみ有効。)
	 */
	private boolean is_teacher;
	/**
	 * この個人が現在所属する部局を検索してキャッシュに覚える。
	 */
	@SuppressWarnings("unchecked")
	private Set<EdbEID> s_affiliated_university_organizations;
	/**
	 * Column names used to read an organization's member entries and the title sub-column nested
	 * inside each member datum.
	 */
	private static final String ORGAN_MEMBER_XN = "organization.member";
	private static final String ORGAN_MEMBER_TITLE_XN = "organization.member.title";
	@SuppressWarnings("unchecked")
	private synchronized void retrieve_affiliated_organizations() {
		// Because the method is synchronized and tests for null first, the query runs once per
		// object, and the field is assigned only after the set is complete.
		if( s_affiliated_university_organizations!=null ) return;
		List<EdbEID> list = getEDB().egLook("organization.{OR{@.upper=\\E{"+EDB.EID_MyOrganizationTop+"} EID=\\E{"+EDB.EID_MyOrganizationTop+"}} @.member=\\E{"+eid()+"}}").eidList();
		HashSet<EdbEID> set = new HashSet<EdbEID>();
		for( EdbEID eid : list ) {
			// Invalid EIDs and organizations that are missing or unavailable are dropped, so the
			// cached set holds only organizations that were available at lookup time.
			if( !eid.isValid() ) continue;
			EdbOrganization org = getEDB().getOrganization(eid);
			if( org==null || !org.getAvailable() ) continue;
			set.add(eid);
		}
		s_affiliated_university_organizations = set;
	}
	/**
	 * この個人が現在所属する部局の職位を、教職員かどうか検索。
	 */
	private void check_position() {
		mapping();
		retrieve_affiliated_organizations();
		for( EdbEID oeid : s_affiliated_university_organizations ) {
			if( !oeid.isValid() ) continue;
			EdbOrganization org = getEDB().getOrganization(oeid);
			if( org==null || !org.getAvailable() ) continue;
			org.mapping();
			// An organization matched by the query is still skipped unless it is currently inside
			// the top organization.
			if( !org.isInsideOf(EDB.EID_MyOrganizationTop) ) continue;
			for( EdbDatum datum : org.iterable(ORGAN_MEMBER_XN) ) {
				if( !datum.atPresent() ) continue;
				// Only present member entries for this EID count; each one carries this person's
				// titles in that organization as nested data.
				if( datum.eid().equals(eid()) ) {
					for( EdbTC ttc : datum ) {
						if( ttc.getXN().equals(ORGAN_MEMBER_TITLE_XN) ) {
							for( EdbDatum td : ttc ) {
								// Each present title with a valid EID can raise either flag. Flags
								// are only ever set to true, never cleared.
								if( !td.atPresent() || !td.eidIsValid() ) continue;
								if( getEDB().titleIsPersonnel(td) ) is_personnel = true;
								if( getEDB().titleIsTeacher(td) ) is_teacher = true;
							}
						}
					}
				}
				// Once both flags are true nothing more can change, so the member scan and then
				// the organization scan stop early.
				if( is_personnel && is_teacher ) break;
			}
			if( is_personnel && is_teacher ) return;
		}
	}
	/**
	 * この個人は現在の大学の教職員に含まれるか。
	 * @return	含まれるか。
	 */
	public boolean isPersonnel() {
		if( !getAvailable() ) return false;
		// position_checked is set after check_position returns, so isPersonnel and isTeacher share
		// one computation. An unavailable person returns false before any caching.
		if( !position_checked ) { check_position(); position_checked = true; }
		return is_personnel;
	}
	/**
	 * この個人は現在の大学の教員に含まれるか。
	 * @return	含まれるか。
	 */
	public boolean isTeacher() {
		if( !getAvailable() ) return false;
		if( !position_checked ) { check_position(); position_checked = true; }
		return is_teacher;
	}
	/**
	 * この個人は指定した期間に於いて大学の教員に含まれるか。
	 * @return	含まれるか。
	 */
	public boolean isTeacher(EdbDate2 period) {
		// This variant is not cached. It walks the same organizations, but tests membership,
		// organization placement and titles for overlap with period instead of being current, and
		// returns true at the first teacher title found.
		if( !getAvailable() ) return false;
		mapping();
		retrieve_affiliated_organizations();
		for( EdbEID oeid : s_affiliated_university_organizations ) {
			if( !oeid.isValid() ) continue;
			EdbOrganization org = getEDB().getOrganization(oeid);
			if( org==null || !org.getAvailable() ) continue;
			org.mapping();
			if( !org.isInsideOf(EDB.EID_MyOrganizationTop,period) ) continue;
			for( EdbDatum datum : org.iterable(ORGAN_MEMBER_XN) ) {
				if( !datum.eid().equals(eid()) || !datum.overlapPeriod(period) ) continue;
				for( EdbTC ttc : datum ) {
					if( !ttc.getXN().equals(ORGAN_MEMBER_TITLE_XN) ) continue;
					for( EdbDatum td : ttc ) {
						if( !td.eidIsValid() || !td.overlapPeriod(period) ) continue;
						if( getEDB().titleIsTeacher(td) ) return true;
					}
				}
			}
		}
		return false;
	}
	/**
	 * 一般的なユーザであるかを返す。
	 * @return   ユーザであるか。
	 */
	public boolean isUser() {
		if( !getAvailable() ) return false;
		// is_user is tri-state: 0 means not yet known, 1 means yes, 2 means no. When authlevel
		// holds text the answer comes from it; otherwise egIsUser decides. isStaff and isOdin
		// follow the same pattern with their own fields.
		if( is_user==0 ) {
			if( TextUtility.textIsValid(authlevel) ) {
				is_user = EdbAuthentication.isUser(authlevel) ? 1 : 2;
			} else {
				is_user = getEDB().egIsUser(eid()) ? 1 : 2;
			}
		}
		return is_user==1;
	}
	/**
	 * キャッシュ操作者であるかを返す。
	 * @return   キャッシュ操作者であるか。
	 */
	public boolean isStaff() {
		if( !getAvailable() ) return false;
		if( is_staff==0 ) {
			if( TextUtility.textIsValid(authlevel) ) {
				is_staff = EdbAuthentication.isStaff(authlevel) ? 1 : 2;
			} else {
				is_staff = getEDB().egIsStaff(eid()) ? 1 : 2;
			}
		}
		return is_staff==1;
	}
	/**
	 * システムオーナーであるかを返す。
	 * @return   システムオーナーであるか。
	 */
	public boolean isOdin() {
		if( !getAvailable() ) return false;
		if( is_odin==0 ) {
			if( TextUtility.textIsValid(authlevel) ) {
				is_odin = EdbAuthentication.isOdin(authlevel) ? 1 : 2;
			} else {
				is_odin = getEDB().egIsOdin(eid()) ? 1 : 2;
			}
		}
		return is_odin==1;
	}
	/**
	 * このタプルが表すデータの位置情報(URL)を応答。cmstupleと連携。
	 * @return  位置情報。
	 */
	@Override
	public String getCMSLocation() {
		return "http://cms.example/DAV/"+getXN()+"/S"+eid();
	}
	/**
	 * このタプルに対応する個別情報の位置(URI)を応答するメソッド。
	 * @return	ERDのコンテンツで伝達するデータの位置(URI)。
	 */
	@Override
	public String getERDLocation() {
		return "http://pub2.example/ERD/"+getXN()+"/"+eid()+"/profile-ja.html";
	}
	/**
	 * このタプルが表す個人の認証の為の識別子(ユーザID)を応答。
	 * @return  ユーザID文字列。
	 */
	public String getUID() { return "S"+eid(); }
	/**
	 * この個人がパスワードを保持しているかを応答。
	 * @return  保持していればtrue。
	 */
	public boolean hasPassword() {
		// Checks only whether seek finds a @.password column on this tuple, whereas getPassword
		// looks for PASSPHRASE-typed columns that hold text.
		mapping();
		return seek("@.password")!=null;
	}

	/**
	 * Collects the usable English text of each current datum in column cxn. Duplicates collapse in
	 * the set, and an empty set means there is no current value.
	 */
	private Set<String> getStringSet(String cxn) {
		mapping();
		Set<String> set = new HashSet<String>();
		for( EdbDatum datum : iterable(cxn) ) {
			if( !datum.atPresent() ) continue;
			set.add(datum.getUsableEnglish());
		}
		return set;
	}
	public Set<String> getERAD() {
		return getStringSet("@.gasr");
	}
	public Set<String> getPIN() {
		return getStringSet("@.personnelnumber");
	}
	public Set<String> getWOS() {
		return getStringSet("@.wos");
	}
	public Set<String> getScopus() {
		return getStringSet("@.scopus");
	}
	public Set<Logistics.Id<Scopus.AuthorIdHandler>> getScopusIds() {
		Set<Logistics.Id<Scopus.AuthorIdHandler>> set = new HashSet();
		for( String auid : getScopus() ) {
			set.add(Author.idHandler.createId(auid));
		}
		return set;
	}
	public Set<String> getResearchmap() {
		return getStringSet("@.researchmap");
	}
	public boolean addScopus(String id) {
		// Returns false with no change when id is already a current value or the table has no
		// @.scopus column. Otherwise it creates the column on this tuple if it is missing, adds a
		// datum built from id, and returns true.
		if( getStringSet("@.scopus").contains(id) ) return false;
		EdbColumn ci = getTable().seek("@.scopus");
		if( ci==null ) return false;
		EdbTC tc = seek(ci);
		if( tc==null ) { tc=new EdbTC(this,ci); append(tc); }
		tc.add(new EdbDatum(tc,id,null,null));
		return true;
	}
	public Set<Logistics.Id> getORCID() {
		Set<Logistics.Id> set = new HashSet();
		for( String orcid : getStringSet("@.orcid") ) {
			// Each value is normalized by modifyIDText first, and values that then fail
			// checkIDText are skipped.
			orcid = ID.idHandler.modifyIDText(orcid);
			if( !ID.idHandler.checkIDText(orcid) ) continue;
			Logistics.Id id = ID.idHandler.createId(orcid);
			set.add(id);
		}
		return set;
	}
}
