/*
 * Stand-in for the renamed third-party RDF graph library (org.dalbelia), which no registry serves.
 * A named resource: usable as subject, predicate and object.
 */
package org.dalbelia.graph;

public interface Resource extends SubjectNode, PredicateNode, ObjectNode {
}
