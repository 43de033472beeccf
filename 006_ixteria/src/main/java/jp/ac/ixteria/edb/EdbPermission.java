package jp.ac.ixteria.edb;

import jp.ac.ixteria.db.common.MLText;

/**
 * 権限
 */
public final class EdbPermission {
    /** 権限要素数 */
    public static final int NUMBER_OF_PERMISSIONS = 8;
    /** 継承 */
    public static final byte INHERIT = 0;
    /** 公開 */
    public static final byte PUBLIC = 0;
    /** 学内 */
    public static final byte UNIVERSITY = 1;
    /** ユーザ */
    public static final byte USER = 2;
    /** 職員 */
    public static final byte PERSONNEL = 3;
    /** 教員 */
    public static final byte TEACHER = 4;
    /** 制限 */
    public static final byte LIMITED = 5;
    /** 所有者 */
    public static final byte OWNER = 6;
    /** 管理者 */
    public static final byte STAFF = 7;
    /** 参照権限 */
    byte read;
    /** 作成権限 */
    byte create;
    /** 変更権限 */
    byte write;
    /** 削除権限 */
    byte delete;
    /** パーミッション文字列 */
    private static final String[] PERM_XML_String = {
        "inherit","university","user","personnel","teacher","limited","owner","staff"
    };
    /** パーミッション文字列 (レベル0は公開) */
    private static final String[] PERM_XML_String_last = {
        "public","university","user","personnel","teacher","limited","owner","staff"
    };
    /** パーミッション文字列(多言語式) */
    private static final MLText[] PERM_String_ML = {
        new MLText("継承","Inherit"),
        new MLText("学内","University"),
        new MLText("ユーザ","User"),
        new MLText("職員","Personnel"),
        new MLText("教員","Teacher"),
        new MLText("制限","Limited"),
        new MLText("所有者","Owner"),
        new MLText("管理者","Staff"),
    };
    /** パーミッション文字列(多言語式) (レベル0は公開) */
    private static final MLText[] PERM_String_ML_last = {
        new MLText("公開","Public"),
        new MLText("学内","University"),
        new MLText("ユーザ","User"),
        new MLText("職員","Personnel"),
        new MLText("教員","Teacher"),
        new MLText("制限","Limited"),
        new MLText("所有者","Owner"),
        new MLText("管理者","Staff"),
    };
    /** パーミッションレベルの取得
     * @param perm パーミッション文字列
     * @return パーミッションレベル (見つからなかった場合はinherit)
     */
    static byte getPermission(String perm) {
        // Both the inherit-style and public-style names are accepted, so "inherit" and "public"
        // both map to level 0; unknown or null text also falls back to 0.
        int n = PERM_XML_String.length;
        for(byte i = 0; i < n; i++) {
            if(PERM_XML_String[i].equals(perm)) return i;
            if(PERM_XML_String_last[i].equals(perm)) return i;
        }
        return 0;
    }
    /** パーミッション文字列の取得
     * @param level パーミッションレベル
     * @param last レベル0を公開とする場合はtrue
     * @return パーミッション文字列
     */
    static String getXMLString(int level, boolean last) {
        // level is used directly as an index; values outside 0..7 throw
        // ArrayIndexOutOfBoundsException.
        if(last) return PERM_XML_String_last[level];
        return PERM_XML_String[level];
    }
    /** パーミッション文字列の取得 (表示用)
     * @param level パーミッションレベル
     * @param last レベル0を公開とする場合はtrue
     * @return パーミッション文字列
     */
    public static String getString(int level, boolean last) {
        // The two tables differ only at level 0, where last selects "public" instead of "inherit".
        if(last) return PERM_String_ML_last[level].get();
        return PERM_String_ML[level].get();
    }
    /** パーミッション文字列(多言語式)の取得 (表示用)
     * @param level パーミッションレベル
     * @param last レベル0を公開とする場合はtrue
     * @return パーミッション文字列(多言語式)
     */
    public static MLText getMLName(int level, boolean last) {
        // Returns the shared table entry, not a copy.
        if(last) return PERM_String_ML_last[level];
        return PERM_String_ML[level];
    }
    /** パーミッション文字列の取得
     * @param en タグ
     * @param mode モード
     * @param last レベル0を公開とする場合はtrue
     * @return パーミッション文字列
     */
    StringBuilder getXMLString(String en, int mode, boolean last) {
        StringBuilder xml = new StringBuilder();
        // The four rights are written in the fixed order read, create, write, delete, each through
        // the same level-0 naming rule.
        xml.append(EdbXML.makeStringElement("permread", mode, getXMLString(read, last)));
        xml.append(EdbXML.makeStringElement("permcreate", mode, getXMLString(create, last)));
        xml.append(EdbXML.makeStringElement("permwrite", mode, getXMLString(write, last)));
        xml.append(EdbXML.makeStringElement("permdelete", mode, getXMLString(delete, last)));
        // The four elements are wrapped in one element named en.
        return EdbXML.makeEncloseNode(en, mode, xml);
    }
    /** パーミッション文字列の取得
     * @param en タグ
     * @param last レベル0を公開とする場合はtrue
     * @return パーミッション文字列
     */
    StringBuilder getXMLString(String en, boolean last) { return getXMLString(en, 0, last); }
    /** パーミッション文字列の取得(レベル0は公開)
     * @param en タグ
     * @param mode モード
     * @return パーミッション文字列
     */
    StringBuilder getXMLString(String en, int mode) { return getXMLString(en, mode, true); }
    /** パーミッション文字列の取得(レベル0は公開,モード0相当)
     * @param en タグ
     * @return パーミッション文字列
     */
    StringBuilder getXMLString(String en) { return getXMLString(en, 0, true); }
}
