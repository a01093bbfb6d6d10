package com.e1c.dbeng.jdbc.internal.converters;

/**
 * Конвертер из типа T в float.
 *
 * @param <T>
 *            входной тип
 */
public interface IToFloatConverter<T> {

    /**
     * Конвертировать значение из типа Т в float.
     *
     * @param value
     *            значение для конвертации
     * @return значение из типа float
     */
    float convert(T value);

}
