/*
 * Stand-in for the renamed third-party RDF graph library (org.dalbelia), which no registry serves.
 * A node of an RDF graph (subject, predicate or object).
 */
package org.dalbelia.graph;

import java.io.Serializable;

public interface Node extends Serializable {
}
