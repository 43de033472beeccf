/*
 * Shows a UArray as a collapsible band in the general object editor, building child bands in
 * makeComponents and reading them back through getArray. At most LIMIT_N_OBJECTS elements are laid
 * out at a time, starting at the scroll bar's value, so objectPanes fills sparsely as the user
 * scrolls.
 */
package jp.ac.ixteria.db.utlf.gui.general;

import java.awt.Color;

import jp.ac.ixteria.db.utlf.content.UArray;
import jp.ac.ixteria.db.utlf.content.UObject;
import jp.ac.ixteria.edb.gui.EdbGUI;
import jp.ac.ixteria.edb.gui.EdbLabel;

/**
 * 一般オブジェクトエディタの配列オブジェクトバンド
 */
public final class ArrayPane extends ObjectPane
{
  //####################### データ系

  /**
   * 入力に従って更新してできあがる配列を取得する.
   * @return UArray
   */
  UArray getArray() {
    UArray ua = new UArray();
    // An element whose band was never built, because it never fell inside a shown window, is
    // copied unchanged from the original array.
    for (int i = 0; i < nObjects; ++i)
      ua.addObject(objectPanes[i] != null ? objectPanes[i].getObject() : array.getObject(i));
    return ua;
  }

  @Override
  UObject getObject() { return getArray(); }

  /**
   * もとになる配列
   */
  UArray array;

  /**
   * 配列数
   */
  int nObjects;
  
  /**
   * 配列エディタ
   */
  ObjectPane objectPanes[];

  //####################### コンストラクタ系

  ArrayPane(UTLFGeneralEditor ed, UArray uarray) {
    super(ed);
    array = uarray;
    nObjects = array.size();
    makeExpandLabel();
    objectPanes = new ObjectPane[nObjects];
    if (nObjects > LIMIT_N_OBJECTS)
      vbar = new ObjectScrollBar(this, nObjects);
    makeComponents();
    addMouseListener(editor);
  }

  //####################### 編集機能

  @Override
  boolean startEdit() { return false; } // ArrayPaneは編集管理されない。

  @Override
  boolean endEdit() { return true; } // ArrayPaneは編集管理されない。

  //####################### コンポーネント系

  @Override
  void makeComponents() {
    if (expand)
      expandLabel.setIcon(array.size() > 0 ? EdbGUI.ICON_DOWN : EdbGUI.ICON_DOWN_disabled);
    else
      expandLabel.setIcon(array.size() > 0 ? EdbGUI.ICON_RIGHT : EdbGUI.ICON_RIGHT_disabled);
    removeAll();
    if (expand) {
      int y = 0;
      // With a scroll value of 10, this lays out elements 10 onward, labelled from "(11)", two
      // grid rows apart.
      for (int n = 0; n < LIMIT_N_OBJECTS; ++n) {
	int nth = n + (vbar != null ? vbar.getValue() : 0);
	if (nth >= nObjects)
	  break;
	UObject uo = array.getObjectList(UObject.class).get(nth);
	// A null element gets no band and takes no rows.
	if (uo != null) {
	  objectPanes[nth]=
	    makeObjectPane(this, y, 0, uo.getEN() + "(" + (nth + 1) + ")", objectPanes[nth], uo);
	  y += 2;
	}
      }
      addPadding(y++, 16);
      setVisible(true);
      if (vbar != null)
	vbar.setVisible(true);
    }
    else {
      // When collapsed, only a gray count such as "(5 objects)" is shown.
      EdbLabel l; add(0, 0, l = new EdbLabel("(" + array.size() + " objects)", EdbGUI.SMALL_FONT));
      l.setForeground(Color.GRAY);
      if (vbar != null)
	vbar.setVisible(false);
    }
    revalidate();
  }
}
