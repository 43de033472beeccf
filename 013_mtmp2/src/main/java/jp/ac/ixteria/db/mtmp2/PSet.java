/*
 * Base for plan sets that keep a draft flag in memory and can search their item values with a
 * regular expression. findRegexText walks getItems, tests each value of each item, and adds one
 * FindResult for every value that matches. Calling makeDict with no argument is the same as
 * calling makeDict(false).
 */
package jp.ac.ixteria.db.mtmp2;

import java.util.regex.Pattern;

import jp.ac.ixteria.db.utlf.content.UDict;

public abstract class PSet extends MSet {

	private boolean draft = false;

	@Override
	public boolean isDraft() {
		return draft;
	}

	@Override
	public void setDraft(boolean d) {
		draft = d;
	}

	PSet(MTMPCommon.MTMPAuthority a, Category p, UDict d, String c) {
		super(a, p,d,c);
	}

	@Override
	public UDict makeDict() {
		return makeDict(false);
	}

	@Override
	public UDict makeDict(boolean takeCopied) {
		return super.makeDict(takeCopied);
	}

	public void findRegexText(Category cat, int y, FindPanel fp, Pattern p) {
		for (MItem item:getItems())
			for (MValue mv:getItemValues(item.getPath())) {
				if (!mv.match(p)) continue;
				fp.addResult(
						new MSet.FindResult(cat,y,-1,this,item.getPath(),mv.getText())
						);
			}
	}
}
