/*
 * Stand-in for the renamed third-party RDF graph library (org.dalbelia), which no registry serves.
 * The in-memory graph: a set of triples kept sorted (subject, predicate, object), so that find and
 * writers see them in a stable order, with its node, triple and element factory classes.
 */
package org.dalbelia.graph;

import java.net.URI;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.Objects;
import java.util.TreeSet;
import java.util.concurrent.atomic.AtomicLong;

import org.dalbelia.util.ClosableIterator;

public class SortedMemoryGraph implements Graph {
	private static final long serialVersionUID = 1L;
	private static final AtomicLong blankCounter = new AtomicLong();

	private final TreeSet<Triple> triples = new TreeSet<>(TRIPLE_ORDER);
	private final GraphElementFactory elementFactory = new ElementFactory();
	private final TripleFactory tripleFactory = TripleImpl::new;

	@Override
	public synchronized void add(SubjectNode subject, PredicateNode predicate, ObjectNode object) throws GraphException {
		triples.add(tripleFactory.createTriple(subject, predicate, object));
	}

	@Override
	public synchronized ClosableIterator<Triple> find(SubjectNode subject, PredicateNode predicate, ObjectNode object) throws GraphException {
		List<Triple> found = new ArrayList<>();
		for (Triple t : triples) {
			if (subject != AnySubjectNode.ANY_SUBJECT_NODE && !subject.equals(t.getSubject()))
				continue;
			if (predicate != AnyPredicateNode.ANY_PREDICATE_NODE && !predicate.equals(t.getPredicate()))
				continue;
			if (object != AnyObjectNode.ANY_OBJECT_NODE && !object.equals(t.getObject()))
				continue;
			found.add(t);
		}
		return new ListIterator(found.iterator());
	}

	@Override
	public GraphElementFactory getElementFactory() {
		return elementFactory;
	}

	@Override
	public TripleFactory getTripleFactory() {
		return tripleFactory;
	}

	private static final class ListIterator implements ClosableIterator<Triple> {
		private Iterator<Triple> it;

		ListIterator(Iterator<Triple> it) {
			this.it = it;
		}

		@Override
		public boolean hasNext() {
			return it != null && it.hasNext();
		}

		@Override
		public Triple next() {
			if (it == null)
				throw new NoSuchElementException("iterator is closed");
			return it.next();
		}

		@Override
		public boolean close() {
			boolean open = it != null;
			it = null;
			return open;
		}
	}

	// --- ordering

	private static int kind(Node n) {
		if (n instanceof URIReference)
			return 0;
		if (n instanceof BlankNode)
			return 1;
		return 2;
	}

	private static final Comparator<Node> NODE_ORDER = (a, b) -> {
		int c = Integer.compare(kind(a), kind(b));
		if (c != 0)
			return c;
		if (a instanceof URIReference)
			return ((URIReference) a).getURI().toString().compareTo(((URIReference) b).getURI().toString());
		if (a instanceof BlankNodeImpl && b instanceof BlankNodeImpl)
			return ((BlankNodeImpl) a).id.compareTo(((BlankNodeImpl) b).id);
		if (a instanceof Literal && b instanceof Literal) {
			Literal la = (Literal) a, lb = (Literal) b;
			c = la.getLexicalForm().compareTo(lb.getLexicalForm());
			if (c == 0)
				c = la.getLanguage().compareTo(lb.getLanguage());
			if (c == 0)
				c = String.valueOf(la.getDatatypeURI()).compareTo(String.valueOf(lb.getDatatypeURI()));
			return c;
		}
		return a.toString().compareTo(b.toString());
	};

	private static final Comparator<Triple> TRIPLE_ORDER = (a, b) -> {
		int c = NODE_ORDER.compare(a.getSubject(), b.getSubject());
		if (c == 0)
			c = NODE_ORDER.compare(a.getPredicate(), b.getPredicate());
		if (c == 0)
			c = NODE_ORDER.compare(a.getObject(), b.getObject());
		return c;
	};

	// --- elements

	private static final class ElementFactory implements GraphElementFactory, java.io.Serializable {
		private static final long serialVersionUID = 1L;

		@Override
		public BlankNode createResource() {
			return new BlankNodeImpl("b" + blankCounter.incrementAndGet());
		}

		@Override
		public URIReference createResource(URI uri) throws GraphElementFactoryException {
			if (uri == null)
				throw new GraphElementFactoryException("URI is null");
			return new URIReferenceImpl(uri);
		}

		@Override
		public Literal createLiteral(String lexicalValue) throws GraphElementFactoryException {
			return createLiteral(lexicalValue, "", null);
		}

		@Override
		public Literal createLiteral(String lexicalValue, String languageType) throws GraphElementFactoryException {
			return createLiteral(lexicalValue, languageType, null);
		}

		@Override
		public Literal createLiteral(String lexicalValue, URI datatypeURI) throws GraphElementFactoryException {
			return createLiteral(lexicalValue, "", datatypeURI);
		}

		private Literal createLiteral(String lexicalValue, String lang, URI datatype) throws GraphElementFactoryException {
			if (lexicalValue == null)
				throw new GraphElementFactoryException("literal value is null");
			return new LiteralImpl(lexicalValue, lang != null ? lang : "", datatype);
		}
	}

	static final class URIReferenceImpl implements URIReference {
		private static final long serialVersionUID = 1L;
		private final URI uri;

		URIReferenceImpl(URI uri) {
			this.uri = uri;
		}

		@Override
		public URI getURI() {
			return uri;
		}

		@Override
		public boolean equals(Object o) {
			return o instanceof URIReference && uri.equals(((URIReference) o).getURI());
		}

		@Override
		public int hashCode() {
			return uri.hashCode();
		}

		@Override
		public String toString() {
			return uri.toString();
		}
	}

	static final class BlankNodeImpl implements BlankNode {
		private static final long serialVersionUID = 1L;
		private final String id;

		BlankNodeImpl(String id) {
			this.id = id;
		}

		@Override
		public boolean equals(Object o) {
			return o instanceof BlankNodeImpl && id.equals(((BlankNodeImpl) o).id);
		}

		@Override
		public int hashCode() {
			return id.hashCode();
		}

		@Override
		public String toString() {
			return "_:" + id;
		}
	}

	static final class LiteralImpl implements Literal {
		private static final long serialVersionUID = 1L;
		private final String lexical;
		private final String lang;
		private final URI datatype;

		LiteralImpl(String lexical, String lang, URI datatype) {
			this.lexical = lexical;
			this.lang = lang;
			this.datatype = datatype;
		}

		@Override
		public String getLexicalForm() {
			return lexical;
		}

		@Override
		public String getLanguage() {
			return lang;
		}

		@Override
		public URI getDatatypeURI() {
			return datatype;
		}

		@Override
		public boolean equals(Object o) {
			if (!(o instanceof Literal))
				return false;
			Literal l = (Literal) o;
			return lexical.equals(l.getLexicalForm()) && lang.equals(l.getLanguage()) && Objects.equals(datatype, l.getDatatypeURI());
		}

		@Override
		public int hashCode() {
			return Objects.hash(lexical, lang, datatype);
		}

		/** the lexical form, so a literal prints as its text */
		@Override
		public String toString() {
			return lexical;
		}
	}

	static final class TripleImpl implements Triple {
		private static final long serialVersionUID = 1L;
		private final SubjectNode s;
		private final PredicateNode p;
		private final ObjectNode o;

		TripleImpl(SubjectNode s, PredicateNode p, ObjectNode o) {
			this.s = s;
			this.p = p;
			this.o = o;
		}

		@Override
		public SubjectNode getSubject() {
			return s;
		}

		@Override
		public PredicateNode getPredicate() {
			return p;
		}

		@Override
		public ObjectNode getObject() {
			return o;
		}

		@Override
		public boolean equals(Object x) {
			if (!(x instanceof Triple))
				return false;
			Triple t = (Triple) x;
			return s.equals(t.getSubject()) && p.equals(t.getPredicate()) && o.equals(t.getObject());
		}

		@Override
		public int hashCode() {
			return Objects.hash(s, p, o);
		}

		@Override
		public String toString() {
			return "(" + s + ", " + p + ", " + o + ")";
		}
	}
}
