/*
 * Passes Long values through as JSON numbers unchanged; any other Number, and any string, is
 * parsed from its text after commas are removed.
 */
package com.calbeto.data.api.marshalling.convert;

/**
 * Numeric value; commas in the string form are removed before parsing.
 */
public class LongConverter extends AbstractConverter<Number, Long> {
    @Override
    public MarshalledForm getMarshalledForm() {
        return MarshalledForm.Number;
    }

    @Override
    public Number convertToMarshalledJsonForm(Long value) {
        return value;
    }

    @Override
    public Long convertFromMarshalledJsonForm(Number value) {
        if (value instanceof Long) {
            return (Long) value;
        } else {
            // Going through text means that a Double such as 3.0 becomes "3.0", which Long.valueOf
            // rejects with NumberFormatException.
            return convertFromString(value.toString());
        }
    }

    @Override
    public Long convertFromString(String value) {
        return Long.valueOf(removeCommas(value));
    }
}
