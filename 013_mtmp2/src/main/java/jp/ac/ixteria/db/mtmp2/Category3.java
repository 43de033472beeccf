package jp.ac.ixteria.db.mtmp2;

import java.util.List;

import jp.ac.ixteria.db.utlf.content.UDict;

/**
 * 第3期（平成28〜令和3年度）のカテゴリ
 */
public class Category3 extends Category {

	/** 年度のキー */
	static final String[] keyOfYears = {"y16", "y17", "y18", "y19", "y20", "y21"};
	/**
	 * Parallel to keyOfYears: six entries, one per year index.
	 */
	static final String[] nameOfJYears = {
		"平成２８年度", "平成２９年度", "平成３０年度", "令和元年度", "令和２年度", "令和３年度"};
	static final String[] nameOfADJYears = {
		"平成２８（２０１６）年度", "平成２９（２０１７）年度", "平成３０（２０１８）年度",
		"令和元（２０１９）年度", "令和２（２０２０）年度", "令和３（２０２１）年度"};
	static final String[] nameOfJEraOnlyYears = {
		"平成２８年", "平成２９年", "平成３０年", "令和元年", "令和２年", "令和３年"};
	static final String[] nameOfUntilYears = {
		"平成２８年度まで", "平成２９年度まで", "平成３０年度まで", "令和元年度まで", "令和２年度まで", "令和３年度まで"};
	static final String[] nameOfAfterYears = {
		"平成２８年度以降", "平成２９年度以降", "平成３０年度以降", "令和元年度以降", "令和２年度以降", "令和３年度以降"};

	/**
	 * 達成状況のキー．第3期の達成状況は年度ごとに記録される．
	 */
	static final String[] keyOfAchievements = {"a16", "a17", "a18", "a19", "a20", "a21"};
	/**
	 * The achievement names reuse the year names because there is one achievement per year.
	 * Achievement index a and year index a name the same year, so keyOfYears and keyOfAchievements
	 * must stay aligned.
	 */
	static final String[] nameOfJAchievements = nameOfJYears;
	static final String[] nameOfADJAchievements = nameOfADJYears;

	Category3(MTMPStorage<? extends Category> sto, Category parent, UDict dict, String pathStr) {
		super(sto, parent, dict, pathStr);
	}

	@Override
	PSet createPSet(MTMPCommon.MTMPAuthority auth, UDict d) { return new PSet3(auth, null, this, d, ""); }
	@Override
	YSet createYSet(MTMPCommon.MTMPAuthority auth, UDict d, String key) { return new YSet3(auth, null, this, d, key); }
	@Override
	ASet createASet(MTMPCommon.MTMPAuthority auth, UDict d, String key) { return new ASet3(auth, null, this, d, key); }

	@Override
	public List<Category3> getDivisions() { return getDivisions(this); }
}
