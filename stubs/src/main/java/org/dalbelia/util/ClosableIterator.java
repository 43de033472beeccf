/*
 * Stand-in for the renamed third-party RDF graph library (org.dalbelia), which no registry serves.
 * An iterator over graph contents that is closed when done.
 */
package org.dalbelia.util;

import java.util.Iterator;

public interface ClosableIterator<T> extends Iterator<T> {
	/** @return true if the iterator was open */
	boolean close();
}
