package jp.ac.ixteria.edb.event;

/**
 * Listener for database.
 */
@FunctionalInterface
public interface EdbDatabaseListener extends EdbEventListener {
	/**
	 * Database is changed.
	 * @param dce - EdbDatabaseEvent
	 */
	void edbDatabaseChanged(EdbDatabaseEvent dce);
}
