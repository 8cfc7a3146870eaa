/*
 * Formats a Date as an XML Schema dateTime string in GMT without fractional seconds. The
 * GregorianCalendar is set to GMT before the time is assigned, then converted through the shared
 * DatatypeFactory, and the zero offset prints as Z.
 */
package com.calbeto.data.api.marshalling.convert;

import java.util.Date;
import java.util.GregorianCalendar;
import java.util.TimeZone;

import javax.xml.datatype.DatatypeConfigurationException;
import javax.xml.datatype.DatatypeFactory;
import javax.xml.datatype.XMLGregorianCalendar;

public class DateTimeToXSDStringConverter implements ToStringConverter<Date>
{
	private static final String GMT_TIMEZONE = "GMT";
	private static DatatypeFactory factory;

	static
	{
		try
		{
			factory = DatatypeFactory.newInstance();
		}
		catch ( DatatypeConfigurationException e )
		{
			throw new RuntimeException( e );
		}
	}
	
	@Override
	public String convertToString( Date objectValue )
	{
		GregorianCalendar calendar = new GregorianCalendar();
		calendar.setTimeZone( TimeZone.getTimeZone( GMT_TIMEZONE ) );
		calendar.setTime( AbstractConverter.truncateMillis( objectValue ) );
		XMLGregorianCalendar xmlCalendar = factory.newXMLGregorianCalendar( calendar );
		// Clearing this stops the zero milliseconds left by truncateMillis from still printing as
		// a fractional part.
		xmlCalendar.setFractionalSecond( null );
		return xmlCalendar.toXMLFormat();
	}
}
