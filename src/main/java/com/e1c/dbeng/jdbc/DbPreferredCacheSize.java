package com.e1c.dbeng.jdbc;

import java.util.Objects;

/**
 * Preferred database cache size.
 *
 */
public enum DbPreferredCacheSize {
    /**
     * Small cache size.
     */
    SMALL(1, "small"),
    /**
     * Medium cache size.
     */
    MEDIUM(2, "medium"),
    /**
     * Big cache size.
     */
    BIG(3, "big");

    /**
     * This is sent as cacheWeight and is used only when an existing database is opened, never on
     * create.
     */
    private final int value;
    private final String stringValue;

    private DbPreferredCacheSize(final int value, final String stringValue)
    {
        this.value = value;
        this.stringValue = stringValue;
    }

    /**
     * Converts the current {@link DbPreferredCacheSize} value to integer.
     * @return {@code int} preferred database cache size value.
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
     * Creates a {@link DbPreferredCacheSize} object from string.
     * @param value {@link String} preferred database cache size.
     * @return Preferred database cache size represented by the passed string value.
     * @throws IllegalArgumentException Throws an exception if the passed value is incorrect.
     */
    public static DbPreferredCacheSize fromString(final String value)
    {
        // There is no integer-to-enum counterpart here, only parsing from text.
        Objects.requireNonNull(value);

        // Matching ignores case. Any other word, such as "large", throws IllegalArgumentException.
        switch (value.toLowerCase())
        {
        case "small": return SMALL;
        case "medium": return MEDIUM;
        case "big": return BIG;
        default: throw new IllegalArgumentException();
        }
    }

}
