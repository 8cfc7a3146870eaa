/*
 * Formats any value with its own toString; a null value throws NullPointerException.
 */
package com.calbeto.data.api.marshalling.convert;

public class DefaultToStringConverter implements ToStringConverter
{
	@Override
	public String convertToString( Object objectValue )
	{
		return objectValue.toString();
	}
}
