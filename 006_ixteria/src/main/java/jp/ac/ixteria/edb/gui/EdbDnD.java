/*
 * Provides static drag-and-drop helpers: DataFlavors for EIDs, tuples and catalogues, a
 * translucent snapshot of a component to use as the drag image, and a drop listener that turns a
 * dropped EID, tuple or catalogue into an EdbCatalogue. startDrag builds the image, shows it with
 * a message in EdbGUI.assistance when that is present, and passes the image to the drag only where
 * the platform supports drag images. EdbDnDCatalogueXYDropListener forwards drag-over events and
 * the resulting catalogue, together with the drop event, to an EdbDnDCatalogueXYDropTarget.
 */
package jp.ac.ixteria.edb.gui;

import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Graphics2D;
import java.awt.GraphicsConfiguration;
import java.awt.Point;
import java.awt.Transparency;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.awt.dnd.DragGestureEvent;
import java.awt.dnd.DragGestureListener;
import java.awt.dnd.DragGestureRecognizer;
import java.awt.dnd.DragSource;
import java.awt.dnd.DragSourceListener;
import java.awt.dnd.DropTargetDragEvent;
import java.awt.dnd.DropTargetDropEvent;
import java.awt.image.BufferedImage;
import java.io.IOException;

import javax.swing.ImageIcon;
import javax.swing.JComponent;

import jp.ac.ixteria.db.common.MLText;
import jp.ac.ixteria.edb.EdbCatalogue;
import jp.ac.ixteria.edb.EdbEID;
import jp.ac.ixteria.edb.EdbTuple;
import jp.ac.ixteria.edb.gui.dnd.EdbDnDCatalogueDropListener;
import jp.ac.ixteria.edb.gui.dnd.EdbDnDCatalogueDropTarget;

public class EdbDnD {

	public static DataFlavor DataFlavorEID =
			new DataFlavor(EdbEID.class, "EdbEID");
	/**
	 * Both local flavors use the JVM-local object reference MIME type and differ only in their
	 * presentable name.
	 */
	public static DataFlavor DataFlavorTuple =
			new DataFlavor("application/x-java-jvm-local-objectref", "EdbTuple");
	
	public static DataFlavor DataFlavorCatalogue =
			new DataFlavor(EdbCatalogue.class, "EdbCatalogue");
	public static DataFlavor DataFlavorCatalogueLocal =
			new DataFlavor("application/x-java-jvm-local-objectref", "EdbCatalogue");

	public static DragGestureRecognizer createDefaultDragGestureRecognizer(Component co, int act, DragGestureListener dgl){
		// A fresh DragSource is created for each recognizer instead of
		// DragSource.getDefaultDragSource().
		DragSource ds = new DragSource();
		return ds.createDefaultDragGestureRecognizer(co, act, dgl);
	}
	/**
	 * Source-over at 0.75 alpha, so the drag image is partly see-through.
	 */
	static private AlphaComposite composite = AlphaComposite.getInstance(AlphaComposite.SRC_OVER, 0.75f);
	
	public static BufferedImage createDragImage(JComponent co){
		// Components taller than 128 px are shrunk to 75%; the image is then capped at half the
		// screen width and the full screen height, with a minimum of 8×8. For example, 200×300
		// gives w=151 and h=226.
		double scale = 1.0;
		int cw = co.getWidth();
		int ch = co.getHeight();
		if(ch > 128) scale = 0.75;
		int w = (int)(cw*scale)+1;
		int h = (int)(ch*scale)+1;
		int iw = w>EdbGUI.getScreenWidth()/2? EdbGUI.getScreenWidth()/2 : w;
		if(iw < 8) iw = 8;
		int ih = h>EdbGUI.getScreenHeight()? EdbGUI.getScreenHeight() : h;
		if(ih < 8) ih = 8;
		GraphicsConfiguration gc = co.getGraphicsConfiguration();
		BufferedImage image = gc.createCompatibleImage(iw, ih, Transparency.TRANSLUCENT);
		Graphics2D g = image.createGraphics();
        g.setComposite(composite);        
		g.scale(scale, scale);
		co.print(g);
        g.setColor(Color.LIGHT_GRAY);
        // Drawn after scale(), so the border traces the component's scaled outline.
        g.drawRect(0, 0, cw-1, ch-1);
		return image;
	}
	
	public static void startDrag(DragGestureEvent dge, Cursor cur, JComponent co, Transferable tr, DragSourceListener dsl){
		DragSource ds = dge.getDragSource();
		BufferedImage image = createDragImage(co);
		if(EdbGUI.assistance!=null){
			EdbGUI.assistance.clearMessage();
			EdbGUI.assistance.showIcon(new ImageIcon(image));
			EdbGUI.assistance.showMessage(new MLText("を"+"ドラッグしています．"," is dragging."));
		}
		// The offset (16, -height) places the image just above the cursor hotspot, 16 px to its
		// right.
		if(DragSource.isDragImageSupported()) ds.startDrag(dge, cur, image, new Point(16, -image.getHeight()), tr, dsl);
		else ds.startDrag(dge, cur, tr, dsl);
	}
	
	// Drop Targets
	
	public static class EdbDnDCatalogueXYDropListener extends EdbDnDCatalogueDropListener {
	    public EdbDnDCatalogueXYDropListener(EdbDnDCatalogueXYDropTarget dt){
	    	super(dt);
	    }
	    @Override
	    public void dragOver(DropTargetDragEvent dtde){
	    	// Drag-over reaches the target only when it is ready and the event carries a flavor
	    	// this listener wants.
	    	if(! dropTarget.edbDnDDropTargetIsReady()) return;
	    	if(! dtdeCarryDesired(dtde)) return;
	    	((EdbDnDCatalogueXYDropTarget)dropTarget).edbDnDDropTargetDragOver(dtde);
	    }
	    protected @Override boolean getDropObject(DropTargetDropEvent dtde, DataFlavor flavor, boolean accepted){
			Object o = null;
			try {
				// A transfer failure is logged to stderr and leaves o null, which ends in return
				// false.
				o = dtde.getTransferable().getTransferData(flavor);
			} catch (UnsupportedFlavorException|IOException ex){
				System.err.println(ex);
			}
			if(o==null) return false;
			// A single EID becomes a one-entry catalogue, a tuple is added under its own eid, and
			// a catalogue is passed unchanged; dropComplete(true) follows the handoff, while any
			// other object returns false without calling it.
			if(o instanceof EdbEID){
				EdbCatalogue ca = new EdbCatalogue();
				ca.add((EdbEID)o);
		    	((EdbDnDCatalogueXYDropTarget)dropTarget).edbDnDDropCatalogue(dtde, ca);
				dtde.dropComplete(true);
				return true;
			}
			if(o instanceof EdbTuple){
				EdbCatalogue ca = new EdbCatalogue();
				EdbTuple t = (EdbTuple)o;
				ca.add(t.eid(),t);
		    	((EdbDnDCatalogueXYDropTarget)dropTarget).edbDnDDropCatalogue(dtde, ca);
				dtde.dropComplete(true);
				return true;
			}
			if(o instanceof EdbCatalogue){
				EdbCatalogue ca = (EdbCatalogue)o;
		    	((EdbDnDCatalogueXYDropTarget)dropTarget).edbDnDDropCatalogue(dtde, ca);
				dtde.dropComplete(true);
				return true;
			}
			return false;
	    }
	}
	public interface EdbDnDCatalogueXYDropTarget extends EdbDnDCatalogueDropTarget {
		void edbDnDDropCatalogue(DropTargetDropEvent dtde, EdbCatalogue ca);
		void edbDnDDropTargetDragOver(DropTargetDragEvent dtde);
	}
}
