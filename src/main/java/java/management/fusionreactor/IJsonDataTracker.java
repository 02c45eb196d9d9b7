/*
 * Declares callbacks for JSON bytes read or written, with content type and transaction.
 */
package java.management.fusionreactor;

public interface IJsonDataTracker {
    void trackJsonInput(byte[] data, String contentType, ITransaction transaction);

    void trackJsonOutput(byte[] data, String contentType, ITransaction transaction);
}
