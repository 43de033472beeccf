/*
 * A text pane holding a URL, which EdbFile.openURL opens when the pane is clicked while not
 * editable or when its popup item is chosen. Any other click or action command goes to
 * EdbTextPane.
 */
package jp.ac.ixteria.edb.gui;

import java.awt.event.ActionEvent;
import java.awt.event.MouseEvent;

import jp.ac.ixteria.db.common.MLText;
import jp.ac.ixteria.db.common.TextUtility;
import jp.ac.ixteria.edb.EdbFile;

/**
 * URLを表すコンポーネント
 * クリックまたはメニュー指定によってURLを開く.
 */
public class EdbURLPane extends EdbTextPane{
    /** URLを開くアクションに対するコマンド名 */
    public static final String Act_OpenThisURL="jp.ac.ixteria.edb.gui.EdbURLPane.OpenThisURL";
    /**
     * コンストラクタ
     * @param eo EdbEditorOwner
     * @param tit タイトル
     * @param pre プレフィックス
     * @param text テキスト
     * @param post ポストフィックス
     */
    public EdbURLPane(EdbEditorOwner eo,MLText tit,String pre,String text,String post){
	super(eo,false,tit,pre,text,post);
    }
    /**
     * MouseListenerメソッドをオーバライド
     */
    @Override
    public void mouseClicked(MouseEvent me){
	// A click opens the URL only while the pane is not editable and isSimpleButton1Click2 accepts
	// it; in edit mode the click reaches the text pane.
	if(!isEditable()&&isSimpleButton1Click2(me))EdbFile.openURL(getEDB(),getText());
	else super.mouseClicked(me);
    }
    /**
     * URLを開くのメニュー項目を作る．
     */
    @Override
    protected void makePopupItems(){
	EdbBrowser browser=getBrowser();
	// Enabled only when the text is valid; it sits above the inherited items, separated from them.
	browser.popupAdd(new EdbMenu.Item(
			     new MLText("このURLを開く","Open this URL"),
			     this,Act_OpenThisURL,TextUtility.textIsValid(getText())));
	browser.popupSeparator();
	super.makePopupItems();
    }
    /**
     * ActionListenerメソッドをオーバライド
     * @param ae ActionEvent
     */
    @Override
    public void actionPerformed(ActionEvent ae){
	// Commands other than Act_OpenThisURL go to the superclass.
	switch(ae.getActionCommand()){
	case Act_OpenThisURL:
	    EdbFile.openURL(getEDB(),getText());
	    break;
	default:
	    super.actionPerformed(ae);
	}
    }
}
