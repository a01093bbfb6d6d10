/*
 * Drives the IDbeng8Connection calls directly. It first tests the setters and getters for locale,
 * lock wait time, unique checking and access mode. It then defines a table and its indexes, drops
 * indexes, reindexes, compacts, renames and drops the table. indexes lists one entry per index
 * column, with a trailing ! for unique indexes, and the tests compare these lists to check what
 * each call changed.
 */
package com.e1c.dbeng.jdbc;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Path;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class EngineCallsTest {

    @TempDir
    Path dir;

    private List<String> indexes(IDbeng8Connection c, String table) throws SQLException {
        List<String> names = new ArrayList<>();
        try (ResultSet rs = c.getMetaData().getIndexInfo(null, null, table, false, false)) {
            while (rs.next())
                names.add(rs.getString("INDEX_NAME") + (rs.getBoolean("NON_UNIQUE") ? "" : "!"));
        }
        return names;
    }

    @Test
    void settingsAndTablesThroughTheEngine() throws SQLException {
        try (IDbeng8Connection c = DriverManager.getConnection("jdbc:dbeng8:" + dir.resolve("t.db") + ";create=true;locale=en_US")
                .unwrap(IDbeng8Connection.class)) {
            // The locale comes from the URL and can be changed afterwards.
            assertEquals("en_US", c.getLocale());
            c.setLocale("ru_RU");
            assertEquals("ru_RU", c.getLocale());
            c.setLockWaitTime(7);
            assertEquals(7, c.getLockWaitTime());
            // checkUnique was not in the URL and reads false until it is set.
            assertFalse(c.isCheckUnique());
            c.setCheckUnique(true);
            assertTrue(c.isCheckUnique());
            c.setAccessMode(DbAccessMode.EXCLUSIVE);
            assertEquals(DbAccessMode.EXCLUSIVE, c.getAccessMode());
            c.setAccessMode(DbAccessMode.SHARED);

            c.addTable("Goods(Code nchar(5), Name nvarchar(20) nocase null, Price numeric(10,2) null)");
            c.addIndex("Goods", "ByCode(Code) UNIQUE");
            c.addIndex("Goods", "ByName(Name, Price)");
            // ByName appears twice because it covers two columns, and only ByCode is unique.
            assertEquals(List.of("ByCode!", "ByName", "ByName"), indexes(c, "Goods"));
            Statement s = c.createStatement();
            s.executeUpdate("INSERT INTO Goods (Code, Name, Price) VALUES (N'A1', N'Tea', 2.5)");
            // A duplicate Code A1 is refused while the unique ByCode index exists.
            assertThrows(SQLException.class,
                    () -> s.executeUpdate("INSERT INTO Goods (Code, Name, Price) VALUES (N'A1', N'Jam', 3)"));

            c.dropIndex("Goods", "ByCode");
            assertEquals(List.of("ByName", "ByName"), indexes(c, "Goods"));
            // The same insert succeeds once ByCode is dropped.
            s.executeUpdate("INSERT INTO Goods (Code, Name, Price) VALUES (N'A1', N'Jam', 3)");
            c.dropAllIndexes("Goods");
            assertEquals(List.of(), indexes(c, "Goods"));

            c.reindex();
            c.compact();
            c.renameTable("Goods", "Stock");
            // Name is nocase, so N'tea' matches the stored Tea after reindex, compact and rename.
            try (ResultSet rs = s.executeQuery("SELECT COUNT(*) FROM Stock WHERE Name = N'tea'")) {
                rs.next();
                assertEquals(1, rs.getInt(1));
            }
            // The old name no longer resolves after renameTable.
            assertThrows(SQLException.class, () -> s.executeQuery("SELECT * FROM Goods"));
            c.dropTable("Stock");
            assertThrows(SQLException.class, () -> s.executeQuery("SELECT * FROM Stock"));
        }
    }
}
