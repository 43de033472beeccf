package jp.ac.ixteria.edb;

/**
 * The interface for EDB trace.
 * 
 * Making an inheriting class of this interface for application-specific
 * tracing.
 * 
 */
public interface EdbTrace {

    /**
     * Tracing event. This is called whenever defined trace-points are reached.
     */
    void edbTracePrint(CharSequence message);

    /**
     * Warning.
     */
    void edbTraceWarningPrint(CharSequence message);

    /**
     * Alert.
     */
    void edbTraceAlertPrint(CharSequence message);

    /**
     * Abnormally disconnected.
     */
    void edbAbnormallyDisconnected(CharSequence message);
}
