package com.e1c.dbeng.jdbc.internal.converters;

/**
 * Конвертер из типа T в short.
 *
 * @param <T>
 *            входной тип
 */
public interface IToShortConverter<T> {

    /**
     * Конвертировать значение из типа Т в short.
     *
     * @param value
     *            значение для конвертации
     * @return значение из типа short
     */
    short convert(T value);

}
