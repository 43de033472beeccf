/*
 * Base for the yearly records, adding a draft flag on top of MSet. The constructor reads the flag
 * from the DRAFT node of the dictionary, and makeDict writes it back. It also offers a regex
 * search over all item values, and a grade read from the first item, in priority order, that holds
 * I–IV.
 */
package jp.ac.ixteria.db.mtmp2;

import java.util.regex.Pattern;

import jp.ac.ixteria.db.utlf.content.UDict;
import jp.ac.ixteria.db.utlf.content.UObject;
import jp.ac.ixteria.db.utlf.content.UPath;
import jp.ac.ixteria.db.utlf.content.UTrue;

/**
 * 年度ごとの記録の共通クラス
 */
public abstract class YSet extends MSet
{
    // 案
    private boolean draft=false;
    @Override public boolean isDraft(){return draft;}
    @Override public void setDraft(boolean value){draft=value;}

    YSet(MTMPCommon.MTMPAuthority authority,Category parent,UDict dictionary,String code){
        super(authority,parent,dictionary,code);
        UObject uo=dict.getNodeObject("DRAFT");
        // A missing DRAFT node or a non-true value leaves the set as a non-draft.
        if (uo!=null && uo.isTrue()) draft=true;
    }

    @Override public UDict makeDict(){return makeDict(false);}
    @Override public UDict makeDict(boolean takeCopied){
        UDict d=super.makeDict(takeCopied);
        // DRAFT is written only when set, so clearing the flag drops the node, and reading the set
        // back gives false.
        if (draft) d.addNodeObject(new UPath("DRAFT"),new UTrue());
        return d;
    }

    /**
     * 各項目の値を正規表現で検索する．
     * @param findPanel 結果を格納するパネル
     * @param pattern 正規表現パターン
     */
    public void findRegexText(Category cat,int y,FindPanel findPanel,Pattern pattern){
        for (MItem item : getItems()){
            for (MValue mv : getItemValues(item.getPath())){
                // Every matching value adds its own result, so an item with two matching values is
                // reported twice.
                if (!mv.match(pattern)) continue;
                findPanel.addResult(new MSet.FindResult(cat,y,-1,this,item.getPath(),mv.getText()));
            }
        }
    }
    /**
     * 成績を調べる．
     * 指定した項目を優先順に調べ，最初に見つかったI〜IVの記載を成績とする．
     * 案の場合は0とする．
     * @param names 調べる項目名の優先順
     * @return 成績
     */
    int getGrade(String[] names){
        int grade=0;
        // A draft reports 0 before any item is examined.
        if (isDraft()) return 0;
        for (String name : names){
            // Text other than I–IV, or a missing value, keeps grade at 0 and moves on to the next
            // name. For example, an empty 役員判定 and a 進捗状況 of "III" give 3.
            MValue mv=getItemInternalValue(getItemByName(name));
            if (mv!=null){
                String s=mv.getText();
                if ("I".equals(s)){
                    grade=1;
                }else if ("II".equals(s)){
                    grade=2;
                }else if ("III".equals(s)){
                    grade=3;
                }else if ("IV".equals(s)){
                    grade=4;
                }
            }
            if (grade>0) break;
        }
        return grade;
    }
    /**
     * 役員判定，進捗状況の順に成績（I=1,II=2,III=3,IV=4）を調べる．
     * @return 成績
     */
    int getGrade(){return getGrade(new String[]{"役員判定","進捗状況"});}
}
