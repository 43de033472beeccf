package jp.ac.ixteria.edb;

/**
 * XML で表現される EDB の要素（テーブル，カラム，タプル，データ...）
 */
public
interface EdbXMLSpi {
	/**
	 * XML 要素名
	 */
	public String getXN();

	/**
	 * XML 要素名が一致するか
	 */
	public boolean equalsXN(String xn);

	/**
	 * XML 表現
	 */
	public StringBuilder makeXML();

	/**
	 * XML 表現
	 * @param mode 出力モード
	 */
	public StringBuilder makeXML(int mode);

	/**
	 * 補完された XML 表現
	 */
	public StringBuilder makeCompletedXML();

	/**
	 * 変更可能か検査する．変更できなければ EdbFixedObjectException．
	 */
	public void checkChangable();
}
