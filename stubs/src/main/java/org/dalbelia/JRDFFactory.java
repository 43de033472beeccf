/*
 * Stand-in for the renamed third-party RDF graph library (org.dalbelia), which no registry serves.
 * A factory of new, empty graphs.
 */
package org.dalbelia;

import org.dalbelia.graph.Graph;

public interface JRDFFactory {
	Graph getNewGraph();
}
