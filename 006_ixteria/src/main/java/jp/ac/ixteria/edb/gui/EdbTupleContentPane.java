/*
 * Shows a tuple's content as one labelled row per column inside a titled panel.
 * remakeTopColumnPanes builds the column panes from the tuple's table, and show lays out the
 * visible ones. collect and redraw pass through to each pane. Focus rotation walks the panes
 * forward or backward until one of them accepts focus.
 */
package jp.ac.ixteria.edb.gui;

import java.awt.GridBagConstraints;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.swing.border.TitledBorder;

import jp.ac.ixteria.edb.EdbColumn;
import jp.ac.ixteria.edb.EdbTuple;

/**
 * EdbTupleの内容をカラムごとに表示するパネル。
 *
 */
@SuppressWarnings("serial")
public class EdbTupleContentPane
	extends EdbEditorUnit
{
	public void editorOwnerObjectChanged(Object obj) {
		getEditor().editorInnovate();
	}
	/**
	 * Starts just after obj when moving forward, or just before it when moving backward; with no
	 * column pane as obj, it starts at the first or last pane. For example, obj at index 2 of 5
	 * tries panes 3 and 4 going forward. Returns false if no pane accepts focus.
	 */
	public boolean editorOwnerRotateFocus
							(Object obj,boolean next){
		int size = topChildren.size();
		if (next){
		  int idx = 0;
		  if (obj!=null && obj instanceof EdbColumnPane)
		    idx = topChildren.indexOf(obj)+1;
		  for (int i=idx;i<size;i++){
		    EdbColumnPane cobj = topChildren.get(i);
		    if (cobj.editorOwnerRotateFocus(null,next)) return true;
		  }
		} else {
		  int idx = size-1;
		  if (obj!=null && obj instanceof EdbColumnPane)
		    idx = topChildren.indexOf(obj)-1;
		  for (int i=idx;i>=0;i--){
		    EdbColumnPane cobj = topChildren.get(i);
		    if (cobj.editorOwnerRotateFocus(null,next)) return true;
		  }
		}
		return false;
	}
	
	private EdbPanel myPanel;
	private TitledBorder panelTitleBorder;
	EdbPanel getPanel(){ return myPanel; }
	    	EdbTupleContentPane (EdbEditor e){
		  super(e);
		  myPanel = new EdbPanel();
		  myPanel.setBorder(panelTitleBorder =
		  	EdbGUI.createTitledEtchedBorder("Content",EdbGUI.MENU_FONT));
		  myPanel.addMouseListener(this);
		}
		void show(){
			myPanel.removeAll();
			// y advances for hidden panes too, so each pane keeps the same grid row whether or not
			// it is shown.
			int y=1;
			Iterator<EdbColumnPane> ci=topChildren.iterator();
			while (ci.hasNext()){
			  EdbColumnPane cobj = ci.next();
			  if (cobj.toBeShown()){
			  	myPanel.add (y,0,cobj.getLabel()
					,GridBagConstraints.NORTHEAST);
			  	myPanel.add (y,1,1,1.0,cobj.getPanel());
				cobj.show();
			  }
			  y++;
			}
			  myPanel.revalidate();
		}
		private List<EdbColumnPane> topChildren = new ArrayList<EdbColumnPane>();
		private List<EdbColumnPane> makeColumnPanes
			(Object			   parent
			,EdbTuple			  tuple
			,Iterable<EdbColumn>		 columns)
		{
			List<EdbColumnPane> children = new ArrayList<EdbColumnPane>();
			for (EdbColumn ci: columns){
			  // 廃止されたカラムは，値を持つ場合のみ表示する
			  if (ci.isObsoleted() && (tuple==null 
			  		|| tuple.seek(ci.getXN())==null)) continue;
				    children.add(new EdbColumnPane(this,null,ci));
			}
			// postConfigure runs only after every pane exists.
			for (EdbColumnPane cobj : children)
			  cobj.postConfigure();
			return children;
		}
		void remakeTopColumnPanes(EdbTuple tuple)
		{			
			// A null tuple resets the title to "Content" and leaves no panes.
			if (tuple==null){
				panelTitleBorder.setTitle("Content");
				topChildren = new ArrayList<EdbColumnPane>();
			} else {
				panelTitleBorder.setTitle("Content【"+
					tuple.getTable().makeCaption()+"】");
				tuple.mapping();
				topChildren = makeColumnPanes
					(this,tuple,tuple.getTable());
			}
		}
		void collect(){
			if (topChildren==null) return;
			for (EdbColumnPane cobj:topChildren) cobj.collect();
		}
		public void	redraw		(boolean all)
		{
			// Each pane redraws first, and then show rebuilds the layout from their current
			// visibility.
			if (topChildren==null) return;
			for (EdbColumnPane cobj : topChildren)
				cobj.redraw(all);
			show();
		}
		/** 右クリック時の処理. */
                protected boolean mousePopupShow	(MouseEvent e){ return false; }
}
