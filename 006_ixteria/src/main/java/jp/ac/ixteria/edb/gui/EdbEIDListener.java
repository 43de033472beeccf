/*
 * Callback contract for components that accept, set and report an EdbEID.
 */
package jp.ac.ixteria.edb.gui;

import jp.ac.ixteria.edb.EdbEID;

public interface EdbEIDListener {
	public boolean eidListenerSetEID(EdbEID eid);
	public boolean acceptableEID(EdbEID eid);
	public EdbEID eidListenerGetEID();
}
