package jp.ac.ixteria.edb.gui;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.LayoutManager;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.dnd.Autoscroll;

import javax.swing.JPanel;
import javax.swing.JViewport;
import javax.swing.Scrollable;
import javax.swing.SwingConstants;

/**
 * Panel which supports autoscrolling and implements Scrollable.
 */
public class EdbPanel extends JPanel implements Autoscroll, Scrollable {
    /**
     * When false, width tracking depends only on whether the viewport is wider than the preferred
     * width (see the last branch of getScrollableTracksViewportWidth).
     */
    private boolean trackWidth = false;
    private int minWidth = 0;
    /**
     * A negative minWidth or maxWidth turns that bound off. minWidth 0 never triggers, since a
     * viewport width is never below 0.
     */
    private int maxWidth = EdbGUI.getScreenWidth();
    private Color backgroundColor = null;

  /**
   * Constructor
   * @param bgc background Color
   */
    public EdbPanel(Color bgc) {
	super(new GridBagLayout());
	setBackground(bgc);
    }

  /**
   * Constructor
   */
    public EdbPanel() {
	this(null);
    }

  /**
   * Set background color
   */
    @Override
    public void setBackground(Color bgc) {
	// The requested color is kept so setSelected(false) can restore it. A null color also makes
	// the panel transparent.
	backgroundColor=bgc;
	setOpaque(bgc!=null);
	super.setBackground(bgc);
    }

  /**
   * Set selected state (emlightened)
   */
    public void setSelected(boolean sel) {
	// Selection goes through super.setBackground, so backgroundColor keeps the normal color for
	// deselection.
	if(sel) {
	    setOpaque(true);
	    super.setBackground(EdbGUI.SELECTION_COLOR);
	} else {
	    // This restores both the stored color and its opacity. A null color returns the panel to
	    // transparent.
	    setBackground(backgroundColor);
	}
    }

  /**
   * Implementation of Autoscroll::autoscroll()
   */
    private static final int margin=32;
    @Override
    public void autoscroll(Point p) {
    	// This scrolls so a 64x64 square centered on the cursor is visible. For example,
    	// p=(100,50) gives the rectangle (68,18,64,64).
    	scrollRectToVisible(new Rectangle(p.x-margin,p.y-margin,2*margin,2*margin));
    }

  /**
   * Implementation of Autoscroll::getAutoscrollInsets()
   */
    @Override
    public Insets getAutoscrollInsets() {
        Rectangle outer=getBounds();
        Rectangle inner=outer;
        Component p=getParent();
        if(p!=null) inner=p.getBounds();
        // Each inset is the gap between this panel's bounds and its parent's bounds, plus margin.
        // With no parent, inner equals outer, so every inset is exactly 32.
        return new Insets(inner.y-outer.y+margin,inner.x-outer.x+margin,outer.height-inner.height-inner.y+outer.y+margin,outer.width-inner.width-inner.x+outer.x+margin);
    }

  /**
   * Return true if the viewport width longer enough.
   */
    @Override
    public boolean getScrollableTracksViewportWidth() {
	// In tracking mode the panel follows the viewport width, clamped to [minWidth, maxWidth].
	// Returning false at a bound fixes the preferred width there, so the viewport scrolls instead
	// of squeezing or stretching the panel.
	if(trackWidth) if(getParent() instanceof JViewport) {
	    int w=((JViewport)getParent()).getWidth();
	    // Clearing the preferred size drops any earlier clamp, so getPreferredSize below gives the
	    // layout's own height.
	    setPreferredSize(null);
	    if(minWidth >= 0) if(w < minWidth) {
		setPreferredSize(new Dimension(minWidth,(int)getPreferredSize().getHeight()));
		return false;
	    }
	    if(maxWidth >= 0) if(w > maxWidth) {
		setPreferredSize(new Dimension(maxWidth,(int)getPreferredSize().getHeight()));
		return false;
	    }
	    return true;
	} else {
	    return true;
	} else if(getParent() instanceof JViewport) return ((JViewport)getParent()).getWidth()>getPreferredSize().width;
        return false;
    }

  /**
   * Return true if the viewport height longer enough.
   */
    @Override
    public boolean getScrollableTracksViewportHeight() {
	// The same rule applies to height: track only while the viewport is taller than the preferred
	// height.
	if(getParent() instanceof JViewport) return ((JViewport)getParent()).getHeight()>getPreferredSize().height;
        return false;
    }

  /**
   * Return block scrolling increment
   */
    @Override
    public int getScrollableBlockIncrement(Rectangle r,int o,int d) { return (o==SwingConstants.VERTICAL) ? r.height : r.width; }

  /**
   * Return unit scrolling increment
   */
    @Override
    public int getScrollableUnitIncrement(Rectangle r,int o,int d) { return 10; }

  /**
   * Return preferred viewport size
   */
    @Override
    public Dimension getPreferredScrollableViewportSize() {
        // The viewport is asked to show the whole panel at its preferred size.
        Dimension d=getPreferredSize();
        return d;
    }

  /**
   * Set trackWidth flag. If trackWidth is true, it will track the width of viewport.
   * If trackWidth is false, this panel will try to tract until the viewport becomes
   * smaller than the preferred size of this panel.
   * When the panel is put on to an outside scrollpane, the panel will change the width
   * as the outside scroll pane change its width.
   */
    public void setTrackWidth(boolean t) { trackWidth=t; }

  /** Set minimum width. The panel will never be smaller than the width. */
    public void setMinimumWidth(int w) { minWidth=w; }

  /** Set maximum width. The panel will never be larger than the width. */
    public void setMaximumWidth(int w) { maxWidth=w; }

  /**
   * Extended version of Container::add().
   * @param y cell to add
   * @param x cell to add
   * @param w width of the component (in grid cell units)
   * @param co the component to add
   * @param align alignment of the component in the grid cell
   */
    public void add(int y,int x,int w,Component co,int align) {
        if(co==null) return;
        GridBagConstraints constraints=new GridBagConstraints();
	// The component is detached from its current parent, which may be this panel, so re-adding it
	// here repositions it with the new constraints.
	if(co.getParent()!=null) co.getParent().remove(co);
        constraints.gridx=x;
        constraints.gridwidth=w;
        constraints.gridheight=1;
        constraints.gridy=y;
        constraints.weightx=0.0;
        constraints.weighty=0.0;
        constraints.anchor=align;
        // NONE keeps the component at its preferred size, and the anchor places it inside its
        // cell.
        constraints.fill=GridBagConstraints.NONE;
        add(co,constraints);
    }

  /**
   * Extended version of Container::add().
   * @param y cell to add
   * @param x cell to add
   * @param w width of the component (in grid cell units)
   * @param h height of the component (in grid cell units)
   * @param co the component to add
   * @param align alignment of the component in the grid cell
   */
    public void add(int y,int x,int w,int h,Component co,int align) {
        if(co==null) return;
        GridBagConstraints constraints=new GridBagConstraints();
	if(co.getParent()!=null) co.getParent().remove(co);
        constraints.gridx=x;
        constraints.gridwidth=w;
        constraints.gridheight=h;
        constraints.gridy=y;
        constraints.weightx=0.0;
        constraints.weighty=0.0;
        constraints.anchor=align;
        constraints.fill=GridBagConstraints.NONE;
        add(co,constraints);
    }

  /**
   * Extended version of Container::add().
   * @param y cell to add
   * @param x cell to add
   * @param co the component to add
   * @param align alignment of the component in the grid cell
   */
    public void add(int y,int x,Component co,int align) {
	add(y,x,1,co,align);
    }

  /**
   * Extended version of Container::add().
   * @param y cell to add
   * @param x cell to add
   * @param co the component to add
   */
    public void add(int y,int x,Component co) {
	add(y,x,1,co,GridBagConstraints.NORTHWEST);
    }

  /**
   * Extended version of Container::add().
   * @param y cell to add
   * @param x cell to add
   * @param wx weightx, this parameter must be superior to 0 if the column is to be
   * extended to fit in the outside Container. If you want to fill 100 percent of the
   * Container, put 1.0.
   * @param co the component to add
   */
    public void add(int y,int x,double wx,Component co) {
        if(co==null) return;
        GridBagConstraints constraints=new GridBagConstraints();
	if(co.getParent()!=null) co.getParent().remove(co);
        constraints.gridx=x;
        constraints.gridwidth=1;
        constraints.gridheight=1;
        constraints.gridy=y;
        constraints.weightx=wx;
        constraints.weighty=0.0;
        constraints.anchor=GridBagConstraints.NORTHWEST;
        // The component stretches to its cell width. The column takes extra width only when wx is
        // greater than 0.
        constraints.fill=GridBagConstraints.HORIZONTAL;
        add(co,constraints);
    }

  /**
   * Extended version of Container::add().
   * @param y cell to add
   * @param x cell to add
   * @param w width of the component (in grid cell units)
   * @param co the component to add
   */
    public void add(int y,int x,int w,Component co) {
        if(co==null) return;
        add(y,x,w,co,GridBagConstraints.NORTHWEST);
    }

  /**
   * Extended version of Container::add().
   * @param y cell to add
   * @param x cell to add
   * @param w width of the component (in grid cell units)
   * @param wx weightx, this parameter must be superior to 0 if the column is to be
   * extended to fit in the outside Container. If you want to fill 100 percent of the
   * Container, put 1.0.
   * @param co the component to add
   */
    public void add(int y,int x,int w,double wx,Component co) {
        if(co==null) return;
        GridBagConstraints constraints=new GridBagConstraints();
	if(co.getParent()!=null) co.getParent().remove(co);
        constraints.gridx=x;
        constraints.gridwidth=w;
        constraints.gridheight=1;
        constraints.gridy=y;
        constraints.weightx=wx;
        constraints.weighty=0.0;
        constraints.anchor=GridBagConstraints.NORTHWEST;
        constraints.fill=GridBagConstraints.HORIZONTAL;
        add(co,constraints);
    }

  /**
   * Extended version of Container::add() for adding dummy empty column.
   * @param y cell to add
   * @param x cell to add
   * @param co the component to add
   */
    public void addDummy(int y,int x,Component co) {
        if(co==null) return;
        GridBagConstraints constraints=new GridBagConstraints();
	if(co.getParent()!=null) co.getParent().remove(co);
        constraints.gridx=x;
        constraints.gridwidth=1;
        constraints.gridheight=1;
        constraints.gridy=y;
        // Weight 1.0 in both directions lets this cell absorb leftover space, which pushes the
        // other cells toward the top-left.
        constraints.weightx=1.0;
        constraints.weighty=1.0;
        constraints.fill=GridBagConstraints.BOTH;
        add(co,constraints);
    }

  /**
   * Extended version of Container::add().
   * @param y cell to add
   * @param x cell to add
   * @param w width of the component (in grid cell units)
   * @param h height of the component (in grid cell units)
   * @param co the component to add
   * @param align alignment of the component in the grid cell
   * @param fill how to fill the component
   */
    public void addFill(int y,int x,int w,int h,Component co,int align,int fill) {
        if(co==null) return;
        GridBagConstraints constraints=new GridBagConstraints();
	if(co.getParent()!=null) co.getParent().remove(co);
        constraints.gridx=x;
        constraints.gridwidth=w;
        constraints.gridheight=h;
        constraints.gridy=y;
	// The weights follow the fill direction, so a filled axis also receives extra space. Any other
	// fill value leaves both weights at the GridBagConstraints default of 0.0.
	switch(fill) {
	  case GridBagConstraints.NONE :
	    constraints.weightx=0.0;
	    constraints.weighty=0.0;
	    break;
	  case GridBagConstraints.BOTH :
	    constraints.weightx=1.0;
	    constraints.weighty=1.0;
	    break;
	  case GridBagConstraints.HORIZONTAL :
	    constraints.weightx=1.0;
	    constraints.weighty=0.0;
	    break;
	  case GridBagConstraints.VERTICAL :
	    constraints.weightx=0.0;
	    constraints.weighty=1.0;
	    break;
	}
        constraints.anchor=align;
        constraints.fill=fill;
        add(co,constraints);
    }

  /**
   * Extended version of Container::add().
   * @param y cell to add
   * @param x cell to add
   * @param w width of the component (in grid cell units)
   * @param h height of the component (in grid cell units)
   * @param co the component to add
   * @param align alignment of the component in the grid cell
   */
    public void addFill(int y,int x,int w,int h,Component co,int align) {
	addFill(y,x,w,h,co,align,GridBagConstraints.BOTH);
    }

  /**
   * Extended version of Container::add().
   * @param y cell to add
   * @param x cell to add
   * @param co the component to add
   * @param align alignment of the component in the grid cell
   */
    public void addFill(int y,int x,Component co,int align) {
	addFill(y,x,1,1,co,align);
    }

  /**
   * Extended version of Container::add().
   * @param y cell to add
   * @param x cell to add
   * @param w width of the component (in grid cell units)
   * @param h height of the component (in grid cell units)
   * @param co the component to add
   * @param align alignment of the component in the grid cell
   */
    public void addHFill(int y,int x,int w,int h,Component co,int align) {
	addFill(y,x,w,h,co,align,GridBagConstraints.HORIZONTAL);
    }

  /**
   * Fill the cell with some transparent component.
   * @param y cell to add
   * @param x cell to add
   */
    public void addPadding(int y,int x) {
	// Each call adds a new empty label, which stretches over the cell with no visible content.
	addFill(y,x,1,1,new EdbLabel(EdbGUI.SMALL_FONT),GridBagConstraints.NORTHWEST);
    }

  /**
   * Fill the cell with some transparent component.
   * @param y cell to add
   * @param x cell to add
   * @param w width of the component (in grid cell units)
   */
    public void addPadding(int y,int x,int w) {
	addFill(y,x,w,1,new EdbLabel(EdbGUI.SMALL_FONT),GridBagConstraints.NORTHWEST);
    }

  /**
   * Move component to other cell.
   * @param y cell to add
   * @param x cell to add
   * @param co the component to add
   * @return true on succesful move, false on failed move.
   */
    public boolean move(int y,int x,Component co) {
	// This returns false when the layout is not a GridBagLayout, when no constraints are found, or
	// when the component is already at (x,y).
	LayoutManager lm=getLayout();
	if(lm==null) return false;
	if(!(lm instanceof GridBagLayout)) return false;
        GridBagConstraints constraints=((GridBagLayout)lm).getConstraints(co);
	if(constraints==null) return false;
	if(constraints.gridx==x && constraints.gridy==y) return false;
	// The component is re-added as a single cell with NORTHWEST, no fill and zero weights. Any
	// previous span, weight or fill is not kept.
	add(y,x,co);
	return true;
    }

}
