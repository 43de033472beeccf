/*
 * Holds the scope annotation key under the default prefix and tells whether a scope string is
 * public.
 */
package jp.ac.ixteria.db.utlf;

public class UTLFScope {

    public static final String AN = UTLF.getDefaultPrefix()+":scope";

    public static final String PUBLIC  = "public";
    public static final String PRIVATE = "private";

    public static final boolean isPublic(String s) {
	return PUBLIC.equals(s);
    }

}
