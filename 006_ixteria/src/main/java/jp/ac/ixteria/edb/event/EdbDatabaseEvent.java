package jp.ac.ixteria.edb.event;

import jp.ac.ixteria.edb.EDB;

/**
 * Event for database.
 */
public class EdbDatabaseEvent {
	/** EDB container */
	protected EDB edb;
	
	/**
	 * Event types
	 */
	public enum Type {
		/** Changed a tuple */
		TUPLE_CHANGED,
		/** Created a tuple */
		TUPLE_CREATED,
		/** Updated a tuple */
		TUPLE_UPDATED,
		/** Deleted a tuple */
		TUPLE_DELETED
	}
	/** Event type of this event */
	protected Type type=Type.TUPLE_CHANGED;
	/** Event age of this event */
	protected int age;
	
	/**
	 * Construct an event for database.
	 * @param ec EDB
	 * @param ty Event type
	 * @param a Event age
	 */
	public EdbDatabaseEvent(EDB ec,Type ty,int a) {
		// The type set here replaces the TUPLE_CHANGED field default, so a null ty leaves the type
		// null.
		edb=ec;
		type=ty;
		age=a;
	}
	
	/**
	 * Get the EDB
	 * @return EDB
	 */
	public EDB getEDB() {
		return edb;
	}
	
	/**
	 * Get the event type of this event.
	 * @return Type
	 */
	public Type getType() {
		return type;
	}
	
	/**
	 * Get the event age of this event.
	 * @return Event age
	 */
	public int getAge() {
		return age;
	}
}
