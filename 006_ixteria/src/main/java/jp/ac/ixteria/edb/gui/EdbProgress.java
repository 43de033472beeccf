/*
 * Opens a fixed 256x64 dialog with a progress bar running from zero to len, visible as soon as it
 * is built.
 */
package jp.ac.ixteria.edb.gui;

import java.awt.Dimension;

import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JProgressBar;

public
class EdbProgress extends JDialog{
    int length;
    JProgressBar pb;
    public EdbProgress(JFrame parent,String title,int len){
        super(parent,title);
        length = len;
        pb = new JProgressBar(0,length);
        pb.setValue(0);
	pb.setStringPainted(true);
	getContentPane().add(pb);
        @SuppressWarnings("unused") Dimension screen=EdbGUI.getScreenSize();
        setSize(256,64);
        setVisible(true);
    }
    public void setValue(int value){
        pb.setValue(value);
        // Paints the bar synchronously, so the new value shows without waiting for queued
        // repaints.
        pb.paintImmediately(0,0,256,64);
    }
}
