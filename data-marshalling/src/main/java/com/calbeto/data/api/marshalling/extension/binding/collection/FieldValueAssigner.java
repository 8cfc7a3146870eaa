/*
 * Writes a replacement value into a named property of a fixed parent object, which is how a grown
 * array gets stored back into its bean field.
 */
package com.calbeto.data.api.marshalling.extension.binding.collection;

import com.calbeto.data.api.marshalling.extension.util.BeanPropertyUtils;

public class FieldValueAssigner implements ValueAssigner {

    private Object parentObject;
    private String fieldName;

    public FieldValueAssigner(String fieldName, Object parentObject) {

        // Both arguments are checked up front, so a bad setup fails at construction instead of at
        // the first assignment.
        if (fieldName == null || parentObject == null)
            throw new NullPointerException();

        this.fieldName = fieldName;
        this.parentObject = parentObject;
    }

    public void assignValue(Object value) throws AssignmentException {
        try {
            BeanPropertyUtils.setSimpleProperty(parentObject,
                    fieldName, value);
        } catch (Exception e) {
            // The message names the parent class and the field, and the original exception is kept
            // as the cause.
            throw new AssignmentException(
                    String.format("Error assigning value to field {%s}.%s", parentObject.getClass().getName(), fieldName),
                    e);
        }
    }
}
