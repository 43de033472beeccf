package jp.ac.ixteria.edb;

import java.io.PrintWriter;

/**
 * Traceable interface for debug, information or error traces.
 *
 */

public interface EdbTrace {
	/**
	 * Print the trace message.
	 * @param msg Trace string message
	 */
	void edbTracePrint(Object msg);

	/**
	 * Print the trace warningmessage.
	 * @param msg Trace string message
	 */
	void edbTraceWarningPrint(Object msg);

	/**
	 * Print the trace alertmessage.
	 * @param msg Trace string message
	 */
	void edbTraceAlertPrint(Object msg);

	/**
	 * Print the trace disconnection message.
	 * @param msg Trace string message
	 */
	void edbAbnormallyDisconnected(Object msg);

	/**
	 * Return the PrintWriter object.
	 * @return edbTracePrintWriter
	 */
	public PrintWriter getEdbTracePrintWriter();
}
