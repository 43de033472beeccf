/*
 * Stand-in for the renamed third-party RDF graph library (org.dalbelia), which no registry serves.
 * The factory of sorted in-memory graphs (getFactory() gives the shared instance).
 */
package org.dalbelia;

public interface SortedMemoryJRDFFactory extends JRDFFactory {
	static SortedMemoryJRDFFactory getFactory() {
		return SortedMemoryJRDFFactoryImpl.getFactory();
	}
}
