package java.mixins.fusionreactor.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Names the classes a mixin applies to: by internal name (value), or by an implemented interface
 * (implementz), optionally limited to package prefixes. A systemKey property set to "false" turns
 * the mixin off. The matched class gets interfaceType as an interface.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface ClassMatcher {
  String[] value() default {};

  String[] implementz() default {};

  String[] packageRestraint() default {};

  String systemKey();

  Class<?> interfaceType() default void.class;
}
