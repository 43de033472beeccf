/*
 * Abstract item set for achievement status that keeps a draft flag, stored as a DRAFT node in its
 * dictionary. It also offers regex search over item values and two derived values: a judgement
 * level from 1 to 4 and a numeric achievement ratio. The flag is read once at construction and
 * written back by makeDict only when it is set.
 */
package jp.ac.ixteria.db.mtmp2;

import java.util.regex.Pattern;

import jp.ac.ixteria.db.common.TextUtility;
import jp.ac.ixteria.db.utlf.content.UDict;
import jp.ac.ixteria.db.utlf.content.UObject;
import jp.ac.ixteria.db.utlf.content.UPath;
import jp.ac.ixteria.db.utlf.content.UTrue;

/** 達成状況の項目セットクラス．
 */
public abstract class ASet extends MSet {
    /** 下書きか否か．
     */
    private boolean draft = false;

    @Override
    public boolean isDraft() {
        return draft;
    }
    @Override
    public void setDraft(boolean value) {
        draft = value;
    }

    ASet(MTMPCommon.MTMPAuthority auth, Category parent, UDict dict, String code) {
        super(auth, parent, dict, code);
        // Only a DRAFT node that is present and true sets the flag; an absent or false node leaves
        // it false.
        UObject uo = this.dict.getNodeObject("DRAFT");
        if (uo!=null && uo.isTrue()) draft = true;
    }

    @Override
    public UDict makeDict() {
        return makeDict(false);
    }
    
    @Override
    public UDict makeDict(boolean takeCopied) {
        UDict result = super.makeDict(takeCopied);
        // A non-draft set gets no DRAFT node at all, which the constructor reads back as not
        // draft.
        if (draft) {
            result.addNodeObject(new UPath("DRAFT"), new UTrue());
        }
        return result;
    }

    /**
     * Every matching value of every item adds its own FindResult, so an item with several matching
     * values yields several results.
     */
    public void findRegexText(Category cat, int ci, FindPanel fp, Pattern p) {
        for (MItem item : getItems()) {
            for (MValue mv : getItemValues(item.getPath())) {
                if (!mv.match(p)) continue;
                fp.addResult(new FindResult(cat, -1, ci, this, item.getPath(), mv.getText()));
            }
        }
    }
    /** 判定(1～4)を得る．
     * 
     * @param names 判定項目の名前列(先頭から検索を行い，最初に判定値が得られたものを採用する．)．
     * @return 判定がある場合その判定値(1～4)，下書きであるか判定の入力がなければ0．
     */
    public int getLevel(String[] names) {
        int level = 0;
        // A draft reports 0 before any item is read.
        if (isDraft()) return 0;
        // Names are tried in order, and the first whose text is exactly 1, 2, 3 or 4 wins. Any
        // other text, such as 5 or " 3", leaves level at 0 and the next name is tried. For
        // example, an empty 理事判定 and a 自己判定 of "3" give 3.
        for (String name : names) {
            MValue mv = getItemInternalValue(getItemByName(name));
            if (mv != null) {
                String s = mv.getText();
                if ("1".equals(s)) {
                    level = 1;
                } else if ("2".equals(s)) {
                    level = 2;
                } else if ("3".equals(s)) {
                    level = 3;
                } else if ("4".equals(s)) {
                    level = 4;
                }
            }
            if (level > 0) {
                break;
            }
        }
        return level;
    }

    /**
     * The board judgement takes precedence over the self-judgement.
     */
    public int getLevel() {
        return getLevel(new String[]{"理事判定", "自己判定"});
    }

    public double getAchievementRatio(String name) {
        double r = 0;
        // An unknown item name or a missing value gives 0; otherwise the text is converted by
        // TextUtility.textToReal.
        MItem it = getItemByName(name);
        if (it == null)  return 0;
        MValue mv = getItemInternalValue(it);
        if (mv != null)   r = TextUtility.textToReal(mv.getText());
        return r;
    }
}
