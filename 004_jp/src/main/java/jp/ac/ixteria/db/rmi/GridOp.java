package jp.ac.ixteria.db.rmi;

import java.io.PrintWriter;
import java.io.Serializable;

/**
 * Grid Operation.
 */
@FunctionalInterface
public interface GridOp<V extends GridOp.Variable> extends Serializable {
    /**
     * Task definition.
     *
     * @param var work variable.
     * @param err error log.
     * @return true if succeeded.
     * @throws Exception on error.
     */
    public boolean doOperation(V var, PrintWriter err) throws Exception;

    public static class Variable implements Serializable {
	protected boolean error;

	public Variable() { }

	public void clear() { error = false; }

	public void shrink() { }

	/**
	 * The flag is sticky: once true, passing false does not reset it; only clear() does.
	 */
	public void setError(boolean e) { error = error || e; }

	public boolean isError() { return error; }
    }
}
