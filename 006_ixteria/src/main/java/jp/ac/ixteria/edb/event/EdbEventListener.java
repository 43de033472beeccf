package jp.ac.ixteria.edb.event;

/**
 * Super interface for event listeners.
 */
public interface EdbEventListener {
}
