/*
 * Logging callback taking a source tag (MixinUtils passes "pointcuts"), a level, a message and an
 * optional throwable.
 */
package java.management.fusionreactor;

import java.util.logging.Level;

public interface IFRLog {
    void log(String spy, Level level, String description, Throwable throwable);
}
