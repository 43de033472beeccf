/*
 * Shows one stored text value as an HTML label inside a titled panel, with prefix, status and
 * postfix labels around it, and swaps in an inline TextEditor while the value is being edited. The
 * string myText is the only stored value. setText, undo and show keep the label in line with it,
 * and every edit operation (case change, word reordering, clipboard, drop) goes through
 * setText(..., true) so an undo entry is pushed before the owning editor is notified. startEdit
 * must run before endEdit: it hides the label and builds the editor, and endEdit reads the edited
 * text back, commits it only if it differs, then discards the editor. Two popup menus exist: the
 * browser's menu, built by makePopupItems while the label is shown, and the editor's own
 * JPopupMenu while editing.
 */
package jp.ac.ixteria.edb.gui;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.ClipboardOwner;
import java.awt.datatransfer.StringSelection;
import java.awt.datatransfer.Transferable;
import java.awt.dnd.DnDConstants;
import java.awt.dnd.DragGestureEvent;
import java.awt.dnd.DragGestureListener;
import java.awt.dnd.DragSource;
import java.awt.dnd.DropTarget;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;

import javax.swing.JComponent;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JTextPane;
import javax.swing.KeyStroke;
import javax.swing.text.Document;
import javax.swing.text.Keymap;

import jp.ac.ixteria.db.common.MLText;
import jp.ac.ixteria.db.common.TextUtility;
import jp.ac.ixteria.edb.EdbDoc;
import jp.ac.ixteria.edb.EdbFile;
import jp.ac.ixteria.edb.doc.HTML;
import jp.ac.ixteria.edb.doc.PLAIN;
import jp.ac.ixteria.edb.extdb.EdbExtDB_CiNii;
import jp.ac.ixteria.edb.extdb.EdbExtDB_PubMed;
import jp.ac.ixteria.edb.extdb.EdbExtDB_Scopus;
import jp.ac.ixteria.edb.extdb.EdbExtDB_WebOfScience;
import jp.ac.ixteria.edb.gui.dnd.EdbDnDStringDropListener;
import jp.ac.ixteria.edb.gui.dnd.EdbDnDStringDropTarget;

/**
 * PANEL for SINGLE or SINGLEPART TEXT which can be edit on the panel.
 */
public class EdbTextPane extends EdbEditorObject implements EdbDnDStringDropTarget, EdbUndo.Undoable, ClipboardOwner, ComponentListener, DragGestureListener {

	/**
	 * Internal string for this pane.
	 */
	protected String myText;

	///// PAINT //////////////////////////////////////////////////////

	protected boolean editable = true;
	/**
	 * Both background colours start as white; bgc tints the outer panel and textPanelBgc the
	 * bordered box around the label, which setEditable and show replace with null when the pane is
	 * not editable.
	 */
	protected Color bgc, textPanelBgc;
	{ bgc = textPanelBgc = Color.WHITE; }

	/**
	 * Stores the colour in bgc as well as applying it, so later code can read the last colour set.
	 */
	public void setBackground(Color c) { panel.setBackground(bgc = c); }
	public void setTextBackground(Color c) { textPanel.setBackground(textPanelBgc = c); }
	/**
	 * Outer panel, laid out as a single column: title, prefix, text box panel, status, postfix.
	 */
	protected EdbPanel panel;
	protected EdbPanel textPanel;
	protected MLText title;
	protected String prefix;
	protected String postfix;
	protected EdbLabel titleLabel;
	protected EdbLabel prefixLabel;
	protected EdbLabel statusLabel;
	protected EdbLabel postfixLabel;
	/**
	 * Extra text for statusLabel, applied only by show and only when no person-name alert is
	 * raised.
	 */
	protected String statusText = null;

	public void setStatusText(String s) {
		statusText = s;
	}

	/**
	 * Not read or written anywhere in this class.
	 */
	private boolean editting = false;

	@Override
	public EdbPanel getPanel() { return panel; }
	
	/**
	 * Paragraph mode wraps the HTML label in a table and gives the editor a scroll pane; it is
	 * fixed at construction.
	 */
	private boolean paragraph = false;
	private boolean latin = false;
	private boolean pronounce = false;
	private boolean personname = false;
	/**
	 * Set by show when the person-name check fails and cleared otherwise; mouseEntered and a click
	 * on statusLabel display it.
	 */
	protected MLText alertReason = null;
	
	/**
	 * Width limit in pixels for the label and the paragraph editor.
	 */
	int maxWidth = 512;
	/**
	 * Zero until componentResized first finds the label wider than maxWidth; once non-zero,
	 * componentResized stops reacting and show adds a width attribute to the HTML.
	 */
	int width = 0;
	
	void setMaximumWidth(int w){
		maxWidth = w;
	}
	
	public EdbTextPane(EdbEditorOwner eo, MLText tit, String text) {
		this(eo, false, tit, "", text, "");
	}
	
	public EdbTextPane(EdbEditorOwner eo, MLText tit, String pre, String text, String post) {
		this(eo, false, tit, pre, text, post);
	}

	/**
	 * Create new panel on the screen.
	 *
	 * @param eo Parent of the panel. The panel belongs to.
	 * @param para Paragraph mode if this is true.
	 * @param tit Title of the text.
	 * @param text Text to be shown.
	 */
	public EdbTextPane(EdbEditorOwner eo, boolean para, MLText tit, String pre, String text, String post) {
		super(eo);

		myText = text;
		paragraph = para;
		title = tit;
		prefix = pre;
		postfix = post;

		panel = new EdbPanel();

		// Any text that TextUtility rejects is stored as "", so myText is never null after
		// construction and equals() calls on it are valid.
		if(!TextUtility.textIsValid(myText)){
			myText = "";
		}

		textBox = new EdbLabel(EdbGUI.NORMAL_FONT);

		textPanel = new EdbPanel(textPanelBgc);
		textPanel.add(textBox);
		textPanel.setBorder(EdbGUI.etchedBorder);

		panel.add(0, 0, titleLabel     = new EdbLabel(title, EdbGUI.SUPPLEMENT_FONT));
		panel.add(0, 1, prefixLabel    = new EdbLabel(prefix,EdbGUI.SMALL_FONT));
		panel.add(0, 2, textPanel);
		panel.add(0, 3, statusLabel    = new EdbLabel(EdbGUI.SMALL_FONT));
		panel.add(0, 4, postfixLabel   = new EdbLabel(postfix,EdbGUI.SMALL_FONT));

		// textBox reports resizes and clicks to this pane, so componentResized and mouseClicked
		// see it as the event source.
		textBox.addComponentListener(this);
		textBox.addMouseListener(this);

		statusLabel.addMouseListener(this);
		
		// textPanel and textBox start drags of this pane's own text, while
		// registProxyDragGestureRecognizer hands the surrounding labels and panel to another
		// listener. Dropped strings arrive through edbDnDDropString.
		EdbDnD.createDefaultDragGestureRecognizer(textPanel, DnDConstants.ACTION_COPY, this);
		EdbDnD.createDefaultDragGestureRecognizer(textBox, DnDConstants.ACTION_COPY, this);
		new DropTarget(textBox, new EdbDnDStringDropListener(this));
		
	} 

	//---- Proxy for EdbEditor

	@Override
	public void registProxyDragGestureRecognizer(int act, DragGestureListener lis){
		// Only the title, prefix, postfix labels and the outer panel get the proxy recognizer;
		// textBox and textPanel keep the recognizers made in the constructor.
		EdbDnD.createDefaultDragGestureRecognizer(titleLabel, act, lis);
		EdbDnD.createDefaultDragGestureRecognizer(prefixLabel, act, lis);
		EdbDnD.createDefaultDragGestureRecognizer(postfixLabel, act, lis);
		EdbDnD.createDefaultDragGestureRecognizer(panel, act, lis);
	}
	@Override
	public void addMouseListener(MouseListener ml){
		// Outside listeners are attached to the surrounding labels and panel only; textBox and
		// statusLabel keep this pane as their listener, so clicks on them are handled by
		// mouseClicked here.
		titleLabel.addMouseListener(ml);
		prefixLabel.addMouseListener(ml);
		postfixLabel.addMouseListener(ml);
		panel.addMouseListener(ml);
	}
	
	//---- ComponentListener

	@Override public void componentHidden(ComponentEvent ce) {}
	@Override public void componentMoved(ComponentEvent ce) {}

	@Override
	public void componentResized(ComponentEvent ce) {

		// Runs only while width is still zero, so the clamp is done once and later resizes no
		// longer re-render.
		if(width!=0)return;
		
		Dimension d = textBox.getPreferredSize();

		boolean changed = false;
		
		int w = (int)d.getWidth();
		
		// Example: maxWidth 512 and a preferred label width of 700 give changed = (0 != 512) =
		// true and width = 504, and show(false) then re-renders with width="512". With a preferred
		// width of 400 nothing changes and width stays zero, so the check repeats on the next
		// resize.
		if(w>maxWidth){
			changed = width!=maxWidth;
			width = maxWidth - 8;
		}
		
		// show(false) re-renders the HTML without forcing the pane visible; revalidate lets the
		// layout pick up the new preferred size.
		if(changed) show(false);
		panel.revalidate();
	}

	@Override public void componentShown(ComponentEvent ce) {}


	////// TEXT EDITOR

	private class TextEditor extends JTextPane implements ActionListener, MouseListener {
		/**
		 * Editor popup menu, rebuilt on each popup trigger.
		 */
		private JPopupMenu pm;

		/**
		 * Inline editor used between startEdit and endEdit; it reads and writes the outer myText
		 * and calls the outer pane's search and action helpers. Enter is bound to ending the edit
		 * rather than inserting a newline, and Tab / Shift+Tab move focus forward or back instead
		 * of inserting a tab character.
		 */
		TextEditor() {
			super();

			Keymap km = getKeymap();
			km.addActionForKeyStroke(KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0), createAction_EndOfEdit());
			km.addActionForKeyStroke(KeyStroke.getKeyStroke(KeyEvent.VK_TAB,   0), createAction_RotateFocus(true));
			km.addActionForKeyStroke(KeyStroke.getKeyStroke(KeyEvent.VK_TAB,  InputEvent.SHIFT_DOWN_MASK), createAction_RotateFocus(false));

			this.addMouseListener(this);
		}

		@Override public void mouseClicked(MouseEvent e) {}

		/**
		 * Wraps the selection in s ... e. The closing mark goes in first at the selection end, so
		 * inserting the opening mark afterwards does not shift that end offset. Example: "x2y"
		 * with "2" selected (st=1, en=2) becomes "x2}y" and then "x\^{2}y". With no selection st
		 * equals en, so an empty pair is inserted at the caret.
		 */
		public void beAttributed(String s, String e) {
			int st = getSelectionStart();
			int en = getSelectionEnd();
			try {
				Document d = getDocument();
				d.insertString(en, e, null);
				d.insertString(st, s, null);
			} catch (Exception e1) {
			}
		}

		/**
		 * Enabled states come from the live editor content: Cut, Copy and Delete need a valid
		 * selection, Paste needs valid clipboard text, and Rewind is enabled when the flattened
		 * content differs from myText. The three reorder items need at least two space-separated
		 * words; "" splits to one element, so n is 1 and they stay disabled.
		 */
		private void mousePopupShow(MouseEvent e){
			pm = new JPopupMenu();
			String s = getSelectedText();
			String text = TextUtility.textToOneLine(this.getText());
			String[] ss = text.split(" ");
			int n = ss.length;

			pm.add(new EdbMenu.Item(EdbGUI.mlt_QuitEditting, createAction_EndOfEdit()));
			pm.addSeparator();
			pm.add(new EdbMenu.Item(EdbGUI.mlt_Cut,    this, "jp.ac.ixteria.edb.gui.EdbGUI.Cut",    TextUtility.textIsValid(s)));
			pm.add(new EdbMenu.Item(EdbGUI.mlt_Copy,   this, "jp.ac.ixteria.edb.gui.EdbGUI.Copy",   TextUtility.textIsValid(s)));
			pm.add(new EdbMenu.Item(EdbGUI.mlt_Paste,  this, "jp.ac.ixteria.edb.gui.EdbGUI.Paste",  pastable()));
			pm.add(new EdbMenu.Item(EdbGUI.mlt_Delete, this, "jp.ac.ixteria.edb.gui.EdbGUI.Delete", TextUtility.textIsValid(s)));

			pm.addSeparator();
			pm.add(new EdbMenu.Item(EdbGUI.mlt_Rewind,       this, "jp.ac.ixteria.edb.gui.EdbGUI.Rewind",       !myText.equals(text)));
			pm.add(new EdbMenu.Item(EdbGUI.mlt_ReverseOrder, this, "jp.ac.ixteria.edb.gui.EdbGUI.ReverseOrder", TextUtility.textIsValid(text) && n>1));
			pm.add(new EdbMenu.Item(EdbGUI.mlt_RotateLeft,   this, "jp.ac.ixteria.edb.gui.EdbGUI.RotateLeft",   TextUtility.textIsValid(text) && n>1));
			pm.add(new EdbMenu.Item(EdbGUI.mlt_RotateRight,  this, "jp.ac.ixteria.edb.gui.EdbGUI.RotateRight",  TextUtility.textIsValid(text) && n>1));

			pm.addSeparator();
			pm.add(new EdbMenu.Item(EdbGUI.mlt_UpperCase,  this, "jp.ac.ixteria.edb.gui.EdbGUI.UpperCase"));
			pm.add(new EdbMenu.Item(EdbGUI.mlt_Capitalize, this, "jp.ac.ixteria.edb.gui.EdbGUI.Capitalize"));
			pm.add(new EdbMenu.Item(EdbGUI.mlt_LowerCase,  this, "jp.ac.ixteria.edb.gui.EdbGUI.LowerCase"));
			pm.addSeparator();
			pm.add(new EdbMenu.Item(EdbGUI.mlt_Superscript,   this, "jp.ac.ixteria.edb.gui.EdbGUI.Superscript"));
			pm.add(new EdbMenu.Item(EdbGUI.mlt_Subscript,     this, "jp.ac.ixteria.edb.gui.EdbGUI.Subscript"  ));
			pm.add(new EdbMenu.Item(EdbGUI.mlt_MathFormula,   this, "jp.ac.ixteria.edb.gui.EdbGUI.MathFormula"  ));
			pm.add(new EdbMenu.Item(EdbGUI.mlt_TechTerm,      this, "jp.ac.ixteria.edb.gui.EdbGUI.TechTerm"  ));
			pm.add(new EdbMenu.Item(EdbGUI.mlt_DeleteLine,    this, "jp.ac.ixteria.edb.gui.EdbGUI.DeleteLine"  ));
			pm.add(new EdbMenu.Item(EdbGUI.mlt_InsertMark,    this, "jp.ac.ixteria.edb.gui.EdbGUI.InsertMark"  ));
			pm.addSeparator();
			pm.add(new EdbMenu.Item(EdbGUI.mlt_SearchGoogle,  this, "jp.ac.ixteria.edb.gui.EdbGUI.SearchGoogle", TextUtility.textIsValid(text)));
			pm.add(new EdbMenu.Item(EdbGUI.mlt_SearchWikipedia,  this, "jp.ac.ixteria.edb.gui.EdbGUI.SearchWikipedia", TextUtility.textIsValid(text)));
			pm.addSeparator();
			pm.add(new EdbMenu.Item(EdbGUI.mlt_SearchPubMed,  this, "jp.ac.ixteria.edb.gui.EdbGUI.SearchPubMed", TextUtility.textIsValid(text)));
			pm.add(new EdbMenu.Item(EdbGUI.mlt_SearchCiNii,    this, "jp.ac.ixteria.edb.gui.EdbGUI.SearchCiNii", TextUtility.textIsValid(text)));
			pm.add(new EdbMenu.Item(EdbGUI.mlt_SearchScopus,    this, "jp.ac.ixteria.edb.gui.EdbGUI.SearchScopus", TextUtility.textIsValid(text)));

			if(pm.getComponentCount()>0){
				// Shown 8 pixels right of the pointer.
				pm.show(e.getComponent(), e.getX()+8, e.getY());
			}else{
				pm = null;
			}
		}
		
		@Override
		public void actionPerformed(ActionEvent ae) {
			// Searches use the selection when there is one, otherwise the whole editor content.
			String text = getSelectedText();
			if(text==null)text = getText();
			
			switch(ae.getActionCommand()){
			
			case "jp.ac.ixteria.edb.gui.EdbGUI.Cut":
				cut(); break;
			case "jp.ac.ixteria.edb.gui.EdbGUI.Copy":
				copy(); break;
			case "jp.ac.ixteria.edb.gui.EdbGUI.Paste":
				paste(); break;
			case "jp.ac.ixteria.edb.gui.EdbGUI.Delete":
				delete(); break;
				
			case "jp.ac.ixteria.edb.gui.EdbGUI.Rewind":
				rewind(); break;
			case "jp.ac.ixteria.edb.gui.EdbGUI.ReverseOrder":
				reverse(); break;
			case "jp.ac.ixteria.edb.gui.EdbGUI.RotateLeft":
				rotateLeft(); break;
			case "jp.ac.ixteria.edb.gui.EdbGUI.RotateRight":
				rotateRight(); break;
				
			case "jp.ac.ixteria.edb.gui.EdbGUI.UpperCase":
				upperCase(); break;
			case "jp.ac.ixteria.edb.gui.EdbGUI.Capitalize":
				capitalize(); break;
			case "jp.ac.ixteria.edb.gui.EdbGUI.LowerCase":
				lowerCase(); break;

			// The mark commands wrap the selection in \^{...}, \_{...}, \M{...}, \N{...}, \D{...}
			// or \I{...} through beAttributed.
			case "jp.ac.ixteria.edb.gui.EdbGUI.Superscript":
				beAttributed("\\^{", "}");
				break;
			case "jp.ac.ixteria.edb.gui.EdbGUI.Subscript":
				beAttributed("\\_{", "}");
				break;
			case "jp.ac.ixteria.edb.gui.EdbGUI.MathFormula":
				beAttributed("\\M{", "}");
				break;
			case "jp.ac.ixteria.edb.gui.EdbGUI.TechTerm":
				beAttributed("\\N{", "}");
				break;
			case "jp.ac.ixteria.edb.gui.EdbGUI.DeleteLine":
				beAttributed("\\D{", "}");
				break;
			case "jp.ac.ixteria.edb.gui.EdbGUI.InsertMark":
				beAttributed("\\I{", "}");
				break;

			case "jp.ac.ixteria.edb.gui.EdbGUI.SearchGoogle":
				openGoogleSearch(text);
				break;
			case "jp.ac.ixteria.edb.gui.EdbGUI.SearchWikipedia":
				openWikipedia(text);
				break;
			case "jp.ac.ixteria.edb.gui.EdbGUI.SearchPubMed":
				openPubMedSearch(text);
				break;
			case "jp.ac.ixteria.edb.gui.EdbGUI.SearchCiNii":
				openCiNiiSearch(text);
				break;
			case "jp.ac.ixteria.edb.gui.EdbGUI.SearchWebOfScience":
				openWebOfScienceSearch(text);
				break;
			case "jp.ac.ixteria.edb.gui.EdbGUI.SearchScopus":
				openScopusSearch(text);
				break;

			default:
				EdbGUI.defaultActionPerformed(ae);
				break;
			}
		}

		/**
		 * Restores the editor content to the stored myText with the same two-space padding
		 * startEdit uses; myText itself is unchanged until endEdit.
		 */
		public void rewind(){
			setText("  "+myText+"  ");
		}

		public boolean pastable(){
			return TextUtility.textIsValid(EdbGUI.clipboardGetString());
		}

		public void delete(){
			// Removes the selected text. endEdit() flattens the text with textToOneLine, which
			// decides what is stored.
			replaceSelection("");
		}

		/**
		 * Reverses space-separated words in the editor content only. Example: "a b c" builds s = "
		 * c b a", which is flattened and padded again; nothing is stored until endEdit.
		 */
		public void reverse(){
			String text = TextUtility.textToOneLine(this.getText());
			String[] ss = text.split(" ");
			String s = "";
			for(int i=ss.length-1;0<=i;--i){
				s += " " + ss[i];
			}
			text = "  "+TextUtility.textToOneLine(s)+"  ";
			this.setText(text);
		}

		/**
		 * Moves the first word to the end: "a b c" gives s = " b c a". The menu enables this only
		 * for two or more words.
		 */
		public void rotateLeft(){
			String text = TextUtility.textToOneLine(this.getText());
			String[] ss = text.split(" ");
			String s = "";
			for(int i=1;i<ss.length;++i){
				s += " " + ss[i];
			}
			s += " " + ss[0];
			text = "  "+TextUtility.textToOneLine(s)+"  ";
			this.setText(text);
		}

		/**
		 * Moves the last word to the front: "a b c" gives s = " c a b".
		 */
		public void rotateRight(){
			String text = TextUtility.textToOneLine(this.getText());
			String[] ss = text.split(" ");
			String s = "";
			s += " " + ss[ss.length-1];
			for(int i=0;i<ss.length-1;++i){
				s += " " + ss[i];
			}
			text = "  "+TextUtility.textToOneLine(s)+"  ";
			this.setText(text);
		}

		/**
		 * With no selection the whole content is upper-cased and re-padded; otherwise only the
		 * selection is replaced and then selected again from its original start.
		 */
		public void upperCase(){
			String text = this.getSelectedText();
			if(text==null){
				this.setText("  "+TextUtility.textToOneLine(this.getText().toUpperCase())+"  ");
			}else{
				int st = getSelectionStart();
				replaceSelection(text.toUpperCase());
				select(st, st+text.length());
			}
		}

		/**
		 * Upper-cases the first character of each space-separated word and lower-cases the rest,
		 * so "hELLO wORLD" becomes "Hello World". An empty token from a double space adds only a
		 * separator, so the double space survives. In the selection branch a leading empty token
		 * adds nothing because sb is still empty.
		 */
		public void capitalize(){

			if(!this.isEditable())return;
			
			String text = this.getSelectedText();
			if(text==null){
				text = TextUtility.textToOneLine(this.getText());
				StringBuilder sb = new StringBuilder();
				for(String s : text.split(" ")){
					int len = s.length();
					if(sb.length()>0)sb.append(" ");
					if(len>0)sb.append(Character.toString(Character.toUpperCase(s.charAt(0))));
					if(len>1)sb.append(s.substring(1).toLowerCase());
				}				
				this.setText("  "+ TextUtility.textToOneLine(sb.toString())+"  ");
			}else{
				int st = getSelectionStart();
				StringBuilder sb = new StringBuilder();
				for(String s : text.split(" ")){
					int len = s.length();
					if(sb.length()>0)sb.append(" ");
					if(len>0)sb.append(Character.toString(Character.toUpperCase(s.charAt(0))));
					if(len>1)sb.append(s.substring(1).toLowerCase());
				}				
				replaceSelection(sb.toString());
				// Reselects the replaced text using the length of the new string.
				select(st, st+sb.length());
			}
		}

		public void lowerCase(){
			String text = this.getSelectedText();
			if(text==null){
				this.setText("  "+TextUtility.textToOneLine(this.getText().toLowerCase())+"  ");
			}else{
				int st = getSelectionStart();
				replaceSelection(text.toLowerCase());
				select(st, st+text.length());
			}
		}

		@Override
		public void mousePressed(MouseEvent e){
			// Both press and release are checked because which of the two is the popup trigger
			// depends on the platform.
			if(e.isPopupTrigger()){
				mousePopupShow(e);
			}
		}
		@Override
		public void mouseReleased(MouseEvent e){
			if(e.isPopupTrigger()){
				mousePopupShow(e);
			}
		} 
		@Override
		public void mouseEntered(MouseEvent e){
		} 
		@Override
		public void mouseExited(MouseEvent e){
		}
	}

	//////////////////////////////////////////////////////
	//---- Public Settings

	@Override
	public void setToolTipText(String t){
		textBox.setToolTipText(t);
	}

	public void setLabelFont(Font f){
		textBox.setFont(f);
	}
	
	@Override
	public void setSubFont(Font f){
		prefixLabel.setFont(f);
		postfixLabel.setFont(f);
	}

	public void setTitleFont(Font f){
		titleLabel.setFont(f);
	}

	@Override
	public void setFont(Font f){
		setLabelFont(f);
		setSubFont(f);
		setTitleFont(f);
	}
		
	public void setLabelFgc(Color c){
		textBox.setForeground(c);
	}

	@Override
	public void setSubFgc(Color c){
		titleLabel.setForeground(c);
		prefixLabel.setForeground(c);
		postfixLabel.setForeground(c);
	}

	@Override
	public void setFgc(Color c){
		setLabelFgc(c);
		setSubFgc(c);
	}

	@Override
	public boolean isEditable(){
		// Editing needs both this pane's own flag and the editor being in editing mode; every
		// mutating operation and the drop target check this.
		return editable && getEditor().isEditting();
	}
	@Override
	public void setEditable(boolean e){
		editable = e;
		// The textPanel null check allows this to run before the constructor has built the panel.
		if(textPanel!=null)textPanel.setBackground(editable?textPanelBgc:null);
	}

	//////////////////////////////////////////////////////
	//---- Private Body

	protected JComponent textEditorPane;
	protected TextEditor textEditor;
	protected EdbLabel textBox;

	@Override
	public boolean startEdit(){
		// A second call while an editor already exists does nothing and reports success.
		if(textEditor!=null)return true;

		textBox.setVisible(false);

		textEditor = new TextEditor();

		String tip = textBox.getToolTipText();
		if(TextUtility.textIsValid(tip)){
			textEditor.setToolTipText(tip);
		}
		
		// The editor starts with myText padded by two spaces on each side; endEdit passes the
		// edited text through textToOneLine before comparing it with myText.
		textEditor.setText("  "+myText+"  ");
		textEditor.setFont(textBox.getFont());
		textEditor.setBorder(EdbGUI.etchedBorder);
		textEditor.setEditable(true);

		// In paragraph mode the editor sits in a scroll pane maxWidth wide and twice the current
		// textPanel height, e.g. 512 by 80 for a 40-pixel box. textEditorPane records whichever
		// component was added, so endEdit removes the right one.
		if(paragraph){
			Dimension dim = textPanel.getSize();
			JScrollPane sp;
			textPanel.add(0, 0, sp = new EdbScrollPane(textEditor));
			sp.setPreferredSize(new Dimension(maxWidth, (int)(dim.getHeight()*2.0)));
			textEditorPane = sp;    // for edit box
		}else{
			textPanel.add(0, 0, textEditor);
			textEditorPane = textEditor;
		}
		textEditor.requestFocusInWindow();
		// Selecting everything lets the first keystroke replace the whole value.
		textEditor.selectAll();	

		return true;
	}

	@Override
	public boolean endEdit(){
		boolean changed = false;
		if(textEditor!=null){
			// The editor component is detached before its text is read; it is dropped afterwards,
			// so the next startEdit builds a fresh one.
			if(textEditorPane.getParent() != null) textEditorPane.getParent().remove(textEditorPane);

			String s = TextUtility.textToOneLine(textEditor.getText());

			changed = !myText.equals(s);
			// The commit is undoable and only happens on a real change, so an unchanged edit
			// leaves no undo entry and sends no notification.
			if(changed)setText(s, true);				

			textEditorPane = null;
			textEditor = null;
		}
		// textBox is shown again even if no editor was open.
		textBox.setVisible(true);

		if(changed)editorObjectNotifyChanged();

		return changed;
	}

	@Override
	public void mouseClicked(MouseEvent e){
		Component co = e.getComponent();

		// A plain button-1 click on the label, while editable, registers this pane with the
		// editor.
		if(isEditable() && co==textBox && isSimpleButton1Click(e)){
			getEditor().registEditorObject(this);
		}

		// A click on the status label shows the stored alert reason, if any, as a notice.
		if(co==statusLabel && isSimpleButton1Click(e)){
			if(alertReason != null && alertReason.isValid()){
				EdbGUI.showNotice(null, alertReason);
			}
		}
	}

	//// Internal Utils for Operations

	private void notifyObjectChanged(){
		// Used after every stored change: notifies the owner first, then asks the editor to
		// refresh.
		editorObjectNotifyChanged();
		editorObjectInnovateEditor();
	}

	/**
	 * Works on the stored value rather than an editor. Example: "a b c" gives " c b a", which is
	 * flattened and then stored with an undo entry.
	 */
	public void reverse(){
		if(!this.isEditable())return;
		
		String text = TextUtility.textToOneLine(getText());
		String[] ss = text.split(" ");
		String s = "";
		for(int i=ss.length-1;0<=i;--i){
			s += " " + ss[i];
		}
		setText(TextUtility.textToOneLine(s), true);
		notifyObjectChanged();
	}

	public void rotateLeft(){
		if(!this.isEditable())return;
		
		String text = TextUtility.textToOneLine(getText());
		String[] ss = text.split(" ");
		String s = "";
		for(int i=1;i<ss.length;++i){
			s += " " + ss[i];
		}
		s += " " + ss[0];
		setText(TextUtility.textToOneLine(s), true);
		notifyObjectChanged();
	}

	public void rotateRight(){
		if(!this.isEditable())return;
		
		String text = TextUtility.textToOneLine(getText());
		String[] ss = text.split(" ");
		String s = "";
		s += " " + ss[ss.length-1];
		for(int i=0;i<ss.length-1;++i){
			s += " " + ss[i];
		}
		setText(TextUtility.textToOneLine(s), true);
		notifyObjectChanged();
	}

	public void upperCase(){
		if(!this.isEditable())return;
		// Unlike the word operations, this does not flatten the text first.
		setText(this.getText().toUpperCase(), true);
		notifyObjectChanged();
	}

	/**
	 * Same word rule as the editor's capitalize: "hELLO wORLD" becomes "Hello World"; an empty
	 * token from a double space gives only a separator.
	 */
	public void capitalize(){
		if(!this.isEditable())return;
		String text = TextUtility.textToOneLine(getText());
		String[] ss = text.split(" ");
		String s = "";
		for(int i=0;i<ss.length;++i){
			int len = ss[i].length();
			if(i>0)s += " ";
			if(len>0)s += Character.toString(Character.toUpperCase(ss[i].charAt(0)));
			if(len>1)s += ss[i].substring(1).toLowerCase();
		}
		setText(TextUtility.textToOneLine(s), true);
		notifyObjectChanged();
	}

	public void lowerCase(){
		if(!this.isEditable())return;
		setText(this.getText().toLowerCase(), true);
		notifyObjectChanged();
	}

    /**
     * Builds an article path: flattens the text, converts it through the PLAIN document form,
     * lower-cases it and turns spaces into underscores, so "Machine Learning" becomes
     * "machine_learning". The English site is used when latin is set, otherwise the Japanese one.
     * Validity is checked after conversion, so text that converts to nothing opens no page.
     */
    protected void openWikipedia(String text){
		text=TextUtility.textToOneLine(text);
		text = EdbDoc.textToDMLText(getEDB(), PLAIN.class, text).toString();
		text = text.toLowerCase().replaceAll(" ", "_");
		if(TextUtility.textIsValid(text))EdbFile.openURL(getEDB(),"http://"+(isLatin()?"en":"ja")+".wikipedia.org/wiki/"+TextUtility.textURLEncode(text));
	}

	/**
	 * Validity is checked before the PLAIN conversion, and the converted text is URL-encoded into
	 * the query.
	 */
	protected void openGoogleSearch(String text){
		text = TextUtility.textToOneLine(text);
		if(TextUtility.textIsValid(text)){
			text = EdbDoc.textToDMLText(getEDB(), PLAIN.class, text).toString();
			EdbFile.openURL(getEDB(), "http://www.google.com/search?q="+TextUtility.textURLEncode(text)+"&ie=UTF-8&oe=UTF-8");
		}
	}

	protected void openPubMedSearch(String text){
		text = TextUtility.textToOneLine(text);
		if(TextUtility.textIsValid(text)){
			EdbExtDB_PubMed pubmed = new EdbExtDB_PubMed(getEDB());		
			if(pubmed!=null)pubmed.search(text);
		}
	}

	protected void openCiNiiSearch(String text){
		text = TextUtility.textToOneLine(text);
		if(TextUtility.textIsValid(text)){
			EdbExtDB_CiNii cinii = new EdbExtDB_CiNii(getEDB(), true);		
			if(cinii!=null)cinii.search(text);
		}
	}

	/**
	 * The search field depends on personname: "AU" for person names, "TI" otherwise.
	 */
	protected void openWebOfScienceSearch(String text){
		text = TextUtility.textToOneLine(text);
		if(TextUtility.textIsValid(text)){
			EdbExtDB_WebOfScience wos = new EdbExtDB_WebOfScience(getEDB());		
			if(wos!=null){
				if(personname){
					wos.searchPage("AU", text);
				}else{
					wos.searchPage("TI", text);
				}
			}
		}
	}

	/**
	 * The same choice for Scopus: "AUTH" for person names, "TITLE" otherwise.
	 */
	protected void openScopusSearch(String text){
		text = TextUtility.textToOneLine(text);
		if(TextUtility.textIsValid(text)){
			EdbExtDB_Scopus scopus = new EdbExtDB_Scopus(getEDB());		
			if(scopus!=null){
				if(personname){
					scopus.searchPage("AUTH", text);
				}else{
					scopus.searchPage("TITLE", text);
				}
			}
		}
	}

	//// POPUP Menu
	protected void makePopupItems(){
		// The enabled states here use the stored myText, not editor content, since this menu is
		// built by the browser while the label is shown.
		String text = TextUtility.textToOneLine(getText());
		EdbBrowser browser = getBrowser();
		
		popupAddMenuSetECCPD();
		browser.popupSeparator();
		popupAddMenuSetRRR();
		browser.popupSeparator();

		browser.popupAdd(new EdbMenu.Item(EdbGUI.mlt_UpperCase,  this, "jp.ac.ixteria.edb.gui.EdbGUI.UpperCase",  isEditable()&& TextUtility.textIsValid(text)));
		browser.popupAdd(new EdbMenu.Item(EdbGUI.mlt_Capitalize, this, "jp.ac.ixteria.edb.gui.EdbGUI.Capitalize", isEditable()&& TextUtility.textIsValid(text)));
		browser.popupAdd(new EdbMenu.Item(EdbGUI.mlt_LowerCase,  this, "jp.ac.ixteria.edb.gui.EdbGUI.LowerCase",  isEditable()&& TextUtility.textIsValid(text)));
		browser.popupSeparator();
		browser.popupAdd(new EdbMenu.Item(EdbGUI.mlt_SearchGoogle,  this, "jp.ac.ixteria.edb.gui.EdbGUI.SearchGoogle", TextUtility.textIsValid(text)));
		browser.popupAdd(new EdbMenu.Item(EdbGUI.mlt_SearchWikipedia,  this, "jp.ac.ixteria.edb.gui.EdbGUI.SearchWikipedia", TextUtility.textIsValid(text)));
		browser.popupSeparator();
		browser.popupAdd(new EdbMenu.Item(EdbGUI.mlt_SearchPubMed,  this, "jp.ac.ixteria.edb.gui.EdbGUI.SearchPubMed", TextUtility.textIsValid(text)));
		browser.popupAdd(new EdbMenu.Item(EdbGUI.mlt_SearchCiNii,    this, "jp.ac.ixteria.edb.gui.EdbGUI.SearchCiNii", TextUtility.textIsValid(text)));
		browser.popupAdd(new EdbMenu.Item(EdbGUI.mlt_SearchScopus,    this, "jp.ac.ixteria.edb.gui.EdbGUI.SearchScopus", TextUtility.textIsValid(text)));
	}
	
	protected void popupAddMenuSetECCPD(){
		EdbBrowser browser = getBrowser();

		// Copy needs only a non-empty value; Cut, Paste and Delete also need the pane to be
		// editable. Paste further needs valid clipboard text.
		browser.popupAdd(createMenuItem_Edit(isEditable()));
		browser.popupAdd(new EdbMenu.Item(EdbGUI.mlt_Cut,    this, "jp.ac.ixteria.edb.gui.EdbGUI.Cut",    isEditable()&&TextUtility.textIsValid(myText) ));
		browser.popupAdd(new EdbMenu.Item(EdbGUI.mlt_Copy,   this, "jp.ac.ixteria.edb.gui.EdbGUI.Copy",   TextUtility.textIsValid(myText) ));
		browser.popupAdd(new EdbMenu.Item(EdbGUI.mlt_Paste,  this, "jp.ac.ixteria.edb.gui.EdbGUI.Paste",  isEditable()&&pastable()));
		browser.popupAdd(new EdbMenu.Item(EdbGUI.mlt_Delete, this, "jp.ac.ixteria.edb.gui.EdbGUI.Delete", isEditable()));
	}

	protected void popupAddMenuSetRRR(){
		String text = TextUtility.textToOneLine(getText());
		// "" splits to one element, so empty text counts as one word and the reorder items stay
		// disabled.
		int n = text.split(" ").length;
		EdbBrowser browser = getBrowser();

		browser.popupAdd(new EdbMenu.Item(EdbGUI.mlt_ReverseOrder, this, "jp.ac.ixteria.edb.gui.EdbGUI.ReverseOrder", isEditable()&&TextUtility.textIsValid(text) && n>1));
		browser.popupAdd(new EdbMenu.Item(EdbGUI.mlt_RotateLeft,   this, "jp.ac.ixteria.edb.gui.EdbGUI.RotateLeft",   isEditable()&&TextUtility.textIsValid(text) && n>1));
		browser.popupAdd(new EdbMenu.Item(EdbGUI.mlt_RotateRight,  this, "jp.ac.ixteria.edb.gui.EdbGUI.RotateRight",  isEditable()&&TextUtility.textIsValid(text) && n>1));
	}

	@Override public void actionPerformed(ActionEvent ae){
		// The browser is locked for the whole command and unlocked in finally, so an exception
		// inside a command still releases it.
		lockBrowser();
		try{
			switch(ae.getActionCommand()){
			case "jp.ac.ixteria.edb.gui.EdbGUI.Cut":
				cut(); break;
			case "jp.ac.ixteria.edb.gui.EdbGUI.Copy":
				copy(); break;
			case "jp.ac.ixteria.edb.gui.EdbGUI.Paste":
				paste(); break;
			case "jp.ac.ixteria.edb.gui.EdbGUI.Delete":
				delete(); break;
			case "jp.ac.ixteria.edb.gui.EdbGUI.ReverseOrder":
				reverse(); break;
			case "jp.ac.ixteria.edb.gui.EdbGUI.RotateLeft":
				rotateLeft(); break;
			case "jp.ac.ixteria.edb.gui.EdbGUI.RotateRight":
				rotateRight(); break;
			case "jp.ac.ixteria.edb.gui.EdbGUI.UpperCase":
				upperCase(); break;
			case "jp.ac.ixteria.edb.gui.EdbGUI.Capitalize":
				capitalize(); break;
			case "jp.ac.ixteria.edb.gui.EdbGUI.LowerCase":
				lowerCase(); break;
			case "jp.ac.ixteria.edb.gui.EdbGUI.SearchGoogle":
				// Searches from this menu always use the whole stored value, since there is no
				// selection outside the editor.
				openGoogleSearch(getText());
				break;
			case "jp.ac.ixteria.edb.gui.EdbGUI.SearchWikipedia":
				openWikipedia(getText());
				break;
			case "jp.ac.ixteria.edb.gui.EdbGUI.SearchPubMed":
				openPubMedSearch(getText());
				break;
			case "jp.ac.ixteria.edb.gui.EdbGUI.SearchCiNii":
				openCiNiiSearch(getText());
				break;
			case "jp.ac.ixteria.edb.gui.EdbGUI.SearchWebOfScience":
				openWebOfScienceSearch(getText());
				break;
			case "jp.ac.ixteria.edb.gui.EdbGUI.SearchScopus":
				openScopusSearch(getText());
				break;

			default:
				// Commands not handled here go to the superclass.
				super.actionPerformed(ae);
			}
		}finally{
			unlockBrowser();
		}
	}


	@Override
	protected boolean mousePopupShow(MouseEvent e){
		EdbBrowser b = getBrowser();
		// popupMake must run first, since makePopupItems adds its items to the menu the browser
		// has just started.
		b.popupMake(e);
		makePopupItems();

		return b.popupShow(e);
	}

	@Override public void mouseEntered(MouseEvent e){
		EdbCursor.setHandCursor(e);

		// The assistance area is cleared first, then filled in order: tooltip, popup hint, editing
		// hint, person-name hints, and finally any alert.
		EdbGUI.clearAssistanceMessage();

		String tt = textBox.getToolTipText();
		if(tt!=null) EdbGUI.showAssistanceMessage(new MLText(tt));

		EdbGUI.showAssistanceMessage(EdbGUI.mlt_PopupWillBeShown);
		if (getEditor().isEditting()) {
			if (editorOwnerIsEditable()) {
				EdbGUI.showAssistanceMessage(EdbGUI.mlt_ClickStartEditting);
			} else {
				EdbGUI.showAssistanceAlert(
						new MLText("このデータは変更できません．",
								"This data cannot be changed."));
			}
		} else {
			EdbGUI.showAssistanceMessage(EdbGUI.mlt_StartEditPulldownMenu);
		}

		if (personname) {
			EdbGUI.showAssistanceMessage(
					new MLText("人名の記述は，英語の場合でも，必ず「姓」「名」の順に記述してください．",
							"Please write the person-name in order of surname, givenname, even if in English."));
			EdbGUI.showAssistanceMessage(
					new MLText("人名の「姓」と「名」の間に空白をいれてください．",
							"Please insert space between surname and givenname."));
			// The '.' hint is left out in pronunciation mode, matching show, which skips the
			// person-name check there.
			if (!pronounce) {
				EdbGUI.showAssistanceMessage(new MLText("人名以外を記述する場合には，最初に半角の「.」を記してください．",
								"Please write '.' in start of the text for non-person-name."));
			}
		}

		if (alertReason != null && alertReason.isValid()) {
			EdbGUI.showAssistanceAlert(alertReason);
		}
	}
	
	@Override public void mouseExited(MouseEvent e){
		EdbCursor.setNormalCursor(e);
	}

	//---- Public Interface

	@Override
	public void show() { show(true); }

	/**
	 * Show internal text to TEXTBOX.
	 */
	public void show(boolean forceVisible) {

		// While editing, only the editor content is refreshed; the label, background and status
		// are left alone until the editor is gone.
		if(textEditor!=null){
			textEditor.setText("  "+myText+"  ");
		}else{
			EdbDoc doc = EdbDoc.getInstance(getEDB(), HTML.class);
			doc.print(new EdbDoc.Text(myText));
			String wstr;							
			// The width attribute is added when the label is already wider than maxWidth or once
			// componentResized has set width; either way it carries maxWidth, not width.
			if(textBox.getWidth()>maxWidth){
				wstr = " width=\""+maxWidth+"\"";
			}else{
				wstr = width==0 ? "" : " width=\""+maxWidth+"\"";
			}
			// Empty text shows a few blanks so the label keeps some size to click on.
			if(!TextUtility.textIsValid(myText)){
				textBox.setText("    ");
			}else if (paragraph) {
				StringBuilder sb = new StringBuilder();
				sb.append("<html><table")
				  .append(wstr)
				  .append(" border=\"0\" cellpadding=\"0\" cellspacing=\"0\"><tr><td>");
				sb.append(doc.getSequence());
				sb.append("</td></tr></table></html>");
				textBox.setText(sb.toString());
			} else {
				StringBuilder sb = new StringBuilder();
				sb.append("<html>");
				sb.append(doc.getSequence());
				sb.append("</html>");
				textBox.setText(sb.toString());
			}

			textPanel.setBackground(editable ? textPanelBgc : null);

			// Alert case: in person-name mode without pronunciation, a non-empty value that does
			// not start with '.' and has no space. "Abc" raises the alert, while "Abc Def" and
			// ".Abc" do not.
			if (personname
				&& !pronounce
				&& myText.length() > 0
				&& myText.charAt(0) != '.'
				&& myText.indexOf(" ") < 0) {
				statusLabel.setIcon(EdbGUI.ICON_ALERT);
				alertReason =
					new MLText(
						"人名の「姓」と「名」の間に空白をいれてください．",
						"Please insert space between surname and givenname.");
				statusLabel.setToolTipText(alertReason.get());
			} else {
				statusLabel.setIcon(null);
				if (statusText != null)
					statusLabel.setText(statusText);
				alertReason = null;
				statusLabel.setToolTipText("");
			}
		}

		// Callers such as componentResized pass false to re-render without changing visibility.
		if(forceVisible)setVisible(true);
		
	}

	public boolean isParagraph() {
		return paragraph;
	}

	public void setLatin(boolean b) {
		latin = b;
	}

	public boolean isLatin() {
		return latin;
	}

	public void setPronounce(boolean b) {
		pronounce = b;
	}

	public boolean isPronounce() {
		return pronounce;
	}

	public void setPersonname(boolean b) {
		personname = b;
	}

	public boolean isPersonname() {
		return personname;
	}

	/**
	 * Set new text to Internal String.
	 *
	 * @param t New text.
	 * @param undoable Operation is undoable if this flag is true.
	 */
	public boolean setText(String t, boolean undoable) {
		// Invalid text is stored as "". The undo entry holds the previous value and is pushed only
		// on a real change; show runs only when the value changes.
		if(!TextUtility.textIsValid(t))t = "";
		
		if(undoable && !myText.equals(t))editorObjectUndoPush(this, myText);
		
		if(!t.equals(myText)){
			myText = t;
			show();
		}
		
		return true;
	}

	/**
	 * Stores the value without calling show, so the caller must refresh the display itself; the
	 * undo rule is the same as in setText.
	 */
	boolean insider_setText(String t, boolean undoable) {
		if(!TextUtility.textIsValid(t))t = "";
		if(undoable && !myText.equals(t))editorObjectUndoPush(this, myText);
		myText = t;
		return true;
	}

	@Override
	public boolean setText(String t) {
		return setText(t, false);
	}

	@Override
	public boolean undo(Object o) {
		// Undo entries are plain strings, the old values pushed by setText and insider_setText.
		// Anything else is refused. A restore re-renders and notifies the owner but pushes no new
		// entry.
		if(!(o instanceof String))return false;
		myText = (String)o;
		if(!TextUtility.textIsValid(myText))myText = "";
		show();
		editorObjectNotifyChanged();
		return true;
	}

	@Override
	public String getText() {
		return myText;
	}

	//////////////////////////////////////////////////////

	///// DnD(Drag source)
	@Override
	public void dragGestureRecognized(DragGestureEvent dge) {
		// A drag starts only when there is text, and always as a copy of the whole stored value.
		if(TextUtility.textIsValid(myText)){
			Transferable tr = new StringSelection(myText);
			EdbDnD.startDrag(dge, DragSource.DefaultCopyDrop, textBox, tr, this);
		}
	}

	///// DnD(Drop Target)
	@Override
	public boolean edbDnDDropTargetIsReady() { 
		// Drops are accepted only while the pane is editable.
		return this.isEditable();
	}

	@Override
	public void edbDnDDropTargetSelected(boolean sel) {
		textPanel.setSelected(sel);
	}

	@Override
	public void edbDnDDropString(String s)  {
		lockBrowser();
		try{
			// The early return still unlocks through finally. Dropping the same text records no
			// undo entry and sends no notification.
			if(myText.equals(s))return;
			setText(s,true);
			notifyObjectChanged();
		}finally{
			unlockBrowser();
		}
	}

	///////////////////////////////////////////////////////
	///// ClipboardOwner
	@Override
	public void lostOwnership(Clipboard cb, Transferable tr){
	}

	///////////////////////////////////////////////////////
	///// Clipboard Operation

	public void cut(){
		if(!TextUtility.textIsValid(myText)){
			// Nothing to do
		}else{
			// The whole value goes to the clipboard and is then cleared with an undo entry, so
			// undo brings it back.
			EdbGUI.clipboardPutString(myText, this);
			setText("", true);
			notifyObjectChanged();
		}
		return;
	}
	public void copy(){
		if(!TextUtility.textIsValid(myText)){
			// Nothing to do
		}else{
			EdbGUI.clipboardPutString(myText, this);
		}
		return;
	}

	public boolean pastable(){
		String s = EdbGUI.clipboardGetString();
		return TextUtility.textIsValid(s);
	}
	
	public void paste(){
		String s = EdbGUI.clipboardGetString();
		if(TextUtility.textIsValid(s)){
			// Pasting reuses the drop path, so it gets the same browser lock, same-text skip, undo
			// entry and notification.
			edbDnDDropString(s);
		}
		return;
	}

	public void delete(){
		// Clears the value even when it is already empty; setText then pushes no undo entry, but
		// the owner is still notified.
		setText("", true);
		notifyObjectChanged();
	}
	
}
