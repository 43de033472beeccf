/*
 * EDB gate stand-in: XML helpers. Parses the objects (table definitions and tuples in the edb:
 * namespace) without fetching any DTD, and writes an element back as the one-line XML that the
 * gate sends in GET, MODIFY and the data folder files.
 */
package edbgate;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;

import jp.ac.ixteria.db.common.XMLUtility;

final class GateXml {

	static final String NS_PREFIX = "edb";
	static final String NS_URI = "http://schema.example/dtds/";

	private GateXml() {
	}

	/** Parses XML text; DOCTYPE declarations are read but their external DTD is never loaded. */
	static Document parse(String xml) throws Exception {
		DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
		f.setNamespaceAware(true);
		f.setValidating(false);
		f.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
		f.setExpandEntityReferences(true);
		DocumentBuilder b = f.newDocumentBuilder();
		b.setEntityResolver((pub, sys) -> new InputSource(new StringReader("")));
		b.setErrorHandler(null);
		return b.parse(new InputSource(new StringReader(xml)));
	}

	/** "edb:person.name" gives "person.name"; a name without prefix is returned as it is. */
	static String localName(Node n) {
		String s = n.getNodeName();
		int i = s.indexOf(':');
		return i >= 0 ? s.substring(i + 1) : s;
	}

	static List<Element> children(Element e, String local) {
		List<Element> l = new ArrayList<>();
		for (Element c : XMLUtility.xml_getChildren(e)) {
			if (localName(c).equals(local)) {
				l.add(c);
			}
		}
		return l;
	}

	static Element child(Element e, String local) {
		for (Element c : XMLUtility.xml_getChildren(e)) {
			if (localName(c).equals(local)) {
				return c;
			}
		}
		return null;
	}

	/** Direct text of an element (no nested elements), "" for null. */
	static String text(Element e) {
		if (e == null) {
			return "";
		}
		StringBuilder sb = new StringBuilder();
		for (Node n = e.getFirstChild(); n != null; n = n.getNextSibling()) {
			if (n.getNodeType() == Node.TEXT_NODE || n.getNodeType() == Node.CDATA_SECTION_NODE) {
				sb.append(n.getNodeValue());
			}
		}
		return sb.toString();
	}

	/** A deep copy of the element as the root of a new document. */
	static Element copy(Element e) throws Exception {
		DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
		f.setNamespaceAware(true);
		Document d = f.newDocumentBuilder().newDocument();
		Element r = (Element) d.importNode(e, true);
		d.appendChild(r);
		return r;
	}

	static String childText(Element e, String local) {
		return text(child(e, local));
	}

	static Element addChild(Element parent, String local, String text) {
		Element c = parent.getOwnerDocument().createElementNS(NS_URI, NS_PREFIX + ":" + local);
		if (text != null) {
			c.appendChild(parent.getOwnerDocument().createTextNode(text));
		}
		parent.appendChild(c);
		return c;
	}

	/** The element as one line of XML with the declaration, the edb namespace on the root. */
	static String toLine(Element root) {
		StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?>");
		write(sb, root, true);
		return sb.toString();
	}

	private static void write(StringBuilder sb, Element e, boolean root) {
		sb.append('<').append(e.getNodeName());
		boolean hasNs = false;
		NamedNodeMap nnm = e.getAttributes();
		for (int i = 0; i < nnm.getLength(); i++) {
			Attr a = (Attr) nnm.item(i);
			if (a.getName().equals("xmlns:" + NS_PREFIX)) {
				if (!root) {
					continue;
				}
				hasNs = true;
			}
			sb.append(' ').append(a.getName()).append("=\"").append(escape(a.getValue(), true)).append('"');
		}
		if (root && !hasNs) {
			sb.append(" xmlns:").append(NS_PREFIX).append("=\"").append(NS_URI).append('"');
		}
		boolean empty = true;
		for (Node n = e.getFirstChild(); n != null; n = n.getNextSibling()) {
			if (n.getNodeType() == Node.ELEMENT_NODE) {
				if (empty) {
					sb.append('>');
					empty = false;
				}
				write(sb, (Element) n, false);
			} else if (n.getNodeType() == Node.TEXT_NODE || n.getNodeType() == Node.CDATA_SECTION_NODE) {
				String v = n.getNodeValue();
				// Indentation between elements is dropped; text inside a leaf is kept.
				if (v.trim().isEmpty() && hasElementChild(e)) {
					continue;
				}
				if (empty) {
					sb.append('>');
					empty = false;
				}
				sb.append(escape(v, false));
			}
		}
		if (empty) {
			sb.append("/>");
		} else {
			sb.append("</").append(e.getNodeName()).append('>');
		}
	}

	private static boolean hasElementChild(Element e) {
		for (Node n = e.getFirstChild(); n != null; n = n.getNextSibling()) {
			if (n.getNodeType() == Node.ELEMENT_NODE) {
				return true;
			}
		}
		return false;
	}

	static String escape(String s, boolean attr) {
		StringBuilder sb = new StringBuilder(s.length() + 16);
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			switch (c) {
				case '&': sb.append("&amp;"); break;
				case '<': sb.append("&lt;"); break;
				case '>': sb.append("&gt;"); break;
				case '"': sb.append(attr ? "&quot;" : "\""); break;
				case '\n': sb.append("&#10;"); break;
				case '\r': sb.append("&#13;"); break;
				case '\t': sb.append("&#9;"); break;
				default: sb.append(c);
			}
		}
		return sb.toString();
	}
}
