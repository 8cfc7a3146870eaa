package com.calbeto.data.api.marshalling.extension.binding;

import com.calbeto.data.api.marshalling.MarshallingContext;
import com.calbeto.data.api.marshalling.MarshallingException;
import com.calbeto.data.api.marshalling.extension.handler.FieldHandler;

/**
 * Strategy object that corresponds to a single field of an object.
 */
public interface FieldBinding<R, W> {

    /**
     * Obtain field name.
     * @return field name.
     */
    String getFieldName();

    /**
     * Get the value handler that marshalls/unmarshalls the field value.
     * @return value handler.
     */
    FieldHandler<?,R,W> getValueHandler();

    /**
     * Unmarshall the object from the input stream to a field of <code>parentObject</code>
     *
     * @param parentObject object that contains the field unmarshalling to
     * @param inputStream input stream to read object from
     */
    void unmarshalTo(Object parentObject, R inputStream)
            throws MarshallingException;

    /**
     * Marshall field from <code>parentObject</code> to the output stream.
     *
     * @param parentObject   object that contains the field marshalling from
     * @param outputStream   output stream to write object to
     * @param marshalContext context for marshall operation
     */
    void marshalFrom(Object parentObject, W outputStream,
                     MarshallingContext marshalContext)
            throws MarshallingException;

}
