/*
 * Stand-in for the renamed third-party RDF graph library (org.dalbelia), which no registry serves.
 * Creates the triples of one graph.
 */
package org.dalbelia.graph;

public interface TripleFactory {
	Triple createTriple(SubjectNode subject, PredicateNode predicate, ObjectNode object);
}
