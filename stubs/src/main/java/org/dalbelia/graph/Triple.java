/*
 * Stand-in for the renamed third-party RDF graph library (org.dalbelia), which no registry serves.
 * A statement (subject, predicate, object).
 */
package org.dalbelia.graph;

import java.io.Serializable;

public interface Triple extends Serializable {
	SubjectNode getSubject();

	PredicateNode getPredicate();

	ObjectNode getObject();
}
