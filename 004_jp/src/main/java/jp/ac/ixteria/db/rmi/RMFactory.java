package jp.ac.ixteria.db.rmi;

import java.rmi.RemoteException;

/**
 * RemoteMachine を生成してレジストリにバインドするファクトリ．
 */
public interface RMFactory extends RemoteMachine {
	/**
	 * RemoteMachine を起動し，レジストリにバインドします．
	 * @param name RMI名
	 * @param implClass 実装クラス
	 * @param implCodebase 実装コードベース
	 * @param args RemoteMachine起動コマンド引数
	 * @return バインドした名前，受け付けない場合は null
	 * @throws RemoteException RMI関連の例外
	 */
	String bindRemoteMachine(String name, String implClass, String implCodebase, String[] args) throws RemoteException;
	/**
	 * RemoteMachine のバインドを解除します．
	 * @param name RMI名
	 * @throws RemoteException RMI関連の例外
	 */
	void unbindRemoteMachine(String name) throws RemoteException;
}
