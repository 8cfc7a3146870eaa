package com.calbeto.data.api.marshalling.convert;

import com.calbeto.data.api.objects.type.TimeUtils;

import java.util.Date;

/**
 * Base implementation of type converter providing a default string conversion.
 */
public abstract class AbstractConverter<M, O> implements Converter<M, O> {
    @Override
    public String convertToString(O value) {
        // Null passes through as null; any other value's toString result is trimmed, so
        // surrounding whitespace never reaches the serialized string.
        return (value == null) ? null : value.toString().trim();
    }

    /**
     * Removes commas from a number string.
     *
     * @param value A number string with commas.
     * @return A number string without commas.
     */
    public static String removeCommas(String value) {
        return value.replace(",", "");
    }

    /**
     * Truncates milliseconds from a date.
     *
     * @param date - input date/time
     * @return - new date/time with the milliseconds truncated
     */
    public static Date truncateMillis(Date date) {
        // Floor division drops the sub-second part, e.g. 1500 ms becomes 1000 ms; before the
        // epoch it rounds down too, so -1500 becomes -2000.
        return new Date(Math.floorDiv(date.getTime(), TimeUtils.MILLIS_IN_SECOND) * TimeUtils.MILLIS_IN_SECOND);
    }
}
