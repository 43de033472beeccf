/*
 * Relays AWT drag-and-drop events to an EdbDnDAnyDropTarget, which judges each drag and performs
 * the drop itself. Entering highlights the target only when it is ready and approves the drag;
 * exiting or dropping clears the highlight, and a drop the target does not report as handled is
 * rejected.
 */
package jp.ac.ixteria.edb.gui.dnd;

import java.awt.dnd.DropTargetAdapter;
import java.awt.dnd.DropTargetDragEvent;
import java.awt.dnd.DropTargetDropEvent;
import java.awt.dnd.DropTargetEvent;

/**
 * Drop listener for any transferable data.
 *
 */
public class EdbDnDAnyDropListener extends DropTargetAdapter {

    protected EdbDnDAnyDropTarget dropTarget;

    public EdbDnDAnyDropListener(EdbDnDAnyDropTarget dt) {
	dropTarget = dt;
    }

    @Override
    public void dragEnter(DropTargetDragEvent dtde) {
	if (!dropTarget.edbDnDDropTargetIsReady()) {
	    return;
	}
	if (!dropTarget.edbDnDDropAcceptable(dtde)) {
	    return;
	}
	dropTarget.edbDnDDropTargetSelected(true);
    }

    @Override
    public void dragExit(DropTargetEvent dte) {
	if (!dropTarget.edbDnDDropTargetIsReady()) {
	    return;
	}
	dropTarget.edbDnDDropTargetSelected(false);
    }

    @SuppressWarnings({"oracle.jdeveloper.java.exception-print-statement", "ThrowableResultIgnored"})
    @Override
    public final void drop(DropTargetDropEvent dtde) {
	dropTarget.edbDnDDropTargetSelected(false);
	if (dropTarget.edbDnDDropTargetIsReady()) {
	    try {
		// True means the target finished the drop itself; false or a caught exception leads on to
		// rejectDrop.
		if (dropTarget.edbDnDDrop(dtde)) {
		    return;
		}
	    } catch (Exception ex) {
		ex.printStackTrace();
	    }
	}
	dtde.rejectDrop();
    }
}
