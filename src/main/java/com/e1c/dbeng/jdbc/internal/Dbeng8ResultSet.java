/*
 * Reads the rows of a query result through a native store handle held as a long, exposing them as
 * a forward-only JDBC result set. next walks the store with the gate's gotoFirst and gotoNext and
 * tracks the position in row; the typed getters read the current row's column through the gate,
 * and createColumn builds column metadata on demand for AbstractResultSet. Gate calls run under
 * the statement's connection lock, which the statement also takes. Closing releases the native
 * handle and tells the owning statement; dates and times arrive as bit-packed longs and are
 * decoded here in a chosen time zone.
 */
package com.e1c.dbeng.jdbc.internal;

import com._1c.dbeng8.gate.Dbeng8Gate;

import java.math.BigDecimal;
import java.sql.Date;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.sql.Statement;
import java.sql.Time;
import java.sql.Timestamp;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Locale;
import java.util.TimeZone;

public class Dbeng8ResultSet
    extends AbstractResultSet {
   
    private final Dbeng8Statement stmt;

    /**
     * Native store handle; zero means closed.
     */
    private long storeObj8;

    /**
     * Cursor position: 0 before the first row, 1 to n on a row, Integer.MAX_VALUE once the store
     * has no more rows.
     */
    private int row = 0;

    public Dbeng8ResultSet(Dbeng8Statement stmt, long storeObj8) {
        // The column count is read from the store in the super call, before the fields are set.
        super(Dbeng8Gate.storeObj8_getFieldCount(stmt.getDbeng8Connection().
            getContext(), storeObj8));
        this.stmt = stmt;
        this.storeObj8 = storeObj8;
    }
   
    @Override
    public Statement getStatement() throws SQLException {
        checkOpen();
        return stmt;
    }

    @Override
    public void close() throws SQLException {
        synchronized (getConnectionLock()) {
            if (storeObj8 == 0) {
                return;
            }
            // The statement is told first and clears its reference; if it then closes itself for
            // closeOnCompletion, its closeResult finds no result set and does not come back here.
            stmt.resultSetClosed();
            // The handle is copied and the field zeroed before the release, so any further close
            // returns early even if the release throws.
            long so8 = storeObj8;
            storeObj8 = 0;    
            Dbeng8Gate.releaseIUnknown(getContext(), so8);
        }
    }
   
    @Override
    public boolean isClosed() throws SQLException {
        if (storeObj8 == 0) {
            return true;
        }
        // When the statement reports closed, for example because its connection closed, this
        // result set releases its handle now and reports closed.
        if (stmt.isClosed()) {
            close();
            return true;
        }
        return false;
    }

    @Override
    public boolean next() throws SQLException {
        boolean result;
        synchronized (getConnectionLock()) {
            checkOpen();
            // The first call positions with gotoFirst, later ones with gotoNext; a failed move
            // jumps to the after-last marker. With two rows, successive calls set row to 1, 2,
            // then Integer.MAX_VALUE and return true, true, false; an empty store goes from 0
            // straight to the marker.
            if (isBeforeFirst()) {
                boolean ret = Dbeng8Gate.
                    storeObj8_gotoFirst(getContext(), storeObj8);
                if (ret) {
                    row = 1;
                } else {
                    row = Integer.MAX_VALUE;
                }
            } else {
                boolean ret = Dbeng8Gate.
                    storeObj8_gotoNext(getContext(), storeObj8);
                if (ret) {
                    ++row;
                } else {
                    row = Integer.MAX_VALUE;
                }
            }
            result = row >= 0 && row < Integer.MAX_VALUE;
        }
        return result;
    }

    @Override
    public int getRow() throws SQLException {
        checkOpen();
        // Past the end there is no current row, so 0 is reported instead of the marker value.
        if (row == Integer.MAX_VALUE) {
            return 0;
        } else {
            return row;
        }
    }

    @Override
    public boolean isBeforeFirst() throws SQLException {
        checkOpen();
        return row == 0;
    }

    @Override
    public boolean isAfterLast() throws SQLException {
        checkOpen();
        return row == Integer.MAX_VALUE;
    }

    @Override
    public boolean isFirst() throws SQLException {
        checkOpen();
        return row == 1;
    }

    @Override
    public boolean isLast() throws SQLException {
        throw new SQLFeatureNotSupportedException(
            "Dbeng8 JDBC Driver doesn't support ResultSet.isLast().");
    }
   
    @Override
    protected Column createColumn(int colIdx) throws SQLException {
        synchronized (getConnectionLock()) {
            checkOpen();
            long context = getContext();
            long field8 = Dbeng8Gate.
                storeObj8_getField(context, storeObj8, colIdx);
            String name = Dbeng8Gate.field8_getName(context, field8);
            DbType type = DbType.fromValue(Dbeng8Gate.
                field8_getType(context, field8));
            boolean nullable = Dbeng8Gate.field8_isNullable(context, field8);
            int length = 0;
            int scale = 0;
            DbCollationMode collationMode = DbCollationMode.CASE_INSENSITIVE;
            // Only some types carry extra attributes: numeric gets length and scale, character
            // types length and collation, binary length, text types collation; all others keep
            // length 0, scale 0 and case-insensitive collation.
            switch (type) {
            case NUMERIC:
                length = Dbeng8Gate.field8_getLength(context, field8);
                scale = Dbeng8Gate.field8_getScale(context, field8);
                break;
            case CHAR:
            case NCHAR:
            case VARCHAR:
            case NVARCHAR:
                length = Dbeng8Gate.field8_getLength(context, field8);
                collationMode = DbCollationMode.fromValue(Dbeng8Gate.
                    field8_getCollationMode(context, field8));
                break;
            case BINARY:
            case VARBINARY:
                length = Dbeng8Gate.field8_getLength(context, field8);
                break;
            case TEXT:
            case NTEXT:
                collationMode = DbCollationMode.fromValue(Dbeng8Gate.
                    field8_getCollationMode(context, field8));
                break;
            default:
                break;
            }
           
            return new Column(name, type, nullable, length, scale,
                collationMode);
        }
    }

    @Override
    protected String getStringInternal(int colIdx) throws SQLException {
        synchronized (getConnectionLock()) {
            checkOpen();
            return Dbeng8Gate.storeObj8_getString(getContext(),
                storeObj8, colIdx);
        }
    }

    @Override
    protected Boolean getBooleanInternal(int colIdx) throws SQLException {
        synchronized (getConnectionLock()) {
            checkOpen();
            // The gate returns a code: 0 maps to false, 1 to true, and any other value to null.
            switch (Dbeng8Gate.storeObj8_getBoolean2(getContext(), storeObj8,
                    colIdx)) {
            case 0:
                return false;
            case 1:
                return true;
            default:
                return null;
            }
        }
    }

    @Override
    protected BigDecimal getBigDecimalInternal(int colIdx) throws SQLException {
       synchronized (getConnectionLock()) {
           checkOpen();
           String digits = Dbeng8Gate.
               storeObj8_getDigits(getContext(), storeObj8, colIdx);
           // A null digit string yields null; otherwise BigDecimal keeps the scale the string
           // carries, so "12.50" gives scale 2.
           if (digits == null) {
               return null;
           } else {
               return new BigDecimal(digits);
           }
       }
    }

    @Override
    protected byte[] getBytesInternal(int colIdx) throws SQLException {
        synchronized (getConnectionLock()) {
            checkOpen();
            return Dbeng8Gate.storeObj8_getBytes(getContext(), storeObj8,
                colIdx);
        }
    }

    @Override
    protected Date getDateInternal(int colIdx, Calendar cal)
        throws SQLException {
        synchronized (getConnectionLock()) {
            checkOpen();
            return decodeDate(Dbeng8Gate.storeObj8_getEncodedDate2(
                getContext(), storeObj8, colIdx), cal);
        }
    }

    @Override
    protected Time getTimeInternal(int colIdx, Calendar cal)
        throws SQLException {
        synchronized (getConnectionLock()) {
            checkOpen();
            return decodeTime(Dbeng8Gate.storeObj8_getEncodedDate2(
                getContext(), storeObj8, colIdx), cal);
        }
    }

    @Override
    protected Timestamp getTimestampInternal(int colIdx, Calendar cal)
            throws SQLException {
        synchronized (getConnectionLock()) {
            checkOpen();
            return decodeTimestamp(Dbeng8Gate.storeObj8_getEncodedDate2(
                getContext(), storeObj8, colIdx), cal);
        }
    }

    @Override
    protected Long getRowVersionInternal(int colIdx)
            throws SQLException {
        synchronized (getConnectionLock()) {
            checkOpen();
            return Dbeng8Gate.storeObj8_getRowVersion(getContext(), storeObj8,
                    colIdx);
        }
    }

    /**
     * The lock comes from the connection through the statement, so a statement and its result sets
     * share it.
     */
    private Object getConnectionLock() {
        return stmt.getConnectionLock();
    }

    /**
     * -1 stands for null. Read from bit 0 up, as in decodeTimestamp, the packed fields are seconds
     * 6 bits, minutes 6, hours 5, day 5, month 4 and year in the rest; shifting by 17 skips the
     * time fields, so day starts at bit 17, month at 22 and year at 26.
     */
    private Date decodeDate(long encoded, Calendar tzCal) {
        if (encoded == -1) {
            return null;
        }
       
        TimeZone localTz = tzCal != null ? tzCal.getTimeZone()
            : TimeZone.getDefault();
        // The calendar is cleared so no field of the current time leaks in; its zone is the
        // caller's Calendar zone or the JVM default, so one packed value can give different
        // instants.
        GregorianCalendar cal = new GregorianCalendar(localTz, Locale.US);
        cal.clear();

        encoded >>>= 17;
        int day = (int) (encoded & 0x1f);
        encoded >>>= 5;
        int month = (int) (encoded & 0xf);
        encoded >>= 4;
        int year = (int) encoded;

        // Month is stored counting from 1 while Calendar counts from 0, hence month - 1.
        cal.set(year, month - 1, day, 0, 0, 0);

        return new Date(cal.getTimeInMillis());
    }

    /**
     * Only the low 17 bits are read and placed on the epoch day, so the Time holds just a time of
     * day: 42270 gives second 30, minute 20 and hour 10, since 10 * 4096 + 20 * 64 + 30 = 42270.
     */
    private Time decodeTime(long encoded, Calendar tzCal) {
        if (encoded == -1) {
            return null;
        }
       
        TimeZone localTz = tzCal != null ? tzCal.getTimeZone()
            : TimeZone.getDefault();
        GregorianCalendar cal = new GregorianCalendar(localTz, Locale.US);
        cal.clear();

        int second = (int) (encoded & 0x3f);
        encoded >>>= 6;
        int minute = (int) (encoded & 0x3f);
        encoded >>>= 6;
        int hour = (int) (encoded & 0x1f);

        cal.set(1970, Calendar.JANUARY, 1, hour, minute, second);

        return new Time(cal.getTimeInMillis());
    }

    /**
     * Reads all six fields in the layout above, so the result carries date and time of day; no
     * part below a second is encoded.
     */
    private Timestamp decodeTimestamp(long encoded, Calendar tzCal) {
        if (encoded == -1) {
            return null;
        }
       
        TimeZone localTz = tzCal != null ? tzCal.getTimeZone()
            : TimeZone.getDefault();
        GregorianCalendar cal = new GregorianCalendar(localTz, Locale.US);
        cal.clear();

        int second = (int) (encoded & 0x3f);
        encoded >>>= 6;
        int minute = (int) (encoded & 0x3f);
        encoded >>>= 6;
        int hour = (int) (encoded & 0x1f);
        encoded >>>= 5;
        int day = (int) (encoded & 0x1f);
        encoded >>>= 5;
        int month = (int) (encoded & 0xf);
        encoded >>>= 4;
        int year = (int) encoded;
        cal.set(year, month - 1, day, hour, minute, second);

        return new Timestamp(cal.getTimeInMillis());
    }

    /**
     * The context is looked up through the connection on each call, not stored.
     */
    private long getContext() {
        return stmt.getDbeng8Connection().getContext();
    }
   
}
