package jp.ac.ixteria.db.utlf;

import org.dalbelia.writer.RdfNamespaceMap;

/**
 * UTLF文書を書き出すときの名前空間接頭辞の対応表です。
 * rdf に加えて utlf (UTLF.getBaseURI())、dc、dcterms を持ちます。
 */
public class UTLFNamespaceMap extends RdfNamespaceMap {
	public UTLFNamespaceMap() {
		// This adds utlf, dc and dcterms to the prefixes the parent map holds.
		put(UTLF.getDefaultPrefix(), UTLF.getBaseURI());
		put(DC.getDefaultPrefix(), DC.getBaseURI());
		put(DCTerms.getDefaultPrefix(), DCTerms.getBaseURI());
	}
}
