/*
 * Provides a non-editable window that collects trace messages, warnings and alerts, appending each
 * message as one styled line. After new text it scrolls back to the bottom-left. Warnings and
 * alerts also reshow the window if it is hidden and raise it. Text written through the PrintWriter
 * is split at newlines and shown as normal trace lines. Closing only hides the window, and the
 * window registers itself through EdbMenu.addWindow.
 */
package jp.ac.ixteria.edb.gui;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.event.AdjustmentEvent;
import java.awt.event.AdjustmentListener;
import java.io.PrintWriter;
import java.io.Writer;

import javax.swing.JFrame;
import javax.swing.JScrollBar;
import javax.swing.JScrollPane;
import javax.swing.JTextPane;
import javax.swing.text.BadLocationException;
import javax.swing.text.Document;
import javax.swing.text.SimpleAttributeSet;
import javax.swing.text.StyleConstants;

import jp.ac.ixteria.db.common.MLText;
import jp.ac.ixteria.edb.EdbTrace;

/** EdbGUIの実行経過や警告を表示するウィンドウクラス。
 */
@SuppressWarnings("serial")
public class EdbTracer
	extends JFrame
	implements AdjustmentListener,EdbWindow,EdbTrace
{
	/**
	 * Base size before magnification; the window is placed so its bottom-right corner meets the
	 * screen's.
	 */
	private static final int WIDTH = 384;
	private static final int HEIGHT = 192;
	private SimpleAttributeSet text;
	private SimpleAttributeSet warning;
	private SimpleAttributeSet alert;
	private JScrollPane sp;
	private JScrollBar sbh,sbv;
	private JTextPane tp;
	/**
	 * Set by every print and consumed by the next scrollbar adjustment, which moves the view to
	 * the new text.
	 */
	private boolean changed;
	public EdbTracer	(){
		// 画面の右下隅に配置する
		Dimension screen=EdbGUI.getScreenSize();
		// If magnification leaves the size at 384 by 192, a 1920 by 1080 screen gives x=1536 and
		// y=888.
		int x =(screen.width-(EdbGUI.applySlightMagnification(WIDTH)));
		int y =(screen.height-(EdbGUI.applySlightMagnification(HEIGHT)));
		setBounds(x,y,EdbGUI.applySlightMagnification(WIDTH),EdbGUI.applySlightMagnification(HEIGHT));
		setTitle("Processing");
		tp = new JTextPane();
		tp.setEditable(false);
		getContentPane().add(sp = new EdbScrollPane(tp));
		// All three styles use a magnified size of 10; plain text is black, while warnings and
		// alerts use EdbGUI.ALERT_COLOR.
		text = new SimpleAttributeSet();
		StyleConstants.setFontSize(text, EdbGUI.applySlightMagnification(10));
		StyleConstants.setForeground(text, Color.BLACK);
		warning = new SimpleAttributeSet();
		StyleConstants.setFontSize(warning, EdbGUI.applySlightMagnification(10));
		StyleConstants.setForeground(warning, EdbGUI.ALERT_COLOR);
		alert = new SimpleAttributeSet();
		StyleConstants.setFontSize(alert, EdbGUI.applySlightMagnification(10));
		StyleConstants.setForeground(alert, EdbGUI.ALERT_COLOR);
		setVisible(true);
		setDefaultCloseOperation(HIDE_ON_CLOSE);
		sbh=sp.getHorizontalScrollBar();
		sbv=sp.getVerticalScrollBar();
		sbh.addAdjustmentListener(this);
		sbv.addAdjustmentListener(this);
		EdbMenu.addWindow(this);
	}
	/**
	 * Inserting text changes the scrollbar range and fires this event; only then are the bars
	 * moved to the left and bottom. The flag is cleared on every event, so manual scrolling
	 * afterwards is left alone.
	 */
	public void adjustmentValueChanged(AdjustmentEvent e){
		if (changed){
			sbh.setValue(0);
		        sbv.setValue(sbv.getMaximum());
		}
		changed=false;
	}	
	private void tracePrint(Object s,SimpleAttributeSet attr) 
	{
		Document d = tp.getDocument();
		try{
		  // Appends the message's string form plus a newline at the end of the document; a
		  // BadLocationException is only printed to stderr.
		  d.insertString(d.getLength()
		  	,s+"\n"
		  	,attr);
		} catch (BadLocationException ex){
		  System.err.println(ex);
		};
		changed=true;
	}
        @Override public void edbTracePrint		(Object s) {tracePrint(s,text);}
        @Override public void edbTraceWarningPrint(Object s) {
		tracePrint(s,warning);
		if (!isVisible()) setVisible(true);
		toFront();
	}
        @Override public void edbTraceAlertPrint	(Object s) {
		tracePrint(s,alert);
		if (!isVisible()) setVisible(true);
		toFront();
	}
        @Override public void edbAbnormallyDisconnected (Object s){
		EdbGUI.showAlert(null,new MLText(
"EDBとの接続が切れています．\n必要なデータをローカルに保存し，\nアプリケーションを再起動してください．",
"EDB connection has been downed.\nPlease save requisite data to local,\n and re-execute this application."
));
	}
	private PrintWriter printWriter;
	/**
	 * EDBのtrace()の出力先．1行ずつ通常のトレースとして表示する．
	 */
        @Override public synchronized PrintWriter getEdbTracePrintWriter() {
		// Created lazily once under the synchronized getter. The inner Writer buffers characters
		// until '\n' and drops '\r', so "a\r\nb\n" gives the lines "a" and "b". Text after the
		// last newline stays buffered, because flush does nothing.
		if (printWriter == null) printWriter = new PrintWriter(new Writer() {
			private final StringBuilder line = new StringBuilder();
			@Override public synchronized void write(char[] b,int off,int len) {
				for (int i = off; i < off+len; i++) {
					if (b[i] == '\n') {
						tracePrint(line,text);
						line.setLength(0);
					}
					else if (b[i] != '\r') line.append(b[i]);
				}
			}
			@Override public void flush() {}
			@Override public void close() {}
		},true);
		return printWriter;
	}
	/* Methods for EdbWindow */
        @Override public MLText edbWindowGetTitle	(){return new MLText(getTitle());}
        @Override public void edbWindowRedraw		(){}
        @Override public void edbWindowSetVisible	(boolean v){setVisible(v);}
        /**
         * Always hides the window and reports success, whatever the value of force.
         */
        @Override public boolean edbWindowClose	(boolean force){
		setVisible(false);
		return true;
	}
}
