package com.e1c.dbeng.jdbc;

import java.util.Objects;

/**
 * Database page size.
 *
 */
public enum DbPageSize {
    /**
     * Page size in 4K.
     */
    PG_4K(4096, "4K"),
    /**
     * Page size in 8K.
     */
    PG_8K(8192, "8K"),
    /**
     * Page size in 16K.
     */
    PG_16K(16384, "16K"),
    /**
     * Page size in 32K.
     */
    PG_32K(32768, "32K"),
    /**
     * Page size in 64K.
     */
    PG_64K(65536, "64K");

    /**
     * This is the page size in bytes, passed unchanged as pageSize to createDatabase8. For
     * example, PG_8K sends 8192.
     */
    private final int value;
    private final String stringValue;

    private DbPageSize(final int value, final String stringValue)
    {
        this.value = value;
        this.stringValue = stringValue;
    }

    /**
     * Converts the current {@link DbPageSize} value to integer.
     * @return {@code int} database page size value.
     */
    public int getValue()
    {
        return this.value;
    }

    @Override
    public String toString()
    {
        // This returns the short label ("8K"), not the byte count. fromString accepts both forms,
        // so the output round-trips.
        return this.stringValue;
    }

    /**
     * Creates a {@link DbPageSize} object from integer.
     * @param value Integer database page size value.
     * @return Database page size represented by the passed integer value.
     * @throws IllegalArgumentException Throws an exception if the passed value is incorrect.
     */
    public static DbPageSize fromValue(final int value)
    {
        // Only the five sizes from 4096 to 65536 are accepted. Values such as 2048 or 12288 throw.
        switch (value) {
        case 4096: return PG_4K;
        case 8192: return PG_8K;
        case 16384: return PG_16K;
        case 32768: return PG_32K;
        case 65536: return PG_64K;
        default: throw new IllegalArgumentException();
        }
    }

    /**
     * Creates a {@link DbPageSize} object from string.
     * @param value {@link String} database page size.
     * @return Database page size represented by the passed string value.
     * @throws IllegalArgumentException Throws an exception if the passed value is incorrect.
     */
    public static DbPageSize fromString(final String value)
    {
        Objects.requireNonNull(value);

        // The text is upper-cased first, so "16k" works. "16 K", "16KB" and "16384 " throw.
        switch (value.toUpperCase())
        {
        case "4K": case "4096": return DbPageSize.PG_4K;
        case "8K": case "8192": return DbPageSize.PG_8K;
        case "16K": case "16384": return DbPageSize.PG_16K;
        case "32K": case "32768": return DbPageSize.PG_32K;
        case "64K": case "65536": return DbPageSize.PG_64K;
        default: throw new IllegalArgumentException();
        }
    }

}
