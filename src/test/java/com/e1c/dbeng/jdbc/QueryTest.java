/*
 * Tests how the dbeng8 JDBC driver reads typed values, describes result columns and reports update
 * counts, each against a fresh database file in a per-test temporary directory. Before each test,
 * fill opens a connection and one shared Statement, creates table A with a column for each type
 * the driver handles, and inserts a fully populated row plus a row where every column except rv is
 * null. The tests run all their SQL through that statement, and close closes the connection
 * afterwards.
 */
package com.e1c.dbeng.jdbc;

import static org.junit.jupiter.api.Assertions.*;

import java.math.BigDecimal;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.Date;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.sql.Types;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class QueryTest {

    @TempDir
    Path dir;

    private Connection c;
    private Statement s;

    @BeforeEach
    void fill() throws SQLException {
        // create=true makes the driver create t.db. Because dir is a new temporary directory for
        // each test, table A never exists beforehand.
        c = DriverManager.getConnection("jdbc:dbeng8:" + dir.resolve("t.db") + ";create=true");
        s = c.createStatement();
        // rv is the only column declared without null, which is why the metadata test expects
        // columnNoNulls for it. Neither insert supplies it, yet both rows read back a positive
        // value.
        s.executeUpdate("CREATE TABLE A (n numeric(10,2) null, c char(3) null, nc nchar(3) nocase null, "
                + "vc varchar(10) null, nv nvarchar(10) null, t text null, nt ntext null, b binary(2) null, "
                + "vb varbinary(4) null, img image null, l logical null, d date null, dt datetime null, rv rowversion)");
        // 'it''s' uses a doubled quote to embed an apostrophe, N'…' marks national strings, and {d
        // …} and {ts …} are JDBC escape literals. The timestamp falls on a leap day.
        s.executeUpdate("INSERT INTO A (n, c, nc, vc, nv, t, nt, b, vb, img, l, d, dt) VALUES (12.5, 'abc', N'XyZ', "
                + "'it''s', N'Юникод', 'long', N'longer', 0x0102, 0x0A0B0C, 0xFF, true, {d'2024-01-31'}, "
                + "{ts'2024-02-29 13:45:59'})");
        s.executeUpdate("INSERT INTO A (n) VALUES (null)");
    }

    @AfterEach
    void close() throws SQLException {
        c.close();
    }

    @Test
    void typedGettersReadEveryColumnType() throws SQLException {
        // With ORDER BY n DESC, the 12.5 row comes first and the row with a null n comes second,
        // as the two next() checks rely on.
        try (ResultSet rs = s.executeQuery("SELECT n, c, nc, vc, nv, t, nt, b, vb, img, l, d, dt, rv FROM A ORDER BY n DESC")) {
            assertTrue(rs.next());
            // numeric(10,2) returns 12.5 with scale 2. BigDecimal.equals compares scale, so
            // comparing with "12.5" would fail.
            assertEquals(new BigDecimal("12.50"), rs.getBigDecimal(1));
            assertEquals(12, rs.getInt(1));
            // The label "N" matches column n, so lookup by name ignores case.
            assertEquals(12.5, rs.getDouble("N"), 0);
            assertEquals("abc", rs.getString(2));
            assertEquals("XyZ", rs.getNString(3));
            assertEquals("it's", rs.getString(4));
            assertEquals("Юникод", rs.getString(5));
            assertEquals("long", rs.getString(6));
            assertEquals("longer", rs.getObject(7));
            assertArrayEquals(new byte[] { 1, 2 }, rs.getBytes(8));
            assertArrayEquals(new byte[] { 10, 11, 12 }, (byte[]) rs.getObject(9));
            // Asking for 5 bytes from a 1-byte image returns only that byte, so the length is
            // clipped to what is stored.
            assertArrayEquals(new byte[] { (byte) 0xFF }, rs.getBlob(10).getBytes(1, 5));
            // Blob positions start at 1: position 2, length 3 over {10, 11, 12} yields {11, 12}.
            assertArrayEquals(new byte[] { 11, 12 }, rs.getBlob(9).getBytes(2, 3));
            assertTrue(rs.getBoolean(11));
            assertEquals(Boolean.TRUE, rs.getObject(11));
            assertEquals(Date.valueOf("2024-01-31"), rs.getDate(12));
            assertEquals(Timestamp.valueOf("2024-02-29 13:45:59"), rs.getTimestamp(13));
            // Reading a date column as a timestamp gives midnight of that day.
            assertEquals(Timestamp.valueOf("2024-01-31 00:00:00"), rs.getTimestamp("d"));
            long version = rs.getLong(14);
            assertTrue(version > 0);
            assertFalse(rs.wasNull());

            assertTrue(rs.next());
            assertNull(rs.getObject(1));
            assertTrue(rs.wasNull());
            // On a null numeric, getInt returns 0, and only wasNull tells it apart from a real
            // zero.
            assertEquals(0, rs.getInt(1));
            assertTrue(rs.wasNull());
            assertNull(rs.getString(2));
            assertNull(rs.getBytes(8));
            assertFalse(rs.getBoolean(11));
            assertTrue(rs.wasNull());
            assertNull(rs.getDate(12));
            assertNull(rs.getTimestamp(13));
            // The row inserted second carries a larger rowversion than the first.
            assertTrue(rs.getLong(14) > version);
            assertFalse(rs.wasNull());
            assertFalse(rs.next());
        }
    }

    @Test
    void findColumnAndMetaDataDescribeTheColumns() throws SQLException {
        try (ResultSet rs = s.executeQuery("SELECT n, nc, vb, l, dt, rv FROM A")) {
            // Column indexes start at 1, and the name is matched regardless of case. An unknown
            // name yields 0 here, while a getter by that name throws.
            assertEquals(2, rs.findColumn("NC"));
            assertEquals(0, rs.findColumn("missing"));
            assertThrows(SQLException.class, () -> rs.getString("missing"));
            ResultSetMetaData md = rs.getMetaData();
            assertEquals(6, md.getColumnCount());
            assertEquals("n", md.getColumnName(1));
            assertEquals(Types.DECIMAL, md.getColumnType(1));
            // Precision 10 and scale 2 come from the numeric(10,2) declaration.
            assertEquals(10, md.getPrecision(1));
            assertEquals(2, md.getScale(1));
            assertEquals(Types.NCHAR, md.getColumnType(2));
            // The nocase option on nc makes the column report as case-insensitive.
            assertFalse(md.isCaseSensitive(2));
            assertEquals("varbinary", md.getColumnTypeName(3));
            assertEquals(Types.BOOLEAN, md.getColumnType(4));
            assertEquals("java.sql.Timestamp", md.getColumnClassName(5));
            // rowversion is reported as BIGINT, matching the getLong reads in the other test.
            assertEquals(Types.BIGINT, md.getColumnType(6));
            assertEquals(ResultSetMetaData.columnNullable, md.isNullable(1));
            assertEquals(ResultSetMetaData.columnNoNulls, md.isNullable(6));
        }
    }

    @Test
    void updatesReportCountsAndRefuseTheWrongKind() throws SQLException {
        // fill left two rows, so an unfiltered UPDATE counts 2.
        assertEquals(2, s.executeUpdate("UPDATE A SET vc = 'x'"));
        assertEquals(1, s.executeUpdate("DELETE FROM A WHERE n IS NULL"));
        // execute returns false when the statement produces an update count rather than a result
        // set.
        assertFalse(s.execute("INSERT INTO A (n) VALUES (3)"));
        assertEquals(1, s.getUpdateCount());
        // The standard drain loop ends: no more results and no update count.
        assertFalse(s.getMoreResults());
        assertEquals(-1, s.getUpdateCount());
        // After the delete, A holds 12.5 and 3. Ascending order reads 3 first, then 12.5, and then
        // no more rows.
        assertTrue(s.execute("SELECT n FROM A ORDER BY n"));
        assertEquals(-1, s.getUpdateCount());
        ResultSet rs = s.getResultSet();
        assertTrue(rs.next());
        assertEquals(3, rs.getInt(1));
        assertTrue(rs.next());
        assertFalse(rs.next());
        // Moving past the only result closes the open result set.
        assertFalse(s.getMoreResults());
        assertTrue(rs.isClosed());

        assertThrows(SQLException.class, () -> s.executeUpdate("SELECT n FROM A"));
        // The DELETE is refused as a query, but the count below shows it still removed the row
        // with n = 3.
        assertThrows(SQLException.class, () -> s.executeQuery("DELETE FROM A WHERE n = 3"));
        try (ResultSet all = s.executeQuery("SELECT COUNT(*) FROM A")) {
            all.next();
            // The statement has run before the error.
            assertEquals(1, all.getInt(1));
        }
    }
}
