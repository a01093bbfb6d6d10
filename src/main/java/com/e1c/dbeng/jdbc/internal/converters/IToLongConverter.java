package com.e1c.dbeng.jdbc.internal.converters;

/**
 * Конвертер из типа T в long.
 *
 * @param <T>
 *            входной тип
 */
public interface IToLongConverter<T> {

    /**
     * Конвертировать значение из типа Т в long.
     *
     * @param value
     *            значение для конвертации
     * @return значение из типа long
     */
    long convert(T value);

}
