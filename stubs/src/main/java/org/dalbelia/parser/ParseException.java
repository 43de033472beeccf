/*
 * Stand-in for the renamed third-party RDF graph library (org.dalbelia), which no registry serves.
 * Error in the syntax of a parsed document, with its line and column (-1 when unknown).
 */
package org.dalbelia.parser;

public class ParseException extends Exception {
	public ParseException(String message, int line, int column) {
		super(message + (line >= 0 ? " (line " + line + ", column " + column + ")" : ""));
	}

	public ParseException(Throwable cause, int line, int column) {
		this(String.valueOf(cause.getMessage()), line, column);
		initCause(cause);
	}
}
