/*
 * Holds the element and attribute names of the EDB XML vocabulary, with static helpers to read and
 * write it. The readers walk DOM nodes: attribute getters return the caller's default when an
 * attribute is absent, and element getters match only direct children whose name carries the edb
 * prefix. The writers build XML as strings: text is entity-escaped and wrapped in prefixed
 * elements, and the enclose methods nest these fragments. makeEncloseRoot finally wraps everything
 * in an XML declaration, DOCTYPE and namespaced root. A mode bit set chooses multi-line output
 * with tab indentation and whether a root is written.
 */
package jp.ac.ixteria.edb;

import java.util.ArrayList;
import java.util.List;

import jp.ac.ixteria.db.common.TextUtility;

import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.Text;

/**
 * XML Base utilities
 *
 */
public final class EdbXML {

	static final String EDB_XMLNS = "edb";
	static final String EDB_XMLNS_URI = "http://schema.example/dtds/";
	static final String EDB_DTD_URI = "http://schema.example/dtds/";

	// EDB XML/DTD Literal
	static final String XML_EN_DEFINITION = "definition";
	static final String XML_DTD_DEFINITION = "edb-definition";
	public static final String XML_EN_DATABASE = "database";
	public static final String XML_DTD_DATABASE = "edb";

	static final String XML_AN_MAPTO = "mapto";
	static final String XML_AN_DATE_FROM = "date.from";
	static final String XML_AN_DATE_TO = "date.to";
	static final int XML_AN_DATE_FROM_DEFAULT = 00000000;
	static final int XML_AN_DATE_TO_DEFAULT = 99999999;
	static final String XML_AN_READ = "read";
	static final String XML_AN_WRITE = "write";
	static final String XML_AN_DELETE = "delete";
	static final String XML_AN_ASSERT = "assert";
	static final String XML_AV_ASSERT_NOTHING = "nothing";
	static final String XML_EN_BASE = "base";
	static final String XML_EN_ENGLISH = "english";
	static final String XML_EN_JAPANESE = "japanese";
	static final String XML_EN_PRONOUNCE = "pronounce";

	// Options
	public static final int MODE_MULTILINE = 0x01;
	public static final int MODE_COMPLETION = 0x02;
	public static final int MODE_NOT_ROOT = 0x04;
	public static boolean isMultiLine(int mode){
		return (mode & MODE_MULTILINE) != 0;
	}
	public static boolean isCompletion(int mode){
		return (mode & MODE_COMPLETION) != 0;
	}
	public static boolean isNotRoot(int mode){
		return (mode & MODE_NOT_ROOT) != 0;
	}
	public static boolean isRoot(int mode){
		return !isNotRoot(mode);
	}

	/*
	 * XML Getters
	 */

	static int getAttribute(Node node, String name, int value) {
		// Non-element nodes have no attribute map, so they, like an absent attribute, return the
		// default unchanged. A non-numeric value makes parseInt throw NumberFormatException to the
		// caller.
		NamedNodeMap nnm = node.getAttributes();
		if (nnm != null) {
			Node item = nnm.getNamedItem(name);
			if (item != null) {
				value = Integer.parseInt(item.getNodeValue());
			}
		}
		return value;
	}

	static String getAttribute(Node node, String name, String value) {
		NamedNodeMap nnm = node.getAttributes();
		if (nnm != null) {
			Node item = nnm.getNamedItem(name);
			if (item != null) {
				value = item.getNodeValue();
			}
		}
		return value;
	}

	static boolean getAttribute(Node node, String name, boolean value) {
		NamedNodeMap nnm = node.getAttributes();
		if (nnm != null) {
			Node item = nnm.getNamedItem(name);
			if (item != null) {
				// Boolean.valueOf yields true only for "true" in any letter case; any other
				// present value yields false, not the default.
				value = Boolean.valueOf(item.getNodeValue());
			}
		}
		return value;
	}

	static byte getPermission(Node node, String name, byte value) {
		NamedNodeMap nnm = node.getAttributes();
		if (nnm != null) {
			Node item = nnm.getNamedItem(name);
			if (item != null) {
				value = EdbPermission.getPermission(item.getNodeValue());
			}
		}
		return value;
	}

	/**
	 * The empty-bodied loop stops at the first direct child element named with the edb prefix. If
	 * none matches, node ends as null, so the method returns null.
	 */
	static Element getElementNode(Element parent, String name) {
		Node node;
		node = null;
		for(node=parent.getFirstChild();
			node!=null && !( node.getNodeType() == Node.ELEMENT_NODE && node.getNodeName().equals(makeNSElementName(name)) );
			node=node.getNextSibling()
		);
		return (Element) (node);
	}

	/**
	 * Returns null for non-element parents, which lets getNodeMText pass any node and still get
	 * empty text.
	 */
	static Element getElementNode(Node parent, String name) {
		if (parent.getNodeType() != Node.ELEMENT_NODE)
			return null;
		return getElementNode((Element) parent, name);
	}

	static List<Element> getElementNodeList(Element parent, String name) {
		List<Element> al = new ArrayList<Element>();
		Node node;
		node = null;
		for (node = parent.getFirstChild(); node != null; node = node.getNextSibling()) {
			if (node.getNodeType() == Node.ELEMENT_NODE) {
				if (node.getNodeName().equals(makeNSElementName(name))) {
					al.add((Element) node);
				}
			}
		}
		return al;
	}

	/**
	 * Joins only direct Text children, so text inside nested elements and CDATA sections is
	 * skipped. A null node gives an empty string, which lets callers chain this after
	 * getElementNode without null checks.
	 */
	static String getNodeText(Node node) {
		String text;
		if (node == null)
			return "";
		NodeList nl = node.getChildNodes();
		text = "";
		if (nl == null)
			return text;
		for (Node n = nl.item(0); n != null; n = n.getNextSibling()) {
			if (n.getNodeType() == Node.TEXT_NODE) {
				Text tn = (Text) n;
				text += tn.getData();
			}
		}
		return text;
	}

	static EdbMText getNodeMText(Node node) {
		if (node == null)
			return new EdbMText("", "", "");
		return new EdbMText(
				getNodeText(getElementNode(node, "english")),
				getNodeText(getElementNode(node, "japanese")),
				getNodeText(getElementNode(node, "pronounce"))
				);
	}

	static EdbBText getNodeBText(Node node) {
		if (node == null)
			return new EdbBText("", "");
		return new EdbBText(
				getNodeText(getElementNode(node,"english")),
				getNodeText(getElementNode(node,"japanese"))
				);
	}

	/**
	 * Each absent permission child reaches EdbPermission.getPermission as an empty string.
	 */
	static EdbPermission getNodePermission(Node node) {
		EdbPermission perm = new EdbPermission();
		if( node==null ) return perm;
		perm.read = EdbPermission.getPermission(getNodeText(getElementNode(node,"permread")));
		perm.create = EdbPermission.getPermission(getNodeText(getElementNode(node,"permcreate")));
		perm.write = EdbPermission.getPermission(getNodeText(getElementNode(node,"permwrite")));
		perm.delete = EdbPermission.getPermission(getNodeText(getElementNode(node,"permdelete")));
		return perm;
	}

	/*
	 * XML Encoders
	 */
	private final static String xmlencoder(String s) {
		// '&' must be escaped first; otherwise the '&' inside entities added by the later steps
		// would be escaped again, for example "<" would become "&amp;lt;".
		if (s.indexOf('&') >= 0)
			s = s.replaceAll("&", "&amp;");
		if (s.indexOf('<') >= 0)
			s = s.replaceAll("<", "&lt;");
		if (s.indexOf('>') >= 0)
			s = s.replaceAll(">", "&gt;");
		if (s.indexOf('\"') >= 0)
			s = s.replaceAll("\"", "&quot;");
		if (s.indexOf('\'') >= 0)
			s = s.replaceAll("'", "&apos;");
		return s;
	}

	/*
	 * EDB Encoders
	 */
	public final static String makeXMLHeader(String xn, String dtd, int mode) {
		String xml = "";
		String nsen = makeNSElementName(xn);
		xml += "<?xml version=\"1.0\" encoding=\"utf-8\"?>" + (isMultiLine(mode) ? "\n" : "");
		// The DTD location is EDB_DTD_URI followed by the dtd argument and ".dtd".
		xml += "<!DOCTYPE " + nsen + " SYSTEM \"" + EDB_DTD_URI + dtd + ".dtd\">" + (isMultiLine(mode) ? "\n" : "");
		xml += "<" + nsen + " xmlns:" + EDB_XMLNS + "=\"" + EDB_XMLNS_URI + "\">" + (isMultiLine(mode) ? "\n" : "");
		return xml;
	}

	/**
	 * The mode is ignored, so the closing tag never ends with a newline.
	 */
	public final static String makeXMLTrailer(String xn, int mode) {
		return ("</" + makeNSElementName(xn) + ">");
	}

	/**
	 * Walks backward from the second-to-last character and inserts a tab after each newline.
	 * Backward order keeps the positions not yet scanned from shifting, and skipping the last
	 * character leaves a trailing newline unindented. For example, "a\nb\n" becomes "a\n\tb\n".
	 */
	private final static void doIndent(StringBuilder text) {
		int off;
		for (off = text.length() - 2; off >= 0 && (off = text.lastIndexOf("\n", off)) >= 0; --off)
			text.insert(off + 1, '\t');
	}

	/**
	 * The content builder is changed in place by doIndent. Empty content produces no declaration
	 * or root at all.
	 */
	public final static StringBuilder makeEncloseRoot(String en, String dtd, int mode, StringBuilder content) {
		if (isNotRoot(mode))
			return makeEncloseNode(en, mode, content);
		StringBuilder xml = new StringBuilder();
		if (!TextUtility.textIsValid(content))
			return xml;
		if (isMultiLine(mode)) {
			doIndent(content);
		}
		xml.append(makeXMLHeader(en, dtd, mode));
		if (isMultiLine(mode)) {
			// The first content line follows the header with no newline of its own, so it needs
			// this tab to match the lines doIndent indented.
			xml.append("\t");
		}
		xml.append(content).append(makeXMLTrailer(en, mode));
		return xml;
	}

	final static StringBuilder makeEncloseNode(String en, int mode, StringBuilder content) {
		StringBuilder xml = new StringBuilder();
		if (!TextUtility.textIsValid(content))
			return xml;
		if (isMultiLine(mode)) {
			doIndent(content);
		}
		xml	.append("<").append(EDB_XMLNS).append(":").append(en).append(">");
		if (isMultiLine(mode)) {
			xml.append("\n\t");
		}
		xml	.append(content)
			.append("</").append(EDB_XMLNS).append(":").append(en).append(">");
		if (isMultiLine(mode)) {
			xml.append("\n");
		}
			return xml;
	}

	/**
	 * attr is written right after the element name with nothing in between, so it must bring its
	 * own leading whitespace. Empty content gives a self-closing tag, and the element is left out
	 * only when both attr and content are empty.
	 */
	final static StringBuilder makeEncloseNodeWithAttribute(String en, int mode, StringBuilder attr, StringBuilder content) {
		StringBuilder xml = new StringBuilder();
		if (!TextUtility.textIsValid(attr) && !TextUtility.textIsValid(content))
			return xml;
		xml.append("<").append(EDB_XMLNS).append(":").append(en);
		if (TextUtility.textIsValid(attr)) {
			xml.append(attr);
		}
		if (TextUtility.textIsValid(content)) {
			if (isMultiLine(mode)) {
				doIndent(content);
			}
			xml.append(">");
			if (isMultiLine(mode)) {
				xml.append("\n\t");
			}
			xml.append(content)
				.append("</").append(EDB_XMLNS).append(":").append(en).append(">");
		} else {
			xml.append("/>");
		}
		if (isMultiLine(mode)) {
			xml.append("\n");
		}
		return xml;
	}

	/**
	 * Text is escaped before wrapping, and an empty result gives an empty builder rather than an
	 * empty element.
	 */
	final static StringBuilder makeStringElement(String en, int mode, String text) {
		StringBuilder xml = new StringBuilder();
		if (!TextUtility.textIsValid(text))
			return xml;
		text = xmlencoder(text);
		if (!TextUtility.textIsValid(text))
			return xml;
		String nsen = makeNSElementName(en);
		xml	.append("<").append(nsen).append(">")
			.append(text)
			.append("</").append(nsen).append(">");
		if (isMultiLine(mode)) {
			xml.append("\n");
		}
		return xml;
	}

	public static final String makeNSElementName(String en){
		return EDB_XMLNS + ":" + en;
	}

	public static final String makeNSEN(String en){
		return makeNSElementName(en);
	}

}
