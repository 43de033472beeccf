/*
 * Collects the files from a file-list drop and passes them to an EdbDnDFileListDropTarget.
 * Drag-enter highlights the target only when it is ready and the drag offers
 * DataFlavor.javaFileListFlavor; drag-exit and drop clear the highlight, and a drop that yields no
 * file-list flavor, or throws, is rejected.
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
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Drop listener accepts File list.
 *
 */
public class EdbDnDFileListDropListener extends DropTargetAdapter {

    EdbDnDFileListDropTarget dropTarget;

    public EdbDnDFileListDropListener(EdbDnDFileListDropTarget dt) {
	dropTarget = dt;
    }

    @Override
    public void dragEnter(DropTargetDragEvent dtde) {
	if (!dropTarget.edbDnDDropTargetIsReady()) {
	    return;
	}
	if (!dtde.isDataFlavorSupported(DataFlavor.javaFileListFlavor)) {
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
	// The highlight is cleared before any check, so a rejected drop also resets it.
	dropTarget.edbDnDDropTargetSelected(false);
	if (dropTarget.edbDnDDropTargetIsReady()) {
	    try {
		for (DataFlavor flavor : dtde.getCurrentDataFlavors()) {
		    // The first file-list flavor found is the only one used; the drop is accepted before
		    // its data is read.
		    if (flavor.isFlavorJavaFileListType()) {
			dtde.acceptDrop(DnDConstants.ACTION_COPY);
			Transferable tr = dtde.getTransferable();
			List<File> fileList = new ArrayList<>();
			// Entries that are not File objects are skipped, so the target may receive a shorter
			// or empty list.
			for (Object o : (List<?>) tr.getTransferData(flavor)) {
			    if (o instanceof File) {
				fileList.add((File) o);
			    }
			}
			dropTarget.edbDnDDropFileList(fileList);
			dtde.dropComplete(true);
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
