/*
 * Lets a component vet a drag by its event and carry out the whole drop itself, true meaning
 * handled.
 */
package jp.ac.ixteria.edb.gui.dnd;

import java.awt.dnd.DropTargetDragEvent;
import java.awt.dnd.DropTargetDropEvent;

/**
 * Drop target for any transferable data.
 *
 */
public interface EdbDnDAnyDropTarget extends EdbDnDDropTarget {

    public boolean edbDnDDropAcceptable(DropTargetDragEvent dtde);

    public boolean edbDnDDrop(DropTargetDropEvent dtde) throws Exception;

}
