/*
 * A PSet with a single item, "達成目標", stored under a UPath of the same name and built with
 * FULL_WIDTH 64. The constructor passes every argument to PSet except cat.
 */
package jp.ac.ixteria.db.mtmp2;

import jp.ac.ixteria.db.utlf.content.UDict;
import jp.ac.ixteria.db.utlf.content.UPath;

public class PSet3 extends PSet {

	private final static int FULL_WIDTH = 64;
	
	private static MItem[] items = new MItem[]{
		new MItem(2,"達成目標 (中期目標期間全体の達成目標)","達成目標","中期目標期間全体の達成目標を記述して下さい．",new UPath("達成目標"),FULL_WIDTH),
	};

	@Override
	MItem[] getItems() {
		return items;
	}

	PSet3(MTMPCommon.MTMPAuthority a,Category p,  Category cat, UDict d, String c) {
		super(a, p,d,c);
	}
}
