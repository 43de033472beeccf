/*
 * Delivers a single EdbEID from a drop to an EdbDnDEIDDropTarget, taking the first entry when a
 * whole EdbCatalogue is dragged. Drag-enter picks the highlight by the human-presentable names of
 * non-text flavors, while drop matches flavors against EdbDnD.DataFlavorEID and
 * DataFlavorCatalogue, so both must agree for highlighting and dropping to line up.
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

import jp.ac.ixteria.edb.EdbCatalogue;
import jp.ac.ixteria.edb.EdbEID;
import jp.ac.ixteria.edb.gui.EdbDnD;

/**
 * Drop listener accepts EdbCatalogue and EdbEID.
 *
 */
public class EdbDnDEIDDropListener extends DropTargetAdapter {

    EdbDnDEIDDropTarget dropTarget;

    public EdbDnDEIDDropListener(EdbDnDEIDDropTarget dt) {
	dropTarget = dt;
    }

    @Override
    public void dragEnter(DropTargetDragEvent dtde) {
	if (!dropTarget.edbDnDDropTargetIsReady()) {
	    return;
	}
	boolean isEID = false;
	// Stops at the first non-text flavor named EdbEID or EdbCatalogue; text flavors are skipped
	// even if they carry such a name.
	for (DataFlavor flavor : dtde.getCurrentDataFlavors()) {
	    if (!flavor.isFlavorTextType()) {
		String s = flavor.getHumanPresentableName();
		if (s.equals("EdbEID")) {
		    isEID = true;
		}
		if (s.equals("EdbCatalogue")) {
		    isEID = true;
		}
		if (isEID) {
		    break;
		}
	    }
	}
	if (isEID) {
	    dropTarget.edbDnDDropTargetSelected(true);
	}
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
		    // Only the first matching flavor is tried: it is accepted and the method returns
		    // through dropComplete unless fetching the data throws.
		    if (flavor.match(EdbDnD.DataFlavorEID) || flavor.match(EdbDnD.DataFlavorCatalogue)) {
			dtde.acceptDrop(DnDConstants.ACTION_COPY);

			Object o = dtde.getTransferable().getTransferData(flavor);

			// eid stays EdbEID.NULL for other object types or an empty catalogue, and is delivered
			// only if it passes isValid and the target's edbDnDAcceptableEID check.
			EdbEID eid = EdbEID.NULL;
			if (o instanceof EdbEID) {
			    eid = (EdbEID) o;
			} else if (o instanceof EdbCatalogue) {
			    EdbCatalogue ca = (EdbCatalogue) o;
			    if (ca.size() > 0) {
				eid = ca.eid(0);
			    }
			}
			if (eid.isValid() && dropTarget.edbDnDAcceptableEID(eid)) {
			    dropTarget.edbDnDDropEID(eid);
			    dtde.dropComplete(true);
			    return;
			}
			dtde.dropComplete(false);
			return;
		    }
		}
	    } catch (UnsupportedFlavorException | InvalidDnDOperationException | IOException ex) {
		ex.printStackTrace();
	    }
	}
	dtde.rejectDrop();
    }
}
