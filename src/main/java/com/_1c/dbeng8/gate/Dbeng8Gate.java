/*
 * Declares the Java side of a native bridge in which every operation is a static native method.
 * Each method takes a long context handle and, where needed, long handles for a database, table,
 * field, index or store object, and returns plain values or further handles. Dbeng8Driver shows
 * the calling order: it takes a context from ContextManager.getContext, passes it to
 * createDatabase8 or openDatabase8, then uses the returned database handle to apply lock wait time
 * and unique checking. The class has no fields, so nothing on the Java side ties a handle to its
 * context or frees it automatically.
 */
package com._1c.dbeng8.gate;

import java.math.BigDecimal;
import java.sql.SQLException;

/**
 * This file contains prototypes of Java functions implemented in Dbeng8Gate library.
 *
 */

public class Dbeng8Gate {

    static {
        // Runs once, when the class is initialized and before any other method here can be used;
        // if no native implementation of nativeInit is linked at that moment, the JVM throws
        // UnsatisfiedLinkError and the class fails to initialize.
        nativeInit();
    }

    // global context functions
    public static native String getV8Version();
    public static native String getNativeApiVersion();
    /**
     * The returned handle is the first argument of every other call here.
     */
    public static native long createContext();
    public static native void releaseContext(long context);
    public static native void releaseIUnknown(long context, long iunk);

    //
    // IDatabase8
    //

    // creation/destruction functions
    public static native long createDatabase8(long context, String fileName, String locale, int major, int minor, int release, int pageSize) throws SQLException;
    /**
     * Dbeng8Driver passes DbAccessMode.getValue() as openMode and DbPreferredCacheSize.getValue()
     * as cacheWeight; with the Dbeng8Config defaults, shared and small, that is openMode 2 and
     * cacheWeight 1.
     */
    public static native long openDatabase8(long context, String fileName, int openMode, int cacheWeight) throws SQLException;
    public static native void database8_close(long context, long db) throws SQLException;

    // database management functions
    public static native void database8_reindex(long context, long db) throws SQLException;
    public static native void database8_compact(long context, long db) throws SQLException;

    // properties functions
    public static native int database8_getAccessMode(long context, long db);
    public static native void database8_setAccessMode(long context, long db, int mode) throws SQLException;
    public static native int database8_getLockWaitTime(long context, long db);
    /**
     * Dbeng8Driver calls this only when the configured value is zero or more, so the config
     * default of -1 leaves the value opened or created by the native side untouched.
     */
    public static native void database8_setLockWaitTime(long context, long db, int time);
    public static native boolean database8_isCheckUnique(long context, long db);
    /**
     * Dbeng8Driver calls this only with true, and only when unique checking is enabled in its
     * config.
     */
    public static native void database8_setCheckUnique(long context, long db, boolean set);
    public static native String database8_getLocale(long context, long db);
    /**
     * @deprecated use method {@link #database8_getLocale(long, long)}
     */
    @Deprecated
    public static native String getLocale(long context, long db);
    /**
     * Replaced by the database8_ prefixed names; the deprecated getLocale and setLocale keep the
     * same parameters, so callers can switch without other changes.
     */
    public static native void database8_setLocale(long context, long db, String locale) throws SQLException;
    /**
     * @deprecated use method {@link #database8_setLocale(long, long, String)}
     */
    @Deprecated
    public static native void setLocale(long context, long db, String locale) throws SQLException;

    // tables management functions
    public static native long database8_getTableByName(long context, long db, String name);
    /**
     * Returns an array of table handles that can be passed to the table8_ calls below.
     */
    public static native long[] database8_getTables(long context, long db, String dbName, boolean noSystem, boolean noHidden) throws SQLException;
    public static native long database8_addTable(long context, long db, String tableName) throws SQLException;
    public static native void database8_dropTable(long context, long db, long table) throws SQLException;
    public static native void database8_renameTable(long context, long db, long table, String newName) throws SQLException;

    // transactions functions
    public static native void database8_beginTransaction(long context, long db) throws SQLException; // Open transaction
    public static native boolean database8_commitTransaction(long context, long db) throws SQLException; // Commit transaction
    public static native void database8_rollbackTransaction(long context, long db) throws SQLException; // Rollback transaction

    // IStorage8 functions
    public static native long database8_execSql(long context, long db, String sql) throws SQLException;

    //
    // ITable8
    //

    // Table info
    public static native String table8_getName(long context, long table);
    public static native int table8_getFieldCount(long context, long table);
    /**
     * Returned field handles are the ones accepted by the field8_ calls.
     */
    public static native long table8_getField(long context, long table, int pos);
    public static native long table8_getFieldByName(long context, long table, String fieldName);
    public static native long[] table8_getFields(long context, long table, String dbName);
    public static native long[] table8_getRowVersionFields(long context, long table);
    public static native String table8_initString(long context, long table);
    public static native int table8_getIndexCount(long context, long table);
    /**
     * Returned index handles are the ones accepted by the index8_ calls.
     */
    public static native long table8_getIndex(long context, long table, int pos);
    public static native long table8_getIndexByName(long context, long table, String indexName);
    public static native long table8_addIndex(long context, long table, String indexName) throws SQLException;
    public static native void table8_dropIndex(long context, long table, long index) throws SQLException;
    public static native void table8_dropAllIndexes(long context, long table) throws SQLException;
    public static native void table8_renameIndex(long context, long table, long index, String newName) throws SQLException;
    public static native void table8_copyTo(long context, long table, long table2, String[] fieldsMap) throws SQLException;

    //
    // IField8
    //

    public static native String field8_getName(long context, long field);
    public static native int field8_getType(long context, long field);
    public static native boolean field8_isNullable(long context, long field);
    public static native int field8_getLength(long context, long field);
    public static native int field8_getScale(long context, long field);
    public static native int field8_getCollationMode(long context, long field);
    public static native int field8_getPosition(long context, long field);

    //
    // IIndex8
    //

    public static native String index8_getName(long context, long index);
    public static native int index8_getFieldCount(long context, long index);
    public static native long index8_getField(long context, long index, int pos);
    public static native int index8_getFieldLength(long context, long index, int pos);
    public static native boolean index8_isUnique(long context, long index);
    public static native String index8_initString(long context, long index);


    //
    // IStoreObject8
    //

    public static native int storeObj8_getFieldCount(long context, long sobj);
    public static native long storeObj8_getField(long context, long sobj, int pos);

    /**
     * These calls move the position of the same sobj handle that the getters below read, so those
     * getters return values for wherever the last navigation call left it.
     */
    public static native boolean storeObj8_gotoFirst(long context, long sobj) throws SQLException;
    public static native boolean storeObj8_gotoLast(long context, long sobj) throws SQLException;
    public static native boolean storeObj8_gotoNext(long context, long sobj) throws SQLException;
    public static native boolean storeObj8_gotoPrev(long context, long sobj) throws SQLException;

    public static native String storeObj8_getString(long context, long sobj, int pos);
    /**
     * Boxed return types, as here and in getEncodedDate and getRowVersion, can carry null, which
     * the primitive-return variants ending in 2 cannot.
     */
    public static native Boolean storeObj8_getBoolean(long context, long sobj, int pos) throws SQLException;
    public static native int storeObj8_getBoolean2(long context, long sobj, int pos) throws SQLException;
    public static native BigDecimal storeObj8_getBigDecimal(long context, long sobj, int pos) throws SQLException;
    public static native String storeObj8_getDigits(long context, long sobj, int pos) throws SQLException;
    public static native byte[] storeObj8_getBytes(long context, long sobj, int pos) throws SQLException;
    public static native Long storeObj8_getEncodedDate(long context, long sobj, int pos) throws SQLException;
    public static native long storeObj8_getEncodedDate2(long context, long sobj, int pos) throws SQLException;
    public static native Long storeObj8_getRowVersion(long context, long sobj, int pos) throws SQLException;

    /**
     * Private, so it is reached only through the static initializer above.
     */
    private static native void nativeInit();

}
