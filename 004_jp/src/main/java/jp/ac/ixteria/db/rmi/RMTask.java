/*
 * Defines a serializable unit of work that receives an error writer.
 */
package jp.ac.ixteria.db.rmi;

import java.io.PrintWriter;
import java.io.Serializable;

@FunctionalInterface
public interface RMTask<R> extends Serializable {
	R execute(PrintWriter err) throws Exception;
}
