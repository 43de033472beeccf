package jp.ac.ixteria.db.mtmp2;

import jp.ac.ixteria.db.utlf.content.UDict;
import jp.ac.ixteria.db.utlf.content.UPath;

/**
 * 第3期の達成状況（年度ごと）の項目セット．
 */
public class ASet3 extends ASet {

    /**
     * Shared by every ASet3 instance. APanel3 and the printers look the items up by the names in
     * the second field.
     */
    private static MItem[] items = {
        new MItem(6, 
                "達成目標 (当該年度までの達成目標)", 
                "達成目標", 
                "当該年度までの達成目標を記入してください．", 
                new UPath("達成目標"), 56),
        new MPItem(6, 
                "達成率 (計画)", 
                "達成率計画", 
                "当該年度までに計画する達成率を記入してください．", 
                new UPath("達成率計画"), 8, 0, 100),
        new MPItem(6, 
                "達成率 (実績)", 
                "達成率実績", 
                "当該年度までの達成率の実績を記入してください．", 
                new UPath("達成率実績"), 8, 0, 200),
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
            new MCItem.Selection("4 …(中期計画を上回って実施している)", "4"),
            new MCItem.Selection("3 …(中期計画を十分に実施している)", "3"),
            new MCItem.Selection("2 …(中期計画を十分には実施していない)", "2"),
            new MCItem.Selection("1 …(中期計画を実施しているとはいえない)", "1")
        }),
        new MItem(6, 
                "自己判定の判断理由",
                "判断理由",
                "自己判定の判断理由を中期計画の達成状況を交えつつ説明してください．", 
                new UPath("判断理由"), 56),
        new MItem(6, 
                "判定を上げるために取り組むべきこと", 
                "向上取組",
                "判定を上げるために取り組むべきことについて記入してください．", 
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
                "個性の伸長に向けた取り組みの根拠資料を記入してください．", 
                new UPath("個性伸長根拠"), 56),
        new MCItem(2, 
                "評価担当理事による判定", "理事判定",
                "達成状況の理事判定を選んでください．", 
                new UPath("理事判定"), 28, new MCItem.Selection[]{
            new MCItem.Selection("", ""),
            new MCItem.Selection("4 …(中期計画を上回って実施している)", "4"),
            new MCItem.Selection("3 …(中期計画を十分に実施している)", "3"),
            new MCItem.Selection("2 …(中期計画を十分には実施していない)", "2"),
            new MCItem.Selection("1 …(中期計画を実施しているとはいえない)", "1")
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
        // Matches on name, so renaming these items drops their supervised flag.
        for (MItem item : items) {
            // Setting the flag here at class load changes the shared items, so every ASet3 sees
            // the supervised flag on "理事判定" and "コメント" from the start.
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
        // The same static array is returned on every call. Any change made to one of these items
        // through one instance is therefore seen by all ASet3 instances, and by any code that
        // looks up items by name.
        return items;
    }
    
    /**
     * c is not used; parent alone is passed up.
     */
    ASet3(MTMPCommon.MTMPAuthority auth, Category parent, Category c, UDict dict, String code) {
        // No per-instance copy of the items is made; only the authority, parent, dictionary and
        // code reach ASet.
        super(auth, parent, dict, code);
    }
}
