/*
 * Displays the text of a UString as an HTML-rendered label, and lets the user edit, reorder, drag,
 * drop, cut and paste it. While the pane is idle, paint renders myText to HTML through the shared
 * document printer. startEdit swaps the label for a JTextPane inside a scroll pane, and endEdit
 * normalises the edited text with textConversion and writes it back through setText. myText caches
 * the string and ustring holds the stored copy; setText and undo update both, and setText pushes
 * the previous stored text onto the editor's undo stack. Whether textEditor is null decides if
 * paint and showText work on the label or on the editor.
 */
package jp.ac.ixteria.db.utlf.gui.general;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.ClipboardOwner;
import java.awt.datatransfer.StringSelection;
import java.awt.datatransfer.Transferable;
import java.awt.dnd.DnDConstants;
import java.awt.dnd.DragGestureEvent;
import java.awt.dnd.DragGestureListener;
import java.awt.dnd.DragSource;
import java.awt.dnd.DragSourceDragEvent;
import java.awt.dnd.DragSourceDropEvent;
import java.awt.dnd.DragSourceEvent;
import java.awt.dnd.DragSourceListener;
import java.awt.dnd.DropTarget;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.net.URI;

import javax.swing.AbstractAction;
import javax.swing.JComponent;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JTextPane;
import javax.swing.KeyStroke;
import javax.swing.text.Document;
import javax.swing.text.Keymap;

import jp.ac.ixteria.db.common.MLText;
import jp.ac.ixteria.db.common.TextUtility;
import jp.ac.ixteria.db.utlf.content.UObject;
import jp.ac.ixteria.db.utlf.content.UString;
import jp.ac.ixteria.edb.EdbDoc;
import jp.ac.ixteria.edb.doc.HTML;
import jp.ac.ixteria.edb.gui.EdbCursor;
import jp.ac.ixteria.edb.gui.EdbDnD;
import jp.ac.ixteria.edb.gui.EdbGUI;
import jp.ac.ixteria.edb.gui.EdbLabel;
import jp.ac.ixteria.edb.gui.EdbMenu;
import jp.ac.ixteria.edb.gui.EdbUndo;
import jp.ac.ixteria.edb.gui.dnd.EdbDnDStringDropListener;
import jp.ac.ixteria.edb.gui.dnd.EdbDnDStringDropTarget;

/**
 * UTLFの内容である文字列を表示するクラス.
 *
 */

@SuppressWarnings("serial")
public class StringPane extends ObjectPane implements EdbDnDStringDropTarget, EdbUndo.Undoable, ClipboardOwner, DragSourceListener, DragGestureListener, MouseListener {
	/**
	 * Font of the label; startEdit copies the label's font to the editor, so editing uses the same
	 * face.
	 */
	public static Font TEXT_FONT = new Font("sansSerif", Font.PLAIN, 12);
	public static int SHRINK_WIDTH = 16;

	/**
	 * Rendered view of myText; it is hidden while textEditor exists.
	 */
	protected EdbLabel textBox;
	/**
	 * Non-null only between startEdit and endEdit.
	 */
	protected TextEditor textEditor;
	/**
	 * Scroll pane wrapping textEditor; endEdit detaches it from its parent before dropping the
	 * reference.
	 */
	protected JComponent textEditorPane;
	/**
	 * Used as the HTML table width in paint and as the editor's width; the constructor overwrites
	 * this default.
	 */
	int width=512;

	UString ustring;
	/**
	 * Text drawn by paint. setText and undo change it together with ustring, and showText reloads
	 * it from ustring when no editor is open.
	 */
	String myText;
	@Override
	UObject getObject() {
		return ustring.duplicate();
	}

	StringPane(UTLFGeneralEditor eo, UString us, int w) {
		super(eo, Color.WHITE);

		ustring = us;
		myText = ustring.getText();
		width = w;

		textBox = new EdbLabel(TEXT_FONT);
		add(0, 0, textBox);

		setBorder( EdbGUI.etchedBorder );

		textBox.addMouseListener(this);

		// The tooltip carries the basis URI when there is one; showBasis and the Show Basis menu
		// item depend on the same null check.
		URI basis = ustring.getBasis();
		if( basis != null ) textBox.setToolTipText(basis.toString());

		// Drags can start from the pane and from its label, both as copies handled by
		// dragGestureRecognized. Drops are accepted only on the label, through a listener that is
		// given this pane as its string drop target.
		EdbDnD.createDefaultDragGestureRecognizer(this, DnDConstants.ACTION_COPY, this);
		EdbDnD.createDefaultDragGestureRecognizer(textBox, DnDConstants.ACTION_COPY, this);
		new DropTarget(textBox,new EdbDnDStringDropListener(this));
	}

	@Override
	void makeComponents() {}

	/**
	 * Normalises edited text: line breaks become \L tokens, the shared edb conversion runs, and
	 * then spacing around breaks and digit punctuation is tidied before the tokens turn back into
	 * newlines.
	 */
	private String textConversion(String s) {
		// Newlines become a literal two-character \L token, so the cleanup below can match line
		// breaks apart from other whitespace.
		s = s.replaceAll("\n", "\\\\L");
		// Full-width full stops are masked as \． before the shared conversion and restored
		// straight after, so that conversion never sees them.
		s = s.replaceAll("。", "\\\\．");
		s = UTLFGeneralHandler.edb.textConversion(s);
		s = s.replaceAll("\\\\．", "。");
		// After the shared conversion, "\L \L\Lfoo\L" drops the space after a break to give
		// "\L\L\Lfoo\L", collapses repeats to "\Lfoo\L", and loses its leading and trailing breaks
		// to end as "foo".
		s = s.replaceAll("(・\\s)", "・");
		s = s.replaceAll("(\\\\L\\s)", "\\\\L");
		s = s.replaceAll("(\\s\\\\L)", "\\\\L");
		s = s.replaceAll("(\\\\L)+", "\\\\L");
		s = s.replaceAll("^(\\\\L)*", "");
		s = s.replaceAll("(\\\\L)*$", "");
		// Full-width separators between digits become ASCII: "3，5" becomes "3,5" and "1．5" becomes
		// "1.5".
		s = s.replaceAll("([0-9])，([0-9])", "$1,$2");
		s = s.replaceAll("([0-9])．([0-9])", "$1.$2");
		// A break directly before a colon is removed, which joins the colon to the previous line.
		s = s.replaceAll("\\\\L:", ":");
		s = s.replaceAll("\\\\L", "\n");

		return s;
	}

	/**
	 * Inside this class, cut, copy, paste, getText and setText resolve to JTextComponent's own
	 * methods and act on the editor's content. pastable, myText and textConversion come from the
	 * enclosing pane.
	 */
	private class TextEditor extends JTextPane implements ActionListener, MouseListener {
		private JPopupMenu pm;

		TextEditor() {
			Keymap km=getKeymap();

			// Tab ends editing by clearing the registered editor object and then asks for focus
			// rotation, instead of inserting a tab character.
			km.addActionForKeyStroke( KeyStroke.getKeyStroke(KeyEvent.VK_TAB, 0) , 
			                          new AbstractAction() {
			                            @Override
                                           public void actionPerformed( ActionEvent ae) {

				                                 editor.registEditorObject(null);
				                                 editorObjectRotateFocus(true);
			                                }
			                              });
			addMouseListener(this);
		}

		@Override 
		public void mouseClicked(MouseEvent e) {
		}

		private void edit() {
		}

		/**
		 * Wraps the selection in markup. The closing text goes in at the end offset first, because
		 * inserting at the start first would shift the end. For a selection of 2..5, "}" goes in
		 * at 5 and then "\^{" at 2.
		 */
		private void beAttributed(String s,String e) {
			int st = getSelectionStart();
			int en = getSelectionEnd();

			// Any exception from either insert is caught and ignored.
			try {
				Document d = getDocument();
				d.insertString(en,e,null);
				d.insertString(st,s,null);
			} catch(Exception e1) { }
		}

		private void mousePopupShow(MouseEvent e) {
			pm = new JPopupMenu();

			// s is the selection, which enables Cut, Copy and Delete. n is the number of
			// space-separated pieces in the converted text, and the reorder items need at least
			// two.
			String s = getSelectedText();
			String text = textConversion(getText());
			String[] ss = text.split(" ");
			int n = ss.length;

			pm.add(new EdbMenu.Item(EdbGUI.mlt_QuitEditting, this, "jp.ac.ixteria.edb.gui.EdbGUI.QuitEditting", true));
			pm.addSeparator();
			pm.add(new EdbMenu.Item(EdbGUI.mlt_Cut, this, "jp.ac.ixteria.edb.gui.EdbGUI.Cut", TextUtility.textIsValid(s)));
			pm.add(new EdbMenu.Item(EdbGUI.mlt_Copy, this, "jp.ac.ixteria.edb.gui.EdbGUI.Copy", TextUtility.textIsValid(s)));
			pm.add(new EdbMenu.Item(EdbGUI.mlt_Paste, this, "jp.ac.ixteria.edb.gui.EdbGUI.Paste", pastable()));
			pm.add(new EdbMenu.Item(EdbGUI.mlt_Delete, this, "jp.ac.ixteria.edb.gui.EdbGUI.Delete", TextUtility.textIsValid(s)));
			pm.addSeparator();
			// Rewind is offered only when the converted content differs from myText.
			pm.add(new EdbMenu.Item(EdbGUI.mlt_Rewind, this, "jp.ac.ixteria.edb.gui.EdbGUI.Rewind", !myText.equals(text)));
			pm.add(new EdbMenu.Item(EdbGUI.mlt_ReverseOrder, this, "jp.ac.ixteria.edb.gui.EdbGUI.ReverseOrder", TextUtility.textIsValid(text) && n>1));
			pm.add(new EdbMenu.Item(EdbGUI.mlt_RotateLeft, this, "jp.ac.ixteria.edb.gui.EdbGUI.RotateLeft", TextUtility.textIsValid(text) && n>1));
			pm.add(new EdbMenu.Item(EdbGUI.mlt_RotateRight, this, "jp.ac.ixteria.edb.gui.EdbGUI.RotateRight", TextUtility.textIsValid(text) && n>1));
			pm.addSeparator();
			pm.add(new EdbMenu.Item(EdbGUI.mlt_Superscript, this, "jp.ac.ixteria.edb.gui.EdbGUI.Superscript"));
			pm.add(new EdbMenu.Item(EdbGUI.mlt_Subscript, this, "jp.ac.ixteria.edb.gui.EdbGUI.Subscript"));
			pm.add(new EdbMenu.Item(EdbGUI.mlt_MathFormula, this, "jp.ac.ixteria.edb.gui.EdbGUI.MathFormula"));
			pm.add(new EdbMenu.Item(EdbGUI.mlt_TechTerm, this, "jp.ac.ixteria.edb.gui.EdbGUI.TechTerm"));
			pm.add(new EdbMenu.Item(EdbGUI.mlt_DeleteLine, this, "jp.ac.ixteria.edb.gui.EdbGUI.DeleteLine"));
			pm.add(new EdbMenu.Item(EdbGUI.mlt_InsertMark, this, "jp.ac.ixteria.edb.gui.EdbGUI.InsertMark"));

			if( pm.getComponentCount() > 0 ) pm.show(e.getComponent(), e.getX()+8, e.getY());
			else pm = null;
		}

		@Override
		public void actionPerformed(ActionEvent ae) {
			// Cut, Copy and Paste here use the text component's clipboard methods on the
			// selection, not the pane's whole-text versions. Unlisted commands go to
			// EdbGUI.defaultActionPerformed.
			switch( ae.getActionCommand() ) {
			case "jp.ac.ixteria.edb.gui.EdbGUI.QuitEditting":
				editor.registEditorObject(null);
				break;

			case "jp.ac.ixteria.edb.gui.EdbGUI.Rewind":
				rewind();
				break;

			case "jp.ac.ixteria.edb.gui.EdbGUI.Cut":
				cut();
				break;

			case "jp.ac.ixteria.edb.gui.EdbGUI.Copy":
				copy();
				break;

			case "jp.ac.ixteria.edb.gui.EdbGUI.Paste":
				paste();
				break;

			case "jp.ac.ixteria.edb.gui.EdbGUI.Delete":
				deleteText();
				break;

			case "jp.ac.ixteria.edb.gui.EdbGUI.ReverseOrder":
				reverse();
				break;

			case "jp.ac.ixteria.edb.gui.EdbGUI.RotateLeft":
				rotateLeft();
				break;

			case "jp.ac.ixteria.edb.gui.EdbGUI.RotateRight":
				rotateRight();
				break;

			// Each markup command wraps the selection, so Superscript turns "x2" into "\^{x2}".
			case "jp.ac.ixteria.edb.gui.EdbGUI.Superscript":
				beAttributed("\\^{","}");
				break;

			case "jp.ac.ixteria.edb.gui.EdbGUI.Subscript":
				beAttributed("\\_{","}");
				break;

			case "jp.ac.ixteria.edb.gui.EdbGUI.MathFormula":
				beAttributed("\\M{","}");
				break;

			case "jp.ac.ixteria.edb.gui.EdbGUI.TechTerm":
				beAttributed("\\N{","}");
				break;

			case "jp.ac.ixteria.edb.gui.EdbGUI.DeleteLine":
				beAttributed("\\D{","}");
				break;

			case "jp.ac.ixteria.edb.gui.EdbGUI.InsertMark":
				beAttributed("\\I{","}");
				break;

			default:
				EdbGUI.defaultActionPerformed(ae);
				break;
			}
		}

		/**
		 * Puts myText back into the editor; ustring is not touched until endEdit.
		 */
		private void rewind() { setText(myText); }

		private void deleteText() { replaceSelection(""); }

		/**
		 * Rebuilds the pieces in reverse order, each prefixed by a space: "a b c" becomes " c b
		 * a", which then goes through textConversion again.
		 */
		private void reverse() {
			String text = textConversion(getText());
			String[] ss = text.split(" ");
			String s = "";
			for(int i=ss.length-1; i>=0; i--) s = s + " " + ss[i];
			setText(textConversion(s));
		}

		/**
		 * Moves the first piece to the end: "a b c" gives " b c a". A single piece yields " a".
		 */
		private void rotateLeft() {
			String text = textConversion(getText());
			String[] ss = text.split(" ");
			String s = "";
			for(int i=1; i<ss.length; i++) s = s + " " + ss[i];
			s = s + " " + ss[0];
			setText(textConversion(s));
		}

		/**
		 * Moves the last piece to the front: "a b c" gives " c a b".
		 */
		private void rotateRight() {
			String text = textConversion(getText());
			String[] ss = text.split(" ");
			String s = "";
			s = s + " " + ss[ss.length-1];
			for(int i=0; i<ss.length-1; i++) s = s + " " + ss[i];
			setText(textConversion(s));
		}

		@Override 
		public void mousePressed(MouseEvent e) {
			if(e.isPopupTrigger()) { mousePopupShow(e); } 
		}

		@Override 
		public void mouseReleased(MouseEvent e) {
			if(e.isPopupTrigger()) { mousePopupShow(e); } 
		}

		@Override 
		public void mouseEntered(MouseEvent e) { }

		@Override 
		public void mouseExited(MouseEvent e) { }
	}

	@Override 
	public void setToolTipText(String t) { textBox.setToolTipText(t); }

	public void setFgc(Color c) { textBox.setForeground(c); }

	/**
	 * Calling this again while editing is harmless. It hides the label, creates the editor with
	 * the label's tooltip, text and font, wraps it in a scroll pane, focuses it and selects
	 * everything.
	 */
	@Override 
	boolean startEdit() {
		if( textEditor != null ) return true;

		textBox.setVisible(false);
		textEditor = new TextEditor();
		String tip = textBox.getToolTipText();
		if( TextUtility.textIsValid(tip) ) textEditor.setToolTipText(tip);
		textEditor.setText(myText);
		textEditor.setFont(textBox.getFont());
		textEditor.setEditable(true);

		Dimension dim = getSize();

		JScrollPane sp;
		add(0, 0, sp = new JScrollPane(textEditor));
		// The height is twice the pane's current height, so a 20-pixel-high pane with width 512
		// asks for 512x40.
		sp.setPreferredSize(new Dimension(width, (int)(dim.getHeight()*2.0)));
		textEditorPane = sp;

		textEditor.requestFocusInWindow();
		textEditor.selectAll();

		return true;
	}

	/**
	 * Tears down the editor and stores the converted text only if it differs from myText. It
	 * returns whether anything changed; when no editor exists it just makes the label visible
	 * again.
	 */
	@Override 
	boolean endEdit() {
		boolean changed = false;

		if( textEditor != null ) {
			if( textEditorPane.getParent() != null ) textEditorPane.getParent().remove(textEditorPane);
			String s = textConversion(textEditor.getText());
			textEditorPane = null;
			textEditor = null;
			// The comparison uses the converted text, so edits that normalise back to myText count
			// as unchanged and create no undo entry.
			changed = !myText.equals(s);
			if( changed ) setText(s);
		}
		textBox.setVisible(true);

		if( changed ) editorObjectNotifyChanged();

		return changed;
	}

	@Override 
	public void mouseClicked(MouseEvent e) { 
		Component co = e.getComponent();

		// Only a simple button-1 click on the label starts editing; clicks on the pane's border
		// are ignored.
		if( co == textBox && editor.isSimpleButton1Click(e) ) editor.registEditorObject(this); 
	}

	protected void edit() { editor.registEditorObject(this); }

	/**
	 * Unlike the other reorders, this splits myText without converting it first. The result is
	 * stored through setText, so it can be undone, and the editor is then refreshed.
	 */
	private void reverse() {
		String text = getText();
		String[] ss = text.split(" ");
		String s = "";
		for(int i=ss.length-1; i>=0; i--) s = s + " " + ss[i];
		setText(textConversion(s));

		editorObjectNotifyChanged();
		editorObjectInnovateEditor();
	}

	/**
	 * Same rotation as in TextEditor, but applied to the stored text through setText, followed by
	 * change notification and an editor refresh.
	 */
	private void rotateLeft() {
		String text = textConversion(getText());
		String[] ss = text.split(" ");
		String s = "";
		for(int i=1; i<ss.length; i++) s = s + " " + ss[i];
		s = s + " " + ss[0];
		setText(textConversion(s));

		editorObjectNotifyChanged();
		editorObjectInnovateEditor();
	}

	private void rotateRight() {
		String text = textConversion(getText());
		String[] ss = text.split(" ");
		String s = "";
		s = s + " " + ss[ss.length-1];
		for(int i=0; i<ss.length-1; i++) s = s + " " + ss[i];
		setText(textConversion(s));

		editorObjectNotifyChanged();
		editorObjectInnovateEditor();
	}

	@Override 
	void showBasis() {
		URI basis = ustring.getBasis();
		if( basis == null ) return;

		editor.showBasis(basis);
	}

	/*
	* ポップアップメニューの作成
	* @param e このオブジェクトをクリックした場合のMouseEvent
	*/

	protected void mousePopupShow(MouseEvent e) {
		// The menu is built in the editor's shared popup: popupMake creates it, popupAdd fills it,
		// and popupShow displays it.
		String text = textConversion(getText());
		String[] ss = text.split(" ");
		int n = ss.length;

		editor.popupMake(e);

		editor.popupAdd(new EdbMenu.Item(EdbGUI.mlt_Edit, this, "jp.ac.ixteria.edb.gui.EdbGUI.Edit"));
		editor.popupAdd(new EdbMenu.Item(EdbGUI.mlt_Cut, this, "jp.ac.ixteria.edb.gui.EdbGUI.Cut", TextUtility.textIsValid(myText)));
		editor.popupAdd(new EdbMenu.Item(EdbGUI.mlt_Copy, this, "jp.ac.ixteria.edb.gui.EdbGUI.Copy", TextUtility.textIsValid(myText)));
		editor.popupAdd(new EdbMenu.Item(EdbGUI.mlt_Paste, this, "jp.ac.ixteria.edb.gui.EdbGUI.Paste", pastable()));
		// Delete stays enabled even when the text is empty.
		editor.popupAdd(new EdbMenu.Item(EdbGUI.mlt_Delete, this, "jp.ac.ixteria.edb.gui.EdbGUI.Delete"));
		editor.popupSeparator();
		editor.popupAdd(new EdbMenu.Item(EdbGUI.mlt_ReverseOrder, this, "jp.ac.ixteria.edb.gui.EdbGUI.ReverseOrder", TextUtility.textIsValid(text) && n>1));
		editor.popupAdd(new EdbMenu.Item(EdbGUI.mlt_RotateLeft, this, "jp.ac.ixteria.edb.gui.EdbGUI.RotateLeft", TextUtility.textIsValid(text) && n>1));
		editor.popupAdd(new EdbMenu.Item(EdbGUI.mlt_RotateRight, this, "jp.ac.ixteria.edb.gui.EdbGUI.RotateRight", TextUtility.textIsValid(text) && n>1));
		editor.popupSeparator();
		// No case below handles this command, so it reaches super.actionPerformed.
		editor.popupAdd(new EdbMenu.Item(new MLText("Show Basis"), this, "jp.ac.ixteria.db.utlf.gui.general.ObjectPane.ShowBasis",ustring.getBasis()!=null));

		editor.popupShow(e);
	}

	@Override 
	public void actionPerformed(ActionEvent ae) {
		switch( ae.getActionCommand() ) {
		case "jp.ac.ixteria.edb.gui.EdbGUI.Edit":
			edit();
			break;

		case "jp.ac.ixteria.edb.gui.EdbGUI.Cut":
			cut();
			break;

		case "jp.ac.ixteria.edb.gui.EdbGUI.Copy":
			copy();
			break;

		case "jp.ac.ixteria.edb.gui.EdbGUI.Paste":
			paste();
			break;

		case "jp.ac.ixteria.edb.gui.EdbGUI.Delete":
			delete();
			break;

		case "jp.ac.ixteria.edb.gui.EdbGUI.ReverseOrder":
			reverse();
			break;

		case "jp.ac.ixteria.edb.gui.EdbGUI.RotateLeft":
			rotateLeft();
			break;

		case "jp.ac.ixteria.edb.gui.EdbGUI.RotateRight":
			rotateRight();
			break;

		default:
			super.actionPerformed(ae);
			break;
		}
	}

	@Override 
	public void mousePressed(MouseEvent e) {
		if(e.isPopupTrigger()) { mousePopupShow(e); } 
	}

	@Override 
	public void mouseReleased(MouseEvent e) {
		if(e.isPopupTrigger()) { mousePopupShow(e); } 
	}

	@Override 
	public void mouseEntered(MouseEvent e) {
		EdbCursor.setHandCursor(e);

		EdbGUI.clearAssistanceMessage();
		// Shows the tooltip text, which is the basis URI when one exists, as the first assistance
		// message.
		EdbGUI.showAssistanceMessage(new MLText(textBox.getToolTipText()));
		EdbGUI.showAssistanceMessage( EdbGUI.mlt_PopupWillBeShown);
		EdbGUI.showAssistanceMessage( EdbGUI.mlt_ClickStartEditting);
	}

	@Override 
	public void mouseExited(MouseEvent e) {
		EdbCursor.setNormalCursor(e);
	}

	/**
	 * While editing, pushes myText into the editor. Otherwise it refreshes myText from ustring.
	 * Either way the pane is made visible and repainted.
	 */
	void showText() {
		if( textEditor != null ) {
			textEditor.setText(myText);
		} else {
			myText = ustring.getText();
		}

		setVisible(true);
		repaint();
	}

	/* ラベル表示部分の描画
	*       */

	@Override 
	public void paint(Graphics g) {
		// The label is re-rendered on every paint while no editor is open; during editing it stays
		// hidden and is not updated.
		if( textEditor == null ) {
			int wid = width;
			// A width of 512 gives ` width="512"`; a width of 0 leaves the attribute out.
			String wstr = wid!=0 ? " width=\""+wid+"\"" : "";

			String s = "";
			EdbDoc doc = EdbDoc.getInstance(UTLFGeneralHandler.edb, HTML.class);
			doc.print(new EdbDoc.Text(myText));
			if( TextUtility.textIsValid(myText) ) s = doc.getSequence().toString();

			// When there is nothing to render, the label gets two spaces rather than empty text.
			if( TextUtility.textIsValid(s) ) textBox.setText("<html><table" + wstr + " border=\"0\" cellpadding=\"0\" cellspacing=\"0\"><tr><td>" + s + "</td></tr></table></html>");
			else textBox.setText("  ");

			// Each idle paint resets the colour to black, which overrides any colour set through
			// setFgc.
			textBox.setForeground(Color.BLACK);
		}

		super.paint(g);
	}

	/**
	 * Stores t in both myText and ustring and redraws. The undo entry holds the previous stored
	 * text and is pushed only when t differs from it.
	 */
	public boolean setText(String t) {
		String s = ustring.getText();
		if( !s.equals(t) ) editor.editorUndoPush(this,s);

		myText = t;
		// Any value that fails textIsValid is stored as "".
		if( !TextUtility.textIsValid(myText) ) myText = "";

		ustring.setText(myText);
		showText();

		return true;
	}

	/**
	 * Restores an earlier text without pushing a new undo entry, unlike setText. Anything that is
	 * not a String is refused with false.
	 */
	@Override 
	public boolean undo(Object o) {
		if( !(o instanceof String) ) return false;

		myText = (String)o;
		if( !TextUtility.textIsValid(myText) ) myText = "";

		ustring.setText(myText);
		showText();

		return true;
	}

	public String getText() { return myText; }

	/**
	 * Nothing is dragged when myText fails textIsValid; otherwise the whole text is offered as a
	 * copy.
	 */
	@Override 
	public void dragGestureRecognized(DragGestureEvent dge) {
		if( !TextUtility.textIsValid(myText) ) return;

		Transferable tr = new StringSelection(myText);
		EdbDnD.startDrag(dge, DragSource.DefaultCopyDrop, textBox, tr, this);
	}

	@Override 
	public void dragEnter(DragSourceDragEvent dsde) {}

	@Override 
	public void dragExit(DragSourceEvent dse) {}

	@Override 
	public void dragOver(DragSourceDragEvent dsde) {}

	@Override 
	public void dragDropEnd(DragSourceDropEvent dsde) {}

	@Override 
	public void dropActionChanged(DragSourceDragEvent dsde) {}

	@Override 
	public boolean edbDnDDropTargetIsReady() { return true; }

	@Override
	public void edbDnDDropTargetSelected(boolean sel) {
		setSelected(sel);
	}

	/**
	 * Text identical to myText is ignored, so it creates no undo entry and no refresh. paste also
	 * goes through here.
	 */
	@Override 
	public void edbDnDDropString(String s) {
		if( myText.equals(s) ) return;

		setText(s);

		editorObjectNotifyChanged();
		editorObjectInnovateEditor();
	}

	@Override 
	public void lostOwnership(Clipboard cb, Transferable tr) {}

	/**
	 * The clipboard gets the text before setText clears it, and that clear is recorded for undo.
	 */
	protected void cut() {
		if( !TextUtility.textIsValid(myText) ) return;

		EdbGUI.clipboardPutString(myText,this);
		setText("");

		editorObjectNotifyChanged();
		editorObjectInnovateEditor();
	}

	protected void copy() {
		if( !TextUtility.textIsValid(myText) ) return;

		EdbGUI.clipboardPutString(myText,this);
	}

	/**
	 * Paste is enabled only when the clipboard holds text that passes textIsValid.
	 */
	protected boolean pastable() {
		String s = EdbGUI.clipboardGetString();
		return TextUtility.textIsValid(s);
	}

	protected void paste() {
		String s = EdbGUI.clipboardGetString();
		if( TextUtility.textIsValid(s) ) edbDnDDropString(s);
	}

	protected void delete() {
		setText("");

		editorObjectNotifyChanged();
		editorObjectInnovateEditor();
	}

	/**
	 * Called after every stored change so the editor can refresh.
	 */
	public void editorObjectInnovateEditor() { editor.editorInnovate(); }

	/**
	 * Both hooks have empty bodies in this class, so the calls made after changes and on Tab do
	 * nothing here.
	 */
	public void editorObjectNotifyChanged() { }
	public void editorObjectRotateFocus(boolean next) { }
}
