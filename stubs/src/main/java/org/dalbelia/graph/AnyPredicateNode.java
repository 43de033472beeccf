/*
 * Stand-in for the renamed third-party RDF graph library (org.dalbelia), which no registry serves.
 * Wildcard predicate for Graph.find.
 */
package org.dalbelia.graph;

public final class AnyPredicateNode implements PredicateNode {
	public static final AnyPredicateNode ANY_PREDICATE_NODE = new AnyPredicateNode();

	private AnyPredicateNode() {
	}

	private Object readResolve() {
		return ANY_PREDICATE_NODE;
	}

	@Override
	public String toString() {
		return "ANY_PREDICATE_NODE";
	}
}
