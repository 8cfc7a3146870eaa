package com.calbeto.data.api.marshalling.convert;

/**
 * Implemented by classes that convert to and from some type and String.
 */
public interface Converter<M, O> {

    /**
     * Tells the marshaller which JSON value type M holds. Converters in this package pair String
     * with String, Number with Number, and Boolean with Boolean.
     */
    public static enum MarshalledForm {String, Number, Boolean};

    /**
     * This returns the "form" of the marshalled representation.
     *
     * @return "Number" if the marshalled form is a number, "String" if the
     * marshalled form is a string, "Boolean" if the marshalled form is a boolean.
     */
    MarshalledForm getMarshalledForm();

    /**
     * Converts the object passed into a type that JSONObject can operate on.
     *
     * @param objectValue
     * @return
     */
    M convertToMarshalledJsonForm(O objectValue);

    /**
     * Convert the passed object into a String
     *
     * @param objectValue
     * @return
     */
    String convertToString(O objectValue);

    /**
     * Convert the marshalled form of the object passed into a real
     * data object
     *
     * @param marshalledValue
     * @return
     */
    O convertFromMarshalledJsonForm(M marshalledValue);

    /**
     * Convert a string into a real data object
     *
     * @param stringValue
     * @return
     */
    O convertFromString(String stringValue);
}
