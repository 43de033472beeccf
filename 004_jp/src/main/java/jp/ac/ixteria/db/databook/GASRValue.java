/*
 * Holds research-grant amounts and counts per grant kind for one record or for an accumulated
 * total. Slot 0 is the total over all kinds, and slots 1 to 10 are the named kinds, matched by
 * exact text. Records are summed through addValues and written out as LaTeX macro lines or into a
 * UDict, amounts scaled to thousands.
 */
package jp.ac.ixteria.db.databook;

import jp.ac.ixteria.db.common.TextUtility;
import jp.ac.ixteria.db.utlf.UTLFException;
import jp.ac.ixteria.db.utlf.content.UDict;
import jp.ac.ixteria.db.utlf.content.UObject;
import jp.ac.ixteria.db.utlf.content.UPath;
import jp.ac.ixteria.db.utlf.content.UString;
import jp.ac.ixteria.edb.EdbDoc;
import jp.ac.ixteria.edb.works.WorksPage;

public class GASRValue {
    int eid;
    /**
     * The null at index 0 marks the overall total; values and counts are parallel arrays of the
     * same length.
     */
    String[] KINDs = {
        null,
        "基盤A",
        "基盤B",
        "基盤C",
        "新学術領域研究",
        "挑戦萌芽",
        "若手S",
        "若手スタ",
        "若手A",
        "若手B",
        "特定領域研究",
    };
    double[] values = new double[KINDs.length];
    int[] counts = new int[KINDs.length];
    
    public void clear() {
        eid = 0;
        for(int c=0; c<KINDs.length; ++c) {
            values[c] = 0.0;
            counts[c] = 0;
        }
    }
    public GASRValue() {
        clear();
    }
    /**
     * Reads the kind and amount from one record. The slot whose name equals the kind gets the
     * amount and a count of 1, and slot 0 always does when dict is non-null. For example a 基盤C
     * record of 1500000 sets slots 3 and 0 to 1500000 with counts 1. An unknown kind is printed to
     * stderr but still enters the total.
     */
    public GASRValue(int e,UDict dict) throws UTLFException {
        clear();
        eid = e;
        if(dict != null) {
            double v = 0.0;
            String kind = "";
            UObject uo = dict.getNodeObject("種目");
            if(uo != null) kind = uo.getText();
            uo = dict.getNodeObject("交付予定額");
            if(uo != null) v = TextUtility.textToReal(uo.getText());
            boolean match = false;
            for(int c=0; c<KINDs.length; ++c) {
                if(KINDs[c] != null && KINDs[c].equals(kind)) {
                    values[c] = v;
                    ++counts[c];
                    match = true;
                    break;
                }
            }
            values[0] = v;
            ++counts[0];
            if(!match) {
                System.err.println(eid+" : "+kind+" : "+v);
            }
        }
    }

    public double getValue(int c) {
        return values[c];
    }
    public int getCount(int c) {
        return counts[c];
    }
    public void addValue(int c, double v) {
        values[c] += v;
    }
    /**
     * Amounts are scaled by r, but counts are added unscaled.
     */
    public void addValues(GASRValue gv,double r) {
        if(gv==null) return;
        for(int c=0; c<KINDs.length; ++c) {
            values[c] += gv.values[c]*r;
            counts[c] += gv.counts[c];
        }
    }
    
    /**
     * For each slot it prints an amount line (the amount divided by 1000 with no decimals, so
     * 1500000 prints as 1500) and a count line. Both lines print "---" when the count is zero.
     */
    public void printSummary(WorksPage page,String id,boolean regular,int year) {
        String yString = ""+year;
        for(int c=0; c<KINDs.length; ++c) {
            String name = "科研費(分類)";
            if(KINDs[c] != null) name += ":"+KINDs[c];
            if(regular) name += ":本務";
            String v;
            if(getCount(c) > 0)
                v = TextUtility.textFromReal(0,getValue(c)/1000.0);
            else
                v = "---";
            page.print(WorksPage.F_LaTeX,new EdbDoc.RawText("\\集計値定義{"+id+"}{"+yString+"}{"+name+":金額}{"+v+"}\n"));
            if(getCount(c) > 0)
                v = ""+getCount(c);
            else
                v = "---";
            page.print(WorksPage.F_LaTeX,new EdbDoc.RawText("\\集計値定義{"+id+"}{"+yString+"}{"+name+":件数}{"+v+"}\n"));
        }
    }
    
    /**
     * Mirrors printSummary into paths made of the kind, 金額 or 件数, 本務 if regular, and the year.
     * Here "---" is chosen when the amount is not positive, so a kind counted only with zero
     * amounts writes "---" for its count too.
     */
    public void addDictionary(UDict dict,String id,boolean regular,int year) {
        String yString = ""+year;
        for(int c=0; c<KINDs.length; ++c) {
            UPath dst = new UPath("科研費(分類)");
            if(KINDs[c] != null)
                dst = new UPath(dst,KINDs[c]);
            dst = new UPath(dst,"金額");
            if(regular) dst = new UPath(dst,"本務");
            dst = new UPath(dst,yString);
            String v;
            if(getValue(c) > 0.0)
                v = TextUtility.textFromReal(0,getValue(c)/1000.0);
            else
                v = "---";
            dict.putNodeObject(dst,new UString(v));
            dst = new UPath("科研費(分類)");
            if(KINDs[c] != null)
                dst = new UPath(dst,KINDs[c]);
            dst = new UPath(dst,"件数");
            if(regular) dst = new UPath(dst,"本務");
            dst = new UPath(dst,yString);
            if(getValue(c) > 0.0)
                v = ""+getCount(c);
            else
                v = "---";
            dict.putNodeObject(dst,new UString(v));
        }
    }
    
    @Override
    public String toString() {
        // Colon-separated EID followed by each slot's amount; counts are not included.
        String s = eid+"";
        for(int c=0; c<KINDs.length; ++c) s += ":"+values[c];
        return s;
    }
}
