package java.mixins.fusionreactor.annotations;

/**
 * Implemented by a mixin that skips some of the classes it matches.
 */
public interface IMixinExcludeChecker {
  boolean isExcluded(String className);
}
