package jp.ac.ixteria.edb.gui.dnd;

import jp.ac.ixteria.edb.EdbEID;

/**
 * Drop target for EDB DnD operations.
 *
 */
public interface EdbDnDEIDDropTarget extends EdbDnDDropTarget {

    /**
     * Checked before edbDnDDropEID; false completes the drop as failed.
     */
    public boolean edbDnDAcceptableEID(EdbEID eid);

    /**
     * Receives only a valid EID that edbDnDAcceptableEID allowed.
     */
    public void edbDnDDropEID(EdbEID eid);

}
