package com.e1c.dbeng.jdbc;

import java.io.PrintWriter;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.util.Objects;
import java.util.logging.Logger;

import javax.sql.DataSource;

/**
 * An implementation of the {@link javax.sql.DataSource} conforming to
 * the JDBC (Java SQL for Database Connectivity) interface.
 * <p>A set of connections is not stored, but new connections to a database
 * are constantly created.</p>
 *
 */
public class Dbeng8DataSource
    implements DataSource
{

    /**
     * fileName may stay null until it is set. It is not checked here and is passed as is to the
     * open or create call.
     */
    private String fileName;
    /**
     * This is the live config object. The bean setters below change it in place, and getConfig
     * hands out this same instance.
     */
    private Dbeng8Config config;
    private PrintWriter logWriter;
    private int loginTimeout;

    /**
     * Constructs a new {@link Dbeng8DataSource} instance.
     */
    public Dbeng8DataSource()
    {
        // Starting from a default config lets the bean-style setters work without calling
        // setConfig first.
        this.config = new Dbeng8Config();
    }

    /**
     * Constructs a new {@link Dbeng8DataSource} instance.
     * @param fileName Database file.
     * @param config Connection configuration.
     */
    public Dbeng8DataSource(final String fileName, final Dbeng8Config config)
    {
        this.fileName = fileName;
        // config must not be null, but fileName may be.
        this.config = Objects.requireNonNull(config);
    }

    /**
     * Attempts to return a reference to the data source
     * that implements the given interface.
     * @param <T> Data source interface type.
     * @param iface Data source class.
     * @return Reference to the specified data source.
     * @throws SQLException If there is a data source access error.
     */
    @Override
    public <T> T unwrap(final Class<T> iface) throws SQLException
    {
        // There is no wrapped delegate, so only this object itself can be returned. A
        // ClassCastException becomes an SQLException with the same message.
        try { return iface.cast(this); } catch (final ClassCastException e) { throw new SQLException(e.getMessage(), e); }
    }

    /**
     * Checks whether the data source supports the given interface.
     * @param iface Data source class.
     * @return {@code true} if this data source implements the interface or
     *         directly or indirectly wraps an object that does.
     * @throws SQLException If there is a data source access error.
     */
    @Override
    public boolean isWrapperFor(final Class<?> iface) throws SQLException
    {
        // This is true only for types this object is an instance of, such as DataSource or
        // Dbeng8DataSource.
        return iface.isInstance(this);
    }

    /**
     * Gets the characters to a log writer of this data source.
     * @return Characters to the log writer; {@code null} if logging is disabled.
     * @throws SQLException If there is a data source access error.
     */
    @Override
    public PrintWriter getLogWriter() throws SQLException
    {
        return this.logWriter;
    }

    /**
     * Sets the characters to a log writer of this data source.
     * @param out Characters to the log writer; {@code null} means to disable logging.
     * @throws SQLException If there is a data source access error.
     */
    @Override
    public void setLogWriter(final PrintWriter out) throws SQLException
    {
        this.logWriter = out;
    }

    /**
     * Sets the maximum time to wait for a connection with a database.
     * <p>The value must be greater than or equal to {@code 0} (seconds).</p>
     * @param seconds Maximum waiting time in seconds or {@code 0} for no limit.
     * @throws SQLException If there is a data source access error.
     * @see #getLoginTimeout()
     */
    @Override
    public void setLoginTimeout(final int seconds) throws SQLException
    {
        this.loginTimeout = seconds;

    }

    /**
     * Gets the maximum time to wait for a connection with a database.
     * @return Maximum waiting time in seconds or {@code 0} for no limit.
     * @throws SQLException If there is a data source access error.
     * @see #setLoginTimeout(int)
     */
    @Override
    public int getLoginTimeout() throws SQLException
    {
        return this.loginTimeout;
    }

    /**
     * Returns the parent's {@link Logger}.
     * <div><strong>DO NOT USE!</strong></div>
     * @throws SQLFeatureNotSupportedException Always, because {@link java.util.logging} is not supported.
     */
    @Override
    public java.util.logging.Logger getParentLogger() throws SQLFeatureNotSupportedException
    {
        throw new SQLFeatureNotSupportedException(
                "Dbeng8 JDBC Driver doesn't support java.util.logging.");
    }

    /**
     * Attempts to establish a connection with a database.
     * @return Connection to a database.
     * @throws SQLException If there is a problem while establishing a connection.
     */
    @Override
    public IDbeng8Connection getConnection() throws SQLException
    {
        // Every call opens a new physical connection; nothing is kept between calls. With create
        // set, every call takes the create path.
        return Dbeng8Driver.openOrCreateDatabase(this.fileName, this.config);
    }

    /**
     * Attempts to establish a connection with a database.
     * <div><strong>DON'T USE</strong></div>
     * @param username Username (ignored)
     * @param password Password (ignored)
     * @return Connection to a database.
     * @throws SQLException If there is a problem while establishing a connection.
     */
    @Override
    public IDbeng8Connection getConnection(final String username, final String password) throws SQLException
    {
        // The credentials are ignored, so this is the same as the no-argument form.
        return this.getConnection();
    }

    /**
     * Sets the name of a database file.
     * @param fileName The name of a database file.
     */
    public void setFileName(final String fileName)
    {
        this.fileName = fileName;
    }

    /**
     * Sets the locale of a connection.
     * @param locale The locale.
     * @see Dbeng8Config#setLocale(java.lang.String)
     */
    public void setLocale(final String locale)
    {
        this.config.setLocale(locale);
    }

    /**
     * Sets the database access mode of a connection.
     * @param accessMode The database access mode.
     * @see DbAccessMode#fromString(java.lang.String)
     * @throws IllegalArgumentException If the passed value is invalid.
     */
    public void setAccessMode(final String accessMode)
    {
        // The text is parsed by DbAccessMode.fromString. null throws NullPointerException and
        // unknown text throws IllegalArgumentException, leaving the config unchanged. The same
        // applies to the other string setters below.
        this.config.setAccessMode(DbAccessMode.fromString(accessMode));
    }

    /**
     * Sets the preferred database cache size of a connection.
     * @param cacheSize The preferred database cache size.
     * @see DbPreferredCacheSize#fromString(java.lang.String)
     * @throws IllegalArgumentException If the passed value is invalid.
     */
    public void setCacheSize(final String cacheSize)
    {
        this.config.setCacheSize(DbPreferredCacheSize.fromString(cacheSize));
    }

    /**
     * Sets the database format of a connection.
     * @param format The database format.
     * @see DbVersion#fromString(java.lang.String)
     * @throws IllegalArgumentException If the passed value is invalid.
     */
    public void setFormat(final String format)
    {
        this.config.setFormat(DbVersion.fromString(format));
    }

    /**
     * Sets the database page size of a connection.
     * @param pageSize The preferred database page size.
     * @see DbPageSize#fromString(java.lang.String)
     * @throws IllegalArgumentException If the passed value is invalid.
     */
    public void setPageSize(final String pageSize)
    {
        this.config.setPageSize(DbPageSize.fromString(pageSize));
    }

    /**
     * Sets the create a database option of a connection.
     * @param create create a database or not.
     * @see Dbeng8Config#setCreate(boolean)
     */
    public void setCreate(final boolean create)
    {
        this.config.setCreate(create);
    }

    /**
     * Sets the wait timeout for locking a lock structure (in seconds) for a connection.
     * @param lockWaitTime Wait timeout for locking a lock structure (in seconds).
     * @see Dbeng8Config#setLockWaitTime(int)
     */
    public void setLockWaitTime(final int lockWaitTime)
    {
        this.config.setLockWaitTime(lockWaitTime);
    }

    /**
     * Sets the uniqueness constraints checking option for a connection.
     * @param checkUnique If constraints checking is enabled, the value is {@code true};
     *                    otherwise - {@code false}.
     * @see Dbeng8Config#setCheckUnique(boolean)
     */
    public void setCheckUnique(final boolean checkUnique)
    {
        this.config.setCheckUnique(checkUnique);
    }

    /**
     * Sets parameters for connecting to a database using the passed object.
     * @param config Connection properties.
     * @see Dbeng8Config#of(java.util.Properties)
     */
    public void setConfig(final Dbeng8Config config)
    {
        // This replaces the whole config, so values set earlier through this data source's setters
        // are lost.
        this.config = Objects.requireNonNull(config);
    }

    /**
     * Returns parameters for connecting to a database.
     * @return Connection properties.
     * @see Dbeng8Config#of(java.util.Properties)
     */
    public Dbeng8Config getConfig()
    {
        // Changes made to the returned object affect every later getConnection call.
        return this.config;
    }

}
