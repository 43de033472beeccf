package jp.ac.ixteria.edb;

import java.awt.Color;
import java.net.URL;

import jp.ac.ixteria.db.logistics.Logistics;
import jp.ac.ixteria.db.utlf.UTLFIdSpi;

/**
 * 外部データベース操作用の実装すべき最低限のインターフェース
 */
public abstract class EdbExtDBSpi implements UTLFIdSpi{
	protected EDB edb;
	protected Logistics.IdHandler idhdr;
	/**
	 * IDハンドラ
	 * @return IDハンドラ
	 */
	public Logistics.IdHandler getIdHandler(){
		return idhdr;
	}
	/**
	 * コンストラクタ
	 * @param ec EDB
	 * @param hdr IDハンドラ
	 */
	protected EdbExtDBSpi(EDB ec,Logistics.IdHandler hdr){
		edb = ec;
		idhdr = hdr;
	}
	public EDB getEDB(){
		return edb;
	}
	/**
	 * 接続可能か否か
	 */
	public boolean isEngaged(){
		// Always true by default; subclasses may override it to report that they cannot connect.
		return true;
	}

	/**
	 * When no ID handler is set, the ID methods below pass text through unchanged, report IDs as
	 * not valid, and create no IDs.
	 */
	@Override
	public String getSystemId(){
		if(idhdr != null){
			return idhdr.getSystemId();
		}
		return null;
	}
	@Override
	public String[] modifyIDText(String[] id){
		if(idhdr != null){
			return idhdr.modifyIDText(id);
		}
		return id;
	}
	@Override
	public String modifyIDText(String id){
		if(idhdr != null){
			return idhdr.modifyIDText(id);
		}
		return id;
	}
	@Override
	public boolean checkIDText(String[] id){
		if(idhdr != null){
			// Only the first element is checked; an empty array throws.
			return idhdr.checkIDText(id[0]);
		}
		return false;
	}
	@Override
	public boolean checkIDText(String id){
		if(idhdr != null){
			return idhdr.checkIDText(id);
		}
		return false;
	}
	@Override
	public Logistics.Id createId(String[] id){
		if(idhdr != null){
			return idhdr.createId(id);
		}
		return null;
	}
	@Override
	public Logistics.Id createId(String id){
		if(idhdr != null){
			return idhdr.createId(id);
		}
		return null;
	}




	/**
	 * 現行EDB外部データベース選択時のデフォルトページを開く
	 */
	public abstract void openHome();
	/**
	 * EDB外部データベースの指定されたIDに関するページを開く
	 * @param id ID
	 */
	public abstract void openPage(String id);
	/**
	 * EDB外部データベースの指定されたIDに対して検索を行う
	 * @param searchword 検索Word
	 */
	public abstract void search(String searchword);
	/**
	 * EDB外部データベースの指定されたIDのファイルのImportUrlを求める
	 * @param id ID
	 * @return ImportUrl
	 */
	public abstract java.net.URL importURL(String id);


	/**
	 * EdbTupleを作成する
	 * @param id id
	 * @return EdbTuple
	 */
	public abstract EdbTuple createTuple(String id);

	/**
	 * ヘルプページURLを求める
	 * @return ヘルプページURL
	 */
	public abstract java.net.URL getHelpPage();
	/**
	 * 表色を求める
	 * @return 表色
	 */
	public abstract Color getColor();

	/**
	 * キャプション題目を求める
	 * @param id ID
	 * @return キャプション題目
	 */
	public String getCaption(String id){
		// Defaults to an empty caption for every ID.
		return "";
	}
}
