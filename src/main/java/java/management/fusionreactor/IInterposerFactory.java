/*
 * Declares one method that wraps an input stream, given its content type.
 */
package java.management.fusionreactor;

import java.io.InputStream;

public interface IInterposerFactory {
    InputStream wrapInputStream(InputStream in, String contentType);
}
