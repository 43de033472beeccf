/*
 * Stand-in for the renamed third-party RDF graph library (org.dalbelia), which no registry serves.
 * A resource named by a URI.
 */
package org.dalbelia.graph;

import java.net.URI;

public interface URIReference extends Resource {
	URI getURI();
}
