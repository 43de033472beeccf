/*
 * Represents a vocabulary term as a base URI plus a local name, joined by plain concatenation into
 * one URI, with a flag for whether the term may occur multiple times. Equality and hashing use
 * only the joined URI, so two terms that split the same string differently are equal.
 */
package jp.ac.ixteria.db.utlf;

import java.io.Serializable;
import java.net.URI;
import java.net.URISyntaxException;

public class UTLFVocabulary implements Serializable {

    private String base_uri;
    private String localname;
    private boolean multiple;
    private URI uri;

    public String getBaseURI() { return base_uri; }
    public String getLocalname() { return localname; }
    public boolean isMultiple() { return multiple; }
    public URI getURI() { return uri; }

    public String toString() { return uri.toString(); }

    /**
     * Throws URISyntaxException when base+ln does not parse; for example, base "urn:a:" with ln
     * "b" gives "urn:a:b".
     */
    public UTLFVocabulary(String base, String ln, boolean multi) throws URISyntaxException {
	base_uri = base; localname = ln; multiple = multi;
	uri = new URI(base+ln);
    }

    /**
     * Turns a bad URI into ExceptionInInitializerError, which is unchecked, so it can be called
     * from static initialisers without a try block; multiple is false.
     */
    public static UTLFVocabulary createVocabulary(String base, String ln) {
        UTLFVocabulary vocab = null;
        try {
            vocab = new UTLFVocabulary(base, ln, false);
        } catch (URISyntaxException use) {
            throw new ExceptionInInitializerError("Failed to create required Vocabulary : " + base + ":" + ln);
        }
        return vocab;
    }

    public static UTLFVocabulary createVocabulary(String base, String ln, boolean multiple) {
        UTLFVocabulary vocab = null;
        try {
            vocab = new UTLFVocabulary(base, ln, multiple);
        } catch (URISyntaxException use) {
            throw new ExceptionInInitializerError("Failed to create required Vocabulary : " + base + ":" + ln);
        }
        return vocab;
    }

    public boolean equals(UTLFVocabulary vo) {
	if ( uri == null && vo.uri != null )
	    return false;
	return uri.equals(vo.uri);
    }

    public boolean equals(Object o) {
	if ( o == null )
	    return false;
	if ( !(o instanceof UTLFVocabulary) )
	    return false;
	return equals((UTLFVocabulary)o);
    }

    /**
     * Matches equals by hashing only the URI.
     */
    public int hashCode() {
	return uri == null ? 0 : uri.hashCode();
    }
}
