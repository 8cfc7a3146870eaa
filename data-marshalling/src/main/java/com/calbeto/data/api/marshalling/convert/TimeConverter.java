/*
 * Marshals a Time as a JSON string using its toString form and parses it back with
 * Time.fromString, so round trips depend on those two methods agreeing on one format.
 */
package com.calbeto.data.api.marshalling.convert;

import com.calbeto.data.api.objects.type.Time;

/**
 * Converts to/from Time objects.
 */
public class TimeConverter extends AbstractConverter<String, Time> {

    @Override
    public Converter.MarshalledForm getMarshalledForm() {
        return MarshalledForm.String;
    }

    @Override
    public String convertToMarshalledJsonForm(Time value) {
        return value.toString();
    }

    @Override
    public Time convertFromMarshalledJsonForm(String value) {
        // JSON input and plain string input share one parsing path.
        return convertFromString(value);
    }

    @Override
    public Time convertFromString(String value) {
        return Time.fromString(value);
    }
}
