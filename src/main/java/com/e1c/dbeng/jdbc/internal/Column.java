/*
 * Immutable description of one result-set column: its name, engine type, nullability, length,
 * scale and collation mode. The constructor fixes every value and only getters expose them.
 * Nothing is checked on construction, so a null name or type passes through as given.
 */
package com.e1c.dbeng.jdbc.internal;

/**
 * Describes one column of a result set.
 */
public class Column {

    private final String name;
    private final DbType type;
    private final boolean nullable;
    private final int length;
    private final int scale;
    private final DbCollationMode collationMode;

    public Column(String name, DbType type, boolean nullable, int length, int scale,
            DbCollationMode collationMode) {
        this.name = name;
        this.type = type;
        this.nullable = nullable;
        this.length = length;
        this.scale = scale;
        this.collationMode = collationMode;
    }

    public String getName() {
        return name;
    }

    public DbType getType() {
        return type;
    }

    public boolean isNullable() {
        return nullable;
    }

    public int getLength() {
        return length;
    }

    public int getScale() {
        return scale;
    }

    public DbCollationMode getCollationMode() {
        return collationMode;
    }
}
