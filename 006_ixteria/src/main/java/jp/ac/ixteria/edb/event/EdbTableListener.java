package jp.ac.ixteria.edb.event;

/**
 * Listener for EdbTable.
 */
@FunctionalInterface
public interface EdbTableListener extends EdbEventListener {
	/**
	 * Dispatch tuple-changed event.
	 * @param tce Event
	 */
	void edbTableTupleChanged(EdbTableEvent tce);
}
