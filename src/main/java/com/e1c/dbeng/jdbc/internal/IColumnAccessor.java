/*
 * Reads typed values for a column index from a source of type E, returning object types so each
 * getter can return null; NULL is a shared BasicColumnAccessor over Object sources.
 */
package com.e1c.dbeng.jdbc.internal;

import java.math.BigDecimal;
import java.sql.Date;
import java.sql.Time;
import java.sql.Timestamp;

public interface IColumnAccessor<E> {

    public static final IColumnAccessor<Object> NULL = new BasicColumnAccessor<>();

    public String getString(E source, int colIdx);

    public Boolean getBoolean(E source, int colIdx);

    public BigDecimal getBigDecimal(E source, int colIdx);

    public byte[] getBytes(E source, int colIdx);

    public Date getDate(E source, int colIdx);

    public Time getTime(E source, int colIdx);

    public Timestamp getTimestamp(E source, int colIdx);

    public Long getRowVersion(E source, int colIdx);

}
