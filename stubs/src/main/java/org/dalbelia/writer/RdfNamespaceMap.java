/*
 * Stand-in for the renamed third-party RDF graph library (org.dalbelia), which no registry serves.
 * The namespace prefixes a writer uses: rdf is always there, put() adds others, load() names every
 * other predicate namespace of a graph ns1, ns2, ...
 */
package org.dalbelia.writer;

import java.net.URI;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import org.dalbelia.graph.AnyObjectNode;
import org.dalbelia.graph.AnyPredicateNode;
import org.dalbelia.graph.AnySubjectNode;
import org.dalbelia.graph.Graph;
import org.dalbelia.graph.GraphException;
import org.dalbelia.graph.Triple;
import org.dalbelia.graph.URIReference;
import org.dalbelia.util.ClosableIterator;

public class RdfNamespaceMap {
	public static final String RDF_NS = "http://www.w3.org/1999/02/22-rdf-syntax-ns#";

	/** prefix to namespace, in the order given */
	private final Map<String, String> names = new LinkedHashMap<>();

	public RdfNamespaceMap() {
		names.put("rdf", RDF_NS);
	}

	public void put(String prefix, String namespace) {
		names.put(prefix, namespace);
	}

	/**
	 * Names every predicate namespace of the graph that has no prefix yet.
	 */
	public void load(Graph graph) throws GraphException {
		ClosableIterator<Triple> it = graph.find(AnySubjectNode.ANY_SUBJECT_NODE, AnyPredicateNode.ANY_PREDICATE_NODE,
				AnyObjectNode.ANY_OBJECT_NODE);
		try {
			int n = 1;
			while (it.hasNext()) {
				Triple t = it.next();
				String ns = getNamespace(((URIReference) t.getPredicate()).getURI());
				if (ns == null || getPrefix(ns) != null)
					continue;
				while (names.containsKey("ns" + n))
					n++;
				names.put("ns" + n, ns);
			}
		} finally {
			it.close();
		}
	}

	/** @return the prefix of a namespace, or null */
	public String getPrefix(String namespace) {
		for (Map.Entry<String, String> e : names.entrySet()) {
			if (e.getValue().equals(namespace))
				return e.getKey();
		}
		return null;
	}

	/** @return prefix to namespace */
	public Map<String, String> getNameEntries() {
		return Collections.unmodifiableMap(names);
	}

	/**
	 * The namespace part of a URI: all up to the last '#' or '/' after which an XML name begins.
	 * @return namespace, or null when the URI has no local name
	 */
	public static String getNamespace(URI uri) {
		String s = uri.toString();
		int i = s.length();
		while (i > 0 && isNameChar(s.charAt(i - 1)))
			i--;
		while (i < s.length() && !isNameStart(s.charAt(i)))
			i++;
		if (i <= 0 || i >= s.length())
			return null;
		return s.substring(0, i);
	}

	/** @return prefix:local of a URI, or null when its namespace has no prefix */
	public String getQName(URI uri) {
		String ns = getNamespace(uri);
		if (ns == null)
			return null;
		String prefix = getPrefix(ns);
		if (prefix == null)
			return null;
		return prefix + ":" + uri.toString().substring(ns.length());
	}

	private static boolean isNameStart(char c) {
		return Character.isLetter(c) || c == '_';
	}

	private static boolean isNameChar(char c) {
		return Character.isLetterOrDigit(c) || c == '_' || c == '-' || c == '.';
	}
}
