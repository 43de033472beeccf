/*
 * URL column type on the one-word text base. Validation adds a URL syntax test for non-empty
 * English values. Document output wraps the English text as a URL element for both the English and
 * the Japanese rendering.
 */
package jp.ac.ixteria.edb.type;

import jp.ac.ixteria.db.common.MLText;
import jp.ac.ixteria.db.common.TextUtility;
import jp.ac.ixteria.edb.EdbDatum;
import jp.ac.ixteria.edb.EdbDoc;

/**
   URLを保存するための型です．
*/
public class EdbType_URL extends EdbType_TEXT1 {

    public static final String NameOfType = "URL";

    public String edbtype_getName() {
	return NameOfType;
    }

    private static final boolean multilingual = false;

    public boolean edbtype_isMultilingual() {
	return multilingual;
    }

    private static final MLText description = new MLText("URL");

    public MLText edbtype_getMLDescription() {
	return description;
    }

    private static final MLText longdescription = new MLText("World Wide Webにおいて利用されるUniform Resource Locator",
							     "Uniform Resource Locator");

    public MLText edbtype_getMLLongDescription() {
	return longdescription;
    }

    private static final MLText explain = new MLText("World Wide Web における Uniform Resource Locator (URL) を記憶するための型です．\n"+
						     "「http://サーバ名/パス名」のように全て記述してください．",
						     "Type for storing the Uniform Resource Locator (URL).");

    public MLText edbtype_getMLExplain() {
	return explain;
    }

    public boolean edbtype_checkDatum(EdbDatum datum) {
	if ( ! super.edbtype_checkDatum(datum) ) return false;
	// Blank values pass, so the URL field is optional.
	if ( ! TextUtility.textIsValid(datum.getEnglish()) ) return true;

	if ( TextUtility.textIsURL(datum.getEnglish()) ) return true;

	return false;
    }

    /**
     * getUsableEnglish supplies the text. Wrapping it in EdbDoc.URLText rather than plain content
     * marks it as a URL in the generated document.
     */
    protected EdbDoc.Content edbtype_docContentEnglish(EdbDatum datum) {
	return new EdbDoc.URLText(datum.getUsableEnglish());
    }

    /**
     * The English value is used here too, because normalization empties the Japanese part and a
     * Japanese document still needs the address.
     */
    protected EdbDoc.Content edbtype_docContentJapanese(EdbDatum datum) {
	return new EdbDoc.URLText(datum.getUsableEnglish());
    }
}
