/*
 * Shows and edits one date item of a data set, keeping a UDate in myDate alongside the text form
 * in myText. In display mode the date appears as text in textBox. startEdit swaps that box for a
 * DateEditor panel with a year spinner and month and day combo boxes, and endEdit reads the chosen
 * values back through setDate. setText, setDate and undo each write the year-month-day text into
 * both myText and the data set through putItemValue. setText and setDate push the previous UDate
 * to the editor's undo stack only when that text changes, and undo later restores such a UDate.
 */
package jp.ac.ixteria.db.mtmp2;

import java.awt.Color;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.text.ParseException;

import javax.swing.JComboBox;
import javax.swing.JPopupMenu;
import javax.swing.JSpinner;
import javax.swing.SpinnerNumberModel;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import jp.ac.ixteria.db.common.MLText;
import jp.ac.ixteria.db.common.TextUtility;
import jp.ac.ixteria.db.utlf.content.UDate;
import jp.ac.ixteria.edb.gui.EdbCursor;
import jp.ac.ixteria.edb.gui.EdbGUI;
import jp.ac.ixteria.edb.gui.EdbLabel;
import jp.ac.ixteria.edb.gui.EdbMenu;
import jp.ac.ixteria.edb.gui.EdbPanel;

public class MDatePane extends MTextPane{

	/**
	 * The constructor replaces this with a date parsed from myText once the superclass has set
	 * myText up.
	 */
	UDate	myDate=new UDate("");	

	MDatePane(CEditor eo,MSet ms,MItem it){
		super(eo,ms,it);
		myDate=new UDate(myText);
	}
	
	/**
	 * The combo box shows name through toString, while value carries the number. A value of 0
	 * stands for the blank choice.
	 */
	static class CBItemObj{					// コンボボックス選択肢あつかいのオブジェクト
		String name;
		int value;
		CBItemObj(String n,int v){name=n;value=v;}
		public String toString(){return name;}	// コンボボックスの選択肢を作成してくれる。
		public int getValue(){return value;}
	}
	
	class DateEditor implements ActionListener,MouseListener,ChangeListener{
		EdbPanel		ymdPanel;
		SpinnerNumberModel	yModel;
		JSpinner 		year;			// SpinnerNumberModel使うので変数タイプに注意 JSpinner=>ChangeListener / JComboBox=>ActionListener
		JComboBox<CBItemObj> 	month;
		JComboBox<CBItemObj> 	day;
		UDate date;
		/**
		 * Thirteen and thirty-two entries, so that an index equals the month or day number and
		 * index 0 is the blank entry.
		 */
		CBItemObj[] mList = new CBItemObj[13];
		CBItemObj[] dList = new CBItemObj[32];
		DateEditor(UDate da){
			date=da;	
			// 初期表示のための準備
			int y=date.year();
			int m=date.month();
			int d=date.day();
			// Only an all-zero date is replaced by today, and the date field is replaced as well,
			// not just the shown values.
			if(y==0 && m==0 && d==0){				// 0000-00-00が与えられたときは、今日を表示。
				date=UDate.today();
				y=date.year();
				m=date.month();
				d=date.day();
			}
			// コンソール
			ymdPanel=new EdbPanel(Color.WHITE);		// コンソールをパネルに組み込む
			// The spinner range is 0 to 9999 in steps of 1, so year 0 can stand for blank.
			// SpinnerNumberModel throws IllegalArgumentException if y falls outside that range.
			yModel = new SpinnerNumberModel(y,0,9999,1);
			CBItemObj mSelected=mList[0]=new CBItemObj("",0);
			for(int i=1;i<=12;i++){				// 1-12月をつくる。0をブランクとして扱う。
				mList[i] = new CBItemObj(""+i,i); 	// new CBItemObj(表示用の文字,実際の値)
				if(i==m){mSelected=mList[i];}
			}
			if(m>=12){mSelected=mList[12];}			// 12月あるいは12月より後であれば12月を選択
			CBItemObj dSelected=dList[0]=new CBItemObj("",0);
			for(int i=1;i<=31;i++){				// 1-31日をつくる。0をブランクとして扱う。
				dList[i] = new CBItemObj(""+i,i); // new CBItemObj(表示用の文字,実際の値)
				if(i==d){dSelected=dList[i];}
			}
			if(d>=31){dSelected=dList[31];}			// 31日あるいは31日より後にすべき場合は31日を選択。
			year = new JSpinner(yModel);
			year.setFont(TEXT_FONT);
			month = new JComboBox<CBItemObj>(mList);
			month.setFont(TEXT_FONT);
			month.setSelectedItem(mSelected);
			day = new JComboBox<CBItemObj>(dList);
			day.setFont(TEXT_FONT);
			day.setSelectedItem(dSelected);
			ymdPanel.add(0,0,new EdbLabel("西暦",TEXT_FONT));
			ymdPanel.add(0,1,year);
			ymdPanel.add(0,2,new EdbLabel("年",TEXT_FONT));
			ymdPanel.add(0,3,month);
			ymdPanel.add(0,4,new EdbLabel("月",TEXT_FONT));
			ymdPanel.add(0,5,day);
			ymdPanel.add(0,6,new EdbLabel("日",TEXT_FONT));
			// 各種イベントを有効化
			year.addChangeListener(this);
			month.addActionListener(this);
			day.addActionListener(this);
			year.setOpaque(false);
			month.setOpaque(false);
			day.setOpaque(false);
			ymdPanel.addMouseListener(this);
		}				
		public void stateChanged(ChangeEvent e){}			// このクラスに他のstateChangedを加える場合はここに追加。通常は不要。
		UDate getDate(){							// 外部から編集結果の日付を返してもらうためのゲッター。
			// commitEdit moves text still being typed into the model. If it cannot be parsed, the
			// model keeps its last valid value.
			try{year.commitEdit();}catch(ParseException a){}	// 入力中のYearの値をきりのいいところで確定
			int y=yModel.getNumber().intValue();		// yearから数字をぬきとる
			int m=((CBItemObj)month.getSelectedItem()).getValue();	// monthから選択されている数字をぬきとる
			int d=((CBItemObj)day.getSelectedItem()).getValue();	// dayから選択されている数字をぬきとる
			// A blank in any of the three fields gives a blank date. For example, year 5, month
			// blank (0) and day 3 gives 5*0*3=0. The largest product, 9999*12*31, fits in an int.
			if(y*m*d==0)	return(new UDate());		// ブランクが選択された場合は0000-00-00をかえす。
			else	return(new UDate(y,m,d));		// それぞれのコンボボックスで選択された値からUDate実体をかえす。
		}
		public EdbPanel getPanel(){return(ymdPanel);}			// エディタ画面の外観を表すオブジェクトを返す。
		public void setToolTipText(String tip){
			ymdPanel.setToolTipText(tip);
			year.setToolTipText(tip);
			month.setToolTipText(tip);
			day.setToolTipText(tip);
		}
		public void setFont(Font f){
			ymdPanel.setFont(f);
			year.setFont(f);
			month.setFont(f);
			day.setFont(f);
		}
		// ポップアップメニュー
		private JPopupMenu 	pm;
		/**
		 * A new menu is built on every trigger, and its commands come back to this object's
		 * actionPerformed.
		 */
		void mousePopupShow(MouseEvent e){				// ポップアップメニューの表示
			pm=new JPopupMenu();
			pm.add(new EdbMenu.Item(new MLText("今日をセット"),this,Act_SetToday));	// メニューを作る
			pm.add(new EdbMenu.Item(EdbGUI.mlt_Delete,this,EdbGUI.Act_Delete));	// メニューを作る
			if(pm.getComponentCount()>0)pm.show(e.getComponent(),e.getX()+8,e.getY());
			else pm=null;
		}
		/**
		 * This command string differs from the outer class's Act_SetToday, so each actionPerformed
		 * only matches its own menu.
		 */
		static final String Act_SetToday	="jp.ac.ixteria.db.mtmp2.MDatePane.DateEditor.SetToday";
		public void actionPerformed(ActionEvent ae){			// ポップアップメニューのコマンドに従う処理
			switch(ae.getActionCommand()){
				case	Act_SetToday:
					date = UDate.today();
					// Indexing mList and dList by the date's fields assumes the month is between 1
					// and 12 and the day between 1 and 31.
					year.setValue(new Integer(date.year()));
					month.setSelectedItem(mList[date.month()]);
					day.setSelectedItem(dList[date.day()]);
					break;
				case	EdbGUI.Act_Delete:
					// Resetting all three controls to index 0 makes getDate return the blank date.
					date = new UDate(0,0,0);
					year.setValue(new Integer(0));
					month.setSelectedItem(mList[0]);
					day.setSelectedItem(dList[0]);
					break;
				default:	EdbGUI.defaultActionPerformed(ae);
			}
		}
		public void mouseClicked(MouseEvent e){}
		/**
		 * Both press and release are checked because which one is the popup trigger depends on the
		 * platform.
		 */
		public void mousePressed(MouseEvent e){
			if(e.isPopupTrigger())mousePopupShow(e);
		}						// ポップアップメニューを表示させる。
		public void mouseReleased(MouseEvent e){
			if(e.isPopupTrigger())mousePopupShow(e);
		}						// ポップアップメニューを表示させる。
		public void mouseEntered(MouseEvent e){							// マウスポインターをパネルの中に入れたとき
			// The hand cursor is set even when the item cannot be edited. Only the help message
			// depends on isEditable.
			EdbCursor.setHandCursor(e);
			if(!isEditable())return;							// 編集不能の場合は何もしない
			EdbGUI.clearAssistanceMessage();						// コンポーネントごとの説明をメッセージ欄に表示させる
			EdbGUI.showAssistanceMessage(EdbGUI.mlt_PopupWillBeShown);			// 右クリックでポップアップメニューがでるかもしれないことをお知らせ。
		}
		public void mouseExited(MouseEvent e){							// マウスポインターがパネルの外に出たとき
			EdbCursor.setNormalCursor(e);
		}
	}
	
// 入力データの形を変換する文字列→UDate	
	public boolean setText(String s){					// 文字列から日付を設定する。空の場合は0000-00-00とする。
		// Empty or invalid input is stored as the all-zero date. The method returns true in every
		// case.
		if(!TextUtility.textIsValid(s))s="0000-00-00";
		UDate d=new UDate(s);
		if(!myDate.getYMDText().equals(d.getYMDText()))editor.editorUndoPush(this,myDate);		// 内容が変化した場合のみUNDOに保存。
		myDate=d;
		myText=d.getYMDText();
		mset.putItemValue(item,myText);
		return(true);
	}
	
// UDate保持のためのメソッド
	UDate getDate(){return(myDate);}						// データ構造との連携のためのメソッド
	/**
	 * Unlike undo, this neither redraws nor notifies, so callers such as cut, delete and setToday
	 * do that afterwards.
	 */
	void setDate(UDate d){							// データ構造との連携のためのメソッド
		if(!myDate.getYMDText().equals(d.getYMDText()))editor.editorUndoPush(this,myDate);		// 内容が変化した場合のみUNDOに保存。
		myDate=d;
		myText=d.getYMDText();
		mset.putItemValue(item,myText);
	}
	
// UNDO/REDO
	public boolean undo(Object o){
		// Anything other than a UDate is refused with false and leaves the state unchanged.
		// Restoring does not push a new undo entry.
		if(!(o instanceof UDate))return(false);
		myDate=(UDate)o;
		myText=myDate.getYMDText();			// 文字列としても新しい内容を取得
		mset.putItemValue(item,myText);			// データセットの内容を最新化
		showText();					// 画面へ表示
		editorObjectNotifyChanged();
		return(true);
	}
	
// myTextの内容表示
	void showText(){
		// A value is padded with a space on each side. Otherwise four spaces keep the box from
		// collapsing.
		if(TextUtility.textIsValid(myDate.getYMDText()))textBox.setText(" "+myDate.getYMDText()+" ");
		else	textBox.setText("    ");
		textBox.setToolTipText(panel.getToolTipText());
	}

// 編集モード	
	DateEditor dateEditor=null;					// 編集中のDateEdtiorへの参照
	/**
	 * Calling this again while already editing returns true without building a second editor. The
	 * editor starts from myDate and takes the text box's tooltip and font.
	 */
	boolean startEdit(){						// 編集モードに入る。呼び出し元でステータスの確認をする。
		if(!isEditable())return(false);				// 念のため編集可能を再確認
		if(dateEditor!=null)return(true);			// すでに編集モードに入っている場合
		textBox.setVisible(false);				// テキスト修正ボックスの非表示
		dateEditor=new DateEditor(myDate);			// 編集のためのオブジェクトの作成
		String tip=textBox.getToolTipText();			// ツールチップを取り出す
		if(TextUtility.textIsValid(tip))dateEditor.setToolTipText(tip);	// ツールチップがあれば編集画面にも設定
		dateEditor.setFont(textBox.getFont());			// 表示フォントをtextBoxにあわせておく
		panel.add(0,0,dateEditor.getPanel());			// 編集モード用パネルの表示
		return(true);
	}
	boolean endEdit(){						// 編集モードを終了させる
		// The result is read before the editor reference is dropped. setDate then records an undo
		// entry only if the date changed. Called when not editing, this still shows the box and
		// notifies.
		if(dateEditor!=null){					// 編集モードに入っていないとdateEdtorはnull
			EdbPanel p=dateEditor.getPanel();		// dateEditorが操っているpanelを取り出す。
			if(p.getParent()!=null)p.getParent().remove(p);	// 編集ボックスの表示位置に前のpanelがのこっていたら取り除く
			UDate date=dateEditor.getDate();		// 編集結果を取り出す
			dateEditor=null;				// 編集モードを解除
			setDate(date);					// 変化があればUNDO用に保存したうえで、UDateを保存
			dateEditor=null;
		}
		textBox.setVisible(true);				// テキストボックス表示
		editorObjectNotifyChanged();				// 変更を通知
		return(true);

	}
	
// ポップアップメニュー
	protected boolean mousePopupShow(MouseEvent e){			// ポップアップメニューの表示
		// The enabled state of each item follows the current state. Copy needs only a stored
		// value, Cut also needs editability, and Paste needs editability and readable clipboard
		// text.
		editor.popupMake(e);
		editor.popupAdd(new EdbMenu.Item(EdbGUI.mlt_Edit,this,EdbGUI.Act_Edit,isEditable()));
		editor.popupAdd(new EdbMenu.Item(EdbGUI.mlt_Cut,this,EdbGUI.Act_Cut,isEditable() && TextUtility.textIsValid(myText)));
		editor.popupAdd(new EdbMenu.Item(EdbGUI.mlt_Copy,this,EdbGUI.Act_Copy,TextUtility.textIsValid(myText)));
		editor.popupAdd(new EdbMenu.Item(EdbGUI.mlt_Paste,this,EdbGUI.Act_Paste,isEditable() && pastable()));
		editor.popupAdd(new EdbMenu.Item(EdbGUI.mlt_Delete,this,EdbGUI.Act_Delete,isEditable()));
		editor.popupSeparator();
		editor.popupAdd(new EdbMenu.Item(new MLText("今日をセット"),this,Act_SetToday,isEditable()));
		return(editor.popupShow(e));
	}
	static final String Act_SetToday	="jp.ac.ixteria.db.mtmp2.MDatePane.SetToday";
	@Override
	public void actionPerformed(ActionEvent ae){			// ポップアップメニューのコマンドに従う処理
		// Only Set Today is handled here. Edit, cut, copy, paste and delete fall through to the
		// parent class.
		switch(ae.getActionCommand()){
			case 	Act_SetToday:	setToday();break;
			default:	super.actionPerformed(ae);	// その他のコマンドは親クラスで処理
		}
	}	
	
	// クリップボードの操作
	@Override
	public void cut(){									// 現状カット(クリップボード保存＋空にする)
		if(!isEditable())return;
		// A blank value leaves the clipboard untouched. Otherwise the value is copied and then
		// cleared to the all-zero date.
		if(!TextUtility.textIsValid(myText))return;				// 未入力の場合は何もしない。
		EdbGUI.clipboardPutString(myText,this);					// クリップボードへ保存
		setDate(new UDate());							// 編集(変更が有効ならUNDOに保存)
		editorObjectNotifyChanged();						// 変更を通知
		editorObjectInnovateEditor();						// エディタ画面の必要な内容が更新されたことを通知
	}
	@Override
	public void copy(){									// 現状の複写(クリップボード保存)
		if(!TextUtility.textIsValid(myText))return;				// 未入力の場合は何もしない。
		EdbGUI.clipboardPutString(myText,this);					// クリップボードへ保存
	}
	@Override
	public boolean pastable(){							// クリップボードの内容が貼り付け可能かを確認
		if(!isEditable())return(false);						// 編集可能を確認
		String s=EdbGUI.clipboardGetString();					// クリップボードの値を取り出す
		return(TextUtility.textIsValid(s));
	}
	@Override
	public void paste(){								// 貼り付け
		if(!isEditable())return;							// 編集可能か念の為確認
		String s=EdbGUI.clipboardGetString();					// クリップボードの値を取り出す
		// The clipboard text goes through the same handler as a dropped string.
		if(TextUtility.textIsValid(s))edbDnDDropString(s);	// ドロップと同じ処理で貼り付け
	}
	// データ削除
	@Override
	public void delete(){								// データ削除
		if(!isEditable())return;							// 編集可能か念の為確認
		setDate(new UDate());							// 編集(変更が有効ならUNDOに保存)
		editorObjectNotifyChanged();						// 変更を通知
		editorObjectInnovateEditor();						// エディタ画面の必要な内容が更新されたことを通知
	}
	
	/**
	 * Unlike cut and delete, this does not check isEditable itself.
	 */
	protected void setToday(){
		setDate(UDate.today());
		editorObjectNotifyChanged();						// 変更を通知
		editorObjectInnovateEditor();						// エディタ画面の必要な内容が更新されたことを通知
	}
}
