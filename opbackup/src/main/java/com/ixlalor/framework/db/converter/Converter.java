/*
 * Single-method interface, so converters can be written as lambdas, as ConverterRegistry does.
 */
package com.ixlalor.framework.db.converter;

/** Turns a field value into the value stored in its column. */
public interface Converter {
    Object convert(Object fieldValue);
}
