/*
 * Registers a logger that records each call, logs one info and one error message through
 * MixinUtils, and checks that both arrive tagged "pointcuts" with INFO and SEVERE levels and the
 * error's throwable.
 */
package mixins;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.management.fusionreactor.Management;
import java.mixins.fusionreactor.api.MixinUtils;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.logging.Level;

import org.junit.jupiter.api.Test;

class MixinUtilsTest {
    @Test
    void debugLogReachesTheRegisteredLogger() {
        List<List<Object>> logged = new ArrayList<>();
        Throwable failure = new IllegalStateException("boom");
        Management.setLogger((spy, level, description, throwable) -> logged.add(Arrays.asList(spy, level, description, throwable)));
        try {
            MixinUtils.debugLogInfo("info");
            MixinUtils.debugLogError("error", failure);
        } finally {
            // Clearing the logger in finally keeps later tests from writing into this list.
            Management.setLogger(null);
        }
        assertEquals(Arrays.asList(Arrays.asList("pointcuts", Level.INFO, "info", null),
                Arrays.asList("pointcuts", Level.SEVERE, "error", failure)), logged);
    }
}
