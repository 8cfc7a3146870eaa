/*
 * Identity conversion between a String and its JSON string form.
 */
package com.calbeto.data.api.marshalling.convert;

/**
 * String converter.  Just returns the passed in value.
 */
public class StringConverter extends AbstractConverter<String, String> {
    public MarshalledForm getMarshalledForm() {
        return MarshalledForm.String;
    }

    public String convertToMarshalledJsonForm(String value) {
        return value;
    }

    public String convertFromMarshalledJsonForm(String value) {
        return value;
    }

    @Override
    public String convertFromString(String value) {
        // Unlike the JSON-side method, which returns null unchanged, string parsing rejects null
        // with a NullPointerException that carries a message.
        if (value == null) {
            throw new NullPointerException("value may not be null");
        }
        return value;
    }
}
