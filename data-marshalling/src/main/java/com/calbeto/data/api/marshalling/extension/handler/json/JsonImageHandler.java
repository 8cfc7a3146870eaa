/*
 * Converts an Image to and from a JSON object with up to five string properties: title, type,
 * href, target and anchorHref. Writing emits only the non-null properties, and skips the image
 * entirely when all five are null. Reading walks the object's members until ObjectEnd and routes
 * each known key through a shared static SimpleValueBinding that uses the JSON String converter.
 * Unknown keys are passed to MarshallingUtils.skipElement. A JSON null at the current position
 * reads as null.
 */
package com.calbeto.data.api.marshalling.extension.handler.json;

import com.calbeto.data.api.marshalling.MarshallingContext;
import com.calbeto.data.api.marshalling.MarshallingException;
import com.calbeto.data.api.marshalling.MarshallingUtils;
import com.calbeto.data.api.marshalling.PayloadForm;
import com.calbeto.data.api.marshalling.convert.Converter;
import com.calbeto.data.api.marshalling.convert.ConverterRegistry;
import com.calbeto.data.api.marshalling.extension.OverridableName;
import com.calbeto.data.api.marshalling.extension.binding.SimpleValueBinding;
import com.calbeto.data.api.marshalling.extension.handler.AbstractJsonHandler;
import com.calbeto.data.api.marshalling.json.stream.JsonElement;
import com.calbeto.data.api.marshalling.json.stream.JsonStreamReader;
import com.calbeto.data.api.marshalling.json.stream.JsonStreamWriter;
import com.calbeto.data.api.objects.type.Image;

import java.io.IOException;
import java.util.HashMap;

public class JsonImageHandler extends AbstractJsonHandler<Image>{

    private static final String TITLE = "title";
    private static final String TYPE = "type";
    private static final String HREF = "href";
    private static final String TARGET = "target";
    private static final String ANCHOR_HREF = "anchorHref";

    /**
     * Declared before the static block so it is already set when the bindings below capture it;
     * static initialisers run in textual order.
     */
    private static final Converter stringConverter = ConverterRegistry.getInstance(PayloadForm.JSON).getConverter(String.class);

    /**
     * Built once and shared; lookups use element.name as given, so keys match case-sensitively.
     */
    private final static HashMap<String, SimpleValueBinding<JsonStreamReader, JsonStreamWriter>> imageBindings;

    static {
        imageBindings = new HashMap<String, SimpleValueBinding<JsonStreamReader, JsonStreamWriter>>();
        // Member handlers have no namespace because image properties are written as plain names.
        imageBindings.put(TITLE, new SimpleValueBinding<JsonStreamReader, JsonStreamWriter>(TITLE, new JsonSimpleValueHandler(null, new OverridableName(TITLE), stringConverter)));
        imageBindings.put(TYPE, new SimpleValueBinding<JsonStreamReader, JsonStreamWriter>(TYPE, new JsonSimpleValueHandler(null, new OverridableName(TYPE), stringConverter)));
        imageBindings.put(HREF, new SimpleValueBinding<JsonStreamReader, JsonStreamWriter>(HREF, new JsonSimpleValueHandler(null, new OverridableName(HREF), stringConverter)));
        imageBindings.put(TARGET, new SimpleValueBinding<JsonStreamReader, JsonStreamWriter>(TARGET, new JsonSimpleValueHandler(null, new OverridableName(TARGET), stringConverter)));
        imageBindings.put(ANCHOR_HREF, new SimpleValueBinding<JsonStreamReader, JsonStreamWriter>(ANCHOR_HREF, new JsonSimpleValueHandler(null, new OverridableName(ANCHOR_HREF), stringConverter)));
    }

    public JsonImageHandler(String namespaceUri, OverridableName overridableName) {
        super(namespaceUri, overridableName);
    }

    @Override
    public Image unmarshal(String namespaceUri, String name, JsonStreamReader reader) throws MarshallingException {
        // Checked before anything is consumed; when there is no current element, reading goes on
        // to parse an object.
        if(reader.getElement() != null) {
            if(reader.getElement().type == JsonElement.Type.NullValue) {
                return null;
            }
        }
        Image image = new Image();
        try {
            // The first nextElement moves into the object's members; an empty object ends the loop
            // at once and returns a new Image with nothing set.
            JsonElement element = reader.nextElement();
            while ( element != null && element.type != JsonElement.Type.ObjectEnd) {
                SimpleValueBinding<JsonStreamReader, JsonStreamWriter> binding = imageBindings.get(element.name);
                if (binding == null) {
                    // Unknown members are handed with their element type to
                    // MarshallingUtils.skipElement instead of being read into the image.
                    MarshallingUtils.skipElement(reader, element.type);
                }
                else {
                    binding.unmarshalTo(image, reader);
                }
                element = reader.nextElement();
            }
            return image;
        }
        catch (Exception e) {
            // Reader and binding failures are rewrapped with the original exception as cause.
            throw new MarshallingException(e.getMessage(),e);
        }
    }

    @Override
    public void marshal(String namespace, String name, Image image, JsonStreamWriter writer, MarshallingContext marshalContext) throws MarshallingException {
        if(image == null) {
            return;
        }
        try {
            String title = image.getTitle();
            String type = image.getType();
            String href = image.getHref();
            String target = image.getTarget();
            String anchorHref = image.getAnchorHref();

            // An image with all five properties null writes nothing, the same as a null image, so
            // no empty object appears.
            if(title == null && type == null && href == null && target == null && anchorHref == null) {
                return;
            }
            // Properties are written in the fixed order title, type, href, target, anchorHref.
            writer.startObject(namespace, name);
            if(title != null) {
                writer.writeNameValue(TITLE, image.getTitle());
            }
            if(type != null) {
                writer.writeNameValue(TYPE, image.getType());
            }
            if(href != null) {
                writer.writeNameValue(HREF, image.getHref());
            }
            if(target != null) {
                writer.writeNameValue(TARGET, image.getTarget());
            }
            if(anchorHref != null) {
                writer.writeNameValue(ANCHOR_HREF, image.getAnchorHref());
            }
            writer.endObject();
        }
        catch(IOException e) {
            // Only IOException is caught here; runtime exceptions from the getters or writer
            // propagate unwrapped.
            throwMarshallingException(e);
        }
    }
}
