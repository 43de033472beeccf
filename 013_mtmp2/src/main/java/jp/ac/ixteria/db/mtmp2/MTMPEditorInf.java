package jp.ac.ixteria.db.mtmp2;

/**
 * C is the category type shared by the master and the storage this editor works with.
 */
public interface MTMPEditorInf<C extends Category> {
	/**
	 * エディタの進捗表示を1つ進める
	 */
	public void editorProgressIncrement();
	/**
	 * エディタの進捗表示を初期化する
	 */
	public void editorProgressReset(int fixedValue);
	/**
	 * エディタの進捗表示の確定・不確定を設定する
	 */
	public void editorProgressSetDeterminate(boolean isDeterminate);
	/**
	 * プランデータ用の空のセットを作成
	 * @return 空のYSet
	 */
	public YSet createEmptyYSet();
	/**
	 * 業績データ用の空のセットを作成 
	 * @return 空のASet
	 */
	public ASet createEmptyASet();
	/**
	 * Masterオブジェクトを取得
	 * @return Masterオブジェクト
	 */
	public MTMPMaster<C> getMaster();
	/**
	 * Storageオブジェクトを返す
	 * @return ストレージオブジェクト
	 */
	public MTMPStorage<C> getStorage();
	}
