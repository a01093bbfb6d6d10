package com.e1c.dbeng.jdbc.internal.util;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.sql.Types;

public final class SqlUtil {

    private SqlUtil() {
    }

    /**
     * Returns the name of the java.sql.Types constant with the given value, e.g. "TIME", or the
     * number itself when no constant has it.
     */
    public static String sqlTypeName(int sqlType) {
        for (Field field : Types.class.getFields()) {
            try {
                if (Modifier.isStatic(field.getModifiers()) && field.getInt(null) == sqlType)
                    return field.getName();
            } catch (IllegalAccessException e) {
                // public constants are always readable
            }
        }
        return String.valueOf(sqlType);
    }
}
