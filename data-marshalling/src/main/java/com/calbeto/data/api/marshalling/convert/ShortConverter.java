/*
 * Passes Short values through as JSON numbers and parses every incoming number or string from its
 * text after commas are removed.
 */
package com.calbeto.data.api.marshalling.convert;

public class ShortConverter extends AbstractConverter<Number, Short> {
    @Override
    public MarshalledForm getMarshalledForm() {
        return MarshalledForm.Number;
    }

    @Override
    public Number convertToMarshalledJsonForm(Short value) {
        return value;
    }

    @Override
    public Short convertFromMarshalledJsonForm(Number value) {
        // Even Short inputs go through text, and a value outside -32768..32767, such as 40000,
        // makes Short.valueOf throw NumberFormatException.
        return convertFromString(value.toString());
    }

    @Override
    public Short convertFromString(String value) {
        return Short.valueOf(removeCommas(value));
    }
}
