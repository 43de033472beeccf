/*
 * Shared helpers for external database importers. They clean up English text, add data to article
 * columns, drop stop words from search terms, turn inline markup into the editor's escape
 * notation, build and run XML parsers, and merge an imported article into an existing one.
 * extdb_EnglishConversion runs the replacement table and then removes private-use, kana and CJK
 * code points; both addDatum overloads pass their English text through it. The parseXML overloads
 * obtain a parser from getXMLParser, which falls back to a shared DTDCache when no resolver is
 * given. mergeImportedArticleToArticle only fills gaps and reports through a flag whether anything
 * changed.
 */
package jp.ac.ixteria.edb.extdb;

import static jp.ac.ixteria.db.common.TextUtility.textIsValid;
import static jp.ac.ixteria.db.common.XMLUtility.xml_module_lock;
import static jp.ac.ixteria.db.common.XMLUtility.xml_module_unlock;

import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.StringReader;
import java.net.URL;
import java.net.URLConnection;
import java.nio.charset.Charset;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSocketFactory;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import jp.ac.ixteria.db.common.TextUtility;
import jp.ac.ixteria.db.common.XMLUtility.XMLElement;
import jp.ac.ixteria.db.utlf.UTLF;
import jp.ac.ixteria.db.utlf.UTLFException;
import jp.ac.ixteria.db.utlf.UTLFFactory;
import jp.ac.ixteria.db.utlf.cache.DTDCache;
import jp.ac.ixteria.db.utlf.content.UData;
import jp.ac.ixteria.edb.EDB;
import jp.ac.ixteria.edb.EdbColumn;
import jp.ac.ixteria.edb.EdbDate;
import jp.ac.ixteria.edb.EdbDatum;
import jp.ac.ixteria.edb.EdbEID;
import jp.ac.ixteria.edb.EdbTC;
import jp.ac.ixteria.edb.EdbTable;
import jp.ac.ixteria.edb.EdbTuple;
import jp.ac.ixteria.edb.tuple.EdbArticle;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;

public class ExtDBCommon {
  
  // 置換英語の生成
  static class EnglishConversion {
    String src;
    String dst;

    /**
     * The source is quoted so that regex metacharacters match themselves, and the target is quoted
     * so that $ and backslash are copied literally when used with String.replaceAll.
     */
    EnglishConversion(String s, String d) {
      src = Pattern.quote(s);
      dst = Matcher.quoteReplacement(d);
    }
  }

  /**
   * Applied in array order; each entry maps one typographic or full-width character to an ASCII or
   * editor-notation form, e.g. an en dash becomes '-' and a dagger becomes \C{dag}.
   */
  private static EnglishConversion[] englishConversionTable = new EnglishConversion[] {
  new EnglishConversion("ɛ", "\u03b5"),  // ε GREEK SMALL LETTER EPSILON (U+03B5)
      new EnglishConversion("\u0361", "^"),
      new EnglishConversion("\u2010", "-"), // ‐ HYPHEN
      new EnglishConversion("\u2011", "-"), // ‑ NON-BREAKING HYPHEN
      new EnglishConversion("\u2012", "-"), // ‒ FIGURE DASH
      new EnglishConversion("\u2013", "-"), // – EN DASH U+2013
      new EnglishConversion("\u2014", "-"), // — EM DASH U+2014
      new EnglishConversion("\u2015", "-"), // ― HORIZONTAL BAR U+2015
      new EnglishConversion("\u2016", "||"), // ‖ DOUBLE VERTICAL LINE
      new EnglishConversion("\u2020", "\\C{dag}"), // † DAGGER (U+2020)
      new EnglishConversion("\u2021", "\\C{ddag}"), // ‡ DOUBLE DAGGER (U+2021)
      new EnglishConversion("\u2022", "·"), // • BULLET
      new EnglishConversion("\u2032", "\'"), // ′ PRIME
      new EnglishConversion("\u2070", "0"), // ⁰ RAISED DIGIT ZERO
      new EnglishConversion("\u2071", "i"), // ⁱ RAISED LETTER i
      new EnglishConversion("\u2074", "4"), // ⁴ RAISED DIGIT FOUR
      new EnglishConversion("\u2075", "5"), // ⁵ RAISED DIGIT FIVE
      new EnglishConversion("\u2076", "6"), // ⁶ RAISED DIGIT SIX
      new EnglishConversion("\u2077", "7"), // ⁷ RAISED DIGIT SEVEN
      new EnglishConversion("\u2078", "8"), // ⁸ RAISED DIGIT EIGHT
      new EnglishConversion("\u2079", "9"), // ⁹ RAISED DIGIT NINE
      new EnglishConversion("\u207a", "+"), // ⁺ RAISED SYMBOL PLUS
      new EnglishConversion("\u207b", "-"), // ⁻ RAISED SYMBOL MINUS
      new EnglishConversion("\u207c", "="), // ⁼ RAISED SYMBOL EQUAL
      new EnglishConversion("\u207d", "("), // ⁽ RAISED SYMBOL LEFT PARENTHESIS
      new EnglishConversion("\u207e", ")"), // ⁾ RAISED SYMBOL RIGHT PARENTHESIS
      new EnglishConversion("\u207f", "n"), //　ⁿ RAISED LETTER n
      new EnglishConversion("\u2080", "0"), // ₀ SUBSCRIPT DIGIT ZERO
      new EnglishConversion("\u2081", "1"), //₁ SUBSCRIPT DIGIT ONE
      new EnglishConversion("\u2082", "2"), //₂ SUBSCRIPT DIGIT TWO
      new EnglishConversion("\u2083", "3"), //₃ SUBSCRIPT DIGIT THREE
      new EnglishConversion("\u2084", "4"), //₄ SUBSCRIPT DIGIT FOUR
      new EnglishConversion("\u2085", "5"), //₅ SUBSCRIPT DIGIT FIVE
      new EnglishConversion("\u2086", "6"), //₆ SUBSCRIPT DIGIT SIX
      new EnglishConversion("\u2087", "7"), //₇ SUBSCRIPT DIGIT SEVEN
      new EnglishConversion("\u2088", "8"), //₈ SUBSCRIPT DIGIT EIGHT
      new EnglishConversion("\u2089", "9"), //₉ SUBSCRIPT DIGIT NINE
      new EnglishConversion("\u208a", "+"), //₊ SUBSCRIPT SYMBOL PLUS
      new EnglishConversion("\u208b", "-"), //₋ SUBSCRIPT SYMBOL MINUS
      new EnglishConversion("\u208c", "="), //₌ SUBSCRIPT SYMBOL EQUAL
      new EnglishConversion("\u208d", "("), //₍ SUBSCRIPT SYMBOL LEFT PARENTHESIS
      new EnglishConversion("\u208e", ")"), //₎ SUBSCRIPT SYMBOL RIGHT PARENTHESIS
      new EnglishConversion("\u3008", "<"), // 〈 LEFT-POINTING ANGLE BRACKET U3008
      new EnglishConversion("\u3009", ">"), // 〉 RIGHT-POINTING ANGLE BRACKET U3009
      new EnglishConversion("\u3010", "("), // 【 LEFT BLACK LENTICULAR BRACKETS U3010
      new EnglishConversion("\u3011", ")"), // 】 RIGHT BLACK LENTICULAR BRACKETS U3011
      new EnglishConversion("\u3014", "["), // 〔 LEFT TORTOISE SHELL BRACKET U3014
      new EnglishConversion("\u3015", "]"), // 〕 RIGHT TORTOISE SHELL BRACKET U3015
      new EnglishConversion("\u30fb", "·"), // ・ KATAKANA MIDDLE DOT
      new EnglishConversion("\ufeff", " "), // Zero Width No-Break Space (ZWNBS)
      new EnglishConversion("\uff1d", "="), // ＝ FULLWIDTH EQUAL SIGN
  };

  /**
   * Text rejected by textIsValid is returned unchanged; otherwise, for example, "Tokyo–東京" becomes
   * "Tokyo-" (the dash is replaced, the kanji dropped).
   */
  public static String extdb_EnglishConversion(String s) {
    if (!textIsValid(s))
      return s;

    // The table must run before the filter below, so that characters inside the removed kana
    // range, such as ・ (U+30FB), become · instead of being deleted.
    for (EnglishConversion ec : englishConversionTable)
      s = s.replaceAll(ec.src, ec.dst);

    // 私用領域・かな・漢字の除去
    StringBuilder sb = s.codePoints().filter(cp -> !TextUtility.textIsPrivateUse(cp)).filter(cp -> {
      // The ranges dropped are kana from just above U+3040 through U+30FF, CJK Extension A (U+3400
      // to U+4DBF) and the unified ideographs (U+4E00 to U+9FFF).
      if (0x3040 < cp && cp <= 0x30ff) return false;
      if (0x3400 <= cp && cp < 0x4dc0) return false;
      if (0x4e00 <= cp && cp < 0xa000) return false;
      return true;
    }).collect(StringBuilder::new, StringBuilder::appendCodePoint, StringBuilder::append);
    return sb.toString();
  }

  // EnglishとしてTCを追加する
  static void addDatum(EdbArticle article, String xn, EdbEID eid, String en, String ja, String pr) {
    EdbTable ti = article.getTable();
    EdbTC tc = article.seek(xn);
    if (tc == null) {
      tc = new EdbTC(article, ti.seek(xn));
      if (tc == null) return;
      article.append(tc);
    }
    tc.add(new EdbDatum(tc, eid, extdb_EnglishConversion(en), ja, pr));
  }

  // EnglishとしてTCを追加する
  static void addDatum(EdbArticle article, EdbDatum pdatum, String xn, EdbEID eid, String en, String ja, String pr) {
    EdbTable ti = article.getTable();
    EdbTC tc = article.seek(pdatum, xn);
    if (tc == null) {
      tc = new EdbTC(article, ti.seek(pdatum.getColumn(), xn));
      if (tc == null) return;
      pdatum.append(tc);
    }
    tc.add(new EdbDatum(tc, eid, extdb_EnglishConversion(en), ja, pr));
  }

  // 不要語の削除
  static String eliminateFaultWord(String term, String[] omit2) {
    if (!textIsValid(term))
      return "";
    StringBuilder sb = new StringBuilder();
    term = term.replaceAll("[,\\.:;\\?]", " ");
    term = TextUtility.textToOneLine(term);
    for (String s : term.split(" ")) {
      boolean remove = false;
      for (String omit : new String[] { "or", "and", "on", "in", "of", "not", "as", "by", "a", "an", "the" })
        if (omit.equalsIgnoreCase(s))
          remove = true;
      for (String omit : omit2) {
        if (omit.equalsIgnoreCase(s))
          remove = true;
      }
      if (!remove) {
        if (sb.length() > 0)
          sb.append(" ");
        sb.append(s);
      }
    }
    return sb.toString();
  }

  /**
   * Uses the built-in stop words only.
   */
  static String eliminateFaultWord(String term) {
    return eliminateFaultWord(term, new String[] {});
  }
  
  // XML本体復元
  
  static class HTMLBodyShaper {
    /**
     * Rewrites a whole builder with one regex; DOTALL lets '.' cross line breaks, and the result
     * is returned as a new builder.
     */
    Pattern pattern;
    String replace;
    HTMLBodyShaper(String p, String r) {
      pattern = Pattern.compile(p, Pattern.DOTALL);
      replace = r;
    }
    StringBuilder shapeup(StringBuilder sb) {
      return new StringBuilder(pattern.matcher(sb).replaceAll(replace));
    }
  }
  
  static class XMLTextReplacer {
    Pattern pattern;
    String replace;

    /**
     * Case-insensitive and DOTALL, so tags in any letter case match and lazy groups can capture
     * content that spans lines.
     */
    XMLTextReplacer(String p, String r) {
      pattern = Pattern.compile(p, Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
      replace = r;
    }

    String apply(String s) {
      return pattern.matcher(s).replaceAll(replace);
    }
  }

  /**
   * These are regex replacements, so each \\\\ yields one literal backslash: <sup>2</sup> becomes
   * \^{2}, sub and inf become \_{…}, i becomes \N{…}, and mml:mi becomes \M{…}; b and the other
   * mml tags are simply unwrapped.
   */
  static XMLTextReplacer xmlTextReplacer_sup = new XMLTextReplacer("<sup>(.*?)</sup>", "\\\\^{$1}");
  static XMLTextReplacer xmlTextReplacer_sub = new XMLTextReplacer("<sub>(.*?)</sub>", "\\\\_{$1}");
  static XMLTextReplacer xmlTextReplacer_inf = new XMLTextReplacer("<inf>(.*?)</inf>", "\\\\_{$1}");
  static XMLTextReplacer xmlTextReplacer_b = new XMLTextReplacer("<b>(.*?)</b>", "$1");
  static XMLTextReplacer xmlTextReplacer_i = new XMLTextReplacer("<i>(.*?)</i>", "\\\\N{$1}");
  static XMLTextReplacer xmlTextReplacer_mml_mi = new XMLTextReplacer("<mml:mi>(.*?)</mml:mi>", "\\\\M{$1}");
  static XMLTextReplacer xmlTextReplacer_mml_mrow = new XMLTextReplacer("<mml:mrow>(.*?)</mml:mrow>", "$1");
  static XMLTextReplacer xmlTextReplacer_mml_semantics = new XMLTextReplacer("<mml:semantics>(.*?)</mml:semantics>", "$1");
  static XMLTextReplacer xmlTextReplacer_mml_annotation = new XMLTextReplacer("<mml:annotation>(.*?)</mml:annotation>", "$1");
  static XMLTextReplacer xmlTextReplacer_mml_math = new XMLTextReplacer("<mml:math>(.*?)</mml:math>", "$1");

  /**
   * Skips all work when there is no closing tag "</". Replacers run in array order and stop as
   * soon as no "</" remains; e.g. "H<sub>2</sub>O" is unchanged by the sup pass and becomes
   * "H\_{2}O" after the sub pass, which ends the loop. An unmatched tag keeps "</" in the text, so
   * every replacer then runs.
   */
  static String applyXMLTextReplacers(String s) {
    if (!textIsValid(s)) return s;
    if (s.indexOf("</")<0) return s;
    for (XMLTextReplacer rep : new XMLTextReplacer[] {
	xmlTextReplacer_sup, xmlTextReplacer_sub, xmlTextReplacer_inf,
	xmlTextReplacer_b, xmlTextReplacer_i,
	xmlTextReplacer_mml_mi, xmlTextReplacer_mml_mrow,
	xmlTextReplacer_mml_semantics, xmlTextReplacer_mml_annotation, xmlTextReplacer_mml_math}) {
      String newS = rep.apply(s);
      if (!textIsValid(newS)) return newS;
      if (newS.indexOf("</")<0) return newS;
      s = newS;
    }
    return s;
  }
  
  /**
   * Created on first use by getXMLParser when the caller gives no resolver, so later parsers reuse
   * the same DTD cache.
   */
  static DTDCache default_dtdHandler = null;
  
  /**
   * Factory use is bracketed by xml_module_lock and unlock, with the unlock in finally so that a
   * factory failure still releases it. Parsers are namespace-aware and non-validating. Any
   * exception is traced and null is returned, which makes the parseXML overloads that use the
   * result fail into their catch blocks and return null.
   */
  static DocumentBuilder getXMLParser(EDB edb, EntityResolver res) {
    // 解析開始
    DocumentBuilder parser = null;
    try {
      xml_module_lock();
      try {
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        factory.setNamespaceAware(true);
        factory.setValidating(false);
        parser = factory.newDocumentBuilder();
      } finally {
        xml_module_unlock();
      }
      EntityResolver entityRes = res;
      if (entityRes == null) {
        if (default_dtdHandler == null)
          default_dtdHandler = new DTDCache();
        entityRes = default_dtdHandler;
      }
      parser.setEntityResolver(entityRes);
    } catch (Exception ex) {
      edb.trace(ex);
      return null;
    }
    return parser;
  }
  
  /**
   * The socket factory, when given, is applied only to HTTPS connections; any failure, including a
   * null parser, prints the exception and yields null.
   */
  static XMLElement parseXML(EDB edb, String uri, SSLSocketFactory sf, EntityResolver dtdHandler) {
    try {
      URLConnection conn = new URL(uri).openConnection();
      if (sf != null && conn instanceof HttpsURLConnection) {
	((HttpsURLConnection)conn).setSSLSocketFactory(sf);
      }
      // The byte stream is given to the parser, which takes the charset from the XML itself.
      Element root = getXMLParser(edb, dtdHandler).parse(conn.getInputStream()).getDocumentElement();
      if (root == null) {
	edb.trace("parseXML: root element failed");
	return null;
      }
      return new XMLElement(root);
    } catch (Exception ex) {
      System.err.println(ex);
      return null;
    }
  }

  /**
   * Each failure path returns null: a missing document or root element is traced, and any other
   * exception is printed.
   */
  static XMLElement parseXML(EDB edb, DocumentBuilder parser, File file) {
    InputSource source = null;
    try {
      Document document = parser.parse(file);
      if (document == null) {
	edb.trace("parseMultipleXML: parse failed");
	return null;
      }
      Element root = document.getDocumentElement();
      if (root == null) {
	edb.trace("parseXML: root element failed");
	return null;
      }
      return new XMLElement(root);
    } catch (Exception ex) {
      System.err.println(ex);
      return null;
    }
  }

  /**
   * Builds a fresh parser on every call, using the given resolver or the shared DTD cache.
   */
  static XMLElement parseXML(EDB edb, File file, EntityResolver dtdHandler) {
    return parseXML(edb, getXMLParser(edb, dtdHandler), file);
  }

  /**
   * Takes already-decoded characters, unlike the URL form, which hands raw bytes to the parser.
   */
  static XMLElement parseXML(EDB edb, DocumentBuilder parser, Reader reader) {
    InputSource source = null;
    try {
      Document document = parser.parse(new InputSource(reader));
      if (document == null) {
	edb.trace("parseMultipleXML: parse failed");
	return null;
      }
      Element root = document.getDocumentElement();
      if (root == null) {
	edb.trace("parseXML: root element failed");
	return null;
      }
      return new XMLElement(root);
    } catch (Exception ex) {
      System.err.println(ex);
      return null;
    }
  }

  static XMLElement parseXML(EDB edb, Reader reader, EntityResolver dtdHandler) {
    return parseXML(edb, getXMLParser(edb, dtdHandler), reader);
  }
  
  /**
   * Decodes the single UData object of the UTLF with the given charset. It throws if there is no
   * data or if desireStart is valid and the text does not begin with it, so a caller can pass a
   * prefix such as "<?xml" to reject other content.
   */
  static StringReader getContentReader(UTLF utlf, Charset cset, String desireStart) throws UTLFException {
    UData data = UTLFFactory.getSingleObject(UData.class, utlf, null);
    if (data == null) throw new UTLFException("Data is not found.");
    String content = new String(data.getData(), cset);
    if (textIsValid(desireStart) && !content.startsWith(desireStart))
      throw new UTLFException("content is not desired.");
    return new StringReader(content);
  }  
  
  /**
   * Returns false if either article is null. Each TC visited in the imported article is merged
   * into the context article. innovated is an AtomicBoolean because the anonymous callback cannot
   * assign a local variable; it ends true if any TC was added or any datum was rewritten.
   */
  static boolean mergeImportedArticleToArticle(EdbArticle article, EdbArticle imported_article) {
    if (article == null || imported_article == null) return false;

    AtomicBoolean innovated = new AtomicBoolean(false);
    imported_article.TCCallback(new EdbTuple.TCCallbackListener<EdbTuple>(article) {
      @Override
      public boolean callback(EdbTC tc) {
        EdbTuple ctuple = getContext();
        EdbColumn ci = tc.getColumn();
        EdbColumn sci = ci.getParent();
        // Top-level column: if the target has no TC here, or only an empty one, that TC is removed
        // and a copy of the imported TC is appended.
        if (sci == null) {
          EdbTC tc0 = ctuple.seek(tc);
          if (tc0 == null || tc0.isEmpty()) {
            // 追加個所1：元からのデータにない場合すべて追加
            ctuple.remove(tc0);
            ctuple.append(tc.duplicate(ctuple));
            innovated.getAndSet(true);
          } else {
            // Applies only to single-element DATE columns whose two years are equal. A target
            // month outside 1..12 takes the imported month; the day is taken only when the months
            // then agree and the target day is outside 1..31. E.g. target Y/0/0 with import Y/4/15
            // gives Y/4/15, while target Y/5/0 stays Y/5/0. Whenever the years match, the datum is
            // rewritten and counted as a change.
            if (tc.getTypeName().equals("DATE") && ci.getXMLElements(null) == 1) {
              // 追加個所2：同じ年の日付なら欠けている月日を補完
              EdbDatum datum0 = tc0.getFirstDatum();
              EdbDatum datum = tc.getFirstDatum();
              if (datum0 == null || datum == null) return true;
              EdbDate date0 = datum0.getDate(), date = datum.getDate();
              if (date0.year() == date.year()) {
                int m0 = date0.month(), m = date.month(), d0 = date0.day(), d = date.day();
                if (0 < m && m <= 12) {
                  if (m0 <= 0 || 12 < m0) m0 = m;
                  if (m0 == m) {
                    if (0 < d && d <= 31 && (d0 <= 0 || 31 < d0)) {
                      d0 = d;
                    }
                  }
                }
                datum0.set(EdbEID.NULL, new EdbDate(date0.year(), m0, d0).toString(), null, null);
                innovated.getAndSet(true);
              }
            } else {
              // Applies to single-element multilingual columns other than EID, and only when the
              // target datum has no valid EID. Empty English is filled from the import, and so is
              // empty Japanese except for article.title. Taking Japanese clears the pronunciation,
              // and any change resets the datum's EID to NULL.
              if (ci.getXMLElements(null) == 1 && ci.getType().isMultilingual() && !"EID".equals(ci.getType().getName())) {
                EdbDatum datum0 = tc0.getFirstDatum();
                EdbDatum datum = tc.getFirstDatum();
                if (datum0 == null || datum0.eidIsValid() || datum == null) return true;
                {
                  String en = datum0.getEnglish(), ja = datum0.getJapanese(), pr = datum0.getPronounce();
                  boolean changed = false;
                  if (!textIsValid(en)) {
                    en = datum.getEnglish();
                    if (textIsValid(en))
                      changed = true;
                  }
                  if (!textIsValid(ja) && !ci.getXN().equals("article.title")) {
                    ja = datum.getJapanese();
                    if (textIsValid(ja)) {
                      pr = "";
                      changed = true;
                    }
                  }
                  if (changed) {
                    datum0.set(EdbEID.NULL, en, ja, pr);
                    innovated.getAndSet(true);
                  }
                }
              }
            }
          }
        } else {
          // 追加個所3：副データがない場合は追加
          if (sci.getXMLElements(null) == 1) {
            EdbTC tc0 = ctuple.seek(tc);
            EdbDatum pdatum = null;
            if (tc0 == null) {
              EdbTC stc = ctuple.seek(sci);
              if (stc != null && !stc.isEmpty())
                pdatum = stc.getFirstDatum();
            } else {
              if (tc0.isEmpty())
                pdatum = tc0.getParentDatum();
            }
            if (pdatum != null) {
              if (tc0 != null)
                pdatum.remove(tc0);
              pdatum.append(tc.duplicate(pdatum));
              innovated.getAndSet(true);
            }
          }
        }
        // Returning true for every TC, including the early exits above, leaves the walk to
        // TCCallback; the merge's own result comes only from innovated.
        return true;
      }
    });
    return innovated.get();
  }
}
