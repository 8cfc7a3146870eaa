/*
 * Maps java.util.Date to a JSON number of epoch milliseconds and back, passing every outgoing and
 * incoming value through the inherited truncateMillis. Strings are tried first as a plain long and
 * then as an XSD date-time read by one shared DatatypeFactory. If both readings fail, an
 * IllegalArgumentException naming the input is thrown.
 */
package com.calbeto.data.api.marshalling.convert;

import java.util.Date;
import java.util.GregorianCalendar;

import javax.xml.datatype.DatatypeConfigurationException;
import javax.xml.datatype.DatatypeFactory;
import javax.xml.datatype.XMLGregorianCalendar;

/**
 * Milliseconds since the unix epoch.
 * Strings are read as a plain millisecond number or, failing that, as an XSD date-time.
 */
public class JsonDateConverter extends AbstractConverter<Number, Date> {
    /**
     * Shared by all instances and assigned once in the static block, before any instance can
     * parse.
     */
    private static DatatypeFactory factory;

    // Created statically, so a factory configuration failure surfaces when the class is loaded
    static {
        try {
            factory = DatatypeFactory.newInstance();
        } catch (DatatypeConfigurationException e) {
            throw new RuntimeException(e);
        }
    }

    @Override
    public MarshalledForm getMarshalledForm() {
        return MarshalledForm.Number;
    }

    @Override
    public Number convertToMarshalledJsonForm(Date value) {
        return truncateMillis(value).getTime();
    }

    @Override
    public String convertToString(Date value) {
        return convertToMarshalledJsonForm(value).toString();
    }

    @Override
    public Date convertFromMarshalledJsonForm(Number value) {
        return truncateMillis(new Date(value.longValue()));
    }

    @Override
    public Date convertFromString(String value) {
        // The order matters: a digit-only string such as "1500" is always taken as milliseconds
        // and never reaches the XSD parser.
        Date date = parseMilliseconds(value);
        if (date == null) {
            date = parseXsdDate(value);
        }
        // A null string also ends here, because Long.parseLong throws NumberFormatException for it
        // and the XSD path catches the factory's exception, so the message reads "Invalid date
        // string: null".
        if (date == null) {
            throw new IllegalArgumentException(String.format("Invalid date string: %s", value));
        }
        return truncateMillis(date);
    }

    private Date parseXsdDate(String value) {
        try {
            XMLGregorianCalendar xmlCalendar = factory.newXMLGregorianCalendar(value);
            GregorianCalendar gregorianCalendar = xmlCalendar.toGregorianCalendar();
            return gregorianCalendar.getTime();
        } catch (Exception e) {
            return null;
        }
    }

    private Date parseMilliseconds(String value) {
        try {
            return new Date(Long.parseLong(value));
        } catch (NumberFormatException parseError) {
            return null;
        }
    }
}
