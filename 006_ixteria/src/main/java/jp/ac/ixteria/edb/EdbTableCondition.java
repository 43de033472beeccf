package jp.ac.ixteria.edb;

/**
 * The condition class of EDB tables.
 * 
 * Creating EDB table condition instance associated with some columns.
 * 
 */
public class EdbTableCondition extends EdbCondition {

    EdbTable table;
    String tableXN;

    /**
     * The table and its XN are both kept, so getTable needs no lookup.
     */
    public EdbTableCondition(EdbTable ti, EdbCondition... cons) {
	super(ti.getEDB(), 1);
	this.table = ti;
	this.tableXN = ti.getXN();
	addConditions(cons);
    }

    /**
     * Only the XN is stored here; the table is looked up when getTable is first called.
     */
    public EdbTableCondition(EDB edb, String txn, EdbCondition... cons) {
	super(edb, 1);
	this.tableXN = txn;
	addConditions(cons);
    }

    public String makeEGColumnCondition() {
	return super.makeEGCondition(1);
    }

    /**
     * Making EDB condition string.
     * 
     * @return The condition string.
     */
    @Override
    public String makeEGCondition() {
	return tableXN + "." + makeEGColumnCondition();
    }

    /**
     * Getting the associated table.
     * 
     * @return The associate table instance
     * @see EdbTable
     */
    public EdbTable getTable() {
	if (table != null) {
	    return table;
	}
	// The lookup result is cached, so later calls reuse it, even a null result.
	table = this.edb.getTable(tableXN);
	return table;
    }

    /**
     * Returns the first column condition whose column, normalised against this table, equals the
     * XN of ci, or null when there are no conditions.
     */
    public EdbColumnCondition getColumnCondition(EdbColumn ci) {
	if (l_conditions == null) {
	    return null;
	}
	getTable();
	for (EdbCondition c : l_conditions) {
	    if (c instanceof EdbColumnCondition) {
		EdbColumnCondition cc = (EdbColumnCondition) c;
		if (ci.getXN().equals(EDB.normalizeXN(getTable(), cc.getColumn()))) {
		    return cc;
		}
	    }
	}
	return null;
    }
}
