/*
 * Stand-in for the renamed third-party RDF graph library (org.dalbelia), which no registry serves.
 * An RDF/XML parser on the JDK's SAX parser: rdf:RDF (or, with setParseStandAloneDocuments, a
 * single node element as root; a root of another vocabulary is searched for rdf:RDF), node elements
 * (rdf:Description or typed) with rdf:about / rdf:ID / rdf:nodeID and property attributes, property
 * elements with text, rdf:resource, rdf:nodeID, rdf:datatype, xml:lang, xml:base, rdf:li, nested
 * node elements and rdf:parseType="Literal" / "Resource" / "Collection". Each statement goes to the
 * StatementHandler.
 */
package org.dalbelia.parser.rdfxml;

import java.io.IOException;
import java.io.Reader;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParserFactory;

import org.dalbelia.graph.BlankNode;
import org.dalbelia.graph.GraphElementFactory;
import org.dalbelia.graph.GraphException;
import org.dalbelia.graph.Literal;
import org.dalbelia.graph.ObjectNode;
import org.dalbelia.graph.PredicateNode;
import org.dalbelia.graph.SubjectNode;
import org.dalbelia.graph.URIReference;
import org.dalbelia.parser.ParseException;
import org.dalbelia.parser.StatementHandler;
import org.dalbelia.parser.StatementHandlerException;
import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.Locator;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;

public class RdfXmlParser {
	public static final String RDF_NS = "http://www.w3.org/1999/02/22-rdf-syntax-ns#";
	private static final String XML_NS = "http://www.w3.org/XML/1998/namespace";

	protected final GraphElementFactory factory;
	private StatementHandler statementHandler;
	private boolean parseStandAloneDocuments = false;
	private boolean preserveBNodeIds = false;
	/** rdf:nodeID to blank node; kept across documents when blank node ids are preserved */
	private final Map<String, BlankNode> nodeIds = new HashMap<>();

	public RdfXmlParser(GraphElementFactory factory) {
		this.factory = factory;
	}

	public void setStatementHandler(StatementHandler handler) {
		this.statementHandler = handler;
	}

	public void setParseStandAloneDocuments(boolean b) {
		this.parseStandAloneDocuments = b;
	}

	public void setPreserveBNodeIds(boolean b) {
		this.preserveBNodeIds = b;
	}

	/**
	 * The SAX reader to parse with (namespace aware, no namespace-prefix attributes).
	 */
	protected XMLReader createXMLReader() throws ParserConfigurationException, SAXException {
		SAXParserFactory f = SAXParserFactory.newInstance();
		f.setNamespaceAware(true);
		return f.newSAXParser().getXMLReader();
	}

	/**
	 * Whether a property element is read as an XML literal without rdf:parseType="Literal" when it
	 * holds elements. None here; a subclass names its own.
	 */
	protected boolean isXMLLiteralProperty(URI predicate) {
		return false;
	}

	public void parse(Reader reader, String baseURI) throws IOException, ParseException, StatementHandlerException, GraphException {
		if (!preserveBNodeIds)
			nodeIds.clear();
		Handler h = new Handler(toURI(baseURI));
		try {
			XMLReader xr = createXMLReader();
			xr.setContentHandler(h);
			xr.setErrorHandler(h);
			InputSource is = new InputSource(reader);
			if (baseURI != null && baseURI.length() > 0)
				is.setSystemId(baseURI);
			xr.parse(is);
		} catch (ParserConfigurationException ex) {
			throw new ParseException(ex, -1, -1);
		} catch (SAXParseException ex) {
			if (ex.getException() != null)
				rethrow(ex.getException());
			throw new ParseException(ex, ex.getLineNumber(), ex.getColumnNumber());
		} catch (SAXException ex) {
			if (ex.getException() != null)
				rethrow(ex.getException());
			throw new ParseException(ex, h.line(), h.column());
		}
	}

	private static void rethrow(Exception ex) throws IOException, ParseException, StatementHandlerException, GraphException {
		if (ex instanceof IOException)
			throw (IOException) ex;
		if (ex instanceof ParseException)
			throw (ParseException) ex;
		if (ex instanceof StatementHandlerException)
			throw (StatementHandlerException) ex;
		if (ex instanceof GraphException)
			throw (GraphException) ex;
		if (ex instanceof RuntimeException)
			throw (RuntimeException) ex;
		throw new ParseException(ex, -1, -1);
	}

	private static URI toURI(String s) {
		if (s == null || s.isEmpty())
			return null;
		try {
			return new URI(s);
		} catch (URISyntaxException ex) {
			return null;
		}
	}

	// --- frames of the element stack

	private abstract static class Frame {
		URI base;
		String lang;
	}

	/** outside rdf:RDF: looks for it */
	private static final class SkipFrame extends Frame {
	}

	/** rdf:RDF: holds node elements */
	private static final class RDFFrame extends Frame {
	}

	/** a node element: holds property elements */
	private static final class NodeFrame extends Frame {
		SubjectNode subject;
		int li = 0;
	}

	/** a property element: holds text or one node element */
	private static final class PropertyFrame extends Frame {
		SubjectNode subject;
		URIReference predicate;
		URI datatype;
		ObjectNode object;
		StringBuilder text = new StringBuilder();
	}

	/** rdf:parseType="Collection": holds node elements */
	private static final class CollectionFrame extends Frame {
		SubjectNode subject;
		URIReference predicate;
		List<SubjectNode> items = new ArrayList<>();
	}

	/** rdf:parseType="Literal" (or an XML literal property): holds XML */
	private static final class LiteralFrame extends Frame {
		SubjectNode subject;
		URIReference predicate;
		boolean declared; // rdf:parseType="Literal" given
		boolean hasElement;
		int depth = 0;
		StringBuilder xml = new StringBuilder();
		StringBuilder text = new StringBuilder();
		Deque<Map<String, String>> outScopes = new ArrayDeque<>();
	}

	private final class Handler extends DefaultHandler {
		private final URI documentBase;
		private final Deque<Frame> stack = new ArrayDeque<>();
		private Locator locator;
		/** in-scope namespace bindings, for XML literals */
		private final Deque<Map<String, String>> nsScopes = new ArrayDeque<>();
		private Map<String, String> pendingNs = new HashMap<>();

		Handler(URI base) {
			this.documentBase = base;
		}

		int line() {
			return locator != null ? locator.getLineNumber() : -1;
		}

		int column() {
			return locator != null ? locator.getColumnNumber() : -1;
		}

		@Override
		public void setDocumentLocator(Locator locator) {
			this.locator = locator;
		}

		@Override
		public void startPrefixMapping(String prefix, String uri) {
			pendingNs.put(prefix, uri);
		}

		private String lookupNs(String prefix) {
			for (Map<String, String> m : nsScopes) {
				String u = m.get(prefix);
				if (u != null)
					return u;
			}
			return null;
		}

		private SAXException fail(String message) {
			return new SAXException(new ParseException(message, line(), column()));
		}

		private SAXException wrap(Exception ex) {
			return new SAXException(ex);
		}

		private URI resolve(URI base, String ref) throws SAXException {
			try {
				URI u = new URI(ref);
				if (base == null || u.isAbsolute())
					return u;
				if (ref.startsWith("#") && base.getRawFragment() != null) {
					String b = base.toString();
					return new URI(b.substring(0, b.indexOf('#')) + ref);
				}
				if (base.isOpaque())
					return u;
				return base.resolve(u);
			} catch (URISyntaxException | IllegalArgumentException ex) {
				throw fail("bad URI: " + ref);
			}
		}

		private URIReference uriRef(URI uri) throws SAXException {
			try {
				return factory.createResource(uri);
			} catch (GraphException ex) {
				throw wrap(ex);
			}
		}

		private BlankNode blank(String nodeID) throws SAXException {
			try {
				if (nodeID == null)
					return factory.createResource();
				BlankNode b = nodeIds.get(nodeID);
				if (b == null) {
					b = factory.createResource();
					nodeIds.put(nodeID, b);
				}
				return b;
			} catch (GraphException ex) {
				throw wrap(ex);
			}
		}

		private Literal literal(String text, String lang, URI datatype) throws SAXException {
			try {
				if (datatype != null)
					return factory.createLiteral(text, datatype);
				if (lang != null && !lang.isEmpty())
					return factory.createLiteral(text, lang);
				return factory.createLiteral(text);
			} catch (GraphException ex) {
				throw wrap(ex);
			}
		}

		private void emit(SubjectNode s, PredicateNode p, ObjectNode o) throws SAXException {
			try {
				statementHandler.handleStatement(s, p, o);
			} catch (StatementHandlerException ex) {
				throw wrap(ex);
			}
		}

		private boolean isRdf(String uri, String local, String name) {
			return RDF_NS.equals(uri) && name.equals(local);
		}

		@Override
		public void startElement(String uri, String local, String qName, Attributes atts) throws SAXException {
			Map<String, String> scope = pendingNs;
			pendingNs = new HashMap<>();
			nsScopes.push(scope);

			Frame top = stack.peek();
			if (top instanceof LiteralFrame) {
				literalStart((LiteralFrame) top, uri, local, qName, atts);
				return;
			}
			URI base = top != null ? top.base : documentBase;
			String lang = top != null ? top.lang : null;
			String xmlBase = atts.getValue(XML_NS, "base");
			if (xmlBase != null)
				base = resolve(base, xmlBase);
			String xmlLang = atts.getValue(XML_NS, "lang");
			if (xmlLang != null)
				lang = xmlLang;

			Frame f;
			if (top == null || top instanceof SkipFrame) {
				if (isRdf(uri, local, "RDF"))
					f = new RDFFrame();
				else if (top == null && parseStandAloneDocuments)
					f = nodeElement(null, uri, local, atts, base, lang);
				else
					f = new SkipFrame();
			} else if (top instanceof RDFFrame || top instanceof CollectionFrame) {
				f = nodeElement(top, uri, local, atts, base, lang);
			} else if (top instanceof PropertyFrame) {
				PropertyFrame pf = (PropertyFrame) top;
				if (pf.object != null)
					throw fail("a property element holds more than one node: " + qName);
				f = nodeElement(top, uri, local, atts, base, lang);
			} else {
				f = propertyElement((NodeFrame) top, uri, local, qName, atts, base, lang);
			}
			f.base = base;
			f.lang = lang;
			stack.push(f);
		}

		private NodeFrame nodeElement(Frame parent, String uri, String local, Attributes atts, URI base, String lang) throws SAXException {
			NodeFrame nf = new NodeFrame();
			String about = atts.getValue(RDF_NS, "about");
			String id = atts.getValue(RDF_NS, "ID");
			String nodeID = atts.getValue(RDF_NS, "nodeID");
			if (about != null)
				nf.subject = uriRef(resolve(base, about));
			else if (id != null)
				nf.subject = uriRef(resolve(base, "#" + id));
			else
				nf.subject = blank(nodeID);
			if (parent instanceof PropertyFrame)
				((PropertyFrame) parent).object = (ObjectNode) nf.subject;
			else if (parent instanceof CollectionFrame)
				((CollectionFrame) parent).items.add(nf.subject);
			if (uri == null || uri.isEmpty())
				throw fail("node element without namespace: " + local);
			if (!isRdf(uri, local, "Description"))
				emit(nf.subject, uriRef(URI.create(RDF_NS + "type")), uriRef(URI.create(uri + local)));
			propertyAttributes(nf.subject, atts, base, lang);
			return nf;
		}

		private boolean propertyAttributes(SubjectNode subject, Attributes atts, URI base, String lang) throws SAXException {
			boolean any = false;
			for (int i = 0; i < atts.getLength(); i++) {
				String ns = atts.getURI(i);
				String ln = atts.getLocalName(i);
				if (ns == null || ns.isEmpty() || XML_NS.equals(ns))
					continue;
				if (RDF_NS.equals(ns) && (ln.equals("about") || ln.equals("ID") || ln.equals("nodeID") || ln.equals("resource")
						|| ln.equals("parseType") || ln.equals("datatype") || ln.equals("bagID") || ln.equals("aboutEach")))
					continue;
				if (subject == null)
					return true;
				any = true;
				URIReference p = uriRef(URI.create(ns + ln));
				if (RDF_NS.equals(ns) && ln.equals("type"))
					emit(subject, p, uriRef(resolve(base, atts.getValue(i))));
				else
					emit(subject, p, literal(atts.getValue(i), lang, null));
			}
			return any;
		}

		private Frame propertyElement(NodeFrame nf, String uri, String local, String qName, Attributes atts, URI base, String lang) throws SAXException {
			if (uri == null || uri.isEmpty())
				throw fail("property element without namespace: " + local);
			URIReference predicate = isRdf(uri, local, "li") ? uriRef(URI.create(RDF_NS + "_" + (++nf.li))) : uriRef(URI.create(uri + local));
			String parseType = atts.getValue(RDF_NS, "parseType");
			if ("Literal".equals(parseType) || (parseType == null && isXMLLiteralProperty(predicate.getURI()))) {
				LiteralFrame lf = new LiteralFrame();
				lf.subject = nf.subject;
				lf.predicate = predicate;
				lf.declared = parseType != null;
				return lf;
			}
			if ("Resource".equals(parseType)) {
				NodeFrame inner = new NodeFrame();
				inner.subject = blank(null);
				emit(nf.subject, predicate, (ObjectNode) inner.subject);
				return inner;
			}
			if ("Collection".equals(parseType)) {
				CollectionFrame cf = new CollectionFrame();
				cf.subject = nf.subject;
				cf.predicate = predicate;
				return cf;
			}
			PropertyFrame pf = new PropertyFrame();
			pf.subject = nf.subject;
			pf.predicate = predicate;
			String resource = atts.getValue(RDF_NS, "resource");
			String nodeID = atts.getValue(RDF_NS, "nodeID");
			String datatype = atts.getValue(RDF_NS, "datatype");
			if (datatype != null)
				pf.datatype = resolve(base, datatype);
			if (resource != null)
				pf.object = uriRef(resolve(base, resource));
			else if (nodeID != null)
				pf.object = blank(nodeID);
			if (propertyAttributes(null, atts, base, lang)) {
				if (pf.object == null)
					pf.object = blank(null);
				propertyAttributes((SubjectNode) pf.object, atts, base, lang);
			}
			return pf;
		}

		private void literalStart(LiteralFrame lf, String uri, String local, String qName, Attributes atts) {
			lf.hasElement = true;
			Map<String, String> out = new HashMap<>();
			StringBuilder sb = lf.xml;
			sb.append('<').append(qName);
			declare(lf, out, prefixOf(qName), uri);
			for (int i = 0; i < atts.getLength(); i++) {
				String aq = atts.getQName(i);
				if (aq.indexOf(':') > 0)
					declare(lf, out, prefixOf(aq), atts.getURI(i));
			}
			for (Map.Entry<String, String> e : out.entrySet()) {
				sb.append(e.getKey().isEmpty() ? " xmlns" : " xmlns:" + e.getKey()).append("=\"");
				escape(sb, e.getValue(), true);
				sb.append('"');
			}
			for (int i = 0; i < atts.getLength(); i++) {
				sb.append(' ').append(atts.getQName(i)).append("=\"");
				escape(sb, atts.getValue(i), true);
				sb.append('"');
			}
			sb.append('>');
			lf.outScopes.push(out);
			lf.depth++;
		}

		private String prefixOf(String qName) {
			int c = qName.indexOf(':');
			return c > 0 ? qName.substring(0, c) : "";
		}

		private void declare(LiteralFrame lf, Map<String, String> out, String prefix, String uri) {
			String ns = uri != null ? uri : "";
			if (ns.isEmpty() && prefix.isEmpty()) {
				String inherited = null;
				for (Map<String, String> m : lf.outScopes) {
					if (m.containsKey(""))
						inherited = m.get("");
					if (inherited != null)
						break;
				}
				if (inherited != null && !inherited.isEmpty())
					out.put("", "");
				return;
			}
			if (ns.isEmpty())
				ns = lookupNs(prefix) != null ? lookupNs(prefix) : "";
			if (out.containsKey(prefix))
				return;
			for (Map<String, String> m : lf.outScopes) {
				if (m.containsKey(prefix)) {
					if (ns.equals(m.get(prefix)))
						return;
					break;
				}
			}
			out.put(prefix, ns);
		}

		@Override
		public void endElement(String uri, String local, String qName) throws SAXException {
			nsScopes.pop();
			Frame top = stack.peek();
			if (top instanceof LiteralFrame) {
				LiteralFrame lf = (LiteralFrame) top;
				if (lf.depth > 0) {
					lf.depth--;
					lf.outScopes.pop();
					lf.xml.append("</").append(qName).append('>');
					return;
				}
				stack.pop();
				if (lf.declared || lf.hasElement)
					emit(lf.subject, lf.predicate, literal(lf.xml.toString(), null, Literal.XML_LITERAL));
				else
					emit(lf.subject, lf.predicate, literal(lf.text.toString(), lf.lang, null));
				return;
			}
			stack.pop();
			if (top instanceof PropertyFrame) {
				PropertyFrame pf = (PropertyFrame) top;
				if (pf.object != null)
					emit(pf.subject, pf.predicate, pf.object);
				else
					emit(pf.subject, pf.predicate, literal(pf.text.toString(), pf.lang, pf.datatype));
			} else if (top instanceof CollectionFrame) {
				CollectionFrame cf = (CollectionFrame) top;
				URIReference nil = uriRef(URI.create(RDF_NS + "nil"));
				URIReference first = uriRef(URI.create(RDF_NS + "first"));
				URIReference rest = uriRef(URI.create(RDF_NS + "rest"));
				if (cf.items.isEmpty()) {
					emit(cf.subject, cf.predicate, nil);
				} else {
					BlankNode head = blank(null);
					emit(cf.subject, cf.predicate, head);
					for (int i = 0; i < cf.items.size(); i++) {
						emit(head, first, (ObjectNode) cf.items.get(i));
						if (i + 1 < cf.items.size()) {
							BlankNode next = blank(null);
							emit(head, rest, next);
							head = next;
						} else {
							emit(head, rest, nil);
						}
					}
				}
			}
		}

		@Override
		public void characters(char[] ch, int start, int length) throws SAXException {
			Frame top = stack.peek();
			if (top instanceof LiteralFrame) {
				LiteralFrame lf = (LiteralFrame) top;
				escape(lf.xml, new String(ch, start, length), false);
				lf.text.append(ch, start, length);
			} else if (top instanceof PropertyFrame) {
				((PropertyFrame) top).text.append(ch, start, length);
			} else if (top instanceof NodeFrame || top instanceof RDFFrame || top instanceof CollectionFrame) {
				for (int i = start; i < start + length; i++) {
					if (!Character.isWhitespace(ch[i]))
						throw fail("text where elements are expected: " + new String(ch, start, length).trim());
				}
			}
		}

		@Override
		public void ignorableWhitespace(char[] ch, int start, int length) throws SAXException {
			Frame top = stack.peek();
			if (top instanceof LiteralFrame || top instanceof PropertyFrame)
				characters(ch, start, length);
		}

		@Override
		public void error(SAXParseException ex) throws SAXException {
			throw ex;
		}
	}

	private static void escape(StringBuilder sb, String s, boolean attr) {
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			switch (c) {
			case '&':
				sb.append("&amp;");
				break;
			case '<':
				sb.append("&lt;");
				break;
			case '>':
				sb.append("&gt;");
				break;
			case '"':
				sb.append(attr ? "&quot;" : "\"");
				break;
			case '\n':
				sb.append(attr ? "&#10;" : "\n");
				break;
			case '\r':
				sb.append("&#13;");
				break;
			case '\t':
				sb.append(attr ? "&#9;" : "\t");
				break;
			default:
				sb.append(c);
			}
		}
	}
}
