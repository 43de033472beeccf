/*
 * Builds a menu's contents on demand from the editor's spY scroll pane. Each time the menu opens,
 * menuSelected clears it and adds one item per non-null viewport, followed by the
 * expand/shrink-all and division show/hide-all commands aimed at spY. menuDeselected empties the
 * menu again, so its items always reflect the pane's state at the moment it opens.
 */
package jp.ac.ixteria.db.mtmp2;

import java.awt.event.KeyEvent;

import javax.swing.event.MenuEvent;
import javax.swing.event.MenuListener;

import jp.ac.ixteria.db.common.MLText;
import jp.ac.ixteria.edb.gui.EdbMenu;

class CEditorClosure implements MenuListener {

  final CEditor<?> editor;

  CEditorClosure(CEditor editor) {
    this.editor = editor;
  }

  @Override
  public void menuSelected(MenuEvent e) {
    Object o = e.getSource();
    if(!(o instanceof EdbMenu)) return;
    EdbMenu menu = (EdbMenu)o;
    // Clearing first stops items from piling up if menuDeselected never ran for this menu. Events
    // from any source other than an EdbMenu are ignored.
    menu.removeAll();
    for(CEditor.MViewport vp : editor.spY.viewports) {
      if(vp == null) continue;
      menu.add(new EdbMenu.Item(new MLText(vp.getTitle()), vp, editor.category.isYearly()));
    }
    menu.addSeparator();
    // The last argument of each command item is computed from the pane's current expansion state,
    // e.g. hasExpandStateNot(true) for ExpandAll. Only these two expand/shrink items get keyboard
    // shortcuts, both on E.
    menu.add(new EdbMenu.Item(new MLText("すべて展開"), EdbMenu.getShortcutKeyStroke(KeyEvent.VK_E), editor.spY, "jp.ac.ixteria.db.mtmp2.CEditor.MScrollPane.ExpandAll", editor.spY.hasExpandStateNot(true)));
    menu.add(new EdbMenu.Item(new MLText("すべて収縮"), EdbMenu.getShortcutKeyStroke(KeyEvent.VK_E, true), editor.spY, "jp.ac.ixteria.db.mtmp2.CEditor.MScrollPane.ShrinkAll", editor.spY.hasExpandStateNot(false)));
    menu.addSeparator();
    menu.add(new EdbMenu.Item(new MLText("部局等取組をすべて表示"), editor.spY, "jp.ac.ixteria.db.mtmp2.CEditor.MScrollPane.DivisionExpandAll", editor.spY.hasDivisionExpandNot(true)));
    menu.add(new EdbMenu.Item(new MLText("部局等取組をすべて非表示"), editor.spY, "jp.ac.ixteria.db.mtmp2.CEditor.MScrollPane.DivisionShrinkAll", editor.spY.hasDivisionExpandNot(false)));
  }

  @Override
  public void menuCanceled(MenuEvent e) {
  }

  @Override
  public void menuDeselected(MenuEvent e) {
    Object o = e.getSource();
    if(!(o instanceof EdbMenu)) return;
    EdbMenu menu = (EdbMenu)o;
    menu.removeAll();
  }

}
