package jp.ac.ixteria.db.mtmp2;

import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

import jp.ac.ixteria.db.utlf.UTLF;
import jp.ac.ixteria.db.utlf.UTLFException;
import jp.ac.ixteria.db.utlf.content.UArray;
import jp.ac.ixteria.db.utlf.content.UDict;
import jp.ac.ixteria.db.utlf.content.UObject;
import jp.ac.ixteria.db.utlf.content.UPath;
import jp.ac.ixteria.db.utlf.content.UReference;
import jp.ac.ixteria.db.utlf.content.UTrue;

/**
 * 中期目標・中期計画の項目（カテゴリ）．
 * マスターの辞書の一節を持ち，その下位の項目（中期目標，中期計画，部局等取組，《特記事項》，《共通観点等》）を
 * 木構造として保持する．下位の項目の辞書は，マスターの辞書の無名キー（""）に並ぶ．
 * 年度の記録(YSet)，達成状況(ASet)，計画の記録(PSet)は，計画コードごとのコンテント（UTLF文書）に格納される．
 * コンテントの辞書には，計画の記録の項目がそのまま並び，年度の記録は年度のキー（y10など）の辞書に，
 * 達成状況は「達成状況」の辞書の中の達成状況のキーの辞書に入る．確定と無効の印は，それぞれの辞書の
 * FIXED，VOIDに記録される．
 */
public abstract class Category extends CSet implements MTMPCommon.MTMPAuthority {

	/** コンテントの辞書項目「達成状況」 */
	public static final String KEY_ACHIEVEMENT = "達成状況";
	/** 年度の記録，達成状況の辞書項目「確定」 */
	public static final String KEY_FIXED = "FIXED";
	/** 年度の記録，達成状況の辞書項目「無効」 */
	public static final String KEY_VOID = "VOID";

	/**
	 * This is the width for items that span a whole line; 担当者 uses 16 instead.
	 */
	private final static int FULL_WIDTH = 56;

	/**
	 * 項目の定義．マスターの項目はスーパバイザだけが書き換える．
	 */
	private static MItem[] items = {
		new MItem(1, "中期目標", "中期目標", "中期目標を記入してください．", new UPath("中期目標"), FULL_WIDTH),
		new MItem(2, "中期計画", "中期計画", "中期計画を記入してください．", new UPath("中期計画"), FULL_WIDTH),
		new MItem(16, "共通の観点等", "共通観点", "共通の観点等を記入してください．", new UPath("観点"), FULL_WIDTH),
		new MItem(16, "注釈", "注釈", "共通の観点等の注釈を記入してください．", new UPath("注釈"), FULL_WIDTH),
		new MItem(32, "指標", "指標", "指標を記入してください．", new UPath("指標"), FULL_WIDTH),
		new MItem(127, "情報管理活用システム", "情報管理活用システム", "根拠資料フォルダのパスを記入してください．",
				new UPath("情報管理活用システム"), FULL_WIDTH),
		new MItem(127, "担当者", "担当者", "担当者リストの名前を記入してください．", new UPath("担当者"), 16),
		new MCItem(2, "判定", "判定", "中期計画の判定を選んでください．", new UPath("判定"), 28,
				new MCItem.Selection[]{
					new MCItem.Selection("", ""),
					new MCItem.Selection("IV …(中期計画を上回って実施している)", "IV"),
					new MCItem.Selection("III …(中期計画を十分に実施している)", "III"),
					new MCItem.Selection("II  …(中期計画を十分には実施していない)", "II"),
					new MCItem.Selection("I   …(中期計画を実施しているとはいえない)", "I")
				}),
	};
	static {
		// Every item is supervisor-only. 担当者 is an array because getWriters reads each of its
		// values as a separate list name.
		for (MItem item : items) {
			item.setSupervised(true);
			if (item.name.equals("担当者")) item.setArray(true);
		}
	}
	@Override
	MItem[] getItems() { return items; }

	/** マスター内の位置 */
	protected String pathStr;

	/** 下位の項目（マスターの並び順） */
	private final List<Category> subCategories = new ArrayList<>();
	/**
	 * Each subcategory goes into exactly one of these four lists. The tests run in a fixed order:
	 * common view, special mention, division, then child.
	 */
	private final List<Category> children = new ArrayList<>();
	private final List<Category> divisions = new ArrayList<>();
	private final List<Category> specialMentions = new ArrayList<>();
	private final List<Category> commonViews = new ArrayList<>();

	/**
	 * マスターの辞書からカテゴリを作る．下位の項目も作られる．
	 * @param sto ストレージ
	 * @param parent 上位のカテゴリ（トップはnull）
	 * @param dict マスターの辞書
	 * @param pathStr マスター内の位置
	 */
	Category(MTMPStorage<? extends Category> sto, Category parent, UDict dict, String pathStr) {
		super(sto, null, parent, dict, "");
		setAuthority(this);
		this.pathStr = pathStr;
		int i = 0;
		// Sub-paths are numbered by position. For example, the third dictionary under "/1" gets
		// "/1/2", so reordering the master changes the paths.
		for (UDict d : this.dict.getObjectList(UDict.class, UDict.NKey)) {
			Category c = sto.dictToCategory(this, d, pathStr + "/" + (i++));
			subCategories.add(c);
			if (c.isCommonView()) commonViews.add(c);
			else if (c.isSpecialMention()) specialMentions.add(c);
			else if (c.isDivision()) divisions.add(c);
			else children.add(c);
		}
	}

	/**
	 * 計画の記録を作る
	 */
	abstract PSet createPSet(MTMPCommon.MTMPAuthority auth, UDict d);
	/**
	 * 年度の記録を作る
	 */
	abstract YSet createYSet(MTMPCommon.MTMPAuthority auth, UDict d, String key);
	/**
	 * 達成状況を作る
	 */
	abstract ASet createASet(MTMPCommon.MTMPAuthority auth, UDict d, String key);

	/**
	 * 辞書への保存．記号と下位の項目も書き出す．
	 */
	@Override
	protected void addDict(UDict target, boolean takeCopied) {
		super.addDict(target, takeCopied);
		putCode(target, KEY_CODE, code);
		putCode(target, KEY_YCODE, ycode);
		putCode(target, KEY_DCODE, dcode);
		putCode(target, KEY_SCODE, scode);
		putCode(target, KEY_CVCODE, cvcode);
		putCode(target, KEY_DNAME, dname);
		// Subcategories are written in subCategories order, which keeps the master order and so
		// the numbered paths on reload.
		for (Category c : subCategories) target.addObject(UDict.NKey, c.makeDict(takeCopied));
	}
	private static void putCode(UDict target, String key, String value) {
		// Null or empty codes are left out rather than stored as empty strings.
		if (value != null && !value.isEmpty()) target.putNodeObject(key, new jp.ac.ixteria.db.utlf.content.UString(value));
	}

	/*
	 * 種別
	 */

	/**
	 * 種別（MTMPCommon.MTMP_TARGETなどのビット）
	 * @return 種別
	 */
	public int getMode() {
		// The test order decides the result when more than one flag holds. A common view that is
		// also an index reports MTMP_COMMONVIEW, and TARGET is only the fallback.
		if (isCommonView()) return MTMPCommon.MTMP_COMMONVIEW;
		if (isIndex()) return MTMPCommon.MTMP_INDEX;
		if (isIndexMeasure()) return MTMPCommon.MTMP_INDEXMEASURE;
		if (isSpecialMention()) return MTMPCommon.MTMP_SPECIALMENTION;
		if (isDivision()) return MTMPCommon.MTMP_DIVISION;
		if (isPlan()) return MTMPCommon.MTMP_PLAN;
		return MTMPCommon.MTMP_TARGET;
	}

	/**
	 * 計画コードごとのコンテント（年度の記録または達成状況）を持つ種別か
	 * @return コンテントを持つ場合true
	 */
	public boolean hasContent() {
		return isYearly() || hasAchievement();
	}

	/**
	 * 大学改革支援・学位授与機構の評価（教育研究等の質の向上）の対象か．
	 * 上位の中期目標に「教育研究」を含むものがあれば対象となる．
	 * @return 対象の場合true
	 */
	public boolean isForNIAD() {
		// The walk starts at this category, so its own 中期目標 counts as well as those of its
		// ancestors.
		for (Category c = this; c != null; c = c.parent) {
			if (c.getItemInternalValue(new UPath("中期目標")).getText().contains("教育研究")) return true;
		}
		return false;
	}

	/*
	 * コード
	 */

	public String getCodeName() { return code; }
	public String getPCodeName() { return pcode; }
	public String getYPCodeName() { return code; }
	/**
	 * 中期目標の番号
	 * @return 番号
	 */
	public String getTCodeName() {
		return getItemDisplayValue(new UPath("中期目標")).getNumberOfNumberedText();
	}
	public String getDivisionName() { return dname; }

	/**
	 * 項目の階層
	 * @return 階層（上位の数から1を引いた深さ，番号と表題は中期目標から取る）
	 */
	public MTMPCommon.CategoryClass getCategoryClass() {
		MTMPCommon.CategoryClass cc = new MTMPCommon.CategoryClass();
		// Starting at -1 makes the top category (no parent) level -1 and its direct children level
		// 0.
		int level = -1;
		for (Category c = parent; c != null; c = c.parent) level++;
		cc.level = level;
		MValue mv = getItemDisplayValue(new UPath("中期目標"));
		cc.classCode = mv.getNumberOfNumberedText();
		cc.classTitle = mv.getBodyOfNumberedText();
		cc.code = getTCodeName();
		return cc;
	}

	/**
	 * 情報管理活用システムにある年度の根拠資料フォルダのURL
	 * @param y 年度（負なら年度によらない）
	 * @param in 登録用ならtrue，閲覧用ならfalse
	 * @return URL
	 */
	public String getType73ResourceURL(int y, boolean in) {
		return (in ? MTMPCommon.MTMP_Type73FolderURL_IN : MTMPCommon.MTMP_Type73FolderURL_OUT) + getType73Folder(y);
	}
	/**
	 * 情報管理活用システムにある年度の根拠資料フォルダのパス
	 * @param y 年度
	 * @param in 登録用ならtrue，閲覧用ならfalse
	 * @return パス
	 */
	public String getType73ResourcePath(int y, boolean in) {
		return (in ? MTMPCommon.MTMP_Type73FolderPath_IN : MTMPCommon.MTMP_Type73FolderPath_OUT) + getType73Folder(y);
	}
	/**
	 * 負の年度は年度によらないフォルダ
	 */
	private String getType73Folder(int y) {
		String folder = getItemInternalValue(getItemByName("情報管理活用システム")).getText() + "/";
		// A negative year gives "folder/"; otherwise the year key is added. For example, with key
		// "y16" the result is "folder/y16/".
		return (y < 0) ? folder : folder + getKeyOfYear(y) + "/";
	}

	/*
	 * ストレージ
	 */

	void setStorage(MTMPStorage<? extends Category> st) {
		storage = st;
		// This is recursive, so the whole subtree moves to the new storage.
		for (Category c : subCategories) c.setStorage(st);
	}
	public String getDataDir() { return storage.getDataDir(); }
	public int getNumberOfAchievements() { return storage.getNumberOfAchievements(); }
	public String getKeyOfYear(int y) { return storage.getKeyOfYear(y); }
	public String getKeyOfAchievement(int a) { return storage.getKeyOfAchievement(a); }
	public String getNameOfJYear(int y) { return storage.getNameOfJYear(y); }
	public String getNameOfADJYear(int y) { return storage.getNameOfADJYear(y); }
	public String getNameOfUntilYear(int y) { return storage.getNameOfUntilYear(y); }
	public String getNameOfJAchievement(int a) { return storage.getNameOfJAchievement(a); }
	public String getNameOfADJAchievement(int a) { return storage.getNameOfADJAchievement(a); }

	/*
	 * 木構造
	 */

	@SuppressWarnings("unchecked")
	public static <C extends Category> C getParent(C cat) {
		return (C) cat.parent;
	}
	@SuppressWarnings("unchecked")
	private static <C extends Category> List<C> cast(List<Category> list) {
		// Each call returns a new list, so a caller that changes it leaves the tree untouched.
		return new ArrayList<>((List<C>) (List<?>) list);
	}
	public static <C extends Category> List<C> getChildren(C cat) { return cast(((Category) cat).children); }
	public static <C extends Category> List<C> getDivisions(C cat) { return cast(((Category) cat).divisions); }
	public static <C extends Category> List<C> getSpecialMentions(C cat) { return cast(((Category) cat).specialMentions); }
	public static <C extends Category> List<C> getCommonViews(C cat) { return cast(((Category) cat).commonViews); }

	public List<? extends Category> getChildren() { return getChildren(this); }
	public List<? extends Category> getDivisions() { return getDivisions(this); }
	public List<? extends Category> getSpecialMentions() { return getSpecialMentions(this); }
	public List<? extends Category> getCommonViews() { return getCommonViews(this); }

	public boolean hasChildren() { return !children.isEmpty(); }
	public boolean hasDivisions() { return !divisions.isEmpty(); }
	public boolean hasSpecialMentions() { return !specialMentions.isEmpty(); }
	public boolean hasCommonViews() { return !commonViews.isEmpty(); }

	/**
	 * カテゴリとその配下を並べる．部局等取組，《特記事項》，《共通観点等》は，抽出モードに
	 * そのビット（《共通観点等》は指標，取組状況のビットでもよい）がある場合に辿る．
	 * @param cat カテゴリ
	 * @param level 抽出モード（MTMPCommon.MTMP_ALLで全て）
	 * @return カテゴリとその配下の一覧
	 */
	public static <C extends Category> List<C> getAllCategories(C cat, int level) {
		List<C> list = new ArrayList<>();
		collect(cat, level, list);
		return list;
	}
	@SuppressWarnings("unchecked")
	private static <C extends Category> void collect(Category cat, int level, List<C> list) {
		// Pre-order: the category itself, then divisions, children, special mentions and common
		// views. Children are always followed, whatever the level bits.
		list.add((C) cat);
		if ((level & MTMPCommon.MTMP_DIVISION) != 0)
			for (Category c : cat.divisions) collect(c, level, list);
		for (Category c : cat.children) collect(c, level, list);
		if ((level & MTMPCommon.MTMP_SPECIALMENTION) != 0)
			for (Category c : cat.specialMentions) collect(c, level, list);
		// Common views are followed if any one of these three bits is set.
		if ((level & (MTMPCommon.MTMP_COMMONVIEW | MTMPCommon.MTMP_INDEX | MTMPCommon.MTMP_INDEXMEASURE)) != 0)
			for (Category c : cat.commonViews) collect(c, level, list);
	}

	/**
	 * 配下の総数（自身を含まない）
	 */
	public int getNumberOfSubCategories(int level) {
		// Subtracting 1 drops the category itself, so a leaf gives 0.
		return getAllCategories(this, level).size() - 1;
	}

	/**
	 * コードでカテゴリを探す
	 * @return 見付からない場合はnull
	 */
	public static <C extends Category> C findCategoryByCode(C cat, String code) {
		for (C c : getAllCategories(cat, MTMPCommon.MTMP_ALL)) {
			// The first match in pre-order wins.
			if (c.getCodeName().equals(code)) return c;
		}
		return null;
	}

	/*
	 * コンテント
	 */

	private boolean retrieved = false;
	private UTLF content = null;
	private MTMPCommon.SetState<PSet> pState;
	private MTMPCommon.SetState<YSet>[] yStates;
	private MTMPCommon.SetState<ASet>[] aStates;

	/**
	 * コンテントをストレージから取得する（取得済みなら何もしない）．
	 */
	public synchronized void retrieveContent() {
		// The retrieved flag is set only in setContentDict, so setContent, resetContent and
		// getPast also count as retrieval. Categories without content get empty records and never
		// touch storage.
		if (retrieved) return;
		setContent(hasContent() ? storage.retrieveContent(getCodeName()) : null);
	}

	/**
	 * コンテントを事前に取得しておく
	 */
	public void prefetchContent() {
		retrieveContent();
	}

	/**
	 * @return コンテントを取得済みか
	 */
	synchronized boolean contentIsRetrieved() {
		return retrieved;
	}

	/**
	 * 取得したコンテントを設定する
	 * @param u コンテント（nullなら空）
	 */
	public synchronized void setContent(UTLF u) {
		content = u;
		setContentDict(u != null ? u.getContentDict() : null);
	}

	/**
	 * コンテントの辞書で記録を置き換える
	 * @param d コンテントの辞書
	 */
	public synchronized void resetContent(UDict d) {
		setContentDict(d != null ? d.duplicate() : null);
	}

	@SuppressWarnings("unchecked")
	private void setContentDict(UDict cd) {
		// Null and missing dictionaries become empty ones, so every state and set exists after
		// this. The accessors can therefore index without null checks.
		if (cd == null) cd = new UDict();
		pState = new MTMPCommon.SetState<>(this);
		pState.mset = createPSet(pState, cd);
		int years = storage.getNumberOfYears();
		// The array sizes come from storage at this moment. Indexes later passed to getYState and
		// getAState must be below these counts.
		yStates = new MTMPCommon.SetState[years];
		for (int y = 0; y < years; y++) {
			String key = storage.getKeyOfYear(y);
			UDict yd = cd.getObject(UDict.class, key);
			if (yd == null) yd = new UDict();
			yStates[y] = createState(yd);
			yStates[y].mset = createYSet(yStates[y], yd, key);
		}
		UDict ad = cd.getObject(UDict.class, KEY_ACHIEVEMENT);
		if (ad == null) ad = new UDict();
		int achs = storage.getNumberOfAchievements();
		aStates = new MTMPCommon.SetState[achs];
		for (int a = 0; a < achs; a++) {
			String key = storage.getKeyOfAchievement(a);
			UDict d = ad.getObject(UDict.class, key);
			if (d == null) d = new UDict();
			aStates[a] = createState(d);
			aStates[a].mset = createASet(aStates[a], d, key);
		}
		// The flag is set last, after every state has been built.
		retrieved = true;
	}
	private <S extends MSet> MTMPCommon.SetState<S> createState(UDict d) {
		MTMPCommon.SetState<S> st = new MTMPCommon.SetState<>(this);
		st.setFixed(isTrue(d, KEY_FIXED));
		st.setVoid(isTrue(d, KEY_VOID));
		return st;
	}
	private static boolean isTrue(UDict d, String key) {
		UObject uo = d.getNodeObject(key);
		return uo != null && uo.isTrue();
	}

	/**
	 * 記録からコンテントの辞書を作る
	 * @return コンテントの辞書
	 */
	public synchronized UDict makeContentDict() {
		retrieveContent();
		// The plan set's dictionary is the top level of the content. Year dictionaries and the
		// 達成状況 dictionary are added beside the plan entries under their own keys.
		UDict d = pState.getSet().makeDict(false);
		for (int y = 0; y < yStates.length; y++) {
			UDict yd = makeStateDict(yStates[y]);
			// Empty records are omitted, so an untouched year leaves no key behind.
			if (!yd.isEmpty()) d.putObject(storage.getKeyOfYear(y), yd);
		}
		UDict ad = new UDict();
		for (int a = 0; a < aStates.length; a++) {
			UDict sd = makeStateDict(aStates[a]);
			if (!sd.isEmpty()) ad.putObject(storage.getKeyOfAchievement(a), sd);
		}
		if (!ad.isEmpty()) d.putObject(KEY_ACHIEVEMENT, ad);
		return d;
	}
	private static UDict makeStateDict(MTMPCommon.SetState<? extends MSet> st) {
		UDict d = st.getSet().makeDict(false);
		// Flags are written only when true, which matches isTrue treating a missing key as false.
		if (st.isFixed()) d.putNodeObject(KEY_FIXED, new UTrue());
		if (st.isVoid()) d.putNodeObject(KEY_VOID, new UTrue());
		return d;
	}

	public PSet getPSet() { retrieveContent(); return pState.getSet(); }
	public YSet getYSet(int y) { return getYState(y).getSet(); }
	public ASet getASet(int a) { return getAState(a).getSet(); }
	synchronized MTMPCommon.SetState<YSet> getYState(int y) { retrieveContent(); return yStates[y]; }
	synchronized MTMPCommon.SetState<ASet> getAState(int a) { retrieveContent(); return aStates[a]; }

	public boolean yearIsFixed(int y) { return getYState(y).isFixed(); }
	public boolean yearIsVoid(int y) { return getYState(y).isVoid(); }
	public boolean achievementIsFixed(int a) { return getAState(a).isFixed(); }
	public boolean achievementIsVoid(int a) { return getAState(a).isVoid(); }
	public void fixYear(int y, boolean fix) { getYState(y).setFixed(fix); }
	public void voidYear(int y, boolean v) { getYState(y).setVoid(v); }
	public void fixAchievement(int a, boolean fix) { getAState(a).setFixed(fix); }
	public void voidAchievement(int a, boolean v) { getAState(a).setVoid(v); }

	/**
	 * 達成率
	 * @param a 達成状況
	 * @param name 項目名
	 * @return 達成率
	 */
	public double getAchievementRatio(int a, String name) {
		return getASet(a).getAchievementRatio(name);
	}

	/*
	 * 履歴
	 */

	/**
	 * @return コンテントの版の一覧（新しい順）
	 */
	public List<String> retrieveContentHistory() {
		return storage.retrieveContentHistory(getCodeName());
	}

	/**
	 * 過去の版のコンテントを持つカテゴリを作る
	 * @param cat カテゴリ
	 * @param timestamp 版
	 * @return 過去のカテゴリ
	 */
	@SuppressWarnings("unchecked")
	public static <C extends Category> C getPast(C cat, String timestamp) {
		// The past copy rebuilds its subtree from the same master dictionary and path. Because
		// setContent marks it retrieved, a later retrieveContent keeps the old version instead of
		// loading the current one.
		C past = (C) cat.storage.dictToCategory(cat.parent, cat.dict, cat.pathStr);
		past.mtmpEditor = cat.mtmpEditor;
		past.setContent(cat.storage.retrieveContent(cat.getCodeName(), timestamp));
		return past;
	}

	/**
	 * @return コンテントの更新日時（コンテントがなければnull）
	 */
	public ZonedDateTime getLastUpdate() {
		retrieveContent();
		return dateOf(content);
	}
	/**
	 * @return 年度の記録が最後に変わった日時
	 */
	public ZonedDateTime getLastUpdateY(int y) {
		return getLastUpdate(new UPath(getKeyOfYear(y)));
	}
	/**
	 * @return 達成状況が最後に変わった日時
	 */
	public ZonedDateTime getLastUpdateA(int a) {
		return getLastUpdate(new UPath(KEY_ACHIEVEMENT, getKeyOfAchievement(a)));
	}
	/**
	 * 版を新しい方から辿り，pathの内容が今と同じである最も古い版の日時を返す．
	 */
	private ZonedDateTime getLastUpdate(UPath path) {
		// History is newest first. Example: the current content is dated D0, version h1 has the
		// same values at path and is dated D1, and h2 differs; the result is D1. The walk stops at
		// the first version that differs or is missing.
		retrieveContent();
		if (content == null) return null;
		UArray current = valuesAt(content, path);
		ZonedDateTime dt = dateOf(content);
		for (String h : retrieveContentHistory()) {
			UTLF u = storage.retrieveContent(getCodeName(), h);
			if (u == null || !current.equivalentTo(valuesAt(u, path))) break;
			dt = dateOf(u);
		}
		return dt;
	}
	private static UArray valuesAt(UTLF u, UPath path) {
		UDict d = u.getContentDict();
		// Content with no dictionary compares as an empty array.
		return new UArray(d == null ? new ArrayList<UObject>() : d.getObjectList(UObject.class, path));
	}
	private static ZonedDateTime dateOf(UTLF u) {
		if (u == null) return null;
		try {
			return u.getDate();
		} catch (UTLFException ex) {
			// A date that cannot be read is printed and treated as unknown (null).
			System.err.println(ex);
			return null;
		}
	}

	/*
	 * 権限
	 */

	/**
	 * 書き込める担当者
	 * @param m 担当者リスト
	 * @param withSupervisors スーパバイザを含めるか
	 * @return 担当者の一覧
	 */
	public List<UReference> getWriters(Maintainer m, boolean withSupervisors) {
		List<UReference> list = new ArrayList<>();
		// With no maintainer list, nobody is a writer, even when withSupervisors is true.
		if (m == null) return list;
		for (MValue mv : getItemValues(getItemByName("担当者").getPath()))
			addAll(list, m.getMaintainers(this, mv.getText()));
		if (withSupervisors) addAll(list, m.getSupervisors());
		return list;
	}
	/**
	 * 閲覧できる担当者（書き込める担当者，ディレクタ，全担当者が閲覧できる場合は全担当者）
	 * @param m 担当者リスト
	 * @param withSupervisors スーパバイザを含めるか
	 * @return 担当者の一覧
	 */
	public List<UReference> getReaders(Maintainer m, boolean withSupervisors) {
		List<UReference> list = getWriters(m, withSupervisors);
		if (m == null) return list;
		addAll(list, m.getDirectors());
		if (MTMPCommon.MTMP_AllMaintainersCanRead) addAll(list, m.getAllMaintainers());
		return list;
	}
	/**
	 * Duplicates are skipped using maintainerContains, and the first occurrence keeps its place.
	 */
	private static void addAll(List<UReference> list, List<UReference> add) {
		for (UReference ur : add)
			if (!Maintainer.maintainerContains(list, ur)) list.add(ur);
	}
	public boolean canBeReadBy(UReference user, Maintainer m, boolean withSupervisors) {
		if (user == null || m == null) return false;
		return Maintainer.maintainerContains(getReaders(m, withSupervisors), user);
	}
	public boolean canBeWrittenBy(UReference user, Maintainer m, boolean withSupervisors) {
		if (user == null || m == null) return false;
		return Maintainer.maintainerContains(getWriters(m, withSupervisors), user);
	}

	/**
	 * 閲覧権限（カテゴリ一覧のエディタの利用者と担当者リストによる．担当者リストがなければ制限しない）
	 */
	@Override
	public boolean canBeRead() {
		Maintainer m = (mtmpEditor != null) ? mtmpEditor.getMaintainer() : null;
		// With no editor or no maintainer list, access is not restricted.
		if (m == null) return true;
		return canBeReadBy(mtmpEditor.getUserID(), m, mtmpEditor.isSupervisor());
	}
	/**
	 * 編集権限（カテゴリ一覧のエディタの利用者と担当者リストによる．担当者リストがなければ制限しない）
	 */
	@Override
	public boolean canBeWritten() {
		Maintainer m = (mtmpEditor != null) ? mtmpEditor.getMaintainer() : null;
		if (m == null) return true;
		return canBeWrittenBy(mtmpEditor.getUserID(), m, mtmpEditor.isSupervisor());
	}
	@Override
	public boolean isSupervisor() {
		return mtmpEditor != null && mtmpEditor.isSupervisor();
	}

	/*
	 * エディタ
	 */

	/** カテゴリ一覧のエディタ */
	MTMPEditor<?> mtmpEditor;
	/** このカテゴリを編集中のエディタ */
	CEditor<?> editor;

	void setMTMPEditor(MTMPEditor<?> e) {
		mtmpEditor = e;
	}

	/**
	 * エディタを開く（編集中ならそのエディタを前に出す）
	 */
	@SuppressWarnings({"unchecked", "rawtypes"})
	void openEditor() {
		// A category has at most one editor. The field stays set until editorClosed clears it, so
		// a second open only brings the existing editor forward.
		if (editor != null) {
			editor.setVisible(true);
			editor.toFront();
		} else if (mtmpEditor != null) {
			editor = ((MTMPEditor) mtmpEditor).openEditor(this);
		}
	}

	/**
	 * 年度，達成状況を指定してエディタを開く
	 */
	@SuppressWarnings({"unchecked", "rawtypes"})
	void openEditor(int year, int achievement) {
		if (editor != null) {
			editor.setVisible(true);
			editor.toFront();
		} else if (mtmpEditor != null) {
			editor = ((MTMPEditor) mtmpEditor).openEditor(this, year, achievement);
		}
	}

	/**
	 * エディタが閉じられた
	 */
	void editorClosed() {
		editor = null;
	}

	/**
	 * 状態の更新をエディタに知らせる
	 */
	void notifyStateChangeToCEditor() {
		if (editor != null) editor.stateIsChanged();
	}

	/**
	 * マスターの項目と記録を正規表現で検索する
	 */
	void findRegexText(FindPanel<?> fp, Pattern p) {
		findRegexText(this, fp, p);
		// Plan matches are reported with index -1; year and achievement matches carry their index.
		if (isPlan()) getPSet().findRegexText(this, -1, fp, p);
		if (isYearly())
			for (int y = 0; y < storage.getNumberOfYears(); y++) getYSet(y).findRegexText(this, y, fp, p);
		if (hasAchievement())
			for (int a = 0; a < getNumberOfAchievements(); a++) getASet(a).findRegexText(this, a, fp, p);
	}
}
