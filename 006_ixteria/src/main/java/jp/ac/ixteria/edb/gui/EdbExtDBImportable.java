/*
 * Implemented by panes that can reload their record from PubMed by PMID or from CiNii by NAID,
 * given the matching external-database client.
 */
package jp.ac.ixteria.edb.gui;

import jp.ac.ixteria.edb.extdb.EdbExtDB_CiNii;
import jp.ac.ixteria.edb.extdb.EdbExtDB_PubMed;

public interface EdbExtDBImportable{
	void reimportFromPubMed(EdbExtDB_PubMed pubMed,String pmid);
	void reimportFromCiNii(EdbExtDB_CiNii ciNii,String naid);
}
