package jp.ac.ixteria.db.utlf.repository;

import java.rmi.RemoteException;
import java.util.Collection;
import java.util.Set;

import jp.ac.ixteria.db.rmi.RemoteMachine;
import jp.ac.ixteria.db.utlf.UTLF;
import jp.ac.ixteria.db.utlf.UTLFEqIdPair;
import jp.ac.ixteria.db.utlf.UTLFId;

/**
 * UTLF Repository Remote Method Interface for RMI
 */
public interface UTLFRepository extends RemoteMachine {
	/**
	 * UTLFの参照
	 * @param id 参照するUTLFのID
	 * @param replaces replacesドキュメントを参照するかどうか。
	 * @param depth 追いかけるreplaces
	 * @return UTLF
	 * @throws RemoteException 通信エラーなど
	 */
	public UTLF utlfRepositoryRetrieve(UTLFId id,boolean replaces,int depth) throws RemoteException;
	/**
	 * UTLFの参照
	 * @param id 参照するUTLFのID
	 * @param replaces replacesドキュメントを参照するかどうか。
	 * @return UTLF
	 * @throws RemoteException 通信エラーなど
	 */
	public UTLF utlfRepositoryRetrieve(UTLFId id,boolean replaces) throws RemoteException;
	/**
	 * UTLFの参照
	 * @param id 参照するUTLFのID
	 * @return UTLF
	 * @throws RemoteException 通信エラーなど
	 */
	public UTLF utlfRepositoryRetrieve(UTLFId id) throws RemoteException;
	/**
	 * 新しいUTLFの登録
	 * @param utlf 登録するUTLF
	 * @return 登録されたかどうかを表すBooleanオブジェクト
	 * @throws RemoteException 通信エラーなど
	 */
	public Boolean utlfRepositoryRegister(UTLF utlf) throws RemoteException;
	/**
	 * 新しいUTLFの登録
	 * @param utlf 登録するUTLF
	 * @param from 登録元の情報
	 * @return 登録されたかどうかを表すBooleanオブジェクト
	 * @throws RemoteException 通信エラーなど
	 */
	public Boolean utlfRepositoryRegister(UTLF utlf,String from) throws RemoteException;
	/**
	 * 等価関係IDの参照
	 * @param id 等価関係を参照するUTLFのID
	 * @return 等価関係にあるID
	 * @throws RemoteException 通信エラーなど
	 */
	public Set<UTLFId> utlfRepositoryRetrieveEqIds(UTLFId id) throws RemoteException;
	/**
	 * 等価関係IDペアの参照
	 * @param id 等価関係を参照するUTLFのID
	 * @return 等価関係にあるID
	 * @throws RemoteException 通信エラーなど
	 */
	public Set<UTLFEqIdPair> utlfRepositoryRetrieveEqIdPairs(UTLFId id) throws RemoteException;
	/**
	 * 等価関係IDペアの登録
	 * @param pairs 等価IDペア
	 * @param id 登録元ID
	 * @param from 登録元の情報
	 * @return 登録されたかどうかを表すBooleanオブジェクト
	 * @throws RemoteException 通信エラーなど
	 */
	public Boolean utlfRepositoryRegisterEqIdPairs(Collection<UTLFEqIdPair> pairs,String id,String from) throws RemoteException;
}
