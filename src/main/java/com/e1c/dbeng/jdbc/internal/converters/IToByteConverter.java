package com.e1c.dbeng.jdbc.internal.converters;

/**
 * Конвертер из типа T в byte.
 *
 * @param <T>
 *            входной тип
 */
public interface IToByteConverter<T> {

    /**
     * Конвертировать значение из типа Т в byte.
     *
     * @param value
     *            значение для конвертации
     * @return значение из типа byte
     */
    byte convert(T value);

}
