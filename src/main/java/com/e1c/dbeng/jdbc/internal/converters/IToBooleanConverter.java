package com.e1c.dbeng.jdbc.internal.converters;

/**
 * Конвертер из типа T в boolean.
 *
 * @param <T>
 *            входной тип
 */
public interface IToBooleanConverter<T> {

    /**
     * Конвертировать значение из типа Т в boolean.
     *
     * @param value
     *            значение для конвертации
     * @return значение из типа boolean
     */
    boolean convert(T value);

}
