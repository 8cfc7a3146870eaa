/*
 * Writes data entries as JSON objects through a JsonStreamWriter, for subclasses to use.
 * marshalEntry opens the object and then writes, in order, namespace declarations, optional type
 * information, the fixed base fields, the fields bound by the extension profile and the custom
 * values, before closing the object. The extension profile and the custom value binding are
 * created once in the static initializer and shared by every instance and subclass.
 * getEntryNamespaces produces the namespace collection that callers pass into marshalEntry.
 */
package com.calbeto.data.api.marshalling.json;

import com.calbeto.data.api.marshalling.MarshallingContext;
import com.calbeto.data.api.marshalling.MarshallingException;
import com.calbeto.data.api.marshalling.PayloadForm;
import com.calbeto.data.api.marshalling.convert.AbstractConverter;
import com.calbeto.data.api.marshalling.custom.DataObjectCustomValueAccess;
import com.calbeto.data.api.marshalling.custom.JsonCustomValueBinding;
import com.calbeto.data.api.marshalling.extension.ExtensionDefinitionException;
import com.calbeto.data.api.marshalling.extension.ExtensionProfile;
import com.calbeto.data.api.marshalling.extension.ExtensionProfileManager;
import com.calbeto.data.api.marshalling.extension.binding.FieldBinding;
import com.calbeto.data.api.marshalling.json.stream.JsonFormatException;
import com.calbeto.data.api.marshalling.json.stream.JsonStreamWriter;
import com.calbeto.data.api.marshalling.namespace.CompositeNamespaceAggregator;
import com.calbeto.data.api.marshalling.namespace.Namespace;
import com.calbeto.data.api.marshalling.namespace.NamespaceAggregatorFactory;
import com.calbeto.data.api.objects.DataObject;
import com.calbeto.data.api.objects.Entry;

import java.io.IOException;
import java.net.URI;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Convenience class with fields and methods common to all marshallers
 */
public abstract class AbstractJsonMarshaller {
    /**
     * Loaded once when the class initializes; every lookup of field bindings for entries and
     * extensions goes through this profile.
     */
    protected static final ExtensionProfile extensionProfile;
    protected static final JsonCustomValueBinding dataObjectCustomValueBinding;

    static {
        try {
            extensionProfile = ExtensionProfileManager.getInstance().getExtensionProfile();
        } catch (ExtensionDefinitionException e) {
            // A static initializer cannot throw a checked exception, so a profile failure is
            // rethrown unchecked and the class fails to initialize.
            throw new RuntimeException(e);
        }
        dataObjectCustomValueBinding = new JsonCustomValueBinding(new DataObjectCustomValueAccess());
    }

    /**
     * The name is passed straight to startObject; JsonMarshaller passes null for entries.
     * Namespaces are written first so they precede every field of the object.
     */
    protected void marshalEntry(String name, Entry entry, JsonStreamWriter writer, MarshallingContext marshallingContext, Collection<Namespace> entryNamespaces) throws MarshallingException, IOException, ExtensionDefinitionException, JsonFormatException {
        writer.startObject(name);
        writeNamespaces(entryNamespaces, writer);
        // Type information is written only when the context asks for it, using the same profile
        // lookup (runtime class, schema version, JSON form) as writeExtensions.
        if (marshallingContext.isMarshalTypes()) {
            List<FieldBinding> entryBindings = extensionProfile.getFieldBindings(entry.getClass(), marshallingContext.getSchemaVersion(), PayloadForm.JSON);
            dataObjectCustomValueBinding.marshalTypes(entry, entryBindings, writer);
        }
        writeBaseEntryFields(entry, writer);
        writeExtensions(entry, writer, marshallingContext);
        // Custom values are written last, after the fixed and extension fields.
        dataObjectCustomValueBinding.marshalFrom(entry, writer, marshallingContext);

        writer.endObject();
    }

    protected void writeNamespaces(Collection<Namespace> namespaces, JsonStreamWriter writer) throws IOException, JsonFormatException {
        // An empty collection writes nothing at all; a null collection would throw a
        // NullPointerException at size().
        if (namespaces.size() == 0) {
            return;
        }
        // The map is keyed by URI, so two namespaces with the same URI collapse to one, and the
        // prefix seen last wins.
        Map<String, String> namespacesMap = new HashMap<String, String>();
        for (Namespace namespace : namespaces) {
            namespacesMap.put(namespace.getUri(), namespace.getPrefix());
        }
        writer.writeNamespaces(namespacesMap);
    }

    protected void writeBaseEntryFields(Entry entry, JsonStreamWriter writer) throws IOException {
        URI id = entry.getId();
        String guid = entry.getGuid();
        String title = entry.getTitle();
        String author = entry.getAuthor();
        String description = entry.getDescription();

        // These fields exist only on DataObject; for any other Entry they stay null and are
        // skipped below.
        Date added = null;
        URI ownerId = null;
        Date updated = entry.getUpdated();
        URI addedByUserId = null;
        URI updatedByUserId = null;
        Long version = null;
        Boolean locked = null;

        if (entry instanceof DataObject) {
            DataObject dataObject = (DataObject) entry;
            added = dataObject.getAdded();
            ownerId = dataObject.getOwnerId();
            addedByUserId = dataObject.getAddedByUserId();
            updatedByUserId = dataObject.getUpdatedByUserId();
            version = dataObject.getVersion();
            locked = dataObject.getLocked();
        }

        // Each field is written only when it is non-null, always in this fixed order, so a missing
        // value leaves its key out instead of writing a null.
        if (id != null) {
            writer.writeNameValue("id", id.toString());
        }
        if (guid != null) {
            writer.writeNameValue("guid", guid);
        }
        if (title != null) {
            writer.writeNameValue("title", title);
        }
        if (author != null) {
            writer.writeNameValue("author", author);
        }
        if (description != null) {
            writer.writeNameValue("description", description);
        }
        if (added != null) {
            // Dates go out as numbers: the value from AbstractConverter.truncateMillis, converted
            // with getTime().
            writer.writeNameValue("added", AbstractConverter.truncateMillis(added).getTime());
        }
        if (ownerId != null) {
            writer.writeNameValue("ownerId", ownerId.toString());
        }
        if (updated != null) {
            writer.writeNameValue("updated", AbstractConverter.truncateMillis(updated).getTime());
        }
        if (addedByUserId != null) {
            writer.writeNameValue("addedByUserId", addedByUserId.toString());
        }
        if (updatedByUserId != null) {
            writer.writeNameValue("updatedByUserId", updatedByUserId.toString());
        }
        if (version != null) {
            writer.writeNameValue("version", version);
        }
        if (locked != null) {
            writer.writeNameValue("locked", locked);
        }
    }

    protected void writeExtensions(Object objectToMarshal, JsonStreamWriter writer, MarshallingContext marshallingContext) throws MarshallingException, ExtensionDefinitionException {
        // A null result means no bindings for this class and schema version, and nothing is
        // written.
        List<FieldBinding> extensionBindings = extensionProfile.getFieldBindings(objectToMarshal.getClass(), marshallingContext.getSchemaVersion(), PayloadForm.JSON);
        if (extensionBindings != null) {
            for (FieldBinding binding : extensionBindings) {
                binding.marshalFrom(objectToMarshal, writer, marshallingContext);
            }
        }
    }

    /**
     * The inFeed flag is handed to the aggregator, so the same entry can yield different
     * namespaces on its own than inside a feed.
     */
    protected Collection<Namespace> getEntryNamespaces(Entry entry, MarshallingContext marshallingContext, boolean inFeed) throws MarshallingException {
        CompositeNamespaceAggregator entryNamespaceAggregator = NamespaceAggregatorFactory.getJsonInstance().createEntryNamespaceAggregator(extensionProfile, marshallingContext, entry, inFeed);
        return entryNamespaceAggregator.getNamespaces();
    }
}
