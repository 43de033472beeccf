/*
 * A JLabel whose background colour also decides its opacity, which can show a multilingual text
 * with the secondary language as its tooltip, and whose reported widths can be capped.
 * Constructors that take no colour pass null, which leaves the label transparent.
 */
package jp.ac.ixteria.edb.gui;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;

import javax.swing.ImageIcon;
import javax.swing.JLabel;

import jp.ac.ixteria.db.common.MLText;

/*
 * 拡張版ラベル
 */
@SuppressWarnings("serial")
public class EdbLabel extends JLabel {

	public EdbLabel(String text,Font font,Color bgc){
		super(text);
		setFont(font);
		setBackground(bgc);
	}

	/**
	 * Primary text goes in the label; the secondary text becomes the tooltip only when the text is
	 * not monolingual.
	 */
	public EdbLabel(MLText text,Font font,Color bgc){
		super(text.get(MLText.Primary));
		if ( !text.isMonolingual() ) setToolTipText(text.get(MLText.Secondary));
		setFont(font);
		setBackground(bgc);
	}

	public EdbLabel(Font font,Color bgc){
		setFont(font);
		setBackground(bgc);
	}

	public EdbLabel(String text,Font font){
		this(text,font,null);
	}
	public EdbLabel(MLText text,Font font){
		this(text,font,null);
	}

	public EdbLabel(String text){
		this(text,EdbGUI.NORMAL_FONT,null);
	}

	public EdbLabel(MLText text){
		this(text,EdbGUI.NORMAL_FONT,null);
	}

	public EdbLabel(){
		this(EdbGUI.NORMAL_FONT,null);
	}

	public EdbLabel(Font font){
		this(font,null);
	}

	public EdbLabel(ImageIcon icon){
		super(icon);
		setFont(EdbGUI.NORMAL_FONT);
		setBackground(null);
	}

	/**
	 * Clears the tooltip so that a secondary text left by an earlier MLText does not stay attached
	 * to plain text.
	 */
	@Override public void setText(String text){
		super.setText(text);
		setToolTipText(null);
	}

	public void setText(MLText text){
		super.setText(text.get());
		setToolTipText(!text.isMonolingual() ? text.get(MLText.Secondary) : null);
	}

	/**
	 * A null colour makes the label non-opaque so the parent shows through; any other colour is
	 * painted.
	 */
	@Override public void setBackground(Color bgc){
		setOpaque(bgc != null);
		super.setBackground(bgc);
	}

	/**
	 * A negative value means no cap; otherwise it caps the width returned by all three size
	 * queries.
	 */
	private int maxWidth = -1;
	public void setMaximumWidth(int w){
		maxWidth = w;
	}

	/**
	 * Only the width is capped and the height is kept, e.g. a 300x18 size with maxWidth 200
	 * becomes 200x18.
	 */
	@Override public Dimension getMaximumSize(){
		Dimension d = super.getMaximumSize();
		if ( maxWidth < 0 ){
			return d;
		}
		int w = (int)d.getWidth();
		if ( w > maxWidth ){
			w = maxWidth;
		}
		return new Dimension(w,(int)d.getHeight());
	}

	@Override public Dimension getMinimumSize(){
		Dimension d = super.getMinimumSize();
		if ( maxWidth < 0 ){
			return d;
		}
		int w = (int)d.getWidth();
		if ( w > maxWidth ){
			w = maxWidth;
		}
		return new Dimension(w,(int)d.getHeight());
	}

	@Override public Dimension getPreferredSize(){
		Dimension d = super.getPreferredSize();
		if ( maxWidth < 0 ){
			return d;
		}
		int w = (int)d.getWidth();
		if ( w > maxWidth ){
			w = maxWidth;
		}
		return new Dimension(w,(int)d.getHeight());
	}
}
