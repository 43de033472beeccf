package jp.ac.ixteria.edb.gui.dnd;

/**
 * Drop target for EDB DnD operations.
 *
 */
public interface EdbDnDDropTarget {

    /**
     * When false, the listeners neither highlight nor deliver, and drops are rejected.
     */
    public boolean edbDnDDropTargetIsReady();

    /**
     * Called with true on an accepted dragEnter and with false on exit or drop.
     */
    public void edbDnDDropTargetSelected(boolean b);

}
