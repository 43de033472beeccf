/*
 * Edits one relation tuple inside the browser, with a caption and scrollable body on top and a
 * resemblance list below in a vertical split. setTuple loads a tuple, keeps a duplicate as the
 * baseline, and rebuilds the panes later on the event thread. Field editors register through
 * registEditorObject, and each committed edit runs editorInnovate, which collects the panes back
 * into currentTuple and recolors the background. importTuple merges another tuple's columns into
 * the current one and pushes the old pane and tuple onto the undo stack. Strings dropped while
 * editing collect in a lazily created candidate panel.
 */
package jp.ac.ixteria.edb.gui;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.dnd.DropTarget;
import java.awt.event.MouseEvent;

import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.SwingUtilities;
import javax.swing.border.TitledBorder;

import jp.ac.ixteria.db.common.TextUtility;
import jp.ac.ixteria.edb.EDB;
import jp.ac.ixteria.edb.EdbColumn;
import jp.ac.ixteria.edb.EdbDate;
import jp.ac.ixteria.edb.EdbDatum;
import jp.ac.ixteria.edb.EdbEID;
import jp.ac.ixteria.edb.EdbObject;
import jp.ac.ixteria.edb.EdbTC;
import jp.ac.ixteria.edb.EdbTuple;
import jp.ac.ixteria.edb.gui.dnd.EdbDnDStringDropListener;
import jp.ac.ixteria.edb.gui.dnd.EdbDnDStringDropTarget;

/**
 * 関係タプルエディタ
 */

public class EdbTupleEditor implements EdbUndo.Undoable, EdbDnDStringDropTarget, EdbEditor {

	EdbTuple originalTuple = null;
	private EdbTuple currentTuple = null;
	EdbCaptionPane caption;
	EdbBasePane base;
	EdbTupleContentPane content;
	JScrollPane candidateSP;
	EdbCopyPanel ecp;
	EdbTupleResemblancePane resemblance;
	private EdbPanel tupleBodyPane;
	private JScrollPane tupleSP;
	private JScrollPane resemblanceSP;
	private JSplitPane mainPanel;
	private JPanel tuplePane;
	boolean contentMade;

	static final double DEFAULT_DIVIDER_RATIO = 0.9; 

	EdbBrowser browser;

	EdbTupleEditor(EdbBrowser b) {
		browser = b;
		caption = new EdbCaptionPane(getBrowser(), (EdbTuple)null);
		resemblance = new EdbTupleResemblancePane(getEditor());
		// currentTuple is still null at this point, so originalTuple always starts as null until
		// setTuple runs.
		originalTuple = (currentTuple != null) ? currentTuple.duplicate() : null;
		tupleBodyPane = new EdbPanel();
		tupleSP = new EdbScrollPane(tupleBodyPane);
		tupleSP.setOpaque(false);
		tupleSP.getViewport().setOpaque(false);
		resemblanceSP = new EdbScrollPane(resemblance.getPanel());
		tuplePane = new JPanel(new BorderLayout());
		tuplePane.setOpaque(true);
		tuplePane.add(caption.getPanel(), BorderLayout.NORTH);
		tuplePane.add(tupleSP, BorderLayout.CENTER);
		mainPanel = new JSplitPane(JSplitPane.VERTICAL_SPLIT, tuplePane, resemblanceSP);
		// This fixed pixel position holds only until setTuple or show applies
		// DEFAULT_DIVIDER_RATIO.
		mainPanel.setDividerLocation(512);
		tupleBodyPane.addMouseListener(this);
		// Drops on the top pane reach edbDnDDropString, but only while edbDnDDropTargetIsReady
		// reports editing.
		new DropTarget(tuplePane, new EdbDnDStringDropListener(this));
	}

	JComponent getPanel() { return mainPanel; }

	private boolean editting = false;
	private boolean innovated = false;
	/**
	 * Leaving edit mode removes the candidate panel and empties the undo stack, so undo never
	 * reaches across sessions. The recolor and browser notice are skipped when no tuple is loaded.
	 */
	public void setEditting(boolean v) {
		editting = v;
		if (candidateSP != null && (editting == false)) {
			tuplePane.remove(candidateSP);
			candidateSP = null;
			tuplePane.revalidate();
		}
		if (editting == false) {
			undo.clear();
		}
		if (currentTuple == null) {
			return;
		}
		bgc = decideBgc(currentTuple);
		setBgc(bgc);
		if (content != null) {
			content.show();
		}
		browser.editorStateChanged(this);
	}
	public boolean isEditting() { return editting; }

	public EdbBrowser getBrowser() { return browser; }
	public EDB getEDB() { return browser.edb; }
	public EdbObject getObject() { return currentTuple; }

	public EdbEID eid() { return (currentTuple != null) ? currentTuple.eid() : EdbEID.NULL; }

	EdbEditorObject editorObject = null;
	/**
	 * Passing the same object again does nothing. The previous editor is ended first, and only an
	 * endEdit that reports a change triggers editorInnovate. A new editor is kept only if
	 * startEdit accepts, otherwise focus returns to the browser; passing null just commits and
	 * releases the current field.
	 */
	public void registEditorObject(EdbEditorObject editorObj) {
		if (editorObject == editorObj) return;
		if (editorObject != null) {
			if (editorObject.endEdit()) editorInnovate();
			editorObject = null;
		}
		if ((editorObj != null) && editorObj.startEdit()) {
			editorObject = editorObj;
			editorObj.getPanel().scrollRectToVisible(editorObj.getPanel().getBounds(null));
		} else {
			getBrowser().requestFocusInWindow();
		}
	}
	public boolean editorOwnerIsEditable() { return true; }
	public void editorOwnerObjectWillChange(Object obj) {}
	public void editorOwnerObjectChanged(Object obj) {}
	public void editorOwnerObjectVisibleRequested(Object obj) {}
	public void editorOwnerDuplicateObject(Object obj, boolean fromUser) {}
	public void editorOwnerInsertObject(Object p, Object s, boolean before, boolean fromUser) {}
	public void editorOwnerRemoveObject(Object obj, boolean fromUser) {}
	public void editorOwnerReplaceObject(Object obj, Object with, boolean fromUser) {}
	public boolean editorOwnerRotateFocus(Object obj, boolean forward) { return false; }
	/**
	 * Marks the tuple as changed and then collects, because getCollectedTuple reads the panes only
	 * when innovated is true.
	 */
	public void editorInnovate () {
		innovated = true;
		EdbTuple tuple = getCollectedTuple();
		bgc = decideBgc(tuple);
		setBgc(bgc);
		if (caption != null) {
			caption.setTuple((currentTuple != null) ? currentTuple.duplicate() : null);
			if (caption.isVisible()) caption.show();
		}
		resemblance.setTuple(tuple);
		browser.editorStateChanged(this);
	}

	private EdbUndo undo = new EdbUndo();
	public void editorUndoPush(EdbUndo.Undoable undoable, Object ctxt) { undo.push(undoable, ctxt); }
	public boolean editorUndoable() {
		if (!isEditting()) return false;
		return !undo.isEmpty();
	}
	public void editorUndoExecute() {
		if (!isEditting()) return;
		// Ends any field edit first so its pending text is committed before the undo restores an
		// earlier state.
		registEditorObject(null);
		if (undo.doUndo()) editorInnovate();
	}

	public void redraw(boolean resize) { content.redraw(resize); }

	/**
	 * With a tuple whose EID is invalid, editing always shows the modified color. With a valid EID
	 * it shows the modified color only when isModified finds a difference, and otherwise the
	 * editing color. Outside editing, an unavailable tuple is light gray and any other tuple is
	 * white; a null tuple is white.
	 */
	private Color decideBgc(EdbTuple tuple) {
		Color color = Color.WHITE;
		if (tuple == null) return color;
		if (isEditting()) {
			if (!tuple.eidIsValid()) {
				color = EdbGUI.MODIFIED_COLOR;
			} else {
				color = isModified() ? EdbGUI.MODIFIED_COLOR : EdbGUI.EDITTING_COLOR;
			}
		} else {
			if (!tuple.getAvailable()) {
				color = Color.LIGHT_GRAY;
			} else {
				color = Color.WHITE;
			}
		}
		return color;
	}

	public EdbEditor getEditor() { return this; }

	/**
	 * Compares the XML of the baseline with the XML of the collected tuple, and an invalid EID
	 * always counts as modified. The result is written back to innovated, so edits that restore
	 * the original text clear the flag and later collects are skipped.
	 */
	public boolean isModified() {
		if (!innovated) return false;
		String originalXML = (originalTuple != null) ? originalTuple.makeXML().toString() : ""; 
		EdbTuple myTuple = getCollectedTuple();
		if (!myTuple.eidIsValid()) return true;
		String edittingXML = myTuple.makeXML().toString(); 
		innovated = !originalXML.equals(edittingXML);
		return innovated;
	}

	private Color bgc = Color.WHITE;
	/**
	 * bgc is kept so the drop highlight can be undone back to this color.
	 */
	private void setBgc(Color color) {
		bgc = color;
		tupleBodyPane.setBackground(bgc);
		tuplePane.setBackground(bgc);
	}

	/**
	 * A click on empty body space ends the current field edit.
	 */
	public void mouseClicked(MouseEvent e) { registEditorObject(null); }
	public void mousePressed(MouseEvent e) {}
	public void mouseReleased(MouseEvent e) {}
	public void mouseEntered(MouseEvent e) {}
	public void mouseExited(MouseEvent e) {}

	/**
	 * Runs once. The content pane sits in slot 1, which undo and importTuple swap at the same
	 * position. Hiding the caption here is why setCaptionVisible builds content first.
	 */
	void makeContent() {
		if (contentMade) return;
		base = new EdbBasePane(getEditor(), null, null);
		caption.setVisible(false);
		content = new EdbTupleContentPane(getEditor());
		tupleBodyPane.add(0, 0, 1.0, base.getPanel());
		tupleBodyPane.add(1, 0, 1.0, content.getPanel());
		tupleBodyPane.addDummy(2, 0, new EdbLabel(""));
		contentMade = true;
	}
	void setTuple(EdbTuple tuple) {
		// The color is decided before currentTuple changes; with innovated reset, isModified
		// returns false, so a tuple with a valid EID shows the editing or plain color.
		innovated = false;
		bgc = decideBgc(tuple);
		makeContent();
		setBgc(bgc);
		currentTuple = tuple;
		// This duplicate is the baseline isModified compares against.
		originalTuple = (currentTuple != null) ? currentTuple.duplicate() : null;
		if (currentTuple != null) currentTuple.mapping();
		// Pane rebuilding runs later on the event dispatch thread under the browser lock. The panes use
		// currentTuple at the moment the task runs, not the tuple passed in.
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				browser.lockBrowser();
				try {
					content.remakeTopColumnPanes((currentTuple != null) ? currentTuple.duplicate() : null);
					caption.setTuple((currentTuple != null) ? currentTuple.duplicate() : null);
					caption.show();
					base.setBase((currentTuple != null) ? currentTuple.getTable() : null, (currentTuple != null) ? currentTuple.getBase() : null);
					base.show();
					content.show();
					resemblance.setTuple((currentTuple != null) ? currentTuple.duplicate() : null);
					resemblance.show();
					mainPanel.setDividerLocation(DEFAULT_DIVIDER_RATIO);
					mainPanel.revalidate();
					if (candidateSP != null) {
						if (ecp != null) ecp.refresh();
					}
				} finally {
					browser.unlockBrowser();
				}
			}
		});
	}

	/**
	 * Holds the pane and tuple objects that were current before an import; importTuple replaces
	 * both rather than editing them, so these stay unchanged.
	 */
	class UndoCtxt {
		EdbTupleContentPane content;
		EdbTuple tuple;
	}
	public boolean undo(Object ctxt) {
		// Contexts not made by importTuple are refused with false.
		if ((ctxt == null) || !(ctxt instanceof UndoCtxt)) return false;

		tupleBodyPane.remove(content.getPanel());
		content = ((UndoCtxt)ctxt).content;
		currentTuple = ((UndoCtxt)ctxt).tuple;
		tupleBodyPane.add(1, 0, 1.0, content.getPanel());

		// Forces the collect in the next line so the restored pane's contents are written into the
		// restored tuple.
		innovated = true;
		getCollectedTuple();
		currentTuple.mapping();
		base.setBase(currentTuple.getTable(), currentTuple.getBase());
		base.show();
		content.show();
		if (caption != null) {
			caption.setTuple(currentTuple.duplicate());
			if (caption.isVisible()) caption.show();
		}
		resemblance.setTuple(currentTuple.duplicate());
		resemblance.show();
		mainPanel.revalidate();

		innovated = true;
		bgc = decideBgc(currentTuple);
		setBgc(bgc);
		browser.editorStateChanged(this);
		return true;
	}
	void importTuple(EdbTuple tuple) {
		// Both tuples are required; a null import or no loaded tuple leaves everything unchanged.
		if (tuple == null || currentTuple == null) return;

		// Collecting first puts in-progress edits into the tuple saved for undo.
		getCollectedTuple();
		final UndoCtxt uc = new UndoCtxt();
		uc.content = content;
		uc.tuple = currentTuple;
		editorUndoPush(this, uc);

		currentTuple = currentTuple.duplicate();
		tuple.TCCallback(new EdbTuple.TCCallbackListener<EdbTuple>(currentTuple) {
			public boolean callback(EdbTC tc) {
				EdbTuple ctuple = getContext();
				EdbColumn ci = tc.getColumn();
				EdbColumn sci = ci.getParent();
				// A top-level column is copied in whole when the current tuple lacks it or has it
				// empty; a filled column is only merged for single dates and multilingual text.
				if (sci == null) {
					EdbTC tc0 = ctuple.seek(tc);
					if (tc0 == null || tc0.isEmpty()) {
						ctuple.remove(tc0);
						ctuple.append(tc.duplicate(ctuple));
						innovated = true;
					} else if (tc.getTypeName().equals("DATE") && (ci.getXMLElements(null) == 1)) {
						EdbDatum datum0 = tc0.getFirstDatum();
						EdbDatum datum = tc.getFirstDatum();
						if (datum0 == null || datum == null) return true;
						EdbDate date0 = datum0.getDate();
						EdbDate date = datum.getDate();
						// Dates merge only within the same year, filling a missing month and then
						// a missing day. For example, current 2020/0/0 and imported 2020/5/12 give
						// month0 = 5; the months now match, day 12 is valid and day0 is 0, so the
						// result is 2020/5/12. Current 2020/3/0 with the same import keeps 3 and
						// leaves the day at 0.
						if (date0.year() != date.year()) return true;
						int month0 = date0.month(), month = date.month();
						int day0 = date0.day(), day = date.day();
						if ((0 < month) && (month <= 12)) {
							if ((month0 <= 0) || (12 < month0)) month0 = month;
							if ((month0 == month) && (0 < day) && (day <= 31) && ((day0 <= 0) || (31 < day0))) day0 = day;
						}
						datum0.set(EdbEID.NULL, (new EdbDate(date0.year(), month0, day0)).toString(), null, null);
						innovated = true;
					} else if ((ci.getXMLElements(null) == 1) && ci.getType().isMultilingual() && !"EID".equals(ci.getType().getName())) {
						if (tc0 == null || tc0.isEmpty()) return true; 
						EdbDatum datum0 = tc0.getFirstDatum();
						EdbDatum datum = tc.getFirstDatum();
						// Text is merged only into a datum without a valid EID. English and
						// Japanese are each filled only where missing, Japanese never for the
						// article.title column, and the reading is cleared whenever Japanese is
						// taken from the import.
						if (datum0 == null || datum0.eidIsValid() || datum == null) return true;
						String english = datum0.getEnglish();
						String japanese = datum0.getJapanese();
						String pronounce = datum0.getPronounce();
						boolean changed = false;
						if (!TextUtility.textIsValid(english)) {
							english = datum.getEnglish();
							if (TextUtility.textIsValid(english)) changed = true;
						}
						if (!TextUtility.textIsValid(japanese) && !ci.getXN().equals("article.title")) {
							japanese = datum.getJapanese();
							if (TextUtility.textIsValid(japanese)) {
								pronounce = "";
								changed = true;
							}
						}
						if (changed) {
							datum0.set(EdbEID.NULL, english, japanese, pronounce);
						}
					}
				} else if (sci.getXMLElements(null) == 1) {
					EdbTC tc0 = ctuple.seek(tc);
					EdbDatum pdatum = null;
					if (tc0 == null) {
						EdbTC stc = ctuple.seek(sci);
						if (stc != null && !stc.isEmpty()) pdatum = stc.getFirstDatum();
					} else if (tc0.isEmpty()) {
						pdatum = tc0.getParentDatum();
					}
					if (pdatum != null) {
						if (tc0 != null) pdatum.remove(tc0);
						pdatum.append(tc.duplicate(pdatum));
						innovated = true;
					}
				}
				return true;
			}
		});
		// The merged tuple is rearranged and remapped before the base pane reads its table and
		// base.
		currentTuple.rearrange();
		currentTuple.mapping();
		base.setBase(currentTuple.getTable(), currentTuple.getBase());
		base.show();
		tupleBodyPane.remove(content.getPanel());
		// A fresh content pane is built for the merged tuple; the old one stays untouched in the
		// undo context.
		content = new EdbTupleContentPane(getEditor());
		content.remakeTopColumnPanes(currentTuple.duplicate());
		tupleBodyPane.add(1, 0, 1.0, content.getPanel());
		content.show();
		if (caption != null) {
			caption.setTuple(currentTuple.duplicate());
			if (caption.isVisible()) caption.show();
		}
		resemblance.setTuple(currentTuple.duplicate());
		resemblance.show();
		mainPanel.revalidate();

		bgc = decideBgc(currentTuple);
		setBgc(bgc);
		browser.editorStateChanged(this);
	}

	void purge() {
		if (resemblance != null) resemblance.setTuple(null);
	}

	void setCaptionVisible(boolean visible) {
		// Building content first stops makeContent from hiding a caption that was just made
		// visible.
		if (!contentMade) makeContent();
		caption.setVisible(visible);
	}

	public void setTupleAvailable(boolean available) {
		if (currentTuple != null) {
			// The flag is changed on the tuple's base, and editorInnovate then recolors, turning
			// the background light gray once editing ends if the tuple is unavailable.
			currentTuple.getBase().setAvailable(available);
			editorInnovate();
		}
	}
	public boolean getTupleAvailable() {
		if (currentTuple != null) {
			return currentTuple.getAvailable();
		} else {
			return false;
		}
	}

	public EdbTuple getCollectedTuple() {
		// Without a recorded edit the panes are not read, and the stored tuple is returned as is.
		if (innovated && (content != null)) content.collect();
		return currentTuple;
	}
	public EdbTuple getTuple() { return currentTuple; }

	public void show() {
		mainPanel.setDividerLocation(DEFAULT_DIVIDER_RATIO);
		mainPanel.revalidate();
		if (candidateSP != null) {
			if (ecp != null) {
				ecp.refresh();
				Dimension size = candidateSP.getSize();
				// A candidate panel squeezed below 64 pixels is set back to a height of 128.
				if (size.getHeight() < 64) {
					candidateSP.setSize(new Dimension((int)size.getWidth(), 128));
				}
			}
		}
	}

	private TitledBorder candidateBorder = EdbGUI.createTitledEtchedBorder("Candidate", EdbGUI.MENU_FONT);
	/**
	 * The panel and its scroll pane are made on the first string and reused for later ones, until
	 * setEditting(false) removes them.
	 */
	public void addCandidateString(String string) { 
		if (candidateSP == null) {
			ecp = new EdbCopyPanel(getEDB(), tuplePane);
			candidateSP = new EdbScrollPane(ecp);
			candidateSP.setPreferredSize(new Dimension(EdbGUI.applySlightMagnification(512), 128));
			candidateSP.setBorder(candidateBorder);
			tuplePane.add(candidateSP, BorderLayout.SOUTH);
			candidateSP.setOpaque(false);
			candidateSP.getViewport().setOpaque(false);
			ecp.setScroll(candidateSP);
		}
		ecp.addMessage(string);
	}
	public boolean edbDnDDropTargetIsReady() { return isEditting(); }
	/**
	 * Deselection restores the stored bgc rather than recomputing it.
	 */
	public void edbDnDDropTargetSelected(boolean selected) {
		if (selected) {
			tuplePane.setBackground(EdbGUI.SELECTION_COLOR);
		} else {
			tuplePane.setBackground(bgc);
		}
	}
	public void edbDnDDropString(String string) {
		// Adding the string runs under the browser lock, which is released even if adding fails.
		browser.lockBrowser();
		try {
			addCandidateString(string);
		} finally {
			browser.unlockBrowser();
		}
	}

} // end of jp.ac.ixteria.edb.gui.EdbTupleEditor
