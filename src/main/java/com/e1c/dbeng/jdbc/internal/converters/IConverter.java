package com.e1c.dbeng.jdbc.internal.converters;

/**
 * Конвертер из Т в R.
 *
 * @param <T>
 *            входной тип
 * @param <R>
 *            возвращаемый тип
 */
public interface IConverter<T, R> {

    /**
     * Конвертировать значение из типа Т в тип R.
     *
     * @param value
     *            значение для конвертации
     * @return значение из типа R
     */
    R convert(T value);

}
