import java.util.ArrayList;
import java.util.List;
import jp.ac.ixteria.db.common.TextUtility;
import jp.ac.ixteria.db.utlf.content.UDict;
import jp.ac.ixteria.db.utlf.content.UInteger;
import jp.ac.ixteria.db.utlf.content.UObject;
import jp.ac.ixteria.db.utlf.content.UPath;
import jp.ac.ixteria.db.utlf.content.UReal;
import jp.ac.ixteria.db.utlf.content.UString;
import jp.ac.ixteria.edb.EdbCatalogue;

public class OrganizationEvaluation extends Evaluation {
    static EdbCatalogue ca_all_organization_evaluation = new EdbCatalogue();
    static List<OrganizationEvaluation> l_all_organization_evaluation = new ArrayList<OrganizationEvaluation>();
    Listing listing;
    
    /**
     * Values are filled per organization and per year: first the totals collected from child
     * organizations, then the derived figures, which read those totals and so must come after
     * them.
     */
    public static void process() {
        for (OrganizationEvaluation oe: l_all_organization_evaluation) {
            UDict odict = oe.getDictionary();
            // Organizations without a dictionary get nothing stored.
            if (odict == null)
                continue;
            for (int y = 0; y < YEARs; ++y) {
                String yString = "" + EdbOE.YEAR[y];
                processCollectChildInteger(odict, new UPath("教育", "入学", "入学定員", yString));        // 定員
                processCollectChildInteger(odict, new UPath("教育", "入学", "志願者", yString));          // 志願者数
                processCollectChildInteger(odict, new UPath("教育", "入学", "合格者", yString));          // 合格者数
                processCollectChildInteger(odict, new UPath("教育", "入学", "入学者", yString));          // 入学者数
                // The empty segment is the slot for the overall student count; it is read again
                // below to fill 収容数.
                processCollectChildInteger(odict, new UPath("教育", "学生数", "", yString));            // 学生数
                processCollectChildInteger(odict, new UPath("教育", "学生数", "1年次", yString));         // １年次
                processCollectChildInteger(odict, new UPath("教育", "学生数", "2年次", yString));         // ２年次
                processCollectChildInteger(odict, new UPath("教育", "学生数", "3年次", yString));         // ３年次
                processCollectChildInteger(odict, new UPath("教育", "学生数", "4年次", yString));         // ４年次
                processCollectChildInteger(odict, new UPath("教育", "学生数", "5年次", yString));         // ５年次
                processCollectChildInteger(odict, new UPath("教育", "学生数", "6年次", yString));         // ６年次
                processCollectChildInteger(odict, new UPath("教育", "進路", "進学", yString));       // 進学者数
                processCollectChildInteger(odict, new UPath("教育", "進路", "就職", yString)); // 就職者数
                processCollectChildInteger(odict, new UPath("教育", "進路", "その他", yString)); // その他
                processCollectChildInteger(odict, new UPath("教育", "外国人留学生在籍数", yString));
                processCollectChildInteger(odict, new UPath("教育", "インターンシップ支援学生数", yString));
                processCollectChildInteger(odict, new UPath("診療活動", "入院", "入院患者数", yString));
                processCollectChildInteger(odict, new UPath("診療活動", "入院", "新入院患者数(内数)", yString));
                processCollectChildInteger(odict, new UPath("診療活動", "入院", "退院患者数", yString));
                processCollectChildInteger(odict, new UPath("診療活動", "外来", "外来患者数", yString));
                processCollectChildInteger(odict, new UPath("診療活動", "外来", "新来患者数(内数)", yString));
                processCollectChildInteger(odict, new UPath("診療活動", "外来", "再来患者数(内数)", yString));
                processCollectChildInteger(odict, new UPath("診療活動", "救急", "救急患者数", yString));
                processCollectChildInteger(odict, new UPath("診療活動", "紹介患者", "初診患者数", yString));
                processCollectChildInteger(odict, new UPath("診療活動", "紹介患者", "初診患者数(逆)", yString));
                processCollectChildDouble(odict, new UPath("診療活動", "診療費用請求額", "外来", yString));
                processCollectChildDouble(odict, new UPath("診療活動", "診療費用請求額", "入院", yString));
                processCollectChildDouble(odict, new UPath("診療活動", "診療費用稼働額", "外来診療単価", yString));
                processCollectChildDouble(odict, new UPath("診療活動", "診療費用稼働額", "入院診療単価", yString));
                processCollectChildInteger(odict, new UPath("診療活動", "診療費用稼働額", "外来患者数〔稼働〕", yString));
                processCollectChildInteger(odict, new UPath("診療活動", "診療費用稼働額", "入院患者数〔稼働〕", yString));
                processCollectChildDouble(odict, new UPath("診療活動", "診療費用稼働額", "外来診療費用稼働額", yString));
                processCollectChildDouble(odict, new UPath("診療活動", "診療費用稼働額", "入院診療費用稼働額", yString));

                // Eight names: the outpatient breakdown uses the first seven, while the inpatient
                // one also collects the eighth, DPC差額.
                String[] names = {"基本診療料", "投薬料", "注射料", "処置手術料", "検査料", "画像診断料", "諸収入", "DPC差額"};
                processCollectChildDouble(odict, new UPath("診療活動", "診療費用稼働額", "外来・出来高換算内訳〔7区分毎内訳〕", yString));
                for (int i = 0; i < 7; ++i)
                    processCollectChildDouble(odict, new UPath("診療活動", "診療費用稼働額", "外来・出来高換算内訳〔7区分毎内訳〕", names[i], yString));

                processCollectChildDouble(odict, new UPath("診療活動", "診療費用稼働額", "入院・出来高換算内訳〔7区分毎内訳+DPC差額〕", yString));
                for (int i = 0; i < 8; ++i)
                    processCollectChildDouble(odict, new UPath("診療活動", "診療費用稼働額", "入院・出来高換算内訳〔7区分毎内訳+DPC差額〕", names[i], yString));

                processCollectChildInteger(odict, new UPath("診療活動", "薬剤管理指導", "薬剤管理指導件数", yString));
                processCollectChildDouble(odict, new UPath("診療活動", "薬剤管理指導", "薬剤管理指導料", yString));
                processCollectChildInteger(odict, new UPath("診療活動", "手術", "手術件数", yString));
                processCollectChildInteger(odict, new UPath("診療活動", "院外処方箋", "院外処方箋発行数", yString));
                processCollectChildDouble(odict, new UPath("診療活動", "財務", "材料費(医薬品)", yString));
                processCollectChildDouble(odict, new UPath("診療活動", "財務", "材料費(診療材料)", yString));
                processCollectChildDouble(odict, new UPath("診療活動", "財務", "材料費(固定費)", yString));
                processCollectChildDouble(odict, new UPath("診療活動", "財務", "材料費(変動費)", yString));
                processCollectChildDouble(odict, new UPath("診療活動", "財務", "期首在庫額", yString));
                processCollectChildDouble(odict, new UPath("診療活動", "財務", "期末在庫額", yString));
                processCollectChildDouble(odict, new UPath("診療活動", "財務", "病院収入額", yString));
                processCollectChildDouble(odict, new UPath("診療活動", "財務", "運営交付金", yString));
                processCollectChildDouble(odict, new UPath("診療活動", "財務", "借入金償還経費", yString));
                processCollectChildDouble(odict, new UPath("診療活動", "財務", "決算剰余金・取り崩し額", yString));
                processCollectChildInteger(odict, new UPath("診療活動", "高度先進医療", "申請件数", yString));
                processCollectChildInteger(odict, new UPath("診療活動", "高度先進医療", "承認件数", yString));
                processCollectChildInteger(odict, new UPath("診療活動", "高度先進医療", "実施件数", yString));
                
                // A default of 0 means a missing count and a zero count are treated alike, and
                // neither is copied.
                int value = UTLFUtil.getHierarchyInteger(odict, new UPath("教育", "学生数", "", yString), 0);
                if (value != 0)
                    odict.putNodeObject(new UPath("教育", "学生定員充足率", "収容数", yString), new UString("" + value));
                int value1 = UTLFUtil.getHierarchyInteger(odict, new UPath("教育", "学生定員充足率", "収容定員", yString), 0);
                int value2 = UTLFUtil.getHierarchyInteger(odict, new UPath("教育", "学生定員充足率", "収容数", yString), 0);
                // Stored only when both counts are nonzero, so there is never a division by zero.
                // Example: 収容定員 400 and 収容数 380 give 100.0 * 380 / 400 = 95.
                if (value1 != 0 && value2 != 0) {
                    odict.putNodeObject(new UPath("教育", "学生定員充足率", "充足率", yString), new UString(TextUtility.textFromReal(1, (100.0 * value2) / value1)));
                }
                value1 = UTLFUtil.getHierarchyInteger(odict, new UPath("教育", "進路", "進学", yString), 0);
                value2 = UTLFUtil.getHierarchyInteger(odict, new UPath("教育", "進路", "就職", yString), 0);
                int value3 = UTLFUtil.getHierarchyInteger(odict, new UPath("教育", "進路", "その他", yString), 0);
                // The three destinations make up the denominator. Example: 進学 30, 就職 60, その他 10
                // give rates of 30 and 60. With all three missing, no rate is written.
                value = value1 + value2 + value3;
                if (value != 0) {
                    odict.putNodeObject(new UPath("教育", "進学率", yString), new UString(TextUtility.textFromReal(1, (100.0 * value1) / value)));
                    odict.putNodeObject(new UPath("教育", "就職率", yString), new UString(TextUtility.textFromReal(1, (100.0 * value2) / value)));
                }
                
                // Adds the first seven inpatient breakdown items only; DPC差額 is left out of this
                // sum. Entries whose text Misc.isReal rejects are skipped.
                double sum = 0;
                for (int i = 0; i < 7; ++i) {
                    UObject uo = odict.getNodeObject(new UPath("診療活動", "診療費用稼働額", "入院・出来高換算内訳〔7区分毎内訳+DPC差額〕", names[i], yString));
                    if (uo != null) {
                        String s = uo.getText();
                        if (Misc.isReal(s))
                            sum += Misc.atof(s);
                    }
                }
                // A nonzero sum replaces the total already stored, including one collected from
                // children above. A zero sum leaves that total as it is.
                if (sum != 0) {
                    odict.putNodeObject(new UPath("診療活動", "診療費用稼働額", "入院・出来高換算内訳〔7区分毎内訳+DPC差額〕", yString), new UString(TextUtility.textFromReal(3, sum)));
                }
                
                sum = 0;
                for (int i = 0; i < 7; ++i) {
                    UObject uo = odict.getNodeObject(new UPath("診療活動", "診療費用稼働額", "外来・出来高換算内訳〔7区分毎内訳〕", names[i], yString));
                    if (uo != null) {
                        String s = uo.getText();
                        if (Misc.isReal(s))
                            sum += Misc.atof(s);
                    }
                }
                if (sum != 0) {
                    odict.putNodeObject(new UPath("診療活動", "診療費用稼働額", "外来・出来高換算内訳〔7区分毎内訳〕", yString), new UString(TextUtility.textFromReal(3, sum)));
                }
            }
        }
    }
    // When the value at path is missing, sums it over the child organizations and stores the total.
    public static UObject processCollectChildInteger(UDict odict, UPath path) {
        // An existing value always wins, so entered figures are never overwritten and totals
        // stored earlier are reused.
        UPath ypath = new UPath(path);
        UObject uo = odict.getNodeObject(ypath);
        if (uo != null)
            return uo;
        // Without an EID, or when it parses to 0, the organization cannot be found in the
        // catalogue, and nothing is collected.
        uo = odict.getObject("EID");
        if (uo == null)
            return null;
        int eid = TextUtility.textToInteger(uo.getText());
        if (eid == 0)
            return null;
        OrganizationEvaluation oe = (OrganizationEvaluation)ca_all_organization_evaluation.lookup(eid);
        // Leaf organizations have no children to sum, so a missing value stays missing.
        if (oe == null || oe.listing.children.size() == 0)
            return null;
        List<UObject> olist = new ArrayList<UObject>();
        for (OrganizationEvaluation coe : oe.listing.children) {
            UDict cdict = getDictionary(coe.listing.id);
            if (cdict == null)
                continue;
            ypath = new UPath(path);
            // The recursion fills each child's dictionary first, so totals are stored at every
            // level of the tree. Because of this, the order of l_all_organization_evaluation does
            // not matter.
            uo = processCollectChildInteger(cdict, path);
            if (uo != null)
                olist.add(uo);
        }
        // Children with no value are skipped, so the total covers only the children that have one.
        // If none has a value, nothing is stored and null is returned.
        if (olist.size() > 0) {
            int num = 0;
            for (UObject o : olist) {
                // Child values are read back from their text, whether they were entered or
                // collected.
                num += Misc.atoi(o.getText());
            }
            uo = new UInteger(num);
            odict.putNodeObject(ypath, uo);
            return uo;
        } else
            return null;
    }
    /**
     * Same walk as processCollectChildInteger, but sums with Misc.atof and stores the total as a
     * UReal.
     */
    public static UObject processCollectChildDouble(UDict odict, UPath path) {
        UPath ypath = new UPath(path);
        UObject uo = odict.getNodeObject(ypath);
        if (uo != null)
            return uo;
        uo = odict.getObject("EID");
        if (uo == null)
            return null;
        int eid = TextUtility.textToInteger(uo.getText());
        if (eid == 0)
            return null;
        OrganizationEvaluation oe = (OrganizationEvaluation)ca_all_organization_evaluation.lookup(eid);
        if (oe == null || oe.listing.children.size() == 0)
            return null;
        List<UObject> olist = new ArrayList<UObject>();
        for (OrganizationEvaluation coe : oe.listing.children) {
            UDict cdict = getDictionary(coe.listing.id);
            if (cdict == null)
                continue;
            ypath = new UPath(path);
            uo = processCollectChildDouble(cdict, path);
            if (uo != null)
                olist.add(uo);
        }
        // Example: children holding 1.5 and 2.25 store 3.75 here; a child without the value adds
        // nothing.
        if (olist.size() > 0) {
            double value = 0;
            for (UObject o : olist) {
                value += Misc.atof(o.getText());
            }
            uo = new UReal(value);
            odict.putNodeObject(ypath, uo);
            return uo;
        } else
            return null;
    }
}
