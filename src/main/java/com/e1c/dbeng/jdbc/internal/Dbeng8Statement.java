/*
 * Runs SQL text on a Dbeng8Connection and keeps at most one current result, an open
 * Dbeng8ResultSet or an update count. executeInternal sends text the DDL parser recognizes to the
 * DDL executor and everything else to the native gate, whose return value is a store handle or a
 * negated count. execute, executeQuery and executeUpdate share that path under the connection
 * lock, which result sets also take. The statement counts as closed after close, after its
 * connection closes, or once the connection reports a Connection object other than the one
 * captured at construction; checkOpen applies that test on entry.
 */
package com.e1c.dbeng.jdbc.internal;

import com._1c.dbeng8.gate.Dbeng8Gate;
import com.e1c.dbeng.jdbc.internal.ddl.command.DdlCommand;
import com.e1c.dbeng.jdbc.internal.ddl.executor.DdlExecutor;
import com.e1c.dbeng.jdbc.internal.ddl.parser.DdlParser;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.sql.SQLWarning;
import java.sql.Statement;
import java.util.Objects;

import static java.sql.ResultSet.FETCH_FORWARD;

public class Dbeng8Statement
    extends AbstractWrapper
    implements Statement {
    
    private final Dbeng8Connection connection;
    
    /**
     * The Connection seen at construction, returned by getConnection and compared in isClosed
     * against what the connection reports now.
     */
    private final Connection proxy;

    private final int resultSetType;
    
    private boolean closed = false;

    private int maxRows = 0;

    private boolean poolable = false;
    
    private boolean closeOnCompletion = false;
    
    /**
     * Current result set, or null; closing the result set clears it through resultSetClosed.
     */
    private Dbeng8ResultSet resultSet = null;

    /**
     * -1 means no update count, as after closeResult or when the last execution produced a result
     * set.
     */
    private int updateCount = -1;

    public Dbeng8Statement(Dbeng8Connection connection, int resultSetType) {
        this.connection = connection;
        this.proxy = connection.getConnection();
        this.resultSetType = resultSetType;
    }

    public Dbeng8Connection getDbeng8Connection() {
        return connection;
    }

    @Override
    public ResultSet executeQuery(String sql) throws SQLException {
        synchronized (getConnectionLock()) {
            executeInternal(sql);
            // The SQL has already run when this throws; this method does not undo it.
            if (resultSet == null) {
                throw new SQLException("Query doesn't return result set.");
            }
            return resultSet;
        }
    }

    @Override
    public int executeUpdate(String sql) throws SQLException {
        synchronized (getConnectionLock()) {
            executeInternal(sql);
            // The result set stays open as the current result when this throws.
            if (resultSet != null) {
                throw new SQLException("A result set was generated for update.");
            }
            return updateCount;
        }
    }

    @Override
    public void close() throws SQLException {
        // close skips checkOpen, so closing twice or after the connection closed works; the
        // current result set is released first.
        synchronized (getConnectionLock()) {
            closeResult();
            closed = true;
        }
    }

    @Override
    public int getMaxFieldSize() throws SQLException {
        checkOpen();
        return 0;
    }

    @Override
    public void setMaxFieldSize(int max) throws SQLException {
        checkOpen();
        if (max < 0) {
            throw new SQLException("max field size can't be negative.");
        }
    }

    @Override
    public int getMaxRows() throws SQLException {
        checkOpen();
        return maxRows;
    }

    @Override
    public void setMaxRows(int max) throws SQLException {
        checkOpen();
        if (max < 0) {
            throw new SQLException("max rows can't be negative.");
        }
        maxRows = max;
    }

    @Override
    public void setEscapeProcessing(boolean enable) throws SQLException {
        checkOpen();
        if (enable) {
            throw new SQLException(
                "Dbeng8 JDBC Driver doesn't support escape syntax.");
        }
    }

    @Override
    public int getQueryTimeout() throws SQLException {
        checkOpen();
        return 0;
    }

    @Override
    public void setQueryTimeout(int seconds) throws SQLException {
        checkOpen();
        if (seconds < 0) {
            throw new SQLException("query timeout can't be negative.");
        }
    }

    @Override
    public void cancel() throws SQLException {
        throw new SQLFeatureNotSupportedException(
            "Dbeng8 JDBC Driver doesn't support statement cancelation.");
    }

    @Override
    public SQLWarning getWarnings() throws SQLException {
        checkOpen();
        return null;
    }

    @Override
    public void clearWarnings() throws SQLException {
        checkOpen();
    }

    @Override
    public void setCursorName(String name) throws SQLException {
        throw new SQLFeatureNotSupportedException(
            "Dbeng8 JDBC Driver doesn't support cursor names.");
    }

    @Override
    public boolean execute(String sql) throws SQLException {
        synchronized (getConnectionLock()) {
            return executeInternal(sql);
        }
    }

    protected boolean executeInternal(String sql) throws SQLException {
        checkOpen();
        Objects.requireNonNull(sql);

        // The previous result is closed first, so at most one native store handle is held; this
        // also resets the update count to -1.
        closeResult();

        // DDL text is parsed and run by the driver's DDL layer and always reports an update count
        // of 0.
        if (DdlParser.isDdl(sql)) {
            DdlCommand command = DdlParser.parse(sql);
            DdlExecutor.execute(command, connection);
            updateCount = 0;
        } else {
            long qres = Dbeng8Gate.
                database8_execSql(connection.getContext(), connection.
                    getDatabase8(), sql);
            // A return of -3 sets updateCount to 3 and execute returns false; a positive handle
            // becomes the result set, leaves updateCount at -1 and execute returns true.
            if (qres > 0) {
                resultSet = new Dbeng8ResultSet(this, qres);
            } else {
                // a non-positive result carries the negated update count
                updateCount = (int) -qres;
            }
        }

        return resultSet != null;
    }

    @Override
    public ResultSet getResultSet() throws SQLException {
        synchronized (getConnectionLock()) {
            checkOpen();
            return resultSet;
        }
    }

    @Override
    public int getUpdateCount() throws SQLException {
        synchronized (getConnectionLock()) {
            checkOpen();
            return updateCount;
        }
    }

    @Override
    public boolean getMoreResults() throws SQLException {
        // Each execution yields at most one result, so moving past it closes it and leaves no
        // update count.
        synchronized (getConnectionLock()) {
            checkOpen();
            closeResult();
            return false;
        }
    }

    @Override
    public void setFetchDirection(int direction) throws SQLException {
        checkOpen();
        // Only forward fetching is accepted, matching the result set's next-only cursor.
        if (direction != FETCH_FORWARD) {
            throw new SQLException(
                "Only FETCH_FORWARD direction is supported.");
        }
    }

    @Override
    public int getFetchDirection() throws SQLException {
        checkOpen();
        return FETCH_FORWARD;
    }

    @Override
    public void setFetchSize(int rows) throws SQLException {
        checkOpen();
        if (rows < 0) {
            throw new SQLException("fetch size can't be negative.");
        }
    }

    @Override
    public int getFetchSize() throws SQLException {
        checkOpen();
        return 0;
    }

    @Override
    public int getResultSetConcurrency() throws SQLException {
        checkOpen();
        return ResultSet.CONCUR_READ_ONLY;
    }

    @Override
    public int getResultSetType() throws SQLException {
        checkOpen();
        return resultSetType;
    }

    @Override
    public void addBatch(String sql) throws SQLException {
        checkOpen();
        // The open check comes first, so a closed statement reports that it is closed rather than
        // the missing batch support.
        throw new SQLException(
            "Dbeng8 JDBC Driver doesn't support batch update.");
    }

    @Override
    public void clearBatch() throws SQLException {
        checkOpen();
        throw new SQLException(
            "Dbeng8 JDBC Driver doesn't support batch update.");
    }

    @Override
    public int[] executeBatch() throws SQLException {
        checkOpen();
        throw new SQLException(
            "Dbeng8 JDBC Driver doesn't support batch update.");
    }

    @Override
    public Connection getConnection() throws SQLException {
        checkOpen();
        return proxy;
    }

    @Override
    public boolean getMoreResults(int current) throws SQLException {
        // Multiple open results are not supported, so every mode closes the current one.
        return getMoreResults();
    }

    @Override
    public ResultSet getGeneratedKeys() throws SQLException {
        throw new SQLFeatureNotSupportedException(
            "Dbeng8 JDBC Driver doesn't support auto-generated keys.");
    }

    @Override
    public int executeUpdate(String sql, int autoGeneratedKeys)
        throws SQLException {
        throw new SQLFeatureNotSupportedException(
            "Dbeng8 JDBC Driver doesn't support auto-generated keys.");
    }

    @Override
    public int executeUpdate(String sql, int[] columnIndexes)
        throws SQLException {
        throw new SQLFeatureNotSupportedException(
            "Dbeng8 JDBC Driver doesn't support auto-generated keys.");
    }

    @Override
    public int executeUpdate(String sql, String[] columnNames)
        throws SQLException {
        throw new SQLFeatureNotSupportedException(
            "Dbeng8 JDBC Driver doesn't support auto-generated keys.");
    }

    @Override
    public boolean execute(String sql, int autoGeneratedKeys)
        throws SQLException {
        throw new SQLFeatureNotSupportedException(
            "Dbeng8 JDBC Driver doesn't support auto-generated keys.");
    }

    @Override
    public boolean execute(String sql, int[] columnIndexes)
        throws SQLException {
        throw new SQLFeatureNotSupportedException(
            "Dbeng8 JDBC Driver doesn't support auto-generated keys.");
    }

    @Override
    public boolean execute(String sql, String[] columnNames)
        throws SQLException {
        throw new SQLFeatureNotSupportedException(
            "Dbeng8 JDBC Driver doesn't support auto-generated keys.");
    }

    @Override
    public int getResultSetHoldability() throws SQLException {
        checkOpen();
        // Holdability comes from the connection; the statement keeps none of its own.
        return connection.getHoldability();
    }

    @Override
    public boolean isClosed() throws SQLException {
        // Closing is detected lazily: a closed connection or a changed Connection object closes
        // this statement when it is next checked, which also releases its result set.
        if (closed) {
            return true;
        }
        if (connection.isClosed() || proxy != connection.getConnection()) {
            close();
            return true;
        }
        return false;
    }

    @Override
    public void setPoolable(boolean poolable) throws SQLException {
        checkOpen();
        this.poolable = poolable;
    }

    @Override
    public boolean isPoolable() throws SQLException {
        checkOpen();
        return poolable;
    }

    @Override
    public void closeOnCompletion() throws SQLException {
        checkOpen();
        closeOnCompletion = true;
    }

    @Override
    public boolean isCloseOnCompletion() throws SQLException {
        checkOpen();
        return closeOnCompletion;
    }
    
    /**
     * Called from Dbeng8ResultSet.close. With closeOnCompletion set, closing the result closes the
     * statement; the reference is cleared first so that close's closeResult does not close the
     * result set again.
     */
    void resultSetClosed() throws SQLException {
        resultSet = null;
        if (closeOnCompletion) {
            close();
        }
    }

    Object getConnectionLock() {
        return connection.getConnectionLock();
    }

    /**
     * Goes through isClosed, so this check may itself close the statement.
     */
    void checkOpen() throws SQLException {
        if (isClosed()) {
            throw new SQLException("Statement is closed");
        }
    }

    /**
     * resultSet.close normally clears the field through resultSetClosed; nulling it here also
     * covers a result set whose close returned early because its handle was already released.
     */
    private void closeResult() throws SQLException {
        updateCount = -1;
        if (resultSet != null) {
            resultSet.close();
            resultSet = null;
        }
    }

}
