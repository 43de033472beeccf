/*
 * Holds the category indexes, their display and TeX names, organisation-type bit flags, and a
 * lookup from category name to index.
 */
package jp.ac.ixteria.db.databook;

public class DatabookConfiguration {
    public final static int CAT_General = 0;
    public final static int CAT_Education = 1;
    public final static int CAT_Research = 2;
    public final static int CAT_SocialContribution = 3;
    public final static int CAT_Support = 4;
    public final static int CAT_Management = 5;
    public final static int CAT_Diagnosis = 6;
    public final static int NumberOfCategories = 7;
    /**
     * The native category takes the index after the seven regular ones, so arrays sized
     * NumberOfAllCategories hold it in the last slot.
     */
    public static final int CAT_Native = NumberOfCategories;
    public final static String NameOfNativeCategory = "固有評価";
    public final static String NameOfNativeTeX = "Native";
    public final static int NumberOfAllCategories = NumberOfCategories + 1;
    
    public final static int OA_Unknown = (0);
    /**
     * Organisation types are bit flags meant to be combined with |; OA_All sets all six bits,
     * giving 63.
     */
    public final static int OA_EducationBachelor = (1<<0);
    public final static int OA_EducationGraduateSchool = (1<<1);
    public final static int OA_Education = (OA_EducationBachelor|OA_EducationGraduateSchool);
    public final static int OA_ResearchInstitute = (1<<2);
    public final static int OA_Hospital = (1<<3);
    public final static int OA_CenterEtc = (1<<4);
    public final static int OA_Admin = (1<<5);
    public final static int OA_All = (OA_Education|OA_ResearchInstitute|OA_Hospital|OA_CenterEtc|OA_Admin);
    
    /**
     * These three arrays are indexed by the CAT_ constants and each has seven entries, one per
     * regular category.
     */
    public final static String[] NameOfCategories = {
        "総括","教育","研究","社会貢献","教育研究支援","業務・運営・外部資金","診療活動"
    };
    public final static String[] NameOfPrintCategories = {
        "基礎データ","教育","研究","社会貢献","教育研究支援","業務・運営","診療活動"
    };
    public final static String[] NameOfTeX = {
        "General","Education","Research","SocialContribution","Support","Management","Diagnosis"
    };
    /**
     * Checks the native name, then the category names, then the print names; any other name, null
     * included, maps to CAT_Native.
     */
    public static final int getCategoryIndex(String name) {
        if(NameOfNativeCategory.equals(name)) return CAT_Native;
        for(int idx=0; idx<NameOfCategories.length; ++idx) {
            if(NameOfCategories[idx].equals(name))
                return idx;
        }
        for(int idx=0; idx<NameOfPrintCategories.length; ++idx) {
            if(NameOfPrintCategories[idx].equals(name))
                return idx;
        }
        return CAT_Native;
    }
}
