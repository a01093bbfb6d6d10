/*
 * Runs JDBC prepared statements by splicing SQL literal text into the statement string on the
 * client instead of binding values on the server. The constructor scans the SQL once and records
 * where each '?' placeholder sits outside single-quoted strings and -- comments. Each setter
 * checks that the statement is open and the index is in range, converts its value into literal
 * text (quoted string, number, true/false, hex, {d'...'} or {ts'...'}) and stores it in the
 * matching params slot. The execute methods call prepareSql, which requires every slot to be set,
 * builds the final text and passes it to the inherited string-based Statement methods.
 */
package com.e1c.dbeng.jdbc.internal;

import com.e1c.dbeng.jdbc.internal.util.SqlUtil;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.math.RoundingMode;
import java.net.URL;
import java.nio.charset.Charset;
import java.sql.Array;
import java.sql.Blob;
import java.sql.Clob;
import java.sql.Date;
import java.sql.NClob;
import java.sql.ParameterMetaData;
import java.sql.PreparedStatement;
import java.sql.Ref;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.RowId;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.sql.SQLXML;
import java.sql.Time;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.TimeZone;

public class Dbeng8PreparedStatement extends Dbeng8Statement implements PreparedStatement {
	/**
	 * Original SQL text, never modified; the offsets in paramPositions index into it and
	 * prepareSql copies its pieces between them.
	 */
	private final String sql;
	/**
	 * Character offsets of each placeholder in ascending order; its length is the parameter count
	 * and fixes the size of params.
	 */
	private int[] paramPositions;
	/**
	 * One literal per placeholder. Java null means the slot is not set yet, while the four-letter
	 * string "null" is a deliberate SQL NULL literal, so prepareSql refuses the first but splices
	 * the second.
	 */
	private final String[] params;
	/**
	 * Built on first request and reused, because the parameter count cannot change after
	 * construction.
	 */
	private Dbeng8ParameterMetaData parameterMetaData;
	
	/**
	 * parse must run before params is allocated because its result sizes the array; for "a = ? and
	 * b = '?'" only the first mark counts, giving one parameter.
	 */
	public Dbeng8PreparedStatement(Dbeng8Connection connection,
	        int resultSetType, String sql) {
		super(connection, resultSetType);
		
		this.sql = sql;
		paramPositions = parse(sql);
		params = new String[paramPositions.length];
	}

	/**
	 * Parameters are cleared after the inherited close so stored literals, which may hold a whole
	 * stream's contents, are released; clearParameters does not check the open state, so it still
	 * runs here.
	 */
	@Override
	public void close() throws SQLException {
		super.close();
		clearParameters();
	}

	/**
	 * The string-taking forms are rejected so this statement only ever runs the SQL it was
	 * prepared with.
	 */
	@Override
	public ResultSet executeQuery(String sql) throws SQLException {
		throw new SQLException("executeQuery(String) is not supported on PreparedStatement.");
	}
	
	@Override
	public int executeUpdate(String sql) throws SQLException {
		throw new SQLException("executeUpdate(String) is not supported on PreparedStatement.");
	}
	
	@Override
	public boolean execute(String sql) throws SQLException {
		throw new SQLException("execute(String) is not supported on PreparedStatement.");
	}

	/**
	 * prepareSql checks the open state and that every slot is set before the inherited method sees
	 * any text.
	 */
	@Override
	public ResultSet executeQuery() throws SQLException {
		return super.executeQuery(prepareSql());
	}

	@Override
	public int executeUpdate() throws SQLException {
		return super.executeUpdate(prepareSql());
	}

	/**
	 * sqlType is ignored; the literal is the same untyped NULL whatever type is named.
	 */
	@Override
	public void setNull(int parameterIndex, int sqlType) throws SQLException {
		checkOpen();
		checkParameterIndex(parameterIndex);
		
		params[parameterIndex - 1] = "null";
	}

	@Override
	public void setBoolean(int parameterIndex, boolean x) throws SQLException {
		checkOpen();
		checkParameterIndex(parameterIndex);
		
		// Produces the lowercase words true or false.
		params[parameterIndex - 1] = toLogicalLiteral(x);
	}

	@Override
	public void setByte(int parameterIndex, byte x) throws SQLException {
		checkOpen();
		checkParameterIndex(parameterIndex);
		
		// The byte widens to int, so -5 becomes "-5".
		params[parameterIndex - 1] = toNumericLiteral(x);
	}

	@Override
	public void setShort(int parameterIndex, short x) throws SQLException {
		checkOpen();
		checkParameterIndex(parameterIndex);
		
		params[parameterIndex - 1] = toNumericLiteral(x);
	}

	@Override
	public void setInt(int parameterIndex, int x) throws SQLException {
		checkOpen();
		checkParameterIndex(parameterIndex);
		
		params[parameterIndex - 1] = toNumericLiteral(x);
	}

	@Override
	public void setLong(int parameterIndex, long x) throws SQLException {
		checkOpen();
		checkParameterIndex(parameterIndex);
		
		params[parameterIndex - 1] = toNumericLiteral(x);
	}

	@Override
	public void setFloat(int parameterIndex, float x) throws SQLException {
		checkOpen();
		checkParameterIndex(parameterIndex);
		
		// The float widens to double before conversion, so 0.1f becomes "0.10000000149011612"; a
		// scale of -1 means no rounding.
		params[parameterIndex - 1] = toNumericLiteral(x, -1);
	}

	@Override
	public void setDouble(int parameterIndex, double x) throws SQLException {
		checkOpen();
		checkParameterIndex(parameterIndex);
		
		// BigDecimal.valueOf goes through Double.toString, so 0.1 stays "0.1"; NaN and infinities
		// make valueOf throw NumberFormatException.
		params[parameterIndex - 1] = toNumericLiteral(x, -1);
	}

	@Override
	public void setBigDecimal(int parameterIndex, BigDecimal x)
	        throws SQLException {
		checkOpen();
		checkParameterIndex(parameterIndex);
		
		// BigDecimal.toString may use exponent form, for example a value built from "1E+3" stays
		// "1E+3".
		params[parameterIndex - 1] = toNumericLiteral(x, -1);
	}

	@Override
	public void setString(int parameterIndex, String x) throws SQLException {
		checkOpen();
		checkParameterIndex(parameterIndex);
		
		// Produces an N-prefixed literal with each quote doubled, so O'Brien becomes N'O''Brien';
		// a null string becomes the NULL literal.
		params[parameterIndex - 1] = toNCharLiteral(x);
	}

	@Override
	public void setBytes(int parameterIndex, byte[] x) throws SQLException {
		checkOpen();
		checkParameterIndex(parameterIndex);
		
		// Produces a 0x-prefixed lowercase hex literal, so {0x01, 0xAB} becomes "0x01ab".
		params[parameterIndex - 1] = toBinaryLiteral(x);
	}

	@Override
	public void setDate(int parameterIndex, Date x) throws SQLException {
		checkOpen();
		checkParameterIndex(parameterIndex);
		
		// The value is written as {d'yyyy-mm-dd'} using Date.toString, which reads the date in the
		// default time zone.
		params[parameterIndex - 1] = toDateLiteral(x);
	}

	/**
	 * Open state and index are checked first, so a closed statement or bad index is reported
	 * before the unsupported type.
	 */
	@Override
	public void setTime(int parameterIndex, Time x) throws SQLException {
		checkOpen();
		checkParameterIndex(parameterIndex);
		
		throw new SQLException("The value of type 'java.sql.Time' cannot be set.");
	}

	@Override
	public void setTimestamp(int parameterIndex, Timestamp x)
	        throws SQLException {
		checkOpen();
		checkParameterIndex(parameterIndex);
		
		// Written as {ts'yyyy-mm-dd hh:mm:ss'}; the fractional seconds are dropped.
		params[parameterIndex - 1] = toDateTimeLiteral(x);
	}

	/**
	 * Widens the length and defers to the long overload, which does all the checks and the
	 * reading.
	 */
	@Override
	public void setAsciiStream(int parameterIndex, InputStream x, int length)
	        throws SQLException {
		setAsciiStream(parameterIndex, x, (long)length);
	}

	@Deprecated
	@Override
	public void setUnicodeStream(int parameterIndex, InputStream x, int length)
	        throws SQLException {
		throw new SQLFeatureNotSupportedException("Dbeng8 JDBC Driver doesn't support PreparedStatement.setUnicodeStream().");
	}

	@Override
	public void setBinaryStream(int parameterIndex, InputStream x, int length)
	        throws SQLException {
		setBinaryStream(parameterIndex, x, (long)length);
	}

	/**
	 * Setting every slot back to Java null makes prepareSql fail until each parameter is set
	 * again.
	 */
	@Override
	public void clearParameters() {
		for (int i = 0; i < params.length; i++) {
			params[i] = null;
		}
	}

	/**
	 * The target type, not the runtime class, chooses the conversion; see toLiteral(Object, int).
	 */
	@Override
	public void setObject(int parameterIndex, Object x, int targetSqlType)
	        throws SQLException {
		checkOpen();
		checkParameterIndex(parameterIndex);
		
		params[parameterIndex - 1] = toLiteral(x, targetSqlType);
	}

	/**
	 * The conversion is chosen from the runtime class; a String becomes an N-prefixed literal, not
	 * a plain quoted one.
	 */
	@Override
	public void setObject(int parameterIndex, Object x) throws SQLException {
		checkOpen();
		checkParameterIndex(parameterIndex);
		
		params[parameterIndex - 1] = toLiteral(x);
	}

	@Override
	public boolean execute() throws SQLException {
		return super.execute(prepareSql());
	}

	/**
	 * The open check comes first, so a closed statement reports that rather than the lack of
	 * batches.
	 */
	@Override
	public void addBatch() throws SQLException {
		checkOpen();
		throw new SQLException("Dbeng8 JDBC Driver doesn't support batch update.");
	}

	@Override
	public void setCharacterStream(int parameterIndex, Reader reader,
	        int length) throws SQLException {
		setCharacterStream(parameterIndex, reader, (long)length);
	}

	@Override
	public void setRef(int parameterIndex, Ref x) throws SQLException {
		throw new SQLFeatureNotSupportedException("Dbeng8 JDBC Driver doesn't support REF type.");
	}

	@Override
	public void setBlob(int parameterIndex, Blob x) throws SQLException {
		throw new SQLFeatureNotSupportedException("Dbeng8 JDBC Driver doesn't support BLOB type.");
	}

	@Override
	public void setClob(int parameterIndex, Clob x) throws SQLException {
		throw new SQLFeatureNotSupportedException("Dbeng8 JDBC Driver doesn't support CLOB type.");
	}

	@Override
	public void setArray(int parameterIndex, Array x) throws SQLException {
		throw new SQLFeatureNotSupportedException("Dbeng8 JDBC Driver doesn't support ARRAY type.");
	}

	@Override
	public ResultSetMetaData getMetaData() throws SQLException {
		throw new SQLFeatureNotSupportedException("Method ResultSetMetaData PreparedStatement.getMetaData() is not supported.");
	}

	@Override
	public void setDate(int parameterIndex, Date x, Calendar cal)
	        throws SQLException {
		checkOpen();
		checkParameterIndex(parameterIndex);
		
		// The calendar's zone decides which calendar day is written; a null calendar behaves like
		// setDate without one.
		params[parameterIndex - 1] = toDateLiteral(x, cal);
	}

	@Override
	public void setTime(int parameterIndex, Time x, Calendar cal)
	        throws SQLException {
		checkOpen();
		checkParameterIndex(parameterIndex);
		
		throw new SQLException("The value of type 'java.sql.Time' cannot be set.");
	}

	@Override
	public void setTimestamp(int parameterIndex, Timestamp x, Calendar cal)
	        throws SQLException {
		checkOpen();
		checkParameterIndex(parameterIndex);
		
		// The calendar's zone decides the wall-clock fields written; fractional seconds are still
		// dropped.
		params[parameterIndex - 1] = toDateTimeLiteral(x, cal);
	}

	@Override
	public void setNull(int parameterIndex, int sqlType, String typeName)
	        throws SQLException {
		checkOpen();
		checkParameterIndex(parameterIndex);
		
		// Both typed forms of setNull ignore the type information and store the same literal.
		params[parameterIndex - 1] = "null";
	}

	@Override
	public void setURL(int parameterIndex, URL x) throws SQLException {
		throw new SQLFeatureNotSupportedException("Dbeng8 JDBC Driver doesn't support conversion to/from URL type.");
	}

	/**
	 * Does not check the open state; the metadata only receives the parameter count.
	 */
	@Override
	public ParameterMetaData getParameterMetaData() throws SQLException {
		if (parameterMetaData == null) {
			parameterMetaData = new Dbeng8ParameterMetaData(params.length);
		}
		
		return parameterMetaData;
	}

	@Override
	public void setRowId(int parameterIndex, RowId x) throws SQLException {
		throw new SQLFeatureNotSupportedException("Dbeng8 JDBC Driver doesn't support RowId.");
	}

	@Override
	public void setNString(int parameterIndex, String value)
	        throws SQLException {
		checkOpen();
		checkParameterIndex(parameterIndex);
		
		params[parameterIndex - 1] = toNCharLiteral(value);
	}

	@Override
	public void setNCharacterStream(int parameterIndex, Reader value,
	        long length) throws SQLException {
		checkOpen();
		checkParameterIndex(parameterIndex);
		// A negative length is rejected only for a non-null reader; a null reader still turns into
		// the NULL literal.
		checkStreamLength(value, length);
		
		params[parameterIndex - 1] = toNCharLiteral(value, length);
	}

	@Override
	public void setNClob(int parameterIndex, NClob value) throws SQLException {
		throw new SQLFeatureNotSupportedException("Dbeng8 JDBC Driver doesn't support NCLOB type.");
	}

	@Override
	public void setClob(int parameterIndex, Reader reader, long length)
	        throws SQLException {
		throw new SQLFeatureNotSupportedException("Dbeng8 JDBC Driver doesn't support CLOB type.");
	}

	@Override
	public void setBlob(int parameterIndex, InputStream inputStream, long length)
	        throws SQLException {
		throw new SQLFeatureNotSupportedException("Dbeng8 JDBC Driver doesn't support BLOB type.");
	}

	@Override
	public void setNClob(int parameterIndex, Reader reader, long length)
	        throws SQLException {
		throw new SQLFeatureNotSupportedException("Dbeng8 JDBC Driver doesn't support NCLOB type.");
	}

	@Override
	public void setSQLXML(int parameterIndex, SQLXML xmlObject)
	        throws SQLException {
		throw new SQLFeatureNotSupportedException("Dbeng8 JDBC Driver doesn't support SQLXML type.");
	}

	@Override
	public void setObject(int parameterIndex, Object x, int targetSqlType,
	        int scaleOrLength) throws SQLException {
		checkOpen();
		checkParameterIndex(parameterIndex);
		
		// scaleOrLength only affects numeric targets; for every other target it is ignored.
		params[parameterIndex - 1] = toLiteral(x, targetSqlType, scaleOrLength);
	}

	@Override
	public void setAsciiStream(int parameterIndex, InputStream x, long length)
	        throws SQLException {
		checkOpen();
		checkParameterIndex(parameterIndex);
		// The length must match the number of characters actually decoded, not the number of
		// bytes.
		checkStreamLength(x, length);
		
		// ASCII content becomes a plain quoted literal without the N prefix, unlike
		// setNCharacterStream.
		params[parameterIndex - 1] = toCharLiteral(createAsciiReader(x), length);
	}

	@Override
	public void setBinaryStream(int parameterIndex, InputStream x, long length)
	        throws SQLException {
		checkOpen();
		checkParameterIndex(parameterIndex);
		// Here the length is compared with the number of bytes read from the stream.
		checkStreamLength(x, length);
		
		params[parameterIndex - 1] = toBinaryLiteral(x, length);
	}

	@Override
	public void setCharacterStream(int parameterIndex, Reader reader,
	        long length) throws SQLException {
		checkOpen();
		checkParameterIndex(parameterIndex);
		checkStreamLength(reader, length);
		
		params[parameterIndex - 1] = toCharLiteral(reader, length);
	}

	@Override
	public void setAsciiStream(int parameterIndex, InputStream x)
	        throws SQLException {
		checkOpen();
		checkParameterIndex(parameterIndex);
		
		// -1L turns off the length comparison, so the whole stream is read whatever its size.
		params[parameterIndex - 1] = toCharLiteral(createAsciiReader(x), -1L);
	}

	@Override
	public void setBinaryStream(int parameterIndex, InputStream x)
	        throws SQLException {
		checkOpen();
		checkParameterIndex(parameterIndex);
		
		params[parameterIndex - 1] = toBinaryLiteral(x, -1L);
	}

	@Override
	public void setCharacterStream(int parameterIndex, Reader reader)
	        throws SQLException {
		checkOpen();
		checkParameterIndex(parameterIndex);
		
		params[parameterIndex - 1] = toCharLiteral(reader, -1L);
	}

	@Override
	public void setNCharacterStream(int parameterIndex, Reader value)
	        throws SQLException {
		checkOpen();
		checkParameterIndex(parameterIndex);
		
		params[parameterIndex - 1] = toNCharLiteral(value, -1L);
	}

	@Override
	public void setClob(int parameterIndex, Reader reader) throws SQLException {
		throw new SQLFeatureNotSupportedException("Dbeng8 JDBC Driver doesn't support CLOB type.");
	}

	@Override
	public void setBlob(int parameterIndex, InputStream inputStream)
	        throws SQLException {
		throw new SQLFeatureNotSupportedException("Dbeng8 JDBC Driver doesn't support BLOB type.");
	}

	@Override
	public void setNClob(int parameterIndex, Reader reader) throws SQLException {
		throw new SQLFeatureNotSupportedException("Dbeng8 JDBC Driver doesn't support NCLOB type.");
	}
	
	/**
	 * Only single-quoted strings and -- line comments are skipped. A doubled quote inside a string
	 * closes the quote state and reopens it at once, so it needs no special case. For "a=? -- ?\n
	 * and b='it''s ?'" only offset 2 is recorded.
	 */
	private int[] parse(String sql) {
		int len = sql.length();
		int pos = 0;
		boolean inQuote = false;
		boolean inComment = false;
		List<Integer> positions = new ArrayList<>(16);
		
		while (pos < len) {
			char ch = sql.charAt(pos);
			
			// Inside a string every character, including '?', is skipped until the next quote.
			if (inQuote) {
				if (ch == '\'') {
					inQuote = false;
				}
				
				pos++;
				continue;
			}
			
			// A comment ends at CR or LF; the line break itself is then skipped like any other
			// comment character.
			if (inComment) {
				if (ch == '\r' || ch == '\n') {
					inComment = false;
				}
				
				pos++;
				continue;
			}
			
			if (ch == '?') {
				positions.add(pos);
			} else if (ch == '\'') {
				inQuote = true;
			} else if (ch == '-' && pos + 1 < len && sql.charAt(pos + 1) == '-') {
				inComment = true;
				pos++;
			}
			
			pos++;
		}
		
		// The boxed list becomes a plain int array, which prepareSql reads for every execution.
		int[] result = new int[positions.size()];
		
		for (int i = 0; i < result.length; i++) {
			result[i] = positions.get(i);
		}
		
		return result;
	}
	
	/**
	 * Copies each stretch of SQL before a placeholder, then the literal, then moves past the '?'
	 * itself. For "a=? and b=?" with slots "1" and "N'x'" the result is "a=1 and b=N'x'". With no
	 * placeholders the original text is returned unchanged.
	 */
	private String prepareSql() throws SQLException {
		checkOpen();
		
		StringBuilder sb = new StringBuilder();
		int start = 0;
		
		for (int i = 0; i < params.length; i++) {
			// Checked slot by slot while building, so the first unset slot aborts the whole build.
			if (params[i] == null) {
				throw new SQLException("At least one parameter of the PreparedStatement is not initialized.");
			}
			
			sb.append(sql, start, paramPositions[i]);
			sb.append(params[i]);
			start = paramPositions[i] + 1;
		}
		
		sb.append(sql, start, sql.length());
		return sb.toString();
	}
	
	/**
	 * JDBC indexes are 1-based, so valid values run from 1 to the placeholder count and slot i is
	 * params[i - 1].
	 */
	private void checkParameterIndex(int parameterIndex) throws SQLException {
		if (parameterIndex < 1 || parameterIndex > params.length) {
			throw new SQLException("parameterIndex is out of range.");
		}
	}
	
	/**
	 * A negative length is allowed with a null stream because no stream will be read.
	 */
	private void checkStreamLength(Object stream, long length) throws SQLException {
		if (stream != null && length < 0) {
			throw new SQLException("Input stream cannot have negative length.");
		}
	}
	
	/**
	 * A negative scale is accepted with a null value, which becomes the NULL literal whatever the
	 * scale.
	 */
	private void checkScale(Object x, int scale) throws SQLException {
		if (x != null && scale < 0) {
			throw new SQLException("Scale cannot be negative.");
		}
	}
	
	private String toLogicalLiteral(boolean x) {
		return Boolean.toString(x);
	}
	
	/**
	 * Non-zero maps to true. BigDecimal and BigInteger are compared with compareTo, so 0.00 counts
	 * as zero; Float and Double compare as doubles, so 0.5 and NaN give true; any other Number
	 * goes through longValue.
	 */
	private String toLogicalLiteral(Number x) {
		if (x == null) {
			return "null";
		}
		
		if (x instanceof BigDecimal) {
			return toLogicalLiteral(BigDecimal.ZERO.compareTo((BigDecimal)x) != 0);
		}
		
		if (x instanceof BigInteger) {
			return toLogicalLiteral(BigInteger.ZERO.compareTo((BigInteger)x) != 0);
		}
		
		if (x instanceof Float || x instanceof Double) {
			return toLogicalLiteral(x.doubleValue() != 0.0);
		}
		
		return toLogicalLiteral(x.longValue() != 0);
	}
	
	/**
	 * Matching ignores case, but the output is always lowercase, so "TRUE" becomes "true"; any
	 * other text, including "1", is rejected.
	 */
	private String toLogicalLiteral(String x) throws SQLException {
		if (x == null) {
			return "null";
		}
		
		if ("true".equalsIgnoreCase(x)) {
			return "true";
		}
		
		if ("false".equalsIgnoreCase(x)) {
			return "false";
		}
		
		throw new SQLException("The string \"" + x + "\" cannot be converted to logical value.");
	}
	
	/**
	 * Only Boolean, Number and String can become logical values; anything else throws.
	 */
	private String toLogicalLiteral(Object x) throws SQLException {
		if (x == null) {
			return "null";
		}
		
		if (x instanceof Boolean) {
			return toLogicalLiteral(((Boolean)x).booleanValue());
		}
		
		if (x instanceof Number) {
			return toLogicalLiteral((Number)x);
		}
		
		if (x instanceof String) {
			return toLogicalLiteral((String)x);
		}
		
		throw new SQLException("The value of type '" + x.getClass().getName() + "' " +
				"cannot be converted to logical value.");
	}
	
	private String toNumericLiteral(int x) {
		return Integer.toString(x);
	}
	
	private String toNumericLiteral(long x) {
		return Long.toString(x);
	}
	
	/**
	 * A non-negative scale truncates toward zero with RoundingMode.DOWN: 2.789 at scale 2 gives
	 * "2.78" and -2.789 gives "-2.78".
	 */
	private String toNumericLiteral(double x, int scale) {
		BigDecimal dec = BigDecimal.valueOf(x);
		
		if (scale >= 0) {
			dec = dec.setScale(scale, RoundingMode.DOWN);
		}
		
		return dec.toString();
	}
	
	private String toNumericLiteral(BigInteger x) {
		if (x == null) {
			return "null";
		}
		
		return x.toString();
	}
	
	/**
	 * setScale also pads, so 1.5 at scale 3 gives "1.500"; a negative scale leaves the value as it
	 * is.
	 */
	private String toNumericLiteral(BigDecimal x, int scale) {
		if (x == null) {
			return "null";
		}
		
		if (scale >= 0) {
			x = x.setScale(scale, RoundingMode.DOWN);
		}
		
		return x.toString();
	}
	
	/**
	 * Parsing uses the BigDecimal string grammar, so surrounding spaces or a thousands separator
	 * cause NumberFormatException, reported as SQLException with the cause attached.
	 */
	private String toNumericLiteral(String x, int scale) throws SQLException {
		if (x == null) {
			return "null";
		}
		
		try {
			BigDecimal dec = new BigDecimal(x);
			
			if (scale >= 0) {
				dec = dec.setScale(scale, RoundingMode.DOWN);
			}
			
			return dec.toString();
		} catch (NumberFormatException ex) {
			throw new SQLException("The string \"" + x + "\" cannot be converted to numeric value.", ex);
		}
	}
	
	/**
	 * Byte, Short, Integer, Long and BigInteger ignore the scale; only Float, Double, BigDecimal
	 * and String honor it. Boolean and every other type are rejected.
	 */
	private String toNumericLiteral(Object x, int scale) throws SQLException {
		if (x == null) {
			return "null";
		}
		
		if (x instanceof Byte || x instanceof Short || x instanceof Integer) {
			return toNumericLiteral(((Number)x).intValue());
		}
		
		if (x instanceof Long) {
			return toNumericLiteral(((Long)x).longValue());
		}
		
		if (x instanceof Float || x instanceof Double) {
			return toNumericLiteral(((Number)x).doubleValue(), scale);
		}
		
		if (x instanceof BigDecimal) {
			return toNumericLiteral((BigDecimal)x, scale);
		}
		
		if (x instanceof BigInteger) {
			return toNumericLiteral((BigInteger)x);
		}
		
		if (x instanceof String) {
			return toNumericLiteral((String)x, scale);
		}
		
		throw new SQLException("The value of type '" + x.getClass().getName() + "' " +
				"cannot be converted to numeric value.");
	}
	
	/**
	 * Walks from quote to quote, copying the text in between and writing each quote twice, so it
	 * ... it' becomes ...it''.
	 */
	private String toNCharLiteral(String x) {
		if (x == null) {
			return "null";
		}
		
		StringBuilder sb = new StringBuilder("N'");
		int start = 0;
		
		while (true) {
			int qpos = x.indexOf('\'', start);
			
			if (qpos < 0) {
				sb.append(x, start, x.length());
				break;
			}
			
			sb.append(x, start, qpos);
			sb.append("''");
			start = qpos + 1;
		}
		
		sb.append('\'');
		return sb.toString();
	}
	
	/**
	 * Reads one character at a time and doubles quotes. The whole reader is consumed before the
	 * length comparison, so a mismatch is reported only after reading to the end; the reader is
	 * not closed.
	 */
	private String toNCharLiteral(Reader reader, long length) throws SQLException {
		if (reader == null) {
			return "null";
		}
		
		try {
			StringBuilder sb = new StringBuilder("N'");
			long count = 0L;
			int ch;
			
			while ((ch = reader.read()) >= 0) {
				count++;
				
				if (ch == '\'') {
					sb.append("''");
				} else {
					sb.append((char)ch);
				}
			}
			
			if (length >= 0L && count != length) {
				throw new SQLException("The actual stream length (" + count + ") is not equal to " +
						"the specified length (" + length + ").");
			}
			
			sb.append('\'');
			return sb.toString();
		} catch (IOException ex) {
			throw new SQLException("Error while obtaining value from Reader.", ex);
		}
	}
	
	private String toNCharLiteral(byte[] x) {
		if (x == null) {
			return "null";
		}
		
		StringBuilder sb = new StringBuilder(x.length * 2 + 3);
		sb.append("N'");
		
		for (byte b : x) {
			if (b == '\'') {
				sb.append("''");
			} else {
				sb.append((char)b);
			}
		}
		
		sb.append('\'');
		return sb.toString();
	}
	
	/**
	 * Numbers, dates, times, timestamps and booleans use their toString text; a Calendar goes
	 * through Timestamp.toString, which keeps a fraction such as ".0".
	 */
	private String toNCharLiteral(Object x) throws SQLException {
		if (x == null) {
			return "null";
		}
		
		if (x instanceof String) {
			return toNCharLiteral((String)x);
		}
		
		if (x instanceof Number || x instanceof Date || x instanceof Time ||
				x instanceof Timestamp || x instanceof Boolean) {
			return toNCharLiteral(x.toString());
		}
		
		if (x instanceof Calendar) {
			return toNCharLiteral(new Timestamp(((Calendar)x).getTimeInMillis()).toString());
		}
		
		if (x instanceof byte[]) {
			return toNCharLiteral((byte[])x);
		}
		
		throw new SQLException("The value of type '" + x.getClass().getName() + "' " +
				"cannot be converted to nvarchar value.");
	}
	
	/**
	 * Same quote doubling as the N-prefixed version, but with a bare opening quote.
	 */
	private String toCharLiteral(String x) {
		if (x == null) {
			return "null";
		}
		
		StringBuilder sb = new StringBuilder("'");
		int start = 0;
		
		while (true) {
			int qpos = x.indexOf('\'', start);
			
			if (qpos < 0) {
				sb.append(x, start, x.length());
				break;
			}
			
			sb.append(x, start, qpos);
			sb.append("''");
			start = qpos + 1;
		}
		
		sb.append('\'');
		return sb.toString();
	}
	
	/**
	 * Mirrors the N-prefixed reader version, including reading to the end before checking the
	 * length.
	 */
	private String toCharLiteral(Reader reader, long length) throws SQLException {
		if (reader == null) {
			return "null";
		}
		
		try {
			StringBuilder sb = new StringBuilder("'");
			long count = 0L;
			int ch;
			
			while ((ch = reader.read()) >= 0) {
				count++;
				
				if (ch == '\'') {
					sb.append("''");
				} else {
					sb.append((char)ch);
				}
			}
			
			if (length >= 0L && count != length) {
				throw new SQLException("The actual stream length (" + count + ") is not equal to " +
						"the specified length (" + length + ").");
			}
			
			sb.append('\'');
			return sb.toString();
		} catch (IOException ex) {
			throw new SQLException("Error while obtaining value from Reader.", ex);
		}
	}
	
	/**
	 * Capacity 2n + 2 covers the worst case where every byte is a quote plus the two enclosing
	 * quotes.
	 */
	private String toCharLiteral(byte[] x) {
		if (x == null) {
			return "null";
		}
		
		StringBuilder sb = new StringBuilder(x.length * 2 + 2);
		sb.append('\'');
		
		for (byte b : x) {
			if (b == '\'') {
				sb.append("''");
			} else {
				sb.append((char)b);
			}
		}
		
		sb.append('\'');
		return sb.toString();
	}
	
	/**
	 * Takes the same input types as the N-prefixed dispatcher and only changes the prefix of the
	 * result.
	 */
	private String toCharLiteral(Object x) throws SQLException {
		if (x == null) {
			return "null";
		}
		
		if (x instanceof String) {
			return toCharLiteral((String)x);
		}
		
		if (x instanceof Number || x instanceof Date || x instanceof Time ||
				x instanceof Timestamp || x instanceof Boolean) {
			return toCharLiteral(x.toString());
		}
		
		if (x instanceof Calendar) {
			return toCharLiteral(new Timestamp(((Calendar)x).getTimeInMillis()).toString());
		}
		
		if (x instanceof byte[]) {
			return toCharLiteral((byte[])x);
		}
		
		throw new SQLException("The value of type '" + x.getClass().getName() + "' " +
				"cannot be converted to varchar value.");
	}
	
	/**
	 * Capacity 2n + 2 is exact: the "0x" prefix plus two hex digits per byte.
	 */
	private String toBinaryLiteral(byte[] x) {
		if (x == null) {
			return "null";
		}
		
		StringBuilder sb = new StringBuilder(x.length * 2 + 2);
		sb.append("0x");
		
		for (byte b : x) {
			appendByteHex(sb, b);
		}
		
		return sb.toString();
	}
	
	/**
	 * read() returns 0 to 255 or -1 at the end, so each value passes to appendByteHex without sign
	 * issues.
	 */
	private String toBinaryLiteral(InputStream x, long length) throws SQLException {
		if (x == null) {
			return "null";
		}
		
		try {
			StringBuilder sb = new StringBuilder();
			sb.append("0x");
			long count = 0L;
			int b;
			
			while ((b = x.read()) >= 0) {
				count++;
				appendByteHex(sb, b);
			}
			
			if (length >= 0L && count != length) {
				throw new SQLException("The actual stream length (" + count + ") is not equal to " +
						"the specified length (" + length + ").");
			}
			
			return sb.toString();
		} catch (IOException ex) {
			throw new SQLException("Error while obtaining value from InputStream.", ex);
		}
	}
	
	/**
	 * The text must already be hex with an even number of digits; it is appended as given, keeping
	 * the case of its letters.
	 */
	private String toBinaryLiteral(String x) throws SQLException {
		if (x == null) {
			return "null";
		}
		
		if (!isHexString(x)) {
			throw new SQLException("The string \"" + x + "\" cannot be converted to binary value.");
		}
		
		return "0x" + x;
	}
	
	/**
	 * Only byte arrays and hex strings can become binary values.
	 */
	private String toBinaryLiteral(Object x) throws SQLException {
		if (x == null) {
			return "null";
		}
		
		if (x instanceof byte[]) {
			return toBinaryLiteral((byte[])x);
		}
		
		if (x instanceof String) {
			return toBinaryLiteral((String)x);
		}
		
		throw new SQLException("The value of type '" + x.getClass().getName() + "' " +
				"cannot be converted to binary value.");
	}
	
	/**
	 * Capacity is the date text plus the five characters of "{d'" and "'}".
	 */
	private String toDateLiteral(Date x) {
		if (x == null) {
			return "null";
		}
		
		String str = x.toString();
		return new StringBuilder(str.length() + 5).
				append("{d'").
				append(str).
				append("'}").
				toString();
	}
	
	/**
	 * Reads year through second in the calendar's zone and sets the same fields in the default
	 * zone, so the calendar's wall-clock date is written. An instant at 22:00 of day N in UTC with
	 * a UTC calendar gives day N even when the default zone already shows day N+1.
	 */
	private String toDateLiteral(Date x, Calendar tzCal) {
		if (x == null) {
			return "null";
		}
		
		if (tzCal == null) {
			return toDateLiteral(x);
		}
		
		Calendar otherCal = new GregorianCalendar(tzCal.getTimeZone());
		otherCal.setTime(x);
		Calendar locCal = new GregorianCalendar(TimeZone.getDefault());
		// set does not clear MILLISECOND, which keeps the current time's value, but the date
		// literal carries no time part, so it does not show.
		locCal.set(otherCal.get(Calendar.YEAR), otherCal.get(Calendar.MONTH),
				otherCal.get(Calendar.DAY_OF_MONTH), otherCal.get(Calendar.HOUR_OF_DAY),
				otherCal.get(Calendar.MINUTE), otherCal.get(Calendar.SECOND));
		
		return toDateLiteral(new Date(locCal.getTimeInMillis()));
	}
	
	/**
	 * Date.valueOf accepts only yyyy-[m]m-[d]d; any other form throws IllegalArgumentException,
	 * rethrown as SQLException.
	 */
	private String toDateLiteral(String x) throws SQLException {
		if (x == null) {
			return "null";
		}
		
		try {
			Date d = Date.valueOf(x);
			return toDateLiteral(d);
		} catch (IllegalArgumentException ex) {
			throw new SQLException("The string \"" + x + "\" cannot be converted to date value.", ex);
		}
	}
	
	/**
	 * Only java.sql.Date and strings are accepted; a Timestamp is rejected here even though it
	 * carries a date.
	 */
	private String toDateLiteral(Object x) throws SQLException {
		if (x == null) {
			return "null";
		}
		
		if (x instanceof Date) {
			return toDateLiteral((Date)x);
		}
		
		if (x instanceof String) {
			return toDateLiteral((String)x);
		}
		
		throw new SQLException("The value of type '" + x.getClass().getName() + "' " +
				"cannot be converted to date value.");
	}
	
	/**
	 * Cuts the text at its last dot; Timestamp.toString always has a fraction, so "yyyy-mm-dd
	 * hh:mm:ss.0" becomes {ts'yyyy-mm-dd hh:mm:ss'}. Capacity adds the six characters of "{ts'"
	 * and "'}".
	 */
	private String toDateTimeLiteral(Timestamp x) {
		if (x == null) {
			return "null";
		}
		
		String str = x.toString();
		int len = str.lastIndexOf('.');
		
		if (len < 0) {
			len = str.length();
		}
		
		return new StringBuilder(len + 6).
				append("{ts'").
				append(str, 0, len).
				append("'}").
				toString();
	}
	
	/**
	 * Same field transfer as the date version; the leftover milliseconds from set fall into the
	 * fraction that the literal drops.
	 */
	private String toDateTimeLiteral(Timestamp x, Calendar tzCal) {
		if (x == null) {
			return "null";
		}
		
		if (tzCal == null) {
			return toDateTimeLiteral(x);
		}
		
		Calendar otherCal = new GregorianCalendar(tzCal.getTimeZone());
		otherCal.setTime(x);
		Calendar locCal = new GregorianCalendar(TimeZone.getDefault());
		locCal.set(otherCal.get(Calendar.YEAR), otherCal.get(Calendar.MONTH),
				otherCal.get(Calendar.DAY_OF_MONTH), otherCal.get(Calendar.HOUR_OF_DAY),
				otherCal.get(Calendar.MINUTE), otherCal.get(Calendar.SECOND));
		
		return toDateTimeLiteral(new Timestamp(locCal.getTimeInMillis()));
	}
	
	/**
	 * The calendar's instant is rendered in the default zone; the calendar's own zone is not used.
	 */
	private String toDateTimeLiteral(Calendar x) {
		if (x == null) {
			return "null";
		}
		
		return toDateTimeLiteral(new Timestamp(x.getTimeInMillis()));
	}
	
	/**
	 * Timestamp.valueOf needs yyyy-[m]m-[d]d hh:mm:ss with an optional fraction; a date-only
	 * string is rejected.
	 */
	private String toDateTimeLiteral(String x) throws SQLException {
		if (x == null) {
			return "null";
		}
		
		try {
			Timestamp ts = Timestamp.valueOf(x);
			return toDateTimeLiteral(ts);
		} catch (IllegalArgumentException ex) {
			throw new SQLException("The string \"" + x + "\" cannot be converted to datetime value.", ex);
		}
	}
	
	/**
	 * Timestamp, Calendar and String are accepted; java.sql.Date is rejected for a TIMESTAMP
	 * target.
	 */
	private String toDateTimeLiteral(Object x) throws SQLException {
		if (x == null) {
			return "null";
		}
		
		if (x instanceof Timestamp) {
			return toDateTimeLiteral((Timestamp)x);
		}
		
		if (x instanceof Calendar) {
			return toDateTimeLiteral((Calendar)x);
		}
		
		if (x instanceof String) {
			return toDateTimeLiteral((String)x);
		}
		
		throw new SQLException("The value of type '" + x.getClass().getName() + "' " +
				"cannot be converted to datetime value.");
	}
	
	/**
	 * Maps each supported runtime class to its natural literal. Timestamp extends java.util.Date
	 * rather than java.sql.Date, so the Date and Timestamp tests never overlap. java.sql.Time and
	 * any unlisted class reach the exception.
	 */
	private String toLiteral(Object x) throws SQLException {
		if (x == null) {
			return "null";
		}
		
		if (x instanceof String) {
			return toNCharLiteral((String)x);
		}
		
		if (x instanceof Byte || x instanceof Short || x instanceof Integer) {
			return toNumericLiteral(((Number)x).intValue());
		}
		
		if (x instanceof Long) {
			return toNumericLiteral(((Long)x).longValue());
		}
		
		if (x instanceof Float || x instanceof Double) {
			return toNumericLiteral(((Number)x).doubleValue(), -1);
		}
		
		if (x instanceof BigInteger) {
			return toNumericLiteral((BigInteger)x);
		}
		
		if (x instanceof BigDecimal) {
			return toNumericLiteral((BigDecimal)x, -1);
		}
		
		if (x instanceof Boolean) {
			return toLogicalLiteral(((Boolean)x).booleanValue());
		}
		
		if (x instanceof Date) {
			return toDateLiteral((Date)x);
		}
		
		if (x instanceof Timestamp) {
			return toDateTimeLiteral((Timestamp)x);
		}
		
		if (x instanceof Calendar) {
			return toDateTimeLiteral((Calendar)x);
		}
		
		if (x instanceof byte[]) {
			return toBinaryLiteral((byte[])x);
		}
		
		throw new SQLException("The value of type '" + x.getClass().getName() + "' " +
				"cannot be set.");
	}
	
	/**
	 * Groups JDBC types into national text, numeric, binary, plain text, boolean, date and
	 * timestamp. Any other type code, such as TIME or BLOB, is reported by name through
	 * SqlUtil.sqlTypeName.
	 */
	private String toLiteral(Object x, int targetSqlType) throws SQLException {
		switch (targetSqlType) {
		case Types.LONGNVARCHAR:
		case Types.NCHAR:
		case Types.NVARCHAR:
			return toNCharLiteral(x);
			
		case Types.TINYINT:
		case Types.SMALLINT:
		case Types.INTEGER:
		case Types.BIGINT:
		case Types.FLOAT:
		case Types.REAL:
		case Types.DOUBLE:
		case Types.DECIMAL:
		case Types.NUMERIC:
			// A scale of -1 here means numeric targets keep every digit; only the four-argument
			// setObject can truncate.
			return toNumericLiteral(x, -1);
			
		case Types.BINARY:
		case Types.VARBINARY:
		case Types.LONGVARBINARY:
			return toBinaryLiteral(x);
			
		case Types.CHAR:
		case Types.VARCHAR:
		case Types.LONGVARCHAR:
			return toCharLiteral(x);
			
		case Types.BOOLEAN:
			return toLogicalLiteral(x);
			
		case Types.DATE:
			return toDateLiteral(x);
			
		case Types.TIMESTAMP:
			return toDateTimeLiteral(x);
		}
		
		throw new SQLFeatureNotSupportedException("Dbeng8 JDBC Driver doesn't " +
				"support '" + SqlUtil.sqlTypeName(targetSqlType) + "' type.");
	}
	
	/**
	 * Numeric targets take the scale, which is checked and then used to truncate; every other
	 * target ignores scaleOrLength and falls back to the two-argument conversion.
	 */
	private String toLiteral(Object x, int targetSqlType, int scaleOrLength) throws SQLException {
		switch (targetSqlType) {
		case Types.TINYINT:
		case Types.SMALLINT:
		case Types.INTEGER:
		case Types.BIGINT:
		case Types.FLOAT:
		case Types.REAL:
		case Types.DOUBLE:
		case Types.DECIMAL:
		case Types.NUMERIC:
			checkScale(x, scaleOrLength);
			return toNumericLiteral(x, scaleOrLength);
		}
		
		return toLiteral(x, targetSqlType);
	}
	
	/**
	 * Writes the high nibble first, in lowercase. A sign-extended byte still works because each
	 * nibble is masked: (byte)0xAB arrives as 0xFFFFFFAB, and the shift plus mask gives 'a', then
	 * the mask gives 'b'.
	 */
	private void appendByteHex(StringBuilder sb, int b) {
		char lower = Character.forDigit(b & 0x0f, 16);
		char higher = Character.forDigit((b >>> 4) & 0x0f, 16);
		sb.append(higher);
		sb.append(lower);
	}
	
	/**
	 * A null stream passes through as null, so toCharLiteral produces the NULL literal.
	 * InputStreamReader replaces bytes above 127 with the replacement character instead of
	 * failing.
	 */
	private Reader createAsciiReader(InputStream x) {
		if (x == null) {
			return null;
		}
		
		return new InputStreamReader(x, Charset.forName("ascii"));
	}
	
	/**
	 * Requires an even length so each byte gets exactly two digits; "0a1F" passes, while "abc" and
	 * "0g" do not.
	 */
	private boolean isHexString(String x) {
		if (x == null) {
			return false;
		}
		
		int len = x.length();
		
		if (len % 2 != 0) {
			return false;
		}
		
		for (int i = 0; i < len; i++) {
			if (!isHexDigit(x.charAt(i))) {
				return false;
			}
		}
		
		return true;
	}
	
	/**
	 * Accepts ASCII digits and both letter cases from a to f only; full-width digits and other
	 * Unicode digits are rejected.
	 */
	private boolean isHexDigit(char ch) {
		return (ch >= '0' && ch <= '9') || (ch >= 'a' && ch <= 'f') || (ch >= 'A' && ch <= 'F');
	}
}
