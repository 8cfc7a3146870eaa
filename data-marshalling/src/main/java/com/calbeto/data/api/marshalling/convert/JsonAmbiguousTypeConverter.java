/*
 * Keeps strings as they are in both directions and turns any marshalled JSON value into its
 * toString text. getMarshalledForm returns null rather than a MarshalledForm constant.
 */
package com.calbeto.data.api.marshalling.convert;

public class JsonAmbiguousTypeConverter implements Converter<Object, String>
{

	@Override
	public String convertFromMarshalledJsonForm( Object value )
	{
		// A Number 5 becomes "5" and a Boolean true becomes "true"; a null value throws
		// NullPointerException.
		return value.toString();
	}

	@Override
	public String convertFromString( String value )
	{
		return value.toString();
	}

	@Override
	public MarshalledForm getMarshalledForm()
	{
		return null;
	}

	@Override
	public Object convertToMarshalledJsonForm( String value )
	{
		return value;
	}

	@Override
	public String convertToString( String value )
	{
		return value;
	}

}
