/*
 * Stand-in for the renamed third-party RDF graph library (org.dalbelia), which no registry serves.
 * Wildcard predicate for Graph.find.
 */
package org.dalbelia.graph;

public final class AnyPredicateNode implements PredicateNode {
	public static final AnyPredicateNode ANY_PREDICATE_NODE = new AnyPredicateNode();

	private AnyPredicateNode() {
	}
}
