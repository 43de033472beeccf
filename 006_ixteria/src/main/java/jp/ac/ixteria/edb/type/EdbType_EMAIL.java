/*
 * Stores an e-mail address as single-language text and renders it as an e-mail element in
 * documents. Storage and normalisation come from the parent text type.
 */
package jp.ac.ixteria.edb.type;

import jp.ac.ixteria.db.common.MLText;
import jp.ac.ixteria.db.common.TextUtility;
import jp.ac.ixteria.edb.EdbBText;
import jp.ac.ixteria.edb.EdbDatum;
import jp.ac.ixteria.edb.EdbDoc;

public class EdbType_EMAIL extends EdbType_TEXT1 {
	static public final String	NameOfType="EMAIL";
	//
	static private final boolean multilingual=false;
	static private final MLText description=new MLText("メールアドレス","Mail Address");
	static private final String longdescription="電子メールのアドレス";
	static private final EdbBText explain=new EdbBText("Type for storing the E-mail address.","電子メールのアドレスを記憶するための型です．");
	//
	@Override public String edbtype_getName() { return NameOfType; }
	@Override public boolean edbtype_isMultilingual() { return multilingual; }
	@Override public String edbtype_getDescription() { return description.get(); }
	@Override public MLText edbtype_getMLDescription() { return description; }
	@Override public String edbtype_getLongDescription() { return longdescription; }
	@Override public EdbBText edbtype_getExplain() { return explain; }
	//
	@Override public boolean edbtype_checkDatum(EdbDatum d) {
		if (!super.edbtype_checkDatum(d)) { return false; }
		// Blank passes, so the field can stay empty; otherwise TextUtility.textIsEMail decides.
		if (!TextUtility.textIsValid(d.getEnglish())) { return true; }
		if (TextUtility.textIsEMail(d.getEnglish())) { return true; }
		return false;
	}
	/**
	 * English and Japanese output are identical: each wraps getUsableEnglish in an EMailText.
	 */
	@Override protected EdbDoc.Content edbtype_docContentEnglish(EdbDatum d) { return new EdbDoc.EMailText(d.getUsableEnglish()); }
	@Override protected EdbDoc.Content edbtype_docContentJapanese(EdbDatum d) { return new EdbDoc.EMailText(d.getUsableEnglish()); }
}
