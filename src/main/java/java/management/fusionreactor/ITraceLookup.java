/*
 * Read-only access to the current trace ID, span ID and trace flags as strings.
 */
package java.management.fusionreactor;

public interface ITraceLookup {
    String getTraceID();
    String getSpanID();
    String getTraceFlags();
}
