/*
 * Converts DateOnly values as strings in every direction, JSON included. Output uses the inherited
 * trimmed toString, so null gives null, and parsing goes to DateOnly.fromString.
 */
package com.calbeto.data.api.marshalling.convert;

import com.calbeto.data.api.objects.type.DateOnly;

public class DateOnlyConverter extends AbstractConverter<String, DateOnly> {

    @Override
    public MarshalledForm getMarshalledForm() {
        return MarshalledForm.String;
    }

    public String convertToMarshalledJsonForm(DateOnly value) {
        return convertToString(value);
    }

    public DateOnly convertFromMarshalledJsonForm(String value) {
        return convertFromString(value);
    }

    @Override
    public DateOnly convertFromString(String value) {
        return DateOnly.fromString(value);
    }
}
