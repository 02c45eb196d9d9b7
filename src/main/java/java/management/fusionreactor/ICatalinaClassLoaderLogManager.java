/*
 * Declares an empty interface with no methods of its own.
 */
package java.management.fusionreactor;

public interface ICatalinaClassLoaderLogManager {
}
