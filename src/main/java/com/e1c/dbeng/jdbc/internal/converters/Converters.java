/*
 * Supplies ready-made converter instances between Java types. Generic accessors hand out a shared
 * identity converter and a shared converter that always fails. Public constants cover values and
 * byte arrays to strings, booleans to and from numbers, narrowing and widening of any Number, and
 * reshaping of java.sql date and time values. Converters that return primitives turn null into
 * zero or false, while those that return objects pass null through as null; the Boolean to
 * BigDecimal one is the exception and turns null into zero. None of the instances holds fields, so
 * one instance can serve every caller with no call order to respect.
 */
package com.e1c.dbeng.jdbc.internal.converters;

import java.math.BigDecimal;
import java.sql.Date;
import java.sql.Time;
import java.sql.Timestamp;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Набор вспомогательных конвертеров между типами.
 */
public final class Converters {

    /**
     * Вернуть конвертер, всегда возвращающий входное значение.
     *
     * @param <T>
     *            тип
     * @return конвертер
     */
    @SuppressWarnings("unchecked")
    public static <T> IConverter<T, T> direct() {
        // The one shared DIRECT instance is reused for every T, so no new object is made per call.
        // The unchecked cast works because the identity function hands back the very object it
        // received, so its type is always T.
        return (IConverter<T, T>)DIRECT;
    }

    /**
     * Вернуть конвертер, всегда бросающий исключение.
     *
     * @param <T>
     *            входной тип
     * @param <R>
     *            возвращаемый тип
     * @return конвертер
     */
    @SuppressWarnings("unchecked")
    public static <T, R> IConverter<T, R> empty() {
        // The unchecked cast cannot surface as a wrongly typed result, because EMPTY's convert
        // never returns and always throws, so the same instance serves every pair of T and R.
        return (IConverter<T, R>)EMPTY;
    }

    /**
     * Значение.toString().
     */
    public static final IConverter<Object, String> OBJECT_TO_STRING = new IConverter<Object, String>() {
        @Override
        public String convert(Object value) {
            // Null stays null instead of becoming the text "null", so callers can still tell an
            // absent value apart.
            return value != null ? value.toString() : null;
        }
    };

    /**
     * byte[]=>строка в hex кодировке.
     */
    public static final IConverter<byte[], String> BYTES_TO_STRING = new IConverter<byte[], String>() {
        @Override
        public String convert(byte[] value) {
            if (value == null) {
                return null;
            }
            // Each byte becomes exactly two hex characters, so the capacity is exact. An empty
            // array yields an empty string.
            StringBuilder sb = new StringBuilder(value.length * 2);
            for (byte b : value) {
                // The byte is widened to a sign-extended int, so both nibbles are masked with 0xF.
                // Character.forDigit in radix 16 gives lowercase letters, so 0x0A becomes "0a" and
                // -1 becomes "ff". Without the mask after >>> 4, a negative byte would give a
                // value above 15 and forDigit would return the null character.
                char lower = Character.forDigit(b & 0xF, 16);
                char higher = Character.forDigit((b >>> 4) & 0xF, 16);
                // The high nibble goes first, so each byte reads in its usual written order: byte
                // 0x3C gives "3c", not "c3".
                sb.append(higher);
                sb.append(lower);
            }
            return sb.toString();
        }
    };

    /* Boolean */

    /**
     * BigDecimal=>boolean. 1,0=>boolean, null=>false;
     */
    public static final IToBooleanConverter<BigDecimal> BIG_DECIMAL_TO_BOOLEAN = new IToBooleanConverter<BigDecimal>() {
        @Override
        public boolean convert(BigDecimal value) {
            if (value == null) {
                return false;
            }
            // The test is signum, not equality with one, so any nonzero value is true, including
            // fractions and negatives. For example, 0.5 and -2 give true, and 0.00 gives false
            // whatever its scale.
            return value.signum() != 0;
        }
    };

    /**
     * BigDecimal=>Boolean. 1,0=>Boolean, null=>null;
     */
    public static final IConverter<BigDecimal, Boolean> BIG_DECIMAL_TO_BOOLEAN_OBJ = new IConverter<BigDecimal, Boolean>() {
        @Override
        public Boolean convert(BigDecimal value) {
            if (value == null) {
                return null;
            }
            // The same nonzero rule as the primitive version, but null is kept as null so an
            // absent value is not mistaken for false.
            return value.signum() != 0;
        }
    };

    /**
     * Boolean=>byte. true=>1, false=>0, null=>0.
     */
    public static final IToByteConverter<Boolean> BOOLEAN_OBJ_TO_BYTE = new IToByteConverter<Boolean>() {
        @Override
        public byte convert(Boolean value) {
            // Null is treated the same as false, so a missing value reads as 0.
            return (value == null || !value) ? (byte)0 : (byte)1;
        }
    };

    /**
     * Boolean=>Byte. true=>Byte(1), false=>Byte(0), null=>null.
     */
    public static final IConverter<Boolean, Byte> BOOLEAN_OBJ_TO_BYTE_OBJ = new IConverter<Boolean, Byte>() {
        @Override
        public Byte convert(Boolean value) {
            if (value == null) {
                return null;
            }
            // The null check comes first because unboxing null in the conditional would throw
            // NullPointerException.
            return (byte)(value ? 1 : 0);
        }
    };

    /**
     * Boolean=>short. true=>1, false=>0, null=>0.
     */
    public static final IToShortConverter<Boolean> BOOLEAN_OBJ_TO_SHORT = new IToShortConverter<Boolean>() {
        @Override
        public short convert(Boolean value) {
            return (value == null || !value) ? (short)0 : (short)1;
        }
    };

    /**
     * Boolean=>Short. true=>Short(1), false=>Short(0), null=>null.
     */
    public static final IConverter<Boolean, Short> BOOLEAN_OBJ_TO_SHORT_OBJ = new IConverter<Boolean, Short>() {
        @Override
        public Short convert(Boolean value) {
            if (value == null) {
                return null;
            }
            return (short)(value ? 1 : 0);
        }
    };

    /**
     * Boolean=>int. true=>1, false=>0, null=>0.
     */
    public static final IToIntConverter<Boolean> BOOLEAN_OBJ_TO_INT = new IToIntConverter<Boolean>() {
        @Override
        public int convert(Boolean value) {
            return (value == null || !value) ? 0 : 1;
        }
    };

    /**
     * Boolean=>Integer. true=>Integer(1), false=>Integer(0), null=>null.
     */
    public static final IConverter<Boolean, Integer> BOOLEAN_OBJ_TO_INTEGER = new IConverter<Boolean, Integer>() {
        @Override
        public Integer convert(Boolean value) {
            if (value == null) {
                return null;
            }
            return value ? 1 : 0;
        }
    };

    /**
     * Boolean=>long. true=>1, false=>0, null=>0.
     */
    public static final IToLongConverter<Boolean> BOOLEAN_OBJ_TO_LONG = new IToLongConverter<Boolean>() {
        @Override
        public long convert(Boolean value) {
            return (value == null || !value) ? 0 : 1;
        }
    };

    /**
     * Boolean=>Long. true=>long(1), false=>long(0), null=>null.
     */
    public static final IConverter<Boolean, Long> BOOLEAN_OBJ_TO_LONG_OBJ = new IConverter<Boolean, Long>() {
        @Override
        public Long convert(Boolean value) {
            if (value == null) {
                return null;
            }
            return value ? 1L : 0L;
        }
    };

    /**
     * Boolean=>float. true=>1, false=>0, null=>0.
     */
    public static final IToFloatConverter<Boolean> BOOLEAN_OBJ_TO_FLOAT = new IToFloatConverter<Boolean>() {
        @Override
        public float convert(Boolean value) {
            return (value == null || !value) ? 0F : 1F;
        }
    };

    /**
     * Boolean=>Float. true=>Float(1), false=>Float(0), null=>null.
     */
    public static final IConverter<Boolean, Float> BOOLEAN_OBJ_TO_FLOAT_OBJ = new IConverter<Boolean, Float>() {
        @Override
        public Float convert(Boolean value) {
            if (value == null) {
                return null;
            }
            return value ? 1F : 0F;
        }
    };

    /**
     * Boolean=>double. true=>1, false=>0, null=>0.
     */
    public static final IToDoubleConverter<Boolean> BOOLEAN_OBJ_TO_DOUBLE = new IToDoubleConverter<Boolean>() {
        @Override
        public double convert(Boolean value) {
            return (value == null || !value) ? 0D : 1D;
        }
    };

    /**
     * Boolean=>Double. true=>double(1), false=>double(0), null=>null.
     */
    public static final IConverter<Boolean, Double> BOOLEAN_OBJ_TO_DOUBLE_OBJ = new IConverter<Boolean, Double>() {
        @Override
        public Double convert(Boolean value) {
            if (value == null) {
                return null;
            }
            return value ? 1D : 0D;
        }
    };

    /**
     * Boolean=>BigDecimal. true=>BigDecimal(1), false=>BigDecimal(0), null=>BigDecimal(0).
     */
    public static final IConverter<Boolean, BigDecimal> BOOLEAN_OBJ_TO_BIG_DECIMAL = new IConverter<Boolean, BigDecimal>() {
        @Override
        public BigDecimal convert(Boolean value) {
            // Unlike the other object-returning Boolean converters, null here yields
            // BigDecimal.ZERO rather than null.
            if (value == null || !value) {
                return BigDecimal.ZERO;
            }
            return BigDecimal.ONE;
        }
    };

    /* Integral types */

    /**
     * Number=>byte. (byte)(int)value
     */
    public static final IToByteConverter<Number> NUMBER_TO_BYTE = new IToByteConverter<Number>() {
        @Override
        public byte convert(Number value) {
            // byteValue keeps only the low 8 bits, so out-of-range values wrap: Integer 300 gives
            // 44. For a Double, the fraction is dropped before narrowing, so 3.9 gives 3.
            return value != null ? value.byteValue() : 0;
        }
    };

    /**
     * Number=>Byte. (byte)(int)value
     */
    public static final IConverter<Number, Byte> NUMBER_TO_BYTE_OBJ = new IConverter<Number, Byte>() {
        @Override
        public Byte convert(Number value) {
            if (value == null) {
                return null;
            }
            // A value that is already a Byte is returned as the same object, with no unboxing and
            // reboxing; every other Number goes through byteValue and may wrap.
            if (value instanceof Byte) {
                return (Byte)value;
            }
            return value.byteValue();
        }
    };

    /**
     * Number=>short. (short)(int)value
     */
    public static final IToShortConverter<Number> NUMBER_TO_SHORT = new IToShortConverter<Number>() {
        @Override
        public short convert(Number value) {
            // Narrowing keeps the low 16 bits, so Integer 70000 gives 4464, and null gives 0.
            return value != null ? value.shortValue() : 0;
        }
    };

    /**
     * Number=>Short. (short)(int)value
     */
    public static final IConverter<Number, Short> NUMBER_TO_SHORT_OBJ = new IConverter<Number, Short>() {
        @Override
        public Short convert(Number value) {
            if (value == null) {
                return null;
            }
            // Reuses an existing Short as is; other Number types are narrowed by shortValue.
            if (value instanceof Short) {
                return (Short)value;
            }
            return value.shortValue();
        }
    };

    /**
     * Number=>int. (int)value.
     */
    public static final IToIntConverter<Number> NUMBER_TO_INT = new IToIntConverter<Number>() {
        @Override
        public int convert(Number value) {
            // intValue keeps the low 32 bits of a Long, so 4294967297L gives 1, and a null input
            // gives 0 rather than throwing.
            return value != null ? value.intValue() : 0;
        }
    };

    /**
     * Number=>Integer. (int)value.
     */
    public static final IConverter<Number, Integer> NUMBER_TO_INTEGER = new IConverter<Number, Integer>() {
        @Override
        public Integer convert(Number value) {
            if (value == null) {
                return null;
            }
            if (value instanceof Integer) {
                return (Integer)value;
            }
            return value.intValue();
        }
    };

    /**
     * Number=>long. (long)value.
     */
    public static final IToLongConverter<Number> NUMBER_TO_LONG = new IToLongConverter<Number>() {
        @Override
        public long convert(Number value) {
            // Widening from integral types is exact, but a Double or BigDecimal loses its
            // fraction, so 2.7 becomes 2.
            return value != null ? value.longValue() : 0;
        }
    };

    /**
     * Number=>Long. (long)value.
     */
    public static final IConverter<Number, Long> NUMBER_TO_LONG_OBJ = new IConverter<Number, Long>() {
        @Override
        public Long convert(Number value) {
            if (value == null) {
                return null;
            }
            if (value instanceof Long) {
                return (Long)value;
            }
            return value.longValue();
        }
    };

    /**
     * Number=>float. (float)value.
     */
    public static final IToFloatConverter<Number> NUMBER_TO_FLOAT = new IToFloatConverter<Number>() {
        @Override
        public float convert(Number value) {
            // floatValue can lose precision for large values: Long 16777217 becomes 16777216.0F.
            return value != null ? value.floatValue() : 0F;
        }
    };

    /**
     * Number=>Float. (float)value.
     */
    public static final IConverter<Number, Float> NUMBER_TO_FLOAT_OBJ = new IConverter<Number, Float>() {
        @Override
        public Float convert(Number value) {
            if (value == null) {
                return null;
            }
            if (value instanceof Float) {
                return (Float)value;
            }
            return value.floatValue();
        }
    };

    /**
     * Number=>double. (double)value.
     */
    public static final IToDoubleConverter<Number> NUMBER_TO_DOUBLE = new IToDoubleConverter<Number>() {
        @Override
        public double convert(Number value) {
            return value != null ? value.doubleValue() : 0D;
        }
    };

    /**
     * Number=>Double. (double)value.
     */
    public static final IConverter<Number, Double> NUMBER_TO_DOUBLE_OBJ = new IConverter<Number, Double>() {
        @Override
        public Double convert(Number value) {
            if (value == null) {
                return null;
            }
            // Only a Double is passed through unchanged; a Long above 2^53 loses its low bits in
            // doubleValue.
            if (value instanceof Double) {
                return (Double)value;
            }
            return value.doubleValue();
        }
    };

    /* Date Time */

    /**
     * SQL_DATE=>SQL_TIMESTAMP.
     */
    public static final IConverter<Date, Timestamp> SQL_DATE_TO_SQL_TIMESTAMP = new IConverter<Date, Timestamp>() {
        @Override
        public Timestamp convert(Date value) {
            // The instant is copied unchanged, so any time of day held in the Date's milliseconds
            // is kept in the Timestamp.
            return value != null ? new Timestamp(value.getTime()) : null;
        }
    };

    /**
     * SQL_TIMESTAMP=>SQL_DATE.
     */
    public static final IConverter<Timestamp, Date> SQL_TIMESTAMP_TO_SQL_DATE = new IConverter<Timestamp, Date>() {
        @Override
        public Date convert(Timestamp value) {
            if (value == null) {
                return null;
            }
            // Both calendars use the JVM default time zone, so year, month and day are read as the
            // local calendar date, and the result is local midnight of that day.
            GregorianCalendar src = new GregorianCalendar(TimeZone.getDefault(), Locale.US);
            src.setTime(value);
            GregorianCalendar result = new GregorianCalendar(TimeZone.getDefault(), Locale.US);
            // A new calendar starts at the current time, and set below does not touch MILLISECOND.
            // Clearing first makes sure no stray milliseconds from the clock leak into the result.
            result.clear();
            // For example, a timestamp at 13:45:30.250 local time gives midnight at the start of
            // the same local day, with hours, minutes, seconds and fraction all zero.
            result.set(src.get(Calendar.YEAR), src.get(Calendar.MONTH), src.get(Calendar.DATE), 0, 0, 0);
            return new Date(result.getTimeInMillis());
        }
    };

    /**
     * SQL_TIMESTAMP=>SQL_TIME.
     */
    public static final IConverter<Timestamp, Time> SQL_TIMESTAMP_TO_SQL_TIME = new IConverter<Timestamp, Time>() {
        @Override
        public Time convert(Timestamp value) {
            if (value == null) {
                return null;
            }
            // As in the date conversion, fields are read in the default time zone, so the local
            // wall-clock hour is kept.
            GregorianCalendar src = new GregorianCalendar(TimeZone.getDefault(), Locale.US);
            src.setTime(value);
            GregorianCalendar result = new GregorianCalendar(TimeZone.getDefault(), Locale.US);
            // Clearing drops the current time's milliseconds, so the result has whole seconds
            // only.
            result.clear();
            // The date part is pinned to the epoch day and only the hour, minute and second are
            // copied. For example, 13:45:30.250 becomes 13:45:30.000 on that day in local time.
            result.set(1970, Calendar.JANUARY, 1, src.get(Calendar.HOUR_OF_DAY), src.get(Calendar.MINUTE), src.get(Calendar.SECOND));
            return new Time(result.getTimeInMillis());
        }
    };

    /**
     * SQL_TIMESTAMP=>String. Формат toString() с обрезкой до долей секунды.
     */
    public static final IConverter<Timestamp, String> SQL_TIMESTAMP_TO_STRING = new IConverter<Timestamp, String>() {
        @Override
        public String convert(Timestamp value) {
            if (value == null) {
                return null;
            }
            // Timestamp.toString always prints at least one fractional digit after a dot, as in "…
            // 13:45:30.0". Cutting at the last dot therefore removes the whole fraction, so "…
            // 13:45:30.5" becomes "… 13:45:30" without rounding.
            String result = value.toString();
            int lastDot = result.lastIndexOf('.');
            // The check guards substring against -1 if no dot is found, in which case the text is
            // returned whole.
            if (lastDot >= 0) {
                result = result.substring(0, lastDot);
            }
            return result;
        }
    };

    /**
     * The private constructor prevents instances, so the class is used only through its static
     * members.
     */
    private Converters() {
    }

    /**
     * This stateless identity instance is shared through direct() for every type.
     */
    private static final IConverter<Object, Object> DIRECT = new IConverter<Object, Object>() {
        @Override
        public Object convert(Object value) {
            return value;
        }
    };

    /**
     * Any input, null included, throws IllegalArgumentException with no message, so the instance
     * handed out by empty() fails at the first convert call.
     */
    private static final IConverter<Object, Object> EMPTY = new IConverter<Object, Object>() {
        @Override
        public Object convert(Object value) {
            throw new IllegalArgumentException();
        }
    };
}
