/*
 * Writes and reads a single scalar JSON member, leaving value conversion to the Converter given at
 * construction. marshal converts the object and writes it as a string, number or boolean,
 * depending on the form the converter declares. A null input, or a null converted form, writes
 * nothing. unmarshal does not advance the reader: it takes the reader's current element and value
 * and turns them back into an object.
 */
package com.calbeto.data.api.marshalling.extension.handler.json;

import com.calbeto.data.api.marshalling.MarshallingContext;
import com.calbeto.data.api.marshalling.MarshallingException;
import com.calbeto.data.api.marshalling.convert.Converter;
import com.calbeto.data.api.marshalling.extension.OverridableName;
import com.calbeto.data.api.marshalling.extension.handler.AbstractJsonHandler;
import com.calbeto.data.api.marshalling.json.stream.JsonElement;
import com.calbeto.data.api.marshalling.json.stream.JsonStreamReader;
import com.calbeto.data.api.marshalling.json.stream.JsonStreamWriter;

/**
 * This class handles the marshalling and unmarshalling of forms into JSON simple values. The conversion
 * of the content between the marshalled form and object form is done by the converter.
 */
public class JsonSimpleValueHandler extends AbstractJsonHandler<Object> {
    /**
     * Used in both directions. It is the only state the handler adds to its base.
     */
    private final Converter converter;

    public JsonSimpleValueHandler(String namespace, OverridableName name, Converter converter) {
        super(namespace, name);
        this.converter = converter;
    }
    
    @Override
    public void marshal(String namespace, String name, Object value, JsonStreamWriter outputStream, MarshallingContext marshalContext) throws MarshallingException {
        if(value == null) {
            return;
        }
        try {
            Object marshalledForm = converter.convertToMarshalledJsonForm(value);
            if(marshalledForm == null) {
                return;
            }
            // The cast follows the converter's declared form, so the object the converter returns
            // must match that form. A form with no case here writes nothing.
            switch(converter.getMarshalledForm()) {
                case String:
                    outputStream.writeNameValue(namespace, name, (String)marshalledForm);
                    break;
                case Number:
                    outputStream.writeNameValue(namespace, name, (Number)marshalledForm);
                    break;
                case Boolean:
                    outputStream.writeNameValue(namespace, name, (Boolean)marshalledForm);
                    break;
            }
        } catch (Throwable e) {
            // Throwable is caught, so a ClassCastException from a mismatched form, or even an
            // Error, is turned into a MarshallingException.
            throwMarshallingException(e);
        }
    }

    @Override
    public Object unmarshal(String namespace, String name, JsonStreamReader reader) throws MarshallingException {
        // The caller must already have advanced the reader to the value element, because this
        // handler never calls nextElement.
        JsonElement element = reader.getElement();
        Object value = reader.getValue();
        // A null value, for example from a JSON null, returns null without calling the converter.
        if(value == null) {
            return null;
        }
        // A JSON string "12" is parsed through convertFromString. A JSON number 12 goes through
        // convertFromMarshalledJsonForm as a value that is already typed.
        if(element.type == JsonElement.Type.StringValue) {
            return converter.convertFromString((String)value);
        } else {
            return converter.convertFromMarshalledJsonForm(value);
        }
    }
}
