package com.e1c.dbeng.jdbc;

import com._1c.dbeng8.gate.Dbeng8Gate;
import com.e1c.dbeng.jdbc.internal.ContextManager;
import com.e1c.dbeng.jdbc.internal.Dbeng8Connection;
import com.e1c.dbeng.jdbc.internal.Dbeng8Property;

import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.DriverPropertyInfo;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.util.Properties;
import java.util.logging.Logger;

/**
 * An implementation of the {@link java.sql.Driver} conforming to
 * the JDBC (Java SQL for Database Connectivity) interface for connecting to an
 * embedded 1C:Enterprise SQL database.
 * <h1>URL</h1>
 * <p>The URL has the following syntax</p>
 * <div><strong style="margin-left: 3em;">JDBC_URL_1</strong> := <big><strong>DB_URL_1</strong></big></div>
 * <div>&nbsp;</div>
 * <div>OR</div>
 * <div>&nbsp;</div>
 * <div><strong style="margin-left: 3em;">JDBC_URL_2</strong> := <big><strong>DB_URL_2</strong></big><strong style="margin-left: 1em;">[;</strong>PARAM1=VALUE1<strong style="margin-left: 1em;">]...</strong></div>
 * <div>&nbsp;</div>
 * <div><big><strong style="margin-left: 3em;">DB_URL_1</strong></big> := <strong>{@value com.e1c.dbeng.jdbc.Dbeng8Driver#PREFIX}[DATABASE]</strong></div>
 * <div>&nbsp;</div>
 * <div><big><strong style="margin-left: 3em;">DB_URL_2</strong></big> := <strong>{@value com.e1c.dbeng.jdbc.Dbeng8Driver#PREFIX}[DATABASE]</strong><strong style="margin-left: 1em;">[;</strong>PARAM1=VALUE1<strong style="margin-left: 1em;">]...</strong></div>
 * <div>&nbsp;</div>
 * <ul>
 * <li>{@code [DATABASE]} sets the name of a database file;</li>
 * <li>{@code [PARAM1=VALUE1;...]} sets connection parameters; a parameter already present in the
 * passed properties is not overridden.</li>
 * </ul>
 * <h2>Connection Parameters</h2>
 * <ul>
 * <li>{@code locale=VALUE} is the base key for comparing index items;</li>
 * <li>{@code accessMode=VALUE} is the database access mode;</li>
 * <li>{@code cacheSize=VALUE} is the preferred database cache size;</li>
 * <li>{@code format=VALUE} is the desired format of a database;</li>
 * <li>{@code pageSize=VALUE} is the database page size;</li>
 * <li>{@code create=VALUE} - create a database;</li>
 * <li>{@code lockWaitTime=VALUE} is the wait timeout for locking a lock structure (in seconds);</li>
 * <li>{@code checkUnique=VALUE} is the uniqueness constraints checking option.</li>
 * </ul>
 *
 */
public final class Dbeng8Driver
    implements Driver
{

    // Dbeng8 JDBC info

    /**
     * Part of the Dbeng8 JDBC framework build.
     */
    public static final int JDBC_MAJOR_VERSION = 4;
    /**
     * Part of the Dbeng8 JDBC framework build.
     */
    public static final int JDBC_MINOR_VERSION = 1;

    // Dbeng8 JDBC Driver info

    /**
     * Part of the Dbeng8 JDBC Driver build.
     */
    public static final int DRIVER_MAJOR_VERSION = 0;
    /**
     * Part of the Dbeng8 JDBC Driver build.
     */
    public static final int DRIVER_MINOR_VERSION = 1;
    /**
     * Dbeng8 JDBC Driver build.
     */
    public static final String DRIVER_VERSION = DRIVER_MAJOR_VERSION + "." + DRIVER_MINOR_VERSION + ".1";

    /**
     * URL prefix.
     */
    public static final String PREFIX = "jdbc:dbeng8:";

    static {

        // Loading this class registers one instance with DriverManager. A failure is only printed,
        // so the class still loads but stays unregistered.
        try
        {
            // Registers the driver
            DriverManager.registerDriver(new Dbeng8Driver());
        }
        catch (final SQLException e)
        {
            e.printStackTrace();
        }

    }

    /**
     * Attempts to open a database connection.
     * @param url Database URL.
     * @param props Connection properties.
     * @return Opened connection to the database; {@code null} if the URL is not accepted.
     * @throws SQLException If there was an error while opening the connection
     *                      (For example, the URL syntax is incorrect).
     * @see #acceptsURL(java.lang.String)
     */
    @Override
    public Connection connect(final String url, final Properties props) throws SQLException
    {
        // For a URL without the prefix this returns null rather than throwing, so DriverManager
        // can try other drivers.
        return createConnection(url, props);
    }

    /**
     * Returns {@code true} only if the passed URL is valid.
     * @param url URL to check.
     * @return {@code true} only if the passed URL is valid.
     * @throws SQLException If an error occurs while checking the URL.
     * @see #connect(java.lang.String, java.util.Properties)
     */
    @Override
    public boolean acceptsURL(final String url) throws SQLException
    {
        // Only the prefix is checked, so "jdbc:dbeng8:" with nothing after it is accepted.
        return isValidUrl(url);
    }

    /**
     * Gets information about the available connection properties.
     * @param url URL to check.
     * @param info Connection properties.
     * @return Information about the available connection properties.
     * @throws SQLException If an error occurs while getting information about the connection properties.
     */
    @Override
    public DriverPropertyInfo[] getPropertyInfo(final String url, final Properties info) throws SQLException
    {
        // Every Dbeng8Property is listed whatever url and info hold. Each value is null and its
        // choices come from the enum.
        final Dbeng8Property[] props = Dbeng8Property.values();
        final DriverPropertyInfo[] result = new DriverPropertyInfo[props.length];

        for (int i = 0; i < props.length; i++)
        {
            final DriverPropertyInfo propInfo = new DriverPropertyInfo(props[i].getName(), null);
            propInfo.choices = props[i].getChoices();

            result[i] = propInfo;
        }

        return result;
    }

    /**
     * Returns the driver's major version number.
     * @return Driver's major version number.
     */
    @Override
    public int getMajorVersion()
    {
        return DRIVER_MAJOR_VERSION;
    }

    /**
     * Returns the driver's minor version number.
     * @return Driver's minor version number.
     */
    @Override
    public int getMinorVersion()
    {
        return DRIVER_MINOR_VERSION;
    }

    /**
     * Returns whether the driver is JDBC compliant.
     * @return {@code false}: the driver is not JDBC compliant.
     */
    @Override
    public boolean jdbcCompliant() { return false; }

    /**
     * Returns the parent's {@link Logger}.
     * <div><strong>DO NOT USE!</strong></div>
     * @throws SQLFeatureNotSupportedException Always, because {@link java.util.logging} is not supported.
     */
    @Override
    public java.util.logging.Logger getParentLogger() throws SQLFeatureNotSupportedException
    {
        throw new SQLFeatureNotSupportedException(
                "Dbeng8 JDBC Driver doesn't support java.util.logging.");
    }

    // full database URL = jdbc:dbeng8:database;locale=...;accessMode=shared;cacheSize=small;format=8.3.8;pageSize=8K;create=false;...
    public static boolean isValidUrl(final String url)
    {
        return url != null && url.startsWith(PREFIX);
    }

    public static IDbeng8Connection createConnection(final String url, final Properties props)
            throws SQLException
    {
        if (!isValidUrl(url))
            return null;

        // URL parameters are written into the caller's props object before the config is read from
        // it.
        final String fileName = extractFileNameAndProps(url, props);
        final Dbeng8Config config = Dbeng8Config.of(props);

        return openOrCreateDatabase(fileName, config);
    }

    /**
     * The create flag picks the path. Locale, format and page size apply only on create; access
     * mode and cache size apply only on open.
     */
    public static IDbeng8Connection openOrCreateDatabase(String fileName, Dbeng8Config config) throws SQLException {
        if (config.isCreate())
            return createDatabase(fileName, config);
        else
            return openDatabase(fileName, config);
    }

    // database;param1=value;param2=value;...
    private static String extractFileNameAndProps(final String url, final Properties props) throws SQLException
    {
        // For "jdbc:dbeng8:base.db;create=true;pageSize=16K" this leaves
        // "base.db;create=true;pageSize=16K", and the file name is "base.db".
        final String fileNameAndProps = url.substring(PREFIX.length());

        final int parameterDelimiter = fileNameAndProps.indexOf(';');
        // With no ';' the whole remainder is the file name and props is left untouched.
        if (parameterDelimiter == -1)
            return fileNameAndProps;

        final String fileName = fileNameAndProps.substring(0, parameterDelimiter);
        final String[] parameters = fileNameAndProps.substring(parameterDelimiter + 1).split(";");

        for (int i = 0; i < parameters.length; i++)
        {
            // Walking from last to first, together with the containsKey check, makes the last
            // duplicate in the URL win. For example, "db;create=true;create=false" gives
            // create=false. Keys already in props beat the URL.
            final String parameter = parameters[parameters.length - 1 - i].trim();
            // Empty segments from ";;" or a trailing ';' are skipped.
            if (parameter.isEmpty())
                continue;

            final String[] kv = parameter.split("=");
            final String key = kv[0].trim();
            // "key" with no '=' throws, and so does "key=", because split drops the trailing empty
            // string. "key= " is not an error; its blank value is just skipped.
            if (kv.length == 1)
                throw new SQLException(String.format("Value for property '%s' isn't specified in the URL %s.", key, url));

            final String value = kv[1].trim();
            // Keys are stored case-sensitively. Names that are not Dbeng8Property names are added
            // to props but never read by Dbeng8Config.of.
            if (!value.isEmpty() && !props.containsKey(key))
                props.setProperty(key, value);
        }

        return fileName;
    }

    // create database
    private static IDbeng8Connection createDatabase(String fileName, Dbeng8Config config) throws SQLException {
        String locale = config.getLocale();
        DbVersion format = config.getFormat();
        DbPageSize pageSize = config.getPageSize();

        long context = ContextManager.getContext();

        // The defaults send 8, 3, 8 for the format and 8192 for the page size.
        long database = Dbeng8Gate.createDatabase8(context, fileName, locale,
                        format.getMajor(), format.getMinor(), format.getRelease(), pageSize.getValue());

        // The default of -1 skips this, leaving the engine's own lock wait time.
        if (config.getLockWaitTime() >= 0)
        {
            Dbeng8Gate.database8_setLockWaitTime(context, database, config.getLockWaitTime());
        }
        // Checking is only ever turned on here. false never reaches the engine.
        if (config.isCheckUnique())
        {
            Dbeng8Gate.database8_setCheckUnique(context, database, true);
        }

        return new Dbeng8Connection(context, database, fileName);
    }

    // open database
    private static IDbeng8Connection openDatabase(String fileName, Dbeng8Config config) throws SQLException {
        DbAccessMode accessMode = config.getAccessMode();
        DbPreferredCacheSize cacheSize = config.getCacheSize();

        long context = ContextManager.getContext();
        // Here the access mode (1 or 2) and the cache weight (1 to 3) are used, while locale,
        // format and page size are not.
        long database = Dbeng8Gate.openDatabase8(context, fileName,
                        accessMode.getValue(), cacheSize.getValue());

        if (config.getLockWaitTime() >= 0)
        {
            Dbeng8Gate.database8_setLockWaitTime(context, database, config.getLockWaitTime());
        }
        if (config.isCheckUnique())
        {
            Dbeng8Gate.database8_setCheckUnique(context, database, true);
        }

        return new Dbeng8Connection(context, database, fileName);
    }

}
