package com.calbeto.data.api.marshalling;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class ConfigurableMarshallerFactory implements MarshallerFactory {

    private Map<PayloadForm, Marshaller> marshallers;

    private Map<PayloadForm, Unmarshaller> unmarshallers;

    public Marshaller getMarshaller(PayloadForm payloadFormat) {
        // Returns null both when no map was set and when the form has no entry.
        return marshallers != null ? marshallers.get(payloadFormat) : null;
    }

    public Unmarshaller getUnmarshaller(PayloadForm payloadForm) {
        return unmarshallers != null ? unmarshallers.get(payloadForm) : null;
    }

    public void setMarshallers(Map<PayloadForm, Marshaller> marshallers) {
        // Copies the caller's map, so later changes to it have no effect; a null map, key or value
        // throws.
        this.marshallers = new ConcurrentHashMap<PayloadForm, Marshaller>(marshallers);
    }

    public void setUnmarshallers(Map<PayloadForm, Unmarshaller> unmarshallers) {
        this.unmarshallers = new ConcurrentHashMap<PayloadForm, Unmarshaller>(unmarshallers);
    }
}
