/*
 * Stand-in for the renamed third-party RDF graph library (org.dalbelia), which no registry serves.
 * Wildcard object for Graph.find.
 */
package org.dalbelia.graph;

public final class AnyObjectNode implements ObjectNode {
	public static final AnyObjectNode ANY_OBJECT_NODE = new AnyObjectNode();

	private AnyObjectNode() {
	}
}
