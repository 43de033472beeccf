/*
 * Defines a non-multilingual e-mail address field type on EdbType_TEXT1. Validation runs the TEXT1
 * check and then requires TextUtility.textIsEMail for any text that passes textIsValid. There is
 * no edbtype_modifyDatum override, so the text is normalised only by the inherited rules. Document
 * output wraps datum.getUsableEnglish() in EdbDoc.EMailText for both languages.
 */
package jp.ac.ixteria.edb.type;

import jp.ac.ixteria.db.common.MLText;
import jp.ac.ixteria.db.common.TextUtility;
import jp.ac.ixteria.edb.EdbDatum;
import jp.ac.ixteria.edb.EdbDoc;

/**
 * メールアドレスを扱うタイプ．
 *
 */
public class EdbType_EMAIL extends EdbType_TEXT1 {
    static public final String NameOfType = "EMAIL";

    @Override
    public String edbtype_getName() {
        return NameOfType;
    }

    // タイプが多言語対応かのフラグ．

    private static final boolean multilingual = false;    

    @Override
    public boolean edbtype_isMultilingual() {
        return multilingual;
    }

    private static final MLText description = new MLText(
            "メールアドレス",
            "Mail Address"
        );
    private static final MLText longdescription = new MLText(
            "電子メールのアドレス",
            "Address of E-Mail"
        );
    private static final MLText explain = new MLText(
            "電子メールのアドレスを記憶するための型です．",
            "Type for storing the E-mail address."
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
        if(!super.edbtype_checkDatum(datum)) return false;
        // Text that fails textIsValid is accepted without the address test, after the TEXT1 rules
        // have already passed.
        if(!TextUtility.textIsValid(datum.getEnglish())) return true;
        // Only TextUtility.textIsEMail decides whether the address form is valid; this class adds
        // no syntax rule of its own.
        if(TextUtility.textIsEMail(datum.getEnglish()))  return true;
        return false;
    }

    @Override
    protected EdbDoc.Content edbtype_docContentEnglish(EdbDatum datum) { 
        // Both content methods build the same EMailText from getUsableEnglish, so the output does
        // not depend on the language.
        return new EdbDoc.EMailText(datum.getUsableEnglish());
    }

    @Override
    protected EdbDoc.Content edbtype_docContentJapanese(EdbDatum datum) { 
        return new EdbDoc.EMailText(datum.getUsableEnglish());
    }

}
