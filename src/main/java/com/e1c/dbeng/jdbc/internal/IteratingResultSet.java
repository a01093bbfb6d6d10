/*
 * Exposes the elements of an Iterator as a forward-only JDBC result set, with one element per row.
 * next pulls an element into elem and advances the row counter. The typed getters inherited from
 * AbstractResultSet reach the *Internal methods here, which pass the current element and the
 * column index to an IColumnAccessor. Closing drops the iterator, and isClosed is worked out from
 * that.
 */
package com.e1c.dbeng.jdbc.internal;

import java.math.BigDecimal;
import java.sql.Date;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Time;
import java.sql.Timestamp;
import java.util.Calendar;
import java.util.Collection;
import java.util.Iterator;

public class IteratingResultSet<E> extends AbstractResultSet {
	private Iterator<E> iter;
	private IColumnAccessor<? super E> accessor;
	/**
	 * 0 before the first row, 1 to n while on a row, and Integer.MAX_VALUE once next has run past
	 * the end.
	 */
	private int row = 0;
	private E elem   = null;
	
	public IteratingResultSet(
		Column[] columns,
		Iterator<E> iter,
		IColumnAccessor<? super E> accessor
	) {
		super(columns);
		
		this.iter = iter;
		this.accessor = accessor;
	}
	
	public IteratingResultSet(
		Column[] columns,
		Collection<E> coll,
		IColumnAccessor<? super E> accessor
	) {
		// The iterator is created here, once; the result set never goes back to the collection.
		this(columns, coll.iterator(), accessor);
	}
	
	@Override
	public Statement getStatement() throws SQLException {
		checkOpen();
		
		return null;
	}
	
	@Override
	public void close() throws SQLException {
		// isClosed reports true from here on, since it tests iter for null.
		iter = null;
		accessor = null;
		elem = null;
	}
	
	@Override
	public boolean isClosed() throws SQLException {
		return iter == null;
	}
	
	@Override
	public boolean next() throws SQLException {
		checkOpen();
		
		// Example with two elements: next gives row 1, then row 2, then returns false with row set
		// to Integer.MAX_VALUE and elem cleared.
		if (iter.hasNext()) {
			elem = iter.next();
			row++;
			return true;
		} else {
			elem = null;
			row  = Integer.MAX_VALUE;
			return false;
		}
	}
	
	@Override
	public int getRow() throws SQLException {
		checkOpen();
		
		// Past the end, getRow reports 0 rather than the sentinel.
		return row == Integer.MAX_VALUE ? 0 : row;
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
		checkOpen();
		
		// Looks ahead with hasNext() without consuming, so the current row stays in place. Before
		// the first row and after the last the cursor is on no row.
		return row != 0 && row != Integer.MAX_VALUE && !iter.hasNext();
	}
	
	@Override
	protected Column createColumn(int colIdx) {
		// Throws on every call; the columns are supplied whole through the constructor.
		throw new AssertionError();
	}
	
	@Override
	protected String getStringInternal(int colIdx) throws SQLException {
		// elem is null before the first next and after the last, and is passed to the accessor as
		// such.
		return accessor.getString(elem, colIdx);
	}
	
	@Override
	protected Boolean getBooleanInternal(int colIdx) throws SQLException {
		return accessor.getBoolean(elem, colIdx);
	}
	
	@Override
	protected BigDecimal getBigDecimalInternal(int colIdx) throws SQLException {
		return accessor.getBigDecimal(elem, colIdx);
	}
	
	@Override
	protected byte[] getBytesInternal(int colIdx) throws SQLException {
		return accessor.getBytes(elem, colIdx);
	}
	
	@Override
	protected Date getDateInternal(int colIdx, Calendar cal)
		throws SQLException
	{
		// The calendar argument is not passed on; the accessor alone builds the value.
		return accessor.getDate(elem, colIdx);
	}
	
	@Override
	protected Time getTimeInternal(int colIdx, Calendar cal)
		throws SQLException
	{
		return accessor.getTime(elem, colIdx);
	}
	
	@Override
	protected Timestamp getTimestampInternal(int colIdx, Calendar cal)
		throws SQLException
	{
		return accessor.getTimestamp(elem, colIdx);
	}
	
	@Override
	protected Long getRowVersionInternal(int colIdx) throws SQLException {
		return accessor.getRowVersion(elem, colIdx);
	}
}
