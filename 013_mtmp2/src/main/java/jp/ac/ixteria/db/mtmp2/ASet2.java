/*
 * Concrete achievement-status set whose item schema is one shared static array. It holds free-text
 * items, two choice items for the self and board judgements, and the comment and relation items. A
 * static block marks the board judgement and comment items as supervised. getItems returns the
 * same array to every instance, so those marks apply to all ASet2 sets.
 */
package jp.ac.ixteria.db.mtmp2;

import jp.ac.ixteria.db.utlf.content.UDict;
import jp.ac.ixteria.db.utlf.content.UPath;

public class ASet2 extends ASet {

    /**
     * The third argument of each item equals its path and matches the names that APanel2, APanel3
     * and ASet.getLevel look up. The first number is 6 for every item except the board judgement,
     * which uses 2. The last number is 56 for text items and 28 for choice items.
     */
    private static MItem[] items = {
        new MItem(6, 
                "実施状況のまとめ", 
                "実施状況", 
                "現時点までの実施状況のまとめを記入してください．", 
                new UPath("実施状況"), 56),
        new MCItem(6, 
                "自己判定", 
                "自己判定",
                "達成状況の自己判定を選んでください．", 
                new UPath("自己判定"), 28,
                new MCItem.Selection[]{
            new MCItem.Selection("", ""),
            new MCItem.Selection("4 …(非常に優れている)", "4"),
            new MCItem.Selection("3 …(良好)", "3"),
            new MCItem.Selection("2 …(おおむね良好)", "2"),
            new MCItem.Selection("1 …(不十分)", "1")
        }),
        new MItem(6, 
                "自己判定の判断理由",
                "判断理由",
                "自己判定の判断理由を中期計画の達成状況を交えつつ説明してください．", 
                new UPath("判断理由"), 56),
        new MItem(6, 
                "判定を「4: 非常に優れている」にするために取り組むべきこと", 
                "向上取組",
                "判定を「4: 非常に優れている」にするために取り組むべきことについて記入してください．", 
                new UPath("向上取組"), 56),
        new MItem(6, 
                "自己判定以上の評価が望めない理由", 
                "断念理由",
                "自己判定以上の評価が望めない理由を記入してください．", 
                new UPath("断念理由"), 56),
        new MItem(6, 
                "優れた点", 
                "優点",
                "優れた点を記入してください．", 
                new UPath("優点"), 56),
        new MItem(6, 
                "根拠資料（優れた点）", 
                "優点根拠",
                "優れた点の根拠資料を記入してください．", 
                new UPath("優点根拠"), 56),
        new MItem(6, 
                "特色ある点", 
                "特色点",
                "特色ある点を記入してください．", 
                new UPath("特色点"), 56),
        new MItem(6, 
                "根拠資料（特色ある点）", 
                "特色点根拠",
                "特色ある点の根拠資料を記入してください．", 
                new UPath("特色点根拠"), 56),
        new MItem(6, 
                "改善を要する点", 
                "改善点",
                "改善を要する点を記入してください．", 
                new UPath("改善点"), 56),
        new MItem(6, 
                "個性の伸長に向けた取り組み", 
                "個性伸長",
                "個性の伸長に向けた取り組みを記入してください．", 
                new UPath("個性伸長"), 56),
        new MItem(6, 
                "根拠資料（個性の伸長に向けた取り組み）", 
                "個性伸長根拠",
                "個性の伸長み向けた取り組みの根拠資料を記入してください．", 
                new UPath("個性伸長根拠"), 56),
        new MCItem(2, 
                "評価担当理事による判定", "理事判定",
                "達成状況の理事判定を選んでください．", 
                new UPath("理事判定"), 28, new MCItem.Selection[]{
            new MCItem.Selection("", ""),
            new MCItem.Selection("4 …(非常に優れている)", "4"),
            new MCItem.Selection("3 …(良好)", "3"),
            new MCItem.Selection("2 …(おおむね良好)", "2"),
            new MCItem.Selection("1 …(不十分)", "1")
        }),
        new MItem(6, 
                "コメント", 
                "コメント",
                "達成状況の自己判定に対するコメントを記入してください．", 
                new UPath("コメント"), 56),
        new MItem(6, 
                "現況調査／研究業績との関連", 
                "関連",
                "現況調査または研究業績との関連を記入してください．", 
                new UPath("関連"), 56)
    };

    static {
        // This runs once at class load. Because it compares names, it finds the 理事判定 and コメント
        // items wherever they sit in the array.
        for (MItem item : items) {
            if (item.name.equals("理事判定")) {
                item.setSupervised(true);
            }
            if (item.name.equals("コメント")) {
                item.setSupervised(true);
            }
        }
    }
    @Override
    MItem[] getItems() {
        return items;
    }
    
    /**
     * The draft flag and the values are read from dict through ASet and MSet.
     */
    ASet2(MTMPCommon.MTMPAuthority auth, Category parent, Category c, UDict dict, String code) {
        super(auth, parent, dict, code);
    }
}
