/*
 * Declares how request and response bodies convert to data objects. It has get and set accessors
 * for the marshaller and unmarshaller. It reads a response stream either into a feed of entries or
 * into a single entry. It writes an object out as a stream for the request body. Each translation
 * takes a schema version given as a string.
 */
package com.calbeto.data.api.client;

import com.calbeto.data.api.marshalling.Marshaller;
import com.calbeto.data.api.marshalling.MarshallingException;
import com.calbeto.data.api.marshalling.Unmarshaller;
import com.calbeto.data.api.objects.Entry;
import com.calbeto.data.api.objects.Feed;
import com.calbeto.module.exception.RuntimeServiceException;

import java.io.InputStream;

public interface HttpPayloadTranslatorFactory {

    Marshaller getMarshaller() throws RuntimeServiceException;

    void setMarshaller(Marshaller marshaller);

    Unmarshaller getUnmarshaller() throws RuntimeServiceException;

    void setUnmarshaller(Unmarshaller unmarshaller);

    <L extends Feed<E>,E extends Entry>L translateResponseToListObject(InputStream in, Class<L> listClass, Class<E> entryClass, String schemaVersion) throws MarshallingException;

    <E extends Entry>E translateResponseToEntryObject(InputStream in, Class<E> clazz, String schemaVersion) throws MarshallingException;

    /**
     * Serializes requestObject into a request body stream for the given schema version.
     */
    InputStream translateObjectToRequest(Object requestObject, String schemaVersion) throws MarshallingException;

}
