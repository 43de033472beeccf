/*
 * A Swing pane that shows one text item as HTML in a label and swaps in an editable JTextPane on
 * request. startEdit hides the label and adds a TextEditor in a scroll pane. endEdit removes it,
 * runs textConversion over the typed text and commits the result through setText when it differs
 * from myText. setText and undo write the value either straight into the MSet or, when a parent
 * MTextArrayPane exists, through parent.putItemValues. setText also pushes the old value onto the
 * editor's undo stack. Clipboard, drag-and-drop and both popup menus all end in setText, and paint
 * rebuilds the label HTML from myText on every repaint.
 */
package jp.ac.ixteria.db.mtmp2;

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
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;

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
import jp.ac.ixteria.db.utlf.content.UPath;
import jp.ac.ixteria.edb.EDB;
import jp.ac.ixteria.edb.EdbDoc;
import jp.ac.ixteria.edb.EdbDocSpi;
import jp.ac.ixteria.edb.doc.HTML;
import jp.ac.ixteria.edb.doc.PLAIN;
import jp.ac.ixteria.edb.gui.EdbCursor;
import jp.ac.ixteria.edb.gui.EdbDnD;
import jp.ac.ixteria.edb.gui.EdbGUI;
import jp.ac.ixteria.edb.gui.EdbLabel;
import jp.ac.ixteria.edb.gui.EdbMenu;
import jp.ac.ixteria.edb.gui.EdbPanel;
import jp.ac.ixteria.edb.gui.EdbScrollPane;
import jp.ac.ixteria.edb.gui.dnd.EdbDnDStringDropListener;
import jp.ac.ixteria.edb.gui.dnd.EdbDnDStringDropTarget;

public class MTextPane extends MPane implements EdbDnDStringDropTarget, ClipboardOwner, DragSourceListener, DragGestureListener,
	CEditor.UndoInf, MouseListener {
    /**
     * TEXT_FONT is used for the label; TEXT_FONT2, one point larger before magnification, is
     * applied to the TextEditor in startEdit.
     */
    public Font TEXT_FONT = new Font( "sansSerif", Font.PLAIN, EdbGUI.applyMagnification( 11 ) );
    public Font TEXT_FONT2 = new Font( "sansSerif", Font.PLAIN, EdbGUI.applyMagnification( 12 ) );
    public static int SHRINK_WIDTH = EdbGUI.applyMagnification( 16 );

    /**
     * The label that shows the rendered text. It is hidden while editing and made visible again by
     * endEdit.
     */
    protected EdbLabel textBox;
    /**
     * Non-null only between startEdit and endEdit, so setEditable, startEdit, endEdit and both
     * showText methods use it as the "editing" flag.
     */
    protected TextEditor textEditor;
    /**
     * The scroll pane around textEditor, kept so endEdit can detach it from its parent.
     */
    protected JComponent textEditorPane;
    /**
     * Pixel width used both for the editor's preferred width and for the HTML table width. The
     * constructor always overwrites this default.
     */
    protected int width = 512;
    protected Color fgc = Color.BLACK;

    /**
     * The committed value, used for display, clipboard, dragging and Rewind. Without a parent it
     * mirrors the MSet item value. With a parent it is held here and saved via
     * parent.putItemValues.
     */
    String myText;
    UPath path;
    int index;
    MSet mset;
    /**
     * When non-null, the text is owned by this array pane rather than read from and written to the
     * MSet directly.
     */
    MTextArrayPane parent;
    EdbPanel panel;

    @Override
    MSet getMSet() {
	return this.mset;
    }

    @Override
    void setEditable( boolean e ) {
	if( !e && this.textEditor != null ) this.endEdit();
	this.editable = e;
	this.panel.setBackground( e ? Color.WHITE : null );
    }

    boolean isEditable() {
	// Editing needs both this pane's flag and the MSet's permission to write the item.
	if( !this.editable ) return false;
	return this.mset.canBeWritten( this.item );
    }

    MTextPane( CEditor eo, MSet ms, MItem it, int cwidth ) {
	this( eo, ms, it, null, null, cwidth );
    }

    MTextPane( CEditor eo, MSet ms, MItem it ) {
	this( eo, ms, it, null, null, it.getWidth() );
    }

    MTextPane( CEditor eo, MSet ms, MItem it, MTextArrayPane mtap, String s ) {
	this( eo, ms, it, mtap, s, it.getWidth() );
    }

    /**
     * cwidth is in character units: it is multiplied by 8 and then magnified, so 64 gives 512
     * before magnification. The initial text comes from the MSet only when there is no parent;
     * otherwise s is used. Both this pane and the label are copy-only drag sources, and drops on
     * the label are handed to this pane as the string drop target.
     */
    MTextPane( CEditor eo, MSet ms, MItem it, MTextArrayPane mtap, String s, int cwidth ) {
	super( eo, it, Color.WHITE );
	this.mset = ms;
	this.path = this.item.getPath();
	this.parent = mtap;
	if( this.parent == null ) {
	    MValue mValue = this.mset.getItemInternalValue( this.path );
	    this.myText = mValue.getText();
	} else this.myText = s;
	this.width = EdbGUI.applyMagnification( cwidth * 8 );
	this.textBox = new EdbLabel( this.TEXT_FONT );
	this.panel = new EdbPanel();
	this.panel.add( 0, 0, this.textBox );
	this.panel.setBorder( EdbGUI.etchedBorder );
	this.panel.setBackground( Color.WHITE );
	this.add( 0, 0, this.panel );
	this.setOpaque( false );
	this.textBox.addMouseListener( this );
	EdbDnD.createDefaultDragGestureRecognizer( this, DnDConstants.ACTION_COPY, this );
	EdbDnD.createDefaultDragGestureRecognizer( this.textBox, DnDConstants.ACTION_COPY, this );
	new DropTarget( this.textBox, new EdbDnDStringDropListener( this ) );
    }

    public static String textConversion( EDB ec, String s ) {
	s = s.replaceAll( "[ 　]*$", "" );
	s = s.replaceAll( "[ 　]*\n", "\n" );
	s = s.replaceAll( "\n　", "\n\\\\S" );
	// Repeats until nothing changes, so every ideographic space in a leading run becomes \S, not
	// only the first after the newline.
	for( ;; ) {
	    String d = s.replaceAll( "\\\\S　", "\\\\S\\\\S" );
	    if( s.equals( d ) ) break;
	    s = d;
	}
	s = s.replaceAll( "\n", "\\\\L" );
	s = s.replaceAll( "。", "\\\\．" );
	s = ec.textConversion( s );
	s = s.replaceAll( "∼", "〜" );
	s = s.replaceAll( "\\\\．", "。" );
	// Drops whitespace after middle dots and markers, and before \L, collapses repeated \L, and
	// trims \L at both ends. Example: "\L\La \L\S b\L" becomes "a\L\Sb".
	s = s.replaceAll( "(・\\s)", "・" );
	s = s.replaceAll( "(\\\\L\\s)", "\\\\L" );
	s = s.replaceAll( "(\\\\S\\s)", "\\\\S" );
	s = s.replaceAll( "(\\s\\\\L)", "\\\\L" );
	s = s.replaceAll( "(\\\\L)+", "\\\\L" );
	s = s.replaceAll( "^(\\\\L)*", "" );
	s = s.replaceAll( "(\\\\L)*$", "" );
	// A full-width comma or full stop between two digits becomes ASCII, so "3，5" becomes "3,5" and
	// "1．5" becomes "1.5".
	s = s.replaceAll( "([0-9])，([0-9])", "$1,$2" );
	s = s.replaceAll( "([0-9])．([0-9])", "$1.$2" );
	// A line starting with ':' is joined to the previous line.
	s = s.replaceAll( "\\\\L:", ":" );
	s = s.replaceAll( "\\\\L", "\n" );
	s = s.replaceAll( "\\\\S", "　" );
	return s;
    }

    String textConversion( String s ) {
	// Items flagged for no conversion are stored exactly as typed or dropped.
	if( this.item.getNoTextConversion() ) return s;
	return MTextPane.textConversion( this.editor.getEDB(), s );
    }

    /**
     * The inline editor shown during editing. It has its own popup and actions that act on its
     * selection rather than on myText. Typing Tab clears the editor's registered object and
     * rotates focus.
     */
    private class TextEditor extends JTextPane implements ActionListener, MouseListener {
	private JPopupMenu pm;

	TextEditor() {
	    Keymap km = this.getKeymap();
	    km.addActionForKeyStroke( KeyStroke.getKeyStroke( '\t', 0 ), new AbstractAction() {
		public void actionPerformed( ActionEvent ae ) {
		    MTextPane.this.editor.registEditorObject( null );
		    MTextPane.this.editorObjectRotateFocus( true );
		}
	    });
	    this.addMouseListener( this );
	}

	@Override
	public void mouseClicked( MouseEvent e ) {
	}

	private void edit() {

	}

	/**
	 * The end marker is inserted first because inserting the start marker first would shift the
	 * end offset. With "abcdefg" selected from 2 to 5, the "}" goes in at 5 and then "\^{" at 2,
	 * giving "ab\^{cde}fg". An empty selection inserts "\^{}" at the caret. Insert failures are
	 * ignored.
	 */
	public void beAttributed( String s, String e ) {
	    int st = this.getSelectionStart();
	    int en = this.getSelectionEnd();
	    try {
		Document d = this.getDocument();
		d.insertString( en, e, null );
		d.insertString( st, s, null );
	    } catch( Exception e1 ) {}
	}
        /**
         * Re-parses the whole editor text, not only the selection, through a PLAIN document whose
         * parse hook receives each command character sc with its content s. Escaped braces and
         * backslashes are written back as they were. The removeSc command is dropped, keeping its
         * content unless withContent is set. Every other command is rebuilt as \c{content}.
         */
        public void removeAttribute(final int removeSc, final boolean withContent) {
            EdbDocSpi spi = new PLAIN() {

                protected void engineTextParse(int sc, CharSequence s) {
		    if (sc == '{' || sc == '}' || sc == '\\') {
			engineTextPutc(sc);
		    } else if (sc == removeSc) {
			if (withContent == false) {
			    engineTextPuts(s);
			}
		    } else {
			enginePutc('\\');
			enginePutc(sc);
			enginePutc('{');
			engineTextPuts(s);
			enginePutc('}');
		    }
                }
            };;
            EdbDoc doc = EdbDoc.getInstance(MTextPane.this.editor.getEDB(), spi);
	    doc.textPuts(this.getText());
	    this.setText(doc.getSequence().toString());
        }
	public void bePlainText() {
	    // Replaces the whole editor text with its PLAIN conversion, removing all markup at once.
	    this.setText( EdbDoc.textToDMLText( MTextPane.this.editor.getEDB(), PLAIN.class, this.getText() ).toString() );
	}

         /**
          * Builds a fresh menu on each trigger. Cut, Copy and Delete need a valid selection.
          * Rewind is enabled only when the converted editor text differs from myText, so edits
          * that conversion would undo leave it disabled. The markup-removal submenu and its
          * entries are enabled by searching the converted text for a backslash, "\D{" or "\A{".
          */
         protected boolean mousePopupShow(MouseEvent e) {
	     this.pm = new JPopupMenu();
	     String s = this.getSelectedText();
	     String text = MTextPane.this.textConversion( this.getText() );
	     this.pm.add( new EdbMenu.Item( EdbGUI.mlt_QuitEditting, this,
					    "jp.ac.ixteria.edb.gui.EdbGUI.QuitEditting", true ) );
	     this.pm.addSeparator();
	     this.pm.add( new EdbMenu.Item( EdbGUI.mlt_Cut, this,
					    "jp.ac.ixteria.edb.gui.EdbGUI.Cut", TextUtility.textIsValid( s ) ) );
	     this.pm.add( new EdbMenu.Item( EdbGUI.mlt_Copy, this,
					    "jp.ac.ixteria.edb.gui.EdbGUI.Copy", TextUtility.textIsValid( s ) ) );
	     this.pm.add( new EdbMenu.Item( EdbGUI.mlt_Paste, this,
					    "jp.ac.ixteria.edb.gui.EdbGUI.Paste", this.pastable() ) );
	     this.pm.add( new EdbMenu.Item( EdbGUI.mlt_Delete, this,
					    "jp.ac.ixteria.edb.gui.EdbGUI.Delete", TextUtility.textIsValid( s ) ) );
	     this.pm.addSeparator();
	     this.pm.add( new EdbMenu.Item( EdbGUI.mlt_Rewind, this,
					    "jp.ac.ixteria.edb.gui.EdbGUI.Rewind", !MTextPane.this.myText.equals( text ) ) );
	     this.pm.addSeparator();
	     this.pm.add( new EdbMenu.Item( EdbGUI.mlt_Superscript, this,
					    "jp.ac.ixteria.edb.gui.EdbGUI.Superscript" ) );
	     this.pm.add( new EdbMenu.Item( EdbGUI.mlt_Subscript, this,
					    "jp.ac.ixteria.edb.gui.EdbGUI.Subscript" ) );
	     this.pm.add( new EdbMenu.Item( EdbGUI.mlt_MathFormula, this,
					    "jp.ac.ixteria.edb.gui.EdbGUI.MathFormula" ) );
	     this.pm.add( new EdbMenu.Item( EdbGUI.mlt_TechTerm, this,
					    "jp.ac.ixteria.edb.gui.EdbGUI.TechTerm" ) );
	     this.pm.add( new EdbMenu.Item( EdbGUI.mlt_DeleteLine, this,
        				    "jp.ac.ixteria.edb.gui.EdbGUI.DeleteLine" ) );
	     this.pm.add( new EdbMenu.Item( EdbGUI.mlt_InsertMark, this,
        				    "jp.ac.ixteria.edb.gui.EdbGUI.InsertMark" ) );
	     this.pm.add( new EdbMenu.Item( new MLText("留意点マーク"), this,
					    "jp.ac.ixteria.db.mtmp2.MTMPCommon.MarkAttention", true ) );
	     this.pm.addSeparator();
	     EdbMenu attrMenu = new EdbMenu(new MLText("文字修飾を外す"), text.indexOf("\\")>=0);
	     attrMenu.add( new EdbMenu.Item( new MLText("全て外す"), this,
					    "jp.ac.ixteria.db.mtmp2.MTMPCommon.MakePlainText", text.indexOf("\\")>=0));
	     attrMenu.add( new EdbMenu.Item( new MLText("削除線だけ（テキストは残す）"), this,
					    "jp.ac.ixteria.db.mtmp2.MTMPCommon.RemoveDeleteLine", text.indexOf("\\D{")>=0));
	     attrMenu.add( new EdbMenu.Item( new MLText("削除線だけ（テキストも削除）"), this,
					    "jp.ac.ixteria.db.mtmp2.MTMPCommon.RemoveDeletion", text.indexOf("\\D{")>=0));
	     attrMenu.add( new EdbMenu.Item( new MLText("留意点マークだけ"), this,
					    "jp.ac.ixteria.db.mtmp2.MTMPCommon.RemoveAttention", text.indexOf("\\A{")>=0));
	     this.pm.add(attrMenu);

	     if( this.pm.getComponentCount() > 0 ) {
		 this.pm.show( e.getComponent(), e.getX() + 8, e.getY() );
	     } else {
		 this.pm = null;
		 return false;
	     }
	     return true;
	}

	/**
	 * Attribute commands wrap the current selection in \X{...} through beAttributed. Removal
	 * commands rewrite the whole text. Unknown commands go to EdbGUI's default handler.
	 */
	public void actionPerformed( ActionEvent ae ) {
	    String cmd = ae.getActionCommand();
	    switch( cmd ) {
		case "jp.ac.ixteria.edb.gui.EdbGUI.QuitEditting":
		    MTextPane.this.editor.registEditorObject( null );
		    break;
		case "jp.ac.ixteria.edb.gui.EdbGUI.Cut":
		    this.cut();
		    break;
		case "jp.ac.ixteria.edb.gui.EdbGUI.Copy":
		    this.copy();
		    break;
		case "jp.ac.ixteria.edb.gui.EdbGUI.Paste":
		    this.paste();
		    break;
		case "jp.ac.ixteria.edb.gui.EdbGUI.Delete":
		    this.delete();
		    break;
		case "jp.ac.ixteria.edb.gui.EdbGUI.Rewind":
		    this.rewind();
		    break;
		case "jp.ac.ixteria.edb.gui.EdbGUI.Superscript":
		    this.beAttributed( "\\^{", "}" );
		    break;
		case "jp.ac.ixteria.edb.gui.EdbGUI.Subscript":
		    this.beAttributed( "\\_{", "}" );
		    break;
		case "jp.ac.ixteria.edb.gui.EdbGUI.MathFormula":
		    this.beAttributed( "\\M{", "}" );
		    break;
		case "jp.ac.ixteria.edb.gui.EdbGUI.TechTerm":
		    this.beAttributed( "\\N{", "}" );
		    break;
                case "jp.ac.ixteria.edb.gui.EdbGUI.DeleteLine":
                    this.beAttributed( "\\D{", "}" );
                    break;
                case "jp.ac.ixteria.edb.gui.EdbGUI.InsertMark":
                    this.beAttributed( "\\I{", "}" );
                    break;
		case "jp.ac.ixteria.db.mtmp2.MTMPCommon.MarkAttention":
		    this.beAttributed("\\A{", "}");
		    break;
		case "jp.ac.ixteria.db.mtmp2.MTMPCommon.MakePlainText":
		    this.bePlainText();
		    break;
		case "jp.ac.ixteria.db.mtmp2.MTMPCommon.RemoveDeleteLine":
		    this.removeAttribute('D', false);
		    break;
		case "jp.ac.ixteria.db.mtmp2.MTMPCommon.RemoveDeletion":
		    this.removeAttribute('D', true);
		    break;
		case "jp.ac.ixteria.db.mtmp2.MTMPCommon.RemoveAttention":
		    this.removeAttribute('A', false);
		    break;
		default:
		    EdbGUI.defaultActionPerformed( ae );
	    }
	}

	public void rewind() {
	    // Puts back the last committed value. Only the editor's text changes, so nothing is stored
	    // and no undo entry is pushed.
	    this.setText( MTextPane.this.myText );
	}

        public boolean pastable() {
	    // Unlike the outer pastable, this does not check isEditable; it only needs valid clipboard
	    // text.
	    return TextUtility.textIsValid( EdbGUI.clipboardGetString() );
        }

        /**
         * Removes the selected text, like Cut but without the clipboard.
         */
        public void delete() {
	    this.replaceSelection( "" );
        }

	public void mousePressed( MouseEvent e ) {
	    // Checked on both press and release because platforms differ on which of the two events is
	    // the popup trigger.
	    if( e.isPopupTrigger() ) this.mousePopupShow( e );
	}

	public void mouseReleased( MouseEvent e ) {
	    if( e.isPopupTrigger() ) this.mousePopupShow( e );
	}

	public void mouseEntered( MouseEvent e ) {
	}

	public void mouseExited( MouseEvent e ) {
	}
    }

    @Override
    public void setToolTipText( String t ) {
	super.setToolTipText( t );
	this.panel.setToolTipText( t );
	this.textBox.setToolTipText( t );
    }

    public void setFgc( Color c ) {
	this.textBox.setForeground( c );
    }

    @Override
    boolean startEdit() {
	if( !this.isEditable() ) return false;
	if( this.textEditor != null ) return true;
	this.textBox.setVisible( false );
	this.textEditor = new TextEditor();

	// copy tool tip text
	String tip = this.textBox.getToolTipText();
	if( TextUtility.textIsValid( tip ) ) this.textEditor.setToolTipText( tip );

	this.textEditor.setText( this.myText );
	this.textEditor.setFont( this.TEXT_FONT2 );
	this.textEditor.setEditable( true );
	Dimension dim = this.panel.getSize();
	JScrollPane sp;
	this.panel.add( 0, 0, sp = new EdbScrollPane( this.textEditor ) );
	sp.setPreferredSize( new Dimension(
	    this.width, (int)( dim.getHeight() * 2.0 ) ) );
	this.textEditorPane = sp;
	this.textEditor.requestFocusInWindow();
	this.textEditor.selectAll();
	return true;
    }

    @Override
    boolean endEdit() {
	boolean changed = false;
	if( this.textEditor != null ) {
	    if( this.textEditorPane.getParent() != null )
		this.textEditorPane.getParent().remove( this.textEditorPane );
	    String s = this.textConversion( this.textEditor.getText() );
	    this.textEditorPane = null;
	    this.textEditor = null;

	    changed = !this.myText.equals( s );
	    if( changed ) this.setText( s );
	}
	this.textBox.setVisible( true );
	if( changed ) this.editorObjectNotifyChanged();
	return changed;
    }

    @Override
    public void mouseClicked( MouseEvent e ) {
	Component co = e.getComponent();
	// Only a simple button-1 click on the label registers this pane with the editor; clicks
	// elsewhere on the pane are ignored here.
	if( co == this.textBox
	    	&& this.editor.isSimpleButton1Click( e ) ) {
	    this.editor.registEditorObject( this );
	}
    }

    public void edit() {
	this.editor.registEditorObject( this );
    }

    protected boolean mousePopupShow( MouseEvent e ) {
	// Adds items to the editor's shared popup. popupCallback may append more before the menu is
	// shown. Cut needs both text and editability, while Copy needs only text.
	this.editor.popupMake( e );
	this.editor.popupAdd(
	    new EdbMenu.Item( EdbGUI.mlt_Edit, this,
	    	"jp.ac.ixteria.edb.gui.EdbGUI.Edit", this.isEditable() ) );
	this.editor.popupAdd(
	    new EdbMenu.Item( EdbGUI.mlt_Cut, this,
		"jp.ac.ixteria.edb.gui.EdbGUI.Cut", TextUtility.textIsValid( this.myText ) && this.isEditable() ) );
	this.editor.popupAdd(
	    new EdbMenu.Item( EdbGUI.mlt_Copy, this,
		"jp.ac.ixteria.edb.gui.EdbGUI.Copy", TextUtility.textIsValid( this.myText ) ) );
	this.editor.popupAdd(
	    new EdbMenu.Item( EdbGUI.mlt_Paste, this,
		"jp.ac.ixteria.edb.gui.EdbGUI.Paste", this.pastable() ) );
	this.editor.popupAdd(
	    new EdbMenu.Item( EdbGUI.mlt_Delete, this,
		"jp.ac.ixteria.edb.gui.EdbGUI.Delete", this.isEditable() ) );
	if( this.popupCallback != null ) this.popupCallback.addPopupMenu( this, this.isEditable() );
	return this.editor.popupShow( e );
    }

    public void actionPerformed( ActionEvent ae ) {
	String cmd = ae.getActionCommand();
	switch( cmd ) {
	    case "jp.ac.ixteria.edb.gui.EdbGUI.Edit": this.edit(); break;
	    case "jp.ac.ixteria.edb.gui.EdbGUI.Cut": this.cut(); break;
	    case "jp.ac.ixteria.edb.gui.EdbGUI.Copy": this.copy(); break;
	    case "jp.ac.ixteria.edb.gui.EdbGUI.Paste": this.paste(); break;
	    case "jp.ac.ixteria.edb.gui.EdbGUI.Delete": this.delete(); break;
	    default: super.actionPerformed( ae );
	}
    }

    /**
     * The hand cursor is always set, but the help messages appear only for editable panes.
     */
    public void mouseEntered( MouseEvent e ) {
	EdbCursor.setHandCursor( e );
	if( !this.isEditable() ) return;
	EdbGUI.clearAssistanceMessage();
	EdbGUI.showAssistanceMessage( new MLText( this.textBox.getToolTipText() ) );
	EdbGUI.showAssistanceMessage( EdbGUI.mlt_PopupWillBeShown );
	EdbGUI.showAssistanceMessage( EdbGUI.mlt_ClickStartEditting );
    }

    public void mouseExited( MouseEvent e ) {
	EdbCursor.setNormalCursor( e );
    }

    private MPanel popupCallback = null;
    public void setPopupCallback( MPanel yp ) {
	this.popupCallback = yp;
    }

    void showText() {
	// While editing, this resets the editor to myText. Otherwise, without a parent, it reloads
	// from the MSet. Because myText was just set from the same value, the colour becomes
	// MAPPED_COLOR exactly when the value is marked as copied. With a parent it only repaints.
	if( this.textEditor != null ) this.textEditor.setText( this.myText );
	else if( this.parent == null ) {
	    MValue mValue = this.mset.getItemInternalValue( this.path );
	    this.myText = mValue.getText();
	    this.fgc = ( mValue.getText().equals( this.myText ) && mValue.isCopied() ) ?
		EdbGUI.MAPPED_COLOR : Color.BLACK;
	}
	this.repaint();
    }

    public void showText( boolean draw ) {
	// Skipped while editing because the label is hidden. A width of 512 yields a table attribute
	// width="512", and 0 omits it. Empty text shows a single ideographic space so the label keeps
	// its height; otherwise the text is rendered through an HTML EdbDoc.
	if( this.textEditor != null ) return;

	int wid = this.width;
	String wstr = ( wid != 0 )? " width=\"" + wid + "\"" : "";
	CharSequence s = TextUtility.textIsValid( this.myText ) ? "●" : "　";
	EdbDoc doc = EdbDoc.getInstance( this.editor.getEDB(), HTML.class );
	doc.print( new EdbDoc.Content[] { new EdbDoc.Text( this.myText ) } );
	if( TextUtility.textIsValid( this.myText ) )
	    s = doc.getSequence();
	this.textBox.setText( "<html><table" + wstr +
	    " border=\"0\" cellpadding=\"0\" cellspacing=\"0\"><tr><td>"
	    + s + "</td></tr></table></html>" );
	this.textBox.setForeground( this.fgc );
	this.textBox.setToolTipText( this.panel.getToolTipText() );
    }

    @Override
    public void paint( Graphics g ) {
	// The label HTML, colour and tip are rebuilt from myText on every repaint, so no other method
	// needs to refresh them.
	this.showText( true );
	super.paint( g );
    }

    public boolean setText( String t ) {
	// Returns false without storing when not editable. Without a parent, the previous value is
	// read from the MSet and pushed for undo only if it differs, and invalid text is normalised to
	// "". With a parent, the comparison uses myText and there is no normalisation.
	if( !this.isEditable() ) return false;
	if( this.parent == null ) {
	    String s = this.mset.getItemInternalValue( this.path ).getText();
	    if( !s.equals( t ) )
		this.editor.editorUndoPush( this, s );
	    this.myText = t;
	    if( !TextUtility.textIsValid( this.myText ) )
		this.myText = "";
	    this.mset.putItemValue( this.item, this.myText );
	    this.showText();
	} else {
	    if( !t.equals( this.myText ) )
		this.editor.editorUndoPush( this, this.myText );
	    this.myText = t;
	    this.parent.putItemValues();
	    this.showText();
	}
	return true;
    }

    @Override
    public boolean undo( Object o ) {
	if( !( o instanceof String ) ) return false;
	this.myText = (String)o;
	if( !TextUtility.textIsValid( this.myText ) )
	    this.myText = "";
	if( this.parent == null ) {
	    this.mset.putItemValue( this.item, this.myText );
	} else {
	    this.parent.putItemValues();
	}
	this.showText();
	return true;
    }

    public String getText() {
	return this.myText;
    }

    public void dragGestureRecognized( DragGestureEvent dge ) {
	// The editor's registered object is cleared first, and a copy drag of myText starts only when
	// the text is valid.
	this.editor.registEditorObject( null );
	if( TextUtility.textIsValid( this.myText ) ) {
	    Transferable tr = new StringSelection( this.myText );
	    EdbDnD.startDrag( dge, DragSource.DefaultCopyDrop, this.textBox, tr, this );
	}
    }

    public void dragEnter( DragSourceDragEvent dsde ) {}
    public void dragExit( DragSourceEvent dse ) {}
    public void dragOver( DragSourceDragEvent dsde ) {}
    public void dragDropEnd( DragSourceDropEvent dsde ) {}
    public void dropActionChanged( DragSourceDragEvent dsde ) {}

    public boolean edbDnDDropTargetIsReady() {
	// Drops are accepted only while editable.
	return this.isEditable();
    }

    public void edbDnDDropTargetSelected( boolean sel ) {
	this.panel.setSelected( sel );
    }

    public void edbDnDDropString( String s ) {
	// The equality check runs on the raw dropped string, before unquoting and conversion. A quoted
	// value such as "say ""hi""" is unwrapped and its doubled quotes collapsed, giving say "hi".
	if( !this.isEditable() ) return;
	if( this.myText.equals( s ) ) return;
	int len = s.length();
	if( len >= 2 && s.charAt( 0 ) == '"' && s.charAt( len - 1 ) == '"' ) {
	    s = s.substring( 1, len - 1 );
	    s = s.replaceAll( "\"\"", "\"" );
	}
	s = this.textConversion( s );

	this.setText( s );
	this.editorObjectNotifyChanged();
	this.editorObjectInnovateEditor();
    }

    public void lostOwnership( Clipboard cb, Transferable tr ) {
    }

    public void cut() {
	// Copies myText to the clipboard, then clears the value through setText, which records the old
	// text for undo.
	if( !this.isEditable() ) return;
	if( !TextUtility.textIsValid( this.myText ) ) return;
	EdbGUI.clipboardPutString( this.myText, this );
	this.setText( "" );
	this.editorObjectNotifyChanged();
	this.editorObjectInnovateEditor();
    }

    public void copy() {
	// Works even when not editable, since it reads but never changes the value.
	if( !TextUtility.textIsValid( this.myText ) ) return;
	EdbGUI.clipboardPutString( this.myText, this );
    }

    public boolean pastable() {
	if( !this.isEditable() ) return false;
	String s = EdbGUI.clipboardGetString();
	return TextUtility.textIsValid( s );
    }

    public void paste() {
	// Routed through the drop handler so pasted text gets the same unquoting and conversion as a
	// drop.
	if( !this.isEditable() ) return;
	String s = EdbGUI.clipboardGetString();
	if( TextUtility.textIsValid( s ) ) this.edbDnDDropString( s );
    }

    public void delete() {
	// Clears the value even when it is already empty; setText pushes undo only if the stored value
	// differed.
	if( !this.isEditable() ) return;
	this.setText( "" );
	this.editorObjectNotifyChanged();
	this.editorObjectInnovateEditor();
    }

    public void editorObjectInnovateEditor() {
	// Called after cut, delete and drops so the editor refreshes itself.
	this.editor.editorInnovate();
    }

    /**
     * A no-op here, although cut, delete, drop and endEdit call it after a change.
     */
    public void editorObjectNotifyChanged() {
    }

    public void editorObjectRotateFocus( boolean rotate ) {
    }
}
