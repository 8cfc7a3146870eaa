/*
 * Single-method contract for rendering a value of type T as a string; PublicIdToStringConverter
 * implements it.
 */
package com.calbeto.data.api.marshalling.convert;

public interface ToStringConverter<T> {
    String convertToString(T value);
}
