/*
 * Reads a JSON array of change notifications into Notification objects. unmarshal opens a UTF-8
 * stream reader, unmarshalNotifications walks the array, and unmarshalNotification fills each
 * object's id, method and objectType through static bindings. The "entry" and "oldEntry" members
 * are read by unmarshalEntry, which chooses the entry class from the objectType already set on the
 * notification. Types with no known class fall back to UnknownDataObject carrying only generic
 * entry fields. The extension profile, entry bindings, converters and unmarshalSingleEntry come
 * from the inherited JSON unmarshaller.
 */
package com.calbeto.data.api.marshalling.notification;

import com.calbeto.data.api.marshalling.ErrorEntry;
import com.calbeto.data.api.marshalling.MarshallingException;
import com.calbeto.data.api.marshalling.MarshallingUtils;
import com.calbeto.data.api.marshalling.PayloadForm;
import com.calbeto.data.api.marshalling.SchemaVersion;
import com.calbeto.data.api.marshalling.convert.Converter;
import com.calbeto.data.api.marshalling.convert.ConverterRegistry;
import com.calbeto.data.api.marshalling.extension.ExtensionDefinitionException;
import com.calbeto.data.api.marshalling.extension.ExtensionGroup;
import com.calbeto.data.api.marshalling.extension.OverridableName;
import com.calbeto.data.api.marshalling.extension.binding.FieldBinding;
import com.calbeto.data.api.marshalling.extension.binding.SimpleValueBinding;
import com.calbeto.data.api.marshalling.extension.handler.json.JsonSimpleValueHandler;
import com.calbeto.data.api.marshalling.json.AbstractJsonUnmarshaller;
import com.calbeto.data.api.marshalling.json.stream.JsonElement;
import com.calbeto.data.api.marshalling.json.stream.JsonFormatException;
import com.calbeto.data.api.marshalling.json.stream.JsonStreamReader;
import com.calbeto.data.api.marshalling.json.stream.JsonStreamReaderImpl;
import com.calbeto.data.api.marshalling.json.stream.JsonStreamWriter;
import com.calbeto.data.api.objects.DataObject;
import com.calbeto.data.api.objects.Entry;
import com.calbeto.data.field.api.data.objects.Field;
import com.calbeto.data.notification.api.objects.ModificationMethod;
import com.calbeto.data.notification.api.objects.Notification;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class NotificationUnmarshaller extends AbstractJsonUnmarshaller {

    /**
     * Resolved once at class load from the JSON converter registry and used to turn the "method"
     * member into a ModificationMethod.
     */
    protected static final Converter enumConverter =
            ConverterRegistry.getInstance(PayloadForm.JSON).getConverter(ModificationMethod.class);

    /**
     * Keyed by JSON member name, shared by all instances, filled once below and only read
     * afterwards.
     */
    protected static final HashMap<String, FieldBinding<JsonStreamReader, JsonStreamWriter>> notificationBindings =
            new HashMap<String, FieldBinding<JsonStreamReader, JsonStreamWriter>>();
    static {
        notificationBindings.put("id",
                new SimpleValueBinding<JsonStreamReader, JsonStreamWriter>("id",
                        new JsonSimpleValueHandler(null, new OverridableName("id"), longConverter)));
        notificationBindings.put("method",
                new SimpleValueBinding<JsonStreamReader, JsonStreamWriter>("method",
                        new JsonSimpleValueHandler(null, new OverridableName("method"), enumConverter)));
        // The JSON key "type" is bound to the notification's objectType field, which
        // unmarshalEntry later reads to pick the entry class.
        notificationBindings.put("type",
                new SimpleValueBinding<JsonStreamReader, JsonStreamWriter>("objectType",
                        new JsonSimpleValueHandler(null, new OverridableName("objectType"), stringConverter)));
    }

    /**
     * MarshallingException passes through unchanged, and any other failure (I/O, format, class
     * lookup) is wrapped in one, so callers handle a single checked type.
     */
    public List<Notification> unmarshal(InputStream input) throws MarshallingException {
        try {
            final JsonStreamReaderImpl reader = new JsonStreamReaderImpl(input, "UTF-8");
            return unmarshalNotifications(reader);
        } catch (final Exception e) {
            if (e instanceof MarshallingException) {
                throw (MarshallingException) e;
            }
            throw new MarshallingException(e);
        }

    }

    private List<Notification> unmarshalNotifications(JsonStreamReader reader)
            throws MarshallingException, JsonFormatException, ExtensionDefinitionException, IOException, ClassNotFoundException {
        // read array
        JsonElement element = reader.nextElement();
        // The top level must open an array; for example, a bare object "{...}" is rejected here.
        if (element.type != JsonElement.Type.ArrayStart) {
            throw new MarshallingException("Notifications must be in an array");
        }

        List<Notification> notifications = new ArrayList<Notification>();
        // Each element read here is taken as the start of one notification object, and
        // unmarshalNotification consumes it through its ObjectEnd. The loop stops at ArrayEnd or
        // at end of stream.
        element = reader.nextElement();
        while (element != null && element.type != JsonElement.Type.ArrayEnd) {
            notifications.add(unmarshalNotification(reader));
            element = reader.nextElement();
        }

        return notifications;
    }

    private Notification unmarshalNotification(JsonStreamReader reader)
            throws MarshallingException, JsonFormatException, ExtensionDefinitionException, IOException, ClassNotFoundException {
        Notification notification = new Notification();

        JsonElement element = reader.nextElement();
        while (element != null && element.type != JsonElement.Type.ObjectEnd) {

            // Prefixed (namespaced) members are skipped whole, including any nested content.
            if (element.prefix != null) {
                MarshallingUtils.skipElement(reader, element.type);
            } else {
                if (notificationBindings.containsKey(element.name)) {
                    FieldBinding<JsonStreamReader, JsonStreamWriter> binding =
                            notificationBindings.get(element.name);
                    // A name mapped to a null binding is skipped rather than failing.
                    if (binding == null) {
                        MarshallingUtils.skipElement(reader, element.type);
                    } else {
                        binding.unmarshalTo(notification, reader);
                    }
                } else if ("entry".equals(element.name)) {
                    // The entry class comes from objectType. When "type" comes after "entry" or
                    // "oldEntry" in the JSON, the entry is read with its generic fields only.
                    notification.setEntry(unmarshalEntry(notification, reader));
                } else if ("oldEntry".equals(element.name)) {
                    // Chooses its class the same way as "entry", so it also depends on "type"
                    // having been read first.
                    notification.setOldEntry(unmarshalEntry(notification, reader));
                }
                else {
                    // Unrecognised members are skipped together with their nested structures, so
                    // the next read lands on the following member.
                    MarshallingUtils.skipElement(reader, element.type);
                }
            }
            element = reader.nextElement();
        }

        return notification;
    }

    private Entry unmarshalEntry(Notification notification, JsonStreamReader reader)
            throws MarshallingException, JsonFormatException, ExtensionDefinitionException, IOException, ClassNotFoundException {

        // The class and schema version depend on objectType. For example, a value ending in
        // "/Field" gives Field, "Exception" gives ErrorEntry, and any other value is looked up as
        // a registered extension group; the group's highest version is used in each case.
        final Class<? extends Entry> clazz;
        final SchemaVersion version;
        final String objectType = notification.getObjectType();
        // objectType is null when "type" is absent or appears after this member.
        if (objectType == null) {
            return unmarshalUnknownType(reader);
        }
        // This is a suffix match, so any value ending in "/Field" selects Field, while "Exception"
        // must match exactly.
        if (objectType.endsWith("/Field")) {
            clazz = Field.class;
            version = extensionProfile.getExtensionGroup(clazz).getHighestVersion();
        } else if (objectType.equals("Exception")) {
            clazz = ErrorEntry.class;
            version = extensionProfile.getExtensionGroup(clazz).getHighestVersion();
        } else {
            ExtensionGroup extensionGroup = extensionProfile.getExtensionGroup(objectType);
            // Unregistered type names fall back to the generic entry instead of raising an error.
            if (extensionGroup == null) {
                return unmarshalUnknownType(reader);
            }
            clazz = extensionGroup.getExtendedType();
            version = extensionGroup.getHighestVersion();
        }
        return unmarshalSingleEntry(reader, clazz, version, false);
    }

    /**
     * Reads the rest of the entry object up to ObjectEnd. Only names found in the inherited
     * entryBindings are bound, and prefixed or unknown members are skipped.
     */
    private Entry unmarshalUnknownType(JsonStreamReader reader) throws IOException, JsonFormatException, MarshallingException {
        Entry entry = new UnknownDataObject();
        JsonElement element = reader.nextElement();
        while (element != null && element.type != JsonElement.Type.ObjectEnd) {

            if (element.prefix != null || !entryBindings.containsKey(element.name)) {
                MarshallingUtils.skipElement(reader, element.type);
            } else {
                FieldBinding<JsonStreamReader, JsonStreamWriter> entryBinding =
                        entryBindings.get(element.name);
                if (entryBinding == null) {
                    MarshallingUtils.skipElement(reader, element.type);
                } else {
                    entryBinding.unmarshalTo(entry, reader);
                }
            }
            element = reader.nextElement();
        }
        return entry;
    }

    /**
     * An empty concrete DataObject subclass, so entries of unresolved types can still be
     * instantiated and filled with generic fields.
     */
    public static class UnknownDataObject extends DataObject {

    }


}
