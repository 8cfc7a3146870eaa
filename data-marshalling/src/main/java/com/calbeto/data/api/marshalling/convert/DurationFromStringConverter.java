/*
 * Reads a Duration from text through Duration.fromString, rejecting null with NullPointerException
 * before delegating.
 */
package com.calbeto.data.api.marshalling.convert;

import com.calbeto.data.api.objects.type.Duration;

public class DurationFromStringConverter implements FromStringConverter<Duration>
{
	@Override
	public Duration convertFromString( String stringValue )
	{
		if ( stringValue == null )
		{
			throw new NullPointerException( "stringValue may not be null" );
		}
		
		return Duration.fromString( stringValue );
	}

}
