/*
 * Keeps a window of paged copy panels near the screen's lower right, showing one page at a time in
 * a scroll pane above a pager strip of previous and next buttons around a page-number label. Pages
 * live in ppage, indexed by page; the first is built in the constructor and later ones are created
 * on demand by nextPage, up to index 10. Pages change from the buttons via actionPerformed, from a
 * popup on the number label, and from dragging anything over a pager button. Closing only hides
 * the window, which stays registered through EdbMenu.addWindow.
 */
package jp.ac.ixteria.edb.gui;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.GridLayout;
import java.awt.dnd.DropTarget;
import java.awt.dnd.DropTargetAdapter;
import java.awt.dnd.DropTargetDragEvent;
import java.awt.dnd.DropTargetDropEvent;
import java.awt.dnd.DropTargetEvent;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.WindowEvent;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.SwingConstants;
import javax.swing.WindowConstants;
import javax.swing.event.PopupMenuEvent;
import javax.swing.event.PopupMenuListener;

import jp.ac.ixteria.db.common.MLText;
import jp.ac.ixteria.db.common.TextUtility;
import jp.ac.ixteria.edb.EDB;

public class
EdbStickies extends JFrame
    implements ActionListener, MouseListener, PopupMenuListener, EdbWindow
{
    private static final int WIDTH=384;
    private static final int HEIGHT=192;
    EDB myedb;
    List<EdbCopyPanel> ppage=new ArrayList<EdbCopyPanel>();
    JScrollPane jsp;
    JLabel iconLabel;
    EdbButton lp;
    EdbButton rp;
    boolean changed;
    JPanel pager;
    int page=0;
    DropTarget rtarget=new DropTarget();
    DropTarget ltarget=new DropTarget();
    /**
     * Turns a drag hovering over a pager button into a page turn: an adder above zero turns
     * forward, otherwise backward.
     */
    public class
    PagerDropListener extends DropTargetAdapter
    {
	int adder=0;
	PagerDropListener(int adder){
	    this.adder=adder;
	}
        /**
         * Drops are always refused; the buttons react only to hovering.
         */
        public void drop(DropTargetDropEvent e){
            e.rejectDrop();
        }
	/**
	 * Set on entry and cleared after the first dragOver, so one drag entering a button turns
	 * exactly one page until it exits and enters again.
	 */
	private boolean state=false;
        public void dragEnter(DropTargetDragEvent dtde){
	    state=true;
	}
        public void dragOver(DropTargetDragEvent dtde){
            if(state){
		if(adder>0){
		    nextPage();
		}else{
		    prevPage();
		}
		state=false;
	    }
	}
        public void dragExit(DropTargetEvent dte){
	    state=false;
	}
    };
    
    public EdbStickies(EDB edb)
    {
	myedb=edb;
        Dimension screen=EdbGUI.getScreenSize();
        // Both offsets use 384, so if magnification leaves sizes unchanged on a 1920x1080 screen
        // the window starts at 1536,696 and, being 192 tall, ends above the bottom edge.
        int x=screen.width-EdbGUI.applySlightMagnification(384);
        int y=screen.height-EdbGUI.applySlightMagnification(384);
	setBounds(x,y,
                  EdbGUI.applySlightMagnification(WIDTH),
                  EdbGUI.applySlightMagnification(HEIGHT));
	setTitle("Stickies");
	pager=new JPanel(new GridLayout(0,3));
	lp=new EdbButton(new MLText("\u3008"),this,Act_PrevPage);
        lp.setBorder(BorderFactory.createEmptyBorder());
	rp=new EdbButton(new MLText("\u3009"),this,Act_NextPage);
        rp.setBorder(BorderFactory.createEmptyBorder());
        pager.add(lp);
        iconLabel = new JLabel("0");
        iconLabel.setHorizontalAlignment(SwingConstants.CENTER);
        iconLabel.setBorder(BorderFactory.createLineBorder(Color.black));
        iconLabel.addMouseListener(this);
        pager.add(iconLabel);
        pager.add(rp);
        pager.setBackground(Color.WHITE);
        lp.setBackground(Color.WHITE);
        rp.setBackground(Color.WHITE);
        iconLabel.setBackground(Color.WHITE);
	lp.setFont(EdbGUI.SMALL_FONT);
	rp.setFont(EdbGUI.SMALL_FONT);
	iconLabel.setFont(EdbGUI.SMALL_FONT);
        EdbCopyPanel ecp=new EdbCopyPanel(edb,getContentPane());
	ppage.add(ecp);
        ecp.setColor(Color.white);
        jsp=new EdbScrollPane(ecp);
        getContentPane().add(jsp,BorderLayout.CENTER);
        getContentPane().add(pager,BorderLayout.SOUTH);
	ecp.setScroll(jsp);
	// addDropTargetListener declares TooManyListenersException because a DropTarget holds a single
	// listener; each target here gets just one.
	try{
	    rtarget.addDropTargetListener(
                new PagerDropListener(1)
            );
	}catch(java.util.TooManyListenersException e){
	    e.printStackTrace();
	}
	rp.setDropTarget(rtarget);
	try{
	    ltarget.addDropTargetListener
                (new PagerDropListener(-1));
	}catch(java.util.TooManyListenersException e){
	    e.printStackTrace();
	}
	lp.setDropTarget(ltarget);
        setBackground(Color.WHITE);
        setVisible(true);
        // Hiding rather than disposing keeps ppage and its panels for the next time the window is
        // shown.
        setDefaultCloseOperation(WindowConstants.HIDE_ON_CLOSE);
        EdbMenu.addWindow(this);
    }

    /**
     * Page-jump command carrying the page number as an argument; showPopup builds it with create
     * and actionPerformed reads it back with parse.
     */
    static final EdbGUI.ActCmdWithArgs
        Act_ToPage=new EdbGUI.ActCmdWithArgs
        ("jp.ac.ixteria.edb.gui.EdbCopyPanel.ToPage");
    static final String Act_PrevPage=
        "jp.ac.ixteria.edb.gui.EdbCopyPanel.PrevPage";
    static final String Act_NextPage=
        "jp.ac.ixteria.edb.gui.EdbCopyPanel.NextPage";
    public void actionPerformed(ActionEvent ae)
    {
	String cmd = ae.getActionCommand();
        EdbGUI.ActCmdWithArgs acwa;
	switch(cmd){
        case Act_PrevPage:
            prevPage();
            break;
        case Act_NextPage:
            nextPage();
            break;
        default:
            if((acwa=Act_ToPage.parse(cmd))!=null){
                // Only the first argument is used; the loop breaks after it.
                for(Iterator<String> i=acwa.iterator();i.hasNext();){
                    String arg=i.next();
                    // Numbers outside the existing pages are ignored by toPage.
                    toPage(TextUtility.textToInteger(arg));
                    break;
                }
                break;
            }else{
                // Commands not handled here go to the shared default handler.
                EdbGUI.defaultActionPerformed(ae);
                break;
            }
        }
    }
    public void mousePressed(MouseEvent e)
    {
	// The popup trigger is checked on both press and release because platforms differ on which
	// event carries it.
	if(e.isPopupTrigger()){
	    showPopup(e);
	}
    }
    public void mouseReleased(MouseEvent e)
    {
	if(e.isPopupTrigger()){
	    showPopup(e);
	}
    }
    public void mouseClicked(MouseEvent e)
    {
    }

    JPopupMenu pMenu;
    public void
    popupMenuCanceled(PopupMenuEvent e)
    {
	pMenu=null;
    }
    public void
    popupMenuWillBecomeVisible(PopupMenuEvent e)
    {
    }
    public void
    popupMenuWillBecomeInvisible(PopupMenuEvent e)
    {
	// The menu is rebuilt on every trigger, so the old one is just dropped.
	pMenu=null;
    }

    public void showPopup(MouseEvent e){
	Component com=(Component)e.getSource();
	pMenu=new JPopupMenu();
	pMenu.addPopupMenuListener(this);
	int page_count=0;
	page_count=ppage.size()-1;
	for(int i=0;i<ppage.size();i++){
	    // The current page is left out, so with pages 0 to 2 and page 1 showing, the menu lists 0
	    // and 2.
	    if(i!=page){
		pMenu.add(new EdbMenu.Item(new MLText(""+i),this,
					   Act_ToPage.create(""+i)));
	    }
	}
	if(ppage.size()>0){
	    pMenu.show(com,e.getX(),e.getY());
	}
    }

    public void mouseEntered(MouseEvent e)
    {
    }
    public void mouseExited(MouseEvent e)
    {
    }
    /**
     * Jumps only to existing pages, so unlike nextPage it never creates one.
     */
    public void toPage(int p){
	if(p>=0&&p<ppage.size()){
	    page=p;
	    iconLabel.setText(""+page+"");
	    EdbCopyPanel ecp=ppage.get(page);
	    ecp.setColor(Color.white);
	    jsp.setViewportView(ecp);
	}
    }
    public void prevPage(){
	// Pages are only appended, so every index below the current one already exists.
	if(page>0){
	    page--;
	    iconLabel.setText(""+page+"");
	    EdbCopyPanel ecp=ppage.get(page);
	    ecp.setColor(Color.white);
	    jsp.setViewportView(ecp);
	}
    }
    public void nextPage(){
	// The index is capped at 10, so at most eleven pages exist; from page 10 the call does
	// nothing.
	if(page<10){
	    page++;
	    iconLabel.setText(""+page+"");
	    // Page rises by one and pages are only added here, so in this branch page equals
	    // ppage.size() and appending one panel keeps ppage indexed by page.
	    if(page>=ppage.size()){
		EdbCopyPanel ecp=new EdbCopyPanel(myedb,getContentPane(),"");
		ppage.add(ecp);
		ecp.setColor(Color.white);
		jsp.setViewportView(ecp);
		// Like the first page, each new panel is handed the shared scroll pane.
		ecp.setScroll(jsp);
	    }else{
		EdbCopyPanel ecp=ppage.get(page);
		ecp.setColor(Color.white);
		jsp.setViewportView(ecp);
	    }
	}
    }
    
    @Override
    public MLText edbWindowGetTitle(){
        return new MLText(getTitle());
    }
    @Override
    public void edbWindowRedraw(){
    }
    @Override
    public void edbWindowSetVisible(boolean v) {
        setVisible(v);
    }
    @Override
    public boolean edbWindowClose(boolean force) {
        setVisible(false);
        return true;
    }
    @Override
    public void processWindowEvent(WindowEvent ev) {
        switch(ev.getID()){
        default:
            super.processWindowEvent(ev);
            break;
        }
    }
}
