/*
 * Holds one record's item values in a UDict keyed by UPath and merges them with values from an
 * optional parent Category, marking inherited ones as copied. Reads go through
 * getItemInternalValue, getItemDisplayValue and getItemValues, which look in the own dict first
 * and then consult the parent, while putItemValue writes only to the own dict. makeDict rebuilds a
 * fresh dict from the items that getItems lists, leaving inherited values out by default, and the
 * same merged values feed LaTeX output and regex search. Subclasses supply the item list and the
 * draft flag.
 */
package jp.ac.ixteria.db.mtmp2;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

import jp.ac.ixteria.db.common.TextUtility;
import jp.ac.ixteria.db.utlf.content.UDict;
import jp.ac.ixteria.db.utlf.content.UObject;
import jp.ac.ixteria.db.utlf.content.UPath;
import jp.ac.ixteria.db.utlf.content.UString;
import jp.ac.ixteria.edb.EdbDoc;

public abstract class MSet {
	protected MTMPCommon.MTMPAuthority authority;
	protected Category parent;
	protected
	UDict dict;

	protected void setAuthority(MTMPCommon.MTMPAuthority authority) { this.authority = authority; }
	/**
	 * Read access depends only on the authority, not on the item; with no authority everything is
	 * readable.
	 */
	protected boolean canBeRead(MItem item) {
		if(authority!=null) return authority.canBeRead();
		return true;
	}
	/**
	 * Supervised items need a supervisor authority; past that the authority's own write flag
	 * decides, and with no authority nothing is writable.
	 */
	protected boolean canBeWritten(MItem item) {
		if(item.isSupervised()) {
			if(authority==null || !authority.isSupervisor())
				return false;
		}
		if(authority!=null) return authority.canBeWritten();
		return false;
	}
	UDict getDict() { return dict;}
	protected String code = "";
	public static final String KEY_CODE = "CODE";
	public Category getParent() { return parent;}
	public boolean hasParent() { return parent!=null; }
	public String getCode() { return code; }
	abstract
	MItem[] getItems();
	public MItem getItemByName(String n) {
		for(MItem item : getItems())
			if(n.equals(item.getName())) return item;
		return null;
	}
	public MItem getItemByPath(UPath p) {
		for(MItem item : getItems())
			if(item.getPath().equals(p)) return item;
		return null;
	}
	public abstract boolean isDraft();
	public abstract void setDraft(boolean draft);

	MSet(MTMPCommon.MTMPAuthority authority, Category parent, UDict initialDict, String initialCode) {
		this.authority = authority;
		this.parent = parent;
		dict = initialDict;
		code = initialCode;
		// An empty initial code falls back to the text stored under the CODE key of the dict.
		if(!TextUtility.textIsValid(code)) {
			UObject uo = dict.getNodeObject(KEY_CODE);
			if(uo!=null) code = uo.getText();
		}
	}
	void setDict(UDict d) { dict = d; }
	/**
	 * Array items copy every object at their path from this set's own dict, never from the parent;
	 * single items go through the merged internal value instead.
	 */
	protected void addDict(UDict target, boolean takeCopied) {
		for(MItem item : getItems()) {
			UPath path = item.getPath();
			if(item.isArray()){
				for(UObject uo : dict.getNodeObjectList(UObject.class, path)) {
					target.addNodeObject(path, uo);
				}
			} else {
				MValue mv = getItemInternalValue(item.getPath());
				// Example: own "A" and parent "A" give a copied value, skipped unless takeCopied
				// is set; own "B" and parent "A" give "B", which is kept.
				if(mv!=null && mv.isValid() && (takeCopied || !mv.isCopied())) {
					UObject uo=item.createObject(mv.getText());
					if(uo!=null) target.addNodeObject(path, uo);
				}
			}
		}
	}
	public UDict makeDict() { return makeDict(false); }
	public UDict makeDict(boolean takeCopied) {
		UDict d = new UDict();
		addDict(d, takeCopied);
		return d;
	}
	/**
	 * Inherited values count too, so a set with an empty dict whose parent holds a valid value is
	 * not empty.
	 */
	public boolean isEmpty() {
		for(MItem item : getItems()) {
			MValue mv = getItemInternalValue(item.getPath());
			if(mv!=null && mv.isValid()) return false;
		}
		return true;
	}
	public String toString() {
		return ""+code+":";
	}
	
	/**
	 * Writes one \定義{prefix+name}{...}% line per item; array values are joined with \\ and, as in
	 * addDict, come only from the own dict.
	 */
	void printOutputLaTeX(MMPrinter mmp, String prefix, int y) {
		for(MItem item : getItems()) {
			if(item.isArray()) {
				boolean printed = false;
				mmp.print(new EdbDoc.RawText("\\定義{"+prefix+item.getName()+"}{"));
				for(UObject uo : dict.getNodeObjectList(UObject.class, item.getPath())) {
					MValue mv = new MValue(item.getPath(), uo.getText(), false);
					// The separator goes between values, never before the first.
					if(printed) mmp.print(new EdbDoc.RawText("\\\\"));
					mmp.print(mmp.createMValue(mv));
					printed = true;
				}
				mmp.print(new EdbDoc.RawText("}%\n"));
				continue;
			}
			mmp.print(mmp.createMValue("\\定義{"+prefix+item.getName()+"}{", getItemInternalValue(item.getPath()), "}%\n"));
		}
	}
	public MValue getItemInternalValue(String name) {
		return getItemInternalValue(new UPath(name));
	}
	public MValue getItemInternalValue(MItem item) {
		return (item==null) ? null : getItemInternalValue(item.getPath());
	}
	public MValue getItemInternalValue(UPath path) {
		// Starts from an empty, non-copied value so a missing node still yields a value object
		// rather than null.
		MValue mv = new MValue(path, "", false);
		String s = null;
		UObject uo = dict.getNodeObject(path);
		if(uo!=null) s = uo.getText();
		if(TextUtility.textIsValid(s)) mv = new MValue(path, s, false);
		if(parent != null) {
			MValue mvp = parent.getItemInternalValue(path);
			mvp.setCopied(true);
			// The parent's value wins when the own value is invalid or equal to it: own "" and
			// parent "X" give a copied "X", while own "Y" and parent "X" give a non-copied "Y".
			if(!mv.isValid() || mvp.getText().equals(mv.getText()))
				mv = mvp;
		}
		return mv;
	}
	public MValue getItemDisplayValue(String name) {
		return getItemDisplayValue(new UPath(name));
	}
	public MValue getItemDisplayValue(MItem item) {
		return (item==null) ? null : getItemDisplayValue(item.getPath());
	}
	/**
	 * Same merge as getItemInternalValue, after which the matching item converts the value for
	 * display; a path no item has is returned unconverted.
	 */
	public MValue getItemDisplayValue(UPath path) {
		MValue mv = new MValue(path, "", false);
		String s = null;
		UObject uo = dict.getNodeObject(path);
		if(uo!=null) s = uo.getText();
		if(TextUtility.textIsValid(s)) mv = new MValue(path, s, false);
		if(parent != null) {
			MValue mvp = parent.getItemInternalValue(path);
			mvp.setCopied(true);
			if(!mv.isValid() || mvp.getText().equals(mv.getText()))
				mv = mvp;
		}
		//// convert value in accordance with the item ////
		MItem item = getItemByPath(path);
		if(item!=null)
			mv = item.convertToDisplayValue(mv);
		return mv;
	}
	/**
	 * Only UString nodes with valid text are taken; if none remain, the whole list comes from the
	 * parent with each entry marked copied, so own and inherited values never mix.
	 */
	public List<MValue> getItemValues(UPath path) {
		List<MValue> list = new ArrayList<>();
		List<UString> ua = dict.getNodeObjectList(UString.class, path);
		if(ua.size()>0) {
			for(UString uo : ua) {
				String s = uo.getText();
				if(TextUtility.textIsValid(s)) {
					MValue mv = new MValue(path, s, false);
					list.add(mv);
				}
			}
		}
		if(list.isEmpty() && parent!=null) {
			list = parent.getItemValues(path);
			for(MValue mv: list) mv.setCopied(true);
		}
		return list;
	}
	/**
	 * Replaces whatever the own dict holds at the item's path; the parent is untouched.
	 */
	public void putItemValue(MItem item, String text) {
		dict.putNodeObject(item.getPath(), item.createObject(text));
	}
	public void putItemValue(MItem item, List<String> texts) {
		// Clearing the path first makes the list replace rather than extend the stored values; an
		// empty list leaves the path empty.
		dict.removeNodeObject(item.getPath());
		for(String s: texts)
			dict.addNodeObject(item.getPath(), item.createObject(s));
	}
	static class FindResult extends FindPanel.FinderResult {
		Category category;int year, achievement;
		MSet mset;
		UPath path;
		String text;
		FindResult(Category category, int year, int achievement, MSet mset, UPath path, String text) {
			this.category = category;
			this.year = year;
			this.achievement = achievement;
			this.mset = mset;
			this.path = path;
			this.text = text;
		}
		Category getCategory() { return category; }
		String getCode() { return category.getCodeName(); }
		/**
		 * A negative year or achievement means the hit is not tied to one and yields an empty
		 * name.
		 */
		String getYear() { if(year<0) return ""; return category.getNameOfADJYear(year); }
		String getAchievement() { if(achievement<0) return ""; return category.getNameOfADJAchievement(achievement); }
		/**
		 * Joins the path segments with "→", e.g. segments a and b give "a→b".
		 */
		String getColumn() {
			String cn = path.get(0);
			int siz = path.size();
			for(int i=1;i<siz;i++){
				cn += "→" + path.get(i);
			}
			return cn;
		}
		String getText() { return text; }
		void openEditor() { category.openEditor(year, achievement); }
	}
	public void findRegexText(Category cat, FindPanel fp, Pattern p) {
		for(MItem item : getItems()) {
			// getItemValues is used so inherited values are searched too; each match is reported
			// with year and achievement -1.
			for(MValue mv : getItemValues(item.getPath())) {
				if(!mv.match(p)) {
					continue;
				}
				fp.addResult(new FindResult(cat, -1, -1, this, item.getPath(), mv.getText()));
			}
		}
	}
	/**
	 * Prints the code and the 年度計画 value to standard error.
	 */
	void check() {
		MValue planValue = getItemInternalValue(new UPath("年度計画"));
		System.err.println(getCode()+".plan : "+ (planValue.getText()));
	}
}
