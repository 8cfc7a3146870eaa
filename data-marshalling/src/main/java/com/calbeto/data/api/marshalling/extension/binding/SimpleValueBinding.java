/*
 * Binds one named bean property to a single value read or written by a FieldHandler. Unmarshal
 * asks the handler for a value and stores it in the property. Marshal reads the property and hands
 * it to the handler. Reflection failures in either direction surface as MarshallingException.
 */
package com.calbeto.data.api.marshalling.extension.binding;

import com.calbeto.data.api.marshalling.MarshallingContext;
import com.calbeto.data.api.marshalling.MarshallingException;
import com.calbeto.data.api.marshalling.extension.handler.FieldHandler;
import com.calbeto.data.api.marshalling.extension.util.BeanPropertyUtils;

/**
 * Simple binding where field value is marshalled as a single element.
 */
public class SimpleValueBinding<R,W> implements FieldBinding<R,W> {

    private String fieldName;
    private FieldHandler<Object,R,W> valueHandler;

    public SimpleValueBinding(String fieldName, FieldHandler<Object,R,W> valueHandler) {
        this.fieldName = fieldName;
        this.valueHandler = valueHandler;
    }

    public FieldHandler<Object,R,W> getValueHandler() {
        return valueHandler;
    }

    public String getFieldName() {
        return fieldName;
    }

    /**
         * {@inheritDoc}
         */
    public void unmarshalTo(Object parentObject, R inputStream)
            throws MarshallingException {
        Object value = valueHandler.unmarshal(inputStream);
        // Whatever the handler returns, null included, goes to setSimpleProperty with no check.
        setField(parentObject, value);
    }

    /**
     * {@inheritDoc}
     */
    public void marshalFrom(Object parentObject, W outputStream,
                            MarshallingContext marshalContext)
            throws MarshallingException {
        Object value = getField(parentObject);
        // A null property produces no output at all, so the handler is never asked to marshal
        // null.
        if (value != null)
            valueHandler.marshal(value, outputStream, marshalContext);
    }

    /**
     * Both helpers keep the original exception as the cause of the MarshallingException they
     * throw.
     */
    private Object getField(Object parentObject)
            throws MarshallingException {

        try {
            return BeanPropertyUtils.getSimpleProperty(parentObject,
                    fieldName);
        } catch (Exception e) {
            throw new MarshallingException(e);
        }
    }

    private void setField(Object parentObject, Object value)
            throws MarshallingException {

        try {
            BeanPropertyUtils.setSimpleProperty(parentObject,
                    fieldName, value);
        } catch (Exception e) {
            throw new MarshallingException(e);
        }
    }

}
