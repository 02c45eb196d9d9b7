/*
 * Extends the prepared-statement request with no methods of its own, so it inherits bind-value
 * reporting.
 */
package java.mixins.fusionreactor.api.jdbc;

public interface IFRCallableStatement extends IFRPreparedStatement
{
}
