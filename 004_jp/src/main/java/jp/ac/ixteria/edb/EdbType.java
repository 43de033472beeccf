/*
 * Keeps a registry from each type name to an EdbTypeSpi implementation class, filled once by the
 * static block, and builds EdbType wrappers that pass naming, descriptions, datum checking and
 * changing, and document rendering on to their own SPI instance. getInstance links each new SPI
 * back to the EDB and to its wrapper. Minimum and maximum values set on the wrapper take priority
 * over the SPI's values. When no bound can be parsed, the numeric getters return the widest value
 * of their type. The default and cryptography values are plain fields that only code in this
 * package can set.
 */
package jp.ac.ixteria.edb;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import jp.ac.ixteria.db.common.MLText;
import jp.ac.ixteria.db.common.TextUtility;
import jp.ac.ixteria.edb.type.EdbType_BOOL;
import jp.ac.ixteria.edb.type.EdbType_CERTIFICATE;
import jp.ac.ixteria.edb.type.EdbType_DATE;
import jp.ac.ixteria.edb.type.EdbType_DATE2;
import jp.ac.ixteria.edb.type.EdbType_EID;
import jp.ac.ixteria.edb.type.EdbType_EMAIL;
import jp.ac.ixteria.edb.type.EdbType_EXTID;
import jp.ac.ixteria.edb.type.EdbType_INETFQDN;
import jp.ac.ixteria.edb.type.EdbType_INETNAME;
import jp.ac.ixteria.edb.type.EdbType_INTEGER;
import jp.ac.ixteria.edb.type.EdbType_IPv4ADDR;
import jp.ac.ixteria.edb.type.EdbType_IPv4CIDR;
import jp.ac.ixteria.edb.type.EdbType_MINUTE;
import jp.ac.ixteria.edb.type.EdbType_MONETARY;
import jp.ac.ixteria.edb.type.EdbType_NAME;
import jp.ac.ixteria.edb.type.EdbType_PARAGRAPH;
import jp.ac.ixteria.edb.type.EdbType_PASSPHRASE;
import jp.ac.ixteria.edb.type.EdbType_PHONE;
import jp.ac.ixteria.edb.type.EdbType_PICTURE;
import jp.ac.ixteria.edb.type.EdbType_REAL;
import jp.ac.ixteria.edb.type.EdbType_SENTENCE;
import jp.ac.ixteria.edb.type.EdbType_TEXT;
import jp.ac.ixteria.edb.type.EdbType_TEXT2;
import jp.ac.ixteria.edb.type.EdbType_URL;
import jp.ac.ixteria.edb.type.EdbType_YEAR;

/**
 * EdbTypeクラスは拡張データベース(EDB)データの型の定義を行う
 */
public class EdbType {

    /** 画像データの最大サイズ */
    public static final int EDB_PICTURE_MAXSIZ = 0x040000;

    /** 拡張データの型の一覧 */
    private static Map<String,Class<? extends EdbTypeSpi>> edb_types =
            Collections.synchronizedMap(new HashMap<String,Class<? extends EdbTypeSpi>>());

    /** 拡張データ型の実装追加 */
    public static void add(Class<? extends EdbTypeSpi> c) {
        // The class is instantiated only to read its name, which becomes the key, so a later class
        // that reports the same name replaces the earlier one; if instantiation fails, the error
        // is printed and the class is not registered.
        try {
            EdbTypeSpi spi = c.newInstance();
            edb_types.put(spi.edbtype_getName(),c);
        } catch (Exception ex) {
            System.err.println(ex);
        }
    }

    static {
        // Runs once when the class is loaded; any type missing here must be passed to add before
        // getInstance can find it by name.
        add(EdbType_TEXT.class);
        add(EdbType_TEXT2.class);
        add(EdbType_EID.class);
        add(EdbType_BOOL.class);
        add(EdbType_INTEGER.class);
        add(EdbType_YEAR.class);
        add(EdbType_MINUTE.class);
        add(EdbType_REAL.class);
        add(EdbType_MONETARY.class);
        add(EdbType_NAME.class);
        add(EdbType_SENTENCE.class);
        add(EdbType_PARAGRAPH.class);
        add(EdbType_PASSPHRASE.class);
        add(EdbType_EMAIL.class);
        add(EdbType_URL.class);
        add(EdbType_PHONE.class);
        add(EdbType_DATE.class);
        add(EdbType_DATE2.class);
        add(EdbType_PICTURE.class);
        add(EdbType_IPv4CIDR.class);
        add(EdbType_IPv4ADDR.class);
        add(EdbType_INETNAME.class);
        add(EdbType_INETFQDN.class);
        add(EdbType_CERTIFICATE.class);
        add(EdbType_EXTID.class);
    }

    /**
     * Each call creates a fresh SPI, so wrappers never share SPI state; the result is null when
     * the name is unregistered or instantiation fails, so callers must check it.
     */
    static EdbType getInstance(EDB edb,String name) {
        EdbType obj = null;
        EdbTypeSpi spi = null;
        try {
            Class<? extends EdbTypeSpi> c = edb_types.get(name);
            if (c != null) spi = c.newInstance();
        } catch (Exception ex) {
            edb.trace(ex);
        }
        // A null spi covers both an unknown name and a failed instantiation, so the same message
        // is printed in both cases.
        if (spi == null) {
            System.err.println("Type "+name+" is not found.");
        } else {
            obj = new EdbType();
            // These back references give the SPI access to the database and to this wrapper, and
            // the wrapper holds any bounds set on it.
            spi.edb = edb;
            spi.ctype = obj;
            obj.spi = spi;
        }
        return obj;
    }

    public String getName() {
        return spi.edbtype_getName();
    }

    public boolean isMultilingual() {
        return spi.edbtype_isMultilingual();
    }

    public MLText getMLDescription() {
        return spi.edbtype_getMLDescription();
    }
    public MLText getMLLongDescription() {
        return spi.edbtype_getMLLongDescription();
    }
    public MLText getMLExplain() {
        return spi.edbtype_getMLExplain();
    }

    public boolean checkDatum(EdbDatum datum) {
        return spi.edbtype_checkDatum(datum);
    }
    public void modifyDatum(EdbDatum datum) {
        spi.edbtype_modifyDatum(datum);
    }

    protected String v_minimum;
    public String getMinimum() {
        String v = v_minimum;
        // A minimum set on this wrapper wins; when TextUtility does not accept it as valid text,
        // the SPI's own minimum is used instead.
        if (!TextUtility.textIsValid(v)) v = spi.edbtype_getMinimum();
        return v;
    }
    public int getMinimumAsInteger() {
        String v = getMinimum();
        // Example: an unset minimum or a value such as "abc" both return Integer.MIN_VALUE, so a
        // bound that cannot be parsed means no lower limit.
        if (!TextUtility.textIsValid(v)) return Integer.MIN_VALUE;
        try {
            return Integer.parseInt(v);
        } catch (NumberFormatException ex) {
            return Integer.MIN_VALUE;
        }
    }
    public double getMinimumAsReal() {
        String v = getMinimum();
        // With no usable minimum, the bound is -Double.MAX_VALUE, so any finite double passes the
        // lower check.
        if (!TextUtility.textIsValid(v)) return -Double.MAX_VALUE;
        try {
            return Double.parseDouble(v);
        } catch (NumberFormatException ex) {
            return -Double.MAX_VALUE;
        }
    }

    protected String v_maximum;
    public String getMaximum() {
        String v = v_maximum;
        // Same priority as getMinimum: the wrapper's own value, and the SPI's value when that is
        // not valid text.
        if (!TextUtility.textIsValid(v)) v = spi.edbtype_getMaximum();
        return v;
    }
    public int getMaximumAsInteger() {
        String v = getMaximum();
        // Example: "100" returns 100, while "1e3" is rejected by parseInt and returns
        // Integer.MAX_VALUE, so no upper limit applies.
        if (!TextUtility.textIsValid(v)) return Integer.MAX_VALUE;
        try {
            return Integer.parseInt(v);
        } catch (NumberFormatException ex) {
            return Integer.MAX_VALUE;
        }
    }
    public double getMaximumAsReal() {
        String v = getMaximum();
        // Unlike the integer form, "1e3" parses here to 1000.0; a missing or unparsable maximum
        // returns Double.MAX_VALUE.
        if (!TextUtility.textIsValid(v)) return Double.MAX_VALUE;
        try {
            return Double.parseDouble(v);
        } catch (NumberFormatException ex) {
            return Double.MAX_VALUE;
        }
    }

    protected String v_default;
    public String getDefault() {return v_default;}

    protected String cryptography;
    public String getCryptography() {return cryptography;}

    /**
     * These setters are package-private, so only code in this package can set bounds, the default
     * or cryptography on a wrapper after getInstance.
     */
    void setMinimum(String v) {v_minimum = v;}
    void setMaximum(String v) {v_maximum = v;}
    void setDefault(String v) {v_default = v;}
    void setCryptography(String v) {cryptography = v;}

    public EdbDoc.Content docContentEnglish(EdbDatum datum) {
        return spi.edbtype_docContentEnglish(datum);
    }
    public EdbDoc.Content docContentJapanese(EdbDatum datum) {
        return spi.edbtype_docContentJapanese(datum);
    }
    public EdbDoc.Content docContentPronounce(EdbDatum datum) {
        return spi.edbtype_docContentPronounce(datum);
    }

    /**
     * Set only in getInstance; each delegating method dereferences it without a null check.
     */
    protected EdbTypeSpi spi;

}
