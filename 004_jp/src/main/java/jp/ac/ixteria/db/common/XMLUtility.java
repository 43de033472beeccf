/*
 * Reads XML into lightweight wrappers, walks it with configurable retrievers that report unhandled
 * parts, and writes DOM documents back out. Parsing goes through xmlCreateBuilder, which returns a
 * builder for xmlParse, and the XMLElement and XMLAttribute wrappers delegate to the static
 * xml_get* helpers. A retriever tree is built from XMLUniversalRetriever entries keyed by
 * attribute or element name. Its retrieve call descends the wrapped tree and sends every unmatched
 * attribute, child or text to an XMLRetrCtxt, which logs it with a dotted path. Factory and
 * transformer creation run under one shared static lock, which callers can take over by clearing
 * do_module_lock.
 */
package jp.ac.ixteria.db.common;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.Reader;
import java.io.Serializable;
import java.io.Writer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.locks.ReentrantLock;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.sax.SAXResult;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.DocumentType;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.Text;
import org.xml.sax.Attributes;
import org.xml.sax.ContentHandler;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;
import org.xml.sax.Locator;
import org.xml.sax.SAXException;

public class XMLUtility
{
	/**
	 * Fair lock, so waiting threads acquire it in arrival order; it only guards creation of the
	 * JAXP factories in this class.
	 */
	private static ReentrantLock _xml_module_lock = new ReentrantLock(true);
	public static boolean do_module_lock = true;	// まとめてLockするなら、これをfalseにして、他からstatic lockを呼ぶ。
	
	/**
	 * Locks only when do_module_lock is true; every call is paired with xml_module_unlock in a
	 * finally block, so the same flag value must hold across both calls.
	 */
	public static void xml_module_lock()
	{
		if (do_module_lock)
			_xml_module_lock.lock();
	}
	
	public static void xml_module_unlock()
	{
		if (do_module_lock)
			_xml_module_lock.unlock();
	}
	
	/**
	 * Returns null when a ParserConfigurationException is raised, for example when the factory
	 * rejects one of the feature settings, so xmlParse must be able to take a null parser. Only
	 * the factory setup runs under the module lock; the builder itself is created after the lock
	 * is released.
	 */
	public static final DocumentBuilder xmlCreateBuilder(boolean nsAware, boolean ignoreWS, boolean validating, EntityResolver enRes)
	{
		DocumentBuilder parser = null;
		try{
			DocumentBuilderFactory factory = null;
			xml_module_lock(); try{
				factory = DocumentBuilderFactory.newInstance();
				factory.setNamespaceAware(nsAware);
				factory.setIgnoringElementContentWhitespace(ignoreWS);
				factory.setValidating(validating);
				// External general and parameter entities and XInclude are switched off, so
				// parsing resolves no external content through these paths.
				factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
				factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
				factory.setXIncludeAware(false);
			}finally{ xml_module_unlock(); }
			parser = factory.newDocumentBuilder();
			if (enRes != null)
				parser.setEntityResolver(enRes);
		}catch(ParserConfigurationException ex){
			System.err.println(ex);
		}
		return parser;
	}
	
    // ================================================================
    // Payload
    // ================================================================
	
	public static final XMLElement xmlParse(DocumentBuilder parser, Reader reader)
	{
		// A null parser, which xmlCreateBuilder can return, yields null rather than an exception,
		// as does any parse or I/O failure, after the error is printed to System.err.
		if (parser == null)
			return null;
		try{
			Document document = parser.parse(new InputSource(reader));
			if (document == null)
				return null;
			return new XMLElement(document.getDocumentElement());
		}catch(SAXException | IOException ex){
			System.err.println(ex);
			return null;
		}
	}
	
	/**
	 * Returns the node's attributes in NamedNodeMap order; a node that has no attribute map, such
	 * as a text node, gives an empty list rather than null.
	 */
	public static final List<Node> xml_getAttributes(Node node)
	{
		List<Node> list = new ArrayList();
		NamedNodeMap nnm = node.getAttributes();
		if (nnm != null){
			int length = nnm.getLength();
			for(int i = 0; i < length; i++)
				list.add(nnm.item(i));
		}
		return list;
	}

	public static final String xml_getAttribute(Node node, String name)
	{
		NamedNodeMap nnm = node.getAttributes();
		if (nnm != null){
			Node item = nnm.getNamedItem(name);
			if (item != null)
				return item.getNodeValue();
		}
		return null;
	}
	
	/**
	 * Walks from the first child through getNextSibling and keeps only Element nodes, so text,
	 * comments and processing instructions are skipped; a node with no children gives an empty
	 * list.
	 */
	public static final List<Element> xml_getChildren(Node node)
	{
		NodeList nl;
		Node n;
		List<Element> list = new ArrayList();
		nl = node.getChildNodes();
		if (nl == null)
			return list;
		for(n = nl.item(0); n != null; n = n.getNextSibling()){
			if (n instanceof Element)
				list.add((Element) n);
		}
		return list;
	}
	
	/**
	 * Returns the first direct child element whose node name equals name. When none matches, the
	 * loop ends with node null, so null is returned.
	 */
	public static final Element xml_getElementNode(Element parent, String name)
	{
		Node node = null;
		for(node = parent.getFirstChild(); node != null; node = node.getNextSibling()){
			if (node.getNodeType() == Node.ELEMENT_NODE){
				if (node.getNodeName().equals(name))
					break;
			}
		}
		return (Element) node;
	}
	
	/**
	 * Joins only direct children of type TEXT_NODE. CDATA sections have their own node type and
	 * are left out, as is text inside nested elements. A null node gives "".
	 */
	public static final String xml_getNodeText(Node node)
	{
		NodeList nl;
		Node n;
		if (node == null)
			return ("");
		String text = "";
		nl = node.getChildNodes();
		if (nl == null)
			return (text);
		for(n = nl.item(0); n != null; n = n.getNextSibling()){
			if (n.getNodeType() == Node.TEXT_NODE){
				text += ((Text) n).getData();
			}
		}
		return (text);
	}
	
    // ================================================================
    // XMLNode
    // ================================================================
	
	public static abstract class XMLNode implements Iterable<XMLElement>
	{
		/**
		 * Set by the subclass constructors; every accessor assumes it is non-null.
		 */
		protected Node node;
		
		public Node node()
		{
			return node;
		}
		
		public String name()
		{
			String n = node.getNodeName();
			if (n == null)
				n = "";
			return n;
		}
		
		abstract public String value();
		
		abstract public List<XMLAttribute> attributes();
		
		abstract public List<XMLElement> children();
		
		abstract public String attribute(String name);
		
		abstract public int attributeInteger(String name, int dv);
		
		abstract public long attributeLong(String name, long dv);
		
		/**
		 * Iterating any XMLNode visits a freshly built list of its child elements, so an
		 * XMLAttribute iterates nothing.
		 */
		final public Iterator<XMLElement> iterator()
		{
			return children().iterator();
		}
	}
	
	/**
	 * Leaf wrapper for an attribute node: it has no attributes or children, and its typed getters
	 * just return the given default.
	 */
	public static class XMLAttribute extends XMLNode
	{
		public XMLAttribute(Node n)
		{
			node = n;
		}
		
		public String value()
		{
			return node.getNodeValue();
		}
		
		public List<XMLAttribute> attributes()
		{
			return new ArrayList();
		}
		
		public List<XMLElement> children()
		{
			return new ArrayList();
		}
		
		public String attribute(String name)
		{
			return null;
		}

		public int attributeInteger(String name, int dv)
		{
			return dv;
		}
		
		public long attributeLong(String name, long dv)
		{
			return dv;
		}
	}
	
	public static class XMLElement extends XMLNode
	{
		public XMLElement(Node n)
		{
			node = n;
		}
		
		public List<XMLAttribute> attributes()
		{
			List<XMLAttribute> list = new ArrayList();
			for (Node n : xml_getAttributes(node))
				list.add(new XMLAttribute(n));
			return list;
		}
		
		public List<XMLElement> children()
		{
			List<XMLElement> list = new ArrayList();
			for (Node n : xml_getChildren(node))
				list.add(new XMLElement(n));
			return list;
		}

		/**
		 * Follows path one element name per level through direct children and collects every
		 * match. For example, ["a","b"] returns each child named b of each child named a; an empty
		 * path returns this element alone.
		 */
		public List<XMLElement> findDecendants(List<String> path)
		{
			List<XMLElement> list = new ArrayList();
			if (path.isEmpty())
			{
				list.add(this);
				return list;
			}
			for (XMLElement n : children(path.get(0)))
				list.addAll(n.findDecendants(path.subList(1, path.size())));
			return list;
		}
		
		public String attribute(String name)
		{
			NamedNodeMap nnm = node.getAttributes();
			if (nnm != null)
			{
				Node attr = nnm.getNamedItem(name);
				if (attr != null)
					return attr.getNodeValue();
			}
			return null;
		}

		public int attributeInteger(String name, int dv)
		{
			String value = attribute(name);
			// An attribute that is missing or rejected by TextUtility.textIsInteger yields the
			// default dv instead of an exception.
			if (TextUtility.textIsInteger(value))
				return TextUtility.textToInteger(value);
			return dv;
		}
		
		public long attributeLong(String name, long dv)
		{
			String value = attribute(name);
			if (TextUtility.textIsLong(value))
				return TextUtility.textToLong(value);
			return dv;
		}
		
		/**
		 * getTextContent concatenates text from all descendants, whereas text() keeps only direct
		 * text children.
		 */
		public String value()
		{
			return node.getTextContent();
		}
		
		public String text()
		{
			return xml_getNodeText(node);
		}

		public int textInteger()
		{
			return TextUtility.textToInteger(text());
		}
		
		/**
		 * Compares node names exactly, so a prefixed name such as "x:a" does not match "a".
		 */
		public List<XMLElement> children(String name)
		{
			List<XMLElement> list = new ArrayList();
			for (XMLElement n : this)
			{
				if (n.name().equals(name))
					list.add(n);
			}
			return list;
		}

		public XMLElement child(String name)
		{
			for (XMLElement n : this)
			{
				if (n.name().equals(name))
					return n;
			}
			return null;
		}
	}
	
	//================================================================
	// XMLRetriever
	//================================================================

	private static final String PrefixATTR = "[A]";
	/**
	 * The two prefixes keep attribute and element entries apart in one retriever map, so an
	 * attribute and a child element with the same name can have different retrievers.
	 */
	private static final String PrefixNODE = "[N]";

    //----------------------------------------------------------------
    // XMLRetrieverContext
    //----------------------------------------------------------------
	
	public static class XMLRetrCtxt implements Cloneable
	{
		protected ArrayList<String> path;
		public PrintWriter logger;
		
		public XMLRetrCtxt(XMLNode node, PrintWriter log)
		{
			path = new ArrayList();
			path.add(node.name());
			logger = log;
		}
		
		/**
		 * Joins path segments with dots, so ["root","item"] becomes "root.item".
		 */
		private CharSequence pathToString()
		{
			StringBuilder sb = new StringBuilder();
			for(String s: path)
			{
				if (TextUtility.textIsValid(sb))
					sb.append(".");
				sb.append(s);
			}
			return sb;
		}
		
		/**
		 * A shallow clone: the copy shares the logger and, until push replaces it, the path list.
		 */
		public XMLRetrCtxt duplicate()
		{
			try{
				return (XMLRetrCtxt) super.clone();
			}catch(CloneNotSupportedException ex){
				if (logger == null)
					ex.printStackTrace(System.err);
				else
					ex.printStackTrace(logger);
				return null;
			}
		}
		
		/**
		 * Returns a new context whose path is a fresh copy extended by name, so the caller's
		 * context keeps its path. If cloning fails, the unchanged context is returned instead.
		 */
		public XMLRetrCtxt push(String name)
		{
			XMLRetrCtxt ctxt = duplicate();
			if (ctxt == null)
				return this;
			ctxt.path = new ArrayList(path);
			ctxt.path.add(name);
			return ctxt;
		}
		
		public XMLRetrCtxt push(XMLNode node)
		{
			return push(node.name());
		}
		
		/**
		 * Reports every attribute of node as unprocessed, under a path that includes node's own
		 * name.
		 */
		public void checkAttributes(XMLNode node)
		{
			XMLRetrCtxt ctx = push(node);
			for(final XMLAttribute attr: node.attributes())
				ctx.warningNoProcess(attr);
		}
		
		public void checkChildren(XMLNode node)
		{
			XMLRetrCtxt ctx = push(node);
			for(final XMLElement n: node)
				ctx.warningNoProcess(n);
		}
		
		/**
		 * Text that collapses to nothing under textToOneLine is not reported. The element's own
		 * name is printed after the path, so callers pass the parent's context rather than one
		 * already pushed with this node.
		 */
		public void checkText(XMLNode xnode)
		{
			if (logger == null)
				return;
			if (xnode instanceof XMLElement){
				final XMLElement node = (XMLElement) xnode;
				String text = node.text();
				if (!TextUtility.textIsValid(text))
					return;
				text = TextUtility.textToOneLine(text);
				if (!TextUtility.textIsValid(text))
					return;
				logger.print("WARNING Text: ");
				if (! path.isEmpty())
					logger.print(pathToString() + ".");
				logger.print(node.name());
				if (TextUtility.textIsValid(text))
					logger.print("=\"" + text  + "\"");
				logger.println();
				return;
			}
		}
		
		/**
		 * For an element, prints its name, then each attribute as [name=value], each child element
		 * name in parentheses, and its direct text. For example, path root and <item id="3"/> give
		 * "Warning No Process (Node): root.item[id=3]".
		 */
		public void warningNoProcess(XMLNode xnode)
		{
			if (logger == null)
				return;
			if (xnode instanceof XMLElement){
				final XMLElement node = (XMLElement) xnode;
				logger.print("Warning No Process (Node): ");
				if (! path.isEmpty())
					logger.print(pathToString() + ".");
				logger.print(node.name());
				for(final XMLAttribute attr: node.attributes())
					logger.print("[" + attr.name() + "=" + attr.value()  + "]");
				for(final XMLElement n: node)
					logger.print("(" + n.name() + ")");
				String value = node.text();	// 直接の子テキストのみ (getTextContent は子孫のテキストも連結する)
				if (TextUtility.textIsValid(value))
					logger.print("=\"" + value  + "\"");
				logger.println();
			}
			else if (xnode instanceof XMLAttribute){
				final XMLAttribute attr = (XMLAttribute) xnode;
				logger.print("Warning No Process (Attr): ");
				if (! path.isEmpty())
					logger.print(pathToString() + "[");
				logger.print(attr.name());
				String value = attr.value();
				if (TextUtility.textIsValid(value))
					logger.print("=\"" + value  + "\"");
				logger.println("]");
			}
		}
		
		public void printWarning(String s)
		{
			if (logger == null)
				return;
			logger.print("WARNING: ");
			if (! path.isEmpty())
				logger.print(pathToString() + ".");
			logger.println(s);
		}
	}
	
    //----------------------------------------------------------------
    // XMLRetriever
    //----------------------------------------------------------------
	
	public static interface XMLRetriever<C extends XMLRetrCtxt>
	{
		/**
		 * Implementations return true when the node was taken; XMLListRetriever adds the retriever
		 * only on true, and XMLMapRetriever stores a keyed entry only on true.
		 */
		boolean retrieve(XMLNode node, C ctx);
		
		/** 子が決まるまでにすることを記述する。 */
		void preProcess(C ctx);

		/** 子が決まってからすることを記述する。 */
		void postProcess(C ctx);
		
		/**
		 * Drops creator and processor references, recursing into nested retrievers.
		 */
		void clearCreator(C ctx);
		

		String getText();
		
		boolean hasValidText();
		
		String getAsText(String dv);
		
		double getAsReal(double dv);
		
		long getAsLong(long dv);

		int getAsInteger(int dv);
	}
	
	/**
	 * Callback run before or after a child retriever's retrieve, for example to create or store
	 * the object being filled.
	 */
	@FunctionalInterface
	public static interface XMLRetrOp<C extends XMLRetrCtxt>
	{
		void operate(C ctx);
	}
	
	/**
	 * Retriever that can name the key under which XMLMapRetriever stores it, computed after its
	 * retrieve has run.
	 */
	public static interface XMLKeyValueRetriever<K, C extends XMLRetrCtxt> extends XMLRetriever<C>
	{
		K getKey(final C ctx);
	}
	
	public static interface XMLCollectionRetriever<C extends XMLRetrCtxt> extends XMLRetriever<C>
	{}
	
	@FunctionalInterface
	public static interface XMLRetrieverCreator<R extends XMLRetriever<C>, C extends XMLRetrCtxt>
		{
			R createRetriever();
		}
	
    //----------------------------------------------------------------
    // XMLTextRetriever
    //----------------------------------------------------------------
	
	public static class XMLTextRetriever<C extends XMLRetrCtxt> implements XMLRetriever<C>, Serializable
	{
		String text;
		
		public boolean retrieve(XMLNode node, C ctx)
		{
			final String value = node.value();
			// A second call with a different value logs a duplicate warning; the last value is the
			// one kept either way.
			if (TextUtility.textIsValid(text)) {
				if (!text.equals(value))
					ctx.printWarning(node.name() + " is duplicated (\"" + text + "\" -> \"" + value + "\")");
			}
			text = value;
			return true;
		}
		
		public void preProcess(C ctx)
		{}
		
		public void postProcess(C ctx)
		{}
		
		public void clearCreator(C ctx)
		{}
		
		public String getText()
		{
			return text;
		}
		
		public boolean hasValidText()
		{
			return TextUtility.textIsValid(text);
		}
		
		public String getAsText(String dv)
		{
			return TextUtility.textIsValid(text) ? text : dv;
		}
		
		public double getAsReal(double dv)
		{
			return TextUtility.textIsValid(text) ? TextUtility.textToReal(text, dv) : dv;
		}
		
		public long getAsLong(long dv)
		{
			return TextUtility.textIsValid(text) ? TextUtility.textToLong(text, dv) : dv;
		}

		public int getAsInteger(int dv)
		{
			return TextUtility.textIsValid(text) ? TextUtility.textToInteger(text, dv) : dv;
		}


	}
	
	/**
	 * Each subclass in this chain calls super.retrieve and then adds its own check, so an
	 * XMLIntegerRetriever can print the real, long and integer warnings for the same text. The
	 * text is stored whether or not it passes.
	 */
	public static class XMLRealRetriever<C extends XMLRetrCtxt> extends XMLTextRetriever<C> implements Serializable
	{
		private double dv_real;
		
		/**
		 * Default used by getReal when there is no valid text or it does not parse; the long and
		 * integer subclasses pass their default up this chain, widened to double.
		 */
		public XMLRealRetriever(double dv)
		{
			dv_real = dv;
		}
		
		@Override
		public boolean retrieve(XMLNode node, C ctx)
		{
			super.retrieve(node, ctx);
			if (hasValidText() && !TextUtility.textIsReal(text))
				ctx.printWarning(node.name() + " : " + text + " is not real.");
			return true;
		}
		
		public double getReal()
		{
			return getAsReal(dv_real);
		}
	}
	
	public static class XMLLongRetriever<C extends XMLRetrCtxt> extends XMLRealRetriever<C> implements Serializable
	{
		private long dv_long;
		
		public XMLLongRetriever(long dv)
		{
			super(dv);
			dv_long = dv;
		}
		
		@Override
		public boolean retrieve(XMLNode node, C ctx)
		{
			super.retrieve(node, ctx);
			if (hasValidText() && !TextUtility.textIsLong(text))
				ctx.printWarning(node.name() + " : " + text + " is not long.");
			return true;
		}
		
		public long getLong()
		{
			return getAsLong(dv_long);
		}
	}
	
	public static class XMLIntegerRetriever<C extends XMLRetrCtxt> extends XMLLongRetriever<C> implements Serializable
	{
		private int dv_int;
		
		public XMLIntegerRetriever(int dv)
		{
			super(dv);
			dv_int = dv;
		}
		
		@Override
		public boolean retrieve(XMLNode node, C ctx)
		{
			super.retrieve(node, ctx);
			if (hasValidText() && !TextUtility.textIsInteger(text))
				ctx.printWarning(node.name() + " : " + text + " is not integer.");
			return true;
		}
		
		public int getInteger()
		{
			return getAsInteger(dv_int);
		}
	}
	
    //----------------------------------------------------------------
    // XMLUniversalRetriever
    //----------------------------------------------------------------
	
	public static class XMLUniversalRetriever<C extends XMLRetrCtxt> implements XMLRetriever<C>, Serializable
	{
		/**
		 * Created on the first add call; while it is null, every attribute and child is reported
		 * as unprocessed.
		 */
		private Map<String, XMLRetriever<C>> m_retrs = null;
		protected XMLTextRetriever<C> textRetriever = null;
		
		XMLRetrOp<C> preProcessor;
		XMLRetrOp<C> postProcessor;
		
		public XMLUniversalRetriever()
		{}
		
		public void clearCreator(C ctx)
		{
			if (m_retrs != null)
			{
				for(final XMLRetriever<C> retr: m_retrs.values())
				{
					if (retr != null)
						retr.clearCreator(ctx);
				}
			}
			if (textRetriever != null)
				textRetriever.clearCreator(ctx);
			preProcessor = null;
			postProcessor = null;
		}
		
		public XMLUniversalRetriever<C> addAttributeRetriever(String name, final XMLRetriever<C> retr)
		{
			if (m_retrs == null)
				m_retrs = new HashMap();
			m_retrs.put(PrefixATTR + name, retr);
			return this;
		}
		
		/**
		 * Registers null retrievers: a name with a null entry counts as handled, so it is skipped
		 * without a warning.
		 */
		public XMLUniversalRetriever<C> addIgnoreAttributes(String... names)
		{
			for(String n: names)
				addAttributeRetriever(n, null);
			return this;
		}
				
		public XMLUniversalRetriever<C> addNodeRetriever(String name, XMLRetriever<C> retr)
		{
			if (m_retrs == null)
				m_retrs = new HashMap();
			// A bare text retriever used for a child element is wrapped in an
			// XMLUniversalRetriever, so that child's attributes and sub-elements are still checked
			// and reported. Universal and collection retrievers are stored as given.
			if (!(retr instanceof XMLUniversalRetriever) && !(retr instanceof XMLCollectionRetriever)){
				if (retr instanceof XMLTextRetriever)
					retr = new XMLUniversalRetriever<C>().setTextRetriever((XMLTextRetriever<C>) retr);
			}
			m_retrs.put(PrefixNODE + name, retr);
			return this;
		}
		
		public XMLUniversalRetriever<C> addIgnoreNodes(String... names)
		{
			for(String n: names)
				addNodeRetriever(n, null);
			return this;
		}
		
		public XMLUniversalRetriever<C> setTextRetriever(XMLTextRetriever<C> retr)
		{
			textRetriever = retr;
			return this;
		}
		
		/**
		 * Returns false only when the name has no entry at all, which makes the caller warn. A
		 * null entry returns true without any processing.
		 */
		protected boolean retrieveAttribute(final XMLAttribute attr, C ctx)
		{
			if (m_retrs == null)
				return false;
			// containsKey is checked before get because a null value means "ignore", which get
			// alone could not tell apart from "absent".
			if (!m_retrs.containsKey(PrefixATTR + attr.name()))
				return false;
			XMLRetriever<C> retr = m_retrs.get(PrefixATTR + attr.name());
			if (retr != null){
				retr.preProcess(ctx);
				retr.retrieve(attr, ctx);
				retr.postProcess(ctx);
			}
			return true;
		}
		
		protected boolean retrieveChild(XMLElement node, C ctx)
		{
			if (m_retrs == null)
				return false;
			if (!m_retrs.containsKey(PrefixNODE + node.name()))
				return false;
			XMLRetriever<C> retr = m_retrs.get(PrefixNODE + node.name());
			if (retr != null){
				retr.preProcess(ctx);
				retr.retrieve(node, ctx);
				retr.postProcess(ctx);
			}
			return true;
		}
		
		/**
		 * Always returns true. Attributes and children are checked under a context pushed with
		 * this node, but the text retriever and checkText get the caller's context ctx0. The text
		 * warnings append node.name() themselves, so using ctx0 keeps the name from appearing
		 * twice in the path.
		 */
		@SuppressWarnings("unchecked")
		public boolean retrieve(XMLNode node, C ctx0)
		{
			C ctx = (C) ctx0.push(node);
			for(final XMLAttribute attr: node.attributes()){
				if (!retrieveAttribute(attr, ctx))
					ctx.warningNoProcess(attr);
			}
			for(final XMLElement n: node){
				if (!retrieveChild(n, ctx))
					ctx.warningNoProcess(n);
			}
			if (textRetriever != null){
				textRetriever.preProcess(ctx0);
				textRetriever.retrieve(node, ctx0);
				textRetriever.postProcess(ctx0);
			}
			else
				ctx0.checkText(node);
			return true;
		}
		
		public XMLUniversalRetriever<C> setPreProcessor(XMLRetrOp<C> op)
		{
			preProcessor = op;
			return this;
		}
		
		public void preProcess(C ctx)
		{
			if (preProcessor != null)
				preProcessor.operate(ctx);
		}
		
		public XMLUniversalRetriever<C> setPostProcessor(XMLRetrOp<C> op)
		{
			postProcessor = op;
			return this;
		}
		
		public void postProcess(C ctx)
		{
			if (postProcessor != null)
				postProcessor.operate(ctx);
		}
		
		/**
		 * After one full pass, clears creators and the pre- and post-processors, so a later
		 * retrieve on this object runs no processors.
		 */
		public boolean retrieveAndClearCreator(XMLNode node, C ctx)
		{
			final boolean st = retrieve(node, ctx);
			clearCreator(ctx);
			return st;
		}
		
		public String getText()
		{
			return textRetriever != null ? textRetriever.getText() : null;
		}
		
		public boolean hasValidText()
		{
			return TextUtility.textIsValid(getText());
		}
		
		public String getAsText(String dv)
		{
			return textRetriever != null ? textRetriever.getAsText(dv) : dv;
		}
		
		public double getAsReal(double dv)
		{
			return textRetriever != null ? textRetriever.getAsReal(dv) : dv;
		}
		
		public long getAsLong(long dv)
		{
			return textRetriever != null ? textRetriever.getAsLong(dv) : dv;
		}

		public int getAsInteger(int dv)
		{
			return textRetriever != null ? textRetriever.getAsInteger(dv) : dv;
		}

	}
	
	/**
	 * Like XMLUniversalRetriever but never visits child elements. Children are neither matched nor
	 * warned about, and their text still reaches the text retriever through getTextContent.
	 */
	public static class XMLNodeValueCollector<C extends XMLRetrCtxt> extends XMLUniversalRetriever<C> implements Serializable
	{
		public XMLNodeValueCollector(XMLTextRetriever<C> retr)
		{
			this.setTextRetriever(retr);
		}
		
		@SuppressWarnings("unchecked")
		public boolean retrieve(XMLNode node, C ctx0)
		{
			C ctx = (C) ctx0.push(node);
			for(final XMLAttribute attr: node.attributes()){
				if (!retrieveAttribute(attr, ctx))
					ctx.warningNoProcess(attr);
			}
			if (textRetriever != null){
				textRetriever.preProcess(ctx0);
				textRetriever.retrieve(node, ctx0);
				textRetriever.postProcess(ctx0);
			}
			else
				ctx0.checkText(node);
			return true;
		}
	}
	
    //----------------------------------------------------------------
    // XMLListRetriever
    //----------------------------------------------------------------
	
	public static class XMLListRetriever<R extends XMLRetriever<C>, C extends XMLRetrCtxt> extends ArrayList<R> implements XMLCollectionRetriever<C>, Serializable
	{
		protected XMLRetrieverCreator<R, C> creator;
		
		public void clearCreator(C ctx)
		{
			for(R retr: this)
			{
				if (retr != null)
					retr.clearCreator(ctx);
			}
			// retrieve uses creator, so it must not be called again after clearCreator.
			creator = null;
		}
		
		public XMLListRetriever(final XMLRetrieverCreator<R, C> ctr)
		{
			creator = ctr;
		}
		
		public boolean retrieve(XMLNode node, C ctx)
		{
			final R retr = creator.createRetriever();
			boolean st = false;
			XMLRetriever<C> retr0 = retr;
			// Same wrapping as addNodeRetriever: a bare text retriever runs inside a temporary
			// XMLUniversalRetriever, but the unwrapped retr is what gets stored, so getTextList
			// reads its text directly.
			if (!(retr instanceof XMLUniversalRetriever) && !(retr instanceof XMLCollectionRetriever)){
				if (retr instanceof XMLTextRetriever)
					retr0 = new XMLUniversalRetriever<C>().setTextRetriever((XMLTextRetriever<C>) retr);
			}
			retr0.preProcess(ctx);
			st = retr0.retrieve(node, ctx);
			retr0.postProcess(ctx);
			if (st)
				this.add(retr);
			return st;
		}
		
		public void preProcess(C ctx)
		{}
		
		public void postProcess(C ctx)
		{}
		
		public String getText()
		{
			return null;
		}
		
		public boolean hasValidText()
		{
			return false;
		}
		
		public String getAsText(String dv)
		{
			return dv;
		}
		
		public double getAsReal(double dv)
		{
			return dv;
		}
		
		public long getAsLong(long dv)
		{
			return dv;
		}

		public int getAsInteger(int dv)
		{
			return dv;
		}
		
		/**
		 * Skips entries without valid text, so the result can be shorter than the list itself.
		 */
		public List<String> getTextList()
		{
			List<String> list = new ArrayList();
			for(final R r: this)
			{
				if (r.hasValidText())
					list.add(r.getText());
			}
			return list;
		}
	}
	
    //----------------------------------------------------------------
    // XMLMapRetriever
    //----------------------------------------------------------------
	
	public static class XMLMapRetriever<K, R extends XMLKeyValueRetriever<K, C>, C extends XMLRetrCtxt> extends HashMap<K, R> implements XMLCollectionRetriever<C>, Serializable
	{
		protected XMLRetrieverCreator<R, C> creator;
		
		public void clearCreator(C ctx)
		{
			for(R retr: values())
			{
				if (retr != null)
					retr.clearCreator(ctx);
			}
			creator = null;
		}
		
		public XMLMapRetriever(XMLRetrieverCreator<R, C> ctr)
		{
			creator = ctr;
		}
		
		public boolean retrieve(XMLNode node, C ctx)
		{
			final R retr = creator.createRetriever();
			boolean st = retrieve(retr, node, ctx);
			if (st){
				K key = retr.getKey(ctx);
				// On a duplicate key, the stored retriever processes the same node again, which
				// for text retrievers logs differing values as duplicates, and the newly created
				// retriever is discarded. The returned status is still that of the first
				// retrieval.
				if (containsKey(key)){
					retrieve(this.get(key), node, ctx);
				}
				else
					put(key, retr);
			}
			return st;
		}
		
		private boolean retrieve(R retr, XMLNode node, C ctx)
		{
			XMLRetriever<C> retr0 = retr;
			if (!(retr instanceof XMLUniversalRetriever) && !(retr instanceof XMLCollectionRetriever)){
				if (retr instanceof XMLTextRetriever)
					retr0 = new XMLUniversalRetriever<C>().setTextRetriever((XMLTextRetriever<C>) retr);
			}
			 retr0.preProcess(ctx);
			boolean st = retr0.retrieve(node, ctx);
			retr0.postProcess(ctx);
			return st;
		}
		
		public void preProcess(C ctx)
		{}
		
		public void postProcess(C ctx)
		{}
		
		public String getText()
		{
			return null;
		}
		
		public boolean hasValidText()
		{
			return false;
		}
		
		public String getAsText(String dv)
		{
			return dv;
		}
		
		public double getAsReal(double dv)
		{
			return dv;
		}
		
		public long getAsLong(long dv)
		{
			return dv;
		}

		public int getAsInteger(int dv)
		{
			return dv;
		}
	}
	
	/**
	 * Creates a transformer with default output properties under the module lock.
	 */
	public static Transformer xmlCreateTransformer() throws TransformerException
	{
		xml_module_lock(); try{
			return TransformerFactory.newInstance().newTransformer();
		}finally{ xml_module_unlock(); }
	}
	
	/** XMLDocumentを出力する。
	 * @param document   出力するDocument
	 * @param wr         出力Stream
	 * @param standalone 宣言を"yes"とするなら true、"no"とするなら false
	 * @param doIndent   整形して出力する
	 * @return           出力したら true, その他 false
	 */
	public static boolean xml_write(Document document, Writer wr, boolean standalone, boolean doIndent)
	{
		try{
			Transformer tr = null;
			xml_module_lock(); try{
				tr = TransformerFactory.newInstance().newTransformer();
				// The characters go to a Writer, so the ENCODING property only sets the name
				// written in the XML declaration; the byte encoding depends on the Writer.
				tr.setOutputProperty(OutputKeys.ENCODING, "UTF-8");
				tr.setOutputProperty(OutputKeys.STANDALONE, standalone ? "yes" : "no");
				tr.setOutputProperty(OutputKeys.INDENT, doIndent ? "yes" : "no");
			}finally{ xml_module_unlock(); }
			StreamResult sr = new StreamResult(wr);
			DOMSource ds = new DOMSource(document);
			tr.transform(ds, sr);
			return true;
		}catch(TransformerException ex){
			ex.printStackTrace(System.err);
			return false;
		}
	}

	/** XMLDocumentの出力時に実体文字列<>&をそのまま出力する。
	 * @param document   出力するDocument
	 * @param wr         出力Stream
	 * @param standalone 宣言を"yes"とするなら true、"no"とするなら false
	 * @param doIndent   整形して出力する
	 * @return           出力したら true, その他 false
	 */
	public static boolean xml_write_sax(Document document, Writer wr, boolean standalone, boolean doIndent)
	{
		try{
			Transformer tr = null;
			xml_module_lock(); try{
				tr = TransformerFactory.newInstance().newTransformer();
				tr.setOutputProperty(OutputKeys.ENCODING, "UTF-8");
				tr.setOutputProperty(OutputKeys.STANDALONE, standalone ? "yes" : "no");
				tr.setOutputProperty(OutputKeys.INDENT, doIndent ? "yes" : "no");
			}finally{ xml_module_unlock(); }
			// The handler builds the whole document in memory and then writes it to wr in one
			// append. The handler writes its own declaration, without a standalone attribute, and
			// indents with tabs.
			StringBuilder sb = new StringBuilder();
			SAXResult sr = new SAXResult(new ContentLexicalFormHandler(document, sb, 0));
			DOMSource ds = new DOMSource(document);
			tr.transform(ds, sr);
			wr.append(sb);
			return true;
		}catch(TransformerException | IOException ex){
			ex.printStackTrace(System.err);
			return false;
		}
	}
	
	/**
	 * XMLDocumentの<文字列>, <属性文字列>を出力する時に5個の実体文字列([<, >, &, ', "]) に変換して、&lt;, &gt;, &amp;などに戻すと混乱するので、戻さない SAXResult serializeの実装
	 */
	public static class ContentLexicalFormHandler implements ContentHandler
	{
		StringBuilder sBuilder;
		Document document = null;
		int indent = 0;
		
		/**
		 * Set after character data so that the next start or end tag is written without a newline
		 * or indentation, which leaves mixed content such as <a>x</a> on one line.
		 */
		boolean out_text = false;	// 連続して文字列が出力された時の挙動。
		
		/**
		 * ContentLexicalFormHandlerコンストラクタ
		 * @param doc document
		 * @param sb  出力用StringBuilder
		 * @param ii  余白レベル
		 */
		public ContentLexicalFormHandler(Document doc, StringBuilder sb, int ii)
		{
			super();
			document = doc;
			sBuilder = sb;
			indent = ii;
		}
		
		/**
		 * Pending close of a start tag; it is written before any content, or replaced by "/>" in
		 * endElement when nothing came.
		 */
		String pp;
		private void putPP()
		{
			if (pp != null)
				sBuilder.append(pp);
			pp = null;
		}
		
		private void putChars(char[] ch, int start, int length)
		{
			putPP();
			// Iterates by code point, so a surrogate pair reaches the switch as one value and is
			// appended whole.
			for(int cp: new String(ch,start,length).codePoints().toArray())
			{
				switch(cp)
				{
				case '<':
					sBuilder.append("&lt;");
					break;
				case '>':
					sBuilder.append("&gt;");
					break;
				case '&':
					sBuilder.append("&amp;");
					break;
				case '\'':
					sBuilder.append("&apos;");
					break;
				case '\"':
					sBuilder.append("&quot;");
					break;
				case ' ':
				case '\t':
				case '\n':
				case '\r':
					sBuilder.appendCodePoint(cp);
					break;
				default:
					// Control characters from 0x01 to 0x1F other than tab, newline and carriage
					// return are dropped with a warning on System.err.
					if (0x20 <= cp || cp < 1)
						sBuilder.appendCodePoint(cp);
					else{
						System.err.println("WARNING: Character (0x" + Integer.toHexString(cp) + ") is removed.");
					}
				}
			}
		}
		
		public void characters(char[] ch, int start, int length)
		{
			putChars(ch, start, length);
			out_text = true;
		} 
		
		@Override
		public void startDocument()
		{
			// The declaration is fixed to version 1.0 and UTF-8, whatever output properties the
			// transformer holds.
			sBuilder.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
			// doctypeを復帰させる。
			if (document == null)
				return;
			final DocumentType doctype = document.getDoctype();
			if (doctype == null)
				return;
			String name = doctype.getName();
			String pubId = doctype.getPublicId();
			String sysId = doctype.getSystemId();
			if (!TextUtility.textIsValid(name))
				return;
			// A DOCTYPE is written only when it has a name and at least one identifier. With a
			// public id it is written as PUBLIC "pub", followed by "sys" when present; otherwise
			// as SYSTEM "sys". For example, name n with both ids gives <!DOCTYPE n PUBLIC "p"
			// "s">.
			if (!(TextUtility.textIsValid(pubId) || TextUtility.textIsValid(sysId)))
				return;
			String decl = ""
					+ "<!DOCTYPE " + name + " "
					+ (TextUtility.textIsValid(pubId)
						? "PUBLIC \"" + pubId + "\"" + (TextUtility.textIsValid(sysId) ? " \"" + sysId + "\"" : "")
						: "SYSTEM \"" + sysId + "\"")
					+ ">";
			sBuilder.append("\n").append(decl);
		}

		/**
		 * Ignorable whitespace is dropped, so the output's layout comes only from the indentation
		 * this handler adds.
		 */
		@Override
		public void ignorableWhitespace(char[] ch, int start, int length) {} 

		@Override
		public void startPrefixMapping(String prefix, String uri) {} 

		@Override
		public void endDocument() {} 

		@Override
		public void endPrefixMapping(String prefix) {} 

		@Override
		public void skippedEntity(String name) {} 

		@Override
		public void setDocumentLocator(Locator locator) {} 

		@Override
		public void startElement(String nsURI, String localname, String qName, Attributes atts)
		{
			putPP();
				if (!out_text) {	// 前に文字列を挟んでいない時だけ
			sBuilder.append('\n');
			for(int i = 0; i < indent; i++)
				sBuilder.append("\t");
				}
			sBuilder.append("<").append(qName);
			if (atts != null)
			{
				final int len = atts.getLength();
				for(int i = 0; i < len; ++i)
				{
					// The "&" replacement must run first. Otherwise the "&" inside the "&gt;",
					// "&lt;" and other entities inserted by the later steps would be escaped
					// again. For example, a<b becomes a&lt;b, not a&amp;lt;b.
					String value = atts.getValue(i)
							.replaceAll(Pattern.quote("&"), Matcher.quoteReplacement("&amp;"))
							.replaceAll(Pattern.quote(">"), Matcher.quoteReplacement("&gt;"))
							.replaceAll(Pattern.quote("<"), Matcher.quoteReplacement("&lt;"))
							.replaceAll(Pattern.quote("\""), Matcher.quoteReplacement("&quot;"))
							.replaceAll(Pattern.quote("'"), Matcher.quoteReplacement("&apos;"))
							;
					sBuilder.append(" ").append(atts.getQName(i)).append("=\"").append(value).append("\"");
				}
			}
			pp = ">";
			// indent counts open elements and gives the number of tabs before the next child tag.
			indent++;
			out_text = false;
		} 
		
		@Override
		public void endElement(String nsURI, String localname, String qName)
		{
			// Decremented first, so the closing tag lines up with its start tag.
			--indent;
			if (">".equals(pp)) {// もし内容なしなら
				sBuilder.append("/>");
				pp = null;
			}
			else {
				if (!out_text) {	// 前に文字列を挟んでいない時だけ
					sBuilder.append('\n');
					for(int i = 0; i < indent; ++i)
						sBuilder.append("\t");
				}
				sBuilder.append("</").append(qName).append(">");
			}
			out_text = false;
		} 

		@Override
		public void processingInstruction(String target, String data)
		{
			// Processing instructions are printed to standard output and are not written to
			// sBuilder.
			System.out.println("Target:" + target + " Data:" +data);
		}

	}
}
