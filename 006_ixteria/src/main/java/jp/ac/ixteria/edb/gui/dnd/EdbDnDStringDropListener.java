/*
 * Passes a dragged string to an EdbDnDStringDropTarget. A drag is highlighted only when the target
 * is ready and DataFlavor.stringFlavor is offered; on drop the highlight is cleared and each
 * offered flavor matching stringFlavor is accepted and read until one yields a String, which is
 * delivered and completes the drop.
 */
package jp.ac.ixteria.edb.gui.dnd;

import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.awt.dnd.DnDConstants;
import java.awt.dnd.DropTargetAdapter;
import java.awt.dnd.DropTargetDragEvent;
import java.awt.dnd.DropTargetDropEvent;
import java.awt.dnd.DropTargetEvent;
import java.awt.dnd.InvalidDnDOperationException;
import java.io.IOException;

/**
 * Drop listener accepts a string.
 *
 */
public class EdbDnDStringDropListener extends DropTargetAdapter {

    EdbDnDStringDropTarget dropTarget;

    public EdbDnDStringDropListener(EdbDnDStringDropTarget dt) {
	dropTarget = dt;
    }

    @Override
    public void dragEnter(DropTargetDragEvent dtde) {
	if (!dropTarget.edbDnDDropTargetIsReady()) {
	    return;
	}
	if (!dtde.isDataFlavorSupported(DataFlavor.stringFlavor)) {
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

    @Override
    public void drop(DropTargetDropEvent dtde) {
	dropTarget.edbDnDDropTargetSelected(false);
	if (dropTarget.edbDnDDropTargetIsReady()) {
	    try {
		for (DataFlavor flavor : dtde.getCurrentDataFlavors()) {
		    if (flavor.match(DataFlavor.stringFlavor)) {
			dtde.acceptDrop(DnDConstants.ACTION_COPY);

			Object o = dtde.getTransferable().getTransferData(flavor);
			// Non-String data lets the loop go on to the next matching flavor; if none gives a
			// String, or a fetch throws, the method ends in rejectDrop.
			if (o instanceof String) {
			    dropTarget.edbDnDDropString((String) o);
			    dtde.dropComplete(true);
			    return;
			}
		    }
		}
	    } catch (UnsupportedFlavorException | InvalidDnDOperationException | IOException ex) {
		ex.printStackTrace();
	    }
	}
	dtde.rejectDrop();
    }
}
