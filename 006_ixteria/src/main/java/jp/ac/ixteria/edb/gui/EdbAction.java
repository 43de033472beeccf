/*
 * A Swing action base that keeps the EDB context, a multilingual name whose default text becomes
 * the action label, and an EID.
 */
package jp.ac.ixteria.edb.gui;

import javax.swing.AbstractAction;

import jp.ac.ixteria.db.common.MLText;
import jp.ac.ixteria.edb.EDB;
import jp.ac.ixteria.edb.EdbEID;
import jp.ac.ixteria.edb.EdbEIDHolder;

public abstract class EdbAction extends AbstractAction implements EdbEIDHolder {
    protected EDB		edb;
    private MLText	name;
    /**
     * Stays EdbEID.NULL unless the three-argument constructor copies the holder's EID once at
     * construction.
     */
    private EdbEID		eid = EdbEID.NULL;
    public EdbEID eid() { return eid; }
    public EdbAction( EDB ec, MLText n, EdbEIDHolder eh ) { super(n.get()); edb=ec; name=n; eid=eh.eid(); }
    public EdbAction( EDB ec, MLText n ) { super(n.get()); edb=ec; name=n; }
    public MLText getName() { return name; }
}
