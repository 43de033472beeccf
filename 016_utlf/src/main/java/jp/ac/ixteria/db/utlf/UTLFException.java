/*
 * Checked exception used for UTLF failures; the no-argument constructor is private, so each
 * instance carries a message, a cause, or both.
 */
package jp.ac.ixteria.db.utlf;

/**
 * <p>UTLF関連の例外です。
 * （このクラスに関する情報についてはjava.lang.Exceptionを参照ください。）</p>
 */
public final class UTLFException extends Exception {

	/**
	 * @hidden
	 */
	private UTLFException(){
		super();
	}

	/**
	 * @hidden
	 */
	public UTLFException(String message) {
		super(message);
	}

	/**
	 * @hidden
	 */
	public UTLFException(Throwable newCause) {
		super(newCause);
	}

	/**
	 * @hidden
	 */
	public UTLFException(String message, Throwable newCause) {
		super(message,newCause);
	}

}
