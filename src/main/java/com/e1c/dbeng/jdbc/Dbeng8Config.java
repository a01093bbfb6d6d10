package com.e1c.dbeng.jdbc;

import com.e1c.dbeng.jdbc.internal.Dbeng8Property;

import java.util.Locale;
import java.util.Objects;
import java.util.Properties;

/**
 * 1cV8 parameters, which are used for connecting or creating a database.
 *
 */
public final class Dbeng8Config {

    /**
     * This is computed from the JVM default Locale when the object is built. For example, language
     * "ru" with country "RU" gives "ru_RU", and a locale with no country gives just the language.
     */
    private String locale = getDefaultLocale();
    /**
     * The defaults are shared access, small cache, format 8.3.8 and 8K pages.
     */
    private DbAccessMode accessMode = DbAccessMode.SHARED;
    private DbPreferredCacheSize cacheSize = DbPreferredCacheSize.SMALL;
    private DbVersion format = DbVersion.VER_8_3_8;
    private DbPageSize pageSize = DbPageSize.PG_8K;
    /**
     * false opens an existing file. true takes the create path, where access mode and cache size
     * are not used.
     */
    private boolean create = false;
    /**
     * -1 means the lock wait time is not applied. The driver sends it only when it is 0 or more,
     * so every negative value behaves the same.
     */
    private int lockWaitTime = -1;
    /**
     * false leaves the engine's setting as it is, because the driver only ever switches checking
     * on.
     */
    private boolean checkUnique = false;

    /**
     * Creates a database connection configuration from the passed properties.
     * @param props Connection properties.
     * @return New database connection configuration.
     */
    public static Dbeng8Config of(final Properties props)
    {
        // Missing keys keep the defaults above. Unknown enum text throws IllegalArgumentException,
        // and non-numeric lockWaitTime throws NumberFormatException. props must not be null.
        final Dbeng8Config config = new Dbeng8Config();

        final String locale = props.getProperty(Dbeng8Property.LOCALE.getName());
        if (locale != null)
            config.setLocale(locale);

        final String accessMode = props.getProperty(Dbeng8Property.ACCESS_MODE.getName());
        if (accessMode != null)
            config.setAccessMode(DbAccessMode.fromString(accessMode));

        final String cacheSize = props.getProperty(Dbeng8Property.CACHE_SIZE.getName());
        if (cacheSize != null)
            config.setCacheSize(DbPreferredCacheSize.fromString(cacheSize));

        final String format = props.getProperty(Dbeng8Property.FORMAT.getName());
        if (format != null)
            config.setFormat(DbVersion.fromString(format));

        final String pageSize = props.getProperty(Dbeng8Property.PAGE_SIZE.getName());
        if (pageSize != null)
            config.setPageSize(DbPageSize.fromString(pageSize));

        final String create = props.getProperty(Dbeng8Property.CREATE.getName());
        // Boolean.parseBoolean treats anything other than "true" (any case) as false, so "yes" or
        // "1" silently means false.
        if (create != null)
            config.setCreate(Boolean.parseBoolean(create));

        final String lockWaitTime = props.getProperty(Dbeng8Property.LOCK_WAIT_TIME.getName());
        if (lockWaitTime != null)
            config.setLockWaitTime(Integer.parseInt(lockWaitTime));

        final String checkUnique = props.getProperty(Dbeng8Property.CHECK_UNIQUE.getName());
        if (checkUnique != null)
            config.setCheckUnique(Boolean.parseBoolean(checkUnique));

        return config;
    }

    /**
     * Sets the locale of a connection.
     * @param locale The locale.
     */
    public void setLocale(final String locale)
    {
        // null is rejected with NullPointerException. The enum setters below do the same.
        this.locale = Objects.requireNonNull(locale);
    }

    /**
     * Returns the locale of a connection.
     * @return The locale.
     */
    public String getLocale()
    {
        return this.locale;
    }

    /**
     * Sets the database access mode of a connection.
     * @param accessMode The database access mode.
     */
    public void setAccessMode(final DbAccessMode accessMode)
    {
        this.accessMode = Objects.requireNonNull(accessMode);
    }

    /**
     * Returns the database access mode of a connection.
     * @return The database access mode.
     */
    public DbAccessMode getAccessMode()
    {
        return this.accessMode;
    }

    /**
     * Sets the preferred database cache size of a connection.
     * @param cacheSize The preferred database cache size.
     */
    public void setCacheSize(final DbPreferredCacheSize cacheSize)
    {
        this.cacheSize = Objects.requireNonNull(cacheSize);
    }

    /**
     * Returns the preferred database cache size of a connection.
     * @return The preferred database cache size.
     */
    public DbPreferredCacheSize getCacheSize()
    {
        return this.cacheSize;
    }

    /**
     * Sets the database format of a connection.
     * @param format The database format.
     */
    public void setFormat(final DbVersion format)
    {
        this.format = Objects.requireNonNull(format);
    }

    /**
     * Returns the database format of a connection.
     * @return The database format.
     */
    public DbVersion getFormat()
    {
        return this.format;
    }

    /**
     * Sets the database page size of a connection.
     * @param pageSize The database page size.
     */
    public void setPageSize(final DbPageSize pageSize)
    {
        this.pageSize = Objects.requireNonNull(pageSize);
    }

    /**
     * Returns the database page size of a connection.
     * @return The database page size.
     */
    public DbPageSize getPageSize()
    {
        return this.pageSize;
    }

    /**
     * Sets the create a database option of a connection.
     * @param create {@code true} means that a new database will be created or replaced;
     *               {@code false} means that a connection with an existing database will be established.
     */
    public void setCreate(final boolean create)
    {
        this.create = create;
    }

    /**
     * Returns the create a database option of a connection.
     * @return Create a database option.
     */
    public boolean isCreate()
    {
        return this.create;
    }

    /**
     * Sets the wait timeout for locking a lock structure (in seconds) for a connection.
     * @param lockWaitTime Wait timeout for locking a lock structure (in seconds).
     */
    public void setLockWaitTime(final int lockWaitTime)
    {
        // There is no range check. Negative values are kept and later skipped by the driver.
        this.lockWaitTime = lockWaitTime;
    }

    /**
     * Returns the wait timeout for locking a lock structure (in seconds) for a connection.
     * @return Wait timeout for locking a lock structure (in seconds).
     */
    public int getLockWaitTime()
    {
        return this.lockWaitTime;
    }

    /**
     * Sets the uniqueness constraints checking option for a connection.
     * @param checkUnique If constraints checking is enabled, the value is {@code true};
     *                    otherwise - {@code false}.
     */
    public void setCheckUnique(final boolean checkUnique)
    {
        this.checkUnique = checkUnique;
    }

    /**
     * Returns the uniqueness constraints checking option for a connection.
     * @return If constraints checking is enabled, the value is {@code true};
     *         otherwise - {@code false}.
     */
    public boolean isCheckUnique()
    {
        return this.checkUnique;
    }

    private static String getDefaultLocale()
    {
        final Locale def = Locale.getDefault();
        // Only the language and country are used, so any locale variant is dropped.
        final StringBuilder sb = new StringBuilder(def.getLanguage());
        final String country = def.getCountry();
        if (!country.isEmpty())
            sb.append('_').append(country);
        return sb.toString();
    }

}
