/*
 * Stand-in for the renamed third-party RDF graph library (org.dalbelia), which no registry serves.
 * Error of a graph operation.
 */
package org.dalbelia.graph;

public class GraphException extends Exception {
	public GraphException(String message) {
		super(message);
	}
}
