/*
 * Defines the URL type as a refinement of TEXT1, so it inherits the one-word check and the
 * one-word rewrite in edbtype_modifyDatum. Its own check adds textIsURL for any value that
 * textIsValid accepts. Document output for both English and Japanese wraps the same usable English
 * value in EdbDoc.URLText.
 */
package jp.ac.ixteria.edb.type;

import jp.ac.ixteria.db.common.MLText;
import jp.ac.ixteria.db.common.TextUtility;
import jp.ac.ixteria.edb.EdbBText;
import jp.ac.ixteria.edb.EdbDatum;
import jp.ac.ixteria.edb.EdbDoc;

/**
 * EDB/TYPE: URL型
 */
public class EdbType_URL extends EdbType_TEXT1 {

    //タイプ名
    public static final String NameOfType = "URL";
    //多言語サポート有無
    private static final boolean multilingual = false;

    //タイプ説明
    private static final MLText description = new MLText("URL");
    //タイプの説明文
    private static final String longdescription = "World Wide Webにおいて利用されるUniform Resource Locator";
    //型説明
    private static final EdbBText explain = new EdbBText(
	"Type for storing the Uniform Resource Locator (URL).",
	"World Wide Web における Uniform Resource Locator (URL) を記憶するための型です．\n「http://サーバ名/パス名」のように全て記述してください．"
	);
    @Override
    public String edbtype_getName()
    {
	return NameOfType;
    }
    @Override
    public boolean edbtype_isMultilingual()
    {
	return multilingual;
    }
    @Override
    public String edbtype_getDescription()
    {
	return description.get();
    }
    @Override
    public MLText edbtype_getMLDescription()
    {
	return description;
    }
    @Override
    public String edbtype_getLongDescription()
    {
	return longdescription;
    }
    @Override
    public EdbBText edbtype_getExplain()
    {
	return explain;
    }

    //データチェック
    @Override
    public boolean edbtype_checkDatum(EdbDatum datum)
    {
	// The parent chain checks first, including TEXT1's no-space rule, so a URL that contains a
	// space fails before textIsURL is reached.
	if(!super.edbtype_checkDatum(datum)){
	    return false;
	}
	// Values that textIsValid rejects are accepted; only values with content must pass textIsURL.
	if(!TextUtility.textIsValid(datum.getEnglish())){
	    return true;
	}
	if(TextUtility.textIsURL(datum.getEnglish())){
	    return true;
	}
	return false;
    }

    //ドキュメント情報作成：英語
    @Override
    protected EdbDoc.Content edbtype_docContentEnglish(EdbDatum datum)
    {	
	// The content is built as URLText, not plain text, from the usable English value.
	return new EdbDoc.URLText(datum.getUsableEnglish());
    }
    //ドキュメント情報作成：日本語
    @Override
    protected EdbDoc.Content edbtype_docContentJapanese(EdbDatum datum)
    {
	// The Japanese view has no separate value and shows the English one, which matches the type
	// being marked as not multilingual.
	return new EdbDoc.URLText(datum.getUsableEnglish());
    }

}
