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
 * External DB common functions.
 */
public class ExtDBCommon {
	
	/**
	 * Class for english conversion
	 */
	static class EnglishConversion {
		String src,dst;
		EnglishConversion(String s,String d) {
			// The source is quoted so replaceAll matches it literally. The target is quoted so a
			// backslash, as in "\\C{dag}", is kept as text and not read as a group reference.
			src=Pattern.quote(s);
			dst=Matcher.quoteReplacement(d);
		}
	}
	/* English conversion table */
	private static EnglishConversion[] englishConversionTable={
		new EnglishConversion("ɛ","ε"),
		new EnglishConversion("͡","^"),
		new EnglishConversion("‐","-"),
		new EnglishConversion("‑","-"),
		new EnglishConversion("‒","-"),
		new EnglishConversion("–","-"),
		new EnglishConversion("—","-"),
		new EnglishConversion("―","-"),
		new EnglishConversion("‖","||"),
		new EnglishConversion("†","\\C{dag}"),
		new EnglishConversion("‡","\\C{ddag}"),
		new EnglishConversion("•","·"),
		new EnglishConversion("′","'"),
		new EnglishConversion("⁰","0"),
		new EnglishConversion("ⁱ","i"),
		new EnglishConversion("⁴","4"),
		new EnglishConversion("⁵","5"),
		new EnglishConversion("⁶","6"),
		new EnglishConversion("⁷","7"),
		new EnglishConversion("⁸","8"),
		new EnglishConversion("⁹","9"),
		new EnglishConversion("⁺","+"),
		new EnglishConversion("⁻","-"),
		new EnglishConversion("⁼","="),
		new EnglishConversion("⁽","("),
		new EnglishConversion("⁾",")"),
		new EnglishConversion("ⁿ","n"),
		new EnglishConversion("₀","0"),
		new EnglishConversion("₁","1"),
		new EnglishConversion("₂","2"),
		new EnglishConversion("₃","3"),
		new EnglishConversion("₄","4"),
		new EnglishConversion("₅","5"),
		new EnglishConversion("₆","6"),
		new EnglishConversion("₇","7"),
		new EnglishConversion("₈","8"),
		new EnglishConversion("₉","9"),
		new EnglishConversion("₊","+"),
		new EnglishConversion("₋","-"),
		new EnglishConversion("₌","="),
		new EnglishConversion("₍","("),
		new EnglishConversion("₎",")"),
		new EnglishConversion("〈","<"),
		new EnglishConversion("〉",">"),
		new EnglishConversion("【","("),
		new EnglishConversion("】",")"),
		new EnglishConversion("〔","["),
		new EnglishConversion("〕","]"),
		new EnglishConversion("・","·"),
		new EnglishConversion("\uFEFF"," "),
		new EnglishConversion("＝","=")
	};
	
	/**
	 * English conversion
	 * @param s English string
	 * @return Converted string in EDB
	 */
	public static String extdb_EnglishConversion(String s) {
		// Null or invalid input is returned unchanged, without applying the table or the filters.
		if(!TextUtility.textIsValid(s)) return s;
		// Replacements run in table order, each on the output of the one before.
		for(EnglishConversion ec:englishConversionTable) {
			s=s.replaceAll(ec.src,ec.dst);
		}
		// Private-use code points are dropped. So are kana (U+3041 to U+30FF), CJK Extension A
		// (U+3400 to U+4DBF) and unified ideographs (U+4E00 to U+9FFF). U+3040 itself is kept
		// because the lower bound is exclusive.
		return s.codePoints()
			.filter(((IntPredicate)TextUtility::textIsPrivateUse).negate())
			.filter((cp)-> (!(0x3040<cp && cp<=0x30FF)) )
			.filter((cp)-> (!(0x3400<=cp && cp<0x4DC0)) )
			.filter((cp)-> (!(0x4E00<=cp && cp<0xA000)) )
			.collect(StringBuilder::new,StringBuilder::appendCodePoint, StringBuilder::append)
			.toString();
	}

	/**
	 * Add an EDB datum to the article.
	 * @param article EdvArticle
	 * @param xn Column name
	 * @param eid Entry ID
	 * @param en English text
	 * @param ja JapaneseText
	 * @param pr Pronunciation
	 */
	static void addDatum(EdbArticle article,String xn,EdbEID eid,String en,String ja,String pr) {
		EdbTable ti=article.getTable();
		// The column is reused if the article already has it. Otherwise a new one is built from
		// the table's column definition and appended.
		EdbTC tc=article.seek(xn);
		if(tc==null) {
			if((tc=new EdbTC(article,ti.seek(xn)))==null) return;
			article.append(tc);
		}
		// Only the English text is normalised; the Japanese text and the pronunciation are stored
		// as given.
		tc.add(new EdbDatum(tc,eid,extdb_EnglishConversion(en),ja,pr));
	}

	/**
	 * Add an EDB datum to the parent datum.
	 * @param article EdvArticle
	 * @param pdatum Parent datum
	 * @param xn Column name
	 * @param eid Entry ID
	 * @param en English text
	 * @param ja JapaneseText
	 * @param pr Pronunciation
	 */
	static void addDatum(EdbArticle article,EdbDatum pdatum,String xn,EdbEID eid,String en,String ja,String pr) {
		EdbTable ti=article.getTable();
		// This is the same as the other overload, but the column is looked up under the parent
		// datum, and a new one is attached to that datum, not to the article.
		EdbTC tc=article.seek(pdatum,xn);
		if(tc==null) {
			if((tc=new EdbTC(article,ti.seek(pdatum.getColumn(),xn)))==null) return;
			pdatum.append(tc);
		}
		tc.add(new EdbDatum(tc,eid,extdb_EnglishConversion(en),ja,pr));
	}

	/**
	 * Exeliminate fault word.
	 * @param term Input term
	 * @param omit2 Words to omit in addition to default
	 * @return Word list
	 */
	static String eliminateFaultWord(String term,String[] omit2) {
		// Null or invalid input gives an empty string, not null.
		if(!TextUtility.textIsValid(term)) return "";
		StringBuilder sb=new StringBuilder();
		// Punctuation becomes spaces before the text is folded to one line and split on single
		// spaces.
		term=term.replaceAll("[,.:;]"," ");
		term=TextUtility.textToOneLine(term);
		for(String s:term.split(" ")) {
			boolean remove=false;
			// Matching ignores case, so "The" and "AND" are removed too. Surviving words are
			// joined with single spaces.
			for(String omit:new String[]{"or","and","on","in","of","not","as","by","a","an","the"}) {
				if(omit.equalsIgnoreCase(s)) {
					remove=true;
				}
			}
			// omit2 must not be null; callers with no extra words pass an empty array.
			for(String omit:omit2) {
				if(omit.equalsIgnoreCase(s)) {
					remove=true;
				}
			}
			if(!remove) {
				if(sb.length()>0) sb.append(" ");
				sb.append(s);
			}
		}
		return sb.toString();
	}

	/**
	 * Exeliminate fault word.
	 * @param term Input term
	 * @return Word list
	 */
	static String eliminateFaultWord(String term) {
		return eliminateFaultWord(term,new String[0]);
	}

	/**
	 * Class for abstract shaping up
	 */
	static class HTMLBodyShaper {
		Pattern pattern;
		String replace;
		
		HTMLBodyShaper(String p,String r) {
			// DOTALL lets "." cross newlines, so a pattern can match across lines of an HTML body.
			pattern=Pattern.compile(p,Pattern.DOTALL);
			replace=r;
		}
		
		StringBuilder shapeup(StringBuilder sb) {
			return new StringBuilder(pattern.matcher(sb).replaceAll(replace));
		}
	}
	
	/** Default DTD Handler */
	static DTDCache default_dtdHandler;
	
	/**
	 * Get XML parser.
	 * Note: If dtdhandler is null, this method uses DTDCache.
	 * @param edb EDB
	 * @param dtdHandler DTD Handler
	 * @return XML parser
	 */
	static DocumentBuilder getXMLParser(EDB edb,EntityResolver dtdHandler) {
		DocumentBuilder parser=null;
		try {
			// Only building the factory and parser is done under the shared XML lock; the lock is
			// released in finally even if that throws.
			XMLUtility.xml_module_lock();
			try {
				DocumentBuilderFactory factory=DocumentBuilderFactory.newInstance();
				factory.setNamespaceAware(true);
				factory.setValidating(false);
				// Do not resolve external general entities in fetched documents
				factory.setFeature("http://xml.org/sax/features/external-general-entities",false);
				parser=factory.newDocumentBuilder();
			} finally {
				XMLUtility.xml_module_unlock();
			}
			if(dtdHandler==null) {
				// The shared default cache is created lazily with no synchronisation, so two
				// threads arriving at once can each create one.
				if(default_dtdHandler==null) {
					default_dtdHandler=new DTDCache();
				}
				dtdHandler=default_dtdHandler;
			}
			parser.setEntityResolver(dtdHandler);
			return parser;
		} catch(Exception ex) {
			edb.trace(ex);
		}
		return null;
	}

	/**
	 * Parse a article in XML and get first root node.
	 * @param edb EDB
	 * @param uri URI
	 * @param sf SSLSocketFactory for https access
	 * @param dtdHandler DTD handler
	 * @return Root node
	 */
	static XMLUtility.XMLElement parseXML(EDB edb,String uri,SSLSocketFactory sf,EntityResolver dtdHandler) {
		try {
			URLConnection conn = new URL(uri).openConnection();
			// The custom socket factory is used only for HTTPS connections; for plain URLs it is
			// ignored.
			if(sf!=null && conn instanceof HttpsURLConnection) {
				((HttpsURLConnection)conn).setSSLSocketFactory(sf);
			}
			// The byte stream is given to the parser, which takes the charset from the XML itself.
			Element root=getXMLParser(edb,dtdHandler).parse(conn.getInputStream()).getDocumentElement();
			if(root==null) {
				edb.trace("parseXML: root element failed");
				return null;
			}
			return new XMLUtility.XMLElement(root);
		} catch (Exception ex) {
			System.err.println(ex);
			return null;
		}
	}
	/**
	 * Parse a article in XML and get first root node.
	 * @param edb EDB
	 * @param parser XML parser
	 * @param file XML file
	 * @return Root node
	 */
	static XMLUtility.XMLElement parseXML(EDB edb,DocumentBuilder parser,File file) {
		Document document;
		try {
			// Any parse or I/O exception is traced and null is returned, so callers must check for
			// null.
			document=parser.parse(file);
			if(document==null) {
				edb.trace("parseMultipleXML: parse failed");
				return null;
			}
			Element root=document.getDocumentElement();
			if(root==null) {
				edb.trace("parseXML: root element failed");
				return null;
			}
			return new XMLUtility.XMLElement(root);
		} catch(Exception ex) {
			edb.trace(ex);
		}
		return null;
	}
	/**
	 * Parse a article in XML and get first root node.
	 * @param edb EDB
	 * @param file XML file
	 * @param dtdHandler DTD Handler
	 * @return Root node
	 */
	static XMLUtility.XMLElement parseXML(EDB edb,File file,EntityResolver dtdHandler) {
		return parseXML(edb,getXMLParser(edb,dtdHandler),file);
	}
	/**
	 * Parse a article in XML and get first root node.
	 * @param edb EDB
	 * @param parser XML parser
	 * @param reader XML reader
	 * @return Root node
	 */
	static XMLUtility.XMLElement parseXML(EDB edb,DocumentBuilder parser,Reader reader) {
		Document document;
		try {
			document=parser.parse(new InputSource(reader));
			if(document==null) {
				edb.trace("parseMultipleXML: parse failed");
				return null;
			}
			Element root=document.getDocumentElement();
			if(root==null) {
				edb.trace("parseXML: root element failed");
				return null;
			}
			return new XMLUtility.XMLElement(root);
		} catch(Exception ex) {
			edb.trace(ex);
		}
		return null;
	}
	/**
	 * Parse a article in XML and get first root node.
	 * @param edb EDB
	 * @param reader XML reader
	 * @param dtdHandler DTD Handler
	 * @return Root node
	 */
	static XMLUtility.XMLElement parseXML(EDB edb,Reader reader,EntityResolver dtdHandler) {
		return parseXML(edb,getXMLParser(edb,dtdHandler),reader);
	}
	
	/**
	 * Get a reader for the content of the data in UTLF.
	 * @param utlf UTLF
	 * @param cset Charactor set
	 * @param desireStart Desired string at the head
	 * @return Content reader
	 * @throws UTLFException if UTLFException is detected
	 */
	static StringReader getContentReader(UTLF utlf, Charset cset,String desireStart) throws UTLFException {
		// The UTLF must hold a UData object; if none is found this throws UTLFException.
		UData data=UTLFFactory.<UData>getSingleObject(UData.class,utlf,null);
		if(data==null) throw new UTLFException("Data is not found.");
		// The bytes are decoded with the given charset, not detected from the content.
		String content=new String(data.getData(),cset);
		// The prefix check runs only when desireStart is valid; with null or empty, any content is
		// accepted.
		if(TextUtility.textIsValid(desireStart)&&!content.startsWith(desireStart)) throw new UTLFException("content is not desired.");
		return new StringReader(content);
	}
}
