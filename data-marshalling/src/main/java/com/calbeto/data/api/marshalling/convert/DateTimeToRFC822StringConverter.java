/*
 * Formats a Date with the RFC822Constants pattern in GMT after dropping milliseconds through
 * AbstractConverter.truncateMillis. A new formatter is built on each call, so no formatter state
 * is shared between callers, and a value that is not a Date throws ClassCastException at the cast.
 */
package com.calbeto.data.api.marshalling.convert;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

public class DateTimeToRFC822StringConverter implements ToStringConverter
{
	
	private static final String GMT_TIMEZONE = "GMT";
	
	@Override
	public String convertToString( Object objectValue )
	{
		DateFormat dateTimeFormatter = new SimpleDateFormat( RFC822Constants.RFC822_TIMESTAMP_FORMAT );
		dateTimeFormatter.setTimeZone( TimeZone.getTimeZone( GMT_TIMEZONE ) );
		return dateTimeFormatter.format( AbstractConverter.truncateMillis((Date)objectValue) );
	}
}
