/*
 * Holds the debug switch and the JVM class-file version, and routes debug messages to the
 * Management logger, or to System.err when none is registered; nothing is logged unless debugging
 * is on.
 */
package java.mixins.fusionreactor.api;

import java.management.fusionreactor.IFRLog;
import java.management.fusionreactor.Management;
import java.util.logging.Level;

public class MixinUtils {
    /**
     * Any value turns debugging on, even an empty one; only the property's presence is checked.
     */
    public final static boolean FR_DEBUG = System.getProperty("_FR_DEBUG") != null;

    public static int JVM_JAVA_VERSION = 49;

    static {
        try {
            // For "52.0" this gives 52; if parsing throws NumberFormatException the default 49
            // stays.
            JVM_JAVA_VERSION = (int) Float.parseFloat(System.getProperty("java.class.version"));
        } catch (NumberFormatException nfe) {
            nfe.printStackTrace();
        }
    }

    public static boolean isJava7() {
        // 51 is the class-file version of Java 7, so this is true on Java 7 and later.
        return JVM_JAVA_VERSION >= 51;
    }


    public static void debugLogInfo(final String msg) {
        if (FR_DEBUG) {
            final IFRLog log = Management.getLogger();
            if (log == null) {
                System.err.println("FusionReactor Mixin INFO: " + msg);
            } else {
                log.log("pointcuts", Level.INFO, msg, null);
            }
        }
    }

    public static void debugLogError(final String msg, final Throwable t) {
        if (FR_DEBUG) {
            final IFRLog log = Management.getLogger();
            if (log == null) {
                System.err.println("FusionReactor Mixin ERROR: " + msg);
                if (t != null) {
                    t.printStackTrace(System.err);
                }
            } else {
                log.log("pointcuts", Level.SEVERE, msg, t);
            }
        }
    }
}
