/*
 * Keeps a UDict as the body of a content XML document and converts it both ways. The string
 * constructors wrap an XML fragment in XML_HEADER and XML_TRAILER and parse it with UTLFFactory.
 * They strip inner namespace declarations and build the UDict from the first child element through
 * UInstance.createTop. makeDocument goes the other way: it builds a fresh document, appends the
 * dict's element content and the scope attribute, and toString and getContentLexicalForm both use
 * it. A dict whose only key is the empty string, as the UArray constructor builds, is unwrapped to
 * its single value by the accessors and by serialization.
 */
package jp.ac.ixteria.db.utlf;

import java.io.IOException;
import java.io.Serializable;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.List;

import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import jp.ac.ixteria.db.utlf.content.UArray;
import jp.ac.ixteria.db.utlf.content.UDict;
import jp.ac.ixteria.db.utlf.content.UInstance;
import jp.ac.ixteria.db.utlf.content.UObject;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * <p>このクラスはUTLFのコンテントを収録します。</p>
 */
public class UTLFContent implements Serializable,Cloneable{
	private static final String PREFIX=UTLF.getDefaultPrefix();
	/**
	 * Static fields initialise in textual order, so PREFIX must come before EN, and EN before
	 * XML_HEADER and XML_TRAILER, or those strings would contain "null".
	 */
	private static final String EN = PREFIX + ":" + UTLF.voContent.getLocalname();
	/**
	 * <p>このクラスのXMLにおけるトップレベル要素を取得します。</p>
	 * @return トップレベル要素
	 */
	public static final String getEN() { return EN; }
	/**
	 * <p>XMLのヘッダです。</p>
	 */
	public static final String XML_HEADER =
			"<?xml version=\"1.0\" encoding=\"utf-8\"?>\n" +
			"<!DOCTYPE " + EN +  " SYSTEM \"" + UTLFFactory.CONTENT_DTD +  "\">\n" +
			"<" + EN + " xmlns:" + PREFIX + "=\"" + UTLF.getBaseURI() + "\">\n";
	/**
	 * <p>XMLの末尾です。</p>
	 */
	public static final String XML_TRAILER = "\n</" + EN + ">";

	/**
	 * Only descendants are touched: the loop starts from the children of elem, so the top element
	 * keeps the namespace declaration that XML_HEADER gave it.
	 */
	private static void removeXmlNs(Element elem){
		NodeList nl = elem.getChildNodes();
		if(nl == null) return;
		int len = nl.getLength();
		// len is read once; removing attributes does not change the child list, so the indexes
		// stay valid during the loop.
		for(int i=0;i<len;i++){
			Node n = nl.item(i);
			if( n instanceof Element ){
				Element e = (Element) n;
				e.removeAttribute("xmlns:"+UTLF.getDefaultPrefix());
				removeXmlNs(e);
			}
		}
	}
	
	/**
	 * <p>CONTENTの空文書を作成します。</p>
	 * @return 空のDocumentオブジェクト，失敗した場合はnullを返す。
	 */
	public static Document newDocument() {
		Document doc;
		try{
			// Header plus trailer with nothing between yields an empty top element that still
			// carries the DOCTYPE and the namespace declaration.
			doc = UTLFFactory.parseDocument(XML_HEADER + XML_TRAILER);
		}catch(UTLFException ex){
			System.err.println(ex);
			return null;
		}
		return doc;
	}

	/**
	 * <p>Documentを構築して返します。
	 * 同じインスタンスが返る事はありません。</p>
	 * @return　Documentオブジェクト
	 */
	public Document getDocument(){
		Document doc = makeDocument();
		return doc;
	}

	/**
	 * <p>このUTLFContent中のUDict中の属性の値を内容とするリストを返します。
	 * クラスは指定可能です。</p>
	 * @param <T> UObjectの継承クラス
	 * @param clas 取得したいクラス
	 * @return 属性の値を内容とするリスト
	 */
	public <T extends UObject>List<T> getObjectList(Class<T> clas){
		List<T> list = new ArrayList<>();
		if(content == null) return list;
		// With a single empty-key entry, the values stored under "" are returned through the
		// dict's own typed lookup instead of the dict itself.
		if( content.isSingleAndNullKeyed() ) return content.getObjectList(clas,"");
		// Otherwise the dict is the only candidate, so for example getObjectList(UArray.class) on
		// a multi-key dict yields an empty list.
		if(clas.isInstance(content)) list.add(clas.cast(content));
		return list;
	}
	/**
	 * <p>このUTLFContentにおけるUDict内の属性の値を内容とするリストを返します。</p>
	 * @return 属性の値を内容とするリスト
	 */
	public List<UObject> getObjectList(){
		List<UObject> list = new ArrayList<>();
		if(content == null) return list;
		if( content.isSingleAndNullKeyed() ) {
			return content.getObjectList(UObject.class,"");
		}
		// Unlike the typed overload, the dict is always added here, since every UDict is a
		// UObject.
		list.add(content);
		return list;
	}

	 /**
     * <p>このUTLFContentに格納されたUDictを取得します。</p>
     */
    public UDict getDict(){ return content; }
	/**
	 * <p>このUTLFContentに格納されたUObjectを取得します。
	 * 本来なら，UDictを取り出すべきですが，
	 * 唯一のキーが空文字列でUObjectを値とするものの場合は，
	 * そのUObjectを取得します</p>
	 */
	public UObject getObject(){
		if( content != null && content.isSingleAndNullKeyed() ) {
			return content.getObject("");
		}
		return content;
	}
	/**
	 * <p>このUTLFContentに格納されているUObjectの総数を取得します。</p>
	 */
	public int numberOfElements(){
		return content != null ? content.numberOfElements(): 0;
	}
	/**
	 * @exclude
	 */
	public UTLFContent duplicate(){
		UTLFContent con;
		try{
			// Object.clone copies only the reference to content, so it is replaced with
			// content.duplicate() to avoid sharing one UDict between the two instances.
			con = (UTLFContent) clone();
			if(con.content != null) con.content = con.content.duplicate();
		}catch(CloneNotSupportedException e){
			return null;
		}
		return con;
	}

	/**
	 * 本体を表すUDict
	 */
	private UDict content;

	/**
	 * <p>XMLを読み込んでUTLFContentインスタンスを作成します。</p>
	 * @param doc 読み込み対象のDocument
	 */
	public UTLFContent(Document doc) {
		try{
                Document document = doc;
                // On a parse error the message is printed and content stays null, so the instance
                // acts as empty: numberOfElements gives 0 and getObject gives null.
                this.content = createContent(document);
		}catch(UTLFException ex){
			System.err.println(ex);
		}
	}
	/**
	 * <p>
	 * 宣言および要素を除いたXML部分を与えてUTLFContentインスタンスを作成します。
	 * 具体的に以下のようになります。
	 * </p>
	 * <pre>{@code
	 * <C:Content xmlns:C="http://.../UTLF/utlf#">
   	 * CONTENT_STRING
	 * </C:Content>
	 * }</pre>
	 * @param content_xml XMLからCONTENTのに相当する部分を抜き出したもの
	 * @throws UTLFException XMLの解析に問題があった場合
	 */
	public UTLFContent(CharSequence content_xml) throws UTLFException {
                // The fragment becomes the body of the top element. For the empty fragment from
                // the no-argument constructor, createContent finds no element child and content
                // ends up null.
                Document document = UTLFFactory.parseDocument(XML_HEADER + content_xml + XML_TRAILER);
                // This string path strips the inner xmlns declarations; the Document constructor
                // does not.
                removeXmlNs(document.getDocumentElement());
                this.content = createContent(document);
	}
	/**
	 * @exclude
	 * @throws UTLFException XMLの解析に問題があった場合
	 */
	public UTLFContent() throws UTLFException{
		this("");
	}
	/**
	 * <p>このUTLFContentインスタンスを活性化するUDictを与えてインスタンスを作成します。</p>
	 * @param udict 活性化するUDict
	 */
	public UTLFContent(UDict udict){
		content = udict;
	}
	/**
	 * <p>このUTLFContentインスタンスを活性化する配列を与えてインスタンスを作成します。
	 * 唯一のキーが空文字列でUObjectを値とするものになるので，注意する必要があります。</p>
	 * @param array 活性化する配列
	 */
	public UTLFContent(UArray array){
		// The array is stored under the empty key, which is the single-value shape the accessors
		// and makeDocument unwrap.
		content = new UDict();
		content.putObject("", array);
	}

	/**
     * コンテントなしでもDocumentを返す。
     */
    private Document makeDocument(){
		// A new document is built on every call, which is why getDocument never returns the same
		// instance twice.
		Document doc = newDocument();
		if(doc == null) return null;
		String scope;
		if(content != null){
			if(content.isSingleAndNullKeyed()){
				UObject obj = content.getObject("");
				// The wrapped value becomes the direct child of the top element, so the empty-key
				// entry itself does not appear in the XML.
				doc.getDocumentElement().appendChild(obj.createElement(doc));
			} else {
				Element de = doc.getDocumentElement();
				// The dict's own element is discarded: its children are moved one by one into the
				// top element, so the entries sit directly under it.
				Element e = content.createElement(doc);
				Node n;
				while( (n=e.getFirstChild()) != null ) de.appendChild(e.removeChild(n));
			}
		}
		scope = getScope();
		// The scope attribute is added only when content exists and has a non-null scope.
		if (scope != null) doc.getDocumentElement().setAttribute(UTLFScope.AN, scope);
		return doc;
    }

    public String getScope(){
    	if( content == null )return null;
    	return content.getScope();
    }
    public void setScope(String scope){
    	// Without content the scope cannot be stored and the call does nothing.
    	if( content == null )return;
    	content.setScope(scope);
    }


	@Override
	public String toString() {
        Document document = makeDocument();
        // An empty string is returned when the document cannot be built.
        if(document == null) return "";
        String xml = "";
        try {
        	// The system id comes from the DOCTYPE that XML_HEADER put into every document from
        	// newDocument. On a transform failure the error is printed and "" is returned.
        	Transformer tr = UTLFFactory.getTransformer(document.getDoctype().getSystemId());
        	StringWriter sw = new StringWriter();
        	tr.transform(new DOMSource(document), new StreamResult(sw));
        	sw.close();
        	xml = sw.getBuffer().toString();
        }catch(TransformerException | IOException ex){
            System.err.println(ex);
        }
        return xml;
    }

    /**
	 * <p>CONTENTのXMLから宣言と最上位要素を除いた部分を取得します。</p>
	 * @param indent インデント文字数
	 */
	public String getContentLexicalForm(int indent){
		// Without content this returns "" without building a document.
		if(content == null) return "";
		return UTLFFactory.createContentLexicalForm(makeDocument(),indent);
	}

	/**
	 * <p>CONTENTのXMLから宣言と最上位要素を除いた部分を取得します。</p>
	 */
	public String getContentLexicalForm(){
		return getContentLexicalForm(2);
	}

	/**
	 * <p>CONTENTのXMLから、UDictを構築し返します。</p>
	 */
	private static UDict createContent(Document doc) throws UTLFException {
		// Only the first element child of the top element is used; text such as whitespace is
		// skipped, and later elements are ignored. null is returned if there is none.
		Element elem = doc.getDocumentElement();
    	if( elem == null ) return null;
    	NodeList nl = elem.getChildNodes();
    	int len=nl.getLength();
    	for(int i=0;i<len;i++){
    		Node n = nl.item(i);
    		if( n instanceof Element ) return UInstance.createTop((Element)n);
    	}
    	return null;
    }
}
