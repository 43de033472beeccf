/*
 * Unchecked exception carrying only a message, constructible only inside this package.
 */
package jp.ac.ixteria.edb;

public class EdbFixedObjectException extends RuntimeException
{
    EdbFixedObjectException(String s)
    { super(s); }
}
