package jp.ac.ixteria.db.rmi;

import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;

import jp.ac.ixteria.db.common.IOUtility;

/**
 * Grid Task Executer.
 */
public class GridExecutor<RM extends RemoteMachine> {
    private RMGrid<? extends RM> grid;
    private PrintWriter err;

    /**
     * Create a grid executor.
     * @param grid grid
     * @param err error log.
     */
    public GridExecutor(RMGrid<? extends RM> grid, PrintWriter err) {
	this.grid = grid;
	this.err = err;
	// A null log is replaced by an autoflushing UTF-8 writer on standard error so later prints
	// never meet a null.
	if (this.err == null)
	    this.err = new PrintWriter(new OutputStreamWriter(System.err,IOUtility.CS_UTF8),true);
    }

    private boolean useGrid() {
	// An empty grid counts as no grid, and the task then runs in this JVM.
	if (grid != null && !grid.isEmpty()) return true;
	return false;
    }

    /**
     * Execute grid operation task.
     *
     * @param V class of task result value.
     * @param ops operation task.
     * @return result value of task.
     * @throws RMGridException if task failed.
     */
    public <V> V executeGridOps(GridOps<V> ops) throws RMGridException {
	try {
	    RMResult<V> result = null;
	    if (useGrid()) {
		try {
		    result = grid.executeTask(ops);
		    err.print(result.getErrorMessage());
		} catch (IOException ex) {
		    err.println(ops.toString());
		    err.println(ex);
		}
	    }
	    if (result == null) {
		// Local fallback; an RMGridException from doOperations propagates to the caller unchanged.
		result = new RMResult<>(ops.doOperations(err));
		err.print(result.getErrorMessage());
	    }

	    return result.getValue();
	} finally {
	    err.flush();
	}
    }

    /**
     * Execute grid task.
     *
     * @param V class of task result value.
     * @param task task.
     * @return result value of task.
     * @throws RMGridException if task failed.
     */
    public <V> V executeGridTask(RMTask<V> task) throws RMGridException {
	try {
	    RMResult<V> result = null;
	    if (useGrid()) {
		try {
		    result = grid.executeTask(task);
		    err.print(result.getErrorMessage());
		} catch (IOException ex) {
		    err.println(task.toString());
		    err.println(ex);
		}
	    }
	    if (result == null) {
		try {
		    result = new RMResult<>(task.execute(err));
		    err.print(result.getErrorMessage());
		} catch (Exception ex) {
		    throw new RMGridException(ex);
		}
	    }

	    return result.getValue();
	} finally {
	    err.flush();
	}
    }

    /**
     * Execute grid task.
     *
     * @param U class of the argument.
     * @param arg1 argument.
     * @return result value of task.
     * @throws RMGridException if task failed.
     */
    public <R,U> R executeGridTask(final RMGrid.RMTask1Spi<R,U> spi, U arg1) throws RMGridException {
	return executeGridTask(new RMGrid.RMTask1<R,U>(spi,arg1));
    }
    /**
     * Execute grid task.
     *
     * @param U class of the 1st argument.
     * @param V class of the 2nd argument.
     * @param arg1 1st argument.
     * @param arg2 2nd argument.
     * @return result value of task.
     * @throws RMGridException if task failed.
     */
    public <R,U,V> R executeGridTask(final RMGrid.RMTask2Spi<R,U,V> spi, U arg1, V arg2) throws RMGridException {
	return executeGridTask(new RMGrid.RMTask2<R,U,V>(spi,arg1,arg2));
    }
    /**
     * Execute grid task.
     *
     * @param U class of the 1st argument.
     * @param V class of the 2nd argument.
     * @param W class of the 3rd argument.
     * @param arg1 1st argument.
     * @param arg2 2nd argument.
     * @param arg3 3rd argument.
     * @return result value of task.
     * @throws RMGridException if task failed.
     */
    public <R,U,V,W> R executeGridTask(final RMGrid.RMTask3Spi<R,U,V,W> spi, U arg1, V arg2, W arg3) throws RMGridException {
	return executeGridTask(new RMGrid.RMTask3<R,U,V,W>(spi,arg1,arg2,arg3));
    }
}
