/*
 * Reads a value of type T from its string form.
 */
package com.calbeto.data.api.marshalling.convert;

public interface FromStringConverter<T>
{
	T convertFromString( String stringValue );
}
