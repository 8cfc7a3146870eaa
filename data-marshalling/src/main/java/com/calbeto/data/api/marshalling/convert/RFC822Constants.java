package com.calbeto.data.api.marshalling.convert;

/**
 * Constants for RFC-822 timestamp format.
 */
public class RFC822Constants {
    /**
     * This is a SimpleDateFormat pattern; day and month names follow the formatter's locale.
     */
    public static final String RFC822_TIMESTAMP_FORMAT = "EEE, dd MMM yyyy HH:mm:ss z";

}
