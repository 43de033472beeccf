package jp.ac.ixteria.db.utlf.writer;

import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import jp.ac.ixteria.db.utlf.UTLF;

import org.dalbelia.graph.AnyObjectNode;
import org.dalbelia.graph.AnyPredicateNode;
import org.dalbelia.graph.AnySubjectNode;
import org.dalbelia.graph.BlankNode;
import org.dalbelia.graph.Graph;
import org.dalbelia.graph.GraphException;
import org.dalbelia.graph.Literal;
import org.dalbelia.graph.ObjectNode;
import org.dalbelia.graph.SubjectNode;
import org.dalbelia.graph.Triple;
import org.dalbelia.graph.URIReference;
import org.dalbelia.util.ClosableIterator;
import org.dalbelia.writer.RdfNamespaceMap;
import org.dalbelia.writer.WriteException;
import org.dalbelia.writer.mem.MemBlankNodeRegistryImpl;

/**
 * グラフをUTLF文書(RDF/XML)として書き出すライタです。
 * 主語ごとに rdf:Description を一つ作り、utlf:content と rdf:XMLLiteral のリテラルは
 * rdf:parseType="Literal" の XML としてそのまま、その他のリテラルは文字列として書きます。
 */
public class UTLFWriter {
	private final MemBlankNodeRegistryImpl registry;
	private final RdfNamespaceMap names;

	public UTLFWriter(MemBlankNodeRegistryImpl registry, RdfNamespaceMap names) {
		this.registry = registry;
		this.names = names;
	}

	/**
	 * グラフをUTF-8で書き出します。
	 * @param graph グラフ
	 * @param out 書き出し先
	 * @throws WriteException 書き出し時エラー
	 * @throws GraphException グラフ処理時エラー
	 */
	public void write(Graph graph, OutputStream out) throws WriteException, GraphException {
		// The OutputStreamWriter is flushed by write but never closed, so the caller's stream
		// stays open. UTF-8 here must match the encoding named in the XML declaration.
		write(graph, new OutputStreamWriter(out, StandardCharsets.UTF_8));
	}

	/**
	 * グラフを書き出します。
	 * @param graph グラフ
	 * @param writer 書き出し先
	 * @throws WriteException 書き出し時エラー
	 * @throws GraphException グラフ処理時エラー
	 */
	public void write(Graph graph, Writer writer) throws WriteException, GraphException {
		// Loaded before anything is written, so the xmlns declarations and the qnames looked up in
		// property() both come from this graph.
		names.load(graph);
		// LinkedHashMap keeps subjects in the order find() first yields them. All triples of one
		// subject end up in a single rdf:Description, even if they were not adjacent in the graph.
		Map<SubjectNode, List<Triple>> subjects = new LinkedHashMap<>();
		ClosableIterator<Triple> it = graph.find(AnySubjectNode.ANY_SUBJECT_NODE, AnyPredicateNode.ANY_PREDICATE_NODE,
				AnyObjectNode.ANY_OBJECT_NODE);
		try {
			while (it.hasNext()) {
				Triple t = it.next();
				subjects.computeIfAbsent(t.getSubject(), s -> new ArrayList<>()).add(t);
			}
		} finally {
			// Closed in finally, so the iterator is released even if next() throws.
			it.close();
		}
		// The whole document is built in memory and handed to the writer once. A WriteException
		// from any node therefore leaves nothing written.
		StringBuilder sb = new StringBuilder();
		sb.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n");
		sb.append("<rdf:RDF");
		for (Map.Entry<String, String> e : names.getNameEntries().entrySet()) {
			sb.append("\n\txmlns:").append(e.getKey()).append("=\"");
			escape(sb, e.getValue(), true);
			sb.append('"');
		}
		sb.append(">\n");
		for (Map.Entry<SubjectNode, List<Triple>> e : subjects.entrySet()) {
			sb.append("<rdf:Description ");
			// A URI subject becomes rdf:about and a blank node becomes rdf:nodeID; any other kind
			// of subject stops the write.
			nodeAttribute(sb, e.getKey(), "rdf:about");
			sb.append(">\n");
			for (Triple t : e.getValue())
				property(sb, t);
			sb.append("</rdf:Description>\n");
		}
		sb.append("</rdf:RDF>\n");
		try {
			writer.write(sb.toString());
			writer.flush();
		} catch (IOException ex) {
			throw new WriteException(ex);
		}
	}

	private void nodeAttribute(StringBuilder sb, Object node, String uriAttribute) throws WriteException {
		if (node instanceof URIReference) {
			sb.append(uriAttribute).append("=\"");
			escape(sb, ((URIReference) node).getURI().toString(), true);
			sb.append('"');
		} else if (node instanceof BlankNode) {
			sb.append("rdf:nodeID=\"").append(registry.getNodeId((BlankNode) node)).append('"');
		} else {
			throw new WriteException("cannot write node: " + node);
		}
	}

	private void property(StringBuilder sb, Triple t) throws WriteException {
		// The predicate must be a URIReference; the cast fails for any other kind.
		URI p = ((URIReference) t.getPredicate()).getURI();
		String qname = names.getQName(p);
		// RDF/XML needs a qname as the element name, so one unmapped predicate aborts the whole
		// document.
		if (qname == null)
			throw new WriteException("predicate has no qualified name: " + p);
		ObjectNode o = t.getObject();
		sb.append('\t').append('<').append(qname);
		if (o instanceof Literal) {
			Literal l = (Literal) o;
			// The lexical form goes in unescaped and must already be well-formed XML content, or
			// the output is broken. For utlf:content, any language or datatype is dropped;
			// UTLFParser reads this element back as an XML literal.
			if (Literal.XML_LITERAL.equals(l.getDatatypeURI()) || UTLF.voContent.getURI().equals(p)) {
				sb.append(" rdf:parseType=\"Literal\">");
				sb.append(l.getLexicalForm());
				sb.append("</").append(qname).append(">\n");
				return;
			}
			// An empty language tag is treated the same as having none.
			if (l.getLanguage() != null && !l.getLanguage().isEmpty()) {
				sb.append(" xml:lang=\"");
				escape(sb, l.getLanguage(), true);
				sb.append('"');
			}
			if (l.getDatatypeURI() != null) {
				sb.append(" rdf:datatype=\"");
				escape(sb, l.getDatatypeURI().toString(), true);
				sb.append('"');
			}
			sb.append('>');
			// In element text, quote, LF and tab are written literally; only attribute values need
			// them as character references.
			escape(sb, l.getLexicalForm(), false);
			sb.append("</").append(qname).append(">\n");
		} else {
			sb.append(' ');
			nodeAttribute(sb, o, "rdf:resource");
			sb.append("/>\n");
		}
	}

	/**
	 * With attr true, quote, LF and tab become character references, because XML attribute
	 * normalisation would otherwise turn LF and tab into spaces on reading. CR is always written
	 * as &#13; because a raw CR is read back as LF.
	 */
	private static void escape(StringBuilder sb, String s, boolean attr) {
		s.codePoints().forEach(cp -> {
			switch (cp) {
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
			case '\r':
				sb.append("&#13;");
				break;
			case '\n':
				sb.append(attr ? "&#10;" : "\n");
				break;
			case '\t':
				sb.append(attr ? "&#9;" : "\t");
				break;
			default:
				// Controls 0x01 to 0x1F other than tab, LF and CR are dropped with a warning. For
				// example, 0x0B vanishes from the output.
				if (0x01 <= cp && cp < 0x20) {
					// XML 1.0 では書けない制御文字は除去する
					System.err.println("WARNING: Character (0x" + Integer.toHexString(cp) + ") is removed.");
				} else {
					sb.appendCodePoint(cp);
				}
			}
		});
	}
}
