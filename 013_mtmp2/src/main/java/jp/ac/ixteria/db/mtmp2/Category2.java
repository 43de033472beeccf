package jp.ac.ixteria.db.mtmp2;

import java.util.List;

import jp.ac.ixteria.db.utlf.content.UDict;

/**
 * 第2期（平成22〜27年度）のカテゴリ
 */
public class Category2 extends Category {

	/** 年度のキー */
	static final String[] keyOfYears = {"y10", "y11", "y12", "y13", "y14", "y15"};
	/**
	 * These name arrays are parallel to keyOfYears, so all six must stay the same length and
	 * order.
	 */
	static final String[] nameOfJYears = {
		"平成２２年度", "平成２３年度", "平成２４年度", "平成２５年度", "平成２６年度", "平成２７年度"};
	static final String[] nameOfADJYears = {
		"平成２２（２０１０）年度", "平成２３（２０１１）年度", "平成２４（２０１２）年度",
		"平成２５（２０１３）年度", "平成２６（２０１４）年度", "平成２７（２０１５）年度"};
	static final String[] nameOfJEraOnlyYears = {
		"平成２２年", "平成２３年", "平成２４年", "平成２５年", "平成２６年", "平成２７年"};
	static final String[] nameOfUntilYears = {
		"平成２２年度まで", "平成２３年度まで", "平成２４年度まで", "平成２５年度まで", "平成２６年度まで", "平成２７年度まで"};
	static final String[] nameOfAfterYears = {
		"平成２２年度以降", "平成２３年度以降", "平成２４年度以降", "平成２５年度以降", "平成２６年度以降", "平成２７年度以降"};

	/**
	 * 達成状況のキー．第2期の達成状況は平成26年度に2回，平成27年度に2回記録される
	 * （MMPrinterのa2yが版2で2つずつを同じ年度に対応させる）．
	 */
	static final String[] keyOfAchievements = {"a14a", "a14b", "a15a", "a15b"};
	/**
	 * Parallel to keyOfAchievements: indexes 0 and 1 are 平成26年度, and 2 and 3 are 平成27年度.
	 */
	static final String[] nameOfJAchievements = {
		"平成２６年度(前期)", "平成２６年度", "平成２７年度(前期)", "平成２７年度"};
	static final String[] nameOfADJAchievements = {
		"平成２６（２０１４）年度(前期)", "平成２６（２０１４）年度", "平成２７（２０１５）年度(前期)", "平成２７（２０１５）年度"};

	Category2(MTMPStorage<? extends Category> sto, Category parent, UDict dict, String pathStr) {
		super(sto, parent, dict, pathStr);
	}

	@Override
	PSet createPSet(MTMPCommon.MTMPAuthority auth, UDict d) { return new PSet2(auth, null, this, d, ""); }
	@Override
	YSet createYSet(MTMPCommon.MTMPAuthority auth, UDict d, String key) { return new YSet2(auth, null, this, d, key); }
	@Override
	ASet createASet(MTMPCommon.MTMPAuthority auth, UDict d, String key) { return new ASet2(auth, null, this, d, key); }

	@Override
	public List<Category2> getDivisions() { return getDivisions(this); }
}
