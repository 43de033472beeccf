/*
 * Stand-in for the renamed third-party RDF graph library (org.dalbelia), which no registry serves.
 * An anonymous (blank) node: subject or object, never predicate.
 */
package org.dalbelia.graph;

public interface BlankNode extends SubjectNode, ObjectNode {
}
