/*
 * Represents a Duration in JSON as a number of seconds, possibly fractional, and reads it back by
 * scaling to milliseconds.
 */
package com.calbeto.data.api.marshalling.convert;

import com.calbeto.data.api.objects.type.Duration;

public class JsonDurationConverter extends AbstractConverter<Number, Duration> {
    public MarshalledForm getMarshalledForm() {
        return MarshalledForm.Number;
    }

    @Override
    public Number convertToMarshalledJsonForm(Duration value) {
        // Floating-point division keeps the sub-second part, so 1500 ms becomes 1.5.
        return value.toMillis() / 1000.0;
    }

    @Override
    public String convertToString(Duration value) {
        return convertToMarshalledJsonForm(value).toString();
    }

    @Override
    public Duration convertFromMarshalledJsonForm(Number value) {
        Double millis = value.doubleValue() * 1000.0;
        // longValue truncates toward zero, so 1.0005 seconds gives 1000 ms and not 1001.
        return Duration.fromMillis(millis.longValue());
    }

    @Override
    public Duration convertFromString(String value) {
        // Double.valueOf accepts forms such as "2.5" or "1e3", and commas are not stripped here.
        return convertFromMarshalledJsonForm(Double.valueOf(value));
    }
}
