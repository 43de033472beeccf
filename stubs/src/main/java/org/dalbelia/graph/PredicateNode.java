/*
 * Stand-in for the renamed third-party RDF graph library (org.dalbelia), which no registry serves.
 * A node that may stand as the predicate of a triple.
 */
package org.dalbelia.graph;

public interface PredicateNode extends Node {
}
