package jp.ac.ixteria.db.rmi;

import java.io.PrintWriter;
import java.io.Serializable;

/**
 * Grid Operations.
 */
public interface GridOps<R> extends RMTask<R>, Serializable {
    /**
     * Task definition.
     *
     * @param err error log.
     * @return result object.
     * @throws RMGridException on error.
     */
    public R doOperations(PrintWriter err) throws RMGridException;
}
