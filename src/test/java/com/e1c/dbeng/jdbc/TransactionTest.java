/*
 * Tests commit, rollback and the auto-commit switch on the driver's connections, each test using
 * its own database file in a temporary directory. The count helper runs SELECT COUNT(*) on T
 * through the given statement and closes the result set before returning.
 */
package com.e1c.dbeng.jdbc;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class TransactionTest {

    @TempDir
    Path dir;

    private int count(Statement s) throws SQLException {
        try (ResultSet rs = s.executeQuery("SELECT COUNT(*) FROM T")) {
            rs.next();
            return rs.getInt(1);
        }
    }

    @Test
    void commitKeepsAndRollbackUndoes() throws SQLException {
        try (Connection c = DriverManager.getConnection("jdbc:dbeng8:" + dir.resolve("t.db") + ";create=true");
             Statement s = c.createStatement()) {
            s.executeUpdate("CREATE TABLE T (a numeric(3))");
            // A new connection is in auto-commit mode, where both commit and rollback throw.
            assertThrows(SQLException.class, c::commit);
            assertThrows(SQLException.class, c::rollback);

            c.setAutoCommit(false);
            s.executeUpdate("INSERT INTO T (a) VALUES (1)");
            s.executeUpdate("INSERT INTO T (a) VALUES (2)");
            // Rows 1 and 2 are committed. Row 3 stays open, so the same connection counts 3 before
            // rollback and 2 after it.
            c.commit();
            s.executeUpdate("INSERT INTO T (a) VALUES (3)");
            assertEquals(3, count(s));
            c.rollback();
            assertEquals(2, count(s));

            // Switching auto-commit back on commits the open work.
            s.executeUpdate("DELETE FROM T WHERE a = 1");
            // Turning auto-commit on commits the pending delete, leaving only row 2.
            c.setAutoCommit(true);
            assertEquals(1, count(s));
        }
    }

    @Test
    void commitRolledBackOnSwitchToAutoCommitIsReported() throws SQLException {
        // Both connections open the same file. Only the first passes create=true, and both get
        // lockWaitTime=1, so the blocked commit gives up rather than waiting long.
        String url = "jdbc:dbeng8:" + dir.resolve("t.db") + ";lockWaitTime=1";
        try (Connection a = DriverManager.getConnection(url + ";create=true");
             Connection b = DriverManager.getConnection(url)) {
            Statement s = a.createStatement();
            s.executeUpdate("CREATE TABLE T (a numeric(3))");
            a.setAutoCommit(false);
            s.executeUpdate("INSERT INTO T (a) VALUES (1)");
            // b's open transaction has read the table, so a's commit can't finish.
            b.setAutoCommit(false);
            assertEquals(0, count(b.createStatement()));
            // Switching to auto-commit tries to commit the insert. When that commit cannot finish,
            // the call throws instead of returning quietly.
            assertThrows(SQLException.class, () -> a.setAutoCommit(true));
            b.rollback();
            // After b releases its read, the count is 0, so the failed commit rolled the insert
            // back rather than keeping it.
            assertEquals(0, count(s));
        }
    }
}
