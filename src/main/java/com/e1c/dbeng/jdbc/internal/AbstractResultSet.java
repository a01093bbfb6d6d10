/*
 * Provides the read side of a forward-only, read-only JDBC ResultSet, built on a small set of
 * abstract per-type readers that a subclass implements for the current row. Each public getter
 * checks that the set is open and positioned on a row. It then maps the 1-based index, or a label
 * found by a case-insensitive name search, to a 0-based slot and looks up that column's DbType.
 * Finally it returns the native value or passes it through a converter from Converters. The getAs
 * helpers store whether the raw value was null in the shared wasNull flag, and every getter that
 * returns a column value goes through one of them. Column descriptors are built lazily by
 * createColumn and cached in the columns array, which the inner Metadata view also reads.
 * Scrolling, updates and several SQL types are refused with SQLException or
 * SQLFeatureNotSupportedException.
 */
package com.e1c.dbeng.jdbc.internal;

import com.e1c.dbeng.jdbc.internal.converters.Converters;
import com.e1c.dbeng.jdbc.internal.converters.IConverter;
import com.e1c.dbeng.jdbc.internal.converters.IToBooleanConverter;
import com.e1c.dbeng.jdbc.internal.converters.IToByteConverter;
import com.e1c.dbeng.jdbc.internal.converters.IToDoubleConverter;
import com.e1c.dbeng.jdbc.internal.converters.IToFloatConverter;
import com.e1c.dbeng.jdbc.internal.converters.IToIntConverter;
import com.e1c.dbeng.jdbc.internal.converters.IToLongConverter;
import com.e1c.dbeng.jdbc.internal.converters.IToShortConverter;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.Reader;
import java.io.StringReader;
import java.math.BigDecimal;
import java.net.URL;
import java.sql.Array;
import java.sql.Blob;
import java.sql.Clob;
import java.sql.Date;
import java.sql.NClob;
import java.sql.Ref;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.RowId;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.sql.SQLWarning;
import java.sql.SQLXML;
import java.sql.Time;
import java.sql.Timestamp;
import java.util.Calendar;
import java.util.Map;
import java.util.Objects;

/**
 * Subclasses supply createColumn and the protected *Internal readers, plus the ResultSet members
 * this class only calls (isClosed and getRow, through checkOpen and checkCurrentRow). Every public
 * getter here depends on those members answering for the current row.
 */
public abstract class AbstractResultSet extends AbstractWrapper implements ResultSet {

    /**
     * One slot per result column in 0-based order. The array length fixes the column count used by
     * index checks, findColumn and Metadata.getColumnCount. A null slot is filled on first use by
     * getColumn.
     */
    private final Column[] columns;
    /**
     * Built on the first getMetaData call and then reused, so repeated calls return the same
     * object.
     */
    private Metadata metadata;

    /**
     * Set by the getAs helpers from the raw column value, before any conversion. It starts false,
     * and a getter that throws leaves it unchanged.
     */
    private boolean wasNull;

    /**
     * All slots start null, so each Column is built by createColumn the first time its index is
     * touched.
     */
    protected AbstractResultSet(int columnCount) {
        this.columns = new Column[columnCount];
    }

    /**
     * The given array is used as is; its length becomes the column count, and any null entries are
     * still filled lazily by getColumn.
     */
    protected AbstractResultSet(Column[] columns) {
        this.columns = columns;
    }

    @Override
    public boolean wasNull() throws SQLException {
        checkOpen();
        return wasNull;
    }

    @Override
    public String getString(int columnIndex) throws SQLException {
        // The open check runs first, so on a closed set the caller sees "ResultSet is closed."
        // rather than the no-current-row error.
        checkOpen();
        checkCurrentRow();

        // Maps the caller's 1-based index to the array slot, for example 1 to 0; an index of 0 or
        // past the last column throws here.
        int colIdx = checkColumnIndex(columnIndex);
        DbType columnType = getColumnType(colIdx);

        switch(columnType) {
        case CHAR:
        case NCHAR:
        case VARCHAR:
        case NVARCHAR:
        case TEXT:
        case NTEXT:
            // The single-argument getAs only records null-ness; the string is passed through
            // unchanged.
            return getAs(getStringInternal(colIdx));
        case NUMERIC:
            // The BigDecimal is handed to OBJECT_TO_STRING together with the column type, so a
            // converter failure is reported with the NUMERIC type name and the String target.
            return getAs(
                String.class, getBigDecimalInternal(colIdx),
                Converters.OBJECT_TO_STRING, columnType);
        case LOGICAL:
            return getAs(
                String.class, getBooleanInternal(colIdx),
                Converters.OBJECT_TO_STRING, columnType);
        case BINARY:
        case VARBINARY:
        case IMAGE:
            // Binary columns use BYTES_TO_STRING rather than the generic object converter, since a
            // byte array has no textual toString of its own.
            return getAs(
                String.class, getBytesInternal(colIdx),
                Converters.BYTES_TO_STRING, columnType);
        case DATE:
            // A null calendar is passed, so the date is read without caller-supplied time zone
            // information.
            return getAs(
                String.class, getDateInternal(colIdx, null),
                Converters.OBJECT_TO_STRING, columnType);
        case DATE_TIME:
            // DATE_TIME uses a dedicated timestamp-to-string converter here, while getNString uses
            // OBJECT_TO_STRING for the same column type.
            return getAs(
                String.class, getTimestampInternal(colIdx, null),
                Converters.SQL_TIMESTAMP_TO_STRING, columnType);
        case ROW_VERSION:
            // The row version arrives as a Long and is formatted with OBJECT_TO_STRING.
            return getAs(
                String.class, getRowVersionInternal(colIdx),
                Converters.OBJECT_TO_STRING, columnType);
        // Reached for any DbType with no branch above; the message names the column's type.
        default:
            throw new SQLException(String.format(
                "The function ResultSet.getString() isn't supported for %s columns.",
                columnType.getTypeName()));
        }
    }

    @Override
    public String getString(String columnLabel) throws SQLException {
        // The label is turned into a 1-based index by checkColumnLabel, which throws for an
        // unknown label, and the index overload then does the open, row and range checks.
        return getString(checkColumnLabel(columnLabel));
    }

    @Override
    public boolean getBoolean(int columnIndex) throws SQLException {
        checkOpen();
        checkCurrentRow();

        int colIdx = checkColumnIndex(columnIndex);
        DbType columnType = getColumnType(colIdx);

        switch(columnType) {
        case NUMERIC:
            // The numeric value and its null case are mapped by BIG_DECIMAL_TO_BOOLEAN, and any
            // IllegalArgumentException it raises becomes an SQLException naming NUMERIC and
            // boolean.
            return getAsBoolean(
                getBigDecimalInternal(colIdx), Converters.BIG_DECIMAL_TO_BOOLEAN, columnType);
        case LOGICAL:
            // A null LOGICAL value yields false with wasNull set to true, as the ResultSet
            // contract requires for primitive getters.
            return getAsBoolean(getBooleanInternal(colIdx));
        default:
            throw new SQLException(String.format(
                "The function ResultSet.getBoolean() isn't supported for %s columns.",
                columnType.getTypeName()));
        }
    }

    @Override
    public boolean getBoolean(String columnLabel) throws SQLException {
        return getBoolean(checkColumnLabel(columnLabel));
    }

    @Override
    public byte getByte(int columnIndex) throws SQLException {
        checkOpen();
        checkCurrentRow();

        int colIdx = checkColumnIndex(columnIndex);
        DbType columnType = getColumnType(colIdx);

        switch(columnType) {
        case NUMERIC:
            return getAsByte(
                getBigDecimalInternal(colIdx), Converters.NUMBER_TO_BYTE, columnType);
        case LOGICAL:
            return getAsByte(
                getBooleanInternal(colIdx), Converters.BOOLEAN_OBJ_TO_BYTE, columnType);
        default:
            throw new SQLException(String.format(
                "The function ResultSet.getByte() isn't supported for %s columns.",
                columnType.getTypeName()));
        }
    }

    @Override
    public byte getByte(String columnLabel) throws SQLException {
        return getByte(checkColumnLabel(columnLabel));
    }

    @Override
    public short getShort(int columnIndex) throws SQLException {
        checkOpen();
        checkCurrentRow();

        int colIdx = checkColumnIndex(columnIndex);
        DbType columnType = getColumnType(colIdx);

        switch(columnType) {
        case NUMERIC:
            return getAsShort(
                getBigDecimalInternal(colIdx), Converters.NUMBER_TO_SHORT, columnType);
        case LOGICAL:
            return getAsShort(
                getBooleanInternal(colIdx), Converters.BOOLEAN_OBJ_TO_SHORT, columnType);
        default:
            throw new SQLException(String.format(
                "The function ResultSet.getShort() isn't supported for %s columns.",
                columnType.getTypeName()));
        }
    }

    @Override
    public short getShort(String columnLabel) throws SQLException {
        return getShort(checkColumnLabel(columnLabel));
    }

    @Override
    public int getInt(int columnIndex) throws SQLException {
        checkOpen();
        checkCurrentRow();

        int colIdx = checkColumnIndex(columnIndex);
        DbType columnType = getColumnType(colIdx);

        switch(columnType) {
        case NUMERIC:
            return getAsInt(
                getBigDecimalInternal(colIdx), Converters.NUMBER_TO_INT, columnType);
        case LOGICAL:
            return getAsInt(
                getBooleanInternal(colIdx), Converters.BOOLEAN_OBJ_TO_INT, columnType);
        default:
            throw new SQLException(String.format(
                "The function ResultSet.getInt() isn't supported for %s columns.",
                columnType.getTypeName()));
        }
    }

    @Override
    public int getInt(String columnLabel) throws SQLException {
        return getInt(checkColumnLabel(columnLabel));
    }

    @Override
    public long getLong(int columnIndex) throws SQLException {
        checkOpen();
        checkCurrentRow();

        int colIdx = checkColumnIndex(columnIndex);
        DbType columnType = getColumnType(colIdx);

        switch(columnType) {
        case NUMERIC:
            return getAsLong(
                getBigDecimalInternal(colIdx), Converters.NUMBER_TO_LONG, columnType);
        case LOGICAL:
            return getAsLong(
                getBooleanInternal(colIdx), Converters.BOOLEAN_OBJ_TO_LONG, columnType);
        case ROW_VERSION:
            return getAsLong(
                getRowVersionInternal(colIdx), Converters.NUMBER_TO_LONG, columnType);
        default:
            throw new SQLException(String.format(
                "The function ResultSet.getLong() isn't supported for %s columns.",
                columnType.getTypeName()));
        }
    }

    @Override
    public long getLong(String columnLabel) throws SQLException {
        return getLong(checkColumnLabel(columnLabel));
    }

    @Override
    public float getFloat(int columnIndex) throws SQLException {
        checkOpen();
        checkCurrentRow();

        int colIdx = checkColumnIndex(columnIndex);
        DbType columnType = getColumnType(colIdx);

        switch(columnType) {
        case NUMERIC:
            return getAsFloat(
                getBigDecimalInternal(colIdx), Converters.NUMBER_TO_FLOAT, columnType);
        case LOGICAL:
            return getAsFloat(
                getBooleanInternal(colIdx), Converters.BOOLEAN_OBJ_TO_FLOAT, columnType);
        default:
            throw new SQLException(String.format(
                "The function ResultSet.getFloat() isn't supported for %s columns.",
                columnType.getTypeName()));
        }
    }

    @Override
    public float getFloat(String columnLabel) throws SQLException {
        return getFloat(checkColumnLabel(columnLabel));
    }

    @Override
    public double getDouble(int columnIndex) throws SQLException {
        checkOpen();
        checkCurrentRow();

        int colIdx = checkColumnIndex(columnIndex);
        DbType columnType = getColumnType(colIdx);

        switch(columnType) {
        case NUMERIC:
            return getAsDouble(
                getBigDecimalInternal(colIdx), Converters.NUMBER_TO_DOUBLE, columnType);
        case LOGICAL:
            return getAsDouble(
                getBooleanInternal(colIdx), Converters.BOOLEAN_OBJ_TO_DOUBLE, columnType);
        default:
            throw new SQLException(String.format(
                "The function ResultSet.getDouble() isn't supported for %s columns.",
                columnType.getTypeName()));
        }
    }

    @Override
    public double getDouble(String columnLabel) throws SQLException {
        return getDouble(checkColumnLabel(columnLabel));
    }

    @Override
    @Deprecated
    public BigDecimal getBigDecimal(int columnIndex, int scale) throws SQLException {
        // All checks and null tracking happen in the one-argument getBigDecimal; this overload
        // only rescales a non-null result.
        BigDecimal result = getBigDecimal(columnIndex);
        if (result != null) {
            // ROUND_DOWN truncates toward zero. 12.345 at scale 2 becomes 12.34, and -12.345
            // becomes -12.34. A larger scale pads with zeros, so 1.5 at scale 3 becomes 1.500.
            result = result.setScale(scale, BigDecimal.ROUND_DOWN);
        }
        return result;
    }

    @Override
    public BigDecimal getBigDecimal(int columnIndex) throws SQLException {
        checkOpen();
        checkCurrentRow();

        int colIdx = checkColumnIndex(columnIndex);
        DbType columnType = getColumnType(colIdx);

        switch(columnType) {
        case NUMERIC:
            return getAs(getBigDecimalInternal(colIdx));
        case LOGICAL:
            return getAs(
                BigDecimal.class, getBooleanInternal(colIdx),
                Converters.BOOLEAN_OBJ_TO_BIG_DECIMAL, columnType);
        default:
            throw new SQLException(String.format(
                "The function ResultSet.getBigDecimal() isn't supported for %s columns.",
                columnType.getTypeName()));
        }
    }

    @Override
    @Deprecated
    public BigDecimal getBigDecimal(String columnLabel, int scale) throws SQLException {
        return getBigDecimal(checkColumnLabel(columnLabel), scale);
    }

    @Override
    public BigDecimal getBigDecimal(String columnLabel) throws SQLException {
        return getBigDecimal(checkColumnLabel(columnLabel));
    }

    @Override
    public byte[] getBytes(int columnIndex) throws SQLException {
        checkOpen();
        checkCurrentRow();

        int colIdx = checkColumnIndex(columnIndex);
        DbType columnType = getColumnType(colIdx);

        switch(columnType) {
        case BINARY:
        case VARBINARY:
        case IMAGE:
            return getAs(getBytesInternal(colIdx));
        default:
            throw new SQLException(String.format(
                "The function ResultSet.getBytes() isn't supported for %s columns.",
                columnType.getTypeName()));
        }
    }

    @Override
    public byte[] getBytes(String columnLabel) throws SQLException {
        return getBytes(checkColumnLabel(columnLabel));
    }

    @Override
    public Date getDate(int columnIndex) throws SQLException {
        // Delegates with a null calendar, which the internal reader receives unchanged.
        return getDate(columnIndex, null);
    }

    @Override
    public Date getDate(int columnIndex, Calendar cal) throws SQLException {
        checkOpen();
        checkCurrentRow();

        int colIdx = checkColumnIndex(columnIndex);
        DbType columnType = getColumnType(colIdx);

        switch(columnType) {
        case DATE:
        case DATE_TIME:
            return getAs(getDateInternal(colIdx, cal));
        default:
            throw new SQLException(String.format(
                "The function ResultSet.getDate() isn't supported for %s columns.",
                columnType.getTypeName()));
        }
    }

    @Override
    public Date getDate(String columnLabel) throws SQLException {
        return getDate(checkColumnLabel(columnLabel));
    }

    @Override
    public Date getDate(String columnLabel, Calendar cal) throws SQLException {
        return getDate(checkColumnLabel(columnLabel), cal);
    }

    @Override
    public Time getTime(int columnIndex) throws SQLException {
        // Delegates with a null calendar.
        return getTime(columnIndex, null);
    }

    @Override
    public Time getTime(int columnIndex, Calendar cal) throws SQLException {
        checkOpen();
        checkCurrentRow();

        int colIdx = checkColumnIndex(columnIndex);
        DbType columnType = getColumnType(colIdx);

        switch(columnType) {
        case DATE_TIME:
            return getAs(getTimeInternal(colIdx, cal));
        default:
            throw new SQLException(String.format(
                "The function ResultSet.getTime() isn't supported for %s columns.",
                columnType.getTypeName()));
        }
    }

    @Override
    public Time getTime(String columnLabel) throws SQLException {
        return getTime(checkColumnLabel(columnLabel));
    }

    @Override
    public Time getTime(String columnLabel, Calendar cal) throws SQLException {
        return getTime(checkColumnLabel(columnLabel), cal);
    }

    @Override
    public Timestamp getTimestamp(int columnIndex) throws SQLException {
        // Delegates with a null calendar.
        return getTimestamp(columnIndex, null);
    }

    @Override
    public Timestamp getTimestamp(int columnIndex, Calendar cal) throws SQLException {
        checkOpen();
        checkCurrentRow();

        int colIdx = checkColumnIndex(columnIndex);
        DbType columnType = getColumnType(colIdx);

        switch(columnType) {
        case DATE:
        case DATE_TIME:
            return getAs(getTimestampInternal(colIdx, cal));
        default:
            throw new SQLException(String.format(
                "The function ResultSet.getTimestamp() isn't supported for %s columns.",
                columnType.getTypeName()));
        }
    }

    @Override
    public Timestamp getTimestamp(String columnLabel) throws SQLException {
        return getTimestamp(checkColumnLabel(columnLabel));
    }

    @Override
    public Timestamp getTimestamp(String columnLabel, Calendar cal) throws SQLException {
        return getTimestamp(checkColumnLabel(columnLabel), cal);
    }

    @Override
    public InputStream getAsciiStream(int columnIndex) throws SQLException {
        checkOpen();
        checkCurrentRow();

        int colIdx = checkColumnIndex(columnIndex);
        DbType columnType = getColumnType(colIdx);

        switch(columnType) {
        case CHAR:
        case VARCHAR:
        case TEXT:
        case BINARY:
        case VARBINARY:
        case IMAGE:
            // getAs records null-ness before wrapping, and a null byte array yields a null stream
            // rather than an empty one.
            return createInputStream(getAs(getBytesInternal(colIdx)));
        default:
            throw new SQLException(String.format(
                "The function ResultSet.getBinaryStream() isn't supported for %s columns.",
                columnType.getTypeName()));
        }
    }

    @Override
    public InputStream getAsciiStream(String columnLabel) throws SQLException {
        return getAsciiStream(checkColumnLabel(columnLabel));
    }

    @Override
    @Deprecated
    public InputStream getUnicodeStream(int columnIndex) throws SQLException {
        throw new SQLFeatureNotSupportedException("Dbeng8 JDBC Driver doesn't support "
            + "ResultSet.getUnicodeStream().");
    }

    @Override
    @Deprecated
    public InputStream getUnicodeStream(String columnLabel) throws SQLException {
        throw new SQLFeatureNotSupportedException("Dbeng8 JDBC Driver doesn't support "
            + "ResultSet.getUnicodeStream().");
    }

    @Override
    public InputStream getBinaryStream(int columnIndex) throws SQLException {
        checkOpen();
        checkCurrentRow();

        int colIdx = checkColumnIndex(columnIndex);
        DbType columnType = getColumnType(colIdx);

        switch(columnType) {
        case BINARY:
        case VARBINARY:
        case IMAGE:
            return createInputStream(getAs(getBytesInternal(colIdx)));
        default:
            throw new SQLException(String.format(
                "The function ResultSet.getBinaryStream() isn't supported for %s columns.",
                columnType.getTypeName()));
        }
    }

    @Override
    public InputStream getBinaryStream(String columnLabel) throws SQLException {
        return getBinaryStream(checkColumnLabel(columnLabel));
    }

    @Override
    public Object getObject(int columnIndex) throws SQLException {
        checkOpen();
        checkCurrentRow();

        int colIdx = checkColumnIndex(columnIndex);
        return getAs(getObjectInternal(colIdx));
    }

    @Override
    public <T> T getObject(int columnIndex, Class<T> type) throws SQLException {
        // A null type fails with NullPointerException before the open and row checks run.
        Objects.requireNonNull(type);

        checkOpen();
        checkCurrentRow();

        int colIdx = checkColumnIndex(columnIndex);
        DbType columnType = getColumnType(colIdx);

        // The converter is chosen by exact class equality. A supertype such as Object, a primitive
        // class such as int.class, or any unlisted class yields null and the SQLException below.
        IConverter<Object, T> converter = getObjectConverter(columnType, type);
        if (converter == null) {
            throw new SQLException(String.format(
                "The function ResultSet.getObject() isn't supported for %s column and result type %s.",
                columnType.getTypeName(), type.getName()));
        }

        // The native object is converted; for NUMERIC read as Integer.class, the BigDecimal goes
        // through NUMBER_TO_INTEGER.
        return getAs(type, getObjectInternal(colIdx), converter, columnType);
    }

    @Override
    public Object getObject(int columnIndex, Map<String, Class<?>> map)
            throws SQLException {
        throw new SQLFeatureNotSupportedException("Dbeng8 JDBC Driver doesn't support "
            + "ResultSet.getObject(String,Map).");
    }

    @Override
    public Object getObject(String columnLabel) throws SQLException {
        return getObject(checkColumnLabel(columnLabel));
    }

    @Override
    public <T> T getObject(String columnLabel, Class<T> type) throws SQLException {
        return getObject(checkColumnLabel(columnLabel), type);
    }

    @Override
    public Object getObject(String columnLabel, Map<String, Class<?>> map) throws SQLException {
        return getObject(checkColumnLabel(columnLabel), map);
    }

    @Override
    public Ref getRef(int columnIndex) throws SQLException {
        throw new SQLFeatureNotSupportedException("Dbeng8 JDBC Driver doesn't support REF type.");
    }

    @Override
    public Ref getRef(String columnLabel) throws SQLException {
        return getRef(checkColumnLabel(columnLabel));
    }

    @Override
    public Blob getBlob(int columnIndex) throws SQLException {
        byte[] bytes = getBytes(columnIndex);
        if (bytes == null) {
            return null;
        }

        return new ByteArrayBlob(bytes);
    }

    @Override
    public Blob getBlob(String columnLabel) throws SQLException {
        return getBlob(checkColumnLabel(columnLabel));
    }

    @Override
    public Clob getClob(int columnIndex) throws SQLException {
        throw new SQLFeatureNotSupportedException("Dbeng8 JDBC Driver doesn't support CLOB type.");
    }

    @Override
    public Clob getClob(String columnLabel) throws SQLException {
        return getClob(checkColumnLabel(columnLabel));
    }

    @Override
    public Array getArray(int columnIndex) throws SQLException {
        throw new SQLFeatureNotSupportedException("Dbeng8 JDBC Driver doesn't support ARRAY type.");
    }

    @Override
    public Array getArray(String columnLabel) throws SQLException {
        return getArray(checkColumnLabel(columnLabel));
    }

    @Override
    public URL getURL(int columnIndex) throws SQLException {
        throw new SQLFeatureNotSupportedException("Dbeng8 JDBC Driver doesn't support "
            + "conversion to/from URL type.");
    }

    @Override
    public URL getURL(String columnLabel) throws SQLException {
        return getURL(checkColumnLabel(columnLabel));
    }

    @Override
    public RowId getRowId(int columnIndex) throws SQLException {
        throw new SQLFeatureNotSupportedException("Dbeng8 JDBC Driver doesn't support RowId.");
    }

    @Override
    public RowId getRowId(String columnLabel) throws SQLException {
        return getRowId(checkColumnLabel(columnLabel));
    }

    @Override
    public String getNString(int columnIndex) throws SQLException {
        checkOpen();
        checkCurrentRow();

        int colIdx = checkColumnIndex(columnIndex);
        DbType columnType = getColumnType(colIdx);

        switch(columnType) {
        case CHAR:
        case NCHAR:
        case VARCHAR:
        case NVARCHAR:
        case TEXT:
        case NTEXT:
            return getAs(getStringInternal(colIdx));
        case NUMERIC:
            return getAs(
                String.class, getBigDecimalInternal(colIdx),
                Converters.OBJECT_TO_STRING, columnType);
        case LOGICAL:
            return getAs(
                String.class, getBooleanInternal(colIdx),
                Converters.OBJECT_TO_STRING, columnType);
        case BINARY:
        case VARBINARY:
        case IMAGE:
            return getAs(
                String.class, getBytesInternal(colIdx),
                Converters.BYTES_TO_STRING, columnType);
        case DATE:
            return getAs(
                String.class, getDateInternal(colIdx, null),
                Converters.OBJECT_TO_STRING, columnType);
        case DATE_TIME:
            return getAs(
                String.class, getTimestampInternal(colIdx, null),
                Converters.OBJECT_TO_STRING, columnType);
        default:
            throw new SQLException(String.format(
                "The function ResultSet.getNString() isn't supported for %s columns.",
                columnType.getTypeName()));
        }
    }

    @Override
    public String getNString(String columnLabel) throws SQLException {
        return getNString(checkColumnLabel(columnLabel));
    }

    @Override
    public NClob getNClob(int columnIndex) throws SQLException {
        throw new SQLFeatureNotSupportedException("Dbeng8 JDBC Driver doesn't support NCLOB type.");
    }

    @Override
    public NClob getNClob(String columnLabel) throws SQLException {
        return getNClob(checkColumnLabel(columnLabel));
    }

    @Override
    public Reader getNCharacterStream(int columnIndex) throws SQLException {
        checkOpen();
        checkCurrentRow();

        int colIdx = checkColumnIndex(columnIndex);
        DbType columnType = getColumnType(colIdx);

        switch(columnType) {
        case CHAR:
        case NCHAR:
        case VARCHAR:
        case NVARCHAR:
        case TEXT:
        case NTEXT:
            return createReader(getAs(getStringInternal(colIdx)));
        default:
            throw new SQLException(String.format(
                "The function ResultSet.getNCharacterStream() isn't supported for %s columns.",
                columnType.getTypeName()));
        }
    }

    @Override
    public Reader getNCharacterStream(String columnLabel) throws SQLException {
        return getNCharacterStream(checkColumnLabel(columnLabel));
    }

    @Override
    public SQLXML getSQLXML(int columnIndex) throws SQLException {
        throw new SQLFeatureNotSupportedException("Dbeng8 JDBC Driver doesn't support SQLXML type.");
    }

    @Override
    public SQLXML getSQLXML(String columnLabel) throws SQLException {
        return getSQLXML(checkColumnLabel(columnLabel));
    }

    @Override
    public SQLWarning getWarnings() throws SQLException {
        checkOpen();
        return null;
    }

    @Override
    public void clearWarnings() throws SQLException {
        checkOpen();
    }

    @Override
    public String getCursorName() throws SQLException {
        throw new SQLFeatureNotSupportedException("Dbeng8 JDBC Driver doesn't support cursor names.");
    }

    @Override
    public ResultSetMetaData getMetaData() throws SQLException {
        checkOpen();
        if (metadata == null) {
            metadata = new Metadata();
        }
        return metadata;
    }

    @Override
    public int findColumn(String columnLabel) throws SQLException {
        checkOpen();
        if (columnLabel == null) {
            return 0;
        }

        for (int i = 0; i < columns.length; i++) {
            // getColumn may create and cache descriptors for every column scanned up to the match.
            Column column= getColumn(i);
            if (columnLabel.equalsIgnoreCase(column.getName())) {
                return i + 1;
            }
        }

        return 0;
    }

    @Override
    public Reader getCharacterStream(int columnIndex) throws SQLException {
        checkOpen();
        checkCurrentRow();

        int colIdx = checkColumnIndex(columnIndex);
        DbType columnType = getColumnType(colIdx);

        switch(columnType) {
        case CHAR:
        case NCHAR:
        case VARCHAR:
        case NVARCHAR:
        case TEXT:
        case NTEXT:
            return createReader(getAs(getStringInternal(colIdx)));
        default:
            throw new SQLException(String.format(
                "The function ResultSet.getCharacterStream() isn't supported for %s columns.",
                columnType.getTypeName()));
        }
    }

    @Override
    public Reader getCharacterStream(String columnLabel) throws SQLException {
        return getCharacterStream(checkColumnLabel(columnLabel));
    }

    @Override
    public int getType() throws SQLException {
        checkOpen();
        return ResultSet.TYPE_FORWARD_ONLY;
    }

    @Override
    public void beforeFirst() throws SQLException {
        checkOpen();
        throw new SQLException("ResultSet type is TYPE_FORWARD_ONLY.");
    }

    @Override
    public void afterLast() throws SQLException {
        checkOpen();
        throw new SQLException("ResultSet type is TYPE_FORWARD_ONLY.");
    }

    @Override
    public boolean first() throws SQLException {
        checkOpen();
        throw new SQLException("ResultSet type is TYPE_FORWARD_ONLY.");
    }

    @Override
    public boolean last() throws SQLException {
        checkOpen();
        throw new SQLException("ResultSet type is TYPE_FORWARD_ONLY.");
    }

    @Override
    public boolean absolute(int row) throws SQLException {
        checkOpen();
        throw new SQLException("ResultSet type is TYPE_FORWARD_ONLY.");
    }

    @Override
    public boolean relative(int rows) throws SQLException {
        checkOpen();
        throw new SQLException("ResultSet type is TYPE_FORWARD_ONLY.");
    }

    @Override
    public boolean previous() throws SQLException {
        checkOpen();
        throw new SQLException("ResultSet type is TYPE_FORWARD_ONLY.");
    }

    @Override
    public void setFetchDirection(int direction) throws SQLException {
        checkOpen();
        if (direction != ResultSet.FETCH_FORWARD) {
            throw new SQLException("Only FETCH_FORWARD direction is supported.");
        }
    }

    @Override
    public int getFetchDirection() throws SQLException {
        checkOpen();
        return ResultSet.FETCH_FORWARD;
    }

    @Override
    public void setFetchSize(int rows) throws SQLException {
        checkOpen();
        if (rows < 0) {
            throw new SQLException("fetch size can't be less than 0.");
        }
    }

    @Override
    public int getFetchSize() throws SQLException {
        checkOpen();
        return 0;
    }

    @Override
    public int getConcurrency() throws SQLException {
        checkOpen();
        return ResultSet.CONCUR_READ_ONLY;
    }

    @Override
    public boolean rowUpdated() throws SQLException {
        checkOpen();
        return false;
    }

    @Override
    public boolean rowInserted() throws SQLException {
        checkOpen();
        return false;
    }

    @Override
    public boolean rowDeleted() throws SQLException {
        checkOpen();
        return false;
    }

    @Override
    public void updateNull(int columnIndex) throws SQLException {
        throw new SQLFeatureNotSupportedException("Dbeng8 JDBC Driver doesn't support "
            + "updatable cursors.");
    }

    @Override
    public void updateNull(String columnLabel) throws SQLException {
        throw new SQLFeatureNotSupportedException("Dbeng8 JDBC Driver doesn't support "
            + "updatable cursors.");
    }

    @Override
    public void updateBoolean(int columnIndex, boolean x) throws SQLException {
        throw new SQLFeatureNotSupportedException("Dbeng8 JDBC Driver doesn't support "
            + "updatable cursors.");
    }

    @Override
    public void updateBoolean(String columnLabel, boolean x) throws SQLException {
        throw new SQLFeatureNotSupportedException("Dbeng8 JDBC Driver doesn't support "
            + "updatable cursors.");
    }

    @Override
    public void updateByte(int columnIndex, byte x) throws SQLException {
        throw new SQLFeatureNotSupportedException("Dbeng8 JDBC Driver doesn't support "
            + "updatable cursors.");
    }

    @Override
    public void updateByte(String columnLabel, byte x) throws SQLException {
        throw new SQLFeatureNotSupportedException("Dbeng8 JDBC Driver doesn't support "
            + "updatable cursors.");
    }

    @Override
    public void updateShort(int columnIndex, short x) throws SQLException {
        throw new SQLFeatureNotSupportedException("Dbeng8 JDBC Driver doesn't support "
            + "updatable cursors.");
    }

    @Override
    public void updateShort(String columnLabel, short x) throws SQLException {
        throw new SQLFeatureNotSupportedException("Dbeng8 JDBC Driver doesn't support "
            + "updatable cursors.");
    }

    @Override
    public void updateInt(int columnIndex, int x) throws SQLException {
        throw new SQLFeatureNotSupportedException("Dbeng8 JDBC Driver doesn't support "
            + "updatable cursors.");
    }

    @Override
    public void updateInt(String columnLabel, int x) throws SQLException {
        throw new SQLFeatureNotSupportedException("Dbeng8 JDBC Driver doesn't support "
            + "updatable cursors.");
    }

    @Override
    public void updateLong(int columnIndex, long x) throws SQLException {
        throw new SQLFeatureNotSupportedException("Dbeng8 JDBC Driver doesn't support "
            + "updatable cursors.");
    }

    @Override
    public void updateLong(String columnLabel, long x) throws SQLException {
        throw new SQLFeatureNotSupportedException("Dbeng8 JDBC Driver doesn't support "
            + "updatable cursors.");
    }

    @Override
    public void updateFloat(int columnIndex, float x) throws SQLException {
        throw new SQLFeatureNotSupportedException("Dbeng8 JDBC Driver doesn't support "
            + "updatable cursors.");
    }

    @Override
    public void updateFloat(String columnLabel, float x) throws SQLException {
        throw new SQLFeatureNotSupportedException("Dbeng8 JDBC Driver doesn't support "
            + "updatable cursors.");
    }

    @Override
    public void updateDouble(int columnIndex, double x) throws SQLException {
        throw new SQLFeatureNotSupportedException("Dbeng8 JDBC Driver doesn't support "
            + "updatable cursors.");
    }

    @Override
    public void updateDouble(String columnLabel, double x) throws SQLException {
        throw new SQLFeatureNotSupportedException("Dbeng8 JDBC Driver doesn't support "
            + "updatable cursors.");
    }

    @Override
    public void updateBigDecimal(int columnIndex, BigDecimal x) throws SQLException {
        throw new SQLFeatureNotSupportedException("Dbeng8 JDBC Driver doesn't support "
            + "updatable cursors.");
    }

    @Override
    public void updateBigDecimal(String columnLabel, BigDecimal x) throws SQLException {
        throw new SQLFeatureNotSupportedException("Dbeng8 JDBC Driver doesn't support "
            + "updatable cursors.");
    }

    @Override
    public void updateString(int columnIndex, String x) throws SQLException {
        throw new SQLFeatureNotSupportedException("Dbeng8 JDBC Driver doesn't support "
            + "updatable cursors.");
    }

    @Override
    public void updateString(String columnLabel, String x) throws SQLException {
        throw new SQLFeatureNotSupportedException("Dbeng8 JDBC Driver doesn't support "
            + "updatable cursors.");
    }

    @Override
    public void updateBytes(int columnIndex, byte[] x) throws SQLException {
        throw new SQLFeatureNotSupportedException("Dbeng8 JDBC Driver doesn't support "
            + "updatable cursors.");
    }

    @Override
    public void updateBytes(String columnLabel, byte[] x) throws SQLException {
        throw new SQLFeatureNotSupportedException("Dbeng8 JDBC Driver doesn't support "
            + "updatable cursors.");
    }

    @Override
    public void updateDate(int columnIndex, Date x) throws SQLException {
        throw new SQLFeatureNotSupportedException("Dbeng8 JDBC Driver doesn't support "
            + "updatable cursors.");
    }

    @Override
    public void updateDate(String columnLabel, Date x) throws SQLException {
        throw new SQLFeatureNotSupportedException("Dbeng8 JDBC Driver doesn't support "
            + "updatable cursors.");
    }

    @Override
    public void updateTime(int columnIndex, Time x) throws SQLException {
        throw new SQLFeatureNotSupportedException("Dbeng8 JDBC Driver doesn't support "
            + "updatable cursors.");
    }

    @Override
    public void updateTime(String columnLabel, Time x) throws SQLException {
        throw new SQLFeatureNotSupportedException("Dbeng8 JDBC Driver doesn't support "
            + "updatable cursors.");
    }

    @Override
    public void updateTimestamp(int columnIndex, Timestamp x) throws SQLException {
        throw new SQLFeatureNotSupportedException("Dbeng8 JDBC Driver doesn't support "
            + "updatable cursors.");
    }

    @Override
    public void updateTimestamp(String columnLabel, Timestamp x) throws SQLException {
        throw new SQLFeatureNotSupportedException("Dbeng8 JDBC Driver doesn't support "
            + "updatable cursors.");
    }

    @Override
    public void updateAsciiStream(int columnIndex, InputStream x, int length) throws SQLException {
        throw new SQLFeatureNotSupportedException("Dbeng8 JDBC Driver doesn't support "
            + "updatable cursors.");
    }

    @Override
    public void updateAsciiStream(int columnIndex, InputStream x, long length) throws SQLException {
        throw new SQLFeatureNotSupportedException("Dbeng8 JDBC Driver doesn't support "
            + "updatable cursors.");
    }
    @Override
    public void updateAsciiStream(int columnIndex, InputStream x) throws SQLException {
        throw new SQLFeatureNotSupportedException("Dbeng8 JDBC Driver doesn't support "
            + "updatable cursors.");
    }

    @Override
    public void updateAsciiStream(String columnLabel, InputStream x, int length) throws SQLException {
        throw new SQLFeatureNotSupportedException("Dbeng8 JDBC Driver doesn't support "
            + "updatable cursors.");
    }

    @Override
    public void updateAsciiStream(String columnLabel, InputStream x, long length) throws SQLException {
        throw new SQLFeatureNotSupportedException("Dbeng8 JDBC Driver doesn't support "
            + "updatable cursors.");
    }

    @Override
    public void updateAsciiStream(String columnLabel, InputStream x) throws SQLException {
        throw new SQLFeatureNotSupportedException("Dbeng8 JDBC Driver doesn't support "
            + "updatable cursors.");
    }

    @Override
    public void updateBinaryStream(int columnIndex, InputStream x, int length) throws SQLException {
        throw new SQLFeatureNotSupportedException("Dbeng8 JDBC Driver doesn't support "
            + "updatable cursors.");
    }

    @Override
    public void updateBinaryStream(int columnIndex, InputStream x, long length) throws SQLException {
        throw new SQLFeatureNotSupportedException("Dbeng8 JDBC Driver doesn't support "
            + "updatable cursors.");
    }

    @Override
    public void updateBinaryStream(int columnIndex, InputStream x) throws SQLException {
        throw new SQLFeatureNotSupportedException("Dbeng8 JDBC Driver doesn't support "
            + "updatable cursors.");
    }

    @Override
    public void updateBinaryStream(String columnLabel, InputStream x, int length) throws SQLException {
        throw new SQLFeatureNotSupportedException("Dbeng8 JDBC Driver doesn't support "
            + "updatable cursors.");
    }

    @Override
    public void updateBinaryStream(String columnLabel, InputStream x, long length) throws SQLException {
        throw new SQLFeatureNotSupportedException("Dbeng8 JDBC Driver doesn't support "
            + "updatable cursors.");
    }

    @Override
    public void updateBinaryStream(String columnLabel, InputStream x) throws SQLException {
        throw new SQLFeatureNotSupportedException("Dbeng8 JDBC Driver doesn't support "
            + "updatable cursors.");
    }

    @Override
    public void updateCharacterStream(int columnIndex, Reader x, int length) throws SQLException {
        throw new SQLFeatureNotSupportedException("Dbeng8 JDBC Driver doesn't support "
            + "updatable cursors.");
    }

    @Override
    public void updateCharacterStream(int columnIndex, Reader x, long length) throws SQLException {
        throw new SQLFeatureNotSupportedException("Dbeng8 JDBC Driver doesn't support "
            + "updatable cursors.");
    }

    @Override
    public void updateCharacterStream(int columnIndex, Reader x) throws SQLException {
        throw new SQLFeatureNotSupportedException("Dbeng8 JDBC Driver doesn't support "
            + "updatable cursors.");
    }

    @Override
    public void updateCharacterStream(String columnLabel, Reader reader, int length) throws SQLException {
        throw new SQLFeatureNotSupportedException("Dbeng8 JDBC Driver doesn't support "
            + "updatable cursors.");
    }

    @Override
    public void updateCharacterStream(String columnLabel, Reader reader, long length) throws SQLException {
        throw new SQLFeatureNotSupportedException("Dbeng8 JDBC Driver doesn't support "
            + "updatable cursors.");
    }

    @Override
    public void updateCharacterStream(String columnLabel, Reader reader) throws SQLException {
        throw new SQLFeatureNotSupportedException("Dbeng8 JDBC Driver doesn't support "
            + "updatable cursors.");
    }

    @Override
    public void updateObject(int columnIndex, Object x, int scaleOrLength) throws SQLException {
        throw new SQLFeatureNotSupportedException("Dbeng8 JDBC Driver doesn't support "
            + "updatable cursors.");
    }

    @Override
    public void updateObject(int columnIndex, Object x) throws SQLException {
        throw new SQLFeatureNotSupportedException("Dbeng8 JDBC Driver doesn't support "
            + "updatable cursors.");
    }

    @Override
    public void updateObject(String columnLabel, Object x, int scaleOrLength) throws SQLException {
        throw new SQLFeatureNotSupportedException("Dbeng8 JDBC Driver doesn't support "
            + "updatable cursors.");
    }

    @Override
    public void updateObject(String columnLabel, Object x) throws SQLException {
        throw new SQLFeatureNotSupportedException("Dbeng8 JDBC Driver doesn't support "
            + "updatable cursors.");
    }

    @Override
    public void updateRef(int columnIndex, Ref x) throws SQLException {
        throw new SQLFeatureNotSupportedException("Dbeng8 JDBC Driver doesn't support "
            + "updatable cursors.");
    }

    @Override
    public void updateRef(String columnLabel, Ref x) throws SQLException {
        throw new SQLFeatureNotSupportedException("Dbeng8 JDBC Driver doesn't support "
            + "updatable cursors.");
    }

    @Override
    public void updateBlob(int columnIndex, Blob x) throws SQLException {
        throw new SQLFeatureNotSupportedException("Dbeng8 JDBC Driver doesn't support "
            + "updatable cursors.");
    }

    @Override
    public void updateBlob(int columnIndex, InputStream inputStream) throws SQLException {
        throw new SQLFeatureNotSupportedException("Dbeng8 JDBC Driver doesn't support "
            + "updatable cursors.");
    }

    @Override
    public void updateBlob(int columnIndex, InputStream inputStream, long length)
            throws SQLException {
        throw new SQLFeatureNotSupportedException("Dbeng8 JDBC Driver doesn't support "
            + "updatable cursors.");
    }

    @Override
    public void updateBlob(String columnLabel, Blob x) throws SQLException {
        throw new SQLFeatureNotSupportedException("Dbeng8 JDBC Driver doesn't support "
            + "updatable cursors.");
    }

    @Override
    public void updateBlob(String columnLabel, InputStream inputStream) throws SQLException {
        throw new SQLFeatureNotSupportedException("Dbeng8 JDBC Driver doesn't support "
            + "updatable cursors.");
    }

    @Override
    public void updateBlob(String columnLabel, InputStream inputStream, long length)
            throws SQLException {
        throw new SQLFeatureNotSupportedException("Dbeng8 JDBC Driver doesn't support "
            + "updatable cursors.");
    }

    @Override
    public void updateClob(int columnIndex, Clob x) throws SQLException {
        throw new SQLFeatureNotSupportedException("Dbeng8 JDBC Driver doesn't support "
            + "updatable cursors.");
    }

    @Override
    public void updateClob(int columnIndex, Reader reader) throws SQLException {
        throw new SQLFeatureNotSupportedException("Dbeng8 JDBC Driver doesn't support "
            + "updatable cursors.");
    }

    @Override
    public void updateClob(int columnIndex, Reader reader, long length) throws SQLException {
        throw new SQLFeatureNotSupportedException("Dbeng8 JDBC Driver doesn't support "
            + "updatable cursors.");
    }

    @Override
    public void updateClob(String columnLabel, Clob x) throws SQLException {
        throw new SQLFeatureNotSupportedException("Dbeng8 JDBC Driver doesn't support "
            + "updatable cursors.");
    }

    @Override
    public void updateClob(String columnLabel, Reader reader) throws SQLException {
        throw new SQLFeatureNotSupportedException("Dbeng8 JDBC Driver doesn't support "
            + "updatable cursors.");
    }

    @Override
    public void updateClob(String columnLabel, Reader reader, long length) throws SQLException {
        throw new SQLFeatureNotSupportedException("Dbeng8 JDBC Driver doesn't support "
            + "updatable cursors.");
    }

    @Override
    public void updateArray(int columnIndex, Array x) throws SQLException {
        throw new SQLFeatureNotSupportedException("Dbeng8 JDBC Driver doesn't support "
            + "updatable cursors.");
    }

    @Override
    public void updateArray(String columnLabel, Array x) throws SQLException {
        throw new SQLFeatureNotSupportedException("Dbeng8 JDBC Driver doesn't support "
            + "updatable cursors.");
    }

    @Override
    public void updateRowId(int columnIndex, RowId x) throws SQLException {
        throw new SQLFeatureNotSupportedException("Dbeng8 JDBC Driver doesn't support "
            + "updatable cursors.");
    }

    @Override
    public void updateRowId(String columnLabel, RowId x) throws SQLException {
        throw new SQLFeatureNotSupportedException("Dbeng8 JDBC Driver doesn't support "
            + "updatable cursors.");
    }

    @Override
    public void updateNString(int columnIndex, String nString) throws SQLException {
        throw new SQLFeatureNotSupportedException("Dbeng8 JDBC Driver doesn't support "
            + "updatable cursors.");
    }

    @Override
    public void updateNString(String columnLabel, String nString) throws SQLException {
        throw new SQLFeatureNotSupportedException("Dbeng8 JDBC Driver doesn't support "
            + "updatable cursors.");
    }

    @Override
    public void updateNCharacterStream(int columnIndex, Reader x, long length)
            throws SQLException {
        throw new SQLFeatureNotSupportedException("Dbeng8 JDBC Driver doesn't support "
            + "updatable cursors.");
    }

    @Override
    public void updateNCharacterStream(int columnIndex, Reader x) throws SQLException {
        throw new SQLFeatureNotSupportedException("Dbeng8 JDBC Driver doesn't support "
            + "updatable cursors.");
    }

    @Override
    public void updateNCharacterStream(String columnLabel, Reader reader, long length)
            throws SQLException {
        throw new SQLFeatureNotSupportedException("Dbeng8 JDBC Driver doesn't support "
            + "updatable cursors.");
    }

    @Override
    public void updateNCharacterStream(String columnLabel, Reader reader) throws SQLException {
        throw new SQLFeatureNotSupportedException("Dbeng8 JDBC Driver doesn't support "
            + "updatable cursors.");
    }

    @Override
    public void updateNClob(int columnIndex, NClob nClob) throws SQLException {
        throw new SQLFeatureNotSupportedException("Dbeng8 JDBC Driver doesn't support "
            + "updatable cursors.");
    }

    @Override
    public void updateNClob(int columnIndex, Reader reader, long length) throws SQLException {
        throw new SQLFeatureNotSupportedException("Dbeng8 JDBC Driver doesn't support "
            + "updatable cursors.");
    }

    @Override
    public void updateNClob(int columnIndex, Reader reader) throws SQLException {
        throw new SQLFeatureNotSupportedException("Dbeng8 JDBC Driver doesn't support "
            + "updatable cursors.");
    }

    @Override
    public void updateNClob(String columnLabel, NClob nClob) throws SQLException {
        throw new SQLFeatureNotSupportedException("Dbeng8 JDBC Driver doesn't support "
            + "updatable cursors.");
    }

    @Override
    public void updateNClob(String columnLabel, Reader reader, long length) throws SQLException {
        throw new SQLFeatureNotSupportedException("Dbeng8 JDBC Driver doesn't support "
            + "updatable cursors.");
    }

    @Override
    public void updateNClob(String columnLabel, Reader reader) throws SQLException {
        throw new SQLFeatureNotSupportedException("Dbeng8 JDBC Driver doesn't support "
            + "updatable cursors.");
    }

    @Override
    public void updateSQLXML(int columnIndex, SQLXML xmlObject) throws SQLException {
        throw new SQLFeatureNotSupportedException("Dbeng8 JDBC Driver doesn't support "
            + "updatable cursors.");
    }

    @Override
    public void updateSQLXML(String columnLabel, SQLXML xmlObject) throws SQLException {
        throw new SQLFeatureNotSupportedException("Dbeng8 JDBC Driver doesn't support "
            + "updatable cursors.");
    }

    @Override
    public void insertRow() throws SQLException {
        throw new SQLFeatureNotSupportedException("Dbeng8 JDBC Driver doesn't support "
            + "updatable cursors.");
    }

    @Override
    public void updateRow() throws SQLException {
        throw new SQLFeatureNotSupportedException("Dbeng8 JDBC Driver doesn't support "
            + "updatable cursors.");
    }

    @Override
    public void deleteRow() throws SQLException {
        throw new SQLFeatureNotSupportedException("Dbeng8 JDBC Driver doesn't support "
            + "updatable cursors.");
    }

    @Override
    public void refreshRow() throws SQLException {
        checkOpen();
        throw new SQLException("The ResultSet type is TYPE_FORWARD_ONLY.");
    }

    @Override
    public void cancelRowUpdates() throws SQLException {
        throw new SQLFeatureNotSupportedException("Dbeng8 JDBC Driver doesn't support "
            + "updatable cursors.");
    }

    @Override
    public void moveToInsertRow() throws SQLException {
        throw new SQLFeatureNotSupportedException("Dbeng8 JDBC Driver doesn't support "
            + "updatable cursors.");
    }

    @Override
    public void moveToCurrentRow() throws SQLException {
        throw new SQLFeatureNotSupportedException("Dbeng8 JDBC Driver doesn't support "
            + "updatable cursors.");
    }

    @Override
    public int getHoldability() throws SQLException {
        checkOpen();
        return ResultSet.HOLD_CURSORS_OVER_COMMIT;
    }

    /**
     * isClosed comes from the concrete result set, and every public getter calls this first.
     */
    protected void checkOpen() throws SQLException {
        if (isClosed()) {
            throw new SQLException("ResultSet is closed.");
        }
    }

    /**
     * getRow returns 0 when the cursor is before the first row or after the last, so a getter
     * called before next() or after the end throws here.
     */
    protected void checkCurrentRow() throws SQLException {
        if (getRow() == 0) {
            throw new SQLException("The result set has no current row.");
        }
    }

    /**
     * Accepts 1 through columns.length and returns the 0-based slot; with 3 columns, 3 maps to 2
     * and 4 throws.
     */
    protected int checkColumnIndex(int columnIndex) throws SQLException {
        if (columnIndex >= 1 && columnIndex <= columns.length) {
            return columnIndex - 1;
        } else {
            throw new SQLException("Column index is out of range.");
        }
    }

    /**
     * Returns the 1-based index, not the slot, because callers pass it to the index overloads,
     * which convert it again. A 0 from findColumn fails the range check and is reported with the
     * label.
     */
    protected int checkColumnLabel(String columnLabel) throws SQLException {
        int columnIndex = findColumn(columnLabel);
        if (columnIndex >= 1 && columnIndex <= columns.length) {
            return columnIndex;
        } else {
            throw new SQLException(String.format("Column '%s' doesn't exist.", columnLabel));
        }
    }

    /**
     * Expects a 0-based slot already checked by checkColumnIndex.
     */
    protected DbType getColumnType(int colIdx) throws SQLException {
        return getColumn(colIdx).getType();
    }

    protected Column getColumn(int colIdx) throws SQLException {
        // An unchecked slot outside the array would throw ArrayIndexOutOfBoundsException, so
        // callers must range-check first.
        Column column = columns[colIdx];
        if (column == null) {
            // Caches the created descriptor. If createColumn returns null, the slot stays empty
            // and the next call asks again.
            column = createColumn(colIdx);
            columns[colIdx] = column;
        }
        return column;
    }

    /**
     * Builds the descriptor for a 0-based slot; it is called at most once per slot as long as it
     * returns non-null.
     */
    protected abstract Column createColumn(int colIdx) throws SQLException;

    /**
     * A pass-through used when the native value needs no conversion; it only records whether the
     * value was null.
     */
    protected <R> R getAs(R value) {
        wasNull = value == null;
        return value;
    }

    /**
     * Converts a native value and maps converter failures to SQLException with a message naming
     * the column type and the target class.
     */
    protected <T, R> R getAs(
            Class<R> resultType, T value,
            IConverter<? super T, ? extends R> converter, DbType columnType)
            throws SQLException {
        try {
            // The converter runs before wasNull is set and also receives null values, so it alone
            // decides what a SQL NULL becomes.
            R result = converter.convert(value);
            // The flag follows the raw value, not the converted result, so a null that the
            // converter maps to some value still reports wasNull true.
            wasNull = value == null;
            return result;
        }
        catch (IllegalArgumentException e) {
            throw new SQLException(String.format(
                "Error while converting the %s value to %s.", columnType.getTypeName(), resultType.getName()));
        }
    }

    /**
     * Same pattern as the generic getAs, but returns a primitive boolean so no boxing occurs on
     * the result.
     */
    protected <T> boolean getAsBoolean(
            T value, IToBooleanConverter<? super T> converter, DbType columnType)
            throws SQLException {
        try {
            boolean result = converter.convert(value);
            wasNull = value == null;
            return result;
        }
        catch (IllegalArgumentException e) {
            throw new SQLException(String.format(
                "Error while converting the %s value to boolean.", columnType.getTypeName()));
        }
    }

    /**
     * A null value yields false and sets wasNull to true.
     */
    protected boolean getAsBoolean(Boolean value) {
        wasNull = value == null;
        return value != null && value.booleanValue();
    }

    /**
     * The converter must return a byte even for a null input, since the primitive result cannot
     * carry null; wasNull is how the caller tells them apart.
     */
    protected <T> byte getAsByte(T value, IToByteConverter<? super T> converter, DbType columnType)
            throws SQLException {
        try {
            byte result = converter.convert(value);
            wasNull = value == null;
            return result;
        }
        catch (IllegalArgumentException e) {
            throw new SQLException(String.format(
                "Error while converting the %s value to byte.", columnType.getTypeName()));
        }
    }

    /**
     * Same pattern as getAsByte for short results.
     */
    protected <T> short getAsShort(T value, IToShortConverter<? super T> converter, DbType columnType)
            throws SQLException {
        try {
            short result = converter.convert(value);
            wasNull = value == null;
            return result;
        }
        catch (IllegalArgumentException e) {
            throw new SQLException(String.format(
                "Error while converting the %s value to short.", columnType.getTypeName()));
        }
    }

    /**
     * Same pattern as getAsByte for int results.
     */
    protected <T> int getAsInt(T value, IToIntConverter<? super T> converter, DbType columnType)
            throws SQLException {
        try {
            int result = converter.convert(value);
            wasNull = value == null;
            return result;
        }
        catch (IllegalArgumentException e) {
            throw new SQLException(String.format(
                "Error while converting the %s value to int.", columnType.getTypeName()));
        }
    }

    /**
     * Same pattern as getAsByte for long results; getLong also uses it for ROW_VERSION values.
     */
    protected <T> long getAsLong(T value, IToLongConverter<? super T> converter, DbType columnType)
            throws SQLException {
        try {
            long result = converter.convert(value);
            wasNull = value == null;
            return result;
        }
        catch (IllegalArgumentException e) {
            throw new SQLException(String.format(
                "Error while converting the %s value to long.", columnType.getTypeName()));
        }
    }

    /**
     * Same pattern as getAsByte for float results.
     */
    protected <T> float getAsFloat(T value, IToFloatConverter<? super T> converter, DbType columnType)
            throws SQLException {
        try {
            float result = converter.convert(value);
            wasNull = value == null;
            return result;
        }
        catch (IllegalArgumentException e) {
            throw new SQLException(String.format(
                "Error while converting the %s value to float.", columnType.getTypeName()));
        }
    }

    /**
     * Same pattern as getAsByte for double results.
     */
    protected <T> double getAsDouble(T value, IToDoubleConverter<? super T> converter, DbType columnType)
            throws SQLException {
        try {
            double result = converter.convert(value);
            wasNull = value == null;
            return result;
        }
        catch (IllegalArgumentException e) {
            throw new SQLException(String.format(
                "Error while converting the %s value to double.", columnType.getTypeName()));
        }
    }

    /**
     * Picks the native Java representation per DbType, and getObject and the typed getObject both
     * start from it. DATE and DATE_TIME are read with a null calendar.
     */
    protected Object getObjectInternal(int colIdx) throws SQLException {
        DbType columnType = getColumnType(colIdx);
        switch(columnType) {
        case CHAR:
        case NCHAR:
        case VARCHAR:
        case NVARCHAR:
        case TEXT:
        case NTEXT:
            return getStringInternal(colIdx);
        case NUMERIC:
            return getBigDecimalInternal(colIdx);
        case LOGICAL:
            return getBooleanInternal(colIdx);
        case BINARY:
        case VARBINARY:
        case IMAGE:
            return getBytesInternal(colIdx);
        case DATE:
            return getDateInternal(colIdx, null);
        case DATE_TIME:
            return getTimestampInternal(colIdx, null);
        case ROW_VERSION:
            return getRowVersionInternal(colIdx);
        default:
            // Reaching this means a DbType has no branch above, so adding a DbType value requires
            // adding a case here as well.
            throw new AssertionError();
        }
    }

    /**
     * Each reader returns the raw value of the current row at a 0-based slot and returns null for
     * SQL NULL, which the getAs helpers record in wasNull.
     */
    protected abstract String getStringInternal(int colIdx) throws SQLException;
    protected abstract Boolean getBooleanInternal(int colIdx) throws SQLException;
    protected abstract BigDecimal getBigDecimalInternal(int colIdx) throws SQLException;
    protected abstract byte[] getBytesInternal(int colIdx) throws SQLException;

    /**
     * The calendar may be null; the public overloads without a calendar pass null.
     */
    protected abstract Date getDateInternal(int colIdx, Calendar cal) throws SQLException;
    protected abstract Time getTimeInternal(int colIdx, Calendar cal) throws SQLException;
    protected abstract Timestamp getTimestampInternal(int colIdx, Calendar cal)
        throws SQLException;

    /**
     * Boxed so that a null row version can be reported through wasNull.
     */
    protected abstract Long getRowVersionInternal(int colIdx) throws SQLException;

    /**
     * Null in gives null out, so a SQL NULL text value yields no reader.
     */
    protected Reader createReader(String value) {
        return value != null ? new StringReader(value) : null;
    }

    /**
     * Null in gives null out, so a SQL NULL value yields no stream.
     */
    protected InputStream createInputStream(byte[] bytes) {
        return (bytes != null) ? new ByteArrayInputStream(bytes) : null;
    }

    /**
     * Returns the converter for a column type and requested class, or null when the pair is
     * unsupported. For example, Number.class gives the BigDecimal for NUMERIC, a Byte for LOGICAL
     * and the Long for ROW_VERSION.
     */
    protected <R> IConverter<Object, R> getObjectConverter(DbType columnType, Class<R> resultType) {
        switch(columnType) {
        case CHAR:
        case NCHAR:
        case VARCHAR:
        case NVARCHAR:
        case TEXT:
        case NTEXT:
            if (resultType == String.class) {
                // Converters.direct() returns the value as is, so the requested class must match
                // the native class that getObjectInternal returns for this column type.
                return castConverter(Converters.direct());
            }
            break;
        case NUMERIC:
            // Number is accepted because BigDecimal is a Number, so the same pass-through serves
            // both requested classes.
            if (resultType == BigDecimal.class || resultType == Number.class) {
                return castConverter(Converters.direct());
            }
            else if (resultType == Byte.class) {
                return castConverter(Converters.NUMBER_TO_BYTE_OBJ);
            }
            else if (resultType == Short.class) {
                return castConverter(Converters.NUMBER_TO_SHORT_OBJ);
            }
            else if (resultType == Integer.class) {
                return castConverter(Converters.NUMBER_TO_INTEGER);
            }
            else if (resultType == Long.class) {
                return castConverter(Converters.NUMBER_TO_LONG_OBJ);
            }
            else if (resultType == Float.class) {
                return castConverter(Converters.NUMBER_TO_FLOAT_OBJ);
            }
            else if (resultType == Double.class) {
                return castConverter(Converters.NUMBER_TO_DOUBLE_OBJ);
            }
            else if (resultType == Boolean.class) {
                return castConverter(Converters.BIG_DECIMAL_TO_BOOLEAN_OBJ);
            }
            else if (resultType == String.class) {
                return castConverter(Converters.OBJECT_TO_STRING);
            }
            break;
        case LOGICAL:
            if (resultType == Boolean.class) {
                return castConverter(Converters.direct());
            }
            else if (resultType == Byte.class || resultType == Number.class) {
                return castConverter(Converters.BOOLEAN_OBJ_TO_BYTE_OBJ);
            }
            else if (resultType == Short.class) {
                return castConverter(Converters.BOOLEAN_OBJ_TO_SHORT_OBJ);
            }
            else if (resultType == Integer.class) {
                return castConverter(Converters.BOOLEAN_OBJ_TO_INTEGER);
            }
            else if (resultType == Long.class) {
                return castConverter(Converters.BOOLEAN_OBJ_TO_LONG_OBJ);
            }
            else if (resultType == Float.class) {
                return castConverter(Converters.BOOLEAN_OBJ_TO_FLOAT_OBJ);
            }
            else if (resultType == Double.class) {
                return castConverter(Converters.BOOLEAN_OBJ_TO_DOUBLE_OBJ);
            }
            else if (resultType == BigDecimal.class) {
                return castConverter(Converters.BOOLEAN_OBJ_TO_BIG_DECIMAL);
            }
            else if (resultType == String.class) {
                return castConverter(Converters.OBJECT_TO_STRING);
            }
            break;
        case BINARY:
        case VARBINARY:
        case IMAGE:
            if (resultType == byte[].class) {
                return castConverter(Converters.direct());
            }
            else if (resultType == String.class) {
                return castConverter(Converters.BYTES_TO_STRING);
            }
            break;
        case DATE:
            // java.sql.Date extends java.util.Date, so both requested classes receive the native
            // value unchanged.
            if (resultType == Date.class || resultType == java.util.Date.class) {
                return castConverter(Converters.direct());
            }
            else if (resultType == Timestamp.class) {
                return castConverter(Converters.SQL_DATE_TO_SQL_TIMESTAMP);
            }
            else if (resultType == String.class) {
                return castConverter(Converters.OBJECT_TO_STRING);
            }
            break;
        case DATE_TIME:
            // Timestamp extends java.util.Date, so a DATE_TIME column asked for java.util.Date
            // gets the Timestamp itself.
            if (resultType == Timestamp.class || resultType == java.util.Date.class) {
                return castConverter(Converters.direct());
            }
            else if (resultType == Date.class) {
                return castConverter(Converters.SQL_TIMESTAMP_TO_SQL_DATE);
            }
            else if (resultType == Time.class) {
                return castConverter(Converters.SQL_TIMESTAMP_TO_SQL_TIME);
            }
            else if (resultType == String.class) {
                return castConverter(Converters.OBJECT_TO_STRING);
            }
            break;
        case ROW_VERSION:
            // The native row version is a Long, so Long and Number both take the pass-through.
            if (resultType == Long.class || resultType == Number.class) {
                return castConverter(Converters.direct());
            }
            else if (resultType == String.class) {
                return castConverter(Converters.OBJECT_TO_STRING);
            }
            break;
        }
        // Reached when a column type has no matching requested class; getObject turns this into an
        // SQLException.
        return null;
    }

    /**
     * This cast is unchecked because generics are erased, so nothing verifies the pairing at
     * runtime. A converter paired with the wrong value type fails later with ClassCastException.
     */
    private <T, R> IConverter<T, R> castConverter(IConverter<?, ?> conv) {
        return (IConverter<T, R>)conv;
    }

    /**
     * An inner class, so each call reaches the enclosing result set's columns, checkOpen and
     * getColumn. Indexes are 1-based and pass through checkColumnIndex before any descriptor is
     * read.
     */
    private class Metadata extends AbstractWrapper implements ResultSetMetaData {

        @Override
        public int getColumnCount() throws SQLException {
            checkOpen();
            return columns.length;
        }

        @Override
        public boolean isAutoIncrement(int columnIndex) throws SQLException {
            checkOpen();
            checkColumnIndex(columnIndex);
            return false;
        }

        @Override
        public boolean isCaseSensitive(int columnIndex) throws SQLException {
            checkOpen();

            int colIdx = checkColumnIndex(columnIndex);
            Column column = getColumn(colIdx);

            return column.getCollationMode() == DbCollationMode.CASE_SENSITIVE;
        }

        @Override
        public boolean isSearchable(int columnIndex) throws SQLException {
            checkOpen();

            int colIdx = checkColumnIndex(columnIndex);
            Column column = getColumn(colIdx);

            switch(column.getType()) {
            case TEXT:
            case NTEXT:
            case IMAGE:
                return false;
            default:
                return true;
            }
        }

        @Override
        public boolean isCurrency(int columnIndex) throws SQLException {
            checkOpen();
            checkColumnIndex(columnIndex);
            return false;
        }

        @Override
        public int isNullable(int columnIndex) throws SQLException {
            checkOpen();

            int colIdx = checkColumnIndex(columnIndex);
            Column column = getColumn(colIdx);
            return column.isNullable() ? ResultSetMetaData.columnNullable
                : ResultSetMetaData.columnNoNulls;
        }

        @Override
        public boolean isSigned(int columnIndex) throws SQLException {
            checkOpen();

            int colIdx = checkColumnIndex(columnIndex);
            Column column = getColumn(colIdx);
            return column.getType() == DbType.NUMERIC;
        }

        @Override
        public int getColumnDisplaySize(int columnIndex) throws SQLException {
            checkOpen();

            int colIdx = checkColumnIndex(columnIndex);
            Column column = getColumn(colIdx);

            switch(column.getType()) {
            case CHAR:
            case NCHAR:
            case VARCHAR:
            case NVARCHAR:
                return column.getLength();
            case TEXT:
                return Integer.MAX_VALUE;
            case NTEXT:
                // Half of Integer.MAX_VALUE, which is 1073741823.
                return Integer.MAX_VALUE / 2;
            case NUMERIC:
                // This allows a sign, the digits and a decimal point only when there is a
                // fractional part. Length 10 with scale 2 gives 1 + 10 + 1 = 12, and length 5 with
                // scale 0 gives 6.
                return 1 + column.getLength() + (column.getScale() > 0 ? 1 : 0);
            case LOGICAL:
                // Five characters, the length of the word "false".
                return 5;
            case BINARY:
            case VARBINARY:
                // Twice the byte length, so a 16-byte column reports 32.
                return column.getLength() * 2;
            case IMAGE:
                return Integer.MAX_VALUE;
            case DATE:
                // Ten characters, the length of the pattern yyyy-mm-dd.
                return 10;
            case DATE_TIME:
                // Nineteen characters, the length of the pattern yyyy-mm-dd hh:mm:ss.
                return 19;
            case ROW_VERSION:
                // Nineteen characters, the number of digits in Long.MAX_VALUE
                // (9223372036854775807).
                return 19;
            default:
                // Reaching this means a DbType has no branch above.
                throw new AssertionError();
            }
        }

        @Override
        public String getColumnLabel(int columnIndex) throws SQLException {
            checkOpen();

            int colIdx = checkColumnIndex(columnIndex);
            Column column = getColumn(colIdx);
            return column.getName();
        }

        @Override
        public String getColumnName(int columnIndex) throws SQLException {
            checkOpen();

            int colIdx = checkColumnIndex(columnIndex);
            Column column = getColumn(colIdx);
            return column.getName();
        }

        @Override
        public String getSchemaName(int columnIndex) throws SQLException {
            checkOpen();

            checkColumnIndex(columnIndex);
            return "";
        }

        @Override
        public int getPrecision(int columnIndex) throws SQLException {
            checkOpen();

            int colIdx = checkColumnIndex(columnIndex);
            Column column = getColumn(colIdx);

            switch(column.getType()) {
            case CHAR:
            case NCHAR:
            case VARCHAR:
            case NVARCHAR:
            case NUMERIC:
            case BINARY:
            case VARBINARY:
                return column.getLength();
            case TEXT:
            case IMAGE:
                return Integer.MAX_VALUE;
            case NTEXT:
                // NTEXT again reports half of Integer.MAX_VALUE, matching getColumnDisplaySize.
                return Integer.MAX_VALUE / 2;
            case LOGICAL:
                return 0;
            case DATE:
                return 10;
            case DATE_TIME:
                return 19;
            case ROW_VERSION:
                return 19;
            default:
                throw new AssertionError();
            }
        }

        @Override
        public int getScale(int columnIndex) throws SQLException {
            checkOpen();

            int colIdx = checkColumnIndex(columnIndex);
            Column column = getColumn(colIdx);

            switch(column.getType()) {
            case NUMERIC:
                return column.getScale();
            default:
                return 0;
            }
        }

        @Override
        public String getTableName(int columnIndex) throws SQLException {
            checkOpen();

            checkColumnIndex(columnIndex);
            return "";
        }

        @Override
        public String getCatalogName(int columnIndex) throws SQLException {
            checkOpen();

            checkColumnIndex(columnIndex);
            return "";
        }

        @Override
        public int getColumnType(int columnIndex) throws SQLException {
            checkOpen();

            int colIdx = checkColumnIndex(columnIndex);
            Column column = getColumn(colIdx);
            return column.getType().getSqlType();
        }

        @Override
        public String getColumnTypeName(int columnIndex) throws SQLException {
            checkOpen();

            int colIdx = checkColumnIndex(columnIndex);
            Column column = getColumn(colIdx);
            return column.getType().getTypeName();
        }

        @Override
        public boolean isReadOnly(int columnIndex) throws SQLException {
            checkOpen();

            checkColumnIndex(columnIndex);
            return true;
        }

        @Override
        public boolean isWritable(int columnIndex) throws SQLException {
            checkOpen();

            checkColumnIndex(columnIndex);
            return false;
        }

        @Override
        public boolean isDefinitelyWritable(int columnIndex) throws SQLException {
            checkOpen();

            checkColumnIndex(columnIndex);
            return false;
        }

        @Override
        public String getColumnClassName(int columnIndex) throws SQLException {
            checkOpen();

            int colIdx = checkColumnIndex(columnIndex);
            Column column = getColumn(colIdx);
            return column.getType().getClassName();
        }
    }
}
