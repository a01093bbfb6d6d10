package com.e1c.dbeng.jdbc;

import java.util.Objects;

/**
 * Database versions.
 *
 */
public enum DbVersion {
    /**
     * Version 8.0.0.
     */
    VER_8_0_0(8, 0, 0, "8.0.0"),
    /**
     * Version 8.0.3.
     */
    VER_8_0_3(8, 0, 3, "8.0.3"),
    /**
     * Version 8.0.5.
     */
    VER_8_0_5(8, 0, 5, "8.0.5"),
    /**
     * Version 8.1.0.
     */
    VER_8_1_0(8, 1, 0, "8.1.0"),
    /**
     * Version 8.2.0.
     */
    VER_8_2_0(8, 2, 0, "8.2.0"),
    /**
     * Version 8.2.14.
     */
    VER_8_2_14(8, 2, 14, "8.2.14"),
    /**
     * Version 8.3.8.
     */
    VER_8_3_8(8, 3, 8, "8.3.8");

    /**
     * major, minor and release are passed separately to createDatabase8, so they only matter when
     * a database is created.
     */
    private final int major;
    private final int minor;
    private final int release;

    /**
     * This must equal the matching case in fromString so that toString output parses back to the
     * same constant.
     */
    private final String stringValue;

    private DbVersion(final int major, final int minor, final int release, final String stringValue)
    {
        this.major = major;
        this.minor = minor;
        this.release = release;
        this.stringValue = stringValue;
    }

    /**
     * Returns the major version.
     * @return Major version.
     */
    public int getMajor()
    {
        return this.major;
    }

    /**
     * Returns the minor version.
     * @return Minor version.
     */
    public int getMinor()
    {
        return this.minor;
    }

    /**
     * Returns the release version.
     * @return Release version.
     */
    public int getRelease()
    {
        return this.release;
    }

    @Override
    public String toString()
    {
        return this.stringValue;
    }

    /**
     * Creates a {@link DbVersion} object from string.
     * @param version {@link String} database version.
     * @return Database version represented by the passed string value.
     * @throws IllegalArgumentException Throws an exception if the passed value is incorrect.
     */
    public static DbVersion fromString(final String version)
    {
        Objects.requireNonNull(version);

        switch (version)
        {
        case "8.0.0": return VER_8_0_0;
        case "8.0.3": return VER_8_0_3;
        case "8.0.5": return VER_8_0_5;
        case "8.1.0": return VER_8_1_0;
        case "8.2.0": return VER_8_2_0;
        case "8.2.14": return VER_8_2_14;
        case "8.3.8": return VER_8_3_8;
        default: throw new IllegalArgumentException();
        }
    }

}
