/*
 * A PSet with an empty item array, so getItems returns no items and findRegexText never reports a
 * result; the cat argument is not passed on.
 */
package jp.ac.ixteria.db.mtmp2;

import jp.ac.ixteria.db.utlf.content.UDict;

public class PSet2 extends PSet {

	private final static int FULL_WIDTH = 56;
	
	private static MItem[] items = new MItem[]{
	};

	@Override
	MItem[] getItems() {
		return items;
	}

	PSet2(MTMPCommon.MTMPAuthority a,Category p, Category cat, UDict d, String c) {
		super(a, p,d,c);
	}
}
