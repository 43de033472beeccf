/*
 * Converts UTLF records between RDF text, UTF-8 bytes, files and URLs, normalizes their content
 * trees, and sets up a pool of remote machines that can run these jobs. Most operations build a
 * UOps chain that starts with a UOp.Variable holding the input and pass it to executeGridOps on
 * the shared utlfGrid. They read the result back from the returned variable, and a null or
 * error-flagged result counts as failure. Parsing and RDF generation run locally instead when no
 * grid is attached, when DoNotUseGrid is set, or when the input is small by element count; the
 * local path adds DoNotUseGrid so nested calls stay local. XML parser and transformer factories
 * are created while XMLUtility's module lock is held. ContentLexicalFormHandler turns a DOM
 * content tree into indented, escaped XML text through a SAX transform.
 */
package jp.ac.ixteria.db.utlf;

import java.io.File;
import java.io.IOException;
import java.io.Reader;
import java.io.StringReader;
import java.io.StringWriter;
import java.io.Writer;
import java.net.MalformedURLException;
import java.net.URL;
import java.rmi.NotBoundException;
import java.rmi.RemoteException;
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
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.sax.SAXResult;
import javax.xml.transform.sax.SAXTransformerFactory;
import javax.xml.transform.sax.TransformerHandler;

import jp.ac.ixteria.db.common.IOUtility;
import jp.ac.ixteria.db.common.TextUtility;
import jp.ac.ixteria.db.common.XMLUtility;
import jp.ac.ixteria.db.rmi.GridExecutor;
import jp.ac.ixteria.db.rmi.RMGrid;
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
import jp.ac.ixteria.db.utlf.grid.UTLFMachineImpl;
import jp.ac.ixteria.db.utlf.operation.UOp;
import jp.ac.ixteria.db.utlf.operation.UOp_EnDict;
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
 * Static-only entry point; its grid, resolver and caches are process-wide, so every caller shares
 * them.
 */
public class UTLFFactory {
	/**
	 * Creates an empty in-memory graph while holding the XML module lock; the finally releases the
	 * lock even if creation throws.
	 */
	public static Graph getNewGraph(){
		XMLUtility.xml_module_lock();
		try{
			return SortedMemoryJRDFFactory.getFactory().getNewGraph();
		}finally{
			XMLUtility.xml_module_unlock();
		}
	}

	//RDFの要素数がこれ以下の場合、ローカルでパースする
	public static int RDFParseByMyself_Elements=20;
	//UTLFの要素数がこれ以下の場合、ローカルでRDFを生成する
	public static int RDFCreateByMyself_Elements=32;
	//Gridを利用させる比率。0とすると、閾値の定数のみを基準とする
	public static double ForceToUseGridRatio=0.0;

	/**
	 * Builds a namespace-aware, validating DOM builder with external entities, XInclude and entity
	 * expansion off. Validation errors and fatal errors are printed and rethrown, so parse fails;
	 * warnings are only printed. If the factory rejects the configuration, the exception is
	 * printed and null is returned.
	 */
	static DocumentBuilder getContentParser(){
		XMLUtility.xml_module_lock();
		DocumentBuilder parser=null;
		try{
			DocumentBuilderFactory factory;
			try {
				factory = DocumentBuilderFactory.newInstance();
				factory.setNamespaceAware(true);
				factory.setValidating(true);
				factory.setIgnoringElementContentWhitespace(true);
				factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
				factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
				factory.setXIncludeAware(false);
				factory.setExpandEntityReferences(false);
				parser = factory.newDocumentBuilder();
				// Lets the shared DTDCache answer DTD lookups that validation triggers.
				if(dtdHandler!=null)parser.setEntityResolver(dtdHandler);
				parser.setErrorHandler(new ErrorHandler(){
					public void error(SAXParseException ex) throws SAXException {
						System.err.println("ErrorHandler.error(): ");
						ex.printStackTrace(System.err);
						throw ex;
					}
					public void fatalError(SAXParseException ex) throws SAXException {
						System.err.println("ErrorHandler.fatalError(): ");
						ex.printStackTrace(System.err);
						throw ex;
					}
					public void warning(SAXParseException ex) throws SAXException {
						System.err.println("ErrorHandler.warning(): ");
						ex.printStackTrace(System.err);
					}
				});
			} catch (ParserConfigurationException ex) {
				System.err.println(ex);
			}
			return parser;
		}finally{
			XMLUtility.xml_module_unlock();
		}
	}

	/**
	 * SAX reader that reports namespaces but not xmlns prefix attributes, with external entities
	 * and XInclude off; configuration errors propagate to the caller after the lock is released.
	 */
	public static XMLReader getSAXXMLReader() throws ParserConfigurationException, SAXException{
		XMLUtility.xml_module_lock();
		try{
			SAXParserFactory factory = SAXParserFactory.newInstance();
			factory.setFeature("http://xml.org/sax/features/namespaces", true);
			factory.setFeature("http://xml.org/sax/features/namespace-prefixes", false);
			factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			factory.setXIncludeAware(false);
			return factory.newSAXParser().getXMLReader();
		}finally{
			XMLUtility.xml_module_unlock();
		}
	}

	/**
	 * Identity TransformerHandler, so SAX events written into it are copied to whatever Result it
	 * is given.
	 */
	public static TransformerHandler getSAXTransformerHandler() throws TransformerConfigurationException{
		XMLUtility.xml_module_lock();
		try{
			return ((SAXTransformerFactory)SAXTransformerFactory.newInstance()).newTransformerHandler();
		}finally{
			XMLUtility.xml_module_unlock();
		}
	}

	/**
	 * Identity transformer with the XML declaration omitted and indentation on;
	 * createContentLexicalForm uses it to replay a DOM as SAX events.
	 */
	static Transformer getTransformer() throws TransformerException{
		XMLUtility.xml_module_lock();
		try{
			Transformer tr=null;
			try {
				tr = TransformerFactory.newInstance().newTransformer();
				tr.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
				tr.setOutputProperty(OutputKeys.INDENT, "yes");
			} catch (TransformerConfigurationException ex) {
				// Rethrown unchanged, so callers see the configuration error as a
				// TransformerException.
				throw ex;
			}
			return tr;
		}finally{
			XMLUtility.xml_module_unlock();
		}
	}

	/**
	 * Identity transformer that keeps the XML declaration. It writes a DOCTYPE with the given
	 * system id only when that id is valid text, so null or empty gives no doctype.
	 */
	static Transformer getTransformer(String systemId) throws TransformerException{
		XMLUtility.xml_module_lock();
		try{
			Transformer tr = TransformerFactory.newInstance().newTransformer();
			if(TextUtility.textIsValid(systemId))tr.setOutputProperty(OutputKeys.DOCTYPE_SYSTEM, systemId);
			tr.setOutputProperty(OutputKeys.INDENT, "yes");
			return tr;
		}finally{
			XMLUtility.xml_module_unlock();
		}
	}
	/**
	 * Process-wide resolver, null until setDefaultResolver is called.
	 */
	public static UTLFResolver defaultResolver=null;
	public static void setDefaultResolver(UTLFResolver res){
		defaultResolver=res;
	}
	public static final String CONTENT_DTD="http://dtd-host.example/UTLF/content.dtd";
	/**
	 * One DTDCache shared by every content parser this class builds.
	 */
	static DTDCache dtdHandler=new DTDCache();
	static UTLFCache utlfRetriever=new UTLFCache();
	/**
	 * Gets a Reader for the URL from the shared UTLFCache and parses it; try-with-resources closes
	 * the reader even when parsing throws.
	 */
	static UTLF retrieveUTLF(URL url) throws UTLFException, IOException{
		try(
			Reader rdr=utlfRetriever.retrieve(url);
		){
			return new UTLF(rdr);
		}
	}

	/**
	 * Option bits combined with '|', for example Normalize_Text|Normalize_withKey is 0x3.
	 * Normalize_OPTION masks the low four bits, and DoNotUseGrid sits far above them so it can
	 * ride along in the same int.
	 */
	public static final int Normalize_Text=0x00000001;//UDict[,UArray]->UString[,Values]の文字列を正規化する
	public static final int Normalize_withKey=0x00000002;//keyの文字列も正規化する
	public static final int Normalize_OneWord=0x00000004;//TextUtility.textToOneWordを適用する
	public static final int Normalize_removeEmpty=0x00000008;//空のObject、空の文字列を含むObjectは削除する(キーを含む)
	public static final int Normalize_OPTION=0x0000000f;//正規化オプション全体
	public static final int DoNotUseGrid=0x00010000;//内部でGridを利用しない
	/**
	 * For example, opt 0x10003 gives true, and 0x3 gives false.
	 */
	public static boolean doNotUseGrid(int opt){return (opt&DoNotUseGrid)!=0;}
	/**
	 * Both conditions are needed: a non-empty grid is attached and the caller has not set
	 * DoNotUseGrid.
	 */
	static boolean canUseGrid(int opt){return gridIsAttached()&&!doNotUseGrid(opt);}
	/**
	 * s must not be null. Newlines become the two-character marker \L and '。' becomes \．, so they
	 * pass through textConversion as markers and are restored later. Afterwards, whitespace next
	 * to markers is dropped, runs of markers collapse to one, and leading and trailing markers are
	 * removed. If textConversion leaves them alone, "\n\nA\n\n B\n" becomes "A\nB". Full-width
	 * separators between digits turn ASCII: "1，5" gives "1,5" and "3．14" gives "3.14".
	 */
	public static String normalizeText(String s,int opt){
		s=s.replaceAll("\n","\\\\L");
		s=s.replaceAll("。","\\\\．");
		if((opt&Normalize_OneWord)!=0){
			s=TextUtility.textToOneWord(s);
		}
		s=TextUtility.textConversion(s,false);
		s=s.replaceAll("\\\\．","。");
		s=s.replaceAll("(・\\s)","・");
		s=s.replaceAll("(\\\\L\\s)","\\\\L");
		s=s.replaceAll("(\\s\\\\L)","\\\\L");
		s=s.replaceAll("(\\\\L)+","\\\\L");
		s=s.replaceAll("^(\\\\L)*","");
		s=s.replaceAll("(\\\\L)*$","");
		s=s.replaceAll("([0-9])，([0-9])","$1,$2");
		s=s.replaceAll("([0-9])．([0-9])","$1.$2");
		// A line break directly before ':' is dropped, joining the colon to the previous line.
		s=s.replaceAll("\\\\L:",":");
		s=s.replaceAll("\\\\L","\n");
		return s;
	}
	/**
	 * Walks the tree in place and returns the same object it was given; null is returned as null.
	 * Keys are rewritten only with Normalize_withKey, and that happens even if Normalize_Text is
	 * off. String values are rewritten only with Normalize_Text. Any other kind of object is
	 * returned untouched.
	 */
	private static UObject normalizeObject(UObject uo,int opt){
		if(uo==null)return uo;
		if(uo.isDict()){
			UDict dict=uo.asDict();
			boolean withKey=(opt&Normalize_withKey)!=0;
			if(withKey){
				// Iterates over a copy of the key set because renaming removes and re-adds entries
				// while looping.
				for(String kn:new ArrayList<String>(dict.getKeySet())){
					if(TextUtility.textIsValid(kn)){
						String nkn=normalizeText(kn,opt);
						if(!nkn.equals(kn)){
							UObject o=dict.getObject(kn);
							// A renamed entry is removed and added again under the new key, so its
							// position in the dict may change.
							dict.removeObject(kn);
							dict.addObject(nkn,o);
						}
					}
				}
			}
			// Runs after renaming, so values are reached under their normalized keys.
			for(String kn:dict.getKeySet()){
				normalizeObject(dict.getObject(kn),opt);
			}
			return dict;
		}else if(uo.isArray()){
			UArray array=uo.asArray();
			for(UObject o:array){
				normalizeObject(o,opt);
			}
			return array;
		}else if(uo.isString()){
			UString us=uo.asString();
			String s=us.getText();
			if(TextUtility.textIsValid(s)){
				if((opt&Normalize_Text)!=0){
					String ss=normalizeText(s,opt);
					// setText is called only when the text actually changed.
					if(!s.equals(ss)){
						us.setText(ss);
					}
				}
			}
			return us;
		}else{
			return uo;
		}
	}
	/**
	 * uo and its members must not be null references. Cleanup is bottom-up: null values and
	 * strings without valid text are dropped, and dicts and arrays are cleaned first and then
	 * dropped if now empty. For example, {a:{b:""}} loses b, then a, and ends up empty. Removals
	 * are collected and applied after each loop so the container is not changed while it is being
	 * iterated.
	 */
	private static UObject removeEmptyObject(UObject uo){
		if(uo.isDict()){
			UDict dict=uo.asDict();
			List<String> removeList=new ArrayList<String>();
			for(String kn:dict.getKeySet()){
				UObject o=dict.getObject(kn);
				if(o.isNull()){
					removeList.add(kn);
				}else if(o.isString()){
					if(!TextUtility.textIsValid(o.asString().getText())){
						removeList.add(kn);
					}
				}else if(o.isDict()){
					UDict d=o.asDict();
					removeEmptyObject(d);
					if(d.isEmpty()){
						removeList.add(kn);
					}
				}else if(o.isArray()){
					UArray a=o.asArray();
					removeEmptyObject(a);
					if(a.isEmpty()){
						removeList.add(kn);
					}
				}
			}
			for(String kn:removeList)dict.removeObject(kn);
			return dict;
		}else if(uo.isArray()){
			UArray array=uo.asArray();
			List<UObject> removeList=new ArrayList<UObject>();
			for(UObject o:array){
				if(o.isNull()){
					removeList.add(o);
				}else if(o.isString()){
					if(!TextUtility.textIsValid(o.asString().getText())){
						removeList.add(o);
					}
				}else if(o.isDict()){
					UDict d=o.asDict();
					removeEmptyObject(d);
					if(d.isEmpty()){
						removeList.add(o);
					}
				}else if(o.isArray()){
					UArray a=o.asArray();
					removeEmptyObject(a);
					if(a.isEmpty()){
						removeList.add(o);
					}
				}
			}
			for(UObject o:removeList)array.removeObject(o);
			return array;
		}else{
			return uo;
		}
	}
	/**
	 * Dispatches on the runtime type. With a usable grid, a UTLF goes to the UTLF overload; the
	 * cast selects that overload rather than recursing here. Otherwise a UTLF or UObject is
	 * duplicated first, so the caller's object is not modified. Any other type is returned as is.
	 */
	public static <T> T normalize(T obj,int opt) throws UTLFException{
		if(canUseGrid(opt)&&(obj instanceof UTLF)){
			return (T)normalize((UTLF)obj,opt);
		}else if(obj instanceof UTLF){
			UTLF utlf=((UTLF)obj).duplicate();
			UDict dict=utlf.getContentDict();
			if(dict!=null){
				dict=(UDict)normalizeObject(dict,opt);
				if((opt&UTLFFactory.Normalize_removeEmpty)!=0){
					removeEmptyObject(dict);
				}
				utlf.setContent(new UTLFContent(dict));
			}
			return (T)utlf;
		}else if(obj instanceof UObject){
			UObject uo=normalizeObject(((UObject)obj).duplicate(),opt);
			if((opt&UTLFFactory.Normalize_removeEmpty)!=0){
				removeEmptyObject(uo);
			}
			return (T)uo;
		}else{
			return obj;
		}
	}
	/**
	 * Goes to the grid only when it is usable and the record has content; grid failure returns
	 * null rather than throwing. The local path duplicates the record, normalizes the content
	 * dict, and optionally strips empties. A record without a content dict comes back as an
	 * unchanged copy.
	 */
	public static UTLF normalize(UTLF obj,int opt) throws UTLFException{
		if(canUseGrid(opt)&&obj.hasContent()){
			UOps task=new UOps(new UOp.Variable(obj),new UOp.NormalizeUTLF(opt));
			UOp.Variable resultVar=executeGridOps(task);
			if(resultVar==null||resultVar.isError()){
				return null;
			}
			return resultVar.getUTLF();
		}else{
			UTLF utlf=obj.duplicate();
			UDict dict=utlf.getContentDict();
			if(dict!=null){
				dict=(UDict)normalizeObject(dict,opt);
				if((opt&Normalize_removeEmpty)!=0){
					removeEmptyObject(dict);
				}
				utlf.setContent(new UTLFContent(dict));
			}
			return utlf;	
		}
	}
	/**
	 * Reads all of src into memory, then, on the grid, parses it with opt, sets the given id and
	 * date, and serializes back to RDF. The Clear steps drop the RDF text and then the UTLF from
	 * the variable, so only the result RDF comes back. It always uses executeGridOps whatever the
	 * options, returns false without writing on failure, and leaves both streams open.
	 */
	public static boolean normalizeRDF(Writer dst,Reader src,int opt,UTLFId id,ZonedDateTime zdt) throws UTLFException, IOException{
		//srcを全て読み込む
		StringWriter srcb=new StringWriter();
		// Reads until read returns -1; zero-length reads add nothing.
		for(;;){
			char[] buf=new char[BUFSIZ];
			int len=src.read(buf,0,buf.length);
			if(len<0)break;
			if(len>0)srcb.write(buf,0,len);
		}
		srcb.close();
		StringBuffer rdf=srcb.getBuffer();
		//処理
		UOps task=new UOps(
			new UOp.Variable(rdf),
			new UOp.RDFtoUTLF(opt),new UOp.ClearRDF(),
			new UOp.SetID(id),
			new UOp.SetDate(zdt),
			new UOp.UTLFtoRDF(),new UOp.ClearUTLF()
		);
		UOp.Variable resultVar=executeGridOps(task);
		if(resultVar==null||resultVar.isError()){
			return false;
		}else{
			rdf=resultVar.getRDF();
			//結果の反映
			dst.append(rdf.subSequence(0,rdf.length()));
			dst.flush();
			// True only when the produced RDF is valid text, so an empty result reports false even
			// though it was written.
			return TextUtility.textIsValid(rdf);
		}
	}
	/**
	 * Same chain as the Reader version, but on UTF-8 bytes: the input variable is built from the
	 * source file and the result bytes are written to dst. Returns true only if those bytes are
	 * non-empty.
	 */
	public static boolean normalizeRDF(File dst,File src,int opt,UTLFId id,ZonedDateTime zdt) throws UTLFException, IOException{
		//処理
		UOps task=new UOps(
			new UOp.Variable(src),
			new UOp.RDFUTF8toUTLF(opt),new UOp.ClearRDFUTF8(),
			new UOp.SetID(id),
			new UOp.SetDate(zdt),
			new UOp.UTLFtoRDFUTF8(),new UOp.ClearUTLF()
		);
		UOp.Variable resultVar=executeGridOps(task);
		if(resultVar==null||resultVar.isError()){
			return false;
		}else{
			byte[] rdfutf8=resultVar.getRDFUTF8();
			//結果の反映
			IOUtility.byteArrayToFile(dst,rdfutf8);
			return rdfutf8!=null&&rdfutf8.length>0;
		}
	}
	/**
	 * Runs the whole chain on the shared grid through GridExecutor and casts the returned value to
	 * UOp.Variable. Grid errors are wrapped in UTLFException; callers still check the result for
	 * null and the error flag.
	 */
	public static UOp.Variable executeGridOps(UOps task) throws UTLFException{
		try {
			return (UOp.Variable)new GridExecutor((RMGrid)utlfGrid).executeGridOps(task);
		}catch(RMGridException ex){
			throw new UTLFException(ex);
		}
	}
	/**
	 * Wraps the dict as the content of a fresh UTLF, runs the operation, and unwraps the content;
	 * null on failure.
	 */
	public static UDict executeOperation(UOp op,UDict dict) throws UTLFException{
		UTLF utlf=new UTLF();
		utlf.setContentDict(dict);
		utlf=executeOperation(op,utlf);
		if(utlf==null)return null;
		return utlf.getContentDict();
	}
	public static UTLF executeOperation(UOp op,UTLF utlf) throws UTLFException{
		UOps task=new UOps(
			new UOp.Variable(utlf),
			op
		);
		UOp.Variable resultVar=executeGridOps(task);
		if(resultVar==null||resultVar.isError()){
			return null;
		}else{
			return resultVar.getUTLF();
		}
	}
	/**
	 * Chain order matters: the file is parsed from UTF-8 and the raw bytes are cleared, then the
	 * caller's operation runs, then entries are grouped by enDictKeys with unique false. Returns
	 * null on failure.
	 */
	public static UTLF loadWithOperation(File file,UOp op,List<UPath> enDictKeys) throws UTLFException,IOException{
		UOps task=new UOps(
			new UOp.Variable(file),
			new UOp.RDFUTF8toUTLF(),new UOp.ClearRDFUTF8(),
			op,
			new UOp_EnDict(enDictKeys,false)
		);
		UOp.Variable resultVar=executeGridOps(task);
		if(resultVar==null||resultVar.isError()){
			return null;
		}else{
			return resultVar.getUTLF();
		}
	}
	public static UTLF enDict(UTLF utlf,List<UPath> keys,boolean unique) throws UTLFException{
		UOps task=new UOps(
			new UOp.Variable(utlf),
			new UOp_EnDict(keys,unique)
		);
		UOp.Variable resultVar=executeGridOps(task);
		if(resultVar==null||resultVar.isError()){
			return null;
		}else{
			return resultVar.getUTLF();
		}
	}

	/**
	 * Counts each '<' not followed by '/' and stops as soon as the budget goes negative, so large
	 * inputs are not fully scanned. With elems 1, "<a><b/></a>" returns false at the second
	 * opening. The last character is never checked as an opening, since no tag can start there.
	 */
	private static boolean elementsLessOrEqual(CharSequence cseq,int elems){
		for(int len=cseq.length()-1,i=0;i<len;i++){
			if(cseq.charAt(i)=='<'&&cseq.charAt(i+1)!='/'){
				if(--elems<0)return false;
			}
		}
		return true;
	}
	/**
	 * Scanning raw UTF-8 bytes gives the same count as scanning characters: '<' and '/' are single
	 * ASCII bytes, and every byte of a multi-byte sequence is 0x80 or higher.
	 */
	private static boolean elementsLessOrEqual(byte[] bytes,int elems){
		for(int len=bytes.length-1,i=0;i<len;i++){
			if(bytes[i]=='<'&&bytes[i+1]!='/'){
				if(--elems<0)return false;
			}
		}
		return true;
	}

	/**
	 * Parses locally when rdf is non-null and either the grid is unusable or the random draw and
	 * the element budget both allow it. For example, 15 openings with ratio 0 and a grid attached
	 * stay local. A null rdf goes to the grid branch. Unlike normalize, both branches throw on
	 * failure instead of returning null.
	 */
	static UTLF rdf_to_utlf(StringBuffer rdf,int opt) throws UTLFException{
		if(rdf!=null&&(!canUseGrid(opt)||(Math.random()>=ForceToUseGridRatio&&elementsLessOrEqual(rdf,RDFParseByMyself_Elements)))){
			try(Reader reader=new StringReader(rdf.toString())){
				return new UTLF(reader,opt|DoNotUseGrid);
			}catch(IOException ex){
				throw new UTLFException("rdf_to_utlf: conversion is failed.");
			}
		}else{
			UOps task=new UOps(
				new UOp.Variable(rdf),
				new UOp.RDFtoUTLF(opt),
				new UOp.ClearRDF()
			);
			UOp.Variable resultVar=executeGridOps(task);
			if(resultVar==null||resultVar.isError()){
				throw new UTLFException("rdf_to_utlf: conversion is failed.");
			}else{
				return resultVar.getUTLF();
			}
		}
	}
	/**
	 * Always fetched and parsed on the grid; the URL is cleared from the result variable, and
	 * failure throws with the URL in the message.
	 */
	static UTLF load(URL url,int opt) throws UTLFException,IOException{
		UOps task=new UOps(
			new UOp.Variable(url),
			new UOp.URLtoUTLF(opt),
			new UOp.ClearURL()
		);
		UOp.Variable resultVar=executeGridOps(task);
		if(resultVar==null||resultVar.isError()){
			throw new UTLFException("loading url is failed: "+url);
		}else{
			return resultVar.getUTLF();
		}
	}
	/**
	 * Reads the bytes through the input variable first so their size can decide local versus grid.
	 * The same variable then starts the grid chain, so the file is not read again. Missing or
	 * empty content returns null.
	 */
	public static UTLF load(File file,int opt) throws UTLFException,IOException{
		UOp.Variable inputVar=new UOp.Variable(file);
		byte[] rdfutf8=inputVar.getRDFUTF8();
		if(rdfutf8!=null&&rdfutf8.length>0){
			if(!canUseGrid(opt)||(Math.random()>=ForceToUseGridRatio&&elementsLessOrEqual(rdfutf8,RDFParseByMyself_Elements))){
				try(Reader reader=IOUtility.openReader(rdfutf8)){
					return new UTLF(reader,opt|DoNotUseGrid);
				}
			}else{
				UOps task=new UOps(
					inputVar,
					new UOp.RDFUTF8toUTLF(opt),
					new UOp.ClearRDFUTF8()
				);
				UOp.Variable resultVar=executeGridOps(task);
				if(resultVar==null||resultVar.isError()){
					throw new UTLFException("loading file is failed: "+file);
				}else{
					return resultVar.getUTLF();
				}
			}
		}else{
			return null;
		}
	}
	/**
	 * Same decision as load(File), applied to bytes already in memory; null or empty input returns
	 * null.
	 */
	public static UTLF parse(byte[] rdfutf8,int opt) throws UTLFException,IOException{
		if(rdfutf8!=null&&rdfutf8.length>0){
			if(!canUseGrid(opt)||(Math.random()>=ForceToUseGridRatio&&elementsLessOrEqual(rdfutf8,RDFParseByMyself_Elements))){
				try(Reader reader=IOUtility.openReader(rdfutf8)){
					return new UTLF(reader,opt|DoNotUseGrid);
				}
			}else{
				UOp.Variable inputVar=new UOp.Variable(rdfutf8);
				UOps task=new UOps(
					inputVar,
					new UOp.RDFUTF8toUTLF(opt),
					new UOp.ClearRDFUTF8()
				);
				UOp.Variable resultVar=executeGridOps(task);
				if(resultVar==null||resultVar.isError()){
					throw new UTLFException("parse is failed.");
				}else{
					return resultVar.getUTLF();
				}
			}
		}else{
			return null;
		}
	}
	/**
	 * Parses, then removes the content so only the metadata is kept. On the grid, RemoveContent
	 * runs remotely, so the content is not sent back.
	 */
	public static UTLF parseMeta(byte[] rdfutf8,int opt) throws UTLFException,IOException{
		if(rdfutf8!=null&&rdfutf8.length>0){
			if(!canUseGrid(opt)||(Math.random()>=ForceToUseGridRatio&&elementsLessOrEqual(rdfutf8,RDFParseByMyself_Elements))){
				try(Reader reader=IOUtility.openReader(rdfutf8)){
					UTLF u=new UTLF(reader,opt|DoNotUseGrid);
					if(u!=null)u.removeContent();
					return u;
				}
			}else{
				UOp.Variable inputVar=new UOp.Variable(rdfutf8);
				UOps task=new UOps(
					inputVar,
					new UOp.RDFUTF8toUTLF(opt),
					new UOp.ClearRDFUTF8(),
					new UOp.RemoveContent()
				);
				UOp.Variable resultVar=executeGridOps(task);
				if(resultVar==null||resultVar.isError()){
					throw new UTLFException("parse is failed.");
				}else{
					return resultVar.getUTLF();
				}
			}
		}else{
			return null;
		}
	}
	/**
	 * Locally, validity means the constructor completes; a parse exception propagates rather than
	 * returning false. On the grid, the IsValid step leaves a boolean and the UTLF is cleared
	 * before returning. Null or empty input gives false.
	 */
	public static boolean verify(byte[] rdfutf8,int opt) throws UTLFException,IOException{
		if(rdfutf8!=null&&rdfutf8.length>0){
			if(!canUseGrid(opt)||(Math.random()>=ForceToUseGridRatio&&elementsLessOrEqual(rdfutf8,RDFParseByMyself_Elements))){
				try(Reader reader=IOUtility.openReader(rdfutf8)){
					return new UTLF(reader,opt|DoNotUseGrid)!=null;
				}
			}else{
				UOp.Variable inputVar=new UOp.Variable(rdfutf8);
				UOps task=new UOps(
					inputVar,
					new UOp.RDFUTF8toUTLF(opt),
					new UOp.ClearRDFUTF8(),
					new UOp.IsValid(),
					new UOp.ClearUTLF()
				);
				UOp.Variable resultVar=executeGridOps(task);
				if(resultVar==null||resultVar.isError()){
					throw new UTLFException("verify is failed.");
				}else{
					return resultVar.getBoolean();
				}
			}
		}else{
			return false;
		}
	}

	/**
	 * The grid is chosen when u is null, or when a grid is usable and either the random draw is
	 * below the ratio or the content has more than RDFCreateByMyself_Elements elements. For
	 * example, 40 elements go to the grid, but stay local if opt carries DoNotUseGrid. The grid
	 * chain also normalizes with opt before serializing.
	 */
	static StringBuffer utlf_to_rdf(UTLF u,int opt) throws UTLFException{
		if(u==null||(canUseGrid(opt)&&((Math.random()<ForceToUseGridRatio)||(u.numberOfElementsInContent()>RDFCreateByMyself_Elements)))){
			UOps task=new UOps(
				new UOp.Variable(u),
				new UOp.NormalizeUTLF(opt),
				new UOp.UTLFtoRDF(),
				new UOp.ClearUTLF()
			);
			UOp.Variable resultVar=executeGridOps(task);
			if(resultVar==null||resultVar.isError()){
				throw new UTLFException("utlf_to_rdf: conversion is failed.");
			}else{
				return resultVar.getRDF();
			}
		}else{
			return new StringBuffer(u.getRDF(opt|DoNotUseGrid));
		}
	}
	/**
	 * Serialization runs on the grid and the file is written locally from the returned bytes;
	 * failure throws before anything is written.
	 */
	public static void save(File file,UTLF utlf) throws UTLFException,IOException{
		UOps task=new UOps(
			new UOp.Variable(utlf),
			new UOp.UTLFtoRDFUTF8(),
			new UOp.ClearUTLF()
		);
		UOp.Variable resultVar=executeGridOps(task);
		if(resultVar==null||resultVar.isError()){
			throw new UTLFException("saving file is failed: "+file);
		}else{
			IOUtility.byteArrayToFile(file,resultVar.getRDFUTF8());
		}
	}
	/**
	 * Puts both records in one variable, with u2 in the second slot. Both slots are cleared after
	 * the comparison so only the boolean comes back; failure throws.
	 */
	public static boolean checkEquivalence(UTLF u1,UTLF u2) throws UTLFException{
		UOp.Variable var=new UOp.Variable(u1);
		var.setUTLF2(u2);
		UOps task=new UOps(
			var,
			new UOp.CheckEquivalence(),
			new UOp.ClearUTLF(),
			new UOp.ClearUTLF2()
		);
		var=executeGridOps(task);
		if(var==null||var.isError()){
			throw new UTLFException("equivalence check is failed.");
		}else{
			return var.getBoolean();
		}
	}
	/**
	 * The file is parsed into the first slot on the grid and compared with u1, which is held in
	 * the second slot.
	 */
	public static boolean checkEquivalence(UTLF u1,File file) throws UTLFException,IOException{
		UOp.Variable var=new UOp.Variable(file);
		var.setUTLF2(u1);
		UOps task=new UOps(
			var,
			new UOp.RDFUTF8toUTLF(),
			new UOp.ClearRDFUTF8(),
			new UOp.CheckEquivalence(),
			new UOp.ClearUTLF(),
			new UOp.ClearUTLF2()
		);
		var=executeGridOps(task);
		if(var==null||var.isError()){
			throw new UTLFException("equivalence check is failed.");
		}else{
			return var.getBoolean();
		}
	}
	/**
	 * A read error on newFile propagates, but one on oldFile is swallowed and leaves oldRDF null,
	 * the same as passing no old file. The task is tried on the grid first; an IOException there
	 * is printed, and it or a null result falls back to running the task locally.
	 */
	public static PPForRegister.Result preprocessForRegister(File newFile,File oldFile) throws UTLFException, IOException{
		byte[] newRDF=IOUtility.fileToByteArray(newFile);
		byte[] oldRDF=null;
		try{
			if(oldFile!=null)oldRDF=IOUtility.fileToByteArray(oldFile);
		}catch(IOException ex){}
		PPForRegister task=new PPForRegister(newRDF,oldRDF);
		PPForRegister.Result r=null;
		if(gridIsAttached()){
			try {
				r=(PPForRegister.Result)utlfGrid.executeTask(task).getValue();
			} catch (IOException ex) {
				System.err.println(ex);
			}
		}
		if(r==null){
			r=task.executeTask();
		}
		return r;
	}
	/**
	 * Same grid-then-local fallback, with the new record given as a UTLF and the old one read from
	 * a file if present.
	 */
	public static PPForRegister.Result preprocessForRegister(UTLF newUTLF,File oldFile) throws UTLFException, IOException{
		byte[] oldRDF=null;
		try{
			if(oldFile!=null)oldRDF=IOUtility.fileToByteArray(oldFile);
		}catch(IOException ex){}
		PPForRegister task=new PPForRegister(newUTLF,oldRDF);
		PPForRegister.Result r=null;
		if(gridIsAttached()){
			try {
				r=(PPForRegister.Result)utlfGrid.executeTask(task).getValue();
			} catch (IOException ex) {
				System.err.println(ex);
			}
		}
		if(r==null){
			r=task.executeTask();
		}
		return r;
	}
	/**
	 * Same fallback with both records already parsed, so no file reading happens.
	 */
	public static PPForRegister.Result preprocessForRegister(UTLF newUTLF,UTLF oldUTLF) throws UTLFException, IOException{
		PPForRegister task=new PPForRegister(newUTLF,oldUTLF);
		PPForRegister.Result r=null;
		if(gridIsAttached()){
			try {
				r=(PPForRegister.Result)utlfGrid.executeTask(task).getValue();
			} catch (IOException ex) {
				System.err.println(ex);
			}
		}
		if(r==null){
			r=task.executeTask();
		}
		return r;
	}


	/**
	 * Chunk size for the read loop in normalizeRDF.
	 */
	private final static int BUFSIZ=8192;

	private final static String DefaultUTLFMachineGridListURL="http://config-host.example/dist/EDB/Java/lib/rmi/config/servers.utlf";
	/**
	 * Number of attempts in getRemoteMachineGrid: 4 tries, with a 5-second pause after each
	 * failure.
	 */
	private final static int GridListRetries=4;
	/**
	 * Configuration source used by the two-argument getRemoteMachineSpec.
	 */
	public final static String DefaultUTLFMachineConfigurationURL="http://config-host.example/dist/EDB/Java/UTLFMachineUnit/configuration.utlf";

	/**
	 * Collects the "Name" text of each dict under "Servers", skipping entries without one. A
	 * missing grid entry gives an empty list, never null.
	 */
	public static List<String> getRemoteMachineServers(URL url,String name) throws UTLFException,IOException{
		List<String> servers=new ArrayList<String>();
		UDict dict=getRemoteMachineGrid(url,name);
		if(dict==null){
			return servers;
		}
		for(UDict sDict:dict.getObjectList(UDict.class,"Servers")){
			String fqdn=sDict.getText("Name",null);
			if(fqdn==null)continue;
			servers.add(fqdn);
		}
		return servers;
	}
	/**
	 * Loops with r = 3, 2, 1, 0: an IOException on the last try is rethrown, and earlier ones lead
	 * to a retry after 5 seconds. An interrupted sleep is ignored. Returns the entry called name
	 * only if it is a dict, else null.
	 */
	public static UDict getRemoteMachineGrid(URL url,String name) throws UTLFException,IOException{
		UTLF gridConfig=null;
		for(int r=GridListRetries-1;r>=0;r--){
			try {
				gridConfig=new UTLF(url);
			} catch (IOException ex) {
				if(r==0)throw ex;
			}
			if(gridConfig!=null)break;
			try{Thread.sleep(5000);}catch(InterruptedException ex){}
		}
		if(gridConfig==null)return null;
		UDict dict=gridConfig.getContentDict();
		if(dict==null)return null;
		UObject uo=dict.getObject(name);
		if(uo!=null&&uo.isDict()){
			return uo.asDict();
		}else{
			return null;
		}
	}
	/**
	 * Holds a non-SSL spec, an SSL spec, and a default spec that setup fills from one of them
	 * according to its ssl flag. The setters change all three at once.
	 */
	public static class RemoteMachineSpec{
		RemoteMachineSpec(){}
		RMI.RemoteMachineSpec spec_default=new RMI.RemoteMachineSpec();
		RMI.RemoteMachineSpec spec_nonSSL=new RMI.RemoteMachineSpec();
		RMI.RemoteMachineSpec spec_SSL=new RMI.RemoteMachineSpec();
		public void setName(String name){
			spec_default.name=name;
			spec_nonSSL.name=name;
			spec_SSL.name=name;
		}
		public void setImplCodebase(String codebase){
			spec_default.implCodebase=codebase;
			spec_nonSSL.implCodebase=codebase;
			spec_SSL.implCodebase=codebase;
		}
		/**
		 * Chooses the SSL or non-SSL spec by the flag.
		 */
		public RMI.RemoteMachineSpec get(boolean ssl){
			RMI.RemoteMachineSpec spec=ssl?spec_SSL:spec_nonSSL;
			if(spec==null)spec=spec_default;
			return spec;
		}
		/**
		 * Reads Name, Class, Codebase (only when it is a reference) and CommandArguments (only
		 * valid strings; none gives null) into the non-SSL spec. Each value under the "SSL"
		 * sub-dict falls back to its non-SSL value, for example a missing SSL/Name reuses Name. If
		 * SSL/CommandArguments is empty, the non-SSL argument list is reused. Finally the default
		 * spec copies whichever side ssl selects.
		 */
		private void setup(boolean ssl,UDict dict){
			spec_nonSSL.name=dict.getText("Name",null);
			spec_nonSSL.implClass=dict.getText("Class",null);
			UReference implCodebase=null;
			UObject o=dict.getNodeObject("Codebase");
			if(o!=null&&o.isReference()){
				spec_nonSSL.implCodebase=o.asReference().getText();
			}
			List<String> args=new ArrayList<String>();
			for(UString uo:dict.getNodeObjectList(UString.class,"CommandArguments")){
				String arg=uo.getText();
				if(TextUtility.textIsValid(arg))args.add(arg);
			}
			spec_nonSSL.commandArguments=args.isEmpty()?null:args.toArray(new String[0]);
			spec_SSL.name=dict.getText(new UPath("SSL","Name"),spec_nonSSL.name);
			spec_SSL.implClass=dict.getText(new UPath("SSL","Class"),spec_nonSSL.implClass);
			o=dict.getNodeObject(new UPath("SSL","Codebase"));
			spec_SSL.implCodebase=spec_nonSSL.implCodebase;
			if(o!=null&&o.isReference()){
				spec_SSL.implCodebase=o.asReference().getText();
			}
			List<UString> ua=dict.getNodeObjectList(UString.class,new UPath("SSL","CommandArguments"));
			if(!ua.isEmpty()){
				args=new ArrayList<String>();
				for(UString uo:ua){
					String arg=uo.getText();
					if(TextUtility.textIsValid(arg))args.add(arg);
				}
			}
			spec_SSL.commandArguments=args.isEmpty()?null:args.toArray(new String[0]);
			if(ssl){
				spec_default.name=spec_SSL.name;
				spec_default.implClass=spec_SSL.implClass;
				spec_default.implCodebase=spec_SSL.implCodebase;
				spec_default.commandArguments=spec_SSL.commandArguments;
			}else{
				spec_default.name=spec_nonSSL.name;
				spec_default.implClass=spec_nonSSL.implClass;
				spec_default.implCodebase=spec_nonSSL.implCodebase;
				spec_default.commandArguments=spec_nonSSL.commandArguments;
			}
		}
	}
	/**
	 * When dict is null the configuration is loaded from defaultConfig. Returns null if there is
	 * still no content dict.
	 */
	public static RemoteMachineSpec getRemoteMachineSpec(boolean ssl,UDict dict,URL defaultConfig) throws UTLFException,IOException,MalformedURLException{
		if(dict==null){
			UTLF config=new UTLF(defaultConfig);
			if(config!=null)dict=config.getContentDict();
		}
		if(dict==null)return null;
		RemoteMachineSpec spec=new RemoteMachineSpec();
		spec.setup(ssl, dict);
		return spec;
	}
	/**
	 * The URL is built from a constant, so MalformedURLException arises only if that constant is
	 * malformed.
	 */
	public static RemoteMachineSpec getRemoteMachineSpec(boolean ssl,UDict dict) throws UTLFException,IOException,MalformedURLException{
		return getRemoteMachineSpec(ssl,dict,new URL(DefaultUTLFMachineConfigurationURL));
	}
	/**
	 * Grid shared by every grid call in this class; null means none is attached.
	 */
	static UTLFGrid<? extends UTLFMachine> utlfGrid;
	static boolean gridIsAttached(){return utlfGrid!=null&&!utlfGrid.isEmpty();}
	/**
	 * An empty grid is stored as null, so gridIsAttached stays false; passing null detaches the
	 * grid.
	 */
	public static void setUTLFGrid(UTLFGrid<? extends UTLFMachine> grid){
		if(grid==null||grid.isEmpty()){
			utlfGrid=null;
		}else{
			utlfGrid=grid;
		}
	}
	/**
	 * Each "Servers" entry needs a Name. Its SSL flag defaults to the top-level "SSL" (false if
	 * absent) and selects the matching spec; Weight defaults to 1.0 and Bias to 0.0. With init
	 * null, one default Initializer is shared by all machines. The grid waits until ready and is
	 * shuffled, but it is not attached; call setUTLFGrid for that.
	 */
	public static UTLFGrid<UTLFMachine> createUTLFGrid(UDict gridDict,RemoteMachineSpec spec,UTLFMachineImpl.Initializer init) throws RemoteException,UTLFException,IOException,NotBoundException,MalformedURLException{
		if(init==null)init=new UTLFMachineImpl.Initializer();
		final boolean default_ssl=gridDict.getBoolean("SSL", false);
		UTLFGrid<UTLFMachine> grid=new UTLFGrid<UTLFMachine>(true);
		for(UDict sDict:gridDict.getObjectList(UDict.class,"Servers")){
			String server=sDict.getText("Name",null);
			if(server==null)continue;
			boolean ssl=sDict.getBoolean("SSL", default_ssl);
			grid.addMachine(
				server,
				ssl,
				spec.get(ssl),
				sDict.getReal("Weight", 1.0D),
				sDict.getReal("Bias", 0.0D),
				init
			);
		}
		grid.waitForReady();
		grid.shuffle();
		return grid;
	}
	/**
	 * Loads the machine spec from the default configuration using the top-level SSL flag, and
	 * gives each machine its own fresh Initializer.
	 */
	public static UTLFGrid<UTLFMachine> createUTLFGrid(UDict gridDict) throws RemoteException,UTLFException,IOException,NotBoundException,MalformedURLException{
		final boolean default_ssl=gridDict.getBoolean("SSL", false);
		RemoteMachineSpec spec=getRemoteMachineSpec(default_ssl, null);
		UTLFGrid<UTLFMachine> grid=new UTLFGrid<UTLFMachine>(true);
		for(UDict sDict:gridDict.getObjectList(UDict.class,"Servers")){
			String server=sDict.getText("Name",null);
			if(server==null)continue;
			boolean ssl=sDict.getBoolean("SSL", default_ssl);
			grid.addMachine(
				server,
				ssl,
				spec.get(ssl),
				sDict.getReal("Weight", 1.0D),
				sDict.getReal("Bias", 0.0D),
				new UTLFMachineImpl.Initializer()
			);
		}
		grid.waitForReady();
		grid.shuffle();
		return grid;
	}

	/**
	 * Returns the object stored under the empty path of the content dict, if it has the requested
	 * class. A null record, no content, or no match returns dv.
	 */
	public static <T extends UObject> T getSingleObject(Class<T> clas,UTLF u,T dv) throws UTLFException{
		if(u==null)return dv;
		UDict dict=u.getContentDict();
		if(dict==null)return dv;
		T uo=dict.getNodeObject(clas,"");
		if(uo==null)return dv;
		return uo;
	}
	/**
	 * Stores the content as a UData with the given MIME type under the empty key, which is where
	 * getSingleObject looks. The date is set to now; id, title and scope are set only when given.
	 */
	public static UTLF createEncapsulatedUTLF(UTLFId id,String title,CharSequence content,String mimetype,String scope) throws UTLFException{
		UTLF u=new UTLF();
		if(id!=null)u.setID(id);
		if(TextUtility.textIsValid(title))u.setTitle(title);
		u.setDateNow();
		UDict dict=new UDict();
		UData data=new UData(content);
		data.setDataType(mimetype);
		dict.addObject("",data);
		u.setContentDict(dict);
		if(TextUtility.textIsValid(scope))u.setScope(scope);
		return u;
	}

	/**
	 * These URIs are compared with nsURI+localname in the handler. Content and signature wrappers
	 * emit no tag, and key, dict and array names control line breaks.
	 */
	private static final String CLF_voContentString=UTLF.voContent.getURI().toString();
	private static final String CLF_voSignatureString=UTLF.voSignature.getURI().toString();
	private static final String CLF_enKeyString=UTLF.getBaseURI()+"key";
	private static final String CLF_enDictString=UTLF.getBaseURI()+"dict";
	private static final String CLF_enArrayString=UTLF.getBaseURI()+"array";
	/**
	 * Writes SAX events into buffer as indented XML text. A start tag's '>' is held in pp so
	 * endElement can close an element with no children as "/>"; any other output first writes the
	 * held '>'. out_text records that text was just written, so no newline or indent is put into
	 * text content.
	 */
	static class ContentLexicalFormHandler implements ContentHandler{
		StringBuilder buffer;
		int indent=0;
		boolean out_text=false;
		String pp;
		String prev_en="";
		ContentLexicalFormHandler(StringBuilder sb,int ii){
			buffer=sb;
			indent=ii;
		}
		private void putPP(){
			if(pp!=null)buffer.append(pp);
			pp=null;
		}
		/**
		 * Escapes the five XML special characters, keeps CR, LF and tab, and drops other controls
		 * 0x01 to 0x1F with a warning. It works by code point, so surrogate pairs stay intact; for
		 * example "a<b" plus a BEL character gives "a&lt;b".
		 */
		private void putChars(char[] ch,int start,int length){
			putPP();
			StringBuilder buf=new StringBuilder().append(ch,start,length).codePoints().mapToObj((cp)->{
				switch(cp){
				case '<':return "&lt;";
				case '>':return "&gt;";
				case '\'':return "&apos;";
				case '\"':return "&quot;";
				case '&':return "&amp;";
				case '\r':return "\r";
				case '\n':return "\n";
				case '\t':return "\t";
				default:
					if(0x01<=cp&&cp<0x20){
						System.err.println("WARNING: Character (0x"+Integer.toHexString(cp)+") is removed.");
						return "";
					}else{
						return String.valueOf(Character.toChars(cp));
					}
				}
			}).collect(StringBuilder::new, StringBuilder::append, StringBuilder::append);
			buffer.append(buf);
		}
		@Override
		public void characters(char[] ch, int start, int length) {
			putChars(ch, start, length);
			out_text=true;
		}

		@Override
		public void endDocument() {}
		@Override
		public void endPrefixMapping(String prefix) {}
		/**
		 * Ignorable whitespace is dropped so the source's spacing does not mix with the generated
		 * indentation.
		 */
		@Override
		public void ignorableWhitespace(char[] ch, int start, int length) {}
		/**
		 * Processing instructions are only printed to standard output, not copied into the buffer.
		 */
		@Override
		public void processingInstruction(String target, String data) {
			System.out.println("Target:"+target+" Data:"+data);
		}
		@Override
		public void setDocumentLocator(Locator locator) {}
		@Override
		public void skippedEntity(String name) {}
		@Override
		public void startDocument() {}
		@Override
		public void startPrefixMapping(String prefix, String uri) {}
		/**
		 * A wrapper element returns early and changes neither indent nor prev_en. A newline and
		 * indent come first unless text was just written, or the previous element was a key and
		 * this one is not a dict or array. So in <key>a</key><string>b</string> the string stays
		 * on the key's line, while a following <dict> starts a new line.
		 */
		@Override
		public void startElement(String nsURI, String localname, String qName,Attributes atts) {
			String en=nsURI+localname;
			putPP();
			if(CLF_voContentString.equals(en))return;
			if(CLF_voSignatureString.equals(en))return;
			if(!out_text&&
				(!prev_en.equals(CLF_enKeyString)||en.equals(CLF_enDictString)||en.equals(CLF_enArrayString))
			){
				buffer.append('\n');
				for(int i=0;i<indent;i++)buffer.append('\t');
			}
			buffer.append("<").append(qName);
			if(atts!=null){
				int len=atts.getLength();
				for(int i=0;i<len;i++){
					// '&' is escaped first so the ampersands of the entities added afterwards are
					// not escaped again.
					String value=atts.getValue(i).
						replaceAll(Pattern.quote("&"), Matcher.quoteReplacement("&amp;")).
						replaceAll(Pattern.quote(">"), Matcher.quoteReplacement("&gt;")).
						replaceAll(Pattern.quote("<"), Matcher.quoteReplacement("&lt;")).
						replaceAll(Pattern.quote("\""),Matcher.quoteReplacement("&quot;")).
						replaceAll(Pattern.quote("'"), Matcher.quoteReplacement("&apos;"));
					buffer.append(" ").append(atts.getQName(i)).append("=\"").append(value).append("\"");
				}
			}
			//処理予告を発行
			pp=">";
			indent++;
			out_text=false;
			prev_en=en;
		}
		/**
		 * If the start tag's '>' is still held, nothing was written inside, so "/>" closes it:
		 * <a></a> becomes <a/>. Otherwise a newline and indent come first unless text was just
		 * written, so <a>x</a> stays on one line. Wrappers may get a newline but never a closing
		 * tag.
		 */
		@Override
		public void endElement(String nsURI, String localname, String qName) {
			String en=nsURI+localname;
			indent--;
			//対応するstartElementの'>'が保留中なら空要素として閉じる
			if(">".equals(pp)){
				buffer.append("/>");
				pp=null;
			}else{
				if(!out_text){
					buffer.append('\n');
					for(int i=0;i<indent;i++)buffer.append('\t');
				}
				if(CLF_voContentString.equals(en))return;
				if(CLF_voSignatureString.equals(en))return;
				buffer.append("</").append(qName).append(">");
			}
			out_text=false;
			prev_en=en;
		}
	}
	/**
	 * Replays the DOM through an identity transform into ContentLexicalFormHandler; indent is the
	 * starting depth. On a TransformerException the error is printed and an empty string is
	 * returned.
	 */
	static public String createContentLexicalForm(Document document,int indent){
		String xml="";
		try {
			Transformer tr=UTLFFactory.getTransformer();
			StringBuilder sb=new StringBuilder();
			SAXResult sr=new SAXResult(new ContentLexicalFormHandler(sb,indent));
			DOMSource ds=new DOMSource(document);
			tr.transform(ds,sr);
			xml=sb.toString();
		} catch (TransformerException ex) {
			System.err.println(ex);
		}
		return xml;
	}

	/**
	 * Parses with the validating content parser, whose error handler rethrows, so both malformed
	 * and invalid XML end here as UTLFException.
	 */
	static Document parseDocument(CharSequence xml) throws UTLFException{
		Document doc=null;
		try {
			try(final StringReader sr=new StringReader(xml.toString())){
				doc=UTLFFactory.getContentParser().parse(new InputSource(sr));
			}
		}catch(SAXException | IOException ex){
			throw new UTLFException("UTLFContent.parseDocument(): ",ex);
		}
		return doc;
	}
}
