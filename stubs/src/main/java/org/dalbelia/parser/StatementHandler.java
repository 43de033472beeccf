/*
 * Stand-in for the renamed third-party RDF graph library (org.dalbelia), which no registry serves.
 * Receives each statement a parser reads.
 */
package org.dalbelia.parser;

import org.dalbelia.graph.ObjectNode;
import org.dalbelia.graph.PredicateNode;
import org.dalbelia.graph.SubjectNode;

public interface StatementHandler {
	void handleStatement(SubjectNode subject, PredicateNode predicate, ObjectNode object) throws StatementHandlerException;
}
