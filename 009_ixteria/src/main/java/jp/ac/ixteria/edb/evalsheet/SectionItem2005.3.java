package jp.ac.ixteria.edb.evalsheet;

import java.awt.Color;
import java.awt.Component;
import java.awt.GridBagConstraints;
import java.awt.dnd.DnDConstants;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;

import javax.swing.AbstractAction;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JPopupMenu;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.SwingConstants;
import javax.swing.text.JTextComponent;
import javax.swing.text.Keymap;

import jp.ac.ixteria.db.common.MLText;
import jp.ac.ixteria.db.common.TextUtility;
import jp.ac.ixteria.edb.EdbTableCondition;
import jp.ac.ixteria.edb.gui.EdbCursor;
import jp.ac.ixteria.edb.gui.EdbDnD;
import jp.ac.ixteria.edb.gui.EdbGUI;
import jp.ac.ixteria.edb.gui.EdbLabel;
import jp.ac.ixteria.edb.gui.EdbMenu;
import jp.ac.ixteria.edb.gui.EdbPanel;
import jp.ac.ixteria.edb.gui.EdbTableBrowser;

/**
 * <p>
 * 2005年版教育研究点検・評価自己点検報告書のアイテム
 * </p>
 * <p>
 * このクラスは抽象クラスである．継承して使用すること
 * </p>
 * 
 * 
 */
abstract class SectionItem2005 extends SectionItem {
	private ESSection2005 mySection;
	Color bgc = Color.WHITE;

	/**
	 * アイテムのフィールドの種類
	 */
	private enum FieldType {
		FT_TEXT, FT_TEXTAREA, FT_CH021, FT_CH1, FT_CH081, FT_CH234, FT_CH34
	}

	/**
	 * フィールド１の種別とテキストの値
	 */
	String valueKind = "";
	String valueText = "";
	/**
	 * 本体パネル
	 */
	EdbPanel panel;
	/**
	 * フィールド２の値：A
	 */
	double valueA;
	/**
	 * フィールド３の値：B
	 */
	double valueB;
	/**
	 * フィールド４の値：C
	 */
	double valueC;
	/**
	 * フィールドAの種別のJComboBox
	 */

	JComboBox fieldKind;
	/**
	 * フィールド１のテキストの選択肢とフィールドAの種別の選択肢
	 */
	String fieldTextItems[];
	CBItemObj fieldKindItems[];
	CBItemObj fieldKind_SelectedObject;
	/**
	 * 種別選択が有効なアイテムか否か
	 */
	boolean isAKindItem = false;
	/**
	 * アイテムの各値設定で使用．サブクラスで定義する．
	 */
	ItemField itemFields[];

	/**
	 * 各フィールドのパネル
	 */
	protected FieldPanel panel_fieldText = null;
	protected FieldPanel panel_valueA = null;
	protected FieldPanel panel_valueB = null;
	protected FieldPanel panel_valueC = null;
	protected FieldPanel panel_result = null;

	/**
	 * Builds the field panels from itemFields, using slot 0 for the text and 1 to 3 for A, B and
	 * C. A null slot is skipped. Subclass GUI and display hooks run after the built-in fields
	 * exist.
	 */
	void makeGUI() {
		// フィールドパネル作成
		if (itemFields != null) {
			// フィールド１
			if (itemFields[0] != null) {
				JTextComponent fieldText = null;
				if (itemFields[0].type == FieldType.FT_TEXT) {
					fieldText = makeTextArea(valueText, 60, 1);
					// EDB-derived text is read-only and filled by drag and drop. A click opens one
					// seeker per table condition.
					if (textIsDerivedFromEDB()) {
						fieldText.setEditable(false);
						fieldText.setText("(EDBの登録情報を選んでドラッグアンドドロップして下さい)");
						fieldText.setBackground(Color.LIGHT_GRAY);
						fieldText.addMouseListener(new TextMouseListener(this) {
							@Override
							public void mouseClicked(MouseEvent me) {
								for (EdbTableCondition tcon : getTableConditions()) {
									EdbTableBrowser.createSeeker(getEDB(), item, tcon, "REF",
											getPersonEID());
								}

							}

						});
					}
				} else {
					fieldText = makeTextArea(valueText, 60, 10);
				}
				fieldText.addMouseListener(this);
				//Combo Box項目
				JComboBox<String> cb = null;
				if (fieldTextItems != null) {
					cb = new JComboBox<String>(fieldTextItems);
					cb.setFont(EdbGUI.MENU_FONT);
					cb.setOpaque(ESCommon.batchProcessing);
					cb.addActionListener(new ActionListener() {

						@Override
						public void actionPerformed(ActionEvent ae) {
							Object co = ae.getSource();
							if (co instanceof JComboBox) {
								if (panel_fieldText != null) {
									// Index 0 is treated as a placeholder and is never copied.
									// After any pick the box goes back to 0, so the same choice
									// can be picked again. That reset fires this listener once
									// more, and the > 0 test makes the second call do nothing.
									if (((JComboBox) co).getSelectedIndex() > 0) {
										Object o = ((JComboBox) co).getSelectedItem();
										if (o instanceof String) {
											String s = (String) o;
											if (TextUtility.textIsValid(s)) {
												panel_fieldText.setText(s);
												recalc();
											}
										}
									}
									((JComboBox) co).setSelectedIndex(0);
								}
							}
						}
					});
					// When a list of choices exists, the text can only be set through the combo
					// box, not typed.
					fieldText.setEditable(false);
				}
				panel_fieldText = makeTitledTextItem(itemFields[0].title, "", cb, fieldText,
						getTableConditions(), itemFields[0].postfix,
						getPubMedImportable(), getCiNiiImportable());
				// cut, copy, paste and mousePopupShow reach the text component through textHolder,
				// so it must be set right after the panel is built.
				panel_fieldText.textHolder = fieldText;

				// The text field takes all 7 columns of row 0. Row 1 holds A, ×, B, ×, C, = and
				// the result in columns 0 to 6.
				panel.add(panel_fieldText, makeGBConstraints(0, 0, 7, 1.0, GridBagConstraints.WEST));
				panel_fieldText.addMouseListener(this);
			}
			// 数値からの計算系の場合
			if (mySection.myCategory.isSummable()) {
				// フィールド２：A
				if (itemFields[1] != null) {
					// With kind choices, A shows the value of the selected kind, which recalc
					// copies into A's field.
					if (fieldKindItems != null)// 選択ボックスがある場合
						panel_valueA = makeTitledKindItemA(itemFields[1].title, "A",
								fieldKindItems, itemFields[1].postfix);
					else {
						JComponent fieldA = makeField(itemFields[1], valueA);
						panel_valueA = makeTitledItem(itemFields[1].title, "A", fieldA,
								itemFields[1].postfix);
					}
					panel.add(panel_valueA, makeGBConstraints(1, 0, 1, 1.0, GridBagConstraints.CENTER));
					panel_valueA.addMouseListener(this);
				}
				// フィールド３：B
				if (itemFields[2] != null) {
					JComponent fieldB = makeField(itemFields[2], valueB);
					panel.add(new EdbLabel(" × "), makeGBConstraints(1, 1, 1, 1.0, GridBagConstraints.CENTER));
					panel_valueB = makeTitledItem(itemFields[2].title, "B", fieldB,
							itemFields[2].postfix);
					panel.add(panel_valueB, makeGBConstraints(1, 2, 1, 1.0, GridBagConstraints.CENTER));
					panel_valueB.addMouseListener(this);
				}
				// フィールド４：C
				if (itemFields[3] != null) {
					JComponent fieldC = makeField(itemFields[3], valueC);
					panel.add(new EdbLabel(" × "), makeGBConstraints(1, 3, 1, 1.0, GridBagConstraints.CENTER));
					panel_valueC = makeTitledItem(itemFields[3].title, "C", fieldC,
							itemFields[3].postfix);
					panel.add(panel_valueC, makeGBConstraints(1, 4, 1, 1.0, GridBagConstraints.CENTER));
					panel_valueC.addMouseListener(this);
				}

				// A×B×C
				panel.add(new EdbLabel(" ＝ "), makeGBConstraints(1, 5, 1, 1.0, GridBagConstraints.CENTER));
				// 結果
				panel_result = makeTitledItem("結果", "", makeResultField(valueResult), "");
				panel.add(panel_result, makeGBConstraints(1, 6, 1, 1.0, GridBagConstraints.EAST));
				panel_result.addMouseListener(this);
			}
			if (eidIsValid())
				setEID(valueEID);
		} // if(itemFields!=null)
		// 各アイテムのGUI作成
		itemMakeGUI();
		// 指定した値を画面に表示
		itemShow();

		panel.addMouseListener(this);
		// Dragging the item panel starts a move of this item.
		EdbDnD.createDefaultDragGestureRecognizer(panel, DnDConstants.ACTION_MOVE, this);
	}

	/**
	 * サブクラスでのGUI作成
	 */
	protected void itemMakeGUI() {
	}

	/**
	 * サブクラスでの値の表示
	 */
	protected void itemShow() {
	}

	/**
	 * 合計もしくは総合得点を表示するフィールドを作成する．
	 * 
	 * @param value 設定する値
	 * @return 作成されたTextField
	 */
	protected JTextField makeResultField(double value) {
		// Width 5, one column wider than the default value field.
		JTextField fieldTotal = makeValueField(value, 5);
		JTextField tf = fieldTotal;
		tf.setEditable(false);
		tf.setBackground(Color.LIGHT_GRAY);
		tf.setHorizontalAlignment(SwingConstants.CENTER);
		return fieldTotal;
	}

	/**
	 * 指定した値を表示するフィールドを作成する．
	 * 
	 * @param value 設定する値
	 * @return 作成されたTextField
	 */
	protected JTextField makeValueField(double value, int size) {
		JTextField tf;
		// 0 is shown as an empty field rather than "0.0".
		if (value != 0) {
			tf = new JTextField(String.valueOf(value), size);
		} else {
			tf = new JTextField("", size);
		}
		tf.setFont(EdbGUI.NORMAL_FONT);
		return tf;
	}
	protected JTextField makeTextField(String value, int size) {
		JTextField tf = new JTextField(value, size);
		tf.setFont(EdbGUI.NORMAL_FONT);
		return tf;
	}

	protected JTextArea makeTextArea(String value, int width, int height) {
		JTextArea ta = new JTextArea(value, height, width);
		ta.setFont(EdbGUI.NORMAL_FONT);
		ta.setBorder(EdbGUI.etchedBorder);
		ta.setLineWrap(true);
		Keymap km = ta.getKeymap();
		// Enter moves focus instead of inserting a newline. The focus loss then triggers recalc
		// through focusLost, when addItemListener was called on this component.
		km.addActionForKeyStroke(
				KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0),
				new AbstractAction() {
					@Override
					public void actionPerformed(ActionEvent ae) {
						Object co = ae.getSource();
						if (co instanceof Component) {
							((Component) co).transferFocus();
						}
					}
				});
		return ta;
	}

	/**
	 * フィールド値表示用のJTextFieldの作成
	 * 
	 * @param value 表示する値
	 * @return 作成されたText Field
	 */
	protected JTextField makeValueField(double value) {
		return makeValueField(value, 4);
	}

	// 書き込み禁止とする
	void fixTextField(JTextField tf) {
		tf.setEditable(false);
		tf.setBackground(Color.LIGHT_GRAY);
	}

	@Override
	void recalculation() {
		if(mySection.myCategory.isSummable()){
			// Starts at 1 and multiplies in only the fields that exist. For example, A=3, B=2 and
			// no C gives 6. With none of A, B or C defined the result stays 1, and any zero field
			// makes it 0.
			valueResult = 1;
			if (itemFields != null) {
				if (itemFields[1] != null)
					valueResult *= valueA;
				if (itemFields[2] != null)
					valueResult *= valueB;
				if (itemFields[3] != null)
					valueResult *= valueC;
			}
		}
	}

	private void recalc() {
		if (panel_fieldText != null) {
			String s = panel_fieldText.getText();
			// Safe to index here because panel_fieldText is only created when itemFields[0] is
			// non-null. For FT_TEXT, any line breaks are folded into one line and shown back in
			// the field.
			if (itemFields[0].type == FieldType.FT_TEXT) {
				String s2 = TextUtility.textToOneLine(s);
				if (!s.equals(s2))
					panel_fieldText.setText(s2);
				s = s2;
			}
			// This must match the placeholder string set above, so that the hint shown for
			// EDB-derived text is stored as an empty value and never as user text.
			if ("(EDBの登録情報を選んでドラッグアンドドロップして下さい)".equals(s))
				s = "";
			// Compared before assigning, so notifyModified fires only on a real change.
			if (!valueText.equals(s)) notifyModified();
			valueText = s;
			if (!textIsAvailable(valueText)){
				panel_fieldText.setBackground(Color.YELLOW);
			} else if (eidIsValid()) {
				panel_fieldText.setBackground(Color.CYAN);
			} else
				panel_fieldText.setBackground(Color.WHITE);
		}
		// Needs fieldKind to be built and to hold a selected CBItemObj. The kind's value is
		// written into A's text field before A is read below, so this step has to run first.
		if (isAKindItem) {
			fieldKind_SelectedObject = (CBItemObj) fieldKind.getSelectedItem();
			String s = fieldKind_SelectedObject.getID();
			if (!valueKind.equals(s)) notifyModified();
			valueKind = s;
			if (panel_valueA != null) {
				((JTextField) panel_valueA.valueHolder).setText(fieldKind_SelectedObject.getValue());
			}
		}
		// A zero value is highlighted yellow as missing input. Zero and blank cannot be told
		// apart, because makeValueField shows 0 as empty.
		if (panel_valueA != null) {
			double v = panel_valueA.getValue();
			if(valueA != v) notifyModified();
			valueA = v;
			panel_valueA.setBackground(valueA == 0 ? Color.YELLOW : Color.WHITE);
		}
		if (panel_valueB != null) {
			double v = panel_valueB.getValue();
			if(valueB != v) notifyModified();
			valueB = v;
			panel_valueB.setBackground(valueB == 0 ? Color.YELLOW : Color.WHITE);
		}
		if (panel_valueC != null) {
			double v = panel_valueC.getValue();
			if(valueC != v) notifyModified();
			valueC = v;
			panel_valueC.setBackground(valueC == 0 ? Color.YELLOW : Color.WHITE);
		}
		// Runs after A, B and C are read, so the product uses the values just entered. The section
		// total is refreshed last, after this item's result.
		recalculation();
		if (panel_result != null) {
			( (JTextField)(panel_result.valueHolder)).setText(valueResult != 0 ? 
					TextUtility.textFromReal(1, valueResult) : "");
			panel_result.setBackground(ESCommon.ES_getBGC(getState()));
		}
		mySection.refreshTotal();
	}

	/**
	 * アイテム内のフォーカスが変わった場合にセクションのフォーカスも要求する
	 */
	@Override
	public void focusGained(FocusEvent e) {
		mySection.requestSelect(this);
	}

	@Override
	public void focusLost(FocusEvent e) {
		recalc();
	}

	/**
	 * ポップアップメニューの処理
	 */
	private JPopupMenu itemPopupMenu = null;

	@Override
	public void actionPerformed(ActionEvent ae) {
		switch (ae.getActionCommand()) {
		case "jp.ac.ixteria.edb.evalsheet.SectionItem.HideDescription":
			hideDescription();
			break;
		case "jp.ac.ixteria.edb.gui.EdbGUI.Cut":
			if (panel_fieldText != null)
				panel_fieldText.textHolder.cut();
			break;
		case "jp.ac.ixteria.edb.gui.EdbGUI.Copy":
			if (panel_fieldText != null)
				panel_fieldText.textHolder.copy();
			break;
		case "jp.ac.ixteria.edb.gui.EdbGUI.Paste":
			if (panel_fieldText != null)
				panel_fieldText.textHolder.paste();
			break;
		case "jp.ac.ixteria.edb.gui.EdbGUI.Duplicate":
			mySection.duplicateItem(this);
			break;
		case "jp.ac.ixteria.edb.gui.EdbGUI.Delete":
			mySection.removeItem(this);
			break;
		case "jp.ac.ixteria.edb.evalsheet.SectionItem.MoveToTop":
			mySection.moveTopItem(this);
			break;
		case "jp.ac.ixteria.edb.evalsheet.SectionItem.MoveToPrevious":
			mySection.movePreviousItem(this);
			break;
		case "jp.ac.ixteria.edb.evalsheet.SectionItem.MoveToNext":
			mySection.moveNextItem(this);
			break;
		case "jp.ac.ixteria.edb.evalsheet.SectionItem.MoveToLast":
			mySection.moveEndItem(this);
			break;
		// Every other command, such as Enter in a JTextField or a change in a combo box registered
		// through addItemListener, only recomputes the item.
		default://ComboBox表項目の選択による変更を認識するため
			recalc();
			break;
		}
	}

	@Override
	public void mouseClicked(MouseEvent e) {
		recalc();
		mySection.requestSelect(this);
	}

	/**
	 * ポップアップメニュー表示
	 * 
	 * @param e
	 */
	protected void mousePopupShow(MouseEvent e) {
		Component c = e.getComponent();
		itemPopupMenu = null;
		// The clipboard menu is offered only on the editable text holder. A click on the item
		// panel gives the item menu instead. Other components get no menu.
		if (panel_fieldText != null && c == panel_fieldText.textHolder &&
				panel_fieldText.textHolder.isEditable()) {
			itemPopupMenu = new JPopupMenu();
			itemPopupMenu.add(new EdbMenu.Item(EdbGUI.mlt_Cut, this, "jp.ac.ixteria.edb.gui.EdbGUI.Cut"));
			itemPopupMenu.add(new EdbMenu.Item(EdbGUI.mlt_Copy, this, "jp.ac.ixteria.edb.gui.EdbGUI.Copy"));
			itemPopupMenu.add(new EdbMenu.Item(EdbGUI.mlt_Paste, this, "jp.ac.ixteria.edb.gui.EdbGUI.Paste"));
		} else if (c == panel) {
			itemPopupMenu = new JPopupMenu();
			int allNum = mySection.getNumberOfItems();
			int myIdx = mySection.getItemIndex(this);
			// Shown 1-based. For example, index 0 is "Item 1".
			itemPopupMenu.add(new EdbMenu.Item(new MLText("(アイテム" + (myIdx + 1) + ")",
					"(Item " + (myIdx + 1) + ")"), false));
			itemPopupMenu.add(new EdbMenu.Item(EdbGUI.mlt_Duplicate, this, "jp.ac.ixteria.edb.gui.EdbGUI.Duplicate"));
			itemPopupMenu.add(new EdbMenu.Item(EdbGUI.mlt_Delete, this, "jp.ac.ixteria.edb.gui.EdbGUI.Delete"));
			itemPopupMenu.add(new EdbMenu.Item(new MLText("最初に移動", "Move to Top"), this,
					"jp.ac.ixteria.edb.evalsheet.SectionItem.MoveToTop", myIdx > 0));
			itemPopupMenu.add(new EdbMenu.Item(new MLText("前に移動", "Move to Previous"), this,
					"jp.ac.ixteria.edb.evalsheet.SectionItem.MoveToPrevious", myIdx > 0));
			itemPopupMenu.add(new EdbMenu.Item(new MLText("後ろに移動", "Move to Next"), this,
					"jp.ac.ixteria.edb.evalsheet.SectionItem.MoveToNext", myIdx < (allNum - 1)));
			itemPopupMenu.add(new EdbMenu.Item(new MLText("最後に移動", "Move to Last"), this,
					"jp.ac.ixteria.edb.evalsheet.SectionItem.MoveToLast", myIdx < (allNum - 1)));
		}
		// A menu with no entries is dropped, so itemPopupMenu is null whenever nothing is shown.
		if (itemPopupMenu != null && itemPopupMenu.getComponentCount() > 0) {
			itemPopupMenu.show(e.getComponent(), e.getX() + 8, e.getY());
		} else {
			itemPopupMenu = null;
		}
	}

	@Override
	public void mousePressed(MouseEvent e) {
		// Checked on both press and release because platforms report the popup trigger on
		// different events.
		if (e.isPopupTrigger()) mousePopupShow(e);
	}

	@Override
	public void mouseReleased(MouseEvent e) {
		if (e.isPopupTrigger()) mousePopupShow(e);
	}

	@Override
	public void mouseEntered(MouseEvent e) {
		EdbCursor.setHandCursor(e);
		e.getComponent();
		ESCommon.clearAssistMsg();
		ESCommon.showAssistMsg(EdbGUI.mlt_PopupWillBeShown);
		if (getTableConditions() != null)
			ESCommon.showAssistMsg(new MLText("EDBに目的の情報が登録されている場合には「操作」メニューで，EDBの情報の一覧を表示し，目的の情報をアイテム内にドラッグアンドドロップして下さい．",
					"If target information is registered in EDB, show the list of information using [Operation] menu, then Drag the target information and Drop it into Item."));
	}

	@Override
	public void mouseExited(MouseEvent e) {
		e.getComponent();
		EdbCursor.setNormalCursor(e);
	}

	/**
	 * アイテムに変更があった場合のフィードバックを与える
	 * 
	 * @param tf 変更が可能な入力フィールド
	 */
	protected void addItemListener(JTextComponent tf) {
		if (tf instanceof JTextField) {
			( (JTextField) tf).addActionListener(this);
		}
		tf.addFocusListener(this);
	}

	/**
	 * アイテムに変更があった場合のフィードバックを与える
	 * 
	 * @param cb 変更可能な選択ボックス
	 */
	protected void addItemListener(JComboBox cb) {
		cb.addActionListener(this);
	};

	/**
	 * 項目名を持つアイテムフィールドを作成する．
	 * 
	 * @param title 項目名
	 * @param prefix 入力フィールドの直前に置くテキスト
	 * @param co 入力フィールドとなる部品
	 * @param postfix 入力フィールドの直後に置くテキスト
	 * @return 項目名が付けられたアイテムフィールドパネル
	 */
	FieldPanel makeTitledItem(String title, String prefix, JComponent co, String postfix) {
		// オブジェクトを入れるためのパネルを使用
		FieldPanel p = makeEtchedPanel(co);
		// x,y,obj,align
		p.add(0, 0, new EdbLabel(title + ": ", EdbGUI.SUPPLEMENT_FONT), GridBagConstraints.WEST);
		if (TextUtility.textIsValid(prefix)) {
			p.add(0, 1, new EdbLabel(prefix), GridBagConstraints.WEST);
		}
		p.add(0, 2, co, GridBagConstraints.WEST);
		if (TextUtility.textIsValid(postfix)) {
			p.add(0, 3, new EdbLabel(postfix), GridBagConstraints.WEST);
		}
		if (co instanceof JTextComponent) {
			JTextComponent tf = (JTextComponent) co;
			// Empty or unavailable text gets bgc, which is white unless a subclass changes it.
			if (!textIsAvailable(tf.getText())){
				p.setBackground(bgc);
			}
			addItemListener(tf);
		} else if (co instanceof JComboBox) {
			JComboBox cb = (JComboBox) co;
			// A combo box passed here must hold CBItemObj entries and have a selection, or the
			// cast or getValue fails.
			if (!textIsAvailable(((CBItemObj) (cb.getSelectedItem())).getValue())){
				p.setBackground(bgc);
			}
			addItemListener(cb);
		} else {
			System.err.println("makeTitledItem : Unknown class" + co.getClass());
		}
		return p;
	}

}
