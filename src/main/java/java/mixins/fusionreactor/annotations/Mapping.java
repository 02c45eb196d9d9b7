package java.mixins.fusionreactor.annotations;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Renames a placeholder type (oldName, an internal name) to the library's type (newName) in the
 * code copied into the matched class.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target({})
public @interface Mapping {
  String oldName();

  String newName();
}
