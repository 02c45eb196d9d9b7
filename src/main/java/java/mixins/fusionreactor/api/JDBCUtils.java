/*
 * Reads two comma-separated system properties once at class load and answers whether a JDBC driver
 * class or a class name is excluded. Connection exclusions keep dotted names and allow a trailing
 * '*' prefix wildcard, while mixin exclusions are turned into slash-separated prefixes. Both sets
 * are unmodifiable once initialised.
 */
package java.mixins.fusionreactor.api;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

public class JDBCUtils {

    private static Set<String> CONNECTION_EXCLUDED_CLASSES = null;
    private static Set<String> EXCLUSIONS = null;

    static {
        try {
            // Left null when the property is absent, which isDriverExcluded treats as nothing
            // excluded.
            if (System.getProperty("fr.jdbcconnectionexcludeclasses") != null) {
                String list = System.getProperty("fr.jdbcconnectionexcludeclasses", "");
                String[] excludedClasses = list.split(",");
                final HashSet<String> exclusions = new HashSet<String>();
                exclusions.addAll(Arrays.asList(excludedClasses));
                CONNECTION_EXCLUDED_CLASSES = Collections.unmodifiableSet(exclusions);
            }
        } catch (final Exception e) {
            System.err.println("FusionReactor JDBC Connection Class Exclusion error " + e.getMessage());
        }
        MixinUtils.debugLogInfo("fr.jdbcconnectionexcludeclasses=" + CONNECTION_EXCLUDED_CLASSES);

        final String exc = System.getProperty("fr.jdbc.mixin.exclusions");
        if (exc == null) {
            EXCLUSIONS = Collections.emptySet();
        } else {
            final String[] entries = exc.split(",");
            final Set<String> ex = new HashSet<String>();
            for (final String s : entries) {
                // Dots become slashes, so "com.acme" turns into "com/acme" and matches an internal
                // name like "com/acme/Driver" in isExcluded.
                ex.add(s.replaceAll("\\.", "/"));
            }
            EXCLUSIONS = Collections.unmodifiableSet(ex);
        }
        MixinUtils.debugLogInfo("fr.jdbc.mixin.exclusions=" + EXCLUSIONS);
    }

    public static boolean isDriverExcluded(final String className) {
        if (CONNECTION_EXCLUDED_CLASSES == null || className == null) {
            return false;
        }
        for (final String s : CONNECTION_EXCLUDED_CLASSES) {
            // A trailing '*' means a prefix match: "com.acme.*" matches "com.acme.Driver";
            // otherwise the name must match exactly.
            if (s.endsWith("*")) {
                if (className.startsWith(s.substring(0, s.length() - 1))) {
                    return true;
                }
            } else {
                if (className.equals(s)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Plain prefix match on slash-separated names; when the property is absent the set is empty
     * and this returns false.
     */
    public static boolean isExcluded(final String className) {

        for (final String ex : EXCLUSIONS) {
            if (className.startsWith(ex)) {
                return true;
            }
        }

        return false;
    }

}
