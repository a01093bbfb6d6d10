/*
 * Checks DatabaseMetaData on a file holding two permanent tables, one # temporary table and two
 * indexes. It covers product name and version, table types, pattern and type filters in getTables,
 * and getColumns, getIndexInfo, getVersionColumns and getTypeInfo. It also checks the column
 * layout of the empty key results. column reads one named column from a result set into a list.
 */
package com.e1c.dbeng.jdbc;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Path;
import java.sql.DatabaseMetaData;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class MetaDataTest {

    @TempDir
    Path dir;

    private List<String> column(ResultSet rs, String name) throws SQLException {
        List<String> values = new ArrayList<>();
        // try (rs) closes the passed result set once it is drained, so callers can pass a metadata
        // call inline.
        try (rs) {
            while (rs.next())
                values.add(rs.getString(name));
        }
        return values;
    }

    @Test
    void describesTablesColumnsIndexesAndTypes() throws SQLException {
        try (IDbeng8Connection c = DriverManager.getConnection("jdbc:dbeng8:" + dir.resolve("t.db") + ";create=true")
                .unwrap(IDbeng8Connection.class)) {
            // Ver rowversion is the column getVersionColumns must report.
            c.addTable("Orders(Id numeric(9), Customer nvarchar(30) nocase null, Total numeric(12,2) null, Ver rowversion)");
            c.addTable("Order_Lines(OrderId numeric(9), Item char(10))");
            c.addTable("#Scratch(x logical null)");
            c.addIndex("Orders", "ById(Id) UNIQUE");
            c.addIndex("Orders", "ByCustomer(Customer(10))");
            DatabaseMetaData md = c.getMetaData();

            assertEquals("Dbeng8", md.getDatabaseProductName());
            // The version text must start with major.minor followed by a dot.
            assertTrue(md.getDatabaseProductVersion().startsWith(md.getDatabaseMajorVersion() + "."
                    + md.getDatabaseMinorVersion() + "."), md.getDatabaseProductVersion());
            assertEquals(List.of("TABLE", "LOCAL TEMPORARY"), column(md.getTableTypes(), "TABLE_TYPE"));

            // ORDER% matches Orders and Order_Lines despite the case difference. The names are
            // sorted because their order is not asserted.
            assertEquals(List.of("Order_Lines", "Orders"),
                    column(md.getTables(null, null, "ORDER%", new String[] { "TABLE" }), "TABLE_NAME").stream().sorted().toList());
            // Order_L% needs an L after the sixth character, which Orders lacks, so only
            // Order_Lines matches.
            assertEquals(List.of("Order_Lines"), column(md.getTables(null, null, "Order_L%", null), "TABLE_NAME"));
            assertEquals(List.of("LOCAL TEMPORARY"),
                    column(md.getTables(null, null, "%", new String[] { "LOCAL TEMPORARY" }), "TABLE_TYPE"));
            // A null pattern and null types list all three tables, the temporary one included.
            assertEquals(3, column(md.getTables(null, null, null, null), "TABLE_NAME").size());

            // Id and Ver contain no o, so only Customer and Total come back, in table order.
            try (ResultSet rs = md.getColumns(null, null, "Orders", "%o%")) {
                assertTrue(rs.next());
                assertEquals("Customer", rs.getString("COLUMN_NAME"));
                assertEquals(Types.NVARCHAR, rs.getInt("DATA_TYPE"));
                assertEquals(30, rs.getInt("COLUMN_SIZE"));
                assertEquals(DatabaseMetaData.columnNullable, rs.getInt("NULLABLE"));
                assertTrue(rs.next());
                assertEquals("Total", rs.getString("COLUMN_NAME"));
                assertEquals("numeric", rs.getString("TYPE_NAME"));
                assertEquals(2, rs.getInt("DECIMAL_DIGITS"));
                // Total is the third column, because ORDINAL_POSITION counts from 1.
                assertEquals(3, rs.getInt("ORDINAL_POSITION"));
                assertFalse(rs.next());
            }
            assertEquals(List.of("OrderId", "Item"), column(md.getColumns(null, null, "Order_Lines", null), "COLUMN_NAME"));

            assertEquals(List.of("ById", "ByCustomer"), column(md.getIndexInfo(null, null, "Orders", false, false), "INDEX_NAME"));
            // unique=true keeps only the unique ById index.
            assertEquals(List.of("ById"), column(md.getIndexInfo(null, null, "Orders", true, false), "INDEX_NAME"));
            assertEquals(List.of("Ver"), column(md.getVersionColumns(null, null, "Orders"), "COLUMN_NAME"));
            // An unknown table yields an empty result, not an exception.
            assertEquals(List.of(), column(md.getVersionColumns(null, null, "Missing"), "COLUMN_NAME"));

            List<String> types = column(md.getTypeInfo(), "TYPE_NAME");
            assertEquals(14, types.size());
            assertEquals("ntext", types.get(0));
            assertTrue(types.containsAll(List.of("numeric", "rowversion", "datetime", "image")));

            try (ResultSet rs = md.getPrimaryKeys(null, null, "Orders")) {
                // No primary keys are reported, yet the result keeps the six standard JDBC columns
                // with KEY_SEQ fifth.
                assertFalse(rs.next());
                assertEquals(6, rs.getMetaData().getColumnCount());
                assertEquals(5, rs.findColumn("KEY_SEQ"));
            }
            // The result follows the standard best-row layout, with TYPE_NAME fourth.
            assertEquals(4, md.getBestRowIdentifier(null, null, "Orders", 0, true).findColumn("TYPE_NAME"));
        }
    }
}
