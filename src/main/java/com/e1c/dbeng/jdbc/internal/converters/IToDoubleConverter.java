package com.e1c.dbeng.jdbc.internal.converters;

/**
 * Конвертер из типа T в double.
 *
 * @param <T>
 *            входной тип
 */
public interface IToDoubleConverter<T> {

    /**
     * Конвертировать значение из типа Т в double.
     *
     * @param value
     *            значение для конвертации
     * @return значение из типа double
     */
    double convert(T value);

}
