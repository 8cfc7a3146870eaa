/*
 * Reads and writes an object's JSON form by giving each member to a FieldBinding keyed by member
 * name. A custom value binding handles whatever the field bindings do not cover. Unmarshalling
 * fills a passed object, or a new one built with the no-arg constructor, routing each member until
 * ObjectEnd: known names go to their binding and any other name goes to the custom binding. For a
 * DataObject, marshalling first gathers namespaces, then hands every binding a wrapping writer.
 * That writer opens the container object, with its namespaces and types, only on the first write,
 * so a structure whose bindings write nothing produces no object at all.
 */
package com.calbeto.data.api.marshalling.extension.handler.json;

import com.calbeto.data.api.marshalling.CustomFieldContext;
import com.calbeto.data.api.marshalling.MarshallingContext;
import com.calbeto.data.api.marshalling.MarshallingException;
import com.calbeto.data.api.marshalling.custom.DataObjectCustomValueAccess;
import com.calbeto.data.api.marshalling.custom.JsonCustomValueBinding;
import com.calbeto.data.api.marshalling.extension.OverridableName;
import com.calbeto.data.api.marshalling.extension.binding.FieldBinding;
import com.calbeto.data.api.marshalling.extension.handler.AbstractJsonHandler;
import com.calbeto.data.api.marshalling.extension.handler.ProvidedStructureHandler;
import com.calbeto.data.api.marshalling.json.stream.JsonElement;
import com.calbeto.data.api.marshalling.json.stream.JsonFormatException;
import com.calbeto.data.api.marshalling.json.stream.JsonStreamReader;
import com.calbeto.data.api.marshalling.json.stream.JsonStreamWriter;
import com.calbeto.data.api.marshalling.namespace.DataObjectFieldNamespaceAggregator;
import com.calbeto.data.api.marshalling.namespace.Namespace;
import com.calbeto.data.api.objects.DataObject;

import java.io.IOException;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * This class handles the marshalling and unmarshalling of forms into JSON objects.  It uses the passed in member handlers to do
 * the majority of the work.  This handler adds in any special marshalling rules encapsulated in the custom value binding and
 * namespace delegate which weren't accounted for in the member handlers.
 * In most cases, this handler just boils down to a container class for the handlers.  Sometimes it won't.
 */
public class JsonStructureHandler extends AbstractJsonHandler<Object> implements ProvidedStructureHandler<Object, JsonStreamReader, JsonStreamWriter> {

    /**
     * Keyed by JSON member name and held as given. unmarshal looks names up here, and marshal
     * walks the values in the map's own iteration order.
     */
    private final Map<String, FieldBinding> memberBindings;
    /**
     * Instantiated through newInstance when unmarshal gets no target, so it needs an accessible
     * no-arg constructor.
     */
    private final Class clazz;
    /**
     * Receives every member that has no field binding during unmarshal. During marshal it writes
     * custom values and the types block.
     */
    private final JsonCustomValueBinding customValueBinding = new JsonCustomValueBinding(new DataObjectCustomValueAccess());

    public JsonStructureHandler(String namespace, OverridableName name, Class clazz, Map<String, FieldBinding> memberBindings) {
        super(namespace, name);
        this.memberBindings = memberBindings;
        this.clazz = clazz;
    }

    @Override
    public Object unmarshal(String namespace, String name, JsonStreamReader reader) throws MarshallingException {
        // The namespace and name arguments are ignored here, and a new instance is always created.
        return unmarshal(null, reader);
    }

    /**
     * When an existing structure is passed, it is filled in place. Its fields with no member in
     * the JSON are left as they were.
     */
    public Object unmarshal(Object structure, JsonStreamReader reader) throws MarshallingException {
        try {
            if (structure == null) {
                structure = createObject(clazz);
            }
            JsonElement element = reader.nextElement();

            while (element != null && element.type != JsonElement.Type.ObjectEnd) {
                FieldBinding binding = memberBindings.get(element.name);
                if (binding != null) {
                    binding.unmarshalTo(structure, reader);
                } else {
                    // Unknown names are not skipped here. The custom binding must consume the
                    // value, or the loop would read the value's inner elements as members.
                    customValueBinding.unmarshalTo(structure, reader);
                }
                element = reader.nextElement();
            }

            return structure;
        } catch (Exception e) {
            // Reflective creation failures are wrapped too, with their message and cause.
            throw new MarshallingException(e.getMessage(), e);
        }
    }

    @Override
    public void marshal(String namespace, String name, Object structure, JsonStreamWriter writer, MarshallingContext context) throws MarshallingException {
        // Stays null for anything other than a DataObject, so writeNamespaces then writes no
        // namespace declarations.
        Collection<Namespace> namespaces = null;
        CustomFieldContext customFieldContext = context.getCustomFieldContext();
        if (structure instanceof DataObject) {
            DataObjectFieldNamespaceAggregator namespaceAggregator =
                    new DataObjectFieldNamespaceAggregator((DataObject) structure, customFieldContext, context.getPrefixGenerator(), CustomFieldContext.useForMarshalling(customFieldContext));
            // The aggregation starts from an empty list, so only namespaces found on this object
            // are declared.
            namespaces = namespaceAggregator.getNamespaces(Collections.<Namespace>emptyList());
        }
        try {
            // The wrapper postpones opening the container until a binding actually writes
            // something.
            JsonStructureStreamWriter structureWriter = new JsonStructureStreamWriter(writer, namespace, name, structure, namespaces);
            for (FieldBinding binding : memberBindings.values()) {
                binding.marshalFrom(structure, structureWriter, context);
            }
            // Custom values are written after all field members, and only for DataObject
            // instances.
            if (structure instanceof DataObject) {
                customValueBinding.marshalFrom(structure, structureWriter, context);
            }
            // Closes the container only if something opened it. If no binding wrote anything, the
            // whole structure is left out of the output.
            structureWriter.writeContainerObjectEnd();
        } catch (Exception e) {
            // Catches Exception, including IOExceptions raised while the wrapper opens the
            // container or writes namespaces or types.
            throwMarshallingException(e);
        }
    }

    public Map<String, FieldBinding> getMemberBindings() {
        // A read-only view. Later changes to the underlying map still show through it.
        return Collections.unmodifiableMap(memberBindings);
    }

    private <T> T createObject(Class<T> clazz) throws IllegalAccessException, InstantiationException {
        // Class.newInstance fails for an abstract class, an interface, or a class without an
        // accessible no-arg constructor.
        return clazz.newInstance();
    }

    /**
     * Decorator for each write and structure call: it first calls writeContainerObjectStart, then
     * forwards to the real writer, so the first member written always lands inside the container.
     * reset, setAllowControlCharacters and writeNamespaces forward without opening the container.
     */
    private class JsonStructureStreamWriter implements JsonStreamWriter {
        private final JsonStreamWriter writer;
        private final String containerNamespace;
        private final String containerName;
        private final Object structure;
        private final Collection<Namespace> namespaces;
        /**
         * Makes writeContainerObjectStart do its work only once, and tells writeContainerObjectEnd
         * whether there is an object to close.
         */
        private boolean containerWritten = false;

        public JsonStructureStreamWriter(JsonStreamWriter writer, String containerNamespace, String containerName, Object structure, Collection<Namespace> namespaces) {
            this.writer = writer;
            this.containerNamespace = containerNamespace;
            this.containerName = containerName;
            this.structure = structure;
            this.namespaces = namespaces;
        }

        public void writeContainerObjectStart() throws IOException {
            if (!containerWritten) {
                // Order matters: the object is opened first, then namespaces and types are
                // written, then the caller's own write follows inside it.
                writer.startObject(containerNamespace, containerName);
                try {
                    writeNamespaces();
                } catch (JsonFormatException e) {
                    // Only the message is carried over into the IOException, and the original
                    // exception is not attached as its cause.
                    throw new IOException(e.getMessage());
                }
                writeTypes();
                // Set only after namespaces and types succeed. If either throws, the flag stays
                // false.
                containerWritten = true;
            }
        }

        private void writeNamespaces() throws IOException, JsonFormatException {
            // The map goes from URI to prefix, so when two namespaces share a URI the later prefix
            // replaces the earlier one.
            if (namespaces != null && namespaces.size() > 0) {
                Map<String, String> namespaceMap = new HashMap<String, String>();
                for (Namespace namespace : namespaces) {
                    namespaceMap.put(namespace.getUri(), namespace.getPrefix());
                }
                writer.writeNamespaces(namespaceMap);
            }
        }

        private void writeTypes() throws IOException {
            try {
                // Type information for the members is written right after the namespaces and
                // before any member value.
                customValueBinding.marshalTypes(structure, memberBindings.values(), writer);
            } catch (MarshallingException e) {
                // As with namespaces, only the message survives this rewrap.
                throw new IOException(e.getMessage());
            }
        }

        public void writeContainerObjectEnd() throws IOException {
            if (containerWritten) {
                writer.endObject();
            }
        }

        public void setAllowControlCharacters(boolean allow) {
            writer.setAllowControlCharacters(allow);
        }

        /**
         * Unlike the write methods below, this one does not open the container first.
         */
        public void writeNamespaces(Map<String, String> namespaces) throws IOException, JsonFormatException {
            writer.writeNamespaces(namespaces);
        }

        public void startObject(String namespace, String name) throws IOException {
            writeContainerObjectStart();
            writer.startObject(namespace, name);
        }

        public void startObject(String name) throws IOException {
            writeContainerObjectStart();
            writer.startObject(name);
        }

        public void startObject() throws IOException {
            writeContainerObjectStart();
            writer.startObject();
        }

        public void endObject() throws IOException {
            // Ending a nested object or array also triggers the open check. By that point the
            // container is normally open already, so nothing more is written.
            writeContainerObjectStart();
            writer.endObject();
        }

        public void startArray(String namespace, String name) throws IOException {
            writeContainerObjectStart();
            writer.startArray(namespace, name);
        }

        public void startArray(String name) throws IOException {
            writeContainerObjectStart();
            writer.startArray(name);
        }

        public void startArray() throws IOException {
            writeContainerObjectStart();
            writer.startArray();
        }

        public void endArray() throws IOException {
            writeContainerObjectStart();
            writer.endArray();
        }

        public void writeNameValue(String namespace, String name, String value) throws IOException {
            writeContainerObjectStart();
            writer.writeNameValue(namespace, name, value);
        }

        public void writeNameValue(String name, String value) throws IOException {
            writeContainerObjectStart();
            writer.writeNameValue(name, value);
        }

        public void writeNameValue(String namespace, String name, Number value) throws IOException {
            writeContainerObjectStart();
            writer.writeNameValue(namespace, name, value);
        }

        public void writeNameValue(String name, Number value) throws IOException {
            writeContainerObjectStart();
            writer.writeNameValue(name, value);
        }

        public void writeNameValue(String namespace, String name, Boolean value) throws IOException {
            writeContainerObjectStart();
            writer.writeNameValue(namespace, name, value);
        }

        public void writeNameValue(String name, Boolean value) throws IOException {
            writeContainerObjectStart();
            writer.writeNameValue(name, value);
        }

        public void writeValue(String value) throws IOException {
            writeContainerObjectStart();
            writer.writeValue(value);
        }

        public void writeValue(Number value) throws IOException {
            writeContainerObjectStart();
            writer.writeValue(value);
        }

        public void writeValue(Boolean value) throws IOException {
            writeContainerObjectStart();
            writer.writeValue(value);
        }

        public void writeNull() throws IOException {
            writeContainerObjectStart();
            writer.writeNull();
        }

        public void reset() {
            // Forwards only. containerWritten is not cleared here.
            writer.reset();
        }
    }
}
