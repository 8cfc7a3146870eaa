/*
 * Handles an untyped field whose value may be a Link, an Image or a simple value, with a type
 * marker written beside it. writeTypes records a JsonDataType name for the value's runtime class.
 * unmarshal reads that recorded type back to pick the handler: Link and Image go to their own
 * handlers, and everything else goes to JsonDynamicSimpleValueHandler. Null and
 * DataObject.UndefinedValue are treated alike: both write a JSON null and a null type, and a null
 * read result comes back as UndefinedValue.
 */
package com.calbeto.data.api.marshalling.extension.handler.json;

import com.calbeto.data.api.marshalling.MarshallingContext;
import com.calbeto.data.api.marshalling.MarshallingException;
import com.calbeto.data.api.marshalling.extension.OverridableName;
import com.calbeto.data.api.marshalling.extension.handler.AbstractJsonHandler;
import com.calbeto.data.api.marshalling.json.JsonDataType;
import com.calbeto.data.api.marshalling.json.stream.JsonElement;
import com.calbeto.data.api.marshalling.json.stream.JsonStreamReader;
import com.calbeto.data.api.marshalling.json.stream.JsonStreamWriter;
import com.calbeto.data.api.objects.DataObject;
import com.calbeto.data.api.objects.type.Image;
import com.calbeto.data.api.objects.type.Link;

import java.io.IOException;

public class JsonDynamicValueHandler extends AbstractJsonHandler<Object>{

    public JsonDynamicValueHandler(String namespace, OverridableName overridableName) {
        super(namespace, overridableName);
    }

    @Override
    public boolean shouldWriteType() {
        return true;
    }

    @Override
    public void writeTypes(Object value, String namespaceUri, String name, JsonStreamWriter writer) throws MarshallingException, IOException {
        // Null and UndefinedValue both map to a null class, so they share whatever marker
        // JsonDataType gives for null.
        Class type = (null==value||value== DataObject.UndefinedValue)?null:value.getClass();
        writer.writeNameValue(namespaceUri, name, JsonDataType.getMarshalledForm(type));
    }

    @Override
    public void marshal(String namespace, String name, Object fieldValue, JsonStreamWriter writer, MarshallingContext context) throws MarshallingException {
        if (fieldValue==null || fieldValue == DataObject.UndefinedValue) {
            try {
                // Unlike the dynamic simple handler, an absent value here writes an explicit JSON
                // null, so the property stays in the output.
                writer.writeNameValue(namespace, name, (String)null);
                return;
            } catch (IOException e) {
                throw new MarshallingException("Error writing json null", e);
            }
        }
        Class<?> clazz = fieldValue.getClass();
        // An exact class match is needed, so subclasses of Link or Image take the simple-value
        // path.
        if (clazz == Link.class) {
            new JsonLinkHandler(namespace, new OverridableName(name)).marshal((Link) fieldValue, writer, context);
        }
        else if (clazz == Image.class) {
            new JsonImageHandler(namespace, new OverridableName(name)).marshal((Image) fieldValue, writer, context);
        }
        else {
            new JsonDynamicSimpleValueHandler(namespace, new OverridableName(name)).marshal(fieldValue, writer, context);
        }
    }

    @Override
    public Object unmarshal(String namespaceUri, String name, JsonStreamReader reader) throws MarshallingException {
        Class type = JsonDataType.getClassType( reader.getType(namespaceUri, name));
        Object value;
        if (type == Link.class) {
            value = new JsonLinkHandler(namespaceUri, new OverridableName(name)).unmarshal(reader);
        }
        else if (type == Image.class) {
            value = new JsonImageHandler(namespaceUri, new OverridableName(name)).unmarshal(reader);
        }
        else if (reader.getElement().type == JsonElement.Type.ObjectStart) {
            // An object whose recorded type is neither Link nor Image is still read by the image
            // handler, keeping only its title, type, href, target and anchorHref members.
            value = new JsonImageHandler(namespaceUri, new OverridableName(name)).unmarshal(reader);
        }
        else {
            value = new JsonDynamicSimpleValueHandler(namespaceUri, new OverridableName(name)).unmarshal(reader);
        }
        // A null read result becomes UndefinedValue, matching marshal, which writes both the same
        // way.
        return null == value?DataObject.UndefinedValue:value;
    }
}
