package com.calbeto.data.api.marshalling;

/**
 * The payload formats supported by the API.
 */
public enum PayloadForm {

    /**
     * Each constant keys one marshaller and one unmarshaller in DefaultMarshallerFactory.
     */
    ATOM,
    RSS,
    JSON
}
