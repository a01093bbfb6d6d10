package com.e1c.dbeng.jdbc.internal.converters;

/**
 * Конвертер из типа T в int.
 *
 * @param <T>
 *            входной тип
 */
public interface IToIntConverter<T> {

    /**
     * Конвертировать значение из типа Т в int.
     *
     * @param value
     *            значение для конвертации
     * @return значение из типа int
     */
    int convert(T value);

}
