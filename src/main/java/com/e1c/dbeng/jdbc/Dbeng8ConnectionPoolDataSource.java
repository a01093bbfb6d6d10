package com.e1c.dbeng.jdbc;

import com.e1c.dbeng.jdbc.internal.Dbeng8Connection;
import com.e1c.dbeng.jdbc.internal.Dbeng8PooledConnection;

import java.sql.SQLException;

import javax.sql.ConnectionPoolDataSource;
import javax.sql.PooledConnection;

/**
 * An implementation of the {@link javax.sql.ConnectionPoolDataSource}
 * conforming to the JDBC (Java SQL for Database Connectivity) interface
 * for pool connections.
 *
 */
public final class Dbeng8ConnectionPoolDataSource
    extends Dbeng8DataSource
    implements ConnectionPoolDataSource
{

    /**
     * Attempts to establish a physical database connection that can be used as a pooled connection.
     * @return Connection that can be used as a pooled connection.
     * @throws SQLException If there is a problem while establishing a database connection.
     */
    @Override
    public PooledConnection getPooledConnection() throws SQLException
    {
        // Each call opens a new physical connection through the inherited getConnection. The cast
        // holds because both driver paths return a Dbeng8Connection.
        return new Dbeng8PooledConnection((Dbeng8Connection)this.getConnection());
    }

    /**
     * Attempts to establish a physical database connection that can be used as a pooled connection.
     * <div><strong>DON'T USE</strong></div>
     * @param user User name (ignored)
     * @param password Password (ignored)
     * @return Connection that can be used as a pooled connection.
     * @throws SQLException If there is a problem while establishing a database connection.
     */
    @Override
    public PooledConnection getPooledConnection(final String user, final String password) throws SQLException
    {
        // user and password are dropped, so this behaves exactly like the no-argument form.
        return this.getPooledConnection();
    }

}
