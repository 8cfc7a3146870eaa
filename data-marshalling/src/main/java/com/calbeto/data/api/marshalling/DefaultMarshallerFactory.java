package com.calbeto.data.api.marshalling;

import com.calbeto.data.api.marshalling.atom.AtomMarshaller;
import com.calbeto.data.api.marshalling.atom.AtomUnmarshaller;
import com.calbeto.data.api.marshalling.json.JsonMarshaller;
import com.calbeto.data.api.marshalling.json.JsonUnmarshaller;
import com.calbeto.data.api.marshalling.rss.RSSMarshaller;
import com.calbeto.data.api.marshalling.rss.RSSUnmarshaller;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class DefaultMarshallerFactory implements MarshallerFactory {

    private Map<PayloadForm, Marshaller> marshallers;

    private Map<PayloadForm, Unmarshaller> unmarshallers;

    /**
     * All three forms are registered up front, so a lookup for any PayloadForm constant returns an
     * instance.
     */
    public DefaultMarshallerFactory() {
        this.initializeMarshallers();
    }

    /**
     * One instance per form is shared by every caller of this factory.
     */
    private void initializeMarshallers() {
        marshallers = new ConcurrentHashMap<PayloadForm, Marshaller>();
        marshallers.put(PayloadForm.ATOM, new AtomMarshaller());
        marshallers.put(PayloadForm.RSS, new RSSMarshaller());
        marshallers.put(PayloadForm.JSON, new JsonMarshaller());

        unmarshallers = new ConcurrentHashMap<PayloadForm, Unmarshaller>();
        unmarshallers.put(PayloadForm.ATOM, new AtomUnmarshaller());
        unmarshallers.put(PayloadForm.RSS, new RSSUnmarshaller());
        unmarshallers.put(PayloadForm.JSON, new JsonUnmarshaller());
    }

    public Marshaller getMarshaller(PayloadForm payloadFormat) {
        // A null form throws, because a ConcurrentHashMap does not accept null keys.
        return marshallers.get(payloadFormat);
    }

    public Unmarshaller getUnmarshaller(PayloadForm payloadForm) {
        return unmarshallers.get(payloadForm);
    }

}
