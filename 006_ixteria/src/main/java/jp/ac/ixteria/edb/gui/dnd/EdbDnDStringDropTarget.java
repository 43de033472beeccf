package jp.ac.ixteria.edb.gui.dnd;

/**
 * Drop target for EDB DnD operations using a string.
 *
 */
public interface EdbDnDStringDropTarget extends EdbDnDDropTarget {

    /**
     * Called only with a String value from a string flavor.
     */
    public void edbDnDDropString(String s);

}
