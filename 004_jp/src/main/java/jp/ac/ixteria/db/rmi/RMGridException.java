package jp.ac.ixteria.db.rmi;

/**
 * グリッド処理の例外
 */
public
class RMGridException extends Exception {
	private static final long serialVersionUID = 1L;

	public RMGridException(String message) {
		super(message);
	}

	/**
	 * Wraps a failure, so getMessage returns the cause's toString.
	 */
	public RMGridException(Throwable cause) {
		super(cause);
	}
}
