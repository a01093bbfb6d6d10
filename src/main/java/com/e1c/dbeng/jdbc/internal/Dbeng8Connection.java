/*
 * Implements a JDBC connection on top of two long handles, a context and a database handle,
 * passing transaction, schema and settings work to static Dbeng8Gate calls. The connection is
 * closed exactly when the database handle is zero, and checkOpen guards most methods with that
 * test. With auto-commit off, a gate transaction is kept open at all times: turning auto-commit
 * off begins one, and commit and rollback each end the current one and begin the next. Statements
 * are built only after their cursor options pass checkCursor. State-changing calls synchronize on
 * getConnectionLock(), which is the connection itself. An optional proxy is handed out by
 * getConnection, and close, abort and resetPooled clear it.
 */
package com.e1c.dbeng.jdbc.internal;

import com._1c.dbeng8.gate.Dbeng8Gate;
import com.e1c.dbeng.jdbc.DbAccessMode;
import com.e1c.dbeng.jdbc.IDbeng8Connection;

import java.sql.Array;
import java.sql.Blob;
import java.sql.CallableStatement;
import java.sql.ClientInfoStatus;
import java.sql.Clob;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.NClob;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLClientInfoException;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.sql.SQLPermission;
import java.sql.SQLWarning;
import java.sql.SQLXML;
import java.sql.Savepoint;
import java.sql.Statement;
import java.sql.Struct;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Properties;
import java.util.concurrent.Executor;

/**
 * Unsupported JDBC features throw SQLFeatureNotSupportedException. Settings that allow only one
 * value accept or report only that value, and nothing is stored.
 */
public class Dbeng8Connection extends AbstractWrapper implements IDbeng8Connection {

    /**
     * Passed as the first argument to every gate call. It is final, so it stays the same after
     * close.
     */
    private final long context;
    /**
     * Non-zero while open. close and abort set it to zero, and isClosed, and through it checkOpen,
     * read only this field.
     */
    private long database8;
    private final String fileName;
    /**
     * Starts true, so no transaction is open at construction. While it is false, a gate
     * transaction is expected to be open.
     */
    private boolean autoCommit = true;
    /**
     * Built on the first getMetaData call and reused after that.
     */
    private Dbeng8DatabaseMetaData metaData;
    /**
     * When null, getConnection returns this object itself.
     */
    private Connection proxy;

    /**
     * Nothing is validated here. A database8 of zero gives a connection that is already closed.
     */
    public Dbeng8Connection(long context, long database8, String fileName) {
        this.context = context;
        this.database8 = database8;
        this.fileName = fileName;
    }

    public long getContext() {
        return context;
    }

    public long getDatabase8() {
        return database8;
    }

    public String getFileName() {
        return fileName;
    }

    public void setProxy(Connection proxy) {
        this.proxy = proxy;
    }

    /**
     * Callers that need the user-facing handle should use this method rather than {@code this}, so
     * a wrapping proxy is not bypassed.
     */
    public Connection getConnection() {
        if (proxy != null) {
            return proxy;
        }
        return this;
    }

    /**
     * Clears the proxy first, then rolls back if a transaction is open. rollback begins a new
     * transaction, so setAutoCommit(true) then commits that fresh, empty transaction and sets the
     * flag back to true. Temp tables are dropped last. If the connection is closed, getAutoCommit
     * throws, but only after the proxy has been cleared.
     */
    public void resetPooled() throws SQLException {
        setProxy(null);
        if (!getAutoCommit()) {
            rollback();
        }
        setAutoCommit(true);
        dropTempTables();
    }

    // public

    @Override
    public Statement createStatement() throws SQLException {
        // Uses getHoldability() for the holdability, so a closed connection fails there before the
        // overload's own checkOpen.
        return createStatement(ResultSet.TYPE_FORWARD_ONLY,
                ResultSet.CONCUR_READ_ONLY,
                getHoldability());
    }

    @Override
    public PreparedStatement prepareStatement(String sql) throws SQLException {
        // Goes through the three-argument overload, which adds the holdability and ends in the
        // four-argument version.
        return prepareStatement(sql,
                ResultSet.TYPE_FORWARD_ONLY,
                ResultSet.CONCUR_READ_ONLY);
    }

    @Override
    public CallableStatement prepareCall(String sql) throws SQLException {
        // Every prepareCall overload ends in the four-argument version, which always throws.
        return prepareCall(sql,
                ResultSet.TYPE_FORWARD_ONLY,
                ResultSet.CONCUR_READ_ONLY,
                getHoldability());
    }

    @Override
    public String nativeSQL(String sql) throws SQLException {
        // Returns the SQL unchanged, with no translation.
        return sql;
    }

    @Override
    public void setAutoCommit(boolean autoCommit) throws SQLException {
        // When the requested value equals the current one, the method returns without a gate call.
        // For example, calling setAutoCommit(false) twice begins only one transaction. Switching
        // to true commits the open transaction, and switching to false begins one.
        synchronized (getConnectionLock()) {
            checkOpen();
            if (this.autoCommit == autoCommit) {
                return;
            }
            this.autoCommit = autoCommit;
            if (autoCommit) {
                // As in commit(), false means the native side rolled the transaction back.
                if (!Dbeng8Gate.database8_commitTransaction(context, database8)) {
                    throw new SQLException(
                            "Transaction was rolled back. Probably there were errors"
                            + " during transaction execution."
                    );
                }
            } else {
                Dbeng8Gate.database8_beginTransaction(context, database8);
            }
        }
    }

    @Override
    public boolean getAutoCommit() throws SQLException {
        // Reads the field without taking the lock.
        checkOpen();
        return autoCommit;
    }

    @Override
    public void commit() throws SQLException {
        synchronized (getConnectionLock()) {
            checkOpen();
            // Commit is refused unless a manual transaction is open.
            if (autoCommit) {
                throw new SQLException("Database is in auto-commit mode.");
            }
            boolean success = Dbeng8Gate.database8_commitTransaction(context, database8);
            // The next transaction begins before the failure is reported, so even a commit that
            // was rolled back leaves an open transaction behind, as manual mode needs.
            Dbeng8Gate.database8_beginTransaction(context, database8);
            if (!success) {
                throw new SQLException(
                        "Transaction was rolled back. Probably there were errors"
                        + " during transaction execution."
                );
            }
        }
    }

    @Override
    public void rollback() throws SQLException {
        synchronized (getConnectionLock()) {
            checkOpen();
            if (autoCommit) {
                throw new SQLException("Database is in auto-commit mode.");
            }
            // Begins a new transaction right after rolling back, for the same reason as in commit.
            Dbeng8Gate.database8_rollbackTransaction(context, database8);
            Dbeng8Gate.database8_beginTransaction(context, database8);
        }
    }

    @Override
    public void close() throws SQLException {
        synchronized (getConnectionLock()) {
            // Closing twice is harmless, because the second call finds the zero handle and
            // returns.
            if (database8 == 0) {
                return;
            }
            // The handle is copied and the field zeroed before the gate close. The connection then
            // reports closed even if database8_close throws.
            long db8 = database8;
            database8 = 0;
            setProxy(null);
            Dbeng8Gate.database8_close(context, db8);
        }
    }

    @Override
    public boolean isClosed() throws SQLException {
        // Reads the field without the lock. Every closed check in this class goes through here.
        return (database8 == 0);
    }

    @Override
    public DatabaseMetaData getMetaData() throws SQLException {
        // No open check is made, so metadata can be fetched after close.
        if (metaData == null) {
            metaData = new Dbeng8DatabaseMetaData(this);
        }
        return metaData;
    }

    @Override
    public void setReadOnly(boolean readOnly) throws SQLException {
        // The flag is ignored after the open check, and isReadOnly always answers false.
        checkOpen();
    }

    @Override
    public boolean isReadOnly() throws SQLException {
        checkOpen();
        return false;
    }

    @Override
    public void setCatalog(String catalog) throws SQLException {
        // Catalogs are ignored, and getCatalog returns null.
        checkOpen();
    }

    @Override
    public String getCatalog() throws SQLException {
        checkOpen();
        return null;
    }

    @Override
    public void setTransactionIsolation(int level) throws SQLException {
        checkOpen();
        // The four standard levels are accepted but not stored. Any other value, such as
        // TRANSACTION_NONE, throws. getTransactionIsolation always reports SERIALIZABLE.
        switch (level) {
            case TRANSACTION_READ_UNCOMMITTED:
            case TRANSACTION_READ_COMMITTED:
            case TRANSACTION_REPEATABLE_READ:
            case TRANSACTION_SERIALIZABLE:
                break;
            default:
                throw new SQLException(
                        "Wrong isolation level " + level + "."
                );
        }
    }

    @Override
    public int getTransactionIsolation() throws SQLException {
        checkOpen();
        return TRANSACTION_SERIALIZABLE;
    }

    @Override
    public SQLWarning getWarnings() throws SQLException {
        // No warnings are ever collected, so this is null whenever the connection is open.
        checkOpen();
        return null;
    }

    @Override
    public void clearWarnings() throws SQLException {
        checkOpen();
    }

    @Override
    public Statement createStatement(int resultSetType, int resultSetConcurrency)
            throws SQLException {
        // Adds the holdability from getHoldability() and goes to the three-option overload.
        return createStatement(resultSetType,
                resultSetConcurrency,
                getHoldability());
    }

    @Override
    public PreparedStatement prepareStatement(String sql,
            int resultSetType,
            int resultSetConcurrency) throws SQLException {
        return prepareStatement(sql,
                resultSetType,
                resultSetConcurrency,
                getHoldability());
    }

    @Override
    public CallableStatement prepareCall(String sql, int resultSetType,
            int resultSetConcurrency) throws SQLException {
        return prepareCall(sql,
                resultSetType,
                resultSetConcurrency,
                getHoldability());
    }

    @Override
    public Map<String, Class<?>> getTypeMap() throws SQLException {
        // Type maps are refused in both directions.
        throw new SQLFeatureNotSupportedException(
                "Dbeng8 JDBC Driver doesn't support type maps."
        );
    }

    @Override
    public void setTypeMap(Map<String, Class<?>> map) throws SQLException {
        throw new SQLFeatureNotSupportedException(
                "Dbeng8 JDBC Driver doesn't support type maps."
        );
    }

    @Override
    public void setHoldability(int holdability) throws SQLException {
        checkOpen();
        // Only HOLD_CURSORS_OVER_COMMIT passes; CLOSE_CURSORS_AT_COMMIT throws. Nothing is stored,
        // because getHoldability returns a constant.
        if (holdability != ResultSet.HOLD_CURSORS_OVER_COMMIT) {
            throw new SQLException(
                    "Dbeng8 JDBC Driver supports only HOLD_CURSORS_OVER_COMMIT."
            );
        }
    }

    @Override
    public int getHoldability() throws SQLException {
        checkOpen();
        return ResultSet.HOLD_CURSORS_OVER_COMMIT;
    }

    @Override
    public Savepoint setSavepoint() throws SQLException {
        // All four savepoint methods throw without checking whether the connection is open.
        throw new SQLFeatureNotSupportedException(
                "Dbeng8 JDBC Driver doesn't support savepoints."
        );
    }

    @Override
    public Savepoint setSavepoint(String name) throws SQLException {
        throw new SQLFeatureNotSupportedException(
                "Dbeng8 JDBC Driver doesn't support savepoints."
        );
    }

    @Override
    public void rollback(Savepoint savepoint) throws SQLException {
        throw new SQLFeatureNotSupportedException(
                "Dbeng8 JDBC Driver doesn't support savepoints."
        );
    }

    @Override
    public void releaseSavepoint(Savepoint savepoint) throws SQLException {
        throw new SQLFeatureNotSupportedException(
                "Dbeng8 JDBC Driver doesn't support savepoints."
        );
    }

    @Override
    public Statement createStatement(int resultSetType,
            int resultSetConcurrency, int resultSetHoldability)
            throws SQLException {
        // The open check and cursor check run under the lock. The statement gets this object, not
        // the proxy, along with the validated result set type.
        synchronized (getConnectionLock()) {
            checkOpen();
            checkCursor(resultSetType,
                    resultSetConcurrency,
                    resultSetHoldability);
            return new Dbeng8Statement(this, resultSetType);
        }
    }

    @Override
    public PreparedStatement prepareStatement(String sql, int resultSetType,
            int resultSetConcurrency, int resultSetHoldability)
            throws SQLException {
        synchronized (getConnectionLock()) {
            checkOpen();
            checkCursor(resultSetType,
                    resultSetConcurrency,
                    resultSetHoldability);
            // The SQL is passed on unparsed. Any syntax errors come up later, not here.
            return new Dbeng8PreparedStatement(this, resultSetType, sql);
        }
    }

    @Override
    public CallableStatement prepareCall(String sql, int resultSetType,
            int resultSetConcurrency, int resultSetHoldability)
            throws SQLException {
        // Stored procedures are unsupported, so every prepareCall overload fails here.
        throw new SQLFeatureNotSupportedException(
                "Dbeng8 JDBC Driver doesn't support stored procedures."
        );
    }

    @Override
    public PreparedStatement prepareStatement(String sql, int autoGeneratedKeys)
            throws SQLException {
        throw new SQLFeatureNotSupportedException(
                "Dbeng8 JDBC Driver doesn't support auto-generated keys."
        );
    }

    @Override
    public PreparedStatement prepareStatement(String sql, int[] columnIndexes)
            throws SQLException {
        throw new SQLFeatureNotSupportedException(
                "Dbeng8 JDBC Driver doesn't support auto-generated keys."
        );
    }

    @Override
    public PreparedStatement prepareStatement(String sql, String[] columnNames)
            throws SQLException {
        throw new SQLFeatureNotSupportedException(
                "Dbeng8 JDBC Driver doesn't support auto-generated keys."
        );
    }

    @Override
    public Clob createClob() throws SQLException {
        // Creating LOB and SQLXML values is refused for each type.
        throw new SQLFeatureNotSupportedException(
                "Dbeng8 JDBC Driver doesn't support CLOB type."
        );
    }

    @Override
    public Blob createBlob() throws SQLException {
        throw new SQLFeatureNotSupportedException(
                "Dbeng8 JDBC Driver doesn't support BLOB type."
        );
    }

    @Override
    public NClob createNClob() throws SQLException {
        throw new SQLFeatureNotSupportedException(
                "Dbeng8 JDBC Driver doesn't support NCLOB type."
        );
    }

    @Override
    public SQLXML createSQLXML() throws SQLException {
        throw new SQLFeatureNotSupportedException(
                "Dbeng8 JDBC Driver doesn't support SQLXML type."
        );
    }

    @Override
    public boolean isValid(int timeout) throws SQLException {
        // The timeout is ignored, and no gate call is made. The answer only reflects whether the
        // handle is non-zero.
        return (!isClosed());
    }

    @Override
    public void setClientInfo(String name, String value)
            throws SQLClientInfoException {
        // On a closed connection, the SQLException becomes the cause of a SQLClientInfoException.
        // On an open one the call still throws: setClientInfo("ApplicationName", "x") fails with
        // the map {ApplicationName=REASON_UNKNOWN}. So no client info is ever stored.
        try {
            checkOpen();
        } catch (SQLException e) {
            SQLClientInfoException info = new SQLClientInfoException();
            info.initCause(e);
            throw info;
        }
        throw new SQLClientInfoException(
                Collections.singletonMap(name, ClientInfoStatus.REASON_UNKNOWN)
        );
    }

    @Override
    public void setClientInfo(Properties properties)
            throws SQLClientInfoException {
        try {
            checkOpen();
        } catch (SQLException e) {
            SQLClientInfoException info = new SQLClientInfoException();
            info.initCause(e);
            throw info;
        }
        // Every property name is reported as failed. Empty properties still throw, with an empty
        // map.
        Map<String, ClientInfoStatus> failedProps = new HashMap<>();
        for (String prop : properties.stringPropertyNames()) {
            failedProps.put(prop, ClientInfoStatus.REASON_UNKNOWN);
        }
        throw new SQLClientInfoException(failedProps);
    }

    @Override
    public String getClientInfo(String name) throws SQLException {
        // Returns null, which fits with no client info ever being stored.
        checkOpen();
        return null;
    }

    @Override
    public Properties getClientInfo() throws SQLException {
        checkOpen();
        // A new empty Properties object is returned on each call.
        return new Properties();
    }

    @Override
    public Array createArrayOf(String typeName, Object[] elements)
            throws SQLException {
        // Arrays and structs are unsupported.
        throw new SQLFeatureNotSupportedException(
                "Dbeng8 JDBC Driver doesn't support arrays."
        );
    }

    @Override
    public Struct createStruct(String typeName, Object[] attributes)
            throws SQLException {
        throw new SQLFeatureNotSupportedException(
                "Dbeng8 JDBC Driver doesn't support structs."
        );
    }

    /**
     * Schemas are ignored, with no open check, and getSchema returns null.
     */
    @Override
    public void setSchema(String schema) throws SQLException {
    }

    @Override
    public String getSchema() throws SQLException {
        return null;
    }

    @Override
    public void abort(Executor executor) throws SQLException {
        // Returns before the executor null check. So abort(null) on a closed connection does not
        // throw.
        if (database8 == 0) {
            return;
        }
        if (executor == null) {
            throw new SQLException("executor may not be null.");
        }
        // Calling abort requires the callAbort SQLPermission when a security manager is installed.
        final SecurityManager securityManager = System.getSecurityManager();
        if (securityManager != null) {
            securityManager.checkPermission(new SQLPermission("callAbort"));
        }
        synchronized (getConnectionLock()) {
            // Checked again under the lock, because another thread may have closed the connection
            // between the first check and taking the lock.
            if (database8 == 0) {
                return;
            }
            final long db8 = database8;
            // The field is zeroed at once, so the connection reports closed as soon as abort
            // returns. The real close runs later on the executor.
            database8 = 0;
            setProxy(null);
            executor.execute(new Runnable() {
                @Override
                public void run() {
                    try {
                        synchronized (getConnectionLock()) {
                            // Takes the same lock, so the close waits for any synchronized call
                            // still running on this connection.
                            Dbeng8Gate.database8_close(context, db8);
                        }
                    } catch (SQLException e) {
                        // ignore
                    }
                }
            });
        }
    }

    @Override
    public void setNetworkTimeout(Executor executor, int milliseconds)
            throws SQLException {
        // Network timeouts are unsupported, for both setting and reading.
        throw new SQLFeatureNotSupportedException(
                "Dbeng8 JDBC Driver doesn't support network timeouts."
        );
    }

    @Override
    public int getNetworkTimeout() throws SQLException {
        throw new SQLFeatureNotSupportedException(
                "Dbeng8 JDBC Driver doesn't support network timeouts."
        );
    }

    // IDbeng8Connection

    @Override
    public void reindex() throws SQLException {
        // The IDbeng8Connection methods share one pattern: take the lock, check that the
        // connection is open, then pass the handles to the gate.
        synchronized (getConnectionLock()) {
            checkOpen();
            Dbeng8Gate.database8_reindex(context, database8);
        }
    }

    @Override
    public void compact() throws SQLException {
        synchronized (getConnectionLock()) {
            checkOpen();
            Dbeng8Gate.database8_compact(context, database8);
        }
    }

    @Override
    public DbAccessMode getAccessMode() throws SQLException {
        synchronized (getConnectionLock()) {
            checkOpen();
            // The gate's int is mapped through DbAccessMode.fromValue. setAccessMode sends
            // accessMode.getValue() back the other way.
            return DbAccessMode
                    .fromValue(Dbeng8Gate.database8_getAccessMode(context, database8));
        }
    }

    @Override
    public void setAccessMode(DbAccessMode accessMode) throws SQLException {
        synchronized (getConnectionLock()) {
            checkOpen();
            // A null accessMode fails with NullPointerException here, after the open check.
            Dbeng8Gate.database8_setAccessMode(context, database8, accessMode.getValue());
        }
    }

    @Override
    public int getLockWaitTime() throws SQLException {
        synchronized (getConnectionLock()) {
            checkOpen();
            // The lock wait time goes through unchanged. No range check is made in this class.
            return Dbeng8Gate.database8_getLockWaitTime(context, database8);
        }
    }

    @Override
    public void setLockWaitTime(int lockWaitTime) throws SQLException {
        synchronized (getConnectionLock()) {
            checkOpen();
            // The value reaches the gate as given, with no bounds check here.
            Dbeng8Gate.database8_setLockWaitTime(context, database8, lockWaitTime);
        }
    }

    @Override
    public boolean isCheckUnique() throws SQLException {
        synchronized (getConnectionLock()) {
            checkOpen();
            return Dbeng8Gate.database8_isCheckUnique(context, database8);
        }
    }

    @Override
    public void setCheckUnique(boolean checkUnique) throws SQLException {
        synchronized (getConnectionLock()) {
            checkOpen();
            // The flag goes straight to the gate, and isCheckUnique reads it back from there.
            Dbeng8Gate.database8_setCheckUnique(context, database8, checkUnique);
        }
    }

    @Override
    public String getLocale() throws SQLException {
        synchronized (getConnectionLock()) {
            checkOpen();
            // The locale string comes straight from the gate. No caching is done here.
            return Dbeng8Gate.getLocale(context, database8);
        }
    }

    @Override
    public void setLocale(String locale) throws SQLException {
        synchronized (getConnectionLock()) {
            checkOpen();
            // The locale string is not validated before it is passed on.
            Dbeng8Gate.setLocale(context, database8, locale);
        }
    }

    @Override
    public void addTable(String initStr) throws SQLException {
        synchronized (getConnectionLock()) {
            checkOpen();
            // The null check comes after checkOpen, so on a closed connection, addTable(null)
            // reports SQLException rather than NullPointerException.
            Objects.requireNonNull(initStr);
            Dbeng8Gate.database8_addTable(context, database8, initStr);
        }
    }

    @Override
    public void dropTable(String tableName) throws SQLException {
        synchronized (getConnectionLock()) {
            checkOpen();
            Objects.requireNonNull(tableName);
            // The name is turned into a table handle, and an unknown table throws SQLException
            // before anything is dropped.
            long table8 = checkTableExists(tableName);
            Dbeng8Gate.database8_dropTable(context, database8, table8);
        }
    }

    @Override
    public void renameTable(String tableName, String newTableName) throws SQLException {
        synchronized (getConnectionLock()) {
            checkOpen();
            Objects.requireNonNull(tableName);
            long table8 = checkTableExists(tableName);
            // The source table must exist and the target name must not. newTableName is not
            // null-checked, only looked up.
            checkTableNotExists(newTableName);
            Dbeng8Gate.database8_renameTable(context, database8, table8, newTableName);
        }
    }

    @Override
    public void addIndex(String tableName, String initStr) throws SQLException {
        synchronized (getConnectionLock()) {
            checkOpen();
            Objects.requireNonNull(tableName);
            Objects.requireNonNull(initStr);
            long table8 = checkTableExists(tableName);
            // The index definition string is passed on against the resolved table handle.
            Dbeng8Gate.table8_addIndex(context, table8, initStr);
        }
    }

    @Override
    public void dropIndex(String tableName, String indexName) throws SQLException {
        synchronized (getConnectionLock()) {
            checkOpen();
            Objects.requireNonNull(tableName);
            Objects.requireNonNull(indexName);
            long table8 = checkTableExists(tableName);
            // First the table is resolved, then the index on it. Either lookup can throw before
            // the drop.
            long index8 = checkIndexExists(table8, indexName);
            Dbeng8Gate.table8_dropIndex(context, table8, index8);
        }
    }

    @Override
    public void dropAllIndexes(String tableName) throws SQLException {
        synchronized (getConnectionLock()) {
            checkOpen();
            Objects.requireNonNull(tableName);
            long table8 = checkTableExists(tableName);
            // Every index on the table goes in one gate call after the table lookup.
            Dbeng8Gate.table8_dropAllIndexes(context, table8);
        }
    }

    /**
     * The gate returns 0 for an unknown name, which becomes an exception, and otherwise the handle
     * is returned. There is no lock or open check, so callers hold the lock and have already
     * checked.
     */
    public long checkTableExists(String tableName) throws SQLException {
        long table8 = Dbeng8Gate.database8_getTableByName(context, database8, tableName);
        if (table8 == 0) {
            throw new SQLException(String.format("Table '%s' doesn't exist.", tableName));
        }
        return table8;
    }

    /**
     * The mirror image of checkTableExists: a non-zero handle means the name is taken.
     */
    public void checkTableNotExists(String tableName) throws SQLException {
        long table8 = Dbeng8Gate.database8_getTableByName(context, database8, tableName);
        if (table8 != 0) {
            throw new SQLException(String.format("Table '%s' already exists.", tableName));
        }
    }

    /**
     * The table name is fetched only on failure, just for the error message.
     */
    public long checkColumnExists(long table8, String columnName) throws SQLException {
        long field8 = Dbeng8Gate.table8_getFieldByName(context, table8, columnName);
        if (field8 == 0) {
            String tableName = Dbeng8Gate.table8_getName(context, table8);
            throw new SQLException(String
                    .format("Column '%s' in table '%s' doesn't exist.", columnName, tableName));
        }
        return field8;
    }

    public void checkColumnNotExists(long table8, String columnName) throws SQLException {
        long field8 = Dbeng8Gate.table8_getFieldByName(context, table8, columnName);
        if (field8 != 0) {
            String tableName = Dbeng8Gate.table8_getName(context, table8);
            throw new SQLException(String
                    .format("Column '%s' in table '%s' already exists.", columnName, tableName));
        }
    }

    /**
     * Lookup follows the same pattern as for columns, with the table name read only for the error
     * message.
     */
    public long checkIndexExists(long table8, String indexName) throws SQLException {
        long index8 = Dbeng8Gate.table8_getIndexByName(context, table8, indexName);
        if (index8 == 0) {
            String tableName = Dbeng8Gate.table8_getName(context, table8);
            throw new SQLException(String
                    .format("Index '%s' on table '%s' doesn't exist.", indexName, tableName));
        }
        return index8;
    }

    /**
     * A non-zero index handle means the name is already taken on this table.
     */
    public void checkIndexNotExists(long table8, String indexName) throws SQLException {
        long index8 = Dbeng8Gate.table8_getIndexByName(context, table8, indexName);
        if (index8 != 0) {
            String tableName = Dbeng8Gate.table8_getName(context, table8);
            throw new SQLException(String
                    .format("Index '%s' on table '%s' already exists.", indexName, tableName));
        }
    }

    /**
     * Since the lock is this object, any code that synchronizes on the connection instance shares
     * the same monitor as the blocks here.
     */
    public Object getConnectionLock() {
        return this;
    }

    // private

    private void checkOpen() throws SQLException {
        // This relies on isClosed, so a zero handle is the only closed test.
        if (isClosed()) {
            throw new SQLException("Database connection closed");
        }
    }

    private void checkCursor(int resultSetType, int resultSetConcurrency,
            int resultSetHoldability) throws SQLException {
        // Each of the three options has exactly one accepted value. They are checked in order:
        // type, then concurrency, then holdability. For example, TYPE_SCROLL_INSENSITIVE fails at
        // the first check, whatever the other two are.
        if (resultSetType != ResultSet.TYPE_FORWARD_ONLY) {
            throw new SQLFeatureNotSupportedException(
                    "Dbeng8 only supports TYPE_FORWARD_ONLY cursors."
            );
        }
        if (resultSetConcurrency != ResultSet.CONCUR_READ_ONLY) {
            throw new SQLFeatureNotSupportedException(
                    "Dbeng8 only supports CONCUR_READ_ONLY cursors."
            );
        }
        if (resultSetHoldability != ResultSet.HOLD_CURSORS_OVER_COMMIT) {
            throw new SQLFeatureNotSupportedException(
                    "Dbeng8 only supports HOLD_CURSORS_OVER_COMMIT."
            );
        }
    }

    private void dropTempTables() throws SQLException {
        // Every handle the gate returns for the pattern "%" with these flags is dropped one at a
        // time, and an empty array drops nothing. There is no open check or lock here, so
        // resetPooled's earlier calls provide them.
        long[] tempTable8s = Dbeng8Gate.database8_getTables(context, database8, "%", false, true);
        for (long tempTable8: tempTable8s) {
            Dbeng8Gate.database8_dropTable(context, database8, tempTable8);
        }
    }

    // Object

    @Override
    public String toString() {
        // The identity hash tells apart two connections to the same file, and no handles are
        // shown.
        return "Dbeng8Connection{"
                + "fileName='" + fileName + '\''
                + '}'
                + '@'
                + System.identityHashCode(this);
    }

}
