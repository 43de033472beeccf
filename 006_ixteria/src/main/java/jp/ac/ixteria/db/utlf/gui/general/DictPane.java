/*
 * Shows a UDict as a collapsible band and rebuilds an edited UDict from it through getDict. With a
 * column list, makeComponents lays out one row per column: it creates any missing sub-dictionary
 * or string entry in the held dict, nests DictPanes for sub-columns and uses StringPanes for
 * single columns. Without a column list, it lists the sorted keys through the scroll-bar window by
 * way of makeObjectPane. In a pane that is not the top of the content, the value under the null
 * key is drawn in a separate nullKeyedPane, which the parent places beside this pane's expand
 * label.
 */
package jp.ac.ixteria.db.utlf.gui.general;

import java.awt.GridBagConstraints;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JComponent;

import jp.ac.ixteria.db.utlf.UTLFForm;
import jp.ac.ixteria.db.utlf.content.UArray;
import jp.ac.ixteria.db.utlf.content.UDict;
import jp.ac.ixteria.db.utlf.content.UFalse;
import jp.ac.ixteria.db.utlf.content.UNull;
import jp.ac.ixteria.db.utlf.content.UObject;
import jp.ac.ixteria.db.utlf.content.UString;
import jp.ac.ixteria.db.utlf.content.UTrue;
import jp.ac.ixteria.edb.gui.EdbGUI;
import jp.ac.ixteria.edb.gui.EdbLabel;
import jp.ac.ixteria.edb.gui.EdbPanel;

/**
 * 一般オブジェクトエディタの一般オブジェクトバンド
 */
public final class DictPane extends ObjectPane
{
  //####################### データ系

  /**
   * 入力に従って更新してできあがるディクショナリを取得する.
   * @return UDict
   */
  UDict getDict() {
    // Rebuilds the dict in keyList order, then appends entries added to dict since; for the null
    // key the separate nullKeyedObjectPane wins,
    // and keys whose band was never built keep the original object.
    UDict ud = new UDict();
    for (int i = 0; i < keyList.size(); ++i) {
      String kn = keyList.get(i);
      if (UDict.isNullKey(kn) && nullKeyedObjectPane != null)
	ud.addObject(kn, nullKeyedObjectPane.getObject());
      else
	ud.addObject(kn, objectPanes[i] != null ? objectPanes[i].getObject() : dict.getObject(kn));
    }
    // Keys missing from the snapshot, such as entries that column layout put into dict after the
    // constructor captured keyList, are appended in sorted order.
    for (String kn : dict.getSortedKeyList())
      if (!keyList.contains(kn))
	ud.addObject(kn, dict.getObject(kn));
    return ud;
  }

  @Override
  UObject getObject() { return getDict(); }
  /**
   * もとになるディクショナリ
   */
  UDict dict;

  /**
   * columns is the form's column schema, or null for the generic key listing; topOfContent marks
   * the outermost pane, which lists the null key inline.
   */
  List<UTLFForm.Column> columns;
  boolean topOfContent = false;

  ObjectPane objectPanes[];

  List<String> keyList;

  /**
   * 何重ものバンドを表示する場合のアイコンのピクセル数
   */
  private static final int ICON_X = 2;

  //####################### コンストラクタ系

  DictPane(UTLFGeneralEditor ed, UDict d, List<UTLFForm.Column> cols) {
    this(ed, d, cols, false);
  }

  DictPane(UTLFGeneralEditor ed, UDict d, List<UTLFForm.Column> cols, boolean top) {
    super(ed);
    dict = d;
    columns = cols;
    topOfContent = top;
    setBorder(EdbGUI.dashedBorder);
    makeExpandLabel();
    // The separate pane is made only for a nested dict that has a value under the empty-string
    // key; makeComponents fills it later.
    if (!topOfContent && d.getObject("") != null)
      nullKeyedPane = new EdbPanel();
    // keyList is a snapshot of the sorted keys, and objectPanes is indexed in step with it; a
    // scroll bar appears only beyond LIMIT_N_OBJECTS keys.
    keyList = new ArrayList<>(dict.getSortedKeyList());
    objectPanes = new ObjectPane[keyList.size()];
    if (keyList.size() > LIMIT_N_OBJECTS)
      vbar = new ObjectScrollBar(this, keyList.size());
    makeComponents();
    addMouseListener(editor);
  }


  //####################### 編集機能

  @Override
  boolean startEdit() { return false; } // DictPaneは編集管理されない。

  @Override
  boolean endEdit() { return true; } // DictPaneは編集管理されない。

  /**
   * A parent DictPane places this label in column 0 beside the nested pane to indent it, and
   * makeComponents shows or hides it with the expansion.
   */
  EdbLabel indentLabel = new EdbLabel("　", EdbGUI.SMALL_FONT);

  EdbPanel nullKeyedPane = null;

  ObjectPane nullKeyedObjectPane = null;

  EdbPanel getNullKeyedPane() { return nullKeyedPane; }

  //####################### コンポーネント系

  @Override
  void makeComponents() {
    if (expand)
      expandLabel.setIcon(dict.size() > 0 ? EdbGUI.ICON_DOWN : EdbGUI.ICON_DOWN_disabled);
    else
      expandLabel.setIcon(dict.size() > 0 ? EdbGUI.ICON_RIGHT : EdbGUI.ICON_RIGHT_disabled);
    removeAll();
    if (nullKeyedPane != null)
      nullKeyedPane.removeAll();
    if (columns != null) {
      if (expand) {
	int y = 0;
	for (UTLFForm.Column co : columns) {
	  String kn = co.getName();
	  EdbLabel l;
	  // Each column takes two grid rows: row y holds the name label across two cells plus the
	  // type, prefix, value and postfix cells, and row y+1 holds any nested band.
	  l = new EdbLabel(kn, EdbGUI.SMALL_FONT); l.setBorder(EdbGUI.etchedBorder); add(y, 0, 2, l, GridBagConstraints.NORTHWEST);
	  if (! co.hasSubColumn()) {
	    l = new EdbLabel(co.getType(), EdbGUI.SMALL_FONT); add(y, 2, l, GridBagConstraints.NORTH);
	  }
	  UObject uo = dict.getObject(kn);
	  if (co.hasSubColumn()) {
	    // A missing value is created and stored in dict, so laying out a form changes the held
	    // dictionary even before any edit.
	    if (uo == null) {
	      uo = new UDict();
	      dict.putObject(kn, uo);
	    }
	    DictPane dp = new DictPane(editor, (UDict)uo, co.getSubColumns());
	    add(y, 2, dp.getExpandLabel(), GridBagConstraints.WEST);
	    EdbPanel np = dp.getNullKeyedPane();
	    if (np != null)
	      add(y, 3, np, GridBagConstraints.WEST);
	    add(y + 1, 2, 4, dp);
	  }
	  else if (co.isSingleColumn()) {
	    if (uo == null) {
	      uo = new UString();
	      dict.putObject(kn, uo);
	    }
	    l = new EdbLabel(co.getPrefix(), EdbGUI.SMALL_FONT); add(y, 3, l);
	    StringPane sp = new StringPane(editor, (UString)uo, 512);
	    sp.setToolTipText(co.getDescription());
	    add(y, 4, sp, GridBagConstraints.NORTHWEST);
	    l = new EdbLabel(co.getPostfix(), EdbGUI.SMALL_FONT); add(y, 5, l);
	    sp.showText();
	  }
	  else if (uo != null) {
	    // Neither sub column nor single column, has UObject content.
	    if (uo instanceof UDict) {
	      // A dict value under a column without sub-columns is nested with no schema and indented
	      // by its own indentLabel.
	      DictPane dp = new DictPane(editor, (UDict)uo, null);
	      add(y, 3, dp.getExpandLabel(), GridBagConstraints.WEST);
	      EdbPanel np = dp.getNullKeyedPane();
	      if (np != null)
		add(y, 4, np, GridBagConstraints.WEST);
	      add(y + 1, 0, dp.indentLabel);
	      add(y + 1, 1, 4, dp);
	    }
	    else if (uo instanceof UArray) {
	      // An array goes on the next row, with its scroll bar, if it has one, placed to its left
	      // in column 2.
	      ArrayPane ap = new ArrayPane(editor, uo.asArray());
	      add(y + 1, 4, ap);
	      JComponent aco = ap.getScrollBar();
	      if (aco != null)
		add(y + 1, 2, aco);
	    }
	    else if (uo instanceof UTrue || uo instanceof UFalse || uo instanceof UNull) {
	      // UBoolean and UNull are not shown here.
	    }
	    else if (uo instanceof UString) {
	      l = new EdbLabel(co.getPrefix(), EdbGUI.SMALL_FONT); add(y, 3, l);
	      StringPane sp = new StringPane(editor, (UString)uo, 512);
	      add(y, 4, sp, GridBagConstraints.NORTHWEST);
	      l = new EdbLabel(co.getPostfix(), EdbGUI.SMALL_FONT); add(y, 5, l);
	      sp.showText();
	    }
	    else {
	      // Any other value is shown as a plain label of its text.
	      l = new EdbLabel(uo.getText()); add(y, 4, l, GridBagConstraints.NORTHWEST);
	    }
	  }
	  y += 2;
	}
	addPadding(y++, 16);
	setVisible(true);
	if (indentLabel != null)
	  indentLabel.setVisible(true);
      }
      else {
	// Collapsing hides the whole pane; its expand label stays visible because the parent's grid
	// holds it.
	setVisible(false);
	if (indentLabel != null)
	  indentLabel.setVisible(false);
      }
    }
    else {
      // The null-key value is rebuilt into nullKeyedPane on each call, and the previous band is
      // passed to makeObjectPane.
      if (!topOfContent && dict.hasNodeObject()) {
	UObject uo = dict.getObject("");
	nullKeyedObjectPane =
	  makeObjectPane(nullKeyedPane, 0, 0, "(" + uo.getEN() + ")", nullKeyedObjectPane, uo);
      }
      if (expand) {
	int y = 0;
	for (int n = 0; n < LIMIT_N_OBJECTS; ++n) {
	  int nth = n + (vbar != null ? vbar.getValue() : 0);
	  if (nth >= keyList.size())
	    break;
	  String kn = keyList.get(nth);
	  // The null key gets a row labelled "(null)" only in the top pane; in nested panes it is left
	  // to nullKeyedPane, so its slot in objectPanes stays empty.
	  if (topOfContent || ! UDict.isNullKey(kn)) {
	    EdbLabel l = new EdbLabel(UDict.isNullKey(kn) ? "(null)" : kn, EdbGUI.SMALL_FONT);
	    l.setBorder(EdbGUI.etchedBorder); add(y, 0, 2, l, GridBagConstraints.NORTHWEST);
	    UObject uo = dict.getObject(kn);
	    objectPanes[nth] = makeObjectPane(this, y, 0, "(" + uo.getEN() +")", objectPanes[nth], uo);
	    y += 2;
	  }
	}
	addPadding(y++, 16);
	setVisible(true);
	if (indentLabel != null)
	  indentLabel.setVisible(true);
	if (vbar != null)
	  vbar.setVisible(true);
      }
      else {
	setVisible(false);
	if (indentLabel != null)
	  indentLabel.setVisible(false);
	if (vbar != null)
	  vbar.setVisible(false);
      }
    }
    revalidate();
  }

}
