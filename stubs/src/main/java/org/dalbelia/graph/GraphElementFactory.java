/*
 * Stand-in for the renamed third-party RDF graph library (org.dalbelia), which no registry serves.
 * Creates the nodes of one graph.
 */
package org.dalbelia.graph;

import java.net.URI;

public interface GraphElementFactory {
	/** @return a new blank node */
	BlankNode createResource() throws GraphElementFactoryException;

	URIReference createResource(URI uri) throws GraphElementFactoryException;

	Literal createLiteral(String lexicalValue) throws GraphElementFactoryException;

	Literal createLiteral(String lexicalValue, String languageType) throws GraphElementFactoryException;

	Literal createLiteral(String lexicalValue, URI datatypeURI) throws GraphElementFactoryException;
}
