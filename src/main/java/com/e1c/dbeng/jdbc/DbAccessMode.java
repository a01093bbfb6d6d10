package com.e1c.dbeng.jdbc;

import java.util.Objects;

/**
 * Database access mode.
 *
 */
public enum DbAccessMode {
    /**
     * Exclusive access.
     */
    EXCLUSIVE(1, "exclusive"),
    /**
     * Shared access.
     */
    SHARED(2, "shared");

    /**
     * This is the integer sent as openMode when a database is opened. It must stay in step with
     * the cases in fromValue.
     */
    private final int value;
    private final String stringValue;

    private DbAccessMode(final int value, final String stringValue)
    {
        this.value = value;
        this.stringValue = stringValue;
    }

    /**
     * Converts the current {@link DbAccessMode} value to integer.
     * @return {@code int} database access mode value.
     */
    public int getValue()
    {
        return this.value;
    }

    @Override
    public String toString()
    {
        return this.stringValue;
    }

    /**
     * Creates a {@link DbAccessMode} object from integer.
     * @param value Integer database access mode value.
     * @return Database access mode represented by the passed integer value.
     * @throws IllegalArgumentException Throws an exception if the passed value is incorrect.
     */
    public static DbAccessMode fromValue(final int value)
    {
        // Only 1 and 2 map to a mode. Any other value, including 0, throws
        // IllegalArgumentException with no message.
        switch (value) {
        case 1 : return EXCLUSIVE;
        case 2 : return SHARED;
        default: throw new IllegalArgumentException();
        }
    }

    /**
     * Creates a {@link DbAccessMode} object from string.
     * @param value {@link String} database access mode.
     * @return Database access mode represented by the passed string value.
     * @throws IllegalArgumentException Throws an exception if the passed value is incorrect.
     */
    public static DbAccessMode fromString(final String value)
    {
        Objects.requireNonNull(value);

        // Matching ignores case, so "Shared" and "SHARED" both work. toLowerCase here uses the JVM
        // default locale.
        switch (value.toLowerCase())
        {
        case "exclusive": return EXCLUSIVE;
        case "shared": return SHARED;
        default: throw new IllegalArgumentException();
        }
    }

}
