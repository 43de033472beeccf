package jp.ac.ixteria.edb.gui;

import jp.ac.ixteria.edb.extdb.CiNii;
import jp.ac.ixteria.edb.extdb.PubMed;

/**
 * Lets a pane refetch its record from PubMed or CiNii by the external id.
 */
public interface EdbExtDBImportable{
	void reimportFromPubMed(PubMed pubMed,String pmid);
	void reimportFromCiNii(CiNii ciNii,String naid);
}
