package jp.ac.ixteria.db.rmi;

import java.rmi.Remote;
import java.rmi.RemoteException;

/**
 * プロセスレベルのリモートリソースを提供します．
 */
public interface RemoteMachine extends Remote {
	/**
	 * サーバ名
	 * @return サーバ名
	 * @throws RemoteException RMI関連の例外
	 */
	String getServerName()	throws RemoteException;
	/**
	 * SSLかどうか
	 * @return SSL ON/OFF
	 * @throws RemoteException RMI関連の例外
	 */
	boolean isSSL()					throws RemoteException;
	/**
	 * マシン名
	 * @return マシン名
	 * @throws RemoteException RMI関連の例外
	 */
	String getMachineName()			throws RemoteException;
	/**
	 * Echo
	 * @param <T> 値の型
	 * @param v 値
	 * @return 値
	 * @throws RemoteException RMI関連の例外
	 */
	<T> RMResult<T> echoObject(T v)	throws RemoteException;
	/**
	 * RemoteMachine再起動せずに別のタスクを実行します．
	 * @param <T> 結果の型
	 * @param task 実行するタスク
	 * @return 結果
	 * @throws RemoteException RMI関連の例外
	 */
	<T> RMResult<T> executeTask(RMTask<T> task)		throws RemoteException;
	/**
	 * RemoteMachine の生存期間を延長します．
	 * @return 実行結果
	 * @throws RemoteException RMI関連の例外
	 */
	RMResult<Void> alive()			throws RemoteException;
	/**
	 * RemoteMachine の vacuum 処理を行います．
	 * @return 実行結果
	 * @throws RemoteException RMI関連の例外
	 */
	RMResult<Void> vacuum()			throws RemoteException;
	/**
	 * RemoteMachine を終了します．
	 * @return 実行結果
	 * @throws RemoteException RMI関連の例外
	 */
	RMResult<Void> terminate()		throws RemoteException;
	/**
	 * RemoteMachine TTL を設定します．
	 * @param ttl TTL
	 * @return 実行結果
	 * @throws RemoteException RMI関連の例外
	 */
	RMResult<Void> setTTL(int ttl) throws RemoteException;
	/**
	 * 標準出力
	 * @return 標準出力
	 * @throws RemoteException RMI関連の例外
	 */
	RMResult<String> getOut() throws RemoteException;
	/**
	 * 標準エラー
	 * @return 標準エラー
	 * @throws RemoteException RMI関連の例外
	 */
	RMResult<String> getErr() throws RemoteException;
}
