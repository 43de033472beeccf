package jp.ac.ixteria.db.rmi;

import java.io.Serializable;

/**
 * RemoteMachine における処理の結果を格納します．
 * @param <T> 処理の結果の値の型
 */
public class RMResult<T> implements Serializable {
	/**
	 * 値の格納領域
	 */
	T value;
	/**
	 * エラーメッセージの格納領域
	 */
	StringBuffer errmsg;
	/**
	 * 標準コンストラクタ
	 */
	public RMResult(){}
	/**
	 * 値をもったコンストラクタ
	 * @param v 値
	 */
	public RMResult(T v){
		value = v;
	}
	/**
	 * 値の設定
	 * @param v 値
	 */
	public void setValue(T v){
		value = v;
	}
	/**
	 * 値の取得
	 * @return 値
	 */
	public T getValue(){
		return value;
	}
	/**
	 * エラーメッセージを設定
	 * @param cs エラーメッセージ
	 */
	public void setErrorMessage(CharSequence cs){
		// Messages accumulate with no separator: "a" then "b" gives "ab".
		if (errmsg==null) errmsg = new StringBuffer();
		errmsg.append(cs);
	}
	/**
	 * エラーメッセージを取得
	 * @return エラーメッセージ
	 */
	public String getErrorMessage(){
		// Never null; the result is "" when no message was set.
		return errmsg!=null ? errmsg.toString() : "";
	}
	/**
	 * -1 means no load average has been set.
	 */
	double loadaverage = -1;
	/**
	 * LoadAverage
	 * @param la LoadAverage
	 */
	public void setLoadAverage(double la){
		loadaverage = la;
	}
	/**
	 * LoadAverage
	 * @return LoadAverage
	 */
	public double getLoadAverage(){
		return loadaverage;
	}
}
