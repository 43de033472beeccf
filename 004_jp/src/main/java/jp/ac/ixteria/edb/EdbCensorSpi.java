package jp.ac.ixteria.edb;

/**
 * 審査状態を持つもののインターフェース。
 */
public interface EdbCensorSpi{
	/**
	 * 審査状態を返す。
	 * @return 審査状態
	 */
	public EdbCensor censor();
	/**
	 * 審査済みの場合trueを返す。
	 */
	public default boolean isConfirmed(){return censor().match(EdbCensor.CONFIRMED);}
	/**
	 * 未審査の場合trueを返す。
	 */
	public default boolean isUnconfirmed(){return censor().match(EdbCensor.UNCONFIRMED);}
	/**
	 * 不採用の場合trueを返す。
	 */
	public default boolean isRejected(){return censor().match(EdbCensor.REJECTED);}
}
