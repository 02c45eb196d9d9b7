/*
 * Declares the empty type that IFRStatement.createResultSet returns for a result set.
 */
package java.mixins.fusionreactor.api.jdbc;

public interface IFRResultSet
{
}
