/*
 * Stand-in for the renamed third-party RDF graph library (org.dalbelia), which no registry serves.
 * Error while creating a node.
 */
package org.dalbelia.graph;

public class GraphElementFactoryException extends GraphException {
	public GraphElementFactoryException(String message) {
		super(message);
	}
}
