package jp.ac.ixteria.edb.extdb;

import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.StringReader;
import java.net.URL;
import java.net.URLConnection;
import java.nio.charset.Charset;
import java.util.function.IntPredicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSocketFactory;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import jp.ac.ixteria.db.common.TextUtility;
import jp.ac.ixteria.db.common.XMLUtility;
import jp.ac.ixteria.db.utlf.UTLF;
import jp.ac.ixteria.db.utlf.UTLFException;
import jp.ac.ixteria.db.utlf.UTLFFactory;
import jp.ac.ixteria.db.utlf.cache.DTDCache;
import jp.ac.ixteria.db.utlf.content.UData;
import jp.ac.ixteria.edb.EDB;
import jp.ac.ixteria.edb.EdbDatum;
import jp.ac.ixteria.edb.EdbEID;
import jp.ac.ixteria.edb.EdbTC;
import jp.ac.ixteria.edb.EdbTable;
import jp.ac.ixteria.edb.tuple.EdbArticle;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;

/**
 * 外部DB連携用の共通処理クラス
 */
public class ExtDBCommon {
	/*
	 * extdb_EnglishConversion関数実装用
	 */
	static class EnglishConversion {
		String src;
		String dst;
		EnglishConversion(String s, String d) {
			// The source is quoted so replaceAll matches it literally, and the replacement is
			// quoted so that a backslash, as in "\C{dag}", is kept as written.
			this.src = Pattern.quote(s);
			this.dst = Matcher.quoteReplacement(d);
		}
	}
	/**
	 * Entries are applied in this order, one after another, so a later entry sees the output of
	 * earlier ones.
	 */
	private static EnglishConversion[] englishConversionTable = {
		// [025b] LATIN SMALL LETTER OPEN E ɛ
		new EnglishConversion("ɛ", "ε"),
		// [0361] COMBINING DOUBLE INVERTED BREVE
		new EnglishConversion("͡", "^"),
		// [2010] HYPHEN  ‐
		new EnglishConversion("‐", "-"),
		// [2011] NON-BREAKING HYPHEN ‑
		new EnglishConversion("‑", "-"),
		// [2012] FIGURE DASH ‒
		new EnglishConversion("‒", "-"),
		// [2013] EN DASH –
		new EnglishConversion("–", "-"),
		// [2014] EM DASH —
		new EnglishConversion("—", "-"),
		// [2015] HORIZONTAL BAR ―
		new EnglishConversion("―", "-"),
		// [2016] DOUBLE VERTICAL LINE ‖
		new EnglishConversion("‖", "||"),
		// [2020] DAGGER †
		new EnglishConversion("†", "\\C{dag}"),
		// [2021] DOUBLE DAGGER ‡
		new EnglishConversion("‡", "\\C{ddag}"),
		// [2022] BULLET •
		new EnglishConversion("•", "·"),
		// [2032] PRIME ′
		new EnglishConversion("′", "'"),
		// [2070] SUPERSCRIPT ZERO ⁰ = ZERO
		new EnglishConversion("⁰", "0"),
		// [2071] SUPERSCRIPT LATIN SMALL LETTER I ⁱ = LATIN SMALL LETTER I
		new EnglishConversion("ⁱ", "i"),
		// [2074] SUPERSCRIPT FOUR ⁴ = DIGIT FOUR
		new EnglishConversion("⁴", "4"),
		// [2075] SUPERSCRIPT FIVE ⁵ = DIGIT FIVE
		new EnglishConversion("⁵", "5"),
		// [2076] SUPERSCRIPT SIX ⁶ = DIGIT SIX
		new EnglishConversion("⁶", "6"),
		// [2077] SUPERSCRIPT SEVEN ⁷ = DIGIT SEVEN
		new EnglishConversion("⁷", "7"),
		// [2078] SUPERSCRIPT EIGHT ⁸ = DIGIT EIGHT
		new EnglishConversion("⁸", "8"),
		// [2079] SUPERSCRIPT NINE ⁹ = DIGIT NINE
		new EnglishConversion("⁹", "9"),
		// [207a] SUPERSCRIPT PLUS SIGN ⁺ = PLUS SIGN
		new EnglishConversion("⁺", "+"),
		// [207b] SUPERSCRIPT MINUS ⁻ = MINUS SIGN
		new EnglishConversion("⁻", "-"),
		// [207c] SUPERSCRIPT EQUALS SIGN ⁼ = EQUALS SIGN
		new EnglishConversion("⁼", "="),
		// [207d] SUPERSCRIPT LEFT PARENTHESIS ⁽ = LEFT PARENTHESIS
		new EnglishConversion("⁽", "("),
		// [207e] SUPERSCRIPT RIGHT PARENTHESIS ⁾ = RIGHT PARENTHESIS
		new EnglishConversion("⁾", ")"),
		// [207f] SUPERSCRIPT LATIN SMALL LETTER N ⁿ = LATIN SMALL LETTER N
		new EnglishConversion("ⁿ", "n"),
		// [2080] SUBSCRIPT ZERO ₀ = ZERO
		new EnglishConversion("₀", "0"),
		// [2081] SUBSCRIPT ONE ₁ = DIGIT ONE
		new EnglishConversion("₁", "1"),
		// [2082] SUBSCRIPT TWO ₂ = DIGIT TWO
		new EnglishConversion("₂", "2"),
		// [2083] SUBSCRIPT THREE ₃ = DIGIT THREE
		new EnglishConversion("₃", "3"),
		// [2084] SUBSCRIPT FOUR ₄ = DIGIT FOUR
		new EnglishConversion("₄", "4"),
		// [2085] SUBSCRIPT FIVE ₅ = DIGIT FIVE
		new EnglishConversion("₅", "5"),
		// [2086] SUBSCRIPT SIX ₆ = DIGIT SIX
		new EnglishConversion("₆", "6"),
		// [2087] SUBSCRIPT SEVEN ₇ = DIGIT SEVEN
		new EnglishConversion("₇", "7"),
		// [2088] SUBSCRIPT EIGHT ₈ = DIGIT EIGHT
		new EnglishConversion("₈", "8"),
		// [2089] SUBSCRIPT NINE ₉ = DIGIT NINE
		new EnglishConversion("₉", "9"),
		// [208a] SUBSCRIPT PLUS SIGN ₊ = PLUS SIGN
		new EnglishConversion("₊", "+"),
		// [208b] SUBSCRIPT MINUS ₋ = -
		new EnglishConversion("₋", "-"),
		// [208c] SUBSCRIPT EQUALS SIGN ₌ = =
		new EnglishConversion("₌", "="),
		// [208d] SUBSCRIPT LEFT PARENTHESIS ₍ = (
		new EnglishConversion("₍", "("),
		// [208e] SUBSCRIPT RIGHT PARENTHESIS ₎ = )
		new EnglishConversion("₎", ")"),
		// [3008] LEFT ANGLE BRACKET
		new EnglishConversion("\u3008", "<"),
		// [3009] RIGHT ANGLE BRACKET
		new EnglishConversion("\u3009", ">"),
		// [3010] LEFT BLACK LENTICULAR BRACKET 【
		new EnglishConversion("【", "("),
		// [3011] RIGHT BLACK LENTICULAR BRACKET 】
		new EnglishConversion("】", ")"),
		// [3014] LEFT TORTOISE SHELL BRACKET 〔
		new EnglishConversion("〔", "["),
		// [3015] RIGHT TORTOISE SHELL BRACKET 〕
		new EnglishConversion("〕", "]"),
		// [30fb] KATAKANA MIDDLE DOT ・
		new EnglishConversion("・", "·"),
		// [feff] ZERO WIDTH NO-BREAK SPACE  (=Byte Order Mark)
		new EnglishConversion("\ufeff", " "),
		// [ff1d] FULLWIDTH EQUALS SIGN ＝
		new EnglishConversion("＝", "="),
	};
	/**
	 * 文字列中の記号のいくつかを英語向けの記述に変換する.
	 * またこれに付随してJapaneseらしき文字列(CJK統合漢字/ひらがな/カタカナ)や
	 * Private Use文字を除去する.
	 * @param s 変換前文字列
	 * @return 変換後文字列
	 */
	public static String extdb_EnglishConversion(String s) {
		// Invalid text, such as null or empty, is returned unchanged, with no conversion or
		// filtering.
		if (TextUtility.textIsValid(s)) {
			for(EnglishConversion ec : englishConversionTable) {
				s = s.replaceAll(ec.src, ec.dst);
			}
			// Removal works by code point, so supplementary characters are kept or dropped whole
			// rather than split into surrogate halves.
			s = s.codePoints()
					.filter(((IntPredicate)TextUtility::textIsPrivateUse).negate())
					.filter(cp -> {
						// ひらがな・カタカナ
						if (0x3040 < cp && cp <= 0x30ff) return false;
						// CJK統合漢字拡張A
						if (0x3400 <= cp && cp < 0x4dc0) return false;
						// CJK統合漢字
						if (0x4e00 <= cp && cp < 0xa000) return false;
						return true;
					})
					.collect(StringBuilder::new, StringBuilder::appendCodePoint, StringBuilder::append)
					.toString();
		}
		return s;
	}

	/**
	 * IDからTIを取得、指定されたEDB項を追加する。
	 * @param article 項を追加する記事
	 * @param xn 列ID
	 * @param eid EID
	 * @param en 英語側
	 * @param ja 日本語側
	 * @param pr 読み
	 */
	static void addDatum(EdbArticle article, String xn, EdbEID eid, String en, String ja, String pr) {
		EdbTable ti = article.getTable();
		EdbTC tc = article.seek(xn);
		if (tc == null) {
			tc = new EdbTC(article, ti.seek(xn));
			// tc was just made by new and so cannot be null here; ti.seek returning null is not
			// caught by this check.
			if (tc == null) return;
			article.append(tc);
		}
		// Only the English side is converted; the Japanese side and the reading are stored as
		// given.
		tc.add(new EdbDatum(tc, eid, extdb_EnglishConversion(en), ja, pr));
	}

	/**
	 * IDからTIを取得、指定されたEDB項を追加する。
	 * @param article 項を追加する記事
	 * @param pdatum 親項
	 * @param xn 列ID
	 * @param eid EID
	 * @param en 英語側
	 * @param ja 日本語側
	 * @param pr 読み
	 */
	static void addDatum(EdbArticle article, EdbDatum pdatum,
			String xn, EdbEID eid, String en, String ja, String pr) {
		EdbTable ti = article.getTable();
		EdbTC tc = article.seek(pdatum, xn);
		if (tc == null) {
			tc = new EdbTC(article, ti.seek(pdatum.getColumn(), xn));
			// tc was just made by new and so cannot be null here.
			if (tc == null) return;
			// A newly made column is attached under the parent datum, not the article.
			pdatum.append(tc);
		}
		tc.add(new EdbDatum(tc, eid, extdb_EnglishConversion(en), ja, pr));
	}

	/**
	 * 英語句から前置詞・冠詞などの語と指定された語を除去する.
	 * @param term 英語句
	 * @param omit2 追加で除去する語
	 * @return 語を除去した英語句
	 */
	static String eliminateFaultWord(String term, String[] omit2) {
		if (!TextUtility.textIsValid(term)) return "";
		StringBuilder sb = new StringBuilder();
		// 前処理
		term = term.replaceAll("[,.:;]", " ");
		term = TextUtility.textToOneLine(term);
		for(String s : term.split(" ")) {
			// 省略対象か判定
			boolean remove = false;
			for(String omit : new String[] {
					"or", "and", "on", "in", "of",
					"not", "as", "by", "a", "an", "the"}) {
				// Matching ignores case, so "The" and "THE" are both removed.
				if (omit.equalsIgnoreCase(s)) remove = true;
			}
			for(String omit : omit2) {
				if (omit.equalsIgnoreCase(s)) remove = true;
			}
			if (!remove) {
				// Words are joined with a single space, so the result has no leading separator.
				if (sb.length() > 0) sb.append(" ");
				sb.append(s);
			}
		}
		return sb.toString();
	}
	/**
	 * 英語句から前置詞・冠詞などの語を除去する.
	 * @param term 英語句
	 * @return 語を除去した英語句
	 */
	static String eliminateFaultWord(String term) { return eliminateFaultWord(term, new String[0]); }
	
	static class HTMLBodyShaper {
		HTMLBodyShaper(String p, String r) {
			this.pattern = Pattern.compile(p, Pattern.DOTALL);
			this.replace = r;
		}
		Pattern pattern;
		String replace;
		StringBuilder shapeup(StringBuilder sb) {
			// DOTALL lets the patterns span line breaks in the body.
			return new StringBuilder(pattern.matcher(sb).replaceAll(replace));
		}
	}
	/**
	 * This is created lazily and shared by every parser that has no resolver of its own.
	 */
	static DTDCache default_dtdHandler = null;

	/**
	 * 簡便なXMLパーサ作成
	 * @param edb 呼び出し元EDB
	 * @param res 文書型定義ハンドラ (null=DTDCache)
	 * @return 作成されたXMLParser (null=例外エラー)
	 */
	static DocumentBuilder getXMLParser(EDB edb, EntityResolver res) {
		DocumentBuilder parser = null;
		try {
			// DocumentBuilder作成
			XMLUtility.xml_module_lock();
			try {
				DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
				factory.setNamespaceAware(true);
				factory.setValidating(false);
				// 外部一般実体は読み込まない
				factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
				parser = factory.newDocumentBuilder();
			} finally {
				XMLUtility.xml_module_unlock();
			}
			// 文書型定義ハンドラ指定
			EntityResolver entityRes = res;
			if (entityRes == null) {
				// The null check and creation are not synchronized, so concurrent first calls may
				// each create a DTDCache.
				if (default_dtdHandler == null) {
					default_dtdHandler = new DTDCache();
				}
				entityRes = default_dtdHandler;
			}
			parser.setEntityResolver(entityRes);
			// 終わり
			return parser;
		} catch (Exception ex) {
			// Any failure is traced and gives null, so callers must check the result.
			edb.trace(ex);
		}
		return null;
	}
	
	/**
	 * URIを指定して解析実施
	 * @param edb 呼び出し元EDB
	 * @param uri 解析するURI
	 * @param sf WebのSSLソケット・ファクトリ (null=既定)
	 * @param dtdHandler 文書型定義ハンドラ (null=DTDCache)
	 * @return 解析したドキュメントのルートエレメント (null=失敗)
	 */
	static XMLUtility.XMLElement parseXML(EDB edb, String uri, SSLSocketFactory sf, EntityResolver dtdHandler) {
		try {
			// Web許容ソケットファクトリー
			URLConnection conn = new URL(uri).openConnection();
			// A custom socket factory is applied only to HTTPS connections.
			if (sf != null && conn instanceof HttpsURLConnection) {
				((HttpsURLConnection)conn).setSSLSocketFactory(sf);
			}
			// Parserの準備 (the byte stream is given to the parser, which takes the charset from the XML itself)
			Element root = getXMLParser(edb, dtdHandler).parse(conn.getInputStream()).getDocumentElement();
			if (root == null) {
				edb.trace("parseXML: root element failed");
				return null;
			}
			return new XMLUtility.XMLElement(root);
		} catch (Exception ex) {
			System.err.println(ex);
		}
		return null;
	}
	
	/**
	 * ファイルを指定して解析実施
	 * @param edb 呼び出し元EDB
	 * @param parser DocumentBuilder
	 * @param file 読み込むXMLファイル
	 * @return 解析したドキュメントのルートエレメント (null=失敗)
	 */
	static XMLUtility.XMLElement parseXML(EDB edb, DocumentBuilder parser, File file) {
		try {
			// XMLファイルを読み込み
			Document document = parser.parse(file);
			if (document == null) {
				edb.trace("parseMultipleXML: parse failed");
				return null;
			}
			// ルートエレメント
			Element root = document.getDocumentElement();
			if (root == null) {
				edb.trace("parseXML: root element failed");
				return null;
			}
			return new XMLUtility.XMLElement(root);
		} catch(Exception ex) {
			System.err.println(ex);
		}
		return null;
	}
	
	/**
	 * ファイルを指定して解析実施
	 * @param edb 呼び出し元EDB
	 * @param file 読み込むXMLファイル
	 * @param dtdHandler 文書型定義ハンドラ (null=DTDCache)
	 * @return 解析したドキュメントのルートエレメント (null=失敗)
	 */
	static XMLUtility.XMLElement parseXML(EDB edb, File file, EntityResolver dtdHandler) {
		return parseXML(edb, getXMLParser(edb, dtdHandler), file);
	}
	
	/**
	 * Readerを指定して解析実施
	 * @param edb 呼び出し元EDB
	 * @param parser DocumentBuilder
	 * @param reader 読み込むXMLリーダ
	 * @return 解析したドキュメントのルートエレメント (null=失敗)
	 */
	static XMLUtility.XMLElement parseXML(EDB edb, DocumentBuilder parser, Reader reader) {
		try {
			// XMLを読み込み
			Document document = parser.parse(new InputSource(reader));
			if (document == null) {
				edb.trace("parseMultipleXML: parse failed");
				return null;
			}
			// ルートエレメント
			Element root = document.getDocumentElement();
			if (root == null) {
				edb.trace("parseXML: root element failed");
				return null;
			}
			return new XMLUtility.XMLElement(root);
		} catch(Exception ex) {
			System.err.println(ex);
		}
		return null;
	}
	
	/**
	 * Readerを指定して解析実施
	 * @param edb 呼び出し元EDB
	 * @param reader 読み込むXMLリーダ
	 * @param dtdHandler 文書型定義ハンドラ (null=DTDCache)
	 * @return 解析したドキュメントのルートエレメント (null=失敗)
	 */
	static XMLUtility.XMLElement parseXML(EDB edb, Reader reader, EntityResolver dtdHandler) {
		return parseXML(edb, getXMLParser(edb, dtdHandler), reader);
	}

	/**
	 * UTLFからDataの内容を読み取り
	 * @param utlf 対象UTLF
	 * @param cset 文字セット
	 * @param desireStart 所定の開始文字列 (null=指定なし)
	 * @return 読み取られたData
	 * @exception UTLFException Dataが無い,文字列に所定の開始文字列が無い場合
	 */
	static StringReader getContentReader(UTLF utlf, Charset cset, String desireStart) throws UTLFException {
		// Dataから文字データを読み込む
		UData data = UTLFFactory.getSingleObject(UData.class, utlf, null);
		if (data == null)
			throw new UTLFException("Data is not found.");
		// The bytes are decoded with the charset the caller gives, not one taken from the content.
		String content = new String(data.getData(), cset);
		// 文字列の開始を確認
		if (TextUtility.textIsValid(desireStart)) {
			if (!content.startsWith(desireStart))
				throw new UTLFException("content is not desired.");
		}
		return new StringReader(content);
	}
}
