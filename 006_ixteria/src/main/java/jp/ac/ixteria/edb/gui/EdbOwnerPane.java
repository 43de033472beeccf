/*
 * Edits the owner reference of a record through a map-to pane restricted to owner lookups, bound
 * to the "base.owner" field. On show it adds a warning icon when the referenced owner is a person
 * without EDB user rights.
 */
package jp.ac.ixteria.edb.gui;

import jp.ac.ixteria.db.common.MLText;
import jp.ac.ixteria.edb.EDB;
import jp.ac.ixteria.edb.EdbEID;
import jp.ac.ixteria.edb.EdbMaplookup;
import jp.ac.ixteria.edb.EdbObject;
import jp.ac.ixteria.edb.EdbTuple;
import jp.ac.ixteria.edb.tuple.EdbPerson;

/**
 * EDBの情報の所有者を表示・編集するためのパネルコンポーネントクラス
 */
@SuppressWarnings("serial")
public class EdbOwnerPane extends EdbMaptoPane {
	/**
 	 * 所有者を表示・編集するペインを構築します。
 	 * @param 	eo		このオブジェクトを含むエディタのオーナー
 	 * @param 	pre		オーナー表示の先頭に付与する文字列
 	 * @param 	owner	マップされているオーナー
 	 * @param 	post	オーナー表示の後尾に付与する文字列
 	 */
	public EdbOwnerPane(EdbEditorOwner eo,String pre,EdbEID owner,String post){
		super(eo,EdbMaplookup.createOwnerMaplookups(eo.getEDB()),"base.owner",pre,owner,post);
		setToolTipText(new jp.ac.ixteria.db.common.MLText("情報の所有者","Owner").get());
		setEditable(true); // 所有者の変更を可能にする
	}
	/**
	 * ペインを表示します。
	 * 所有者がEDBのユーザ権限を持たない個人の場合は警告を表示します。
	 */
	public void show(){
		super.show();
		if (eidIsValid()) {
			EDB edb=getEDB();
			if (edb.loggedIn()) {
				// The check runs only when logged in and the object is already loaded as a person
				// tuple; a phantom still loading gets no warning on this call.
				EdbObject obj=edb.getPhantom(myEID,this);
				if (obj.isTuple() && ((EdbTuple)obj).isPerson() && !((EdbPerson)obj).isUser()) {
					myStatus.setIcon(EdbGUI.ICON_WARNING);
					warningReason=new jp.ac.ixteria.db.common.MLText("参照先の個人はEDBのユーザ権限を持っていません．","Referred person do not have permission of owner on EDB.");
					myStatus.setToolTipText(warningReason.get());
				}
			}
		}
	}
}
