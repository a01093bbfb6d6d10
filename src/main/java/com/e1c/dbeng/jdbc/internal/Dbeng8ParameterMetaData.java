/*
 * Answers parameter metadata for a prepared statement whose placeholders are inlined as literals.
 * Only the count given at construction is real. Nullability is always reported as unknown and mode
 * as IN. Sign, precision, scale, type, type name and class name all throw
 * SQLFeatureNotSupportedException.
 */
package com.e1c.dbeng.jdbc.internal;

import java.sql.ParameterMetaData;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;

/**
 * Parameters are inlined into the SQL text as literals, so only their count is known.
 */
public class Dbeng8ParameterMetaData
    extends AbstractWrapper
    implements ParameterMetaData {

    /**
     * Set once by the constructor. PreparedStatementTest expects 8 for an INSERT with eight
     * placeholders.
     */
    private final int parameterCount;

    public Dbeng8ParameterMetaData(int parameterCount) {
        this.parameterCount = parameterCount;
    }

    @Override
    public int getParameterCount() throws SQLException {
        return parameterCount;
    }

    @Override
    public int isNullable(int param) throws SQLException {
        // The param index is not compared with parameterCount, so any index, even 0, gets this
        // answer.
        return parameterNullableUnknown;
    }

    @Override
    public boolean isSigned(int param) throws SQLException {
        throw notSupported();
    }

    @Override
    public int getPrecision(int param) throws SQLException {
        throw notSupported();
    }

    @Override
    public int getScale(int param) throws SQLException {
        throw notSupported();
    }

    @Override
    public int getParameterType(int param) throws SQLException {
        throw notSupported();
    }

    @Override
    public String getParameterTypeName(int param) throws SQLException {
        throw notSupported();
    }

    @Override
    public String getParameterClassName(int param) throws SQLException {
        throw notSupported();
    }

    @Override
    public int getParameterMode(int param) throws SQLException {
        return parameterModeIn;
    }

    /**
     * A new exception is built on each call, so each refused query carries its own stack trace.
     */
    private static SQLFeatureNotSupportedException notSupported() {
        return new SQLFeatureNotSupportedException(
            "Dbeng8 JDBC Driver doesn't support parameter types.");
    }
}
