package jp.ac.ixteria.db.mtmp2;

import jp.ac.ixteria.db.utlf.content.UDate;
import jp.ac.ixteria.db.utlf.content.UObject;
import jp.ac.ixteria.db.utlf.content.UPath;

/**
 * 日付（年月日）の項目．値はUDateとして記録される．
 */
public class MDItem extends MItem {

	MDItem(int m, String t, String n, String d, UPath p, int w) {
		super(m, t, n, d, p, UDate.class, w);
	}

	/**
	 * Each stored string is parsed into a UDate.
	 */
	@Override
	UObject createObject(String s) { return new UDate(s); }
}
