/*
 * Checks both DataSource entry points against files in a JUnit temp directory. One test configures
 * Dbeng8DataSource through bean setters and then through a Dbeng8Config, checking access mode,
 * lock wait time and that data survives reopening. The other drives a PooledConnection: closing a
 * handle sends one event, rolls back its work and resets it, and getting a new handle silently
 * closes the previous one.
 */
package com.e1c.dbeng.jdbc;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

import javax.sql.ConnectionEvent;
import javax.sql.ConnectionEventListener;
import javax.sql.PooledConnection;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class DataSourceTest {

    @TempDir
    Path dir;

    /**
     * Reads the single COUNT(*) row. Only the ResultSet is closed here, and its Statement is left
     * to the connection.
     */
    private int count(Connection c, String table) throws SQLException {
        try (ResultSet rs = c.createStatement().executeQuery("SELECT COUNT(*) FROM " + table)) {
            rs.next();
            return rs.getInt(1);
        }
    }

    @Test
    void beanSettersAndConfigOpenTheFile() throws SQLException {
        Dbeng8DataSource ds = new Dbeng8DataSource();
        ds.setFileName(dir.resolve("t.db").toString());
        // create=true is needed only for the first open and is switched off before reopening.
        ds.setCreate(true);
        ds.setPageSize("4K");
        try (Connection c = ds.getConnection()) {
            c.createStatement().executeUpdate("CREATE TABLE T (a numeric(3))");
            c.createStatement().executeUpdate("INSERT INTO T (a) VALUES (7)");
        }
        ds.setCreate(false);
        // Reopening in exclusive mode must still find the one row written above.
        ds.setAccessMode("exclusive");
        try (IDbeng8Connection c = ds.getConnection()) {
            assertEquals(DbAccessMode.EXCLUSIVE, c.getAccessMode());
            assertEquals(1, count(c, "T"));
            // Exclusive access refuses a second connection to the file.
            assertThrows(SQLException.class, () -> ds.getConnection().close());
        }

        Dbeng8Config config = new Dbeng8Config();
        config.setLockWaitTime(5);
        // A config that sets only lockWaitTime opens the file in shared mode.
        try (IDbeng8Connection c = new Dbeng8DataSource(dir.resolve("t.db").toString(), config).getConnection()) {
            assertEquals(DbAccessMode.SHARED, c.getAccessMode());
            assertEquals(5, c.getLockWaitTime());
            assertEquals(1, count(c, "T"));
        }
    }

    @Test
    void pooledHandleCloseResetsTheConnection() throws SQLException {
        Dbeng8ConnectionPoolDataSource ds = new Dbeng8ConnectionPoolDataSource();
        ds.setFileName(dir.resolve("p.db").toString());
        ds.setCreate(true);
        PooledConnection pooled = ds.getPooledConnection();
        List<ConnectionEvent> closed = new ArrayList<>();
        // Records close events, and any error event fails the test with its exception.
        pooled.addConnectionEventListener(new ConnectionEventListener() {
            public void connectionClosed(ConnectionEvent event) { closed.add(event); }
            public void connectionErrorOccurred(ConnectionEvent event) { fail(event.getSQLException()); }
        });
        // A listener may remove itself from its own callback.
        pooled.addConnectionEventListener(new ConnectionEventListener() {
            // This listener removes itself during dispatch, and closed must still receive exactly
            // one event.
            public void connectionClosed(ConnectionEvent event) { pooled.removeConnectionEventListener(this); }
            public void connectionErrorOccurred(ConnectionEvent event) { }
        });

        Connection first = pooled.getConnection();
        first.createStatement().executeUpdate("CREATE TABLE T (a numeric(3))");
        // The # prefix makes a temporary table, which must be gone after the handle is reset.
        first.unwrap(IDbeng8Connection.class).addTable("#Tmp(a numeric(3))");
        // With autocommit off the following INSERT stays uncommitted, so closing the handle must
        // discard it. T itself was created before this point and survives.
        first.setAutoCommit(false);
        first.createStatement().executeUpdate("INSERT INTO T (a) VALUES (1)");
        first.close();
        assertEquals(1, closed.size());
        // The event source is the PooledConnection, not the handle that was closed.
        assertSame(pooled, closed.get(0).getSource());

        Connection second = pooled.getConnection();
        assertTrue(second.getAutoCommit());
        // 0 rows shows the uncommitted INSERT was rolled back when first was closed.
        assertEquals(0, count(second, "T"));
        DatabaseMetaData md = second.getMetaData();
        try (ResultSet rs = md.getTables(null, null, "%", null)) {
            assertTrue(rs.next());
            assertEquals("T", rs.getString("TABLE_NAME"));
            // Only T is listed, so #Tmp did not survive the reset.
            assertFalse(rs.next());
        }

        // A new handle closes the old one and its statements, without an event.
        Statement old = second.createStatement();
        // Asking for another handle closes second and the statements it made.
        Connection third = pooled.getConnection();
        assertTrue(second.isClosed());
        assertTrue(old.isClosed());
        assertThrows(SQLException.class, () -> old.executeQuery("SELECT a FROM T"));
        assertEquals(0, count(third, "T"));
        // The count is still 1 because the implicit close of second fired no connectionClosed.
        assertEquals(1, closed.size());
        pooled.close();
        // Closing the pooled connection also closes the handle it issued last.
        assertTrue(third.isClosed());
    }
}
