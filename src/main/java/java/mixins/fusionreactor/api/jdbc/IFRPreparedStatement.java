/*
 * Adds reporting of bind values, by parameter index, to the statement request.
 */
package java.mixins.fusionreactor.api.jdbc;

public interface IFRPreparedStatement extends IFRStatement
{
    void setBindArgumentValue(int index, Object value);
}
