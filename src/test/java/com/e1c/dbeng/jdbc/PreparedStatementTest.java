/*
 * Tests PreparedStatement parameter handling against table P, whose columns cover numeric,
 * national and plain strings, varbinary, logical, date and datetime. Values are inlined as SQL
 * literals. The tests check that quotes and question marks inside values survive, and that
 * setObject converts values to the target type. They also check that unset, unconvertible or
 * out-of-range parameters are refused. row reads back one row by id with n, s, v, b, l, d and ts
 * at positions 1 to 7.
 */
package com.e1c.dbeng.jdbc;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayInputStream;
import java.io.StringReader;
import java.math.BigDecimal;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.Date;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.sql.Time;
import java.sql.Timestamp;
import java.sql.Types;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class PreparedStatementTest {

    @TempDir
    Path dir;

    private Connection c;

    @BeforeEach
    void open() throws SQLException {
        c = DriverManager.getConnection("jdbc:dbeng8:" + dir.resolve("t.db") + ";create=true");
        // Only id is NOT NULL, so the other columns can take the nulls some tests insert.
        c.createStatement().executeUpdate("CREATE TABLE P (id numeric(5), n numeric(12,3) null, s nvarchar(20) null, "
                + "v varchar(20) null, b varbinary(8) null, l logical null, d date null, ts datetime null)");
    }

    @AfterEach
    void close() throws SQLException {
        c.close();
    }

    /**
     * Leaves the cursor on the matching row, and fails the test if there is none.
     */
    private ResultSet row(int id) throws SQLException {
        PreparedStatement q = c.prepareStatement("SELECT n, s, v, b, l, d, ts FROM P WHERE id = ?");
        q.setInt(1, id);
        ResultSet rs = q.executeQuery();
        assertTrue(rs.next());
        return rs;
    }

    @Test
    void everySetterIsInlinedAsALiteral() throws SQLException {
        PreparedStatement insert = c.prepareStatement("INSERT INTO P (id, n, s, v, b, l, d, ts) VALUES (?, ?, ?, ?, ?, ?, ?, ?)");
        assertEquals(8, insert.getParameterMetaData().getParameterCount());
        insert.setLong(1, 1);
        insert.setBigDecimal(2, new BigDecimal("-12.345"));
        // The quote, the -- and the ? must be stored as text, not read as a string end, a comment
        // or a placeholder.
        insert.setNString(3, "O'Brien -- ?");
        insert.setString(4, "a'b");
        insert.setBytes(5, new byte[] { 0, (byte) 0xAB });
        insert.setBoolean(6, true);
        insert.setDate(7, Date.valueOf("1999-12-31"));
        // The .678 fraction does not survive: the value read back is 03:04:05.
        insert.setTimestamp(8, Timestamp.valueOf("2000-01-02 03:04:05.678"));
        assertEquals(1, insert.executeUpdate());

        // The second row sets each parameter through a different setter, including streams and
        // typed nulls.
        insert.setShort(1, (short) 2);
        insert.setDouble(2, 0.5);
        insert.setCharacterStream(3, new StringReader("reader"), 6);
        insert.setNull(4, Types.VARCHAR);
        insert.setBinaryStream(5, new ByteArrayInputStream(new byte[] { 7 }), 1);
        insert.setBoolean(6, false);
        insert.setNull(7, Types.DATE);
        insert.setNull(8, Types.TIMESTAMP);
        // execute returns false for an INSERT, and the count is then read from getUpdateCount.
        assertFalse(insert.execute());
        assertEquals(1, insert.getUpdateCount());

        ResultSet rs = row(1);
        assertEquals(new BigDecimal("-12.345"), rs.getBigDecimal(1));
        assertEquals("O'Brien -- ?", rs.getString(2));
        assertEquals("a'b", rs.getString(3));
        assertArrayEquals(new byte[] { 0, (byte) 0xAB }, rs.getBytes(4));
        assertTrue(rs.getBoolean(5));
        assertEquals(Date.valueOf("1999-12-31"), rs.getDate(6));
        assertEquals(Timestamp.valueOf("2000-01-02 03:04:05"), rs.getTimestamp(7));

        rs = row(2);
        // 0.5 stored in the numeric(12,3) column comes back with scale 3 as 0.500.
        assertEquals(new BigDecimal("0.500"), rs.getBigDecimal(1));
        assertEquals("reader", rs.getString(2));
        assertNull(rs.getString(3));
        assertArrayEquals(new byte[] { 7 }, rs.getBytes(4));
        assertFalse(rs.getBoolean(5));
        // false read from a non-null logical column leaves wasNull false.
        assertFalse(rs.wasNull());
        assertNull(rs.getDate(6));
    }

    @Test
    void setObjectConvertsToTheTargetType() throws SQLException {
        PreparedStatement insert = c.prepareStatement("INSERT INTO P (id, n, s, l, d, b) VALUES (?, ?, ?, ?, ?, ?)");
        insert.setObject(1, 3);
        // The text 7.25 is parsed as a decimal and stored as 7.250 in the scale-3 column.
        insert.setObject(2, "7.25", Types.DECIMAL);
        insert.setObject(3, 42, Types.NVARCHAR);
        insert.setObject(4, "TRUE", Types.BOOLEAN);
        insert.setObject(5, "2020-05-06", Types.DATE);
        // The hex text 0a0B becomes the bytes 10 and 11, so letter case in hex digits is ignored.
        insert.setObject(6, "0a0B", Types.VARBINARY);
        insert.executeUpdate();
        insert.setObject(1, 4);
        // Scale 2 cuts 1.23456 to 1.23, which the scale-3 column then stores as 1.230.
        insert.setObject(2, new BigDecimal("1.23456"), Types.NUMERIC, 2);
        insert.setObject(3, null);
        // 0 given as BOOLEAN stores false.
        insert.setObject(4, 0, Types.BOOLEAN);
        insert.setObject(5, Date.valueOf("2021-01-01"));
        insert.setObject(6, new byte[] { 1 });
        insert.executeUpdate();

        ResultSet rs = row(3);
        assertEquals(new BigDecimal("7.250"), rs.getBigDecimal(1));
        assertEquals("42", rs.getString(2));
        assertTrue(rs.getBoolean(5));
        assertEquals(Date.valueOf("2020-05-06"), rs.getDate(6));
        assertArrayEquals(new byte[] { 10, 11 }, rs.getBytes(4));
        rs = row(4);
        assertEquals(new BigDecimal("1.230"), rs.getBigDecimal(1));
        assertNull(rs.getString(2));
        assertFalse(rs.getBoolean(5));
        assertEquals(Date.valueOf("2021-01-01"), rs.getDate(6));
    }

    @Test
    void refusedValuesAndUnsetParameters() throws SQLException {
        PreparedStatement insert = c.prepareStatement("INSERT INTO P (id, l) VALUES (?, ?)");
        insert.setInt(1, 5);
        // Parameter 2 was never set, so execution fails with a message saying it is not
        // initialized.
        SQLException unset = assertThrows(SQLException.class, insert::executeUpdate);
        assertTrue(unset.getMessage().contains("not initialized"), unset.getMessage());
        // The calls refused below are: text that is neither a boolean nor a number, a Time value,
        // an object of an unsupported class, index 3 beyond the two placeholders, the TIME target
        // type, and a stream shorter than its stated length.
        assertThrows(SQLException.class, () -> insert.setObject(2, "maybe", Types.BOOLEAN));
        assertThrows(SQLException.class, () -> insert.setObject(2, "x1", Types.DECIMAL));
        assertThrows(SQLException.class, () -> insert.setTime(2, Time.valueOf("10:00:00")));
        assertThrows(SQLException.class, () -> insert.setObject(2, new Object()));
        assertThrows(SQLException.class, () -> insert.setInt(3, 1));
        // An unsupported target type raises SQLFeatureNotSupportedException, and its message
        // quotes the java.sql.Types name.
        SQLFeatureNotSupportedException type = assertThrows(SQLFeatureNotSupportedException.class,
                () -> insert.setObject(2, "10:00", Types.TIME));
        assertTrue(type.getMessage().contains("'TIME'"), type.getMessage());
        assertThrows(SQLException.class, () -> insert.setBinaryStream(2, new ByteArrayInputStream(new byte[2]), 3));
        // executeUpdate with its own SQL text is refused on a PreparedStatement.
        assertThrows(SQLException.class, () -> insert.executeUpdate("DELETE FROM P"));

        // Once parameter 2 gets a valid value, the insert succeeds.
        insert.setObject(2, 1, Types.BOOLEAN);
        assertEquals(1, insert.executeUpdate());
        // clearParameters unsets both parameters, so the next execute fails again.
        insert.clearParameters();
        assertThrows(SQLException.class, insert::execute);
    }
}
