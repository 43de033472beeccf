/*
 * Stand-in for the renamed third-party RDF graph library (org.dalbelia), which no registry serves.
 * An RDF graph: a set of triples.
 */
package org.dalbelia.graph;

import java.io.Serializable;

import org.dalbelia.util.ClosableIterator;

public interface Graph extends Serializable {
	void add(SubjectNode subject, PredicateNode predicate, ObjectNode object) throws GraphException;

	/**
	 * Finds the triples that match; AnySubjectNode.ANY_SUBJECT_NODE, AnyPredicateNode.ANY_PREDICATE_NODE
	 * and AnyObjectNode.ANY_OBJECT_NODE match every node.
	 */
	ClosableIterator<Triple> find(SubjectNode subject, PredicateNode predicate, ObjectNode object) throws GraphException;

	GraphElementFactory getElementFactory();

	TripleFactory getTripleFactory();
}
