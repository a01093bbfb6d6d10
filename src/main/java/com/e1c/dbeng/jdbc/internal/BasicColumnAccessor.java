/*
 * Base implementation of IColumnAccessor in which every typed getter returns null for any element
 * and column index.
 */
package com.e1c.dbeng.jdbc.internal;

import java.math.BigDecimal;
import java.sql.Date;
import java.sql.Time;
import java.sql.Timestamp;

/**
 * Subclasses can override only the getters for the column types their element type holds; any
 * getter left alone keeps reporting null.
 */
public class BasicColumnAccessor<E> implements IColumnAccessor<E> {

    @Override
    public String getString(E elem, int colIdx) {
        return null;
    }

    @Override
    public Boolean getBoolean(E elem, int colIdx) {
        return null;
    }

    @Override
    public BigDecimal getBigDecimal(E elem, int colIdx) {
        return null;
    }

    @Override
    public byte[] getBytes(E elem, int colIdx) {
        return null;
    }

    @Override
    public Date getDate(E elem, int colIdx) {
        return null;
    }

    @Override
    public Time getTime(E elem, int colIdx) {
        return null;
    }

    @Override
    public Timestamp getTimestamp(E elem, int colIdx) {
        return null;
    }

    @Override
    public Long getRowVersion(E elem, int colIdx) {
        return null;
    }

}
