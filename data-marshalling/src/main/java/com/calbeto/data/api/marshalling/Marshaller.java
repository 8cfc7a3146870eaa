package com.calbeto.data.api.marshalling;

import java.io.OutputStream;

/**
 * Implementations turn an object into one of the payload forms.
 */
public interface Marshaller {

    /**
     * Used by the three-argument marshal method.
     */
    public static final String DEFAULT_ENCODING = "UTF-8";

    /**
     * Marshals the specified object into the output stream using the default encoding.
     * @param objectToMarshal the object to marshal into the output stream
     * @param output stream to receive the converted data
     * @param context information about the current instance during marshalling
     * @throws MarshallingException if the marshalling fails
     */
    void marshal(Object objectToMarshal, OutputStream output, MarshallingContext context) throws MarshallingException;
    
    /**
     * Marshals the specified object into the output stream using the specified encoding.
     * @param objectToMarshal the object to marshal into the output stream
     * @param output stream to receive the converted data
     * @param context information about the current instance during marshalling
     * @param encoding character encoding to be used
     * @throws MarshallingException if the marshalling fails
     */
    void marshal(Object objectToMarshal, OutputStream output, MarshallingContext context, String encoding) throws MarshallingException;

}
