/*
 * Puts one of three shared AWT cursors (default, wait or hand) on a component, given either
 * directly or as the source of a mouse event. The three cursor objects are created once in static
 * fields and reused by every call.
 */
package jp.ac.ixteria.edb.gui;

import java.awt.Component;
import java.awt.Cursor;
import java.awt.event.MouseEvent;

public class EdbCursor {
	private static Cursor normalCursor = new Cursor(Cursor.DEFAULT_CURSOR);
	private static Cursor waitCursor = new Cursor(Cursor.WAIT_CURSOR);
	private static Cursor handCursor = new Cursor(Cursor.HAND_CURSOR);
	public static void setNormalCursor(Component co){
		co.setCursor(normalCursor);
	}
	public static void setWaitCursor(Component co){
		co.setCursor(waitCursor);
	}
	public static void setHandCursor(Component co){
		co.setCursor(handCursor);
	}
	/**
	 * A mouse event with no source component is ignored. The Component overloads call setCursor on
	 * their argument directly, so they need a non-null component.
	 */
	private static void setMouseEventCursor(MouseEvent e,Cursor cur){
		Component c = e.getComponent();
		if(c != null) c.setCursor(cur);
	}
	public static void setNormalCursor(MouseEvent e){
		setMouseEventCursor(e,normalCursor);
	}
	public static void setWaitCursor(MouseEvent e){
		setMouseEventCursor(e,waitCursor);
	}
	public static void setHandCursor(MouseEvent e){
		setMouseEventCursor(e,handCursor);
	}
}
