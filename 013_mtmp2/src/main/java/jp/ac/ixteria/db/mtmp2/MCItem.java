package jp.ac.ixteria.db.mtmp2;

import jp.ac.ixteria.db.utlf.content.UPath;

/**
 * 選択肢から値を選ぶ項目．値は選択肢の値（"IV"，"3"など）がそのまま記録される．
 */
public class MCItem extends MItem {

	/**
	 * 選択肢（表示と値の組）
	 */
	static class Selection {
		String title;
		String value;
		Selection(String t, String v) { title = t; value = v; }
		String getTitle() { return title; }
		String getValue() { return value; }
		@Override
		public String toString() { return title; }
	}

	Selection[] selections;

	MCItem(int m, String t, String n, String d, UPath p, int w, Selection[] s) {
		super(m, t, n, d, p, w);
		// The array is kept as given; its order is the display order. A leading ("", "") entry, as
		// in 判定, lets the value be left empty.
		selections = s;
	}

	Selection[] getSelections() { return selections; }
}
