/*
 * Stand-in for the renamed third-party RDF graph library (org.dalbelia), which no registry serves.
 * A statement handler that adds every statement to a graph.
 */
package org.dalbelia.parser;

import org.dalbelia.graph.Graph;
import org.dalbelia.graph.GraphException;
import org.dalbelia.graph.ObjectNode;
import org.dalbelia.graph.PredicateNode;
import org.dalbelia.graph.SubjectNode;

public class GraphStatementHandler implements StatementHandler {
	private final Graph graph;

	public GraphStatementHandler(Graph graph) {
		this.graph = graph;
	}

	@Override
	public void handleStatement(SubjectNode subject, PredicateNode predicate, ObjectNode object) throws StatementHandlerException {
		try {
			graph.add(subject, predicate, object);
		} catch (GraphException ex) {
			throw new StatementHandlerException(ex);
		}
	}
}
