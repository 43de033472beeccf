/*
 * Turns drops of an EdbEID or an EdbCatalogue into a catalogue handed to an
 * EdbDnDCatalogueDropTarget. The desiredDataFlavors array drives both the drag-enter highlight and
 * the order in which drop tries flavors. Drop accepts once, then asks getDropObject to fetch and
 * deliver the data for each supported flavor until one succeeds.
 */
package jp.ac.ixteria.edb.gui.dnd;

import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.awt.dnd.DnDConstants;
import java.awt.dnd.DropTargetAdapter;
import java.awt.dnd.DropTargetDragEvent;
import java.awt.dnd.DropTargetDropEvent;
import java.awt.dnd.DropTargetEvent;
import java.awt.dnd.InvalidDnDOperationException;
import java.io.IOException;

import jp.ac.ixteria.edb.EdbCatalogue;
import jp.ac.ixteria.edb.EdbEID;
import jp.ac.ixteria.edb.gui.EdbDnD;

/**
 * Drop listener accepts EdbCatalogue and EdbEID.
 *
 */
public class EdbDnDCatalogueDropListener extends DropTargetAdapter {

    protected EdbDnDCatalogueDropTarget dropTarget;

    public EdbDnDCatalogueDropListener(EdbDnDCatalogueDropTarget dt) {
	dropTarget = dt;
    }

    /**
     * True as soon as any desired flavor is offered; an empty array gives false.
     */
    protected boolean dtdeCarryDesired(DropTargetDragEvent dtde) {
	for (DataFlavor desired : desiredDataFlavors) {
	    if (dtde.isDataFlavorSupported(desired)) {
		return true;
	    }
	}
	return false;
    }

    @Override
    public void dragEnter(DropTargetDragEvent dtde) {
	if (!dropTarget.edbDnDDropTargetIsReady()) {
	    return;
	}
	if (!dtdeCarryDesired(dtde)) {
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

    /**
     * Fetches the data in the given flavor and, when it is an EdbEID (wrapped in a new one-entry
     * catalogue) or an EdbCatalogue, delivers it and completes the drop; a fetch error or any
     * other type returns false so the caller tries the next flavor.
     */
    protected boolean getDropObject(DropTargetDropEvent dtde, DataFlavor flavor, boolean accepted) {
	Object o = null;
	try {
	    o = dtde.getTransferable().getTransferData(flavor);
	} catch (UnsupportedFlavorException | IOException ex) {
	    System.err.println(ex);
	}
	if (o == null) {
	    return false;
	}

	if (o instanceof EdbEID) {
	    EdbCatalogue ca = new EdbCatalogue();
	    ca.add((EdbEID) o);
	    dropTarget.edbDnDDropCatalogue(ca);
	    dtde.dropComplete(true);
	    return true;
	}
	if (o instanceof EdbCatalogue) {
	    EdbCatalogue ca = (EdbCatalogue) o;

	    dropTarget.edbDnDDropCatalogue(ca);
	    dtde.dropComplete(true);
	    return true;
	}
	return false;
    }

    /**
     * The default order tries the catalogue flavor before the single-ID one; setDesiredDataFlavors
     * replaces this array by direct assignment.
     */
    DataFlavor[] desiredDataFlavors = {EdbDnD.DataFlavorCatalogue, EdbDnD.DataFlavorEID};

    public void setDesiredDataFlavors(DataFlavor[] desired) {
	desiredDataFlavors = desired;
    }

    @SuppressWarnings({"oracle.jdeveloper.java.exception-print-statement", "ThrowableResultIgnored"})
    @Override
    public void drop(DropTargetDropEvent dtde) {
	dropTarget.edbDnDDropTargetSelected(false);
	if (dropTarget.edbDnDDropTargetIsReady()) {
	    boolean accepted = false;
	    try {
		Transferable tr = dtde.getTransferable();
		for (DataFlavor desired : desiredDataFlavors) {
		    if (tr.isDataFlavorSupported(desired)) {
			// A drop is accepted only once, so later flavors reuse the first acceptance.
			if (!accepted) {
			    dtde.acceptDrop(DnDConstants.ACTION_COPY);
			    accepted = true;
			}
			if (getDropObject(dtde, desired, accepted)) {
			    return;
			}
		    }
		}
	    } catch (InvalidDnDOperationException ex) {
		ex.printStackTrace();
	    }
	    // Once accepted, the drop is finished with dropComplete(false) instead of being rejected.
	    if (accepted) {
		dtde.dropComplete(false);
		return;
	    }
	}
	dtde.rejectDrop();
    }
}
