/*
 * Stand-in for the renamed third-party RDF graph library (org.dalbelia), which no registry serves.
 * Error raised by a statement handler.
 */
package org.dalbelia.parser;

public class StatementHandlerException extends Exception {
	public StatementHandlerException(Throwable cause) {
		super(cause);
	}
}
