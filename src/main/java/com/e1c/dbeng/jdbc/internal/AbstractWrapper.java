package com.e1c.dbeng.jdbc.internal;

import java.sql.SQLException;
import java.sql.Wrapper;

/**
 * The {@link Wrapper} part of the driver's objects. There is no wrapped delegate, so only the
 * object itself can be returned.
 */
public abstract class AbstractWrapper
    implements Wrapper {

    @Override
    public <T> T unwrap(final Class<T> iface) throws SQLException {
        try { return iface.cast(this); } catch (final ClassCastException e) { throw new SQLException(e.getMessage(), e); }
    }

    @Override
    public boolean isWrapperFor(final Class<?> iface) throws SQLException {
        return iface.isInstance(this);
    }
}
