/*
 * Checked exception whose only state is the message passed to Exception.
 */
package org.dalbelia.sparql.parser.lexer;

public class LexerException extends Exception {
    public LexerException(String s) {
        super(s);
    }
}
