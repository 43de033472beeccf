/*
 * A small frame at the bottom right of the screen that collects messages, warnings and alerts as
 * colored lines in a read-only text pane, with an optional icon above them. Each show method
 * appends under a shared lock and sets the changed flag. The next scroll-bar adjustment then
 * scrolls to the bottom-left, so the view follows new text. Warnings and alerts also make the
 * window visible and bring it to front. Closing only hides it.
 */
package jp.ac.ixteria.edb.gui;

import java.awt.Color;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.event.AdjustmentEvent;
import java.awt.event.AdjustmentListener;
import java.util.concurrent.locks.ReentrantLock;

import javax.swing.Box;
import javax.swing.Icon;
import javax.swing.JFrame;
import javax.swing.JScrollBar;
import javax.swing.JScrollPane;
import javax.swing.JTextPane;
import javax.swing.text.BadLocationException;
import javax.swing.text.Document;
import javax.swing.text.SimpleAttributeSet;
import javax.swing.text.StyleConstants;

import jp.ac.ixteria.db.common.MLText;

public class EdbAssistWindow extends JFrame implements AdjustmentListener, EdbWindow {
	private static final int WIDTH = 384, HEIGHT = 192;
	private static final MLText TITLE = new MLText("アシスタンス","Assistance");

	private SimpleAttributeSet textMessage, textWarning, textAlert;
	private JScrollPane sp;
	private JScrollBar sbh, sbv;
	private JTextPane tp;
	private EdbLabel iconLabel;
	private boolean changed;

	public EdbAssistWindow() {
		//	place the window at the bottom right of the screen
		Dimension screen = EdbGUI.getScreenSize();
		// The right and bottom edges meet the screen edges; for example, with a 1920-pixel-wide
		// screen and a magnified width of 384, x is 1536.
		int x = screen.width - EdbGUI.applySlightMagnification(WIDTH);
		int y = screen.height - EdbGUI.applySlightMagnification(HEIGHT);
		setBounds(x, y, EdbGUI.applySlightMagnification(WIDTH), EdbGUI.applySlightMagnification(HEIGHT));
		setTitle(TITLE.get());
		//	text pane
		tp = new JTextPane();
		tp.setEditable(false);
		//	box panel
		Container panel = Box.createVerticalBox();
		panel.add(iconLabel=new EdbLabel());
		panel.add(sp=new EdbScrollPane(tp));
		getContentPane().add(panel);
		//	message attribute
		textMessage = new SimpleAttributeSet();
		StyleConstants.setFontSize(textMessage, EdbGUI.applySlightMagnification(13));
		StyleConstants.setForeground(textMessage, Color.BLACK);
		//	warning attribute
		textWarning = new SimpleAttributeSet();
		StyleConstants.setFontSize(textWarning, EdbGUI.applySlightMagnification(13));
		StyleConstants.setForeground(textWarning, EdbGUI.WARNING_COLOR);
		//	alert attribute
		textAlert = new SimpleAttributeSet();
		StyleConstants.setFontSize(textAlert, EdbGUI.applySlightMagnification(13));
		StyleConstants.setForeground(textAlert, EdbGUI.ALERT_COLOR);
		//	color, show and so on
		setBackground(Color.WHITE);
		setVisible(true);
		setDefaultCloseOperation(HIDE_ON_CLOSE);
		//	follow the end of the text when it changes
		sbh = sp.getHorizontalScrollBar();
		sbv = sp.getVerticalScrollBar();
		sbh.addAdjustmentListener(this);
		sbv.addAdjustmentListener(this);
		//	add myself
		EdbMenu.addWindow(this);
		// Keeps the window from taking keyboard focus, even when toFront is called for a warning
		// or alert.
		setFocusableWindowState(false);
	}
	/**
	 * Scrolls only when text or the icon changed since the last event; any adjustment clears the
	 * flag, so only the first event after a change moves the bars.
	 */
	public void adjustmentValueChanged(AdjustmentEvent e) {
		if( changed ) {
			sbh.setValue(0);
			sbv.setValue(sbv.getMaximum());
		}
		changed = false;
	}
	/**
	 * Serializes appends, icon changes and clearing from different callers; adjustmentValueChanged
	 * reads and clears changed without taking it.
	 */
	ReentrantLock lock = new ReentrantLock();
	void showMessage(MLText s) {
		lock.lock();
		try {
			Document d = tp.getDocument();
			try {
				// Appends at the current end of the document, using the MLText string form plus a
				// newline, so lines build up in call order.
				d.insertString(d.getLength(), s + "\n", textMessage);
			} catch( BadLocationException ex ) { System.err.println(ex); }
			changed = true;
		} finally { lock.unlock(); }
	}
	void showWarning(MLText s) {
		lock.lock();
		try {
			Document d = tp.getDocument();
			try {
				d.insertString(d.getLength(), s + "\n", textWarning);
			} catch( BadLocationException ex ) { System.err.println(ex); }
			changed = true;
			if( !isVisible() ) { setVisible(true); }
			toFront();
		} finally { lock.unlock(); }
	}
	void showAlert(MLText s) {
		lock.lock();
		try {
			Document d = tp.getDocument();
			try {
				d.insertString(d.getLength(), s + "\n", textAlert);
			} catch( BadLocationException ex ) { System.err.println(ex); }
			changed = true;
			if( !isVisible() ) { setVisible(true); }
			toFront();
		} finally { lock.unlock(); }
	}
	void showIcon(Icon ico) {
		lock.lock();
		try {
			iconLabel.setIcon(ico);
			changed = true;
		} finally { lock.unlock(); }
	}
	/**
	 * Removes both the icon and all accumulated text.
	 */
	void clearMessage() {
		lock.lock();
		try {
			iconLabel.setIcon(null);
			tp.setText("");
			changed = true;
		} finally { lock.unlock(); }
	}
	@Override public MLText edbWindowGetTitle() { return TITLE; }
	@Override public void edbWindowRedraw() { }
	@Override public void edbWindowSetVisible(boolean v) { setVisible(v); }
	/**
	 * Always just hides the window and reports success, whatever force is.
	 */
	@Override public boolean edbWindowClose(boolean force) { setVisible(false); return true; }
}
