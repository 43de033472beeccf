/*
 * Shows one EdbEID as a bordered panel of three labels: a prefix, the identifier and a postfix.
 * The identifier label is the only one that acts as drag source and popup anchor. The constructor
 * stores the identifier but leaves the middle label empty until show() writes myEID's text into
 * it, so setEID or setText alone do not refresh the display. The pane is its own Transferable: a
 * drag started on the identifier label hands over either the EdbEID itself or a one-entry
 * EdbCatalogue, and hands over nothing while eidIsValid() is false. The editing hooks report
 * false, and only the background colour follows the editable flag.
 */
package jp.ac.ixteria.edb.gui;

import java.awt.Color;
import java.awt.Font;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.dnd.DnDConstants;
import java.awt.dnd.DragGestureEvent;
import java.awt.dnd.DragGestureListener;
import java.awt.dnd.DragSource;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;

import jp.ac.ixteria.db.common.MLText;
import jp.ac.ixteria.db.common.TextUtility;
import jp.ac.ixteria.edb.EdbCatalogue;
import jp.ac.ixteria.edb.EdbEID;
import jp.ac.ixteria.edb.EdbEIDHolder;

@SuppressWarnings("serial")
public class EdbEIDPane extends EdbEditorObject implements DragGestureListener,EdbEIDHolder,Transferable{
	/**
	 * Starts as EdbEID.NULL, but the constructor overwrites it with whatever identifier is passed
	 * in.
	 */
	protected EdbEID myEID=EdbEID.NULL;
	protected EdbPanel panel;
	@Override
	public EdbPanel getPanel() { return panel; }
	/**
	 * Only eidLabel gets this pane as mouse listener and drag gesture listener; prefix and postfix
	 * become drag sources only through registProxyDragGestureRecognizer.
	 */
	protected EdbLabel prefix,eidLabel,postfix;

	protected boolean editable=false;
	/**
	 * Applied by setEditable(true); setEditable(false) sets the background to null, so the panel
	 * takes its background from its parent as Swing does for a null background.
	 */
	protected Color panelBGC=Color.WHITE;
	boolean acceptNullEID(){ return true; }
	void setAcceptNullEID(boolean b){ }
	void addForbiddenEID(EdbEID e){ }
	public EdbEIDPane(EdbEditorOwner eo,String pre,EdbEID eid,String post){
		super(eo);
		myEID=eid;
		panel=new EdbPanel();
		panel.setBorder(EdbGUI.etchedBorder);
		// Labels sit in row 0 at columns 0, 1 and 2, in the order prefix, identifier, postfix.
		panel.add(0,0,prefix=new EdbLabel(pre));
		panel.add(0,1,eidLabel=new EdbLabel());
		panel.add(0,2,postfix=new EdbLabel(post));
		eidLabel.addMouseListener(this);
		// Registers a copy-only drag on the identifier label; dragGestureRecognized below decides
		// whether a drag actually starts.
		EdbDnD.createDefaultDragGestureRecognizer(eidLabel,DnDConstants.ACTION_COPY,this);
		setToolTipText("情報識別子");
	}

	@Override
	public void registProxyDragGestureRecognizer(int act,DragGestureListener lis){
		EdbDnD.createDefaultDragGestureRecognizer(prefix,act,lis);
		EdbDnD.createDefaultDragGestureRecognizer(postfix,act,lis);
		EdbDnD.createDefaultDragGestureRecognizer(panel,act,lis);
	}

	@Override
	public void setToolTipText(String t){ eidLabel.setToolTipText(t); }
	public String getToolTipText(){ return eidLabel.getToolTipText(); }
	public void setLabelFont(Font f){ eidLabel.setFont(f); }
	@Override
	public void setSubFont(Font f){ prefix.setFont(f); postfix.setFont(f); }
	@Override
	public void setFont(Font f){ eidLabel.setFont(f); prefix.setFont(f); postfix.setFont(f); }
	@Override
	public void addMouseListener(MouseListener ml){ eidLabel.addMouseListener(ml); }
	public void setLabelFgc(Color c){ eidLabel.setForeground(c); }
	@Override
	public void setSubFgc(Color c){ prefix.setForeground(c); postfix.setForeground(c); }
	@Override
	public void setFgc(Color c){ eidLabel.setForeground(c); prefix.setForeground(c); postfix.setForeground(c); }

	@Override
	public void mouseClicked(MouseEvent me){
		me.getComponent();
		// A click that the browser's isSimpleButton1Click2 accepts opens the same popup that a
		// platform popup trigger opens through mousePressed or mouseReleased in EdbEditorUnit.
		if(isSimpleButton1Click2(me)) mousePopupShow(me);
	}

	@Override
	protected boolean mousePopupShow(MouseEvent me){
		me.getComponent();
		EdbBrowser browser=getBrowser();
		browser.popupMake(me);
		browser.popupSeparator();
		browser.popupAdd(EdbMenu.createItem_BrowseEdbAssistance(browser.getEDB(),this,eidIsValid()));
		browser.popupAdd(EdbMenu.createItem_BrowseWeb(browser.getEDB(),this,eidIsValid()));
		browser.popupAdd(EdbMenu.createItem_BrowseHistoryWeb(browser.getEDB(),this,eidIsValid()));
		// The related-information title is derived from myEID each time the popup is built, so it
		// follows the current identifier.
		browser.popupAdd(new EdbMenu.RelationalMenu(getEDB(),EdbGUI.mlt_info_Related(myEID),this,eidIsValid()));
		return browser.popupShow(me);
	}

	@Override
	public void mouseEntered(MouseEvent me){
		EdbCursor.setHandCursor(me);
		EdbGUI.clearAssistanceMessage();
		// The assistance message is the identifier label's tooltip, so setToolTipText also changes
		// what is shown here.
		EdbGUI.showAssistanceMessage(new MLText(eidLabel.getToolTipText()));
	}
	@Override
	public void mouseExited(MouseEvent me){
		EdbCursor.setNormalCursor(me);
	}

	@Override
	public void show(){
		// This is the only place the identifier label's text is refreshed; call it after setEID or
		// setText to see the change.
		eidLabel.setText(myEID.toString());
		panel.setVisible(true);
	}
	/**
	 * Always stores the new identifier and returns true, with no check against null or the hooks
	 * above.
	 */
	public boolean setEID(EdbEID e){
		myEID=e;
		return true;
	}
	@Override
	public EdbEID eid(){ return myEID; }
	@Override
	public boolean setText(String s){ return setEID(new EdbEID(TextUtility.textToInteger(s))); }
	@Override
	public String getText(){ return (""+myEID); }
	@Override
	public void setEditable(boolean e){
		editable=e;
		// If the panel is not built yet, the colour is left alone, but the flag is stored either
		// way.
		if(panel!=null) panel.setBackground(editable?panelBGC:null);
	}
	@Override
	public boolean isEditable(){ return editable; }
	@Override
	public boolean startEdit(){ return false; }
	@Override
	public boolean endEdit(){ return false; }
	@Override
	public void edit(){ }

	//Transferable implementation
	@Override
	public Object getTransferData(DataFlavor flavor){
		// An invalid identifier gives null for every flavor, which matches dragGestureRecognized
		// refusing to start such a drag.
		if(!eidIsValid()) return null;
		if(flavor.match(EdbDnD.DataFlavorEID)) return myEID;
		// The catalogue flavor wraps the single identifier in a fresh EdbCatalogue each call, so
		// targets that accept lists can take it.
		if(flavor.match(EdbDnD.DataFlavorCatalogue)){
			EdbCatalogue ca=new EdbCatalogue();
			ca.add(myEID);
			return ca;
		}
		return null;
	}
	@Override
	public DataFlavor[] getTransferDataFlavors(){
		// The same two flavors that isDataFlavorSupported and getTransferData recognise, with the
		// EID flavor listed first.
		return new DataFlavor[]{ EdbDnD.DataFlavorEID, EdbDnD.DataFlavorCatalogue };
	}
	@Override
	public boolean isDataFlavorSupported(DataFlavor flavor){
		if(flavor.match(EdbDnD.DataFlavorEID)) return true;
		if(flavor.match(EdbDnD.DataFlavorCatalogue)) return true;
		return false;
	}
	//DragGestureListener implementation
	@Override
	public void dragGestureRecognized(DragGestureEvent dge){
		// No drag starts for an invalid identifier, so the transfer never carries one.
		if(!eidIsValid()) return;
		EdbDnD.startDrag(dge,DragSource.DefaultCopyDrop,eidLabel,this,this);
	}
}
