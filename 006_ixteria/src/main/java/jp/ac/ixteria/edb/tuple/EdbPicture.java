/*
 * Holds a portrait whose image bytes are stored as Base64 text in the first datum of @.body.
 * getEncodedBody returns that text, or an empty string when there is none, and getBody returns the
 * same thing. getDecodedBody decodes it, and getMimeType sniffs the decoded leading bytes to
 * choose between JPEG, PNG and an unknown type.
 */
package jp.ac.ixteria.edb.tuple;

import jp.ac.ixteria.db.common.Base64;
import jp.ac.ixteria.edb.EDB;
import jp.ac.ixteria.edb.EdbDatum;
import jp.ac.ixteria.edb.EdbTC;
import jp.ac.ixteria.edb.EdbTable;
import jp.ac.ixteria.edb.EdbTupleSpi;

import org.w3c.dom.Element;

/**
 * 顔写真の情報を表すテーブルのタプルオブジェクト。
 */
public class EdbPicture extends EdbTupleSpi {
	/**
	 * モジュール名称。
	 */
	public static final String TUPLE_SPI_XML_XN = "picture";
	static {
		registerTupleSpiModule(TUPLE_SPI_XML_XN,EdbPicture.class);
	}
	/**
	 * タプルオブジェクトを共通フィールドの値から生成。
	 * @param ec	このタプルが所属する実数の世界
	 * @param root	タプルの共通フィールド
	 */
	public EdbPicture(EDB ec,Element root) { super(ec,root);  }
	/**
	 * 指定のテーブルに新規にタプルオブジェクトを作成して登録。
	 * @param ec	このタプルが所属する実数の世界
	 * @param table	所属させるテーブルのキャッシュオブジェクト
	 */
	public EdbPicture(EDB ec,EdbTable table) { super(ec,table); }
	/**
	 * 写真のビット構造をBase64で符号化された文字列を応答。
	 * @return	写真を表すビット列をBase64で符号化した文字列。
	 */
	public String getEncodedBody() {
		mapping();
		EdbDatum datum = EdbTC.getFirstDatum(this.seek("@.body"));
		// A missing datum, or one without valid English text, gives an empty string rather than
		// null.
		if( datum==null || !datum.EnglishIsValid() ) return "";
		return datum.getEnglish();
	}
	/**
	 * 写真のビット構造をBase64で符号化された文字列を応答。
	 * @return	写真を表すビット列をBase64で符号化した文字列。
	 */
	public String getBody() { return getEncodedBody(); }
	/**
	 * 写真のビット構造のビット列を応答。
	 * @return	写真を表すビット列。
	 */
	public byte[] getDecodedBody() { return Base64.decode(getEncodedBody()); }
	/**
	 * 写真データのMIMEタイプを応答。
	 * @return	MIME-type文字列。
	 */
	public String getMimeType() {
		byte[] body = getDecodedBody();
		// Java bytes are signed, so each one is masked with 0x00FF first: the byte 0xFF reads as
		// -1 and would never equal 0xFF, but -1 & 0x00FF is 255. The length guard ensures the
		// three bytes exist before they are read.
		if( body.length>2 && (body[0]&0x00FF)==0xFF && (body[1]&0x00FF)==0xD8 && (body[2]&0x00FF)==0xFF ) return "image/jpeg";
		// The PNG test reads four bytes, hence length > 3. The letters are compared directly
		// because 'P', 'N' and 'G' are below 128. Anything else, including an empty body, falls
		// through to image/x-unknown.
		if( body.length>3 && (body[0]&0x00FF)==0x89 && body[1]=='P' && body[2]=='N' && body[3]=='G' ) return "image/png";
		return "image/x-unknown";
	}
}
