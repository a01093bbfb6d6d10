/*
 * Maps each engine column type code to its java.sql.Types constant, its lowercase type name and
 * the name of the Java class that holds its values. The class names use Class.getName form, so
 * "[B" stands for byte[]. Codes run from 1 to 14 without gaps.
 */
package com.e1c.dbeng.jdbc.internal;

import java.sql.Types;

public enum DbType {
    /**
     * The declaration order must follow the codes 1 to 14, because fromValue indexes values() by
     * code minus one.
     */
    NUMERIC   ( 1, Types.DECIMAL,       "numeric",      "java.math.BigDecimal"  ),
    CHAR      ( 2, Types.CHAR,          "char",         "java.lang.String"      ),
    NCHAR     ( 3, Types.NCHAR,         "nchar",        "java.lang.String"      ),
    BINARY    ( 4, Types.BINARY,        "binary",       "[B"                    ),
    VARCHAR   ( 5, Types.VARCHAR,       "varchar",      "java.lang.String"      ),
    NVARCHAR  ( 6, Types.NVARCHAR,      "nvarchar",     "java.lang.String"      ),
    VARBINARY ( 7, Types.VARBINARY,     "varbinary",    "[B"                    ),
    TEXT      ( 8, Types.LONGVARCHAR,   "text",         "java.lang.String"      ),
    NTEXT     ( 9, Types.LONGNVARCHAR,  "ntext",        "java.lang.String"      ),
    IMAGE     (10, Types.LONGVARBINARY, "image",        "[B"                    ),
    LOGICAL   (11, Types.BOOLEAN,       "logical",      "java.lang.Boolean"     ),
    DATE      (12, Types.DATE,          "date",         "java.sql.Date"         ),
    DATE_TIME (13, Types.TIMESTAMP,     "datetime",     "java.sql.Timestamp"    ),
    ROW_VERSION (14, Types.BIGINT,      "rowversion",   "java.lang.Long"        );

    private final int value;
    private final int sqlType;
    private final String typeName;
    private final String className;

    DbType(int value, int sqlType, String typeName, String className) {
        this.value = value;
        this.sqlType = sqlType;
        this.typeName = typeName;
        this.className = className;
    }

    public int getValue() {
        return value;
    }

    public int getSqlType() {
        return sqlType;
    }

    public String getTypeName() {
        return typeName;
    }

    public String getClassName() {
        return className;
    }

    public static DbType fromValue(int value) {
        // For example, code 5 selects values()[4], which is VARCHAR. Codes outside 1 to 14 throw
        // IllegalArgumentException.
        if (value >= 1 && value <= 14)
            return DbType.values()[value - 1];
        throw new IllegalArgumentException();
    }
}
