package com.calbeto.data.api.marshalling.extension.handler;

import com.calbeto.data.api.marshalling.MarshallingContext;
import com.calbeto.data.api.marshalling.MarshallingException;
import com.calbeto.data.api.marshalling.extension.OverridableName;
import com.calbeto.data.api.marshalling.json.stream.JsonStreamReader;
import com.calbeto.data.api.marshalling.json.stream.JsonStreamWriter;

import java.io.IOException;

/**
 * Base for JSON handlers. The member is written as namespace plus override name; subclasses do the
 * work in the methods that take the namespace and name explicitly, so a handler can also write
 * array entries or map members under other names.
 */
public abstract class AbstractJsonHandler<T> implements FieldHandler<T, JsonStreamReader, JsonStreamWriter> {

    private String namespace;
    private OverridableName name;

    protected AbstractJsonHandler(String namespace, OverridableName name) {
        this.namespace = namespace;
        this.name = name;
    }

    /**
     * Write the value as the member namespace/name. A null name writes a bare value, as inside an
     * array.
     */
    public abstract void marshal(String namespace, String name, T value, JsonStreamWriter outputStream, MarshallingContext marshalContext) throws MarshallingException;

    /**
     * Read the value at the reader's current element; namespace and name identify the member, e.g.
     * for its recorded type.
     */
    public abstract T unmarshal(String namespace, String name, JsonStreamReader inputStream) throws MarshallingException;

    public void marshal(T value, JsonStreamWriter outputStream, MarshallingContext marshalContext) throws MarshallingException {
        marshal(getNamespace(), getName(), value, outputStream, marshalContext);
    }

    /**
     * Writes the member with a JSON null.
     */
    public void marshalEmpty(JsonStreamWriter outputStream, MarshallingContext marshalContext) throws MarshallingException {
        try {
            outputStream.writeNameValue(getNamespace(), getName(), (String) null);
        } catch (IOException e) {
            throwMarshallingException(e);
        }
    }

    public T unmarshal(JsonStreamReader inputStream) throws MarshallingException {
        return unmarshal(getNamespace(), getName(), inputStream);
    }

    /**
     * Whether this handler's values need an entry in "$types". False unless the value type is only
     * known at run time.
     */
    public boolean shouldWriteType() {
        return false;
    }

    /**
     * Write the "$types" entry for the value. Writes nothing unless overridden.
     */
    public void writeTypes(Object value, String namespaceUri, String name, JsonStreamWriter writer) throws MarshallingException, IOException {
    }

    public String getNamespace() {
        return namespace;
    }

    /**
     * The member name, which is the override name.
     */
    public String getName() {
        return (name != null) ? name.getOverrideName() : null;
    }

    public OverridableName getOverridableName() {
        return name;
    }

    protected void throwMarshallingException(Throwable cause) throws MarshallingException {
        throw new MarshallingException(cause.getMessage(), cause);
    }
}
