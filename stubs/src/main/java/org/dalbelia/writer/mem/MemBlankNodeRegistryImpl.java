/*
 * Stand-in for the renamed third-party RDF graph library (org.dalbelia), which no registry serves.
 * Gives each blank node a writer meets a stable rdf:nodeID (b1, b2, ... in the order met).
 */
package org.dalbelia.writer.mem;

import java.util.HashMap;
import java.util.Map;

import org.dalbelia.graph.BlankNode;

public class MemBlankNodeRegistryImpl {
	private final Map<BlankNode, String> ids = new HashMap<>();

	public synchronized String getNodeId(BlankNode node) {
		return ids.computeIfAbsent(node, n -> "b" + (ids.size() + 1));
	}
}
