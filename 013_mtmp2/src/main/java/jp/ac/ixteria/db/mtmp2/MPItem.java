/*
 * Item with integer lower and upper bounds, 0 and 100 unless the constructor sets others.
 */
package jp.ac.ixteria.db.mtmp2;

import jp.ac.ixteria.db.utlf.content.UPath;

public class MPItem extends MItem {
	int min = 0;
	int max = 100;
	MPItem(int m, String t, String n, String d, UPath p, int w, int mi, int ma) {
		super(m, t, n, d, p, w);
		min = mi;
		max = ma;
	}
	int getMin(){ return min; }
	int getMax(){ return max; }
}
