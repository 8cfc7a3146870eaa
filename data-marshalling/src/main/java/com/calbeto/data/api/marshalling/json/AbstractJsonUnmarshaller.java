/*
 * Reads entry fields from a JsonStreamReader into a newly created Entry, for subclasses to use.
 * The static initializer loads the extension profile, the JSON converters and a table of bindings
 * for the fixed base fields, keyed by the same unprefixed names the marshaller writes.
 * unmarshalSingleEntry reads elements until the object ends: unprefixed base names go to that
 * table, and any other element is tried against the extension profile and otherwise handed to the
 * custom value binding. Inside a feed, an isException element turns the result into an ErrorEntry,
 * which is thrown as a server exception once the object has been read.
 */
package com.calbeto.data.api.marshalling.json;

import com.calbeto.data.api.exception.DataServiceExceptionFactory;
import com.calbeto.data.api.marshalling.ErrorEntry;
import com.calbeto.data.api.marshalling.MarshallingException;
import com.calbeto.data.api.marshalling.MarshallingUtils;
import com.calbeto.data.api.marshalling.PayloadForm;
import com.calbeto.data.api.marshalling.SchemaVersion;
import com.calbeto.data.api.marshalling.convert.Converter;
import com.calbeto.data.api.marshalling.convert.ConverterRegistry;
import com.calbeto.data.api.marshalling.custom.DataObjectCustomValueAccess;
import com.calbeto.data.api.marshalling.custom.JsonCustomValueBinding;
import com.calbeto.data.api.marshalling.extension.ExtensionDefinitionException;
import com.calbeto.data.api.marshalling.extension.ExtensionProfile;
import com.calbeto.data.api.marshalling.extension.ExtensionProfileManager;
import com.calbeto.data.api.marshalling.extension.OverridableName;
import com.calbeto.data.api.marshalling.extension.binding.FieldBinding;
import com.calbeto.data.api.marshalling.extension.binding.SimpleValueBinding;
import com.calbeto.data.api.marshalling.extension.handler.json.JsonSimpleValueHandler;
import com.calbeto.data.api.marshalling.json.stream.JsonElement;
import com.calbeto.data.api.marshalling.json.stream.JsonFormatException;
import com.calbeto.data.api.marshalling.json.stream.JsonStreamReader;
import com.calbeto.data.api.marshalling.json.stream.JsonStreamWriter;
import com.calbeto.data.api.objects.Entry;

import java.io.IOException;
import java.net.URI;
import java.util.Date;
import java.util.HashMap;

/**
 * Convenience class with fields and methods common to all unmarshallers
 */
public abstract class AbstractJsonUnmarshaller {
    /**
     * Any ExtensionDefinitionException while loading the profile is rethrown unchecked below, so
     * the class fails to initialize.
     */
    protected static final ExtensionProfile extensionProfile;
    protected static final Converter stringConverter;
    protected static final Converter longConverter;
    protected static final Converter booleanConverter;
    protected static final Converter dateConverter;
    protected static final Converter uriConverter;
    /**
     * Maps an unprefixed JSON field name to the binding that parses it into the entry; every key
     * added below has a non-null binding.
     */
    protected static final HashMap<String, FieldBinding<JsonStreamReader, JsonStreamWriter>> entryBindings;
    protected static final JsonCustomValueBinding dataObjectCustomValueBinding;

    static {
        try {
            extensionProfile = ExtensionProfileManager.getInstance().getExtensionProfile();
        } catch (ExtensionDefinitionException e) {
            throw new RuntimeException(e);
        }
        stringConverter = ConverterRegistry.getInstance(PayloadForm.JSON).getConverter(String.class);
        longConverter = ConverterRegistry.getInstance(PayloadForm.JSON).getConverter(Long.class);
        booleanConverter = ConverterRegistry.getInstance(PayloadForm.JSON).getConverter(Boolean.class);
        dateConverter = ConverterRegistry.getInstance(PayloadForm.JSON).getConverter(Date.class);
        uriConverter = ConverterRegistry.getInstance(PayloadForm.JSON).getConverter(URI.class);

        entryBindings = new HashMap<String, FieldBinding<JsonStreamReader, JsonStreamWriter>>();
        dataObjectCustomValueBinding = new JsonCustomValueBinding(new DataObjectCustomValueAccess());

        // Each binding pairs a field name with the converter that fixes the parsed type: for
        // example "version" is read through longConverter into a Long, and "added" through
        // dateConverter into a Date.
        entryBindings.put("id",               new SimpleValueBinding<JsonStreamReader, JsonStreamWriter>("id",               new JsonSimpleValueHandler(null, new OverridableName("id"),               uriConverter)));
        entryBindings.put("guid",             new SimpleValueBinding<JsonStreamReader, JsonStreamWriter>("guid",             new JsonSimpleValueHandler(null, new OverridableName("guid"),             stringConverter)));
        entryBindings.put("updated",          new SimpleValueBinding<JsonStreamReader, JsonStreamWriter>("updated",          new JsonSimpleValueHandler(null, new OverridableName("updated"),          dateConverter)));
        entryBindings.put("title",            new SimpleValueBinding<JsonStreamReader, JsonStreamWriter>("title",            new JsonSimpleValueHandler(null, new OverridableName("title"),            stringConverter)));
        entryBindings.put("author",           new SimpleValueBinding<JsonStreamReader, JsonStreamWriter>("author",           new JsonSimpleValueHandler(null, new OverridableName("author"),           stringConverter)));
        entryBindings.put("description",      new SimpleValueBinding<JsonStreamReader, JsonStreamWriter>("description",      new JsonSimpleValueHandler(null, new OverridableName("description"),      stringConverter)));
        entryBindings.put("added",            new SimpleValueBinding<JsonStreamReader, JsonStreamWriter>("added",            new JsonSimpleValueHandler(null, new OverridableName("added"),            dateConverter)));
        entryBindings.put("ownerId",          new SimpleValueBinding<JsonStreamReader, JsonStreamWriter>("ownerId",          new JsonSimpleValueHandler(null, new OverridableName("ownerId"),          uriConverter)));
        entryBindings.put("addedByUserId",    new SimpleValueBinding<JsonStreamReader, JsonStreamWriter>("addedByUserId",    new JsonSimpleValueHandler(null, new OverridableName("addedByUserId"),    uriConverter)));
        entryBindings.put("updatedByUserId",  new SimpleValueBinding<JsonStreamReader, JsonStreamWriter>("updatedByUserId",  new JsonSimpleValueHandler(null, new OverridableName("updatedByUserId"),  uriConverter)));
        entryBindings.put("version",          new SimpleValueBinding<JsonStreamReader, JsonStreamWriter>("version",          new JsonSimpleValueHandler(null, new OverridableName("version"),          longConverter)));
        entryBindings.put("locked",           new SimpleValueBinding<JsonStreamReader, JsonStreamWriter>("locked",           new JsonSimpleValueHandler(null, new OverridableName("locked"),           booleanConverter)));
    }

    /**
     * The loop stops at the first ObjectEnd it meets, so the caller is expected to have consumed
     * the entry's opening element already; each binding consumes its own value, including nested
     * structures.
     */
    protected <E extends Entry> E unmarshalSingleEntry(
            JsonStreamReader reader, Class<E> entryClass, SchemaVersion schemaVersion, boolean inFeed) throws IOException, JsonFormatException, ExtensionDefinitionException, MarshallingException {
        // The entry class must be instantiable through a no-argument constructor, or createObject
        // throws a MarshallingException.
        Entry entry = createObject(entryClass);

        for (JsonElement element = reader.nextElement(); element != null && element.type != JsonElement.Type.ObjectEnd; element = reader.nextElement()) {
            // A prefixed element never reaches this table, even when its local name matches a base
            // field.
            if (element.prefix == null && entryBindings.containsKey(element.name)) {
                FieldBinding<JsonStreamReader, JsonStreamWriter> entryBinding = entryBindings.get(element.name);
                if (entryBinding == null)  {
                    MarshallingUtils.skipElement(reader, element.type);
                } else {
                    entryBinding.unmarshalTo(entry, reader);
                }
            } else {
                // Check for exception element
                if(inFeed
                        && (element.prefix == null)
                        && ("isException".equals(element.name))) {
                    // Only the title and description already read are copied to the new
                    // ErrorEntry; fields read after this element land on the ErrorEntry itself.
                    ErrorEntry errorEntry = new ErrorEntry();
                    errorEntry.setTitle(entry.getTitle());
                    errorEntry.setDescription(entry.getDescription());
                    entry = errorEntry;
                }

                // The prefix is resolved to a namespace for the profile lookup; when the profile
                // has no binding, the custom value binding consumes the element instead.
                if (!unmarshalExtension(reader, entry, reader.getNamespace(element.prefix), element.name, schemaVersion)) {
                    dataObjectCustomValueBinding.unmarshalTo(entry, reader);
                }
            }
        }
        // The exception is raised only after the whole object has been read, so fields that follow
        // isException, such as the response code, are already set on the ErrorEntry.
        if(inFeed && entry instanceof ErrorEntry) {
            throw DataServiceExceptionFactory.createServerException((ErrorEntry)entry, ((ErrorEntry)entry).getResponseCode());
        }
        // Outside a feed the entry is never replaced, and inside a feed a replaced entry throws
        // above, so the returned object is always an instance of entryClass.
        return (E)entry;
    }

    protected boolean unmarshalExtension(JsonStreamReader reader, Object parentObject, String namespace, String elementName, SchemaVersion schemaVersion) throws ExtensionDefinitionException, MarshallingException {
        // The lookup uses the runtime class of the parent object, so subclasses can carry their
        // own bindings.
        FieldBinding<JsonStreamReader, JsonStreamWriter> fieldBinding = extensionProfile.getFieldBinding(parentObject.getClass(), namespace, elementName, schemaVersion, PayloadForm.JSON);
        if (fieldBinding == null) {
            return false;
        }
        // The binding reads the element's value from the reader and sets it on the parent.
        fieldBinding.unmarshalTo(parentObject, reader);
        return true;
    }

    /**
     * Any failure from newInstance, for example a missing public no-argument constructor, is
     * wrapped in a MarshallingException carrying the original message.
     */
    protected <T> T createObject(Class<T> clazz) throws MarshallingException {
        try {
            return clazz.newInstance();
        } catch (Exception e) {
            throw new MarshallingException(e.getMessage(), e);
        }
    }
}
