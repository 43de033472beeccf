/*
 * Pairs a vocabulary term with a text value, and compares two pairs field by field, where two null
 * fields count as equal.
 */
package jp.ac.ixteria.db.utlf;

import java.io.Serializable;

class UTLFResource implements Serializable {

    UTLFVocabulary vo;
    String text;

    UTLFResource(UTLFVocabulary v, String t) {
	vo = v; text = t;
    }

    public UTLFResource duplicate() {
	return new UTLFResource(vo,text);
    }

    public boolean equals(UTLFResource r) {
	if ( vo == null ) {
	    if ( r.vo != null )
		return false;
	} else if ( !vo.equals(r.vo) )
	    return false;

	if ( text == null )
	    return r.text == null;

	return text.equals(r.text) ;
    }

    /**
     * Routes any Object to the typed comparison, so lookups that use Object.equals match on
     * vocabulary and text; null or other types give false.
     */
    public boolean equals(Object o) {
	if ( o == null ) return false;

	if ( !(o instanceof UTLFResource) )
	    return false;

	return equals((UTLFResource)o);
    }
}
