/*
 * Serializes the database as XML. epPrintStart writes a "database" header and epPrintEnd writes
 * its trailer. Each table, tuple, TC or datum in between is rendered by its own makeXML with the
 * current xmlMode. epInit sets xmlMode to 5 here and to 7 in the nested CompletedCATALOGUE, which
 * keeps all other behaviour; the two are registered as "CATALOGUE" and "cCATALOGUE". Empty or
 * invalid XML from any object becomes a blank fragment.
 */
package jp.ac.ixteria.edb.print;

import jp.ac.ixteria.db.common.TextUtility;
import jp.ac.ixteria.edb.EdbDatum;
import jp.ac.ixteria.edb.EdbDoc;
import jp.ac.ixteria.edb.EdbPrintSpi;
import jp.ac.ixteria.edb.EdbTC;
import jp.ac.ixteria.edb.EdbTable;
import jp.ac.ixteria.edb.EdbTuple;
import jp.ac.ixteria.edb.EdbXML;

/**
 * CATALOGUE - XML形式スタイルクラス
 * @see	EdbPrint
 * @see	EdbPrintSpi
 */
public class CATALOGUE extends EdbPrintSpi {

	/**	スタイル名 val="CATALOGUE"	*/
	public static final String StyleName = "CATALOGUE";
	static {
		registerPrintSpiModule("CATALOGUE",CATALOGUE.class);
		registerPrintSpiModule("cCATALOGUE",CompletedCATALOGUE.class);
	}

	/**	スタイル名を取得します(依存)	*/
	@Override protected String getStyle(){	return StyleName;	}

	/**
	 * XMLモード	<br>
	 * 	5:CATALOGUE , 7:cCATALOGUE
	 */
	protected int xmlMode = 0;

	/**	初期化処理	*/
	@Override protected void epInit(){
		// Until epInit runs, xmlMode keeps its initial 0, so the header, trailer and fragments all
		// depend on this call coming first.
		xmlMode = 5;
	}

	@Override protected boolean epPrintStart(){
		return ep.puts(EdbXML.makeXMLHeader("database","edb",xmlMode));
	}

	@Override protected boolean epPrintEnd(){
		return ep.puts(EdbXML.makeXMLTrailer("database",xmlMode));
	}

	@Override protected boolean epListingStart(int m){
		// The requested mode m is ignored; listing mode is reset to 0 at both start and end.
		ep.setListingMode(0);	return true;
	}

	@Override protected boolean epListingEnd(int m){
		ep.setListingMode(0);	return true;
	}

	/**
	 * CATALOGUE - XML形式スタイルクラス (xmlMode=7)
	 * @see	EdbPrint
	 * @see	EdbPrintSpi
	 */
	public static class CompletedCATALOGUE extends CATALOGUE {
		/**	スタイル名 val="cCATALOGUE"	*/
		public static final String StyleName = "cCATALOGUE";

		/**	スタイル名を取得します(依存)	*/
		@Override protected String getStyle(){	return StyleName;	}

		/**	初期化処理	*/
		@Override protected void epInit(){
			xmlMode = 7;
		}
	}

	@Override protected EdbDoc.Content epCreate(EdbTable table){
		if( table == null )	return EdbDoc.RawText.Blank;
		CharSequence s = table.makeXML(xmlMode);
		if( !TextUtility.textIsValid(s) )	return EdbDoc.RawText.Blank;
		return new EdbDoc.RawText(s);
	}

	@Override protected EdbDoc.Content epCreate(EdbTuple tuple){
		if( tuple == null )	return EdbDoc.RawText.Blank;
		CharSequence s = tuple.makeXML(xmlMode);
		if( !TextUtility.textIsValid(s) )	return EdbDoc.RawText.Blank;
		// Indents the fragment by one tab: a tab is prefixed only in multi-line mode, and in every
		// mode each newline followed by a non-terminator character gets a tab after it. For
		// example, "<a>\n<b/>\n" becomes "\t<a>\n\t<b/>\n"; empty lines and the final newline stay
		// unindented.
		return new EdbDoc.RawText((EdbXML.isMultiLine(xmlMode)?"\t":"")+s.toString().replaceAll("\\n(.)","\n\t$1"));
	}

	@Override protected EdbDoc.Content epCreate(EdbTC tc){
		if( !EdbTC.isUsable(tc) )	return EdbDoc.RawText.Blank;
		CharSequence s = tc.makeXML(xmlMode);
		if( !TextUtility.textIsValid(s) )	return EdbDoc.RawText.Blank;
		return new EdbDoc.RawText(s);
	}

	@Override protected EdbDoc.Content epCreate(EdbDatum datum){
		if( !EdbDatum.isUsable(datum) )	return EdbDoc.RawText.Blank;
		CharSequence s = datum.makeXML(xmlMode);
		if( !TextUtility.textIsValid(s) )	return EdbDoc.RawText.Blank;
		return new EdbDoc.RawText(s);
	}

	/**	オーバライドする………空要素ですませたいので空文字列を生ずる	*/
	@Override protected EdbDoc.Content epCreateValue(EdbDatum datum){
		return EdbDoc.RawText.Blank;
	}

}
