package com.calbeto.data.api.marshalling;

/**
 * Either method may return null for a form that has no entry.
 */
public interface MarshallerFactory {

    public Marshaller getMarshaller(PayloadForm payloadFormat);
    public Unmarshaller getUnmarshaller(PayloadForm payloadFormat);

}
