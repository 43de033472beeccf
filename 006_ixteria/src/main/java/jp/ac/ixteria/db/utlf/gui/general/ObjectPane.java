/*
 * Base panel for showing one generic UTLF value; subclasses build their widgets in makeComponents
 * and supply editing through startEdit, endEdit and getObject. makeComponents runs again whenever
 * the expand flag changes and when a scroll bar drag ends. makeObjectPane lays out one tagged
 * child value as a row of a parent panel, picking a pane by the value's type.
 */
package jp.ac.ixteria.db.utlf.gui.general;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.AdjustmentEvent;
import java.awt.event.AdjustmentListener;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;

import javax.swing.JComponent;
import javax.swing.JScrollBar;

import jp.ac.ixteria.db.utlf.content.UArray;
import jp.ac.ixteria.db.utlf.content.UBoolean;
import jp.ac.ixteria.db.utlf.content.UDict;
import jp.ac.ixteria.db.utlf.content.UFalse;
import jp.ac.ixteria.db.utlf.content.UNull;
import jp.ac.ixteria.db.utlf.content.UObject;
import jp.ac.ixteria.db.utlf.content.UString;
import jp.ac.ixteria.db.utlf.content.UTrue;
import jp.ac.ixteria.edb.gui.EdbCursor;
import jp.ac.ixteria.edb.gui.EdbGUI;
import jp.ac.ixteria.edb.gui.EdbLabel;
import jp.ac.ixteria.edb.gui.EdbPanel;

/**
 * 汎用データの表示を行う抽象クラス
 *
 */
abstract
public class ObjectPane extends EdbPanel implements ActionListener {

	/**
	 * Owning editor, handed to every child pane that makeObjectPane creates.
	 */
	UTLFGeneralEditor editor;

	ObjectPane(UTLFGeneralEditor ed) {
		editor = ed;
	}

	ObjectPane(UTLFGeneralEditor ed, Color c) {
		super(c);
		editor = ed;
	}

	abstract boolean startEdit();

	abstract boolean endEdit();

	abstract UObject getObject();

	final static int SIZE = 64;
	// One page of bands: the scroll bar's visible extent is SIZE objects.
	final static int LIMIT_N_OBJECTS = SIZE;
	final static int TEXT_WIDTH = 512;

	/**
	 * Vertical bar running from 0 to size with a visible extent of SIZE, so size 200 lets the
	 * value reach 136; it follows the height of the component it watches.
	 */
	class ObjectScrollBar extends JScrollBar implements AdjustmentListener, ComponentListener {

		/**
		 * Starts at 1024 and is replaced by the watched component's height on each resize.
		 */
		int height = 1024;
		int maxSize;

		ObjectScrollBar(JComponent co, int size) {
			super(JScrollBar.VERTICAL, 0, SIZE, 0, size);
			co.addComponentListener(this);
			maxSize = size;
			addAdjustmentListener(this);
		}

		@Override
		public void adjustmentValueChanged(AdjustmentEvent e) {
			// Rebuild only once the knob is released, not on every intermediate drag value.
			if (!getValueIsAdjusting()) {
				System.err.println(getValue() + " / " + maxSize);
				makeComponents();
			}
		}

		public Dimension getPreferredSize() {
			return new Dimension(16, height);
		}

		@Override
		public void componentResized(ComponentEvent ce) {
			Component co = ce.getComponent();
			height = co.getHeight();
			// Revalidate so the layout asks getPreferredSize again and picks up the new height.
			revalidate();
		}

		@Override
		public void componentShown(ComponentEvent ce) {
		}

		@Override
		public void componentHidden(ComponentEvent ce) {
		}

		@Override
		public void componentMoved(ComponentEvent ce) {
		}

	}

	ObjectScrollBar vbar;

	public ObjectScrollBar getScrollBar() {
		return vbar;
	}

	EdbLabel expandLabel = new EdbLabel(EdbGUI.ICON_RIGHT);

	EdbLabel getExpandLabel() {
		return expandLabel;
	}

	protected boolean expand = false;

	final static String Act_ShowBasis = "jp.ac.ixteria.db.utlf.gui.general.ObjectPane.ShowBasis";

	void setExpand(boolean e) {
		// Rebuild only on a real change, so repeated calls with the same value do nothing.
		if (e != expand) {
			expand = e;
			makeComponents();
		}
	}

	void showBasis() {
	}

	@Override
	public void actionPerformed(ActionEvent ae) {
		// Commands other than Act_ShowBasis go to the shared EdbGUI handler; showBasis does
		// nothing here unless a subclass overrides it.
		switch (ae.getActionCommand()) {
		case Act_ShowBasis:
			showBasis();
			break;
		default:
			EdbGUI.defaultActionPerformed(ae);
			break;
		}
	}

	void makeExpandLabel() {
		// A click flips expand unconditionally and rebuilds, unlike setExpand, which checks for a
		// change first.
		expandLabel.addMouseListener(new MouseListener() {
			@Override
			public void mouseClicked(MouseEvent me) {
				expand = !expand;
				makeComponents();
			}
			@Override
			public void mouseReleased(MouseEvent me) {
			}
			@Override
			public void mousePressed(MouseEvent me) {
			}
			@Override
			public void mouseEntered(MouseEvent me) {
				EdbCursor.setHandCursor(me);
			}
			@Override
			public void mouseExited(MouseEvent me) {
				EdbCursor.setNormalCursor(me);
			}
		});

	}

	abstract void makeComponents();

	/**
	 * Adds the row for uo under label tag at row y and returns the pane used, creating one only
	 * when pane is null, so the caller can pass it back on the next rebuild; a given pane must
	 * match uo's type, as it is cast unchecked. A null uo adds nothing.
	 */
	ObjectPane makeObjectPane(EdbPanel panel, int y, int x, String tag, ObjectPane pane, UObject uo) {
		if (uo != null) {
			EdbLabel l = new EdbLabel(tag, EdbGUI.SMALL_FONT);
			panel.add(y, 2, l, 11);
			if (uo instanceof UDict) {
				if (pane == null) {
					pane = new DictPane(editor, (UDict)uo, null);
				}
				DictPane dp = (DictPane)pane;
				// Dictionaries take two rows: row y holds the expand label and optional null-keyed
				// pane, row y + 1 the indent label and the dictionary pane.
				panel.add(y, 3, dp.getExpandLabel(), 18);
				EdbPanel np = dp.getNullKeyedPane();
				if (np != null) panel.add(y, 5, np, 17);
				panel.add(y + 1, 0, dp.indentLabel);
				panel.add(y + 1, 1, 5, dp);
			} else if (uo instanceof UArray) {
				if (pane == null) {
					pane = new ArrayPane(editor, (UArray)uo);
				}
				ArrayPane ap = (ArrayPane)pane;
				panel.add(y, 3, ap.getExpandLabel(), 18);
				panel.add(y, 5, ap);
				// The scroll bar goes in column 4, beside the array pane, only when the pane has
				// one.
				JComponent aco = ap.getScrollBar();
				if (aco != null) {
					panel.add(y, 4, aco);
				}
			} else if (uo instanceof UTrue || uo instanceof UFalse) {
				if (pane == null) {
					pane = new BooleanPane(editor, (UBoolean)uo);
				}
				BooleanPane bb = (BooleanPane)pane;
				panel.add(y, 5, bb, 18);
			} else if (uo instanceof UNull) {
				// null values show only the tag
			} else if (uo instanceof UString) {
				if (pane == null) {
					pane = new StringPane(editor, (UString)uo, TEXT_WIDTH);
				}
				StringPane sp = (StringPane)pane;
				panel.add(y, 5, sp, 18);
				sp.showText();
			} else {
				// Any other type gets a plain label of its text and no pane, so pane is returned
				// as passed in.
				l = new EdbLabel(uo.getText());
				panel.add(y, 5, l, 18);
			}
		}
		return pane;
	}

}
