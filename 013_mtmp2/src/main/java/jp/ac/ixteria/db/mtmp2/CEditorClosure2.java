/*
 * Same on-demand menu as CEditorClosure, but driven by the editor's spA pane. On open it is
 * rebuilt with one item per non-null viewport plus the expand/shrink-all and division
 * show/hide-all commands on spA, and on close it is cleared.
 */
package jp.ac.ixteria.db.mtmp2;

import javax.swing.event.MenuEvent;
import javax.swing.event.MenuListener;

import jp.ac.ixteria.db.common.MLText;
import jp.ac.ixteria.edb.gui.EdbMenu;

class CEditorClosure2 implements MenuListener {

  final CEditor<?> editor;

  CEditorClosure2(CEditor editor) {
    this.editor = editor;
  }

  @Override
  public void menuSelected(MenuEvent e) {
    Object o = e.getSource();
    if(!(o instanceof EdbMenu)) return;
    EdbMenu menu = (EdbMenu)o;
    menu.removeAll();
    for(CEditor.MViewport vp : editor.spA.viewports) {
      if(vp == null) continue;
      // Viewport items carry category.hasAchievement() as their flag here, where the spY menu
      // passes isYearly().
      menu.add(new EdbMenu.Item(new MLText(vp.getTitle()), vp, editor.category.hasAchievement()));
    }
    menu.addSeparator();
    // Unlike the spY menu, these commands have no keyboard shortcuts.
    menu.add(new EdbMenu.Item(new MLText("すべて展開"), editor.spA, "jp.ac.ixteria.db.mtmp2.CEditor.MScrollPane.ExpandAll", editor.spA.hasExpandStateNot(true)));
    menu.add(new EdbMenu.Item(new MLText("すべて収縮"), editor.spA, "jp.ac.ixteria.db.mtmp2.CEditor.MScrollPane.ShrinkAll", editor.spA.hasExpandStateNot(false)));
    menu.addSeparator();
    menu.add(new EdbMenu.Item(new MLText("部局等取組をすべて表示"), editor.spA, "jp.ac.ixteria.db.mtmp2.CEditor.MScrollPane.DivisionExpandAll", editor.spA.hasDivisionExpandNot(true)));
    menu.add(new EdbMenu.Item(new MLText("部局等取組をすべて非表示"), editor.spA, "jp.ac.ixteria.db.mtmp2.CEditor.MScrollPane.DivisionShrinkAll", editor.spA.hasDivisionExpandNot(false)));
  }

  @Override
  public void menuCanceled(MenuEvent e) {
  }

  @Override
  public void menuDeselected(MenuEvent e) {
    Object o = e.getSource();
    if(!(o instanceof EdbMenu)) return;
    EdbMenu menu = (EdbMenu)o;
    // Keeping the menu empty while it is closed means old items are never shown before the next
    // menuSelected rebuild.
    menu.removeAll();
  }

}
