/*
 * Adds a field holding an IFRResultSet to each matched result set class, with a setter that writes
 * it. Callers reach the setter by casting the result set to the nested ResultSet interface that
 * the class is given. The fr.jdbc.mixins.enabled property can switch the mixin off, and isExcluded
 * skips further classes.
 */
package java.mixins.fusionreactor.api.jdbc;

import java.mixins.fusionreactor.annotations.ClassMatcher;
import java.mixins.fusionreactor.annotations.FieldMixin;
import java.mixins.fusionreactor.annotations.IMixinExcludeChecker;
import java.mixins.fusionreactor.annotations.MixinMethod;
import java.mixins.fusionreactor.api.JDBCUtils;

/**
 * Applies to classes implementing java.sql.ResultSet, so that JdbcStatement can hand a result set
 * its IFRResultSet.
 */
@ClassMatcher(
        implementz = "java/sql/ResultSet",
        interfaceType = JdbcResultSet.ResultSet.class,
        systemKey = "fr.jdbc.mixins.enabled")
public class JdbcResultSet implements IMixinExcludeChecker
{
    /**
     * The matched class implements this interface, so a cast to it reaches the copied setter.
     */
    public interface ResultSet
    {
        void $fr$setTransaction(IFRResultSet transaction);
    }

    @FieldMixin
    private IFRResultSet $fr$transaction;

    @MixinMethod
    public void $fr$setTransaction(IFRResultSet transaction)
    {
        $fr$transaction = transaction;
    }

    @Override
    public boolean isExcluded(String className)
    {
        // Defers to JDBCUtils, so the mixin skips whichever result set classes JDBCUtils excludes.
        return JDBCUtils.isExcluded(className);
    }
}
