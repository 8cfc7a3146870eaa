/*
 * Turns a string into a Date by trying, in order, epoch milliseconds, an XML Schema lexical
 * date-time, and then the DateTimeFormat pattern list. Each attempt returns null on failure so the
 * next one runs, and only when all three fail is an IllegalArgumentException thrown. Because
 * digits are tried first, an all-digit string that would fit the yyyyMMdd pattern is read as
 * milliseconds and never reaches DateTimeFormat.
 */
package com.calbeto.data.api.marshalling.convert;

import java.text.ParseException;
import java.util.Date;
import java.util.GregorianCalendar;

import javax.xml.datatype.DatatypeConfigurationException;
import javax.xml.datatype.DatatypeFactory;
import javax.xml.datatype.XMLGregorianCalendar;

public class DateTimeFromStringConverter implements FromStringConverter
{
	
	private static DatatypeFactory factory;
	
	static 
	{
		try
		{
			factory = DatatypeFactory.newInstance();
		}
		catch ( DatatypeConfigurationException e )
		{
			// Failure here makes class initialization fail, so the converter cannot be loaded at
			// all rather than failing per call.
			throw new RuntimeException( e );
		}
	}

	public Object convertFromString( String stringValue )
	{
		if ( stringValue == null )
		{
			throw new NullPointerException( "stringValue may not be null" );
		}
		
		//Try a few different formats
		Date timestamp = attemptParseAsMilliseconds( stringValue );
		if ( timestamp == null )
		{
			timestamp = attemptParseXsdDate(stringValue);
		}
		if ( timestamp == null )
		{
			timestamp = attemptParseWithFormats( stringValue );
		}
		if ( timestamp == null )
		{
			throw new IllegalArgumentException(String.format( "Invalid timestamp string: %s", stringValue ) );
		}
		
		// Every successful path passes through AbstractConverter.truncateMillis, the same step the
		// RFC 822 and XSD formatters apply before writing.
		return AbstractConverter.truncateMillis( timestamp );
	}
	
	private Date attemptParseXsdDate( String stringValue )
	{
        try
        {
            // Any exception, including IllegalArgumentException for text that is not XML Schema
            // lexical form, yields null. A value without a zone is converted in the JVM default
            // zone.
            XMLGregorianCalendar xmlCalendar = factory.newXMLGregorianCalendar(stringValue);
            GregorianCalendar gregorianCalendar = xmlCalendar.toGregorianCalendar();
            return gregorianCalendar.getTime();
        }
        catch ( Exception e )
        {
            return null;
        }
	}
	
	private Date attemptParseWithFormats( String stringValue )
	{
		try
		{
			return DateTimeFormat.parse( stringValue );
		}
		catch ( ParseException parseError )
		{
            return null;
        }
	}
	
	private Date attemptParseAsMilliseconds( String stringValue )
	{
		try
		{
			// Accepts negative values; text with commas or beyond the long range throws
			// NumberFormatException and falls through to the next parser.
			long milliseconds = Long.parseLong( stringValue );
			return new Date( milliseconds );
		}
		catch ( NumberFormatException parseError )
		{
            return null;
		}
	}

}
