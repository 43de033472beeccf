/*
 * Builds a category tree from the master UTLF supplied by an MTMPStorage and answers queries over
 * it. The constructor turns each UDict object of the master into a top category through the
 * storage and attaches the storage to it. Tree-wide queries walk each top category with the static
 * Category helpers. Year settings are read straight from the storage.
 */
package jp.ac.ixteria.db.mtmp2;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import jp.ac.ixteria.db.common.TextUtility;
import jp.ac.ixteria.db.utlf.UTLF;
import jp.ac.ixteria.db.utlf.content.UDict;

public final class MTMPMaster<C extends Category> {
	//マスターUTLF
	UTLF utlf;
	//マスターデータ部分
	private UDict dict = null;
	//トップ層カテゴリ
	private List<C> topCategories = new ArrayList<>();
	//項目を保有するストレージ
	MTMPStorage<C> storage = null;
		
	//ストレージのマスターから作成
	public MTMPMaster(MTMPStorage<C> st) {
		storage = st;
		dict = null;
		// If the storage has no master, the constructor stops here, leaving dict null and no top
		// categories.
		utlf = storage.retrieveMaster();
		if(utlf == null)
			return;
		dict = utlf.getContentDict();
		// Top categories are built only when the master has a content dictionary, one for each
		// UDict object, with a null parent.
		if(dict != null) {
			for(UDict d : utlf.getObjectList(UDict.class)) {
				topCategories.add(storage.dictToCategory(null, d, ""));
			}
		}
		// The storage is attached only to the top categories, after all of them are built.
		for(C cat : topCategories) {
			cat.setStorage(storage);
		}
		
	}

	/**
	 * ストレージから本MASTERを取得する。
	 * ここで戻り値として与えられるMasterはCategory2が組み込まれたものとなる。
	 * @param storage ストレージ
	 * @return マスター
	 */
	public static MTMPMaster<Category2> retrieveMaster2(MTMPStorage<Category2> storage) {
		MTMPMaster<Category2> m = new MTMPMaster<Category2>(storage);
		// A null dict means no usable master, so the half-built object is discarded and null is
		// returned.
		if(m.dict == null) {
			return null;
		}
		return m;
	}

	/**
	 * ストレージから本MASTERを取得する。
	 * ここで戻り値として与えられるMasterはCategory3が組み込まれたものとなる。
	 * @param storage ストレージ
	 * @return マスター
	 */
	public static MTMPMaster<Category3> retrieveMaster3(MTMPStorage<Category3> storage) {
		MTMPMaster<Category3> m = new MTMPMaster<Category3>(storage);
		if(m.dict == null) {
			return null;
		}
		return m;
	}

	/**
	 * 策定開始年度。
	 * ストレージから取得する。
	 * @return 策定開始年度
	 */
	public int getStartYear() {
		return storage.getStartYear();
	}

	/**
	 * 年度数。
	 * ストレージがこれを管理する。
	 * @return　年度数
	 */
	public int getNumberOfYears() {
		return storage.getNumberOfYears();
	}

	/**
	 * この構造体に含まれるカテゴリ階層のディクショナリ定義（UTLF）を出力する。
	 * @return　ディクショナリ定義
	 */
	public UDict makeDict() {
		UDict dict = new UDict();
		List<C> categories = getTopCategories();
		// A single top category yields its own dict directly. Several are each added under an
		// empty key, and none leaves an empty UDict.
		if(categories.size() == 1) {		//通常
			dict = categories.get(0).makeDict();
		}
		else {								//複数のトップカテゴリ
			for(C c : categories)
				dict.addObject("", c.makeDict());
		}
		return dict;
	}

	/**
	 * トップカテゴリの一覧を返す。
	 * リストをコピーして戻り値とするので、破壊的に扱っても中身には影響しない。
	 * @return　トップ項目一覧
	 */
	public List<C> getTopCategories() {
		// The copy is shallow: the list can be changed freely, but its categories are shared.
		return new ArrayList<>(topCategories);
	}

	/**
	 * topCategories を参照して、サブ項目を含む全カテゴリーを算出
	 * @param itemLevel　抽出モード（MTMP_ALLで全て）
	 * @return　サブ項目を含むカテゴリの一覧
	 */
	public List<C> getAllCategories(int itemLevel) {
		List<C> categories = new ArrayList<>();
		if(topCategories == null)
			return categories;
		// The result lists each top category's subtree in turn, keeping the order of
		// topCategories.
		for(C c : topCategories)
			for(C cc : Category.getAllCategories(c, itemLevel))
				categories.add(cc);
		return categories;
	}
	
	/**
	 * 領域名を取得<br>
	 * 集積の領域名は除く<br>
	 *@param top 対象のトップカテゴリ。nullの場合は全カテゴリー
	 *@return 領域集合
	 */
	public Set<String> collectDivisionNames(C top) {
		// A TreeSet keeps the names sorted and drops duplicates; empty or invalid names are
		// skipped.
		Set<String> names = new TreeSet<>();
		if(top == null) {
			if(topCategories == null)
				return names;
			for(C c : topCategories)
				for(C cc : Category.getAllCategories(c, MTMPCommon.MTMP_ALL)) {
					String dname = cc.getDivisionName();
					if(TextUtility.textIsValid(dname))
						names.add(dname);
				}
		}
		else {
			for(C cc : Category.getAllCategories(top, MTMPCommon.MTMP_ALL)) {
				String dname = cc.getDivisionName();
				if(TextUtility.textIsValid(dname))
					names.add(dname);
			}
		}
		// The aggregator name is removed after collection, so it is excluded even when categories
		// carry it.
		names.remove(MTMPCommon.DNAME_FOR_AGGREGATOR);
		return names;
	}
	
	/**
	 * コードよりMasterのカテゴリーを検索する<br>
	 * @param code　文字列
	 * @return　カテゴリ
	 */
	public C findCategoryByCode(String code) {
		// The first match in top-category order is returned; null means no category has the code.
		for(C cat : topCategories) {
			C c = Category.findCategoryByCode(cat,code);
			if(c != null)
				return c;
		}
		return null;
	}
	
	
	/**
	 * カテゴリの数
	 * @param itemLevel　抽出モード
	 * @return　項目とその階層下の総数
	 */
	public int getNumberOfCategories(int itemLevel) {
		if(topCategories == null)
			return 0;
		int num = 0;
		// Each top category counts itself plus its subcategories. With two tops having 3 and 0
		// subcategories, the total is 3+1+0+1=5, and tops are counted whatever itemLevel is.
		for(C c : topCategories) {
			num += c.getNumberOfSubCategories(itemLevel);
			++num;
		}
		return num;
	}
	
	
	/**
	 * 下位の階層も含めて、全てのカテゴリに状態の更新を通知する
	 */
	public void notifyStateChangeToCEditor() {
		
		// MTMP_ALL selects every kind, so every category at every depth is notified.
		List<C> allCategories  = getAllCategories(MTMPCommon.MTMP_ALL);
		
		for(C c : allCategories) {
			c.notifyStateChangeToCEditor();
		}
	}	
}
