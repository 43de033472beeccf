package jp.ac.ixteria.edb.event;

import jp.ac.ixteria.edb.EdbTable;

/**
 * EdbTable event class.
 */
public class EdbTableEvent extends EdbDatabaseEvent {
	/** EdbTable of event source */
	private EdbTable table;
	
	/**
	 * Construct an event for EdbTable.
	 * @param ta Table object
	 * @param ty Event type
	 * @param a Event age
	 */
	public EdbTableEvent(EdbTable ta,EdbDatabaseEvent.Type ty,int a) {
		// The EDB is taken from the table, so a null table throws before any field is set.
		super(ta.getEDB(),ty,a);
		table=ta;
	}
	
	/**
	 * Get the event source table.
	 * @return Event source table
	 */
	public EdbTable getTable() {
		return table;
	}
}
