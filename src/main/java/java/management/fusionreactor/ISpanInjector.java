/*
 * Inject and extract hooks on an arbitrary carrier object; the nested implementation does nothing
 * and is what Management.getSpanInjector returns when no injector is set.
 */
package java.management.fusionreactor;

public interface ISpanInjector {
    void inject(Object carrier);

    void extract(Object carrier);

    class NoopSpanInjector implements ISpanInjector {
        @Override
        public void inject(Object carrier) {
            // no-op
        }
        @Override
        public void extract(Object carrier) {
            // no-op
        }
    }
}
