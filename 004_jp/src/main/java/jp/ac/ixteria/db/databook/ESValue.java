/*
 * Holds one entry's scores per category and per numbered section within each category, loaded from
 * a UDict record. Instances are summed with a weight through addValues, and the totals are written
 * out as LaTeX macro lines (printSummary) or into a UDict (addDictionary). Sections are numbered
 * from 1 in every public accessor.
 */
package jp.ac.ixteria.db.databook;

import jp.ac.ixteria.db.common.TextUtility;
import jp.ac.ixteria.db.utlf.UTLFException;
import jp.ac.ixteria.db.utlf.content.UDict;
import jp.ac.ixteria.db.utlf.content.UPath;
import jp.ac.ixteria.db.utlf.content.UString;
import jp.ac.ixteria.edb.EdbDoc;
import jp.ac.ixteria.edb.EdbEID;
import jp.ac.ixteria.edb.works.WorksPage;

public class ESValue {
    /**
     * Section counts per category index; the general category has none, and each count equals the
     * length of the matching row in nameOfSections.
     */
    static int[] numberOfSections = {
	0,10,6,6,10,1,3
    };
    static String[][] nameOfSections = {
	{},
	{"講義・演習・実験等","卒業研究等","教科書等作成","教育賞等の受賞","教育助成金等","FDプログラム企画・実施等","就職指導担当","インターンシップ担当","課外活動指導","その他"},
	{"受賞","論文・作品","学会発表等","著作等","特許・職務発明","共同研究，科研費等"},
	{"受賞","学会活動等","国，県等の地域活動委員等","マスメディア","一般市民向けの講演等","技術・産業・地域支援"},
	{"手当支給無しセンター長","学生相談室長","学生相談担当","地域連係推進室長等の室長","全学委員会委員長等","全学委員会委員等","入試問題作成委員責任者","入試問題作成委員","ISO取得","管理運営上の有資格者等"},
	{"各センターにおける支援業務"},
	{"病院診療活動及び医療支援","臨床心理相談","卒後臨床研修指導"}
    };

    int eid;
    public double[] values = new double[DatabookConfiguration.NumberOfCategories];
    /**
     * One row per category, sized by numberOfSections, so row 0 is empty.
     */
    public double[][] secvalues = {
	new double[numberOfSections[0]],
	new double[numberOfSections[1]],
	new double[numberOfSections[2]],
	new double[numberOfSections[3]],
	new double[numberOfSections[4]],
	new double[numberOfSections[5]],
	new double[numberOfSections[6]]
    };
    void clear() {
        eid = 0;
        for(int c=0; c<DatabookConfiguration.NumberOfCategories; ++c) {
            values[c] = 0.0;
            for(int i=0; i<secvalues[c].length; ++i)
                secvalues[c][i] = 0.0;
        }
    }
    public ESValue() {
        clear();
    }
    /**
     * Category totals come from keys named per category, and the general total stays 0. Section
     * values come from keys built by getSectionID, such as "(2)-3". Missing keys read as 0.0, and
     * a null dict leaves every value zero apart from the EID.
     */
    public ESValue(EdbEID e,UDict dict) throws UTLFException  {
        clear();
        eid = e.get();
        if(dict != null) {
            values[DatabookConfiguration.CAT_General]       = 0.0;
            values[DatabookConfiguration.CAT_Education]     = dict.getReal("(1)教育",0.0);
            values[DatabookConfiguration.CAT_Research]      = dict.getReal("(2)研究",0.0);
            values[DatabookConfiguration.CAT_SocialContribution] = dict.getReal("(3)社会貢献",0.0);
            values[DatabookConfiguration.CAT_Support]       = dict.getReal("(4)組織運営",0.0);
            values[DatabookConfiguration.CAT_Management]    = dict.getReal("(5)支援業務",0.0);
            values[DatabookConfiguration.CAT_Diagnosis]     = dict.getReal("(6)診療活動",0.0);
            for(int c=0; c<DatabookConfiguration.NumberOfCategories; ++c) {
                for(int i=0; i<secvalues[c].length; ++i) {
                    secvalues[c][i] = dict.getReal(getSectionID(c,i+1),0.0);
                }
            }
        }
    }
    public double getValue(int c) {
        return values[c];
    }
    /**
     * Section s maps to index s-1, so s outside 1..getNumberOfSections(c) throws
     * ArrayIndexOutOfBoundsException.
     */
    public double getValue(int c,int s) {
        return secvalues[c][s-1];
    }
    /**
     * getSectionID(2,3) gives "(2)-3", the same key the constructor reads.
     */
    public static String getSectionID(int c,int s) {
        return "("+c+")-"+s;
    }
    public static String getNameOfSection(int c,int s) {
        return nameOfSections[c][s-1];
    }
    public static int getNumberOfSections(int c) {
        return numberOfSections[c];
    }
    void addValue(int c, double v) {
        values[c] += v;
    }
    void addValue(int c, int s, double v) {
        secvalues[c][s-1] += v;
    }
    
    /**
     * Adds every total and section value of es times r; for example r = 0.5 adds half of each. A
     * null argument changes nothing.
     */
    public void addValues(ESValue es,double r) {
        if(es==null) return;
        for(int c=0; c<DatabookConfiguration.NumberOfCategories; ++c) {
            values[c] += es.values[c]*r;
            for(int i=0; i<secvalues[c].length; ++i) {
                secvalues[c][i] += es.secvalues[c][i]*r;
            }
        }
    }
    /**
     * Prints one macro line for the category total and then one per section. When dop is false
     * every value prints as "---" instead of a two-decimal number.
     */
    public void printSummary(WorksPage page,String id,int c,boolean regular,int year,boolean dop) {
        String yString = ""+year;
        String name = "教員業績:"+DatabookConfiguration.NameOfCategories[c];
        if(regular) name += ":本務";
        String v = dop ? TextUtility.textFromReal(2,getValue(c)) : "---";
        page.print(WorksPage.F_LaTeX,new EdbDoc.RawText("\\集計値定義{"+id+"}{"+yString+"}{"+name+"}{"+v+"}\n"));
        for(int i=0; i<secvalues[c].length; ++i) {
            name = "教員業績:"+ESValue.getSectionID(c,i+1);
            if(regular) name += ":本務";
            v = dop ? TextUtility.textFromReal(2,getValue(c,i+1)) : "---";
            page.print(WorksPage.F_LaTeX,new EdbDoc.RawText("\\集計値定義{"+id+"}{"+yString+"}{"+name+"}{"+v+"}\n"));
        }
    }
    /**
     * The total goes under 教員業績, then 本務 if regular, then the year. Each section goes under 教員業績
     * and its section number, then 本務 and the year, so the path does not contain the category.
     */
    public void addDictionary(UDict dict,String id,int c,boolean regular,int year,boolean dop) {
        String yString = ""+year;
        String name = "教員業績:"+DatabookConfiguration.NameOfCategories[c];
        if(regular) name += ":本務";
        String v = dop ? TextUtility.textFromReal(2,getValue(c)) : "---";
        UPath dst = new UPath("教員業績");
        if(regular) dst = new UPath(dst,"本務");
        dst = new UPath(dst,yString);
        dict.putNodeObject(dst,new UString(v));
        for(int i=0; i<secvalues[c].length; ++i) {
            name = "教員業績:"+ESValue.getSectionID(c,i+1);
            if(regular) name += ":本務";
            v = dop ? TextUtility.textFromReal(2,getValue(c,i+1)) : "---";
            dst = new UPath("教員業績",""+(i+1));
            if(regular) dst = new UPath(dst,"本務");
            dst = new UPath(dst,yString);
            dict.putNodeObject(dst,new UString(v));
        }
    }
    
    @Override
    public String toString() {
        // Comma-separated EID followed by the seven category totals; section values are not
        // included.
        return eid+","+values[0]+","+values[1]+","+values[2]+","+values[3]+","+values[4]+","+values[5]+","+values[6];
    }
}
