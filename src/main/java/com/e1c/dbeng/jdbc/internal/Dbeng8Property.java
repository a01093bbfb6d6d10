/*
 * Lists the connection parameters the driver knows, each with the key used in URLs and Properties.
 * Where values are limited, it also holds the accepted texts. Enum-backed choices come from the
 * toString of the matching public enum's values, in that enum's order.
 */
package com.e1c.dbeng.jdbc.internal;

import com.e1c.dbeng.jdbc.DbAccessMode;
import com.e1c.dbeng.jdbc.DbPageSize;
import com.e1c.dbeng.jdbc.DbPreferredCacheSize;
import com.e1c.dbeng.jdbc.DbVersion;

import java.util.Arrays;

/**
 * Connection parameters, by the names used in URLs and connection properties.
 */
public enum Dbeng8Property {
    /**
     * DriverTest expects getPropertyInfo to list the names in the same order as these constants.
     */
    LOCALE("locale", null),
    ACCESS_MODE("accessMode", names(DbAccessMode.values())),
    CACHE_SIZE("cacheSize", names(DbPreferredCacheSize.values())),
    FORMAT("format", names(DbVersion.values())),
    PAGE_SIZE("pageSize", names(DbPageSize.values())),
    /**
     * Boolean parameters list only the lowercase texts true and false as choices.
     */
    CREATE("create", new String[] { "true", "false" }),
    LOCK_WAIT_TIME("lockWaitTime", null),
    CHECK_UNIQUE("checkUnique", new String[] { "true", "false" });

    private final String name;
    /**
     * The accepted values; null when any value is accepted.
     */
    private final String[] choices;

    Dbeng8Property(String name, String[] choices) {
        this.name = name;
        this.choices = choices;
    }

    public String getName() {
        return name;
    }

    public String[] getChoices() {
        // Returns a copy so callers cannot alter the stored array. It returns null for free-text
        // keys such as locale and lockWaitTime.
        return choices == null ? null : choices.clone();
    }

    private static String[] names(Object[] values) {
        return Arrays.stream(values).map(Object::toString).toArray(String[]::new);
    }
}
