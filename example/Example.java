/*
 * Opens or creates the database file named by the first argument through DriverManager, then
 * unwraps the connection to the engine interface to define a Fruit table with a unique index on
 * Name. It inserts three rows through one prepared statement and prints them sorted by name. Each
 * JDBC object is closed by try-with-resources.
 */
import com.e1c.dbeng.jdbc.IDbeng8Connection;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

/**
 * Creates the database file named on the command line, fills a table and prints its rows.
 */
public class Example {

    public static void main(String[] args) throws SQLException {
        // The create=true parameter asks the driver to create the file, and args[0] must be given.
        try (Connection connection = DriverManager.getConnection("jdbc:dbeng8:" + args[0] + ";create=true")) {
            IDbeng8Connection engine = connection.unwrap(IDbeng8Connection.class);
            engine.addTable("Fruit(Name nvarchar(20), Price numeric(10,2) null)");
            engine.addIndex("Fruit", "ByName(Name) UNIQUE");

            try (PreparedStatement insert = connection.prepareStatement("INSERT INTO Fruit (Name, Price) VALUES (?, ?)")) {
                String[] names = { "apple", "pear", "plum" };
                for (int i = 0; i < names.length; i++) {
                    insert.setString(1, names[i]);
                    // Price is 1.25 times the row number, so apple gets 1.25, pear 2.50 and plum
                    // 3.75.
                    insert.setBigDecimal(2, new java.math.BigDecimal("1.25").multiply(java.math.BigDecimal.valueOf(i + 1)));
                    insert.executeUpdate();
                }
            }

            try (Statement query = connection.createStatement();
                 ResultSet rows = query.executeQuery("SELECT Name, Price FROM Fruit ORDER BY Name")) {
                while (rows.next())
                    System.out.println(rows.getString("Name") + " " + rows.getBigDecimal("Price"));
            }
        }
    }
}
