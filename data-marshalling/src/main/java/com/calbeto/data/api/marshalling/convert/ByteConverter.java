/*
 * Converts Bytes, which are marshalled as JSON numbers. Commas are stripped from strings before
 * parsing, so "1,27" parses as 127.
 */
package com.calbeto.data.api.marshalling.convert;

public class ByteConverter extends AbstractConverter<Number, Byte> {

    @Override
    public MarshalledForm getMarshalledForm() {
        return MarshalledForm.Number;
    }

    @Override
    public Number convertToMarshalledJsonForm(Byte value) {
        return value.shortValue();
    }

    @Override
    public Byte convertFromMarshalledJsonForm(Number value) {
        // This goes through the string form, so a Number such as 127.0 or 300 fails with
        // NumberFormatException instead of being truncated.
        return convertFromString(value.toString());
    }

    @Override
    public Byte convertFromString(String value) {
        return Byte.valueOf(removeCommas(value));
    }
}
