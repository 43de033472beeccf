/*
 * Stand-in for the renamed third-party RDF graph library (org.dalbelia), which no registry serves.
 * Makes new org.dalbelia.graph.SortedMemoryGraph instances.
 */
package org.dalbelia;

import org.dalbelia.graph.Graph;
import org.dalbelia.graph.SortedMemoryGraph;

public final class SortedMemoryJRDFFactoryImpl implements SortedMemoryJRDFFactory {
	private static final SortedMemoryJRDFFactoryImpl FACTORY = new SortedMemoryJRDFFactoryImpl();

	private SortedMemoryJRDFFactoryImpl() {
	}

	public static SortedMemoryJRDFFactoryImpl getFactory() {
		return FACTORY;
	}

	@Override
	public Graph getNewGraph() {
		return new SortedMemoryGraph();
	}
}
