/*
 * Gathers the static entry points for UTLF documents: XML parsers and transformers built while the
 * XML module lock is held, text normalization of content trees, conversion between RDF (as text or
 * UTF-8 bytes) and UTLF objects, equivalence checks, registration preprocessing, remote machine
 * configuration, and an indented lexical form of content DOMs. Most conversions either run
 * locally, passing DoNotUseGrid on to the UTLF constructor or writer, or build a UOps pipeline
 * that executeGridOps sends to the static utlfGrid set by setUTLFGrid. Which path runs is decided
 * by canUseGrid and the doMyself checks, which read the public tuning fields at the top.
 * load(URL), save, enDict, loadWithOperation and checkEquivalence have no local branch and depend
 * on that grid.
 */
package jp.ac.ixteria.db.utlf;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.Reader;
import java.io.StringReader;
import java.io.StringWriter;
import java.io.Writer;
import java.net.MalformedURLException;
import java.net.URL;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParserFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.sax.SAXResult;
import javax.xml.transform.sax.SAXTransformerFactory;
import javax.xml.transform.sax.TransformerHandler;

import jp.ac.ixteria.db.common.IOUtility;
import jp.ac.ixteria.db.common.SystemUtility;
import jp.ac.ixteria.db.common.TextUtility;
import jp.ac.ixteria.db.common.XMLUtility;
import jp.ac.ixteria.db.rmi.GridExecutor;
import jp.ac.ixteria.db.rmi.RMGridException;
import jp.ac.ixteria.db.rmi.RMI;
import jp.ac.ixteria.db.utlf.cache.DTDCache;
import jp.ac.ixteria.db.utlf.cache.UTLFCache;
import jp.ac.ixteria.db.utlf.content.UArray;
import jp.ac.ixteria.db.utlf.content.UData;
import jp.ac.ixteria.db.utlf.content.UDict;
import jp.ac.ixteria.db.utlf.content.UObject;
import jp.ac.ixteria.db.utlf.content.UPath;
import jp.ac.ixteria.db.utlf.content.UReference;
import jp.ac.ixteria.db.utlf.content.UString;
import jp.ac.ixteria.db.utlf.grid.PPForRegister;
import jp.ac.ixteria.db.utlf.grid.UTLFGrid;
import jp.ac.ixteria.db.utlf.grid.UTLFMachine;
import jp.ac.ixteria.db.utlf.operation.UOp;
import jp.ac.ixteria.db.utlf.operation.UOps;

import org.dalbelia.SortedMemoryJRDFFactory;
import org.dalbelia.graph.Graph;
import org.w3c.dom.Document;
import org.xml.sax.Attributes;
import org.xml.sax.ContentHandler;
import org.xml.sax.ErrorHandler;
import org.xml.sax.InputSource;
import org.xml.sax.Locator;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;
import org.xml.sax.XMLReader;

/**
UTLFを扱うためのFactoryクラス。
 */
public class UTLFFactory {

	/**
	 * RDFをパースする際ローカルMMで処理する最大
	 * エレメント数
	 */
	public static int RDFParseByMyself_Elements = 20;
	/**
	 * UTLFからRDF変換をする際ローカルMMで処理する最大
	 * エレメント数
	 */
	public static int RDFCreateByMyself_Elements = 32;
	/**
	 * グリッドを強制的に使う場合の使用確率
	 */
	public static double ForceToUseGridRatio = 0;
	/**
	 * ローカルMMの負荷状況からグリッドを使う場合に積極的にグリッドを使う負荷率。
	 * ローカルMMの負荷率がこの値以下の場合グリッドは使われない。
	 */
	public static double PreferToUseGridLoadAverageRatio = 0.5;

	/**
	 * Chooses local parsing for UTF-8 RDF. A load ratio in [0, PreferToUseGridLoadAverageRatio]
	 * picks local at once, and a negative ratio falls through. Otherwise Math.random() must be at
	 * least ForceToUseGridRatio and the bytes must hold at most RDFParseByMyself_Elements start
	 * tags. With the defaults (ratio 0, limit 20) the random check passes every time, so a
	 * document with 21 start tags goes to the grid and one with 20 stays local. Setting the ratio
	 * to 1 makes the check fail every time.
	 */
	@SuppressWarnings("unused")
	private static boolean doMyself(byte[] rdfutf8){
		//リモートマシンを使うべきかどうかの判定
		//load average
		double lar = SystemUtility.getLoadAverageRatio();
		if( lar >= 0 && lar <= PreferToUseGridLoadAverageRatio ){
			return true;
		}
		//現場力
		return ( Math.random() >= ForceToUseGridRatio &&
			elementsLessOrEqual(rdfutf8,RDFParseByMyself_Elements) );
	}
	/**
	 * Same decision as the byte-array overload, counting start tags in an RDF text buffer against
	 * the same limit, RDFParseByMyself_Elements.
	 */
	@SuppressWarnings("unused")
	private static boolean doMyself(StringBuffer rdf){
		//リモートマシンを使うべきかどうかの判定
		//load average
		double lar = SystemUtility.getLoadAverageRatio();
		if( lar >= 0 && lar <= PreferToUseGridLoadAverageRatio ){
			return true;
		}
		//現場力
		return ( Math.random() >= ForceToUseGridRatio &&
			elementsLessOrEqual(rdf,RDFParseByMyself_Elements) );
	}
	/**
	 * Decision for turning a UTLF back into RDF. After the same load and random checks, it
	 * compares the UTLF's content element count with RDFCreateByMyself_Elements (32 by default)
	 * instead of scanning text.
	 */
	@SuppressWarnings("unused")
	private static boolean doMyself(UTLF u){
		//リモートマシンを使うべきかどうかの判定
		//load average
		double lar = SystemUtility.getLoadAverageRatio();
		if( lar >= 0 && lar <= PreferToUseGridLoadAverageRatio ){
			return true;
		}
		//現場力
		return ( Math.random() >= ForceToUseGridRatio &&
			u.numberOfElementsInContent()<=RDFCreateByMyself_Elements );
	}

	/**
	 * 新規のGraphを返す。
	 * Graphの生成はXMLモジュールのロックを取った区間で行う。
	 * @return Graph
	 */
	static public Graph getNewGraph(){
		// The graph factory is called with the XML module lock held. The finally block releases
		// the lock even when creation throws, and the other factory methods below follow the same
		// pattern.
		XMLUtility.xml_module_lock();
		try {
			return SortedMemoryJRDFFactory.getFactory().getNewGraph();
		} finally {
			XMLUtility.xml_module_unlock();
		}
	}

	/**
	 * Builds the validating, namespace-aware DocumentBuilder used by parseDocument, which drops
	 * whitespace in element content. DTDs are resolved through the static DTDCache when it is set.
	 * On ParserConfigurationException the exception is printed and null is returned instead of a
	 * parser.
	 */
	static DocumentBuilder getContentParser() {
		XMLUtility.xml_module_lock();
		DocumentBuilder parser = null;
		try{
			try{
				final DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
				factory.setNamespaceAware(true);
				factory.setValidating(true);
				factory.setIgnoringElementContentWhitespace(true);
				// External general and parameter entities are switched off. A feature the factory
				// does not support raises ParserConfigurationException, which the catch below
				// handles.
				factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
				factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
				parser = factory.newDocumentBuilder();
				if(dtdHandler != null)
					parser.setEntityResolver(dtdHandler);
				// Errors and fatal errors are printed and rethrown, so parse() fails with a
				// SAXException when the document is invalid against its DTD. Warnings are printed
				// and parsing continues.
				parser.setErrorHandler(
					new ErrorHandler(){
						@Override
						public void error(SAXParseException ex) throws SAXException {
							System.err.println("ErrorHandler.error(): ");
							ex.printStackTrace(System.err);
							throw ex;
						}
						@Override
						public void fatalError(SAXParseException ex) throws SAXException {
							System.err.println("ErrorHandler.fatalError(): ");
							ex.printStackTrace(System.err);
							throw ex;
						}
						@Override
						public void warning(SAXParseException ex) throws SAXException {
							System.err.println("ErrorHandler.warning(): ");
							ex.printStackTrace(System.err);
						}
					}
				);
			}catch(final ParserConfigurationException ex){
				System.err.println(ex);
			}
			return parser;
		} finally {
			XMLUtility.xml_module_unlock();
		}
	}

	/**
	 * SAXXMLReaderを返す。
	 * @return SAXXMLReader
	 * @throws ParserConfigurationException パーサを生成できない場合に投げられる。
	 * @throws SAXException 機能の設定やパーサの生成に失敗した場合に投げられる。
	 */
	static public XMLReader getSAXXMLReader() throws ParserConfigurationException, SAXException {
		// Returns a new SAX reader with namespace processing on, prefix attributes off and
		// external entities off. Each call builds its own factory while holding the lock.
		XMLUtility.xml_module_lock();
		try {
			final SAXParserFactory factory = SAXParserFactory.newInstance();
			factory.setFeature("http://xml.org/sax/features/namespaces", true);
			factory.setFeature("http://xml.org/sax/features/namespace-prefixes", false);
			factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			return factory.newSAXParser().getXMLReader();
		} finally {
			XMLUtility.xml_module_unlock();
		}
	}
	/**
	 * TransformerHandler を返す。
	 * @return TransformerHandler
	 * @throws javax.xml.transform.TransformerConfigurationException 設定例外の場合投げられます。
	 */
	public static TransformerHandler getSAXTransformerHandler() throws javax.xml.transform.TransformerConfigurationException{
		XMLUtility.xml_module_lock();
		try {
			return ((SAXTransformerFactory)SAXTransformerFactory.newInstance()).newTransformerHandler();
		} finally {
			XMLUtility.xml_module_unlock();
		}
	}
	/**
	 * Transformerを返す。
	 * @return Transformer
	 * @throws javax.xml.transform.TransformerException 使えないときに投げられる例外
	 */
	static Transformer getTransformer() throws javax.xml.transform.TransformerException {
		XMLUtility.xml_module_lock();
		try {
			Transformer tr = null;
			tr = TransformerFactory.newInstance().newTransformer();
			// Identity transformer that leaves out the XML declaration and indents its output.
			tr.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION,"yes");
			tr.setOutputProperty(OutputKeys.INDENT,"yes");
			return tr;
		} finally {
			XMLUtility.xml_module_unlock();
		}
	}
	/**
	 * DTDを指定したTransformerを返す。
	 * @param systemId DTDのsystemId
	 * @return Transformer
	 * @throws javax.xml.transform.TransformerException 使えないときに投げられる例外
	 */
	static Transformer getTransformer(final String systemId) throws javax.xml.transform.TransformerException {
		XMLUtility.xml_module_lock();
		try {
			final Transformer tr = TransformerFactory.newInstance().newTransformer();
			// The DOCTYPE system id is set only when TextUtility.textIsValid accepts it. Unlike
			// the no-argument variant, this one keeps the XML declaration.
			if(TextUtility.textIsValid(systemId))
				tr.setOutputProperty(OutputKeys.DOCTYPE_SYSTEM,systemId);
			tr.setOutputProperty(OutputKeys.INDENT,"yes");
			return tr;
		} finally {
			XMLUtility.xml_module_unlock();
		}
	}

	public static UTLFResolver defaultResolver = null;
	public static void setDefaultResolver(final UTLFResolver res){
		defaultResolver = res;
	}

	/**
	 * UTLF ContentのDTD
	 */
	public static final String CONTENT_DTD = "http://utlf.db.tokushima-u.ac.jp/UTLF/content.dtd";

	/**
	 * Shared caches: dtdHandler resolves DTDs for getContentParser, and utlfRetriever supplies
	 * readers for retrieveUTLF.
	 */
	static DTDCache dtdHandler = new DTDCache();
	static UTLFCache utlfRetriever = new UTLFCache();
	/**
	 * The reader from the cache is closed by try-with-resources as soon as the UTLF constructor
	 * returns, so the document has to be read inside the constructor.
	 */
	static UTLF retrieveUTLF(final URL url) throws UTLFException, IOException {
		try(
			Reader rdr = utlfRetriever.retrieve(url);
		){
			return new UTLF(rdr);
		}
	}

	//
	//正規化 Normalize
	//

	/**
	 * 正規化オプション。<br>
	 * Normalize_Text: テキストの正規化<br>
	 * Normalize_withKey: 辞書のキーもテキストとみなして正規化する。<br>
	 * Normalize_OneWord: テキストに TextUtility.textToOneWord() を適用する。<br>
	 * Normalize_removeEmpty: 削除によって空となった辞書やテキストがある場合削除する。
	 */
	static public final int Normalize_Text = 1;
	static public final int Normalize_withKey = 2;
	static public final int Normalize_OneWord = 4;
	static public final int Normalize_removeEmpty = 8;
	/**
	 * Mask covering the four normalization bits 1, 2, 4 and 8. DoNotUseGrid (0x010000) lies above
	 * this mask, so both kinds of flag share one int; for example
	 * Normalize_Text|Normalize_removeEmpty|DoNotUseGrid is 0x010009.
	 */
	static public final int Normalize_OPTION = 0x0f;

	//
	//リモートの動作オプション
	//
	/**
	 * グリッドを使わないというオプション。
	 */
	static public final int DoNotUseGrid = 0x010000;
	/**
	 * True when the DoNotUseGrid bit is set, whatever normalization bits come with it.
	 */
	static public boolean doNotUseGrid(int opt){
		return (opt&DoNotUseGrid)!=0;
	}
	/**
	 * Grid use needs three things: an attached non-empty grid, no DoNotUseGrid bit, and a load
	 * ratio above PreferToUseGridLoadAverageRatio. With the default 0.5, a ratio of 0.4 keeps work
	 * local even with a grid attached. The local branches below pass opt|DoNotUseGrid on, so work
	 * already placed on one machine does not dispatch again.
	 */
	static boolean canUseGrid(int opt){
		return gridIsAttached() && !doNotUseGrid(opt) && SystemUtility.getLoadAverageRatio()>PreferToUseGridLoadAverageRatio;
	}

	/**
	 * テキストの正規化を行う。
	 * @param s UTLFコンテンツ中のテキスト
	 * @param opt{@link #Normalize_Text}, {@link #Normalize_withKey}, {@link #Normalize_OneWord}
	 * @return 正規化されたテキスト
	 */
	public static String normalizeText(String s,int opt){
		//改行の一時処理
		s=s.replaceAll("\n","\\\\L");
		// Line breaks and the full stop 。 are replaced by the backslash markers \L and \． before
		// the TextUtility calls, so they pass through textToOneWord and textConversionOL as marker
		// text. The full stop is restored right after textConversionOL, and the line breaks are
		// restored at the end.
		s=s.replaceAll("。","\\\\．");
		//
		if((opt&Normalize_OneWord)!=0) s=TextUtility.textToOneWord(s);
		s=TextUtility.textConversionOL(s,false);
		s=s.replaceAll("\\\\．","。");
		//以下独自のノーマライズ
		//・の正規化: ・のすぐ後の改行を除く。
		s=s.replaceAll("(・\\s)","・");
		//改行・が上下行にある時
		s=s.replaceAll("(\\\\L\\s)","\\\\L");
		// Together with the replacement just above, this trims one whitespace character on either
		// side of a line marker. For example "a \n b" becomes a\Lb and finally "a\nb".
		s=s.replaceAll("(\\s\\\\L)","\\\\L");
		//空行の削除
		s=s.replaceAll("(\\\\L)+","\\\\L");
		// Runs of markers have already been collapsed to one. This step and the next remove
		// leading and trailing markers, so blank lines vanish and the text neither starts nor ends
		// with a line break. For example "\n\na\n\n\nb\n" gives "a\nb".
		s=s.replaceAll("^(\\\\L)*","");
		s=s.replaceAll("(\\\\L)*$","");
		//数値の正規化
		s=s.replaceAll("([0-9])，([0-9])","$1,$2");	//カンマのみ
		s=s.replaceAll("([0-9])．([0-9])","$1.$2");	//小数点のみ
		//改行の後処理
		s=s.replaceAll("\\\\L:",":");
		// The replacement just above joins a line that starts with ':' onto the previous line, so
		// Name\L:x becomes Name:x. The remaining markers then become real newlines.
		s=s.replaceAll("\\\\L","\n");
		return s;
	}
	/**
	 * Normalizes a content tree in place and returns the same object; null gives null. Dictionary
	 * keys are rewritten with normalizeText when Normalize_withKey is set, even without
	 * Normalize_Text. Values are visited recursively, and strings change only under
	 * Normalize_Text. Types other than dictionary, array and string come back unchanged.
	 */
	private static UObject normalizeObject(final UObject uo,final int opt){
		if(uo==null) return uo;
		if(uo.isDict()){
			final UDict dict=uo.asDict();
			final boolean withKey = (opt&Normalize_withKey)!=0;
			if(withKey){
				// Keys are iterated over a copy because a changed key is removed and re-added
				// under its normalized name, which alters the key set during the loop.
				for(final String kn : new ArrayList<>(dict.getKeySet())){
					if(TextUtility.textIsValid(kn)){
						final String nkn=normalizeText(kn,opt);
						if( !nkn.equals(kn) ){
							final UObject o=dict.getObject(kn);
							dict.removeObject(kn);
							dict.addObject(nkn,o);
						}
					}
				}
			}
			// This loop changes values, not keys, so it can iterate the live key set.
			for(final String kn : dict.getKeySet()){
				normalizeObject(dict.getObject(kn),opt);
			}
			return dict;
		}else
		if(uo.isArray()){
			final UArray array=uo.asArray();
			for(final UObject o : array){
				normalizeObject(o,opt);
			}
			return array;
		}else
		if(uo.isString()){
			final UString us=uo.asString();
			final String s = us.getText();
			if( TextUtility.textIsValid(s) ){
				if((opt&Normalize_Text)!=0){
					final String ss=normalizeText(s,opt);
					if( !s.equals(ss) ){
						us.setText(ss);
					}
				}
			}
			return us;
		}
		return uo;
	}
	/**
	 * Removes, bottom-up, null entries, strings that textIsValid rejects, and dictionaries or
	 * arrays that are empty after their own cleaning. For {a:{b:""}} the inner b goes first,
	 * leaving {} under a, so a goes too. The object passed in can be emptied but is not removed
	 * itself, and other value types are kept.
	 */
	private static UObject removeEmptyObject(final UObject uo){
		if(uo.isDict()){
			final UDict dict = uo.asDict();
			final List<String> removeList = new ArrayList<>();
			for(final String kn : dict.getKeySet()){
				final UObject o = dict.getObject(kn);
				if(o.isNull()){
					removeList.add(kn);
				}else if(o.isString()){
					if(!TextUtility.textIsValid(o.asString().getText())){
						removeList.add(kn);
					}
				}else if(o.isDict()){
					final UDict d = o.asDict();
					removeEmptyObject(d);
					if(d.isEmpty()){
						removeList.add(kn);
					}
				}else if(o.isArray()){
					final UArray a = o.asArray();
					removeEmptyObject(a);
					if(a.isEmpty())	removeList.add(kn);
				}
			}
			// Removal waits until the scan ends so the key set is not modified while it is
			// iterated. The array branch below does the same with a list of elements.
			for(final String kn : removeList){
				dict.removeObject(kn);
			}
			return dict;
		}else if(uo.isArray()){
			final UArray array = uo.asArray();
			final List<UObject> removeList = new ArrayList<>();
			for(final UObject o : array){
				if(o.isNull()){
					removeList.add(o);
				}else if(o.isString()){
					if(!TextUtility.textIsValid(o.asString().getText())){
						removeList.add(o);
					}
				}else if(o.isDict()){
					final UDict d = o.asDict();
					removeEmptyObject(d);
					if(d.isEmpty())	removeList.add(o);
				}else if(o.isArray()){
					final UArray a = o.asArray();
					removeEmptyObject(a);
					if(a.isEmpty())	removeList.add(o);
				}
			}
			for(final UObject o : removeList){
				array.removeObject(o);
			}
			return array;
		}
		return uo;
	}
	/**
	 * テキスト正規化を行う。
	 * @param obj 正規化対象
	 *  型はUTLFまたはUObjectであることを前提としている。
	 * @param opt 正規化オプション{@link #Normalize_Text}, {@link #Normalize_withKey}, {@link #Normalize_OneWord}, {@link #Normalize_removeEmpty}
	 * @return 正規化された型である。
	 * @throws jp.ac.ixteria.db.utlf.UTLFException 正規化に失敗するとこの例外を発生する。
	 */
	static public <T> T normalize(final T obj,final int opt)throws UTLFException {
		// Dispatches on the runtime type. A UTLF goes to the UTLF overload when canUseGrid allows
		// it, and the cast is what selects that overload instead of this generic one. Locally, a
		// UTLF or UObject is duplicated first so the caller's object is left unchanged. Values of
		// other types are returned as given.
		if( canUseGrid(opt) && obj instanceof UTLF ){
			return (T)normalize((UTLF)obj,opt);
		}else if( obj instanceof UTLF ){
			UTLF utlf = ((UTLF)obj).duplicate();
			UDict dict = utlf.getContentDict();
			if(dict!=null){
				dict = (UDict)normalizeObject(dict,opt);
				if((opt&Normalize_removeEmpty)!=0){
					removeEmptyObject(dict);
				}
				utlf.setContent(new UTLFContent(dict));
			}
			return (T)utlf;
		}else if( obj instanceof UObject ){
			final UObject uo = normalizeObject(((UObject)obj).duplicate(),opt);
			if((opt&UTLFFactory.Normalize_removeEmpty)!=0){
				removeEmptyObject(uo);
			}
			return (T)uo;
		}else{
			return obj;
		}
	}
	/**
	 * テキスト正規化を行う。
	 * @param obj 正規化対象
	 * @param opt 正規化オプション{@link #Normalize_Text}, {@link #Normalize_withKey}, {@link #Normalize_OneWord}, {@link #Normalize_removeEmpty}
	 * @return UTLFの正規化された型である。
	 * @throws jp.ac.ixteria.db.utlf.UTLFException 正規化に失敗するとこの例外を発生する。
	 */
	static public UTLF normalize(final UTLF obj,final int opt)throws UTLFException {
		// The grid path runs only when canUseGrid allows it and the document has content, and it
		// returns null, not an exception, when the grid reports an error. The local path
		// normalizes the content dictionary of a duplicate, optionally strips empty entries, and
		// wraps the dictionary in a new UTLFContent. A document without a content dictionary comes
		// back as an unchanged copy.
		if( canUseGrid(opt) && obj.hasContent() ){
			final UOps task = new UOps(
				new UOp.Variable(obj),
				UOps.createOp(UOps::uop_NormalizeUTLF,opt)
			);
			final UOp.Variable result = executeGridOps(task);
			if( result != null && !result.isError() )
				return result.getUTLF();
			return null;
		}else{
			UTLF utlf = obj.duplicate();
			UDict dict = utlf.getContentDict();
			if(dict!=null){
				dict = (UDict)normalizeObject(dict,opt);
				if((opt&Normalize_removeEmpty)!=0){
					removeEmptyObject(dict);
				}
				utlf.setContent(new UTLFContent(dict));
			}
			return utlf;
		}
	}
	/**
	 * テキスト正規化を行う。
	 * @param dst 出力結果
	 * @param src 正規化対象
	 * @param opt 正規化オプション{@link #Normalize_Text}, {@link #Normalize_withKey}, {@link #Normalize_OneWord}, {@link #Normalize_removeEmpty}
	 * @param id UTLFId
	 * @param zdt ZonedDateTime
	 * @return 正規化に成功すればTRUEである。
	 * @throws jp.ac.ixteria.db.utlf.UTLFException 正規化に失敗するとこの例外を発生する。
	 * @throws java.io.IOException 入出力エラー
	 */
	static public boolean normalizeRDF(final Writer dst,final Reader src,final int opt,final UTLFId id,final ZonedDateTime zdt)throws UTLFException,IOException {
		// The whole source is read into memory first, in BUFSIZ chunks. A read of zero characters
		// writes nothing, and the loop ends at end of stream (-1).
		final StringWriter srcb = new StringWriter();
		for(;;){
			final char[] buf = new char[UTLFFactory.BUFSIZ];
			final int len = src.read(buf,0,buf.length);
			if(len<0) break;
			if(len>0) srcb.write(buf, 0, len);
		}
		srcb.close();
		StringBuffer rdf = srcb.getBuffer();
		// On the grid the pipeline parses the RDF with opt, drops the RDF, sets id and date,
		// writes RDF again and drops the UTLF, so the returned variable carries only the new RDF.
		// Success then means non-empty output, and a grid error gives false.
		if( canUseGrid(opt) ){
			final UOps task = new UOps(
				new UOp.Variable(rdf),
				UOps.createOp(UOps::uop_RDFtoUTLF,opt),
				UOps::uop_ClearRDF,
				UOps.createOp(UOps::uop_SetID,id),
				UOps.createOp(UOps::uop_SetDate,zdt),
				UOps::uop_UTLFtoRDF,
				UOps::uop_ClearUTLF
			);
			final UOp.Variable result = executeGridOps(task);
			if( result != null && !result.isError() ){
				rdf = result.getRDF();
				dst.append(rdf.subSequence(0,rdf.length()));
				dst.flush();
				return TextUtility.textIsValid(rdf);
			}
			return false;
		}else{
			// Locally the text is parsed with DoNotUseGrid so the UTLF constructor does not
			// dispatch to the grid itself, and it is written back the same way. A parse failure
			// shows up as an exception, not as false.
			final UTLF u = new UTLF(new StringReader(rdf.toString()),(opt|DoNotUseGrid));
			if(u==null) return false;
			u.setID(id);
			u.setDate(zdt);
			u.write(dst,(opt|DoNotUseGrid));
			return true;
		}
	}
	/**
	 * テキスト正規化を行う。
	 * @param dst 出力ファイル
	 * @param src 正規化対象ファイル
	 * @param opt 正規化オプション{@link #Normalize_Text}, {@link #Normalize_withKey}, {@link #Normalize_OneWord}, {@link #Normalize_removeEmpty}
	 * @param id UTLFId
	 * @param zdt ZonedDateTime
	 * @return 正規化に成功すればTRUEである。
	 * @throws jp.ac.ixteria.db.utlf.UTLFException 正規化に失敗するとこの例外を発生する。
	 * @throws java.io.IOException 入出力エラー
	 */
	static public boolean normalizeRDF(final File dst,final File src,final int opt,final UTLFId id,final ZonedDateTime zdt)throws UTLFException,IOException {
		// File variant of the same pipeline, working on UTF-8 bytes. The grid result is written to
		// dst, and success means a non-empty byte array. Locally the UTLF is read from src and
		// saved to dst with DoNotUseGrid.
		if( canUseGrid(opt) ){
			final UOps task = new UOps(
				new UOp.Variable(src),
				UOps.createOp(UOps::uop_RDFUTF8toUTLF,opt),
				UOps::uop_ClearRDFUTF8,
				UOps.createOp(UOps::uop_SetID,id),
				UOps.createOp(UOps::uop_SetDate,zdt),
				UOps::uop_UTLFtoRDFUTF8,
				UOps::uop_ClearUTLF
			);
			final UOp.Variable result = executeGridOps(task);
			if( result != null && !result.isError() ){
				final byte[] rdfutf8 = result.getRDFUTF8();
				IOUtility.byteArrayToFile(dst, rdfutf8);
				return rdfutf8!=null && rdfutf8.length>0 ;
			}
			return false;
		}else{
			final UTLF u = new UTLF(src,(opt|DoNotUseGrid));
			if(u == null) return false;
			u.setID(id);
			u.setDate(zdt);
			u.save(dst,(opt|DoNotUseGrid));
			return true;
		}
	}

	//
	//リモート処理メソッド
	//
	public static UOp.Variable executeGridOps(final UOps ops,final PrintWriter err)throws UTLFException {
		// Runs a pipeline on the static grid through a new GridExecutor, which receives err as
		// given; the one-argument overload passes null. RMGridException is wrapped in
		// UTLFException, so callers handle one exception type.
		try{
			return new GridExecutor<>(utlfGrid,err).executeGridOps(ops);
		} catch (RMGridException ex) {
			throw new UTLFException(ex);
		}
	}
	public static UOp.Variable executeGridOps(final UOps ops)throws UTLFException {
		return executeGridOps(ops,null);
	}

	/**
	 * Grid-only. The file is placed in the variable, parsed into a UTLF and its bytes dropped. The
	 * caller's op is then applied, and uop_EnDict runs with enDictKeys and unique set to false. A
	 * grid error gives null.
	 */
	static public UTLF loadWithOperation(final File file, final UOp op, final List<UPath> enDictKeys)throws UTLFException,IOException {
		final UOps task = new UOps(
			new UOp.Variable(file),
			UOps::uop_RDFUTF8toUTLF,
			UOps::uop_ClearRDFUTF8,
			op,
			UOps.createOp(UOps::uop_EnDict,enDictKeys,false)
		);
		final UOp.Variable result = executeGridOps(task);
		return (result!=null && !result.isError()) ?
			result.getUTLF() : null;
	}
	/**
	 * Grid-only: applies uop_EnDict to the UTLF with the caller's keys and unique flag, and
	 * returns null on a grid error.
	 */
	static public UTLF enDict(final UTLF utlf, final List<UPath> keys, final boolean unique)throws UTLFException {
		final UOps task = new UOps(
			new UOp.Variable(utlf),
			UOps.createOp(UOps::uop_EnDict,keys,unique)
		);
		final UOp.Variable result = executeGridOps(task);
		return (result!=null && !result.isError()) ?
			result.getUTLF() : null;
	}

	/**
	 * Counts '<' characters not followed by '/', which includes start tags and also markup such as
	 * <? and <!, and stops as soon as the count exceeds elems. The final character is not checked
	 * as a tag start, and an empty sequence returns true. Example with elems 1: "<a><b/></a>"
	 * counts <a (elems 0) and <b (elems -1), so it returns false.
	 */
	private static boolean elementsLessOrEqual(final CharSequence cseq, int elems){
		final int len = cseq.length()-1;
		for(int i=0;i<len;i++){
			if( cseq.charAt(i) == '<' &&
				cseq.charAt(i+1) != '/' ){
				if( --elems < 0 ){
					return false;
				}
			}
		}
		return true;
	}
	/**
	 * Byte version of the count above. Comparing bytes with '<' and '/' works on UTF-8 because
	 * these ASCII values do not occur inside multibyte sequences.
	 */
	private static boolean elementsLessOrEqual(final byte[] bytes, int elems){
		final int len = bytes.length-1;
		for(int i=0;i<len;i++){
			if( bytes[i] == '<' &&
				bytes[i+1] != '/' ){
				if( --elems < 0 ){
					return false;
				}
			}
		}
		return true;
	}
	static UTLF rdf_to_utlf(final StringBuffer rdf, final int opt)throws UTLFException {
		// Parses locally when there is text and either the grid is unavailable or doMyself picks
		// local; otherwise the grid parses it. Both paths raise UTLFException on failure, and a
		// local IOException is turned into UTLFException.
		if( rdf != null && ( !canUseGrid(opt) || doMyself(rdf) ) ) {
			try(final Reader reader = new StringReader(rdf.toString())){
				return new UTLF(reader,(opt|UTLFFactory.DoNotUseGrid));
			} catch (final IOException ex) {
				throw new UTLFException("rdf_to_utlf: conversion is failed.");
			}
		}
		final UOps task = new UOps(
			new UOp.Variable(rdf),
			UOps.createOp(UOps::uop_RDFtoUTLF,opt),
			UOps::uop_ClearRDF
		);
		final UOp.Variable result = executeGridOps(task);
		if( result != null && !result.isError() ){
			return result.getUTLF();
		}
		throw new UTLFException("rdf_to_utlf: conversion is failed.");

	}

	/**
	 * Grid-only URL load. A single uop_URLtoUTLF step receives the URL and opt, and a failure
	 * throws with the URL in the message.
	 */
	static UTLF load(final URL url, final int opt)throws UTLFException, IOException{
		final UOps task = new UOps(
			UOps.createOp(UOps::uop_URLtoUTLF,url,opt)
		);
		final UOp.Variable result = executeGridOps(task);
		if( result != null && !result.isError() ){
			return result.getUTLF();
		}
		throw new UTLFException("loading url is failed: "+url);
	}
	/**
	 * The file is read into UTF-8 bytes through UOp.Variable, and a null or empty byte array
	 * returns null instead of throwing. That same variable is handed to the grid task. The local
	 * path parses the bytes with DoNotUseGrid.
	 */
	static public UTLF load(final File file,final int opt)throws UTLFException, IOException{
		final UOp.Variable variable = new UOp.Variable(file);
		final byte[] rdfutf8 = variable.getRDFUTF8();
		if( rdfutf8 != null && rdfutf8.length > 0 ) {
			if( canUseGrid(opt) && !doMyself(rdfutf8) ){
				final UOps task = new UOps(
					variable,
					UOps.createOp(UOps::uop_RDFUTF8toUTLF,opt),
					UOps::uop_ClearRDFUTF8
				);
				final UOp.Variable result = executeGridOps(task);
				if( result != null && !result.isError() ){
					return result.getUTLF();
				}
				throw new UTLFException("loading file is failed: "+file);
			}else{
				try(final Reader reader =
					IOUtility.openReader(rdfutf8)) {
					return new UTLF(reader,(opt|UTLFFactory.DoNotUseGrid));
				}
			}
		}
		return null;
	}
	/**
	 * Same decision as load(File) for bytes already in memory. Null or empty input returns null,
	 * and a grid error throws.
	 */
	static public UTLF parse(final byte[] rdfutf8,final int opt)throws UTLFException, IOException {
		if( rdfutf8!=null && rdfutf8.length>0 ){
			if( canUseGrid(opt) && !doMyself(rdfutf8) ){
				final UOp.Variable variable = new UOp.Variable(rdfutf8);
				final UOps task = new UOps(
					variable,
					UOps.createOp(UOps::uop_RDFUTF8toUTLF,opt),
					UOps::uop_ClearRDFUTF8
				);
				final UOp.Variable result = executeGridOps(task);
				if( result != null && !result.isError() ){
					return result.getUTLF();
				}
				throw new UTLFException("parse is failed.");
			}else{
				try(final Reader reader = IOUtility.openReader(rdfutf8)) {
					return new UTLF(reader,(opt|UTLFFactory.DoNotUseGrid));
				}
			}
		}
		return null;
	}
	/**
	 * Like parse, but the content is removed after parsing (uop_RemoveContent on the grid,
	 * removeContent locally), so the UTLF is returned without content.
	 */
	static public UTLF parseMeta(final byte[] rdfutf8,final int opt)throws UTLFException, IOException {
		if( rdfutf8!=null && rdfutf8.length>0 ){
			if( canUseGrid(opt) && !doMyself(rdfutf8) ){
				final UOp.Variable variable = new UOp.Variable(rdfutf8);
				final UOps task = new UOps(
					variable,
					UOps.createOp(UOps::uop_RDFUTF8toUTLF,opt),
					UOps::uop_ClearRDFUTF8,
					UOps::uop_RemoveContent
				);
				final UOp.Variable result = executeGridOps(task);
				if( result != null && !result.isError() ){
					return result.getUTLF();
				}
				throw new UTLFException("parse is failed.");
			}else{
				try(final Reader reader = IOUtility.openReader(rdfutf8)) {
					final UTLF u = new UTLF(reader,(opt|UTLFFactory.DoNotUseGrid));
					if(u!=null) u.removeContent();
					return u;
				}
			}
		}
		return null;
	}
	/**
	 * On the grid the answer comes from uop_UTLFIsValid, and the UTLF is dropped so only the
	 * boolean returns. Locally the result is true once the constructor finishes, so a document
	 * that fails to parse raises an exception instead of returning false. Null or empty input
	 * gives false.
	 */
	static public boolean verify(final byte[] rdfutf8,final int opt)throws UTLFException, IOException{
		if( rdfutf8!=null && rdfutf8.length>0 ){
			if( canUseGrid(opt) && !doMyself(rdfutf8) ){
				final UOp.Variable variable = new UOp.Variable(rdfutf8);
				final UOps task = new UOps(
					variable,
					UOps.createOp(UOps::uop_RDFUTF8toUTLF,opt),
					UOps::uop_ClearRDFUTF8,
					UOps::uop_UTLFIsValid,
					UOps::uop_ClearUTLF
				);
				final UOp.Variable result = executeGridOps(task);
				if( result != null && !result.isError() ){
					return result.getBoolean();
				}else{
					throw new UTLFException("verify is failed.");
				}
			}else{
				try(final Reader reader = IOUtility.openReader(rdfutf8)) {
					return new UTLF(reader,(opt|UTLFFactory.DoNotUseGrid))!=null;
				}
			}
		}
		return false;
	}
	/**
	 * Converts locally for a non-null UTLF when the grid is unavailable or doMyself picks local.
	 * The grid path first applies uop_NormalizeUTLF with opt, then produces RDF and drops the
	 * UTLF. A grid failure throws.
	 */
	static StringBuffer utlf_to_rdf(final UTLF u, final int opt)throws UTLFException {
		if( u != null && ( !canUseGrid(opt) || doMyself(u) ) ){
			return new StringBuffer(u.getRDF(opt|DoNotUseGrid));
		}else{
			final UOps task = new UOps(
				new UOp.Variable(u),
				UOps.createOp(UOps::uop_NormalizeUTLF,opt),
				UOps::uop_UTLFtoRDF,
				UOps::uop_ClearUTLF
			);
			final UOp.Variable result = executeGridOps(task);
			if( result != null && !result.isError() )
				return result.getRDF();
			throw new UTLFException("utlf_to_rdf: conversion is failed.");
		}
	}
	/**
	 * Grid-only save. The UTLF is turned into UTF-8 RDF by the pipeline and the bytes are written
	 * to the file here. A grid error throws with the file in the message.
	 */
	static public void save(final File file,final UTLF utlf)throws UTLFException,IOException {
		final UOps task = new UOps(
			new UOp.Variable(utlf),
			UOps::uop_UTLFtoRDFUTF8,
			UOps::uop_ClearUTLF
		);
		final UOp.Variable result = executeGridOps(task);
		if( result != null && !result.isError() ){
			IOUtility.byteArrayToFile(file,result.getRDFUTF8());
		}else
			throw new UTLFException("saving file is failed: "+file);
	}

	static public boolean checkEquivalence(final UTLF u1, final UTLF u2)throws UTLFException {
		return checkEquivalence(u1, u2, 0);
	}
	static public boolean checkEquivalence(final UTLF u1, final File file)throws UTLFException,IOException {
		return checkEquivalence(u1, file, 0);
	}
	/**
	 * Both documents travel in one variable, u1 in the main slot and u2 in the second. The
	 * comparison runs with DoNotUseGrid added so it stays on the executing machine, and both slots
	 * are cleared so only the boolean comes back. The shorter overloads pass opt 0.
	 */
	static public boolean checkEquivalence(final UTLF u1, final UTLF u2, final int opt)throws UTLFException {
		UOp.Variable var = new UOp.Variable(u1);
		var.setUTLF2(u2);
		final UOps task = new UOps(
			var,
			UOps.createOp(UOps::uop_CheckEquivalence,(opt|DoNotUseGrid)),
			UOps::uop_ClearUTLF,
			UOps::uop_ClearUTLF2
		);
		var = executeGridOps(task);
		if( var != null && !var.isError() ){
			return var.getBoolean();
		}else throw new UTLFException("equivalence check is failed.");
	}
	/**
	 * Here the parsed file fills the main slot and u1 goes in the second slot, the reverse of the
	 * UTLF-to-UTLF overload.
	 */
	static public boolean checkEquivalence(final UTLF u1, final File file, final int opt)throws UTLFException,IOException {
		UOp.Variable var = new UOp.Variable(file);
		var.setUTLF2(u1);
		final UOps task = new UOps(
			var,
			UOps::uop_RDFUTF8toUTLF,
			UOps::uop_ClearRDFUTF8,
			UOps.createOp(UOps::uop_CheckEquivalence,(opt|DoNotUseGrid)),
			UOps::uop_ClearUTLF,
			UOps::uop_ClearUTLF2
		);
		var = executeGridOps(task);
		if( var != null && !var.isError() ){
			return var.getBoolean();
		}else throw new UTLFException("equivalence check is failed.");
	}
	//プレプロセスの実行

	static public PPForRegister.Result preprocessForRegister(final File newFile,final File oldFile)throws UTLFException,IOException{
		// The new file must be readable, since its IOException propagates. An IOException on the
		// old file is ignored and leaves oldRDF null, the same as passing no old file.
		final byte[] newRDF = IOUtility.fileToByteArray(newFile);
		byte[] oldRDF = null;
		try{
			if( oldFile != null ) oldRDF = IOUtility.fileToByteArray(oldFile);
		}catch(final IOException ex){
		}
		final PPForRegister task = new PPForRegister(newRDF,oldRDF);
		PPForRegister.Result r = null;
		// The task goes to the grid when one is attached. An IOException there is printed and,
		// like a null result, leads to running the task locally, so a grid failure does not fail
		// the call. The next two overloads follow the same pattern.
		if( gridIsAttached() ){
			try{
				r = utlfGrid.executeTask(task).getValue();
			} catch (final IOException ex) {
				System.err.println(ex);
			}
		}
		if(r==null){
			r = task.executeTask();
		}
		return r;
	}

	/**
	 * Same flow as the file overload, with the new document already parsed.
	 */
	static public PPForRegister.Result preprocessForRegister(final UTLF newUTLF,final File oldFile)throws UTLFException,IOException{
		byte[] oldRDF = null;
		try{
			if( oldFile != null ) oldRDF = IOUtility.fileToByteArray(oldFile);
		}catch(final IOException ex){
		}
		final PPForRegister task = new PPForRegister(newUTLF,oldRDF);
		PPForRegister.Result r = null;
		if( gridIsAttached() ){
			try{
				r = utlfGrid.executeTask(task).getValue();
			} catch (final IOException ex) {
				System.err.println(ex);
			}
		}
		if(r==null){
			r = task.executeTask();
		}
		return r;
	}
	/**
	 * Both documents are already parsed, so no file is read before the task runs.
	 */
	static public PPForRegister.Result preprocessForRegister(final UTLF newUTLF,final UTLF oldUTLF)throws UTLFException,IOException{
		final PPForRegister task = new PPForRegister(newUTLF,oldUTLF);
		PPForRegister.Result r = null;
		if( gridIsAttached() ){
			try{
				r = utlfGrid.executeTask(task).getValue();
			} catch (final IOException ex) {
				System.err.println(ex);
			}
		}
		if(r==null){
			r = task.executeTask();
		}
		return r;
	}

	/**
	 * Collects the "Name" text of each dictionary under "Servers" in the named grid entry. Entries
	 * without a name are skipped, and a missing config or entry yields an empty list.
	 */
	public static List<String> getRemoteMachineServers(final URL url,final String name)throws UTLFException,IOException {
		final List<String> servers = new ArrayList<>();
		final UDict dict = getRemoteMachineGrid(url,name);
		if(dict==null) return servers;
		for(final UDict sDict : dict.getObjectList(UDict.class, "Servers")){
			final String fqdn = sDict.getText("Name",null);
			if(fqdn==null) continue;
			servers.add(fqdn);
		}
		return servers;
	}
	public static UDict getRemoteMachineGrid(final URL url,final String name)throws UTLFException,IOException{
		UTLF gridConfig = null;
		// Up to four attempts (r from 3 down to 0), with a 5-second sleep after each failed
		// attempt except the last. The IOException of the last attempt is rethrown, so the worst
		// case waits 15 seconds before failing. An interrupted sleep is ignored and the loop goes
		// on.
		for(int r=3;r>=0;r--){
			try{
				gridConfig = new UTLF(url);
			} catch (final IOException ex) {
				if(r==0) throw ex;
			}
			if(gridConfig!=null) break;
			try{
				Thread.sleep(5000);
			}catch(final java.lang.InterruptedException ex){
			}
		}
		// The result is the dictionary stored under name in the content. It is null when the
		// content or that entry is missing or is not a dictionary.
		if(gridConfig==null) return null;
		final UDict dict = gridConfig.getContentDict();
		if(dict==null) return null;
		final UObject uo = dict.getObject(name);
		return ( uo!=null && uo.isDict()) ? uo.asDict() : null;
	}

	/**
	 * DefaultUTLFMachineGridListURL URL of default UTLF Machine server list
	 */
	private static final String DefaultUTLFMachineGridListURL = "http://config.example/dist/EDB/Java/lib/rmi/config/servers.utlf";
	/**
	 * リモートマシンサーバ一覧URLの取得試行回数
	 */
	private static final int GridListRetries = 4;
	/**
	 * UTLFMachineコンフィグレーションURL
	 */
	public static final String DefaultUTLFMachineConfigurationURL =
		"http://config.example/dist/EDB/Java/UTLFMachineUnit/configuration.utlf";

	/**
	 * Holds three machine specs: nonSSL and SSL as read from configuration, and default, which
	 * setup fills with the field values of whichever of the two was asked for. setName and
	 * setImplCodebase overwrite that field in all three specs, so the change applies whichever
	 * spec get returns.
	 */
	public static class RemoteMachineSpec {
		RMI.RemoteMachineSpec spec_default = new RMI.RemoteMachineSpec();
		RMI.RemoteMachineSpec spec_nonSSL = new RMI.RemoteMachineSpec();
		RMI.RemoteMachineSpec spec_SSL = new RMI.RemoteMachineSpec();
		RemoteMachineSpec(){}
		/*
		 * リモートマシンの名前を設定する。
		 * @param name リモートマシンの名前
		 */
		public void setName(final String name){
			spec_default.name = name;
			spec_nonSSL.name = name;
			spec_SSL.name = name;
		}
		/*
		 * 遠隔サーバクラスのコードベースを設定する。
		 *  このコードベースは通常マシンローカルなものである。
		 * @param codebase 遠隔サーバクラスのコードベース
		 */
		public void setImplCodebase(final String codebase){
			spec_default.implCodebase = codebase;
			spec_nonSSL.implCodebase = codebase;
			spec_SSL.implCodebase = codebase;
		}
		/*
		 * リモートマシンスペックを返す。
		 * @param ssl SSLを使う場合はtrueを指定する
		 * @return リモートマシンスペック
		 */
		public RMI.RemoteMachineSpec get(final boolean ssl){
			// Picks the SSL or non-SSL spec directly; spec_default is used when the chosen field
			// is null.
			RMI.RemoteMachineSpec spec = (ssl) ? spec_SSL : spec_nonSSL;
			if(spec==null) spec = spec_default;
			return spec;
		}
		/**
		 * Reads Name, Class, a reference-valued Codebase and CommandArguments from the top level
		 * into the non-SSL spec. It then reads the same keys under SSL, each falling back to the
		 * non-SSL value when absent. Argument lists keep only strings that textIsValid accepts,
		 * and an empty list becomes null.
		 */
		private void setup(final boolean ssl,final UDict dict){
			spec_nonSSL.name = dict.getText("Name",null);
			spec_nonSSL.implClass = dict.getText("Class",null);
			UReference implCodebase = null;
			UObject o = dict.getNodeObject("Codebase");
			if(o!=null && o.isReference()) spec_nonSSL.implCodebase = o.asReference().getText();
			List<String> args = new ArrayList<>();
			for(final UString uo : dict.getNodeObjectList(UString.class, "CommandArguments")){
				final String arg = uo.getText();
				if(TextUtility.textIsValid(arg)) args.add(arg);
			}
			spec_nonSSL.commandArguments = (args.isEmpty()) ? null : args.toArray(new String[args.size()]);
			spec_SSL.name = dict.getText(new UPath("SSL","Name"),spec_nonSSL.name);
			spec_SSL.implClass = dict.getText(new UPath("SSL","Class"),spec_nonSSL.implClass);
			o = dict.getNodeObject(new UPath("SSL","Codebase"));
			spec_SSL.implCodebase = spec_nonSSL.implCodebase;
			if(o!=null && o.isReference()) spec_SSL.implCodebase = o.asReference().getText();
			final List<jp.ac.ixteria.db.utlf.content.UString> ua =
				dict.getNodeObjectList(UString.class, new UPath("SSL","CommandArguments"));
			// When SSL has no argument list, args still holds the non-SSL arguments, so the SSL
			// spec inherits them. A list that is present replaces them entirely.
			if(!ua.isEmpty()){
				args = new ArrayList<>();
				for(final jp.ac.ixteria.db.utlf.content.UString uo : ua){
					final String arg = uo.getText();
					if(TextUtility.textIsValid(arg)) args.add(arg);
				}
			}
			spec_SSL.commandArguments = (args.isEmpty()) ? null : args.toArray(new String[args.size()]);
			// spec_default receives the field values rather than sharing the spec object, so later
			// field assignments on spec_SSL or spec_nonSSL do not reach it.
			if(ssl){
				spec_default.name = spec_SSL.name;
				spec_default.implClass = spec_SSL.implClass;
				spec_default.implCodebase = spec_SSL.implCodebase;
				spec_default.commandArguments = spec_SSL.commandArguments;
			}else{
				spec_default.name = spec_nonSSL.name;
				spec_default.implClass = spec_nonSSL.implClass;
				spec_default.implCodebase = spec_nonSSL.implCodebase;
				spec_default.commandArguments = spec_nonSSL.commandArguments;
			}
		}
	}
	/**
	 * A null dict is replaced by the content dictionary of the UTLF loaded from defaultConfig. A
	 * config without a content dictionary yields null instead of a spec.
	 */
	public static RemoteMachineSpec getRemoteMachineSpec(final boolean ssl,UDict dict,final URL defaultConfig)throws UTLFException,IOException,MalformedURLException {
		if( dict == null ){
			final UTLF config = new UTLF(defaultConfig);
			if( config!=null ) dict = config.getContentDict();
		}
		if(dict==null){
			return null;
		}
		final RemoteMachineSpec spec = new RemoteMachineSpec();
		spec.setup(ssl,dict);
		return spec;
	}
	/**
	 * Falls back to DefaultUTLFMachineConfigurationURL; building that URL can throw
	 * MalformedURLException.
	 */
	public static RemoteMachineSpec getRemoteMachineSpec(final boolean ssl,UDict dict)throws UTLFException,IOException,MalformedURLException {
		return getRemoteMachineSpec( ssl, dict,
			new URL(DefaultUTLFMachineConfigurationURL) );
	}
	/**
	 * The grid counts as attached only when it is set and not empty. Emptiness is checked on every
	 * call, not only when the grid is set.
	 */
	public static boolean gridIsAttached(){
		return utlfGrid != null && !utlfGrid.isEmpty();
	}

	static UTLFGrid<? extends UTLFMachine> utlfGrid;

	/**
	 * 実行用ベースグリッドを設定する。
	 * @param grid グリッド
	 * Remote machine management
	 */
	static public void setUTLFGrid(UTLFGrid<? extends UTLFMachine> grid){
		// A null or empty grid is stored as null, so gridIsAttached reports false and canUseGrid
		// keeps work local.
		if(grid==null||grid.isEmpty()){
			utlfGrid = null;
		}else{
			utlfGrid = grid;
		}
	}
	
	/**
	 * Returns the object of the requested class stored at the empty path in the content, which is
	 * where createEncapsulatedUTLF puts its data. dv is returned when the UTLF, its content
	 * dictionary or that object is missing.
	 */
	@SuppressWarnings("unchecked")
	public static <T extends UObject> T getSingleObject(final Class<T> clas,final UTLF u, final T dv)throws UTLFException {
		if(u==null)	return dv;
		final UDict dict = u.getContentDict();
		if(dict==null)	return dv;
		final T uo = dict.getNodeObject(clas,"");
		if(uo==null) return dv;
		return uo;
	}

	/**
	 * Builds a new UTLF that wraps one UData under the empty key, tagged with mimetype and stamped
	 * with the current date. Id, title and scope are set only when given; title and scope must
	 * pass textIsValid. getSingleObject(UData.class, u, null) reads the data back.
	 */
	public static UTLF createEncapsulatedUTLF(
		final UTLFId id, final String title, final CharSequence content, final String mimetype, final String scope)throws UTLFException {
		final UTLF u = new UTLF();
		if(id!=null) u.setID(id);
		if(TextUtility.textIsValid(title)) u.setTitle(title);
		u.setDateNow();
		UDict dict = new UDict();
		final UData data = new UData(content);
		data.setDataType(mimetype);
		dict.addObject("",data);
		u.setContentDict(dict);
		if(TextUtility.textIsValid(scope)) u.setScope(scope);
		return u;
	}

	/**
	 * テキスト処理バッファサイズ
	 */
	private static final int BUFSIZ = 8 * 1024;
	/**
	 * Full element names compared by ContentLexicalFormHandler. They are built as namespace URI
	 * plus local name to match how the handler joins nsURI and localname.
	 */
	private static final String CLF_voContentString = UTLF.voContent.getURI().toString();
	private static final String CLF_voSignatureString = UTLF.voSignature.getURI().toString();
	private static final String CLF_enKeyString = UTLF.getBaseURI()+"key";
	private static final String CLF_enDictString = UTLF.getBaseURI()+"dict";
	private static final String CLF_enArrayString = UTLF.getBaseURI()+"array";
	/**
	 * SAX handler that writes the event stream as XML text into the shared StringBuilder, one tab
	 * per nesting level. A start tag's closing '>' is held in pp until the next event, so an
	 * element that closes right away is written as <x/>. out_text records that character data was
	 * just written, which suppresses the newline and indent before the following tag. The content
	 * and signature wrapper elements get no tags of their own.
	 */
	static class ContentLexicalFormHandler implements ContentHandler {
		StringBuilder buffer;
		int indent = 0;
		boolean out_text = false;
		String pp;
		String prev_en = "";
		ContentLexicalFormHandler(final StringBuilder sb, final int ii){
			buffer = sb;
			indent = ii;
		}
		private void putPP(){
			if(pp!=null)	buffer.append(pp);
			pp = null;
		}
		/**
		 * Escapes &, <, >, " and ' as entities, and keeps tab, CR and LF. Other code points from
		 * 0x01 to 0x1F are dropped with a warning, so "a<b" followed by a BEL character becomes
		 * "a&lt;b". A pending '>' from the open tag is written first.
		 */
		private void putChars(final char[] ch,final int start,final int length){
			putPP();
			//文字変換
			final StringBuilder buf = new StringBuilder().append(ch,start,length).codePoints().mapToObj(
				(final int cp) -> {
					switch(cp){
					case '\t': return "\t";
					case '\r': return "\r";
					case '\n': return "\n";
					case '<': return "&lt;";
					case '>': return "&gt;";
					case '\"': return "&quot;";
					case '\'': return "&apos;";
					case '&': return "&amp;";
					default:
						if( 0x01 <= cp && cp < 0x20 ){
							//制御キャラクタは除去する
							System.err.println("WARNING: Character (0x"+Integer.toHexString(cp)+") is removed." );
							return "";
						}
						return String.valueOf(Character.toChars(cp));
					}
				}
			).collect(
				StringBuilder::new,
				StringBuilder::append,
				StringBuilder::append
			);
			buffer.append(buf);
		}
		@Override
		public void characters(final char[] ch,final int start,final int length) {
			putChars(ch,start,length);
			out_text = true;
		}

		@Override
		public void startDocument(){
		}
		@Override
		public void endDocument(){
		}
		/**
		 * Ignorable whitespace is dropped; the layout comes from the newlines and tabs this
		 * handler adds itself.
		 */
		@Override
		public void ignorableWhitespace(final char[] ch,final int start,final int length) {
			;
		}
		@Override
		public void startPrefixMapping(final String prefix,final String uri){
			;
		}
		@Override
		public void endPrefixMapping(final String prefix){
			;
		}
		@Override
		public void setDocumentLocator(final Locator locator){
			;
		}
		@Override
		public void skippedEntity(final String name){
			;
		}
		/**
		 * The content and signature wrappers return before writing a tag or changing indent. Other
		 * tags start on a new indented line unless text was just written, or unless the previous
		 * element was a key and this one is not a dict or array. That keeps a key's value on the
		 * key's line, while a dict or array after a key starts a new line.
		 */
		@Override
		public void startElement(final String nsURI,final String localname,final String qName,final Attributes atts){
			final String en = nsURI+localname;
			putPP();
			if(CLF_voContentString.equals(en)){
				return;
			}else
			if(CLF_voSignatureString.equals(en)){
				return;
			}else{
				if( !out_text &&
					( !prev_en.equals(CLF_enKeyString) ||
					  en.equals(CLF_enDictString) ||
					  en.equals(CLF_enArrayString) ) ){
					buffer.append('\n');
					for(int i=0;i<indent;i++){
						buffer.append('\t');
					}
				}
			}
			buffer.append("<").append(qName);
			if(atts!=null) {
				final int len = atts.getLength();
				for(int i = 0; i < len; i++) {
					// Ampersands are escaped first so the entities added by the later replacements
					// are not escaped again. If '<' were handled before '&', "<" would end up as
					// "&amp;lt;".
					final String value = atts.getValue(i)
						.replaceAll(Pattern.quote("&"),Matcher.quoteReplacement("&amp;"))
						.replaceAll(Pattern.quote(">"),Matcher.quoteReplacement("&gt;"))
						.replaceAll(Pattern.quote("<"),Matcher.quoteReplacement("&lt;"))
						.replaceAll(Pattern.quote("\""),Matcher.quoteReplacement("&quot;"))
						.replaceAll(Pattern.quote("'"),Matcher.quoteReplacement("&apos;"));
					buffer.append(" ").append(atts.getQName(i)).append("=\"").append(value).append("\"");
				}
			}
			// The '>' is deferred so endElement can turn an empty element into a self-closing tag,
			// and indent grows for the children.
			pp = ">";
			indent++;
			out_text = false;
			prev_en = en;
		}
		@Override
		public void endElement(final String nsURI,final String localname,final String qName){
			final String en = nsURI+localname;
			indent --;
			// No event since the start tag means the element was empty, so <dict></dict> is
			// written as <dict/>.
			if(">".equals(pp)){
				buffer.append("/>");
				pp = null;
			}else{
				if(!out_text){
					buffer.append('\n');
					for(int i=0;i<indent;i++){
						buffer.append('\t');
					}
				}
				// A closing wrapper still gets the newline and indent above but no closing tag,
				// matching the start tag that was never written.
				if(CLF_voContentString.equals(en)){
					return;
				}else
				if(CLF_voSignatureString.equals(en)){
					return;
				}
				buffer.append("</").append(qName).append(">");
			}
			out_text = false;
			prev_en = en;
		}
		/**
		 * Processing instructions are printed to standard output and are not added to the buffer.
		 */
		@Override
		public void processingInstruction(final String target,final String data){
			System.out.println("Target:"+target+" Data:"+data);
		}
	}

	/**
	 * Serializes a DOM by running an identity transform into the handler, with indent as the
	 * starting tab depth. A TransformerException is printed and an empty string is returned.
	 */
	public static String createContentLexicalForm(final Document document,final int indent){
		String xml = "";
		try{
			final Transformer tr = getTransformer();
			final StringBuilder sb = new StringBuilder();
			final SAXResult sr = new SAXResult(new ContentLexicalFormHandler(sb,indent));
			final DOMSource ds = new DOMSource(document);
			tr.transform(ds,sr);
			xml = sb.toString();
		}catch(final TransformerException ex){
			System.err.println(ex);
		}
		return xml;
	}

	/**
	 * Parses content XML with the validating parser from getContentParser. Because that parser's
	 * error handler rethrows, a validity or syntax error ends as a UTLFException carrying the
	 * SAXException.
	 */
	static Document parseDocument(final CharSequence xml)throws UTLFException {
		Document doc = null;
		try {
			try(StringReader sr=new StringReader(xml.toString())){
				doc = getContentParser().parse( new InputSource(sr) );
			}
			return doc;
		} catch (SAXException | IOException ex) {
			throw new UTLFException("UTLFContent.parseDocument(): ",ex);
		}
	}

}
