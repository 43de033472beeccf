/*
 * Stand-in for the renamed third-party RDF graph library (org.dalbelia), which no registry serves.
 * A literal object: lexical form with an optional language tag or datatype URI.
 */
package org.dalbelia.graph;

import java.net.URI;

public interface Literal extends ObjectNode {
	/** rdf:XMLLiteral, the datatype of rdf:parseType="Literal" values */
	URI XML_LITERAL = URI.create("http://www.w3.org/1999/02/22-rdf-syntax-ns#XMLLiteral");

	String getLexicalForm();

	/** @return the language tag, or "" */
	String getLanguage();

	/** @return the datatype URI, or null for a plain literal */
	URI getDatatypeURI();
}
