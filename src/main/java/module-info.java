/**
 * Named module that requires java.sql and exports only the com.e1c.dbeng.jdbc package.
 */
module com.e1c.dbeng.jdbc {
    requires java.sql;
    exports com.e1c.dbeng.jdbc;
}
