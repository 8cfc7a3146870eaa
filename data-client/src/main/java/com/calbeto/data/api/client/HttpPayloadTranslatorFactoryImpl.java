/*
 * Converts between byte streams and data objects with a marshaller and unmarshaller pair, taken
 * from a MarshallerFactory for one payload form. Outgoing objects are marshalled into a memory
 * buffer and returned as a readable stream. The marshalling context carries the parsed schema
 * version. For a DataObject, or a feed whose entries are all DataObjects, it also carries the
 * custom fields built from their custom-value keys. Incoming streams go straight to the
 * unmarshaller as a feed or an entry. Setters can replace either collaborator, and the getters
 * throw when one is null.
 */
package com.calbeto.data.api.client;

import com.calbeto.data.api.client.exception.ClientException;
import com.calbeto.data.api.marshalling.CustomFieldContext;
import com.calbeto.data.api.marshalling.Marshaller;
import com.calbeto.data.api.marshalling.MarshallerFactory;
import com.calbeto.data.api.marshalling.MarshallingContext;
import com.calbeto.data.api.marshalling.MarshallingException;
import com.calbeto.data.api.marshalling.PayloadForm;
import com.calbeto.data.api.marshalling.SchemaVersion;
import com.calbeto.data.api.marshalling.Unmarshaller;
import com.calbeto.data.api.objects.DataObject;
import com.calbeto.data.api.objects.Entry;
import com.calbeto.data.api.objects.Feed;
import com.calbeto.data.api.objects.FieldInfo;
import com.calbeto.data.field.api.data.objects.Field;
import com.calbeto.module.exception.RuntimeServiceException;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.Collection;
import java.util.Set;
import java.util.TreeSet;

public class HttpPayloadTranslatorFactoryImpl implements HttpPayloadTranslatorFactory {
    private Marshaller marshaller;
    private Unmarshaller unmarshaller;

    public HttpPayloadTranslatorFactoryImpl(final MarshallerFactory marshallerFactory) {
        // ATOM is the payload form used when none is given.
        this(marshallerFactory, PayloadForm.ATOM);
    }

    public HttpPayloadTranslatorFactoryImpl(final MarshallerFactory marshallerFactory, final PayloadForm payloadForm) {
        unmarshaller = marshallerFactory.getUnmarshaller(payloadForm);
        marshaller = marshallerFactory.getMarshaller(payloadForm);
    }

    @Override
    public InputStream translateObjectToRequest(Object requestObject, String schemaVersion) throws MarshallingException {
        // The whole payload is buffered in memory, so the returned stream needs no further
        // marshaller calls.
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        // Unlike translateResponseToEntryObject, the version string is parsed here without a null
        // check.
        marshaller.marshal(requestObject, buffer, new MarshallingContext(SchemaVersion.fromString(schemaVersion), true, false, createFieldContext(requestObject)));
        return new ByteArrayInputStream(buffer.toByteArray());
    }

    private CustomFieldContext createFieldContext(Object feedOrEntry) {
        // The field collection stays null for any object that is neither a Feed nor a DataObject,
        // and the context is then null.
        Collection<Field> fields = null;
        if(feedOrEntry instanceof Feed){
            fields = getFields((Feed) feedOrEntry);
        }
        else if(feedOrEntry instanceof DataObject){
            fields = getFields((DataObject)feedOrEntry);
        }
        CustomFieldContext customFieldContext = null;
        // A null context is passed on when no fields could be collected. An empty feed gives an
        // empty set, which still creates a context.
        if (fields != null) {
            customFieldContext = new CustomFieldContext();
            customFieldContext.addFields(fields);
        }
        return customFieldContext;
    }

    private Collection<Field> getFields(Feed feed) {
        // The TreeSet uses Field's natural ordering, so a field used by several entries appears
        // only once.
        Set<Field> fields = new TreeSet<Field>();
        for (Object entry : feed.getEntries()) {
            if (entry instanceof DataObject) {
                DataObject dataObject = (DataObject) entry;
                fields.addAll(getFields(dataObject));
            } else {
                // One entry that is not a DataObject drops the whole feed's field set, so no field
                // context is sent.
                return null;
            }
        }
        return fields;
    }

    private Set<Field> getFields(DataObject dataObject) {
        Set<Field> fields = new TreeSet<Field>();
        if (dataObject.getCustomValues() != null) {
            // Only the keys of the custom values are read. Each FieldInfo becomes a Field carrying
            // its name, namespace and namespace prefix.
            for (FieldInfo fieldInfo : dataObject.getCustomValues().keySet()) {
                Field field = new Field();
                field.setFieldName(fieldInfo.getFieldName());
                field.setNamespace(fieldInfo.getNamespace());
                field.setNamespacePrefix(fieldInfo.getNamespacePrefix());
                fields.add(field);
            }
        }
        return fields;
    }

    @Override
    public <L extends Feed<E>, E extends Entry> L translateResponseToListObject(InputStream in, Class<L> listClass, Class<E> entryClass, String schemaVersion) throws MarshallingException {
        // The version string goes straight to SchemaVersion.fromString, with no null guard.
        return unmarshaller.unmarshalFeed(in, listClass, entryClass, SchemaVersion.fromString(schemaVersion));
    }

    @Override
    public <E extends Entry> E translateResponseToEntryObject(final InputStream in, final Class<E> clazz, final String schemaVersion) throws MarshallingException {
        // A null version string reaches the unmarshaller as a null SchemaVersion instead of being
        // parsed.
        SchemaVersion version = schemaVersion == null? null : SchemaVersion.fromString(schemaVersion);
        return unmarshaller.unmarshalEntry(in, clazz, version);
    }

    @Override
    public Marshaller getMarshaller() throws RuntimeServiceException {
        // Only the getters check for null; the translate methods use the fields directly.
        if (marshaller == null) {
            throw new ClientException("Marshaller is null, be sure to call setMarshaller() with your implementation.");
        }
        return marshaller;
    }

    @Override
    public Unmarshaller getUnmarshaller() throws RuntimeServiceException {
        if (unmarshaller == null) {
            throw new ClientException("Unmarshaller is null, be sure to call setUnmarshaller() with your implementation.");
        }
        return unmarshaller;
    }

    @Override
    public void setMarshaller(final Marshaller marshaller) {
        this.marshaller = marshaller;
    }

    @Override
    public void setUnmarshaller(final Unmarshaller unmarshaller) {
        this.unmarshaller = unmarshaller;
    }
}
