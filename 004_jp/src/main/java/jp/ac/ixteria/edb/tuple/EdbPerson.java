package jp.ac.ixteria.edb.tuple;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import jp.ac.ixteria.db.common.TextUtility;
import jp.ac.ixteria.db.logistics.ERAD;
import jp.ac.ixteria.db.logistics.Logistics;
import jp.ac.ixteria.db.logistics.ORCID;
import jp.ac.ixteria.db.logistics.PA;
import jp.ac.ixteria.db.logistics.Scopus;
import jp.ac.ixteria.db.logistics.WebOfScience;
import jp.ac.ixteria.db.logistics.researchmap.RID;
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
 * 人情報を保持するクラス．
 * 
 */
public class EdbPerson extends EdbTupleSpi {
	/** このクラスのXN */
	public static final String TUPLE_SPI_XML_XN = "person";

	/** 人が所属する組織のXN．
	 */
	private static final String ORGAN_MEMBER_XN = "organization.member";

	/** 人が所属する組織の所属者の肩書のXN．<br>
	 * 所属者の肩書には，所属者が大学の教員等であるかなどの情報も含まれる．
	 */
	private static final String ORGAN_MEMBER_TITLE_XN = "organization.member.title";

	/** 真偽値が未定であることを示すフラグ値 */
	private static final int IS_UNKNOWN = 0;
	/** 真偽値が真であることを示すフラグ値 */
	private static final int IS_TRUE = 1;
	/** 真偽値が偽であることを示すフラグ値 */
	private static final int IS_FALSE = 2;

	/** 職位を調べ済みであるか否かのフラグ */
	private boolean position_checked;
	/** 大学の職員であるか否かのフラグ */
	private boolean is_personnel;
	/** 大学の教員であるか否かのフラグ */
	private boolean is_teacher;
	/** 人の所属組織のリスト */
	private Set<EdbEID> s_affiliated_university_organizations;

	/////////////////////////////////////////////////
	// コンストラクタ
	/////////////////////////////////////////////////

	/** XMLの要素からの構築を行うコンストラクタ．<br>
	 * コンストラクタはEDBを構築する場合，テーブルからTuple要素がXMLに入力されて構築される時などに
	 * 用いられる．
	 */
	public EdbPerson(EDB ec, Element root) {
		super(ec, root);
	}

	/** テーブルからの構築を行うコンストラクタ．<br>
	 * コンストラクタはEDBを構築する場合，テーブルからTuple要素がXMLに入力されて構築される時などに
	 * 用いられる．
	 */
	public EdbPerson(EDB ec, EdbTable table) {
		super(ec, table);
	}

	/** 自分自身が人間であることを明示する．<br>
	 * @return 人間の場合は true, 人間でない場合は false
	 */
	@Override
	public boolean isPerson() {
		return true;
	}

    /** この人の名前を取得する．
     * @return 名前
     */
	public String getName() {
		return makeCaption();
	}

    /** この人の名前(英語表記)を取得する．<br>
     *  人の名前は英語表記で取得される．
     * @return 名前(英語表記)
     */
	public String getNameEnglish() {
		return getCaption().getMainEnglish();
	}

    /** この人の名前(日本語表記)を取得する．<br>
     *  人の名前は表記が存在する場合日本語表記で取得される．
     * @return 名前(日本語表記)
     */
	public String getNameJapanese() {
		return getCaption().getMainJapanese();
	}

    /** この人の名前(読み仮名)を取得する．<br>
     *  人の名前は読み仮名が存在する場合読み仮名で取得される．
     * @return 名前(読み仮名)
     */
	public String getNamePronounce() {
		return getCaption().getMainPronounce();
	}

	/** この人の email アドレスを得る．
	 * @return email地, or null
	 */
	public String getEMail() {
		mapping();
		for (EdbTC tc : this) {
			// The first valid English value found in any non-empty EMAIL column is returned.
			if (tc.getTypeName().equals("EMAIL") && !tc.isEmpty()) {
				for (EdbDatum datum : tc) {
					if (datum.EnglishIsValid())
						return datum.getEnglish();
				}
			}
		}
		return null;
	}

	/** この人の肩書を表す単語を得る．なければ空文字列を返す．
	 * @return 得られた肩書
	 */
	public String getTitleString() {
		mapping();
		for (EdbDatum datum : iterable("@.title")) {
			if (datum.atPresent())
				return datum.makeCaption();
		}
		return "";
	}

	/** この人の肩書OIDを得る．なければ EdbEID.NULL を返す
	 * @return 得られた肩書OID
	 */
	public EdbEID getTitle() {
		mapping();
		for (EdbDatum datum : iterable("@.title")) {
			if (datum.atPresent())
				return datum.eid();
		}
		return EdbEID.NULL;
	}

	/** 指定した期間における肩書OIDを得る．なければ EdbEID.NULL を返す．<br>
	 * 肩書OIDの中に，指定した期間内に有効な肩書のものが存在しない場合，EdbEID.NULL が返る．
	 * @param f 期間の開始年月日
	 * @param t 期間の終了年月日
	 * @return 得られた肩書OID
	 */
	public EdbEID getTitle(EdbDate f, EdbDate t) {
		mapping();
		for (EdbDatum datum : iterable("@.title")) {
			// Returns the first title overlapping f to t, present or not; f and t must be non-null
			// since intValue is called on both.
			if (datum.overlapPeriod(f.intValue(),t.intValue()))
				return datum.eid();
		}
		return EdbEID.NULL;
	}

	/** 指定した期間における属性OIDを得る．なければ EdbEID.NULL を返す．<br>
	 * @param cxn　属性のXN
	 * @param d 期間
	 * @return 得られた属性OID
	 */
	public EdbEID getXXX(String cxn,EdbDate d) {
		mapping();
		for (EdbDatum datum : iterable(cxn)) {
			if (datum.inPeriod(d))
				return datum.eid();
		}
		return EdbEID.NULL;
	}

	/** 指定した期間における肩書OIDを得る．なければ EdbEID.NULL を返す．
	 * @param d 期間
	 * @return 得られた肩書OID
	 */
	public EdbEID getTitle(EdbDate d) {
		return getXXX("@.title",d);
	}

	/** 指定した期間における学位OIDを得る．なければ EdbEID.NULL を返す．
	 * @param d 期間
	 * @return 得られた学位OID
	 */
	public EdbEID getDegree(EdbDate d) {
		return getXXX("@.degree",d);
	}

	/** この人の学位を表す単語を得る．なければ空文字列を返す．<br>
	 *  @return 得られた学位
	 */
	public String getDegreeString() {
		mapping();
		for (EdbDatum datum : iterable("@.degree")) {
			if (datum.atPresent())
				return datum.makeCaption(8);
		}
		return "";
	}

	/** この人の学位名称(公式)を表す単語を得る．なければ空文字列を返す．<br>
	 *  @return 得られた学位名称(公式)
	 */
	public String getOfficialNameOfDegreeString() {
		mapping();
		for (EdbDatum datum : iterable("@.officialnameofdegree")) {
			if (datum.atPresent())
				return datum.makeCaption(8);
		}
		return "";
	}

	/** XN に対応したOIDを得る．なければ EdbEID.NULL を返す<br>
	 *  @param cxn XN
	 *  @return 得られたXNに対応したOID
	 */
	private EdbEID getXXX(String cxn) {
		mapping();
		for (EdbDatum datum : iterable(cxn)) {
			// Only the first present value is used; with several present, list order decides.
			if (datum.atPresent())
				return datum.eid();
		}
		return EdbEID.NULL;
	}

	/** この人の学位OIDを得る．なければ EdbEID.NULL を返す<br>
	 * @return 得られた学位OID
	 */
	public EdbEID getDegree() {
		return getXXX("@.degree");
	}

	/** この人の性別OIDを得る．なければ EdbEID.NULL を返す<br>
	 * @return 得られた性別OID
	 */
	public EdbEID getSex() {
		return getXXX("@.sex");
	}

	/** この人が男性かを調べる<br>
	 * 男性であれば true, それ以外なら false .
	 * @return 男性かを表す true / false
	 */
	public boolean isMale() {
		// True only when the present @.sex EID equals this fixed value.
		return getXXX("@.sex").equals(10042);
	}

	/** この人が女性かを調べる<br>
	 * 女性であれば true, それ以外なら false .
	 * @return 女性かを表す true / false
	 */
	public boolean isFemale() {
		return getXXX("@.sex").equals(10043);
	}

	/** この人の誕生日を得る．<br>
	 * @return 得られた年月日/得られない場合はnull
	 */
	public EdbDate getBirthday() {
		mapping();
		for (EdbDatum datum : iterable("@.birthday")) {
			// Returns the first @.birthday value without any period check; null only when there is
			// none.
			return datum.getDate();
		}
		return null;
	}
	
    /** この人のパスワードを得る．
	 * @return パスワード, or null
	 */
	public String getPassword() {
		mapping();
		for (EdbTC tc : this) {
			if (tc.getTypeName().equals("PASSPHRASE") && !tc.isEmpty()) {
				for (EdbDatum datum : tc) {
					if (datum.EnglishIsValid())
						return datum.getEnglish();
				}
			}
		}
		return null;
	}

	/** この人が利用者かどうかの真偽値値 */
	private int is_user = IS_UNKNOWN;

	/** この人がStaffかどうかの真偽値値 */
	private int is_staff = IS_UNKNOWN;

	/** この人がOdinかどうかの真偽値値 */
	private int is_odin = IS_UNKNOWN;	

	/** このクラスをXMLのTupleSpiクラストークンから利用できるようにするため
	 * このクラスのXMLでのXNとクラスの関係登録する。 */
	static {
		registerTupleSpiModule(TUPLE_SPI_XML_XN, EdbPerson.class);
	}

	/** この人が所属する組織を列挙してキャッシュする．
	 */
	private synchronized void retrieve_affiliated_organizations() {
		// Computed once per object and kept, so later membership changes are not seen.
		// Synchronized so concurrent first calls build the set only once.
		if (s_affiliated_university_organizations != null)
			return;
		// Selects organizations that are EID_MyOrganizationTop itself or have it as @.upper, and
		// whose @.member lists this person.
		List<EdbEID> list = getEDB()
				.egLook("organization.{OR"
						+ "{@.upper=\\E{"+EDB.EID_MyOrganizationTop+"} EID=\\E{"+EDB.EID_MyOrganizationTop+"}"
						+ "} @.member=\\E{" + eid() + "}"
						+ "}").eidList();
		HashSet<EdbEID> set = new HashSet<EdbEID>();
		for (EdbEID eid : list) {
			if (!eid.isValid()) continue;
			EdbOrganization org = getEDB().getOrganization(eid);
			// Only organizations that exist and are available are cached.
			if (org != null && org.getAvailable()) set.add(eid);
		}
		s_affiliated_university_organizations = set;
	}

	/** この人の職位に関する情報を調べてキャッシュする．<br>
	 * 調べた結果はプロパティの is_personnel, is_teacher に格納される．（結果の取得にはメソッド isTeacher, isPersonnel を用いる）
	 */
	private void check_position() {
		// The two flags are only ever set to true here, so they report whether any current title
		// qualifies.
		mapping();
		retrieve_affiliated_organizations();
		for (EdbEID oeid :  s_affiliated_university_organizations) {
			if (!oeid.isValid()) continue;
			EdbOrganization org = getEDB().getOrganization(oeid);
			// Availability is checked again because the cached set may be older than the
			// organization's state.
			if (org == null || !org.getAvailable()) continue;
			org.mapping();
			if (!org.isInsideOf(EDB.EID_MyOrganizationTop)) continue;
			for (EdbDatum datum : org.iterable(ORGAN_MEMBER_XN)) {
				// Only the present membership and present, valid titles count.
				if (!datum.atPresent()) continue;
				if (datum.eid().equals(eid())) {
					for (EdbTC ttc : datum) {
						if (!ttc.getXN().equals(ORGAN_MEMBER_TITLE_XN))
							continue;
						for (EdbDatum td : ttc) {
							if (!td.atPresent() || !td.eidIsValid())
								continue;
							if (getEDB().titleIsPersonnel(td))
								is_personnel = true;
							if (getEDB().titleIsTeacher(td))
								is_teacher = true;
						}
					}
				}
				// Once both flags are true no further title can change the result, so the scan
				// stops.
				if (is_personnel && is_teacher) break;
			}
			if (is_personnel && is_teacher) break;
		}
	}

	/** この人が現時点で大学の職員であるかを調べる<br>
	 * @return 職員であれば true, それ以外なら false 
	 */
	public boolean isPersonnel() {
		// An unavailable person is never personnel, and this answer is not cached.
		if (!getAvailable())
			return false;
		// The position is looked up once per object; later calls return the cached flags.
		if (!position_checked) {
			check_position();
			position_checked = true;
		}
		return is_personnel;
	}

	/** この人が現時点で大学の教員であるかを調べる<br>
	 * @return 教員であれば true, それ以外なら false 
	 */
	public boolean isTeacher() {
		if (!getAvailable())
			return false;
		// Shares the cached result with isPersonnel, so calling either fills both flags.
		if (!position_checked) {
			check_position();
			position_checked = true;
		}
		return is_teacher;
	}

	/** この人が指定した期間に大学の教員であるかを調べる<br>
	 * @param period 期間
	 * @return 教員であれば true, それ以外なら false 
	 */
	public boolean isTeacher(EdbDate2 period) {
		if (!getAvailable())
			return false;
		// Not cached: every call scans the organizations for the given period.
		mapping();
		retrieve_affiliated_organizations();
		for (EdbEID oeid :  s_affiliated_university_organizations) {
			if (!oeid.isValid()) continue;
			EdbOrganization org = getEDB().getOrganization(oeid);
			if (org == null || !org.getAvailable()) continue;
			org.mapping();
			if (!org.isInsideOf(EDB.EID_MyOrganizationTop,period)) continue;
			for (EdbDatum datum : org.iterable(ORGAN_MEMBER_XN)) {
				// Unlike check_position, past memberships count if they overlap the period; the
				// organization, the membership and the title must each overlap it.
				if (!datum.eid().equals(eid())) continue;
				if (!datum.overlapPeriod(period)) continue;
				for (EdbTC ttc : datum) {
					if (!ttc.getXN().equals(ORGAN_MEMBER_TITLE_XN))
						continue;
					for (EdbDatum td : ttc) {
						if (!td.eidIsValid())
							continue;
						if (!td.overlapPeriod(period))
							continue;
						if (getEDB().titleIsTeacher(td))
							return true;
					}
				}
			}
		}
		return false;
	}

	/** この人が利用者かを調べる<br>
	 * 利用者であれば true, それ以外なら false 
	 * @return 利用者かを表す true / false
	 */
	public boolean isUser() {
		// Unavailability returns false before the cache is consulted, so it is never stored.
		if (!getAvailable())
			return false;
		if (is_user == IS_UNKNOWN) {
			// A non-empty authlevel decides without a database query; the result is stored as
			// IS_TRUE or IS_FALSE, so IS_UNKNOWN means not yet checked.
			if (TextUtility.textIsValid(authlevel)) {
				is_user = EdbAuthentication.isUser(authlevel)?IS_TRUE:IS_FALSE;
			} else {
				is_user = getEDB().egIsUser(eid())?IS_TRUE:IS_FALSE;
			}
		}
		return is_user == IS_TRUE;
	}

	/** この人がStaffかを調べる<br>
	 * Staffであれば true, それ以外なら false 
	 * @return Staffかを表す true / false
	 */
	public boolean isStaff() {
		if (!getAvailable())
			return false;
		if (is_staff == IS_UNKNOWN) {
			if (TextUtility.textIsValid(authlevel)) {
				is_staff = EdbAuthentication.isStaff(authlevel)?IS_TRUE:IS_FALSE;
			} else {
				is_staff = getEDB().egIsStaff(eid())?IS_TRUE:IS_FALSE;
			}
		}
		return is_staff == IS_TRUE;
	}

	/** この人がOdinかを調べる<br>
	 * Odinであれば true, それ以外なら false 
	 * @return Odinかを表す true / false
	 */
	public boolean isOdin() {
		if (!getAvailable())
			return false;
		if (is_odin == IS_UNKNOWN) {
			if (TextUtility.textIsValid(authlevel)) {
				is_odin = EdbAuthentication.isOdin(authlevel)?IS_TRUE:IS_FALSE;
			} else {
				is_odin = getEDB().egIsOdin(eid())?IS_TRUE:IS_FALSE;
			}
		}
		return is_odin == IS_TRUE;
	}

	/** CMSのロケーションを得る．
	 * @return 得られたCMSロケーション
	 */
	@Override public String getCMSLocation() {
		return "http://cms.edb.example/DAV/"+getXN()+"/S"+eid();
	}

	/** ERDのロケーションを得る．
	 * @return 得られたERDロケーション
	 */
	@Override public String getERDLocation() {
		return "http://pub.edb.example/ERD/"+getXN()+"/"+eid()+"/profile-ja.html";
	}
	
	/** この人のUIDを得る S0001000
	 * @return UID
	 */
	public String getUID() {
		return "S"+eid();
	}
	
	/** この人のパスワードダイジェストがあるかどうかを調べる
	 * @return パスワードダイジェストがあればtrue
	 */
	public boolean hasPassword() {
		mapping();
		return seek("@.password") != null;
	}

	/** 　この人の指定した属性の値(文字列)のうち現時点で有効なものをすべて取得する
	 */
	private Set<String> getStringSet(String cxn) {
		mapping();
		Set<String> set = new HashSet<String>();
		for (EdbDatum datum : iterable(cxn)) {
			if (!datum.atPresent()) continue;
			// Duplicate values collapse in the set; values not present today are left out.
			set.add(datum.getUsableEnglish());
		}
		return set;
	}
	
	/** 　この人が所有するERADSをすべて取得する
	 * @return 取得されたERADの集合
	 */
	public Set<ERAD> getERADs() {
		Set<ERAD> set = new HashSet<ERAD>();
		// No format check here; every present string becomes an ERAD.
		for (String rid : getStringSet("@.gasr")) set.add(new ERAD(rid)); 
		return set;
	}

	/** 　この人が所有する職員IDsをすべて取得する
	 * @return 取得された職員IDの集合
	 */
	public Set<PA.PersonnelCode> getPersonnelCodes() {
		Set<PA.PersonnelCode> set = new HashSet<PA.PersonnelCode>();
		for (String pin : getStringSet("@.personnelnumber")) set.add(new PA.PersonnelCode(pin)); 
		return set;
	}
	
	/** このアカウントが所有する Web of Science の IDs をすべて取得する．
	 * @return 得られた Web of Science ID(s)
	 */
	public Set<Logistics.Id<Logistics.DefaultUTLFHandler>> getWOSs() {
		Set<Logistics.Id<Logistics.DefaultUTLFHandler>> set = new HashSet<Logistics.Id<Logistics.DefaultUTLFHandler>>();
		for (String wos : getStringSet("@.wos")) set.add(WebOfScience.idHandler_Researcher.createId(wos));
		return set;
	}

	/** このアカウントが所有する Scopus の AuIDs をすべて取得する．
	 * @return 得られた Scopus AuID(s)
	 */
	public Set<Scopus.ScopusAuId> getScopusAuIds() {
		Set<Scopus.ScopusAuId> set = new HashSet<Scopus.ScopusAuId>();
		for (String auid : getStringSet("@.scopus")) set.add(new Scopus.ScopusAuId(auid));
		return set;
	}
	
	/** このアカウントが所有する Scopus の AuIDs (文字列) をすべて取得する．
	 * @return 得られた Scopus AuID(s)
	 */
	public Set<String> getScopus() {
		return getStringSet("@.scopus");
	}

	/** このアカウントが所有する researchmap の RIDsをすべて取得する．
	 * @return 得られた researchmap ID(s)
	 */
	public Set<Logistics.Id<RID>> getResearchmaps() {
		Set<Logistics.Id<RID>> set = new HashSet<Logistics.Id<RID>>();
		for (String rid : getStringSet("@.researchmap")) set.add(RID.idHandler.createId(rid));
		return set;
	}
	
	/** このアカウントに対して新たな Scopus AuId を追加する．
	 * @param id 追加するScopus AuId
	 * @return 追加した場合はtrue 失敗した場合はfalse<br>
	 * 既に存在する場合は何も行わず失敗とする
	 */
	public boolean addScopus(String id) {
		// Exact string match against present values only, with no normalization; an equal ID
		// written differently is added again.
		if (getStringSet("@.scopus").contains(id)) 
		return false; // 既に存在したなら失敗
		EdbColumn ci = getTable().seek("@.scopus");
		if (ci == null) return false; // 列が定義されていない
		EdbTC tc = seek(ci);
		// Creates the column entry on first use so the ID has somewhere to go.
		if (tc == null) append(tc = new EdbTC(this,ci));
		tc.add(new EdbDatum(tc,id,null,null));
		return true;
	}

	/** 　この人の所有するORCIDをすべて取得する．<br>
	 * きちんとしたORCIDのみ収集する．
	 * @return 取得されたORCIDの集合
	 */
	public Set<ORCID> getORCIDs() {
		Set<ORCID> set = new HashSet<ORCID>();
		for (String orcid : getStringSet("@.orcid")) {
			// Normalized first so the check and the set compare the same form; IDs failing the
			// check are dropped.
			orcid = ORCID.orcidHandler.modifyIDText(orcid);
			if (!ORCID.orcidHandler.checkIDText(orcid)) continue;
			set.add(new ORCID(orcid));
		}
		return set;
	}

}
