package jp.ac.ixteria.db.rmi;

import java.io.PrintWriter;

/**
 * RemoteMachine プロセスを再起動せずに新しい処理を実行可能とします．
 * @param <T> 結果の値の型
 */
@FunctionalInterface
public interface RMTask<T> {
	/**
	 * 実行結果の値を返します．
	 * @param out 出力先
	 * @return 結果の値
	 * @throws Exception 例外が発生した場合
	 */
	T execute(PrintWriter out) throws Exception;
}
