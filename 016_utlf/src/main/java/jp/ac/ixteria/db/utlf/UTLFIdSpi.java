package jp.ac.ixteria.db.utlf;

/**
 * <p>拡張される場合はこのインターフェースを実装します。</p>
 */
public interface UTLFIdSpi{
	/**
	 * <p>名前を返します。</p>
	 * @return 名前
	 */
	String getName();
	/**
	 * <p>システムIDを返します。</p>
	 * @return システムID
	 */
	String getSystemId();
	/**
	 * <p>入力されたテキストを正規化します。</p>
	 * @param text 正規化前のテキスト
	 * @return 正規化後のテキスト
	 */
	String modifyIDText(String text);
	/**
	 * <p>入力されたテキストを正規化します。</p>
	 * @param texts 正規化前のテキスト
	 * @return 正規化後のテキスト
	 */
	String[] modifyIDText(String[] texts);
	/**
	 * <p>入力テキストが適正か調べます。</p>
	 * @param text 判定するテキスト
	 * @return 適正ならtrue
	 */
	boolean checkIDText(String text);
	/**
	 * <p>入力テキストが適正か調べます。</p>
	 * @param texts 判定するテキスト
	 * @return 適正ならtrue
	 */
	boolean checkIDText(String[] texts);
	/**
	 * <p>このシステムで有効なUTLF-Idを生成します。</p>
	 * @param text ローカルパート
	 * @return 取得したUTLF-Id
	 * @throws UTLFException 生成できない場合
	 */
	UTLFId createId(String text) throws UTLFException;
	/**
	 * <p>このシステムで有効なUTLF-Idを生成します。</p>
	 * @param texts ローカルパート
	 * @return 取得したUTLF-Id
	 * @throws UTLFException 生成できない場合
	 */
	UTLFId createId(String[] texts) throws UTLFException;
}
