/*
 * Tests the driver through DriverManager. It creates a file with format options and reopens it
 * with access options, then checks URL matching and the property listing. It also covers the rules
 * for repeated and value-less URL parameters and Dbeng8Config's refusal of unknown texts. Each
 * test works in its own JUnit temp directory.
 */
package com.e1c.dbeng.jdbc;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Path;
import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.DriverPropertyInfo;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Arrays;
import java.util.Properties;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class DriverTest {

    @TempDir
    Path dir;

    /**
     * Base URL with no parameters; tests append ;key=value pairs to it.
     */
    private String url() {
        return "jdbc:dbeng8:" + dir.resolve("t.db");
    }

    @Test
    void createsThenOpensThroughDriverManager() throws SQLException {
        // The first connection creates the file with page size, format and locale set.
        try (Connection c = DriverManager.getConnection(url() + ";create=true;pageSize=16K;format=8.3.8;locale=en_US");
             Statement s = c.createStatement()) {
            s.executeUpdate("CREATE TABLE T (a numeric(5), b nvarchar(10) null)");
            assertEquals(1, s.executeUpdate("INSERT INTO T (a, b) VALUES (1, N'one')"));
            assertEquals(1, s.executeUpdate("INSERT INTO T (a, b) VALUES (2, N'two')"));
        }
        // The second connection reopens the same file and must show the access mode, lock wait
        // time and unique checking given in this URL.
        try (Connection c = DriverManager.getConnection(url() + ";accessMode=exclusive;cacheSize=big;lockWaitTime=3;checkUnique=true");
             ResultSet rs = c.createStatement().executeQuery("SELECT a, b FROM T ORDER BY a")) {
            IDbeng8Connection engine = c.unwrap(IDbeng8Connection.class);
            assertEquals(DbAccessMode.EXCLUSIVE, engine.getAccessMode());
            assertEquals(3, engine.getLockWaitTime());
            assertTrue(engine.isCheckUnique());
            assertTrue(rs.next());
            assertEquals("one", rs.getString(2));
            assertTrue(rs.next());
            assertEquals(2, rs.getInt(1));
            assertFalse(rs.next());
        }
    }

    @Test
    void acceptsOnlyItsOwnUrlsAndListsItsProperties() throws SQLException {
        Driver driver = DriverManager.getDriver("jdbc:dbeng8:x.db");
        assertTrue(driver.acceptsURL("jdbc:dbeng8:x.db;create=true"));
        assertFalse(driver.acceptsURL("jdbc:other:x.db"));
        // A URL for another driver yields null rather than an exception, so DriverManager can try
        // other drivers.
        assertNull(driver.connect("jdbc:other:x.db", new Properties()));

        DriverPropertyInfo[] info = driver.getPropertyInfo("jdbc:dbeng8:x.db", new Properties());
        assertEquals(Arrays.asList("locale", "accessMode", "cacheSize", "format", "pageSize", "create",
                "lockWaitTime", "checkUnique"), Arrays.stream(info).map(p -> p.name).toList());
        // info[1] is accessMode and info[4] is pageSize. locale, at info[0], takes free text, so
        // its choices are null.
        assertArrayEquals(new String[] { "exclusive", "shared" }, info[1].choices);
        assertArrayEquals(new String[] { "4K", "8K", "16K", "32K", "64K" }, info[4].choices);
        assertNull(info[0].choices);
    }

    @Test
    void urlParameterRules() throws SQLException {
        // A key with no = value is refused, and the message quotes the key.
        SQLException noValue = assertThrows(SQLException.class,
                () -> DriverManager.getConnection(url() + ";create"));
        assertTrue(noValue.getMessage().contains("'create'"), noValue.getMessage());

        // The last duplicate wins: this one opens a file that does not exist.
        assertThrows(SQLException.class, () -> DriverManager.getConnection(url() + ";create=true;create=false"));
        // A given property beats the URL.
        Properties props = new Properties();
        props.setProperty("create", "false");
        assertThrows(SQLException.class, () -> DriverManager.getConnection(url() + ";create=true", props));

        // In reverse order the final create=true wins and the file is created, which shows the
        // earlier failures came from create=false.
        DriverManager.getConnection(url() + ";create=false;create=true").close();
    }

    @Test
    void configRefusesUnknownText() {
        // Each enum-valued key refuses an unknown name with IllegalArgumentException. A
        // non-numeric lockWaitTime fails with NumberFormatException instead.
        for (String key : new String[] { "accessMode", "cacheSize", "format", "pageSize" }) {
            Properties props = new Properties();
            props.setProperty(key, "bogus");
            assertThrows(IllegalArgumentException.class, () -> Dbeng8Config.of(props), key);
        }
        Properties props = new Properties();
        props.setProperty("lockWaitTime", "soon");
        assertThrows(NumberFormatException.class, () -> Dbeng8Config.of(props));
    }
}
