package jp.ac.ixteria.db.utlf;

import java.io.IOException;
import java.io.Serializable;
import java.io.StringReader;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.List;

import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.sax.SAXResult;
import javax.xml.transform.stream.StreamResult;

import jp.ac.ixteria.db.utlf.content.UArray;
import jp.ac.ixteria.db.utlf.content.UDict;
import jp.ac.ixteria.db.utlf.content.UInstance;
import jp.ac.ixteria.db.utlf.content.UObject;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.Attributes;
import org.xml.sax.ContentHandler;
import org.xml.sax.InputSource;
import org.xml.sax.Locator;
import org.xml.sax.SAXException;

/**
 * 
 * Content module of UTLF.
 * 
 */
public class UTLFContent implements Serializable,Cloneable {

	private static final String PREFIX = UTLF.getDefaultPrefix();
	private static final String EN = PREFIX+":"+UTLF.voContent.getLocalname();
	public static final String getEN() { return EN; }
	public static final String XML_HEADER = "<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<!DOCTYPE "+EN+" SYSTEM \""+"http://format.example/UTLF/content.dtd"+"\">\n<"+EN+" xmlns:"+PREFIX+"=\""+"http://format.example/UTLF/utlf#"+"\">\n";
	public static final String XML_TRAILER = "\n</"+EN+">";
					
	private static Document parseDocument(CharSequence xml) throws UTLFException {
		Document doc = null;
		// The fragment is wrapped in the fixed header and trailer, so callers pass only the inner
		// entity and an empty string yields a document holding just the empty root element.
		try (StringReader sr = new StringReader(XML_HEADER+xml+XML_TRAILER)) {
			doc = UTLFFactory.getContentParser().parse(new InputSource(sr));
		} catch(SAXException | IOException ex) {
			throw new UTLFException("UTLFContent.parseDocument(): ",ex);
		}
		return doc;
	}
	
	/**
	 * Strips the prefix namespace declaration from every descendant element, recursing depth
	 * first; the root keeps its own declaration from the header.
	 */
	private static void removeXmlNs(Element elem) {
		NodeList nl = elem.getChildNodes();
		if (nl == null) return;
		int len = nl.getLength();
		for (int i=0;i<len;++i) {
			Node n = nl.item(i);
			if (n instanceof Element) {
				Element e = (Element) n;
				e.removeAttribute("xmlns:"+UTLF.getDefaultPrefix());
				removeXmlNs(e);
			}
		}
	}
	
	/**
	 * make an empty Document (DOM) of Content module.
	 * @return org.w3c.dom.Document
	 */
	public static Document newDocument() {
		Document doc = null;
		try {
			doc = parseDocument("");
		} catch (UTLFException ex) {
			System.err.println(ex);
		}
		return doc;
	}

    /** Get content document
     * 
     * @return instance of org.w3c.dom.Document 
     */    
	public Document getDocument() {
		return makeDocument();
	}
	
	private UDict content;
	
	/** Get udict
     * 
     * @return udict of jp.ac.ixteria.db.utlf.content.UDict 
     */
	public UDict getDict() { return content; }

	/** get UObject of content
	 * If content is UDict and has a single element with the empty key, return element of the key.
	 * otherwise, return UDict
	 * @return UObject
	 */
	public UObject getObject() {
		// A dict whose single entry has the empty key is treated as a wrapper, so the wrapped
		// value is returned instead of the dict.
		if (content!=null && content.isSingleAndNullKeyed()) return content.getObject("");
		return content;
	}
	
	/** Get number of elements.
	 * @return number of elements.
	 */
	public int numberOfElements() {
		return (content!=null)?content.numberOfElements():0;
	}
	
    /** Get duplicate instace.
     * 
     * @return cloned instance. 
     * 
     */
	public UTLFContent duplicate() {
		try {
			// The shallow clone shares the dict with this instance, so the dict is duplicated next
			// to keep the two independent.
			UTLFContent con = (UTLFContent) this.clone();			
			if (con.content!=null) {
				con.content = con.content.duplicate();
			}
			return con;
		} catch (CloneNotSupportedException e) {}
		return null;
	}
		
	/**
	 * get list of value objects of specified class
	 * @param <T> class of value objects
	 * @param clas class of value objects
	 * @return list of value objects of specified class
	 */
	public <T extends UObject> List<T> getObjectList(Class<T> clas) {
		if (content==null) return new ArrayList<T>();
		// Same unwrapping rule as getObject: a lone empty-keyed entry is searched for objects of
		// the class; otherwise only the dict itself can match.
		if (content.isSingleAndNullKeyed()) return content.getObjectList(clas,"");
		List<T> list = new ArrayList<T>();
		if (clas.isInstance(content)) list.add(clas.cast(content));
		return list;
	}
	
	/**
	 * get list of UObject of content
	 * @return list of UObject
	 */
	public List<UObject> getObjectList() {
		if (content==null) return new ArrayList<UObject>();
		if (content.isSingleAndNullKeyed()) return content.getObjectList(UObject.class,"");
		List<UObject> list = new ArrayList<UObject>();
		list.add(content);
		return list;
	}

	
    /** Content module instance.
     * 
     * @param doc instance of org.w3c.dom.Document 
     */
	public UTLFContent(Document doc) {
		try {
			content = createContent(doc);
		} catch (UTLFException ex) {
			// A parse or build failure is only printed, leaving content null; callers then see
			// zero elements and empty lists.
			System.err.println(ex);
		}
	}
	
	

    /** Content module instance.
     * 
     * @param content_xml XML of Content module (entity of Content, not document). 
     */
	public UTLFContent(CharSequence content_xml) {
		try {
			Document doc = parseDocument(content_xml);
			removeXmlNs(doc.getDocumentElement());
			// Namespace declarations are removed before building so they do not reach the UObject
			// tree as ordinary attributes.
			content = createContent(doc);
		} catch (UTLFException ex) {
			System.err.println(ex);
		}
	}
	
    /** empty Content module instance.
     * 
     */
	public UTLFContent() {
		this("");
	}
	
	/**
	 * 
	 * @param udict instance of UTLF object.
	 */
	public UTLFContent(UDict udict) {
		content = udict;
	}
	
	/**
	 * 
	 * @param array instance of UTLF object.
	 */
	public UTLFContent(UArray array) {
		// An array is stored under the empty key, which makes getObject and getObjectList return
		// the array rather than the wrapping dict.
		content = new UDict();
		content.putObject("",array);
	}

	/**
	 * A null content yields the empty document; a wrapped single value becomes the root's child, otherwise the
	 * dict element's children are moved up so the dict tag itself is not emitted.
	 */
	private Document makeDocument() {
		Document doc = newDocument();
		if (content==null || doc==null) return doc;
		if (content.isSingleAndNullKeyed()) {
			UObject obj = content.getObject("");
			doc.getDocumentElement().appendChild(obj.createElement(doc));
		} else {
			Element de = doc.getDocumentElement();
			Element e = content.createElement(doc);
			// removeChild detaches the node before appending, so the loop ends once the dict
			// element is empty.
			for (Node n; (n=e.getFirstChild())!=null;) {
				de.appendChild(e.removeChild(n));
			}
		}
		String scope = getScope();
		// Scope is written as an attribute on the root element, not on the inner object.
		if (scope!=null) doc.getDocumentElement().setAttribute(UTLFScope.AN,scope);
		return doc;
	}

	/** get value of scope information.
	 * 
	 * @return value of scope information.
	 */
	public String getScope() {
		if (content==null) return null;
		return content.getScope();
	}

	/** set scope information.
	 * 
	 * @param scope value of scope information.
	 */
	public void setScope(String scope) {
		if (content==null) return;
		content.setScope(scope);
	}
	
    /** Content module XML
     * 
     * @return XML of content module (entity of Content). 
     */
	@Override
	public String toString() {
		Document document = makeDocument();
		if (document==null) return "";
		String xml = "";
		try {
			StringWriter sw = new StringWriter();
			Transformer tr = TransformerFactory.newInstance().newTransformer();
			// The system id comes from the DOCTYPE declared in the header, so the serialized text
			// keeps the same DTD reference.
			tr.setOutputProperty(OutputKeys.DOCTYPE_SYSTEM, document.getDoctype().getSystemId());
			tr.setOutputProperty(OutputKeys.INDENT, "yes");

			
			tr.transform(new DOMSource(document), new StreamResult(sw));
			sw.close();
			xml = sw.getBuffer().toString();

		} catch (TransformerException | IOException ex) {
			System.err.println(ex);
		}

		return xml;
	}
	
	private static final String CLF_voContentString = UTLF.voContent.getURI().toString();
	private static final String CLF_voSignatureString = UTLF.voSignature.getURI().toString();
	private static final String CLF_enKeyString = UTLF.getBaseURI()+"key";
	private static final String CLF_enDictString = UTLF.getBaseURI()+"dict";
	private static final String CLF_enArrayString = UTLF.getBaseURI()+"array";
	   
	private class ContentLexicalFormHandler implements ContentHandler {
		StringBuilder buffer;
		int indent = 0;
		boolean out_text = false;
		String pp;
		String prev_en = "";
		
		ContentLexicalFormHandler(StringBuilder sb,int startIndent) {
			buffer = sb;
			indent = startIndent;
		}
		
		/**
		 * The closing ">" of a start tag is held back so endElement can turn an element with no
		 * children into a self-closing tag.
		 */
		private void putPP() {
			if (pp!=null) buffer.append(pp);
			pp = null;
		}

		/**
		 * Control characters from 0x01 to 0x1F other than tab, newline and carriage return are
		 * dropped with a warning; markup characters and double quotes are escaped.
		 */
		private void putChars(char ch[], int start, int length) {
				putPP();
				for (int cp : (new StringBuilder()).append(ch,start,length).codePoints().toArray()) {
				    switch (cp) {
				    	default:
				    		if (0x01<=cp && cp<0x20) {
				    			System.err.println("WARNING: Character (0x"+Integer.toHexString(cp)+") is removed.");
				    		} else {
				    			buffer.appendCodePoint(cp);
				    		}
				    		break;
				        case '<':
				            buffer.append("&lt;");
				            break;
				        case '>':
				            buffer.append("&gt;");
				        	break;
				        case '&':
				            buffer.append("&amp;");
				        	break;
				        case '"':
				            buffer.append("&quot;");
				            break; 
				        case '\n':
				        case '\r':
				        case '\t':
				        		buffer.appendCodePoint(cp);
				        		break;
				    }
				}
		}
		
		@Override
		public void characters(char[] ch, int start, int length) {
			putChars(ch,start,length);
			out_text = true;
		}

		@Override public void endDocument() {}
		@Override public void startDocument() {}
		@Override public void ignorableWhitespace(char[] ch, int start, int length) {}
		@Override public void startPrefixMapping(String prefix, String uri) {}
		@Override public void endPrefixMapping(String prefix) {}
		@Override public void setDocumentLocator(Locator locator) {}
		@Override public void skippedEntity(String name) {}
		
		@Override
		public void startElement(String nsURI, String localname, String qName, Attributes atts) {
			String en = nsURI+localname;
			putPP();
			// The content and signature wrapper elements are not written; only their children
			// appear in the lexical form.
			if (CLF_voContentString.equals(en)) return;
			if (CLF_voSignatureString.equals(en)) return;
			
			if (!out_text) {
				// No line break follows text; after a key element, the next element stays on the
				// same line unless it is a dict or array, which starts a new indented line.
				if (!prev_en.equals(CLF_enKeyString) || en.equals(CLF_enDictString) || en.equals(CLF_enArrayString)) {
					buffer.append('\n');
					for (int i=0;i<indent;++i) buffer.append('\t');
				}
			}

			buffer.append("<").append(qName);
			if (atts!=null) {
				int len = atts.getLength();
				for (int i=0;i<len;++i) {
					// Ampersands are escaped first so the entities added for the other characters
					// are not escaped again.
					String value = atts.getValue(i).replaceAll("&","&amp;").replaceAll(">","&gt;").replaceAll("<","&lt;").replaceAll("\"","&quot;");					
					buffer.append(" ").append(atts.getQName(i)).append("=\"").append(value).append("\"");
				}
			}
	
			pp = ">";
			++indent;
			
			out_text =false;
			prev_en = en;
		}

		@Override
		public void endElement(String nsURI, String localname, String qName) {
			String en = nsURI+localname;
			--indent;
			
			if (">".equals(pp)) {
				buffer.append("/>");
				pp = null;
			} else {
				if (!out_text) {
					buffer.append('\n');
					for (int i=0;i<indent;++i) buffer.append('\t');
				}
				// The indent newline is still written before a skipped wrapper close, so the
				// output ends with a line break at the starting indent.
				if (CLF_voContentString.equals(en)) return;
				if (CLF_voSignatureString.equals(en)) return;
				buffer.append("</").append(qName).append(">");
			}
			out_text =false;
			
			prev_en = en;
		}

		@Override
		public void processingInstruction(String target, String data) {
			System.out.println("Target:"+target+" Data:"+data);
			
		}
		
	}
	
    /** get Lexical Form of Content module
     * @param indent initial indent level (for ContentProvider). 
     * @return Lexical Form string. 
     */
	public String getContentLexicalForm(final int indent) {
		if (content==null) return "";
		String xml = "";
		Document document = makeDocument();
		try {
			Transformer tr = TransformerFactory.newInstance().newTransformer();
			tr.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
			tr.setOutputProperty(OutputKeys.INDENT, "yes");

			StringBuilder sb = new StringBuilder();
			SAXResult sr = new SAXResult(new ContentLexicalFormHandler(sb,indent));
			DOMSource ds = new DOMSource(document);
			tr.transform(ds, sr);
			xml = sb.toString();
		} catch (TransformerException ex) {
			System.err.println(ex);
		}

		return xml;
	}
	
    /** get Lexical Form of Content module
     * 
     * @return Lexical Form string. 
     */
	public String getContentLexicalForm() {
		// The default starting indent is two tab levels.
		return getContentLexicalForm(2);
	}
	
	private static UDict createContent(Document doc) throws UTLFException {
		Element elem = doc.getDocumentElement();
		if (elem==null) return null;
		NodeList nl = elem.getChildNodes();
		int len = nl.getLength();
		for (int i=0;i<len;++i) {
			Node n = nl.item(i);
			if (n instanceof Element) {
				// Only the first child element of the root is built; later siblings are ignored,
				// and with none the content is null.
				return UInstance.createTop((Element)n);
			}
		}
		return null;
	}
	
}
