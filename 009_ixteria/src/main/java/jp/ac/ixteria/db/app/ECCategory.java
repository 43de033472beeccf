/*
 * Builds one tab of a tabbed pane listing a fixed set of section classes. makePane must run before
 * showComponent, since showComponent fills the panel that makePane creates. showComponent creates
 * one instance per class, links it back to this category and stacks its description as a row. It
 * then registers this object as a listener. componentResized uses that to scroll the tab to the
 * top once and then stop listening.
 */
package jp.ac.ixteria.db.app;

import java.awt.Color;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;

import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;

import jp.ac.ixteria.db.common.MLText;
import jp.ac.ixteria.edb.EDB;
import jp.ac.ixteria.edb.gui.EdbLabel;
import jp.ac.ixteria.edb.gui.EdbPanel;
import jp.ac.ixteria.edb.gui.EdbScrollPane;

public class ECCategory implements ComponentListener {

	EdbClient edbclient;
	MLText name;
	/**
	 * Each entry is instantiated reflectively and cast to ECSection, so each must have an
	 * accessible no-argument constructor.
	 */
	Class[] classes;
	private EdbPanel panel;
	private boolean componentMade;
	JScrollPane scrollPane;
	
	MLText getName() {
		return name;
	}
	EDB getEDB() {
		return edbclient.edb;
	}
	
	ECCategory(EdbClient edbclient, MLText name, Class[] classes) {
		this.edbclient = edbclient;
		this.name = name;
		this.classes = classes;
	}
	
	void makePane(JTabbedPane tabby) {
		// Guarding on panel keeps repeated calls from adding a second tab for the same category.
		if(panel == null) {
			panel = new EdbPanel(Color.WHITE);
			panel.setTrackWidth(true);
			panel.setMinimumWidth(256);
			tabby.addTab(name.get(), scrollPane = new EdbScrollPane(panel));
		}
	}

	void showComponent() {
		panel.removeAll();
		// Rows are numbered from 0 in class order; the filler label takes the row after the last
		// section, e.g. row 3 for three classes.
		int y = 0;
		for(Class csec:classes) {
			ECSection sec = null;
			try {
				sec = (ECSection)csec.newInstance();
				sec.category = this;
			} catch (InstantiationException|IllegalAccessException e) {
			}
			panel.add(y++, 0, 1.0, sec.makeDescription("\u25CB "+sec.getTitle()));
		}
		panel.addDummy(y, 0, new EdbLabel());
		componentMade = true;
		panel.addComponentListener(this);
	}
	
	@Override
	public void componentHidden(ComponentEvent ce) {
	}
	@Override
	public void componentMoved(ComponentEvent ce) {
	}
	@Override
	public void componentResized(ComponentEvent ce) {
		// Scroll back to the top once the panel has been laid out, then stop listening
		scrollPane.getVerticalScrollBar().setValue(0);
		panel.removeComponentListener(this);
	}
	@Override
	public void componentShown(ComponentEvent ce) {
	}
}
