/*
 * Defines a reference field type that stores another record's integer identifier instead of text,
 * extending EdbTypeSpi directly. edbtype_checkDatum accepts an identifier that is 0 or that passes
 * datum.eidIsValid. edbtype_modifyDatum replaces any identifier failing eidIsValid with 0, so 0
 * serves as the empty reference.
 */
package jp.ac.ixteria.edb.type;

import jp.ac.ixteria.db.common.MLText;
import jp.ac.ixteria.edb.EdbDatum;
import jp.ac.ixteria.edb.EdbTypeSpi;

/**
 * 他の情報を情報識別子（整数値）で参照するタイプ．
 *
 */
public class EdbType_EID extends EdbTypeSpi {
    static public final String NameOfType = "EID";

    @Override
    public String edbtype_getName() {
        return NameOfType;
    }

    private static final boolean multilingual = true;
    @Override
    public boolean edbtype_isMultilingual() {
        return multilingual;
    }

    private static final MLText description = new MLText(
            "参照",
            "Refer"
        );
    private static final MLText longdescription = new MLText(
            "情報識別子EID",
            "ID on EDB(EID)"
            );
    private static final MLText explain = new MLText(
            "他の情報を参照するための型です．\n情報識別子（各情報に固有に割り振られた整数値）を記憶します．",
            "Type for referencing to other information."
            );

    @Override
    public MLText edbtype_getMLDescription() {
        return description;
    }

    @Override
    public MLText edbtype_getMLLongDescription() {
        return longdescription;
    }

    @Override
    public MLText edbtype_getMLExplain() {
        return explain;
    }

    @Override
    public boolean edbtype_checkDatum(EdbDatum datum) {
        // 0 is accepted even when eidIsValid reports it as invalid, so the value written by
        // edbtype_modifyDatum passes this check.
        if(!datum.eid().equals(0)&&!datum.eidIsValid()) return false;
        return true;
    }

    @Override
    public void edbtype_modifyDatum(EdbDatum datum) {
        // Normalisation never rejects a datum; it resets an identifier that fails eidIsValid to 0
        // instead.
        if(!datum.eidIsValid()) datumSetEID(datum,0);
    }

}
