package com.e1c.dbeng.jdbc;

import java.sql.Connection;
import java.sql.SQLException;

/**
 * IDbeng8Connection interface extends standard methods from
 * {@link java.sql.Connection} and provides additional methods for
 * management 1C:Dbeng 8 Connection.
 */
public interface IDbeng8Connection extends Connection {

    /**
     * Mark all indices on all tables as not valid. The indices will be
     * rebuilt in the next operation of opening the database in exclusive mode.
     */
    void reindex() throws SQLException;

    /**
     * Compress the database file. The database should be open in exclusive
     * mode. When compressing the database, a temporary file is created into
     * which all data is moved from the main database file, and then empty file
     * blocks are excluded.
     */
    void compact() throws SQLException;

    /** @return Returns the access mode in 1C:Dbeng mode */
    DbAccessMode getAccessMode() throws SQLException;

    /** Set 1C:Dbeng mode for connection */
    void setAccessMode(DbAccessMode accessMode) throws SQLException;

    /** @return Returns the wait time for blocked resources in 1C:Dbeng mode */
    int getLockWaitTime() throws SQLException;

    /** Set the wait time for blocked resources in 1C:Dbeng mode */
    void setLockWaitTime(int milliseconds) throws SQLException;

    /** @return Returns unique check mode */
    boolean isCheckUnique() throws SQLException;

    /** Set unique check mode */
    void setCheckUnique(boolean uniqueCheck) throws SQLException;

    /** @return Returns current locale */
    String getLocale() throws SQLException;

    /** If language is null default language settings are set */
    void setLocale(String language) throws SQLException;

    /** Creates a new table in 1C:Dbeng */
    void addTable(String tableName) throws SQLException;

    /** Delete an existing table from 1C:Dbeng */
    void dropTable(String tableName) throws SQLException;

    /** Rename an existing table in 1C:Dbeng */
    void renameTable(String tableName, String newName) throws SQLException;

    /** Create a new index for a table that must not be null */
    void addIndex(String tableName, String indexName) throws SQLException;

    /** Drop an index for a table that must not be null */
    void dropIndex(String tableName, String indexName) throws SQLException;

    /** Drop all indexes for a table */
    void dropAllIndexes(String tableName) throws SQLException;

}
