/*
 * Builds a string-form converter from two halves: output goes through the given ToStringConverter
 * and parsing through the FromStringConverter. Because of this, the JSON form is identical to the
 * plain string form. The registries pair converters this way for Date and Duration.
 */
package com.calbeto.data.api.marshalling.convert;

public class ComposedConverter implements Converter<String, Object> {

    private ToStringConverter toStringConverter;
    private FromStringConverter fromStringConverter;

    @Override
    public MarshalledForm getMarshalledForm() {
        return MarshalledForm.String;
    }

    /**
     * Neither half is checked here, so a null one only fails the first time its direction is used.
     */
    public ComposedConverter(ToStringConverter toStringConverter, FromStringConverter fromStringConverter) {
        this.toStringConverter = toStringConverter;
        this.fromStringConverter = fromStringConverter;
    }

    @Override
    public String convertToMarshalledJsonForm(Object objectValue) {
        return convertToString(objectValue);
    }

    @Override
    public String convertToString(Object objectValue) {
        return toStringConverter.convertToString(objectValue);
    }

    @Override
    public Object convertFromMarshalledJsonForm(String stringValue) {
        return convertFromString(stringValue);
    }

    @Override
    public Object convertFromString(String stringValue) {
        return fromStringConverter.convertFromString(stringValue);
    }
}
