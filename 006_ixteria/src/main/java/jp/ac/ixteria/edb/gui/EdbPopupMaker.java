/*
 * Declares a popup-menu builder driven by mouse events, with methods to start a menu, add items or
 * separators, show it, and test its state and button-1 clicks.
 */
package jp.ac.ixteria.edb.gui;

import java.awt.event.MouseEvent;

import javax.swing.JMenuItem;

//******************************************************************************
//●〔ポップアップメニュー生成者〕
//******************************************************************************
public interface EdbPopupMaker
{
  void popupMake(MouseEvent me);
  void popupAdd(JMenuItem mi);
  void popupSeparator();
  boolean popupShow(MouseEvent me);
  boolean isPopupShown();
  boolean isSimpleButton1Click(MouseEvent me);
  boolean isSimpleButton1Click2(MouseEvent me);
}
