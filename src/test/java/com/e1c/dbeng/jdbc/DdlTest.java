/*
 * Exercises the SQL DDL the driver accepts: CREATE, ALTER, RENAME and DROP TABLE, plus CREATE and
 * DROP INDEX, on a fresh file for each test. open builds table T with nocase name and note
 * columns, a unique index ById, a two-column index ByName that starts with a 5-character prefix of
 * name, and two rows. The tests check that ALTER keeps rows, indexes and collation, that drops and
 * renames show up in metadata, and that each refused statement leaves T unchanged.
 */
package com.e1c.dbeng.jdbc;

import static org.junit.jupiter.api.Assertions.*;

import java.math.BigDecimal;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class DdlTest {

    @TempDir
    Path dir;

    private Connection c;
    private Statement s;

    @BeforeEach
    void open() throws SQLException {
        c = DriverManager.getConnection("jdbc:dbeng8:" + dir.resolve("t.db") + ";create=true");
        s = c.createStatement();
        // CREATE TABLE reports 0 affected rows.
        assertEquals(0, s.executeUpdate("CREATE TABLE T (id numeric(5), name nvarchar(10) nocase null, note text nocase null)"));
        s.executeUpdate("CREATE UNIQUE INDEX ById ON T (id)");
        // name(5) indexes only a prefix, yet getIndexInfo still reports the column as name.
        s.executeUpdate("CREATE INDEX ByName ON T (name(5), id)");
        s.executeUpdate("INSERT INTO T (id, name, note) VALUES (1, N'Ann', 'a')");
        s.executeUpdate("INSERT INTO T (id, name, note) VALUES (2, N'Bob', 'b')");
    }

    @AfterEach
    void close() throws SQLException {
        c.close();
    }

    /**
     * Joins each row's columns with a vertical bar using getString, so a null value appears as the
     * text null.
     */
    private List<String> rows(String sql) throws SQLException {
        List<String> rows = new ArrayList<>();
        try (ResultSet rs = s.executeQuery(sql)) {
            int n = rs.getMetaData().getColumnCount();
            while (rs.next()) {
                StringBuilder sb = new StringBuilder();
                for (int i = 1; i <= n; i++)
                    sb.append(i > 1 ? "|" : "").append(rs.getString(i));
                rows.add(sb.toString());
            }
        }
        return rows;
    }

    /**
     * Gives INDEX_NAME.COLUMN_NAME pairs for both unique and non-unique indexes, in the order the
     * metadata returns them.
     */
    private List<String> indexColumns(String table) throws SQLException {
        List<String> cols = new ArrayList<>();
        try (ResultSet rs = c.getMetaData().getIndexInfo(null, null, table, false, false)) {
            while (rs.next())
                cols.add(rs.getString("INDEX_NAME") + "." + rs.getString("COLUMN_NAME"));
        }
        return cols;
    }

    @Test
    void alterTableKeepsRowsAndIndexes() throws SQLException {
        // Existing rows take the defaults, and numeric(6,2) turns 1.5 into 1.50.
        s.executeUpdate("ALTER TABLE T ADD COLUMN price numeric(6,2) DEFAULT 1.5, flag logical NOT NULL DEFAULT true");
        assertEquals(List.of("1|Ann|a|1.50|true", "2|Bob|b|1.50|true"), rows("SELECT * FROM T ORDER BY id"));
        assertEquals(List.of("ById.id", "ByName.name", "ByName.id"), indexColumns("T"));

        // Dropping both added columns must bring back the original rows and all three index
        // entries.
        s.executeUpdate("ALTER TABLE T DROP COLUMN price, flag");
        assertEquals(List.of("1|Ann|a", "2|Bob|b"), rows("SELECT * FROM T ORDER BY id"));
        assertEquals(List.of("ById.id", "ByName.name", "ByName.id"), indexColumns("T"));
        // Case-insensitive columns stay so after the rebuild.
        assertEquals(List.of("2"), rows("SELECT id FROM T WHERE name = N'BOB' AND note = 'B'"));
        // id 1 already exists, so ById still rejects the insert after the table rebuild.
        assertThrows(SQLException.class, () -> s.executeUpdate("INSERT INTO T (id) VALUES (1)"));
    }

    @Test
    void dropRenameAndIndexStatements() throws SQLException {
        // With ById gone, a duplicate id 1 is accepted below.
        s.executeUpdate("DROP INDEX ById ON T");
        assertEquals(List.of("ByName.name", "ByName.id"), indexColumns("T"));
        s.executeUpdate("INSERT INTO T (id) VALUES (1)");
        s.executeUpdate("RENAME TABLE T TO People");
        assertEquals(List.of("ByName.name", "ByName.id"), indexColumns("People"));
        // There are 3 rows: the two from open plus the duplicate, all carried over by the rename.
        assertEquals(List.of("3"), rows("SELECT COUNT(*) FROM People"));
        s.executeUpdate("DROP TABLE People");
        assertThrows(SQLException.class, () -> s.executeQuery("SELECT * FROM People"));
        // No tables remain once People is dropped.
        assertFalse(c.getMetaData().getTables(null, null, "%", null).next());
    }

    @Test
    void ddlChecksRefuseBadDefinitions() throws SQLException {
        // Each statement breaks one rule. They are, in order: a duplicate column name differing
        // only in case, scale above precision, an existing table, a repeated index column, an
        // existing index name, and an unknown column. Next come an added column clashing with
        // name, a NOT NULL column with no default or a null default, and defaults that are too
        // wide, too long, of the wrong type or not valid hex. The last are dropping name (used by
        // ByName), dropping every column, trailing text, and a missing table.
        String[] refused = {
            "CREATE TABLE U (a numeric(3), A char(2))",
            "CREATE TABLE U (a numeric(3,4))",
            "CREATE TABLE T (a numeric(3))",
            "CREATE INDEX Twice ON T (id, ID)",
            "CREATE INDEX ById ON T (name)",
            "CREATE INDEX Ix ON T (missing)",
            "ALTER TABLE T ADD COLUMN Name char(2) null",
            "ALTER TABLE T ADD COLUMN x numeric(3) NOT NULL",
            "ALTER TABLE T ADD COLUMN x numeric(3) NOT NULL DEFAULT null",
            "ALTER TABLE T ADD COLUMN x numeric(3,1) DEFAULT 123.4",
            "ALTER TABLE T ADD COLUMN x char(2) DEFAULT 'abc'",
            "ALTER TABLE T ADD COLUMN x logical DEFAULT 5",
            "ALTER TABLE T ADD COLUMN x binary(2) DEFAULT 0x1G",
            "ALTER TABLE T DROP COLUMN name",
            "ALTER TABLE T DROP COLUMN id, name, note",
            "CREATE TABLE U (a numeric(3)) extra",
            "DROP TABLE Missing",
        };
        for (String sql : refused)
            assertThrows(SQLException.class, () -> s.executeUpdate(sql), sql);
        // The refused statements left T's rows untouched.
        assertEquals(List.of("1|Ann|a", "2|Bob|b"), rows("SELECT * FROM T ORDER BY id"));

        // With autocommit off, CREATE TABLE is refused and no table U appears. The exception
        // message is shown if that check fails.
        c.setAutoCommit(false);
        SQLException e = assertThrows(SQLException.class, () -> s.executeUpdate("CREATE TABLE U (a numeric(3))"));
        assertFalse(c.getMetaData().getTables(null, null, "U", null).next(), e.getMessage());
        c.setAutoCommit(true);
        // The doubled quote inside the N'' literal stores one quote, so every row gets it's.
        s.executeUpdate("ALTER TABLE T ADD COLUMN x nvarchar(4) DEFAULT N'it''s'");
        assertEquals(List.of("it's"), rows("SELECT DISTINCT x FROM T"));
    }
}
