/*
 * Checks that Management returns a registered span injector and falls back to a no-op injector
 * after null is set, then restores whatever injector was registered before.
 */
package mixins;

import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertSame;

import java.management.fusionreactor.ISpanInjector;
import java.management.fusionreactor.Management;

import org.junit.jupiter.api.Test;

class ManagementTest {
    @Test
    void spanInjectorIsTheRegisteredOneElseANoOp() {
        ISpanInjector registered = Management.getSpanInjector();
        ISpanInjector injector = new ISpanInjector.NoopSpanInjector();
        try {
            Management.setSpanInjector(injector);
            assertSame(injector, Management.getSpanInjector());
            // Setting null does not make the getter return null; it yields a NoopSpanInjector
            // instead.
            Management.setSpanInjector(null);
            assertInstanceOf(ISpanInjector.NoopSpanInjector.class, Management.getSpanInjector());
        } finally {
            // Restored in finally, so later tests in the same JVM keep the injector they started
            // with.
            Management.setSpanInjector(registered);
        }
    }
}
